/*
 * Shows one pattern ticket: it fills text fields from the ticket and its preview, sizes and feeds
 * the custom ticket view, and offers a count picker and an activate button while the ticket is not
 * yet active. Data enters through setPatternTicket or setTicketVerify, and both end in
 * updateTicketView. That method posts its work to the handler, checks isAdded before touching
 * views, and then starts or updates the barcode thread. While resumed, a timer task redraws the
 * ticket view every 40 ms and refreshes the status text and activate-button state on the handler;
 * onPause cancels it. User actions go to the host context when it implements
 * ITicketFragmentListener.
 */
package se.obvonia.android.mobitime.patternticket.Fragments;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.mobitime.patternticket.Barcode.Tasks.PatternTicketBarcodeThread;
import se.obvonia.android.mobitime.patternticket.Models.PTLogEvent;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Models.TicketVerify;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.customui.TicketView;
import se.obvonia.customui.XViews.XAutoClickImageButton;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class TicketFragment extends XFragment {
    public static final String TAG = "TicketFragment.tag";
    /**
     * Used by timer.schedule as both the initial delay and the period, in milliseconds, so the
     * ticket view is invalidated about 25 times a second.
     */
    private static final int REPAINT_DELAY = 40;

    @BindView(R.id.textView1) protected TextView tvPriceDesc;
    @BindView(R.id.textView2) protected TextView tvStart;
    @BindView(R.id.textView3) protected TextView tvEnd;
    @BindView(R.id.textView4) protected TextView tvVia;
    @BindView(R.id.textView5) protected TextView tvValidTo;
    @BindView(R.id.textView6) protected TextView statusTextView;
    @BindView(R.id.textView7) protected TextView tvID;
    @BindView(R.id.textView8) protected TextView tvRegionName;
    @BindView(R.id.textView9) protected TextView historyLogTextView;
    @BindView(R.id.cardView) protected View cardView;
    @BindView(R.id.scrollView) protected ScrollView scrollView;
    @BindView(R.id.ticketView1) protected TicketView ticketView;
    @BindView(R.id.tvCountText) protected TextView tvCountText;
    @BindView(R.id.btnIncrease) protected XAutoClickImageButton btnIncrease;
    @BindView(R.id.btnDecrease) protected XAutoClickImageButton btnDecrease;
    @BindView(R.id.btnActivate) protected View btnActivate;
    @BindView(R.id.tvActivateHelpText) protected TextView tvActivateHelpText;
    @BindView(R.id.tvDetailsInfo) protected TextView tvDetailsInfo;

    private Timer timer;
    private TimerTask repaintTask;
    private ITicketFragmentListener listener;
    private PatternTicket ticket;
    /**
     * Bound to the looper of the thread that constructs the fragment; every view update below is
     * posted through it, so it relies on that being the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Most recent verify reply; it decides the online status text and is the source of the history
     * log.
     */
    private TicketVerify lastVerify;
    private PatternTicketBarcodeThread barcodeThread;
    /**
     * Number of tickets to activate at once; seeded from TicketActivity, raised to 1 in
     * onCreateView when zero, and passed to the listener on activation.
     */
    private int ticketCount;

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        try {
            // The cast comes first, so when the context is not a listener the ClassCastException
            // leaves listener null and also skips copying the count from TicketActivity.
            listener = (ITicketFragmentListener) context;
            if (getActivity() != null && getActivity() instanceof TicketActivity) {
                ticketCount = ((TicketActivity)getActivity()).ticketCount;
            }
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ticket_fragment_layout, container, false);
        ButterKnife.bind(this, v);
        // A fresh Timer per view creation; startTimer schedules on it, so this must run before
        // onResume, as the normal lifecycle order gives.
        timer = new Timer();
        setHasOptionsMenu(true);
        ticketView.setListener(listener);
        // Zero means no count was handed over; 1 is also the lowest value the decrease button
        // allows.
        if (ticketCount == 0) {
           ticketCount = 1;
        }

        // Forwards every scroll-view touch to the ticket view in its own coordinates and returns
        // false so scrolling still works. Example: scroll view at screen y 200, ticket view at y
        // 350, giving an offset of -150; a touch at y 400 in the scroll view becomes y 250 in the
        // ticket view.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                MotionEvent copy = MotionEvent.obtain(motionEvent);
                int[] location = new int[] {0, 0};
                int[] location1 = new int[] {0, 0};
                scrollView.getLocationOnScreen(location);
                ticketView.getLocationOnScreen(location1);
                int x = location[0] - location1[0];
                int y = location[1] - location1[1];
                copy.offsetLocation(x, y);
                ticketView.dispatchTouchEvent(copy);
                return false;
            }
        });

        // When a ticket was set before the view existed, the listener is asked to run the first
        // verify now that the views are bound.
        if (ticket != null) {
            this.listener.onVerifyFirstStart();
        }
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The help item opens ticket details and counts as handled even when no listener is
        // attached; other items fall through to the superclass.
        if (itemId == R.id.menu_help) {
            if (this.listener != null) {
                this.listener.onShowTicketDetails();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The help item exists only once the ticket view holds a ticket; updateTicketView calls
        // requestInvalidateOptionMenu after setTicket so the menu is rebuilt then.
        if (isAdded() && ticketView != null && ticketView.getTicket() != null) {
            inflater.inflate(R.menu.information, menu);
            MenuItem helpItem = menu.findItem(R.id.menu_help);
            helpItem.setTitle(R.string.tr_16_355);
            ActivityX.brandMenuItem(helpItem, getColor(23, XFragment.IXFragmentCallbacks.EColoring.NORMAL));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
    }

    /**
     * May be called from any thread; a null reply is ignored. The reply is applied on the handler,
     * and a newTicket inside it replaces the shown ticket, otherwise the current ticket is kept.
     */
    public void setTicketVerify(final TicketVerify verify) {
        if (verify != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        lastVerify = verify;
                        if (verify.newTicket != null) {
                            ticket = verify.newTicket;
                        }

                        // The timer diff is set here to try to minimize jumping times when the verify reply is done.
                        // So the local time is set after the verify has been posted back on main thread.
                        ticketView.setLastVerify(verify.serverTime);
                        updateTicketView();
                    }
                }
            });
        }
    }

    /**
     * Stores the ticket on the calling thread at once; the views follow later, when the posted
     * update runs.
     */
    public void setPatternTicket(PatternTicket ticket) {
        this.ticket = ticket;
        updateTicketView();
    }

    private void updateTicketView() {
        // Nothing is posted without a ticket. The runnable reads the ticket field when it runs,
        // not when it is posted, so a newer ticket set in between is the one shown.
        if (ticket != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        long now = XUtils.getTime();
                        // The active layout is used when a time slice with first argument 4 covers
                        // the current time, when the preview reports activation, or when the
                        // ticket is not valid in the future; otherwise the inactivated layout with
                        // help text is shown.
                        if (ticket.findTimeSlice((byte) 4, now) != null || ticket.preview.isActivated() || !ticket.preview.isValidInFuture()) {
                            ticketView.setTicketBackgroundColor(0, false);
                            ticketView.setVisibility(View.VISIBLE);
                            tvActivateHelpText.setVisibility(View.GONE);
                            btnActivate.setVisibility(View.GONE);
                            tvCountText.setVisibility(View.GONE);
                            btnIncrease.setVisibility(View.GONE);
                            btnDecrease.setVisibility(View.GONE);
                            tvDetailsInfo.setVisibility(View.GONE);
                        } else {
                            ticketView.setTicketBackgroundColor(ContextCompat.getColor(CompatHelper.getContext(TicketFragment.this), R.color.ticketInactivatedBackground), true);
                            tvActivateHelpText.setVisibility(View.VISIBLE);
                            tvDetailsInfo.setVisibility(View.VISIBLE);
                            // Count and activate controls appear only when activate_before is
                            // positive; otherwise the inactivated layout shows just the help and
                            // details text.
                            if (ticket.activate_before > 0) {
                                // Optional multi ticket

                                final int maxLimit = Math.min(ticket.preview.getNumberOfTicketsRemaining(), ticket.preview.getMaxActivationLimit());
                                if (maxLimit > 1) {
                                    tvCountText.setVisibility(View.VISIBLE);
                                    btnIncrease.setVisibility(View.VISIBLE);
                                    btnDecrease.setVisibility(View.VISIBLE);

                                    int nbrTicketsLeft = ticket.preview.getNumberOfTicketsRemaining();
                                    // A count left over from earlier that is above the remaining
                                    // tickets falls back to 1, e.g. a count of 4 with 2 remaining
                                    // becomes 1.
                                    if (ticketCount > nbrTicketsLeft) {
                                        ticketCount = 1;
                                    }
                                    btnIncrease.setEnabled(ticketCount < maxLimit);
                                    btnDecrease.setEnabled(ticketCount > 1);
                                    tvCountText.setText(String.format("%s %s", ticketCount, ticket.preview.price.typename));

                                    // Click listeners are replaced on every update and capture
                                    // this update's maxLimit; each click reports the count to the
                                    // listener even when the count did not change.
                                    btnIncrease.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Increase is bounded by the remaining tickets here,
                                            // while disabling the button at maxLimit stops further
                                            // clicks once the limit is reached.
                                            if (ticket.preview.getNumberOfTicketsRemaining() > ticketCount) {
                                                ticketCount++;
                                            }
                                            listener.updateTicketCount(ticketCount);
                                            btnIncrease.setEnabled(ticketCount < maxLimit);
                                            btnDecrease.setEnabled(ticketCount > 1);
                                            tvCountText.setText(String.format("%s %s", ticketCount, ticket.preview.price.typename));
                                        }
                                    });

                                    btnDecrease.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ticket.preview.getNumberOfTicketsRemaining();
                                            if (ticketCount > 1) {
                                                ticketCount--;
                                            }
                                            listener.updateTicketCount(ticketCount);
                                            btnIncrease.setEnabled(ticketCount < maxLimit);
                                            btnDecrease.setEnabled(ticketCount > 1);
                                            tvCountText.setText(String.format("%s %s", ticketCount, ticket.preview.price.typename));
                                        }
                                    });
                                }

                                // The activate button shows whenever activate_before is positive,
                                // even when the count controls stay hidden.
                                btnActivate.setVisibility(View.VISIBLE);
                                btnActivate.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activateTicket();
                                    }
                                });
                                onTicketActivatable();
                                // Sets the help text and button state from canBeActivated; the
                                // timer task switches them later if activatability changes while
                                // the screen is open.
                                if (!ticket.canBeActivated()) {
                                    onTicketNoLongerActivatable();
                                } else {
                                    onTicketActivatable();
                                }
                            }
                        }

                        // Price line: type name and price separated by two spaces.
                        tvPriceDesc.setText(ticket.preview.price.typename + "  " + ticket.preview.price.price);
                        // Expects at least one zone line: the first is the start, the last is the
                        // end when there are two or more, and any middle lines are listed after
                        // the via label. Example: A, B, C, D gives start A, end D and via B, C.
                        String[] zones = ticket.zoneLines;
                        tvStart.setText(zones[0]);
                        if (zones.length > 1) {
                            tvEnd.setVisibility(View.VISIBLE);
                            tvEnd.setText(zones[zones.length - 1]);
                        } else {
                            tvEnd.setVisibility(View.GONE);
                        }
                        if (zones.length > 2) {
                            tvVia.setVisibility(View.VISIBLE);
                            StringBuilder text = new StringBuilder();
                            text.append(getString(R.string.tr_16_348)).append(' ');
                            for (int n = 1; n < zones.length - 1; n ++) {
                                if (n > 1) {
                                    text.append(", ");
                                }
                                text.append(zones[n]);
                            }
                            tvVia.setText(text.toString());
                        } else {
                            tvVia.setVisibility(View.GONE);
                        }
                        // Activated tickets show the validity text in the region's time zone
                        // inside the valid-to string; inactivated ones show the text for before
                        // activation.
                        String text = (ticket.preview.isActivated()) ? getValidToText() : ticket.preview.getBeforeActivationValidTextWithValidPrefix(tvValidTo.getContext());
                        tvValidTo.setText(text);
                        setStatus();
                        tvID.setText(ticket.getIDText());
                        Region region = getRegion();

                        // A region name stored on the ticket wins; the current region's name is
                        // only a fallback.
                        String regionName = ticket.regionName;
                        if (regionName == null && region != null) {
                            regionName = region.name;
                        }
                        tvRegionName.setText(regionName);
                        // The square size is set on the ticket view before it receives the ticket
                        // and region.
                        calculateScreenSize(ticket);
                        ticketView.setTicket(ticket, region);
                        cardView.setVisibility(View.VISIBLE);

                        setLog();
                        requestInvalidateOptionMenu();
                    }
                    // Called after the isAdded check, so it runs on every posted update.
                    startOrUpdateBarcodeThread(ticket);
                }
            });
        }
    }

    /**
     * An existing thread only receives the new ticket. A new thread is created only when the
     * ticket carries both matrix barcode contents and config, and the barcode is built before the
     * thread starts. After stopBarcodeThread clears the field, the next update creates a fresh
     * one.
     */
    protected void startOrUpdateBarcodeThread(PatternTicket ticket) {
        if (barcodeThread != null) {
            if(ticket != null) {
                barcodeThread.setTicket(ticket);
            }
        } else {
            if(ticket != null && ticket.matrixBarcodeContents != null && ticket.matrixBarcodeConfig != null) {
                barcodeThread = new PatternTicketBarcodeThread(ticketView.getContext(), ticket, ticketView);
                barcodeThread.buildBarcode();
                barcodeThread.start();
            }
        }
    }

    protected void stopBarcodeThread() {
        if(barcodeThread != null) {
            barcodeThread.stop();
            barcodeThread = null;
        }
    }

    /**
     * Builds the help text in order: the activate-before deadline in the region's time zone, then
     * the periods left when more than one is valid, then the must-be-activated-before text when
     * realLastActivation is positive. Finally it enables the button.
     */
    private void onTicketActivatable()
    {
        if (isAdded()) {
            StringBuilder activateText = new StringBuilder();
            activateText.append(String.format(this.getString(R.string.tr_16_739), StringUtils.dateToText(ticket.activate_before, 1422, RegionTimeZone.getTimeZoneForRegion(getRegion()))));
            if (ticket.preview.validCount > 1) {
                activateText.append(' ');
                activateText.append(ticket.preview.getValidPeriodsLeftText(tvActivateHelpText.getContext()));
            }
            // The in-vehicle validity period counts only while no valid period has been used;
            // after any use it is passed as 0.
            long validPeriodWhenInVehicle = ticket.expireDuration;
            if (ticket.preview.getValidUsedCount() > 0) {
                validPeriodWhenInVehicle = 0;
            }

            if (ticket.realLastActivation > 0) {
                activateText.append(' ');
                activateText.append(PaymentActivity.getTicketMustBeActivatedBeforeText(tvActivateHelpText.getContext(), ticket.realLastActivation, validPeriodWhenInVehicle, ticket.isActivatedInVehicle(), RegionTimeZone.getTimeZoneForRegion(getRegion())));
            }
            tvActivateHelpText.setText(activateText.toString());
            btnActivate.setEnabled(true);
        }
    }

    /**
     * Wraps the preview's validity text, in the region's time zone, in a translated format string.
     */
    private String getValidToText() {
        return String.format(getString(R.string.tr_16_748), ticket.preview.getValidTextRegionTimeZone(getRegion()));
    }

    /**
     * Replaces the help text with a fixed message and disables the activate button.
     */
    private void onTicketNoLongerActivatable()
    {
        if (isAdded()) {
            tvActivateHelpText.setText(this.getString(R.string.tr_16_725));
            btnActivate.setEnabled(false);
        }
    }

    /*
     * Activation is sometimes be activated multiple times. So ignore onClick if the user has clicked on the button
     * during the last 10 minutes
     */
    private void activateTicket()
    {
        // Synchronized on the fragment so two near-simultaneous clicks cannot both pass. The
        // window is 10*60*1000 = 600000 ms: a click 599999 ms after the last one is dropped. The
        // timestamp starts at 0, so the first click passes.
        synchronized (this) {
            final long now = System.currentTimeMillis();
            if ((now - activateTimestamp) < 10*60*1000)  {
                return;
            }
            // The timestamp is stored before the listener call, so a click without a listener
            // still starts the window.
            activateTimestamp = now;
        }

        if (this.listener != null) {
            listener.onTicketActivated(ticket, ticketCount);
        }
    }

    /**
     * Time in milliseconds of the last activation that was let through; written only inside the
     * synchronized block.
     */
    private long activateTimestamp;

    private boolean isOnline() {
        // Online requires a verify reply that still reports itself online at the current time.
        return (lastVerify != null) && (lastVerify.isOnline(XUtils.getTime()));
    }

    /**
     * Set status of the ticket: the remaining number of tickets when online, otherwise an offline text.
     */
    private void setStatus() {
        if (isAdded()) {
            // Called on every timer tick, so the text is set only when it changes. When online, a
            // ticket count of -1 gives an empty status.
            String text = statusTextView.getText().toString();
            String newStatus = "";
            if (isOnline()) {
                if (lastVerify.numberOfTickets != -1) {
                    newStatus = String.valueOf(lastVerify.numberOfTickets);
                }
            } else {
                newStatus = getString(R.string.tr_16_347);
            }
            if (!text.equals(newStatus)) {
                statusTextView.setText(newStatus);
            }
        }
    }

    /**
     * Set log of ongoing verifying.
     */
    private void setLog() {
        // The log is rebuilt only when a verify reply with events exists; otherwise the previous
        // log text stays.
        if (isAdded()) {
            LogUtils.d("Trying to set log");
            if (lastVerify != null) {
                LogUtils.d("Setting log");
                PTLogEvent events[] = lastVerify.events;
                if (events != null) {
                    // Event times use the time zone resolved from the region ID and the region's
                    // own time zone.
                    TimeZone tz = XUtils.getTimeZone(this.getRegionID(), RegionTimeZone.getTimeZoneForRegion(getRegion()));
                    StringBuilder log = new StringBuilder();
                    for (int n = 0; n < events.length; n++) {
                        PTLogEvent event = events[n];
                        String s = MobiTimeApplication.instance.resolveString(18, event.event);
                        // Each entry is a blank line, then the time and the resolved event name,
                        // then the event's own text, each followed by a newline.
                        String t = "\n" + StringUtils.dateToText(event.time, 1422, tz) + " " + s + "\n" + event.text + "\n";
                        log.append(t);
                    }
                    historyLogTextView.setText(log.toString());
                }
            }
        }
    }

    private void startTimer() {
        // Any earlier task is cancelled so only one repaint task runs on the timer.
        if (repaintTask != null) {
            repaintTask.cancel();
        }
        repaintTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the timer thread: postInvalidate is allowed off the main thread,
                // while the status and button work is posted to the handler.
                if (isAdded()) {
                    ticketView.postInvalidate();
                    final PatternTicket ticket = ticketView.getTicket();
                    if (ticket != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    setStatus();
                                    // Update button status
                                    if (!ticket.canBeActivated()) {
                                        // The button state guards both branches, so the help text
                                        // is rebuilt only when activatability flips, not on every
                                        // 40 ms tick.
                                        if (btnActivate.isEnabled()) {
                                            onTicketNoLongerActivatable();
                                        }
                                    } else {
                                        if (!btnActivate.isEnabled()) {
                                            onTicketActivatable();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        };
        timer.schedule(repaintTask, REPAINT_DELAY, REPAINT_DELAY);
    }

    /**
     * Also stops the barcode thread; onResume restarts only the timer, and the barcode thread
     * comes back with the next updateTicketView.
     */
    private void stopTimer() {
        if (repaintTask != null) {
            repaintTask.cancel();
            repaintTask = null;
        }
        stopBarcodeThread();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Listener is cleared on detach; the menu, activate and first-verify paths check it for
        // null, but the count buttons call it directly.
        listener = null;
    }

    /**
     * Takes the shorter display side after the parent padding. When south lines must stay visible,
     * it reserves lines*cy + cy/2 below the view but never shrinks below half the shorter side.
     * Example: 1000 by 1600, cy 40, 3 lines gives 140 needed; top 500 leaves 960, which is kept;
     * top 1200 leaves 260, so 500 is used.
     */
    private void calculateScreenSize(PatternTicket pt) {
        int[] sz = getDisplaySize();
        int h = (int) (sz[1] - ticketView.getParrentPaddingHeight());
        int w = (int) (sz[0] - ticketView.getParrentPaddingWidth());
        int size = Math.min(w, h);
        int southLines = pt.southKeepLines;
        if (southLines > 0) {
            int cy = XPaint.p.getTextHeight();
            int lines = southLines;
            int needed = (lines * cy + cy/2);
            int screenAvail = h - ticketView.getTop();
            int wantedSize = Math.min(size, screenAvail-needed);
            size = size/2;
            if (wantedSize >= size) {
                size = wantedSize;
            }
        }
        RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(size, size);
        ticketView.setLayoutParams(para);
    }

    /**
     * Returns width and height in pixels of the default display, read through the application's
     * window manager.
     */
    public static int[] getDisplaySize() {
        WindowManager wm = (WindowManager) MobiTimeApplication.instance.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int[] sizes = new int[2];
        Point point = new Point();
        display.getSize(point);
        sizes[0] = point.x;
        sizes[1] = point.y;
        return sizes;
    }

    /**
     * Of these callbacks, this fragment calls onVerifyFirstStart, onShowTicketDetails,
     * onTicketActivated and updateTicketCount; the same object is also handed to the ticket view.
     */
    public interface ITicketFragmentListener {
        boolean ticketNeedsUpdate(PatternTicketPreview ticketPreview);

        void onTriggerVerify();

        void onTicketActivated(PatternTicket ticket, int ticketCount);

        void onGoBuyTicket();

        void onShowTicketDetails();

        void onRefundTicket();

        void onRequestReceipt();

        void onVerifyFirstStart();

        void updateTicketCount(int ticketCount);
    }


}
