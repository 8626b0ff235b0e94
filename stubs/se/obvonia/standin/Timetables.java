// Stands in for the MobiTime server's timetables: the browse list of a region's line timetables (/cgi/mtc/ttb), the
// timetables through a stop area (/cgi/mtc/tts), each line's timetable as a resource (ResourceIdentifier type 6,
// read by Timetable) and the stop area search (/cgi/mtc/s), all computed from the lines in stubs/standin/data.json.
package se.obvonia.standin;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.ProtocolBufferOutput;

class Timetables {

    static final int TYPE_TIMETABLE2 = 6;

    // The keys that TimetableReference, Timetable, Direction, DayType, DateDayType, Row, Stop and Note read
    private static final int REFERENCE_KEY_NAME = 1;
    private static final int REFERENCE_KEY_RID = 2;
    private static final int REFERENCE_KEY_VALID_FROM_TEXT = 6;
    private static final int REFERENCE_KEY_VALID_TO_TEXT = 7;
    private static final int REFERENCE_KEY_REGION = 8;
    private static final int TIMETABLE_VERSION = 1;
    private static final int TIMETABLE_KEY_VERSION = 1;
    private static final int TIMETABLE_KEY_NAME = 2;
    private static final int TIMETABLE_KEY_VALID_FROM = 3;
    private static final int TIMETABLE_KEY_VALID_TO = 4;
    private static final int TIMETABLE_KEY_VALID_FROM_TEXT = 5;
    private static final int TIMETABLE_KEY_VALID_TO_TEXT = 6;
    private static final int TIMETABLE_KEY_REGION = 8;
    private static final int TIMETABLE_KEY_DIRECTION = 16;
    private static final int TIMETABLE_KEY_LINE_NO = 18;
    private static final int TIMETABLE_KEY_VIEW = 19;
    private static final int DIRECTION_KEY_HEAD = 1;
    private static final int DIRECTION_KEY_NOTE = 2;
    private static final int DIRECTION_KEY_DAY_TYPE = 3;
    private static final int DIRECTION_KEY_DATED_DAY_TYPE = 4;
    private static final int DIRECTION_KEY_STOP = 5;
    private static final int DAY_TYPE_KEY_MASK = 3;
    private static final int DAY_TYPE_KEY_ROW = 4;
    private static final int DATED_DAY_TYPE_KEY_NAME = 1;
    private static final int DATED_DAY_TYPE_KEY_DATE = 2;
    private static final int DATED_DAY_TYPE_KEY_MASK = 3;
    private static final int DATED_DAY_TYPE_KEY_INDEX = 4;
    private static final int ROW_KEY_TIMES = 1;
    private static final int ROW_KEY_NOTES = 4;
    private static final int STOP_KEY_NAME = 1;
    private static final int STOP_KEY_ID = 2;
    private static final int NOTE_KEY_ID = 1;
    private static final int NOTE_KEY_TEXT = 2;
    private static final int VIEW_REGULAR = 0;
    private static final int VIEW_CONTINENTAL = 1;
    // A line with dated days has one for each date from today through this many weeks or its last listed day
    private static final int DATED_WEEKS = 8;

    // LoadTableActivityX's table of type 2 (chunks of a compressed stream) in TimeTableBrowseActivity's version 3
    private static final int TABLE_TYPE = 2;
    private static final int TABLE_VERSION = 3;
    private static final int TABLE_CHUNK_TIME = 0;
    private static final int TABLE_CHUNK_LINES = 1;

    // FetchStopAreaTaskExtended's search answer
    private static final int SEARCH_VERSION = 1;
    private static final String TYPE_STOP_AREA = "SAID";
    private static final int COORDINATE_TYPE_WGS84 = 1;

    private final StandInData data;

    Timetables(StandInData data) {
        this.data = data;
    }

