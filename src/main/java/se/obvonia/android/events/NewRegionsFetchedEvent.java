/*
 * Carries a Vector of Region objects and the int given first to the constructor, which is stored
 * as currentRegion.
 */
package se.obvonia.android.events;

import java.util.Vector;

import se.obvonia.android.mobitime.changeregion.Models.Region;

public class NewRegionsFetchedEvent {
    public Vector<Region> regions;
    public int currentRegion;
    
    public NewRegionsFetchedEvent(int i,Vector<Region> regions) {
        this.regions = regions;
        this.currentRegion = i;
    }
}
