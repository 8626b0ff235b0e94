/*
 * Draws one stop's departures as a scrollable grid, with one row per hour and one cell per
 * departure minute, and turns taps into a selected timetable row. setData builds a StopDay for the
 * chosen direction, stop and day type, sorts its rows and starts a repaint timer. The first onDraw
 * after that only computes layout, which covers note masks, cell sizes, scroll limits and the
 * starting scroll position. Later draws paint the grid through drawSTT. Drag and fling go through
 * a GestureDetector into a Scroller, with a short history of the dominant direction locking the
 * axis. A timer thread repaints every tick and fades the scroll bars once scrolling stops, so
 * callers should pair onPause/onResume and call cleanup.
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
import java.util.Vector;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.Sorter;
import se.obvonia.android.helpers.TTUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.timetable.Models.AbstractTimetable;
import se.obvonia.android.mobitime.timetable.Models.DayType;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.android.mobitime.timetable.Models.Row;
import se.obvonia.android.mobitime.timetable.Models.Stop;
import se.obvonia.android.mobitime.timetable.Models.Time;
import se.obvonia.android.mobitime.timetable.Models.Timetable;
import se.obvonia.android.mobitime.timetable.stoptimetable.Models.StopDay;
import se.obvonia.android.mobitime.timetable.stoptimetable.Models.StopRow;
import se.obvonia.android.mobitime.timetable.stoptimetable.Models.StopTime;
import se.obvonia.android.mobitime.timetable.stoptimetable.Models.StopTimetable;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.util.StringUtils;
import se.obvonia.util.WeekdayCharacters;
import se.obvonia.util.XUtils;

/**
 * Registers itself as its own OnTouchListener in inits. onTouch returns false, so each event
 * reaches both the tap-selection logic and onTouchEvent's gesture detector.
 */
public class StopTTView extends View implements View.OnTouchListener {

    private final float TXT_SIZE_MULTI=1.1f;
    public static final float HOUR_TEXTSIZE_MULTI=1.7f;
	/**
	 * Factor applied to XPaint.textSize and screen density to size the line-number text; its
	 * height is also reserved at the bottom of the vertical scroll range.
	 */
	private final float LINE_SIZE_MULTI=2.7f;
	/**
	 * Row height is text height times this factor, both for cellh in the layout pass and for
	 * rowHeight while drawing.
	 */
	public static final float HEIGHT_MULTI=2.0f;
	/**
	 * Starting scroll-bar alpha. It is shifted into the top byte and ORed with the RGB grey below,
	 * giving 0xA0404040 at full strength.
	 */
	public static final int SCROLL_ALPHA=160;
	public static final int SCROLL_COLOR=0x404040;

	
	/**
	 * setSelected ignores taps whose y is at or above this value.
	 */
	private float mHeaderSize;
	/**
	 * Width of the hour column plus left padding, refreshed for each drawn row; taps at or left of
	 * it do not select.
	 */
	private float mHourSize;
	
	protected Note[] notes;
	
	
	private StopTTClick onClick;
	/**
	 * Source row index of the tapped time (or its flat grid position), or -1 when nothing is
	 * selected; reset after each release.
	 */
	private int selectedRowIndex;
	private int lastY;
	private int lastX;
	private float phoneDensity;

	/**
	 * Timer period in milliseconds, about thirty repaints per second.
	 */
	private static final int REPAINT_DELAY = 33;

	/**
	 * Scroll limits in pixels, clamped to zero when the content fits; used by canScrollX/Y and as
	 * the fling bounds.
	 */
	private float maxW, maxH;

	private float normalTextSize;
	private float currentTimeTextSize;
    /**
     * Bit masks of the direction notes whose type marks low floor or request stop; the two fields
     * below hold the same masks taken from the stop's own notes.
     */
    protected int lowFloorNoteMask;
    protected int requestStopNoteMask;
    protected int requestStopStopNoteMask;
    private XPaint  mainPaint;
    private XPaint  boldPaint;
    private XPaint  italicPaint;
    protected int lowFloorStopNoteMask;
    private Stop stop;
    private String directionHead;
    private Timetable tt;
    protected StopDay day;
    private int stopID;
    protected StopRow[] rows;
    private XPaint measureBoldPaint;
    private float DENSITY=1;
    private float HOUR_TEXT_SIZE;
    private int direction;
    private XPaint scaledMainPaint;
    private XPaint scaledBoldPaint;
    private Bitmap wheelChair;
    private Path path;
    private GestureDetectorCompat mGestureDetector;
    private Scroller mScroller;
	/**
	 * A scroll step must move more than this many pixels along its dominant axis to be recorded in
	 * the history.
	 */
	private static final float TRESHHOLD = 0.2f;    
	private static final byte SCROLL_HISTORY_SIZE = 5;
    /**
     * Ring of recent dominant directions: true means the horizontal step was larger, false means
     * the vertical one was.
     */
    boolean[] mScrollHistory = new boolean[SCROLL_HISTORY_SIZE];
	private static final int ALPHA_PASSED = 120;
	private static final int ALPHA_CURRENT = 255;
    private int mScrollPositionX;
    private int mScrollPositionY;
    private Timer timer;
    private TimerTask timertask;

    /**
     * DIAGONAL is set by setData and leaves both axes free until the history agrees on one.
     */
    enum SCROLL_DIR { VERTICAL, HORIZONTAL, DIAGONAL};
    private SCROLL_DIR current;

    /**
     * Cursor into mScrollHistory: it moves up on horizontal steps and down on vertical ones,
     * clamped to 0..4.
     */
    private int mCurrentPosition = 0;
    /**
     * Milliseconds since the scroller last moved, summed by timer ticks and zeroed in
     * resetScrollVariables.
     */
    int delay_timer;
    /**
     * Scroll bars stay at full alpha for this many milliseconds before fading starts.
     */
    int MIN_DELAY = 100;
    float paddingR = 0;
	float paddingL = 0;
	int[] colors;
	/**
	 * Table origin in pixels; tablex is recalculated on each draw and read by setSelected.
	 */
	float tabley;
	float tablex;

	/**
	 * Table size in cells: widest hour row in columns and number of hour rows, set in the layout
	 * pass.
	 */
	float tablew;

	float tableh;

	/**
	 * Visible table area in pixels, used for scroll limits and scroll-bar proportions.
	 */
	int screenw;

	int screenh;

	float cellh;

	float cellw;

	/**
	 * Note text per hour row and column, parallel to rows[k].times, with the wheelchair marker
	 * removed.
	 */
	private String[][] myNotes;

	boolean isInitiated;

