/*
 * Declares a single method, onVehicleAdded, that receives one VehicleContainerObject for an
 * implementer to handle.
 */
package se.obvonia.android.mobitime.stoparea.callbacks;

import se.obvonia.android.mobitime.stoparea.Models.VehicleContainerObject;

public interface OnVehicleAdded {
    void onVehicleAdded(VehicleContainerObject container);
}
