/*
 * Declares callbacks through which a verification step hands back log events, a ticket count,
 * cache flags and a selected ticket.
 */
package se.obvonia.android.mobitime.patternticket.Interfaces;

import se.obvonia.android.mobitime.patternticket.Models.PTLogEvent;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;

public interface IVerifyCallback {
    void setLog(PTLogEvent[] logEvents, int totalLength);
    void setNumberOfTickets(int numTickets);
    void setCacheTicketFlags(int flags);
    void setNewTicket(PatternTicket selectedTicket);

}
