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
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 1);
        Activity screen = Host.drawer(Host.launch(SplashActivity.class), RuntimeEnvironment.getApplication().getString(R.string.tr_16_172));

        List<String> rows = Host.rows((ExpandableListView) screen.findViewById(R.id.expandableList));

        assertEquals(rows.toString(), 1, rows.size());
        assertTrue(rows.get(0).contains("Line 2: Esplanaden closed"));
    }

    @Test
    public void tappingADeviationShowsItsBodyUnderItsHeaderAndPeriod() {
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 1);
        Activity screen = Host.drawer(Host.launch(SplashActivity.class), RuntimeEnvironment.getApplication().getString(R.string.tr_16_172));
        ExpandableListView list = screen.findViewById(R.id.expandableList);

        list.performItemClick(null, 0, 0);

        assertEquals(Arrays.asList("Line 2: Esplanaden closed Applies 2026-01-01-2100-01-01",
                "Line 2 starts at Stora torget while Esplanaden is rebuilt."), Host.rows(list));
    }
}
