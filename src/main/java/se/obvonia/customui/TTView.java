/*
 * Draws a scrollable departure timetable as a grid of stops against trips, with header strips,
 * note ids, underlined low-floor times, shading for departures still ahead and scroll bars that
 * fade out. setData stores the timetable, direction and day type, clears the initialised flag and
 * starts a repaint timer. The next onDraw only runs InitAllFirstDraw, which computes cell sizes,
 * scroll limits, note masks, the palette and the starting scroll offset. Later draws go to
 * drawHorizontal or drawVertical, which read the offset from the shared Scroller. The gesture
 * listener moves that Scroller, computeScroll and the timer show and fade the scroll bars, and
 * onTouch hit-tests taps for the TTOnClick callback.
 */
package se.obvonia.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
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
import se.obvonia.android.helpers.ViewHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.timetable.Models.DayType;
import se.obvonia.android.mobitime.timetable.Models.Direction;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.android.mobitime.timetable.Models.Row;
import se.obvonia.android.mobitime.timetable.Models.Stop;
import se.obvonia.android.mobitime.timetable.Models.Time;
import se.obvonia.android.mobitime.timetable.Models.TimeTablePreferences;
import se.obvonia.android.mobitime.timetable.Models.Timetable;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.WordWrap;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.util.WeekdayCharacters;
import se.obvonia.util.XUtils;

/**
 * The view registers itself as its own touch listener, so onTouch sees each event first; because
 * it returns false, onTouchEvent and the gesture detector then receive the same event.
 */
public class TTView extends View implements View.OnTouchListener {
   private XPaint paint;
   private XPaint boldPaint;
   private XPaint italicPaint;
   /**
    * Largest scroll offsets in pixels: a cell size times the cell count minus one cell, raised to
    * 0 if negative; they bound canScrollX, canScrollY and fling.
    */
   private float maxW;
   private float maxH;
   /**
    * True selects the horizontal layout, with stops across the top and rows going down; false puts
    * stops down the left side and one column per row.
    */
   private boolean orient;
   private float cellw;
   private float cellh;
   /**
    * Visible table area in pixels, set in InitAllFirstDraw and recomputed on every draw; scroll
    * bars use it as the visible extent.
    */
   private int screenw;
   private int screenh;
   /**
    * Recent dominant scroll axes, true for horizontal and false for vertical, written by
    * setHistory and read at both ends by updateDirection.
    */
   private boolean[] mScrollHistory = new boolean[5];
   private static final byte SCROLL_HISTORY_SIZE = 5;
   private boolean hasdays;
   /**
    * False from setData until InitAllFirstDraw finishes; while false, onDraw lays out the table
    * and paints nothing.
    */
   private boolean isInitiated;
   enum SCROLL_DIR {VERTICAL, HORIZONTAL, DIAGONAL}

   /**
    * Scale applied to the text size while stop names are drawn.
    */
   private static final float TXTSIZE_RED = 0.9f;

   /**
    * Axis lock for scrolls and flings; setData resets it to DIAGONAL and updateDirection only ever
    * sets HORIZONTAL or VERTICAL.
    */
   private SCROLL_DIR current;

   private GestureDetectorCompat mGestureDetector;

   private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

      // Returning true is required for the detector to keep delivering scroll and fling callbacks
      // for this gesture; stopping the scroller also halts a running fling on touch.
      @Override
      public boolean onDown(MotionEvent e) {
         // Abort any active scroll animations
         mScroller.forceFinished(true);
         return true;
      }

