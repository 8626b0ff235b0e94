/*
 * Builds Aztec symbols with ZXing. Text input is turned into bytes first, and both paths end in
 * the shared BitMatrix packing. The result carries a zero quiet zone.
 */
package se.obvonia.android.mobitime.patternticket.Barcode.Helpers.barcode;

import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;

import se.obvonia.util.Logger;

public class AztecMatrixBarcodeFactory extends AbstractMatrixBarcodeFactory {

	public static final Logger logger = new Logger("AztecMatrixBarcodeFactory");

	@SuppressWarnings("unused")
	public static final int AZTEC_QUIET_ZONE_SIZE = 0;

	@Override
	public int getFormat() {
		return FORMAT_AZTEC;
	}

	protected AztecMatrixBarcodeFactory() {
		//NOP
	}

	@Override
	public MatrixBarcode create(String contents, int correctionLevel) throws Exception {
		byte[] bytes = getBytesContents(contents);
		return create(bytes, correctionLevel);
	}

	@Override
	public MatrixBarcode create(byte[] data, int correctionLevel) throws Exception {
		// -1 means unset and selects a minimum error correction of 33 percent.
		if (correctionLevel == -1) {
			// default minimum error correction percentage
			correctionLevel = 33;
		}

		// Zero layers lets the ZXing encoder pick the smallest symbol that fits.
		AztecCode aztecCode = Encoder.encode(data, correctionLevel,0 );
		BitMatrix matrix = aztecCode.getMatrix();

		MatrixBarcode ret = create(matrix);
		ret.quietZoneSize = AZTEC_QUIET_ZONE_SIZE;

		return ret;
	}

	

}
