/*
 * Wraps the PDLogEvent entries that the personal-data endpoint returns: one nested message per
 * entry under tag 1, parsed in message order and written back in list order.
 */
package se.obvonia.android.mobitime.GDPR.Models;

import java.io.Serializable;
import java.util.ArrayList;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class SendPersonalDataReply implements Serializable {

    public ArrayList<PDLogEvent> log_event;

    public static final int KEY_LOG_EVENT = 1;

    public SendPersonalDataReply() {
        super();
    }

    public SendPersonalDataReply(ProtocolBufferInput pb) {
        // Created before parsing, so callers get an empty list rather than null when the reply has
        // no log entries.
        log_event = new ArrayList<>();
        ProtocolBufferInput[] logEvent_a = pb.getProtocolBufferInputArray(KEY_LOG_EVENT);
        if (logEvent_a != null) {
            for( ProtocolBufferInput event : logEvent_a ) {
                log_event.add( new PDLogEvent( event ));
            }
        }
    }

    public ProtocolBufferOutput getProtocolBufferOutput() {
        ProtocolBufferOutput pbo = new ProtocolBufferOutput();
        if (log_event != null) {
            for (PDLogEvent event : log_event) {
                pbo.write(KEY_LOG_EVENT, event.getProtocolBufferOutput());
            }
        }
        return pbo;
    }
}
