/*
 * A FrameLayout that reports touch activity to an IOnToutchListener while still dispatching events
 * to its children. dispatchTouchEvent first feeds every event to a gesture detector, whose
 * ToutchDetector reports scrolls as active. It then calls an optional View.OnTouchListener, and
 * finally reports exact ACTION_DOWN as active and ACTION_UP as inactive before normal dispatch.
 */
package se.obvonia.android.util.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

public class ToutchableFrameLayout extends FrameLayout {

    private ToutchDetector detector;
    private IOnToutchListener onToutchListener;
    private GestureDetectorCompat gestureDetectorCompat;
    private View.OnTouchListener listener;
    private boolean returnAfter;

    public ToutchableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ToutchableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ToutchableFrameLayout(Context context) {
        super(context);
        init(context);
    }

    private void init(Context ctx) {
        detector = new ToutchDetector();
        gestureDetectorCompat = new GestureDetectorCompat(ctx, detector);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs before the optional listener, so scroll callbacks fire even when that listener cuts
        // dispatch short.
        gestureDetectorCompat.onTouchEvent(event);
        if(listener != null)
        {
            boolean ret = listener.onTouch(this, event);
            // With returnAfter true, the listener's result is returned directly, and both the down
            // and up callbacks and dispatch to children are skipped.
            if(returnAfter)
                return ret;
        }
        // getAction() includes the pointer index for multi-touch, so only plain DOWN and UP match;
        // pointer-down, pointer-up and cancel report nothing.
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                if(onToutchListener != null)
                    onToutchListener.onToutch(event, null, true);
                break;
            case MotionEvent.ACTION_UP:
                if(onToutchListener != null)
                    onToutchListener.onToutch(event, null, false);
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    public void setOnToutchListener(IOnToutchListener toutchListener) {
        this.onToutchListener = toutchListener;
    }

    /**
     * Separate from View.setOnTouchListener; the listener stored here is called from
     * dispatchTouchEvent.
     */
    public void setOnTouchListener(View.OnTouchListener listener, boolean returnAfter) {
        this.listener = listener;
        this.returnAfter = returnAfter;
    }

    private class ToutchDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if(onToutchListener != null)
                onToutchListener.onToutch(e1, e2, true);
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    public static interface IOnToutchListener {
        public void onToutch(MotionEvent e1, MotionEvent e2, boolean active);
    }
}
