package se.obvonia.android.mobitime.Useraccount.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

/**
 * Parsed request from the account protocol. Only the fields with KEY_* constants are read, so
 * regionId, uuid and regoid are never set by this constructor. The ERROR_* codes come back from
 * the server, and ERROR_REG_ID_NOT_VALID also ends the local session through UserAccountException.
 */
public class UserAccountRequest implements Serializable {

	/**
	 * Values carried in the KEY_COMMAND field.
	 */
	public static final byte COMMAND_GET_REGISTRATION = 0x01;
	public static final byte COMMAND_REGISTER_ATTRIBUTE = 0x02;
	public static final byte COMMAND_VERIFY_ATTRIBUTE = 0x03;
	public static final byte COMMAND_LOGOUT = 0x04;
	public static final byte COMMAND_LOGOUT_ALL = 0x05;
	
	public static final byte COMMAND_REGISTER_NEW_ATTRIBUTE = 0x06;
	public static final byte COMMAND_LOGIN = 0x07;
	

	/**
	 * KEY_RVS and KEY_REG_ID use the same numbers as in UserAccountResponse. Change them in both
	 * classes together.
	 */
	public static final byte KEY_COMMAND = 1;
	public static final byte KEY_PUBLIC_KEY = 2;

	public static final byte KEY_ATTRIBUTE = 4;
	public static final byte KEY_APP_SCHEME = 5;
	public static final byte KEY_RVS = 6;		//RVS response
	public static final byte KEY_REG_ID = 7;		//RegId response/request
	
	public static final byte KEY_RVS_TOKEN = 8;
	public static final byte KEY_DEVICE = 9;
	
	public int command;
	public byte[] publicKey;
	
	public UserAccountAttribute[] attributeList;
	public String appScheme;
	public String rvs;
	public String regId;
	
	public String rvsToken;
	
	public int regionId;
	public String uuid;
	public String regoid;

	public UserAccountRequest(ProtocolBufferInput buffer) {
		this.command			= buffer.getInt32(KEY_COMMAND);
		this.publicKey			= buffer.getByteArray(KEY_PUBLIC_KEY);
		
		ProtocolBufferInput[] attributes = buffer.getProtocolBufferInputArray(KEY_ATTRIBUTE);
		// When no attribute fields are present, attributeList stays null rather than becoming an
		// empty array.
		if(attributes != null){
			attributeList = new UserAccountAttribute[attributes.length];
			for(int i=0; i < attributes.length; i++){
				attributeList[i] = new UserAccountAttribute(attributes[i]);
			}
		}
		
		// Falls back to "mobitime" when the field is absent.
		this.appScheme			= buffer.getString(KEY_APP_SCHEME, "mobitime");
		
		this.rvs				= buffer.getString(KEY_RVS);
		this.regId				= buffer.getString(KEY_REG_ID);
		
		this.rvsToken			= buffer.getString(KEY_RVS_TOKEN);
	}

	////////////////////////////// ERRORS /////////////////////////////////
	/**
	 * Unknown error happened on the server.
	 */
	public static final int ERROR_UNKNOWN = 0x01f4;
	
	/**
	 * UUID not given
	 */
	public static final int ERROR_UUID_NOT_GIVEN = 0x7D6;

	/**
	 * UUID not valid
	 */
	public static final int ERROR_UUID_NOT_VALID = 0x7D7;

	/**
	 * Region not given
	 */
	public static final int ERROR_REGION_NOT_GIVEN = 0x7D8;

	/**
	 * Region not valid
	 */
	public static final int ERROR_REGION_NOT_VALID = 0x7D9;

	/**
	 * Command not given
	 */
	public static final int ERROR_COMMAND_NOT_GIVEN = 0x7DC;

	/**
	 * Command not valid
	 */
	public static final int ERROR_COMMAND_NOT_VALID = 0x7DD;

	/**
	 * Signature not given
	 */
	public static final int ERROR_SIGNATURE_NOT_GIVEN = 0x0816;

	/**
	 * Signature not valid
	 */
	public static final int ERROR_SIGNATURE_NOT_VALID = 0x0817;

	/**
	 * Already requested this pin
	 */
	public static final int ERROR_ALREADY_REQUESTED_PIN = 0x084D;


	/**
	 * RVS not given
	 */
	public static final int ERROR_RVS_NOT_GIVEN = 0XBBB;

	/**
	 * RVS not valid
	 */
	public static final int ERROR_RVS_NOT_VALID = 0XBBC;

	
	/**
	 * Real name not given
	 */
	public static final int ERROR_REAL_NAME_NOT_GIVEN = 0XBBD;

	/**
	 * Real name not valid
	 */
	public static final int ERROR_REAL_NAME_NOT_VALID = 0XBBE;
	
	/**
	 * RegId not given
	 */
	public static final int ERROR_REG_ID_NOT_GIVEN = 0XBBF;

	/**
	 * RegId not valid
	 */
	public static final int ERROR_REG_ID_NOT_VALID = 0XBC0;
	
	/**
	 * Attribute not given
	 */
	public static final int ERROR_ATTRIBUTE_NOT_GIVEN = 0xbc5;
	
	/**
	 * Attribute not valid
	 */
	public static final int ERROR_ATTRIBUTE_NOT_VALID = 0xbc6;
	
	/**
	 * Public key not given
	 */
	public static final int ERROR_PUBLIC_KEY_NOT_GIVEN = 0xbc7;
	
	/**
	 * Public key not valid
	 */
	public static final int ERROR_PUBLIC_KEY_NOT_VALID = 0xbc8;
	
	/**
	 * RvsToken not given
	 */
	public static final int ERROR_RVS_TOKEN_NOT_GIVEN = 0xbc9;
	
	/**
	 * RvsToken not valid
	 */
	public static final int ERROR_RVS_TOKEN_NOT_VALID = 0xbca;
	
	/**
	 * The attribute was already added to the registration.
	 */
	public static final int ERROR_ATTRIBUTE_ALREADY_REGISTERED = 0X866;
	
	/**
	 * The attribute has not been registered.
	 */
	public static final int ERROR_ATTRIBUTE_NOT_REGISTERED = 0X867;
}
