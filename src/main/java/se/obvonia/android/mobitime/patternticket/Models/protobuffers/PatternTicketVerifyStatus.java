/*
 * Describes a ticket verification result as an integer type code plus an optional message. It is
 * serialised with the type number in field 3, its text label in field 1 and the message, when set,
 * in field 2. LABELS turns each type code 0 to 6 into a label by array index, and isValid is true
 * only for TYPE_VALID, 0.
 */
package se.obvonia.android.mobitime.patternticket.Models.protobuffers;

import se.obvonia.util.ProtocolBufferOutput;

public class PatternTicketVerifyStatus  {
    public static final byte KEY_TYPE_LABEL = 1;
    public static final byte KEY_MESSAGE = 2;
    public static final byte KEY_TYPE = 3;

    public static final int TYPE_VALID = 0;
    public static final String TYPE_VALID_LABEL = "VALID";
    public static final int TYPE_UNKNOWN = 1;
    public static final String TYPE_UNKNOWN_LABEL = "NOT_FOUND";
    public static final String UNKNOWN = "UNKNOWN";
    public static final int TYPE_NOT_FOUND = 2;
    public static final String TYPE_NOT_FOUND_LABEL = "NOT_FOUND";
    public static final int TYPE_INVALID = 3;
    public static final String TYPE_INVALID_LABEL = "INVALID";
    public static final int TYPE_INVALID_VALID_IN_FUTURE = 4;
    public static final String TYPE_INVALID_VALID_IN_FUTURE_LABEL = "INVALID_VALID_IN_FUTURE";
    public static final int TYPE_EXPIRED = 5;
    public static final String TYPE_INVALID_EXPIRED = "EXPIRED";
    public static final int TYPE_REFUNDED = 6;
    public static final String TYPE_INVALID_REFUNDED = "REFUNDED";

    public static final String ALLREADY_SCANNED = "ALLREADY SCANNED";

    /**
     * The order must follow the TYPE_ integers, because getTypeLabel indexes this array by type;
     * TYPE_EXPIRED, 5, yields "EXPIRED". Indexes 1 and 2 both yield "NOT_FOUND".
     */
    public static final String[] LABELS = new String[]{TYPE_VALID_LABEL, TYPE_NOT_FOUND_LABEL, TYPE_NOT_FOUND_LABEL, TYPE_INVALID_LABEL, TYPE_INVALID_VALID_IN_FUTURE_LABEL, TYPE_INVALID_EXPIRED, TYPE_INVALID_REFUNDED};
    //protobuff
    public String message;
    /**
     * A new instance starts as TYPE_UNKNOWN, 1, so a status left unset serialises with label
     * "NOT_FOUND" and isValid returns false.
     */
    public int type = TYPE_UNKNOWN;


    public PatternTicketVerifyStatus() {
    }

    public ProtocolBufferOutput getProtocolBufferOutput() throws Exception {
        ProtocolBufferOutput output = new ProtocolBufferOutput();
        output.write(KEY_TYPE, this.type);
        output.write(KEY_TYPE_LABEL, this.getTypeLabel(this.type));

        if (this.message != null) {
            output.write(KEY_MESSAGE, this.message);
        }


        return output;
    }


    /**
     * There is no bounds check: a type below 0 or above 6 throws ArrayIndexOutOfBoundsException,
     * and that exception leaves getProtocolBufferOutput too.
     */
    public String getTypeLabel(int type) {
        return LABELS[type];
    }

    public boolean isValid() {
        return isValid(type);
    }

    public static boolean isValid(int type) {
        return type == TYPE_VALID;
    }

}