	/**
	 * Parallel to myNotes: whether that cell's note text contained the wheelchair marker.
	 */
	private Boolean[][] myNotesWheelchair;

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener()
    {

        // Stops any running fling, so a finger down freezes the table. Returning true lets the
        // detector go on delivering scroll and fling.
        public boolean onDown(MotionEvent motionevent)
        {
            mScroller.forceFinished(true);
            return true;
        }

        // f and f1 are the distances since the last event, added to the scroller position. The
        // can-scroll checks use the raw values before the axis lock zeroes one of them. For
        // example, at x = 0, a rightward drag gives f = -5, canScrollX fails, and only vertical
        // movement is applied.
        public boolean onScroll(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1)
        {
            boolean flag = canScrollX(f);
            boolean flag1 = canScrollY(f1);
            setHistory(Math.abs(f), Math.abs(f1));
            updateDirection();
            if(current == SCROLL_DIR.HORIZONTAL)
                f1 = 0.0F;
            else
            if(current == SCROLL_DIR.VERTICAL)
                f = 0.0F;
            if(flag1 && flag)
            {
                // A duration of 0 makes startScroll jump straight to the new offset; computeScroll
                // then picks it up on the next frame.
                Scroller scroller2 = mScroller;
                int l2 = mScroller.getCurrX();
                int i3 = mScroller.getCurrY();
                int j3 = (int)f;
                int k3 = (int)f1;
                scroller2.startScroll(l2, i3, j3, k3, 0);
            } else
            if(!flag && flag1)
            {
                Scroller scroller1 = mScroller;
                int i2 = mScroller.getCurrX();
                int j2 = mScroller.getCurrY();
                int k2 = (int)f1;
                scroller1.startScroll(i2, j2, 0, k2, 0);
            } else
            if(!flag1 && flag)
            {
                Scroller scroller = mScroller;
                int l1 = mScroller.getCurrX();
                int i2 = mScroller.getCurrY();
                int j2 = (int)f;
                scroller.startScroll(l1, i2, j2, 0, 0);
            }
            return true;
        }

        public boolean onFling(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1)
        {
            // Velocities are negated because scroll offsets grow opposite to the finger's motion.
            fling((int)-f, (int)-f1);
            return true;
        }

        public boolean	onDoubleTap(MotionEvent e) {
        	return true;
        }

    };

	boolean showScrollBar = true;

	int scrollAlpha = SCROLL_ALPHA;


    /**
     * The listener is called on every ACTION_UP with the current selection, which is -1 when the
     * finger moved too far or hit no cell.
     */
    public void setOnTTClick(StopTTClick click){
		onClick=click;

	}

	/**
	 * Maps a touch point to a cell using the current scroll offset and cell size. It stores the
	 * time's source row index, or, when that is -1, the cell's position counted across all earlier
	 * rows. Exceptions such as integer division by a zero cell size before layout leave the
	 * selection unchanged.
	 */
	private void	setSelected(int x, int y){
		if (x<=mHourSize){
			return;
		}
		if (y<=mHeaderSize){
			return;	
		}
   try{
		int dx= (int) (x - paddingL);
		int dy=y;
		int toph=(int) mScroller.getCurrY();

		int cellh=(int) getCellHeight();
		int cellw=(int) getCellWidth();
		
		// Example: scroll y 0, tabley 0, cellh 40 and a touch at y = 90 give row 2.
		int row_index=(int) ((toph-tabley+dy)/cellh);
		int tleft=(int) mScroller.getCurrX();
		int col_index=(int) ((tleft-tablex+dx)/cellw);
			
		StopRow[] rows=this.rows;
        if (stop==null||rows==null)return;
		int index=0;
        // index grows by each earlier row's length, so it ends up as the flat position of the cell
        // in the whole grid.
        for (int i=0; i<rows.length; i++){
            StopRow r = rows [i];
            StopTime[] times=  r.times;            
			if (row_index==i){
              // A column past the end of the tapped row returns without touching the selection; a
              // row past the last one falls through to -1.
              if (col_index<times.length){
          		index+=col_index;
          		StopTime time=r.times[col_index];
          		if (time.rowIndex!=-1){
          		  selectedRowIndex=time.rowIndex;
          		}else{
          		  selectedRowIndex=index;
          		}
              }
          	  return; 
          }
            index+=times.length;
        } 
		 
		selectedRowIndex=-1;
    }catch (Exception e){
		// touch outside the table: keep the current selection
    }
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		if (action == MotionEvent.ACTION_DOWN) {
			setSelected(x, y);
			lastX = x;
			lastY = y;
		} else if (action == MotionEvent.ACTION_MOVE) {
			int dx = lastX - x;
			int dy = lastY - y;
			// moving further than the slop cancels the selection
			int slop = (int) (phoneDensity * 5.0f);
			// With density 2.0 the slop is 10 px, so a move of 11 px in any direction drops the
			// selection.
			if (dx < -slop || dx > slop || dy < -slop || dy > slop) {
				selectedRowIndex = -1;
			}
		} else if (action == MotionEvent.ACTION_UP) {
			StopTTClick onClick = this.onClick;
			if (onClick != null) {
				onClick.onClick(selectedRowIndex);
			}
			selectedRowIndex = -1;
		}
		// Returning false keeps the event flowing to onTouchEvent and the gesture detector.
		return false;
	}

	public StopTTView(Context context) {
		this(context, null, 0);
		inits(context);

	}

	public StopTTView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		inits(context);

	}

	public StopTTView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inits(context);

	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * Asks for 100 scaled image units plus padding on each axis, resolved against the parent's
	 * spec and never below the suggested minimum.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthSize = Math.max(getSuggestedMinimumWidth(),resolveSize(getPaddingLeft()+DrawUtils.getImageSize(100)+getPaddingRight(), widthMeasureSpec));

		int heightSize = Math.max(getSuggestedMinimumHeight(),resolveSize(getPaddingTop()+DrawUtils.getImageSize(100)+getPaddingBottom(), heightMeasureSpec));
		setMeasuredDimension(widthSize, heightSize);
	}

	/**
	 * Switches to horizontal only when the oldest and newest history slots are both true, and to
	 * vertical when both are false. Mixed history keeps the previous direction.
	 */
	private void updateDirection() {
        if(mScrollHistory[0] && mScrollHistory[SCROLL_HISTORY_SIZE-1])
            current = SCROLL_DIR.HORIZONTAL;
        else
        if(!mScrollHistory[0] && !mScrollHistory[SCROLL_HISTORY_SIZE-1])
            current = SCROLL_DIR.VERTICAL;		
	}

	/**
	 * A step whose horizontal part is larger writes true and advances the cursor; otherwise it
	 * writes false and moves back. Ties count as vertical. Example: from cursor 0, five horizontal
	 * steps fill slots 0 to 4, and only then does updateDirection see both ends true.
	 */
	private void setHistory(float abs, float abs2) {
        boolean up = abs > abs2;
        if(up)
        {
            if(abs > TRESHHOLD && mCurrentPosition < SCROLL_HISTORY_SIZE && mCurrentPosition >= 0)
            {
                mScrollHistory[mCurrentPosition++] = true;
                if(mCurrentPosition == SCROLL_HISTORY_SIZE)
                    mCurrentPosition = SCROLL_HISTORY_SIZE - 1;
            }
        } else
        if(abs2 > TRESHHOLD && mCurrentPosition < SCROLL_HISTORY_SIZE && mCurrentPosition >= 0)
        {
            mScrollHistory[mCurrentPosition--] = false;
            if(mCurrentPosition < 0)
                mCurrentPosition = 0;
        }
	}



	
	/**
	 * Does nothing when no timer exists, so it can be called repeatedly from startTimer, onPause
	 * and cleanup.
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

	/**
	 * Cancels any existing timer first, so only one repaint timer runs. The task runs on the timer
	 * thread, which is why it calls postInvalidate.
	 */
	private void startTimer() {
		 
		stopTimer();
		if (timer == null) {
		     timer = new Timer();

		 }
		timertask = new TimerTask() {
	    public void run() {
	         showHideScrollBarDelayed();
	         StopTTView.this.postInvalidate();

	       }
		   };
	    // First run after 33 ms, then every 33 ms.
	    timer.schedule(timertask, REPAINT_DELAY, REPAINT_DELAY);
	
	}
