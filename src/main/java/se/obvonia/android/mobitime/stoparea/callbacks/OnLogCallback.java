/*
 * Declares a single method, Log, that receives one text string for an implementer to handle.
 */
package se.obvonia.android.mobitime.stoparea.callbacks;

public interface OnLogCallback {
    void Log(String text);
}
