/*
 * Declares a single method, moveCameraTo, that receives an int bearing and a Google Maps LatLng
 * coordinate.
 */
package se.obvonia.android.mobitime.stoparea.callbacks;

import com.google.android.gms.maps.model.LatLng;

public interface OnSelectedVehicleMovedCallback {
    void moveCameraTo(int bearing, LatLng coord);
}