/**
 * Runs on the timer thread. Ticks at 33, 66 and 99 ms return early, so fading starts on the fourth
 * tick. Alpha then drops by 14 per tick, and from 160 it reaches -8 after 12 ticks, which hides
 * the bars.
 */
protected void showHideScrollBarDelayed() {
		delay_timer+=REPAINT_DELAY;
		if (delay_timer<MIN_DELAY)return;
		scrollAlpha-=14;
		if (scrollAlpha<=0){
			showScrollBar=false;
		}
		
	}



    /**
     * x and y are a column and an hour-row index to scroll to, as returned by
     * getScrollXIndex/getScrollYIndex; -1 for both scrolls to the next departure. Clearing
     * isInitiated makes the next draw redo the layout. A bad stop index leaves stop unchanged, but
     * bad direction or day indexes throw.
     */
    public void setData(Timetable tt, int directionIndex,
			int stopIndex,int day,  int x, int y) {
    	mScrollPositionX = x;
    	mScrollPositionY = y;
    	selectedRowIndex=-1;
    	this.DENSITY = CompatHelper.getDisplayMetrics().density;
    	isInitiated = false;
    	direction=directionIndex;
    	
    	
		try {
			stop=tt.directions[directionIndex].stops[stopIndex];
		}catch (Exception e){
			
		}
    	this.tt=tt;
    	
    	this.day=createStopDay(tt, stopIndex, tt.directions[directionIndex].daytypes[day]);
		directionHead=tt.directions[directionIndex].head;
		notes = tt.directions[directionIndex].notes;
		current = SCROLL_DIR.DIAGONAL;
		// rows and day.rows end up as the same sorted array.
		this.day.rows = Sorter.getInstance().sortStopTimeRows(this.day.rows, this.tt);
		rows = this.day.rows;
		startTimer();
    }
    


	/**
	 * Text sizes come from dimension resources. The current departure is drawn at
	 * currentTimeTextSize, which starts equal to the normal size.
	 */
	public void inits(Context context) {
		mainPaint = new XPaint(XPaint.p);
		boldPaint = new XPaint(XPaint.pb);
		italicPaint = new XPaint(XPaint.pi);
		currentTimeTextSize=normalTextSize = context.getResources().getDimension(R.dimen.subhead);
		HOUR_TEXT_SIZE =context.getResources().getDimension(R.dimen.stopTTHourTime);
		mainPaint.setTextSize(normalTextSize);
		boldPaint.setTextSize(normalTextSize);
		italicPaint.setTextSize(normalTextSize);
		mGestureDetector = new GestureDetectorCompat(context,mGestureListener);
		mScroller = new Scroller(context);
		
		phoneDensity = CompatHelper.getDisplayMetrics().density;
		scaledBoldPaint = new XPaint(boldPaint);
		measureBoldPaint = new XPaint(boldPaint);
		scaledMainPaint=new XPaint(mainPaint);
		paddingR=getResources().getDimension(R.dimen.default_padding);
		paddingL=getResources().getDimension(R.dimen.default_padding);
		setOnTouchListener(this);



	}

	
    /**
     * Uses the per-day palette whose tt.days entry equals this day's mask. If none matches, the
     * search runs off the array and tt.colors is kept.
     */
    public int[] getColors(){
    	int[] result = tt.colors;
    	
    	if (tt.daycolors!=null){
    	  try{
    	   int index=0;
    	  while (day.daymask!=tt.days [index])index++;
    	  result = tt.daycolors[index];
           
    	  }catch (ArrayIndexOutOfBoundsException e){
    		
    	  }
		}
    	return result;
    }


	/**
	 * Layout pass that runs once after setData. It builds the note arrays, sizes cells from the
	 * widest note and weekday text, sets the scroll limits and jumps the scroller to the starting
	 * cell.
	 */
	private void InitAllFirstDraw(){
		int width= (int) (getWidth()-paddingR);
		int height=getHeight();
		// note type 32 marks low floor, 33 marks request stop
		lowFloorNoteMask=StopTimetable.getNoteMaskForNoteType(notes, (byte) 32);
		int stopLowFloorMask=0;
		if (stop!=null)stopLowFloorMask=lowFloorStopNoteMask=StopTimetable.getNoteMaskForNoteType(stop.notes, (byte) 32);
		requestStopNoteMask=StopTimetable.getNoteMaskForNoteType(notes, (byte) 33);
		if (stop!=null)requestStopStopNoteMask=StopTimetable.getNoteMaskForNoteType(stop.notes, (byte) 33);
		int nowmins= tt.getComparableNowMinutes();
        // The names are swapped: scrollY ends up holding a column index and scrollX a row index,
        // and the scroll values below use them that way round.
        int scrollY = mScrollPositionX;
        int scrollX = mScrollPositionY;
        
        StopRow k[] = day.rows;
        
        int max_stop_times=0;
        int maxtw=0;
        Vector vNotes=new Vector();
        Vector wheelChairs=new Vector();
        int FULL_NOTE_MASK;
        int max_notes=0;
        int max_days=0;
        FULL_NOTE_MASK=0;
        for (int i=0; i<k.length;i++){ 
        	StopRow row=k[i];
        	//create a new 2d notes vector of all underlying Notes.
        	Vector rowNotes=new Vector();
        	Vector rowW=new Vector();
        	StopTime[] tstring=row.times;
        	max_stop_times=Math.max(max_stop_times, tstring.length);
            for (int q=0; q<tstring.length; q++){
            	StopTime stopTime = tstring[q];
            	// Once any time carries a day restriction, the flag stays set, and every later
            	// time's weekday text is measured.
            	FULL_NOTE_MASK|= (stopTime.days != 0) ? 1 : 0;
            	if (FULL_NOTE_MASK!=0){
            	  int sw = (int) mainPaint.measureText(WeekdayCharacters.getInstance().getWeekdayNames(stopTime.days));
            	  if (sw>max_days){
            		  max_days=sw;
            	  }
            	}
            	// Low-floor bits are left out of the count because drawSTT shows them as
            	// underlining rather than note text.
            	max_notes=Math.max(max_notes,XUtils.countOneBits(stopTime.notes&~lowFloorNoteMask)+XUtils.countOneBits(stopTime.stopNotes&~stopLowFloorMask));
            	String wholeString = TTUtils.getNotesAsText(stopTime.notes, stopTime.stopNotes, notes, stop);
            	boolean has = TTUtils.containsWheelChair(wholeString);
            	rowW.add(Boolean.valueOf(has));
            	String pTW = TTUtils.removeWheelChairFrom(wholeString);
			    rowNotes.add(pTW);
			    // The wheelchair bitmap is decoded once, on the first cell that needs it; its
			    // width is then added to that cell's text width.
			    if (wheelChair==null&&has){
			    wheelChair = BitmapFactory.decodeResource(getResources(), R.drawable.wheel_chair);
		        }
			    int wwidth = wheelChair!=null?wheelChair.getWidth():0;
			    int tw=(int) boldPaint.measureText(pTW)+1+(has?wwidth:0);
		        if (tw>maxtw){
		        	maxtw=tw;
		        }
		        // Only when no position was passed in, the first time later than now becomes the
		        // scroll target.
		        if ((scrollY==-1&&scrollX==-1) &&
		        tt.getComparableMinutes((row.hour*60+stopTime.minute))>nowmins){
		            scrollY=q;
		        	scrollX=i;
		        }  
		             
		    } 
            vNotes.add(rowNotes);
            wheelChairs.add(rowW);


        }   
		rows=k;
        // With no later departure today, the view starts at the top-left cell.
        if (scrollY==-1){
        	scrollY=scrollX=0;
        }
		tableh=k.length;
		tablew=max_stop_times;
		// Example: an "A" 10 px wide, note text 40 px and weekday text 20 px give 30 + 1 + 40 + 20
		// = 91 px per cell.
		cellw=(int)(XPaint.p.measureText("A"))*3+1+maxtw;
		myNotes=new String [vNotes.size()][];
		myNotesWheelchair=new Boolean[wheelChairs.size()][];
		for (int i=0; i<myNotes.length; i++){
			Vector  vR = (Vector) vNotes.elementAt(i);
			Vector vW=(Vector)wheelChairs.elementAt(i);
			myNotes[i]=new String[vR.size()];
			myNotesWheelchair[i]=new Boolean[vW.size()];
			vR.copyInto(myNotes[i]);
			vW.copyInto(myNotesWheelchair[i]);
		}
		cellw=cellw+max_days;
		
		screenw=(int)(width-XPaint.p.measureText("00:")-1)-(int)paddingL;
			
		// One bold text line is reserved for the header, or two when a stop is known.
		screenh=height-( XPaint.pb.getTextHeight()*(stop!=null?2:1));
	
		cellh=mainPaint.getTextHeight()*HEIGHT_MULTI;
	
		colors=tt.colors;
		if (tt.daycolors!=null){
		  try{
		   int index=0;
		    while (day.daymask!=tt.days [index])index++;
		    colors=tt.daycolors[index];
		
		  }catch (ArrayIndexOutOfBoundsException e){
		
		  }
		}

		scaledBoldPaint.setTextSize(LINE_SIZE_MULTI*XPaint.textSize*DENSITY);
		int lineheight=scaledBoldPaint.getTextHeight();
		// Example: 6 columns of 91 px against a 400 px view allow 146 px of horizontal scroll.
		maxW=cellw*tablew-screenw;
		maxH=cellh*day.rows.length-screenh+lineheight;
		if (maxW<0)maxW=0;
		if (maxH<0)maxH=0;
		// Converts cell indexes to pixels and caps them at the scroll limits before a zero-length
		// startScroll jumps there from 0,0.
		int scrollVal= (int) (scrollX*getCellHeight());
		int scrollXVal=(int) (scrollY*getCellWidth());
		scrollVal=CAP(scrollVal, (int) maxH);
		scrollXVal=CAP(scrollXVal, (int) maxW);
		mScroller.startScroll(0, 0, scrollXVal, scrollVal, 0);

		isInitiated=true;		

	}

	   protected void onDraw(Canvas canvas) {

           super.onDraw(canvas);
		if (tt==null){
			return;	
		}

          // The layout frame draws only the background; the next timer tick triggers the first
          // full draw.
          if (!isInitiated)InitAllFirstDraw();else
          drawSTT(canvas);
	   }


	
	
	
