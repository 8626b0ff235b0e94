/*
 * Extends UserSession with the account's emails and mobile numbers, reusing the inherited name and
 * session fields for the real name and registration id. It reads and writes these under its own
 * keys, whose email, mobile number and real-name values equal UserAccountAttribute's ID_EMAIL,
 * ID_MOBILE_NUMBER and ID_REAL_NAME.
 */
package se.obvonia.android.mobitime.Useraccount.Models;

import java.io.Serializable;
import java.util.Arrays;

import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class UserRegistration extends UserSession implements Serializable {

	public static final int KEY_EMAIL = 0x21;
	public static final int KEY_MOBILE_NUMBER = 0x22;
	
	public static final int KEY_REAL_NAME = 0x24;
	
	/**
	 * Differs from UserAccountRequest.KEY_REG_ID, which is 7.
	 */
	public static final int KEY_REG_ID = 0x27;
	
	public String[] emails;
	public String[] mobileNumbers;

	public UserRegistration() {
	}	
	
	/**
	 * Sets the inherited name and session directly; each list holds every repeated field of its
	 * key.
	 */
	public UserRegistration(ProtocolBufferInput buffer) {
		this.emails		= buffer.getStringArray(KEY_EMAIL);
		this.mobileNumbers = buffer.getStringArray(KEY_MOBILE_NUMBER);
		
		name = buffer.getString(KEY_REAL_NAME);
		session = buffer.getString(KEY_REG_ID);
	}

	@Override
	public ProtocolBufferOutput getProtocolBufferOutput() {
		ProtocolBufferOutput pbo = new ProtocolBufferOutput();

		if(emails != null){
			for(String email : emails){
				// Each address becomes its own KEY_EMAIL field, and null entries inside the array
				// are skipped.
				pbo.writeIfNotNull(KEY_EMAIL, email);
			}
		}
		
		if(mobileNumbers != null){
			for(String mobile : mobileNumbers){
				pbo.writeIfNotNull(KEY_MOBILE_NUMBER, mobile);
			}
		}
		
		pbo.writeIfNotNull(KEY_REAL_NAME, name);
		// session goes through write, not writeIfNotNull, unlike every other field here.
		pbo.write(KEY_REG_ID, session);

		return pbo;
	}
	
	public boolean isUserVerified() {
		// Counts as verified when either list is present, even if empty; for example emails set to
		// an empty array with no mobile numbers still returns true.
		return emails != null || mobileNumbers != null;
	}	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("");
		
		sb.append("{");
		sb.append(" email=").append(emails!=null? Arrays.toString(emails):"null");
		sb.append(", mobileNumber=").append(mobileNumbers!=null? Arrays.toString(mobileNumbers):"null");
		sb.append(", realName=").append(name);
		sb.append(", regId=").append(session);
		sb.append(" }"); 
		
		return sb.toString();
	}
}
