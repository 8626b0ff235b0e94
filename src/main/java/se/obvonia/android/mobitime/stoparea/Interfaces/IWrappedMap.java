/*
 * Declares a map wrapper through which listeners for camera changes, marker clicks, map clicks and
 * touch events are attached and detached; each add method has a matching remove that takes the
 * same listener type.
 */
package se.obvonia.android.mobitime.stoparea.Interfaces;

import com.google.android.gms.maps.GoogleMap;

import se.obvonia.android.util.ui.ToutchableFrameLayout;

public interface IWrappedMap {
	void addOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener);
	void removeOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener);
	void addOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener);
	void removeOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener);
	void addOnMapClickListener(GoogleMap.OnMapClickListener listener);
	void removeOnMapClickListener(GoogleMap.OnMapClickListener listener);
	void addIOnToutchListener(ToutchableFrameLayout.IOnToutchListener listener);
	void removeIOnToutchListener(ToutchableFrameLayout.IOnToutchListener listener);
}
