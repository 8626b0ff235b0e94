/*
 * Single shared location source that listens to the network and GPS providers. onResume registers
 * for updates from each provider whose permission is granted and which exists on the device, and
 * onPause unregisters, so the two must be called in pairs. Updates are cached in location and
 * passed on to an optional callback. getLastKnownLocation asks the platform for the newest stored
 * fix and falls back to the cached one.
 */
package se.obvonia.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import se.obvonia.util.Logger;

public class LocationHandler implements LocationListener {
    private static final Logger logger = new Logger("LocationHandler");

    public interface OnLocationChangedCallback {
        public void OnNewLocation(Location loc);
    }
    /**
     * Only one callback is held, and setting a new one replaces the old one.
     */
    private OnLocationChangedCallback locationCallback;
    public void setOnLocationChangedCallback(OnLocationChangedCallback callback) {
        locationCallback = callback;
    }
    private static LocationHandler instance;
    private LocationHandler() {
    }
    /**
     * Creation happens under a class lock with a second null check, so concurrent first calls
     * build one instance.
     */
    public static LocationHandler getInstance() {
        if(instance == null) {
            synchronized (LocationHandler.class) {
                if (instance == null) {
                    instance = new LocationHandler();
                }
            }
        }
        return instance;
    }
    /**
     * Holds the most recent fix from onLocationChanged or getLastKnownLocation, and may be null
     * before either has run.
     */
    public Location location;

    public void onResume(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (lm != null) {
            if(ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, this);
            if(ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this);
        }
    }
    public void onPause(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (lm != null)
            lm.removeUpdates(this);
    }
    public Location getLastKnownLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // When the service is unavailable, the cached value is returned without asking any
        // provider.
        if (lm == null) return location;

        Location locGPS = null;
        Location locNetwork = null;

        if(ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            locGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            locNetwork = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        Location loc = null;
        if(locGPS != null && locNetwork != null) {
            // The newer fix by getTime wins, and on equal times GPS is kept; for example, GPS at
            // 5000 and network at 8000 gives the network fix.
            if(locGPS.getTime() < locNetwork.getTime())
                loc = locNetwork;
            else
                loc = locGPS;
        }
        else if(locGPS != null)
            loc = locGPS;
        else if(locNetwork != null)
            loc = locNetwork;

        // A fresh platform fix replaces the cache, while no fix at all falls back to the cache,
        // which may be null.
        if(loc == null)
            loc = location;
        else
            location = loc;

        return loc;
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override
    public void onProviderEnabled(String provider) { }
    @Override
    public void onProviderDisabled(String provider) { }
    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        // The callback is read into a local, so a concurrent setOnLocationChangedCallback cannot
        // swap it between the check and the call.
        OnLocationChangedCallback callback = locationCallback;
        if(callback != null) callback.OnNewLocation(location);
    }
}
