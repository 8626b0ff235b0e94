/*
 * Describes one payment option offered by the server: its id, a numeric type code, a display name
 * and optional help texts and links. It is read from and written to a protocol-buffer message by
 * field key. The type code drives the rest of the class. It decides whether the method is
 * supported, which bundled icon it gets and the image path built for it. RegisteredPaymentMethod
 * extends it and StoreInformation filters lists of it.
 */
package se.obvonia.android.mobitime.payment.Models;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class PaymentMethod implements Serializable {

    private static final long serialVersionUID = -242937263340711259L;

    public static final int KEY_ID = 1;
    public static final int KEY_TYPE = 2;
    public static final int KEY_NAME = 3;
    public static final int KEY_HAS_TERMS = 6;
    public static final int KEY_APP_STORE_URLS=7;
    public static final int KEY_READ_MORE_URL = 8;
    public static final int KEY_DESCRIPTION = 9;
    public static final int KEY_FIELD_LABEL = 10;

    /**
     * Type codes compared against the type field. SMS and DIBS are valid codes but are not
     * accepted by isSupported.
     */
    public static final int TYPE_SMS = 0;
    public static final int TYPE_DIBS = 1;
    public static final int TYPE_NETS = 2;
    public static final int TYPE_KLARNA_INVOICE_COMPANY = 4;
    public static final int TYPE_SWISH = 5;
    public static final int TYPE_VOUCHER = 6;
    public static final int TYPE_KLARNA_PAYMENTS = 7;

    public static final int TYPE_SWISH_TEST = 35;


    public static final int TYPE_UNKNOWN = -1;

    public int id;
    public int type;
    public String name;

    public boolean hasTerms;
    public String fieldText;
    public String helpText;
    public String[] appStoreUrls;
    public String readMoreUrl;
    protected transient Drawable icon;

    // Icon per payment type, indexed by type; -1 means the generic icon
    private final static int[] PM_ICON_RES_ID;
    static {
        // Indexed directly by the type code, so only codes 0 to 7 have an entry here. Entries of
        // -1 are replaced by R.drawable.pm in getIconResourceID.
        PM_ICON_RES_ID = new int[] {
                R.drawable.pm_0,
                -1,
                R.drawable.pm_2,
                R.drawable.pm_3,
                -1,
                R.drawable.ic_pm_swish,
                -1,
                -1
        };
    };

    public PaymentMethod() {
        super();
    }

    /**
     * Reads every field by key. The order of these reads does not matter because each value is
     * looked up by key.
     */
    public PaymentMethod(ProtocolBufferInput p) {
        super();
        id = p.getInt32(KEY_ID );
        type = p.getInt32(KEY_TYPE );
        name = p.getString(KEY_NAME );
        hasTerms = p.getBoolean(KEY_HAS_TERMS);
        appStoreUrls = p.getStringArray(KEY_APP_STORE_URLS);
        readMoreUrl = p.getString(KEY_READ_MORE_URL);
        helpText = p.getString(KEY_DESCRIPTION);
        fieldText = p.getString(KEY_FIELD_LABEL);
    }

    /**
     * id, type, name and hasTerms are always written. The three optional strings are written only
     * when non-null.
     */
    public ProtocolBufferOutput getProtocolBufferOutput() {
        ProtocolBufferOutput pbOut = new ProtocolBufferOutput();
        pbOut.write(KEY_ID , id );
        pbOut.write(KEY_TYPE , type );
        pbOut.write(KEY_NAME, name );
        pbOut.write(KEY_HAS_TERMS, hasTerms );
        writeAppStoreUrls(pbOut);
        pbOut.writeIfNotNull(KEY_READ_MORE_URL, readMoreUrl);
        pbOut.writeIfNotNull(KEY_DESCRIPTION, helpText);
        pbOut.writeIfNotNull(KEY_FIELD_LABEL, fieldText);
        return pbOut;
    }

    /**
     * Writes each URL as a separate entry under the same key, so the reader gets them back as an
     * array. A null array writes nothing.
     */
    private void writeAppStoreUrls(ProtocolBufferOutput pbOut) {
        if(appStoreUrls != null) {
            for(String url : appStoreUrls) {
                pbOut.write(KEY_APP_STORE_URLS, url);
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The result depends only on the type code.
     */
    public boolean isSupported(boolean isRegister) {
        return PaymentMethod.isSupported(this, isRegister);
    }

    public boolean isSupported() {
        return PaymentMethod.isSupported(this, false);
    }

    /**
     * This method checks if the given payment method is supported
     * @param pm PaymentMethod
     * @return isSupported
     */
    public static boolean isSupported(PaymentMethod pm, boolean isRegister) {
        // Accepted: NETS, Klarna invoice company, Swish, voucher and Klarna payments. Any other
        // code, including SMS, DIBS, Swish test and unknown, returns false.
        if(pm.type == TYPE_NETS ||
                pm.type == TYPE_KLARNA_INVOICE_COMPANY ||
                pm.type == TYPE_SWISH ||
                pm.type == TYPE_VOUCHER ||
                pm.type == TYPE_KLARNA_PAYMENTS)
            return true;
        return false;
    }

    /**
     * Type 5 gives ic_pm_swish. Type 1 maps to -1 and so gives the generic R.drawable.pm. Type 35
     * or -1 is out of the array's range, so the thrown exception is caught and the generic icon is
     * used.
     */
    public int getIconResourceID() {
        int id = -1;
        try {
            id = PM_ICON_RES_ID[type];
            if(id == -1) {
                id = R.drawable.pm;
            }
        }catch(Exception ex) {
            id = R.drawable.pm;
        }
        return id;
    }

    public boolean isRegionSpecific() {
        return (type == TYPE_KLARNA_INVOICE_COMPANY);
    }

    public String getResourceName() {

        // Type 5, for example, gives "g/pm/5/". That string is passed with 64 and 24 to
        // DrawUtils.getImageName.
        String str = "g/pm/" + type + "/";

        String imageToShow;
        imageToShow = DrawUtils.getImageName(str, 64, 24);

        return imageToShow;
    }

    public boolean hasReadMoreUrl() {
        return readMoreUrl != null;
    }

    public String getReadMoreUrl() {
        return readMoreUrl;
    }

    /**
     * The argument is compared against the type code TYPE_NETS.
     */
    public static boolean shouldUseSpecialCaseDrawable(int id) {
        return id == TYPE_NETS;
    }
}
