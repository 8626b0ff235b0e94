package se.obvonia.android.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.timetable.Models.Timetable;
import se.obvonia.android.mobitime.timetable.stoptimetable.Models.StopRow;
import se.obvonia.android.mobitime.timetable.stoptimetable.Models.StopTime;
import se.obvonia.util.IOUtils;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SorterTest {

    @Test
    public void distinctTicketCodesKeepTheLastSavedOfEachIndex() {
        RegionJourneyTicketCode first0 = new RegionJourneyTicketCode(1, 1, 0, "A", 0);
        RegionJourneyTicketCode first1 = new RegionJourneyTicketCode(1, 2, 1, "B", 0);
        RegionJourneyTicketCode last0 = new RegionJourneyTicketCode(1, 3, 0, "C", 0);

        List<RegionJourneyTicketCode> result = Sorter.toSingleItemListFromReverse(Arrays.asList(first0, first1, last0),
                new Comparator<Object>() {
                    public int compare(Object object1, Object object2) {
                        return XUtils.equals(object1, object2) ? 0 : 1;
                    }
                });

        assertEquals(2, result.size());
        assertSame(first1, result.get(0));
        assertSame(last0, result.get(1));
    }

    @Test
    public void stopRowsAreMergedAndOrderedFromTheDayLimit() throws Exception {
        ProtocolBufferOutput out = new ProtocolBufferOutput();
        out.write(1, (long) Timetable.VERSION);
        Timetable timetable = new Timetable(IOUtils.compress(out.toByteArray()));
        StopRow[] rows = {row(5, 40), row(2, 10), row(5, 5, 20), row(23, 59)};

        StopRow[] sorted = Sorter.getInstance().sortStopTimeRows(rows, timetable);

        assertEquals(3, sorted.length);
        assertArrayEquals(new byte[]{5, 23, 2}, new byte[]{sorted[0].hour, sorted[1].hour, sorted[2].hour});
        assertArrayEquals(new byte[]{5, 20, 40}, new byte[]{sorted[0].times[0].minute, sorted[0].times[1].minute, sorted[0].times[2].minute});
    }

    private static StopRow row(int hour, int... minutes) {
        StopRow row = new StopRow();
        row.hour = (byte) hour;
        row.times = new StopTime[minutes.length];
        for (int i = 0; i < minutes.length; i++) {
            row.times[i] = new StopTime();
            row.times[i].minute = (byte) minutes[i];
        }
        return row;
    }
}
