/*
 * Shows one direction and day of a timetable as a matrix in a TTView. onCreate reads the launch
 * extras and then calls fetchData. On a worker thread, fetchData looks up the stored
 * TimetableReference for the resource id. If one is found, loadTimetable parses the resource bytes
 * on another thread, and onTimetableLoaded hands the result to the view on the UI thread. The
 * scroll position is stored in the reference's preferences under selectedLine and saved through
 * TimeTableBrowseActivity.addOrUpdateTimeTableReference. Tapping a stop opens StopTTActivity and
 * closes this screen.
 */
package se.obvonia.android.mobitime.timetable.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.HashMap;

import se.obvonia.android.dialogfragments.NoteDialogFragment;
import se.obvonia.android.dialogfragments.SimpleNotificationDialogFragment;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.timetable.Models.Direction;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.android.mobitime.timetable.Models.Timetable;
import se.obvonia.android.mobitime.timetable.Models.TimetableReference;
import se.obvonia.android.mobitime.timetable.stoptimetable.Activities.StopTTActivity;
import se.obvonia.customui.TTView;

public class TTMatixActivity extends ActivityX implements View.OnClickListener, TTView.TTOnClick, SimpleNotificationDialogFragment.IOnNotificationAccept
{
	/**
	 * Request code given to the load-failure dialog; onAccept finishes the activity when it comes
	 * back with this code.
	 */
	public static final int REQUEST_UPDATED_TIMETABLE = 19;
	/**
	 * Sentinel for firstVisibleIndex when neither the intent nor saved state supplies one.
	 */
	public static final int NOT_SELECTED = -1;

	public final static String KEY_FIRST_VISIBLE_INDEX = "key_first_visible_index";

