// Stands in for the MobiTime server's journey planner. /cgi/mtc/jpq?from=<stop area>&to=<stop area>&region=<r>
// [&date=&time=][&timetype=DEP|ARR][&b=<before>&a=<after>][&tm=<line type mask>] (JourneyPriceListActivity,
// JourneyDetailsFetch; or rk=<list code> for a list given before) answers, as JourneyResultList reads it, the trips on
// the lines of stubs/standin/data.json between the two stop areas, direct or with one change, around the time given
// (now when none), with their legs, times, line types and the region's fares. Legs on its callableLines must be called for. /cgi/mtc/jmp?rk=<list code>&s=<seqno>
// (FetchJourneyPathTask) answers the path of one of them through the stops of its legs, as JourneyMapPath reads it.
// The region's resource jtm.dat (jlt.dat where the region has flag 0x400) gives the line types of its lines, whose
// bits the tm (lt) mask sets, as FetchTransportationTask reads them.
package se.obvonia.standin;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.ProtocolBufferOutput;

class Journeys {

    private static final int CHANGE_MINUTES = 2;
    private static final int LINE_TYPES_VERSION = 1;

    // The keys that JourneyResultList, Journey, JourneyLink, JourneyNode, JourneyStopArea, Coordinate, ScheduledTime,
    // JourneyLine, JourneyPriceList and ClientSettings read
    private static final int LIST_KEY_NOW = 1;
    private static final int LIST_KEY_NOW_TEXT = 2;
    private static final int LIST_KEY_CODE = 3;
    private static final int LIST_KEY_KEY = 5;
    private static final int LIST_KEY_JOURNEY = 6;
    private static final int LIST_KEY_CLIENT_SETTINGS = 7;
    private static final int JOURNEY_KEY_SEQNR = 1;
    private static final int JOURNEY_KEY_DEP_TIME = 2;
    private static final int JOURNEY_KEY_ARR_TIME = 3;
    private static final int JOURNEY_KEY_DURATION = 6;
    private static final int JOURNEY_KEY_CHANGE_COUNT = 9;
    private static final int JOURNEY_KEY_PRICE_LIST = 12;
    private static final int JOURNEY_KEY_LINKS = 13;
    private static final int LINK_KEY_FROM = 1;
    private static final int LINK_KEY_TO = 2;
    private static final int LINK_KEY_LINE = 3;
    private static final int LINK_KEY_CALL_TRIP = 7;
    private static final int LINK_KEY_RTM_AVAIL = 8;
    private static final int NODE_KEY_STOP_AREA = 1;
    private static final int NODE_KEY_SCHEDULED_TIME = 2;
    private static final int STOP_AREA_KEY_ID = 1;
    private static final int STOP_AREA_KEY_REGION_ID = 3;
    private static final int STOP_AREA_KEY_NAME = 7;
    private static final int STOP_AREA_KEY_COORDINATE = 8;
    private static final int COORDINATE_KEY_LONGITUDE = 6;
    private static final int COORDINATE_KEY_LATITUDE = 7;
    private static final int TIME_KEY_TIME = 2;
    private static final int LINE_KEY_NAME = 1;
    private static final int LINE_KEY_NO = 2;
    private static final int LINE_KEY_TYPE_ID = 7;
    private static final int LINE_KEY_TYPE_NAME = 8;
    private static final int LINE_KEY_TOWARDS = 9;
    private static final int PRICE_LIST_KEY_PRICE = 4;
    private static final int SETTINGS_KEY_MAX_TICKETS = 8;

    private final StandInData data;

    Journeys(StandInData data) {
        this.data = data;
    }

