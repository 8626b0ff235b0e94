/*
 * Map layer of stop-area points decoded from a byte stream in which each point is its own
 * length-prefixed record. It draws every point as a small blue square, optionally only those in
 * the region held in a static setting shared by all instances. drawStopArea is static, and when
 * focused it adds a translucent backing, a red frame and the point's name.
 */
package se.obvonia.android.mobitime.map;

import android.graphics.Canvas;
import android.graphics.Paint;

import se.obvonia.android.layer.PointsLayer;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.util.ByteArrayInput;

public class StopAreasLayer extends PointsLayer {

	public static final int REGION_NOT_SET = -1;
	/**
	 * Static, so one setting filters every instance; REGION_NOT_SET draws all regions.
	 */
	public static int showRegionStopAreas = REGION_NOT_SET;

	public StopAreasLayer() {

	}

	/**
	 * Consumes records until no bytes remain, each decoded through readLayerPoint with its RT90
	 * default and GPS sentinel mapping.
	 */
	public StopAreasLayer(ByteArrayInput is) {

		while (is.remaining() > 0) {
			LayerPoint layerPoint = LayerPoint.readLayerPoint(is.readPCountedByteArrayInput());
			points.addElement(layerPoint);
		}
	}

	@Override
	public String toString() {
		return "sa:" + points.size();
	}

	@Override
	public void draw(int absX0, int absY0, int screenW0, int screenH0, Canvas canvas, int mapX0, int mapY0, int mapZoomFactor) {
		int i = 0;
		// Copied once so a change during drawing cannot mix two filters in one pass.
		int showRegion = StopAreasLayer.showRegionStopAreas;

		try {
			// The loop has no bound check; elementAt past the end throws
			// ArrayIndexOutOfBoundsException, which ends it.
			while (true) {
				LayerPoint p = (LayerPoint) points.elementAt(i);
				if ((showRegion == REGION_NOT_SET) || (p.region == showRegion))
					drawStopArea(canvas, absX0 + (p.c1 - mapX0) / mapZoomFactor, absY0 + screenH0 - (p.c2 - mapY0) / mapZoomFactor, p, false);
				++i;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// reached the end of the point list
		}
	}

	public static void drawStopArea(android.graphics.Canvas canvas, int absX, int absY, LayerPoint p, boolean focused) {
		XPaint xp = new XPaint(XPaint.p);
		int height = xp.getTextHeight();
		int tt = xp.getTextTop();
		// Square side scales with text height but never drops below 5; height 28 gives 8.
		int siz = Math.max(5, height * 4 / 14);
		int siz2 = siz / 2;

		String text = p.toString();
		int textWidth = (int) xp.measureText(text);

		// The backing and frame are drawn before the blue square so they sit behind it; the label
		// follows it.
		if (focused) {
			int h = Math.max(height + 2, siz + 10);
			DrawUtils.fillRect(canvas, absX - siz - 2, absY - h / 2, textWidth + siz + 17, h, 0xA0FFFFFF);

			xp.setColor(0xffCC0000);
			xp.setStyle(Paint.Style.STROKE);
			xp.setStrokeWidth(2);
			canvas.drawRect(absX - siz2 - 2, absY - siz2 - 2, absX - siz2 + siz + 1, absY - siz2 + siz + 1, xp);
			xp.setStrokeWidth(1);
			xp.setStyle(Paint.Style.FILL);
		}
		xp.setColor(0xff0000CC);
		canvas.drawRect(absX - siz2, absY - siz2, absX - siz2 + siz - 1, absY - siz2 + siz - 1, xp);
		if (focused) {
			canvas.drawText(text, absX + siz + 2, absY - height / 2 + tt, xp);
		}
	}
}
