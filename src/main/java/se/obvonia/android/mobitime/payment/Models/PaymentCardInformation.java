/*
 * Holds a registered card's issuer, masked card number and expiry date as strings. The reading
 * constructor and getProtocolBufferOutput use the same three field keys.
 */
package se.obvonia.android.mobitime.payment.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class PaymentCardInformation implements Serializable {

    private static final long serialVersionUID = 3946635271435270876L;
    
    public static final int KEY_ISSUER = 1;
    public static final int KEY_METHOD = 2;
    public static final int KEY_MASKED_PAN = 3;
    public static final int KEY_EXPIRY_DATE = 4;

    public String issuer;
    public String maskedPan;
    public String expiryDate;

    public PaymentCardInformation() {
        super();
    }

    /**
     * RegisteredPaymentMethod passes its card-information sub-message here. Issuer, masked number
     * and expiry are read by their keys.
     */
    public PaymentCardInformation(ProtocolBufferInput p) {
        super();
        issuer = p.getString(KEY_ISSUER );
        maskedPan = p.getString(KEY_MASKED_PAN );
        expiryDate = p.getString(KEY_EXPIRY_DATE );
    }

    /**
     * Writes the three fields under the same keys the reading constructor reads.
     */
    public ProtocolBufferOutput getProtocolBufferOutput() {
        ProtocolBufferOutput pbOut = new ProtocolBufferOutput();
        pbOut.write(KEY_ISSUER , issuer );
        pbOut.write(KEY_MASKED_PAN , maskedPan );
        pbOut.write(KEY_EXPIRY_DATE , expiryDate );
        return pbOut;
    }
    
}
