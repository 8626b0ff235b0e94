/*
 * Detaches listeners from a Google map, either directly or through a WrappedGoogleMap, whose
 * version delegates to the plain one first.
 */
package se.obvonia.android.helpers;

import com.google.android.gms.maps.GoogleMap;

import se.obvonia.android.mobitime.map.WrappedGoogleMap;

public class MapUtils {
	// Remove all listeners from the map
	public static void clearCallbacks(GoogleMap map) {
		// A null map is skipped, so callers need no check of their own.
		if (map != null) {
			map.setOnMapClickListener(null);
			map.setOnMyLocationChangeListener(null);
			map.setOnCameraChangeListener(null);
			map.setOnMapLoadedCallback(null);
			map.setOnIndoorStateChangeListener(null);
			map.setOnInfoWindowClickListener(null);
			map.setOnMapLongClickListener(null);
			map.setOnMarkerDragListener(null);
			map.setOnMyLocationButtonClickListener(null);
		}
	}
	
	/**
	 * Clears the listeners on the wrapped googleMap field before calling the wrapper's own clear.
	 */
	public static void clearCallbacks(WrappedGoogleMap map) {
		if (map != null) {
			clearCallbacks(map.googleMap);
			map.clear();
		}
	}
}
