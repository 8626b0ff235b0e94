/*
 * Shows one stop area on a VTM map, which is hosted as a child fragment, with a header describing
 * the selected vehicle's departure, lateness and speed. onCreateView reads the stop area, the
 * selected departure and the line from the arguments and installs the map. When the map reports it
 * has loaded, initMap centres on the stop and starts a task that renders the stop sign bitmap;
 * onCreated then hands that bitmap to the map. Map callbacks update the toggle type and the
 * header. Toggle changes, throttled location updates and street view switches each rebuild the
 * options menu, which the map fragment fills.
 */
package se.obvonia.android.mobitime.stoparea.Fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import org.oscim.core.GeoPoint;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.GooglePlayHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsMapFragment;
import se.obvonia.android.mobitime.journey.Models.JourneyLinkData;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaDetailsActivity;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.Tasks.GenerateStopAreaSignTask;
import se.obvonia.android.util.LocationHandler;
import se.obvonia.android.util.ui.DrawUtils;

public class StopAreaMapFragment extends XFragment implements GenerateStopAreaSignTask.IBitmapCreated, MapFragment.IOnAction, LocationHandler.OnLocationChangedCallback {

	public static final String KEY_VEHICLE_PARAMS 	= "key_vehicle_params";


	public final static String TAG = "StopAreaMapFragment.tag";

	public final static String KEY_LAYERPOINT 		= "key_layerpoint";
	@BindView(R.id.textView1) protected
	TextView informationTextView;
	@BindView(R.id.textView2) protected
	TextView vehicleStatusTextView;
	@BindView(R.id.textView3) protected
	TextView latnesTextView;
	@BindView(R.id.textView0) protected
	TextView stopAreaTextView;
	@BindView(R.id.textView00) protected
	TextView vehicleDeptimeTimeTextView;

	@BindView(R.id.imageView1) protected
	ImageView latenesImageView;

	@BindView(R.id.vehicleName) protected
	TextView vehicleName;

	@BindView(R.id.loadingMapProgress) protected
	View loadingMapProgress;

	@BindView(R.id.btnStreetView) protected
	Button btnStreetView;
	private GenerateStopAreaSignTask signTask;

	/**
	 * Passed to the map fragment when it builds the menu and returned by it when a menu item is
	 * chosen, so the toolbar and the map agree on the current mode.
	 */
	private StopAreaDetailsFragment.TOGGLE_TYPE currentToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.MY_LOCATION;
	private MapFragment mapFragment;

