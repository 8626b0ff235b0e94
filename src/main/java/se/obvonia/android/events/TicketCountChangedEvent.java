/*
 * Carries an async flag; the no-argument constructor sets it to true.
 */
package se.obvonia.android.events;

public class TicketCountChangedEvent {
    public boolean async;
    public TicketCountChangedEvent() {
        this.async = true;
    }

    public TicketCountChangedEvent(boolean async) {
        this.async = async;
    }
}
