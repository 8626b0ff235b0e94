/*
 * Builds QR symbols with ZXing's Encoder and packs its ByteMatrix into a MatrixBarcode with a
 * four-module quiet zone. Byte input is mapped char by char to a string first. The packing matches
 * the shared BitMatrix layout: eight modules per byte, row by row, lowest bit first.
 */
package se.obvonia.android.mobitime.patternticket.Barcode.Helpers.barcode;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.Logger;

public class QRMatrixBarcodeFactory extends AbstractMatrixBarcodeFactory {

	protected static final Logger logger = new Logger("QRMatrixBarcodeFactory");

	@Override
	public int getFormat() {
		return FORMAT_QR;
	}

	public static final int QRCODE_QUIET_ZONE_SIZE = 4;

	protected QRMatrixBarcodeFactory() {
		// NOP
	}

	@Override
	public MatrixBarcode create(String contents, int correctionLevel) throws Exception {
		return getQRCode(contents, correctionLevel);
	}
	@Override
	public MatrixBarcode create(byte[] data, int correctionLevel) throws Exception {
		String contents = getStringContents(data);
		return create(contents, correctionLevel);
	}

	/**
	 * @param correctionLevel -1=not set
	 */
	public static MatrixBarcode getQRCode(String data, int correctionLevel) throws Exception {
		// An unset level means L. Otherwise correctionLevel is ZXing's two-bit format value, where
		// 0 is M, 1 is L, 2 is H and 3 is Q; any other value throws, is logged, and L is kept.
		ErrorCorrectionLevel ecclevel = ErrorCorrectionLevel.L;
		if (correctionLevel != -1) {
			try {
				ecclevel = ErrorCorrectionLevel.forBits(correctionLevel);
			} catch (IllegalArgumentException iae) {
				logger.log(iae, "Fallback to ErrorCorrectionLevel.L!");
			}
		}

		return getQRCode(data, ecclevel);
	}


	private static MatrixBarcode getQRCode(String data, ErrorCorrectionLevel ecclevel) throws Exception {
		QRCode code = Encoder.encode(data, ecclevel);
		
		ByteMatrix matrix = code.getMatrix();
		MatrixBarcode ret = new MatrixBarcode();
		ret.width = matrix.getWidth();
		ret.height = matrix.getHeight();
		ret.quietZoneSize = QRCODE_QUIET_ZONE_SIZE;
		ByteArrayOutput baos = new ByteArrayOutput();
		byte mask = 1;
		byte mem = 0;
		byte[][] arrayo = matrix.getArray();
		for (int y = 0; y < ret.height; y++) {
			for (int x = 0; x < ret.width; x++) {
				// Only cells equal to 1 count as dark; any other value packs as light.
				if (arrayo[y][x] == 1) {
					mem |= mask;
				}
				if (mask == -128) {
					baos.writeS8(mem);
					mask = 1;
					mem = 0;
				} else {
					mask <<= 1;
				}
			}
		}
		// For example, a 25x25 code is 625 bits: 78 full bytes plus this last one.
		if (mask != 1) {
			baos.writeS8(mem); //Write the last partially filled byte
		}

		ret.bits = baos.toByteArray();

		return ret;
	}

}
