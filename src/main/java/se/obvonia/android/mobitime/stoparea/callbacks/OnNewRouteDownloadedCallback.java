/*
 * Declares a single method, routeAdded, that takes an int id and a JourneyMapPath route.
 */
package se.obvonia.android.mobitime.stoparea.callbacks;

import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;

public interface OnNewRouteDownloadedCallback {

    void routeAdded(int id, JourneyMapPath route);
}
