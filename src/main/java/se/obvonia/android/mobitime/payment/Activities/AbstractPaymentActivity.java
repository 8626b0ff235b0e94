/*
 * Base activity for ticket purchase screens: it restores a ticket preview from the intent or saved
 * state, registers an order and then buys it through one server endpoint. Every request is
 * encrypted with the server's public key spec, and replies are decrypted with the app's key pair
 * from FetchKeySpecsTask. The purchase runs in two phases that share the preview's session string:
 * registration when the preview has no session, then the purchase call. Each phase retries, can be
 * cancelled through ongoingSession, and reports progress through OnPurchaseStateChangeListener.
 * Static helpers fill the ticket header view from a preview, store information or SwishData.
 */
package se.obvonia.android.mobitime.payment.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Models.TicketType;
import se.obvonia.android.mobitime.Useraccount.Models.Unit;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseActivities.LoadActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.payment.Fragments.PaymentBaseFragment;
import se.obvonia.android.mobitime.payment.Models.PurchaseTicketPreview;
import se.obvonia.android.mobitime.payment.Models.StoreInformation;
import se.obvonia.android.mobitime.payment.Models.SwishData;
import se.obvonia.android.mobitime.tasks.FetchKeySpecsTask;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.HttpException;
import se.obvonia.android.net.XCancelledException;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.net.XSession;
import se.obvonia.customui.FallbackImageView;
import se.obvonia.util.Logger;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

public abstract class AbstractPaymentActivity extends LoadActivityX
{
    /**
     * The same value is written as the literal 7L to field 18 in every request built in this
     * class; the constant itself is not read here.
     */
    public static final int CLIENT_FLAGS = 7;

    /**
     * Keys for intent extras and saved instance state. KEY_PREVIEW and KEY_PURCHASE_PREVIEW are
     * read from both the intent and the saved bundle in onCreate, and KEY_REGISTER_PAYMENT
     * switches the purchase into register-only mode.
     */
    public static final String KEY_PREVIEW = "key_preview";
    public static final String KEY_SESSION = "key_session";
    public static final String KEY_CARD_SESSION = "key_card_session";
    public static final String KEY_SELECTED_TICKET_TYPE = "key_selected_ticket_type";
    public static final String KEY_MAX_TICKETS = "key_maxtickets";
    public static final String KEY_REQUEST = "key_request";
    public static final String KEY_IS_EVENT_TICKET = "key_is_event_ticket";
    public static final String KEY_REGISTER_PAYMENT = "key_register_payment";
    public static final String KEY_PHONE_NUMBER = "key_phone_number";
    public static final String KEY_BOOKING_ORDER_NR = "key_booking_order_nr";
    public static final String KEY_CATEGORY = "key_category";
    public static final String KEY_CODE_NUMBER = "key_code_number";
    public static final String KEY_SECURITY_CODE = "key_security_code";
    public static final String KEY_CODE = "key_code";
    public static final String KEY_PAYMENT_METHOD = "key_pm";
    public static final String KEY_PURCHASE_COMPLETE_BRANCH = "key_purchase_complete_branch";
    public static final String KEY_PAYMENT_METHOD_ID = "key_pm_id";
    public static final String KEY_REGISTERED_PAYMENT_METHOD = "key_registerd_pm";
    public static final String KEY_INVOICE_COMPANY_PURPOSE_ID = "key_ic_company_purpose_id";
    public static final String KEY_INVOICE_COMPANY_PURPOSE_FREE_TEXT = "key_ic_company_purpose_free_text";
    public static final String KEY_INVOICE_COMPANY_PURPOSE_FREE_TEXT_ID = "key_ic_company_purpose_free_text_id";
    public static final String KEY_UUID = "key_uuid";
    public static final String KEY_PURCHASE_PREVIEW = "key_ticket_purchase_preview";

    /**
     * Path for every request this class sends, whether registration, purchase or the load calls.
     */
    public static final String BASEURI = "/cgi/mtc/ptic";

    public static final int REQUEST_ACCEPT = 2575;
    protected static final Logger logger = new Logger("BasePaymentActivity");
    /**
     * Replaced with a new XSession before each network attempt in purchase, so onCancelOngoingCall
     * always targets the attempt in flight.
     */
    protected XSession ongoingSession;
    protected TicketType ticketType;

    /**
     * Holds the order session and order number once registration succeeds; never null after
     * onCreate.
     */
    protected PatternTicketPreview ticketPreview;

    /**
     * Set only by cleanUp, for example on back press; onRemoveTicket checks it to decide whether
     * the preview is removed.
     */
    private boolean purchaseCanceled;

    /**
     * When true, onRemoveTicket keeps the preview even after a cancel; set through
     * setDontRemovePreviewOnCancel.
     */
    protected boolean dontRemovePreview;
    /**
     * Shared by both default listener callbacks and by hidePurchaseProgressDialog, and only
     * touched inside runOnUiThread blocks.
     */
    private ProgressDialog purchaseProgressDialog;
    private OnPurchaseStateChangeListener purchaseStateChangeListener;
    protected PurchaseTicketPreview purchaseTicketPreview;

