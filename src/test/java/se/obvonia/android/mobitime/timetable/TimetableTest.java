package se.obvonia.android.mobitime.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.timetable.Activities.TTMatixActivity;
import se.obvonia.android.mobitime.timetable.Fragments.TimetableFragment;
import se.obvonia.android.mobitime.timetable.Models.TimeTablePreferences;
import se.obvonia.android.mobitime.timetable.Models.Timetable;
import se.obvonia.android.mobitime.timetable.stoptimetable.Activities.StopTTActivity;
import se.obvonia.customui.ContinentalTTView;
import se.obvonia.customui.TTView;
import se.obvonia.standin.Host;
import se.obvonia.standin.StandInApplication;
import se.obvonia.util.XUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class TimetableTest {

    private static final String LINE_1 = "1 Birsta - Sjukhuset 2026-01-01 - 2037-12-31";
    private static final String LINE_2 = "2 Esplanaden - Hamnen 2026-01-01 - 2037-12-31";
    private static final String LINE_5 = "5 Frösö kyrka - Lugnvik 2026-01-01 - 2037-12-31";

    @After
    public void resetClock() {
        XUtils.localTimeOffset = 0;
        XUtils.localTimeOffsetAge = 0;
    }

    @Test
    public void openALinesTimetablePickADayAndSeeItsDepartures() {
        Activity screen = browse();
        assertEquals(Arrays.asList("Mittkusten", LINE_1, LINE_2), Host.rows(screen.findViewById(android.R.id.list)));

        screen = click(screen, LINE_1);
        assertEquals(Arrays.asList("towards Sjukhuset", "monday-friday", "saturday-sunday", "towards Birsta", "monday-friday", "saturday-sunday",
                "More", "Weekend deviations", "Information", "Traffic information"), Host.rows(screen.findViewById(android.R.id.list)));
        screen = click(screen, "monday-friday");

        assertTrue(screen instanceof TTMatixActivity);
        assertEquals("Sjukhuset > monday-friday", Host.texts(screen.findViewById(R.id.container)).get(0));
        String drawn = drawn(screen.findViewById(R.id.ttView1));
        assertTrue(drawn, drawn.contains(" 05:30 05:35 05:39 05:43 05:46 05:52 05:45 05:50 "));
    }

    @Test
    public void aStopsTimetableListsItsLinesAndShowsTheDayByHour() {
        FragmentActivity screen = (FragmentActivity) timetableTab();
        LayerPoint stop = new LayerPoint();
        stop.layerpointId = "102";
        stop.name = "Stora torget";
        stop.region = 1;
        ((TimetableFragment) screen.getSupportFragmentManager().findFragmentByTag("TimetableFragment")).onLayerPointSelected(stop);
        Activity browse = Host.follow(screen);
        assertEquals(Arrays.asList("Mittkusten", LINE_1, LINE_2), Host.rows(browse.findViewById(android.R.id.list)));

        Activity stopTimetable = click(click(browse, LINE_2), "saturday-sunday");

        assertTrue(stopTimetable instanceof StopTTActivity);
        String drawn = drawn(stopTimetable.findViewById(R.id.stopTTView1));
        assertTrue(drawn, drawn.startsWith(" 03  08 03  09 03  10 "));

        shadowOf(stopTimetable).clickMenuItem(R.id.menu_timetable);
        assertEquals(Arrays.asList("Mittkusten", LINE_1, LINE_2), Host.rows(Host.follow(stopTimetable).findViewById(android.R.id.list)));
    }

    @Test
    public void theDeparturesANoteCoversAreMarkedAndTheNotesMenuExplainsIt() {
        Activity screen = click(click(browse(), LINE_1), "monday-friday");
        String drawn = drawn(screen.findViewById(R.id.ttView1));
        assertTrue(drawn, drawn.startsWith(" Note a a a a a a Birsta"));

        shadowOf(screen).clickMenuItem(R.id.menu_notes);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment notes = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("note_dialog");
        assertEquals(Arrays.asList("a -  Low-floor bus"), Host.rows(notes.getView().findViewById(android.R.id.list)));
    }

    @Test
    public void aLinesTrafficInformationShowsTheDeviationsOnIt() {
        Activity screen = click(click(browse(), LINE_2), "Traffic information");
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("simple_message_dialog");
        assertEquals("Line 2: Esplanaden closed\nLine 2 starts at Stora torget while Esplanaden is rebuilt.\n",
                ((TextView) dialog.getView().findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void aChosenDayOpensItsDayTypesTimetableAndADateOutsideTheDatedDaysHasNone() {
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 2);
        Activity screen = Host.drawer(Host.launch(SplashActivity.class), RuntimeEnvironment.getApplication().getString(R.string.tr_16_569));
        screen.findViewById(R.id.btnCalendar).performClick();
        screen = click(browse(Host.follow(screen)), LINE_5);
        LocalDate today = LocalDate.now();
        List<String> rows = Host.rows(screen.findViewById(android.R.id.list));
        assertTrue(rows.toString(), rows.get(1).startsWith(today.toString()) && rows.get(2).startsWith(today.plusDays(1).toString()));
        assertEquals(Arrays.asList("towards Lugnvik", "Choose day", "towards Frösö kyrka"), Arrays.asList(rows.get(0), rows.get(3), rows.get(4)));

        LocalDate wednesday = today.with(TemporalAdjusters.next(DayOfWeek.WEDNESDAY));
        Activity timetable = chooseDay(screen, wednesday.getYear(), wednesday.getMonthValue(), wednesday.getDayOfMonth());
        assertEquals("Lugnvik > " + wednesday, Host.texts(timetable.findViewById(R.id.container)).get(0));
        assertTrue(drawn(timetable.findViewById(R.id.ttView1)).contains(" 07:10 "));

        timetable = chooseDay(screen, 2026, 12, 25);
        assertEquals("Lugnvik > 2026-12-25 Christmas Day", Host.texts(timetable.findViewById(R.id.container)).get(0));
        String drawn = drawn(timetable.findViewById(R.id.ttView1));
        assertTrue(drawn, drawn.contains(" 08:10 08:22 08:26 08:34 ") && !drawn.contains(" 07:10 "));

        LocalDate later = today.plusYears(1);
        chooseDay(screen, later.getYear(), later.getMonthValue(), later.getDayOfMonth());
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("simple_message_dialog");
        assertEquals("No timetable found for " + later + ".", ((TextView) dialog.getView().findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void aTimetableFoundByAStopKeepsItsStopWhenReopenedFromTheRecentList() {
        click(byStop(timetableTab(), "102", "Stora torget"), LINE_2);
        recent(timetableTab(), "2 Esplanaden - Hamnen Mittkusten");
        Activity reopened = recent(timetableTab(), "2 Esplanaden - Hamnen Mittkusten");

        Activity dayTimetable = click(reopened, "saturday-sunday");

        assertTrue(dayTimetable.getClass().getSimpleName(), dayTimetable instanceof StopTTActivity);
        assertTrue(drawn(dayTimetable.findViewById(R.id.stopTTView1)).startsWith(" 03  08 03  09 03  10 "));
    }

    @Test
    public void dayTypesAreNamedFromTheirDays() {
        assertEquals("monday-friday", Timetable.getDayName(31));
        assertEquals("saturday-sunday", Timetable.getDayName(96));
        assertEquals("sunday", Timetable.getDayName(64));
        assertEquals("monday, wednesday, friday", Timetable.getDayName(1 | 4 | 16));
    }

    @Test
    public void theContinentalAndMatrixViewsShowTheSameTripOfATimetable() throws Exception {
        Timetable timetable = new Timetable(ResourceIdentifier.getIdentifier(1, 6, "2").getResource());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        setClock("04:00");
        ContinentalTTView continental = new ContinentalTTView(activity);
        continental.setData(timetable, 1, 0, 0, 0);
        TTView matrix = new TTView(activity);
        matrix.setData(timetable, 1, 0, new TimeTablePreferences(), 0, -1);

        assertTrue(drawn(continental), drawn(continental).contains("Hamnen 06:00 Centralstationen 06:03 Stora torget 06:07 Esplanaden 06:10"));
        assertTrue(drawn(matrix), drawn(matrix).contains(" 06:00 06:03 06:07 06:10 06:30 "));
    }

    private static Activity timetableTab() {
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 1);
        Activity screen = Host.launch(SplashActivity.class);
        screen.findViewById(R.id.btnCalendar).performClick();
        return Host.follow(screen);
    }

    private static Activity browse() {
        return browse(timetableTab());
    }

    private static Activity byStop(Activity screen, String id, String name) {
        LayerPoint stop = new LayerPoint();
        stop.layerpointId = id;
        stop.name = name;
        stop.region = 1;
        ((TimetableFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("TimetableFragment")).onLayerPointSelected(stop);
        return Host.follow(screen);
    }

    private static Activity recent(Activity screen, String row) {
        RecyclerView recycler = screen.findViewById(R.id.container).findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(String.join(" ", Host.texts(recycler.getChildAt(i))));
        }
        assertTrue(rows.toString(), rows.contains(row));
        recycler.getChildAt(rows.indexOf(row)).performClick();
        return Host.follow(screen);
    }

    private static Activity browse(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.container).findViewById(R.id.recyclerView);
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button1).performClick();
        return Host.follow(screen);
    }

    private static Activity click(Activity screen, String row) {
        ListView list = screen.findViewById(android.R.id.list);
        int position = Host.rows(list).indexOf(row);
        list.performItemClick(null, position + list.getHeaderViewsCount(), position);
        return Host.follow(screen);
    }

    // Taps the first direction's "Choose day", picks the date in the dialog and confirms it
    private static Activity chooseDay(Activity screen, int year, int month, int day) {
        click(screen, "Choose day");
        DialogFragment picker = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("date_picker_dialog");
        ((DatePicker) picker.getView().findViewById(R.id.datePicker)).updateDate(year, month - 1, day);
        picker.getView().findViewById(R.id.btnPositive).performClick();
        return Host.follow(screen);
    }

    // The app's clock (the server's time it follows) at a time of today in the region, before the first departures
    private static void setClock(String time) {
        long millis = LocalDate.now().atTime(java.time.LocalTime.parse(time)).atZone(ZoneId.of("Europe/Stockholm")).toInstant().toEpochMilli();
        XUtils.setServerTime(millis, System.currentTimeMillis());
    }

    // The texts that a timetable view draws, from where it starts at the app's clock, with room for all of them
    private static String drawn(View view) {
        setClock("04:00");
        view.layout(0, 0, 20000, 20000);
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowCanvas shadow = Shadow.extract(canvas);
        shadow.resetCanvasHistory();
        view.draw(canvas);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.append(' ').append(shadow.getDrawnTextEvent(i).text);
        }
        return texts.toString();
    }
}