	private ResourceIdentifier rid;
	/**
	 * When greater than zero, the timetable is fetched with the "next_timetable" key at this time;
	 * otherwise getResource(time) is used.
	 */
	private long time;
	/**
	 * Stays null until the loader thread has parsed a resource; it is written on that thread and
	 * read on the UI thread.
	 */
	private Timetable timetable;
	/**
	 * Index into timetable.directions, used by the header text, the notes and the view.
	 */
	private int direction;
	private int day;
	private String title;
	private int firstVisibleIndex;
	/**
	 * Set on the first stop tap so that a second tap cannot start another StopTTActivity.
	 */
	private boolean hasStartedNextActivity;
	private TimetableReference ttref;
	/**
	 * Index into ttref.timeTablePreferences.scroll, where the scroll position is stored.
	 */
	private int selectedLine;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ttmatrixlayout);
		ButterKnife.bind(this);

		Bundle bundle = getIntent().getExtras();

		rid = (ResourceIdentifier) bundle.getSerializable("key_resource_id");
		selectedLine = bundle.getInt("key_selected_line");
		time = bundle.getLong("key_time", 0L);
		direction = bundle.getInt("key_direction");
		day = bundle.getInt("key_day");
		title = bundle.getString("key_title");
		firstVisibleIndex = bundle.getInt(KEY_FIRST_VISIBLE_INDEX, NOT_SELECTED);

		if (savedInstanceState != null)
		{
			// A saved instance state takes precedence over the intent extra, so a rotation
			// restores the row the user had scrolled to.
			firstVisibleIndex = savedInstanceState.getInt(KEY_FIRST_VISIBLE_INDEX, NOT_SELECTED);
		}

		setToolbarTitle(title);

		fetchData();
	}

	/**
	 * If no stored reference matches rid, loadTimetable is never called and the view never
	 * receives data.
	 */
	private void fetchData()
	{
		Runnable xRun = new Runnable()
		{

			@Override
			public void run()
			{
				MobiTimeDBOpenHelper dbOpenHelper = MobiTimeDBOpenHelper.getInstance();
				ttref = TimetableReference.Find(dbOpenHelper, rid);
				if (ttref != null)
				{
					loadTimetable();
				}

				stopLoadingAnimation();
			}
		};
		startThreadWithRunnable(xRun, true);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The region time zone is switched on only between onResume and onPause.
		setUseRegionTimeZone(true);
		TTView tw = (TTView) findViewById(R.id.ttView1);

		tw.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		TTView tw = (TTView) findViewById(R.id.ttView1);
		tw.cleanup();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		setUseRegionTimeZone(false);
		TTView tw = (TTView) findViewById(R.id.ttView1);
		tw.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Saves the scroll position before the back key is passed on.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			TTView tw = (TTView) findViewById(R.id.ttView1);
			saveScrollPos(tw);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_notes:
				showNotes();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns false until a timetable is loaded; onTimetableLoaded calls invalidateOptionsMenu
		// so the menu is rebuilt once notes are known.
		if (hasNotes())
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_notes, menu);
			ActivityX.brandMenuItem(menu.findItem(R.id.menu_notes), getRegionColor(23, XFragment.IXFragmentCallbacks.EColoring.NORMAL));
			return true;
		}
		else
		{
			return super.onCreateOptionsMenu(menu);
		}
	}

	private boolean hasNotes()
	{
		boolean ret = false;
		if (timetable != null)
		{
			// direction must be a valid index into directions.
			Direction dir = timetable.directions[direction];
			if (dir.notes != null && dir.notes.length > 0)
			{
				ret = true;
			}
		}
		return ret;
	}

	private void onTimetableLoaded()
	{
		// Called from the loader thread, so all view work is posted to the UI thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				TextView ttDescriptor = (TextView) findViewById(R.id.tvTimetableDescriptor);
				ttDescriptor.setText(timetable.directions[direction].head + " > " + title);
				ttDescriptor.setVisibility(View.VISIBLE);

				TTView tw = (TTView) findViewById(R.id.ttView1);
				tw.setData(timetable, direction, day, ttref.timeTablePreferences, selectedLine, firstVisibleIndex);
				tw.setTTOnClick(TTMatixActivity.this);
				stopLoadingAnimation();
				invalidateOptionsMenu();
			}
		});
	}

	private void loadTimetable()
	{
		startLoadingAnimation();
		final ResourceIdentifier resourceIdentifier = ttref.getResourceIdentifier();

		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					byte[] resource;

					// A time of 0 falls through to getResource(0).
					if (time > 0)
					{
						resource = resourceIdentifier.getResourceForKey(resourceIdentifier.getKey("next_timetable"), time);
					}
					else
					{
						resource = resourceIdentifier.getResource(time);
					}
					// Any exception from fetching or parsing ends up in the catch block, which
					// shows the failure dialog.
					timetable = new Timetable(resource);
					onTimetableLoaded();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					stopLoadingAnimation();
					runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							// Skipped when the activity is going away; commitAllowingStateLoss
							// lets the dialog be added even after the state has been saved.
							if (!isActivityDestoyedOrFinishing())
							{
								SimpleNotificationDialogFragment snd = new SimpleNotificationDialogFragment(null, getString(R.string.tr_16_769), REQUEST_UPDATED_TIMETABLE);
								getSupportFragmentManager().beginTransaction().add(snd, "updated_tt").commitAllowingStateLoss();
							}
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onAccept(int request_code)
	{
		if (request_code == REQUEST_UPDATED_TIMETABLE)
		{
			finish();
		}
		else
		{
			super.onAccept(request_code);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		TTView tw = (TTView) findViewById(R.id.ttView1);
		// Read before saveScrollPos and put into the bundle so that onCreate can pass it back to
		// setData.
		int firstVisibleIndex = tw.getFirstVisibleIndex();
		saveScrollPos(tw);
		outState.putInt(KEY_FIRST_VISIBLE_INDEX, firstVisibleIndex);
		super.onSaveInstanceState(outState);
	}

	private void saveScrollPos(TTView tw)
	{
		try
		{
			// Any exception, such as one from ttref still being null, is printed and ignored, so
			// saving the position never interrupts the caller.
			ttref.timeTablePreferences.scroll[selectedLine] = tw.getFirstVisibleStop();
			TimeTableBrowseActivity.addOrUpdateTimeTableReference(this, ttref);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	private void showNotes()
	{
		if (timetable != null)
		{
			Direction dir = timetable.directions[direction];

			// Keyed by note id so each note is listed once
			HashMap<Object, Note> notes = new HashMap<Object, Note>();

			if (dir.notes != null)
			{
				// Walking backwards means index 0 is put last, so among notes with the same id the
				// first in the array wins; for example [A(id 1), B(id 1)] keeps A. The list order
				// follows HashMap iteration, not array order.
				for (int i = dir.notes.length - 1; i >= 0; --i)
				{
					Note n = dir.notes[i];
					notes.put(n.id, n);
				}
			}

			ArrayList<Note> listNotes = new ArrayList<Note>();
			for (Note n : notes.values())
			{
				listNotes.add(n);
			}

			NoteDialogFragment ndf = new NoteDialogFragment(getString(R.string.tr_16_103), getString(R.string.tr_0_0), listNotes);
			ndf.show(getSupportFragmentManager(), "note_dialog");
		}
	}

	@Override
	public void onClick(View v)
	{
		showNotes();
	}

	@Override
	public void onClickStop(int index)
	{
		if(hasStartedNextActivity)
		{
			return;
		}
		hasStartedNextActivity = true;
		
		try
		{
			// The index is narrowed to a byte, which keeps only its low 8 bits; for example, 300
			// is stored as 44.
			ttref.timeTablePreferences.scroll[selectedLine] = (byte) index;
			TimeTableBrowseActivity.addOrUpdateTimeTableReference(this, ttref);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		Intent intent = new Intent(this, StopTTActivity.class);
		intent.putExtra("key_direction", direction);
		intent.putExtra("key_title", title);
		intent.putExtra("key_day", day);
		intent.putExtra("key_use_continental", false);
		Region r = getRegion();
		intent.putExtra("key_region_id", r.regionId);
		intent.putExtra("key_region", r);
		intent.putExtra("key_time", time);
		intent.putExtra("key_resource_id", rid);
		// The tapped stop index is passed as the stop area id.
		intent.putExtra("key_stop_area_id", index);

		intent.putExtra("key_selected_line", selectedLine);

		startActivityOverride(intent);

		// Finishing removes the matrix from the back stack, and hasStartedNextActivity is never
		// reset.
		finish();
		System.gc();
	}

	@Override
	public void onClickNote(String aNote)
	{
		showDialog(this, getString(R.string.tr_16_159), aNote);
	}
}
