/*
 * Holds the preview of a prepaid ticket offered to the user, together with its sender, read from
 * and written back to the protocol buffer format under field keys 1 and 2. Being Serializable lets
 * it travel in a fragment argument bundle.
 */
package se.obvonia.android.mobitime.receivePrepaidTicket.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class PrepaidTicketPreview implements Serializable {

    public static final int KEY_TICKET_PREVIEW = 1;
    public static final int KEY_FROM = 2;

    public PatternTicketPreview ticketPreview;
    public String from;

    public PrepaidTicketPreview(ProtocolBufferInput pbi) {
        ticketPreview = new PatternTicketPreview(-1L, pbi.getProtocolBufferInput(KEY_TICKET_PREVIEW));
        from = pbi.getString(KEY_FROM);
    }

    public ProtocolBufferOutput getProtocolBufferOutput() {
        ProtocolBufferOutput pbo = new ProtocolBufferOutput();
        // A missing ticket is left out of the output, whereas the sender is written in every case.
        if (ticketPreview != null) {
            pbo.write(KEY_TICKET_PREVIEW, ticketPreview.getProtocolBufferOutput());
        }
        pbo.write(KEY_FROM, from);
        return pbo;
    }

}
