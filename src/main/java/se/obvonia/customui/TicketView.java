/*
 * Draws a pattern ticket as either a time-sliced animation or a matrix barcode, and turns taps on
 * drawn buttons into calls on a TicketFragment listener. setTicket and setLog hand in data from
 * outside; draw picks the mode and, in ticket mode, drawAnimation selects a base time slice and
 * then an overlay from the ticket's validity, its end time and how recently it was verified. Slice
 * and overlay drawing fill the shared buttons list, which onTouch later hit-tests. While attached,
 * the view listens on the EventBus for fresh region data and posts a TicketResetEvent when the
 * ticket's preview asks for a reset.
 */
package se.obvonia.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.TicketResetEvent;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.Barcode.Helpers.AndroidMatrixBarcodeDrawer;
import se.obvonia.android.mobitime.patternticket.Fragments.TicketFragment;
import se.obvonia.android.mobitime.patternticket.Models.PTLogEvent;
import se.obvonia.android.mobitime.patternticket.Models.PatternLayer;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;
import se.obvonia.android.mobitime.patternticket.Models.PatternTimeSlice;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.WordWrap;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.util.Reversed;
import se.obvonia.util.XUtils;

public class TicketView extends View implements OnTouchListener {
    /**
     * isOnline treats a ticket as online for 20,000 (1000 * 20) units of XUtils.getTime after
     * lastVerify, inclusive.
     */
    public static final long VALID_VERIFY_DELAY = 1000 * 20;
    long                                     lastVerify;
    /**
     * Read from TicketView styleable indices 1 and 0 in init and left at 0 without attributes; the
     * width is subtracted from the wrap width of the expired-ticket message.
     */
    private     float parrentWidht, parrentHeight;
    private TicketFragment.ITicketFragmentListener listener;
    /**
     * Hit areas for the currently drawn slice or overlay; they are passed to each draw call and
     * read back by onTouch.
     */
    private List<TicketButton> buttons = new ArrayList<>();
    /**
     * These remember which slice (time and type) and which overlay last fed buttons, so redrawing
     * the same one keeps the list; -1 means none yet.
     */
    long lastSliceTime           = 0;
    int  lastSliceType           = -1;
    int  lastOverlayType         = -1;
    private int              ticketBackground = 0;
    private boolean          overrideColor    = false;
    private Region                           region;
    private XPaint paint;
    private XPaint largePaint;
    private XPaint smallPaint;
    private VIEW_TYPE        type             = VIEW_TYPE.TICKET;
    private PatternTicket    mTicket;
    private PTLogEvent[]     mLog;
    private float            startX;
    private float            startY;

    public TicketView(final Context context) {
        super(context);
        init(null);
    }

    public TicketView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TicketView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * A ticket set here also needs a non-null region before the next draw, because draw reads
     * region.colors without a check.
     */
    public synchronized void setTicket(final PatternTicket ticket, Region region) {
        mTicket = ticket;
        this.region = region;
    }

    /**
     * Runs on the main thread for each NewRegionsFetchedEvent; it only refreshes a region already
     * set, matching by regionId, then redraws.
     */
    public void onEventMainThread(NewRegionsFetchedEvent event) {
        if (region != null) {
            region = ActivityX.findRegion(event.regions, region.regionId);
            invalidate();
        }
    }

    /**
     * Registration is tied to attach and detach so events reach the view only while it is in a
     * window, and each register gets a matching unregister.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Releases the ticket's own resources and drops it, after which draw paints nothing of its
     * own.
     */
    public void cleanUp() {
        if (mTicket != null) {
            mTicket.cleanUp();
        }
        mTicket = null;

    }

    public synchronized void setLog(PTLogEvent[] log) {
        mLog = log;
    }

    public synchronized PatternTicket getTicket() {
        return mTicket;
    }

    public int getXWidth() {
        return getDisplayWidth();
    }

    public int getXHeight() {
        return getDisplayHeight();
    }

    public int getDisplayWidth() {
        return super.getWidth();
    }

    public int getDisplayHeight() {
        return super.getHeight();
    }

    public synchronized void setLastVerify(long lastVerify) {
        this.lastVerify = lastVerify;
    }

