package se.obvonia.android.mobitime.journey.Models;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.obvonia.android.mobitime.deeplink.DeeplinkActivity;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.standin.StandInApplication;
import se.obvonia.util.ByteArrayInput;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class JourneyQueryTest {

    @Test
    public void storedQueryReadsBackWithItsRegionOnBothPoints() {
        JourneyQuery read = new JourneyQuery(new ByteArrayInput(query(-1).getByteArrayOutput().toByteArray()));

        assertEquals(query(2), read);
        assertEquals(Arrays.asList(2, 2), Arrays.asList(read.from.region, read.to.region));
        assertEquals(Arrays.asList("2026-01-15", "12:00", JourneyQuery.TIME_TYPE_ARR), Arrays.asList(read.date, read.time, read.timeType));
    }

    @Test
    public void sharedSearchLinkGivesBackTheQuery() throws Exception {
        JourneyQuery query = query(2);

        JourneyQuery read = JourneyQuery.createFromQueryStrings(DeeplinkActivity.splitQuery(Uri.parse("app://deeplink/search/0" + query.getQuery(null, 0))));

        assertEquals(query, read);
        assertEquals(Arrays.asList(query.from.c1, query.to.c2), Arrays.asList(read.from.c1, read.to.c2));
        assertEquals(Arrays.asList("2026-01-15", "12:00", JourneyQuery.TIME_TYPE_ARR), Arrays.asList(read.date, read.time, read.timeType));
    }

    private static JourneyQuery query(int pointRegion) {
        JourneyQuery query = new JourneyQuery();
        query.regionId = 2;
        query.from = new LayerPoint(0, pointRegion, 63183000, 14540000, 0, LayerPoint.COORDINATE_TYPE_WGS84, "203", "Frösö kyrka", LayerPoint.TYPE_SAID, 0);
        query.to = new LayerPoint(0, pointRegion, 63201000, 14685000, 0, LayerPoint.COORDINATE_TYPE_WGS84, "204", "Lugnvik & centrum", LayerPoint.TYPE_SAID, 0);
        query.date = "2026-01-15";
        query.time = "12:00";
        query.timeType = JourneyQuery.TIME_TYPE_ARR;
        return query;
    }
}
