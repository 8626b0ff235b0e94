// Stands in for the MobiTime server's callable traffic (/cgi/mtc/rtms?cmd=..&r=<region>&p=2), answering a
// RequestTransportMethodsReply: rtm gives the region's ways to call for a journey (jlc, js, jli) whose leg must be
// called for; rpn sends an activation code to a phone number (pn), which the phone's inbox() shows, and answers its
// rvs; vpin registers the number with that code (rvs, sc, rn) and answers a session of /cgi/mtc/ua; oj books a
// callable journey for the account of regid (such a session) with tc travellers; lo lists the account's upcoming
// bookings, go gives one (orderid) and co cancels one not cancelled before.
// A method is offered for the journeys whose leg to be called for is on its line; a web page's method
// (URLRequestTransportMethod.URL) names the page of BookingPage for the journey. lj reserves a whole journey for the
// account of regid with the travellers of its prices (jpi), which oj with reservationid and the session of the
// reservation's paid ticket (ts) then books.
package se.obvonia.standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.obvonia.android.mobitime.Useraccount.Models.UserAccountAttribute;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodJourneyOrder;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.mobitime.callabableTraffic.Models.URLRequestTransportMethod;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.util.PhoneNumberUtils;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;

public class Rtms {

    static final int ERROR_INVALID_REGISTRATION_ID = 3008;
    static final int ERROR_WRONG_ACTIVATION_CODE = 3009;
    static final int ERROR_ALREADY_CANCELLED = 3012;
    static final int ERROR_JOURNEY_ALREADY_BOOKED = 3045;

    // The keys that RequestTransportMethodJourneyOrder reads
    private static final int ORDER_KEY_ORDER = 1;
    private static final int ORDER_KEY_REGION = 2;
    private static final int ORDER_KEY_TIME = 3;
    private static final int ORDER_KEY_GROUP_COUNT = 4;
    private static final int ORDER_KEY_JOURNEY = 5;
    private static final int ORDER_KEY_STATE = 7;

    private static class Registration {
        String phone;
        String code;
    }

    private static class Booking {
        StandInData.AccountData account;
        String id;
        int region;
        String journeyKey;
        Journey journey;
        StandInData.LineData line;
        byte[] encodedJourney;
        int groupCount;
        int state = RequestTransportMethodJourneyOrder.STATE_UPCOMMING;
    }

    private static final Map<String, String> inbox = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final StandInData data;
    private final Journeys journeys;
    private final UserAccounts userAccounts;
    private final Tickets tickets;
    private final String base;
    private final Map<String, Registration> registrations = new HashMap<>();
    private final List<Booking> bookings = new ArrayList<>();

    Rtms(StandInData data, Journeys journeys, UserAccounts userAccounts, Tickets tickets, String base) {
        inbox.clear();
        this.data = data;
        this.journeys = journeys;
        this.userAccounts = userAccounts;
        this.tickets = tickets;
        this.base = base;
    }

    /** The last activation code sent to a phone number, null if none. */
    public static String inbox(String phone) {
        return inbox.get(PhoneNumberUtils.filterNumber(phone));
    }

