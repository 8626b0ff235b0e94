/*
 * Holds one barcode string with a validity window given as two 64-bit times, and converts it to
 * and from a protocol buffer message with field 1 for the start, 2 for the end and 3 for the code.
 * Both times use fixed-width 64-bit fields in both directions, so what getProtocolBufferOutput
 * writes the input constructor reads back.
 */
package se.obvonia.android.mobitime.patternticket.Models.protobuffers;

import java.util.Calendar;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class PatternTicketValidBarcode {

    public long validstart;
    public long validend;

    public String code;

    public PatternTicketValidBarcode() {
    }

    public ProtocolBufferOutput getProtocolBufferOutput() {
        ProtocolBufferOutput protocolBufferOutput = new ProtocolBufferOutput();
        protocolBufferOutput.writeFixed(KEY_VALID_STARTTIME, this.validstart);
        protocolBufferOutput.writeFixed(KEY_VALID_ENDTIME, this.validend);
        protocolBufferOutput.write(KEY_CODE, this.code);

        return protocolBufferOutput;
    }

    public PatternTicketValidBarcode(ProtocolBufferInput protocolBufferInput) {
        this.validstart = protocolBufferInput.getFixedInt64(KEY_VALID_STARTTIME);
        this.validend = protocolBufferInput.getFixedInt64(KEY_VALID_ENDTIME);
        this.code = protocolBufferInput.getString(KEY_CODE);
    }

    public static final byte KEY_VALID_STARTTIME = 1;
    public static final byte KEY_VALID_ENDTIME = 2;
    public static final byte KEY_CODE = 3;

    @Override
    public String toString() {
        // validend is read as epoch milliseconds in the device's default time zone. MONTH is
        // zero-based, hence the +1. No field is zero-padded, so an expiry on 3 March at 09:07:03
        // prints as "Ticket expires: YYYY-3-3 : 9:7:3".
        Calendar validEndCal = Calendar.getInstance();
        validEndCal.setTimeInMillis(this.validend);
        return "Ticket expires: " + validEndCal.get(Calendar.YEAR) + "-" + (validEndCal.get(Calendar.MONTH) + 1) + "-" +
                validEndCal.get(Calendar.DATE) + " : " + validEndCal.get(Calendar.HOUR_OF_DAY) + ":" +
                validEndCal.get(Calendar.MINUTE) + ":" + validEndCal.get(Calendar.SECOND);
    }
}