    /**
     * Example: lastVerify 100000 gives online for time 120000 and offline for time 120001.
     */
    protected synchronized boolean isOnline(long time) {
        return time <= (lastVerify + VALID_VERIFY_DELAY);
    }

    /**
     * With force true, ticket mode only fills the canvas with this color; barcode mode ignores it.
     */
    public void setTicketBackgroundColor(int color, boolean force) {
        ticketBackground = color;
        overrideColor = force;
    }


    /**
     * Works in two phases: a base time slice clipped to a size×size square at (x, y), then one
     * overlay or message across the view's width; plattform_color needs at least indices 3 and 4.
     */
    private void drawAnimation(Canvas g, XPaint paint, XPaint largePaint, int x, int y, int width, int height, int size, long time, PatternTicket ticket, int[] plattform_color) {
        if (overrideColor) {
            g.drawColor(ticketBackground);
            return;
        }
        // Baseline for every message line: one large-text height below y.
        int   text_y;
        text_y = largePaint.getTextHeight();

        largePaint.setColor(plattform_color[3]);
        PatternTimeSlice slice;
        PatternLayer     layer;
        int              type     = -1;
        String           text;
        boolean          online   = isOnline(time);
        // Snapshot taken before drawing so any change made to clientFlags during it can be
        // detected at the end.
        int clientFlags = ticket.preview.clientFlags;
        try {
            DrawUtils.clipRect(g, x, y, size, size);
            // Announces the reset on the EventBus so listeners can respond; drawing goes on with
            // the same ticket object.
            if (ticket.preview.resetTicketIfNeeded()) {
                EventBus.getDefault().post(new TicketResetEvent(ticket));
            }
            // Not yet valid and never valid in the future uses slice type 2; valid in the future
            // tries types 4, then 3, then 2, keeping the first found.
            if (!ticket.preview.isValid()) {
                if (!ticket.preview.isValidInFuture()) {
                    slice = ticket.findTimeSlice((byte) 2, time);
                    type = 2;
                } else {
                    slice = ticket.findTimeSlice((byte) 4, time);
                    type = 4;
                    if (slice == null) {
                        slice = ticket.findTimeSlice((byte) 3, time);
                        type = 3;
                        if (slice == null) {
                            slice = ticket.findTimeSlice((byte) 2, time);
                            type = 2;
                        }
                    }
                }

                // A new slice time or type empties buttons first, so hit areas from the previous
                // slice can't be tapped.
                if (slice != null) {
                    if ((lastSliceTime != slice.time) || (lastSliceType != type)) {
                        buttons.clear();
                        lastSliceTime = slice.time;
                        lastSliceType = type;
                    }

                    slice.draw(g, paint, time, x, y, size, size, region, buttons);
                } else {
                    // No slice of any tried type: a red square fills the animation area instead.
                    paint.setColor(Color.RED);
                    g.drawRect(x, y, x + size, y + size, paint);
                }
            } else {
                // Before data_endime, a ticket failing temporalIsValid shows slice type 5;
                // otherwise type 1 is tried only when offline, and type 0 is the fallback.
                if (time < ticket.data_endime) {

                    if (!ticket.temporalIsValid(time)) {
                        slice = ticket.findTimeSlice((byte) 5, time);
                        type = 5;
                    } else {
                        slice = null;
                        // Example: when online, slice stays null, so type 0 is always the one
                        // looked up.
                        if (online) {
                            type = -1;
                        } else {
                            slice = ticket.findTimeSlice((byte) 1, time);
                            type = 1;
                        }
                        if (slice == null) {
                            slice = ticket.findTimeSlice((byte) 0, time);
                            type = 0;
                        }
                    }

                    if (slice != null) {
                        if ((lastSliceTime != slice.time) || (lastSliceType != type)) {
                            buttons.clear();
                            lastSliceTime = slice.time;
                            lastSliceType = type;
                        }

                        slice.draw(g, paint, time, x, y, size, size, region, buttons);
                    }
                } else {
                    // At or past data_endime the base is a centred wrapped message, narrowed by
                    // parrentWidht.
                    largePaint.setTextAlign(Paint.Align.CENTER);

                    text = getResources().getString(R.string.tr_16_727);
                    WordWrap.drawWrapString(g, largePaint, text, width / 2, y + text_y, width - parrentWidht);
                }
            }
            g.restore();
            int overlay_type = -1;
            // With bit 2 of preview.flags set, overlay 2 (or a fallback message) wins; otherwise a
            // valid online ticket with a verify log event gets overlay 1, a ticket valid only
            // later gets nothing, and any other ticket gets overlay 0 or a message.
            if ((ticket.preview.flags & 2) == 0) {
                if (ticket.preview.isValid()) {
                    if (online) {
                        PTLogEvent logEvent;
                        if ((logEvent = ticket.lastVerifyLogEvent) != null) {
                            layer = ticket.overlays[1];
                            overlay_type = 1;
                            // This text is shown only when overlays[1] is null; otherwise the
                            // layer is drawn and the text is unused.
                            text = MobiTimeApplication.instance.resolveString(18, logEvent.event) + " " + logEvent.text;
                        } else {
                            layer = null;
                            text = null;
                        }
                    } else {
                        layer = null;
                        text = null;
                    }
                } else {
                    if (ticket.preview.isValidInFuture()) {
                        layer = null;
                        text = null;
                    } else {
                        layer = ticket.overlays[0];
                        overlay_type = 0;
                        if (layer == null) {
                            text = getResources().getString(R.string.tr_16_137);
                        } else {
                            text = null;
                        }
                    }
                }
            } else {
                layer = ticket.overlays[2];
                overlay_type = 2;
                if (layer == null) {
                    text = getResources().getString(R.string.tr_16_346);
                } else {
                    text = null;
                }
            }
            if (layer != null) {
                // Overlay buttons are kept while the same overlay type repeats and reset when it
                // changes.
                if ((lastOverlayType != overlay_type)) {
                    buttons.clear();
                    lastOverlayType = overlay_type;
                }
                layer.draw(g, paint, time, x, y, size, size, region, buttons);
            } else if (text != null) {
                largePaint.setTextAlign(Paint.Align.CENTER);
                WordWrap.drawWrapString(g, largePaint, text, width / 2, y + text_y, width);
            }
        } catch (Exception e) {
            largePaint.setColor(plattform_color[4]);
            largePaint.setTextAlign(Paint.Align.CENTER);
            WordWrap.drawWrapString(g, largePaint, e.toString(), width / 2, y + text_y, width);
        }
        // A changed clientFlags value asks the listener to verify, so a listener must be set by
        // the time that happens.
        if (clientFlags != ticket.preview.clientFlags) {
            listener.onTriggerVerify();
        }

    }




