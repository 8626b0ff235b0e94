package se.obvonia.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.mobitime.R;

/**
 * Loading indicator drawn as a bar that grows out from the centre with the absolute progress.
 * Reaching +max or -max fires onLoad with EARLIER or LATER and locks progress.
 */
public class ProgBar extends View {

    public static final int DEFAULT_COLOR = Color.argb(180, 255, 255, 255);
    Paint paint;
    /**
     * Static, so it is shared by all instances and refreshed whenever one is created.
     */
    static float density;

    int progress;
    int preProgress;
    boolean negate;

    OnLoadingCompleteListener listener;
    private int color = DEFAULT_COLOR;
    /**
     * Progress needed to trigger a load. It is 100 until setConnectedViewHeight sets it, and never
     * below 1.
     */
    private int CALCULATED_MAX_PROGRESS;
    private boolean mIsLoading;

    public void setLoading(boolean loading)
    {
        mIsLoading = loading;
    }

    public boolean isLoading()
    {
        return mIsLoading;
    }

    public ProgBar(Context context) {
        super(context);
        Init(null);
    }

    public ProgBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(attrs);
    }

    public ProgBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(attrs);
    }

    public interface OnLoadingCompleteListener {
        enum LOAD {
            EARLIER,
            LATER
        }

        void onLoad(LOAD which);

        void onReset();
    }

    private void Init(AttributeSet attrs) {
        paint = new Paint();
        density = CompatHelper.getDisplayMetrics().density;
        CALCULATED_MAX_PROGRESS = 100;

        if (attrs != null) {
            // Bar colour comes from the color_bg attribute. The default is white at alpha 180.
            final TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{R.attr.color_bg});
            if (a != null) {
                color = a.getColor(0, DEFAULT_COLOR);
                a.recycle();
            }
        }
    }


    /**
     * Resets this view
     */
    public void reset() {
        progress = preProgress = 0;
        postInvalidate();
    }

    public void setOnLoadListener(OnLoadingCompleteListener listener, boolean negate) {
        this.listener = listener;
        this.negate = negate;
    }

    public void setConnectedViewHeight(int height) {
        // Half the connected view's height. Clamped to 1 so the division in draw never hits zero.
        // Example: a height of 1 gives 0, which becomes 1.
        CALCULATED_MAX_PROGRESS = height / 2;
        if (CALCULATED_MAX_PROGRESS == 0) {
            CALCULATED_MAX_PROGRESS = 1;
        }
    }

    /**
     * <p>Checks whether adding the delta would make the total progress reach or cross 0.
     * If so, this view is reset.

     * @param delta The amount this scroller progress needs to change
     * @return False if the progress reached or crossed 0 and was reset, true otherwise.
     */
    public boolean preCheckProgress(final int delta) {
        final float t = progress + (float) delta;
        // Resets when the sign changes or reaches 0. Example: progress 10 and delta -15 give t =
        // -5, so it resets. A progress of 0 never triggers a reset.
        if ((progress > 0 && t <= 0) || (progress < 0 && t >= 0)) {
            reset();
            if (listener != null)
                listener.onReset();
            return false;
        }
        return true;
    }

    /**
     * Sets the progress of this scroller.
     * Will not work if {@link #isLoading()} returns true.
     *
     * @param offset The amount this scroller should change. Might be negative as well
     * @return {@code true} if progress equals 0 after applying the offset or {@code false} otherwise.
     */
    public boolean setProgress(int offset) {
        // Nothing in this class clears the loading flag. Changes stay blocked until
        // setLoading(false) is called.
        if (isLoading()) {
            //don't mess with progress if loading
            return false;
        }
        progress += offset;
        // With negate, progress is kept at or below 0, so only LATER can fire. Otherwise it stays
        // at or above 0, so only EARLIER can fire.
        if (negate && progress > 0) {
            progress = 0;
        } else if (!negate && progress < 0) {
            progress = 0;
        }

        // Resets before notifying, so the listener sees progress 0 and this call returns true.
        if (progress >= CALCULATED_MAX_PROGRESS) {
            setLoading(true);
            reset();
            if (listener != null) //let them tell the view to reset
                listener.onLoad(OnLoadingCompleteListener.LOAD.EARLIER);
        } else if (progress <= -CALCULATED_MAX_PROGRESS) {
            setLoading(true);
            reset();
            if (listener != null) //let them tell the view to reset
                listener.onLoad(OnLoadingCompleteListener.LOAD.LATER);
        }
        postInvalidate();
        return progress == 0;
    }

    public int getProgressRaw() {
        return progress < 0 ? progress * -1 : progress;
    }

    public int getProgress() {
        // Absolute progress converted to dp and truncated. Example: density 2 and progress -7 give
        // 3.
        return (int) ((progress < 0 ? progress * -1 : progress) / density);
    }

    /**
     * Same as {@link #getProgress()} but keeps the sign of the progress.
     *
     * @return the signed progress
     */
    public int getProgressSigned() {
        return (int) ((progress) / density);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int w = getWidth();
        int h = getHeight();

        // Fraction of the trigger distance. It stays below 1 in size, because reaching max resets
        // to 0.
        float progressLength = ((float) progress) / CALCULATED_MAX_PROGRESS;

        // half of the bar length, drawn on both sides of the center
        float tD = ((progressLength < 0 ? progressLength * -1 : progressLength) * w) / 2f;
        // Integer division, so an odd width is truncated before the conversion to float. Example:
        // progress 50, max 100, width 200 give tD = 50 and a bar from 50 to 150.
        float iP = w / 2;

        paint.setColor(color);
        canvas.drawRect(iP - tD, 0, iP + tD, h, paint);
    }
}
