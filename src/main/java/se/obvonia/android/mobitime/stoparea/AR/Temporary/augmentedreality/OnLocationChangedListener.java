/*
 * Callback interface that receives an Android Location update.
 */
package se.obvonia.android.mobitime.stoparea.AR.Temporary.augmentedreality;

import android.location.Location;

public interface OnLocationChangedListener 
{
   void onLocationChanged(Location location);
}
