/*
 * Decodes a server reply listing the available transport methods, the orders it made and
 * optionally a user session, each from tagged protocol-buffer fields given by the KEY_ constants.
 */
package se.obvonia.android.mobitime.callabableTraffic.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.util.ProtocolBufferInput;

public class RequestTransportMethodsReply implements Serializable {

	public static final int KEY_DESC = 1;
	public static final int KEY_RTM = 2;
	public static final int KEY_REG = 3;
	public static final int KEY_RVS = 4;
	public static final int KEY_REG_ID = 5;
	public static final int KEY_RTM_ORDER = 6;
	public static final int KEY_ORDER_ID = 7;

	public String desc;
	public String order_id;
	public URLRequestTransportMethod[] rtms;
	public RequestTransportMethodJourneyOrder[] rtm_orders;
	public String rvs;
	public String reg_id;
	public UserSession userSession;

	/**
	 * Returns the first order, or null when the array is missing or empty, since the resulting
	 * exception is caught and printed.
	 */
	public RequestTransportMethodJourneyOrder peek() {
		try {
			return rtm_orders[0];
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public RequestTransportMethodsReply(ProtocolBufferInput _input) {

		desc = _input.getString(KEY_DESC);
		rvs = _input.getString(KEY_RVS);
		reg_id = _input.getString(KEY_REG_ID);
		order_id = _input.getString(KEY_ORDER_ID);

		// Arrays stay null when the repeated field is absent, so callers must check rtms and
		// rtm_orders before use.
		ProtocolBufferInput[] inputs = _input.getProtocolBufferInputArray(KEY_RTM);
		if(inputs != null) {
			rtms = new URLRequestTransportMethod[inputs.length];
			for(int i = 0; i < rtms.length; i++) {

				rtms[i] = new URLRequestTransportMethod(inputs[i]);

			}
		}

		// The user session is decoded from a nested message and stays null without it.
		ProtocolBufferInput registrationBuffer = _input.getProtocolBufferInput(KEY_REG);
		if(registrationBuffer != null) {
			this.userSession = new UserSession(registrationBuffer);
		}

		ProtocolBufferInput[] orders = _input.getProtocolBufferInputArray(KEY_RTM_ORDER);
		if(orders != null) {
			rtm_orders = new RequestTransportMethodJourneyOrder[orders.length];
			for(int i = 0; i < orders.length; i++) {
				rtm_orders[i] = new RequestTransportMethodJourneyOrder(orders[i]);
			}
		}

	}

}
