package se.obvonia.android.mobitime.payment.invoiceCompany.Models;

import android.content.Context;

import java.io.Serializable;

import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.R;

/**
 * The text a traveller writes as purpose of a company invoice. The last text written for a
 * department is remembered, so it is offered again at the next purchase.
 */
public class FreeText implements Serializable {

    private static final long serialVersionUID = -3581946212367045128L;

    private final String departmentId;
    private final int minLength;
    private final int maxLength;
    private String text;

    public FreeText(String departmentId, int minLength, int maxLength) {
        this.departmentId = departmentId;
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    private String getKey() {
        return PbDB.KEY_COMPANY_FREE_TEXT + "_" + departmentId;
    }

    public String getText() {
        if (text == null) {
            text = new PbDB(PbDB.NAME.GLOBAL).getString(getKey(), "");
        }
        return text;
    }

    public void setText(String text) {
        this.text = text;
        PbDB pbDb = new PbDB(PbDB.NAME.GLOBAL);
        pbDb.putString(getKey(), text);
        pbDb.commit();
    }

    public boolean isValid() {
        int length = getText().trim().length();
        return length >= minLength && length <= maxLength;
    }

    public String getLengthErrorMessage(Context context) {
        if (getText().trim().length() < minLength) {
            return String.format(context.getString(R.string.tr_16_792), Integer.toString(minLength));
        }
        return String.format(context.getString(R.string.payment_free_text_too_long), Integer.toString(maxLength));
    }
}
