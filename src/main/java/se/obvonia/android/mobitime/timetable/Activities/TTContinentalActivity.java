/*
 * Shows one timetable direction and day as horizontally flippable ContinentalTTView pages, each
 * bound to a row index of the timetable. onCreate reads the intent extras and any saved state,
 * fetchData looks up the TimetableReference on a worker thread, loadTimetable then builds the
 * Timetable on another thread, and onTimetableLoaded creates up to two pages on the UI thread and
 * starts the first one. onFlip rebinds the page being revealed to a new row, and lifecycle calls
 * are forwarded to the visible page. Tapping a line in a page stores it as the scroll preference,
 * opens StopTTActivity and finishes this activity.
 */
package se.obvonia.android.mobitime.timetable.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.HashMap;

import se.obvonia.android.dialogfragments.NoteDialogFragment;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.TTUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.timetable.Models.Direction;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.android.mobitime.timetable.Models.Row;
import se.obvonia.android.mobitime.timetable.Models.Time;
import se.obvonia.android.mobitime.timetable.Models.Timetable;
import se.obvonia.android.mobitime.timetable.Models.TimetableReference;
import se.obvonia.android.mobitime.timetable.stoptimetable.Activities.StopTTActivity;
import se.obvonia.customui.ContinentalTTView;

public class TTContinentalActivity extends ActivityX implements View.OnClickListener, ContinentalTTView.CTTClick
{
	public static final String KEY_SCROLLPOSITION = "key_scrollposition";
	
	/**
	 * Guard so that onClick(int) starts the next activity at most once per instance.
	 */
	private boolean hasStartedNextActivity;
	
	private ResourceIdentifier rid;
	
	private Timetable timetable;
	
	private int direction;
	
	private int day;
	
	/**
	 * Integer.MIN_VALUE means no scroll position is waiting to be restored; startView consumes a
	 * real value once and then resets it.
	 */
	private int savedScrollPosition = Integer.MIN_VALUE;
	
	/**
	 * -1 means the starting row is unknown, so getNextTime derives it from the current time.
	 */
	private int firstVisibleIndex;
	
	private long time;
	
	private int selectedLine;
	
	private String title;
	
