// Stands in for the MobiTime server's deviations (/cgi/mtc/devs?r=<region>), as FetchDeviationsTask reads them: the
// region's deviations from stubs/standin/data.json that have not ended, with their period, and the server's time;
// and for a timetable's traffic information (/cgi/point?type=7&region=<region>&linenos=<line>,..), as
// LoadTableActivityX reads a plain table: the header and body of each of them on the lines, named by number or, as a
// timetable without line numbers asks, by the timetable's name.
package se.obvonia.standin;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;

class Deviations {

    // The keys that FetchDeviationsTask, Deviation and DeviationScope read
    private static final int KEY_NOW = 0;
    private static final int KEY_NOWTEXT = 1;
    private static final int KEY_DEVIATION = 4;
    private static final int DEVIATION_KEY_SCOPE = 2;
    private static final int DEVIATION_KEY_BODY = 4;
    private static final int DEVIATION_KEY_HEADER = 5;
    private static final int DEVIATION_KEY_PERIOD = 6;
    private static final int SCOPE_KEY_STARTTIME = 2;
    private static final int SCOPE_KEY_ENDTIME = 3;
    // The table type and version that the timetable's traffic information asks for
    private static final int TABLE_TYPE = 1;
    private static final int TYPE_FOR_SPECIAL_INFORMATION = 7;

    private final StandInData data;

    Deviations(StandInData data) {
        this.data = data;
    }

    byte[] answer(Map<String, String> query, byte[] body) throws Exception {
        String region = query.get("r");
        if (region == null) {
            throw new StandInServer.Failure(400, "No region");
        }
        Instant now = Instant.now();
        ProtocolBufferOutput answer = new ProtocolBufferOutput();
        answer.write(KEY_NOW, now.getEpochSecond());
        answer.write(KEY_NOWTEXT, now.toString());
        for (StandInData.DeviationData deviation : data.deviations) {
            if (isCurrent(deviation, region, now)) {
                ProtocolBufferOutput scope = new ProtocolBufferOutput();
                scope.write(SCOPE_KEY_STARTTIME, Instant.parse(deviation.start).getEpochSecond());
                scope.write(SCOPE_KEY_ENDTIME, Instant.parse(deviation.end).getEpochSecond());
                ProtocolBufferOutput item = new ProtocolBufferOutput();
                item.write(DEVIATION_KEY_HEADER, deviation.header);
                item.write(DEVIATION_KEY_BODY, deviation.body);
                item.write(DEVIATION_KEY_SCOPE, scope);
                item.write(DEVIATION_KEY_PERIOD, period(deviation));
                answer.write(KEY_DEVIATION, item);
            }
        }
        return IOUtils.compress(answer.toByteArray());
    }

    byte[] point(Map<String, String> query, Timetables timetables) throws Exception {
        String region = query.get("region");
        if (region == null || !String.valueOf(TYPE_FOR_SPECIAL_INFORMATION).equals(query.get("type"))) {
            throw new StandInServer.Failure(400, "No region or type");
        }
        List<String> asked = Arrays.asList(query.getOrDefault("linenos", "").split(","));
        Set<String> lineIds = new HashSet<>();
        for (StandInData.LineData line : data.lines) {
            if (asked.contains(line.name) || asked.contains(timetables.getName(line))) {
                lineIds.add(line.id);
            }
        }
        Instant now = Instant.now();
        ByteArrayOutput answer = new ByteArrayOutput();
        answer.writeUPacked(TABLE_TYPE);
        answer.writeUPacked(TYPE_FOR_SPECIAL_INFORMATION);
        answer.writeU32(now.getEpochSecond());
        answer.writePCountedString(now.toString());
        for (StandInData.DeviationData deviation : data.deviations) {
            if (isCurrent(deviation, region, now) && deviation.lines != null && Arrays.stream(deviation.lines).anyMatch(lineIds::contains)) {
                answer.writeString(deviation.header);
                answer.writeString(deviation.body);
            }
        }
        return answer.toByteArray();
    }

    // From its first to its last day in the region's time zone, as DeviationScope shows a scope
    private String period(StandInData.DeviationData deviation) {
        TimeZone zone = TimeZone.getTimeZone(data.timeZones.get(data.findRegion(deviation.region).timeZone));
        return StringUtils.dateToText(Instant.parse(deviation.start).toEpochMilli(), StringUtils.DATE_DATE, zone) + "-"
                + StringUtils.dateToText(Instant.parse(deviation.end).toEpochMilli(), StringUtils.DATE_DATE, zone);
    }

    // On the line and in force at the time
    static boolean appliesTo(StandInData.DeviationData deviation, StandInData.LineData line, Instant time) {
        return deviation.region == line.region && deviation.lines != null
                && Arrays.asList(deviation.lines).contains(line.id)
                && !Instant.parse(deviation.start).isAfter(time) && Instant.parse(deviation.end).isAfter(time);
    }

    // The region's, and not ended
    private static boolean isCurrent(StandInData.DeviationData deviation, String region, Instant now) {
        return deviation.region == Integer.parseInt(region) && Instant.parse(deviation.end).isAfter(now);
    }
}
