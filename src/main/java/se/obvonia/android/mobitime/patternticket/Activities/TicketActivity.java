/*
 * Shows one pattern ticket, picked by the key_session intent extra, as either a ticket view or a
 * barcode view in one fragment container, and keeps it verified against the server while the
 * activity is visible. fetchTicket loads the ticket on a worker thread through loadTicket.
 * loadTicket prefers the session's entry in the pt FileCache and falls back to an encrypted
 * request to /cgi/mtc/ptic; the UI thread then installs the matching fragment. A Timer runs
 * verifyTicket every 10000 ms, and each reply can replace the ticket, raise flag bits in the cache
 * and the database, and is pushed to whichever of the two fragment tags exist. The static helpers
 * share the cache layout written by storeInCache, which is a packed flags value followed by the
 * ticket bytes. They keep database rows in step through syncAddOrUpdateTicket and the remove
 * methods, which post TicketCountChangedEvent.
 */
package se.obvonia.android.mobitime.patternticket.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import se.obvonia.android.dialogfragments.SimpleMessageDialogFragmentWithQ;
import se.obvonia.android.dialogfragments.SimpleNotificationDialogFragment;
import se.obvonia.android.events.NewTicketAddedEvent;
import se.obvonia.android.events.TicketCountChangedEvent;
import se.obvonia.android.events.TicketResetEvent;
import se.obvonia.android.helpers.Alert;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.Useraccount.AccountActivity;
import se.obvonia.android.mobitime.Useraccount.Models.Unit;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.callabableTraffic.Activities.MyBookedJourneysActivity;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.OrderTicketModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodJourneyOrder;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.Barcode.Fragments.BarcodeFragment;
import se.obvonia.android.mobitime.patternticket.Details.Activities.TicketDetailsActivity;
import se.obvonia.android.mobitime.patternticket.Fragments.TicketFragment;
import se.obvonia.android.mobitime.patternticket.Interfaces.OnServerErrorListener;
import se.obvonia.android.mobitime.patternticket.Models.InactivePatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Models.TicketVerify;
import se.obvonia.android.mobitime.patternticket.Models.ValidInterval;
import se.obvonia.android.mobitime.patternticket.Requests.PatternTicketOrderRequests;
import se.obvonia.android.mobitime.payment.Fragments.RefundTicketFragment;
import se.obvonia.android.mobitime.payment.Models.PatterTicketOrderExeption;
import se.obvonia.android.mobitime.tasks.FetchKeySpecsTask;
import se.obvonia.android.mobitime.util.XAnimationUtils;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.HttpException;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.util.FileCache;
import se.obvonia.android.util.LocationHandler;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.customui.TicketView;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringMutexProvider;
import se.obvonia.util.XUtils;

public class TicketActivity extends ActivityX implements TicketFragment.ITicketFragmentListener, SimpleNotificationDialogFragment.IOnNotificationAccept, XFragment.IXFragmentCallbacks, OnServerErrorListener, RefundTicketFragment.IRefundTicketListener, SimpleMessageDialogFragmentWithQ.IOnQuestionAnwered
{
    private static final int VIEW_TICKET = 0;
    private static final int VIEW_BARCODE = 1;
    /**
     * Holds VIEW_TICKET (0) or VIEW_BARCODE (1). createTicketFragment and createBarcodeFragment
     * set it, and fetchTicket, onCreateOptionsMenu and onBackPressed branch on it.
     */
    private int currentView;
    public static final String KEY_TICKET_INCOMPLETE = "key_ticket_incomplete";
    public static final String TICKETS_STORE = "pt";
    public static final String KEY_TICKET_REFUNDED = "key_ticket_refunded";
    /**
     * createStayAwakeTimer uses the same value as the literal 0x493e0 (300000) and compares it
     * with the system screen-off timeout.
     */
    private static final int MIN_STAY_AWAKE_TIME = 0x493e0;
    public static final String KEY_SB_USERSETTINGS = "key_sb_usersettings";
    /**
     * The error dialog in fetchTicket is built with the literal 24, the same value as this
     * constant.
     */
    private static final int REQUEST_ACCEPT_FINISH = 24;
    /**
     * Set once by loadTicket, which returns the existing value unchanged on later resumes. It is
     * replaced by a matching TicketResetEvent, by a verify reply that carries a new ticket, and by
     * a new preview in onTicketRefunded.
     */
    private PatternTicket ticket;
    /**
     * Both tasks run on the single timer thread and are null whenever they are not scheduled; the
     * stop methods cancel them and clear the field.
     */
    private TimerTask verifyTimer;
    private TimerTask stayAwakeTimer;
    private Timer timer;
    /**
     * Becomes true when the details activity returns -1 for request 500, and is reported back to
     * the caller by onActivityLeave.
     */
    private boolean ticketRefunded;
    /**
     * Latest verify reply; it is handed to every newly created fragment, so switching views shows
     * the last known status without waiting for the next verify.
     */
    private TicketVerify lastVerify;
    /**
     * Value returned by checkTicket, fed back in as the stored flags on every verify so that
     * expiry is only detected and persisted once.
     */
    private int cacheTicketFlags;
    public int ticketCount;
    /**
     * Client flags as last written to the database; ticketNeedsUpdate compares a preview against
     * this value to decide whether another database write is needed.
     */
    private int cacheLocalTicketFlags;
    /**
     * Static, so verify calls for the same session are serialised across all instances on the
     * mutex the provider returns for that session string. VERIFY_LOCK separately guards the cache
     * write of a replacement ticket.
     */
    private static final StringMutexProvider MUTEX_PROVIDER = new StringMutexProvider();
    private static final Object VERIFY_LOCK = new Object();
    /**
     * The loaders pass 65466 and 65467 as literals to the error dialogs; these are the same values
     * as these two constants, and onAccept checks for the removal code.
     */
    private static final int REQUEST_ERROR_ACCEPT_UNKNOWN = 65466;
    private static final int REQUEST_ERROR_ACCEPT_REMOVAL = 65467;
    private static final int RESULT_TICKET_REMOVED = 65482;
    /**
     * Same value as the period literal 10000L in createVerifyTimer.
     */
    public static final int VERIFY_DELAY = 10000;
    public static final String KEY_VIEWTYPE = "key_viewtype";

    /**
     * Starts on the ticket view until a fragment creation changes it.
     */
    public TicketActivity()
    {
        currentView = 0;
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setSecureWindow();
        setContentView(R.layout.ticket_layout);
        ButterKnife.bind(this);
        // java.util.Timer runs all of its tasks on one background thread, so a slow verify request
        // delays the stay-awake task and any later verify.
        timer = new Timer();
        setToolbarTitle(getString(R.string.tr_16_157));
        askForCoarseLocationPermission(null, getString(R.string.tr_16_736));
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written under the same key as KEY_VIEWTYPE.
        outState.putInt("key_viewtype", currentView);
    }

