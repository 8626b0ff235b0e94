package se.obvonia.android.mobitime.stoparea.runnables.callbacks;

import android.location.Location;

/**
 * Pull side of the callbacks: workers ask through it for the current selection, location, region,
 * parameters and session.
 */
public interface IOnActionUpdate {
    public int getSelectedVehicleID();

    public Location getLocation();

    /**
     * Calculate the radius of a region, parsed as a parameter
     * @return
     */
    public float getRadius(Location centerLocation);

    public int getRegionID();

    public String getParamseters();

    public String getSession();
}
