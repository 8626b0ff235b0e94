// Stands in for the MobiTime server's company invoice registration on /cgi/mtc/ptic (commands 5 and 6 of
// KlarnaInvoiceCompanyActivity): a phone number registered with a company in stubs/standin/data.json
// ("invoiceCompanies") is sent an activation code, and the right code opens the companies' departments.
// No SMS is sent: a test reads the code with sentCode.
package se.obvonia.standin;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.obvonia.android.mobitime.payment.Models.PatternTicketOrder;
import se.obvonia.android.mobitime.payment.invoiceCompany.Models.InvoiceCompany;
import se.obvonia.android.mobitime.payment.invoiceCompany.Models.InvoiceCompanyDepartment;
import se.obvonia.android.mobitime.payment.invoiceCompany.Models.InvoiceCompanyPurpose;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class InvoiceCompanies {

    private final List<StandInData.InvoiceCompanyData> companies;
    private final Map<String, String> numbers = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    InvoiceCompanies(StandInData data, Ptic ptic) {
        companies = data.invoiceCompanies;
        ptic.commands.put((long) PatternTicketOrder.COMMAND_REGISTER_PHONE_NUMBER, (query, request) -> requestCode(request));
        ptic.commands.put((long) PatternTicketOrder.COMMAND_VERIFY_PIN, (query, request) -> verify(request));
    }

    /** The activation code last sent to the number, as the SMS would bring it. */
    public synchronized String sentCode(String number) {
        for (Map.Entry<String, String> entry : numbers.entrySet()) {
            if (entry.getValue().equals(number)) {
                return codes.get(entry.getKey());
            }
        }
        return null;
    }

    private synchronized ProtocolBufferOutput requestCode(ProtocolBufferInput request) throws StandInServer.Failure {
        String number = request.getString(8);
        boolean known = false;
        for (StandInData.InvoiceCompanyData company : companies) {
            known |= company.numbers.contains(number);
        }
        if (!known) {
            throw new StandInServer.Failure(PatternTicketOrder.ERROR_NO_INVOICE_COMPANY_MATCH_FOR_NUMBER, "No company invoices to " + number);
        }
        String cardSession = UUID.randomUUID().toString();
        numbers.put(cardSession, number);
        codes.put(cardSession, String.format("%04d", random.nextInt(10000)));
        return new ProtocolBufferOutput().write(PatternTicketOrder.KEY_CARD_SESSION, cardSession);
    }

    private synchronized ProtocolBufferOutput verify(ProtocolBufferInput request) throws StandInServer.Failure {
        String cardSession = request.getString(PatternTicketOrder.KEY_CARD_SESSION);
        String code = codes.get(cardSession);
        if (code == null) {
            throw new StandInServer.Failure(PatternTicketOrder.ERROR_CARD_SESSION_NOT_FOUND, "No code was sent");
        }
        if (!code.equals(request.getString(7))) {
            throw new StandInServer.Failure(PatternTicketOrder.ERROR_SECURITY_CODE_NOT_VALID, "Wrong activation code");
        }
        ProtocolBufferOutput answer = new ProtocolBufferOutput();
        for (StandInData.InvoiceCompanyData company : companies) {
            if (!company.numbers.contains(numbers.get(cardSession))) {
                continue;
            }
            ProtocolBufferOutput owner = new ProtocolBufferOutput();
            owner.write(InvoiceCompany.KEY_ID, company.id);
            owner.write(InvoiceCompany.KEY_NAME, company.name);
            owner.write(InvoiceCompany.KEY_INVOICE_ADDRESS, company.address);
            for (StandInData.InvoiceCompanyData.DepartmentData department : company.departments) {
                ProtocolBufferOutput out = new ProtocolBufferOutput();
                out.write(InvoiceCompanyDepartment.KEY_ID, department.id);
                out.write(InvoiceCompanyDepartment.KEY_NAME, department.name);
                out.write(InvoiceCompanyDepartment.KEY_COMPANY, owner);
                out.writeIfNotNull(InvoiceCompanyDepartment.KEY_INVOICE_ADDRESS, department.address != null ? department.address : company.address);
                for (String[] purpose : department.purposes) {
                    out.write(InvoiceCompanyDepartment.KEY_PURPOSES, new ProtocolBufferOutput()
                            .write(InvoiceCompanyPurpose.KEY_ID, purpose[0]).write(InvoiceCompanyPurpose.KEY_NAME, purpose[1]));
                }
                answer.write(33, out);
            }
        }
        return answer;
    }
}
