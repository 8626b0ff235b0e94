/*
 * Opens a link to a prepaid ticket, shows its preview and lets the user take the ticket into the
 * app. handleIntent reads the ticket id from the link and starts the preview request on a worker
 * thread, and the answer is shown in a ReceivePrepaidTicketFragment. Taking the ticket sends a
 * second request to the same endpoint, stores the returned ticket and hands over to the
 * purchased-ticket screen. Server errors 2140 and 2141 lead through a GDPR agreement check to the
 * account screen. Returning from those screens calls handleIntent again, so the preview is fetched
 * anew with the stored ticket id.
 */
package se.obvonia.android.mobitime.receivePrepaidTicket.Activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;

import se.obvonia.android.ResourceRequests;
import se.obvonia.android.dialogfragments.ExceptionDialogFragment;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.TicketPurchaseHelper;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity;
import se.obvonia.android.mobitime.GDPR.GDPRResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.Useraccount.AccountActivity;
import se.obvonia.android.mobitime.Useraccount.Models.Unit;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseActivities.appLink.AppLinkActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.receivePrepaidTicket.Fragments.ReceivePrepaidTicketFragment;
import se.obvonia.android.mobitime.receivePrepaidTicket.Models.PrepaidTicketPreview;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.tasks.FetchKeySpecsTask;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.HttpException;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

/**
 * Acts as the fragment's callback for showing the account screen and requesting the ticket, and as
 * the error dialog's callback that closes the task.
 */
