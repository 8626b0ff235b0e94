// Stands in for the MobiTime server's stop areas: the name search (/cgi/mtc/s), the stop areas nearest a point
// (/cgi/mtc/sall), a stop area's departures (/cgi/mtc/sa) and one line's departures there with their timetable notes
// and deviations (/cgi/mtc/sad), the region's stop area list (/cgi/stopareas) and the vehicles on the lines of a
// region, through a stop area or of a journey (/cgi/mtc/vhcls), from the stop areas and lines in
// stubs/standin/data.json, the departures following the clock in the region's time zone.
package se.obvonia.standin;

import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.customui.listdata.StopAreaData;
import se.obvonia.customui.listdata.StopAreaTimeData;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.ProtocolBufferOutput;

public class StopAreas {

    private static final int SEARCH_VERSION = 1;
    private static final int LIST_VERSION = 2;
    private static final int DETAILS_VERSION = 2;
    private static final int DETAILS_TYPE = 1;
    private static final int DEPARTURES_PER_LINE = 3;
    private static final int DETAILS_DEPARTURES = 10;
    private static final double EARTH_RADIUS = 6371000;

    // The keys that FetchStopareaTimesTask and FetchStopAreaDetailsTimesTask read
    private static final int SA_KEY_NOW = 0;
    private static final int SA_KEY_NOWTEXT = 1;
    private static final int SA_KEY_ROW = 4;
    private static final int SAD_TABLE_TIME = 0;
    private static final int SAD_TABLE_LINES = 1;
    private static final int SAD_KEY_TIME = 0;
    private static final int SAD_KEY_NOTES = 2;
    private static final int SAD_KEY_DEVIATIONS = 3;
    private static final int SAD_KEY_FLAGS = 4;

    // The keys that VehicleOverlayReader3 and Vehicle read
    private static final int VEHICLE_KEY_OPERATOR = 2;
    private static final int VEHICLE_KEY_ID = 3;
    private static final int VEHICLE_KEY_VALUE = 4;
    private static final int OPERATOR_VEHICLE_UPDATE = 1;
    private static final int OPERATOR_REPAINT = 5;

    private final StandInData data;
    private Clock clock = Clock.systemUTC();

    StopAreas(StandInData data) {
        this.data = data;
    }

    /** Answers departures and vehicles as at the given time, as a test's own call asks. */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    /** /cgi/mtc/s?t=..&r=<region>&q=<text>&c=<count>: the region's stop areas whose names hold the text. */
    byte[] search(Map<String, String> query, byte[] body) throws Exception {
        String text = required(query, "q").toLowerCase(Locale.ROOT);
        int region = Integer.parseInt(required(query, "r"));
        int count = Integer.parseInt(query.getOrDefault("c", "15"));
        ByteArrayOutput group = new ByteArrayOutput();
        ByteArrayOutput header = new ByteArrayOutput();
        header.writeString(LayerPoint.TYPE_SAID);
        header.writeString("Stop areas");
        group.writePCountedByteArrayOutput(header);
        int found = 0;
        for (StandInData.StopAreaData stopArea : data.stopAreas) {
            if (stopArea.region == region && stopArea.name.toLowerCase(Locale.ROOT).contains(text) && found++ < count) {
                ByteArrayOutput item = new ByteArrayOutput();
                item.writeUPacked(0);
                item.writeByteArrayOutput(toLayerPoint(stopArea).getByteArrayOutput());
                group.writePCountedByteArrayOutput(item);
            }
        }
        ByteArrayOutput answer = new ByteArrayOutput();
        answer.writeUPacked(SEARCH_VERSION);
        if (found > 0) {
            answer.writePCountedByteArrayOutput(group);
        }
        return IOUtils.compress(answer.toByteArray());
    }

    /** /cgi/mtc/sall?r=<region>&la=<lat>&lo=<lon>[&ra=<metres>]&mc=<count>: the nearest stop areas, closest first. */
    byte[] nearest(Map<String, String> query, byte[] body) throws Exception {
        int region = Integer.parseInt(required(query, "r"));
        double lat = Double.parseDouble(required(query, "la"));
        double lon = Double.parseDouble(required(query, "lo"));
        double radius = Double.parseDouble(query.getOrDefault("ra", "Infinity"));
        int count = Integer.parseInt(query.getOrDefault("mc", "1"));
        List<StandInData.StopAreaData> near = new ArrayList<>();
        for (StandInData.StopAreaData stopArea : data.stopAreas) {
            if (stopArea.region == region && distance(stopArea, lat, lon) <= radius) {
                near.add(stopArea);
            }
        }
        near.sort(Comparator.comparingDouble(stopArea -> distance(stopArea, lat, lon)));
        ByteArrayOutput answer = new ByteArrayOutput();
        answer.writeUPacked(SEARCH_VERSION);
        for (StandInData.StopAreaData stopArea : near.subList(0, Math.min(count, near.size()))) {
            ByteArrayOutput item = new ByteArrayOutput();
            item.writeU32(Math.round(distance(stopArea, lat, lon)));
            item.writeByteArrayOutput(toLayerPoint(stopArea).getByteArrayOutput());
            answer.writePCountedByteArrayOutput(item);
        }
        return IOUtils.compress(answer.toByteArray());
    }