    void register(Resources resources) {
        Resources.File lineTypes = region -> {
            ByteArrayOutput file = new ByteArrayOutput();
            file.writeUPacked(LINE_TYPES_VERSION);
            for (StandInData.LineTypeData type : data.lineTypes) {
                if (lines().stream().anyMatch(line -> line.region == region && type.lines.contains(line.id))) {
                    ByteArrayOutput lineType = new ByteArrayOutput();
                    lineType.writeUPacked(type.id);
                    lineType.writeString(type.name);
                    lineType.writeBoolean(true);
                    file.writePCountedByteArrayOutput(lineType);
                }
            }
            return file.toByteArray();
        };
        resources.files.put("jtm.dat", lineTypes);
        resources.files.put("jlt.dat", lineTypes);
    }

    /** One line ridden from one of its stops to a later one; stops are indexes into the line's stops, times epoch seconds. */
    private static class Leg {
        StandInData.LineData line;
        int from;
        int to;
        long dep;
        long arr;

        Leg(StandInData.LineData line, int from, int to, long start) {
            this.line = line;
            this.from = from;
            this.to = to;
            this.dep = start + 60L * line.minutes[from];
            this.arr = start + 60L * line.minutes[to];
        }
    }

    /** What a list was searched for; its code is the list's code, from which the list is searched again. */
    private static class Search {
        int region;
        int from;
        int to;
        long time;
        boolean arrival;
        int before;
        int after;
        long mask;

        String code() {
            return region + "/" + from + "/" + to + "/" + time + "/" + (arrival ? "ARR" : "DEP") + "/" + before + "/" + after + "/" + mask;
        }

        static Search decode(String code) {
            String[] parts = code.split("/");
            Search search = new Search();
            search.region = Integer.parseInt(parts[0]);
            search.from = Integer.parseInt(parts[1]);
            search.to = Integer.parseInt(parts[2]);
            search.time = Long.parseLong(parts[3]);
            search.arrival = "ARR".equals(parts[4]);
            search.before = Integer.parseInt(parts[5]);
            search.after = Integer.parseInt(parts[6]);
            search.mask = Long.parseLong(parts[7]);
            return search;
        }
    }

    byte[] answer(Map<String, String> query, byte[] body) throws Exception {
        Search search = query.containsKey("rk") ? Search.decode(query.get("rk")) : search(query);
        String code = search.code();
        ProtocolBufferOutput answer = new ProtocolBufferOutput();
        answer.write(LIST_KEY_NOW, System.currentTimeMillis());
        answer.write(LIST_KEY_NOW_TEXT, Instant.now().toString());
        answer.write(LIST_KEY_CODE, code);
        answer.write(LIST_KEY_KEY, code);
        answer.write(LIST_KEY_CLIENT_SETTINGS, new ProtocolBufferOutput().write(SETTINGS_KEY_MAX_TICKETS, 1));
        List<List<Leg>> trips = find(search);
        for (int i = 0; i < trips.size(); i++) {
            answer.write(LIST_KEY_JOURNEY, journey(i, trips.get(i), search.region));
        }
        return answer.toByteArray();
    }

    byte[] path(Map<String, String> query, byte[] body) throws Exception {
        String code = query.get("rk");
        String seqno = query.get("s");
        if (code == null || seqno == null) {
            throw new StandInServer.Failure(400, "No journey list code or sequence number");
        }
        List<List<Leg>> trips = find(Search.decode(code));
        int index = Integer.parseInt(seqno);
        if (index < 0 || index >= trips.size()) {
            throw new StandInServer.Failure(404, "No journey " + seqno);
        }
        int[] bounds = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        ProtocolBufferOutput path = new ProtocolBufferOutput();
        for (Leg leg : trips.get(index)) {
            int[] coordinates = new int[2 * (leg.to - leg.from + 1)];
            int lastLon = 0;
            int lastLat = 0;
            for (int i = leg.from; i <= leg.to; i++) {
                StandInData.StopAreaData stop = stopArea(leg.line.stops[i]);
                int lon = (int) Math.round(stop.lon * 1e6);
                int lat = (int) Math.round(stop.lat * 1e6);
                coordinates[2 * (i - leg.from)] = zigzag(lon - lastLon);
                coordinates[2 * (i - leg.from) + 1] = zigzag(lat - lastLat);
                lastLon = lon;
                lastLat = lat;
                bounds[0] = Math.min(bounds[0], lon);
                bounds[1] = Math.min(bounds[1], lat);
                bounds[2] = Math.max(bounds[2], lon);
                bounds[3] = Math.max(bounds[3], lat);
            }
            path.write(JourneyMapPath.KEY_CHILD, new ProtocolBufferOutput().write(JourneyMapPath.KEY_COORDINATES, coordinates));
        }
        path.write(JourneyMapPath.KEY_PB_BOUNDS, new int[]{zigzag(bounds[0]), zigzag(bounds[1]), zigzag(bounds[2] - bounds[0]), zigzag(bounds[3] - bounds[1])});
        return path.toByteArray();
    }

