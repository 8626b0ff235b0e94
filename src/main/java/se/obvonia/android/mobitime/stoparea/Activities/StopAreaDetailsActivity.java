/*
 * Hosts one line's departure list at a stop area, and lets the user switch between that list, a
 * full-screen vehicle map and Street View, all inside one container view. The field
 * currentFragment tracks which of the three is showing. The list, map and Street View entry points
 * set it, and onBackPressed walks it back from Street View to map to list before letting the
 * activity close. Line number, line name and stop area come from the launching intent and are
 * packed again into each fragment's arguments or into the intent for the deviations screen. Once
 * location permission is granted, location updates only rebuild the options menu, at most once per
 * ten seconds of fix time.
 */
package se.obvonia.android.mobitime.stoparea.Activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.util.ArrayList;

import se.obvonia.android.dialogfragments.IconDescriptionDialogFragment;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsMapFragment;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaActivity.EFRAGMENT;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaDetailsFragment;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaFragment;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaMapFragment;
import se.obvonia.android.mobitime.stoparea.Helpers.StreetViewHelper;
import se.obvonia.android.mobitime.stoparea.Models.StopAreaJourneyLink;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.util.XAnimationUtils;
import se.obvonia.android.util.LocationHandler;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class StopAreaDetailsActivity extends ActivityX implements XFragment.IXFragmentCallbacks,
		StopAreaDetailsFragment.IOnAction, JourneyDetailsMapFragment.IMapTypeChangeListener,
		OnStreetViewPanoramaReadyCallback, LocationHandler.OnLocationChangedCallback,
		PermissionHelper.IOnLocationPermissionGranted {

	// --------------------------------------------[VARIABLES]

	public static boolean hasPoints;

	/**
	 * Which screen is showing: LIST, MAP or STREET_VIEW. It decides whether the options menu items
	 * are inflated and what the back button does, and each method that swaps the container content
	 * updates it.
	 */
	private EFRAGMENT currentFragment;

	/**
	 * Where Street View opens. It is set by onShowStreetView and kept across recreation through
	 * the saved-instance bundle, so onStreetViewPanoramaReady can position a panorama rebuilt
	 * after recreation.
	 */
	private LatLng streetViewPosition;

	/**
	 * Wall-clock time in ms of the last accepted manual reload. It starts at 0, so the first
	 * reload always passes the five-second throttle.
	 */
	private long lastRefresh;

	/**
	 * Fix time of the last accepted location update, used to drop fixes that arrive less than ten
	 * seconds later.
	 */
	private long lastLocationTime;

	// --------------------------------------------[CONTROLLERS]

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fragment_layout_for_list);
		ButterKnife.bind(this);

		// Set on every creation; nothing in this class clears it.
		StopAreaDetailsActivity.hasPoints = true;

		// Restores the Street View target saved by onSaveInstanceState; on a fresh start it stays
		// null until onShowStreetView sets it.
		if (savedInstanceState != null)
			this.streetViewPosition = savedInstanceState
					.getParcelable("key_streetview_pos");

		Intent intent = this.getIntent();
		this.setToolbarTitle(intent.getStringExtra("key_line_nr") + " "
				+ intent.getStringExtra("key_line_name"));

		// Starts on the list with no vehicle preselected.
		this.createListFragment(false, null);
		this.askForCoarseLocationPermission(this,
				this.getString(R.string.tr_16_737));
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("key_streetview_pos",
				this.streetViewPosition);
	}

	/**
	 * 
	 * @param backFlip
	 *            if is from map back to list
	 * @param selectedVehicle
	 *            the selected vehicle
	 */
	private void createListFragment(final boolean backFlip,
			final String selectedVehicle) {

		// If a map fragment is still attached, its map view is whitened before the transaction
		// below replaces it.
		final StopAreaMapFragment mapFragment = (StopAreaMapFragment) this
				.getSupportFragmentManager().findFragmentByTag(
						"StopAreaMapFragment.tag");

		if (mapFragment != null)
			mapFragment.makeMapViewWhite();

		// Set before the invalidateOptionsMenu call at the end, so the rebuilt menu sees LIST and
		// inflates the info and reload items.
		this.currentFragment = EFRAGMENT.LIST;
		Intent intent = this.getIntent();

		StopAreaDetailsFragment stopAreaDetailsFragment = new StopAreaDetailsFragment();
		Bundle bundle = new Bundle();

		bundle.putInt("key_region_id", this.getRegionID());
		bundle.putSerializable("key_region", this.getRegion());

		bundle.putSerializable("key_stoparea",
				intent.getSerializableExtra("key_stoparea"));

		bundle.putString("key_linedesc", intent.getStringExtra("key_line_nr"));
		bundle.putString("key_line_name", intent.getStringExtra("key_line_name"));

		bundle.putInt(
				"key_headertextcolor",
				this.getRegionColor(23,
						XFragment.IXFragmentCallbacks.EColoring.NORMAL));

		// Null on first creation; after a back press from the map it carries the departure that
		// was selected there.
		bundle.putString("key_selected_departure", selectedVehicle);
		stopAreaDetailsFragment.setArguments(bundle);

		final FragmentTransaction transaction = this
				.getSupportFragmentManager().beginTransaction();

		// Only the return from the map is animated; the first display appears without animation.
		if (backFlip)
			XAnimationUtils.setFlipLeftAnimation(transaction);

		transaction.replace(R.id.container, stopAreaDetailsFragment,
				"StopAreaDetailsFragment.tag");

		TransactionCommitHelper.commit(this.getSupportFragmentManager(),
				transaction);

		this.invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		// Menu items exist only on the list; on the map or in Street View only the base menu is
		// returned.
		if (EFRAGMENT.LIST.equals(this.currentFragment)) {
			this.getMenuInflater().inflate(R.menu.menu_info_reload, menu);

			MenuItem item = menu.findItem(R.id.menu_help);

			item.setTitle(this
					.getString(R.string.tr_16_603));

			ActivityX.brandMenuItem(item, this.getRegionColor(
					23, XFragment.IXFragmentCallbacks.EColoring.NORMAL));

			result = true;
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		int id = menuItem.getItemId();

		if (id == R.id.menu_help)
			this.onShowInformation();

		else if (id == R.id.menu_reload_reload) {

			// Throttles reloads to one per five seconds. Example: lastRefresh 10000 and now 13000
			// give 10000 - 13000 + 5000 = 2000 > 0, so a toast is shown and lastRefresh stays put;
			// at now 15000 the wait is 0 and the refresh runs.
			final long currentTime = System.currentTimeMillis();
			final long timeToWait = this.lastRefresh
					- currentTime + 5000L;

			if (timeToWait <= 0L) {
				this.lastRefresh = currentTime;

				final Fragment fragment = this.getSupportFragmentManager()
						.findFragmentByTag("StopAreaDetailsFragment.tag");

				// If the list fragment is not attached, the refresh is skipped, but lastRefresh
				// has already been updated.
				if (fragment instanceof StopAreaDetailsFragment)
					StopAreaDetailsFragment.class.cast(fragment).onRefresh();

			} else
				Toast.makeText(
						this,
						this.getString(R.string.tr_16_471),
						Toast.LENGTH_SHORT).show();
		} else
			return super.onOptionsItemSelected(menuItem);

		return true;
	}

	// --------------------------------------------[METHODS]

	@Override
	public void onShowMessage(@NonNull final String message,
			final boolean colorBackground) {

	}

	@Override
	public void onInvalidateOptionsMenu() {
		this.invalidateOptionsMenu();
	}

	@Override
	public void onShowInformation() {
		final Region region = this.getRegion();
		// Legend rows for the icon dialog: six parsed from resource strings, then single-string
		// rows, with seven more only when the region has featuresVehicleMap > 0.
		ArrayList<String[]> list = new ArrayList<>();

		list.add(StopAreaActivity.parseString(this
				.getString(R.string.tr_16_425)));
		list.add(StopAreaActivity.parseString(this
				.getString(R.string.tr_16_426)));
		list.add(StopAreaActivity.parseString(this
				.getString(R.string.tr_16_427)));
		list.add(StopAreaActivity.parseString(this
				.getString(R.string.tr_16_428)));
		list.add(StopAreaActivity.parseString(this
				.getString(R.string.tr_16_429)));

		list.add(StopAreaActivity.parseString(this
				.getString(R.string.tr_16_455)));

		list.add(new String[] { this
				.getString(R.string.tr_16_489) });

		if (region.featuresVehicleMap > 0) {

			list.add(new String[] { this
					.getString(R.string.tr_16_486) });
			list.add(new String[] { this
					.getString(R.string.tr_16_483) });
			list.add(new String[] { this
					.getString(R.string.tr_16_484) });
			list.add(new String[] { this
					.getString(R.string.tr_16_485) });
			list.add(new String[] { this
					.getString(R.string.tr_16_487) });
			list.add(new String[] { this
					.getString(R.string.tr_16_488) });
			list.add(new String[] { this
					.getString(R.string.tr_16_482) });
		}

		(new IconDescriptionDialogFragment(this
				.getString(R.string.tr_16_603),
				StopAreaFragment.viewType, list, this
						.getString(R.string.tr_0_0)))
				.show(this.getSupportFragmentManager(),
						"icon_description_dialog");
	}

	/**
	 * Describes how old a vehicle's position is, from XUtils.getTime() minus vehicle.time in ms,
	 * and returns an empty string for a null vehicle. A difference up to 15 s, including a
	 * negative one when the vehicle time is ahead of the clock, gives a fixed text. A difference
	 * over 59 s gives a text followed by the formatted vehicle time.
	 */
	public static String getUpdatedText(@Nullable final Vehicle vehicle) {
		String result = "";

		if (vehicle != null) {
			final long currentTime = XUtils.getTime();
			final long vehicleTime = vehicle.time;
			final long timeDiff = currentTime - vehicleTime;

			if (timeDiff <= 15000L)
				result = MobiTimeApplication.instance
						.getString(R.string.tr_16_475);

			else if (timeDiff > 15000L && timeDiff <= 59000L) {
				// Truncates to whole seconds, then rounds to the nearest ten: 34900 ms -> 34 ->
				// 3.4 -> 3 -> 30, and 35200 ms -> 35 -> 3.5 -> 4 -> 40. The result goes into the
				// format string as an int.
				int seconds = Double.valueOf(
						Math.round(timeDiff / 1000L / 10.0D) * 10L).intValue();
				result = String.format(
						MobiTimeApplication.instance
								.getString(R.string.tr_16_474), seconds);
			} else
				result = MobiTimeApplication.instance
						.getString(R.string.tr_16_183)
						+ " "
						+ StringUtils
								.dateToText(
										vehicleTime,
										12);
		}

		return result;
	}

	/**
	 * Joins line name and direction with a space. A null field shows up as the text null, and a
	 * null vehicle gives an empty string.
	 */
	public static String getLineName(@Nullable final Vehicle vehicle) {
		String result = "";

		if (vehicle != null) {
			final String lineNumber = vehicle.lineName;
			final String towards = vehicle.lineTowards;
			result = lineNumber + " " + towards;
		}

		return result;
	}

	// --------------------------------------------[OVERRIDDEN
	// METHODS]

	@Override
	public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
		this.stopLoadingAnimation();
		// A null location or a null links list counts as no panorama. The state drops back to MAP,
		// a toast is shown, Street View is closed and the map fragment is told, the same steps a
		// back press takes.
		panorama.setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {

			@Override
			public void onStreetViewPanoramaChange(StreetViewPanoramaLocation streetViewPanoramaLocation) {
				if (streetViewPanoramaLocation == null
						|| streetViewPanoramaLocation.links == null) {
					StopAreaDetailsActivity.this.currentFragment = EFRAGMENT.MAP;

					Toast.makeText(StopAreaDetailsActivity.this,
							R.string.tr_16_746, Toast.LENGTH_SHORT).show();

					StreetViewHelper
							.onBackPressed(StopAreaDetailsActivity.this);

					StopAreaDetailsActivity.this.onReturnFromStreetView();
				}
			}
		});

		// The listener is installed before setPosition, so the change this call triggers is seen
		// by it.
		panorama.setPosition(this.streetViewPosition);
	}

	/**
	 * Lets the map fragment react to Street View closing; does nothing if no map fragment is
	 * attached.
	 */
	private void onReturnFromStreetView() {
		final Fragment fragment = this.getSupportFragmentManager()
				.findFragmentByTag("StopAreaMapFragment.tag");

		if (fragment instanceof StopAreaMapFragment)
			StopAreaMapFragment.class.cast(fragment).onReturnFromStreetView();
	}

	@Override
	public void onShowStreetView(@NonNull final LatLng latLng) {
		// The loading animation started here is stopped in onStreetViewPanoramaReady.
		// streetViewPosition must be set before showing, because that callback reads it.
		this.startLoadingAnimation();
		this.currentFragment = EFRAGMENT.STREET_VIEW;
		this.streetViewPosition = latLng;
		StreetViewHelper.showStreetView(this, true);
		this.invalidateOptionsMenu();
	}

	@Override
	public void onBackPressed() {
		// Each back press steps one level: Street View to map, map to list (with a flip and the
		// map's selected departure), list to the default behaviour.
		if (EFRAGMENT.STREET_VIEW.equals(this.currentFragment)) {
			StreetViewHelper.onBackPressed(this);
			this.currentFragment = EFRAGMENT.MAP;
			this.onReturnFromStreetView();

		} else if (EFRAGMENT.MAP.equals(this.currentFragment)) {

			final Fragment fragment = this.getSupportFragmentManager()
					.findFragmentByTag("StopAreaMapFragment.tag");

			StopAreaMapFragment mapFragment;
			String selectedVehicle = null;

			if (fragment instanceof StopAreaMapFragment) {
				LogUtils.d("SADA", "Is instance");

				mapFragment = StopAreaMapFragment.class.cast(fragment);
				selectedVehicle = mapFragment.getSelectedVehicleDeparture();

			}

			LogUtils.d("SADA", "Selected == null ? "
					+ Boolean.toString(selectedVehicle == null));
			// selectedVehicle stays null if the map fragment was not found, so the list opens with
			// nothing preselected.
			this.createListFragment(true, selectedVehicle);

		} else
			super.onBackPressed();
	}

	@Override
	public void onLocationPermissionGranted() {
		// Registers this activity for location updates; onPause undoes both calls.
		LocationHandler.getInstance().onResume(this);
		LocationHandler.getInstance().setOnLocationChangedCallback(this);

		final FragmentManager fragmentManager = this
				.getSupportFragmentManager();
		final String[] tags = { "StopAreaDetailsFragment.tag",
				"StopAreaMapFragment.tag" };

		for (int i = 0, j = tags.length; i < j; i++) {
			final Fragment f = fragmentManager.findFragmentByTag(tags[i]);

			if (f instanceof StopAreaDetailsFragment
					|| f instanceof StopAreaMapFragment) {
			}
		}
	}

	/**
	 * Called every time a new location has entered.
	 */
	@Override
	public void OnNewLocation(final Location location) {
		final long locationTime = location.getTime();

		// Drops fixes less than ten seconds, by fix time, after the last accepted one. Example:
		// last 50000 and new 59999 give 60000 > 59999, so the fix is ignored; a fix at 60000 is
		// accepted.
		if (this.lastLocationTime + 10000L > locationTime)
			return;

		this.lastLocationTime = locationTime;
		this.invalidateOptionsMenu();
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			LocationHandler.getInstance().onPause(this);
			LocationHandler.getInstance().setOnLocationChangedCallback(null);
		} catch (final SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onChangeTitle(@NonNull final String title) {
		// not used	

	}

	@Override
	public void onShowLargeMap(@NonNull final LayerPoint lPoint) {
		// Set first so the invalidateOptionsMenu call at the end drops the list's menu items.
		this.currentFragment = EFRAGMENT.MAP;

		final String parameters = this.getVehicleParams(lPoint);
		final StopAreaMapFragment mapFragment = new StopAreaMapFragment();
		final Bundle bundle = new Bundle();
		final Fragment fragment = this.getSupportFragmentManager()
				.findFragmentByTag("StopAreaDetailsFragment.tag");
		StopAreaDetailsFragment stopFragment;

		// Both stay null if the list fragment is not attached, and the map then gets no
		// preselected departure or direction.
		String selectedDeparture = null;
		String towards = null;

		if (fragment instanceof StopAreaDetailsFragment) {
			stopFragment = StopAreaDetailsFragment.class.cast(fragment);
			selectedDeparture = stopFragment.getSelectedVehicleDeparture();
			towards = stopFragment.getTowards();
		}

		bundle.putInt("key_region_id", this.getRegionID());
		bundle.putSerializable("key_region", this.getRegion());
		bundle.putString("key_vehicle_params", parameters);
		bundle.putSerializable("key_layerpoint", lPoint);
		bundle.putSerializable("key_selected_departure", selectedDeparture);
		bundle.putSerializable("key_line_name", towards);
		mapFragment.setArguments(bundle);

		final FragmentTransaction transaction = this
				.getSupportFragmentManager().beginTransaction();
		XAnimationUtils.setFlipRightAnimation(transaction);
		transaction.replace(R.id.container, mapFragment,
				"StopAreaMapFragment.tag");
		// Commits even after state has been saved; in that case the swap can be lost if the
		// activity is recreated.
		transaction.commitAllowingStateLoss();
		this.invalidateOptionsMenu();
	}

	/**
	 * Builds a query string from the region id, the stop area's layerpointId and the intent's line
	 * number and name, URL-encoding every value except the region id, e.g.
	 * region=7&said=...&no=...&to=....
	 */
	private String getVehicleParams(final LayerPoint layerPoint) {
		Intent intent = this.getIntent();
		String lineNr = intent.getStringExtra("key_line_nr");
		String lineName = intent.getStringExtra("key_line_name");
		StringBuilder result = new StringBuilder();

		result.append("region=");
		result.append(this.getRegionID());
		result.append("&said=");
		result.append(StringUtils.urlEncode(layerPoint.layerpointId));
		result.append("&no=");
		result.append(StringUtils.urlEncode(lineNr));
		result.append("&to=");
		result.append(StringUtils.urlEncode(lineName));

		return result.toString();
	}

	@Override
	public void onRowSelected(@NonNull final StopAreaJourneyLink journeyLink,
			@NonNull final LayerPoint lPoint) {
		// Opens the deviations screen. key_stoparea carries the tapped LayerPoint, which that
		// activity casts back to LayerPoint, and the line extras pass through unchanged.
		final Intent intent = new Intent(this,
				StopAreaDetailsDeviationsActivity.class);

		intent.putExtra(StopAreaDetailsDeviationsActivity.KEY_JOURNEY_LINK,
				journeyLink);
		intent.putExtra("key_stoparea", lPoint);
		intent.putExtra("key_region_id", this.getRegionID());
		intent.putExtra("key_region", this.getRegion());
		intent.putExtra("key_line_nr", this.getIntent().getStringExtra("key_line_nr"));
		intent.putExtra("key_line_name",
				this.getIntent().getStringExtra("key_line_name"));

		this.startActivityOverride(intent);
	}

}
