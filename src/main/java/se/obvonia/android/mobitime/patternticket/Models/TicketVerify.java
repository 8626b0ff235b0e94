/*
 * Parses a ticket verification response from the server. The response carries the server time,
 * time zone, status, an optional replacement ticket, log events and a ticket count. It records the
 * local time of parsing, so that isOnline can later tell whether the result is recent enough to
 * count. shouldWriteChanges tells callers whether the result has to be stored.
 */
package se.obvonia.android.mobitime.patternticket.Models;

import java.io.Serializable;
import java.util.Vector;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;

public class TicketVerify implements Serializable
{
    public PatternTicket newTicket;
    public PTLogEvent lastVerifyLogEvent;
    public int status;
    public PTLogEvent[] events;
    public long serverTime;
    public String timeZone;
    public int numberOfTickets;

    public long verificationTime;
    
    private static final int VERIFY_EVENT_SIZE          = 50;
    private static final int MAXIMUM_NUMBER_OF_EVENTS   = 200;
    public static final long VALID_VERIFY_DELAY         = 20000L;
    
    public TicketVerify(PatternTicketPreview preview, ProtocolBufferInput response)
    {
        // Reads response fields 70, 75 and 73. The status is -1 when it is absent.
        serverTime = response.getFixedInt64(70);
        timeZone = response.getString(75);
        status = response.getInt32(73, -1);
        
        byte[] ticket = response.getByteArray(92);
        if (ticket != null)
        {
            try
            {
                LogUtils.d("Ticket", "Got new ticket: ");
                // If parsing fails, the error is printed and newTicket stays null.
                newTicket = new PatternTicket(preview, ticket);

                // keep the client flags, but clear bit 1
                newTicket.preview.clientFlags = preview.clientFlags;
                if ((newTicket.preview.clientFlags & 1) != 0)
                {
                    newTicket.preview.clientFlags &= (~1);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        ProtocolBufferInput[] pbEvents = response.getProtocolBufferInputArray(72);
        // The 50 is only the initial capacity of the vector, not a limit.
        Vector<PTLogEvent> v = new Vector<PTLogEvent>(VERIFY_EVENT_SIZE);
        if (pbEvents != null)
        {
            int eventsCount = 0;
            PTLogEvent event;
            for (int i = 0; i < pbEvents.length; i++)
            {
                event = new PTLogEvent(pbEvents[i]);
                // events of type 12 beyond the first VERIFY_EVENT_SIZE are skipped
                if (event.event == 12)
                {
                   if (eventsCount < VERIFY_EVENT_SIZE)
                   {
                       eventsCount++;
                       // Only the first type 12 event in the response is kept here, not the latest
                       // one.
                       if (lastVerifyLogEvent == null)
                       {
                           lastVerifyLogEvent = event;
                       }
                   }
                   else
                   {
                       continue;
                   }
                }
                // The size is checked before adding, so the vector can reach 201 events before the
                // loop stops.
                if (v.size() > MAXIMUM_NUMBER_OF_EVENTS)
                {
                    break;
                }
                v.add(event);
            }
            // events stays null when the response has no events field.
            events = new PTLogEvent[v.size()];
            v.copyInto(events);
        }

        numberOfTickets = response.getInt32(74, -1);
        verificationTime = XUtils.getTime();
    }

    /**
     * True while time is at most VALID_VERIFY_DELAY past verificationTime. For example, a
     * verificationTime of 1000 counts as online up to a time of 21000.
     */
    public boolean isOnline(long time)
    {
        return (time <= (verificationTime + VALID_VERIFY_DELAY));        
    }

    // changes should be written if a new ticket arrived or the status is 1
    public boolean shouldWriteChanges()
    {
        return (newTicket != null || status == 1);
    }
}
