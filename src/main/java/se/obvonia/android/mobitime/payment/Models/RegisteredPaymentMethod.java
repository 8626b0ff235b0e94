/*
 * Extends PaymentMethod with data for a method the user has already registered: card information,
 * a password type and a card session filled in by StoreInformation. Its outer message nests the
 * plain payment-method message under key 1 and card information under key 2. The static create
 * method inspects the nested type so that callers get the right subclass. Image names include the
 * card issuer.
 */
package se.obvonia.android.mobitime.payment.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.payment.invoiceCompany.Models.InvoiceCompanyRegisteredPaymentMethod;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.util.ProtocolBufferInput;

public class RegisteredPaymentMethod extends PaymentMethod implements Serializable {

    private static final long serialVersionUID = -5612900076593690826L;

    /**
     * Possible values of passwordType, read from KEY_PASSWORD_TYPE with NONE as the default.
     */
    public static final byte PASSWORD_TYPE_NONE = 0;
    public static final byte PASSWORD_TYPE_PIN = 1;
    public static final byte PASSWORD_TYPE_CVC = 2;

    /**
     * Keys of the outer message. They differ from the inherited keys used inside the nested
     * payment-method message; KEY_DESCRIPTION here (5) hides PaymentMethod.KEY_DESCRIPTION (9).
     */
    public static final int KEY_PAYMENT_METHOD = 1;
    public static final int KEY_CARD_INFORMATION = 2;
    public static final int KEY_NOT_FOUND = 3;
    public static final int KEY_PASSWORD_TYPE = 4;
    public static final int KEY_DESCRIPTION = 5;
    public static final int KEY_REGION_ID = 17;
    public static final int KEY_INVOICE_DEPARTMENT_COMPANY = 18;

    public String cardSession;
    public PaymentCardInformation pci;
    public byte passwordType;

    
    public RegisteredPaymentMethod() {
        super();
    }
    
    
    /**
     * Reads the type from the nested message first. Type 4, Klarna invoice company, yields
     * InvoiceCompanyRegisteredPaymentMethod, and any other type yields this class. If the nested
     * message is missing, this throws, and StoreInformation catches that per entry.
     */
    public static RegisteredPaymentMethod create(ProtocolBufferInput pb) {
        ProtocolBufferInput p_pbi = pb.getProtocolBufferInput(KEY_PAYMENT_METHOD );
        int type = p_pbi.getInt32(KEY_TYPE);
        
        if (type == 4) {
            return new InvoiceCompanyRegisteredPaymentMethod(pb);
        }
        
        return new RegisteredPaymentMethod(pb);
    }

    public RegisteredPaymentMethod(ProtocolBufferInput pb) {
        // The parent constructor reads id, type, name and the other fields from the nested
        // message.
        super(pb.getProtocolBufferInput(KEY_PAYMENT_METHOD));
        pci = new PaymentCardInformation(pb.getProtocolBufferInput(KEY_CARD_INFORMATION));
        passwordType = (byte) pb.getInt32(KEY_PASSWORD_TYPE, PASSWORD_TYPE_NONE);
        // Overwrites the helpText the parent read from the nested message with the outer
        // description. It becomes null when the outer message has no description.
        helpText = pb.getString(KEY_DESCRIPTION, null);
    }
    
    @Override
    public String getResourceName() {
        // The id is checked against the NETS type code. On a match, the issuer is added to the
        // path: type 2 with issuer "x" gives "g/pm/2/x/".
        if (shouldUseSpecialCaseDrawable(id)) {
            String str = "g/pm/" + type + "/" + pci.issuer + "/";

            String imageToShow;
            imageToShow = DrawUtils.getImageName(str, 64, 24);

            return imageToShow;
        }
        
        return super.getResourceName();
    }

    public ResourceIdentifier getResourceIdentifier() {
        // Always puts the issuer in the path, whether or not getResourceName would.
        return ResourceIdentifier.getIdentifier(-1, 0, DrawUtils.getImageName("g/pm/" + type + "/" + pci.issuer + "/", 64, 24));
    }
}
