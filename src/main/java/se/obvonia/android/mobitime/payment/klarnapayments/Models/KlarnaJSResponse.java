/*
 * Gson model of the JSON the Klarna page returns. It holds a response block with the token and
 * approval flags, and an error block with a name.
 */
package se.obvonia.android.mobitime.payment.klarnapayments.Models;

import java.io.Serializable;

@SuppressWarnings("unused")
public class KlarnaJSResponse implements Serializable {

    public class Error implements Serializable{
        public String name;
    }

    public class Response implements Serializable{
        public String authorizationToken;
        public String showForm;
        /**
         * Left false when the key is absent, so such a reply counts as not approved.
         */
        public boolean approved;
        public boolean finalizeRequired;
    }

    public Response response;
    public Error error;
}
