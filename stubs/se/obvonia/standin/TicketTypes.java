// Stands in for the MobiTime server's ticket type files (/cgi/mtc/res, ResourceIdentifier): TicketTypes.xml, the ticket
// wizard's tree of ticket types with their categories, counts and prices, as TicketType(ProtocolBufferInput) reads it,
// and smstickets.xml and eventtickets.xml, the urban and event tickets, as SMSTicketType(ByteArrayInput) reads them,
// each compressed as the app uncompresses it; a region without such data has no such file.
package se.obvonia.standin;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.ProtocolBufferOutput;

public class TicketTypes {

    private static final int SMS_TICKET_VERSION = 1;

    static class TicketTypeData {
        String id;
        String name;
        String childListName;
        String shortInfo;
        String desc;
        int viewType;
        CountData count;
        Integer buyCountMax;
        // BuySettings: how long (seconds) in advance of its use a ticket may be bought, and whether it is bought inactive
        // by default
        long buyBefore;
        boolean activateLater;
        List<PriceData> prices;
        List<TicketTypeData> childs;
    }

    static class CountData {
        String name;
        String format;
        int[] list;
    }

    static class PriceData {
        String type;
        String name;
        long amount;
    }

    // An urban or event ticket: its SMSTicketType values by key, and its children
    static class SmsTicketData {
        Map<Integer, String> values;
        List<SmsTicketData> childs;
    }

    static class RegionTickets {
        int region;
        TicketTypeData ticketTypes;
        SmsTicketData smsTickets;
        SmsTicketData eventTickets;
    }

    private final StandInData data;

    TicketTypes(StandInData data) {
        this.data = data;
    }

    /** Shows the region's ticket types as its root's view type (TicketType.VIEWTYPE_*) says, as a server's new file would. */
    public void setViewType(int region, int viewType) {
        find(region).ticketTypes.viewType = viewType;
    }

    void register(Resources resources) {
        resources.files.put("TicketTypes.xml", region -> {
            RegionTickets tickets = find(region);
            return tickets == null || tickets.ticketTypes == null ? null : IOUtils.compress(encode(tickets.ticketTypes).toByteArray());
        });
        resources.files.put("smstickets.xml", region -> encodeSms(find(region) == null ? null : find(region).smsTickets));
        resources.files.put("eventtickets.xml", region -> encodeSms(find(region) == null ? null : find(region).eventTickets));
    }

    private RegionTickets find(int region) {
        if (data.tickets != null) {
            for (RegionTickets tickets : data.tickets) {
                if (tickets.region == region) {
                    return tickets;
                }
            }
        }
        return null;
    }

    // As TicketType(ProtocolBufferInput) reads it
    private static ProtocolBufferOutput encode(TicketTypeData type) {
        ProtocolBufferOutput out = new ProtocolBufferOutput();
        out.writeIfNotNull(1, type.id);
        out.writeIfNotNull(2, type.childListName);
        out.writeIfNotNull(4, type.name);
        out.writeIfNotNull(6, type.desc);
        out.writeIfNotNull(15, type.shortInfo);
        out.write(13, type.viewType);
        if (type.childs != null) {
            for (TicketTypeData child : type.childs) {
                out.write(3, encode(child));
            }
        }
        if (type.prices != null) {
            for (PriceData price : type.prices) {
                ProtocolBufferOutput priceOut = new ProtocolBufferOutput();
                priceOut.write(1, price.name);
                priceOut.write(2, price.type);
                priceOut.write(3, price.amount);
                out.write(11, priceOut);
            }
        }
        if (type.buyCountMax != null || type.buyBefore != 0 || type.activateLater) {
            ProtocolBufferOutput settings = new ProtocolBufferOutput();
            if (type.buyCountMax != null) {
                settings.write(1, type.buyCountMax);
            }
            settings.write(2, type.buyBefore);
            settings.write(3, type.activateLater);
            out.write(12, settings);
        }
        if (type.count != null) {
            ProtocolBufferOutput count = new ProtocolBufferOutput();
            count.write(1, type.count.name);
            count.write(2, type.count.format);
            count.write(3, type.count.list);
            out.write(17, count);
        }
        return out;
    }

    // As BuyUrbanTicketActivity.parseData reads it: the version, then the tree
    private static byte[] encodeSms(SmsTicketData tickets) throws IOException {
        if (tickets == null) {
            return null;
        }
        ByteArrayOutput out = new ByteArrayOutput();
        out.writeUPacked(SMS_TICKET_VERSION);
        out.writeByteArrayOutput(encode(tickets));
        return IOUtils.compress(out.toByteArray());
    }

    private static ByteArrayOutput encode(SmsTicketData ticket) {
        ByteArrayOutput values = new ByteArrayOutput();
        for (Map.Entry<Integer, String> value : ticket.values.entrySet()) {
            values.writeUPacked(value.getKey());
            values.writeString(value.getValue());
        }
        ByteArrayOutput out = new ByteArrayOutput();
        out.writePCountedByteArrayOutput(values);
        if (ticket.childs != null) {
            ByteArrayOutput childs = new ByteArrayOutput();
            for (SmsTicketData child : ticket.childs) {
                childs.writePCountedByteArrayOutput(encode(child));
            }
            out.writePCountedByteArrayOutput(childs);
        }
        return out;
    }
}