    /** Journey seqno of the list with the given code as the list gives it, null if the list has none such. */
    ProtocolBufferOutput journey(String code, int seqno) throws StandInServer.Failure {
        Search search = Search.decode(code);
        List<List<Leg>> trips = find(search);
        return seqno >= 0 && seqno < trips.size() ? journey(seqno, trips.get(seqno), search.region) : null;
    }

    /** The lines of journey seqno of the list with the given code, none if the list has no such journey. */
    List<StandInData.LineData> lines(String code, int seqno) throws StandInServer.Failure {
        List<List<Leg>> trips = find(Search.decode(code));
        List<StandInData.LineData> lines = new ArrayList<>();
        for (Leg leg : seqno >= 0 && seqno < trips.size() ? trips.get(seqno) : new ArrayList<Leg>()) {
            lines.add(leg.line);
        }
        return lines;
    }

    private Search search(Map<String, String> query) throws Exception {
        Search search = new Search();
        search.region = Integer.parseInt(require(query, "region"));
        search.from = findStopArea(search.region, require(query, "from")).id;
        search.to = findStopArea(search.region, require(query, "to")).id;
        ZoneId zone = zone(search.region);
        String date = query.get("date");
        String time = query.get("time");
        search.time = date != null && time != null
                ? LocalDateTime.of(LocalDate.parse(date), LocalTime.parse(time)).atZone(zone).toEpochSecond()
                : Instant.now().getEpochSecond();
        search.arrival = "ARR".equals(query.get("timetype"));
        search.before = Integer.parseInt(query.getOrDefault("b", "1"));
        search.after = Integer.parseInt(query.getOrDefault("a", "9"));
        String mask = query.containsKey("tm") ? query.get("tm") : query.get("lt");
        search.mask = mask != null ? Long.parseLong(mask) : 0;
        return search;
    }

    private static String require(Map<String, String> query, String name) throws StandInServer.Failure {
        String value = query.get(name);
        if (value == null) {
            throw new StandInServer.Failure(400, "No " + name);
        }
        return value;
    }

    // A stop area of the region by its id, or the one nearest to "<latitude>,<longitude>"
    private StandInData.StopAreaData findStopArea(int region, String id) throws StandInServer.Failure {
        StandInData.StopAreaData found = null;
        String[] position = id.split(",");
        double best = Double.MAX_VALUE;
        for (StandInData.StopAreaData stop : data.stopAreas) {
            if (stop.region != region) {
                continue;
            }
            if (position.length == 2) {
                double distance = Math.hypot(stop.lat - Double.parseDouble(position[0]), stop.lon - Double.parseDouble(position[1]));
                if (distance < best) {
                    best = distance;
                    found = stop;
                }
            } else if (id.equals(Integer.toString(stop.id))) {
                found = stop;
            }
        }
        if (found == null) {
            throw new StandInServer.Failure(404, "Unknown stop area " + id);
        }
        return found;
    }

    private StandInData.StopAreaData stopArea(int id) {
        for (StandInData.StopAreaData stop : data.stopAreas) {
            if (stop.id == id) {
                return stop;
            }
        }
        return null;
    }

    private ZoneId zone(int region) throws StandInServer.Failure {
        StandInData.RegionData regionData = data.findRegion(region);
        if (regionData == null) {
            throw new StandInServer.Failure(404, "Unknown region " + region);
        }
        return ZoneId.of(data.timeZones.get(regionData.timeZone));
    }

