/*
 * Client options decoded from a protocol-buffer message: a message and a label for missing prices,
 * which details view to use, how minutes are rounded, a character string and a ticket limit. The
 * field initializers only hold until the constructor replaces them, either with message values or
 * with the same defaults.
 */
package se.obvonia.android.mobitime.journey;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

public class ClientSettings implements Serializable {

	public static final byte DETAILS_VIEW_DEFAULT = 0;
	public static final byte DETAILS_VIEW_NEW = 1;
	public static final byte DETAILS_VIEW_RTM2 = 2;

	public static final byte MINUTE_ROUNDING_TYPE_FLOOR = 0;
	public static final byte MINUTE_ROUNDING_TYPE_ROUND = 1;
	public static final byte MINUTE_ROUNDING_TYPE_CEIL = 2;

	public String no_price_msg;
	public byte details_view = DETAILS_VIEW_DEFAULT;
	public int max_tickets;
	public byte minute_rounding_type = MINUTE_ROUNDING_TYPE_FLOOR;
	public String rtm_char;
	public String no_prices_label;

	private static final int KEY_NO_PRICES_MSG = 1;
	private static final int KEY_DETAILS_VIEW = 3;
	private static final int KEY_RTM_CHAR = 4;
	private static final int KEY_ROUNDING_TYPE = 7;
	private static final int KEY_MAX_TICKETS = 8;
	private static final int KEY_NO_PRICES_LABEL = 10;

	public ClientSettings(ProtocolBufferInput pbi)  {
		no_price_msg = pbi.getString(KEY_NO_PRICES_MSG);
		// The int is narrowed to a byte, so only its low 8 bits are kept; an absent key gives
		// DETAILS_VIEW_DEFAULT.
		details_view = (byte) pbi.getInt32(KEY_DETAILS_VIEW, DETAILS_VIEW_DEFAULT);
		minute_rounding_type = (byte) pbi.getInt32(KEY_ROUNDING_TYPE, MINUTE_ROUNDING_TYPE_FLOOR);
		// Absent keys fall back to "A" for rtm_char and 1 for max_tickets.
		rtm_char = pbi.getString(KEY_RTM_CHAR, "A");
		max_tickets = pbi.getInt32(KEY_MAX_TICKETS, 1);
		no_prices_label = pbi.getString(KEY_NO_PRICES_LABEL);
	}
}