    /** /cgi/stopareas?region=<region>&type=WGS84: the region's stop areas as "id\tname\tlat,lon" lines. */
    byte[] list(Map<String, String> query, byte[] body) throws Exception {
        int region = Integer.parseInt(required(query, "region"));
        ByteArrayOutput answer = new ByteArrayOutput();
        answer.writeUPacked(LIST_VERSION);
        answer.writeUPacked(region);
        for (StandInData.StopAreaData stopArea : data.stopAreas) {
            if (stopArea.region == region) {
                answer.writeCString(stopArea.id + "\t" + stopArea.name + "\t" + stopArea.lat + "," + stopArea.lon);
            }
        }
        return IOUtils.compress(answer.toByteArray());
    }

    /** /cgi/mtc/sa?id=<stop area>&region=<region>: the next departures of each line that leaves the stop area. */
    byte[] departures(Map<String, String> query, byte[] body) throws Exception {
        StandInData.StopAreaData stopArea = findStopArea(required(query, "id"));
        ZonedDateTime now = ZonedDateTime.now(clock.withZone(zone(stopArea.region)));
        long nowMillis = now.toInstant().toEpochMilli();
        ProtocolBufferOutput answer = new ProtocolBufferOutput();
        answer.write(SA_KEY_NOW, nowMillis);
        answer.write(SA_KEY_NOWTEXT, now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        for (StandInData.LineData line : data.lines) {
            List<ZonedDateTime> times = departures(line, stopArea, now, DEPARTURES_PER_LINE);
            if (!times.isEmpty()) {
                ProtocolBufferOutput row = new ProtocolBufferOutput();
                row.write(StopAreaData.KEY_LINE, line.name);
                row.write(StopAreaData.KEY_DESTINATION, destination(line));
                for (ZonedDateTime time : times) {
                    ProtocolBufferOutput offset = new ProtocolBufferOutput();
                    offset.write(0, time.toInstant().toEpochMilli() - nowMillis);
                    ProtocolBufferOutput departure = new ProtocolBufferOutput();
                    departure.write(StopAreaTimeData.KEY_TRIPNO, line.id + "-" + time.toLocalTime());
                    departure.write(StopAreaTimeData.KEY_TIME, offset);
                    departure.write(StopAreaTimeData.KEY_FLAGS, 0);
                    row.write(StopAreaData.KEY_TIME, departure);
                }
                answer.write(SA_KEY_ROW, row);
            }
        }
        return IOUtils.compress(answer.toByteArray());
    }

    /** /cgi/mtc/sad?id=<stop area>&r=<region>&no=<line>&to=<destination>: that line's next departures there. */
    byte[] lineDepartures(Map<String, String> query, byte[] body) throws Exception {
        StandInData.StopAreaData stopArea = findStopArea(required(query, "id"));
        String lineName = required(query, "no");
        String destination = required(query, "to");
        ZonedDateTime now = ZonedDateTime.now(clock.withZone(zone(stopArea.region)));
        ByteArrayOutput time = new ByteArrayOutput();
        time.writeU32(now.toEpochSecond());
        time.writeString(now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        ByteArrayOutput lines = new ByteArrayOutput();
        for (StandInData.LineData line : data.lines) {
            if (line.name.equals(lineName) && destination(line).equals(destination)) {
                for (ZonedDateTime departure : departures(line, stopArea, now, DETAILS_DEPARTURES)) {
                    ByteArrayOutput link = new ByteArrayOutput();
                    link.writeUPacked(SAD_KEY_TIME);
                    link.writePCountedString(departure.format(DateTimeFormatter.ofPattern("HH:mm")));
                    ByteArrayOutput flags = new ByteArrayOutput();
                    flags.writeUPacked(0);
                    link.writeUPacked(SAD_KEY_FLAGS);
                    link.writePCountedByteArrayOutput(flags);
                    LocalTime start = departure.minusMinutes(line.minutes[indexOf(line, stopArea)]).toLocalTime();
                    ByteArrayOutput notes = new ByteArrayOutput();
                    for (StandInData.TimetableData.NoteData note : data.timetables.notes) {
                        if (note.line.equals(line.id) && note.covers(start)) {
                            writeNote(notes, note.id, note.text);
                        }
                    }
                    writeNotes(link, SAD_KEY_NOTES, notes);
                    ByteArrayOutput deviations = new ByteArrayOutput();
                    for (StandInData.DeviationData deviation : data.deviations) {
                        if (Deviations.appliesTo(deviation, line, departure.toInstant())) {
                            writeNote(deviations, deviation.header, deviation.body);
                        }
                    }
                    writeNotes(link, SAD_KEY_DEVIATIONS, deviations);
                    lines.writePCountedByteArrayOutput(link);
                }
            }
        }
        ByteArrayOutput table = new ByteArrayOutput();
        table.writeUPacked(SAD_TABLE_TIME);
        table.writePCountedByteArrayOutput(time);
        table.writeUPacked(SAD_TABLE_LINES);
        table.writePCountedByteArrayOutput(lines);
        ByteArrayOutput answer = new ByteArrayOutput();
        answer.writeUPacked(DETAILS_VERSION);
        answer.writeUPacked(DETAILS_TYPE);
        answer.writeByteArray(IOUtils.compress(table.toByteArray()));
        return answer.toByteArray();
    }

    /**
     * /cgi/mtc/vhcls?region=<region>[&said=<stop area>], or &jlc=<journey list code>&js=<seqno>: one packet per
     * vehicle on its way along a line of the region, through the stop area or of the journey, placed between the two
     * stops it is between by the clock, then a repaint.
     */
    byte[] vehicles(Map<String, String> query, Journeys journeys) throws Exception {
        List<StandInData.LineData> lines = new ArrayList<>();
        if (query.containsKey("jlc")) {
            lines.addAll(journeys.lines(query.get("jlc"), Integer.parseInt(required(query, "js"))));
        } else if (query.containsKey("said")) {
            StandInData.StopAreaData stopArea = findStopArea(query.get("said"));
            for (StandInData.LineData line : data.lines) {
                if (indexOf(line, stopArea) >= 0) {
                    lines.add(line);
                }
            }
        } else {
            String region = required(query, "region");
            for (StandInData.LineData line : data.lines) {
                if (String.valueOf(line.region).equals(region)) {
                    lines.add(line);
                }
            }
        }
        ByteArrayOutput answer = new ByteArrayOutput();
        int id = 0;
        for (StandInData.LineData line : lines) {
            ZonedDateTime now = ZonedDateTime.now(clock.withZone(zone(line.region)));
            int duration = line.minutes[line.minutes.length - 1];
            for (ZonedDateTime start : starts(line, now.minusMinutes(duration), now)) {
                double minutes = (now.toEpochSecond() - start.toEpochSecond()) / 60.0;
                int leg = 0;
                while (leg < line.minutes.length - 2 && line.minutes[leg + 1] <= minutes) {
                    leg++;
                }
                double part = (minutes - line.minutes[leg]) / (line.minutes[leg + 1] - line.minutes[leg]);
                StandInData.StopAreaData from = findStopArea(String.valueOf(line.stops[leg]));
                StandInData.StopAreaData to = findStopArea(String.valueOf(line.stops[leg + 1]));
                ProtocolBufferOutput vehicle = new ProtocolBufferOutput();
                vehicle.writeFixed(Vehicle.KEY_LATITUDE, (int) Math.round((from.lat + (to.lat - from.lat) * part) * 1e6));
                vehicle.writeFixed(Vehicle.KEY_LONGITUDE, (int) Math.round((from.lon + (to.lon - from.lon) * part) * 1e6));
                vehicle.write(Vehicle.KEY_LINE_NAME, line.name);
                vehicle.write(Vehicle.KEY_LINE_TOWARDS, destination(line));
                vehicle.write(Vehicle.KEY_DEPTIME, start.format(DateTimeFormatter.ofPattern("HH:mm")));
                ProtocolBufferOutput packet = new ProtocolBufferOutput();
                packet.write(VEHICLE_KEY_OPERATOR, OPERATOR_VEHICLE_UPDATE);
                packet.write(VEHICLE_KEY_ID, ++id);
                packet.write(VEHICLE_KEY_VALUE, vehicle);
                writePacket(answer, packet);
            }
        }
        ProtocolBufferOutput repaint = new ProtocolBufferOutput();
        repaint.write(VEHICLE_KEY_OPERATOR, OPERATOR_REPAINT);
        writePacket(answer, repaint);
        return answer.toByteArray();
    }

    // A departure's note or deviation, as JourneyLink.readNotes reads it: its id (a deviation's header) and text
    private static void writeNote(ByteArrayOutput notes, String id, String text) {
        ByteArrayOutput note = new ByteArrayOutput();
        note.writeString(id);
        note.writeString(text);
        notes.writePCountedByteArrayOutput(note);
    }

    private static void writeNotes(ByteArrayOutput link, int key, ByteArrayOutput notes) {
        if (notes.toByteArray().length > 0) {
            link.writeUPacked(key);
            link.writePCountedByteArrayOutput(notes);
        }
    }

    private static void writePacket(ByteArrayOutput stream, ProtocolBufferOutput packet) {
        ProtocolBufferOutput length = new ProtocolBufferOutput();
        length.writeVarint(packet.toByteArray().length);
        stream.writeByteArray(length.toByteArray());
        stream.writeByteArray(packet.toByteArray());
    }

    // The times (today and tomorrow, in the region's time zone) that a line leaves the stop area, from the given time
    private List<ZonedDateTime> departures(StandInData.LineData line, StandInData.StopAreaData stopArea, ZonedDateTime from, int count) {
        List<ZonedDateTime> times = new ArrayList<>();
        int index = indexOf(line, stopArea);
        if (index < 0 || index == line.stops.length - 1) {
            return times;
        }
        for (ZonedDateTime start : starts(line, from.minusMinutes(line.minutes[index]), from.plusDays(2))) {
            if (times.size() < count) {
                times.add(start.plusMinutes(line.minutes[index]));
            }
        }
        return times;
    }

    // The times that a line leaves its first stop within [from, until)
    private List<ZonedDateTime> starts(StandInData.LineData line, ZonedDateTime from, ZonedDateTime until) {
        List<ZonedDateTime> starts = new ArrayList<>();
        for (LocalDate day = from.toLocalDate().minusDays(1); !day.isAfter(until.toLocalDate()); day = day.plusDays(1)) {
            LocalTime last = LocalTime.parse(line.last);
            for (LocalTime time = LocalTime.parse(line.first); !time.isAfter(last); time = time.plusMinutes(line.every)) {
                ZonedDateTime start = ZonedDateTime.of(day, time, from.getZone());
                if (!start.isBefore(from) && start.isBefore(until)) {
                    starts.add(start);
                }
                if (time.plusMinutes(line.every).isBefore(time)) {
                    break;
                }
            }
        }
        return starts;
    }

    private static int indexOf(StandInData.LineData line, StandInData.StopAreaData stopArea) {
        for (int i = 0; line.region == stopArea.region && i < line.stops.length; i++) {
            if (line.stops[i] == stopArea.id) {
                return i;
            }
        }
        return -1;
    }

    private String destination(StandInData.LineData line) throws StandInServer.Failure {
        return findStopArea(String.valueOf(line.stops[line.stops.length - 1])).name;
    }

    private StandInData.StopAreaData findStopArea(String id) throws StandInServer.Failure {
        for (StandInData.StopAreaData stopArea : data.stopAreas) {
            if (String.valueOf(stopArea.id).equals(id)) {
                return stopArea;
            }
        }
        throw new StandInServer.Failure(404, "No stop area " + id);
    }

    private ZoneId zone(int region) {
        StandInData.RegionData regionData = data.findRegion(region);
        return ZoneId.of(data.timeZones.get(regionData != null ? regionData.timeZone : 0));
    }

    private static LayerPoint toLayerPoint(StandInData.StopAreaData stopArea) {
        return new LayerPoint(0, stopArea.region, (int) Math.round(stopArea.lat * 1e6), (int) Math.round(stopArea.lon * 1e6), 0,
                LayerPoint.COORDINATE_TYPE_WGS84, String.valueOf(stopArea.id), stopArea.name, LayerPoint.TYPE_SAID, 0);
    }

    private static double distance(StandInData.StopAreaData stopArea, double lat, double lon) {
        double dLat = Math.toRadians(stopArea.lat - lat);
        double dLon = Math.toRadians(stopArea.lon - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(stopArea.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }

    private static String required(Map<String, String> query, String key) throws StandInServer.Failure {
        String value = query.get(key);
        if (value == null) {
            throw new StandInServer.Failure(400, "No " + key);
        }
        return value;
    }
}
