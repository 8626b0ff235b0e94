package se.obvonia.android.mobitime.notification.Activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.events.UnreadMessagesCountChangeEvent;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.notification.Helpers.NotificationsDatabase;
import se.obvonia.android.mobitime.notification.Helpers.NotificationsDatabase.Notifications;
import se.obvonia.android.mobitime.notification.Models.Notification;

public class NotificationActivity extends ActivityX {

	public static final String UNREAD_STORE = "shared_unread_messagecount";
	public static final String UNREAD_KEY = "key_unread_messages";

	private NotificationsDatabase database;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);
		ButterKnife.bind(this);
		setToolbarTitle(getString(R.string.tr_16_201));

		database = new NotificationsDatabase(this);
		fetchData();
	}

	private void fetchData() {
		startThreadWithRunnable(new Runnable() {
			public void run() {
				final List<Notification> notifications = readNotifications();
				runOnUiThread(new Runnable() {
					public void run() {
						createAndSetAdapter(notifications);
						stopLoadingAnimation();
					}
				});
			}
		}, true);
	}

	private List<Notification> readNotifications() {
		List<Notification> notifications = new ArrayList<Notification>();
		SQLiteDatabase db = database.getReadableDatabase();
		Cursor cursor = db.query(NotificationsDatabase.NOTIFICATIONS_TABLE_NAME, null, null, null, null, null, Notifications.DEFAULT_SORT_ORDER);
		try {
			while (cursor.moveToNext()) {
				notifications.add(new Notification(
						cursor.getString(cursor.getColumnIndexOrThrow(Notifications.TITLE)),
						cursor.getString(cursor.getColumnIndexOrThrow(Notifications.BODY)),
						cursor.getString(cursor.getColumnIndexOrThrow(Notifications.TIME)),
						cursor.getInt(cursor.getColumnIndexOrThrow(Notifications.REGION)),
						cursor.getLong(cursor.getColumnIndexOrThrow(Notifications.ATIME)) != 0,
						cursor.getString(cursor.getColumnIndexOrThrow(Notifications.ID))));
			}
		} finally {
			cursor.close();
		}
		return notifications;
	}

	private void createAndSetAdapter(final List<Notification> notifications) {
		ListView listView = (ListView) findViewById(android.R.id.list);
		final ArrayAdapter<Notification> adapter = new ArrayAdapter<Notification>(this, android.R.layout.simple_list_item_2, android.R.id.text1, notifications) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				Notification notification = getItem(position);
				TextView title = (TextView) view.findViewById(android.R.id.text1);
				title.setText(notification.title);
				title.setTypeface(null, notification.isRead ? Typeface.NORMAL : Typeface.BOLD);
				((TextView) view.findViewById(android.R.id.text2)).setText(notification.timeStamp);
				return view;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Notification notification = notifications.get(position);
				if (!notification.isRead) {
					markAsRead(notification);
					adapter.notifyDataSetChanged();
				}
				new AlertDialog.Builder(NotificationActivity.this, R.style.Dialog_Theme)
						.setTitle(notification.title)
						.setMessage(notification.message)
						.setPositiveButton(R.string.tr_0_0, null)
						.show();
			}
		});
	}

	private void markAsRead(Notification notification) {
		notification.isRead = true;
		SQLiteDatabase db = database.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(Notifications.ATIME, System.currentTimeMillis());
		db.update(NotificationsDatabase.NOTIFICATIONS_TABLE_NAME, values, Notifications.ID + "=?", new String[] { notification.id });

		long unread = DatabaseUtils.queryNumEntries(db, NotificationsDatabase.NOTIFICATIONS_TABLE_NAME,
				"ifnull(" + Notifications.ATIME + ",0)=0");
		saveToPreferences(this, UNREAD_STORE, UNREAD_KEY, (int) unread);
		EventBus.getDefault().post(new UnreadMessagesCountChangeEvent((int) unread));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		database.close();
	}
}
