/*
 * Models a user account server reply: RVS strings, a registration id, an embedded user session and
 * a nested block of display texts, each under its own protocol buffer key. The buffer constructor
 * builds the session and the texts only when their sub-buffers exist, and getProtocolBufferOutput
 * writes the other fields back but not the texts. The UserSession constructor instead wraps a
 * locally known session. Texts reads its strings from a KEY_CLIENT sub-buffer and writes them back
 * wrapped the same way.
 */
package se.obvonia.android.mobitime.Useraccount.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;

public class UserAccountResponse implements Serializable {

	/**
	 * Same values as UserAccountRequest.KEY_RVS and KEY_REG_ID, so requests and responses share
	 * these keys.
	 */
	public static final byte KEY_RVS = 6;		//RVS response
	public static final byte KEY_REG_ID = 7;		//RegId response/request
	public static final byte KEY_REG = 10;
	
	public static final byte KEY_TEXTS = 11;

	/**
	 * Filled from repeated KEY_RVS fields; getFirstRVS returns the first entry.
	 */
	public String[] rvsList;
	public String regId;
	
	public UserSession ur;
	
	public Texts texts;

	public UserAccountResponse() {
	}
	
	public UserAccountResponse(ProtocolBufferInput buffer) {
		rvsList		= buffer.getStringArray(KEY_RVS);
		regId		= buffer.getString(KEY_REG_ID);
		
		// Sub-messages are optional: when one is absent the field stays null instead of being
		// built from nothing.
		ProtocolBufferInput reg = buffer.getProtocolBufferInput(KEY_REG);
		if(reg != null){
			this.ur			= new UserSession(reg);
		}

		ProtocolBufferInput texts = buffer.getProtocolBufferInput(KEY_TEXTS);
		if(texts != null){
			// Texts is a non-static inner class, so this response becomes its enclosing instance.
			this.texts		= new Texts(texts);
		}
	}

	public UserAccountResponse(UserSession userRegistration) {
		// regId copies the session string, so getProtocolBufferOutput writes it under KEY_REG_ID
		// as well as inside the KEY_REG sub-buffer.
		this.regId = userRegistration.session;
		this.ur = userRegistration;
	}

	public ProtocolBufferOutput getProtocolBufferOutput() {
		ProtocolBufferOutput pbo = new ProtocolBufferOutput();

		if(rvsList != null){
			// Each entry becomes its own KEY_RVS field, matching getStringArray on read; for
			// example two strings give two fields with key 6.
			for(String rvs : rvsList){
				pbo.write(KEY_RVS, rvs);
			}
		}
		
		pbo.writeIfNotNull(KEY_REG_ID, regId);
		
		// texts is not written, so output from this method carries no KEY_TEXTS field.
		if(ur != null){
			pbo.write(KEY_REG, ur.getProtocolBufferOutput());
		}
		return pbo;
	}
	
	public String getFirstRVS(){
		// Returns null both when the list is missing and when it is empty.
		if(rvsList != null && rvsList.length > 0){
			return rvsList[0];
		}
		return null;
	}
	
	@Override
	public String toString() {
		// The rvsList part is left out entirely when the list is null, while a null regId, ur or
		// texts prints as null.
		StringBuilder sb = new StringBuilder("{");
		if(rvsList != null){
			sb.append(" rvsList=[").append(StringUtils.join(rvsList, ",")).append("]");
		}
		sb.append(" regId=").append(regId);
		sb.append(" ur=").append(ur);
		sb.append(" texts=").append(texts);
		sb.append(" }");
		return sb.toString();
	}
	
	public class Texts implements Serializable{
		/**
		 * Outer key whose sub-buffer holds every text field below.
		 */
		public static final int KEY_CLIENT							= 0x10;

		
		public static final int KEY_TITLE							= 0x293;
		public static final int KEY_DESCRIPTION						= 0x30D;
		public static final int KEY_SUB_TITLE						= 0x30E;
		public static final int KEY_EXPLANATION						= 0x32A;
		public static final int KEY_UA_ERROR_NOT_VERIFIED			= 0x32C;
		public static final int KEY_UA_DESCRIPTION_LOGIN			= 0x333;
		public static final int KEY_UA_DESCRIPTION_CREATE			= 0x334;
		public static final int KEY_UA_ACCEPT_PUL					= 0x335;
		public static final int KEY_UA_DESCRIPTION_MOBILE_NUMBER	= 0x336;
		public static final int KEY_UA_DESCRIPTION_EMAIL			= 0x337;
		public static final int KEY_UA_DESCRIPTION_LOGGED_IN		= 0x338;
		