/**
 * Prefers tt.lineNumber, then the first word of tt.name, or the whole name when it has no space.
 * Values of four or more characters keep their first three, so "1234" gives "123". When tt.linenos
 * is set, a single space is returned; a missing value gives three spaces.
 */
private String getLineNumber(){
   if (tt==null){
	  return "   ";
   }	
   
   String[] linenos = tt.linenos;
   
   String lineno = " ";
   if (linenos==null){
	   lineno=tt.lineNumber;
	   if (lineno==null){
		 try{
		   lineno=tt.name;
		   lineno=lineno.substring(0,lineno.indexOf(" "));
		 }catch (StringIndexOutOfBoundsException e){
		  lineno=tt.name;
		 }
	   }
	   if (lineno!=null &&
    	   lineno.length()>=4){
    	   lineno=lineno.substring(0,3);
       }
   }  
   if (lineno==null){
	   lineno="   ";
   }
   return lineno;
   
}

/**
 * Starts from the stop name looked up with stopID and replaces it with the selected stop's text
 * when present. It drops a leading word equal to the line number, so "12 Central" with line "12"
 * gives "Central". A name without a space throws inside the try and is returned whole.
 */
private String getStopAreaName(){
	
  Stop mystop=stop;  
  String area="";
  
  try{
   area= tt.directions[direction].stops[stopID].name;
 
   if (mystop!=null){
     area=mystop.toString();
   }
   int rindex=area.indexOf(" ");
String sub=area.substring(0,rindex);
   if (sub!=null&&sub.equals(getLineNumber())){
   area=area.substring(rindex+1);	
  }
  }catch (Exception e){
	
  }
  
  return area;
	
}


