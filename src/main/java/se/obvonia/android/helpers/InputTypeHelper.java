/*
 * Holds two input-type values as plain int constants, named for phone and email fields.
 */
package se.obvonia.android.helpers;

public class InputTypeHelper {
	public static final int PHONE_NUMBER = 0x00000003;
	public static final int EMAIL_ADDRESS = 0x00018021;
	
	
	
}
