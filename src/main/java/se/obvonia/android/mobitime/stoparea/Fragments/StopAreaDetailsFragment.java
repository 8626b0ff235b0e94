/*
 * Shows the departures of one line and direction at a stop area as a list, with a vehicle map
 * above it when the region's featuresVehicleMap has bit 0x200 set. The map is a child MapFragment
 * whose callbacks drive the flow: onMapLoaded starts a repeating reload timer, and the first
 * onVehicleUpdated triggers load. load builds a request for FetchStopAreaDetailsTimesTask, and
 * onSuccess turns the result into list rows. setListAdapter then picks a departure to select on
 * the map and marks the rows that have a tracked vehicle. selectedDeparture, a departure time
 * string, links the selected list row to the selected map vehicle in both directions.
 */
package se.obvonia.android.mobitime.stoparea.Fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.TimerTask;

import org.oscim.core.GeoPoint;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Models.JourneyLinkData;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.android.mobitime.stoparea.Adapters.StopAreaDetailAdapter;
import se.obvonia.android.mobitime.stoparea.Models.StopAreaJourneyLink;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.Tasks.FetchStopAreaDetailsTimesTask;
import se.obvonia.android.mobitime.stoparea.Tasks.GenerateStopAreaSignTask;
import se.obvonia.android.mobitime.stoparea.callbacks.OnViewClick;
import se.obvonia.android.util.Table;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.ToutchableFrameLayout;
import se.obvonia.customui.listdata.DividerData;
import se.obvonia.customui.listdata.ListData;
import se.obvonia.customui.listdata.StopAreaRowData;
import se.obvonia.customui.listrows.RowType;
import se.obvonia.customui.listrows.StopAreaDetailTextRow;
import se.obvonia.util.OneTimer;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class StopAreaDetailsFragment extends XFragment implements AdapterView.OnItemClickListener, OnViewClick, FetchStopAreaDetailsTimesTask.IOnDownloaded, GenerateStopAreaSignTask.IBitmapCreated, MapFragment.IOnAction {
	public static final String KEY_LINE_NR = "key_linedesc";
	public static final String KEY_LINE_NAME = "key_line_name";
	public static final String KEY_HEADERCOLOR = "key_headertextcolor";
	private static final String BASEURI = "/cgi/mtc/sad";
	/**
	 * Period in milliseconds of the repeating reload started by startListTimer.
	 */
	private static final int LOAD_DELAY = 20000;
	public static final String KEY_STOP_AREA = "key_stoparea";
	public static final String KEY_SELECTED_DEPARTURE = "key_selected_departure";
	private int regionID;
	/**
	 * Departure time of the chosen vehicle, compared against StopAreaJourneyLink.deptime and
	 * Vehicle.deptime to match list rows to map vehicles.
	 */
	private String selectedDeparture;
	/**
	 * Once true, setFirstSelection does nothing; it starts true when the arguments already name a
	 * departure.
	 */
	private boolean hasSetSelectedVehicleInList;

	private MapFragment mapFragment;
	private TextView stopAreaTextView;
	private TextView vehicleStatusTextView;
	private TextView vehicleDeptimeTimeTextView;
	private LayerPoint stopArea;
	private GenerateStopAreaSignTask signTask;

	/**
	 * Set after the first successful download, so later failed reloads close the spinner without
	 * showing an error dialog.
	 */
	private boolean silentFail;
	private FetchStopAreaDetailsTimesTask fetchStopareaTimesTask;
	/**
	 * Static, so it is shared by all instances; onSuccess overwrites it before the divider row is
	 * built from it.
	 */
	public static boolean hasPoints;
	private View mView;
	private String towards;
	private boolean userHasMadeActiveChoise;
	private Point scrollPos;
	/**
	 * Makes only the first vehicle update from the map start a download; later loads come from the
	 * timer or onRefresh.
	 */
	boolean firstLoad = true;
	private TimerTask timer;
	private IOnAction callback;
	private TextView latnesTextView;
	private ImageView latenesImageView;

	public static final String TAG = "StopAreaDetailsFragment.tag";
	private ToutchableFrameLayout toutchView;
	@BindView(R.id.mapRelativeLayout)
	protected View mapLayout;
	@BindView(R.id.cardView)
	protected View listCard;
	@BindView(android.R.id.list)
	protected ListView list;
	private TextView informationTextView;
	private static final byte DEFAULT_ZOOM = 14;
	private long lastRefresh;
	private static final int REFRESH_DELAY = 5 * 1000;
	private boolean dataIsDownloaded;
	private Region currentRegion;

	public String getTowards() {
		return towards;
	}

	/**
	 * Implemented by the host context; every call through it is skipped when the host does not
	 * implement it.
	 */
	public interface IOnAction {
		void onRowSelected(StopAreaJourneyLink link, LayerPoint stopArea);

		void onShowLargeMap(LayerPoint stopArea);

		void onShowInformation();
	}

	@Override
	protected void onHandleFragmentAttatch(Context context) {
		super.onHandleFragmentAttatch(context);

		try {
			// If the cast fails, callback stays null, and row and map clicks are then ignored.
			callback = (IOnAction) context;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.print_trace();
		// The view is kept in mView because setupMapIfNeeded needs it later, when the map reports
		// it has loaded.
		View view = mView = inflater.inflate(R.layout.list_map_fragment_layout,
				container, false);
		ButterKnife.bind(this, view);
		hasPoints = true;
		setHasOptionsMenu(true);
		final Bundle data = getArguments();
		stopArea = (LayerPoint) data
				.getSerializable(StopAreaDetailsFragment.KEY_STOP_AREA);
		regionID = data.getInt("key_region_id");
		currentRegion = getRegion();
		towards = data.getString(StopAreaDetailsFragment.KEY_LINE_NAME);

		list.setOnItemClickListener(this);
		listCard.setVisibility(View.INVISIBLE);
		selectedDeparture = data.getString(KEY_SELECTED_DEPARTURE);
		// A departure passed in the arguments takes priority over the automatic first selection.
		hasSetSelectedVehicleInList = selectedDeparture != null;
		if (hasMap()) {
			mapFragment = MapFragment.initWithType(MapFragment.MAP_TYPE.VTM, null, currentRegion, this);
			// The map fragment shares this fragment's argument bundle, with the vehicle query
			// string added under key_vehicle_params.
			getArguments().putString("key_vehicle_params", getVehicleParams());
			mapFragment.setArguments(getArguments());
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.mapFragmentContainer, mapFragment);
			TransactionCommitHelper.commit(getChildFragmentManager(), transaction);
		} else {
			handleNoMap(view);
		}
		startLoadingAnimation();
		return view;
	}

	private boolean hasMap() {
		// Example: featuresVehicleMap 0x201 gives 0x200 after masking, so the map is shown; 0x001
		// gives 0, so it is hidden.
		return (currentRegion.featuresVehicleMap & 0x200) != 0;
	}

	private void handleNoMap(View mView) {
		mapLayout.setVisibility(View.GONE);
		((LinearLayout) mView.findViewById(R.id.linearLayoutWeightHolder))
				.setWeightSum(60);
	}

	@Override
	public void onSelectedVehicleRemoved(Vehicle vehicle) {
		// Only a vehicle whose deptime equals the chosen departure triggers a new selection by
		// departure time, which puts the selection back on a vehicle for that departure.
		if (selectedDeparture != null
				&& selectedDeparture.equals(vehicle.deptime)) {
			Log.d("Debug",
					"First selected vehicle is now removed. Wrong first selection... setting again...");
			mapFragment.selectByDepartureTime(selectedDeparture,
					towards, true);
			onVehicleInformationUpdated(vehicle);
		}
	}

	@Override
	public void onVehicleSelectionChanged(Vehicle old, Vehicle newv,
			boolean afterDataUpdate) {
		if (isAdded()) {
			// The selection is cleared only when a vehicle was selected and now none is; the list
			// highlight is then removed.
			if ((old != null && newv == null) || (old == null && newv != null)) {
				if (newv == null) {
					StopAreaDetailAdapter adapter = (StopAreaDetailAdapter) list
							.getAdapter();
					if (adapter != null) {
						adapter.setSelectedRow(null);
						moveCameraToDefault();
					}
				}
			}
			// Runs for every change, so after a clear the camera lands on the stop area again,
			// since no vehicle is selected.
			moveCameraToSelectedVehicleOrStopArea();
			setSelectedInList(newv);
			onVehicleInformationUpdated(newv);
		}
	}

	public void onMapLoaded() {
		// startTimers schedules an immediate load and then one every LOAD_DELAY, replacing any
		// timer started in onResume.
		startTimers();
		setupMapIfNeeded(mView);
	}

	@Override
	public void onVehicleUpdated(final Vehicle vehicle) {
		if (firstLoad) {
			load();
			firstLoad = false;
		}
		moveCameraToSelectedVehicleOrStopArea();
	}

	@Override
	public void onVehicleInformationUpdated(Vehicle vehicle) {
		// informationTextView is only looked up in setupMapIfNeeded on map regions, so this does
		// nothing before the map has loaded or when there is no map.
		if (informationTextView == null) {
			return;
		}
		if (vehicle != null) {
			latenesImageView.setVisibility(View.VISIBLE);
			vehicleStatusTextView.setVisibility(View.VISIBLE);
			latnesTextView.setVisibility(View.VISIBLE);
			informationTextView.setVisibility(View.VISIBLE);
			vehicleDeptimeTimeTextView.setVisibility(View.GONE);
			informationTextView.setText(getUpdatedText(vehicle));
			int lateness = vehicle.getLatenessType();
			// Integer.MIN_VALUE means no lateness is known; any other value is used as an index
			// into DrawUtils.RES_RTIMAGE.
			if (lateness != Integer.MIN_VALUE) {
				latenesImageView.setVisibility(View.VISIBLE);
				latenesImageView
						.setImageResource(DrawUtils.RES_RTIMAGE[lateness]);
			} else {
				latenesImageView.setVisibility(View.INVISIBLE);
			}
			latnesTextView.setText(vehicle.getLatenessLabel(mapFragment
					.getMinuteRoundingType()));
			vehicleStatusTextView.setText(mapFragment.getSpeedText(vehicle.speed));
		} else {
			informationTextView
					.setText(getString(R.string.tr_16_620));
			informationTextView.setVisibility(View.VISIBLE);
			vehicleDeptimeTimeTextView.setVisibility(View.GONE);
			latenesImageView.setVisibility(View.GONE);
			vehicleStatusTextView.setVisibility(View.GONE);
			latnesTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the map's query from the arguments. Example: region 5, stop id "A1", line "4",
	 * towards "X" gives region=5&said=A1&no=4&to=X, with each value except the region URL-encoded.
	 */
	private String getVehicleParams() {
		final Bundle bundle = getArguments();
		String linename = bundle
				.getString(StopAreaDetailsFragment.KEY_LINE_NR);
		String towards = bundle
				.getString(StopAreaDetailsFragment.KEY_LINE_NAME);

		StringBuilder params = new StringBuilder();
		params.append("region=" + this.regionID);
		params.append("&said=" + StringUtils.urlEncode(stopArea.layerpointId));
		params.append("&no=" + StringUtils.urlEncode(linename));
		params.append("&to=" + StringUtils.urlEncode(towards));
		return params.toString();
	}

	private void setupMapIfNeeded(View mView) {
		getRegion();
		if (hasMap()) {
			informationTextView = (TextView) mView.findViewById(R.id.textView1);
			vehicleStatusTextView = (TextView) mView
					.findViewById(R.id.textView2);
			latnesTextView = (TextView) mView.findViewById(R.id.textView3);
			latenesImageView = ((ImageView) mView.findViewById(R.id.imageView1));
			stopAreaTextView = (TextView) mView.findViewById(R.id.textView0);
			vehicleDeptimeTimeTextView = (TextView) mView
					.findViewById(R.id.textView00);
			toutchView = (ToutchableFrameLayout) mapLayout
					.findViewById(R.id.toutchView);
			// The first positioning is not animated, so the map opens already centred on the stop
			// area at DEFAULT_ZOOM.
			moveCamera(stopArea.getLocationGeoPoint(), false);
			initMap();
		} else {
			handleNoMap(mView);
		}
	}

	public void onLocationPermissionGranted() {
		try {
			mapFragment.onLocationPermissionGranted();
		} catch (Exception e) {
			LogUtils.print_stacktrace(e);
		}
	}

	private void moveCamera(final GeoPoint gp) {
		moveCamera(gp, true);
	}

	/**
	 * Each camera move also resets the zoom to DEFAULT_ZOOM, so any zoom level the user set is
	 * lost.
	 */
	private void moveCamera(final GeoPoint gp, boolean animated) {
		if (animated)
			mapFragment.animateTo(gp);
		else
			mapFragment.setCenter(gp);
		mapFragment.setZoom(DEFAULT_ZOOM);
	}

	/**
	 * Returns null when there is no map or no vehicle is selected.
	 */
	public String getSelectedVehicleDeparture() {
		if (mapFragment != null) {
			Vehicle vehicle = mapFragment.getSelectedVehicle();
			if (vehicle != null) {
				return vehicle.deptime;
			}
		}
		return null;
	}

	private void moveCameraToSelectedVehicleOrStopArea() {
		GeoPoint gp = null;
		Vehicle selectedVehicle = mapFragment.getSelectedVehicle();
		if (selectedVehicle != null) {
			try {
				// If getCoordinate throws, gp stays null and the camera falls back to the stop
				// area.
				gp = selectedVehicle.getCoordinate(-1);
			} catch (Exception e) {
				// No coordinate available, fall back to the stop area
			}
		}
		moveCamera(gp == null ? stopArea.getLocationGeoPoint() : gp);
	}

	private void moveCameraToDefault() {
		moveCamera(stopArea.getLocationGeoPoint());
	}

	@Override
	public void onCreated(Bitmap bmp, int request) {
		// The stop-area sign bitmap is handed to the map only while the fragment is attached;
		// otherwise it is recycled here so its memory is freed.
		if (hasMap()) {
			if (isAddedAndNotDestroyed()) {
				mapFragment.addStopArea(stopArea, bmp, request);
			} else {
				if (bmp != null && !bmp.isRecycled())
					bmp.recycle();
			}
		}
	}

	private void initMap() {
		int defaultTextColor = ContextCompat.getColor(CompatHelper.getContext(this), R.color.card_text_color);
		informationTextView.setTextColor(defaultTextColor);
		vehicleStatusTextView.setTextColor(defaultTextColor);
		latnesTextView.setTextColor(defaultTextColor);
		vehicleDeptimeTimeTextView.setTextColor(defaultTextColor);
		stopAreaTextView.setTextColor(defaultTextColor);

		signTask = new GenerateStopAreaSignTask(this);
		// Renders the stop-area sign in the background; the bitmap comes back through onCreated.
		signTask.execute(getRegion());
		toutchView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (callback != null) {
					// Clearing this flag lets setFirstSelection choose a departure again on the
					// next list update, unless the user has already picked one.
					hasSetSelectedVehicleInList = false;
					if (mapFragment != null)
						mapFragment.makeWhite();
					callback.onShowLargeMap(stopArea);
				}

			}
		});
	}

	public void onRefresh() {
		load();
	}

	/**
	 * Highlights the first detail row whose departure time equals the vehicle's; a null vehicle
	 * clears the highlight, and no match leaves it unchanged.
	 */
	private void setSelectedInList(Vehicle selectedVehicle) {
		final StopAreaDetailAdapter adapter = (StopAreaDetailAdapter) list
				.getAdapter();
		if (adapter != null) {
			if (selectedVehicle != null) {
				for (int i = 0, l = adapter.getCount(); i < l; i++) {
					Object object = adapter.getItem(i);
					if (object instanceof StopAreaDetailTextRow) {
						StopAreaDetailTextRow r = (StopAreaDetailTextRow) object;
						StopAreaRowData reference = (StopAreaRowData) r.getData();
						if (selectedVehicle.deptime.equals(reference.link.deptime)) {
							adapter.setSelectedRow(r);
							return;
						}
					}
				}
			} else {
				adapter.setSelectedRow(null);
			}
		}
	}

	/**
	 * All vehicles that are fetched should be shown in adapter.
	 */
	private void updateDepartureList() {
		if (mapFragment != null) {
			final Bundle bundle = getArguments();
			String linename = bundle.getString(KEY_LINE_NR);
			String towards = bundle.getString(KEY_LINE_NAME);
			// Asks the map which departures of this line and direction currently have vehicles.
			String[] deptimes = mapFragment.getVehicleDepartureTimes(
					linename, towards);
			setVisibleInList(deptimes);
		}
	}

	private void setVisibleInList(String[] deptimes) {
		StopAreaDetailAdapter adapter = (StopAreaDetailAdapter) list
				.getAdapter();
		if (adapter != null && deptimes != null) {
			int len = adapter.getCount();
			int dlen = deptimes.length;
			Vehicle selectedVehicle = mapFragment.getSelectedVehicle();
			for (int i = 0; i < len; i++) {
				Object object = adapter.getItem(i);
				if (object instanceof StopAreaDetailTextRow) {
					StopAreaDetailTextRow r = (StopAreaDetailTextRow) object;
					StopAreaRowData data = (StopAreaRowData) r.getData();
					// Every detail row is reset first, so a row whose vehicle is gone loses its
					// marker.
					data.visibleRB = false;
					for (int y = 0; y < dlen; y++) {
						if (data.link.deptime.equals(deptimes[y])) {
							data.visibleRB = true;
							if (selectedVehicle != null
									&& data.link.deptime
											.equals(selectedVehicle.deptime)) {
								// Selection is set without notifying, so the adapter redraws only
								// once, after the loop.
								adapter.setSelectedRowNoNotify(r);
							}
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Example ages: 10000 ms gives tr_16_475. 34000 ms becomes 34 seconds, and 34/10.0 rounds to
	 * 3, giving "30" in the tr_16_474 format. 59000 ms rounds to 6, giving 60. Anything older
	 * shows tr_16_183 followed by the formatted update time.
	 */
	public static String getUpdatedText(final Vehicle vehicle) {
		String text = null;
		long now = XUtils.getTime();
		long time = vehicle.time;
		long dif = now - time;
		if (dif <= 15000) {
			text = MobiTimeApplication.instance.getString(R.string.tr_16_475);
		} else if (dif > 15000 && dif <= 59000) {
			// dif / 1000 is integer division, so whole seconds are rounded to the nearest ten.
			double n = Math.round(dif / 1000 / 10.0);
			int i = (int) n;
			text = String.format(
					MobiTimeApplication.instance.getString(R.string.tr_16_474),
					(i * 10));
		} else {
			StringBuilder timeText = new StringBuilder();
			timeText.append(MobiTimeApplication.instance
					.getString(R.string.tr_16_183));
			timeText.append(" ");
			timeText.append(StringUtils.dateToText(time, 12));
			text = timeText.toString();
		}
		return text;
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		Object object = a.getItemAtPosition(position);
		if (object instanceof StopAreaDetailTextRow) {
			StopAreaDetailTextRow r = (StopAreaDetailTextRow) object;
			StopAreaRowData reference = (StopAreaRowData) r.getData();
			if (callback != null) {
				// Only rows whose link has deviations or notes are passed to the host; clicks on
				// other rows do nothing.
				if (reference.link.deviations != null
						|| reference.link.hasNotes()) {
					callback.onRowSelected(reference.link, stopArea);
				}
			}
		}
	}

	/**
	 * Synchronized with startListTimer so that cancelling and replacing the timer cannot
	 * interleave.
	 */
	private synchronized void pauseListTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private synchronized void startListTimer() {
		// Cancelling first means this fragment never has more than one reload timer scheduled.
		pauseListTimer();
		timer = new TimerTask() {

			@Override
			public void run() {
				load();
			}
		};
		// Delay 0 makes the first reload start right away; later reloads repeat every LOAD_DELAY
		// milliseconds.
		OneTimer.instance().schedule(timer, 0, LOAD_DELAY);
	}

	private void startTimers() {
		startListTimer();
	}

	private void pauseTimers() {
		pauseListTimer();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (PermissionHelper.canAccessLocation(CompatHelper.getContext(this))) {
			onLocationPermissionGranted();
		}

		// A fresh sign task is started on every resume, so onCreated may add the sign to the map
		// again.
		signTask = new GenerateStopAreaSignTask(this);
		signTask.execute(getRegion());
		startTimers();
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseTimers();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Running tasks are cancelled together with the view so their results are not applied to a
		// destroyed view.
		if (signTask != null) {
			signTask.cancel(true);
		}
		if (fetchStopareaTimesTask != null) {
			fetchStopareaTimesTask.cancel(true);
		}
		if (toutchView != null) {
			toutchView.setOnClickListener(null);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	private boolean setFirstSelection() {
		LogUtils.d("VehicleMapService", "SET FIRST SELECTION");
		// Runs at most once: the flag is set even when there is no adapter, and a user's choice in
		// the list blocks it.
		if (!hasSetSelectedVehicleInList && !userHasMadeActiveChoise) {
			ListAdapter adapter = (ListAdapter) list.getAdapter();
			hasSetSelectedVehicleInList = true;
			if (adapter != null) {
				int len = adapter.getCount();
				String deptime = null;
				// Takes the first detail row, skipping the divider at position 0, which is the
				// earliest departure in list order.
				for (int i = 0; i < len; i++) {
					Object object = adapter.getItem(i);
					if (object instanceof StopAreaDetailTextRow) {
						StopAreaDetailTextRow r = (StopAreaDetailTextRow) object;
						StopAreaRowData data = (StopAreaRowData) r.getData();
						deptime = data.link.deptime;
						break;
					}
				}
				if (deptime != null && mapFragment != null) {
					mapFragment.selectByDepartureTime(deptime,
							towards, true);
					Vehicle sv = mapFragment.getSelectedVehicle();
					selectedDeparture = deptime;
					Log.d("VehicleMapService",
							"SET FIRST SELECTION... SELECTED is null? "
									+ Boolean.toString(sv == null));
					// The vehicle may still be null if no vehicle matches that departure;
					// onVehicleInformationUpdated then shows the no-vehicle text.
					onVehicleInformationUpdated(sv);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tries to set the old selected vehicle selected again after a menu item
	 * reload.
	 */
	private boolean setSelection() {
		Log.d("VehicleMapService", "SET SELECTION");
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		String deptime = null;
		hasSetSelectedVehicleInList = true;
		if (adapter != null) {
			int len = adapter.getCount();
			for (int i = 0; i < len; i++) {
				Object object = adapter.getItem(i);
				if (object instanceof StopAreaDetailTextRow) {
					StopAreaDetailTextRow r = (StopAreaDetailTextRow) object;
					StopAreaRowData data = (StopAreaRowData) r.getData();
					// Re-selects the kept departure only if it is still in the new list; otherwise
					// the map selection is left as it was and false is returned.
					if (selectedDeparture != null
							&& data.link.deptime.equals(selectedDeparture)) {
						deptime = selectedDeparture;
						break;
					}
				}
			}
		}
		if (deptime != null && mapFragment != null) {
			mapFragment
					.selectByDepartureTime(deptime, towards,
							true);
			Vehicle sv = mapFragment.getSelectedVehicle();
			selectedDeparture = deptime;
			Log.d("VehicleMapService", "SET SELECTION... SELECTED is null? " + Boolean.toString(sv == null));
			onVehicleInformationUpdated(sv);
			return true;
		}
		return false;
	}

	public void setListAdapter(ListAdapter adapter) {
		stopLoadingAnimation();
		list.setAdapter(adapter);
		listCard.setVisibility(View.VISIBLE);
		Log.d("VehicleMapService", "SET ADAPTER");
		// A first automatic selection is tried before restoring an earlier one; at most one of
		// them takes effect.
		if (!setFirstSelection()) {
			setSelection();
		}
		updateDepartureList();
		// scrollPos was saved in load before the request, so the user's scroll position survives
		// the reload.
		if (scrollPos != null)
			ActivityX.restoreScrollPositionDirectly(list, scrollPos.x,
					scrollPos.y);
		list.postInvalidate();
	}

	protected ListAdapter createListAdapter(StopAreaJourneyLink[] links) {
		ArrayList<ListData> rowsData = new ArrayList<ListData>();
		// Header texts for the divider row; the second one is left empty when the last download
		// reported no points.
		String[] loc = { stopArea.name, hasPoints ? getString(R.string.tr_16_294) : "",getString(R.string.tr_16_110), getString(R.string.tr_16_145) };
		rowsData.add(new DividerData(RowType.ROW_STOPAREA_DIVIDER2, loc,
				Color.BLACK));
		try {
			int i = 0;
			// The loop ends only when links[i] throws ArrayIndexOutOfBoundsException, after one
			// detail row has been added per link. An empty array yields just the divider.
			while (true) 
			{
				StopAreaJourneyLink link = links[i]; 
				rowsData.add(new StopAreaRowData(RowType.ROW_STOPAREA_DETAILS, link, false, regionID));
				i++;
			}
		}
		catch (ArrayIndexOutOfBoundsException e) 
		{
			StopAreaDetailsFragment callBack = null;
			// The adapter gets this fragment as its click callback only on map regions, so
			// onViewClick is wired up only when there is a map.
			if ((getRegion().featuresVehicleMap & 0x200) != 0) {
				callBack = this;
			}
			return new StopAreaDetailAdapter(CompatHelper.getContext(this), rowsData, callBack, regionID);
		}
	}

	private void load() {
		startLoadingAnimation();
		Bundle bundle = getArguments();
		String linename = bundle.getString(StopAreaDetailsFragment.KEY_LINE_NR);
		String direction = bundle
				.getString(StopAreaDetailsFragment.KEY_LINE_NAME);
		// Any fetch still running is cancelled before a new one starts.
		if (fetchStopareaTimesTask != null)
			fetchStopareaTimesTask.cancel(true);
		scrollPos = ActivityX.getScrollPosition(list);
		fetchStopareaTimesTask = new FetchStopAreaDetailsTimesTask(this);
		// Example: stop id "S1", region 3, line "10", direction "Centrum" gives
		// /cgi/mtc/sad?id=S1&r=3&no=10&to=Centrum; only the line and direction are URL-encoded.
		StringBuilder base = new StringBuilder(BASEURI);
		base.append("?id=");
		base.append(stopArea.layerpointId);
		base.append("&r=");
		base.append(stopArea.region);
		base.append("&no=");
		base.append(StringUtils.urlEncode(linename));
		base.append("&to=");
		base.append(StringUtils.urlEncode(direction));

		String uri = base.toString();
		fetchStopareaTimesTask.execute(uri);
	}

	@Override
	public void onError(Exception e) {
		stopLoadingAnimation();
		if (!silentFail) {
			ActivityX.showDialog(getActivityX(),
					DialogMessages.getErrorMessage(e));
		}
	}

	@Override
	public void onSuccess(Table t, boolean hasPoints) {
		// Results that arrive after the fragment is detached or destroyed are dropped.
		if (isAddedAndNotDestroyed()) {
			silentFail = true;
			StopAreaDetailsFragment.hasPoints = hasPoints;
			StopAreaJourneyLink[] links = new StopAreaJourneyLink[t.lines.size()];
			t.lines.copyInto(links);
			setListAdapter(createListAdapter(links));
		}
	}

	public enum TOGGLE_TYPE {
		VEHICLE, STOP_AREA, MY_LOCATION;
	}

	@Override
	public void onViewClick(View view, Object object) {
		if (object instanceof StopAreaRowData) {
			StopAreaRowData data = (StopAreaRowData) object;
			// Marks a manual choice, so setFirstSelection no longer overrides it on later reloads.
			userHasMadeActiveChoise = true;
			mapFragment.toggleSelectedWithDepartureTime(data.link.deptime);
			selectedDeparture = data.link.deptime;
			StopAreaDetailAdapter adapter = (StopAreaDetailAdapter) list
					.getAdapter();
			scrollPos = ActivityX.getScrollPosition(list);
			// Setting the same adapter again redraws the rows with the new selection; the scroll
			// position is saved and restored around this so the list does not jump.
			list.setAdapter(adapter);
			if (scrollPos != null)
				ActivityX.restoreScrollPositionDirectly(list, scrollPos.x,
						scrollPos.y);
		}
	}

	@Override
	public void onSelectLink(String a, String b, JourneyLinkData link, GeoPoint center) {

	}

	@Override
	public void upDateSelectedLink(JourneyLinkData link) {
		
	}
}