/**
 * Paints one frame: background, then each visible hour row's minute cells with notes, then the
 * hour label, then the scroll bars. Palette entries 0, 1, 3, 5, 7 and 10 are read, so colors needs
 * at least eleven entries.
 */
private void drawSTT(Canvas canvas) {
	int screenWidth= (int) (getWidth()-paddingR);// width of view/screen
	int screenHeight=getHeight(); //height of view/screen
	Timetable tt = this.tt;
	
	int nowmins= tt.getComparableNowMinutes();
	int[] colors = this.colors;
	int rowHeight=(int) (mainPaint.getTextHeight()*HEIGHT_MULTI);
    
    
	mainPaint.setColor(colors[0]);
    canvas.drawPaint(mainPaint);
    

	//------------------//
	
	int toph=mScroller.getCurrY();
			
	int leftside=mScroller.getCurrX();

	
    
	//=========LINE NUMBER SECTION ========================================//
    
	float LINE_NO_TEXT_SIZE = LINE_SIZE_MULTI*XPaint.textSize*DENSITY;
	scaledBoldPaint.setTextSize(LINE_NO_TEXT_SIZE);
    int lineheight=scaledBoldPaint.getTextHeight();
    DrawUtils.clipRect(canvas, (int)paddingL,  0,  screenWidth, 1+lineheight);
    
	scaledBoldPaint.setColor(colors[1]);
    scaledBoldPaint.setTextAlign(Paint.Align.LEFT);
    String lineno=this.getLineNumber();
	scaledBoldPaint.measureText(lineno);

    canvas.restore();
 
	//=====END LINE NUMBER SECTION ========================================//
	 	   
	StopRow[] rows=this.rows;
	// Selection highlight: palette entry 3 at alpha 65.
	int Transparent = Color.argb(65, Color.red(colors[3]), Color.green(colors[3]),Color.blue(colors[3]));
	int  overrideColor = colors[1];
	int hlColor=colors[10];
	int timeColor=colors[7];
	boolean usehourtime;
	// flag 4: draw exact times in bold
	if (((tt.flags&4)!=0)){
	   usehourtime=true;	
	}else{
	   usehourtime=false;
	}
    
	int imageSize = DrawUtils.getImageSize(1);
	float cellw=this.cellw;
	// stepWidth plus imageSize equals cellw, so columns advance by exactly one cell width.
	int stepWidth=(int) (cellw-imageSize);
	int halfDigitsWidth=(int) mainPaint.measureText("00")/2;
	int hourWidth=(int) boldPaint.measureText("00 ");
    // Whole columns scrolled past; for example, 200 px at 91 px per cell gives column 2.
    int first_col = (int) Math.max(0,leftside/this.cellw);

    int tableleft=hourWidth+imageSize;
    tablex=tableleft;
    this.tabley=0;
    int tableRight=screenWidth-tableleft;
    
	screenw=tableRight;
    screenh=screenHeight;
    
    // Row y starts at minus the vertical offset, so rows scrolled above the top get negative y.
    int casey=-toph;
	mainPaint.setAntiAlias(false);
    int red = Color.red(colors[5]);
	int green = Color.green(colors[5]);
	int blue = Color.blue(colors[5]);
	mainPaint.setColor(Color.argb(45, red, green, blue));
	mainPaint.setAntiAlias(true);

	// find the first departure after now; fall back to the first time
	int currentRow=-1;
	int currentCol=-1;
	// The loop ends either on a later time or when rows[k] throws past the end. In that case,
	// including an empty table, the current cell falls back to 0,0.
	for (int k=0; currentRow==-1; k++){
		StopRow r;
		StopTime[] times;
		try{
			r = rows [k];
			times=  r.times;
		}catch (Exception e){
			currentRow=0;
			currentCol=0;
			break;
		}
		try{
			for (int i=0; i<times.length; i++ ){
				StopTime time = times[i];
				if (tt.getComparableMinutes((r.hour*60+time.minute))>nowmins){
					currentRow=k;
					currentCol=i;
					break;
				}
			}
		}catch (Exception e){
			// skip rows that cannot be evaluated
		}
	}

	boolean showListChangeIndicator=true;
    // Draws rows until the next one would start below the view.
    for (int k=0; casey<screenHeight && k<rows.length; k++){
  	    String[] notesArray=myNotes[k];
		Boolean[] wheelChairArray = myNotesWheelchair[k];

  	    StopRow r = rows [k];
  	    StopTime[] times= r.times;

		int hl=0;    
  	    DrawUtils.clipRect(canvas, tablex, Math.max(0,casey), tableRight,screenHeight);
  	    // Starts at the first visible column, shifted left by the part of it already scrolled
  	    // past: 200 px at 91 px per cell leaves an 18 px shift.
  	    int casex=(int) (tablex-(leftside-(first_col*this.cellw)))+(int)paddingL;

	    int rtofirst;
	    int textColor;
	  try{
  	  for (int i=0; casex<screenWidth && i<times.length; i++ ){
		  StopTime time = times[i];
  		  // A stored minute of 60 yields -1, and that cell copies the passed state of the cell
  		  // before it.
  		  int minutes =time.minute!=60?tt.getComparableMinutes((r.hour*60+time.minute)):-1;

  		  rtofirst=minutes;
  		  int diff = StopTimetable.getMinutesDiff(nowmins, minutes);
	 
		// hl = 1 marks a time with a negative difference from now; it is drawn in the highlight
		// colour.
		if ((minutes==-1&&hl==1)||minutes != -1&&diff<0){
			hl = 1;
		}else{
	    hl=0;	
		}
		
		boolean isCurrent=false;
			// When the next departure opens the following hour, the last cell of this hour is
			// marked passed. Otherwise the cell just before the current one is.
			if (currentCol==0&&k+1==currentRow){
			if (i==times.length-1){
		        hl = 1;
			}
			}else
	        if (k==currentRow&&i==currentCol){
	        	isCurrent=true;
	        }else
	        if (k==currentRow&&i==currentCol-1){
			  	hl = 1; 
			}

	        // Columns left of first_col are skipped without advancing casex, because casex already
	        // starts at first_col.
	        if (i >= first_col){
		    	textColor = hl!=0?hlColor:overrideColor;

		    	XPaint currentPaint = mainPaint;
		    	// With flag 4, approximate times use the regular paint and exact ones the bold
		    	// paint; without it, approximate times are italic and exact ones regular.
		    	if (rtofirst!=-1){
		    		if (usehourtime){
			    	currentPaint = time.approx?mainPaint:boldPaint;
			    }else {
			    	currentPaint = time.approx?italicPaint:mainPaint;
			    }
		    	}

		    	currentPaint.setColor(textColor);
		    	boolean hasNote=(time.notes&lowFloorNoteMask)!=0||(time.stopNotes&lowFloorStopNoteMask)!=0;
		    	
                currentPaint.setUnderlineText(hasNote);
				String ITEM=time.getMinuteText();
				int tw2 = (int)currentPaint.measureText(ITEM);
				int textEnd;

  		    	// Text at least half as wide as "00" is drawn left-aligned; narrower text is
  		    	// centred half a "00" width in. The current departure gets full alpha, fake bold
  		    	// and the current-time size, and everything else alpha 120. Each branch restores
  		    	// size, alignment and boldness because these paints are shared by every cell.
  		    	if(tw2>=halfDigitsWidth) {
  		    		if (!isCurrent){
						currentPaint.setAlpha(ALPHA_PASSED);
						canvas.drawText(ITEM, casex + imageSize, casey + cellh - currentPaint.getCorr() * 2, currentPaint);
  		    		}else{
  		    			currentPaint.setAlpha(ALPHA_CURRENT);
  		    			currentPaint.setFakeBoldText(true);
						float oldTextSize = currentPaint.getTextSize();
						currentPaint.setTextSize(currentTimeTextSize);
  		    			canvas.drawText(ITEM, casex + imageSize, casey + cellh - currentPaint.getCorr() * 2, currentPaint);
						currentPaint.setTextSize(oldTextSize);
  		    			currentPaint.setFakeBoldText(false);
  		    		}
  		    		textEnd=casex+tw2;
  		    	}else if (!isCurrent){
  		    		currentPaint.setTextAlign(Paint.Align.CENTER);
  		    		currentPaint.setAlpha(ALPHA_PASSED);
  		    		float yPos = casey + cellh - currentPaint.getCorr() * 2;
  		    		int centerX = casex + halfDigitsWidth;
  		    		canvas.drawText(ITEM, centerX + imageSize, yPos, currentPaint);
  		    		currentPaint.setTextAlign(Paint.Align.LEFT);
  		    		textEnd=centerX+tw2/2;
  		    	}else {
  		    		currentPaint.setAlpha(ALPHA_CURRENT);
  		    		currentPaint.setFakeBoldText(true);
  		    		currentPaint.setTextAlign(Paint.Align.CENTER);
					float oldTextSize = currentPaint.getTextSize();
					currentPaint.setTextSize(currentTimeTextSize);
  		    		float yPos = casey + cellh - currentPaint.getCorr() * 2;
  		    		int centerX = casex + halfDigitsWidth;
  		    		canvas.drawText(ITEM, centerX + imageSize, yPos, currentPaint);
					currentPaint.setTextSize(oldTextSize);
  		    		currentPaint.setTextAlign(Paint.Align.LEFT);
  		    		currentPaint.setFakeBoldText(false);
  		    		textEnd=centerX+tw2/2;
				}
  		    	
				// Shades the cell text whose source row matches the selection.
				if (time.rowIndex==selectedRowIndex){
					mainPaint.setColor(Transparent);
					canvas.drawRect((float) casex, casey + mainPaint.getCorr() * 2, casex + (int) tw2, casey + scaledMainPaint.getTextHeight() + mainPaint.getCorr() * 2, mainPaint);
					mainPaint.setColor(overrideColor);
				}
				currentPaint.setUnderlineText(false);
		    	// Request-stop mark, note text, wheelchair icon and weekday text are laid out left
		    	// to right from the end of the minute text.
		    	int shidXpos = textEnd;
				shidXpos+=DrawUtils.getImageSize(1);
		    	if ((time.notes&requestStopNoteMask)!=0||(time.stopNotes&requestStopStopNoteMask)!=0){
					// The request-stop circle is a third of the row height across.
					float size = rowHeight / 3.0f;
					float radius = size / 2;
					mainPaint.setColor(hl == 1 ? hlColor : timeColor);
					mainPaint.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(shidXpos + radius + imageSize * 2, casey + cellh - mainPaint.getCorr() * 2 - radius, radius, mainPaint);
					mainPaint.setStyle(Paint.Style.FILL);
					shidXpos+=size+(imageSize*3);
					
		    	}
				String note = notesArray[i];
				Boolean wheel = wheelChairArray[i];
				if (note!=null){
						int c=boldPaint.getColor();
						float size=boldPaint.getTextSize();
						boldPaint.setColor(hl == 1 ? hlColor : timeColor);
						// Note text uses 75% of the main size near the top of the cell. The bold
						// paint's colour and size are put back afterwards because the hour labels
						// use it next.
						boldPaint.setTextSize(mainPaint.getTextSize()*0.75f);
						int h=boldPaint.getTextHeight();
						float yPos = casey + h + h*0.50f;
						canvas.drawText(note, shidXpos, yPos, boldPaint);
						shidXpos+=boldPaint.measureText(note)+imageSize;
						boldPaint.setColor(c);
						boldPaint.setTextSize(size);
						if (wheel!=null&&wheel&&wheelChair!=null){
							canvas.drawBitmap(wheelChair,shidXpos,yPos-wheelChair.getHeight(),mainPaint);
							shidXpos+=wheelChair.getWidth();
						}
				}
				if (time.days!=0){
						mainPaint.setColor(overrideColor);
						mainPaint.setColor(hl==1?hlColor:overrideColor);
						float yPos = casey + cellh  - mainPaint.getCorr() * 2;
						canvas.drawText(WeekdayCharacters.getInstance().getWeekdayNames(time.days),shidXpos,yPos,mainPaint);
				}
				casex += stepWidth+imageSize;
  		     }
  	  }
	  }catch (ArrayIndexOutOfBoundsException e){
		// incomplete row data: stop drawing this row
	  }
		// Drops the clip set for this row's cells.
		canvas.restore();

      //=====================Side header table==================================//


      int leftedge=(int) paddingL;

		DrawUtils.clipRect(canvas, 0,imageSize,screenWidth,screenHeight);
		boldPaint.setTextSize(HOUR_TEXT_SIZE);
		int hWidth=(int) boldPaint.measureText("00 ");
      boldPaint.setColor(overrideColor);

      	// Hours are zero-padded to two digits, so 7 becomes "07".
      	int hValue= r.hour;
		String hourString = String.valueOf(hValue);
		if (hValue < 10){

            hourString = "0" + hourString;
        }
      	canvas.drawText(hourString, leftedge, casey + cellh - boldPaint.getCorr(), boldPaint);
		boldPaint.setTextAlign(Paint.Align.LEFT);
		boldPaint.setTextSize(normalTextSize);
		mHourSize = hWidth+paddingL;
		canvas.restore();
      
      //==================================//
  	casey+=cellh+imageSize;
      if (casey <0){
		casey--;
		if (showListChangeIndicator){
			showListChangeIndicator=false;
			casey--;
		}
      }

  	  
    }
    
    float tabley = this.tabley;
    // The vertical bar spans the full width below the table top, and the horizontal bar spans from
    // the table's left edge to the right.
    drawScrollBar(canvas, 0f, tabley + imageSize, screenWidth + paddingR, screenHeight - (tabley + imageSize), 0);
    float x = this.tablex;
    drawScrollBar(canvas,x,0f,screenWidth-x+paddingR, (float) screenHeight,1);


}




