/*
 * Bridges a JavaScript callback from the Klarna page in a WebView into Java. The page calls
 * klarnaCallback with a JSON string, which Gson parses into a KlarnaJSResponse. The result is
 * passed to the Callbacks listener on the UI thread. The listener gets either an authorization
 * token or an error name, never both.
 */
package se.obvonia.android.mobitime.payment.klarnapayments.JSInterface;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.payment.klarnapayments.Models.KlarnaJSResponse;

public class KlarnaJSInterface {

    private Context context;
    private KlarnaJSInterface.Callbacks cb;

    public KlarnaJSInterface(Context context, KlarnaJSInterface.Callbacks cb) {
        this.context = context;
        this.cb = cb;
    }

    @JavascriptInterface
    public void klarnaCallback(String klarnaJSResponseString){
        LogUtils.d(klarnaJSResponseString);
        // LOWER_CASE_WITH_UNDERSCORES maps a JSON key such as authorization_token onto the field
        // authorizationToken, so the page's snake_case keys fill the model.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        final KlarnaJSResponse klarnaJSResponse = gson.fromJson(klarnaJSResponseString, KlarnaJSResponse.class);

        // With no listener the parsed response is simply dropped. JavascriptInterface methods are
        // called on a WebView background thread, so the listener is reached through the UI thread.
        if(cb != null) {
            Async.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Verify response and notify listener
                    if(klarnaJSResponse != null && klarnaJSResponse.response != null && klarnaJSResponse.response.authorizationToken != null && klarnaJSResponse.response.approved){
                        cb.klarnaPaymentsDone(klarnaJSResponse.response.authorizationToken, null);
                    }else{
                        cb.klarnaPaymentsDone(null, getError(klarnaJSResponse));
                    }
                }
            });
        }
    }

    /**
     * Returns a name only when the whole chain is present. An unparsable string, or an unapproved
     * response with no error block, gives null, so the listener can receive two nulls.
     */
    private String getError(KlarnaJSResponse klarnaJSResponse) {
        if(klarnaJSResponse != null && klarnaJSResponse.error != null && klarnaJSResponse.error.name != null){
            return klarnaJSResponse.error.name;
        }
        return null;
    }

    public interface Callbacks{
        // authorizationToken != null == everything ok, authorizationToken = null && error != null == error occured during klarna payments
        public void klarnaPaymentsDone(String authorizationToken, String error);
    }
}
