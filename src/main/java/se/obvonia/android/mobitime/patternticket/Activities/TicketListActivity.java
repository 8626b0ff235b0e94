/*
 * Shows the user's pattern tickets as two swappable pages, active and old, each page a fragment
 * that the activity replaces with a card-flip animation. On each resume, loadSharedTickets runs on
 * a worker thread. It reads local previews and regions from the database and, for a logged-in
 * user, fetches shared tickets over an encrypted protocol-buffer request. It then reconciles the
 * local previews with the shared ones and verifies the active local tickets in parallel. The
 * result goes back on the UI thread, which fills the fragment for currentPage and arms a Timer to
 * reload at the next expiry or lock change. Lock requests and a FAQ download, for which the
 * activity is its own FetchResourceTask callback, reuse the same request format and the same
 * lists.
 */
package se.obvonia.android.mobitime.patternticket.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import se.obvonia.android.events.TicketBadgeClickEvent;
import se.obvonia.android.events.TicketCountChangedEvent;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.Useraccount.Models.Unit;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.patternticket.Fragments.ActiveTicketListFragment;
import se.obvonia.android.mobitime.patternticket.Fragments.OldTicketListFragment;
import se.obvonia.android.mobitime.patternticket.Fragments.TicketFragmentBase;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Models.SharedTicketPatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Models.TicketVerify;
import se.obvonia.android.mobitime.patternticket.Models.VerifyReturnData;
import se.obvonia.android.mobitime.patternticket.Models.protobuffers.LockTicketResponse;
import se.obvonia.android.mobitime.patternticket.Models.protobuffers.TicketListResponse;
import se.obvonia.android.mobitime.patternticket.TicketBlobbService.TicketBlobbService;
import se.obvonia.android.mobitime.tasks.FetchKeySpecsTask;
import se.obvonia.android.mobitime.tasks.FetchResourceTask;
import se.obvonia.android.mobitime.util.XAnimationUtils;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class TicketListActivity extends ActivityX implements TicketFragmentBase.IOnPageChange, TicketFragmentBase.IOnAction, FetchResourceTask.IOnDownloaded, FetchResourceTask.IOnPreProcess {
    /**
     * Intent extra holding the page to open first, either PAGE_ACTIVE or PAGE_OLD; onCreate falls
     * back to PAGE_ACTIVE when the extra is absent.
     */
    public static final String KEY_STARTPAGE = "key_startpage";
    /**
     * Action codes dispatched by onAction: SHOW opens one ticket, BUY leaves the list for a
     * purchase flow.
     */
    public static final int ACTION_SHOW_TICKET = 0;
    public static final int ACTION_BUY_TICKET = 1;

    /**
     * Page indices used by setFragment and onSharedTicketsLoadedOnMainThread to decide which
     * fragment is shown and which one receives loaded data.
     */
    private static final int PAGE_ACTIVE = 0;
    private static final int PAGE_OLD = 1;

    /**
     * Server path that both fetchSharedTicketsFromServer and lockTicket post their encrypted
     * requests to.
     */
    static final String BASE_URL = "/cgi/mtc/ptic";
    static final int KEY_SHARED_TICKET_PREVIEWS = 1;

    /**
     * Reload timer armed by schedule(). It is cancelled in onPause, and since a cancelled
     * java.util.Timer rejects new tasks, schedule() must create a fresh one each time.
     */
    private Timer timer;
    /**
     * Set between onPause and onResume; schedule() refuses to arm the timer while it is true, so a
     * load that finishes in the background does not schedule further reloads.
     */
    private boolean paused;

    /**
     * Last lists delivered by onSharedTicketsLoadedOnMainThread; lockTicket re-renders from these
     * cached values instead of reloading, and updateSharedTicket patches sharedTicketPreviews in
     * place.
     */
    public List<Region> regions;
    public List<PatternTicketPreview> previews;
    public List<SharedTicketPatternTicketPreview> sharedTicketPreviews;

    /**
     * Page the shown fragment represents. It is recorded before the fragment transaction commits,
     * so data arriving later goes to the matching fragment tag.
     */
    private int currentPage;


    /**
     * Once the blobb service is bound, any loading spinner started earlier is stopped and the
     * blobb is moved to the list position.
     */
    @Override
    public void onBlobbServiceConnected() {
        super.onBlobbServiceConnected();

        ticketBlobbServiceHelper.stopLoadingAnimation();
        ticketBlobbServiceHelper.animateTicketBlobbToTicketListPosition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so onPause can cancel it even if no load has completed yet.
        timer = new Timer();

        setContentView(R.layout.ticket_list_activity_layout);
        ButterKnife.bind(this);
        // Any touch-down on the header closes the list like a back press; returning true consumes
        // every header touch, so none reach views beneath it.
        findViewById(R.id.header).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    handleOnDismiss();
                }
                return true;
            }
        });

        // No animation on the first fragment, since there is no previous page to flip from.
        setFragment(getIntent().getIntExtra(KEY_STARTPAGE, PAGE_ACTIVE), false);

        // Transparent background and status bar with full-screen flags let the activity sit over
        // the previous screen as an overlay.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getWindow().setStatusBarColor(Color.argb(0, 0, 0, 0));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Lets the blobb helper tear down its overlay; onFinish and the buy action both call this
     * before leaving.
     */
    public void onDismiss() {
        ticketBlobbServiceHelper.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        ticketBlobbServiceHelper.animateTicketBlobbToTicketListPosition();

        // nuke=true makes the first pass reuse the saved shared list for a fast render and skip
        // verification; that pass then triggers a second, full loadSharedTickets from its UI
        // callback.
        loadSharedTickets(true, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // purge() drops the cancelled tasks from the queue; the Timer itself is dead after cancel
        // and is replaced in schedule().
        timer.cancel();
        timer.purge();

        ticketBlobbServiceHelper.animateTicketBlobbToStartPosition();
    }

    /**
     * Called by EventBus on the main thread for each posted TicketBadgeClickEvent; a DEFLATING
     * state means the badge is collapsing, so the list closes with it.
     */
    public void onEventMainThread(TicketBadgeClickEvent state) {
        if (TicketBlobbService.EState.DEFLATING.equals(state.state)) {
            onFinish();
        }
    }

    private void handleOnDismiss() {
        onFinish();
    }

    @Override
    public void onBackPressed() {
        handleOnDismiss();
    }

    /**
     * The exit transition must be overridden right after finish() to take effect, giving a
     * slide-down instead of the default animation.
     */
    private void onFinish() {
        onDismiss();

        finish();
        overridePendingTransition(R.anim.activity_stay, R.anim.activity_exit_bottom);
    }

    @Override
    public void onShowPage(int page) {
        setFragment(page, true);
    }

    /**
     * Replaces the container fragment for the given page and, when animate is set, picks flip
     * direction by page. Tracing page 0: newPage becomes 1, which is not PAGE_ACTIVE, so it flips
     * right and creates ActiveTicketListFragment. Page 1 gives newPage 0, flips left and creates
     * OldTicketListFragment.
     */
    private void setFragment(int page, boolean animate) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Stored before the commit so a load completing meanwhile already targets the new page's
        // tag.
        currentPage = page;

        int newPage = (page == PAGE_ACTIVE) ? PAGE_OLD : PAGE_ACTIVE;


        if (animate) {
            if (newPage != PAGE_ACTIVE) {
                XAnimationUtils.setCustomAnimations(transaction,
                        R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                        R.animator.card_flip_left_in, R.animator.card_flip_left_out);
            } else {
                XAnimationUtils.setCustomAnimations(transaction,
                        R.animator.card_flip_left_in, R.animator.card_flip_left_out,
                        R.animator.card_flip_right_in, R.animator.card_flip_right_out);
            }
        }

        String tag;
        Bundle args = new Bundle();
        // Each fragment receives the current region both as an id and as the serialized Region
        // object.
        args.putInt("key_region_id", getRegionID());
        args.putSerializable("key_region", getRegion());

        Fragment fragment;
        if (newPage != PAGE_ACTIVE) {
            fragment = new ActiveTicketListFragment();
            tag = "ActiveTicketListFragmentTag";
        } else {
            fragment = new OldTicketListFragment();
            tag = "OldTicketListFragmentTag";
        }

        fragment.setArguments(args);
        // The tag strings must match those looked up in onSharedTicketsLoadedOnMainThread, or
        // loaded data never reaches the fragment.
        transaction.replace(R.id.container, fragment, tag);

        // Commit goes through TransactionCommitHelper with the fragment manager rather than
        // transaction.commit() directly.
        TransactionCommitHelper.commit(getSupportFragmentManager(), transaction);
    }

    @Override
    public void onActionBuy() {
        onHandleAction(ACTION_BUY_TICKET, null, getRegion());
    }

    @Override
    public void onActionUse(PatternTicketPreview preview, Region region) {
        onHandleAction(ACTION_SHOW_TICKET, preview, region);
    }

    /**
     * Wraps user actions from the fragments with no dialog and the current page so they share
     * onAction's dispatch.
     */
    private void onHandleAction(int action, Object value, Region region) {
        onAction(null, action, value, currentPage, region);
    }

    /**
     * For SHOW, value must be a PatternTicketPreview because it is cast unchecked; region supplies
     * the id, and its session identifies the ticket for TicketActivity. For BUY, value is ignored,
     * and the feature bit on the current region decides between the ticket wizard and trip
     * planning. Both buy paths finish this activity after starting the next one. The dialog
     * argument is not read.
     */
    public void onAction(Dialog dialog, int action, Object value, int currentPage, Region region) {
        switch (action) {
            case ACTION_SHOW_TICKET:
                Intent intent = new Intent(this, TicketActivity.class);
                // CLEAR_TOP reuses an existing TicketActivity in the task instead of stacking
                // another one on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PatternTicketPreview patternTicketPreview = (PatternTicketPreview)value;
                intent.putExtra("key_region_id", region.regionId);
                intent.putExtra("key_region", region);
                intent.putExtra("key_session", patternTicketPreview.session);
                // The current page travels with the ticket so the ticket screen knows which list
                // it was opened from.
                intent.putExtra("key_current_page", currentPage);
                startActivity(intent);
                break;

            case ACTION_BUY_TICKET:
                // The blobb overlay is dismissed before navigating away, since this activity
                // finishes on both buy paths.
                onDismiss();

                if (ActivityX.regionHasFeature(getRegion().features, 2048)) {
                    intent = new Intent(this, TicketWizardActivity.class);
                    intent.putExtra("key_region_id", region.regionId);
                    intent.putExtra("key_region", getRegion());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("key_is_root", true);
                    startActivityOverride(intent);
                    finish();
                } else {
                    intent = new Intent(this, PlanTripActivity.class);
                    // Records the starting point for SplashActivity before opening trip planning;
                    // the value is passed through as given.
                    SplashActivity.updateStartingPoint(8196);
                    intent.putExtra("key_region_id", region.regionId);
                    intent.putExtra("key_region", getRegion());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("key_is_root", true);
                    startActivityOverride(intent);
                    finish();
                }
                break;
        }
    }

    /**
     * Full reload: fetches from the server and verifies active tickets. The timer and the second
     * pass of a nuke load both use this.
     */
    public void loadSharedTickets() {
        loadSharedTickets(false, false);
    }

    /**
     * Runs the whole sync on a worker thread. nuke=true reuses the saved shared list when it is
     * non-empty and skips ticket verification; nuke=false always downloads and verifies.
     * nukeOnDownloadFailed marks a retry after an exception, which stops a failing load from
     * retrying more than once.
     */
    public void loadSharedTickets(boolean nuke, boolean nukeOnDownloadFailed) {
        startThreadWithRunnable(new Runnable() {
            @Override
            public void run() {
                boolean changed = false;
                boolean downloadedSuccessfully = false;

                try {
                    MobiTimeDBOpenHelper helper = MobiTimeDBOpenHelper.getInstance();

                    List<PatternTicketPreview> localList = PatternTicketPreview.getPreviews(helper, null);
                    List<Region> regions = Region.getRegions(helper);

                    List<SharedTicketPatternTicketPreview> list;

                    if (UserSession.hasSessionAndIsLoggedIn()) {
                        // A new empty list (always when not nuking) forces the download branch
                        // below; a non-empty saved list skips the network entirely.
                        list = nuke ? SharedTicketPatternTicketPreview.getList(TicketListActivity.this) : new ArrayList<SharedTicketPatternTicketPreview>();

                        if (list.size() == 0) {
                            // The spinner runs only while the server call is made and stops in the
                            // null-tickets branch, after the verify phase, or in the catch.
                            startLoadingAnimation(ticketBlobbServiceHelper);
                            TicketListResponse response = fetchSharedTicketsFromServer();
                            if (response != null) {
                                // A non-null response counts as a successful download even with no
                                // tickets; that later allows stale shared previews to be deleted.
                                downloadedSuccessfully = true;
                                if (response.shared_tickets != null) {
                                    list.addAll(getSharedTicketList(response.shared_tickets));
                                    SharedTicketPatternTicketPreview.saveList(TicketListActivity.this, list);

                                    if (response.devices != null) {
                                        SharedTicketPatternTicketPreview.saveDeviceList(TicketListActivity.this, getUnitList(response.devices));
                                    }
                                } else {
                                    // A reply without shared tickets means nothing is shared any
                                    // more, so the saved ticket and device lists are wiped.
                                    SharedTicketPatternTicketPreview.clearList(TicketListActivity.this);
                                    SharedTicketPatternTicketPreview.clearDeviceList(TicketListActivity.this);
                                    stopLoadingAnimation(ticketBlobbServiceHelper);
                                }
                            } else {
                                // A null response means fetchSharedTicketsFromServer failed, so
                                // the last saved list is used instead; downloadedSuccessfully
                                // stays false, which protects local shared previews from deletion.
                                list.addAll(SharedTicketPatternTicketPreview.getList(TicketListActivity.this));
                            }
                        }

                        // Reconciles each shared entry with the local preview of the same session.
                        // Status 1 or 3 keeps the ticket, re-syncing it when the local copy is not
                        // marked shared or differs in ctime or flags. Any other status deletes the
                        // local copy. Matched previews leave localList, so afterwards it holds
                        // only previews with no shared counterpart.
                        for (SharedTicketPatternTicketPreview shared : list) {
                            PatternTicketPreview sharedPreview = shared.preview;
                            PatternTicketPreview localPreview = findTicketPreview(sharedPreview.session, localList);
                            if (localPreview != null) {
                                if (shared.status == 1 || shared.status == 3) {
                                    if (localPreview.isShared) {
                                        // ctime is compared first; flags are checked only when
                                        // ctimes match, and one sync covers either difference.
                                        if (localPreview.ctime != sharedPreview.ctime) {
                                            TicketActivity.syncAddOrUpdateTicket(sharedPreview, true);
                                        } else if (localPreview.flags != sharedPreview.flags) {
                                            TicketActivity.syncAddOrUpdateTicket(sharedPreview, true);
                                        }
                                    } else {
                                        TicketActivity.syncAddOrUpdateTicket(sharedPreview, true);
                                    }
                                } else {
                                    helper.Delete(localPreview);
                                }

                                localList.remove(localPreview);
                                // Saved for every matched entry, whatever its status, after any
                                // sync or delete above.
                                shared.preview.saveIfNeeded(true);
                            } else {
                                // A shared ticket unknown locally is added only with a keep
                                // status; any other status is ignored, as there is nothing to
                                // delete.
                                if (shared.status == 1 || shared.status == 3) {
                                    TicketActivity.syncAddOrUpdateTicket(sharedPreview, true);
                                }
                            }
                        }
                    } else {
                        list = new ArrayList<SharedTicketPatternTicketPreview>();
                    }

                    // After a real download, any preview still marked shared had no entry in the
                    // server list, so it is deleted locally. The loop iterates over a copy because
                    // localList is modified inside it.
                    if (downloadedSuccessfully) {
                        List<PatternTicketPreview> listCopy = new ArrayList<PatternTicketPreview>(localList);
                        for (PatternTicketPreview preview : listCopy) {
                            if (preview.isShared) {
                                changed = true;
                                helper.Delete(preview);
                                localList.remove(preview);
                            }
                        }
                    }

                    // Verification runs only on full loads. Each active local ticket that loads
                    // successfully becomes one parallel task whose result carries its index in
                    // localList. The list is not structurally changed until all tasks finish, so
                    // those indices stay valid.
                    if (!nuke) {
                        startLoadingAnimation(ticketBlobbServiceHelper);
                        List<Async.ParallelTask> tasks = new ArrayList<>();
                        for (int i = 0; i < localList.size(); ++i) {
                            final PatternTicketPreview preview = localList.get(i);
                            final Integer localListIndex = i;

                            if (preview.isActiveTicket()) {
                                final PatternTicket ticket = TicketActivity.loadLocalTicket(preview);
                                if (ticket != null) {
                                    tasks.add(callback -> {
                                        LogUtils.d("VERI TICKET");
                                        try {
                                            TicketVerify verify = TicketActivity.verifyTicket(ticket);
                                            VerifyReturnData result = new VerifyReturnData();
                                            result.localPreview = preview;
                                            result.verify = verify;
                                            result.localListIndex = localListIndex;
                                            // The task reports either a result or its exception
                                            // through the callback.
                                            callback.done(null, result);
                                        } catch (Exception e) {
                                            LogUtils.print_stacktrace(e);
                                            callback.done(e, null);
                                        }
                                    });
                                }
                            }
                        }
                        // Async.parallel returns untyped results; the double cast restores the
                        // element type set by the tasks above.
                        List<VerifyReturnData> result = (List<VerifyReturnData>) (List) Async.parallel(tasks);
                        for (VerifyReturnData element : result) {
                            int localListIndex = element.localListIndex;
                            TicketVerify verify = element.verify;
                            PatternTicketPreview localPreview = element.localPreview;
                            // A verify status of 1 sets bit 2 in the preview's flags; it is kept
                            // only in memory here and is not saved and does not set changed.
                            if (verify.status == 1) {
                                localPreview.flags |= 2;

                                localList.set(localListIndex, localPreview);
                            }
                            // A replacement ticket from the server keeps the local shared mark and
                            // local ctime; the server ctime is only logged. Keeping the local
                            // ctime stops the next reconciliation from treating the ticket as
                            // changed on ctime alone.
                            if (verify.newTicket != null) {
                                PatternTicketPreview newPreview = verify.newTicket.preview;

                                newPreview.isShared = localPreview.isShared;
                                LogUtils.d(String.format("VERI TICKET isShared: %s", localPreview.isShared ? "YES" : "NO"));

                                LogUtils.d(String.format("VERI TICKET server ctime: %s", String.valueOf(newPreview.ctime)));

                                newPreview.ctime = localPreview.ctime;

                                LogUtils.d(String.format("VERI TICKET local ctime: %s", String.valueOf(localPreview.ctime)));

                                TicketActivity.syncAddOrUpdateTicket(newPreview, localPreview.isShared);
                                localList.set(localListIndex, newPreview);
                                changed = true;
                            }
                        }
                    }

                    // The count event is posted only for deletions of stale shared previews or
                    // server replacements, not for syncs in the reconciliation loop.
                    if (changed) {
                        EventBus.getDefault().post(new TicketCountChangedEvent());
                    }

                    stopLoadingAnimation(ticketBlobbServiceHelper);

                    // Final copies are needed because the UI runnable captures them from inside
                    // this anonymous class.
                    final List<PatternTicketPreview> listFinal = localList;
                    final List<Region> regionsFinal = regions;
                    final List<SharedTicketPatternTicketPreview> list2 = list;


                    TicketListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            onSharedTicketsLoadedOnMainThread(regionsFinal, listFinal, list2);
                            // Second half of a nuke load: after showing cached data, a full
                            // download-and-verify pass follows.
                            if (nuke)
                                loadSharedTickets();
                        }
                    });
                } catch (Exception e) {
                    // On any exception before a successful download, the saved shared lists are
                    // cleared and one retry runs with nukeOnDownloadFailed=true. If the retry also
                    // fails, the condition is false and loading stops.
                    stopLoadingAnimation(ticketBlobbServiceHelper);
                    e.printStackTrace();
                    if (!downloadedSuccessfully && !nukeOnDownloadFailed) {
                        SharedTicketPatternTicketPreview.clearList(TicketListActivity.this);
                        SharedTicketPatternTicketPreview.clearDeviceList(TicketListActivity.this);

                        TicketListActivity.this.loadSharedTickets(false, true);
                    }
                }
            }

            // Linear scan returning the first local preview with the same session, or null; the
            // shared session must be non-null, as equals is called on it.
            private PatternTicketPreview findTicketPreview(String session, List<PatternTicketPreview> localList) {
                for (PatternTicketPreview preview : localList) {
                    if (session.equals(preview.session)) {
                        return preview;
                    }
                }
                return null;
            }
        }, false);
    }

    /**
     * Copies into an ArrayList so the caller can add to it later; Arrays.asList alone is
     * fixed-size.
     */
    private static List<SharedTicketPatternTicketPreview> getSharedTicketList(SharedTicketPatternTicketPreview[] sharedTicketPatternTicketPreviews) {
        return new ArrayList<SharedTicketPatternTicketPreview>(Arrays.asList(sharedTicketPatternTicketPreviews));
    }

    private static List<Unit> getUnitList(Unit[] units) {
        return new ArrayList<Unit>(Arrays.asList(units));
    }

    /**
     * Finds the earliest moment any shared ticket needs a refresh: a valid ticket's end, a future
     * ticket's start, or, for status 1, 2 or 3, its lock end. Only positive times count, and
     * Long.MAX_VALUE is returned when none apply. For example, validend 5000 and lock_endtime 3000
     * at time 1000 gives 2000.
     */
    private long findEaliestUpdateTime(List<SharedTicketPatternTicketPreview> shared) {
        long schedule = Long.MAX_VALUE;

        for (SharedTicketPatternTicketPreview stp : shared) {
            long check = 0;
            if (stp.preview.isValid()) {
                check = stp.preview.validend;
            } else if (stp.preview.isValidInFuture()) {
                check = stp.preview.validstart;
            } else {
                // A ticket neither valid nor upcoming gets MAX_VALUE, so it can never lower the
                // schedule.
                check = Long.MAX_VALUE;
            }



            if (check > 0 && check < schedule) {
                schedule = check;
            }

            if (stp.status == 2
                    || stp.status == 1
                    || stp.status == 3) {
                long lock = stp.lock_endtime;
                if (lock > 0 && lock < schedule) {
                    schedule = lock;
                }
            }
        }

        if (schedule != Long.MAX_VALUE) {
            // Delay from now until the earliest time, always taken as positive
            long scheduled = schedule - XUtils.getTime();
            // A time already past turns into a positive delay instead of a negative one.
            if (scheduled < 0) {
                scheduled *= -1;
            }
            return scheduled;
        }

        return schedule;
    }

    /**
     * Builds the list request as a protocol buffer: field 1 is 16 (lockTicket sends 17), plus the
     * device uuid when present, the client's RSA public key, the user session and the unit. It
     * encrypts this with the server key spec, posts it, and decrypts the reply with the client's
     * private key. Returns null on any exception, which callers treat as a failed download.
     */
    public static TicketListResponse fetchSharedTicketsFromServer() {
        LogUtils.d("TTA", "Start load of shared tickets");
        TicketListResponse response = null;

        try {
            KeyPair pair = FetchKeySpecsTask.getKeyPair();
            RSAPublicKeySpec specs = FetchKeySpecsTask.getPublicKeySpec();

            ProtocolBufferOutput buffer = new ProtocolBufferOutput();
            buffer.write(1, 16L);
            buffer.writeIfNotNull(3, XConnector.getExtraParam("uuid"));
            // The server encrypts its reply for this public key, which is why the same pair's
            // private key decrypts it below.
            buffer.write(4, XUtils.getByteArrayOutput((RSAPublicKey)pair.getPublic()).toByteArray());

            UserSession.writeUserSession(29, buffer);
            Unit.WriteUnit(45, buffer);

            byte[] encrypted = XUtils.publicEncryptNew(specs, buffer.toByteArray());
            byte[] loaded = XConnector.load(BASE_URL, encrypted);

            byte[] decrypted = XUtils.decryptNew(pair.getPrivate(), loaded);
            ProtocolBufferInput input = new ProtocolBufferInput(decrypted);

            response = new TicketListResponse(input);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Background refresh usable from any ActivityX: it stores the downloaded tickets and devices
     * and posts a count change, without reconciling local previews. A null response or missing
     * tickets leaves the saved list untouched. The showLoadingBlobb argument is not read.
     */
    public static void silentLoadSharedTickets(final ActivityX activityX, boolean showLoadingBlobb) {
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    activityX.ticketBlobbServiceHelper.startLoadingAnimation();
                    TicketListResponse response = fetchSharedTicketsFromServer();
                    if (response != null && response.shared_tickets != null) {
                        SharedTicketPatternTicketPreview.saveList(activityX, Arrays.asList(response.shared_tickets));

                        if (response.devices != null) {
                            SharedTicketPatternTicketPreview.saveDeviceList(activityX, getUnitList(response.devices));
                        }

                        EventBus.getDefault().post(new TicketCountChangedEvent());
                    }

                    activityX.ticketBlobbServiceHelper.stopLoadingAnimation();
                } catch (Exception e) {
                    activityX.ticketBlobbServiceHelper.stopLoadingAnimation();
                }
            }
        });
    }

    /**
     * Must run on the UI thread. It caches the lists, re-arms the reload timer from them, then
     * hands the data to the fragment for currentPage. The instanceof check also covers a fragment
     * not yet added, where the lookup returns null.
     */
    private void onSharedTicketsLoadedOnMainThread(List<Region> regions, List<PatternTicketPreview> previews, List<SharedTicketPatternTicketPreview> sharedTicketPreviews) {
        LogUtils.d("TTA", "shared tickets loaded");

        this.regions = regions;
        this.previews = previews;
        this.sharedTicketPreviews = sharedTicketPreviews;

        schedule();

        if (currentPage == PAGE_ACTIVE) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("ActiveTicketListFragmentTag");
            if (fragment instanceof ActiveTicketListFragment) {
                ((ActiveTicketListFragment)fragment).setAdapter(regions, previews, sharedTicketPreviews);
            }
        } else if(currentPage == PAGE_OLD) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("OldTicketListFragmentTag");
            if (fragment instanceof OldTicketListFragment) {
                ((OldTicketListFragment)fragment).setAdapter(regions, previews, sharedTicketPreviews);
            }
        }
    }

    /**
     * Takes the sooner of the preview expiry time and the shared-ticket update delay, and
     * schedules one reload that many milliseconds ahead. A result of zero or below, MAX_VALUE
     * (nothing pending), or a paused activity arms nothing. Any previous timer is cancelled first,
     * so at most one reload is pending.
     */
    private void schedule() {
        long expire = TicketBlobbService.getNextExpiresTime(previews);
        long update = findEaliestUpdateTime(sharedTicketPreviews);

        expire = (expire < update) ? expire : update;

        if (expire > 0 && expire != Long.MAX_VALUE && !paused) {
            // Only the seconds field of the delay, read as a Date, appears in the log; it does not
            // affect the delay.
            SimpleDateFormat format1 = new SimpleDateFormat("ss");
            String tick = "Updating in " + format1.format(new Date(expire)) + "s";
            LogUtils.d("Update ticketList", tick);

            if (timer != null)
                timer.cancel();

            timer = new Timer();


            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    loadSharedTickets();
                }
            }, expire);
        }
    }

    /**
     * Status 2 shows the ticket as held by another unit until lock_endtime, with a button that
     * opens the FAQ. Any other status offers to move the ticket to this device. That message names
     * the other unit and, when lock_endtime is positive, its end time, or uses a second text when
     * it is not.
     */
    @Override
    public void onActionLock(final SharedTicketPatternTicketPreview ticket) {
        if (ticket.status == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message = getString(R.string.tr_34_7);
            Unit unit = ticket.getUnitForTicket(this);
            // Falls back to a generic text when the holding unit or its name is unknown.
            String unitName = (unit == null || unit.unitname == null) ? getString(R.string.tr_34_14) : unit.unitname;
            builder.setMessage(String.format(message, unitName, StringUtils.dateToText(ticket.lock_endtime, 1420)));
            builder.setPositiveButton(R.string.tr_34_8, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showUAFAQ(ticket.preview.region);
                }
            });

            builder.setNegativeButton(R.string.tr_0_0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            Unit unit = ticket.getUnitForTicket(this);
            String unitName = (unit == null || unit.unitname == null) ? getString(R.string.tr_34_14) : unit.unitname;
            String message = ticket.lock_endtime > 0 ?
                    String.format(getString(R.string.tr_34_5), unitName, StringUtils.dateToText(ticket.lock_endtime, 1420), Unit.getInstance().unitname)
                    : String.format(getString(R.string.tr_34_9), unitName, Unit.getInstance().unitname);

            builder.setMessage(message);
            builder.setPositiveButton(R.string.tr_34_6, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    lockTicket(ticket);
                }
            });

            builder.setNegativeButton(R.string.tr_0_5, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Sends the same encrypted request as the list fetch, but with field 1 set to 17 and the
     * ticket session in field 2. The returned shared ticket replaces the cached one, is synced
     * locally, and the list is redrawn from the cached lists. Any failure stops the spinner and
     * shows the exception message in a dialog.
     */
    private void lockTicket(final SharedTicketPatternTicketPreview ticket) {
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    ticketBlobbServiceHelper.startLoadingAnimation();
                    KeyPair pair = FetchKeySpecsTask.getKeyPair();
                    RSAPublicKeySpec specs = FetchKeySpecsTask.getPublicKeySpec();

                    ProtocolBufferOutput buffer = new ProtocolBufferOutput();
                    buffer.write(1, 17L);
                    buffer.write(2, ticket.preview.session);

                    buffer.writeIfNotNull(3, XConnector.getExtraParam("uuid"));
                    buffer.write(4, XUtils.getByteArrayOutput((RSAPublicKey)pair.getPublic()).toByteArray());

                    UserSession.writeUserSession(29, buffer);
                    Unit.WriteUnit(45, buffer);

                    byte[] encrypted = XUtils.publicEncryptNew(specs, buffer.toByteArray());
                    byte[] loaded = XConnector.load(BASE_URL, encrypted);

                    byte[] decrypted = XUtils.decryptNew(pair.getPrivate(), loaded);
                    ProtocolBufferInput input = new ProtocolBufferInput(decrypted);

                    final LockTicketResponse lockTicketResponse = new LockTicketResponse(input);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // UI updates must run on the main thread, and they reuse the cached
                            // lists instead of reloading from the server.
                            updateSharedTicket(lockTicketResponse.shared_ticket);
                            TicketActivity.syncAddOrUpdateTicket(lockTicketResponse.shared_ticket.preview);
                            onSharedTicketsLoadedOnMainThread(regions, previews, sharedTicketPreviews);
                            ticketBlobbServiceHelper.stopLoadingAnimation();
                        }
                    });
                } catch (final Exception ex) {
                    ex.printStackTrace();

                    TicketListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ticketBlobbServiceHelper.stopLoadingAnimation();

                            AlertDialog.Builder builder = new AlertDialog.Builder(TicketListActivity.this);
                            builder.setMessage(ex.getMessage());
                            builder.setNeutralButton(R.string.tr_0_0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    });
                }
            }
            });

    }

    /**
     * Replaces the cached entry equal to sharedTicket, as judged by its equals; nothing happens
     * when no list is loaded or no entry matches.
     */
    public void updateSharedTicket(SharedTicketPatternTicketPreview sharedTicket) {
        if (sharedTicketPreviews != null) {
            int idx = sharedTicketPreviews.indexOf(sharedTicket);
            if (idx != -1) {
                sharedTicketPreviews.set(idx, sharedTicket);
            }
        }
    }

    /**
     * Static cleanup for a saved shared list: each non-null entry with a preview loses its order
     * relation and local shared copy, and then the saved list itself is cleared.
     */
    public static void clearSharedTickets(Context context) {
        for (SharedTicketPatternTicketPreview shared : SharedTicketPatternTicketPreview.getList(context)) {
            if (shared != null && shared.preview != null) {
                TicketActivity.removeTicketOrderRelationIfExists(shared.preview.session);
                TicketActivity.removeSharedTicketCopy(shared.preview);
            }
        }
        SharedTicketPatternTicketPreview.clearList(context);
    }

    /**
     * Starts the spinner and downloads the FAQ text for the region. This activity is both the
     * preprocess and the result callback, so process, onSuccess and onError below handle the
     * outcome.
     */
    public void showUAFAQ(int regionID) {
        startLoadingAnimation();

        FetchResourceTask task = new FetchResourceTask(regionID, this, this);
        task.execute("uafaq.txt");
    }

    @Override
    public Object process(byte[] input) throws Exception {
        return ByteArrayInput.getString(input);
    }

    /**
     * Shows the FAQ text in a dialog. The blobb moves to its start position while the dialog is
     * open and returns to the list position when the dialog is dismissed.
     */
    @Override
    public void onSuccess(Object o) {
        stopLoadingAnimation();

        AlertDialog.Builder builder = new AlertDialog.Builder(TicketListActivity.this);
        builder.setMessage((String) o);
        builder.setNeutralButton(R.string.tr_0_0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ticketBlobbServiceHelper.animateTicketBlobbToTicketListPosition();
            }
        });

        ticketBlobbServiceHelper.animateTicketBlobbToStartPosition();
        builder.show();
    }

    @Override
    public void onError(Exception e) {
        stopLoadingAnimation();

        AlertDialog.Builder builder = new AlertDialog.Builder(TicketListActivity.this);
        builder.setMessage(e.getMessage());
        builder.setNeutralButton(R.string.tr_0_0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ticketBlobbServiceHelper.animateTicketBlobbToTicketListPosition();
            }
        });

        ticketBlobbServiceHelper.animateTicketBlobbToStartPosition();
        builder.show();
    }
}