public class PrepaidTicketActivity extends AppLinkActivityX implements ReceivePrepaidTicketFragment.IOnPrepaidTicketAction, ExceptionDialogFragment.IOnNotificationAccept {
    private static final String BASE_URI = "/cgi/mtc/ptic";
    /**
     * Kept across activity results, so handleIntent can fetch the preview again even when the
     * current intent carries no link.
     */
    private String mTicketId;
    private static final int REQUEST_ERROR_ACCEPT = 52;
    /**
     * The result for this code decides between closing the activity and opening the account
     * screen.
     */
    private static final int REQUEST_ACCEPT_GDPR = 53;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_prepaid_ticket_layout);
        ButterKnife.bind(this);
        setToolbarTitle(getString(R.string.tr_34_42));
    }

    @Override
    protected void handleIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        // The id is taken only from a view intent with data, and a link without an "id" query
        // parameter yields null.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            mTicketId = data.getQueryParameter("id");
        }

        // With no id, from this intent or an earlier one, nothing is requested and the screen
        // stays as it is.
        if (mTicketId != null) {
            fetchPrepaidTicketPreview();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The GDPR screen's result never leads to a new fetch: a cancel closes the task and any
        // other result opens the account screen.
        if (requestCode == REQUEST_ACCEPT_GDPR) {
            // Request GDPR
            if (resultCode == RESULT_CANCELED) {
                closeAndRemoveActivity();
            }
            else {
                onShowMyAccount(null);
            }
            return;
        }
        else if (requestCode == 55) {
            // Request code 55 is the one onShowMyAccount starts, and leaving it without logging in
            // ends the flow, while any other outcome falls through to fetch the preview again.
            if (!AccountActivity.getUserSession().isLoggedIn() && resultCode == RESULT_CANCELED) {
                closeAndRemoveActivity();
                return;
            }
        }
        else if (requestCode == 24) {
            // Results for request code 24 are ignored, with no close and no refetch.
            return;
        }
        else if (resultCode == RESULT_CANCELED) {
            // For any other request code a cancel closes the task and any other result refetches.
            closeAndRemoveActivity();
            return;
        }

        handleIntent(getIntent());
    }

    /**
     * Runs on a worker thread, and the result or the error is passed back to the UI thread, except
     * for the fragment creation in onTicketPreviewReceived.
     */
    private void fetchPrepaidTicketPreview() {
        startThreadWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    KeyPair keyPair = FetchKeySpecsTask.getKeyPair();

                    UserSession userSession = AccountActivity.getUserSession();
                    // Request type 18 asks for the preview, and onRequestTicket builds the same
                    // message with type 19 to take the ticket.
                    long requestType = 18;
                    String session = null;
                    // The session is sent only for a logged-in user, and writeIfNotNull leaves the
                    // field out otherwise.
                    if (userSession != null && userSession.isLoggedIn()) {
                        session = userSession.session;
                    }

                    // The public half of the app key pair goes into field 4 so that the answer can
                    // be decrypted below with the private half.
                    ProtocolBufferOutput out = new ProtocolBufferOutput()
                            .write(1, requestType)
                            .writeIfNotNull(3, XConnector.getExtraParam("uuid"))
                            .writeIfNotNull(29, session)
                            .write(20, AppProperties.getProgramVersion())
                            .write(4, XUtils.getByteArrayOutput((RSAPublicKey)keyPair.getPublic()))
                            .write(94, mTicketId);
                    Unit.WriteUnit(45, out);


                    // The whole message is encrypted with the server key spec from
                    // FetchKeySpecsTask before it is posted to BASE_URI.
                    byte[] data = XConnector.load(BASE_URI, XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), out.toByteArray()));

                    ProtocolBufferInput in = new ProtocolBufferInput(XUtils.privateDecryptNew((RSAPrivateKey) keyPair.getPrivate(), data));
                    PrepaidTicketPreview ticketPreview = new PrepaidTicketPreview(in.getProtocolBufferInput(95));
                    // When field 47 is absent the ticket counts as outside the region.
                    boolean inRegion = in.getBoolean(47, false);

                    onTicketPreviewReceived(ticketPreview, inRegion);
                }
                catch (final  Exception ex) {
                    stopLoadingAnimation();
                    if (ex instanceof HttpException) {
                        final int error = ((HttpException) ex).code;
                        // Only these two codes start the GDPR and account flow, and every other
                        // failure, HTTP or not, shows the error dialog.
                        if (error == 2140 || error == 2141) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showGDPRIfNeeded(DialogMessages.getErrorMessage(ex));
                                }
                            });
                            return;
                        }
                    }
                    PrepaidTicketActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is added only while the activity is still alive, and
                            // commitAllowingStateLoss lets it be added after the state has been
                            // saved.
                            if (!isActivityDestoyedOrFinishing()) {
                                ExceptionDialogFragment dialog = new ExceptionDialogFragment(ex, REQUEST_ERROR_ACCEPT);
                                getSupportFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
                            }
                        }
                    });
                }
            }
        }, true);
    }

    /**
     * Other request ids are ignored, so only the error dialog raised by the two requests closes
     * the task.
     */
    @Override
    public void onAccept(int requestId) {
        if (requestId == REQUEST_ERROR_ACCEPT) {
            closeAndRemoveActivity();
        }
    }

    private void closeAndRemoveActivity() {
        finishAndRemoveTask();
    }

    private void onTicketPreviewReceived(PrepaidTicketPreview ticketPreview, boolean inRegion) {
        // When a region list is loaded, the activity switches to the ticket's region before the
        // fragment is built, so later getRegion calls return that region.
        if (regions != null) {
            setNewRegion(ActivityX.findRegion(regions, ticketPreview.ticketPreview.region));
        }

        createReceiverPrepaidTicketFragment(ticketPreview, inRegion);
    }

    private void createReceiverPrepaidTicketFragment(PrepaidTicketPreview ticketPreview, boolean inRegion) {
        stopLoadingAnimation();

        // The region is read from the local database by the id in the preview.
        Region region = Region.getRegion(MobiTimeDBOpenHelper.getInstance(), ticketPreview.ticketPreview.region);
        ReceivePrepaidTicketFragment fragment = ReceivePrepaidTicketFragment.newInstance(ticketPreview, inRegion, region, region.regionId);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.container, fragment);
        // Replacing the container means a refetch after an activity result swaps out the earlier
        // preview.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onShowMyAccount(String message) {
        // Starts the account screen with request code 55, which onActivityResult handles.
        startActivityForResultOverride(getMyAccountIntent(message), 55);
    }

    @Override
    public void onRequestTicket(final PrepaidTicketPreview prepaidTicketPreview) {
        startThreadWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    KeyPair keyPair = FetchKeySpecsTask.getKeyPair();
                    UserSession userSession = AccountActivity.getUserSession();
                    long requestType = 19;
                    String session = null;
                    if (userSession != null && userSession.isLoggedIn()) {
                        session = userSession.session;
                    }

                    ProtocolBufferOutput out = new ProtocolBufferOutput()
                            .write(1, requestType)
                            .writeIfNotNull(3, XConnector.getExtraParam("uuid"))
                            .writeIfNotNull(29, session)
                            .write(20, AppProperties.getProgramVersion())
                            .write(4, XUtils.getByteArrayOutput((RSAPublicKey)keyPair.getPublic()))
                            .write(94, mTicketId);
                    Unit.WriteUnit(45, out);


                    byte[] data = XConnector.load(BASE_URI, XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), out.toByteArray()));

                    ProtocolBufferInput in = new ProtocolBufferInput(XUtils.privateDecryptNew((RSAPrivateKey) keyPair.getPrivate(), data));
                    final String ticketSession = in.getString(2);
                    // Save ticket
                    prepaidTicketPreview.ticketPreview.session = ticketSession;
                    // The session is set on the preview's ticket before Create writes it to the
                    // database, so the stored ticket holds the session that showPurchasedTicket is
                    // given.
                    MobiTimeDBOpenHelper helper = MobiTimeDBOpenHelper.getInstance();
                    SQLiteDatabase database = helper.getWritableDatabase();
                    prepaidTicketPreview.ticketPreview.Create(database);
                    PrepaidTicketActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // isTaskRoot is passed so the purchased-ticket screen knows whether
                            // this activity is the only one in its task.
                            TicketPurchaseHelper.showPurchasedTicket(PrepaidTicketActivity.this, getRegion(), ticketSession, false, isTaskRoot());
                        }
                    });
                    // Close activity
                    closeAndRemoveActivity();
                }
                catch (final Exception ex) {
                    PrepaidTicketActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityDestoyedOrFinishing()) {
                                ExceptionDialogFragment dialog = new ExceptionDialogFragment(ex, REQUEST_ERROR_ACCEPT);
                                getSupportFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
                            }
                        }
                    });
                }
            }
        }, true);
    }

    /**
     * All flags mark the account screen as a login-required registration started from a prepaid
     * ticket, carrying the current region and an optional message.
     */
    private Intent getMyAccountIntent(String message) {
        Intent intent = new Intent(this, AccountActivity.class);
        intent.putExtra("key_region", getRegion());
        intent.putExtra("key_region_id", getRegionID());
        intent.putExtra("key_is_user_registration", true);
        intent.putExtra("key_show_continue", true);
        intent.putExtra("key_message", message);
        intent.putExtra("key_login_required", true);
        intent.putExtra("key_prepaid", true);
        return intent;
    }

    /**
     * Builds the account intent first, so the GDPR screen can open it when it finishes, or it is
     * opened directly when no agreement is needed.
     */
    private void showGDPRIfNeeded(String message) {
        final Intent finishIntent = getMyAccountIntent(message);

        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                final Vector<ResourceAgreement> agreements = new Vector<>();
                final GDPRResourceAgreement gdprResourceAgreement = GDPRResourceAgreement.instanceAndLoadAgreements();
                ResourceIdentifier ri = new ResourceIdentifier(getRegion().regionId, 0, "gdpr.txt");
                // Starts empty, so when the checksum cannot be loaded the server agreement is
                // skipped by the length check below.
                byte[] checksum = new byte[0];

                try {
                    checksum = ResourceRequests.getChecksum(ri);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                final ResourceAgreement serverAgreement = new ResourceAgreement(ri, checksum, getRegion().name);
                // Agreements the local store reports as needed are always listed, whatever the
                // server checksum is.
                Vector<ResourceAgreement> tmp = gdprResourceAgreement.agreementNeeded(true);

                if (tmp != null) {
                    agreements.addAll(tmp);
                }

                if (serverAgreement.checksum.length > 0) {
                    // The server agreement is added only when it is not yet stored and agreements
                    // are required.
                    if (!gdprResourceAgreement.resourceAgreementExists(serverAgreement)) { // An old or missing agreement exists
                        if (gdprResourceAgreement.isRequired(true)) {
                            agreements.add(serverAgreement);
                        }
                    }
                }

                Async.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Even with agreements pending, the GDPR screen is skipped when region.id
                        // is -1, and the account screen opens instead.
                        if (agreements.size() > 0 && region.id != -1) {
                            Intent intent = PersonalInformationActivity.getIntent(PrepaidTicketActivity.this, gdprResourceAgreement, agreements, getRegion(), REQUEST_ACCEPT_GDPR, finishIntent, PersonalInformationActivity.PI_STATE.BECOME_KNOWN, true);
                            startActivityForResultOverride(intent, REQUEST_ACCEPT_GDPR);
                        }
                        else {
                            // Reads back the message put into the account intent, so this path
                            // shows the same text as the GDPR path's finish intent.
                            String message = finishIntent.getStringExtra("key_message");
                            onShowMyAccount(message);
                        }
                    }
                });
            }
        });
    }
}