    /** /cgi/mtc/ttb?r=<region>&p=<folder>...: the region's line timetables; the lines have no folders. */
    byte[] browse(Map<String, String> query, byte[] body) throws Exception {
        int region = Integer.parseInt(require(query, "r"));
        List<StandInData.LineData> lines = new ArrayList<>();
        for (StandInData.LineData line : data.lines) {
            if (line.region == region && !query.containsKey("p")) {
                lines.add(line);
            }
        }
        return table(lines);
    }

    /** /cgi/mtc/tts?r=<region>&said=<stop area>: the timetables of the lines that stop there. */
    byte[] byStopArea(Map<String, String> query, byte[] body) throws Exception {
        int region = Integer.parseInt(require(query, "r"));
        int stopArea = Integer.parseInt(require(query, "said"));
        List<StandInData.LineData> lines = new ArrayList<>();
        for (StandInData.LineData line : data.lines) {
            for (int stop : line.stops) {
                if (line.region == region && stop == stopArea) {
                    lines.add(line);
                }
            }
        }
        return table(lines);
    }

    /** /cgi/mtc/s?t=sa...&r=<region>&q=<text>&c=<count>: the region's stop areas whose names contain the text. */
    byte[] search(Map<String, String> query, byte[] body) throws Exception {
        int region = Integer.parseInt(require(query, "r"));
        String text = require(query, "q").toLowerCase(Locale.ROOT);
        int count = Integer.parseInt(query.getOrDefault("c", "15"));
        ByteArrayOutput header = new ByteArrayOutput();
        header.writeString(TYPE_STOP_AREA);
        header.writeString("Stop areas");
        ByteArrayOutput group = new ByteArrayOutput();
        group.writePCountedByteArrayOutput(header);
        int found = 0;
        for (StandInData.StopAreaData stopArea : data.stopAreas) {
            if (stopArea.region == region && stopArea.name.toLowerCase(Locale.ROOT).contains(text) && found < count) {
                ByteArrayOutput point = new ByteArrayOutput();
                point.writeUPacked(found++);
                point.writeS32((int) Math.round(stopArea.lat * 1e6));
                point.writeS32((int) Math.round(stopArea.lon * 1e6));
                point.writeString(String.valueOf(stopArea.id));
                point.writeString(stopArea.name);
                point.writeUPacked(region);
                point.writeString(TYPE_STOP_AREA);
                point.writeS8((byte) COORDINATE_TYPE_WGS84);
                group.writePCountedByteArrayOutput(point);
            }
        }
        ByteArrayOutput answer = new ByteArrayOutput();
        answer.writeUPacked(SEARCH_VERSION);
        if (found > 0) {
            answer.writePCountedByteArrayOutput(group);
        }
        return IOUtils.compress(answer.toByteArray());
    }

    /** A line's timetable, the file of resource <region>/6/<line id>, or null where the region has no such line. */
    byte[] getFile(int region, String id) throws IOException {
        StandInData.LineData line = findLine(region, id);
        if (line == null) {
            return null;
        }
        StandInData.TimetableData timetables = data.timetables;
        ProtocolBufferOutput timetable = new ProtocolBufferOutput();
        timetable.write(TIMETABLE_KEY_VERSION, TIMETABLE_VERSION);
        timetable.write(TIMETABLE_KEY_NAME, getName(line));
        timetable.write(TIMETABLE_KEY_VALID_FROM, LocalDate.parse(timetables.validFrom).atStartOfDay().toEpochSecond(ZoneOffset.UTC));
        timetable.write(TIMETABLE_KEY_VALID_TO, LocalDate.parse(timetables.validTo).atTime(LocalTime.MAX).toEpochSecond(ZoneOffset.UTC));
        timetable.write(TIMETABLE_KEY_VALID_FROM_TEXT, timetables.validFrom);
        timetable.write(TIMETABLE_KEY_VALID_TO_TEXT, timetables.validTo);
        timetable.write(TIMETABLE_KEY_REGION, region);
        timetable.write(TIMETABLE_KEY_LINE_NO, line.name);
        timetable.write(TIMETABLE_KEY_VIEW, timetables.continental.contains(line.id) ? VIEW_CONTINENTAL : VIEW_REGULAR);
        int last = line.stops.length - 1;
        int[] forward = new int[line.stops.length];
        int[] forwardMinutes = new int[line.stops.length];
        int[] backward = new int[line.stops.length];
        int[] backwardMinutes = new int[line.stops.length];
        for (int i = 0; i <= last; i++) {
            forward[i] = line.stops[i];
            forwardMinutes[i] = line.minutes[i];
            backward[i] = line.stops[last - i];
            backwardMinutes[i] = line.minutes[last] - line.minutes[last - i];
        }
        timetable.write(TIMETABLE_KEY_DIRECTION, direction(line, forward, forwardMinutes));
        timetable.write(TIMETABLE_KEY_DIRECTION, direction(line, backward, backwardMinutes));
        return IOUtils.compress(timetable.toByteArray());
    }