    synchronized byte[] answer(Map<String, String> query, byte[] body) throws Exception {
        String command = require(query, "cmd");
        int region = Integer.parseInt(require(query, "r"));
        ProtocolBufferOutput reply = new ProtocolBufferOutput();
        switch (command) {
            case "rtm":
                List<String> lines = new ArrayList<>();
                for (StandInData.LineData line : callableLines(query)) {
                    lines.add(line.id);
                }
                for (StandInData.RtmMethodData method : data.rtmMethods) {
                    if (method.region == region && lines.contains(method.line)) {
                        String url = method.type != URLRequestTransportMethod.URL ? method.url : base + method.url + "?r=" + region
                                + "&jlc=" + StringUtils.urlEncode(query.get("jlc")) + "&js=" + query.get("js") + "&jli=" + query.getOrDefault("jli", "-2");
                        reply.write(RequestTransportMethodsReply.KEY_RTM, new ProtocolBufferOutput()
                                .write(URLRequestTransportMethod.KEY_TYPE, method.type)
                                .write(URLRequestTransportMethod.KEY_TITLE, method.title)
                                .writeIfNotNull(URLRequestTransportMethod.KEY_DESC, method.desc)
                                .writeIfNotNull(URLRequestTransportMethod.KEY_URL, url)
                                .writeIfNotNull(URLRequestTransportMethod.KEY_LOGIN_REQUIRED_TEXT, method.loginRequiredText)
                                .writeIfNotNull(URLRequestTransportMethod.KEY_SHORT_RTM_TERMS, method.terms));
                    }
                }
                break;
            case "rpn":
                Registration registration = new Registration();
                registration.phone = PhoneNumberUtils.filterNumber(require(query, "pn"));
                if (registration.phone.isEmpty()) {
                    throw new StandInServer.Failure(400, "No phone number");
                }
                registration.code = String.format("%04d", random.nextInt(10000));
                String rvs = Long.toHexString(random.nextLong());
                registrations.put(rvs, registration);
                inbox.put(registration.phone, registration.code);
                reply.write(RequestTransportMethodsReply.KEY_RVS, rvs);
                reply.write(RequestTransportMethodsReply.KEY_DESC, "An activation code was sent to " + registration.phone + ".");
                break;
            case "vpin":
                registration = registrations.get(require(query, "rvs"));
                if (registration == null || !registration.code.equals(query.get("sc"))) {
                    throw new StandInServer.Failure(ERROR_WRONG_ACTIVATION_CODE, "Wrong activation code.");
                }
                registrations.remove(query.get("rvs"));
                String session = userAccounts.logIn(registration.phone, query.get("rn"));
                StandInData.AccountData account = userAccounts.account(session);
                reply.write(RequestTransportMethodsReply.KEY_REG, session(account, session));
                break;
            case "lj":
                int travellers = 0;
                for (String price : StandInServer.values(query, "jpi")) {
                    travellers += Integer.parseInt(price.substring(price.lastIndexOf(':') + 1));
                }
                account = account(query);
                write(reply, account, query, book(account, query, travellers, RequestTransportMethodJourneyOrder.STATE_UNKNOWN));
                break;
            case "oj":
                account = account(query);
                Booking booking;
                if (query.containsKey("reservationid")) {
                    booking = find(account, region, query.get("reservationid"));
                    if (tickets.get(require(query, "ts")) == null) {
                        throw new StandInServer.Failure(402, "The booking's ticket is not paid.");
                    }
                    booking.state = RequestTransportMethodJourneyOrder.STATE_UPCOMMING;
                } else {
                    booking = book(account, query, Integer.parseInt(query.getOrDefault("tc", "1")), RequestTransportMethodJourneyOrder.STATE_UPCOMMING);
                }
                write(reply, account, query, booking);
                break;
            case "lo":
                account = account(query);
                for (Booking each : bookings) {
                    if (each.account == account && each.region == region && each.state == RequestTransportMethodJourneyOrder.STATE_UPCOMMING) {
                        reply.write(RequestTransportMethodsReply.KEY_RTM_ORDER, order(each));
                    }
                }
                reply.write(RequestTransportMethodsReply.KEY_REG, session(account, query.get("regid")));
                break;
            case "go":
            case "co":
                account = account(query);
                booking = find(account, region, query.get("orderid"));
                if (command.equals("co") && booking.state == RequestTransportMethodJourneyOrder.STATE_CANCELLED) {
                    throw new StandInServer.Failure(ERROR_ALREADY_CANCELLED, "The booking is already cancelled.");
                } else if (command.equals("co")) {
                    booking.state = RequestTransportMethodJourneyOrder.STATE_CANCELLED;
                }
                write(reply, account, query, booking);
                break;
            default:
                throw new StandInServer.Failure(400, "Unknown command " + command);
        }
        return reply.toByteArray();
    }

    /** Books the journey of the web page's form for the account of its phone number, and gives the booking's id. */
    synchronized String book(Map<String, String> form) throws StandInServer.Failure {
        StandInData.AccountData account = userAccounts.owner(new UserAccountAttribute(UserAccountAttribute.ID_MOBILE_NUMBER, require(form, "phone")));
        if (account == null) {
            throw new StandInServer.Failure(ERROR_INVALID_REGISTRATION_ID, "No account has this phone number.");
        }
        return book(account, form, Integer.parseInt(form.getOrDefault("tc", "1")), RequestTransportMethodJourneyOrder.STATE_UPCOMMING).id;
    }

    /** The product (payments' area) that the reservation orderId of the account of regId is paid with, null if none. */
    synchronized String product(String regId, String orderId) throws StandInServer.Failure {
        StandInData.AccountData account = account(Collections.singletonMap("regid", regId));
        for (Booking booking : bookings) {
            if (booking.account == account && booking.id.equals(orderId)) {
                return booking.line.product;
            }
        }
        return null;
    }

    // A booking of journey jlc/js in state, or the account's reservation of it when one is asked for again
    private Booking book(StandInData.AccountData account, Map<String, String> query, int groupCount, int state) throws StandInServer.Failure {
        int region = Integer.parseInt(require(query, "r"));
        String key = region + "/" + require(query, "jlc") + "/" + require(query, "js");
        Journey journey = journey(query);
        for (Booking booking : bookings) {
            if (booking.account == account && booking.journeyKey.equals(key) && booking.state == RequestTransportMethodJourneyOrder.STATE_UPCOMMING) {
                throw new StandInServer.Failure(ERROR_JOURNEY_ALREADY_BOOKED, "The journey is already booked.");
            } else if (booking.account == account && booking.journeyKey.equals(key) && booking.state == state) {
                return booking;
            }
        }
        Booking booking = new Booking();
        booking.account = account;
        booking.id = Integer.toString(region * 100000 + bookings.size() + 1);
        booking.region = region;
        booking.journeyKey = key;
        booking.journey = journey;
        booking.line = callableLines(query).get(0);
        booking.encodedJourney = journeys.journey(query.get("jlc"), Integer.parseInt(query.get("js"))).toByteArray();
        booking.groupCount = Math.max(1, groupCount);
        booking.state = state;
        bookings.add(booking);
        return booking;
    }

