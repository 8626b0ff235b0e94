/*
 * Carries a Region, which stays null when the no-argument constructor is used.
 */
package se.obvonia.android.events;

import se.obvonia.android.mobitime.changeregion.Models.Region;

public class UpdateUIEvent {
    public Region region;

    public UpdateUIEvent(Region region) {
        this.region = region;
    }

    public UpdateUIEvent() {
    }
}