public boolean onTouchEvent(MotionEvent event) {
    boolean val = mGestureDetector.onTouchEvent(event);
    return val || super.onTouchEvent(event);
}

    /**
     * The target must lie strictly between 0 and the limit, so with a limit of 0 the axis never
     * scrolls through onScroll.
     */
    private boolean canScrollX(float dx) {
        float x = mScroller.getCurrX() + dx;
        return  x > 0 && x < maxW;

    }

    private boolean canScrollY(float dy) {
        float y = mScroller.getCurrY() + dy;
        return  y > 0 && y < maxH;

    }


    /**
     * Applies the same axis lock as onScroll and bounds the fling to 0..maxW and 0..maxH.
     */
    private void fling(int velocityX, int velocityY) {
        if(current == SCROLL_DIR.HORIZONTAL)
            velocityY = 0;
        else
        if(current == SCROLL_DIR.VERTICAL)
            velocityX = 0;
        mScroller.forceFinished(true);
        mScroller.fling(mScroller.getCurrX(), mScroller.getCurrY(), velocityX, velocityY, 0, (int)maxW, 0, (int)maxH);
        ViewCompat.postInvalidateOnAnimation(this);
    }


    /**
     * While the scroller is still moving, each frame puts the scroll bars back to full visibility
     * and restarts the fade delay.
     */
    public void computeScroll() {
        super.computeScroll();
        if(mScroller.computeScrollOffset()) {
			resetScrollVariables();							
            ViewCompat.postInvalidateOnAnimation(this);
        }
	}

	protected void resetScrollVariables() {
		scrollAlpha = 160;
		delay_timer = 0;
		showScrollBar = true;
	}



	public void drawScrollBar(Canvas c, float x, float y, float w, float h, int dir) {
        drawScrollBar(c, (int)x, (int)y, (int)w, (int)h, dir);
    }

    /**
     * dir 0 measures the vertical bar, anything else the horizontal one. total is the table's
     * pixel extent plus the visible size modulo the cell size.
     */
    public void drawScrollBar(Canvas c, int x, int y, int w, int h, int dir){	
	if (showScrollBar){	
		int size,total,offset;
		// dir 0 is the vertical bar
		if (dir==0){
		
         size	= screenh;
		 offset=mScroller.getCurrY();
		 total = (int) ((int)getTableScreenHeight()+size%getCellHeight());

		}else{
		
	     size	= screenw;
		 offset=mScroller.getCurrX();
		 total = (int) ((int)getTableScreenWidth()+size%getCellWidth());
	    }
		drawScrollBar0(c, x, y, w, h, dir, total, size, offset, scrollAlpha<<24|SCROLL_COLOR);
	  }	
    }
	  
    
	protected float getTableScreenHeight() {
        return getTableHeight()*getCellHeight();
    }
    
    protected float getTableScreenWidth() {
        return getTableWidth()*getCellWidth();
    }

    public float getCellHeight(){
    	return cellh;
    }
    
    protected int getTableHeight(){
    	return (int) (tableh);
    }

    public float getCellWidth(){
    	return cellw;
    }
    
    protected int getTableWidth(){
    	return (int)(tablew);
    }

