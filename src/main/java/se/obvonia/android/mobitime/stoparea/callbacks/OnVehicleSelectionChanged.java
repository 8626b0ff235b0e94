/*
 * Declares a single method that receives two VehicleContainerObject values, previous first and
 * current second, so an implementer can compare the two.
 */
package se.obvonia.android.mobitime.stoparea.callbacks;

import se.obvonia.android.mobitime.stoparea.Models.VehicleContainerObject;

public interface OnVehicleSelectionChanged {
    void OnVehicleSelectionChanged(VehicleContainerObject previous, VehicleContainerObject current);
}
