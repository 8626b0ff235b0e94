package se.obvonia.android.mobitime.payment.invoiceCompany.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;

public class InvoiceCompany implements Serializable {

    private static final long serialVersionUID = 3418823511708142651L;

    public static final int KEY_ID = 1;
    public static final int KEY_NAME = 2;
    public static final int KEY_INVOICE_ADDRESS = 3;

    public String id;
    public String name;
    public String invoiceAddress;

    public InvoiceCompany(ProtocolBufferInput p) {
        id = p.getString(KEY_ID);
        name = p.getString(KEY_NAME);
        invoiceAddress = p.getString(KEY_INVOICE_ADDRESS);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InvoiceCompany && XUtils.equals(id, ((InvoiceCompany) o).id);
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