	private TimetableReference ttref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ttcontinental_layout);
		ButterKnife.bind(this);
		Bundle extras = getIntent().getExtras();
		rid = (ResourceIdentifier) extras.getSerializable("key_resource_id");
		selectedLine = extras.getInt("key_selected_line");
		time = extras.getLong("key_time", 0);
		direction = extras.getInt("key_direction");
		day = extras.getInt("key_day");
		title = extras.getString("key_title");
		firstVisibleIndex = extras.getInt("key_first_visible_index", -1);
		// Saved state replaces the intent's index, because it holds the row that was last on
		// screen; a saved -1 again falls back to the time-based choice.
		if (savedInstanceState != null)
		{
			firstVisibleIndex = savedInstanceState.getInt("key_first_visible_index", -1);
			savedScrollPosition = savedInstanceState.getInt(KEY_SCROLLPOSITION, Integer.MIN_VALUE);
		}
		setToolbarTitle(title);
		fetchData();
	}
	
	private void fetchData()
	{
		startLoadingAnimation();
		// ttref is written on the worker thread and read on the UI thread only after
		// runOnUiThread. If no reference is found, nothing is loaded and the flipper stays empty.
		startThreadWithRunnable(new Runnable()
		{
			@Override
			public void run() 
			{
				MobiTimeDBOpenHelper helper = MobiTimeDBOpenHelper.getInstance();
				ttref = TimetableReference.Find(helper, rid);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						stopLoadingAnimation();
						if (ttref != null)
						{
							loadTimetable();
						}
					}
				});
			}
		}, true);
	}

	private ViewFlipper getFlipper()
	{
		return (ViewFlipper) findViewById(R.id.viewFlipper1);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		setUseRegionTimeZone(true);
		// The flipper has no children until the timetable has loaded, so the current view can be
		// null here.
		ContinentalTTView view = (ContinentalTTView) getFlipper().getCurrentView();
		if (view != null)
			view.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		ViewFlipper flipper = getFlipper();
		if (flipper != null)
		{
			ContinentalTTView view = (ContinentalTTView) flipper.getCurrentView();
			if (view != null)
				view.cleanup();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		setUseRegionTimeZone(false);
		ContinentalTTView view = (ContinentalTTView) getFlipper().getCurrentView();
		if (view != null)
			view.onPause();
	}
	
	/**
	 * When no index is known, scans the rows for the first one whose first valid time at column
	 * pos >= scrollSize is later than now. Example: now 600 and first qualifying times 540, 580,
	 * 620 give row 2. Any failure, such as a missing direction or day, returns 0.
	 */
	private int getNextTime(int scrollSize)
	{
		if (firstVisibleIndex == -1)
		{
			int now = timetable.getComparableNowMinutes();
			short nowRow = -1;
			try
			{
				Row[] rows = timetable.directions[direction].daytypes[day].rows;
				for (int i = 0; i < rows.length; i++)
				{
					Row row = rows[i];
					try
					{
						Time time;
						short minutes;
						// This loop has no bound; it ends by break or by
						// ArrayIndexOutOfBoundsException when the row has no qualifying time, and
						// that row is skipped.
						for (int j = 0; true; j++)
						{
							time = row.times[j];
							if (time.pos >= scrollSize && time.isValidMinutes())
							{
								minutes = time.minutes;
								break;
							}
						}
						if (minutes != -1 && timetable.getComparableMinutes(minutes) > now)
						{
							nowRow = (short) i;
							break;
						}
					}
					catch (ArrayIndexOutOfBoundsException e) 
					{
						// No valid time in this row, try the next one
					}
				}
				// nowRow stays -1 when no row has a later time, and is clamped to 0.
				return Math.max(nowRow, 0);
			} catch (Exception e)
			{
				// No timetable columns
				return 0;
			}
		}
		return firstVisibleIndex;
	}
	
	private void onTimetableLoaded()
	{
		runOnUiThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				// Per-line scroll value stored as a byte; it is used as the minimum column
				// position for picking times and is passed to each page.
				byte scrollSize = ttref.timeTablePreferences.scroll[selectedLine];
				ViewFlipper flipper = getFlipper();
				int firstRow = getNextTime(scrollSize);
				if (firstRow < 0)
					firstRow = 0;
				Row[] rows = timetable.directions[direction].daytypes[day].rows;
				int nofRows = rows.length;
				int maxRows = Math.min(nofRows, 2);
				// When the start row is the last row and not the first, pages for that row and the
				// one before it are built, so a second page still exists. Example: 5 rows and
				// firstRow 4 give pages for rows 4 and 3. Otherwise pages for firstRow and
				// firstRow+1 are built.
				if (firstRow > 0 && firstRow + 1 >= nofRows)
				{
					for (int i = 0; i < maxRows; i++)
					{
						// Display current and previous rows
						ContinentalTTView ctt = new ContinentalTTView(TTContinentalActivity.this);
						ctt.setData(timetable, direction, day, firstRow - i, scrollSize);
						flipper.addView(ctt);
						ctt.setTTOnClick(TTContinentalActivity.this);
						// Every new page starts paused; only the displayed child is resumed,
						// through startView.
						ctt.onPause();
					}
				}
				else
				{
					// With no rows at all, maxRows would be 0; forcing it to 1 still builds one
					// page for row 0.
					if (firstRow == 0 && 1 >= nofRows)
						maxRows = 1; // Always show at least one view
					
					for (int i = 0; i < maxRows; i++)
					{
						// Display current and next row
						ContinentalTTView ctt = new ContinentalTTView(TTContinentalActivity.this);
						ctt.setData(timetable, direction, day, firstRow + i, scrollSize);
						flipper.addView(ctt);
						ctt.setTTOnClick(TTContinentalActivity.this);
						ctt.onPause();
					}
				}
				if (flipper.getChildCount() > 0)
				{
					flipper.setDisplayedChild(0);
					startView(0);
				}
				stopLoadingAnimation();
				// Triggers onCreateOptionsMenu again, now that timetable is set and hasNotes can
				// answer.
				invalidateOptionsMenu();

			}
		});
	}

	private void loadTimetable()
	{
		startLoadingAnimation();
		// Load timetable
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{				
				try
				{
					// createScrollSize returning true means the preferences were changed, so the
					// reference is stored again before the pages are built. Any exception is only
					// logged, and the loading animation is stopped.
					timetable = new Timetable(rid.getResource(time));
					if (TTUtils.createScrollSize(ttref.timeTablePreferences, timetable))
						TimeTableBrowseActivity.addOrUpdateTimeTableReference(TTContinentalActivity.this, ttref);
					onTimetableLoaded();
				} catch (Exception e)
				{
					e.printStackTrace();
					stopLoadingAnimation();
				}
			}
		}).start();
	}

	/**
	 * Applies a pending restored scroll position once, then resets the sentinel so that later
	 * calls keep the page's own position.
	 */
	private void startView(int index)
	{
		ViewFlipper flipper = getFlipper();
		ContinentalTTView ctt = (ContinentalTTView) flipper.getChildAt(index);
		if (ctt != null)
		{
			if (savedScrollPosition != Integer.MIN_VALUE)
			{
				ctt.setScrollPositionY(savedScrollPosition);
				savedScrollPosition = Integer.MIN_VALUE;
			}
			ctt.onResume();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_notes:
				showNotes();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Before the timetable loads, or when the direction has no notes, no menu is created.
		if (hasNotes())
		{
			MenuInflater mi = getMenuInflater();
			mi.inflate(R.menu.menu_notes, menu);
			MenuItem notes = menu.findItem(R.id.menu_notes);
			int normal = getRegionColor(23, XFragment.IXFragmentCallbacks.EColoring.NORMAL);
			ActivityX.brandMenuItem(notes, normal);
			return true;
		}
		return false;
	}
	
	private boolean hasNotes()
	{
		if (timetable != null)
		{
			Direction dir = timetable.directions[direction];
			if (dir.notes != null && dir.notes.length > 0)
				return true;
		}
		return false;
	}
	
	private void setInOutAnimationLeft()
	{
		ViewFlipper flipper = getFlipper();
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
	}
	
	private void setInOutAnimationRight()
	{
		ViewFlipper flipper = getFlipper();
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// -1 is saved when no page exists, so the recreated activity falls back to choosing the
		// row by time.
		int index = -1;
		ContinentalTTView view = (ContinentalTTView) getFlipper().getCurrentView();
		if (view != null)
		{
			index = view.getRowIndex();
			outState.putInt(KEY_SCROLLPOSITION, view.getScrollPositionY());
		}
		outState.putInt("key_first_visible_index", index);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v)
	{
		showNotes();
	}
	
	private void showNotes()
	{
		if (timetable != null)
		{
			Direction dir = timetable.directions[direction];
			// Notes are keyed by id and inserted from last to first, so for duplicate ids the
			// earliest entry wins. The HashMap gives the dialog no defined order.
			HashMap<Object, Note> noteMap = new HashMap<Object, Note>();
			if (dir.notes != null)
			{
				for (int i = dir.notes.length - 1; i >= 0; i--)
				{
					Note note = dir.notes[i];
					noteMap.put(note.id, note);
				}
			}
			
			ArrayList<Note> notes = new ArrayList<Note>();
			for (Note note : noteMap.values())
				notes.add(note);
			NoteDialogFragment fragment = new NoteDialogFragment(
					getString(R.string.tr_16_103), getString(R.string.tr_0_0), notes);
			fragment.show(getSupportFragmentManager(), "note_dialog");
		}
	}
	
	@Override
	public void onClick(int line)
	{
		// Start StopTTActivity
		if (hasStartedNextActivity)
			return; // Only perform one click!
		hasStartedNextActivity = true;
		try
		{
			// The tapped line becomes the stored scroll value for selectedLine. A failure here is
			// only logged, and navigation still goes ahead.
			ttref.timeTablePreferences.scroll[selectedLine] = (byte) line;
			TimeTableBrowseActivity.addOrUpdateTimeTableReference(this, ttref);
		} catch (Exception e)
		{
			e.printStackTrace();;
		}
		Intent intent = new Intent(this, StopTTActivity.class);
		intent.putExtra("key_direction", direction);
		intent.putExtra("key_title", title);
		intent.putExtra("key_day", day);
		intent.putExtra("key_use_continental", true);
		intent.putExtra("key_region_id", timetable.region);
		intent.putExtra("key_region", getRegion());
		intent.putExtra("key_time", time);
		intent.putExtra("key_resource_id", rid);
		// The same tapped line value is also passed as the stop area id.
		intent.putExtra("key_stop_area_id", line);
		intent.putExtra("key_selected_line", selectedLine);
		startActivityOverride(intent);
		// Finishing removes this activity from the back stack.
		finish();
		System.gc();
	}

	@Override
	public void onFlip(int flipDirection, int index)
	{
		ViewFlipper flipper = getFlipper();
		// The scroll Y is read from the outgoing page before flipping, so the revealed page can
		// keep the same vertical position.
		int sy = ((ContinentalTTView) flipper.getCurrentView()).getScrollPositionY();
		int displayedChild = flipper.getDisplayedChild();
		int nextView = 0;
		byte scrollSize = 0;
		if (flipDirection == 0)
		{
			nextView = displayedChild > 0 ? 0: 1;
			setInOutAnimationLeft();
			flipper.showPrevious();
		}
		else
		{
			nextView = displayedChild != 0 ? 0 : 1;
			setInOutAnimationRight();
			flipper.showNext();
		}
		ContinentalTTView view = (ContinentalTTView) flipper.getChildAt(nextView);
		if (view != null)
		{
			try
			{
				// The scroll value is read from the preferences, and the reference is saved again.
				// If this fails, scrollSize stays 0 and the page is still bound.
				scrollSize = ttref.timeTablePreferences.scroll[selectedLine];
				TimeTableBrowseActivity.addOrUpdateTimeTableReference(this, ttref);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			view.setData(timetable, direction, day, index, scrollSize);
			view.setScrollPositionY(sy);
			view.onResume();
		}
	}
}
