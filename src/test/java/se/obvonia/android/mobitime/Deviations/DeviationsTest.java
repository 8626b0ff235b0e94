package se.obvonia.android.mobitime.Deviations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ExpandableListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.standin.Host;
import se.obvonia.standin.StandInApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class DeviationsTest {

    @Test
    public void showsTheCurrentDeviationsOfTheRegionOnly() {
        List<String> rows = Host.rows(trafficInformation());

        assertEquals(rows.toString(), 1, rows.size());
        assertTrue(rows.get(0).contains("Line 2: Esplanaden closed"));
    }

    @Test
    public void tappingADeviationShowsItsBodyUnderItsHeaderAndPeriod() {
        ExpandableListView list = trafficInformation();

        list.performItemClick(null, 0, 0);

        // Its days in Stockholm time, where its end, 2099-12-31 23:59 UTC, falls on 2100-01-01
        assertEquals(Arrays.asList("Line 2: Esplanaden closed Applies 2026-01-01-2100-01-01",
                "Line 2 starts at Stora torget while Esplanaden is rebuilt."), Host.rows(list));
    }

    // The list of region 1's traffic information, opened from the drawer
    private static ExpandableListView trafficInformation() {
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 1);
        Activity screen = Host.drawer(Host.launch(SplashActivity.class), RuntimeEnvironment.getApplication().getString(R.string.tr_16_172));
        return screen.findViewById(R.id.expandableList);
    }
}