	private LayerPoint stopArea;
	private View mView;
	/**
	 * Set back to true in onPause, so the departure from the arguments is selected again after
	 * each resume.
	 */
	private boolean hasFirstSelection = true;
	private String selectedDep;
	private Region currentRegion;
	private String towards;
	private JourneyDetailsMapFragment.IMapTypeChangeListener callback;
	/**
	 * While true, onCreateOptionsMenu leaves the menu alone.
	 */
	boolean isShowingStreetView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_journey_map, container, false);
		mView = view;

		ButterKnife.bind(this, view);

		setHasOptionsMenu(true);

		currentRegion = getRegion();

		// The arguments must be present: they are dereferenced with no null check.
		Bundle bundle = getArguments();
		selectedDep = bundle.getString("key_selected_departure");
		towards = bundle.getString("key_line_name");

		MapFragment mapType = MapFragment.initWithType(MapFragment.MAP_TYPE.VTM, null, currentRegion, this);
		// The map receives the same arguments, so it can read the stop area and departure keys
		// too.
		mapType.setArguments(getArguments());

		this.mapFragment = mapType;

		FragmentManager fm = getChildFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		transaction = transaction.replace(R.id.mapFragmentContainer, this.mapFragment);
		TransactionCommitHelper.commit(fm, transaction);

		// This must come before the call below, which reads stopArea.name in both branches.
		stopArea = (LayerPoint) bundle.getSerializable(KEY_LAYERPOINT);

		// Null shows the stop-only header until the map reports a selected vehicle.
		onVehicleInformationUpdated(null);

		return view;
	}

	/**
	 * Tests bit 9 of the region's vehicle map flags, for example 0x200 gives true and 0x100 gives
	 * false.
	 */
	public static boolean hasStopAreaVehicleOnMap(Region region) {
		final int maskStopAreaVehicleOnMap = 1 << 9;
		return (region.featuresVehicleMap & maskStopAreaVehicleOnMap) != 0;
	}

	private void initMapAndRemoveIfNotAvailable(View view) {

		// Regions without the feature lose the header background, but the map is still initialised
		// below.
		if(!hasStopAreaVehicleOnMap(currentRegion)) {

			view.findViewById(R.id.headerbackground).setVisibility(View.GONE);

			ActivityX.regionHasFeature(currentRegion.features, 1024);

		}
		initMap();
	}

	public String getSelectedVehicleDeparture() {
		// Stays null when the map is absent or nothing is selected.
		String departure = null;
		if (mapFragment != null) {
			Vehicle selectedVehicle = mapFragment.getSelectedVehicle();

			if(selectedVehicle != null)
				departure = selectedVehicle.deptime;
		}
		return departure;
	}

	@OnClick(R.id.btnStreetView)
	protected void onShowStreetViewClick() {
		// Does nothing when the host activity does not implement the listener or no stop area was
		// read.
		if (callback != null && stopArea != null) {
			isShowingStreetView = true;
			mapFragment.hideMap();
			callback.onShowStreetView(stopArea.getPosition());
		}
	}

	@Override
	protected void onHandleFragmentAttatch(Context context) {
		super.onHandleFragmentAttatch(context);
		try {
			callback = (JourneyDetailsMapFragment.IMapTypeChangeListener)context;
		} catch (ClassCastException e) {}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callback = null;
	}

	@Override
	public void onSelectedVehicleRemoved(Vehicle selectedObjectRef) {
	}

	@Override
	public void onVehicleSelectionChanged(Vehicle oldSelected, Vehicle line, boolean userClicked) {

		if(isAdded()) {

			// Only a user click on a real vehicle switches to vehicle mode; a programmatic
			// selection or a deselection falls back to stop area mode.
			if(line != null && userClicked) {
				currentToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.VEHICLE;
			}
			else {
				currentToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;
			}
			requestInvalidateOptionMenu();

			onVehicleInformationUpdated( line );
		}

	}

	@Override
	public void onMapLoaded() {
		initMapAndRemoveIfNotAvailable(mView);
	}

	@Override
	public void upDateSelectedLink(JourneyLinkData linkslist) {}

	@Override
	public void onSelectLink(String data, String title, JourneyLinkData dest, GeoPoint geoPoint) {
		currentToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;
		requestInvalidateOptionMenu();
	}

	@SuppressWarnings("UnusedParameters")
	@Override
	public void onVehicleUpdated(Vehicle line) {
		// Needs a departure from the arguments and a live map; after one attempt the flag blocks
		// repeats until the next pause.
		if( hasFirstSelection && selectedDep != null && mapFragment != null ) {
			mapFragment.selectByDepartureTime( selectedDep , towards , true );
			hasFirstSelection = false;
		}
	}

	@Override
	public void onVehicleInformationUpdated(Vehicle vehicle) {

		if(isAdded()) {

			if(vehicle != null) {
				latenesImageView.setVisibility(View.VISIBLE);
				vehicleStatusTextView.setVisibility(View.VISIBLE);
				latnesTextView.setVisibility(View.VISIBLE);
				informationTextView.setVisibility(View.VISIBLE);
				vehicleName.setVisibility(View.VISIBLE);

				stopAreaTextView.setVisibility(View.VISIBLE);
				stopAreaTextView.setText(stopArea.name);

				String time = RegionTimeZone.translateTimeStringToLocalTime("HH:mm", vehicle.deptime, getRegion());
				vehicleDeptimeTimeTextView.setText(time);
				vehicleDeptimeTimeTextView.setVisibility(View.VISIBLE);

				informationTextView.setText(StopAreaDetailsActivity.getUpdatedText(vehicle));

				vehicleName.setText(vehicle.lineName + " " + vehicle.lineTowards);

				final int latenessType = vehicle.getLatenessType();

				// Integer.MIN_VALUE marks a missing lateness type; any other value indexes
				// DrawUtils.RES_RTIMAGE.
				if(latenessType != Integer.MIN_VALUE) {
					latenesImageView.setVisibility(View.VISIBLE);
					latenesImageView.setImageResource(DrawUtils.RES_RTIMAGE[latenessType]);
				}
				else
					latenesImageView.setVisibility(View.INVISIBLE);

				// Relies on mapFragment being set, which onCreateView does before any vehicle can
				// arrive.
				latnesTextView.setText(vehicle.getLatenessLabel(mapFragment.getMinuteRoundingType()));

				vehicleStatusTextView.setText(mapFragment.getSpeedText(vehicle.speed));
			}
			else {
				// With no vehicle, only the stop name and a fixed information text stay visible.
				latenesImageView.setVisibility(View.GONE);
				vehicleStatusTextView.setVisibility(View.GONE);
				latnesTextView.setVisibility(View.GONE);
				vehicleName.setVisibility(View.GONE);

				informationTextView.setText(getString(R.string.tr_16_574));
				informationTextView.setVisibility(View.VISIBLE);

				stopAreaTextView.setVisibility(View.VISIBLE);
				stopAreaTextView.setText(stopArea.name);

				vehicleDeptimeTimeTextView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Epoch milliseconds of the last location that passed the throttle; it starts at 0.
	 */
	private long lastLocationTime;

	@Override
	public void OnNewLocation(Location location) {
		if(isAdded()) {
			LogUtils.w("OnNewLocationCalled");
			long newLocationTimeStamp = location.getTime();

			StopAreaDetailsFragment.TOGGLE_TYPE.MY_LOCATION.equals(currentToggleType);

			// refresh the menu at most every 10 seconds
			if( lastLocationTime + 10000L > newLocationTimeStamp )
				return;

			// For example, with a last time of 20000, a fix at 25000 is dropped because 30000 >
			// 25000, while a fix at 31000 passes and becomes the new reference.
			lastLocationTime = newLocationTimeStamp;

			requestInvalidateOptionMenu();
		}
	}

	public void onReturnFromStreetView() {
		isShowingStreetView = false;
		mapFragment.showMap();
		requestInvalidateOptionMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// menu.clear discards any items from elsewhere before the map fragment adds its own for
		// the current toggle type.
		if(isAdded() && !isShowingStreetView) {
			menu.clear();
			mapFragment.onCreateOptionsMenu( getActivityX() , menu , inflater , currentToggleType , getRegion() );
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if( mapFragment != null ) {
			currentToggleType = mapFragment.onOptionsItemSelected( item , currentToggleType );
			requestInvalidateOptionMenu();
		}
		// The item is always reported as consumed, even when no map exists.
		return true;
	}

	@Override
	public void onCreated(Bitmap bitmap, int maxSizePixels) {
		// When the fragment is still attached, the map takes the bitmap as the stop marker.
		if(isAdded()) {
			mapFragment.addStopArea(stopArea, bitmap, maxSizePixels);
		}
		else if(bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}


	private void initMap() {

		Region region = getRegion();

		// initMap runs from onMapLoaded, so the progress indicator is hidden only after the map
		// has loaded.
		loadingMapProgress.setVisibility(View.GONE);

		signTask = new GenerateStopAreaSignTask( this );
		signTask.execute(region);

		mapFragment.setZoom(14);
		mapFragment.setCenter(stopArea.getLocationGeoPoint());

		// The street view button is offered only when Google Play services are available.
		if (GooglePlayHelper.isAvailable(getActivity())) {
			btnStreetView.setVisibility(View.VISIBLE);
		} else {
			btnStreetView.setVisibility(View.GONE);
		}

		requestInvalidateOptionMenu();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling the task stops it from delivering a bitmap for a view that is gone.
		if(signTask != null)
			signTask.cancel(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Location updates start only when permission is already granted, and this is checked
		// again on each resume.
		if( PermissionHelper.canAccessLocation(CompatHelper.getContext(this)) ) {
			onLocationPermissionGranted();
		}
	}

	private void onLocationPermissionGranted() {
		LocationHandler.getInstance().onResume(CompatHelper.getContext(this));
		LocationHandler.getInstance().setOnLocationChangedCallback(this);
		if( mapFragment != null )
			mapFragment.onLocationPermissionGranted();
	}

	@Override
	public void onPause() {
		super.onPause();
		hasFirstSelection = true;
		// Clearing the callback stops location fixes from reaching a paused fragment; onResume
		// registers it again.
		LocationHandler.getInstance().setOnLocationChangedCallback(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	public void makeMapViewWhite() {
		if( mapFragment != null )
			mapFragment.makeWhite();
	}
}