    private Booking find(StandInData.AccountData account, int region, String id) throws StandInServer.Failure {
        for (Booking booking : bookings) {
            if (booking.account == account && booking.region == region && booking.id.equals(id)) {
                return booking;
            }
        }
        throw new StandInServer.Failure(404, "No booking " + id);
    }

    private void write(ProtocolBufferOutput reply, StandInData.AccountData account, Map<String, String> query, Booking booking) {
        reply.write(RequestTransportMethodsReply.KEY_ORDER_ID, booking.id);
        reply.write(RequestTransportMethodsReply.KEY_RTM_ORDER, order(booking));
        reply.write(RequestTransportMethodsReply.KEY_REG, session(account, query.get("regid")));
    }

    private static ProtocolBufferOutput order(Booking booking) {
        ProtocolBufferOutput journey = new ProtocolBufferOutput().write(Journey.KEY_JOURNEY_ORDER_ID, booking.id);
        byte[] encoded = journey.toByteArray();
        byte[] withOrder = new byte[booking.encodedJourney.length + encoded.length];
        System.arraycopy(booking.encodedJourney, 0, withOrder, 0, booking.encodedJourney.length);
        System.arraycopy(encoded, 0, withOrder, booking.encodedJourney.length, encoded.length);
        return new ProtocolBufferOutput()
                .write(ORDER_KEY_ORDER, booking.id)
                .write(ORDER_KEY_REGION, booking.region)
                .write(ORDER_KEY_TIME, booking.journey.deptime.getTimeMS() / 1000)
                .write(ORDER_KEY_GROUP_COUNT, booking.groupCount)
                .write(ORDER_KEY_JOURNEY, withOrder)
                .write(ORDER_KEY_STATE, booking.state);
    }

    // The callable lines of journey jlc/js's leg jli, or of all its legs for a whole journey
    private List<StandInData.LineData> callableLines(Map<String, String> query) throws StandInServer.Failure {
        journey(query);
        int link = Integer.parseInt(query.getOrDefault("jli", "-2"));
        List<StandInData.LineData> lines = journeys.lines(query.get("jlc"), Integer.parseInt(query.get("js")));
        List<StandInData.LineData> callable = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            if ((link < 0 || link == i) && data.callableLines.contains(lines.get(i))) {
                callable.add(lines.get(i));
            }
        }
        return callable;
    }

    // The journey jlc/js as its list gives it, when its leg jli (or any leg, for a whole journey) must be called for
    Journey journey(Map<String, String> query) throws StandInServer.Failure {
        ProtocolBufferOutput encoded = journeys.journey(require(query, "jlc"), Integer.parseInt(require(query, "js")));
        if (encoded == null) {
            throw new StandInServer.Failure(404, "No journey " + query.get("js"));
        }
        Journey journey = new Journey(new ProtocolBufferInput(encoded.toByteArray()));
        int link = Integer.parseInt(query.getOrDefault("jli", "-2"));
        boolean callable = false;
        for (int i = 0; i < journey.links.length; i++) {
            callable |= (link < 0 || link == i) && journey.links[i].rtm_avail;
        }
        if (!callable) {
            throw new StandInServer.Failure(400, "The journey need not be called for.");
        }
        return journey;
    }

    private StandInData.AccountData account(Map<String, String> query) throws StandInServer.Failure {
        String regId = query.get("regid");
        StandInData.AccountData account = regId == null ? null : userAccounts.account(regId);
        if (account == null) {
            throw new StandInServer.Failure(ERROR_INVALID_REGISTRATION_ID, "You are not logged in. Log in to book.");
        }
        return account;
    }

    private static ProtocolBufferOutput session(StandInData.AccountData account, String session) {
        UserSession user = new UserSession();
        user.session = session;
        user.name = account.name;
        user.mobileNumbers = account.mobileNumbers.toArray(new String[0]);
        user.emails = account.emails.toArray(new String[0]);
        return user.getProtocolBufferOutput();
    }

    private static String require(Map<String, String> query, String name) throws StandInServer.Failure {
        String value = query.get(name);
        if (value == null) {
            throw new StandInServer.Failure(400, "No " + name);
        }
        return value;
    }
}
