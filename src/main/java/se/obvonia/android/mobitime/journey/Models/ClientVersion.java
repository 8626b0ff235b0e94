/*
 * Holds an int value with min and max bounds, read from protocol-buffer fields 1, 2 and 3; each
 * field defaults to 0 when absent.
 */
package se.obvonia.android.mobitime.journey.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

public class ClientVersion implements Serializable {
	
	public static final byte KEY_VALUE		=1;
	public static final byte KEY_MIN		=2;
	public static final byte KEY_MAX		=3;
	
	public int value;
	public int min;
	public int max;
	
	public ClientVersion(ProtocolBufferInput src) {
		this.value=src.getInt32(KEY_VALUE, 0);
		this.min=src.getInt32(KEY_MIN, 0);
		this.max=src.getInt32(KEY_MAX, 0);
	}

}
