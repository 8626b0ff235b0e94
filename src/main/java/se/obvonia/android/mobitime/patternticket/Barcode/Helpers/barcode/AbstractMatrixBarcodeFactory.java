/*
 * Common base for the barcode factories: picks a factory by format id and turns a ZXing BitMatrix
 * into a MatrixBarcode whose bits are packed eight modules per byte, row by row, lowest bit first.
 */
package se.obvonia.android.mobitime.patternticket.Barcode.Helpers.barcode;

import com.google.zxing.common.BitMatrix;

import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.Logger;

public abstract class AbstractMatrixBarcodeFactory implements MatrixBarcodeFactory {

	private static final Logger logger = new Logger("AbstractMatrixBarcodeFactory");

	public static MatrixBarcodeFactory createFactory(int formatId) {
		// Any unknown format id falls back to QR.
		switch (formatId) {
			case FORMAT_AZTEC:
				return new AztecMatrixBarcodeFactory();
			case FORMAT_DATA_MATRIX:
				return new DataMatrixBarcodeFactory();
			case FORMAT_QR:
			default:
				return new QRMatrixBarcodeFactory();
		}
	}

	protected String getStringContents(byte[] data) {
		char[] contentsArray = new char[data.length];
		for (int i = 0; i < data.length; i++) {
			// Each byte becomes a char 0–255 one to one, so no charset decoding happens.
			contentsArray[i] = (char)(data[i] & 0xFF);
		}
		return new String(contentsArray);
	}

	protected byte[] getBytesContents(String contents) {
		return ByteArrayInput.getBytes(contents);
	}


	protected MatrixBarcode create(BitMatrix matrix) {
		MatrixBarcode ret = new MatrixBarcode();
		
		ret.width = matrix.getWidth();
		ret.height = matrix.getHeight();
		
		ByteArrayOutput baos = new ByteArrayOutput();
		byte mask = 1;
		byte data = 0;
		for (int y = 0; y < ret.height; y++) {
			for (int x = 0; x < ret.width; x++) {
				if (matrix.get(x, y)) {
					data |= mask;
				}
				if (mask == -128) {
					baos.writeS8(data);
					mask = 1;
					data = 0;
				} else {
					mask <<= 1;
				}
			}
		}
		// A final partial byte is kept, giving ceil(w*h/8) bytes: 21x21 = 441 bits makes 55 full
		// bytes plus one more.
		if (mask != 1) {
			baos.writeS8(data);
		}


		ret.bits = baos.toByteArray();
		
		return ret;
	}

}