    private List<StandInData.LineData> lines() {
        List<StandInData.LineData> all = new ArrayList<>(data.lines);
        all.addAll(data.callableLines);
        return all;
    }

    private StandInData.LineTypeData lineType(StandInData.LineData line) {
        for (StandInData.LineTypeData type : data.lineTypes) {
            if (type.lines.contains(line.id)) {
                return type;
            }
        }
        return null;
    }

    // The trips of the search, the fastest for each departure, from "before" trips before its time to "after" after it
    private List<List<Leg>> find(Search search) throws StandInServer.Failure {
        ZoneId zone = zone(search.region);
        LocalDate day = Instant.ofEpochSecond(search.time).atZone(zone).toLocalDate();
        List<StandInData.LineData> lines = new ArrayList<>();
        for (StandInData.LineData line : lines()) {
            StandInData.LineTypeData type = lineType(line);
            if (line.region == search.region && (search.mask == 0 || type != null && (search.mask & 1L << type.id) != 0)) {
                lines.add(line);
            }
        }
        List<List<Leg>> trips = new ArrayList<>();
        for (StandInData.LineData first : lines) {
            int from = indexOf(first, search.from);
            List<Long> firstStarts = starts(first, day, zone);
            for (int change = from + 1; from >= 0 && change < first.stops.length; change++) {
                if (first.stops[change] == search.to) {
                    for (long start : firstStarts) {
                        trips.add(Arrays.asList(new Leg(first, from, change, start)));
                    }
                    break;
                }
                for (StandInData.LineData second : lines) {
                    int on = indexOf(second, first.stops[change]);
                    int to = indexOf(second, search.to);
                    if (second == first || on < 0 || to <= on) {
                        continue;
                    }
                    List<Long> secondStarts = starts(second, day, zone);
                    for (long start : firstStarts) {
                        Leg leg = new Leg(first, from, change, start);
                        for (long next : secondStarts) {
                            Leg connection = new Leg(second, on, to, next);
                            if (connection.dep >= leg.arr + 60L * CHANGE_MINUTES) {
                                trips.add(Arrays.asList(leg, connection));
                                break;
                            }
                        }
                    }
                }
            }
        }

        trips.sort(Comparator.<List<Leg>>comparingLong(trip -> -trip.get(0).dep).thenComparingLong(Journeys::arrival)
                .thenComparingInt(List::size));
        List<List<Leg>> fastest = new ArrayList<>();
        long bestArrival = Long.MAX_VALUE;
        for (List<Leg> trip : trips) {
            if (arrival(trip) < bestArrival) {
                bestArrival = arrival(trip);
                fastest.add(0, trip);
            }
        }

        int pivot = 0;
        while (pivot < fastest.size() && (search.arrival ? arrival(fastest.get(pivot)) <= search.time : fastest.get(pivot).get(0).dep < search.time)) {
            pivot++;
        }
        int earlier = search.arrival ? search.after : search.before;
        int later = search.arrival ? search.before : search.after;
        return fastest.subList(Math.max(0, pivot - earlier), Math.min(fastest.size(), pivot + later));
    }

    private static long arrival(List<Leg> trip) {
        return trip.get(trip.size() - 1).arr;
    }

    private static int indexOf(StandInData.LineData line, int stop) {
        for (int i = 0; i < line.stops.length; i++) {
            if (line.stops[i] == stop) {
                return i;
            }
        }
        return -1;
    }

    // When the line leaves its first stop, from the day before the given one to the day after
    private static List<Long> starts(StandInData.LineData line, LocalDate day, ZoneId zone) {
        List<Long> starts = new ArrayList<>();
        for (LocalDate date = day.minusDays(1); !date.isAfter(day.plusDays(1)); date = date.plusDays(1)) {
            for (LocalTime time = LocalTime.parse(line.first); !time.isAfter(LocalTime.parse(line.last)); time = time.plusMinutes(line.every)) {
                starts.add(date.atTime(time).atZone(zone).toEpochSecond());
                if (time.plusMinutes(line.every).isBefore(time)) {
                    break;
                }
            }
        }
        return starts;
    }

