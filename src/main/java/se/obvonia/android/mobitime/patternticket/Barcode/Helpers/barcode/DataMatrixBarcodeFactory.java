/*
 * Builds square Data Matrix symbols with ZXing's writer. Byte input is mapped char by char to a
 * string and takes the string path, and each result carries a one-module quiet zone.
 */
package se.obvonia.android.mobitime.patternticket.Barcode.Helpers.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.util.HashMap;
import java.util.Map;

import se.obvonia.util.Logger;

public class DataMatrixBarcodeFactory extends AbstractMatrixBarcodeFactory {

	public static final Logger logger = new Logger("DataMatrixBarcodeFactory");

	public static final int DATA_MATRIX_QUIET_ZONE_SIZE = 1;

	@Override
	public int getFormat() {
		return FORMAT_DATA_MATRIX;
	}
	
	protected DataMatrixBarcodeFactory() {
		//NOP
	}

	@Override
	public MatrixBarcode create(String contents, int correctionLevel) throws Exception {
		DataMatrixWriter dmw = new DataMatrixWriter();
		Map map = new HashMap<>();
		// FORCE_SQUARE keeps the writer from choosing a rectangular symbol.
		map.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
		// With width and height 0 the writer returns one matrix cell per module, so the packed
		// size is the symbol size.
		MatrixBarcode ret = create(dmw.encode(contents, BarcodeFormat.DATA_MATRIX, 0, 0, map));
		ret.quietZoneSize = DATA_MATRIX_QUIET_ZONE_SIZE;
		return ret;
	}

	@Override
	public MatrixBarcode create(byte[] data, int correctionLevel) throws Exception {
		String contents = getStringContents(data);
		return create(contents, correctionLevel);
	}

	

}
