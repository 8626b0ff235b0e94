/*
 * Reports whether Google Play services can be used, by asking GoogleApiAvailability for a status
 * code for the given activity.
 */
package se.obvonia.android.helpers;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GooglePlayHelper {

    public static boolean isAvailable(Activity context){
        // A null activity counts as unavailable and never reaches the services check.
        if (context == null)
            return false;

        int error = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return (error == ConnectionResult.SUCCESS);
    }

}
