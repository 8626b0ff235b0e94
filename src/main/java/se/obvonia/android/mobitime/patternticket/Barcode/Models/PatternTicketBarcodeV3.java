package se.obvonia.android.mobitime.patternticket.Barcode.Models;

/**
 * Barcode version 3
 */
public class PatternTicketBarcodeV3 extends PatternTicketBarcodeV2 {
	/**
	 * Protocol version.
	 */
	public static final int VERSION = 3;
}
