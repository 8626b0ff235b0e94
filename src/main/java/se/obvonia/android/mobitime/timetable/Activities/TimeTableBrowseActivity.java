/*
 * Browses a region's timetables as a tree fetched level by level from the server. load builds the
 * query from the dirname path, or from a LayerPoint extra if one is given, and readTableLine turns
 * each returned line into a TimetableReference. createListAdapter builds a breadcrumb header and
 * one row per reference. Tapping a row that has a dirname pushes onto the three stacks and
 * reloads. A row without a dirname opens the timetable through showTimeTable. Back pops the stacks
 * and restores the earlier list position. The stacks are saved to the bundle as arrays and rebuilt
 * in onCreate.
 */
package se.obvonia.android.mobitime.timetable.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseActivities.LoadTableActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.timetable.Adapters.TimeTableAdapter;
import se.obvonia.android.mobitime.timetable.Models.TimetableReference;
import se.obvonia.android.util.Table;
import se.obvonia.customui.listdata.DividerData;
import se.obvonia.customui.listdata.ListData;
import se.obvonia.customui.listdata.TextData;
import se.obvonia.customui.listdata.UnspecifiedData;
import se.obvonia.customui.listrows.RowType;
import se.obvonia.customui.listrows.TimeTableRow2;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.StringUtils;

public class TimeTableBrowseActivity extends LoadTableActivityX implements AdapterView.OnItemClickListener
{
	public static final String EXTRA_LAYER_POINT = "EXTRA_LAYER_POINT";
	
	public static final String EXTRA_BROWSE_MESSAGE = "EXTRA_BROWSE_MESSAGE";
	private static final String SAVED_SELECTION_POS = "SAVED_SELECTION_POS";
	private static final String SAVED_SELECTION_PATH = "SAVED_SELECTION_PATH";
	private static final String SAVED_PATH_NOT_TECH = "SAVED_PATH_NOT_TECH";
	private static final String SAVED_PATH = "SAVED_PATH";
	/**
	 * Dirnames of the opened levels, sent as p parameters in the browse query.
	 */
	private Stack path = new Stack();
	/**
	 * Display names of the opened levels, used for the header breadcrumb.
	 */
	private Stack<String> pathNotTech = new Stack<String>();
	/**
	 * List position tapped at each level, popped into selectedPosition when going back up.
	 */
	private Stack selectedPath = new Stack();
	/**
	 * When set, load returns it without fetching unless browseMsg is true.
	 */
	private Table table;
	protected static final int TYPE = 3;
	/**
	 * Set to true after a failed fetch so the next load always fetches again, and reset after a
	 * successful fetch.
	 */
	private boolean browseMsg;
	/**
	 * Position applied with setSelection once a new adapter has been set.
	 */
	private int selectedPosition;

