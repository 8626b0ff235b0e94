package se.obvonia.android.mobitime.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.deeplink.DeeplinkActivity;
import se.obvonia.android.mobitime.journey.Activities.JourneyDetailsActivity;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaDetailsActivity;
import se.obvonia.standin.Host;
import se.obvonia.standin.StandInApplication;

// The VTM maps of region 1, whose program info puts the vehicles on its journey and stop area maps
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class VehicleMapTest {

    private static final String DEEPLINK = "se.obvonia.android.mobitime.r.ac://deeplink/app/se.obvonia.android.mobitime.r.ac/deeplink/";
    // Line 1's buses from Birsta at 12:00 and 12:15: 20 minutes on, two thirds of the way from Centralstationen to
    // Sjukhuset, and 5 minutes on, at Skönsberg
    private static final List<String> VEHICLES = Arrays.asList("62.379533,17.332333", "62.409,17.319");

    @Before
    public void atTwentyPastTwelve() {
        StandInApplication.server.stopAreas.setClock(Clock.fixed(Instant.parse("2026-01-15T11:20:00Z"), ZoneOffset.UTC));
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 1);
    }

    @Test
    public void aStopAreasMapMarksItAndTheVehiclesOnItsLines() {
        Activity screen = Host.launch(SplashActivity.class);
        screen.findViewById(R.id.btnBusStop).performClick();
        screen = Host.follow(screen);
        screen.findViewById(R.id.etSearch).performClick();
        screen = Host.follow(screen);
        ((EditText) screen.findViewById(R.id.etSearch)).setText("torg");
        screen = Host.follow(screen);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        int index = Host.rows(list).indexOf("Stora torget");
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(index));
        list.getAdapter().bindViewHolder(holder, index);
        holder.itemView.performClick();
        screen = Host.follow(screen);
        ((ListView) screen.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        screen = Host.follow(screen);
        assertTrue(screen instanceof StopAreaDetailsActivity);

        screen.findViewById(R.id.toutchView).performClick();
        List<List<String>> markers = markers(Host.follow(screen));
        assertTrue(markers.toString(), markers.contains(Arrays.asList("62.3913,17.3069")));
        assertTrue(markers.toString(), markers.contains(VEHICLES));
    }

    @Test
    public void aJourneysMapMarksItsStopsAndTheVehiclesOnItsLinesAndShowsTheOneItTakes() {
        Activity screen = Host.launch(SplashActivity.class);
        screen.startActivity(new Intent(screen, DeeplinkActivity.class)
                .setData(Uri.parse(DEEPLINK + "journey/1?region=1&from=107&to=108&date=2026-01-15&time=12:00&b=1&a=9")));
        Host.follow(screen);
        screen = (Activity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).stream()
                .filter(JourneyDetailsActivity.class::isInstance).findFirst().get();

        screen.findViewById(R.id.btnMap).performClick();
        List<List<String>> markers = markers(Host.follow(screen));
        // Stora torget, where the journey changes to line 2; Hamnen; Birsta
        assertTrue(markers.toString(), markers.contains(Arrays.asList("62.3913,17.3069", "62.385,17.329", "62.441,17.339")));
        assertTrue(markers.toString(), markers.contains(VEHICLES));
        assertTrue(Host.texts(screen.findViewById(R.id.container)).contains("1 Sjukhuset"));
    }

    // The positions of each marker layer's markers on the screen's map, once the vehicles have come
    private static List<List<String>> markers(Activity screen) {
        MapView map = screen.findViewById(R.id.vtm_map);
        List<List<String>> markers = new ArrayList<>();
        for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline && !markers.contains(VEHICLES); ) {
            shadowOf(Looper.getMainLooper()).idle();
            markers.clear();
            for (Layer layer : map.map().layers()) {
                if (layer instanceof ItemizedLayer) {
                    List<String> positions = new ArrayList<>();
                    for (Object item : ((ItemizedLayer) layer).getItemList()) {
                        MarkerItem marker = (MarkerItem) item;
                        positions.add(marker.getPoint().getLatitude() + "," + marker.getPoint().getLongitude());
                    }
                    markers.add(positions);
                }
            }
        }
        return markers;
    }
}
