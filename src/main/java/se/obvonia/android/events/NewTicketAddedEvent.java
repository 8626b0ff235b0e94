/*
 * Carries a single session string, set once by the constructor.
 */
package se.obvonia.android.events;

public class NewTicketAddedEvent {
    public String session;

    public NewTicketAddedEvent(String session) {
        this.session = session;
    }
}
