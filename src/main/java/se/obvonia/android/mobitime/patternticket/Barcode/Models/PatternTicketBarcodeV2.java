package se.obvonia.android.mobitime.patternticket.Barcode.Models;

/**
 * Field keys of the barcode data format version 2.
 */
public class PatternTicketBarcodeV2 {
	/**
	 * Protocol version.
	 */
	public static final int VERSION = 2;

	/**
	 * Protocol version field.
	 */
	public static final int KEY_VERSION = 1;

	/**
	 * Signed data.
	 */
	public static final int KEY_SIGNED_DATA = 2;

	/**
	 * Signature ID.
	 */
	public static final int KEY_SIGNATURE_ID = 3;

	/**
	 * Signature.
	 */
	public static final int KEY_SIGNATURE = 4;
	
	/**
	 * Signature issuer ID.
	 */
	public static final int KEY_SIGNATURE_ISSUER = 5;

	/**
	 * Dynamic data.
	 */
	public static final int KEY_DYNAMIC_DATA = 6;
}