	@BindView (android.R.id.list) protected ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_layout);
		ButterKnife.bind(this);

		setToolbarTitle(getString(R.string.tr_16_615));

		if (savedInstanceState != null)
		{
			clear();
			browseMsg = savedInstanceState.getBoolean(EXTRA_BROWSE_MESSAGE);
			selectedPosition = savedInstanceState.getInt(SAVED_SELECTION_POS, 0);
			String[] str = savedInstanceState.getStringArray(SAVED_PATH);
			String[] strNotTech = savedInstanceState.getStringArray(SAVED_PATH_NOT_TECH);
			int[] selPath = savedInstanceState.getIntArray(SAVED_SELECTION_PATH);
			try
			{
				// The three arrays are pushed in step; if they differ in length, the exception
				// stops the loop after the shortest one, keeping what was already pushed.
				for (int i = 0; i < str.length; i++)
				{
					path.push(str[i]);
					pathNotTech.push(strNotTech[i]);
					selectedPath.push(selPath[i]);
				}
			}
			catch (ArrayIndexOutOfBoundsException e)
			{

			}
		}

		list.setOnItemClickListener(this);

		onNewLoad();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		String[] str = new String[path.size()];
		String[] strNotTech = new String[pathNotTech.size()];
		int[] selPath = new int[selectedPath.size()];
		// Stack iteration goes from bottom to top, so onCreate pushes the entries back in their
		// original order.
		for(int i = 0; i < selectedPath.size(); ++i)
		{
			selPath[i] = (Integer) selectedPath.elementAt(i);
		}
		System.arraycopy(path.toArray(), 0, str, 0, str.length);
		System.arraycopy(pathNotTech.toArray(), 0, strNotTech, 0, strNotTech.length);
		outState.putIntArray(SAVED_SELECTION_PATH, selPath);
		outState.putStringArray(SAVED_PATH, str);
		// The first visible row is saved, not the tapped one, so a restore scrolls back to the
		// same view.
		outState.putInt(SAVED_SELECTION_POS, list.getFirstVisiblePosition());
		outState.putStringArray(SAVED_PATH_NOT_TECH, strNotTech);
		outState.putBoolean(EXTRA_BROWSE_MESSAGE, browseMsg);
		super.onSaveInstanceState(outState);
	}

	protected ListAdapter createListAdapter(Object[] list)
	{
		ArrayList<ListData> data = new ArrayList<ListData>();

		Region region = getRegion();

		int regionColor = getRegionColor(37, XFragment.IXFragmentCallbacks.EColoring.NORMAL);
		if (pathNotTech.size() == 0)
		{
			data.add(new DividerData(RowType.ROW_DIVIDER_HEADER2, new String[] { region.name }, ContextCompat.getColor(this, R.color.row_color_2), regionColor, true));
		}
		else
		{
			StringBuilder sb = new StringBuilder();
			sb.append(region.name);

			// The last name is left out of the breadcrumb and shown as its own header; for
			// example, region "R" with names [A, B] gives "R > A" and then "B".
			for (int i = 0; i < pathNotTech.size() - 1; i++)
			{
				sb.append(" > ");
				sb.append(pathNotTech.get(i));
			}
			data.add(new DividerData(RowType.ROW_DIVIDER_HEADER2, new String[] { sb.toString() }, -1, regionColor, false));
			data.add(new DividerData(RowType.ROW_DIVIDER_HEADER2, new String[] { pathNotTech.get(pathNotTech.size() - 1) }, ContextCompat.getColor(this, R.color.row_color_2), regionColor, true));
		}

		if (list != null && list.length > 0)
		{

			for (Object obj : list)
			{
				// Lines that are not TimetableReference objects get no row.
				if (obj instanceof TimetableReference)
				{
					TimetableReference tt = (TimetableReference) obj;
					data.add(new UnspecifiedData(RowType.ROW_TIMETABLE_BROWSE, tt));
				}
			}
		}
		else
		{
			// An empty or null line list shows a single text row instead.
			data.add(new TextData(RowType.ROW_TEXT_AND_DESC, new String[] { getString(R.string.tr_16_444) }));
		}

		final int regionId = getRegionID();

		return new TimeTableAdapter(this, data, regionId);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		ListAdapter adapter = (ListAdapter) parent.getAdapter();
		if (adapter instanceof TimeTableAdapter)
		{
			TimeTableAdapter tta = (TimeTableAdapter) adapter;
			Object rowItem = tta.getItem(position);
			if (rowItem instanceof TimeTableRow2)
			{
				Object obj = ((TimeTableRow2) rowItem).getData().data;
				if (obj instanceof TimetableReference)
				{
					TimetableReference tt = (TimetableReference) obj;
					// A dirname marks a folder that opens another level; a reference without one
					// is a timetable to open.
					if (tt.dirname != null)
					{
						traverseDownInMapHeriaky(tt, position);
					}
					else
					{
						try
						{
							showTimeTable(this, tt, getRegion());
						}
						catch (IllegalArgumentException ex)
						{
							ActivityX.showDialog(this, getString(R.string.tr_16_3), ex.getMessage());
						}
					}
				}
			}
		}
	}

	public static void showTimeTable(ActivityX activity, TimetableReference tt, Region region)
	{
		ResourceIdentifier rid = tt.getResourceIdentifier();
		// Only resources of type 6 can be opened; any other type throws, and onItemClick shows
		// that as a dialog.
		if (rid.type == 6)
		{
			Intent intent = new Intent(activity, TimeTableContinentalDaySelectionActivity.class);
			intent.putExtra("key_resource_id", rid);
			intent.putExtra("key_region_id", region.regionId);
			intent.putExtra("key_region", region);
			intent.putExtra("key_title", tt.name);
			// The reference is stored before the next screen starts.
			addOrUpdateTimeTableReference(activity, tt);
			System.gc();
			activity.startActivityOverride(intent);
		}
		else
		{
			throw new IllegalArgumentException(activity.getString(R.string.tr_16_431));
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back climbs one level while a path exists, and leaves the activity only from the top
		// level.
		if (path.size() > 0)
		{
			traverseUpInMapHeriaky();
		}
		else
		{
			setResult(RESULT_CANCELED);
			super.onBackPressed();
			overridePendingTransition(R.anim.activity_stay, R.anim.fragment_exit_right);
		}
	}

	private void traverseUpInMapHeriaky()
	{
		try
		{
			path.pop();
			pathNotTech.pop();
			selectedPosition = (Integer) selectedPath.pop();
			onNewLoad();
		}
		catch (EmptyStackException ex)
		{
			// Reached when the stacks are already empty.
			finish();
		}

	}

	private void traverseDownInMapHeriaky(TimetableReference aTimetableReference, int aPosition)
	{
		path.push(aTimetableReference.dirname);
		pathNotTech.push(aTimetableReference.name);
		selectedPath.push(aPosition);
		// A new level starts at the top; the tapped position is kept on selectedPath for the way
		// back.
		selectedPosition = 0;
		onNewLoad();
	}

	private void onNewLoad()
	{
		startLoadingAnimation();
		// reload runs on a worker thread; the list is updated later through setListAdapter on the
		// UI thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				reload();
			}
		}).start();
	}

	public void setListAdapter(ListAdapter adapter)
	{
		list.setAdapter(adapter);
		final int selected = selectedPosition;
		// Posted so that setSelection runs after the list has taken the new adapter; selected is
		// captured now because selectedPosition can change before the post runs.
		list.post(new Runnable()
		{
			@Override
			public void run()
			{
				list.setSelection(selected);
				stopLoadingAnimation();
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		clear();
		super.onDestroy();
	}

	public void clear()
	{
		path.removeAllElements();
		selectedPath.removeAllElements();
		table = null;
		selectedPosition = 0;
	}

	@Override
	protected Table load() throws Exception
	{
		if (table != null && !browseMsg)
			return table;

		final int regionId = getRegionID();

		String msg = null;
		
		final LayerPoint lp = (LayerPoint) getIntent().getSerializableExtra(EXTRA_LAYER_POINT);
		
		StringBuffer sb = new StringBuffer();
		if(lp != null)
		{
			sb.append("/cgi/mtc/tts?r=");
			sb.append(lp.region);
			sb.append("&t=0|1&said=");
			sb.append(StringUtils.urlEncode(lp.layerpointId));
		}
		else
		{
			sb.append("/cgi/mtc/ttb?r=");
			sb.append(regionId);
			sb.append("&t=0|1");
	
			int i = 0;
			try
			{
				// The loop ends only through the exception thrown by elementAt past the end; for
				// example, region 5 and path [a, b] give "/cgi/mtc/ttb?r=5&t=0|1&p=a&p=b".
				while (true)
				{
					String p = (String) path.elementAt(i);
					sb.append("&p=");
					sb.append(StringUtils.urlEncode(p));
					i++;
				}
			}
	
			catch (ArrayIndexOutOfBoundsException ex)
			{
	
			}
		}

		Table aTable = null;
		try
		{
			aTable = loadTable(sb.toString(), 2, TYPE);
			browseMsg = false;
		}
		catch (Exception ex)
		{
			msg = DialogMessages.getErrorMessage(ex);
		}

		if (msg != null)
		{
			browseMsg = true;
			// After a failure, an empty Table makes the list show only the header and the
			// empty-text row.
			aTable = new Table();
			ActivityX.showDialog(this, getString(R.string.tr_16_3), msg);
		}

		// The adapter is built on this worker thread and only handed to the UI thread to be set.
		final ListAdapter adapter = createListAdapter(aTable.lines.toArray());
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				setListAdapter(adapter);
			}
		});

		return aTable;
	}

	@Override
	protected Object readTableLine(ByteArrayInput in)
	{
		final LayerPoint lp = (LayerPoint) getIntent().getSerializableExtra(EXTRA_LAYER_POINT);
		TimetableReference tt = new TimetableReference(in.readPCountedProtocolBufferInput());
		if(lp != null)
		{
			// With a LayerPoint extra, each reference gets its own copy of that point.
			tt.searchStopArea = new LayerPoint(lp);
		}
		LogUtils.d("TTB", tt.toString());
		return tt;
	}

	public static void removeTimeTableReference(Context context, final TimetableReference aReference)
	{
		if (aReference != null)
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					MobiTimeDBOpenHelper db = MobiTimeDBOpenHelper.getInstance();
					db.Delete(aReference);
				}
			}).start();
		}
	}

	public static void addOrUpdateTimeTableReference(Context context, final TimetableReference aReference)
	{
		if (aReference != null)
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					MobiTimeDBOpenHelper db = MobiTimeDBOpenHelper.getInstance();
					// An id of -1 means the reference has not been stored yet, so a row is
					// created; otherwise the existing one is updated. Either way the work runs on
					// a new thread and this method returns at once.
					if (aReference.id == -1)
					{
						db.Create(aReference);
					}
					else
					{
						db.Update(aReference);
					}
				}
			}).start();
		}
	}
}