    private ProtocolBufferOutput journey(int seqno, List<Leg> trip, int region) {
        ProtocolBufferOutput journey = new ProtocolBufferOutput();
        journey.write(JOURNEY_KEY_SEQNR, seqno);
        journey.write(JOURNEY_KEY_DEP_TIME, time(trip.get(0).dep));
        journey.write(JOURNEY_KEY_ARR_TIME, time(arrival(trip)));
        journey.write(JOURNEY_KEY_DURATION, arrival(trip) - trip.get(0).dep);
        journey.write(JOURNEY_KEY_CHANGE_COUNT, trip.size() - 1);
        ProtocolBufferOutput prices = new ProtocolBufferOutput();
        boolean priced = false;
        for (StandInData.FareData fare : data.fares) {
            if (fare.region == region) {
                priced = true;
                prices.write(PRICE_LIST_KEY_PRICE, new ProtocolBufferOutput()
                        .write(JourneyPrice.KEY_TYPE_NAME, fare.name)
                        .write(JourneyPrice.KEY_TYPE, fare.type)
                        .write(JourneyPrice.KEY_AMOUNT, fare.amount)
                        .write(JourneyPrice.KEY_PRICE_TEXT, String.format("%d.%02d %s", fare.amount / 100, fare.amount % 100, fare.currency))
                        .write(JourneyPrice.KEY_CURRENCY, fare.currency));
            }
        }
        if (priced) {
            journey.write(JOURNEY_KEY_PRICE_LIST, prices);
        }
        for (Leg leg : trip) {
            StandInData.LineTypeData type = lineType(leg.line);
            ProtocolBufferOutput line = new ProtocolBufferOutput()
                    .write(LINE_KEY_NAME, leg.line.name)
                    .write(LINE_KEY_NO, leg.line.id)
                    .write(LINE_KEY_TOWARDS, stopArea(leg.line.stops[leg.line.stops.length - 1]).name);
            if (type != null) {
                line.write(LINE_KEY_TYPE_ID, Integer.toString(type.id)).write(LINE_KEY_TYPE_NAME, type.name);
            }
            journey.write(JOURNEY_KEY_LINKS, new ProtocolBufferOutput()
                    .write(LINK_KEY_FROM, node(leg.line.stops[leg.from], leg.dep))
                    .write(LINK_KEY_TO, node(leg.line.stops[leg.to], leg.arr))
                    .write(LINK_KEY_LINE, line)
                    .write(LINK_KEY_CALL_TRIP, data.callableLines.contains(leg.line))
                    .write(LINK_KEY_RTM_AVAIL, data.callableLines.contains(leg.line)));
        }
        return journey;
    }

    private ProtocolBufferOutput node(int id, long time) {
        StandInData.StopAreaData stop = stopArea(id);
        ProtocolBufferOutput stopArea = new ProtocolBufferOutput()
                .write(STOP_AREA_KEY_ID, Integer.toString(stop.id))
                .write(STOP_AREA_KEY_REGION_ID, stop.region)
                .write(STOP_AREA_KEY_NAME, stop.name)
                .write(STOP_AREA_KEY_COORDINATE, new ProtocolBufferOutput()
                        .write(COORDINATE_KEY_LONGITUDE, stop.lon)
                        .write(COORDINATE_KEY_LATITUDE, stop.lat));
        return new ProtocolBufferOutput().write(NODE_KEY_STOP_AREA, stopArea).write(NODE_KEY_SCHEDULED_TIME, time(time));
    }

    private static ProtocolBufferOutput time(long seconds) {
        return new ProtocolBufferOutput().write(TIME_KEY_TIME, seconds);
    }

    private static int zigzag(int value) {
        return (value << 1) ^ (value >> 31);
    }
}