		public String title;
		public String description;
		public String sub_title;
		public String explanation;
		public String ua_error_not_verified;
		public String ua_description_login;
		public String ua_description_create;
		public String ua_accept_pul;
		public String ua_description_mobile_number;
		public String ua_description_email;
		public String ua_description_logged_in;
		
		public Texts(ProtocolBufferInput buffer){
			// Replaces the parameter with its KEY_CLIENT sub-buffer, so every field is read from
			// that nested level rather than from the buffer passed in.
			buffer = buffer.getProtocolBufferInput(KEY_CLIENT);
			
			title 							= buffer.getString(KEY_TITLE);
			description 					= buffer.getString(KEY_DESCRIPTION);
			sub_title 						= buffer.getString(KEY_SUB_TITLE);
			explanation 					= buffer.getString(KEY_EXPLANATION);
			ua_error_not_verified 			= buffer.getString(KEY_UA_ERROR_NOT_VERIFIED);
			ua_description_login 			= buffer.getString(KEY_UA_DESCRIPTION_LOGIN);
			ua_description_create 			= buffer.getString(KEY_UA_DESCRIPTION_CREATE);
			ua_accept_pul 					= buffer.getString(KEY_UA_ACCEPT_PUL);
			ua_description_mobile_number 	= buffer.getString(KEY_UA_DESCRIPTION_MOBILE_NUMBER);
			ua_description_email 			= buffer.getString(KEY_UA_DESCRIPTION_EMAIL);
			ua_description_logged_in 		= buffer.getString(KEY_UA_DESCRIPTION_LOGGED_IN);
		}
		
		public ProtocolBufferOutput getProtocolBufferOutput() {
			ProtocolBufferOutput buffer = new ProtocolBufferOutput();

			// Null fields are skipped rather than written.
			buffer.writeIfNotNull(KEY_TITLE								, title								);
			buffer.writeIfNotNull(KEY_DESCRIPTION						, description						);
			buffer.writeIfNotNull(KEY_SUB_TITLE							, sub_title							);
			buffer.writeIfNotNull(KEY_EXPLANATION						, explanation						);
			buffer.writeIfNotNull(KEY_UA_ERROR_NOT_VERIFIED				, ua_error_not_verified				);
			buffer.writeIfNotNull(KEY_UA_DESCRIPTION_LOGIN				, ua_description_login				);
			buffer.writeIfNotNull(KEY_UA_DESCRIPTION_CREATE				, ua_description_create				);
			buffer.writeIfNotNull(KEY_UA_ACCEPT_PUL						, ua_accept_pul						);
			buffer.writeIfNotNull(KEY_UA_DESCRIPTION_MOBILE_NUMBER		, ua_description_mobile_number		);
			buffer.writeIfNotNull(KEY_UA_DESCRIPTION_EMAIL				, ua_description_email				);
			buffer.writeIfNotNull(KEY_UA_DESCRIPTION_LOGGED_IN			, ua_description_logged_in			);
			
			// The field bytes are nested under KEY_CLIENT, the same nesting the constructor
			// unwraps.
			ProtocolBufferOutput parent = new ProtocolBufferOutput();
			parent.write(KEY_CLIENT, buffer.toByteArray());
			return parent;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			sb.append("title=").append(title);
			sb.append(" description=").append(description);
			sb.append(" sub_title=").append(sub_title);
			sb.append(" explanation=").append(explanation);
			sb.append(" ua_error_not_verified=").append(ua_error_not_verified);
			sb.append(" ua_description_login=").append(ua_description_login);
			sb.append(" ua_description_create=").append(ua_description_create);
			sb.append(" ua_accept_pul=").append(ua_accept_pul);
			sb.append(" ua_description_mobile_number=").append(ua_description_mobile_number);
			sb.append(" ua_description_email=").append(ua_description_email);
			sb.append(" ua_description_logged_in=").append(ua_description_logged_in);
			sb.append(" }");
			return sb.toString();
		}
	}
}
