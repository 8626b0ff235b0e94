/*
 * Builds a serializable lock-ticket reply from a decoded protocol buffer message. It reads an
 * optional shared ticket preview from field 44, an optional device unit from field 45 and raw
 * ticket bytes from field 92. A nested message that is absent leaves its field null, and hasTicket
 * reports whether ticket bytes came back.
 */
package se.obvonia.android.mobitime.patternticket.Models.protobuffers;

import java.io.Serializable;

import se.obvonia.android.mobitime.Useraccount.Models.Unit;
import se.obvonia.android.mobitime.patternticket.Models.SharedTicketPatternTicketPreview;
import se.obvonia.util.ProtocolBufferInput;

public class LockTicketResponse implements Serializable{

    public SharedTicketPatternTicketPreview shared_ticket;

    public Unit device;

    public byte[] ticket;

    public LockTicketResponse(ProtocolBufferInput protocolBufferInput) {

        ProtocolBufferInput sharedticketPi = protocolBufferInput.getProtocolBufferInput(KEY_SHARED_TICKET);
        if(sharedticketPi != null){
            // The preview gets -1L as its first constructor argument, the same value
            // TicketListResponse passes for each of its previews.
            this.shared_ticket = new SharedTicketPatternTicketPreview(-1L, sharedticketPi);
        }

        ProtocolBufferInput devicePi = protocolBufferInput.getProtocolBufferInput(KEY_DEVICE);
        if(devicePi != null){
            this.device = new Unit(devicePi);
        }

        this.ticket = protocolBufferInput.getByteArray(KEY_TICKET);
    }

    public boolean hasTicket(){
        return this.ticket != null;
    }


    private static final int KEY_SHARED_TICKET = 44;
    private static final int KEY_DEVICE = 45;

    private static final int KEY_TICKET = 92;

}
