package se.obvonia.android.mobitime.patternticket.Barcode.Helpers.barcode;

/**
 * Format ids are the values accepted by AbstractMatrixBarcodeFactory.createFactory.
 */
public interface MatrixBarcodeFactory {

	public int getFormat();

	public static final int FORMAT_QR = 0;
	public static final int FORMAT_DATA_MATRIX = 1;
	public static final int FORMAT_AZTEC = 2;

	/**
	 * @param contents String
	 * @param correctionLevel  error correction level, or -1 if not set
	 * @throws java.lang.Exception
	 */
	public MatrixBarcode create(String contents, int correctionLevel) throws Exception;
	/**
	 * Same contract as the String variant, taking raw bytes instead.
	 */
	public MatrixBarcode create(byte[] data, int correctionLevel) throws Exception;

}
