/*
 * Paints a packed MatrixBarcode onto a Canvas: a white rectangle, then one black square per dark
 * module, scaled by a whole number and centered.
 */
package se.obvonia.android.mobitime.patternticket.Barcode.Helpers;

import android.graphics.Canvas;
import android.graphics.Color;

import se.obvonia.android.mobitime.patternticket.Barcode.Helpers.barcode.MatrixBarcode;
import se.obvonia.android.util.ui.XPaint;

public class AndroidMatrixBarcodeDrawer {

	private AndroidMatrixBarcodeDrawer() {
		//NOP
	}

	public static void draw(MatrixBarcode barcode, Canvas canvas, int topLeftX, int topLeftY, int width, int height) {
		draw(barcode, canvas, topLeftX, topLeftY, width, height, true);
	}

	public static void draw(MatrixBarcode barcode, Canvas canvas, int topLeftX, int topLeftY, int width, int height, boolean withQuietZone) {
		XPaint paint = XPaint.p.clone();

		//Encoded size
		int encSize_w = barcode.width;
		int encSize_h = barcode.height;
		if (withQuietZone) {
			encSize_w += barcode.quietZoneSize << 1;
			encSize_h += barcode.quietZoneSize << 1;
		}


		int s_w = Math.max(width, encSize_w);
		int s_h = Math.max(height, encSize_h);
		// Scale is the largest whole factor that fits both ways, never below 1. For example, 21
		// modules plus a quiet zone of 4 on each side is 29, so a 100 px box gives scale 3 and
		// margin (100-63)/2 = 18, with the quiet zone lying inside that margin.
		int scale = Math.min(s_w / encSize_w, s_h / encSize_h);
		int margin_w = (s_w - barcode.width * scale) / 2;
		int margin_h = (s_h - barcode.height * scale) / 2;


		paint.setColor(Color.WHITE);
		canvas.drawRect(topLeftX, topLeftY, topLeftX + s_w, topLeftY + s_h, paint);
		
		paint.setColor(Color.BLACK);
		
		int arrayIndex = 0;

		byte[] array = barcode.bits;
		byte mask = 1;
		int my = topLeftY + margin_h;
		for (int y = 0; y < barcode.height; y++) {
			int mx = topLeftX + margin_w;
			for (int x = 0; x < barcode.width; x++) {
				if ((array[arrayIndex] & mask) != 0) {
					canvas.drawRect(mx, my, mx + scale, my + scale, paint);
				}
				// Bytes are signed, so bit 7 reads as -128; bits run on into the next byte with no
				// padding at row ends.
				if (mask == -128) {
					arrayIndex++;
					mask = 1;
				} else {
					mask <<= 1;
				}
				mx += scale;
			}
			my += scale;
		}
	}
}
