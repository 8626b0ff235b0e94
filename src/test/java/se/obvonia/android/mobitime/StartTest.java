package se.obvonia.android.mobitime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.obvonia.android.mobitime.Deviations.Activities.DeviationsActivity;
import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.UrbanTickets.Activities.BuyUrbanTicketActivity;
import se.obvonia.android.mobitime.changeregion.Activities.SwitchRegionActivity;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.notification.Activities.NotificationActivity;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaGoogleMapActivity;
import se.obvonia.android.mobitime.tools.Activities.ToolsActivity;
import se.obvonia.standin.Host;
import se.obvonia.standin.StandInApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class StartTest {

    @Test
    public void freshInstallChoosesARegionAndReachesItsScreenWithTheDrawerItsFeaturesGive() {
        Activity screen = Host.launch(SplashActivity.class);
        assertTrue(screen instanceof SwitchRegionActivity);
        ListView regions = screen.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Mittkusten", "Fjällbygden"), Host.rows(regions));

        regions.performItemClick(null, 0, 0);
        screen = Host.follow(screen);

        assertTrue(screen instanceof PlanTripActivity);
        assertEquals(1, ((ActivityX) screen).getRegionID());
        assertEquals(Arrays.asList(s(R.string.tr_16_23), s(R.string.tr_16_569), s(R.string.tr_16_1058), s(R.string.tr_16_172), s(R.string.tr_16_201),
                s(R.string.tr_16_538), s(R.string.tr_16_596)), drawer(screen));
    }

    @Test
    public void savedRegionGoesStraightToItsScreen() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityX.saveToPreferences(context, "pref_file_main", "key_region", 2);

        Activity screen = Host.launch(SplashActivity.class);

        assertTrue(screen instanceof BuyUrbanTicketActivity);
        assertEquals(2, ((ActivityX) screen).getRegionID());
        assertEquals(Arrays.asList(s(R.string.tr_16_23), s(R.string.tr_16_569), s(R.string.tr_16_172), s(R.string.tr_16_201), "Travel info", s(R.string.tr_16_538),
                s(R.string.tr_16_596)), drawer(screen));
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 1);
        Activity screen = Host.launch(SplashActivity.class);

        assertTrue(Host.drawer(screen, s(R.string.tr_16_23)) instanceof TicketWizardActivity);
        assertTrue(Host.drawer(screen, s(R.string.tr_16_569)) instanceof PlanTripActivity);
        assertTrue(Host.drawer(screen, s(R.string.tr_16_1058)) instanceof StopAreaGoogleMapActivity);
        assertTrue(Host.drawer(screen, s(R.string.tr_16_172)) instanceof DeviationsActivity);
        assertTrue(Host.drawer(screen, s(R.string.tr_16_201)) instanceof NotificationActivity);
        assertTrue(Host.drawer(screen, s(R.string.tr_16_538)) instanceof SwitchRegionActivity);
        assertTrue(Host.drawer(screen, s(R.string.tr_16_596)) instanceof ToolsActivity);
    }

    private static List<String> drawer(Activity screen) {
        return Host.rows(screen.findViewById(R.id.navigation).findViewById(R.id.recyclerView));
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
