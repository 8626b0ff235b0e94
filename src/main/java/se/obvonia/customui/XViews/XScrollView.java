/*
 * ScrollView whose scrolling can be switched off by a flag checked in the touch callbacks.
 * Interception reads the flag on every event, while the view's own handling reads it only when a
 * gesture starts.
 */
package se.obvonia.customui.XViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView with enable or disable scrolling
 */
public class XScrollView extends ScrollView {

    /**
     * Starts true, so the view acts as a plain ScrollView until it is disabled.
     */
    private boolean scrollingEnabled = true;

    public XScrollView(Context context) {
        super(context);
    }

    public XScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public XScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setScrollingEnabled(boolean isScrollingEnabled) {
        this.scrollingEnabled = isScrollingEnabled;
    }

    public void disableScrolling() {
        this.setScrollingEnabled(false);
    }

    public void enableScrolling() {
        this.setScrollingEnabled(true);
    }

    public boolean isScrollingEnabled() {
        return this.scrollingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is gated: returning false there tells Android this view does not want
        // the gesture, so it never scrolls; a gesture that has already begun keeps going to super.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(this.scrollingEnabled){
                    return super.onTouchEvent(ev);
                }else {
                    return false;
                }
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With scrolling off, touches are never intercepted, so the children receive them;
        // otherwise ScrollView's usual drag detection decides.
        if(!this.scrollingEnabled){
            return false;
        }else{
            return super.onInterceptTouchEvent(ev);
        }
    }
}