    // The line's trips one way: a row of times at each stop for each departure of each day type, and its dated days:
    // the listed ones and each other date of the span
    private ProtocolBufferOutput direction(StandInData.LineData line, int[] stops, int[] minutes) {
        ProtocolBufferOutput direction = new ProtocolBufferOutput();
        direction.write(DIRECTION_KEY_HEAD, data.findStopArea(stops[stops.length - 1]).name);
        List<StandInData.TimetableData.NoteData> notes = new ArrayList<>();
        for (StandInData.TimetableData.NoteData note : data.timetables.notes) {
            if (note.line.equals(line.id)) {
                notes.add(note);
                ProtocolBufferOutput noteOutput = new ProtocolBufferOutput();
                noteOutput.write(NOTE_KEY_ID, note.id);
                noteOutput.write(NOTE_KEY_TEXT, note.text);
                direction.write(DIRECTION_KEY_NOTE, noteOutput);
            }
        }
        int first = minutes(line.first);
        for (StandInData.TimetableData.DayTypeData dayType : data.timetables.dayTypes) {
            ProtocolBufferOutput day = new ProtocolBufferOutput();
            day.write(DAY_TYPE_KEY_MASK, dayType.days);
            for (int departure = first; departure <= minutes(line.last); departure += line.every * dayType.every) {
                if (departure < minutes(dayType.from)) {
                    continue;
                }
                ByteArrayOutput times = new ByteArrayOutput();
                for (int offset : minutes) {
                    times.writeUPacked(departure + offset);
                }
                int noteMask = 0;
                for (int i = 0; i < notes.size(); i++) {
                    if (notes.get(i).covers(LocalTime.of(departure / 60, departure % 60))) {
                        noteMask |= 1 << i;
                    }
                }
                ProtocolBufferOutput row = new ProtocolBufferOutput();
                row.write(ROW_KEY_TIMES, times);
                if (noteMask != 0) {
                    row.write(ROW_KEY_NOTES, noteMask);
                }
                day.write(DAY_TYPE_KEY_ROW, row);
            }
            direction.write(DIRECTION_KEY_DAY_TYPE, day);
        }
        TreeMap<LocalDate, ProtocolBufferOutput> datedDays = new TreeMap<>();
        for (StandInData.TimetableData.DatedDayData datedDay : data.timetables.datedDays) {
            if (datedDay.line.equals(line.id)) {
                datedDays.put(LocalDate.parse(datedDay.date), dated(datedDay.name, datedDay.date, datedDay.days));
            }
        }
        if (!datedDays.isEmpty()) {
            LocalDate today = LocalDate.now();
            LocalDate last = today.plusWeeks(DATED_WEEKS).isAfter(datedDays.lastKey()) ? today.plusWeeks(DATED_WEEKS) : datedDays.lastKey();
            for (LocalDate date = today; !date.isAfter(last); date = date.plusDays(1)) {
                datedDays.putIfAbsent(date, dated(null, date.toString(), 1 << date.getDayOfWeek().ordinal()));
            }
        }
        for (ProtocolBufferOutput dated : datedDays.values()) {
            direction.write(DIRECTION_KEY_DATED_DAY_TYPE, dated);
        }
        for (int stop : stops) {
            ProtocolBufferOutput stopOutput = new ProtocolBufferOutput();
            stopOutput.write(STOP_KEY_NAME, data.findStopArea(stop).name);
            stopOutput.write(STOP_KEY_ID, String.valueOf(stop));
            direction.write(DIRECTION_KEY_STOP, stopOutput);
        }
        return direction;
    }

