/*
 * Declares a single method that receives two LayerPoint values, previous first and data second.
 */
package se.obvonia.android.mobitime.stoparea.callbacks;

import se.obvonia.android.mobitime.map.LayerPoint;

public interface OnStopAreaToggle {
    void onStopAreaToggle(LayerPoint previous, LayerPoint data);
}
