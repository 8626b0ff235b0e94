package se.obvonia.android.mobitime.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.tools.Activities.AboutActivity;
import se.obvonia.android.mobitime.tools.Activities.NetworkStatsActivity;
import se.obvonia.android.mobitime.tools.Activities.TicketLogActivity;
import se.obvonia.android.mobitime.tools.Models.TicketLog;
import se.obvonia.android.net.XConnector;
import se.obvonia.standin.Host;
import se.obvonia.standin.StandInApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class ToolsTest {

    @Test
    public void aboutShowsTheVersionTheServerInUseAndTheDeviceInGroupsOfFour() {
        Activity about = tool(0);

        assertTrue(about instanceof AboutActivity);
        String text = Host.texts(about.findViewById(R.id.AboutTextView1)).get(0);
        assertTrue(text, text.contains(AppProperties.getVersion() + "\n" + StandInApplication.server.getBaseHost()));
        String uuid = XConnector.getExtraParam("uuid");
        assertTrue(text, text.contains("UUID\n" + uuid.substring(0, 4) + " " + uuid.substring(4, 8) + " " + uuid.substring(8, 12) + " "
                + uuid.substring(12, 16) + "\n" + uuid.substring(16, 20)));
    }

    @Test
    public void aboutShowsTheRegionsTextWithItsPhoneNumberLinked() {
        TextView text = tool(0).findViewById(R.id.AboutTextView2);

        assertTrue(text.getText().toString(), text.getText().toString().startsWith("Mittkusten Trafik runs the buses"));
        assertEquals("tel:+4660192000", text.getUrls()[0].getURL());
    }

    @Test
    public void networkStatsCountTheRequestsMadeAndTheirBytes() {
        Activity stats = tool(1);

        assertTrue(stats instanceof NetworkStatsActivity);
        List<String> rows = Host.rows(stats.findViewById(android.R.id.list));
        assertEquals(s(R.string.tr_16_198), rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith(s(R.string.tr_16_220) + " ") && !rows.get(1).endsWith(" 0 B"));
        assertTrue(rows.get(2), rows.get(2).startsWith(s(R.string.tr_16_221) + " ") && !rows.get(2).endsWith(" 0 B"));
        long requests = Long.parseLong(rows.get(4).substring(s(R.string.tr_16_223).length() + 1));
        assertTrue(rows.get(4), requests > 0 && requests <= XConnector.stats[0]);
    }

    @Test
    public void ticketLogListsALoggedTicket() {
        MobiTimeDBOpenHelper.getInstance().Create(new TicketLog(1, "Zon A", "Vuxen", "1001", "A7", "30 kr", 0));

        Activity log = tool(2);

        assertTrue(log instanceof TicketLogActivity);
        String row = Host.rows(log.findViewById(android.R.id.list)).get(0);
        assertTrue(row, row.startsWith(s(R.string.tr_16_154) + " A7 " + s(R.string.tr_16_109).toLowerCase() + " 1001 30 kr Zon A Vuxen"));
    }

    private static Activity tool(int row) {
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 1);
        Activity tools = Host.drawer(Host.launch(SplashActivity.class), s(R.string.tr_16_596));
        ListView list = tools.findViewById(android.R.id.list);
        list.performItemClick(null, row, row);
        return Host.follow(tools);
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
