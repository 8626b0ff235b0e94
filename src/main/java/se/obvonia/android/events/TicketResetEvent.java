/*
 * Carries the PatternTicket passed to the constructor as this event's only payload.
 */
package se.obvonia.android.events;

import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;

public class TicketResetEvent {
    public PatternTicket ticket;

    public TicketResetEvent(PatternTicket ticket) {
        this.ticket = ticket;
    }
}
