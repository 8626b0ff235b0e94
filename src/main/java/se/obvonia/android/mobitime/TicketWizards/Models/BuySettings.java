/*
 * Holds a ticket type's purchase limits and activation defaults, either from built-in defaults or
 * read field by field from a protocol buffer message.
 */
package se.obvonia.android.mobitime.TicketWizards.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

public class BuySettings implements Serializable {
    public int buy_count_max;
    public long buy_before_valid_time;
    public boolean default_activate_manually;
    public boolean default_activate_hidden;
    public boolean activate_in_vehicle;

    private static final int DEFAULT_MAX_TICKET_COUNT = 1;
    private static final int DEFAULT_BEFORE = 0;

    /**
     * Gives a maximum of one ticket and zero before-valid time; the three flags stay false by Java
     * field defaults.
     */
    public BuySettings()
    {
        buy_count_max = DEFAULT_MAX_TICKET_COUNT;
        buy_before_valid_time = DEFAULT_BEFORE;
    }

    /**
     * Field numbers of the message; they must match the encoder's numbering.
     */
    private static final int KEY_MAX_TICKET_COUNT = 1;
    private static final int KEY_BEFORE = 2;
    private static final int KEY_BUY_INACTIVE_DEFAULT = 3;
    private static final int KEY_BUY_INACTIVE_HIDDEN = 4;
    private static final int KEY_ACTIVATE_IN_VEHICLE = 5;

    /**
     * Passes the same defaults as the no-argument constructor as fallback values, so an empty
     * message yields equal settings.
     */
    public BuySettings(ProtocolBufferInput input)
    {
        buy_count_max = input.getInt32(KEY_MAX_TICKET_COUNT, DEFAULT_MAX_TICKET_COUNT);
        buy_before_valid_time = input.getInt64(KEY_BEFORE, DEFAULT_BEFORE);
        default_activate_manually = input.getBoolean(KEY_BUY_INACTIVE_DEFAULT, false);
        default_activate_hidden = input.getBoolean(KEY_BUY_INACTIVE_HIDDEN, false);
        activate_in_vehicle = input.getBoolean(KEY_ACTIVATE_IN_VEHICLE, false);
    }
}
