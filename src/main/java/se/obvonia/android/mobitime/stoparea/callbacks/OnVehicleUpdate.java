/*
 * Declares a single method, onUpdate, that receives one boolean flag named isUpdated.
 */
package se.obvonia.android.mobitime.stoparea.callbacks;

public interface OnVehicleUpdate {
    void onUpdate(boolean isUpdated);
}
