/*
 * XButton that hands long-press auto-clicking to an AutoClickHandler, which is created with this
 * view as its listener.
 */
package se.obvonia.customui.XViews;

import android.content.Context;
import android.util.AttributeSet;

import se.obvonia.customui.AutoClickHandler;

public class XAutoClickButton extends XButton implements AutoClickHandler.AutoClickListener{

    private AutoClickHandler autoClickHandler = new AutoClickHandler(this);

    public XAutoClickButton(Context context) {
        super(context);
    }

    public XAutoClickButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAutoClickButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Auto-click on long press is enabled only while the window is VISIBLE and is disabled for
        // INVISIBLE or GONE, so the handler works only while the button can be seen.
        if(visibility==VISIBLE)
            setAutoClickOnLongpressEnabled(true);
        else
            setAutoClickOnLongpressEnabled(false);
    }


    @Override
    public void setAutoClickOnLongpressEnabled(boolean enabled) {
        autoClickHandler.setAutoClickOnLongpressEnabled(enabled);
    }

    /**
     * This only forwards to the handler; the view itself holds no auto-click state.
     */
    @Override
    public void cancelPendingAutoClicks() {
        autoClickHandler.cancelPendingAutoClicks();
    }

}
