/*
 * Declares a single no-argument method, onDataFetched, as a notification hook for implementers.
 */
package se.obvonia.android.mobitime.stoparea.callbacks;

public interface OnDataDownloaded {
    void onDataFetched();
}
