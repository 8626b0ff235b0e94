/*
 * HTTP error raised by ticket order calls. The two constructors without a cause also clear the
 * stored user session when the code equals PatternTicketOrder.ERROR_INVALID_ACCOUNT.
 */
package se.obvonia.android.mobitime.payment.Models;

import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.HttpException;
import se.obvonia.android.net.Models.MobiTimeErrorMessage;

public class PatterTicketOrderExeption extends HttpException {

    public PatterTicketOrderExeption(int code, String message, Throwable e) {
        super(code, message, e);
    }

    public PatterTicketOrderExeption(int code, String message) {
        super(code, message);
        if (code == PatternTicketOrder.ERROR_INVALID_ACCOUNT) {
            UserSession.clearUserSession(true);
        }
    }

    public PatterTicketOrderExeption(MobiTimeErrorMessage msg, Throwable e) {
        super(msg, e);
    }

    public PatterTicketOrderExeption(MobiTimeErrorMessage msg) {
        super(msg);
        // code is the inherited field, read only after super(msg) has run.
        if (code == PatternTicketOrder.ERROR_INVALID_ACCOUNT) {
            UserSession.clearUserSession(true);
        }
    }


}
