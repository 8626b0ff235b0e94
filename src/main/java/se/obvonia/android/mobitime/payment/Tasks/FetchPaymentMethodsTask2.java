/*
 * Fetches the payment options for a ticket purchase on a background thread and hands them to a
 * listener on the UI thread. doInBackground takes the caller-built request, appends this device's
 * RSA public key, encrypts the request for the server, posts it to BASEURI and decrypts the reply
 * with the matching private key. The reply is parsed into session and order strings, a preview,
 * prices, registered cards paired with locally stored card sessions, and selectable payment
 * methods, all packed into one PaymentMethodData. onPostExecute routes that result to onError or
 * onDownloaded, but only while the listener is still reachable through the weak reference.
 */
package se.obvonia.android.mobitime.payment.Tasks;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.payment.Models.CardSession;
import se.obvonia.android.mobitime.payment.Models.PaymentMethod;
import se.obvonia.android.mobitime.payment.Models.PurchaseTicketPreview;
import se.obvonia.android.mobitime.payment.Models.RegisteredPaymentMethod;
import se.obvonia.android.mobitime.tasks.FetchKeySpecsTask;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

public class FetchPaymentMethodsTask2 extends AsyncTask<ProtocolBufferOutput, Void, FetchPaymentMethodsTask2.PaymentMethodData>
{

    /**
     * Receives at most one of the two calls per finished task, on the UI thread; neither is called
     * if the task ran without a request or the listener was already collected.
     */
    public interface OnDataDownloaded {
        void onDownloaded(PaymentMethodData data);
        void onError(Exception exception);
    }

    /**
     * Carries either a fully parsed reply or only an error; onPostExecute tells the two apart by
     * whether error is null.
     */
    public class PaymentMethodData
    {

        public PaymentMethodData(String session, String ordernr, PurchaseTicketPreview preview, String number, List<PaymentMethod> methods, List<RegisteredPaymentMethod> registeredMethods, RegisteredPaymentMethod lastUsedRpm, JourneyPrice[] list, int max_tickets)
        {
            this.session = session;
            this.ordernr = ordernr;
            this.preview = preview;
            this.number = number;
            this.methods = methods;
            this.registeredMethods = registeredMethods;
            this.lastUsedRpm = lastUsedRpm;
            this.list = list;
            this.max_tickets = max_tickets;
        }

        /**
         * Leaves every other field null or zero, so consumers must check error before reading
         * anything else.
         */
        public PaymentMethodData(Exception exception) {
            this.error = exception;
        }

        public String session;
        public String ordernr;
        public PurchaseTicketPreview preview;
        public String number;
        public List<PaymentMethod> methods;
        public List<RegisteredPaymentMethod> registeredMethods;
        public RegisteredPaymentMethod lastUsedRpm;
        public JourneyPrice[] list;
        public int max_tickets;
        public Exception error;
    }

    public static String BASEURI = "/cgi/mtc/ptic";

    /**
     * Held weakly so a pending task does not keep its listener alive; once the listener is
     * collected, the result is dropped silently.
     */
    private final WeakReference<OnDataDownloaded> WEAK_CALLBACK;
    private final boolean isRegister;

    public FetchPaymentMethodsTask2(boolean isRegister, OnDataDownloaded callback)
    {
        WEAK_CALLBACK = new WeakReference<>(callback);
        this.isRegister = isRegister;
    }

