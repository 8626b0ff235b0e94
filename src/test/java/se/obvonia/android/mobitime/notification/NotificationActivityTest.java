package se.obvonia.android.mobitime.notification;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.notification.Activities.NotificationActivity;
import se.obvonia.android.mobitime.notification.Helpers.NotificationsDatabase;
import se.obvonia.standin.Host;
import se.obvonia.standin.StandInApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class NotificationActivityTest {

    @Test
    public void aStoredMessageIsShownAndReadingItDropsTheUnreadCount() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityX.saveToPreferences(context, "pref_file_main", "key_region", 1);
        ContentValues message = new ContentValues();
        message.put("id", 7);
        message.put("title", "Snow");
        message.put("body", "Buses may be late today.");
        message.put("time", "07:10");
        message.put("ctime", 1L);
        message.put("region", 1);
        new NotificationsDatabase(context).getWritableDatabase().insert(NotificationsDatabase.NOTIFICATIONS_TABLE_NAME, null, message);
        ActivityX.saveToPreferences(context, NotificationActivity.UNREAD_STORE, NotificationActivity.UNREAD_KEY, 1);

        Activity screen = Host.drawer(Host.launch(SplashActivity.class), "1 " + context.getString(R.string.tr_16_201));
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Snow 07:10"), Host.rows(list));

        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        assertEquals("Buses may be late today.", Host.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).get(1));
        assertEquals(0, ActivityX.readSharedPrefsInt(context, NotificationActivity.UNREAD_STORE, NotificationActivity.UNREAD_KEY));
        TextView title = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        assertEquals(Typeface.NORMAL, title.getTypeface() == null ? Typeface.NORMAL : title.getTypeface().getStyle());
    }
}
