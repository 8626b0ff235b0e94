/*
 * Callback receiving an azimuth change as its old and new float values.
 */
package se.obvonia.android.mobitime.stoparea.AR.Temporary.augmentedreality;

public interface OnAzimuthChangedListener 
{
   void onAzimuthChanged(float azimuthChangedFrom, float azimuthChangedTo);
}
