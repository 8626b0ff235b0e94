package se.obvonia.android.mobitime.stoparea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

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
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaActivity;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaDetailsActivity;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaDetailsDeviationsActivity;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaGPSActivity;
import se.obvonia.standin.Host;
import se.obvonia.standin.StandInApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class StopAreaTest {

    @Test
    public void searchByPartOfANameListsTheRegionsMatchingStopAreas() {
        Activity screen = search("tor");
        assertEquals(Arrays.asList("Stop areas", "Stora torget"), Host.rows(screen.findViewById(R.id.recyclerView)));
    }

    @Test
    public void aSearchThatMatchesNothingListsNothing() {
        Activity screen = search("xyz");
        assertEquals(Arrays.asList(), Host.rows(screen.findViewById(R.id.recyclerView)));
    }

    @Test
    public void openingAStopAreaShowsTheDeparturesOfItsLinesAndALinesShowsItsNextTimes() {
        Activity screen = click(search("torg"), "Stora torget");
        assertTrue(screen instanceof StopAreaActivity);
        List<String> rows = Host.rows(screen.findViewById(android.R.id.list));
        assertEquals(3, rows.size());
        assertTrue(rows.get(1), rows.get(1).startsWith("1 Sjukhuset"));
        assertTrue(rows.get(2), rows.get(2).startsWith("2 Hamnen"));

        ((ListView) screen.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        screen = Host.follow(screen);
        assertTrue(screen instanceof StopAreaDetailsActivity);
        rows = Host.rows(screen.findViewById(android.R.id.list));
        assertEquals(11, rows.size());
        assertTrue(rows.get(1), rows.get(1).matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void tappingADepartureWithADeviationOpensItsDeviations() {
        Activity screen = click(search("espl"), "Esplanaden");
        ((ListView) screen.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        screen = Host.follow(screen);
        ((ListView) screen.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        screen = Host.follow(screen);

        assertTrue(screen instanceof StopAreaDetailsDeviationsActivity);
        assertTrue(Host.texts(screen.findViewById(R.id.extraContentContainer)).containsAll(
                Arrays.asList("Line 2: Esplanaden closed", "Line 2 starts at Stora torget while Esplanaden is rebuilt.")));
    }

    @Test
    public void nearbyListsTheClosestStopAreasFirstWithTheirDistances() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(62.3870);
        here.setLongitude(17.3250);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        Activity screen = click(search(null), app.getString(R.string.tr_16_607));

        assertTrue(screen instanceof StopAreaGPSActivity);
        assertEquals(Arrays.asList("Centralstationen 211 m", "Hamnen 303 m", "Stora torget 1048 m"),
                Host.rows(screen.findViewById(android.R.id.list)).subList(0, 3));
    }

    @Test
    public void nearbyWithoutALocationSaysNoStopAreaWasFound() {
        Context app = RuntimeEnvironment.getApplication();
        Activity screen = click(search(null), app.getString(R.string.tr_16_607));

        assertTrue(screen instanceof StopAreaGPSActivity);
        assertEquals(Arrays.asList(app.getString(R.string.tr_16_207)), Host.rows(screen.findViewById(android.R.id.list)));
    }

    // The stop search of the Stops tab on region 1's main screen, with the text typed into it
    private static Activity search(String text) {
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 1);
        Activity screen = Host.launch(SplashActivity.class);
        screen.findViewById(R.id.btnBusStop).performClick();
        screen = Host.follow(screen);
        screen.findViewById(R.id.etSearch).performClick();
        screen = Host.follow(screen);
        if (text != null) {
            ((EditText) screen.findViewById(R.id.etSearch)).setText(text);
            screen = Host.follow(screen);
        }
        return screen;
    }

    private static Activity click(Activity screen, String row) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        int index = Host.rows(list).indexOf(row);
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(index));
        list.getAdapter().bindViewHolder(holder, index);
        holder.itemView.performClick();
        return Host.follow(screen);
    }
}
