/*
 * Decodes one way of requesting transport from tagged protocol-buffer fields: its kind, title,
 * description, URL and two texts.
 */
package se.obvonia.android.mobitime.callabableTraffic.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

public class URLRequestTransportMethod implements Serializable {

	public static final int KEY_TITLE = 2;
	public static final int KEY_DESC = 3;
	public static final int KEY_URL = 4;
	public static final int KEY_TYPE = 1;
	public static final int KEY_LOGIN_REQUIRED_TEXT = 5;
	public static final int KEY_SHORT_RTM_TERMS = 6;

	/**
	 * Values for type; DEFAULT is also used when the kind field is missing.
	 */
	public static final int DEFAULT = 0;
	public static final int URL = 1;
	public static final int CALL = 2;
	public static final int CLIENT = 3;
	public static final int CLIENT2 = 4;

	public int type = DEFAULT;
	public String title;
	public String desc;
	public String url;
	public String login_required_text;
	public String short_rtm_terms;

	public URLRequestTransportMethod(ProtocolBufferInput _input) {

		// Falls back to DEFAULT, matching the field initializer, so a reply without a kind reads
		// as 0.
		type = _input.getInt32(KEY_TYPE, DEFAULT);
		title = _input.getString(KEY_TITLE);
		desc = _input.getString(KEY_DESC);
		url = _input.getString(KEY_URL);
		login_required_text = _input.getString(KEY_LOGIN_REQUIRED_TEXT);
		short_rtm_terms = _input.getString(KEY_SHORT_RTM_TERMS);

	}

}
