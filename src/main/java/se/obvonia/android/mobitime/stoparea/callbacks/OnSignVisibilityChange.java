/*
 * Declares a single method that receives any object together with a boolean visibility flag for
 * it.
 */
package se.obvonia.android.mobitime.stoparea.callbacks;

public interface OnSignVisibilityChange {
    void onVisibilityChange(Object sign, boolean visibility);
}
