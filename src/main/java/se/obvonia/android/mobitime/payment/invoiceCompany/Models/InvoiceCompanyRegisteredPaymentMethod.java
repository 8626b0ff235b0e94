package se.obvonia.android.mobitime.payment.invoiceCompany.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.payment.Models.RegisteredPaymentMethod;
import se.obvonia.util.ProtocolBufferInput;

public class InvoiceCompanyRegisteredPaymentMethod extends RegisteredPaymentMethod implements Serializable {

    private static final long serialVersionUID = 2207160348817316642L;

    public InvoiceCompanyDepartment invoiceCompanyDepartment;

    public InvoiceCompanyRegisteredPaymentMethod(ProtocolBufferInput pb) {
        super(pb);
        ProtocolBufferInput p_department = pb.getProtocolBufferInput(KEY_INVOICE_DEPARTMENT_COMPANY);
        if (p_department != null) {
            invoiceCompanyDepartment = new InvoiceCompanyDepartment(p_department);
        }
    }
}
