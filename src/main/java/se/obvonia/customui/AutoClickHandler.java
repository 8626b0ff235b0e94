/*
 * Turns a press-and-hold on a view into repeated clicks. It installs itself as the view's touch
 * listener. On press it clicks at once and reposts a runnable that clicks again at shrinking
 * intervals. Release, cancel, or moving outside the view's bounds as recorded at press time
 * removes the pending runnable.
 */
package se.obvonia.customui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class AutoClickHandler
    implements View.OnTouchListener
{

    private static final int STAGE_ONE_END = 5;
    private static final int STAGE_TWO_END = 15;
    private static final long STAGE_ONE_AUTOCLICK = 300L;
    private static final long STAGE_TWO_AUTOCLICK = 150L;
    private static final long STAGE_THREE_AUTOCLICK = 50L;
    private static final long DEFAULT_START_AUTOCLICK_INTERVAL = 300L;
    private int numAutoClicks;
    private View view;
    private Rect rect;
    private boolean isEnabled;
    private Runnable autoClickRunnable;

    public AutoClickHandler(final View view1)
    {
        rect = new Rect();
        // Each run clicks and reschedules itself. The first five clicks (count 0–4) are 300 ms
        // apart, counts 5–14 use 150 ms, and from 15 on 50 ms. The chain ends by itself once the
        // view is disabled or not clickable.
        autoClickRunnable = new Runnable() {

            @Override
            public void run() {
                if ( view.isEnabled() && view.isClickable() ) {
                    long nextInterval = 300L;
                    if(numAutoClicks < 0 || numAutoClicks >= 5)
                        if(numAutoClicks >= 5 && numAutoClicks < 15)
                            nextInterval = 150L;
                        else
                        if(numAutoClicks >= 15)
                            nextInterval = 50L;
                    numAutoClicks++;
                    view.performClick();
                    view.postDelayed(this, nextInterval);
                }
            }
        };
        view = view1;
        view1.setOnTouchListener(this);
        isEnabled = true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(isEnabled) {
            switch(event.getAction()) {
                // ACTION_DOWN: stores the view's bounds in parent coordinates and fires the first
                // click right away.
                case 0:
                    numAutoClicks = 0;
                    rect.set(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    autoClickRunnable.run();
                    break;
    
                // ACTION_UP, CANCEL, OUTSIDE and BUTTON_RELEASE all stop the repeating.
                case 1:
                case 3:
                case 4:
                case 12:
                    cancelPendingAutoClicks();
                    break;
    
                case 2:
                    // Touch coordinates are relative to the view, so the view's left and top are
                    // added to compare them with the bounds stored in parent coordinates.
                    int x = v.getLeft() + (int)event.getX();
                    int y = v.getTop() + (int)event.getY();
                    if(!rect.contains(x, y))
                        cancelPendingAutoClicks();
                    break;
    
                default:
                    break;
            }
            return true;
        }
        else
            return false;
    }

    /**
     * Disabling also stops any repeat in progress; touch events are then left to the view.
     */
    public void setAutoClickOnLongpressEnabled(boolean enabled)
    {
        isEnabled = enabled;
        if(!isEnabled)
            cancelPendingAutoClicks();
    }

    public void cancelPendingAutoClicks()
    {
        view.removeCallbacks(autoClickRunnable);
    }

    public static interface AutoClickListener
    {

        public abstract void onWindowVisibilityChanged(int i);

        public abstract void setAutoClickOnLongpressEnabled(boolean flag);

        public abstract void cancelPendingAutoClicks();
    }

}