    public void onEventMainThread(TicketResetEvent e)
    {
        // EventBus delivers onEventMainThread handlers on the main thread. ticket must already be
        // loaded, because its preview session is read to match the event.
        if(isActivityDestoyedOrFinishing())
            return;
        if(ticket.preview.session.equals(e.ticket.preview.session))
        {
            ticket = e.ticket;
            onResetTicket();
        }
    }

    public void onInvalidateOptionsMenu()
    {
        invalidateOptionsMenu();
    }

    private void fetchTicket()
    {
        // The intent must carry extras containing key_session; the worker thread captures it.
        final String session = getIntent().getExtras().getString("key_session");
        startLoadingAnimation();
        startThreadWithRunnable(new Runnable() {

            public void run()
            {
                {
                    try
                    {
                        // The preview is looked up by session. loadTicket returns null when both
                        // the cache and the server fail, after it has shown its own error dialog.
                        PatternTicketPreview preview = AppProperties.instance().getPatternTicketPreview(session);
                        ticket = loadTicket(preview);
                        runOnUiThread(new Runnable() {

                            public void run()
                            {
                                // A null ticket means the failure was already reported, so nothing
                                // is installed.
                                if(ticket != null && !isActivityDestoyedOrFinishing())
                                {
                                    // The verify timer is only started here for the barcode view.
                                    // In the ticket view, verification starts through
                                    // onVerifyFirstStart or onTriggerVerify.
                                    if(currentView == 0)
                                        createTicketFragment(ticket, false);
                                    else
                                    {
                                        createBarcodeFragment(ticket, false);
                                        createVerifyTimer();
                                    }
                                }
                            }

                        });
                    }
                    catch(final Exception ex)
                    {
                        ex.printStackTrace();
                        runOnUiThread(new Runnable() {

                            public void run()
                            {
                                if(isActivityDestoyedOrFinishing())
                                    return;
                                // Built with code 24, the value of REQUEST_ACCEPT_FINISH; it is
                                // committed allowing state loss because the activity may already
                                // have saved its state.
                                SimpleNotificationDialogFragment dialog = new SimpleNotificationDialogFragment(null, DialogMessages.getErrorMessage(ex), 24);
                                getSupportFragmentManager().beginTransaction().add(dialog, "error").commitAllowingStateLoss();
                            }

                        });
                    }

                    // Runs after both the success path and the failure path.
                    stopLoadingAnimation();
                }
            }

        }, true);
    }

