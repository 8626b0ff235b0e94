/*
 * Draws one row of a timetable direction's day type as a vertical list of stops, each with its
 * time, note text and a ring on a connecting line, under a header with a line label, an arrow and
 * the direction heading. setData stores the selection and starts a 33 ms repaint timer. The first
 * onDraw after that only runs InitAllFirstDraw, which derives note masks, note strings, colors and
 * scroll limits; later draws call drawTT. A Scroller holds the vertical offset, driven by a
 * gesture detector for drags and flings. The touch listener turns taps into stop clicks and long
 * horizontal swipes into flips to the neighbouring row through CTTClick, and the timer fades the
 * scroll bar once scrolling stops.
 */
package se.obvonia.customui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import java.util.Timer;
import java.util.TimerTask;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.TTUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.timetable.Models.DayType;
import se.obvonia.android.mobitime.timetable.Models.Direction;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.android.mobitime.timetable.Models.Row;
import se.obvonia.android.mobitime.timetable.Models.Stop;
import se.obvonia.android.mobitime.timetable.Models.Time;
import se.obvonia.android.mobitime.timetable.Models.Timetable;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.util.WeekdayCharacters;
import se.obvonia.util.XUtils;

/**
 * Detaljerad visning av ett tidschema för en hel riktning.
 */
public class ContinentalTTView extends View implements View.OnTouchListener{
    private String directionHead;
    /**
     * Display density scale. It stays 1 until setData reads the display metrics, and it multiplies
     * the header font sizes, the arrow box and the swipe threshold.
     */
    private float DENSITY = 1.0f;
    private int direction;
    private Timetable tt;
    protected DayType day;
    /**
     * Note text for each entry of the drawn row's times array. It is indexed by the position
     * findTimeIndex returns, not by stop, and is null where that time has no notes.
     * myNotesWheelchair uses the same index.
     */
    private String[] myNotes;
    private boolean[] myNotesWheelchair;
    protected Row[] rows;
    /**
     * Widest note column in pixels: text width plus 1, plus the bitmap width when a wheelchair
     * mark was found. Rings and stop names are shifted right by this amount so they line up.
     */
    private int largestNote;
    /**
     * Stop index under the last touch-down, or -1. Despite the name it indexes stops, and
     * scrolling, flinging and touch-up clear it.
     */
    private int selectedRowIndex;
    private boolean hasdays;
    /**
     * Index into rows of the single row this view draws. setData sets it, and flips report
     * rowIndex - 1 or rowIndex + 1 from it.
     */
    private int rowIndex = 0;
    private Bitmap wheelChair;
    private XPaint mainPaint;
    private XPaint boldPaint;
    private XPaint italicPaint;
    private XPaint scaledBoldPaint;
    private XPaint scaledMainPaint;
    /**
     * Color table for the current day type: slot 0 background, 1 foreground, 3 selection base, 5
     * separator lines, 7 notes, 10 the alternate time color.
     */
    private int[] colors;
    private XPaint measureBoldPaint;
    /**
     * False from setData until InitAllFirstDraw finishes; onDraw uses it to choose between layout
     * and drawing.
     */
    boolean isInitiated;
    /**
     * Arrow outline, built on the first drawTT and redrawn unchanged on later frames, so it keeps
     * the coordinates of that first frame.
     */
    private Path path;
    private CTTClick onClick;

    public void setTTOnClick(CTTClick onClick) {
        this.onClick = onClick;
    }

    public ContinentalTTView(Context context) {
        this(context, null, 0);
        inits(context);
    }

