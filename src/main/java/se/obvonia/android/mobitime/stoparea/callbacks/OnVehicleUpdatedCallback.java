/*
 * Declares a single method, onVehicleUpdated, that receives one VehicleContainerObject as a
 * per-update notification hook.
 */
package se.obvonia.android.mobitime.stoparea.callbacks;

import se.obvonia.android.mobitime.stoparea.Models.VehicleContainerObject;

public interface OnVehicleUpdatedCallback {
    void onVehicleUpdated(VehicleContainerObject container);
}