/**
 * 
 * @param c
 * @param x left pixel off image 
 * @param y top pixel off image
 * @param w pixel width 
 * @param h pixel height
 * @param dir 0 for vertical, otherwise horizontal
 * @param total total pixel height
 * @param size pixel height of current view
 * @param offset pixel top of current view
 * @param color RGB colour; the current scroll alpha is applied to it
 */

    public void drawScrollBar(Canvas c, int x, int y, int w, int h, int dir, int total,int size,int offset, int color){	
    	// Same as drawScrollBar0 but takes a plain RGB colour and adds the current fade alpha.
    	if (showScrollBar)drawScrollBar0(c, x, y, w, h, dir, total, size, offset, scrollAlpha<<24|color);
      }
      /**
       * 
       * @param c
       * @param x left pixel off image 
       * @param y top pixel off image
       * @param w pixel width 
       * @param h pixel height
       * @param dir 0 for vertical, otherwise horizontal
       * @param total total pixel height
       * @param size pixel height of current view
       * @param offset pixel top of current view
       * @param color ARGB colour of the bar
       */

        protected void drawScrollBar0(Canvas c, int x, int y, int w, int h, int dir, int total,int size,int offset, int color){	
            // No bar is drawn when the content fits or any size is zero, which also avoids the
            // divisions below.
            if (total==0||size==0||size>=total)return;
        	int space;
    		if (dir==0){
    		  space=h-1;
    		}else{
    	      space=w-1;
    	    }
    		// The thumb length is proportional to the visible share: a 400 px track, 800 px
    		// visible and 1600 px total give 200 px.
    		int s = space*size/total;

    	    // Offsets past either end shrink the thumb by the share that is out of range.
    	    if (offset < 0){
    		  int w2 = - offset * s / size;
    		  s-=w2;
    		}else
    	    if (offset>total-size){
    	      int w2 = (offset-total+size) * s / size;
    	      s-=w2;
    	    }
    		
    	    if (s<6)s=6;
    	    int _ll = space - s;
    	    // Places the thumb along the free track in proportion to the offset, clamped to
    	    // 1..free. For example, a 200 px free track at offset 400 of 800 gives 101.
    	    int l = (offset)*_ll/(total-size)+1;
    	    
    	    if (l<1){
    		  l=1;	
    		}else
    		if (l>=_ll){
    		  l=_ll;	
    	    }
    		if (dir==0){
    	      // Bars are 4 px thick and sit 5 px in from the right or bottom edge.
    	      drawVerticalScroll(c,x+w-5,y+l,4, s, color);
    	    }else{
    	      drawHorizontalScroll(c,x+l,y+h-5,s, 4, color);
    	    }
    	    
    	  }

        /**
         * Three rectangles: the one-pixel end caps are inset by one pixel, which trims the
         * corners.
         */
        protected void drawVerticalScroll(Canvas c, int x, int y, int w, int h, int p){
      	
      	 mainPaint.setColor(p);	
      	 mainPaint.setStyle(Paint.Style.FILL);
      	 c.drawRect(x+1,y, x+w - 1, y+1, mainPaint);
         c.drawRect(x, y+1, x+w, y+h-1, mainPaint);
         c.drawRect(x+1,y+h-1, x+w - 1, y+h, mainPaint);
        }
        
        protected void drawHorizontalScroll(Canvas c, int x, int y, int w, int h, int p){
        	 mainPaint.setColor(p);	
        	 mainPaint.setStyle(Paint.Style.FILL);
        	 c.drawRect(x,y+1, x+1, y+h - 1, mainPaint);
          c.drawRect(x+1, y, x+w-1, y+h, mainPaint);
          c.drawRect(x+w-1,y+1, x+w , y+h - 1, mainPaint);
        }

	/**
	 * Returns value capped at max, or 0 when the cap is negative; values below zero pass through.
	 * CAP(500, 300) is 300, CAP(500, -10) is 0 and CAP(-5, 300) is -5.
	 */
	public static int CAP(int value, int max){
		int mv= value;  	
		if(mv>max){
			int offset=mv-max;
			mv-=offset;
			if (mv<0){
				mv=0;
			}
		}
		return mv;

	}

	public void cleanup() {
		stopTimer();
	    onClick=null;
	  }

	  public void onPause() {
		stopTimer();
		
	  }
	  public void onResume() {
		startTimer();
	 
	  }

	/**
	 * Builds a legend for everything used on this day type. Entries go in this order: direction
	 * notes, stop notes, one per weekday bit, then the stop's info lines. Returns null when there
	 * is nothing to list.
	 */
	public Note[] getNotes() {
        int daymask=0;
        int shidmask=0;
        int otherstopmask=0;
        StopRow[] myRows = day.rows;
        for (int rowIndex = 0; rowIndex < myRows.length; rowIndex++){
            StopTime[] times = myRows[rowIndex].times;
            for (int colIndex = 0; colIndex < times.length; colIndex++){
                StopTime myTime = times[colIndex];
                shidmask |= myTime.notes;
                otherstopmask |= myTime.stopNotes;
                daymask |= myTime.days;
            }
        }
        int size = 0+XUtils.countOneBits(shidmask)+XUtils.countOneBits(otherstopmask)+XUtils.countOneBits(daymask);
        String[] infoLines = null;
        if (stop!=null){
        	String info = stop.info;
			if (info!=null){
			  infoLines= StringUtils.split(stop.info,'\n');
			  size += infoLines.length;
			}
        }

        Note[] result = null;
        if (size > 0) {
            result = new Note[size];
        } else {
            return null;
        }
        int count = 0;
        count = TTUtils.fillNotes(result, count, shidmask, notes);
		if (stop!=null)count = TTUtils.fillNotes(result, count, otherstopmask, stop.notes);
		WeekdayCharacters instance = WeekdayCharacters.getInstance();

		// Bits 0 to 6 map to AbstractTimetable.DAY_IDS, so a mask of 0b101 adds entries for
		// indexes 0 and 2.
		byte i = 0;
        byte mask = 1;
        for (; i < 7; i++){
            if ((daymask & mask) != 0){
                result[count++] = new Note(instance.getWeekdayNames(mask), getResources().getString(AbstractTimetable.DAY_IDS[i]), (byte)-1);
            }
            mask <<= 1;
            
        }
        if (infoLines!=null){
        	try{
        		for (int q=0; q<infoLines.length; q++){
        			result[count++]=new Note(null,infoLines[q]);
        		}
        	}catch (ArrayIndexOutOfBoundsException e){
        		return result;
        	}
        }
        return result;
	}

	/**
	 * Rounds the horizontal offset to the nearest column: 150 px at 91 px per cell gives (150 +
	 * 45) / 91 = 2. Returns 0 before layout, while the cell width is 0.
	 */
	public int getScrollXIndex() {
		int w = 	(int) getCellWidth();
		int x = (mScroller.getCurrX() + (int)(w/2));
		if (w == 0) {
			return 0;
		}
		return  x / w;
	}
	public int getScrollYIndex() {
		int h = 	(int) getCellHeight();
		int  y = (mScroller.getCurrY()+ (int)(h/2));
		if (h == 0) {
			return 0;
		}
		return y / h;
	}
	/**
	 * Takes this stop's time from each row of the day type in order and groups consecutive times
	 * with the same hour into one StopRow. An hour that comes back after another hour starts a new
	 * row. Each StopTime keeps its source row index, the row's day mask and the merged row and
	 * time notes.
	 */
	public static StopDay createStopDay(Timetable timetable, int stopId, DayType day) {
	        StopDay stopDay = new StopDay();
	        stopDay.daymask = day.daymask;
	        stopDay.name = day.name;
	        Vector stopRows = new Vector();
	        Vector stopTimes = new Vector();

	        int lastHour = -1;
	        short rowIndex = 0;
	        for (; rowIndex < day.rows.length; rowIndex++) {
	            Row row = day.rows[rowIndex];
	            Time time = row.findTime(stopId);
				if (time==null || !time.isValidMinutes())continue;
	                // Example: 485 minutes gives hour 8, minute 5.
	                int hour = time.minutes / 60, minute = time.minutes % 60;
	                if (hour != lastHour) {
	                    addStopRow(stopRows, lastHour, stopTimes);
	                    // Clearing is done after addStopRow has copied the pending times into the
	                    // finished row.
	                    stopTimes.removeAllElements();
	                    lastHour = hour;
	                }
	                StopTime stopTime = new StopTime();
	                stopTime.rowIndex = rowIndex;
					stopTime.approx = time.approximate;
	                stopTime.days = row.daymask;
	                stopTime.minute = (byte) minute;
	                stopTime.notes = row.notes|time.notes;
	                stopTime.stopNotes = time.stopNotes;
	                stopTimes.addElement(stopTime);
	        }
	        // Flushes the last hour group; nothing is added when no valid time was found.
	        if (lastHour != -1) {
	            addStopRow(stopRows, lastHour, stopTimes);
	        }
	        stopDay.rows = new StopRow[stopRows.size()];
	        stopRows.copyInto(stopDay.rows);
	        return stopDay;
	    }
	    /**
	     * Skips empty groups and stores the hour as a byte.
	     */
	    private static void addStopRow(Vector stopRows, int lastHour, Vector stopTimes) {
	        if (stopTimes.size() > 0) {
	            StopRow row = new StopRow();
	            row.hour = (byte) lastHour;
	            row.times = new StopTime[stopTimes.size()];
	            stopTimes.copyInto(row.times);
	            stopRows.addElement(row);
	        }
	    }

	
	/**
	 * Receives the source row index of the tapped time, or -1, on each finger release.
	 */
	public interface StopTTClick{
		void onClick(int selectedIndex);
		 
	}

}
