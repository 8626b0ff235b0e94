package se.obvonia.customui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.util.ui.XPaint;

/**
 * This is the view on the top of an itemview
 * Depending on the settings given in {@link #setData(boolean, boolean, boolean)} it will display anything or not
 */
public class DeviationView extends View
{
    /**
     * Shared paint for both bitmaps; Init aligns its text to the centre.
     */
    private XPaint mPaint;
    private Bitmap mDeviation;
    private Bitmap mNote;
    private boolean mHasNotes;
    private boolean mHasDeviations;
    private boolean mIsCanceled;

    public DeviationView(final Context context)
    {
        super(context);
        Init();
    }

    public DeviationView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        Init();
    }

    public DeviationView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        Init();
    }

    /**
     * All three constructors call this, so both bitmaps are decoded once per view instance and are
     * in place before the first measure or draw.
     */
    private void Init()
    {
        // Alignment is set on this view's clone, never on XPaint.p itself.
        mPaint = XPaint.p.clone();
        mPaint.setTextAlign(Paint.Align.CENTER);

        mDeviation = BitmapFactory.decodeResource(getResources(), R.drawable.info_2);
        mNote = BitmapFactory.decodeResource(getResources(), R.drawable.note);
    }

    /**
     * @param hasDeviations true will be <code>true</code> if a deviation bitmap will be displayed
     * @param hasNotes      true will be <code>true</code> if a note bitmap will be displayed
     */
    public void setData(final boolean hasDeviations, final boolean hasNotes, final boolean isCanceled)
    {
        mHasDeviations = hasDeviations;
        mHasNotes = hasNotes;
        mIsCanceled = isCanceled;
        // Forces a redraw so the new flags take effect without waiting for a layout pass.
        invalidate();
    }
    
    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        // Half of the view's height, used as the vertical centre for both bitmaps.
        final int halfWidth = getHeight() >>> 1;
        final int halfW = getWidth() >>> 1;

        // A cancelled item shows the deviation bitmap too. The note bitmap is drawn only when
        // neither flag is set, so the two never overlap.
        if (mHasDeviations || mIsCanceled) //figure out which bitmap to use
        {
            // Centres the bitmap. Example: view width 40 and bitmap width 24 give dx = 20 - 12 =
            // 8.
            final int dx = halfW - (mDeviation.getWidth() >>> 1);
            final int dy = halfWidth - (mDeviation.getHeight() >>> 1);
            canvas.drawBitmap(mDeviation, dx, dy, mPaint);
        }
        else //no deviation could collide with the note bitmap
        {
            if (mHasNotes)
            {
                final int nx = halfW - (mNote.getWidth() >>> 1);
                final int ny = halfWidth - (mNote.getHeight() >>> 1);
                canvas.drawBitmap(mNote, nx, ny, mPaint);
            }
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The view takes the deviation bitmap's size and ignores the size from the spec. If
        // decoding gave null, the spec size is kept.
        if (mDeviation != null) //fix size from here
        {
            measuredWidth = mDeviation.getWidth();
            measuredHeight = mDeviation.getHeight();
        }

        // Grows each dimension, if needed, to fit a "*" drawn with this paint.
        if (mPaint != null) //make room for the text as well
        {
            int tw = (int)mPaint.measureText("*");
            int th = mPaint.getTextHeight();
            if (tw > measuredWidth)
                measuredWidth = tw;
            if (th > measuredHeight)
                measuredHeight = th;
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
