/*
 * Wraps one verification status for sending. Only status is serialised, as a nested message under
 * field 3, and a null status gives an empty message. The other KEY constants are declared but not
 * written by this class.
 */
package se.obvonia.android.mobitime.patternticket.Models.protobuffers;

import se.obvonia.util.ProtocolBufferOutput;

public class PatternTicketVerifyResponse {

    public static final byte KEY_REQUEST = 1;
    public static final byte KEY_TICKET = 2;
    public static final byte KEY_STATUS = 3;

    public static final byte KEY_CURRENT_VERIFIER = 4;

    public static final byte KEY_LOG_EVENT = 5;
    
    public static final byte KEY_SCANNED_BARCODE = 77;
    public static final byte KEY_VALID_BARCODE_LIST = 33;
    public static final byte KEY_VERIFY_RESPONSE = 78;

    public PatternTicketVerifyStatus status;

    public PatternTicketVerifyResponse() {

    }

    /**
     * Declares Exception because PatternTicketVerifyStatus.getProtocolBufferOutput declares it.
     */
    public ProtocolBufferOutput getProtocolBufferOutput() throws Exception {
        ProtocolBufferOutput protocolBufferOutput = new ProtocolBufferOutput();

        if (this.status != null) {
            protocolBufferOutput.write(KEY_STATUS, this.status.getProtocolBufferOutput());
        }

        return protocolBufferOutput;
    }

}
