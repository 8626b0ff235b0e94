/*
 * Lists stop areas for the current region and hands the chosen one back to the caller or on to a
 * detail screen. On each resume, a background thread runs load(), which reads the region table and
 * calls the subclass's loadList(). filterList() then posts filterList0() to the UI thread, which
 * builds either a StopAreaListAdapter or a one-row empty-message adapter. Tapping a row goes
 * through stopAreaSelected(), whose behaviour depends on the key_next_activity intent extra. The
 * per-row map button opens StopAreaGoogleMapActivity when the region's features have the 0x400 bit
 * set, and subclasses may change the row layout through getListItemLayoutID().
 */
package se.obvonia.android.mobitime.stoparea.Activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;
import java.util.Vector;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseActivities.ActivityXBase;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.util.LocationHandler;
import se.obvonia.android.util.ui.ActivityResultListener;
import se.obvonia.customui.listAdapters.Simple_Text_Adapter;
import se.obvonia.customui.listdata.TextData;
import se.obvonia.customui.listrows.RowType;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.Logger;
import se.obvonia.util.StringUtils;

public abstract class StopAreaListActivity extends ActivityX implements ActivityResultListener, AdapterView.OnItemClickListener {
	static protected final Logger logger = new Logger("StopAreaListActivity");
	protected static final String BASEURI = "/cgi/stopareas";
	/**
	 * The only header version createByteArrayInput accepts; any other value read from the data
	 * throws.
	 */
	protected static final int VERSION = 2;
	/**
	 * Filled in load() on the worker thread and searched by findRegion when a row's map button is
	 * pressed.
	 */
	private List<Region> regions;
	/**
	 * Result of the last loadList() call; it stays null until a load finishes, and filterList0
	 * treats null like an empty list.
	 */
	private LayerPoint list[];
	private int colorA;
	private int colorB;
	@BindView(android.R.id.list)
	protected ListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_layout);

		ButterKnife.bind(this);

		setToolbarTitle(getString(R.string.tr_16_151));
		
		colorA = ContextCompat.getColor(this, R.color.row_color_1);
		colorB = ContextCompat.getColor(this, R.color.row_color_2);
		
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so returning from another screen refreshes the list; the load
		// finishes asynchronously after this method returns.
		createLoader();
		super.restoreScrollPosition(listView);
	}
	
	protected void setAdapter(ListAdapter a) {
		listView.setAdapter(a);
		restoreScrollPosition(listView);
		stopLoadingAnimation();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListAdapter a = (ListAdapter) parent.getAdapter();

		// Rows of the empty-message adapter are not stop areas, so taps on them are ignored.
		if (a instanceof StopAreaListAdapter) {
			LayerPoint p = (LayerPoint) a.getItem(position);
			if (p != null) {
				// A region of -1 is replaced with the current region id before the point is passed
				// on.
				if (p.region == -1) p.region = getRegionID();
				stopAreaSelected(p);
			}
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.saveScrollPosition(listView);
		super.onSaveInstanceState(outState);
	}
	
	protected void stopAreaSelected(LayerPoint p) {
		PlanTripActivity.addRecentStopPoint(p);
		// A missing extra gives -1, so only an explicit 0 opens the detail screen; every other
		// value returns the point to the caller.
		int nextActivity = getIntent().getIntExtra("key_next_activity", -1);
		
		if (nextActivity == 0) {
			Intent intent = new Intent(this, StopAreaActivity.class);
			intent.putExtra("key_stoparea", p);
			intent.putExtra("key_region_id", p.region);
			intent.putExtra("key_region", getRegion());
			// onActivityResult handles request code 1, so a point chosen on the next screen comes
			// back here.
			startActivityForResultOverride(intent, 1);
			setAnimationsStart();
		} else {
			Intent data = new Intent();
			data.putExtra("key_stoparea", p);
			setResult(RESULT_OK, data);
			finish();
			onCloseActivity();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				LayerPoint p = (LayerPoint) data.getSerializableExtra("key_stoparea");
				// Runs the returned point through stopAreaSelected again, so it is recorded as
				// recent and then either returned to this activity's caller or, when
				// key_next_activity is 0, opened in StopAreaActivity once more.
				stopAreaSelected(p);
			}
			break;
		}
	}

	protected void filterList() {
		// load() runs on a worker thread, and views may only be touched on the UI thread, so
		// building the adapter is posted there.
		runOnUiThread(new Runnable() {
			public void run() {
				filterList0();
			}
		});
	}

	private void createEmptyAdapter() {
		TextData[] data = { new TextData(RowType.ROW_SIMPLE_TEXT, new String[] { getString(R.string.tr_16_207) }) };
		ListAdapter a = new Simple_Text_Adapter(this, data);
		setAdapter(a);
	}

	protected void filterList0() {
		if (list == null) {
			createEmptyAdapter();
			return;
		}
		if (list.length == 0) createEmptyAdapter();
		else {
			// getListItemLayoutID() is used both here and in getView, so a subclass override
			// changes the layout of every row.
			ListAdapter a = new StopAreaListAdapter(this, getListItemLayoutID(), R.id.label, list);
			setAdapter(a);
		}
	}

	protected abstract LayerPoint[] loadList() throws Exception;

	protected void onMapButtonClick(View v, LayerPoint p) {
		Region r = getRegion();
		// Does nothing unless a region is set and its features have the 0x400 bit; getView uses
		// the same test to show the button.
		if (r == null || (r.features & 0x400) == 0) return;

		Intent intent = new Intent(this, StopAreaGoogleMapActivity.class);

		int nextActivity = getIntent().getIntExtra("key_next_activity", -1);
		// Any key_next_activity value from this screen's caller becomes 0 for the map screen; with
		// no value, the extra is left out.
		if (nextActivity != -1) {
			intent.putExtra("key_next_activity", 0);
		}
		if (p != null){
			intent.putExtra("key_stoparea", p);
			intent.putExtra("key_region_id", p.region);
			// Looks up the point's own region in the list read by load(), which may differ from
			// the current region.
			intent.putExtra("key_region", findRegion(regions, p.region));
		} else {
			// Use current region.
			intent.putExtra("key_region_id", r.regionId);
			intent.putExtra("key_region", r);
		}
		startActivityForResultOverride(intent, 1);
	}

	class ViewHolder {
		final TextView label, dist;
		final View button, background;

		public ViewHolder(TextView label, TextView dist, View button, View background) {
			this.label = label;
			this.dist = dist;
			this.button = button;
			this.background = background;
		}
	}

	protected class StopAreaListAdapter extends ArrayAdapter<LayerPoint> {

		public StopAreaListAdapter(Context context, int rowViewResourceId, int textViewResourceId, LayerPoint[] objects) {
			super(context, rowViewResourceId, textViewResourceId, objects);
		}

		@Override
		public View getView(final int position, View rowView, ViewGroup parent) {
			View row = rowView;
			ViewHolder holder = null;

			// Only a new row is inflated and has its child views found; a recycled row gets them
			// back from the tag set here.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(getListItemLayoutID(), parent, false);
				TextView label = (TextView) row.findViewById(R.id.label);
				TextView dist = (TextView) row.findViewById(R.id.distance);
				View button = row.findViewById(R.id.icon);
				View background = row.findViewById(R.id.background);
				holder = new ViewHolder(label, dist, button, background);
				row.setTag(holder);
			} else holder = (ViewHolder) row.getTag();

			final LayerPoint stopArea = this.getItem(position);
			if (holder.label != null) holder.label.setText(stopArea.name);
			if (holder.dist != null) {
				// Hidden first because a recycled row may still show the previous item's text.
				holder.dist.setVisibility(View.GONE);
				String dist = "";
				// For the entry equal to LayerPoint.GPS, the label shows the time of the last
				// known location, and stays hidden when location access is denied or there is no
				// fix.
				if (LayerPoint.GPS.equals(stopArea)) {
					Location loc = PermissionHelper.canAccessLocation(StopAreaListActivity.this)
							? 
									LocationHandler.getInstance().getLastKnownLocation(StopAreaListActivity.this)
							:	null;
					if (loc != null) dist = StringUtils.dateToText(loc.getTime(), 1422);
				} else if (stopArea.distance != 0) dist = stopArea.distance + " m";
				if (dist.length() > 0) {
					holder.dist.setVisibility(View.VISIBLE);
					holder.dist.setText(dist);
				}
			}
			
			Region r = getRegion();
			if (r != null && (r.features & 0x400) != 0) {
				holder.button.setVisibility(View.VISIBLE);
				holder.button.setFocusable(false);
				holder.button.setFocusableInTouchMode(false);
				holder.button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {						
						onMapButtonClick(v, stopArea);
					}
				});
			} else {
				// The listener is cleared as well as the button hidden, so a recycled row keeps no
				// click handler for an earlier item.
				holder.button.setOnClickListener(null);
				holder.button.setVisibility(View.GONE);				
			}
			
			// Even positions get colorA and odd ones colorB, which alternates the row backgrounds.
			if (position % 2 == 0) 
				holder.background.setBackgroundColor(colorA);
			else
				holder.background.setBackgroundColor(colorB);
			
			return row;
		}
	}

	private static LayerPoint[] loadList0(final Region r) throws Exception {
		String base = BASEURI + "?region=" + r.regionId + "&type=WGS84";
		byte[] data = XConnector.load(base, null);
		ByteArrayInput bai = new ByteArrayInput(data);
		data = bai.getArray();
		return loadList(r, data);
	}

	/**
	 * Parses tab-separated records, one per C string: the id, the name, then latitude and
	 * longitude joined by a comma. Reading stops after the record that takes the count past 10, so
	 * at most 11 points are returned.
	 */
	protected static LayerPoint[] loadList(Region r, byte[] data) throws Exception {
		ByteArrayInput bai = createByteArrayInput(data);

		Vector<LayerPoint> v = new Vector<LayerPoint>();
		LayerPoint p = null;
		while (bai.remaining() > 0) {
			String line = bai.readCString();
			p = new LayerPoint();
			String info[] = StringUtils.split(line, '\t');
			p.layerpointId = info[0];
			p.name = info[1];
			String c[] = StringUtils.split(info[2], ',');
			double lat = Double.parseDouble(c[0]);
			double lon = Double.parseDouble(c[1]);
			// Coordinates are kept as integer millionths of a degree; for example, latitude
			// 59.329323 gives 59329323.
			p.c1 = (int) Math.round(lat * 1000000);
			p.c2 = (int) Math.round(lon * 1000000);
			p.region = r.regionId;
			p.coordType = 1;
			v.addElement(p);

			if (v.size() > 10)
				break;
		}

		LayerPoint f[] = new LayerPoint[v.size()];
		v.copyInto(f);
		return f;
	}
	
	private static ByteArrayInput createByteArrayInput(byte[] data) throws Exception {
		// The data is uncompressed before the header is read, and the version must be read first
		// because the records start after the header.
		ByteArrayInput in = new ByteArrayInput(IOUtils.uncompress(data));
		int version = in.readUPacked();
		if (version != VERSION)
			throw new Exception(String.format(MobiTimeApplication.instance.getString(R.string.tr_16_6), String.valueOf(version)));
		// A second packed value follows the version and is read only to skip past it to the first
		// record.
		in.readUPacked();
		return in;
	}
	
	protected void load() throws Exception {
		startLoadingAnimation();
		regions = Region.getRegions(MobiTimeDBOpenHelper.getInstance());
		// Runs on the loader thread; the result replaces the list that filterList0 reads.
		list = loadList();
		stopLoadingAnimation();
		filterList();
	}	
	
	protected void createLoader() {
		new Thread() {
			public void run() {
				try {
					load();
				} catch (final Throwable ex) {
					logger.log(ex);
					// Show the error on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ActivityXBase.showDialog(StopAreaListActivity.this, getString(R.string.tr_16_3), DialogMessages.getErrorMessage(ex));
						}
					});
				}
			}
		}.start();
	}
	
	protected int getListItemLayoutID(){
		return R.layout.salistitem;
	}

}