    /**
     * Fetches a ticket from the server without any activity, reporting errors through the optional
     * callback instead of dialogs. The reply is cached with flags 0, and the preview is written to
     * the database. Any exception other than HttpException propagates on the first attempt.
     */
    public static PatternTicket loadTicketFromServer(PatternTicketPreview preview, OnServerErrorListener acllback) throws Exception {
        PatternTicket ticket = null;
        FileCache tickets = new FileCache("pt");
        String languageCode = MobiTimeApplication.instance.getLanguageCodeAndSetIfNotSet();
        KeyPair keys = FetchKeySpecsTask.getKeyPair();
        ProtocolBufferOutput send = new ProtocolBufferOutput();
        // Tagged request fields. Field 4 carries this client's public key, which the server needs
        // to encrypt the reply that is decrypted below with the matching private key.
        send.write(1, 11L);
        send.write(21, languageCode);
        send.write(4, XUtils.getByteArrayOutput((RSAPublicKey)keys.getPublic()).toByteArray());
        send.write(2, preview.session);
        send.write(18, 7L);
        UserSession.writeUserSession(29, send);
        Unit.WriteUnit(45, send);
        String uuid = XConnector.getExtraParam("uuid");
        if(uuid != null)
            send.write(3, uuid);
        send.write(14, DrawUtils.getImageSize(100));
        int i = 0;
        // There are at most three attempts. With code 402 or 2004 every time, the trace is: i=0
        // fails, sleep 2500 ms, i becomes 1; i=1 fails, sleep, i becomes 2; i=2 fails, sleep, then
        // the removal branch runs and rethrows.
        while(i < 3) {

            try
            {
                byte ab[] = send.toByteArray();
                // The request is encrypted with the server public key spec, and the reply is
                // decrypted with the private half of the key pair whose public half was sent as
                // field 4.
                ab = XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), ab);
                byte ri[] = XConnector.load("/cgi/mtc/ptic", ab);
                ri = XUtils.privateDecryptNew((RSAPrivateKey)keys.getPrivate(), ri);
                ticket = new PatternTicket(preview, ri);
                // The fresh copy is stored with cache flags 0, in the same layout that loadTicket
                // and storeFlags read back.
                storeInCache(tickets, preview.session, 0, ri);
                TicketActivity.syncAddOrUpdateTicket(ticket.preview);
                break;
            }
                catch (HttpException httpexception) {
                    // Only these two codes are retried. Any other HttpException is reported with
                    // the unknown-error code and rethrown at once.
                    if (httpexception.code == 402 || httpexception.code == 2004) {
                        Thread.sleep(2500);
                        if (i < 2) {
                            i++;
                            continue;
                        }

                        if(acllback != null)
                            acllback.onError(MobiTimeApplication.instance.getString(R.string.tr_16_384), 65467);
                        // After the last failed retry, the order relation is removed at once and
                        // the ticket is removed on its own thread, before the exception is
                        // rethrown.
                        TicketActivity.removeTicketOrderRelationIfExists(preview.session);
                        TicketActivity.removeTicket(preview);
                        throw httpexception;
                    } else {
                        if(acllback != null)
                            acllback.onError(httpexception.getMessage(), 65466);
                        throw httpexception;
                    }

                }
            }

        return ticket;
    }
    /**
     * Reads a ticket only from the pt cache and returns null on any failure, including a missing
     * entry or unparseable bytes. The packed flags value is read only to move past it.
     */
    public static PatternTicket loadLocalTicket(PatternTicketPreview preview)
    {
        PatternTicket ticket = null;
        FileCache tickets = new FileCache("pt");
        try {
            LogUtils.d("TICKET SESSION", preview.session);
            ByteArrayInput inp = new ByteArrayInput(tickets.get(preview.session));
            inp.readUPacked();
            byte readByteArray[] = inp.readByteArray();
            ticket = new PatternTicket(preview, readByteArray);
            // Merges the caller's preview into the parsed ticket's preview.
            ticket.preview.syncWithLocalPreview(preview);
        }
        catch(Exception e)
        {
            LogUtils.print_stacktrace(e);
        }
        return ticket;
    }

    /**
     * Callback from static loaders; it shows the message as a non-cancelable dialog carrying the
     * given code.
     */
    public void onError(String message, int errorcode)
    {
        onShowMessage(message, errorcode);
    }
    /**
     * Returns the already loaded ticket if there is one. Otherwise it tries the cache, then the
     * server with the same three-attempt retry as loadTicketFromServer, and merges the result with
     * the passed preview. Failures show a dialog and leave the result null; the exception is not
     * thrown to the caller.
     */
    private PatternTicket loadTicket(PatternTicketPreview ticketPreview) throws Exception {
        PatternTicket ticket = this.ticket;
        if (ticket == null) {
            try {
                FileCache ticketFileCache = new FileCache("pt");
                int cacheFlags = 0;
                try {

                    LogUtils.d("TICKET SESSION", ticketPreview.session);
                    ByteArrayInput inp = new ByteArrayInput(ticketFileCache.get(ticketPreview.session));
                    // The cache flags are narrowed to a byte by the cast before they are OR'd into
                    // the preview flags below.
                    cacheFlags = (byte) inp.readUPacked();
                    ticket = new PatternTicket(ticketPreview, inp.readByteArray());
                    ticket.preview.syncWithLocalPreview(ticketPreview);
                } catch (Exception localException) {
                    // No usable cached copy, fetch the ticket from the server instead
                    localException.printStackTrace();
                    // Reached on any cache failure, including a missing entry. This request also
                    // sends field 20 with the program version.
                    String languageCode = MobiTimeApplication.instance.getLanguageCodeAndSetIfNotSet();
                    KeyPair keys = FetchKeySpecsTask.getKeyPair();
                    ProtocolBufferOutput send = new ProtocolBufferOutput();
                    send.write(1, 11L);
                    send.write(21, languageCode);
                    String uuid = XConnector.getExtraParam("uuid");
                    if (uuid != null) {
                        send.write(3, uuid);
                    }

                    send.write(4, XUtils.getByteArrayOutput((RSAPublicKey) keys.getPublic()).toByteArray());
                    send.write(2, ticketPreview.session);
                    send.write(18, 7L);
                    send.write(20, AppProperties.getProgramVersion());
                    UserSession.writeUserSession(29, send);
                    Unit.WriteUnit(45, send);
                    send.write(14, DrawUtils.getImageSize(100));
                    int i = 0;
                    while (i < 3) {
                        try { byte ab[] = send.toByteArray();
                            ab = XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), ab);
                            byte ri[] = XConnector.load("/cgi/mtc/ptic", ab);
                            ri = XUtils.privateDecryptNew((RSAPrivateKey) keys.getPrivate(), ri);
                            ticket = new PatternTicket(ticketPreview, ri);
                            storeInCache(ticketFileCache, ticketPreview.session, 0, ri);
                            TicketActivity.syncAddOrUpdateTicket(ticket.preview);
                            break;
                        } catch (HttpException httpexception) {
                            if (httpexception.code == 402 || httpexception.code == 2004) {
                                Thread.sleep(2500);
                                if (i < 2) {
                                    i++;
                                    continue;
                                } else {
                                    // Errors are shown through onShowMessage, so the dialog code
                                    // decides what onAccept does. 65467 is the removal code.
                                    onShowMessage(getString(R.string.tr_16_384), 65467);
                                    TicketActivity.removeTicketOrderRelationIfExists(ticketPreview.session);
                                    TicketActivity.removeTicket(ticketPreview);
                                    throw httpexception;
                                }
                            } else

                            {
                                onShowMessage(httpexception.getMessage(), 65466);
                                throw httpexception;

                            }

                        }
                    }
                }

                // The passed preview fills in a missing description, and supplies the validity
                // window when the loaded ticket has none. In that case, the valid text is rebuilt
                // for the region time zone.
                if (ticket != null) {
                    if (ticketPreview.desc == null)
                        ticketPreview.desc = ticket.preview.desc;
                    if (ticket.preview.validstart == 0 && ticketPreview.validstart != 0) {
                        ticket.preview.validstart = ticketPreview.validstart;
                        ticket.preview.validend = ticketPreview.validend;
                        ticket.preview.validtext = getValidToText(ticket);
                    }
                    // Cached flags are added to the preview. checkTicket may then mark the ticket
                    // as expired and persist that, and its result seeds cacheTicketFlags for later
                    // verifies.
                    ticket.preview.flags |= cacheFlags;
                    cacheTicketFlags = checkTicket(cacheFlags, ticket.preview);
                    // Client flags always come from the passed preview and are remembered, so
                    // ticketNeedsUpdate only writes to the database when they change later.
                    ticket.preview.clientFlags = ticketPreview.clientFlags;
                    cacheLocalTicketFlags = ticket.preview.clientFlags;
                    syncAddOrUpdateTicket(ticket.preview);
                } else {
                    onShowMessage("ticket == null", 65466);
                    throw (new Exception("Ticket == null"));
                }
            } catch (Exception ex) {
                onShowMessage(ex.getMessage(), REQUEST_ERROR_ACCEPT_UNKNOWN);
                ex.printStackTrace();
            }
        }

        // Preview flags are OR'd in on every call, including when the existing ticket is reused.
        if (ticket != null)
            ticket.preview.flags |= ticketPreview.flags;

        return ticket;
    }


    /**
     * Fills the format string resource with the validity text rendered in the region's time zone.
     */
    private String getValidToText(PatternTicket ticket)
    {
        return String.format(getString(R.string.tr_16_748), new Object[] {
            ticket.preview.getValidTextRegionTimeZone(getRegion())
        });
    }

    private void stopVerifyTimer()
    {
        if(verifyTimer != null)
        {
            verifyTimer.cancel();
            verifyTimer = null;
        }
    }

    /**
     * Cancels any previous task first, so only one verify task is scheduled. The first run is
     * immediate and later runs follow every 10000 ms.
     */
    private void createVerifyTimer()
    {
        stopVerifyTimer();
        verifyTimer = new TimerTask() {

            public void run()
            {
            	// Exceptions are caught inside the task, because an uncaught exception in a
            	// TimerTask terminates the Timer thread and would stop every later task.
            	try {
					verifyTicket();
				} catch (Exception e) {
					e.printStackTrace();
	                LogUtils.d("Failed verify ticket!!");
	                LogUtils.print_stacktrace(e);
				}
            	
                // The menu is refreshed after each attempt, so the barcode item follows the
                // ticket's validity.
                invalidateOptionsMenu();
            }

        };
        timer.schedule(verifyTimer, 0, 10000L);
    }

    private void stopStayAwakeTimer()
    {
        if(stayAwakeTimer != null)
        {
            stayAwakeTimer.cancel();
            stayAwakeTimer = null;
        }
    }

    /**
     * Keeps the screen on long enough to total 300000 ms of screen-on time. For example, a system
     * timeout of 60000 gives a delay of 240000. A timeout of 300000 or more gives 0, so nothing is
     * turned on or scheduled. An unreadable setting leaves timeOut at 0, which gives the full
     * 300000.
     */
    private void createStayAwakeTimer()
    {
        stopStayAwakeTimer();
        int timeOut = 0;
        try
        {
            timeOut = android.provider.Settings.System.getInt(getContentResolver(), "screen_off_timeout");
        }
        catch(Exception exception) { }
        int delay = Math.max(0x493e0 - timeOut, 0);
        if(delay != 0)
        {
            AppProperties.turnOnViewKeepAwake(this);
            stayAwakeTimer = new TimerTask() {

                public void run()
                {
                    // The task fires on the timer thread, so the keep-awake change is posted to
                    // the UI thread.
                    runOnUiThread(new Runnable() {

                        public void run()
                        {
                            AppProperties.turnOffViewKeepAwake(TicketActivity.this);
                        }

                    });
                }

            };
            timer.schedule(stayAwakeTimer, delay);
        }
    }

    /**
     * Loading runs again on every resume. Because loadTicket keeps an existing ticket, later
     * resumes only rebuild the fragment and restart verification where fetchTicket does so.
     */
    protected void onResume()
    {
        super.onResume();
        AppProperties.turnOnViewLightOnlyThis(this);
        createStayAwakeTimer();
        setUseRegionTimeZone(true);
        LocationHandler.getInstance().onResume(this);
        ticketBlobbServiceHelper.onEnterNoTicketBlobbActivity();
        fetchTicket();
    }

    /**
     * Undoes the resume steps; stopping the verify timer means no server calls are made while the
     * activity is not visible.
     */
    protected void onPause()
    {
        super.onPause();
        stopStayAwakeTimer();
        AppProperties.turnOffViewKeepAwake(this);
        setUseRegionTimeZone(false);
        LocationHandler.getInstance().onPause(this);
        stopVerifyTimer();
        ticketBlobbServiceHelper.onExitFromNoTicketBlobbActivity();
    }

    /**
     * Restarts the stay-awake window on each view switch and replaces the container content under
     * TicketFragment.tag, the tag that onResetTicket, verifyTicket and onTicketActivated look up.
     * The ticket and the last verify reply are set on the fragment instance after the commit is
     * queued.
     */
    private void createTicketFragment(PatternTicket ticket, boolean animate)
    {
        createStayAwakeTimer();
        currentView = 0;
        TicketFragment fragment = new TicketFragment();
        FragmentTransaction ta = getSupportFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        args.putInt("key_region_id", getRegionID());
        args.putSerializable("key_region", getRegion());
        args.putString("key_fragment_title", getString(R.string.tr_16_157));
        fragment.setArguments(args);
        if(animate)
            XAnimationUtils.setFlipRightAnimation(ta);
        ta.replace(R.id.fragmentContainer, fragment, "TicketFragment.tag");
        ta.commitAllowingStateLoss();
        fragment.setPatternTicket(ticket);
        fragment.setTicketVerify(lastVerify);
        // The barcode menu item depends on currentView, so the menu is rebuilt.
        invalidateOptionsMenu();
    }

    /**
     * Same steps as createTicketFragment, using the barcode title, the flip-left animation and the
     * Barcodefragment.tag tag.
     */
    private void createBarcodeFragment(PatternTicket ticket, boolean animate)
    {
        createStayAwakeTimer();
        currentView = 1;
        BarcodeFragment fragment = new BarcodeFragment();
        FragmentTransaction ta = getSupportFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        args.putInt("key_region_id", getRegionID());
        args.putSerializable("key_region", getRegion());
        args.putString("key_fragment_title", getString(R.string.tr_16_609));
        fragment.setArguments(args);
        if(animate)
            XAnimationUtils.setFlipLeftAnimation(ta);
        ta.replace(R.id.fragmentContainer, fragment, "Barcodefragment.tag");
        ta.commitAllowingStateLoss();
        fragment.setPatternTicket(ticket);
        fragment.setTicketVerify(lastVerify);
        invalidateOptionsMenu();
    }

    private void showBarcode()
    {
        createBarcodeFragment(ticket, true);
    }

    /**
     * Repeats the enter call made in onResume once the service connection arrives.
     */
    public void onBlobbServiceConnected()
    {
        super.onBlobbServiceConnected();
        ticketBlobbServiceHelper.onEnterNoTicketBlobbActivity();
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.menu_barcode)
        {
            showBarcode();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void onDestroy()
    {
        super.onDestroy();
        if(ticket != null)
            ticket.cleanUp();
        System.gc();
    }

    /**
     * Requires a loaded ticket. It is valid only when the preview says so and the current time is
     * before data_endime.
     */
    private boolean ticketIsValid()
    {
        long time = XUtils.getTime();
        long endTime = ticket.data_endime;
        return ticket.preview.isValid() && time < endTime;
    }

    /**
     * The barcode item is offered only on the ticket view with a loaded, still valid ticket.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(currentView == 0 && ticket != null && ticketIsValid())
        {
            getMenuInflater().inflate(R.menu.barcode, menu);
            brandMenuItem(menu.findItem(R.id.menu_barcode), getRegionColor(23, EColoring.NORMAL));
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Back first pops the fragment back stack, then switches from the barcode view to the ticket
     * view, and only then leaves the activity with a result.
     */
    public void onBackPressed()
    {
        FragmentManager fm = getSupportFragmentManager();
        if(fm.getBackStackEntryCount() > 0)
            fm.popBackStack();
        else
        if(currentView == 1)
            createTicketFragment(ticket, true);
        else
        {
            onActivityLeave();
            super.onBackPressed();
        }
    }

    /**
     * The result hands back the caller's key_current_page extra, defaulting to 0, and whether the
     * ticket was refunded from the details screen.
     */
    private void onActivityLeave()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("key_current_page", getIntent().getIntExtra("key_current_page", 0));
        returnIntent.putExtra("key_ticket_refunded", ticketRefunded);
        setResult(0x2f4, returnIntent);
        ticketBlobbServiceHelper.onExitFromNoTicketBlobbActivity();
    }

    /**
     * Takes the ticket shown by the TicketView in the layout, not the field, so nothing happens if
     * that view holds none. The details result comes back as request 500.
     */
    private void showDetails()
    {
        TicketView ticketView = (TicketView)findViewById(R.id.ticketView1);
        PatternTicket ticket = ticketView.getTicket();
        if(ticket != null)
        {
            Journey journey = ticket.journey;
            Intent intent = new Intent(this, TicketDetailsActivity.class);
            intent.putExtra("key_booked_journey", getIntent().getSerializableExtra("key_booked_journey"));
            intent.putExtra("key_region_id", getRegionID());
            intent.putExtra("key_region", getRegion());
            intent.putExtra("key_ticket_id", ticket.getIDTextSimplex());
            intent.putExtra("key_ticket_preview", ticket.preview);
            intent.putExtra("key_refund_time", ticket.creditBeforeTime);
            intent.putExtra("key_real_last_activation", ticket.realLastActivation);
            intent.putExtra("key_expire_duration", ticket.expireDuration);
            intent.putExtra("key_activation_type", ticket.activation_type);
            intent.putExtra("key_temporal_long_desc", ticket.temporalLongDesc);
            if(journey != null)
                intent.putExtra("key_journey_query", journey);
            intent.putExtra("key_ticket_region_name", ticket.regionName);
            intent.putExtra("key_ticket_region_org_nr", ticket.regionOrgnr);
            startActivityForResultOverride(intent, 500);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK.
        if(requestCode == 500 && resultCode == -1)
            ticketRefunded = true;
    }

    /**
     * The dialog is non-cancelable, so it is only dismissed through its own button, which carries
     * errorcode on to the dialog.
     */
    public void onShowMessage(String message, int errorcode)
    {

        if(isActivityDestoyedOrFinishing())
            return;
        SimpleNotificationDialogFragment dialog = new SimpleNotificationDialogFragment(null, message, errorcode);
        dialog.setCancelable(false);
        getSupportFragmentManager().beginTransaction().add(dialog, "error_dialog").commitAllowingStateLoss();
    }

    public void onShowTicketDetails()
    {
        showDetails();
    }

    public void onGoBuyTicket()
    {
        goBuyTicket();
    }

    /**
     * Looks up an e-mail address off the UI thread, first from shared preferences and then from
     * the user session. Without an address it opens the details screen; with one it asks whether
     * to send the receipt there.
     */
    public void onRequestReceipt()
    {
        Async.startWithRunnable(new Runnable() {

            public void run()
            {
                String storedEmail = ActivityX.readSharedPrefsString(TicketActivity.this, "pref_file_main", "key_email", null);
                if(storedEmail == null)
                {
                    UserSession userSession = AccountActivity.getUserSession();
                    if(userSession != null)
                        storedEmail = userSession.getFirstEmail();
                }
                final String email = storedEmail;
                Async.runOnUiThread(new Runnable() {

                    public void run()
                    {
                        if(email == null)
                            showDetails();
                        else
                            Alert.show(TicketActivity.this, getString(R.string.tr_16_590), String.format(getString(R.string.tr_16_908), new Object[] {
                                email
                            }), getString(R.string.tr_0_2), new android.content.DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which)
                                {
                                    sendRecipt(email);
                                }

                            }, getString(R.string.tr_16_641), new android.content.DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which)
                                {
                                    showDetails();
                                }

                            }, true);
                    }

                });
            }

        });
    }

    public void onRefundTicket()
    {
        // The booked journey extra is optional; without it, or without an order, the refund dialog
        // path is taken.
        BookedJourney bookedJourney = (BookedJourney)getIntent().getSerializableExtra("key_booked_journey");
        final RequestTransportMethodJourneyOrder rtmOrder = bookedJourney == null ? null : bookedJourney.order;
        // Credit rule 1 credits the ticket directly on a worker thread and goes straight to
        // onTicketRefunded. Every other case shows RefundTicketFragment, passing the booking order
        // when there is one.
        if(rtmOrder != null && rtmOrder.creditRule == 1)
        {
            Async.startWithRunnable(new Runnable() {

                public void run()
                {
                    {
                        try
                        {
                            PatternTicketOrderRequests.creditTicket(ticket.preview, getRegionID());
                            Async.runOnUiThread(new Runnable() {

                                public void run()
                                {
                                    stopLoadingAnimation();
                                    onTicketRefunded(ticket.preview);
                                }

                            });
                        }
                        catch(final Exception e)
                        {
                            e.printStackTrace();
                            Async.runOnUiThread(new Runnable() {

                                public void run()
                                {
                                    showError(e);
                                    stopLoadingAnimation();
                                }

                            });
                        }
                    }
                }

            });
        } else
        {
            startThreadWithRunnable(new Runnable() {

                public void run()
                {
                    runOnUiThread(new Runnable() {

                        public void run()
                        {
                            stopLoadingAnimation();
                            RefundTicketFragment refundfragment = new RefundTicketFragment();
                            Bundle args = new Bundle();
                            args.putSerializable("key_ticket_preview", ticket.preview);
                            if(rtmOrder != null)
                                args.putString("key_booking_order", rtmOrder.order);
                            refundfragment.setArguments(args);
                            getSupportFragmentManager().beginTransaction().add(refundfragment, "RefundTicketFragment.Tag").commitAllowingStateLoss();
                        }

                    });
                }

            }, true);
        }
    }

    /**
     * Restarts the periodic verify, which runs at once, even if a timer is already running.
     */
    public void onTriggerVerify()
    {
        createVerifyTimer();
    }

    /**
     * Starts verification only if it is not already scheduled.
     */
    public void onVerifyFirstStart()
    {
        if(verifyTimer == null)
            createVerifyTimer();
    }

    /**
     * True when the client flags differ from what was last written to the database.
     */
    public boolean ticketNeedsUpdate(PatternTicketPreview newPreview)
    {
        return cacheLocalTicketFlags != newPreview.clientFlags;
    }

    /**
     * Adopts the new preview. Bit 2 of its flags selects the success path, which refreshes ticket
     * counts and, for a booked journey whose order state is 1, asks question 17. Otherwise a
     * message is shown.
     */
    public void onTicketRefunded(PatternTicketPreview newPreview)
    {
        ticket.preview = newPreview;
        Handler handler = new Handler(Looper.getMainLooper());
        if((newPreview.flags & 2) != 0)
        {
            EventBus.getDefault().post(new TicketCountChangedEvent());
            BookedJourney bj = (BookedJourney)getIntent().getSerializableExtra("key_booked_journey");
            if(bj != null && bj.order.state == 1)
            {
                handler.post(new Runnable() {

                    public void run()
                    {
                        if(isActivityDestoyedOrFinishing())
                            return;
                        SimpleMessageDialogFragmentWithQ simplemessagedialogfragmentwithq = new SimpleMessageDialogFragmentWithQ(null, getString(R.string.tr_16_697), getString(R.string.tr_0_0), getString(R.string.tr_16_666), 17);
                        simplemessagedialogfragmentwithq.show(getSupportFragmentManager(), "dialog_show_orders");
                    }

                });
            }
        } else
        {
            showDialog(this, getString(R.string.tr_16_698));
        }
        // Posted to the main looper, so the refund fragment is dismissed after the dialogs queued
        // above.
        handler.post(new Runnable() {

            public void run()
            {
                Fragment currFrag = getSupportFragmentManager().findFragmentByTag("RefundTicketFragment.Tag");
                if(currFrag instanceof DialogFragment)
                    ((DialogFragment)currFrag).dismiss();
            }

        });
    }

    public void onQuestionAnwered(int requestCode, byte answer, Intent data)
    {
        // The answer to question 17, the booked-journey question from onTicketRefunded, with
        // answer value -2 opens the booked journeys list with this activity's extras.
        if(requestCode == 17 && answer == -2)
        {
            Intent orders = new Intent(this, MyBookedJourneysActivity.class);
            orders.putExtras(getIntent());
            startActivityOverride(orders);
        }
    }

    public void onShowRefundMessage(String text)
    {
        showDialog(this, text);
    }

    public void onRefundCannotBeDone(String text)
    {
        showDialog(this, text);
    }

    private void goBuyTicket()
    {
        // Regions with feature bit 2048 go to the ticket wizard and others go to trip planning.
        // Both start as root with flags 0x4000000 and finish this activity.
        if(regionHasFeature(getRegion().features, 2048))
        {
            Intent intent = new Intent(this, TicketWizardActivity.class);
            intent.putExtra("key_region_id", region.regionId);
            intent.putExtra("key_region", getRegion());
            intent.setFlags(0x4000000);
            intent.putExtra("key_is_root", true);
            startActivityOverride(intent);
            finish();
        } else
        {
            Intent intent = new Intent(this, PlanTripActivity.class);
            SplashActivity.updateStartingPoint(8196);
            intent.putExtra("key_region_id", region.regionId);
            intent.putExtra("key_region", getRegion());
            intent.setFlags(0x4000000);
            intent.putExtra("key_is_root", true);
            startActivityOverride(intent);
            finish();
        }
    }

    /**
     * Sends the receipt on a new thread. On success, a confirmation naming the address is shown on
     * the UI thread.
     */
    private void sendRecipt(final String email)
    {
        startLoadingAnimation();
        (new Thread() {

            public void run()
            {
                try
                {
                    PatternTicketOrderRequests.sendReceipt(ticket.preview, email);
                    runOnUiThread(new Runnable() {

                        public void run()
                        {
                            stopLoadingAnimation();
                            showDialog(TicketActivity.this, getString(R.string.tr_16_221), String.format(getString(R.string.tr_16_376), new Object[] {
                                email
                            }));
                        }

                    });
                }
                catch(Exception e)
                {
                    stopLoadingAnimation();
                    showError(e);
                }
            }

        }).start();
    }

    /**
     * Does nothing once the activity is finishing.
     */
    private void showError(Throwable e)
    {
        if(!isFinishing())
            showDialog(this, getString(R.string.tr_16_3), DialogMessages.getErrorMessage(e));
    }

    /**
     * Dialog codes 101 and 102 are ignored. Any other code leaves the activity; the removal code
     * also sets RESULT_TICKET_REMOVED and removes the ticket. When the intent has a booking order
     * number, the session's order relation is deleted on a new thread.
     */
    public void onAccept(int resultCode)
    {
        super.onAccept(resultCode);
        Bundle extras = getIntent().getExtras();
     
        final String session = extras.getString("key_session");
        if(resultCode != 101 && resultCode != 102)
        {
            if(resultCode == REQUEST_ERROR_ACCEPT_REMOVAL)
            {
                setResult(RESULT_TICKET_REMOVED);
                removeTicket(session);
            }
            String orderNr = extras.getString("key_booking_order_nr");
            if(orderNr != null)
                new Thread(new Runnable() {

                    public void run()
                    {
                        MobiTimeDBOpenHelper openHelper = MobiTimeDBOpenHelper.getInstance();
                        OrderTicketModel model = OrderTicketModel.FindTicket(openHelper, session);
                        if(model != null)
                            openHelper.Delete(model);
                    }

                }).start();
           
            onActivityLeave();
            finish();
        }
    }

    public void onChangeTitle(String newTitle)
    {
        setToolbarTitle(newTitle);
    }

    public void onShowMessage(String message, boolean error)
    {
        showDialog(this, message);
    }

    /**
     * Pushes the replaced ticket into whichever of the two fragments currently exist under their
     * tags.
     */
    protected void onResetTicket()
    {
        LogUtils.d("Reset", "Did reset ticket");
        String fragments[] = {
            "TicketFragment.tag", "Barcodefragment.tag"
        };
        for(String fragTAG : fragments)
        {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragTAG);
            if(fragment instanceof TicketFragment)
                ((TicketFragment)fragment).setPatternTicket(ticket);
            else
            if(fragment instanceof BarcodeFragment)
                ((BarcodeFragment)fragment).setPatternTicket(ticket);
        }

    }

    /**
     * Writes changed client flags to the database first, then asks the server. A reply with a new
     * ticket replaces the field. Stored flags are then re-checked, and the reply is pushed to
     * whichever fragments exist.
     */
    protected void verifyTicket() throws Exception
    {
        checkLocalTicket(ticket.preview);
        lastVerify = verifyTicket(ticket);
        if(lastVerify.newTicket != null)
            ticket = lastVerify.newTicket;
        cacheTicketFlags = checkTicket(cacheTicketFlags, ticket.preview);
        String fragments[] = {
            "TicketFragment.tag", "Barcodefragment.tag"
        };
        for(String fragTAG : fragments)
        {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragTAG);
            if(fragment instanceof TicketFragment)
                ((TicketFragment)fragment).setTicketVerify(lastVerify);
            else
            if(fragment instanceof BarcodeFragment)
                ((BarcodeFragment)fragment).setTicketVerify(lastVerify);
        }

    }

    /**
     * Sends the ticket's used intervals, end time and data version, and parses the reply as a
     * TicketVerify. It updates the server clock and time zone and persists status and
     * replacement-ticket changes. Throws when the preview or its session is missing.
     */
    public static TicketVerify verifyTicket(PatternTicket ticket) throws Exception
    {
        PatternTicketPreview localPreview = ticket.preview;
        if(localPreview == null || localPreview.session == null)
            throw new Exception("No session");
        
        synchronized(MUTEX_PROVIDER.getMutex(localPreview.session))
        {
            // The request time is sent as field 70 and later paired with the server time from the
            // reply.
            long tv = System.currentTimeMillis();
            ProtocolBufferOutput send = new ProtocolBufferOutput();
            send.write(1, 12L);
            send.write(21, MobiTimeApplication.instance.getLanguageCodeAndSetIfNotSet());
            // Each used interval becomes its own field 93. Without a list, a single interval built
            // from validstart is sent.
            if(ticket.preview.validUsed != null)
            {
                for(ValidInterval validUsed : ticket.preview.validUsed) {
                	send.write(93, validUsed.getProtocolbufferOutput());
                }
            } else
            {
                send.write(93, new ValidInterval(ticket.preview.validstart).getProtocolbufferOutput());
            }
            
            send.write(18, 7L);
            send.write(20, AppProperties.getProgramVersion());
            UserSession.writeUserSession(29, send);
            Unit.WriteUnit(45, send);
                      
            long endtime = ticket.data_endime;
            // While client flag bit 1 is set and the ticket is not credited, 1 is sent instead of
            // the real end time. That bit is set by onTicketActivated and cleared when a
            // replacement ticket arrives.
            if((localPreview.clientFlags & 1) != 0 && !ticket.preview.isCredited())
                endtime = 1;
            send.write(91, endtime);
            send.writeIfNotNull(96, ticket.dataVersion);
            KeyPair keys = FetchKeySpecsTask.getKeyPair();
            send.write(4, XUtils.getByteArrayOutput((RSAPublicKey)keys.getPublic()));
            send.write(2, localPreview.session);
            String uuid = XConnector.getExtraParam("uuid");
            if(uuid != null)
                send.write(3, uuid);
            send.writeFixed(70, tv); //Requesttime          
            byte toSend[] = send.toByteArray();
            LogUtils.d("Running veri call");
            byte successData[];
            try
            {
                toSend = XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), toSend);
                byte replyData[] =XConnector.load("/cgi/mtc/ptic", toSend);
                replyData =XUtils.privateDecryptNew((RSAPrivateKey)keys.getPrivate(), replyData);
                successData = replyData;
                LogUtils.d("Got ticket data from server");             
            }
            catch(Exception e)
            {
                LogUtils.d((new StringBuilder("Got error from server")).append(e).toString());
                // Code 2004 sets the preview flags to exactly 1, dropping any other bits, and
                // persists this before the error is rethrown.
                if(e instanceof PatterTicketOrderExeption && ((PatterTicketOrderExeption)e).code == 2004)
                {
                    localPreview.flags = 1;
                    syncAddOrUpdateTicket(localPreview);
                }
                throw e;
            }
            ProtocolBufferInput inp = new ProtocolBufferInput(successData);
            TicketVerify verify = new TicketVerify(localPreview, inp);
            // Pairs the server time with the local request time; the time zone is stored only for
            // a known region.
            XUtils.setServerTime(verify.serverTime, tv);
            int currentRegion = localPreview.region;
            if(verify.timeZone != null && currentRegion != -1)
                XUtils.setServerTimeZone(currentRegion, verify.timeZone);
            // Status 1 sets flag bit 2. The order relation is removed only on the first
            // transition, when bit 2 was still clear.
            if(verify.status == 1)
            {
                if((localPreview.flags & 2) == 0)
                    removeTicketOrderRelationIfExists(localPreview.session);
                localPreview.flags |= 2;
            }
            if(verify.newTicket != null)
            {
                synchronized(VERIFY_LOCK)
                {
                    FileCache ticketStore = new FileCache("pt");
                    // The replacement ticket's raw bytes are read from reply field 92 and cached
                    // with flags 0 under the same session.
                    byte rawData[] = inp.getByteArray(92);
                    // Clears only bit 1, so for example client flags 9 become 8. The new preview
                    // inherits these client flags and the old server flags.
                    if((localPreview.clientFlags & 1) != 0)
                        localPreview.clientFlags &= 0xfffffffe;
                    verify.newTicket.preview.clientFlags = localPreview.clientFlags;
                    verify.newTicket.preview.flags |= localPreview.flags;
                    storeInCache(ticketStore, localPreview.session, 0, rawData);
                    // From here the new preview is the one written to the database when the reply
                    // asks for changes.
                    localPreview = verify.newTicket.preview;

                }
            }
            // The log event is set on the ticket that was passed in, not on the replacement.
            ticket.lastVerifyLogEvent = verify.lastVerifyLogEvent;
            if(verify.shouldWriteChanges())
                syncAddOrUpdateTicket(localPreview);
            return verify;
        }
    }

    /**
     * Cache entry layout: the flags as an unsigned packed value, then the ticket bytes as written
     * by writeByteArray. loadTicket, loadLocalTicket and storeFlags read the two parts back in
     * this order.
     */
    public static void storeInCache(FileCache ticketStore, String session, int clientFlags, byte rawData[])
        throws IOException
    {
        ByteArrayOutput tos = new ByteArrayOutput();
        tos.writeUPacked(clientFlags);
        tos.writeByteArray(rawData);
        ticketStore.set(session, tos.toByteArray());
    }

    public static void syncAddOrUpdateTicket(PatternTicketPreview ticketPreview)
    {
        syncAddOrUpdateTicket(ticketPreview, false);
    }

    /**
     * Id -1 means no database row is known. The id and price id are then borrowed from the stored
     * preview with the same session, and shared is applied only when one exists. Without one, a
     * new row is created. Every call with a session posts TicketCountChangedEvent.
     */
    public static void syncAddOrUpdateTicket(PatternTicketPreview ticketPreview, boolean shared)
    {
        if(ticketPreview == null || ticketPreview.session == null)
            return;
        MobiTimeDBOpenHelper openHelper = MobiTimeDBOpenHelper.getInstance();
        if(ticketPreview.id == -1)
        {
            PatternTicketPreview tmp = AppProperties.instance().getPatternTicketPreview(ticketPreview.session);
            if(tmp != null)
            {
                ticketPreview.id = tmp.id;
                ticketPreview.price.id = tmp.price.id;
                ticketPreview.isShared = shared;
            }
        }
        if(ticketPreview.id == -1)
            openHelper.Create(ticketPreview);
        else
            openHelper.Update(ticketPreview);
        EventBus.getDefault().post(new TicketCountChangedEvent());
    }

    /**
     * Deletes the order-to-ticket row for the session, if there is one.
     */
    public static void removeTicketOrderRelationIfExists(String session)
    {
        MobiTimeDBOpenHelper openHelper = MobiTimeDBOpenHelper.getInstance();
        OrderTicketModel model = OrderTicketModel.FindTicket(openHelper, session);
        if(model != null)
            openHelper.Delete(model);
    }

    /**
     * Both removeTicket overloads run removeTicket0 on a new thread; this one first looks the
     * preview up by session. syncRemoveTicket does the same work on the caller's thread.
     */
    public static void removeTicket(final String session)
    {
        new Thread(new Runnable() {

            public void run()
            {
            	try {
            		TicketActivity.removeTicket0(AppProperties.instance().getPatternTicketPreview(session));
				} catch (IOException e) {
					e.printStackTrace();
				}
            }

        }).start();
    }

    public static void removeTicket(final PatternTicketPreview ptp)
    {
     new Thread(new Runnable() {

                public void run()
                {
                	try {
                		TicketActivity.removeTicket0(ptp);
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
                }

            }).start();
    }

    public static void syncRemoveTicket(PatternTicketPreview ticket)
    {
    	try {
    		TicketActivity.removeTicket0(ticket);
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }

    /**
     * The file cache is always deleted for a non-null preview. The database row is only deleted,
     * and the count event only posted, when the preview has an id.
     */
    private static void removeTicket0(PatternTicketPreview ptp) throws IOException
    {
        if(ptp != null)
        {     	
        	ptp.deleteFileCache();        	
            if(ptp.id != -1)
            {
                final MobiTimeDBOpenHelper openHelper = MobiTimeDBOpenHelper.getInstance();
                openHelper.Delete(ptp);
                EventBus.getDefault().post(new TicketCountChangedEvent());
            }

        }
    }

    /**
     * Unlike removeTicket0, this resolves a missing id by session before deleting, and posts the
     * count event even when no row was deleted.
     */
    public static void removeSharedTicketCopy(PatternTicketPreview ptp)
    {
    	try{
    		if(ptp != null && ptp.session != null)
	        {
	            ptp.deleteFileCache();
	            MobiTimeDBOpenHelper openHelper = MobiTimeDBOpenHelper.getInstance();
	            if(ptp.id == -1)
	            {
	                PatternTicketPreview tmp = AppProperties.instance().getPatternTicketPreview(ptp.session);
	                if(tmp != null)
	                    ptp.id = tmp.id;
	            }
	            if(ptp.id != -1)
	                openHelper.Delete(ptp);
	            EventBus.getDefault().post(new TicketCountChangedEvent());
	        }
    	}catch(IOException e){
    		e.printStackTrace();
    	}
    }

    /**
     * Bit 1 is added only when the stored flags lack it and the preview is expired. For example,
     * stored 0, flags 2 and expired gives flags 3; 3 differs from 0, so 3 is persisted and
     * returned. With stored 1, expiry is not checked again.
     */
    public static int checkTicket(int storedFlags, PatternTicketPreview update)
        throws Exception
    {
        if((storedFlags & 1) == 0 && update.isExpired())
        {
            update.flags = 1 | update.flags;
        }
        int combinedFlags = storedFlags | update.flags;
        if(combinedFlags != storedFlags)
        {
            storeFlags(update.session, combinedFlags);
            storedFlags = update.flags;
        }
        return storedFlags;
    }

    private void checkLocalTicket(PatternTicketPreview localPreview)
    {
        if(ticketNeedsUpdate(localPreview))
            updateTicket(localPreview);
    }

    private void updateTicket(PatternTicketPreview newPreview)
    {
        syncAddOrUpdateTicket(newPreview);
        cacheLocalTicketFlags = newPreview.clientFlags;
    }

    /**
     * Only adds bits to an existing cache entry and rewrites it only when that changes the value;
     * a session with no entry is left alone.
     */
    public static void storeFlags(String session, int storedFlags) throws Exception
    {
        FileCache ticketStore = new FileCache("pt");
        byte fileContents[] = ticketStore.get(session);
        if(fileContents != null)
        {
            ByteArrayInput tis = new ByteArrayInput(fileContents);
            int ticketFlags = tis.readUPacked();
            byte rawTicket[] = tis.readByteArray();
            int combinedFlags = ticketFlags | storedFlags;
            if(ticketFlags != combinedFlags)
                storeInCache(ticketStore, session, combinedFlags, rawTicket);
        }
    }

    public void updateTicketCount(int count)
    {
        ticketCount =  count;
    }

    /**
     * Ignores tickets that are already activated. The instance lock makes two activations at once
     * run one after the other.
     */
    public void onTicketActivated(PatternTicket ticket, int mode)
    {
        synchronized(this)
        {      
            if(ticket.preview.isActivated())
                return;
            long time = XUtils.getTime();
            if(ticket.canBeActivated())
            {
                // Verification pauses while the preview changes, and is restarted only after the
                // database write finishes.
                stopVerifyTimer();
                // A snapshot of the inactive preview is kept before the fields are changed.
                ticket.preview.inactiveTicketPreview = new InactivePatternTicketPreview(ticket.preview);
                ticket.preview.validstart = time;
                // Before activation, validend holds a length, which becomes an end time here. For
                // example, time 1000 and validend 600 give an end of 1600.
                ticket.preview.validend = time + ticket.preview.validend;
                // Bit 1 makes verify send end time 1 until the server replies with a replacement
                // ticket. Bit 8 is only set here.
                ticket.preview.clientFlags |= 1;
                ticket.preview.clientFlags |= 8;
                ticket.preview.validtext = getValidToText(ticket);
                if(ticket.preview.validUsed == null)
                    ticket.preview.validUsed = new ArrayList<>();
                // The new interval is sent as a field 93 entry by the next verify request.
                ticket.preview.validUsed.add(new ValidInterval(ticket.preview.validstart, ticket.preview.validend, mode));
                // The database write runs in the background. The new-ticket event and the verify
                // restart follow once it has completed.
                Async.startWithRunnable( () -> updateTicket(ticket.preview) , new Runnable() {

                    public void run()
                    {
                        EventBus.getDefault().post(new NewTicketAddedEvent(ticket.preview.session));
                        createVerifyTimer();
                    }

                }, this, true);
            }
        }
       

        // Runs even when the ticket could not be activated, so the fragments always get the ticket
        // object passed in.
        String fragments[] = {
            "TicketFragment.tag", "Barcodefragment.tag"
        };
        for(String fragTAG : fragments)
        {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragTAG);
            if(fragment instanceof TicketFragment)
                ((TicketFragment)fragment).setPatternTicket(ticket);
            else
            if(fragment instanceof BarcodeFragment)
                ((BarcodeFragment)fragment).setPatternTicket(ticket);
        }
    }

}
