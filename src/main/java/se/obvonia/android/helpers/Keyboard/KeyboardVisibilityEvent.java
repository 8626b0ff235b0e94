package se.obvonia.android.helpers.Keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Tells a listener when the soft keyboard opens or closes in an activity, from the part of the activity's root view
 * that the keyboard covers.
 */
public class KeyboardVisibilityEvent {
    /**
     * Part of the root view's height that must be covered before the keyboard counts as open.
     */
    private static final float KEYBOARD_MIN_HEIGHT_RATIO = 0.15f;

    /**
     * Starts reporting keyboard visibility changes of the activity to the listener.
     * @return an Unregistrar to call when the listener is no longer needed
     */
    public static Unregistrar setEventListener(final Activity activity, final KeyboardVisibilityEventListener listener) {
        final View root = getActivityRoot(activity);
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visible = new Rect();
            private boolean wasOpened;

            @Override
            public void onGlobalLayout() {
                root.getWindowVisibleDisplayFrame(visible);
                int height = root.getRootView().getHeight();
                boolean isOpen = height - visible.height() > height * KEYBOARD_MIN_HEIGHT_RATIO;
                if (isOpen != wasOpened) {
                    wasOpened = isOpen;
                    listener.onVisibilityChanged(isOpen);
                }
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return new SimpleUnregistrar(activity, layoutListener);
    }

    public static View getActivityRoot(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