    private void init(AttributeSet attrs) {
        // Separate clones of XPaint.p, so the color and alignment set while drawing are kept apart
        // per paint.
        paint = XPaint.p.clone();
        largePaint = XPaint.p.clone();
        smallPaint = XPaint.p.clone();

        // Example: a base size of 16 gives 20 for large text and 12.8 for small text.
        largePaint.setTextSize(largePaint.getTextSize() * 1.25f);
        smallPaint.setTextSize(smallPaint.getTextSize() * 0.8f);
        setOnTouchListener(this);
        if(attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(
                    attrs, R.styleable.TicketView);
            parrentWidht = a.getDimension(1, 0);
            parrentHeight = a.getDimension(0, 0);
        }

    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true for down, move and up keeps the rest of the gesture coming to this view;
        // any other action returns false.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            {
                startX = event.getX();
                startY = event.getY();

                // Only the first button in Reversed.reversed order that holds the point gets
                // focus; the break leaves overlapping ones untouched.
                for (TicketButton b : Reversed.reversed(buttons)) {
                    if (b.contains(event.getX(), event.getY())) {
                        b.setTouchedAt(event.getX(), event.getY());
                        break;
                    }
                }
                return true;
            }
        case MotionEvent.ACTION_MOVE:
            {
                boolean focusGiven = false;

                // While moving, at most one containing button keeps focus, and every other button
                // is reset to (0, 0).
                for (TicketButton b : Reversed.reversed(buttons)) {
                    if (b.contains(event.getX(), event.getY())) {
                        if (!focusGiven) {
                            b.setTouchedAt(event.getX(), event.getY());
                            focusGiven = true;
                        } else {
                            b.setTouchedAt(0, 0);
                        }
                    } else {
                        b.setTouchedAt(0, 0);
                    }
                }
            }
            return true;
        case MotionEvent.ACTION_UP:
            {
                final float upX = event.getX();
                final float upY = event.getY();

                // Each button's click and touch state is cleared 300 ms later, so the pressed look
                // stays visible briefly after release.
                for (final TicketButton b : Reversed.reversed(buttons)) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            b.setIsClicked(false);
                            b.setTouchedAt(0, 0);
                        }
                    }, 300);
                }
                // Only a near-stationary gesture counts; the first containing button is marked
                // clicked and its action dispatched.
                if (isAClick(startX, upX, startY, upY)) {
                    LogUtils.d(event.toString());

                    for (TicketButton b : Reversed.reversed(buttons)) {
                        if (b.contains(event.getX(), event.getY())) {
                            b.setIsClicked(true);
                            handleTicketButtonClick(b);
                            break;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A tap drifts at most 50 on each axis. Example: down at (100,100) and up at (140,160) gives a
     * dy of 60, so it is not a click.
     */
    private boolean isAClick(float startX, float endX, float startY, float endY) {
        float differenceX = StrictMath.abs(startX - endX);
        float differenceY = StrictMath.abs(startY - endY);
        if (differenceX > 50 || differenceY > 50) {
            return false;
        }
        return true;
    }

    private void handleTicketButtonClick(TicketButton button) {
        if(listener == null) {
            return;
        }
        // Action codes 1 to 5 map to refund, activate (with the current ticket and 1), details,
        // receipt and buy; any other code does nothing.
        switch (button.getAction()) {
        case 1:
            listener.onRefundTicket();
            break;
        case 2:
            listener.onTicketActivated(getTicket(), 1);
            break;
        case 3:
            listener.onShowTicketDetails();
            break;
        case 4:
            listener.onRequestReceipt();
            break;
        case 5:
            listener.onGoBuyTicket();
            break;
        }
    }

    public void setListener(TicketFragment.ITicketFragmentListener l) {
        listener = l;
    }

    public enum VIEW_TYPE {TICKET, BARCODE};

    public void setViewType(VIEW_TYPE type) {
        this.type = type;
    }

    /**
     * Flips between the two modes without invalidating, so the change shows on the next draw.
     */
    public void toggleType() {
        switch (type) {
        case TICKET:
            type = VIEW_TYPE.BARCODE;
            break;
        default:
            type = VIEW_TYPE.TICKET;
        }
    }

    public float getParrentPaddingWidth() {
        return parrentWidht;
    }

    public float getParrentPaddingHeight() {
        return parrentHeight;
    }
    

    @Override
    public void draw(Canvas canvas) {
        // Working from a local copy means a concurrent setTicket can't swap the ticket partway
        // through one frame.
        PatternTicket ticket = mTicket;
        if (ticket != null) {
            int        width              = getWidth();
            int        height             = getHeight();
            // The animation square uses the shorter side, so it fits in both portrait and
            // landscape.
            int        size               = Math.min(width, height);
            int        x = getPaddingLeft();
            int        y= getPaddingTop();
            long time = XUtils.getTime();
            int[]      plattform_color;

            // Index 0 fills the background from the top-left padding to the view's full width and
            // height.
            plattform_color = region.colors;
            paint.setColor(plattform_color[0]);
            canvas.drawRect(x, y, width, height, paint);
            switch (type) {
                case BARCODE:
                {
                    int  barcode_size;

                    // The barcode is drawn at the canvas origin as a square with the smaller of
                    // the two DPI values as its side.
                    barcode_size = (int)Math.min(DrawUtils.getXDpi(), DrawUtils.getYDpi());
                    if (ticket.matrixBarcode != null) {
                        AndroidMatrixBarcodeDrawer.draw(ticket.matrixBarcode, canvas, 0, 0, barcode_size, barcode_size);
                    }
                }
                break;
                default:
                    drawAnimation(canvas, paint, largePaint, x, y, width, height, size, time, ticket, plattform_color);
                break;
            }
        }
        // The View's own drawing runs after the ticket content.
        super.draw(canvas);
    }
}
