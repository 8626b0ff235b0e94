package se.obvonia.android.mobitime.payment.invoiceCompany.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;

public class InvoiceCompanyPurpose implements Serializable {

    private static final long serialVersionUID = -6120371786950334583L;

    public static final int KEY_ID = 1;
    public static final int KEY_NAME = 2;

    // Purpose whose text the traveller writes himself
    public static final String ID_FREE_TEXT = "FREE_TEXT";

    public String id;
    public String name;

    public InvoiceCompanyPurpose(ProtocolBufferInput p) {
        id = p.getString(KEY_ID);
        name = p.getString(KEY_NAME);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InvoiceCompanyPurpose && XUtils.equals(id, ((InvoiceCompanyPurpose) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return name;
    }
}
