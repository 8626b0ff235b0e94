/*
 * Reads an int code from protocol-buffer field 1, defaulting to 0, and a long amount from field 2.
 */
package se.obvonia.android.mobitime.journey.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

public class County implements Serializable {
	
	private static final byte KEY_CODE		=1;
	private static final byte KEY_AMOUNT	=2;
	
	public int code;
	public long amount;
	
	public County(ProtocolBufferInput src) {
		this.code=src.getInt32(KEY_CODE, 0);
		this.amount=src.getInt64(KEY_AMOUNT);
	}

}