    // A dated day that runs the first day type whose days cover its own
    private ProtocolBufferOutput dated(String name, String date, int days) {
        int index = 0;
        while ((data.timetables.dayTypes.get(index).days & days) == 0) {
            index++;
        }
        ProtocolBufferOutput dated = new ProtocolBufferOutput();
        dated.writeIfNotNull(DATED_DAY_TYPE_KEY_NAME, name);
        dated.write(DATED_DAY_TYPE_KEY_DATE, date);
        dated.write(DATED_DAY_TYPE_KEY_MASK, days);
        dated.write(DATED_DAY_TYPE_KEY_INDEX, index);
        return dated;
    }

    // The table that LoadTableActivityX.loadTable reads: the server's time, then a reference to each line's timetable
    private byte[] table(List<StandInData.LineData> lines) throws Exception {
        Instant now = Instant.now();
        ByteArrayOutput time = new ByteArrayOutput();
        time.writeU32(now.getEpochSecond());
        time.writePCountedString(now.toString());
        ByteArrayOutput references = new ByteArrayOutput();
        for (StandInData.LineData line : lines) {
            ByteArrayOutput rid = new ByteArrayOutput();
            rid.writeUPacked(line.region);
            rid.writeUPacked(TYPE_TIMETABLE2);
            rid.writeString(line.id);
            rid.writeS64(0);
            ProtocolBufferOutput reference = new ProtocolBufferOutput();
            reference.write(REFERENCE_KEY_NAME, getName(line));
            reference.write(REFERENCE_KEY_RID, rid);
            reference.write(REFERENCE_KEY_VALID_FROM_TEXT, data.timetables.validFrom);
            reference.write(REFERENCE_KEY_VALID_TO_TEXT, data.timetables.validTo);
            reference.write(REFERENCE_KEY_REGION, line.region);
            references.writePCountedProtocolBufferOutput(reference);
        }
        ByteArrayOutput chunks = new ByteArrayOutput();
        chunks.writeUPacked(TABLE_CHUNK_TIME);
        chunks.writePCountedByteArrayOutput(time);
        chunks.writeUPacked(TABLE_CHUNK_LINES);
        chunks.writePCountedByteArrayOutput(references);
        ByteArrayOutput answer = new ByteArrayOutput();
        answer.writeUPacked(TABLE_TYPE);
        answer.writeUPacked(TABLE_VERSION);
        answer.writeByteArray(IOUtils.compress(chunks.toByteArray()));
        return answer.toByteArray();
    }

    private StandInData.LineData findLine(int region, String id) {
        for (StandInData.LineData line : data.lines) {
            if (line.region == region && line.id.equals(id)) {
                return line;
            }
        }
        return null;
    }

    String getName(StandInData.LineData line) {
        return line.name + " " + data.findStopArea(line.stops[0]).name + " - " + data.findStopArea(line.stops[line.stops.length - 1]).name;
    }

    private static int minutes(String clock) {
        LocalTime time = LocalTime.parse(clock);
        return time.getHour() * 60 + time.getMinute();
    }

    private static String require(Map<String, String> query, String name) throws StandInServer.Failure {
        String value = query.get(name);
        if (value == null) {
            throw new StandInServer.Failure(400, "No " + name);
        }
        return value;
    }
}
