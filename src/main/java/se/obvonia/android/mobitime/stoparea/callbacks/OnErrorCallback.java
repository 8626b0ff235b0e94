/*
 * Declares a single no-argument method, OnError, that an implementer supplies as a notification
 * hook.
 */
package se.obvonia.android.mobitime.stoparea.callbacks;

public interface OnErrorCallback {
    void OnError();
}
