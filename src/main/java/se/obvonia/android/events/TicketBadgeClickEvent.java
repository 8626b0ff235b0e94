/*
 * Carries one TicketBlobbService.EState value, given to the constructor, to whoever receives this
 * event.
 */
package se.obvonia.android.events;

import se.obvonia.android.mobitime.patternticket.TicketBlobbService.TicketBlobbService;

public class TicketBadgeClickEvent {
    public TicketBlobbService.EState state;
    public TicketBadgeClickEvent(TicketBlobbService.EState state) {
        this.state = state;
    }
}