    public ContinentalTTView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        inits(context);
    }

    /**
     * Every constructor reaches this one, so the paints, gesture detector and scroller exist
     * before any draw or touch.
     */
    public ContinentalTTView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        inits(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int imageSize = DrawUtils.getImageSize(100);

        int minw = getPaddingLeft() + imageSize + getPaddingRight();
        int w = resolveSize(minw, widthMeasureSpec);

        int minh = imageSize + getPaddingBottom() + getPaddingTop();
        int h = resolveSize(minh, heightMeasureSpec);

        w = Math.max(getSuggestedMinimumWidth(), w);
        h = Math.max(getSuggestedMinimumHeight(), h);
        setMeasuredDimension(w, h);
    }

    private Timer timer;

    private TimerTask timertask;

    /**
     * Cancels the task and the timer and drops both references, so startTimer can tell that
     * nothing is running.
     */
    private void stopTimer() {
        if (timertask != null) {
            timertask.cancel();
            timertask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * Maps the current scroll offset to a zero-based stop index, because each stop takes two cell
     * heights. Example: cell height 20 and scroll 130 give 130 / 40 = 3. Before layout the cell
     * height is 0 and the result is 0. The byte cast wraps indexes above 127.
     */
    public byte getSelectedStoparea() {
        byte selectedStopareaZeroBased = 0;
        int cellh = ((int) getCellHeight()) * 2;

        int currY = mScroller.getCurrY();

        if (cellh == 0) {
            return selectedStopareaZeroBased;
        }

        selectedStopareaZeroBased = (byte) (currY / cellh);

        return selectedStopareaZeroBased;
    }

    private static final int REPAINT_DELAY = 33;

    /**
     * A cancelled java.util.Timer cannot schedule again, so stopTimer discards the old one and
     * each start creates a new Timer. The task runs every 33 ms on the timer's thread, which is
     * why it repaints through postInvalidate.
     */
    private void startTimer() {
        stopTimer();

        if (timer == null) {
            timer = new Timer();
        }
        
        timertask = new TimerTask() {
            @Override
            public void run() {
                showHideScrollBarDelayed();
                ContinentalTTView.this.postInvalidate();
            }
        };

        timer.schedule(timertask, REPAINT_DELAY, REPAINT_DELAY);
    }

    /**
     * Runs on each timer tick. delay_timer grows by 33 until it reaches MIN_DELAY, which first
     * happens on the fourth tick at 132. From then on the alpha drops 14 per tick; starting at 160
     * it reaches -8 on the twelfth fading tick, and the bar is hidden. computeScroll resets all
     * three values while the scroller moves.
     */
    protected void showHideScrollBarDelayed() {
        delay_timer += REPAINT_DELAY;
        if (delay_timer < MIN_DELAY) {
            return;
        }
        
        scrollAlpha -= 14;
        if (scrollAlpha <= 0) {
            showScrollBar = false;
        }
    }

    /**
     * Stop index used three ways: as the initial scroll target, as a highlighted stop, and as the
     * first stop checked when choosing the upcoming row. A click replaces it with the tapped stop.
     */
    private int prefscroll;

    /**
     * Only stores the selection and clears isInitiated; the layout waits for the next onDraw,
     * which the started timer's repaints bring about. The direction and day type indexes must
     * exist in tt, and selectedRowIndex must index that day type's rows, because later draws read
     * rows[rowIndex].
     */
    public void setData(Timetable tt, int vcDirNumberZeroBased, int vcDayNumberZeroBased, int selectedRowIndex, int prefscroll) {
        this.prefscroll = prefscroll;

        this.selectedRowIndex = -1;

        this.rowIndex = selectedRowIndex;

        DENSITY = CompatHelper.getDisplayMetrics().density;

        isInitiated = false;

        direction = vcDirNumberZeroBased;

        this.tt = tt;

        day = tt.directions[vcDirNumberZeroBased].daytypes[vcDayNumberZeroBased];

        directionHead = tt.directions[vcDirNumberZeroBased].head;

        rows = day.rows;

        startTimer();
    }

    /**
     * Sets up the paints, gesture detector, scroller and side paddings. It installs this view as
     * its own touch listener, so onTouch sees each event before onTouchEvent, and a true return
     * from onTouch keeps the event from onTouchEvent.
     */
    public void inits(Context context) {
        mainPaint = new XPaint(XPaint.p);
        boldPaint = new XPaint(XPaint.pb);
        italicPaint = new XPaint(XPaint.pi);

        mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
        mScroller = new Scroller(context);

        scaledBoldPaint = new XPaint(boldPaint);
        measureBoldPaint = new XPaint(boldPaint);
        scaledMainPaint = new XPaint(mainPaint);
        // Field initializers have already set both paddings to 0; these lines replace them with
        // default_padding, truncated to whole pixels on the left.
        paddingR = getResources().getDimension(R.dimen.default_padding);
        paddingL = (int) getResources().getDimension(R.dimen.default_padding);

        setOnTouchListener(this);
    }
    
    /**
     * The header's line label and arrow area use 2.7 times the base text size, and the direction
     * heading uses 1.1 times; drawTT multiplies both by DENSITY.
     */
    private final float LINE_SIZE_MULTI = 2.7f;
    private final float TXT_SIZE_MULTI = (float)1.1;

    /**
     * A cell is one padded view width wide and one text height tall; each stop takes two cells
     * vertically.
     */
    private float cellw, cellh;

    /**
     * Table size in cells: tablew is the row count, tableh twice the stop count. The scroll bar's
     * total length comes from tableh.
     */
    private float tablew, tableh;

    private float tablex, tabley;

    /**
     * Scroll limits in pixels, clamped to at least 0. Flings are bounded by them, and a drag is
     * accepted only while the target stays strictly inside (0, maxH).
     */
    private float maxW, maxH;

    private int screenw, screenh;

    private GestureDetectorCompat mGestureDetector;

    private Scroller mScroller;

    private final SCROLL_DIR current = SCROLL_DIR.VERTICAL;

    /**
     * Bit masks for the low-floor and request-stop note types: one for the direction's notes and
     * one per stop for that stop's notes. Request-stop bits are kept out of the note text and
     * shown as an unfilled ring; low-floor bits underline the time.
     */
    protected int lowFloorNoteMask;
    protected int[] lowFloorStopNoteMask;
    protected int requestStopNoteMask;
    protected int[] requestStopStopNoteMask;

    /**
     * Runs once after each setData, on the first draw, and fills every layout value drawTT reads:
     * masks, note strings, largestNote, cell and screen sizes, colors and scroll limits, ending
     * with the initial scroll. Several loops here stop when an ArrayIndexOutOfBoundsException
     * marks the end of an array.
     */
    private void InitAllFirstDraw() {
        int width = getWidth();
        int height = getHeight();
        width -= paddingR;

        Direction dir = tt.directions[direction];
        Stop[] stops = dir.stops;

        // note type 32 marks low floor, 33 marks request stop
        lowFloorNoteMask = Timetable.getNoteMaskForNoteType(dir.notes,
                (byte) 32);
        lowFloorStopNoteMask = new int[stops.length];

        requestStopNoteMask = Timetable.getNoteMaskForNoteType(dir.notes,
                (byte) 33);
        requestStopStopNoteMask = new int[stops.length];

        int rowLength = 0;
        try {
            // Adds two table cells per stop and ends when the stops run out. Example: 12 stops
            // give rowLength 24.
            for (int stopIndex = 0;; stopIndex++) {
                Stop stop = stops[stopIndex];
                lowFloorStopNoteMask[stopIndex] = Timetable.getNoteMaskForNoteType(stop.notes,
                        (byte) 32);
                requestStopStopNoteMask[stopIndex] = Timetable.getNoteMaskForNoteType(
                        stop.notes, (byte) 33);
                rowLength += 2;
            }
        } catch (ArrayIndexOutOfBoundsException e) {

        }

        int nowMinutes = tt.getComparableNowMinutes();
        int nowMinutesPrefRow = 0;
        int usedNoteWidth = 0;
        boolean writeDays = false;

        rows = day.rows;
        try {
            for (int row = 0;; row++) {
                Row rn = rows[row];
                // A single row that carries its own day mask is enough to show the day-name line
                // for the whole view.
                if (rn.daymask != 0) {
                    writeDays = true;
                }
                int nrNotes = XUtils.countOneBits(rn.notes);
                if (nrNotes > usedNoteWidth) {
                    usedNoteWidth = nrNotes;
                }
                for (Time time : rn.times) {
                    nrNotes = XUtils.countOneBits(time.notes
                            & ~(requestStopNoteMask | lowFloorNoteMask));
                    nrNotes += XUtils.countOneBits(time.stopNotes
                            & ~(lowFloorStopNoteMask[time.pos] | requestStopStopNoteMask[time.pos]));
                    if (nrNotes > usedNoteWidth) {
                        usedNoteWidth = nrNotes;
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {

        }
        hasdays = writeDays;
        // The drawn row; rowIndex must lie within rows here, or this throws.
        Row row = rows[rowIndex];
        Time[] pod = row.times;

        Note[] comlinenotes = tt.directions[direction].notes;

        {
            myNotes = new String[stops.length];
            myNotesWheelchair = new boolean[stops.length];
            int wheelChairWidth = 0;
            // For each stop that has a time in the row, joins the note IDs from the direction
            // notes (time bits or'ed with row bits) and from the stop's own notes, with
            // request-stop bits removed. The wheelchair marker is taken out of the text and kept
            // as a flag, to be drawn as a bitmap.
            for (int st = stops.length - 1; st >= 0; st--) {
                Time time = null;
                int found = row.findTimeIndex(st);
                if (found != -1) {
                    time = pod[found];
                }
                if (time != null) {
                    StringBuffer tn = Timetable.getNoteIDsStringBuffer(comlinenotes, (time.notes
                            | row.notes)
                            & ~requestStopNoteMask, true, null);

                    tn = Timetable.getNoteIDsStringBuffer(stops[time.pos].notes, time.stopNotes
                            & ~requestStopStopNoteMask[time.pos], true, tn);

                    if (tn != null) {
                        myNotes[found] = tn.toString();
                        myNotesWheelchair[found] = TTUtils.containsWheelChair(myNotes[found]);
                        myNotes[found] = TTUtils.removeWheelChairFrom(myNotes[found]);

                        // The bitmap is decoded only on the first wheelchair note and then kept in
                        // the field.
                        if (wheelChair == null && myNotesWheelchair[found]) {
                            wheelChair = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.wheel_chair);
                            if (wheelChair != null) {
                                wheelChairWidth = wheelChair.getWidth();
                            }
                        }
                        // Example: note text 30 px wide, wheelchair flag set and a 16 px bitmap
                        // decoded in this pass give 1 + 30 + 16 = 47; the largest such value wins.
                        int mes = (int) boldPaint.measureText(myNotes[found]);
                        int xx = 1 + mes + (myNotesWheelchair[found] ? wheelChairWidth : 0);
                        if (xx > largestNote) {
                            largestNote = xx;
                        }
                    }
                }
            }
        }

        {
            // Finds the first row whose first valid time at or after stop prefscroll is later than
            // now, both compared through getComparableMinutes. If no row qualifies, the outer loop
            // ends by exception and row 0 is kept.
            try {
                for (int i = 0;; i++) {
                    int longest = -1;
                    Time[] pols = rows[i].times;
                    try {
                        for (int l = 0;; l++) {
                            Time time = pols[l];
                            if (time.pos < prefscroll) {
                                continue;
                            }

                            if (time.isValidMinutes()) {
                                longest = time.minutes;
                                break;
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // end of this row's times
                    }

                    if (longest != -1) {
                        longest = tt.getComparableMinutes(longest);
                        if (longest > nowMinutes) {
                            nowMinutesPrefRow = Math.max(i, 0);
                            break;
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            } catch (Exception e) {
            }
        }

        tablew = rows.length;
        tableh = rowLength;

        // The base text height becomes the cell height, and cell width is the padded view width.
        int layoutHeight = XPaint.p.getTextHeight();

        cellw = width;
        cellh = layoutHeight;

        screenw = width - paddingL;

        int linenoheight = 0;

        // Reserves an extra text line in screenh when tt.linenos is set.
        if (tt.linenos != null) {
            linenoheight = layoutHeight;
        }

        // First estimate of the visible table height below the header; drawTT recomputes it from
        // the measured header on every frame.
        screenh = height - (layoutHeight + linenoheight + (writeDays ? layoutHeight : 0));

        // Day colors are used when tt.days holds a mask equal to this day type's. If none matches,
        // the search runs off the array and tt.colors is kept.
        colors = tt.colors;
        if (tt.daycolors != null) {
            try {
                int daynr = 0;
                for (;; daynr++) {
                    if (day.daymask == tt.days[daynr]) {
                        break;
                    }
                }
                colors = tt.daycolors[daynr];
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }

        // The header height uses the same scaled bold size drawTT uses for the line label, plus
        // one normal text line when day names are shown.
        float fontSize1 = XPaint.textSize * LINE_SIZE_MULTI * DENSITY;

        scaledBoldPaint.setTextSize(fontSize1);
        int textH = scaledBoldPaint.getTextHeight();
        int htext = writeDays ? textH
                + mainPaint.getTextHeight() : textH;

        maxW = cellw;
        // Vertical limit: two cells per stop, minus the visible height, plus the header. Example:
        // cellh 20, 10 stops, screenh 300, htext 70 give 400 - 300 + 70 = 170.
        maxH = (cellh + cellh) * stops.length - screenh;

        maxH += htext;

        if (maxW < 0) {
            maxW = 0;
        }
        if (maxH < 0) {
            maxH = 0;
        }

        setRowAndStopScroll(nowMinutesPrefRow, prefscroll);

        // A position given through setScrollPositionY replaces the computed one once. The sentinel
        // is then restored, so later layouts go back to prefscroll.
        if (mOverrideScroll != Integer.MIN_VALUE) {
            mScroller.setFinalY(mOverrideScroll);
            mOverrideScroll = Integer.MIN_VALUE; // single use!
        }

        isInitiated = true;
    }

    /**
     * Scrolls so that stop prefScroll is at the top. The loop adds two cells per stop: prefScroll
     * 4 with cell height 20 gives 8 * 20 = 160, capped at maxH. The zero-duration startScroll from
     * (0, 0) also moves X to paddingL, which drawTT subtracts again so that the columns start at
     * the left padding.
     */
    public void setRowAndStopScroll(int rowIndex, int prefScroll) {
        try {
            int y = 0;
            for (int i = 0; prefScroll != i; i++) {
                y += 2;
            }

            y = (int) (y * getCellHeight());
            y = StopTTView.CAP(y, (int) maxH);
            mScroller.startScroll(0, 0, paddingL, y, 0);
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    private int mOverrideScroll = Integer.MIN_VALUE;

    /**
     * Takes effect at the next layout in InitAllFirstDraw, not immediately.
     */
    public void setScrollPositionY(int y) {
        mOverrideScroll = y;
    }
    
    public int getScrollPositionY() {
        return mScroller.getCurrY();
    }

    enum SCROLL_DIR {
        VERTICAL, HORIZONTAL, DIAGONAL,
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (tt == null) {
            return;
        }

        if (!isInitiated) {
            InitAllFirstDraw();
        } else {
            drawTT(canvas);
        }
    }

    /**
     * Builds the header label. It is "X" when tt.linenos is set; otherwise lineNumber, or else the
     * name up to its first space. With no space, substring(0, -1) throws and the whole name is
     * used. Labels of four or more characters are cut to three, so "1234 Central" gives "123".
     */
    private String getLineNumber() {
        String lineno = "   ";

        if (tt != null) {

            String tempLineNo = null;
            if (tt.linenos != null) {
                tempLineNo = "X";
            } else {
                tempLineNo = tt.lineNumber;
                if (tempLineNo == null) {
                    try {
                        tempLineNo = tt.name.substring(0, tt.name.indexOf(" "));
                    } catch (StringIndexOutOfBoundsException e) {
                        tempLineNo = tt.name;
                    }
                }
                if (tempLineNo != null && tempLineNo.length() >= 4) {
                    tempLineNo = tempLineNo.substring(0, 3);
                }
            }
            if (tempLineNo != null) {
                lineno = tempLineNo;
            }
        }
        return lineno;
    }
    
    /**
     * Adds a right-pointing arrow outline to path inside a vw by vh box at (x, y) and draws it
     * with p. Example: vw 33, vh 23 give a shaft from x to x+18 between y+10 and y+13, and a head
     * spanning y+6 to y+17 with its tip at (x+26, y+11).
     */
    public static void drawArrow(Canvas canvas, Path path, Paint p, int x, int y, int vw, int vh ) {
        int t1 = Math.round(vh * 0.44f);
        int t2 = Math.round(vh * 0.24f);
        int t3 = Math.round(vh/2);
        int t4 = Math.round(vh * 0.76f);
        int t5 = Math.round(vh * 0.56f);
        int t6 = Math.round(vw * 0.56f);
        int t7 = Math.round(vw * 0.32f);
        int t8 = Math.round(vw/2);
        int t9 = Math.round(vw * 0.80f);

        path.moveTo(x, y + t1);
        path.lineTo( x + t6, y + t1 );
        path.lineTo( x + t7, y + t2 );
        path.lineTo( x + t8, y + t2 );
        path.lineTo( x + t9, y + t3 );
        path.lineTo( x + t8, y + t4 );
        path.lineTo( x + t7, y + t4 );
        path.lineTo( x + t6, y + t5 );
        path.lineTo( x, y + t5 );
        path.close();
        canvas.drawPath(path, p);
    }

    /**
     * Draws the header (line label, arrow, direction heading), the optional day-name line and a
     * rule under them. It then draws one two-cell band per stop for the drawn row, and finally the
     * scroll bar. Each DrawUtils.clipRect here is matched by a canvas.restore.
     */
    private void drawTT(Canvas canvas) {
        int width = getWidth();
        width -= paddingR;
        int height = getHeight();

        int nowminutes = tt.getNowMinutes();

        Direction dir = tt.directions[direction];

        {
            int[] map = colors;
            int bg = map[0];
            int fg = map[1];
            int fgDelayed = map[10];
            int fgNote = map[7];

            // Flag bit 4 swaps the emphasis: when set, exact times are bold and approximate ones
            // plain; otherwise approximate times are italic and exact ones plain.
            boolean isApproximateToActualTime = (tt.flags & 4) != 0;

            int as = mainPaint.getTextHeight();
            int asa = mainPaint.getTextTop();

            mainPaint.setColor(bg);
            canvas.drawPaint(mainPaint);
            boolean isDelayed = false;
            boolean wasDelayed = false;
            int scrollX = mScroller.getCurrX();
            int scrollY = mScroller.getCurrY();

            float lineNumberXOffset = paddingL;

            float fontSizeLineNoAndArrow = XPaint.textSize * LINE_SIZE_MULTI * DENSITY;

            scaledBoldPaint.setTextSize(fontSizeLineNoAndArrow);

            DrawUtils.clipRect(canvas, paddingL, 0, width,
                    scaledBoldPaint.getTextHeight() + 1);

            scaledBoldPaint.setColor(colors[1]);
            scaledBoldPaint.setTextAlign(Paint.Align.LEFT);

            int lineNoH = scaledBoldPaint.getTextHeight();
            String lineno = getLineNumber();
            float lineNumberWidth = scaledBoldPaint.measureText(lineno);
            float lineSizeToText = lineNoH;

            // Baseline at three quarters of the label height; for example, a height of 60 puts it
            // at 60 - 15 = 45.
            canvas.drawText(lineno, lineNumberXOffset, 0 + lineNoH - (lineNoH >>> 2),
                    scaledBoldPaint);

            measureBoldPaint.setColor(colors[1]);
            float fontSizeDirection = XPaint.textSize * TXT_SIZE_MULTI * DENSITY;
            measureBoldPaint.setTextSize(fontSizeDirection);

            float negbuff = scaledBoldPaint.measureText(" ");

            scaledMainPaint.setTextSize(fontSizeDirection);
            scaledMainPaint.setColor(colors[1]);

            // The arrow box is 33 by 23 density pixels. It is placed one space after the line
            // label and followed by the heading.
            float widthForArrow = DENSITY * 33;

            if (path != null) {
                canvas.drawPath(path, scaledMainPaint);
            } else {
                path = new Path();
                drawArrow(canvas, path, scaledMainPaint, (int) (lineNumberWidth + negbuff), (int) (measureBoldPaint.getTextTop() + DENSITY*13), (int) (widthForArrow), (int) (DENSITY*23));
            }

            canvas.drawText(" " + directionHead, (int) (lineNumberWidth + negbuff) + widthForArrow,
                    measureBoldPaint.getTextTop() + scaledMainPaint.getTextHeight(), scaledMainPaint);
            // Ends the header clip.
            canvas.restore();

            if (hasdays) {
                DrawUtils.clipRect(canvas, 0, scaledBoldPaint.getTextHeight() + 1, width, as);

                float x = paddingL;
                // A row without its own day mask shows the day type's days.
                byte daymask = rows[rowIndex].daymask;
                if (daymask == 0) {
                    daymask = day.daymask;
                }

                float y = asa + lineSizeToText;
                mainPaint.setColor(colors[1]);

                String daynames = WeekdayCharacters.getInstance().getWeekdayNames(daymask);

                canvas.drawText(getResources().getString(R.string.tr_16_160) + ": " + daynames, x, y,
                        mainPaint);

                lineSizeToText += as;

                canvas.restore();
            }

            // Rule under the header, three density pixels thick, drawn with the label paint and
            // its foreground color.
            canvas.drawRect(paddingL, lineSizeToText - 2 * DENSITY, width, lineSizeToText + DENSITY,
                    scaledBoldPaint);

            Stop[] stops = dir.stops;

            Row[] list = rows;
            float adjx = getCellWidth() - 1;

            int adjx1 = paddingL;

            // Time column width is that of "00:00 " in bold; times are centred in it.
            float timeW = XPaint.pb.measureText("00:00 ");
            float timeHalfW = timeW / 2;

            float stopNameOffset = boldPaint.measureText("  ") + as;

            int from = scrollX / (int) cellw;
            from = from > 0 ? from : 0;

            int _clr = colors[3];
            // Highlight color: the selection base color at alpha 65 of 255.
            int selectedStopLineColor = Color.argb(65, Color.red(_clr), Color.green(_clr),
                    Color.blue(_clr));

            tablex = adjx1;
            tabley = lineSizeToText;
            screenw = width - adjx1;
            // Recomputed here from the measured header, so the scroll bar matches what was
            // actually drawn.
            screenh = (int) (height - lineSizeToText);

            // Horizontal start of the table. After setRowAndStopScroll, scrollX equals paddingL
            // and from is 0; with paddingL 16 this gives 16 - 16 + 16 = 16.
            float offsetx = adjx1 - (scrollX - from * cellw) + adjx1;

            DrawUtils.clipRect(canvas, adjx1, lineSizeToText, width, height);

            Row row = rows[rowIndex];
            Time[] times = row.times;

            // Stop bands start just below the header rule and move up by the scroll offset.
            float rowy = lineSizeToText;
            rowy += DENSITY;
            rowy -= scrollY;

            // Sentinel meaning that no earlier stop has drawn a ring yet, so no connector is drawn
            // above the first ring.
            float yPos = -Float.MAX_VALUE;
            
            // Ring geometry from the text height. Example: height 20 gives size 15, base radius
            // 7.5, offset 2.5, connector half-width 1.875 and ring radius 5.625.
            float circleSize = 3*as/4f;
            float circleRadiusBase = circleSize / 2f;
            float circleOffset = circleSize / 6f;
            float connectorHalfWidth = circleSize / 8f;
            

            for (int stop = 0;; stop++) {
                try {
                    final Stop plats = stops[stop];

                    DrawUtils.clipRect(canvas, offsetx, 0, adjx + 1, height);

                    // Both the touched stop and prefscroll get the translucent band; they can
                    // coincide.
                    if (selectedRowIndex != -1) {
                        if (stop == selectedRowIndex) {

                            mainPaint.setColor(selectedStopLineColor);
                            canvas.drawRect(offsetx, rowy, width, rowy + as + as,
                                    mainPaint);
                            mainPaint.setColor(fg);
                        }
                    }

                    if (stop == prefscroll) {

                        mainPaint.setColor(selectedStopLineColor);
                        canvas.drawRect(offsetx, rowy, width, rowy + as + as,
                                mainPaint);
                        mainPaint.setColor(fg);
                    }

                    XPaint textPaint = mainPaint;
                    int time_note = 0;

                    Time time = null;
                    int found = row.findTimeIndex(stop);
                    if (found != -1) {
                        time = times[found];
                    }
                    if (time != null) {

                        // A notes value of -2 forces bold, whatever the time's minutes hold.
                        if (time.notes == -2) {
                            textPaint = boldPaint;
                        } else if (time.isValidMinutes()) {
                            if (isApproximateToActualTime) {

                                if (time.approximate) {
                                    textPaint = mainPaint;
                                } else {
                                    textPaint = boldPaint;
                                }

                            } else {
                                if (time.approximate) {
                                    textPaint = italicPaint;
                                } else {
                                    textPaint = mainPaint;
                                }
                            }
                        }

                        // The alternate color is chosen when Timetable.getMinutesDiff(now, time)
                        // is negative. A time without valid minutes keeps the previous stop's
                        // choice.
                        if (time.isValidMinutes()) {
                            isDelayed = Timetable.getMinutesDiff(nowminutes,
                                    time.minutes) < 0;
                        }

                        time_note = row.notes | time.notes;
                    } else {
                        // Stops the row does not serve always use the alternate color.
                        isDelayed = true;
                    }
                    textPaint.setColor(isDelayed ? fgDelayed : fg);
                    final float textH = rowy + asa + (as / 2) - 1;

                    String title = plats.toString();
                    // Stop names start after the time column, a two-space-plus-line-height gap,
                    // and the note column.
                    float stopXPos = offsetx + timeW + stopNameOffset + largestNote;
                    
                    canvas.drawText(title, stopXPos, textH,
                            textPaint);

                    if (time != null) {
                        boolean acessble = false;
                        // The time is underlined when either the line notes or this stop's notes
                        // carry the low-floor bit.
                        if ((time_note & lowFloorNoteMask) != 0
                                || (time.stopNotes & lowFloorStopNoteMask[stop]) != 0) {
                            acessble = true;
                        }

                        textPaint.setUnderlineText(acessble);
                        textPaint.setColor(isDelayed ? fgDelayed : fg);
                        textPaint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText(time.toString(), offsetx + timeHalfW, textH, textPaint);
                        textPaint.setTextAlign(Paint.Align.LEFT);
                        textPaint.setUnderlineText(false);

                        String notes = myNotes[found];

                        boolean wheelchair = myNotesWheelchair[found];
                        float notesXPos = offsetx + timeW;

                        if (notes != null) {

                            mainPaint.setColor(isDelayed ? fgDelayed : fgNote);
                            mainPaint.setTextAlign(Paint.Align.LEFT);
                            canvas.drawText(notes,
                                    notesXPos, textH,
                                    mainPaint);

                            // The wheelchair bitmap sits right after the note text, with its
                            // bottom on the text baseline.
                            if (wheelchair && wheelChair != null) {
                                int wwidth = (int) mainPaint.measureText(notes);
                                canvas.drawBitmap(wheelChair, notesXPos
                                        + wwidth, textH - wheelChair.getHeight(),
                                        mainPaint);
                            }
                            mainPaint.setTextAlign(Paint.Align.LEFT);
                        }

                        float radius = circleRadiusBase * 0.75f;

                        float oldStrokeWidth = mainPaint.getStrokeWidth();
                        mainPaint.setStrokeWidth(3f);

                        float yPosTemp = textH - circleRadiusBase * 2;

                        // The connector runs from just inside the bottom of the previous ring to
                        // just inside the top of this one. It takes the previous stop's color, so
                        // a color change shows where the state switches.
                        if (yPos != -Float.MAX_VALUE) {
                            // connector from the previous stop's circle, coloured by that stop's state
                            mainPaint.setColor(wasDelayed ? fgDelayed : fg);

                            canvas.drawRect(notesXPos + circleSize - connectorHalfWidth + largestNote,
                                    yPos, notesXPos + circleSize + connectorHalfWidth + largestNote, yPosTemp
                                            + circleOffset + connectorHalfWidth + radius / 2, mainPaint);
                        }

                        mainPaint.setColor(isDelayed ? fgDelayed : fg);
                        mainPaint.setStyle(Paint.Style.STROKE);
                        float circleY = yPosTemp + circleRadiusBase + circleOffset + connectorHalfWidth;
                        canvas.drawCircle(notesXPos + circleSize + largestNote, circleY, radius, mainPaint);
                        mainPaint.setStyle(Paint.Style.FILL);

                        // Request stops keep only the outline; every other stop gets a filled
                        // disc.
                        if ((time_note & requestStopNoteMask) == 0 && (time.stopNotes & requestStopStopNoteMask[time.pos]) == 0) {
                            canvas.drawCircle(notesXPos + circleSize + largestNote, circleY, radius, mainPaint);
                        }

                        // With the example geometry, the next connector starts about 4.7 px below
                        // this ring's centre, inside its edge.
                        yPos = yPosTemp + circleSize + circleOffset + connectorHalfWidth - radius / 2;

                        mainPaint.setStrokeWidth(oldStrokeWidth);
                        wasDelayed = isDelayed;
                    }

                    // Each stop band is two text heights tall, which matches the two cells used by
                    // scrolling and touch mapping.
                    rowy += as + as;

                    mainPaint.setColor(colors[5]);
                    mainPaint.setAntiAlias(false);
                    canvas.drawLine(stopXPos, rowy - 1, width, rowy - 1,
                            mainPaint);
                    mainPaint.setAntiAlias(true);

                    canvas.restore();

                    // Stops drawing once the band is more than a text height below the view, but
                    // only after a stop with a time; stops without times do not end the loop.
                    if (time != null) {
                        if (rowy > height + as) {
                            break;
                        }
                    }

                } catch (ArrayIndexOutOfBoundsException e) {
                    // Running past the last stop ends the loop.
                    break;
                }
            }

            canvas.restore();

            // Vertical bar spanning the table area below the header, at the full view width.
            drawScrollBar(canvas, 0, tabley + 1, width + paddingR, height - (tabley + 1),
                    0);

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector gets the event first; the view's own handling runs only if the
        // detector did not consume it.
        boolean retVal = mGestureDetector.onTouchEvent(event);
        retVal = retVal || super.onTouchEvent(event);
        return retVal;
    }

    private boolean canScrollX(float move) {
        float tox = mScroller.getCurrX() + move;
        if (tox > 0 && tox < maxW) {
            return true;
        }

        return false;
    }

    private boolean canScrollY(float move) {
        float toy = mScroller.getCurrY() + move;
        if (toy > 0 && toy < maxH) {
            return true;
        }

        return false;
    }

    /**
     * Stops any running animation, then flings only vertically within 0..maxH; the posted
     * animation frames drive computeScroll.
     */
    private void fling(int vel) {
        this.mScroller.forceFinished(true);
        mScroller.fling(mScroller.getCurrX(), mScroller.getCurrY(), 0, vel, 0, (int) maxW, 0,
                (int) maxH);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * While the scroller is still moving, the bar is kept fully shown and another frame is
     * requested.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            resetScrollVariables();
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    protected void resetScrollVariables() {
        scrollAlpha = SCROLL_ALPHA;
        delay_timer = 0;
        showScrollBar = true;
    }

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Applies the drag at once with a zero-duration scroll, but only if the result stays
            // strictly inside (0, maxH). A drag that would pass a limit is dropped entirely rather
            // than clamped: from 10, a move of -15 is ignored.
            if (canScrollY(distanceY)) {
                mScroller.startScroll(mScroller.getCurrX(), mScroller.getCurrY(), 0, (int) distanceY, 0);
            }

            selectedRowIndex = -1;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocity is negated because an upward finger motion must increase the scroll Y.
            ContinentalTTView.this.fling((int) -velocityY);
            selectedRowIndex = -1;
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

    };
    
    /**
     * Horizontal swipe distance in pixels at density 1; onTouch scales it by density, so density 2
     * needs 200 px.
     */
    static final int TRESHHOLD = 100;
    
    private float startX;

    boolean showScrollBar = true;
    
    int MIN_DELAY = 100;
    int delay_timer;
    
    public static final float HEIGHT_MULTI = 2.0f;
    public static final float HOUR_TEXTSIZE_MULTI = 1.7f;

    public static final int SCROLL_COLOR = 0x404040;
    public static final int SCROLL_ALPHA = 160;
    int scrollAlpha = SCROLL_ALPHA;

    float paddingR = 0;
    int paddingL = (int) paddingR;
    
    public void drawScrollBar(Canvas canvas, float x, float y, float w, float h,
            int orientation) {
        drawScrollBar(canvas,  (int) x, (int)  y, (int)  w, (int)  h, orientation);
    }
    
    // orientation 0 is vertical, anything else horizontal
    public void drawScrollBar(Canvas canvas, int x, int y, int w, int h,
            int orientation) {
        // The bar is skipped once the fade has hidden it. The vertical total is the table height
        // in pixels plus the viewport's remainder modulo one cell.
        if (showScrollBar) {
            int total = 0, viewport = 0, pos = 0;
            if (orientation == 0) {
                viewport = screenh;
                pos = mScroller.getCurrY();
                total = (int) ((int) getTableScreenHeight() + (viewport % getCellHeight()));
            } else {
                viewport = screenw;
                pos = mScroller.getCurrX();
                total = (int) ((int) getTableScreenWidth() + (viewport % getCellWidth()));
            }
            drawScrollBar0(canvas, x, y, w, h, orientation, total,
                    viewport, pos, SCROLL_COLOR | (scrollAlpha << 24));
        }
    }

    protected float getTableScreenHeight() {
        return getTableHeight() * getCellHeight();
    }

    protected float getTableScreenWidth() {
        return getTableWidth() * getCellWidth();
    }

    public float getCellHeight() {
        return cellh;
    }

    protected int getTableHeight() {
        return (int) tableh;
    }

    public float getCellWidth() {
        return cellw;
    }

    protected int getTableWidth() {
        return (int) tablew;
    }
    
    public void drawScrollBar(Canvas canvas, int x, int y, int w, int h,
            int orientation, int total, int viewport, int pos, int color) {
        if (showScrollBar)
            drawScrollBar0(canvas, x, y, w, h, orientation, total, viewport, pos,
                    (color | (scrollAlpha << 24)));
    }

    /**
     * Scales the thumb to the viewport and maps the scroll position onto the remaining track.
     * Example: h 401 gives a track of 400; viewport 300 of total 600 gives size 200, and pos 150
     * lands at 150 * 200 / 300 + 1 = 101. Overscroll shrinks the thumb, and its size never drops
     * below 6.
     */
    protected void drawScrollBar0(Canvas canvas, int x, int y, int w, int h,
            int orientation, int total, int viewport, int pos, int color) {
        // Nothing is drawn when the content fits the viewport, which also prevents division by
        // zero below.
        if (total == 0 || viewport == 0 || viewport >= total) {
            return;
        }

        int p = 1;
        if (orientation == 0) {
            p = h - 1;
        } else {
            p = w - 1;
        }

        int size = p * viewport / total;

        if (pos < 0) {
            int sizeCapped = -pos * size / viewport;
            size -= sizeCapped;
        } else if (pos > total - viewport) {
            int overV = pos - (total - viewport);
            int sizeCapped = overV * size / viewport;
            size -= sizeCapped;
        }
        
        if (size < 6) {
            size = 6;
        }
        
        p = p - size;

        total = total - viewport;
        pos = pos * p / total;

        pos += 1;

        if (pos < 1) {
            pos = 1;
        } else if(pos >= p) {
            pos = p;
        }

        if (orientation == 0) {
            drawVerticalScroll(canvas, x + w - 5, y + pos, 4, size, color);
        } else {
            drawHorizontalScroll(canvas, x + pos, y + h- 5, (size), 4, color);
        }
    }
    
    /**
     * Three rectangles draw a bar with its corner pixels cut at both ends; drawHorizontalScroll
     * does the same sideways.
     */
    protected void drawVerticalScroll(Canvas canvas, int x, int y, int w, int h, int color) {
        mainPaint.setColor(color);
        mainPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x + 1, y, x + w - 1, y + 1, mainPaint);
        canvas.drawRect(x, y + 1, x + w, y + h - 1, mainPaint);
        canvas.drawRect(x + 1, y + h - 1, x + w - 1, y + h, mainPaint);
    }
    
    protected void drawHorizontalScroll(Canvas canvas, int x, int y, int w, int h, int color) {
        mainPaint.setColor(color);
        mainPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y + 1, x + 1, y + h - 1, mainPaint);
        canvas.drawRect(x + 1, y, x + w - 1, y + h, mainPaint);
        canvas.drawRect(x + w - 1, y + 1, x + w, y + h - 1, mainPaint);
    }
    
    /**
     * Touch-down records the touched stop and start X. Touch-up first checks for a swipe longer
     * than the threshold: a rightward one asks for the previous row, a leftward one for the next,
     * each only if that row exists. rowIndex itself is not changed here. Otherwise, a touched stop
     * is reported as a click and becomes prefscroll. Returning false lets the gesture detector see
     * the same events.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int imsx = (int) event.getX();
        int imsy = (int) event.getY();
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            setSelected(imsx, imsy);
            startX = imsx;
        } else if (action == MotionEvent.ACTION_UP) {
            if (onClick != null) {
                // Threshold in pixels: 100 at density 1, 100 * density otherwise.
                float AIT = (DENSITY == 1.0f) ? TRESHHOLD : TRESHHOLD * DENSITY;
                if (startX < imsx && ((imsx - AIT) > startX)) {
                    if (rowIndex >= 1) {
                        onClick.onFlip(CTTClick.LEFT, rowIndex - 1);
                        return true;
                    }
                } else if (startX > imsx && ((imsx + AIT) < startX)) {
                    if (rowIndex < rows.length - 1) {
                        onClick.onFlip(CTTClick.RIGHT, rowIndex + 1);
                        return true;
                    }
                }

                if (selectedRowIndex != -1) {
                    prefscroll = selectedRowIndex;
                    onClick.onClick(selectedRowIndex);
                    return true;
                }
            }
            selectedRowIndex = -1;
        }

        return false;
    }

    /**
     * Converts a touch Y to a stop index, using two cell heights per stop and the scroll offset
     * measured from the table top. Example: cell height 20, scroll 100, table top 80, touch at 140
     * gives (140 + 20) / 40 = 4. Indexes outside the stops leave the previous selection.
     */
    private void setSelected(int x, int y) {
        int cellHeight = ((int) getCellHeight()) * 2;
        float adjy = mScroller.getCurrY() - tabley;
        int index = (int) ((y + adjy) / cellHeight);
        int max = tt.directions[direction].stops.length;
        if(index >=0 && index < max) {
            selectedRowIndex = index;
        }
    }
    
    /**
     * Stops the repaint timer and drops the listener, so no further callbacks are made.
     */
    public void cleanup() {
        stopTimer();
        onClick = null;
    }

    public void onPause() {
        stopTimer();
    }
    
    public void onResume() {
        startTimer();
    }
    
    /**
     * Receives stop clicks (stop index) and flips (LEFT or RIGHT with the neighbouring row index).
     */
    public interface CTTClick {
        public static final int LEFT = 0;
        public static final int RIGHT = 1;
        
        public void onClick(int selectedRowIndex);
        public void onFlip(int direction, int selectedRowIndex);

    }
}