    /**
     * Replaces the default listener installed in onCreate; passing null stops all progress
     * callbacks from purchase.
     */
    public void setOnPurchaseStateChangeListener(OnPurchaseStateChangeListener purchaseStateChangeListener)
    {
        this.purchaseStateChangeListener = purchaseStateChangeListener;
    }

    /**
     * Callbacks from purchase: the first fires before registration, the second before the purchase
     * request. Both are called from the thread that runs purchase.
     */
    public interface OnPurchaseStateChangeListener
    {
        void onRegisterPaymentInitiated();
        void onPurchaseInitiated();
    }

    protected ProtocolBufferOutput getOrderRequest()
    {
        return getOrderRequest0();
    }

    /**
     * Posts the dismissal to the UI thread, so purchase can call it from any thread. Nulling the
     * field makes a later onPurchaseInitiated create a new dialog instead of updating a dismissed
     * one. It is skipped while the activity is finishing or destroyed.
     */
    protected void hidePurchaseProgressDialog()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (purchaseProgressDialog != null && !isActivityDestoyedOrFinishing())
                {
                    purchaseProgressDialog.dismiss();
                    purchaseProgressDialog = null;
                }
            }
        });
    }

    /**
     * Reads the field into a local first, so a new session assigned by purchase between the check
     * and the call can't make the cancel hit null.
     */
    public void onCancelOngoingCall()
    {
        XSession os = ongoingSession;

        if (os != null)
        {
            os.cancel();
        }
    }

    /**
     * Installs a listener only if none was set, so one supplied earlier is kept. The default shows
     * a cancelable progress dialog, and cancelling it dismisses the dialog and cancels the current
     * network call.
     */
    private void setupDefaultPurchaseProgressDialog()
    {
        if (purchaseStateChangeListener == null)
        {
            purchaseStateChangeListener = new OnPurchaseStateChangeListener()
            {
                @Override
                public void onRegisterPaymentInitiated()
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Dismisses any leftover dialog before showing the registration
                            // dialog, so two dialogs are never stacked.
                            hidePurchaseProgressDialog();

                            purchaseProgressDialog = (ProgressDialog) startProgressDialog(AbstractPaymentActivity.this,
                                    null,
                                    getString(R.string.tr_16_774),
                                    new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public void onCancel(DialogInterface dialog)
                                        {
                                            purchaseProgressDialog.dismiss();
                                            onCancelOngoingCall();
                                        }
                                    },
                                    true);
                        }
                    });
                }

                @Override
                public void onPurchaseInitiated()
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // After registration the dialog is still showing, so only its text
                            // changes. When registration was skipped because the preview already
                            // had a session, no dialog exists and one is created.
                            if (purchaseProgressDialog != null)
                            {
                                purchaseProgressDialog.setMessage(getString(R.string.tr_16_586));
                            }
                            else
                            {
                                purchaseProgressDialog = (ProgressDialog) startProgressDialog(AbstractPaymentActivity.this,
                                        null,
                                        getString(R.string.tr_16_586),
                                        new DialogInterface.OnCancelListener()
                                        {
                                            @Override
                                            public void onCancel(DialogInterface dialog)
                                            {
                                                purchaseProgressDialog.dismiss();
                                                onCancelOngoingCall();
                                            }
                                        },
                                        true);
                            }
                        }
                    });
                }
            };
        }
    }

    /**
     * Sets the secure window flag and the default listener before reading the intent. Saved state
     * overrides both previews from the intent, while ticketType always comes from the intent. A
     * missing preview becomes an empty one bound to the current region, so later code can read
     * ticketPreview without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogUtils.print_trace();
        setSecureWindow();
        setupDefaultPurchaseProgressDialog();

        purchaseTicketPreview = (PurchaseTicketPreview) getIntent().getSerializableExtra(KEY_PURCHASE_PREVIEW);
        ticketPreview = (PatternTicketPreview) getIntent().getSerializableExtra(KEY_PREVIEW);
        ticketType = (TicketType) getIntent().getSerializableExtra(KEY_SELECTED_TICKET_TYPE);
        if (savedInstanceState != null)
        {
            ticketPreview = (PatternTicketPreview) savedInstanceState.getSerializable(KEY_PREVIEW);
            purchaseTicketPreview = (PurchaseTicketPreview) savedInstanceState.getSerializable(KEY_PURCHASE_PREVIEW);
        }

        if (ticketPreview == null)
        {
            ticketPreview = new PatternTicketPreview();
            ticketPreview.region = getRegionID();
        }

        LogUtils.d("TicketID", "Abstract id: " + ticketPreview.id);
    }

    /**
     * Saves the three objects that onCreate reads back. The saved ticket type is never restored
     * there, because ticketType comes from the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_PURCHASE_PREVIEW, purchaseTicketPreview);
        outState.putSerializable(KEY_PREVIEW, ticketPreview);
        outState.putSerializable(KEY_SELECTED_TICKET_TYPE, ticketType);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    public void onPurchaseComplete()
    {
        cleanUpCache();
    }

    private void cleanUpCache()
    {
    }

    /**
     * Decrypts the reply with the app's private key and copies the session from field 2 and the
     * order number from field 10 into ticketPreview. This happens on the calling thread, before
     * the subclass hook runs on the UI thread. Any exception in the hook is logged and shown as a
     * load error instead of being thrown.
     */
    @Override
    protected void readReply(byte[] reply) throws Exception
    {
        KeyPair kp = FetchKeySpecsTask.getKeyPair();
        byte[] buf = XUtils.privateDecryptNew((RSAPrivateKey) kp.getPrivate(), reply);
        final ProtocolBufferInput input = new ProtocolBufferInput(buf);

        String session = input.getString(2);
        String ordernr = input.getString(10);
        ticketPreview.session = session;
        ticketPreview.ordernr = ordernr;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    dismissProgressDialog();
                    readOrderReply(input);
                }
                catch (Exception e)
                {
                    logger.log(e);
                    showLoadError(e.getMessage());
                }
            }
        });
    }

    /**
     * Hook for subclasses to read the rest of the order reply; readReply calls it on the UI thread
     * after the progress dialog is dismissed.
     */
    protected void readOrderReply(ProtocolBufferInput input) throws Exception
    {

    }

    public void setDontRemovePreviewOnCancel(boolean value)
    {
        dontRemovePreview = value;
    }

    /**
     * Removes the preview before the base teardown, but only when onRemoveTicket's conditions
     * hold.
     */
    @Override
    protected void onDestroy()
    {
        onRemoveTicket();

        super.onDestroy();
    }

    /**
     * A null ticket is ignored. The async flag picks the non-blocking or blocking remove on
     * TicketActivity.
     */
    protected void removeTicket(PatternTicketPreview ticket, boolean async)
    {
        if (ticket != null)
        {
            if (async)
            {
                TicketActivity.removeTicket(ticket);
            }
            else
            {
                TicketActivity.syncRemoveTicket(ticket);
            }
        }
    }

    /**
     * All four conditions must hold: the purchase was cancelled, the inherited notCancelable flag
     * is false, a preview exists and removal is not suppressed.
     */
    protected void onRemoveTicket()
    {
        if (purchaseCanceled && !notCancelable && ticketPreview != null && !dontRemovePreview)
        {
            onRemoveTicketForced();
        }
    }

    /**
     * Removes the preview asynchronously and then replaces it with an empty one, so a later call
     * acts on the fresh object instead of the removed ticket.
     */
    protected void onRemoveTicketForced()
    {
        cleanUpCache();
        removeTicket(ticketPreview, true);
        ticketPreview = new PatternTicketPreview();
    }

    /**
     * Does nothing in register-payment mode or while the preview has no session, so only
     * registered orders are stored. It always stores ticketPreview, even when purchase was given
     * another preview.
     */
    protected void AddOrUpdateTicketPreview()
    {
        if (! getIntent().getBooleanExtra(KEY_REGISTER_PAYMENT, false))
        {
            if (ticketPreview.session != null)
            {
                TicketActivity.syncAddOrUpdateTicket(ticketPreview);
            }
        }
    }

    /**
     * The flag is set before onRemoveTicket so its first condition passes. onDestroy later checks
     * the same conditions again.
     */
    protected void cleanUp()
    {
        purchaseCanceled = true;
        onRemoveTicket();
    }

    /**
     * Marks the purchase as cancelled before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed()
    {
        cleanUp();
        super.onBackPressed();
    }

    /**
     * Purchases a given preview with a stored payment method id and no security code.
     */
    protected byte[] purchaseWithPreview(String pmCode, String pmID, String companyPurposeId, PatternTicketPreview previewSrc) throws Exception
    {
        return purchase(pmCode, pmID, null, companyPurposeId, previewSrc);
    }

    /**
     * The overloads all lead to the six-argument purchase; the ones without a preview argument use
     * ticketPreview.
     */
    protected byte[] purchase(String pmCode, String securityCode, String companyPurposeId) throws Exception
    {
        return purchase(pmCode, null, securityCode, companyPurposeId, ticketPreview);
    }

    protected byte[] purchase(String pmCode, String pmID, String securityCode, String companyPurposeId, String companyPurposeFreeText) throws Exception
    {
        return purchase(pmCode, pmID, securityCode, companyPurposeId, companyPurposeFreeText, ticketPreview);
    }

    protected byte[] purchase(String pmCode, String pmID, String securityCode, String companyPurposeId) throws Exception
    {
        return purchase(pmCode, pmID, securityCode, companyPurposeId, ticketPreview);
    }

    protected byte[] purchase(String pmCode, String pmID, String securityCode, String companyPurposeId, PatternTicketPreview previewSrc) throws Exception
    {
        return purchase(pmCode, pmID, securityCode, companyPurposeId, null, previewSrc);
    }

    /**
     * Two phases. Registration runs only when the preview has no session and stores the returned
     * session and order number in it. The purchase call then sends that session with the payment
     * data. Each phase makes at most three attempts: a failure with retryCount 0 or 1 increments
     * it and loops, and a third failure throws. The purchase reply is returned still encrypted.
     */
    protected byte[] purchase(String pmCode, String pmID, String securityCode, String companyPurposeId, String companyPurposeFreeText, PatternTicketPreview previewSrc) throws Exception
    {
        // May be filled from the registration reply when the caller passes no payment method code.
        String pm = pmCode;
        KeyPair kp = FetchKeySpecsTask.getKeyPair();
        PatternTicketPreview preview = previewSrc;
        // Without a session the order has to be registered first
        if (preview.session == null)
        {
            if (purchaseStateChangeListener != null)
            {
                purchaseStateChangeListener.onRegisterPaymentInitiated();
            }
            LogUtils.d("0");
            // Starts from the intent's base order request, then adds the payment data below; field
            // 1 is set to 2 here and to 10 in the purchase request.
            ProtocolBufferOutput ticketReq = getOrderRequest0();
            ticketReq.write(1, 2L);
            ticketReq.write(18, 7L);

            if (pmID != null)
                ticketReq.write(8, pmID);

            if (pmCode != null)
                ticketReq.write(6, pmCode);

            if (securityCode != null)
                ticketReq.write(7, securityCode);

            if (companyPurposeId != null)
                ticketReq.write(17, companyPurposeId);

            if (companyPurposeFreeText != null)
                ticketReq.write(19, companyPurposeFreeText);

            ticketReq.write(3, getUUID(null));
            ticketReq.write(5, getRegionID());
            UserSession.writeUserSession(29, ticketReq);
            Unit.WriteUnit(45, ticketReq);

            // The app's public key goes inside the request, while the request itself is encrypted
            // with the server's key spec; replies are decrypted with the matching private key.
            ticketReq.write(4, XUtils.getByteArrayOutput((RSAPublicKey) kp.getPublic()));
            int retryCount = 0;
            while (true)
            {
                try
                {
                    // A fresh session per attempt, so cancelling from the dialog stops only the
                    // current attempt.
                    ongoingSession = new XSession();
                    byte[] reply = XConnector.load(ongoingSession, BASEURI, XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), ticketReq.toByteArray()));

                    byte[] buf = XUtils.privateDecryptNew((RSAPrivateKey) kp.getPrivate(), reply);
                    ProtocolBufferInput input = new ProtocolBufferInput(buf);
                    String session = input.getString(2);
                    String ordernr = input.getString(10);
                    preview.session = session;
                    preview.ordernr = ordernr;
                    // Only a caller-supplied code is kept; otherwise the payment method comes from
                    // field 6 of the reply.
                    if (pm == null)
                    {
                        pm = input.getString(6);
                    }

                    // Stores the now registered preview before leaving the retry loop.
                    AddOrUpdateTicketPreview();
                    break;
                }
                catch (Exception e)
                {
                    if (e instanceof HttpException)
                    {
                        // These two server codes end registration at once, with no retry; the
                        // dialog is hidden and the error is wrapped with its original message.
                        if (((HttpException) e).code == 2051 || ((HttpException) e).code == 2080)
                        {
                            hidePurchaseProgressDialog();
                            throw new Exception(e.getMessage(), e);
                        }
                    }
                    else if (e instanceof XCancelledException)
                    {
                        throw e;
                    }

                    logger.log(e);
                    // With retryCount 2 this is the third failure. Session and order number are
                    // cleared so the next call registers again. The server message is appended
                    // only for HTTP errors with a positive code.
                    if (retryCount >= 2)
                    {
                        preview.session = null;
                        preview.ordernr = null;
                        hidePurchaseProgressDialog();
                        String message = MobiTimeApplication.instance.getString(R.string.tr_16_387);
                        if (e instanceof HttpException && ((HttpException) e).code > 0)
                        {
                            message += "\n\n" + e.getMessage();
                        }
                        throw new Exception(message, e);
                    }
                    retryCount++;
                }
            }
        }

        // In register-payment mode the preview is not stored and onPurchaseInitiated is not fired,
        // so the default dialog keeps the registration text.
        if (! getIntent().getBooleanExtra(KEY_REGISTER_PAYMENT, false))
        {
            AddOrUpdateTicketPreview();

            if (purchaseStateChangeListener != null)
            {
                purchaseStateChangeListener.onPurchaseInitiated();
            }
        }

        // Built from scratch rather than from getOrderRequest0, so fields from the intent's base
        // request are not sent with the purchase. Field 2 carries the session from registration or
        // from the preview passed in.
        ProtocolBufferOutput output = new ProtocolBufferOutput();
        output.write(18, 7L);
        output.write(1, 10L);
        output.write(21, MobiTimeApplication.instance.getLanguageCodeAndSetIfNotSet());
        output.write(2, preview.session);
        output.write(20, AppProperties.getProgramVersion());

        // Writes field 29 from the intent; the call a few lines below writes field 29 again
        // without the intent.
        UserSession.writeUserSession(29, getIntent(), output);

        if (pmID != null)
            output.write(8, pmID);

        if (pm != null)
            output.write(6, pm);

        if (securityCode != null)
            output.write(7, securityCode);
        output.write(4, XUtils.getByteArrayOutput((RSAPublicKey) kp.getPublic()));
        output.write(3, getUUID(null));
        output.write(5, getRegionID());
        UserSession.writeUserSession(29, output);
        Unit.WriteUnit(45, output);
        int retryCount = 0;
        byte[] reply = null;
        while (true)
        {
            try
            {
                ongoingSession = new XSession();
                reply = XConnector.load(ongoingSession, BASEURI, XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), output.toByteArray()));
                // The dialog is hidden as soon as a reply arrives, before the caller reads it.
                hidePurchaseProgressDialog();
                break;
            }
            catch (Exception e)
            {
                // For these four codes the stored preview is removed with a blocking call before
                // the original exception is rethrown. It is not wrapped, unlike the registration
                // errors.
                if (e instanceof HttpException &&
                        (((HttpException) e).code == 2052
                                || ((HttpException) e).code == 2080
                                || ((HttpException) e).code == 2053
                                || ((HttpException) e).code == 2124))
                {
                    removeTicket(preview, false);
                    hidePurchaseProgressDialog();
                    throw e;
                }
                else if (e instanceof XCancelledException)
                {
                    throw e;
                }

                logger.log(e);
                // The third generic failure hides the dialog and throws a message built from two
                // string resources plus the original error text. The preview keeps its session, so
                // a retry goes straight to the purchase phase.
                if (retryCount >= 2)
                {
                    hidePurchaseProgressDialog();

                    MobiTimeApplication mta = MobiTimeApplication.instance;
                    throw new Exception(mta.getString(R.string.tr_16_387) + "\n" + mta.getString(R.string.tr_16_388) + "\n" + e.getMessage(), e);
                }
                retryCount++;
            }
        }

        return reply;
    }

    /**
     * Order load for the base loading flow: the overridable order request, plus the session if one
     * exists and the app's public key. It uses XConnector.load without an XSession, so
     * onCancelOngoingCall can't cancel it. The reply is handled by readReply.
     */
    @Override
    protected byte[] load() throws Exception
    {
        ProtocolBufferOutput output = getOrderRequest();
        if (ticketPreview.session != null)
            output.write(2, ticketPreview.session);
        output.write(4, XUtils.getByteArrayOutput((RSAPublicKey) FetchKeySpecsTask.getKeyPair().getPublic()));

        return XConnector.load(BASEURI, XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), output.toByteArray()));
    }

    /**
     * Encrypts, sends and decrypts in one call and returns the parsed reply, for callers that have
     * no activity instance. The public key is added to the output passed in.
     */
    public static ProtocolBufferInput load(ProtocolBufferOutput output) throws Exception
    {
        KeyPair kp = FetchKeySpecsTask.getKeyPair();
        output.write(4, XUtils.getByteArrayOutput((RSAPublicKey) kp.getPublic()));

        byte[] reply = XConnector.load(BASEURI, XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), output.toByteArray()));
        byte[] buf = XUtils.privateDecryptNew((RSAPrivateKey) kp.getPrivate(), reply);

        return new ProtocolBufferInput(buf);
    }

    /**
     * The intent extra wins; otherwise XConnector's uuid parameter is used, and the result is null
     * if neither is set. purchase passes null, so it always uses the parameter.
     */
    public static String getUUID(Intent i)
    {
        String uuid = null;

        if (i != null)
            uuid = i.getStringExtra(KEY_UUID);

        if (uuid == null)
            uuid = XConnector.getExtraParam("uuid");

        return uuid;
    }

    /**
     * Starts from the serialized request in the intent when there is one, wrapped in a new
     * ProtocolBufferOutput, and adds language, version, payment method id and fixed fields. Field
     * 11 gets -1 when the intent has no payment method id.
     */
    protected ProtocolBufferOutput getOrderRequest0()
    {
        Intent i = getIntent();
        ProtocolBufferOutput output = (ProtocolBufferOutput) i.getSerializableExtra(KEY_REQUEST);
        if (output != null)
            output = new ProtocolBufferOutput(output);
        else
            output = new ProtocolBufferOutput();

        output.write(21, MobiTimeApplication.instance.getLanguageCodeAndSetIfNotSet());
        output.write(20, AppProperties.getProgramVersion());
        output.write(11, i.getIntExtra(KEY_PAYMENT_METHOD_ID, -1));
        output.write(12, 2L);
        output.write(18, 7L);
        UserSession.writeUserSession(29, output);
        Unit.WriteUnit(45, output);

        return output;
    }

    @Override
    protected void showLoadError(String s)
    {
        showDialog(this, s);
    }

    /**
     * Turns the exception into a user message through DialogMessages rather than using getMessage
     * directly.
     */
    protected void showLoadError(Exception e)
    {
        showDialog(this, DialogMessages.getErrorMessage(e));
    }

    /**
     * si, region and args are dereferenced before any check, so they must not be null; only a
     * missing preview is handled, by hiding the whole header after the region line and terms
     * button are set. The price arrow needs both permission from args and more than one price, so
     * two prices show it and one price does not. The account rows are filled last.
     */
    public static void setTicketHeaderData(Context context, View vTicketHeader, StoreInformation si,
                                           PaymentBaseFragment.IBasePaymentFragmentListener listener, Region region,
                                           Bundle args
    )
    {
        PurchaseTicketPreview ticketPreview = si.preview;
        boolean dontAllowPriceChange = args.getBoolean("key_dont_allow_pricechange", false);
        TextView tvRegionHeadline = (TextView) vTicketHeader.findViewById(R.id.tvRegionHeadline);
        FallbackImageView fallbackImageView = (FallbackImageView) vTicketHeader.findViewById(R.id.fallbackImageView1);
        View btnTerms = vTicketHeader.findViewById(R.id.btnTerms);
        tvRegionHeadline.setText(region.name);
        fallbackImageView.setRegion(region.regionId);
        btnTerms.setVisibility(View.GONE);

        if (ticketPreview == null)
        {
            vTicketHeader.setVisibility(View.GONE);
            return;
        }

        setTicketHeaderData(vTicketHeader, getTicketTypeText(si.ticketTypes, si.selectedTicketType, si.preview.validCount), ticketPreview.desc,
                ticketPreview.temporal_long_desc, ticketPreview.getSimpleTicketPriceText(),
                ticketPreview.hasValidTime() && ticketPreview.isActivated() ? ticketPreview.getSimpleValidText(context) : null,
                getUseBeforeText(context, ticketPreview), si.max_tickets, listener,
                si.ticketTypeHasChoices(),
                !dontAllowPriceChange && si.prices != null && si.prices.length > 1);

        setUserSessionData(vTicketHeader, si.userSession, si, listener, region);
    }

    /**
     * Falls back to the first listed type when none is selected; returns null when the list is
     * null or empty, which makes the header hide the ticket type row.
     */
    private static String getTicketTypeText(TicketType[] ticketTypes, TicketType selectedTicketType, int selectedCount)
    {
        if (ticketTypes != null && ticketTypes.length > 0)
        {
            TicketType first = ticketTypes[0];

            return getTicketTypeText(selectedTicketType == null ? first : selectedTicketType, selectedCount);
        }

        return null;
    }

    /**
     * Uses a count of 1, so with several count options only the plain name is shown.
     */
    protected static String getTicketTypeText(TicketType ticketType)
    {
        return getTicketTypeText(ticketType, 1);
    }

    /**
     * With exactly one count option, that option is always formatted after the name. With several,
     * the selected count is used only if it is above 1 and in the list. Example: list {1, 2, 5}
     * and count 2 gives the name plus the formatted 2. Count 3 or count 1 gives just the name, and
     * an empty list also gives just the name.
     */
    private static String getTicketTypeText(TicketType ticketType, int selectedCount)
    {
        if (ticketType == null)
            return null;

        String ticketTypeText = ticketType.name;

        if (ticketType.count != null && ticketType.count.list != null)
        {
            if (ticketType.count.list.length == 1)
            {
                ticketTypeText = String.format("%s %s", ticketType.name,
                        String.format(ticketType.count.format, ticketType.count.list[0]));
            }
            else if (ticketType.count.list.length > 0  &&  selectedCount > 1)
            {
                boolean isSelectedTicketTypeValid = false;
                for (int tct : ticketType.count.list)
                {
                    if (tct == selectedCount)
                    {
                        isSelectedTicketTypeValid = true;
                        break;
                    }
                }
                if (isSelectedTicketTypeValid)
                {
                    ticketTypeText = String.format("%s %s", ticketType.name,
                            String.format(ticketType.count.format, selectedCount));
                }
            }
        }
        return ticketTypeText;
    }

    /**
     * Returns null only when the preview has no valid time and is already activated. Without a
     * positive last activation time the result starts with a space before the duration text.
     */
    private static String getUseBeforeText(Context context, PurchaseTicketPreview ticketPreview)
    {
        if (ticketPreview.hasValidTime() || !ticketPreview.isActivated())
        {
            StringBuilder useBeforeText = new StringBuilder();

            if (ticketPreview.real_last_activation > 0)
            {
                useBeforeText.append(context.getString(R.string.tr_16_751)).append(": ").append(
                        PaymentActivity.getTicketMustBeActivatedBeforeText(context,
                                ticketPreview.real_last_activation, ticketPreview.expireDuration,
                                ticketPreview.isActivatedInVehicle()));
            }

            useBeforeText
                    .append(" ")
                    .append(ticketPreview.getActivateValidTextDuration(context));

            return useBeforeText.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * Wraps the fragment listener in two click listeners that do nothing if it is null. Login
     * counts as required only when si is present and demands it.
     */
    private static void setUserSessionData(View vTicketHeader, UserSession us, StoreInformation si,
                                           final PaymentBaseFragment.IBasePaymentFragmentListener listener, Region region)
    {
        setUserSessionData(vTicketHeader, us, si != null && si.login_required, region, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onShowMyAccount();
            }
        }, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onRegisterAccount();
            }
        });
    }

    /**
     * A null region counts as having user accounts. The customer row or the logged-out row is
     * shown only when accounts exist and login is required; otherwise all three account views are
     * hidden. The login button gets its listener only when the user is logged out.
     */
    public static void setUserSessionData(View vTicketHeader, UserSession us, boolean loginRequired, Region region,
                                          View.OnClickListener onCustomerClicked, View.OnClickListener onLoginClicked)
    {
        View llCustomer = vTicketHeader.findViewById(R.id.customerContainer);
        View btnLoginLogout = vTicketHeader.findViewById(R.id.btnLoginLogout);
        View tvLoggedOut = vTicketHeader.findViewById(R.id.my_account_loggedout_row);

        boolean userSessionOk = us != null && us.isLoggedIn();
        boolean hasUserAccount = region == null || ActivityX.hasUserAccount(region);

        if (hasUserAccount && loginRequired)
        {
            if (userSessionOk)
            {
                tvLoggedOut.setVisibility(View.GONE);
                llCustomer.setVisibility(View.VISIBLE);
                ((TextView) llCustomer.findViewById(R.id.tvCustomer)).setText(us.getPhoneString());
                ((TextView) llCustomer.findViewById(R.id.tvPhoneNumber)).setText(us.getEmailString());
                llCustomer.setOnClickListener(onCustomerClicked);
            }
            else
            {
                llCustomer.setVisibility(View.GONE);
                tvLoggedOut.setVisibility(View.VISIBLE);
                btnLoginLogout.setOnClickListener(onLoginClicked);
            }
        }
        else
        {
            llCustomer.setVisibility(View.GONE);
            btnLoginLogout.setVisibility(View.GONE);
            tvLoggedOut.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing if any of the three arguments is null; a null ticket type leaves the stored
     * type text unchanged. The copied texts let the SwishData overload of
     * setNonSelectableTicketHeaderData redraw the header later without a preview. The valid text
     * here depends only on activation, not on hasValidTime.
     */
    public static void populateTicketHeaderSwishData(Context context, SwishData swishData, PurchaseTicketPreview purchaseTicketPreview, TicketType selectedTicketType)
    {
        if (context != null && swishData != null && purchaseTicketPreview != null)
        {
            if (selectedTicketType != null)
            {
                swishData.ptpTicketTypeText = getTicketTypeText(selectedTicketType, purchaseTicketPreview.validCount);
            }

            swishData.ptpDescription = purchaseTicketPreview.desc;
            swishData.ptpPriceText = purchaseTicketPreview.getSimpleTicketPriceText();
            swishData.ptpValidText = purchaseTicketPreview.isActivated() ? purchaseTicketPreview.getSimpleValidText(context) : null;
            swishData.ptpUseBeforeText = getUseBeforeText(context, purchaseTicketPreview);
            swishData.ptpTemporalLongDesc = purchaseTicketPreview.temporal_long_desc;
        }
    }

    public static void setNonSelectableTicketHeaderData(View vTicketHeader, PurchaseTicketPreview ticketPreview,
                                                        TicketType selectedTicketType, int max_tickets
    )
    {
        setNonSelectableTicketHeaderData(vTicketHeader, ticketPreview, selectedTicketType, max_tickets, null);
    }

    /**
     * With no listener and both arrow flags false, neither the ticket type row nor the price row
     * is clickable. A non-null override replaces the price hint text.
     */
    public static void setNonSelectableTicketHeaderData(
            View vTicketHeader,
            PurchaseTicketPreview ticketPreview,
            TicketType selectedTicketType,
            int max_tickets,
            String overrideBuyingTicketsText
    )
    {
        setTicketHeaderData(vTicketHeader, getTicketTypeText(selectedTicketType, ticketPreview.validCount),
                ticketPreview.desc, ticketPreview.temporal_long_desc, ticketPreview.getSimpleTicketPriceText(),
                ticketPreview.isActivated() ? ticketPreview.getSimpleValidText(vTicketHeader.getContext()) : null,
                getUseBeforeText(vTicketHeader.getContext(), ticketPreview), max_tickets, null, false, false,
                overrideBuyingTicketsText
        );
    }

    /**
     * Redraws the header only from texts saved earlier by populateTicketHeaderSwishData.
     */
    public static void setNonSelectableTicketHeaderData(View vTicketHeader, SwishData swishData, int max_tickets)
    {
        setTicketHeaderData(vTicketHeader, swishData.ptpTicketTypeText, swishData.ptpDescription, swishData.ptpTemporalLongDesc, swishData.ptpPriceText,
                swishData.ptpValidText, swishData.ptpUseBeforeText, max_tickets, null, false, false
        );
    }

    private static void setTicketHeaderData(View vTicketHeader, String ticketTypeText, String areaText,
                                            String ptpTemporalLongDesc, String priceText, String validText,
                                            String useBeforeText, int max_tickets, PaymentBaseFragment.IBasePaymentFragmentListener listener,
                                            boolean showTicketTypeChangeArrow, boolean showPriceChangeArrow
    )
    {
        setTicketHeaderData(vTicketHeader, ticketTypeText, areaText, ptpTemporalLongDesc, priceText, validText,
                useBeforeText, max_tickets, listener, showTicketTypeChangeArrow,
                showPriceChangeArrow, null
        );
    }

    /**
     * The price hint uses the override if given, then a plural text when max_tickets is above 1;
     * otherwise the layout's text stays. A null ticket type text hides its row and changes the
     * area hint. A null valid text hides the valid row and shows the use-before text instead,
     * which may itself be null. Each chevron needs both a listener and its flag.
     */
    private static void setTicketHeaderData(View vTicketHeader, String ticketTypeText, String areaText,
                                            String ptpTemporalLongDesc, String priceText, String validText,
                                            String useBeforeText, int max_tickets, PaymentBaseFragment.IBasePaymentFragmentListener listener,
                                            boolean showTicketTypeChangeArrow, boolean showPriceChangeArrow,
                                            String overrideBuyingTicketsText
    )
    {
        LinearLayout llTicketTypeBackground = (LinearLayout) vTicketHeader.findViewById(R.id.llTicketTypeBackground);
        LinearLayout llPriceBackground = (LinearLayout) vTicketHeader.findViewById(R.id.llPriceBackground);
        LinearLayout llValidBackground = (LinearLayout) vTicketHeader.findViewById(R.id.llValidBackground);
        LinearLayout llTemporalBackground = (LinearLayout) vTicketHeader.findViewById(R.id.llTemporalBackground);
        TextView tvArea = (TextView) vTicketHeader.findViewById(R.id.tvArea);
        TextView tvAreaHint = (TextView) vTicketHeader.findViewById(R.id.tvAreaHint);
        TextView tvTicketType = (TextView) vTicketHeader.findViewById(R.id.tvTicketType);
        ImageView ivTicketTypeChevron = (ImageView) vTicketHeader.findViewById(R.id.ivTicketTypeChevron);
        TextView tvPriceHint = (TextView) vTicketHeader.findViewById(R.id.tvPriceHint);
        TextView tvPrice = (TextView) vTicketHeader.findViewById(R.id.tvPrice);
        ImageView ivPriceChevron = (ImageView) vTicketHeader.findViewById(R.id.ivPriceChevron);
        TextView tvValid = (TextView) vTicketHeader.findViewById(R.id.tvValid);
        TextView tvTemporal = (TextView) vTicketHeader.findViewById(R.id.tvTemporal);

        // The override takes precedence over the count-based hint, so a caller's text is shown
        // even when more than one ticket can be bought.
        if (overrideBuyingTicketsText != null)
        {
            tvPriceHint.setText(overrideBuyingTicketsText);
        }
        else if (max_tickets > 1)
        {
            tvPriceHint.setText(R.string.tr_16_715);
        }

        if (ticketTypeText != null)
        {
            tvTicketType.setText(ticketTypeText);
        }
        else
        {
            llTicketTypeBackground.setVisibility(View.GONE);
            tvAreaHint.setText(R.string.tr_16_128);
        }

        tvArea.setText(areaText);
        tvPrice.setText(priceText);
        if (validText != null)
        {
            tvValid.setText(validText);
        }
        else
        {
            llValidBackground.setVisibility(View.GONE);
            TextView tvUseBeforeText = (TextView) vTicketHeader.findViewById(R.id.tvUseBeforeText);
            tvUseBeforeText.setText(useBeforeText);
            tvUseBeforeText.setVisibility(View.VISIBLE);
        }

        if (listener != null && showTicketTypeChangeArrow)
        {
            ivTicketTypeChevron.setVisibility(View.VISIBLE);

            llTicketTypeBackground.setClickable(true);
            llTicketTypeBackground.setFocusable(true);
            llTicketTypeBackground.setOnClickListener(v -> listener.onChangeTicketType());
        }
        else
        {
            ivTicketTypeChevron.setVisibility(View.GONE);

            llTicketTypeBackground.setClickable(false);
            llTicketTypeBackground.setFocusable(false);
        }

        if (listener != null && showPriceChangeArrow)
        {
            ivPriceChevron.setVisibility(View.VISIBLE);

            llPriceBackground.setClickable(true);
            llPriceBackground.setFocusable(true);
            llPriceBackground.setOnClickListener(v -> listener.onChangePrice());
        }
        else
        {
            ivPriceChevron.setVisibility(View.GONE);

            llPriceBackground.setClickable(false);
            llPriceBackground.setFocusable(false);
        }

        // The temporal row is made visible again when text exists, so a reused header view doesn't
        // stay hidden from an earlier call.
        if (ptpTemporalLongDesc != null)
        {
            llTemporalBackground.setVisibility(View.VISIBLE);
            tvTemporal.setText(ptpTemporalLongDesc);
        }
        else
        {
            llTemporalBackground.setVisibility(View.GONE);
        }
    }
}
