/*
 * Has no fields, so only its type tells receivers anything.
 */
package se.obvonia.android.events;

public class ResourceValidityUpdatedEvent {

    public ResourceValidityUpdatedEvent() {
    }
}
