/*
 * Holds a serializable copy of a pattern ticket preview's price, validity window, validity text,
 * flags and description. It is built either from a PatternTicketPreview or from a protocol-buffer
 * message, and it can be written back out to one. Reading and writing use the same field numbers,
 * 3 to 9.
 */
package se.obvonia.android.mobitime.patternticket.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class InactivePatternTicketPreview implements Serializable {

    public JourneyPrice price;
    public long validstart;
    public long validend;
    public String validtext;
    public int flags;
    public String desc;

    /**
     * Copies field by field, so price refers to the same JourneyPrice object as the preview.
     */
    public InactivePatternTicketPreview(PatternTicketPreview preview) {
        this.validstart = preview.validstart;
        this.validend = preview.validend;
        this.flags = preview.flags;
        this.validtext = preview.validtext;
        this.desc = preview.desc;
        this.price = preview.price;
    }

    public InactivePatternTicketPreview(ProtocolBufferInput pbi) {
        validstart = pbi.getInt64(3);
        validend = pbi.getInt64(4);
        validtext = pbi.getString(5);
        flags = pbi.getInt32(6, 0);

        ProtocolBufferInput originalprice = pbi.getProtocolBufferInput(8);
        price = new JourneyPrice(originalprice);

        desc = pbi.getString(9);
    }

    public ProtocolBufferOutput getProtocolBufferOutput() {
        ProtocolBufferOutput obuf = new ProtocolBufferOutput();

        obuf.write(3, validstart);
        obuf.write(4, validend);
        obuf.write(6, flags);

        // The two strings and the price are written only when non-null, while the numeric fields
        // 3, 4 and 6 are always written.
        if(validtext != null)
            obuf.write(5, validtext);

        if(desc != null)
            obuf.write(9, desc);

        if(price != null)
            obuf.write(8,price.getProtocolBufferOutput());
        return obuf;
    }
}
