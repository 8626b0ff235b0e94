/*
 * Represents one personal-data log entry with a millisecond timestamp, an event code and a text,
 * read from and written to tags 1 to 3. The timestamp is in seconds on the wire: it is multiplied
 * by 1000 when read and integer-divided by 1000 when written.
 */
package se.obvonia.android.mobitime.GDPR.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class PDLogEvent implements Serializable {

    public long time;
    public int event;
    public String text;

    // Key------------------Name-------------------------------------------Type---------Arr----R----W----Comment
    //--------------------------------------------------------------------------------------------------------------------------------------
    public static final int KEY_TIME =               1; //                  Int64               X    X
    public static final int KEY_EVENT =              2; //                  Int32               X    X
    public static final int KEY_TEXT =               3; //                  String              X    X

    /**
     * Codes for the event field: export ordered, export sent, deletion ordered and deletion
     * completed.
     */
    public static final int EVENT_TYPE_DATA_EXPORT_ORDERED = 1;
    public static final int EVENT_TYPE_DATA_EXPORT_SENT = 2;
    public static final int EVENT_TYPE_DATA_DELETE_ORDERED = 3;
    public static final int EVENT_TYPE_DATA_DELETE_COMPLETED = 4;

    public PDLogEvent() {
        super();
    }

    public PDLogEvent(ProtocolBufferInput pb) {
        time = pb.getInt64(KEY_TIME)*1000;
        event = pb.getInt32(KEY_EVENT);
        text = pb.getString(KEY_TEXT);
    }

    public ProtocolBufferOutput getProtocolBufferOutput() {
        ProtocolBufferOutput pbo = new ProtocolBufferOutput();
        // Every field is written unconditionally, unlike Agreement, which skips a zero time. The
        // division truncates, so 2,500 ms is sent as 2.
        pbo.write(KEY_TIME, time/1000);
        pbo.write(KEY_EVENT, event);
        pbo.write(KEY_TEXT, text);
        return pbo;
    }
}
