package se.obvonia.android.helpers.Keyboard;

import android.app.Activity;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Unregister keyboard visibility event listener.
 */
public class SimpleUnregistrar implements Unregistrar {
    /**
     * Both references are weak, so this object keeps neither the activity nor the listener alive.
     */
    private WeakReference<Activity> mActivityWeakReference;
    private WeakReference<ViewTreeObserver.OnGlobalLayoutListener> mOnGlobalLayoutListenerWeakReference;

    public SimpleUnregistrar(Activity activity, ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
        mActivityWeakReference = new WeakReference<>(activity);
        mOnGlobalLayoutListenerWeakReference = new WeakReference<>(onGlobalLayoutListener);
    }

    /**
     * Unregister keyboard visibility event listener.
     * You should call this method in the onDestroy method of an activity or onDestroyView method of a fragment
     * to avoid memory leaks.
     */
    @Override
    public void unregister() {
        Activity activity = mActivityWeakReference.get();
        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = mOnGlobalLayoutListenerWeakReference.get();
        // If either one has already been collected, there is nothing left to remove from the root
        // view.
        if (activity != null && onGlobalLayoutListener != null) {
            KeyboardVisibilityEvent.getActivityRoot(activity).getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        }
        // After clearing, any further call to unregister does nothing.
        mActivityWeakReference.clear();
        mOnGlobalLayoutListenerWeakReference.clear();
    }
}
