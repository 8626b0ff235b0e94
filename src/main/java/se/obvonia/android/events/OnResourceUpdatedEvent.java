/*
 * Carries the ResourceIdentifier whose update ApplicationLifecycleHandler reports, either on the
 * bus or directly.
 */
package se.obvonia.android.events;

import se.obvonia.android.mobitime.res.ResourceIdentifier;

public class OnResourceUpdatedEvent {
    public ResourceIdentifier rid;

    public OnResourceUpdatedEvent(ResourceIdentifier rid) {
        this.rid = rid;
    }
}
