package se.obvonia.android.helpers;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;

public class ShareHelper {

    /**
     * Opens the calendar to add an event with the given times (ms since epoch), title, location and description.
     */
    public static void addToCalendar(Activity activity, long begins, long ends, boolean allDay, String title, String location, String description) {
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begins)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, ends)
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                .putExtra(CalendarContract.Events.DESCRIPTION, description);
        activity.startActivity(intent);
    }
}
