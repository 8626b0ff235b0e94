/*
 * Declares a single no-argument method, onMaxZoomReached, for callers to invoke as a notification.
 */
package se.obvonia.android.mobitime.stoparea.callbacks;

public interface OnMaxZoomReached {
    void onMaxZoomReached();
}
