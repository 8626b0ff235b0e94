/*
 * Holds one log entry decoded from a protocol-buffer message, with its time, event code and text
 * read from fields 1, 2 and 3. The LOG_EVENT constants are the event codes: session creation,
 * payment steps, failure and deletion, plus ticket creation, fetching, denial, deletion and
 * verification.
 */
package se.obvonia.android.mobitime.patternticket.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

public class PTLogEvent implements Serializable {

    public static final int LOG_EVENT_SESSION_CREATED = 0x01;
    public static final int LOG_EVENT_SESSION_PAYMENT_METHOD_SET = 0x02;
    public static final int LOG_EVENT_SESSION_CARD_SESSION_CREATED = 0x03;
    public static final int LOG_EVENT_SESSION_CARD_INFORMATION_SAVED = 0x04;
    public static final int LOG_EVENT_SESSION_PAID = 0x5;
    public static final int LOG_EVENT_SESSION_PAYMENT_FAILED = 0x6;
    public static final int LOG_EVENT_SESSION_DELETED=0x7;
    public static final int LOG_EVENT_TICKET_CREATED = 0x8;
    public static final int LOG_EVENT_TICKET_FETCHED = 0x9;
    public static final int LOG_EVENT_TICKET_FETCHED_DENIED = 0xa;
    public static final int LOG_EVENT_TICKET_DELETED = 0xb;
    public static final int LOG_EVENT_TICKET_VERIFY = 0xc;

    public static final int KEY_TIME=0x01;
    public static final int KEY_EVENT = 0x02;
    public static final int KEY_TEXT = 0x03;

    public PTLogEvent(ProtocolBufferInput pbi) {
        // Time uses getFixedInt64 rather than getInt64, so it is read with a different wire
        // encoding from the event code.
        this.time = pbi.getFixedInt64(KEY_TIME);
        this.event = pbi.getInt32(KEY_EVENT);
        this.text = pbi.getString(KEY_TEXT);
    }

    public long time;
    public String text;
    public int event;

}
