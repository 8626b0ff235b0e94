package se.obvonia.android.mobitime.payment.invoiceCompany.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;

public class InvoiceCompanyDepartment implements Serializable {

    private static final long serialVersionUID = 7402567339916187236L;

    public static final int KEY_ID = 1;
    public static final int KEY_NAME = 2;
    public static final int KEY_COMPANY = 3;
    public static final int KEY_INVOICE_ADDRESS = 4;
    public static final int KEY_PURPOSES = 5;
    public static final int KEY_FREE_TEXT_MIN_LENGTH = 6;
    public static final int KEY_FREE_TEXT_MAX_LENGTH = 7;

    public String id;
    public String name;
    public InvoiceCompany company;
    public String invoiceAddr;
    public InvoiceCompanyPurpose[] purposeList;
    public FreeText freeText;

    public InvoiceCompanyDepartment(ProtocolBufferInput p) {
        id = p.getString(KEY_ID);
        name = p.getString(KEY_NAME);

        ProtocolBufferInput p_company = p.getProtocolBufferInput(KEY_COMPANY);
        if (p_company != null) {
            company = new InvoiceCompany(p_company);
        }

        invoiceAddr = p.getString(KEY_INVOICE_ADDRESS);

        ProtocolBufferInput[] p_purposes = p.getProtocolBufferInputArray(KEY_PURPOSES);
        if (p_purposes != null) {
            purposeList = new InvoiceCompanyPurpose[p_purposes.length];
            for (int i = 0; i < p_purposes.length; i++) {
                purposeList[i] = new InvoiceCompanyPurpose(p_purposes[i]);
            }
        }

        freeText = new FreeText(id, p.getInt32(KEY_FREE_TEXT_MIN_LENGTH, 1),
                p.getInt32(KEY_FREE_TEXT_MAX_LENGTH, Integer.MAX_VALUE));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InvoiceCompanyDepartment && XUtils.equals(id, ((InvoiceCompanyDepartment) o).id);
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
