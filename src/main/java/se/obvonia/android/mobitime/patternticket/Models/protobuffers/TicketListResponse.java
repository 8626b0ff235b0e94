/*
 * Decodes shared ticket previews from field 44 and device units from field 45; each preview points
 * at its device through locked_device_index, a position in devices. The lookup methods follow that
 * link both ways: ticket to unit by a bounds-checked index, and unit to tickets by first finding
 * the unit's position with XUtils.equals and then collecting the previews with that index. A
 * missing array stays null, and the lookups then give null, -1 or an empty list.
 */
package se.obvonia.android.mobitime.patternticket.Models.protobuffers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.mobitime.Useraccount.Models.Unit;
import se.obvonia.android.mobitime.patternticket.Models.SharedTicketPatternTicketPreview;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;

public class TicketListResponse implements Serializable{

    public SharedTicketPatternTicketPreview[] shared_tickets;

    public Unit[] devices;// tickets refer to these through locked_device_index

    public TicketListResponse(ProtocolBufferInput protocolBufferInput) {

        ProtocolBufferInput[] sharedticketsPi = protocolBufferInput.getProtocolBufferInputArray(KEY_SHARED_TICKETS);
        if (sharedticketsPi != null) {
            int numTickets = sharedticketsPi.length;
            this.shared_tickets = new SharedTicketPatternTicketPreview[numTickets];
            for (int i = 0; i < numTickets; i++) {
                // -1L is passed as the first argument, as in LockTicketResponse.
                shared_tickets[i] = new SharedTicketPatternTicketPreview(-1L, sharedticketsPi[i]);
            }
        }

        ProtocolBufferInput[] devicesPi = protocolBufferInput.getProtocolBufferInputArray(KEY_DEVICES);
        if (devicesPi != null) {
            int numDevices = devicesPi.length;
            this.devices = new Unit[numDevices];
            for (int i = 0; i < numDevices; i++) {
                this.devices[i] = new Unit(devicesPi[i]);
            }
        }

    }

    /**
     * Any exception, such as an index outside shared_tickets or shared_tickets being null, is
     * caught and turned into null.
     */
    public Unit getUnitForTicket(int ticket_index) {
        try {
            return getUnitForTicket(shared_tickets[ticket_index]);
        } catch (Exception e) {
            return null;
        }
    }

    public Unit getUnitForTicket(SharedTicketPatternTicketPreview stptp) {
        if (this.devices != null && this.devices.length > 0 && stptp != null) {
            int locked_device_index = stptp.locked_device_index;
            // An index outside the array gives null: with 3 devices, -1 and 3 both fall through to
            // the final return.
            if (locked_device_index >= 0 && locked_device_index < this.devices.length) {
                return this.devices[locked_device_index];
            }
        }
        return null;
    }

    public int getIndexOfUnit(Unit unit) {
        if (devices != null)
            for (int i = 0; i < devices.length; i++) {
                // The first match wins, so if the same unit appears twice the lower index is
                // returned.
                if (XUtils.equals(devices[i], unit)) {
                    return i;
                }
            }
        return -1;
    }

    public List<SharedTicketPatternTicketPreview> getTicketsForUnit(Unit unit) {
        // A unit that is not found gives -1, which the int overload turns into an empty list.
        return getTicketsForUnit(getIndexOfUnit(unit));
    }

    public List<SharedTicketPatternTicketPreview> getTicketsForUnit(int device_index) {
        List<SharedTicketPatternTicketPreview> matchingTickets = new ArrayList<>();
        // Only -1 is screened out; any other index just collects previews whose
        // locked_device_index equals it, so with 3 devices an index of 5 returns the previews that
        // carry 5.
        if (device_index != -1 && devices != null && shared_tickets != null) {
            for (SharedTicketPatternTicketPreview stptp : shared_tickets) {
                if (stptp.locked_device_index == device_index)
                    matchingTickets.add(stptp);
            }
        }
        return matchingTickets;

    }

    private static final int KEY_DEVICES = 45;
    private static final int KEY_SHARED_TICKETS = 44;
}