      // Distances are the previous position minus the current one, so dragging left gives a
      // positive distanceX and a larger offset. The bounds checks use the raw distances before the
      // axis lock zeroes one of them. A move landing on or beyond a bound is dropped for that
      // axis: with maxW 500, currX 495 and distanceX 10, 505 is not below 500, so only the
      // vertical part moves. The zero-length startScroll lands on its target at the next
      // computeScrollOffset.
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                              float distanceY) {
         boolean xcandraw = canScrollX(distanceX);
         boolean ycandraw = canScrollY(distanceY);
         setHistory(Math.abs(distanceX), Math.abs(distanceY));
         updateDirection();

         if (current == SCROLL_DIR.HORIZONTAL) {
            distanceY = 0;
         } else if (current == SCROLL_DIR.VERTICAL) {
            distanceX = 0;
         }


         if (ycandraw && xcandraw) {

            mScroller.startScroll(mScroller.getCurrX(), mScroller.getCurrY(), (int) distanceX, (int) distanceY, 0);
         } else {
            if (!xcandraw && ycandraw) {

               mScroller.startScroll(mScroller.getCurrX(), mScroller.getCurrY(), 0, (int) distanceY, 0);
            } else {
               if (!ycandraw && xcandraw) {

                  mScroller.startScroll(mScroller.getCurrX(), mScroller.getCurrY(), (int) distanceX, 0, 0);
               }
            }

         }


         return true;
      }

      // Fling velocity is positive when the finger moves right or down, while the offset has to
      // shrink then, hence the negation.
      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                             float velocityY) {
         TTView.this.fling((int) -velocityX, (int) -velocityY);
         return true;
      }

      // The double tap is consumed and nothing else happens.
      @Override
      public boolean onDoubleTap(MotionEvent evt) {


         return true;
      }
   };

   /**
    * Layout inflation uses this constructor; the shorter ones delegate here.
    */
   public TTView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      inits(context);
   }

   public TTView(Context context) {
      this(context,null,0);
      inits(context);
   }

   public TTView(Context context, AttributeSet attrs) {
      this(context,attrs,0);
      inits(context);
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
   }

   /**
    * Asks for a square of DrawUtils.getImageSize(100) plus padding, resolved against the parent's
    * specs and never below the suggested minimum size.
    */
   @Override
   protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
      int desiredWidth = DrawUtils.getImageSize(100);

      // Measure Width
      int width;
      width = Math.max(getSuggestedMinimumWidth(),resolveSize(getPaddingLeft() + desiredWidth + getPaddingRight(), widthMeasureSpec));
      // Measure Height
      int height;

      height = Math.max(getSuggestedMinimumHeight(), resolveSize(desiredWidth + getPaddingTop()+ getPaddingBottom(), heightMeasureSpec));

      // MUST CALL THIS
      setMeasuredDimension(width, height);
   }

   /**
    * Reads slot 0 and the last slot; both true locks horizontal, both false locks vertical, a mix
    * keeps the current lock. The history starts all false, so the first scroll event that is not a
    * horizontal move above the threshold locks vertical at once. Horizontal needs five counted
    * horizontal moves: they fill slots 0 to 4 with true.
    */
   private void updateDirection(){
      if(mScrollHistory[0] && mScrollHistory[mScrollHistory.length-1]){
         current = SCROLL_DIR.HORIZONTAL;
      }else{
         if(!mScrollHistory[0] && !mScrollHistory[mScrollHistory.length-1]){
            current = SCROLL_DIR.VERTICAL;
         }
      }
   }

   /**
    * Smallest per-event distance in pixels that counts as a real move.
    */
   private static final float TRESHHOLD =0.2f;

   /**
    * Write cursor into mScrollHistory, kept in 0..4.
    */
   private int mCurrentPosition;

   /**
    * The larger absolute distance wins; equal distances count as vertical. Horizontal moves write
    * true and step the cursor up, vertical moves write false and step it down, both stopping at
    * the ends. Once locked horizontal with all slots true, five vertical moves are needed to clear
    * slot 0 and switch to vertical. The history is not cleared between gestures.
    */
   private void setHistory(float distanceX,float distanceY){
      if(distanceX > distanceY){
         if(distanceX>TRESHHOLD){

            if(mCurrentPosition < SCROLL_HISTORY_SIZE && mCurrentPosition>=0){

               mScrollHistory[mCurrentPosition++]=true;
               if(mCurrentPosition ==SCROLL_HISTORY_SIZE){
                  mCurrentPosition = SCROLL_HISTORY_SIZE-1;
               }
            }
         }
      }else{
         if(distanceY >TRESHHOLD) {
            if(mCurrentPosition < SCROLL_HISTORY_SIZE && mCurrentPosition>=0){
               mScrollHistory[mCurrentPosition--]=false;
               if(mCurrentPosition <0){
                  mCurrentPosition=0;
               }
            }
         }
      }
   }

   private Timer timer;
   private TimerTask timertask;

   /**
    * Both objects are dropped as well as cancelled because a cancelled java.util.Timer cannot
    * schedule again; startTimer then builds a new one.
    */
   private void stopTimer(){
      if(timertask!=null){
         timertask.cancel();
         timertask = null;
      }
      if(timer!=null){
         timer.cancel();
         timer = null;
      }
   }

   /**
    * The task runs on the Timer's own thread every 33 ms: it advances the scroll-bar fade and
    * requests a redraw with postInvalidate, which can be called from a non-UI thread. While it
    * runs the view redraws about thirty times a second, and that also finishes the first-draw
    * layout.
    */
   private void startTimer(){
      stopTimer();
      if(timer == null)
         timer = new Timer();
      timertask = new TimerTask() {

         @Override
         public void run() {
            showHideScrollBarDelayed();
            postInvalidate();
         }
      };
      timer.schedule(timertask, REPAINT_DELAY	, REPAINT_DELAY);
   }
   private static final int REPAINT_DELAY = 33;
   private static final int MIN_DELAY = 100;
   private int delay_timer;
   /**
    * Each tick adds 33 ms; the fade starts once 100 ms have passed, which is the fourth tick (33,
    * 66, 99, 132). Alpha then drops by 14 per tick: after 12 steps 160 becomes -8, so the bars
    * hide on tick 15, about 495 ms after the last scroll movement.
    */
   protected void showHideScrollBarDelayed(){
      delay_timer+=REPAINT_DELAY;
      if(delay_timer < MIN_DELAY){
         return;
      }
      scrollAlpha-=14;
      if(scrollAlpha<=0){
         showScrollBar = false;
      }
   }

   /**
    * direction and dayindex index into the timetable's arrays. A scrollpos of -1 means scroll to
    * the next departure after now; any other value is a row index used as the starting offset
    * along the row axis. prefs.getScroll(stopno) gives the starting stop position. Layout waits
    * for the next onDraw.
    */
   public void setData(Timetable timetable, int direction, int dayindex,
                       TimeTablePreferences prefs, int stopno, int scrollpos){
      isInitiated = false;
      mScrollIndex = scrollpos;
      this.timetable = timetable;
      this.direction = timetable.directions[direction];
      this.day = this.direction.daytypes[dayindex];
      current = SCROLL_DIR.DIAGONAL;
      rows = this.day.rows;
      prefsScroll = prefs.getScroll(stopno);
      startTimer();
   }

   /**
    * All three paints get the same subhead text size, so widths measured with the regular paint
    * also apply to bold and italic times.
    */
   public void inits(Context context){
      paint = XPaint.p.clone();
      boldPaint = XPaint.pb.clone();
      italicPaint = XPaint.pi.clone();
      float fontsize = context.getResources().getDimension(R.dimen.subhead);
      paint.setTextSize(fontsize);
      boldPaint.setTextSize(fontsize);
      italicPaint.setTextSize(fontsize);
      mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
      mScroller = new Scroller(context);

      phoneDensity = CompatHelper.getDisplayMetrics().density;
      setOnTouchListener(this);
   }

   /**
    * Must run after setData and once the view has a size, since cell sizes and the visible area
    * use getWidth and getHeight. Each loop here ends when an index walks past its array and the
    * ArrayIndexOutOfBoundsException is caught.
    */
   private void InitAllFirstDraw(){
      int notecount = 0;
      int stopnotesmax = 0;
      boolean days = false;
      int nowmins = timetable.getComparableNowMinutes();
      try{
         int i = 0;
         while(true){
            // First pass: whether any row has its own day mask, the largest number of row notes in
            // one row, and the largest number of trip plus stop notes on one time.
            Row row = rows[i++];
            if(row.daymask!=0){
               days = true;
            }
            int v = row.notes;
            int cnt = 0;
            // Counts set bits; the unsigned shift makes negative masks finish too, for example
            // 0b1011 gives 3.
            while(v!=0){
               if((v&1)!=0){
                  ++cnt;
               }
               v>>>=1;
            }
            if(cnt > notecount){
               notecount = cnt;
            }
            Time[] times = row.times;
            for(int j=0;j<times.length;++j){
               Time time = times[j];
               // Times whose note fields are -2 are left out of the widest-note count.
               if(time.notes!=(-2) && time.stopNotes!=(-2)){
                  int stopnotescount =  XUtils.countOneBits(time.notes) +  XUtils.countOneBits(time.stopNotes);
                  if(stopnotescount>stopnotesmax){
                     stopnotesmax=stopnotescount;
                  }
               }
            }
         }
      }
      catch(ArrayIndexOutOfBoundsException aioob){
         // Done.
      }
      hasdays = days;
      noteCount = notecount;
      // Flag 1 selects the horizontal layout
      orient = 0!=(timetable.flags & 1)&&null==timetable.linenos && !hasdays;
      int xx = 0;
      int yy = 0;
      // Second pass: finds the first row whose first valid time at or after stop position
      // prefscroll is later than now, and starts one row before it. The index is already
      // incremented, so a match in row 5 gives i = 6 and a start at row 4. When no row matches,
      // both coordinates stay 0.
      int prefscroll = prefsScroll;
      try{
         int i = 0;
         Time[] times;
         while(true){
            times = rows[i++].times;
            short min = -1;
            try{
               int j = 0;
               while(true){
                  Time time = times[j++];
                  if(time.pos>=prefscroll && time.isValidMinutes()){
                     min = time.minutes;
                     break;
                  }
               }
            }
            catch(ArrayIndexOutOfBoundsException aiof){}
            if(min!=(-1)){
               if(timetable.getComparableMinutes(min)>nowmins){
                  if(orient){
                     xx = prefscroll;
                     yy = Math.max(i-2,0);
                  } else{
                     xx = Math.max(i-2,0);
                     yy = prefscroll;
                  }
                  break;
               }
            }
         }
      }  catch(Exception aiof){}
      // tablew and tableh count cells, not pixels.
      if(orient){
         tableh = rows.length;
         tablew = direction.stops.length;
      } else{
         tablew = rows.length;
         tableh = direction.stops.length;
      }

      int hh = paint.getTextHeight();
      int ww = (int)paint.measureText("A");
      int w = getWidth(), h = getHeight();
      // Horizontal cells are eight "A" widths plus one pixel wide and two text lines tall. maxW
      // puts the last stop column at the left edge: with cellw 81 and 10 stops it is 729.
      if(orient){
         cellw = ww*8+1;
         cellh = hh+hh;
         screenw = w-Math.max(ww/2,ww*noteCount)-1;
         screenh = (int) (h-(cellh+hh));
         maxW = cellw*direction.stops.length - cellw;
         maxH = cellh*day.rows.length - cellh;
      } else{
         // Vertical cells fit a "00000:00A" time plus one pixel, widened by two "A" widths per
         // note id; with an "A" of 10 px and stopnotesmax 2 that adds 40 px.
         cellw = paint.measureText("00000:00A") + 1;
         // Widen the cells to fit the note ids
         if(stopnotesmax>0){
            cellw+=stopnotesmax*ww*2;
         }
         cellh = hh+hh+1;
         screenw = (int) (w-(cellw+paint.measureText("0000")+1));
         // The visible height loses one text line for the table header plus one each for the
         // weekday, line number and notes headers when shown.
         screenh = (int) (h-((hh+ (hasdays ? hh : 0))+(timetable.linenos!=null ? hh:0)+(noteCount > 0 ? hh : 0)));
         maxH = cellh*direction.stops.length - cellh;
         maxW = cellw*day.rows.length - cellw;
      }

      // With a single stop or row the formulas give a negative maximum, which is raised to 0 so no
      // scrolling is possible.
      if(maxW<0) maxW=0;
      if(maxH<0) maxH=0;

      // Note type 32 marks low floor departures
      lowFloorNoteMask = Timetable.getNoteMaskForNoteType(direction.notes, (byte) 32);
      Stop[] stops = direction.stops;
      lowFloorStopNoteMask = new int[stops.length];
      try{
         int i = 0;
         while(true){
            Stop stop = stops[i];
            lowFloorStopNoteMask[i] = Timetable.getNoteMaskForNoteType(stop.notes, (byte) 32);
            ++i;
         }
      } catch(ArrayIndexOutOfBoundsException aioobe){}
      // Starts from the timetable palette and switches to the day-specific palette at the index
      // where timetable.days equals this day's mask; when none matches, the caught exception keeps
      // the default palette.
      colors = timetable.colors;
      if(timetable.daycolors!=null){
         try{
            int i = 0;
            while(true){
               if(day.daymask==timetable.days[i]){
                  break;
               }
               ++i;
            }
            colors = timetable.daycolors[i];
         }
         catch(ArrayIndexOutOfBoundsException aioobe){
         }
      }


      // With -1 both computed start cells are used; otherwise mScrollIndex replaces the row-axis
      // coordinate, y in the horizontal layout and x in the vertical one. Each pixel offset is
      // clamped by CAPX or CAPY and applied with a zero-length scroll from 0,0.
      if(mScrollIndex==-1){
         int masterx = CAPX((int)(xx*getCellWidth()));
         int mastery = CAPY((int)(yy*getCellHeight()));
         mScroller.startScroll(0, 0, masterx, mastery, 0);
      } else{
         if(orient){
            int masterx = CAPX((int)(xx*getCellWidth()));
            int mastery = CAPY((int)(mScrollIndex*getCellHeight()));
            mScroller.startScroll(0, 0, masterx, mastery, 0);
         } else{
            int masterx = CAPX((int)(mScrollIndex*getCellWidth()));
            int mastery = CAPY((int)(yy*getCellHeight()));
            mScroller.startScroll(0, 0, masterx, mastery, 0);
         }
      }
      isInitiated = true;
   }

   /**
    * Clamps so that x plus tablew stays within maxW, mixing a pixel offset with a cell count: with
    * maxW 729 and tablew 10, an x of 800 becomes 719. When maxW is 0 the result is -tablew.
    */
   private int CAPX(int x){
      float tw = tablew;
      if(x+tw>maxW){
         return (int)(maxW-tw);
      }
      return x;
   }
   private int CAPY(int y){
      float th = tableh;
      if(y+th>maxH){
         return (int)(maxH-th);
      }
      return y;
   }

   /**
    * Nothing is drawn until setData has supplied a timetable; the first draw after setData only
    * lays out.
    */
   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if(timetable!=null){
         if(!isInitiated){
            InitAllFirstDraw();
         } else{
            if(orient){
               drawHorizontal(canvas);
            } else{
               drawVertical(canvas);
            }
         }
      }

   }

   private int lowFloorNoteMask;
   private int[] lowFloorStopNoteMask;
   /**
    * First visible indices come from the offset divided by the cell size, and the partial cell
    * sets the start position: with cellw 81 and xpos 200, col1 is 2 and drawing starts 38 px left
    * of firstw.
    */
   private void drawHorizontal(Canvas canvas){
      int xpos = mScroller.getCurrX();
      int ypos = mScroller.getCurrY();
      int rw = getWidth();
      int rh = getHeight();
      int mins = timetable.getNowMinutes();
      int[] colors = this.colors;
      int newhh = paint.getTextHeight()*2;
      int stoptxtoffset = paint.getTextTop();
      paint.setColor(colors[0]);
      canvas.drawPaint(paint);
      Note[] notes = direction.notes;
      Stop[] stops = direction.stops;
      Row[] rows = this.rows;
      int fontcolor = colors[1];
      int lfcolor = colors[6];
      int notecolor = colors[7];
      boolean orientapprox = (0!=(timetable.flags&4));
      float colw = paint.measureText("A")*8;
      float comma = paint.measureText(",");
      float textw = paint.measureText("00:00")/2;
      // The first column is wide enough for noteCount note ids joined by commas, at least half an
      // "A", then doubled.
      float firstw = Math.max(paint.measureText("A")/2, (paint.measureText("A") * noteCount + ( noteCount-1)*comma));
      firstw*=2;
      int col1 = Math.max(0,xpos / (int) cellw);
      int row1 = Math.max(0,ypos / (int) cellh);
      // Stops header
      paint.setColor(colors[2]);
      int stopcelcol = ViewHelper.darken(colors[2]);
      paint.setAntiAlias(false);
      canvas.drawRect(0,0,rw+0,newhh+0,paint);
      paint.setAntiAlias(true);
      float left = firstw-(xpos-col1*cellw);
      paint.setColor(colors[9]);
      float lastsize = paint.getTextSize();
      paint.setTextSize(lastsize * TXTSIZE_RED);
      // Stop header: stops up to the right edge or the end of the stop array; the selected stop
      // gets a darker cell and each name is clipped to its column.
      for(int i = col1; left<rw; ++i){
         try{
            if(i==selectedStopIndex){
               if(selectedRect==null){
                  selectedRect = new RectF();
               }
               selectedRect.set(left,(float)0,(left+colw-6),(float)(newhh));
               int c = paint.getColor();
               paint.setColor(stopcelcol);
               canvas.drawRect(selectedRect, paint);
               paint.setColor(c);
            }
            Stop stop = stops[i];
            canvas.save();
            canvas.clipRect(left,(float)0,(left+colw),(float)(newhh));
            WordWrap.drawWrapString(canvas,paint,stop.toString(),left,(float)(0),(float)colw-6, 0, 2);
            canvas.restore();
            left+=colw;
         }
         catch(ArrayIndexOutOfBoundsException aioobe){ break; }
      }
      paint.setTextSize(lastsize);
      // Table origin and visible area for this frame; onPointerClicked and the scroll bars read
      // them.
      tablex = firstw;
      tabley = newhh;
      screenw = rw-(int)firstw;
      screenh = rh-newhh;
      float top = tabley-(ypos-row1*cellh);
      // Each row clips to the table area below the header, paired with the restore after the row's
      // cells.
      while(top<rh){
         Row row;
         Time[] times;
         try{
            row = rows[row1];
            times = row.times;
            DrawUtils.clipRect(canvas, firstw, Math.max(newhh, top), rw, rh);
         }
         catch(ArrayIndexOutOfBoundsException aioobe){ break; }
         float left2 = firstw-(xpos-col1*cellw);
         int col2 = 0;
         int timeindex = 0;
         boolean future = false;
         // Set once the first time of the row has been passed
         boolean started = false;
         // Times are sparse: each carries the index of its stop in pos, and col2 walks every stop
         // index. A stop without a time shows "-" only after the trip's first time has been
         // passed, and only columns from col1 on take space. A valid time earlier than now
         // (negative difference) clears future and a later one sets it; the value carries over to
         // stopless cells, so shading spans the remaining trip. The walk ends at the right edge or
         // when the times run out.
         try{
            while(left2<rw){
               Time time = times[timeindex];
               if(time.isValidMinutes()){
                  future = Timetable.getMinutesDiff(mins,time.minutes)<0;
               }
               if(time.pos>col2){
                  if(col2>=col1){
                     if(started){
                        if(future){
                           DrawUtils.fillRect(canvas,left2,top,colw,newhh,lfcolor);
                        }
                        paint.setColor(fontcolor);
                        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
                        canvas.drawText("-",left2+textw,top+stoptxtoffset,paint);
                        paint.setTextAlign(android.graphics.Paint.Align.LEFT);
                     }
                     left2+=colw;
                  }
               } else{
                  if(col2>=col1){
                     if(future){
                        DrawUtils.fillRect(canvas,left2,top,colw,newhh,lfcolor);
                     }
                     // Notes of -2 use bold. With flag bit 4, exact times are bold and approximate
                     // ones regular; otherwise approximate times are italic.
                     XPaint timepaint = paint;
                     if(time.notes==-2){
                        timepaint=boldPaint;
                     } else{
                        if(time.isValidMinutes()){
                           if(orientapprox){
                              if(!time.approximate){
                                 timepaint = boldPaint;
                              }
                           } else{
                              if(time.approximate){
                                 timepaint = italicPaint;
                              }
                           }
                        }
                     }
                     timepaint.setColor(fontcolor);
                     boolean uderlinelowfloor = false;
                     if((time.notes&lowFloorNoteMask)!=0 || (time.stopNotes&lowFloorStopNoteMask[col2])!=0){
                        uderlinelowfloor=true;
                     }
                     timepaint.setUnderlineText(uderlinelowfloor);
                     String tt = time.toString();
                     float left3 = timepaint.measureText(tt);
                     canvas.drawText(tt,left2+textw,top+stoptxtoffset+(stoptxtoffset/2),timepaint);
                     float noteleft = left2+textw+left3/2;
                     timepaint.setUnderlineText(false);
                     // Trip note ids first, then the ids of the stop's own notes appended to the
                     // same buffer; the result stays null when neither has any.
                     StringBuffer desc = Timetable.getNoteIDsStringBuffer(notes, time.notes, true, null);
                     desc = Timetable.getNoteIDsStringBuffer(stops[time.pos].notes, time.stopNotes, true, desc);

                     String stopnotetxt = null;
                     if(desc!=null){
                        stopnotetxt = desc.toString();
                        paint.setColor(notecolor);
                        canvas.drawText(stopnotetxt, noteleft, top + stoptxtoffset, paint);
                     }

                     left2+=colw;
                  }
                  ++timeindex;
                  started = true;
               }
               ++col2;
            }
         }
         catch(ArrayIndexOutOfBoundsException aioobe){}
         canvas.restore();
         // Row notes in the first column
         try{
            DrawUtils.clipRect(canvas, 0.0f, newhh, rw, rh);
            DrawUtils.fillRect(canvas, 0.0f, top, firstw, newhh, colors[2]);
            String text = Timetable.getNoteIDsText(notes, row.notes);
            if(text!=null){
               paint.setColor(colors[9]);
               canvas.drawText(text, (paint.measureText(text)/2), top +stoptxtoffset+(stoptxtoffset/2), paint);
            }
            canvas.restore();
         }
         catch(ArrayIndexOutOfBoundsException aioobe){}
         top+=newhh;
         ++row1;
      }
      // Repaints the top-left corner after the rows so nothing drawn there stays visible.
      DrawUtils.fillRect(canvas, 0, 0, firstw, newhh, colors[2]);
      // A vertical bar along the right edge below the header and a horizontal bar along the bottom
      // to the right of the first column.
      drawScrollBar(canvas, 0,
              tabley + 1, rw,
              rh - (tabley + 1), 0);
      drawScrollBar(canvas, tablex,
              0, rw - tablex,
              rh, 1);
   }

   private float tablex,tabley;

   /**
    * Headers stack from the top: weekdays if any row has a day mask, line numbers if the timetable
    * has them, and row notes if the direction has notes; rx ends up at the bottom of the last one
    * and is the table's top. Each stop takes two text lines (row2), and each row is one column of
    * width cellw - 1.
    */
   private void drawVertical(Canvas canvas){
      final int newhh = paint.getTextHeight();
      final int newxstoptxtoffset = newhh/2;
      int stoptxtoffset = paint.getTextTop();
      int rw = getWidth();
      int rh = getHeight();
      int xpos = mScroller.getCurrX();
      int ypos = mScroller.getCurrY();
      Note[] notes = direction.notes;
      Stop[] stops = direction.stops;
      final Row[] rows = this.rows;
      int mins = timetable.getNowMinutes();
      int[] colors = this.colors;
      int fontcolor = colors[1];
      int lfcolor = colors[6];
      int notecolor = colors[7];
      boolean orientapprox = 0!=(timetable.flags&4);
      int row2 = newhh+newhh;
      float colw = cellw-1;

      float roww = colw/2;
      float firstw = paint.measureText("00:00A0000");
      int firstcol = (int) firstw;

      int col1 = Math.max(0,xpos/(int)cellw);
      int col2 = Math.max(0,ypos/(int)cellh);

      // Week days header
      float headertop = 0;
      if(hasdays){
         paint.setColor(colors[2]);
         headertop = newhh;
         canvas.drawRect(0,0,rw+0,headertop,paint);
         paint.setColor(colors[9]);
         canvas.drawText(getResources().getString(R.string.tr_16_160), 0, stoptxtoffset, paint);
         DrawUtils.clipRect(canvas,firstcol,0,rw,rh);
         float left = firstcol-(xpos-col1*cellw);
         paint.setTextAlign(android.graphics.Paint.Align.CENTER);
         int i = col1;
         while(left<rw){
            try{
               Row r = rows[i];
               // A row without its own day mask shows the day type's mask.
               byte wd = r.daymask==0 ? day.daymask : r.daymask;
               String tx = WeekdayCharacters.getInstance().getWeekdayNames(wd);
               canvas.drawText(tx, left + roww, stoptxtoffset, paint);
            }
            catch(ArrayIndexOutOfBoundsException aioobe){ break; }
            left+=colw;
            ++i;
         }
         paint.setTextAlign(android.graphics.Paint.Align.LEFT);
         canvas.restore();
      }

      // Line number header
      String[] linno = timetable.linenos;
      if(linno!=null){
         paint.setColor(colors[2]);
         float bottom = headertop+newhh;
         canvas.drawRect(0,headertop,rw+0,bottom,paint);
         paint.setColor(colors[9]);
         float texty = headertop+stoptxtoffset;
         canvas.drawText(getResources().getString(R.string.tr_16_146), 0, texty, paint);
         DrawUtils.clipRect(canvas,firstcol,0,rw,rh);
         float left = firstcol-(xpos-col1*cellw);
         paint.setTextAlign(android.graphics.Paint.Align.CENTER);
         int j = col1;
         while(left<rw){
            try{
               Row row = rows[j];
               String lin;
               // A line index of -1 shows the timetable name instead of a line number.
               if(row.lineno!=(byte)-1){
                  lin = linno[row.lineno];
               } else{
                  lin = timetable.name;
               }
               canvas.drawText(lin,left+roww,texty,paint);
            }
            catch(ArrayIndexOutOfBoundsException aioobe){ break; }
            left+=colw;
            ++j;
         }
         paint.setTextAlign(android.graphics.Paint.Align.LEFT);
         canvas.restore();
         headertop = bottom;
      }

      // Notes header
      float rx = headertop;
      if(notes!=null){
         paint.setColor(colors[2]);
         rx = headertop+newhh;
         canvas.drawRect(0,headertop,rw+0,rx,paint);
         paint.setColor(colors[9]);
         float texty = headertop+stoptxtoffset;
         canvas.drawText(getResources().getString(R.string.tr_16_159), 0, texty, paint);
         DrawUtils.clipRect(canvas,firstcol,0,rw,rh);
         float left = firstcol-(xpos-col1*cellw);
         paint.setTextAlign(android.graphics.Paint.Align.CENTER);
         int i = col1;
         while(left<rw){
            try{
               Row row = rows[i];
               String content = Timetable.getNoteIDsText(notes, row.notes);
               if(content!=null){
                  canvas.drawText(content,left+roww,texty,paint);
               }
            }
            catch(ArrayIndexOutOfBoundsException aioobe){ break; }
            left+=colw;
            ++i;
         }
         paint.setTextAlign(android.graphics.Paint.Align.LEFT);
         canvas.restore();
      }
      // Stops column
      paint.setColor(colors[2]);
      canvas.drawRect(0.0f,rx,firstw,rx+rh,paint);
      paint.setAntiAlias(true);
      float top = rx-(ypos-col2* cellh);
      int cvcellhbgcolor = ViewHelper.darken(colors[2]);
      DrawUtils.clipRect(canvas, 0, rx, firstw, rh);
      paint.setColor(colors[9]);
      float lastf = paint.getTextSize();
      paint.setTextSize(lastf * TXTSIZE_RED);
      int i = col2;
      float txw2;
      while(top<rh){
         try{
            if(i==selectedStopIndex){
               if(selectedRect==null){
                  selectedRect = new RectF();
               }
               selectedRect.set(0,top,(firstw-5),(top+row2));
               int c = paint.getColor();
               paint.setColor(cvcellhbgcolor);
               canvas.drawRect(selectedRect, paint);
               paint.setColor(c);
            }
            String text = stops[i].toString();
            float txw = paint.measureText(text);
            // Names narrower than the column go on one line half a line down; longer ones wrap
            // within firstw - 5.
            if(txw<firstw){
               canvas.drawText(text,0,top+newxstoptxtoffset+stoptxtoffset,paint);
            } else{
               txw2 = firstw-5;
               WordWrap.drawWrapString(canvas,paint,text,0,top, txw2, 0, 2);
            }
         }
         catch(ArrayIndexOutOfBoundsException aioobe){ break; }
         top+=row2;
         ++i;
      }
      canvas.restore();
      paint.setTextSize(lastf);
      tablex = firstcol;
      tabley = rx;
      screenw = rw-firstcol;
      screenh = (int)(rh-rx);
      float left = firstcol-(xpos-col1*cellw);
      DrawUtils.clipRect(canvas, firstcol, rx, rw, rh);
      // One column per row from col1 to the right edge, using the same stop walk as the horizontal
      // layout, with "|" marking stops the trip passes without a time.
      while(left<rw){
         Time[] times;
         try{
            times = rows[col1].times;
         }
         catch(ArrayIndexOutOfBoundsException aioobe){ break; }
         // Times start half a line down so the text sits in the middle of each two-line cell.
         top = rx+newxstoptxtoffset-(ypos-col2*cellh);
         boolean future = false;
         // Set once the first time of the row has been passed
         boolean started = false;
         int stopindex = 0;
         int timeindex = 0;
         try{
            while(top<rh){
               Time time = times[timeindex];
               if(time.isValidMinutes()){
                  future = Timetable.getMinutesDiff(mins,time.minutes)<0;
               }
               if(time.pos>stopindex){
                  if(stopindex>=col2){
                     if(started){
                        if(future){
                           DrawUtils.fillRect(canvas,left,top - newxstoptxtoffset,colw,row2,lfcolor);
                        }
                        paint.setColor(fontcolor);
                        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
                        canvas.drawText("|",left+roww,top+stoptxtoffset,paint);
                        paint.setTextAlign(android.graphics.Paint.Align.LEFT);
                     }
                     top+=row2;
                  }
               } else{
                  if(stopindex>=col2){
                     if(future){
                        DrawUtils.fillRect(canvas,left,top - newxstoptxtoffset,colw,row2,lfcolor);
                     }
                     XPaint timepaint = paint;
                     if(time.notes==(-2)){
                        timepaint=boldPaint;
                     } else{
                        if(time.isValidMinutes()){
                           if(orientapprox){
                              if(!time.approximate){
                                 timepaint = boldPaint;
                              }
                           } else{
                              if(time.approximate){
                                 timepaint = italicPaint;
                              }
                           }
                        }
                     }
                     String tt = time.toString();
                     float left2 = timepaint.measureText(tt);
                     float left3 = left+roww;
                     float timeleft = left3-left2/2;
                     StringBuffer desc = Timetable.getNoteIDsStringBuffer(notes, time.notes, true, null);
                     desc = Timetable.getNoteIDsStringBuffer(stops[time.pos].notes, time.stopNotes, true, desc);
                     String stopnotetxt = null;
                     if(desc!=null){
                        stopnotetxt = desc.toString();
                        // Center the time and the note ids together
                        timeleft = left3-(paint.measureText(stopnotetxt)+left2)/2;
                        float lefftt;
                        // When a cell is taller than one line, the note ids are raised half a line
                        // above the time's baseline.
                        if(row2>newhh){
                           lefftt =top- newxstoptxtoffset;
                        } else{
                           lefftt = top;
                        }
                        paint.setColor(notecolor);
                        canvas.drawText(stopnotetxt,timeleft+left2,lefftt+stoptxtoffset,paint);

                     }
                     timepaint.setColor(fontcolor);
                     boolean uderlinelowfloor = false;
                     if((time.notes&this.lowFloorNoteMask)!=0 || (time.stopNotes&lowFloorStopNoteMask[stopindex])!=0){
                        uderlinelowfloor=true;
                     }
                     timepaint.setUnderlineText(uderlinelowfloor);

                     // A time as wide as the column or wider is wrapped and centred inside the
                     // column instead of drawn on one line.
                     if((row2>newhh) && left2>=colw){
                        timepaint.setTextAlign(android.graphics.Paint.Align.CENTER);
                        WordWrap.drawWrapString(canvas,timepaint, tt, left3,top-newxstoptxtoffset,colw-5, 0, 2);
                        timepaint.setTextAlign(android.graphics.Paint.Align.LEFT);
                     } else{
                        canvas.drawText(tt,timeleft,top+stoptxtoffset,timepaint);
                     }

                     timepaint.setUnderlineText(false);
                     top+=row2;
                  }
                  ++timeindex;
                  started = true;
               }
               ++stopindex;
            }
         }
         catch(ArrayIndexOutOfBoundsException aioobe){}
         drawScrollBar(canvas, 0,
                 tabley + 1, rw,
                 rh - (tabley + 1), 0);
         drawScrollBar(canvas, tablex,
                 0, rw - tablex,
                 rh, 1);
         left+=colw;
         ++col1;
      }
      // Matches the clip set before the row columns.
      canvas.restore();
   }

   private float tablew;
   private float tableh;

   /**
    * Only when the detector does not consume the event does the default View handling run.
    */
   @Override
   public boolean onTouchEvent(MotionEvent event) {
      return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
   }

   /**
    * True only when the offset after the move stays strictly between 0 and maxW.
    */
   private boolean canScrollX(float xrel) {
      float scrollpos = xrel + mScroller.getCurrX();
      return scrollpos > 0 && scrollpos < maxW;
   }
   private boolean canScrollY(float yrel) {
      float scrollpos = yrel + mScroller.getCurrY();
      return scrollpos > 0 && scrollpos < maxH;
   }
   /**
    * The axis lock drops the locked-out velocity, and the fling stays within 0..maxW and 0..maxH.
    * Posting an animation frame starts the computeScroll loop that advances it.
    */
   private void fling(int dx, int dy) {
      if (current == SCROLL_DIR.HORIZONTAL) {
         dy = 0;
      } else if (current == SCROLL_DIR.VERTICAL) {
         dx = 0;
      }
      mScroller.forceFinished(true);
      mScroller.fling(mScroller.getCurrX(), mScroller.getCurrY(), dx, dy, 0, (int) maxW, 0, (int) maxH);
      ViewCompat.postInvalidateOnAnimation(this);
   }
   private Scroller mScroller;
   /**
    * While the scroller is still moving, the bars are kept fully visible and another frame is
    * requested; once it stops, the timer's fade counts from the last reset.
    */
   @Override
   public void computeScroll() {
      super.computeScroll();

      if (mScroller.computeScrollOffset()) {
         resetScrollVariables();
         ViewCompat.postInvalidateOnAnimation(this);
      }
   }

   /**
    * Puts the scroll bars back at full alpha and restarts the 100 ms wait before fading.
    */
   protected void resetScrollVariables() {
      scrollAlpha=160;
      delay_timer = 0;
      showScrollBar = true;
   }

   boolean showScrollBar = true;
   int scrollAlpha = 160;
   public static final int SCROLL_ALPHA = 160;
   /**
    * Alpha goes in the top byte: (160 << 24) | 0x404040 gives 0xA0404040, a dark grey at about 63
    * % opacity.
    */
   public static final int SCROLL_COLOR = 0x404040;
   public void drawScrollBar(Canvas g, float x, float y, float width, float height, int type) {
      drawScrollBar(g, (int) x, (int) y, (int) width, (int) height, type);
   }

   // type 0 draws a vertical bar, any other value a horizontal one
   public void drawScrollBar(Canvas g,
                             int x, int y,
                             int w, int h,
                             int type) {
      if(showScrollBar){
         int sb2 = 0;
         int scrollpos = 0;
         int maxh = 0;
         int totalTableSize = 0;
         if(type == 0){
            sb2 = screenh;
            scrollpos = mScroller.getCurrY();
            maxh = (int) getTableScreenHeight();
            totalTableSize = (int) (maxh+ (sb2 %getCellHeight()));
         } else {
            sb2 = screenw;
            scrollpos = mScroller.getCurrX();
            maxh = (int) getTableScreenWidth();
            totalTableSize = (int) (maxh + (sb2 %getCellWidth()));
         }

         drawScrollBar0(g,x,y,w,h,type,totalTableSize,sb2,scrollpos,(scrollAlpha<<24)|SCROLL_COLOR);
      }
   }
   protected float getTableScreenHeight() {
      return getTableHeight() * getCellHeight();
   }
   protected float getTableScreenWidth() {
      return getTableWidth() * getCellWidth();
   }
   public float getCellHeight(){
      return cellh;
   }
   protected int getTableHeight() {
      return (int) tableh;
   }
   public float getCellWidth(){
      return cellw;
   }
   protected int getTableWidth() {
      return (int) tablew;
   }
   /**
    * Draws with an explicit size, extent, position and colour, with the current fade alpha in the
    * top byte.
    */
   public void drawScrollBar(Canvas g, int x, int y, int w, int h, int type, int totaltablesize, int fvs, int scrollpos, int color) {
      if(showScrollBar){
         drawScrollBar0(g, x, y, w, h, type, totaltablesize, fvs, scrollpos, (scrollAlpha<<24)|color);
      }
   }
   /**
    * fvs is the visible extent. The thumb is the track length times the visible share, shrinks by
    * the overshoot when scrollpos is outside 0..total - fvs, and is at least 6 px. With a 401 px
    * track, fvs 350 and total 830, the thumb is 400 * 350 / 830 = 168 px; at scrollpos 240 the
    * offset is 240 * 232 / 480 + 1 = 117.
    */
   protected void drawScrollBar0(Canvas g,
                                 int x, int y,
                                 int w, int h,
                                 int type, int totaltablesize, int fvs, int scrollpos, int scrollcolor){
      // No bar when sizes are zero or everything fits, which also keeps the later divisions off
      // zero.
      if(totaltablesize == 0 || fvs == 0 || fvs >= totaltablesize) {
         return;
      }
      int len = (type == 0) ? h: w;
      int sb1 = len -1;
      int sb = sb1 * fvs / totaltablesize;
      if(scrollpos < 0) {
         int rem = - scrollpos * sb / fvs;
         sb -= rem;
      } else if(scrollpos > (totaltablesize - fvs)) {
         int rem = (scrollpos - totaltablesize + fvs) * sb / fvs;
         sb -= rem;
      }
      int minscrollsize = 6;
      if(sb < minscrollsize) {
         sb = minscrollsize;
      }
      int remsb = sb1 - sb;
      int offset = scrollpos * remsb /(totaltablesize - fvs) + 1;
      if(offset < 1) {
         offset = 1;
      } else if(offset >= remsb) {
         offset = remsb;
      }
      // Bars are 4 px thick and sit 5 px in from the right or bottom edge of the given box.
      if(type == 0) {
         drawVerticalScroll(g, x + w - 5, y + offset, 4, sb,scrollcolor);
      } else {
         drawHorizontalScroll(g, x + offset, y + h -5, sb, 4,scrollcolor);
      }
   }
   /**
    * Three rectangles, with the first and last pixel rows inset by one, give slightly rounded
    * ends; drawHorizontalScroll does the same for columns.
    */
   protected void drawVerticalScroll(Canvas g, int x, int y, int w, int h,int color) {
      paint.setColor(color);
      paint.setStyle(android.graphics.Paint.Style.FILL);
      g.drawRect(x+1, y+0, x+w-1,y+1, paint);
      g.drawRect(x, y+1, x+w, y+h-1, paint);
      g.drawRect(x+1, y+h-1, x+w-1, y+h, paint);
   }
   protected void drawHorizontalScroll(Canvas g, int x, int y, int w, int h,int color) {
      paint.setColor(color);
      paint.setStyle(android.graphics.Paint.Style.FILL);
      g.drawRect(x+0, y+1, x+1, y+h-1, paint);
      g.drawRect(x+1, y+0, x+w-1, y+h, paint);
      g.drawRect(x+w-1, y+1, x+w, y+h-1, paint);
   }
   /**
    * Stop index picked by the current touch, or -1; set on down over a stop header and cleared on
    * up or on a move past the slop.
    */
   private int selectedStopIndex=-1;
   public interface TTOnClick{
      public void onClickStop(int stopindex);
      public void onClickNote(String description);
   }
   private TTOnClick onClick;
   public void setTTOnClick(final TTOnClick c){
      onClick=c;
   }
   private int lastX,lastY;
   private float phoneDensity;
   /**
    * Down hit-tests the touch point and remembers it. A move more than 5 dp away from the down
    * point cancels the pending tap (5 px at density 1, 10 at density 2). Up sends the stop click
    * if a stop was picked, otherwise a note description if one was found, then clears both.
    */
   @Override
   public boolean onTouch(View v, MotionEvent event) {
      int x = (int)(event.getX());
      int y = (int)(event.getY());
      int evt = event.getAction();
      switch(evt){
         case MotionEvent.ACTION_UP:{
            if(onClick!=null){
               if(selectedStopIndex!=-1){
                  onClick.onClickStop(selectedStopIndex);
               } else if(notedescription!=null){
                  onClick.onClickNote(notedescription);
               }
            }
            selectedStopIndex=-1;
            notedescription = null;
         }break;
         case MotionEvent.ACTION_MOVE:{
            int dx = (lastX-x);
            int dy = (lastY-y);

            int scaledensity = (int) (5 * phoneDensity);

            if(dx<-scaledensity || dx>scaledensity || dy < -scaledensity || dy >scaledensity){
               selectedStopIndex=-1;
               notedescription = null;
            }
         }break;
         case MotionEvent.ACTION_DOWN:{
            onPointerClicked(x,y);
            lastX = x;
            lastY = y;
         }break;
         default:
            break;
      }


      return false;
   }
   /**
    * Rounds the offset to the nearest cell: with cellh 40 and ypos 70, (70 + 20) / 40 gives stop
    * 2. The result is truncated to a byte.
    */
   public byte getFirstVisibleStop(){
      int xpos = mScroller.getCurrX();
      int ypos = mScroller.getCurrY();

      int ft = 0;
      if(orient){
         ft = (int)((xpos+(int)cellw/2)/cellw);
      } else{
         ft = (int)((ypos+(int)cellh/2)/cellh);
      }
      return (byte)ft;
   }
   /**
    * Same rounding on the row axis, which is y in the horizontal layout and x in the vertical one.
    */
   public int getFirstVisibleIndex(){
      int xpos = mScroller.getCurrX();
      int ypos = mScroller.getCurrY();
      if(orient){
         return (int)((ypos+(int)cellh/2)/cellh);
      } else{
         return (int)((xpos+(int)cellw/2)/cellw);
      }
   }
   /**
    * Turns the touch point into row and column cells by adding the scroll offset and subtracting
    * the table origin. A header stop cell picks the stop; a row note cell or a time cell builds a
    * description of the trip notes and the stop notes, joined by "\n-\n" when both exist. The
    * vertical layout's top-left corner does nothing. Any exception, such as an out-of-range index
    * or a row with no time at that stop, leaves notedescription unchanged.
    */
   private void onPointerClicked(int x,int y){
      int row=(int)((mScroller.getCurrY()-tabley+y)/cellh);
      int col=(int)((mScroller.getCurrX()-tablex+x)/cellw);
      try{
         String time = null;
         String stop = null;
         Note[] notes=direction.notes;
         if(orient){
            Row currow = rows[row];
            if(x<tablex){
               time = Timetable.getNotesDesc(notes, currow.notes);
            } else if(x>=tablex && y < tabley){
               if(col >= 0&& col < direction.stops.length){
                  selectedStopIndex = col;
               }
               return;
            } else{
               Time t = getTime(currow,col);
               time = Timetable.getNotesDesc(notes, t.notes);
               stop = Timetable.getNotesDesc(direction.stops[col].notes, t.stopNotes);
            }
         } else{
            if(x<tablex && y >= tabley){
               if(row >= 0&& row < direction.stops.length){
                  selectedStopIndex = row;
               }
               return;
            } else if(x >= tablex){
               Row currow = rows[col];
               if(y < tabley){
                  time = Timetable.getNotesDesc(notes, currow.notes);
               } else{
                  Time t = getTime(currow,row);
                  time = Timetable.getNotesDesc(notes, t.notes);
                  stop = Timetable.getNotesDesc(direction.stops[row].notes, t.stopNotes);

               }
            }
         }
         StringBuffer buf = new StringBuffer();
         if(time!=null){
            buf.append(time);
         }
         if(stop!=null){
            if(buf.length()>0){
               buf.append("\n-\n");
            }
            buf.append(stop);
         }

         if(buf.length()>0){
            notedescription = buf.toString();
         }

      }
      catch(Exception e){}
   }
   /**
    * Searches the row's sparse times from the end for the one at stop index i; returns null when
    * the row has no time there.
    */
   private Time getTime(Row currow, int i) {
      Time[] times = currow.times;
      int len = times.length;
      while(len-->0){
         Time t = times[len];
         if(t.pos==i){
            return t;
         }
      }

      return null;
   }
   private String notedescription = null;
   private int[] colors;
   private int prefsScroll;
   private int mScrollIndex;
   private Direction direction;
   private DayType day;
   private Timetable timetable;
   private Row[] rows;

   /**
    * Stops the repaint timer and drops the click listener; onPause and onResume stop and restart
    * the timer.
    */
   public void cleanup(){
      stopTimer();
      onClick =null;
   }
   public void onPause(){
      stopTimer();
   }
   public void onResume(){
      startTimer();
   }
   private RectF selectedRect;
   private int noteCount;
}
