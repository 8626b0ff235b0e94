package se.obvonia.android.mobitime.journey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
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
import se.obvonia.android.mobitime.deeplink.DeeplinkActivity;
import se.obvonia.android.mobitime.journey.Activities.JourneyDetailsActivity;
import se.obvonia.android.mobitime.journey.Activities.JourneyPriceListActivity;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.customui.headerlistview.HeaderListView;
import se.obvonia.standin.Host;
import se.obvonia.standin.StandInApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class JourneyPlannerTest {

    private static final String DEEPLINK = "se.obvonia.android.mobitime.r.ac://deeplink/app/se.obvonia.android.mobitime.r.ac/deeplink/";

    @Test
    public void searchFromAToBListsTheTripsWithTheirChangesPricesAndLines() {
        Activity screen = start();
        choose(screen, R.id.etSearchFrom, "bir", "Birsta");
        choose(screen, R.id.etSearchTo, "hamn", "Hamnen");

        screen.findViewById(R.id.btnSearchNow).performClick();
        screen = Host.follow(screen);

        assertTrue(screen instanceof JourneyPriceListActivity);
        List<String> trips = journeys(screen);
        assertEquals(10, trips.size());
        for (String trip : trips) {
            assertTrue(trip, trip.matches("\\d\\d:\\d\\d \\d\\d:\\d\\d 00:25 1 32.00 SEK Stadsbuss 1, Stadsbuss 2"));
        }
    }

    @Test
    public void sharedJourneyOpensWithItsLegsItsPathAndItsPriceList() {
        Activity screen = start();
        screen.startActivity(new Intent(screen, DeeplinkActivity.class)
                .setData(Uri.parse(DEEPLINK + "journey/1?region=1&from=107&to=108&date=2026-01-15&time=12:00&b=1&a=9")));
        Host.follow(screen);

        // The deep link starts the region's screen and the journey above it in one go
        screen = (Activity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).stream()
                .filter(JourneyDetailsActivity.class::isInstance).findFirst().get();
        List<String> texts = Host.texts(screen.findViewById(R.id.container));
        assertEquals(clock("12:15") + " - " + clock("12:40"), texts.get(0));
        texts.removeIf(text -> text.matches(".*\\d\\d:\\d\\d.*"));
        assertEquals(Arrays.asList("Changes: 1", "Birsta", "Stadsbuss 1 towards Sjukhuset", "Stora torget", "Stadsbuss 2 towards Hamnen",
                "Hamnen", "32.00 SEK (1 Vuxen)"), texts.subList(0, 7));

        ((ViewGroup) screen.findViewById(R.id.journeyIndexLayout)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Host.follow(screen);
        Journey second = ((JourneyResultList) screen.getIntent().getSerializableExtra("key_result_list")).journeys[2];
        assertEquals(2, second.path.childs.length);

        screen.findViewById(R.id.btnChangePrice).performClick();
        Host.follow(screen);
        assertEquals(Arrays.asList("Vuxen", "32.00 SEK", "Ungdom", "19.00 SEK"), Host.texts(screen.findViewById(R.id.container)).subList(1, 5));
    }

    @Test
    public void searchWithoutDestinationOrToItsStartGetsTheMessageSaying() {
        Activity screen = start();
        screen.findViewById(R.id.btnSearchNow).performClick();
        assertEquals(s(R.string.tr_16_551), message(screen));

        choose(screen, R.id.etSearchFrom, "bir", "Birsta");
        choose(screen, R.id.etSearchTo, "sta", "Birsta");
        screen.findViewById(R.id.btnSearchNow).performClick();
        assertEquals(s(R.string.tr_16_121), message(screen));
    }

    @Test
    public void aTransportModeSwitchedOffLeavesItsTripsOutOfTheSearch() {
        Activity screen = start();
        choose(screen, R.id.etSearchFrom, "sjuk", "Sjukhuset");
        choose(screen, R.id.etSearchTo, "birs", "Birsta");
        screen.findViewById(R.id.btnSearchNow).performClick();
        Activity trips = Host.follow(screen);
        assertEquals(10, journeys(trips).size());
        assertTrue(journeys(trips).stream().allMatch(trip -> trip.endsWith(" Närtrafik 91")));
        trips.onBackPressed();
        Host.follow(screen);

        screen.findViewById(R.id.btnMoreChoices).performClick();
        Host.follow(screen);
        screen.findViewById(R.id.btnTransportations).performClick();
        Host.follow(screen);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("jltdialog");
        ListView modes = dialog.getView().findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Stadsbuss", "Närtrafik"), Host.rows(modes));
        modes.getAdapter().getView(1, null, modes).performClick();
        dialog.getView().findViewById(R.id.btnPositive).performClick();
        Host.follow(screen);
        screen.findViewById(R.id.btnSearchNow).performClick();
        trips = Host.follow(screen);
        assertTrue(trips instanceof JourneyPriceListActivity);
        assertEquals(Arrays.asList(), journeys(trips));
    }

    private static Activity start() {
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 1);
        Activity screen = Host.launch(SplashActivity.class);
        assertTrue(screen instanceof PlanTripActivity);
        return screen;
    }

    // Types part of a stop's name into the field's stop search and taps the stop it lists
    public static void choose(Activity screen, int field, String text, String stop) {
        screen.findViewById(field).performClick();
        Host.follow(screen);
        View search = screen.findViewById(R.id.container);
        ((EditText) search.findViewById(R.id.etSearch)).setText(text);
        Host.follow(screen);
        RecyclerView list = search.findViewById(R.id.recyclerView);
        int index = Host.rows(list).indexOf(stop);
        assertTrue(Host.rows(list).toString(), index >= 0);
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(index));
        list.getAdapter().bindViewHolder(holder, index);
        holder.itemView.performClick();
        Host.follow(screen);
    }

    private static List<String> journeys(Activity screen) {
        ListView list = ((HeaderListView) screen.findViewById(R.id.headerListViews)).getListView();
        List<String> rows = Host.rows(list);
        rows.removeIf(row -> !row.matches("\\d.*"));
        return rows;
    }

    private static String message(Activity screen) {
        Host.follow(screen);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("simple_message_dialog");
        String text = ((TextView) dialog.getView().findViewById(R.id.textView)).getText().toString();
        dialog.dismissAllowingStateLoss();
        Host.follow(screen);
        return text;
    }

    // A clock time in the region on the day of the deep link, as the device shows it
    private static String clock(String time) {
        return LocalDateTime.parse("2026-01-15T" + time).atZone(ZoneId.of("Europe/Stockholm"))
                .withZoneSameInstant(ZoneId.systemDefault()).toLocalTime().toString();
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
