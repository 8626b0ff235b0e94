// Stands in for the MobiTime server's ticket store behind /cgi/mtc/ptic: the tickets issued to each device, with
// their pattern and barcode data signed by the server's key, the verify answers (which activate a ticket bought to be
// activated later from the start of use that the app sends) and lock answers, the list of a user's tickets, and the
// prepaid ticket codes of stubs/standin/data.json, each of which can be received once.
package se.obvonia.standin;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.obvonia.android.mobitime.patternticket.Barcode.Models.PatternTicketBarcodeConfig;
import se.obvonia.android.mobitime.patternticket.Barcode.Models.PatternTicketBarcodeV2Dynamic;
import se.obvonia.android.mobitime.patternticket.Models.PTLogEvent;
import se.obvonia.android.mobitime.patternticket.Models.PatternLayer;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;
import se.obvonia.android.mobitime.patternticket.Models.ValidInterval;
import se.obvonia.util.IOUtils;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.RandomUtils;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class Tickets {

    static final long GET_TICKET = 11;
    static final long VERIFY = 12;
    static final long LIST = 16;
    static final long LOCK = 17;
    static final long PREPAID_PREVIEW = 18;
    static final long PREPAID_RECEIVE = 19;

    // Request keys that TicketActivity, TicketListActivity and PrepaidTicketActivity write
    private static final int KEY_SESSION = 2;
    private static final int KEY_UNIT = 45;
    private static final int UNIT_KEY_DEVICE_ID = 40;
    private static final int KEY_USER_SESSION = 29;
    private static final int KEY_PREPAID_CODE = 94;
    private static final int KEY_DATA_VERSION = 96;
    private static final int KEY_VALID_USED = 93;

    // Answer keys that TicketVerify, TicketListResponse, LockTicketResponse and PrepaidTicketActivity read
    private static final int KEY_TIME = 70;
    private static final int KEY_EVENTS = 72;
    private static final int KEY_STATUS = 73;
    private static final int KEY_TICKET_COUNT = 74;
    private static final int KEY_TIME_ZONE = 75;
    private static final int KEY_TICKET = 92;
    private static final int KEY_SHARED_TICKETS = 44;
    private static final int KEY_PREPAID_PREVIEW = 95;
    private static final int KEY_IN_REGION = 47;

    private static final long MINUTE = 60000L;
    private static final int SIGNATURE_ID = 1;
    private static final String LOGO = "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 10 10'><circle cx='5' cy='5' r='5' fill='#ffffff'/></svg>";

    public static class Ticket {
        public final String session;
        public final String ordernr;
        final int region;
        public final String desc;
        final String typeName;
        final String price;
        final long amount;
        long validstart;
        long validend;
        final String[] zones;
        final byte[] secret = new byte[16];
        String device;
        String user;
        int version = 1;
        boolean credited;
        long lastActivation;
        final List<long[]> events = new ArrayList<>();

        Ticket(String session, String ordernr, int region, String desc, String typeName, String price, long amount, long validstart, long validend, String[] zones) {
            this.session = session;
            this.ordernr = ordernr;
            this.region = region;
            this.desc = desc;
            this.typeName = typeName;
            this.price = price;
            this.amount = amount;
            this.validstart = validstart;
            this.validend = validend;
            this.zones = zones;
            RandomUtils.getSecureRandom().nextBytes(secret);
        }
    }

    private final StandInData data;
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, StandInData.PrepaidData> prepaid = new HashMap<>();
    private int nextOrder = 100001;

    Tickets(StandInData data, Ptic ptic) {
        this.data = data;
        for (StandInData.PrepaidData ticket : data.prepaidTickets) {
            prepaid.put(ticket.code, ticket);
        }
        ptic.commands.put(GET_TICKET, this::getTicket);
        ptic.commands.put(VERIFY, this::verify);
        ptic.commands.put(LIST, this::list);
        ptic.commands.put(LOCK, this::lock);
        ptic.commands.put(PREPAID_PREVIEW, this::prepaidPreview);
        ptic.commands.put(PREPAID_RECEIVE, this::receivePrepaid);
    }

    /** Issues a ticket to a device (its Unit's device id in hex), valid from now for the given minutes in the given zones. */
    public synchronized Ticket issue(String device, int region, String desc, String typeName, String price, long amount, long minutes, String... zones) {
        return issue(session(), String.valueOf(nextOrder++), device, region, desc, typeName, price, amount, minutes, 0, zones);
    }

    /**
     * Issues the ticket of a paid order under the order's session and number; given a last activation, the ticket is not
     * yet activated (valid from 0 for its minutes) and may be activated, or refunded, until then.
     */
    synchronized Ticket issue(String session, String ordernr, String device, int region, String desc, String typeName, String price, long amount, long minutes, long lastActivation, String... zones) {
        long now = System.currentTimeMillis();
        long start = lastActivation == 0 ? now : 0;
        Ticket ticket = new Ticket(session, ordernr,
                region, desc, typeName, price, amount, start, start + minutes * MINUTE, zones);
        ticket.lastActivation = lastActivation;
        ticket.device = device;
        ticket.events.add(new long[] { now, PTLogEvent.LOG_EVENT_TICKET_CREATED });
        tickets.put(ticket.session, ticket);
        return ticket;
    }

    synchronized Ticket get(String session) {
        return tickets.get(session);
    }

    /** Credits (refunds) a ticket: its next verify answers status 1 with new ticket data. */
    public synchronized void credit(String session) {
        Ticket ticket = tickets.get(session);
        ticket.credited = true;
        ticket.version++;
    }

    // The device is the unit (Unit.WriteUnit) that the request names, in hex
    static String device(ProtocolBufferInput request) {
        ProtocolBufferInput unit = request.getProtocolBufferInput(KEY_UNIT);
        byte[] id = unit == null ? null : unit.getByteArray(UNIT_KEY_DEVICE_ID);
        return id == null ? "" : StringUtils.hexEncode(id);
    }

    private synchronized Ticket find(ProtocolBufferInput request) throws StandInServer.Failure {
        Ticket ticket = tickets.get(request.getString(KEY_SESSION));
        if (ticket == null) {
            throw new StandInServer.Failure(404, "No ticket has this session");
        }
        String user = request.getString(KEY_USER_SESSION);
        if (!ticket.device.equals(device(request)) && (user == null || !user.equals(ticket.user))) {
            throw new StandInServer.Failure(403, "The ticket belongs to another device");
        }
        return ticket;
    }

    private ProtocolBufferOutput getTicket(Map<String, String> query, ProtocolBufferInput request) throws Exception {
        Ticket ticket = find(request);
        synchronized (this) {
            ticket.events.add(new long[] { System.currentTimeMillis(), PTLogEvent.LOG_EVENT_TICKET_FETCHED });
            if (ticket.user == null) {
                ticket.user = request.getString(KEY_USER_SESSION);
            }
        }
        return new ProtocolBufferOutput(signed(ticket));
    }

    private ProtocolBufferOutput verify(Map<String, String> query, ProtocolBufferInput request) throws Exception {
        Ticket ticket = find(request);
        long now = System.currentTimeMillis();
        ProtocolBufferInput[] used = request.getProtocolBufferInputArray(KEY_VALID_USED);
        long start = used == null ? 0 : new ValidInterval(used[used.length - 1]).start;
        ProtocolBufferOutput answer = new ProtocolBufferOutput();
        synchronized (this) {
            // A ticket bought to be activated later is valid for its minutes from the start of use that the app sends
            if (ticket.validstart == 0 && start > 0 && start <= ticket.lastActivation) {
                ticket.validstart = start;
                ticket.validend += start;
                ticket.version++;
            }
            ticket.events.add(new long[] { now, PTLogEvent.LOG_EVENT_TICKET_VERIFY });
            answer.writeFixed(KEY_TIME, now);
            answer.write(KEY_TIME_ZONE, data.timeZones.get(data.findRegion(ticket.region).timeZone));
            answer.write(KEY_STATUS, ticket.credited ? 1 : 0);
            answer.write(KEY_TICKET_COUNT, count(ticket.device, now));
            for (int i = ticket.events.size() - 1; i >= 0; i--) {
                long[] event = ticket.events.get(i);
                ProtocolBufferOutput item = new ProtocolBufferOutput();
                item.writeFixed(1, event[0]);
                item.write(2, event[1]);
                item.write(3, ticket.ordernr);
                answer.write(KEY_EVENTS, item);
            }
        }
        byte[] version = request.getByteArray(KEY_DATA_VERSION);
        if (version == null || !XUtils.equals(version, version(ticket))) {
            answer.write(KEY_TICKET, signed(ticket));
        }
        return answer;
    }

    private int count(String device, long now) {
        int count = 0;
        for (Ticket ticket : tickets.values()) {
            if (ticket.device.equals(device) && !ticket.credited && now <= dataEnd(ticket)) {
                count++;
            }
        }
        return count;
    }

    private synchronized ProtocolBufferOutput list(Map<String, String> query, ProtocolBufferInput request) {
        String user = request.getString(KEY_USER_SESSION);
        ProtocolBufferOutput answer = new ProtocolBufferOutput();
        for (Ticket ticket : tickets.values()) {
            if (user != null && user.equals(ticket.user)) {
                answer.write(KEY_SHARED_TICKETS, shared(ticket, device(request)));
            }
        }
        return answer;
    }

    private ProtocolBufferOutput lock(Map<String, String> query, ProtocolBufferInput request) throws Exception {
        Ticket ticket = find(request);
        synchronized (this) {
            ticket.device = device(request);
            return new ProtocolBufferOutput().write(KEY_SHARED_TICKETS, shared(ticket, ticket.device));
        }
    }

    // A SharedTicketPatternTicketPreview: locked to this device (1) or to another one (5)
    private static ProtocolBufferOutput shared(Ticket ticket, String device) {
        return new ProtocolBufferOutput()
                .write(1, ticket.device.equals(device) ? 1 : 5)
                .write(2, preview(ticket));
    }

    private synchronized StandInData.PrepaidData prepaid(ProtocolBufferInput request) throws StandInServer.Failure {
        String code = request.getString(KEY_PREPAID_CODE);
        StandInData.PrepaidData ticket = prepaid.get(code);
        if (ticket == null) {
            throw new StandInServer.Failure(404, "The code " + code + " does not give a ticket, or it has already been received");
        }
        return ticket;
    }

    private ProtocolBufferOutput prepaidPreview(Map<String, String> query, ProtocolBufferInput request) throws Exception {
        StandInData.PrepaidData ticket = prepaid(request);
        long now = System.currentTimeMillis();
        Ticket shown = new Ticket(null, null, ticket.region, ticket.desc, ticket.type, ticket.price, ticket.amount, now, now + ticket.minutes * MINUTE, ticket.zones);
        return new ProtocolBufferOutput()
                .write(KEY_PREPAID_PREVIEW, new ProtocolBufferOutput().write(1, preview(shown)).write(2, ticket.from))
                .write(KEY_IN_REGION, true);
    }

    private ProtocolBufferOutput receivePrepaid(Map<String, String> query, ProtocolBufferInput request) throws Exception {
        StandInData.PrepaidData code = prepaid(request);
        Ticket ticket;
        synchronized (this) {
            prepaid.remove(code.code);
            ticket = issue(device(request), code.region, code.desc, code.type, code.price, code.amount, code.minutes, code.zones);
            ticket.user = request.getString(KEY_USER_SESSION);
        }
        return new ProtocolBufferOutput().write(KEY_SESSION, ticket.session);
    }

    private static String session() {
        byte[] bytes = new byte[12];
        RandomUtils.getSecureRandom().nextBytes(bytes);
        return StringUtils.hexEncode(bytes);
    }

    private static byte[] version(Ticket ticket) {
        return new byte[] { (byte) ticket.version };
    }

    // The preview keys that PatternTicketPreview(long, ProtocolBufferInput) reads
    private static ProtocolBufferOutput preview(Ticket ticket) {
        ProtocolBufferOutput price = new ProtocolBufferOutput().write(1, ticket.typeName).write(3, ticket.amount).write(4, ticket.price);
        ProtocolBufferOutput preview = new ProtocolBufferOutput();
        if (ticket.session != null) {
            preview.write(PatternTicket.KEY_SESSION, ticket.session);
            preview.write(PatternTicket.KEY_ORDERNR, ticket.ordernr);
        }
        return preview.write(PatternTicket.KEY_VALID_START, ticket.validstart)
                .write(PatternTicket.KEY_VALID_END, ticket.validend)
                .write(PatternTicket.KEY_FLAGS, ticket.credited ? PatternTicket.FLAG_CREDIT : 0)
                .write(PatternTicket.KEY_REGION, ticket.region)
                .write(PatternTicket.KEY_PRICE, price)
                .write(PatternTicket.KEY_DESC, ticket.desc)
                .write(PatternTicket.KEY_REAL_LAST_ACTIVATION, ticket.lastActivation)
                .write(PatternTicket.KEY_CTIME, ticket.validstart);
    }

    // The last time a ticket may be valid: the end of its validity, or, not yet activated, of one that starts at its
    // last activation
    private static long dataEnd(Ticket ticket) {
        return (ticket.validstart == 0 ? ticket.lastActivation : 0) + ticket.validend;
    }

    /** The ticket as PatternTicket reads it: gzipped and encrypted with the server's private key. */
    private byte[] signed(Ticket ticket) throws Exception {
        StandInData.RegionData region = data.findRegion(ticket.region);
        ProtocolBufferOutput root = preview(ticket);
        ProtocolBufferOutput config = new ProtocolBufferOutput()
                .write(PatternTicketBarcodeConfig.KEY_FORMAT, PatternTicketBarcodeConfig.FORMAT_QR)
                .write(PatternTicketBarcodeConfig.KEY_INCLUDE_DYNAMIC_TYPES, PatternTicketBarcodeConfig.TYPE_MASK_TIME)
                .write(PatternTicketBarcodeConfig.KEY_SIGNATURE_SOURCE_TYPES, PatternTicketBarcodeConfig.TYPE_MASK_SECRET | PatternTicketBarcodeConfig.TYPE_MASK_TIME)
                .write(PatternTicketBarcodeConfig.KEY_SIGNATURE_ID, SIGNATURE_ID)
                .write(PatternTicketBarcodeConfig.KEY_SIGNATURE_LENGTH, 16)
                .write(PatternTicketBarcodeConfig.KEY_SECRET, ticket.secret);
        byte[] contents = new ProtocolBufferOutput().write(1, ticket.ordernr).write(2, ticket.region).write(3, ticket.validend).toByteArray();
        PatternTicketBarcodeV2Dynamic now = new PatternTicketBarcodeV2Dynamic();
        now.time = System.currentTimeMillis();
        root.write(PatternTicket.KEY_MATRIX_BARCODE, new PatternTicketBarcodeConfig(new ProtocolBufferInput(config.toByteArray()))
                .getBarcode(contents, now).getProtocolBufferOutput());
        root.write(PatternTicket.KEY_MATRIX_BARCODE_CONTENTS, contents);
        root.write(PatternTicket.KEY_MATRIX_BARCODE_CONFIGURATION, config);
        for (String zone : ticket.zones) {
            root.write(PatternTicket.KEY_ZONE_LINE, zone);
        }
        root.write(PatternTicket.KEY_REGION_NAME, region.name);
        root.write(PatternTicket.KEY_REGION_ORGNR, region.orgnr);
        root.write(PatternTicket.KEY_DATA_ENDTIME, dataEnd(ticket));
        root.write(PatternTicket.KEY_CREDIT_BEFORE, ticket.validstart == 0 ? ticket.lastActivation : ticket.validstart);
        root.write(PatternTicket.KEY_ACTIVATE_BEFORE, ticket.lastActivation);
        root.write(PatternTicket.KEY_DATA_VERSION, version(ticket));
        root.write(PatternTicket.KEY_FILE, LOGO.getBytes(StandardCharsets.UTF_8));
        int color = StandInData.color(region.colors.get(22)) & 0xFFFFFF;
        root.write(PatternTicket.KEY_SLICE_ONLINE, slice(ticket.desc, color, true));
        root.write(PatternTicket.KEY_SLICE_OFFLINE, slice(ticket.desc, 0x808080, true));
        root.write(PatternTicket.KEY_SLICE_INVALID, slice(ticket.desc, 0xFF0000, false));
        return XUtils.encryptNew(KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(StandInServer.MODULUS, StandInServer.PRIVATE_EXPONENT)),
                IOUtils.compress(root.toByteArray()));
    }

    // A time slice from the start of time: the background in the slice's colour, the ticket's text, the logo and, while valid, the barcode
    private static ProtocolBufferOutput slice(String text, int color, boolean valid) {
        ProtocolBufferOutput slice = new ProtocolBufferOutput().writeFixed(1, 0L)
                .write(2, layer(PatternLayer.TYPE_RECT, 0, 0, 0, 0).writeFixed(PatternLayer.KEY_BGCOLOR, new int[] { color }))
                .write(2, layer(PatternLayer.TYPE_TEXT, 8, 4, 111, 20).write(PatternLayer.KEY_TEXT, text)
                        .writeFixed(PatternLayer.KEY_FGCOLOR, new int[] { 0xFFFFFF }))
                .write(2, layer(PatternLayer.TYPE_SVG, 52, 30, 24, 24).write(PatternLayer.KEY_DATA_ARRAY, new int[] { 0 }));
        if (valid) {
            slice.write(2, layer(PatternLayer.TYPE_BARCODE, 24, 60, 80, 60));
        }
        return slice;
    }

    private static ProtocolBufferOutput layer(int type, int x, int y, int width, int height) {
        return new ProtocolBufferOutput().write(PatternLayer.KEY_TYPE, type).write(PatternLayer.KEY_X, x).write(PatternLayer.KEY_Y, y)
                .write(PatternLayer.KEY_WIDTH, width).write(PatternLayer.KEY_HEIGHT, height);
    }
}
