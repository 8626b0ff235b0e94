/*
 * Holds one account attribute as a numeric id and a string value, read from and written to a
 * protocol buffer under KEY_ID and KEY_VALUE. The ID_ constants are values carried in the id
 * field.
 */
package se.obvonia.android.mobitime.Useraccount.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

public class UserAccountAttribute implements Serializable {

	public static final byte KEY_ID = 1;
	public static final byte KEY_VALUE = 2;

	public static final byte KEY_LABEL = 3;

	public static final byte ID_EMAIL = 0x21;
	public static final byte ID_MOBILE_NUMBER = 0x22;
	
	public static final byte ID_REAL_NAME = 0x24;
	
	public int id;
	public String value;

	public UserAccountAttribute() {
	}

	public UserAccountAttribute(int id, String value) {
		this.id = id;
		this.value = value;
	}

	public UserAccountAttribute(ProtocolBufferInput buffer) {
		this.id = buffer.getInt32(KEY_ID);
		this.value = buffer.getString(KEY_VALUE);
	}

	public ProtocolBufferOutput getProtocolBufferOutput() {
		ProtocolBufferOutput pbo = new ProtocolBufferOutput();
		// Both fields go through write, not writeIfNotNull, so they are written even when value is
		// null.
		pbo.write(KEY_ID, this.id);
		pbo.write(KEY_VALUE, value);

		return pbo;
	}
	
	/**
	 * Compares by value; a non-attribute object is compared directly against the value
	 */
	@Override
	public boolean equals(Object obj) {
		// The id plays no part, so an ID_EMAIL attribute and an ID_MOBILE_NUMBER attribute with
		// the same value count as equal.
		if (this == obj)
            return true;
		if(obj instanceof UserAccountAttribute){
			return XUtils.equals(value, ((UserAccountAttribute)obj).value);
		}
		return XUtils.equals(value, obj);
	}

}