    @Override
    protected PaymentMethodData doInBackground(ProtocolBufferOutput... params)
    {
        // Stays null when no request is passed, which onPostExecute treats as nothing to report.
        PaymentMethodData data = null;
        if (params.length > 0)
        {
            try
            {
                ProtocolBufferOutput output = params[0];
                KeyPair pair = FetchKeySpecsTask.getKeyPair();
                RSAPublicKey myKey = (RSAPublicKey) pair.getPublic();
                // The device public key goes in field 4 so the server can encrypt its reply; it
                // must be written before toByteArray serialises the request.
                output.write(4, XUtils.getByteArrayOutput(myKey));
                String baseurl = BASEURI;
                byte[] response_raw = XConnector.load(baseurl, XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), output.toByteArray()));
                byte[] response = XUtils.privateDecryptNew((RSAPrivateKey) pair.getPrivate(), response_raw);
                ProtocolBufferInput input = new ProtocolBufferInput(response);

                String session = input.getString(2);
                String ordernr = input.getString(10);

                // Passes 1 as the value to use when field 40 is absent.
                int max_tickets = input.getInt32(40, 1);

                // Preview
                PurchaseTicketPreview preview = null;
                ProtocolBufferInput pbi_preview = input.getProtocolBufferInput(42);
                if (pbi_preview != null)
                {
                    preview = new PurchaseTicketPreview(pbi_preview);
                }

                /* Fetch prices */
                JourneyPrice[] list = null;
                ProtocolBufferInput[] pricelist = input.getProtocolBufferInputArray(39);
                if (pricelist != null)
                {
                    list = new JourneyPrice[pricelist.length];
                    for (int i = 0; i < list.length; i++)
                    {
                        list[i] = new JourneyPrice(pricelist[i]);
                    }
                }

                /* Number */
                String number = input.getString(8);

                /* Credit card sessions */
                List<PaymentMethod> list_methods = new ArrayList<>();
                List<RegisteredPaymentMethod> list_registered_methods = new ArrayList<>();
                RegisteredPaymentMethod lastRegisteredPaymentMethod = null;
                ProtocolBufferInput[] cards = input.getProtocolBufferInputArray(32);
                if (cards != null)
                {
                    MobiTimeDBOpenHelper helper = MobiTimeDBOpenHelper.getInstance();
                    List<CardSession> cardSessions = CardSession.getCardSessions(helper);

                    // Cards are paired with stored sessions by position: i walks the server cards
                    // and j the local session list, and j falls one behind i each time a session
                    // is removed.
                    for (int i = 0, j = 0; i < cards.length; i++, j++)
                    {
                        try
                        {
                            RegisteredPaymentMethod card = RegisteredPaymentMethod.create(cards[i]);
                            // If there are fewer stored sessions than cards, get throws and the
                            // card is handled by the catch below instead of being listed.
                            card.cardSession = cardSessions.get(j).cardSession;
                            if (card.isSupported())
                            {
                                list_registered_methods.add(card);
                                // Keeps the first supported card in server order as the last-used
                                // one; later supported cards only go into the list.
                                if (lastRegisteredPaymentMethod == null)
                                {
                                    lastRegisteredPaymentMethod = card;
                                }
                            }
                        }
                        catch (Exception exception)
                        {
                            try
                            {
                                // Works as a guard: if reading field 3 of this card throws, the
                                // session at j is kept and the inner catch swallows the error.
                                cards[i].getBoolean(3);
                                CardSession entity = cardSessions.get(j);
                                helper.Delete(entity);
                                cardSessions.remove(entity);
                                // The removed session shifts the rest down, so stay on the same index
                                j -= 1;
							}
							catch (Exception ignored)
							{
							}
						}
					}
				}

                ProtocolBufferInput[] methods = input.getProtocolBufferInputArray(31);
                if (methods != null)
                {
                    for (int i = 0; i < methods.length; i++)
                    {
                        PaymentMethod paymentMethod = new PaymentMethod(methods[i]);
						// Skip payment methods of type 0 when registering
						if (isRegister && paymentMethod.type == 0)
						{
							continue;
						}
						// isSupported receives the mode, so the same method can be accepted for a
						// purchase but rejected for registration.
						if (paymentMethod.isSupported(isRegister))
                        {
                            list_methods.add(paymentMethod);
                        }
                    }
                }

                data = new PaymentMethodData(session, ordernr, preview, number, list_methods, list_registered_methods, lastRegisteredPaymentMethod, list, max_tickets);
            }
            catch (Exception exception)
            {
                // Any failure in the network call, the crypto or the parsing lands here, so the
                // listener gets it through onError rather than the task crashing.
                data = new PaymentMethodData(exception);
            }
        }
        return data;
    }

    @Override
    protected void onPostExecute(PaymentMethodData data)
    {
        if (data != null)
        {
            OnDataDownloaded NONWEAK_CALLBACK = WEAK_CALLBACK.get();
            if (NONWEAK_CALLBACK != null)
            {
                if (data.error != null)
                {
                    NONWEAK_CALLBACK.onError(data.error);
                }
                else
                {
                    NONWEAK_CALLBACK.onDownloaded(data);
                }
            }
        }
    }

}
