/*
 * Declares a single method, onStopAreaChanged, that receives one LayerPoint for an implementer to
 * handle.
 */
package se.obvonia.android.mobitime.stoparea.callbacks;

import se.obvonia.android.mobitime.map.LayerPoint;

public interface OnStopAreaChanged {
    void onStopAreaChanged(LayerPoint data);
}
