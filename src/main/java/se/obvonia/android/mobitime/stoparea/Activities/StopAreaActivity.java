/*
 * Shows one stop area in one of three views that take turns in a single container: a list
 * fragment, a large map fragment, or a street view panorama. The currentFragment field records
 * which view is showing, and it decides both what Back does and whether the options menu gets its
 * items. When the activity is started in find-nearest mode, it waits for location permission. It
 * then runs a background thread that asks the server for the stop area closest to the last known
 * location, and on the UI thread it swaps in the result whenever that stop area changes. Location
 * updates limit how often lookups and menu refreshes run, and picking a row opens a details
 * activity for the chosen line.
 */
package se.obvonia.android.mobitime.stoparea.Activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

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
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseActivities.ActivityXBase;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsMapFragment;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaFragment;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaMapFragment;
import se.obvonia.android.mobitime.stoparea.Helpers.StreetViewHelper;
import se.obvonia.android.mobitime.util.XAnimationUtils;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.util.LocationHandler;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class StopAreaActivity extends ActivityX
		implements XFragment.IXFragmentCallbacks, StopAreaFragment.IOnAction, LocationHandler.OnLocationChangedCallback, PermissionHelper.IOnLocationPermissionGranted,
				OnStreetViewPanoramaReadyCallback, JourneyDetailsMapFragment.IMapTypeChangeListener
{
	public static final String KEY_FIND_NEAREST_STOPAREA = "key_find_nearest";
	public static final String KEY_LINE_NR = "key_line_nr";
	public static final String KEY_LINE_NAME = "key_line_name";
	/**
	 * Compared against Location.getTime(), so the options menu is refreshed from location updates
	 * at most once per 10000 ms of location time.
	 */
	public static final long INVALIDATE_LOCATION_TIME = 10000;
	/**
	 * Minimum gap between accepted manual reloads, and also the pause before the loader thread
	 * retries after an error.
	 */
	public static final long REFRESH_DELAY = 5000;
	/**
	 * Minimum gap, in location time, between nearest-stop lookups started by new locations.
	 */
	private static final long LOCATION_UPDATE = 10000;
	public static final int ZOOM_FAR = 12;
	public static final int ZOOM_CLOSE = 14;
	public static final int CLOSE_ZOOM_TRESHHOLD = 6;
	public static final int VIEW_CLOCK_AND_REALTIME_MINUTES = 2;
	/**
	 * Read from the intent; when true, no list is built in onCreate and the list appears only once
	 * the loader has found a stop area.
	 */
	private boolean findNearestStopArea;
	/**
	 * Wall-clock time of the last accepted reload; it starts at 0, so the first reload always
	 * passes.
	 */
	private long lastRefresh;
	/**
	 * Both timestamps start at 0, so the first location update starts a lookup (in find-nearest
	 * mode) and refreshes the menu.
	 */
	private long lastLocationUpdate;
	private long lastLocationTime;
	private LayerPoint stopArea;
	/**
	 * The loader thread keeps looping only while it is the object stored here; cancel() sets this
	 * to null, which ends the loop.
	 */
	private StopAreaGPSLoader gpsloader;
	/**
	 * Kept in the saved instance state so the panorama reopens at the same spot after the activity
	 * is recreated.
	 */
	private LatLng streetViewPosition;
	/**
	 * Stays null until a view is chosen; null falls through to the default Back handling, and the
	 * menu adds its items only for LIST.
	 */
	private EFRAGMENT currentFragment;

	public enum EFRAGMENT
	{
		LIST, MAP, STREET_VIEW;

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_layout_for_list);
		ButterKnife.bind(this);

		setToolbarTitle(getString(R.string.tr_16_20));

		// This may be null in find-nearest mode, because the stop area is then found by location.
		LayerPoint stoparea = (LayerPoint) getIntent().getSerializableExtra("key_stoparea");

		{
			setStopArea(stoparea);
		}

		// The animation is stopped later, either when the panorama is ready or by the loader
		// thread.
		startLoadingAnimation();

		findNearestStopArea = getIntent().getBooleanExtra(KEY_FIND_NEAREST_STOPAREA, false);

		if (savedInstanceState != null)
		{
			streetViewPosition = savedInstanceState.getParcelable("key_streetview_pos");
		}

		if (!findNearestStopArea)
		{
			createStopareaFragment(stoparea, false);
		}

		// Once permission is granted, onLocationPermissionGranted starts location updates and, in
		// find-nearest mode, the loader.
		askForCoarseLocationPermission(this, getString(R.string.tr_16_737));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("key_streetview_pos", streetViewPosition);
	}

	private void setStopArea(LayerPoint stoparea)
	{
		stopArea = stoparea;
		if (stopArea != null)
		{
			setToolbarTitle(stopArea.name);
		}
	}

	@Override

	public void onInvalidateOptionsMenu()
	{
		invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_reload_reload:
				long time = System.currentTimeMillis();
				// Example: with lastRefresh 1000 and time 4000, the result is 1000 - 4000 + 5000 =
				// 2000, which is positive, so a toast is shown; at time 7000 it is -1000, so the
				// reload runs.
				long time_diff = ((lastRefresh - time) + REFRESH_DELAY);
				if (time_diff <= 0)
				{
					lastRefresh = time;

					Fragment stopAreaFragment = getSupportFragmentManager().findFragmentByTag("StopAreaFragment.tag");
					// The time is recorded even when no list fragment is attached to be refreshed.
					if (stopAreaFragment instanceof StopAreaFragment)
					{
						((StopAreaFragment) stopAreaFragment).onRefresh();
					}
				}
				else
				{
					Toast.makeText(this, getString(R.string.tr_16_471), Toast.LENGTH_SHORT).show();
				}
				return true;
			case R.id.menu_help:
				onShowInformation();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean b = super.onCreateOptionsMenu(menu);

		// The reload and help items exist only while the list is showing, so they disappear on the
		// map and in street view.
		if (EFRAGMENT.LIST.equals(currentFragment))
		{
			getMenuInflater().inflate(R.menu.menu_info_reload, menu);

			MenuItem item = menu.findItem(R.id.menu_help);
			item.setTitle(getString(R.string.tr_16_603));
			ActivityX.brandMenuItem(item, getRegionColor(23, XFragment.IXFragmentCallbacks.EColoring.NORMAL));
			b = true;
		}

		return b;
	}

	private void createStopareaFragment(LayerPoint stoparea, boolean andBack)
	{
		if (isActivityDestoyedOrFinishing())
		{
			return;
		}

		this.currentFragment = EFRAGMENT.LIST;
		// This checks the field rather than the parameter; each caller either passes the field or
		// has just set it through setStopArea.
		if (stopArea != null)
		{
			StopAreaMapFragment stopAreaMapFragment = (StopAreaMapFragment) getSupportFragmentManager().findFragmentByTag("StopAreaMapFragment.tag");
			if (stopAreaMapFragment != null)
			{
				stopAreaMapFragment.makeMapViewWhite();
			}
			StopAreaFragment fragment = new StopAreaFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("key_region_id", getRegionID());
			bundle.putSerializable("key_region", getRegion());
			bundle.putSerializable("key_stoparea", stoparea);
			bundle.putString("key_vehicle_params", getVehicleParams(stoparea));
			fragment.setArguments(bundle);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// The flip-left animation mirrors the flip-right one used when onLargeMap opens the
			// map.
			if (andBack)
			{
				XAnimationUtils.setFlipLeftAnimation(transaction);
			}
			transaction.replace(R.id.container, fragment, "StopAreaFragment.tag");
			TransactionCommitHelper.commit(getSupportFragmentManager(), transaction);
		}

		invalidateOptionsMenu();
	}

	@Override
	public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama)
	{
		stopLoadingAnimation();
		streetViewPanorama.setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener()
		{
			@Override
			public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location)
			{
				// A null location or null links is treated as "no panorama here": a toast is shown
				// and the view falls back to the map, just as Back would.
				if (location == null || location.links == null)
				{
					Toast.makeText(StopAreaActivity.this, R.string.tr_16_746, Toast.LENGTH_SHORT).show();
					currentFragment = EFRAGMENT.MAP;
					StreetViewHelper.onBackPressed(StopAreaActivity.this);
					onReturnFromStreetView();
				}
			}
		});
		// The listener is set before the position, so the outcome of this very lookup reaches it.
		streetViewPanorama.setPosition(streetViewPosition);
	}

	private void onReturnFromStreetView()
	{
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("StopAreaMapFragment.tag");
		if (fragment instanceof StopAreaMapFragment)
		{
			((StopAreaMapFragment) fragment).onReturnFromStreetView();
		}
	}

	@Override
	public void onShowStreetView(LatLng streetViewPosition)
	{
		startLoadingAnimation();
		currentFragment = EFRAGMENT.STREET_VIEW;
		// Stored so that onStreetViewPanoramaReady can position the panorama, and so it survives
		// recreation.
		this.streetViewPosition = streetViewPosition;
		StreetViewHelper.showStreetView(this, true);
		invalidateOptionsMenu();
	}

	@Override
	public void onShowInformation()
	{
		Region region = getRegion();

		// Each row is a String[]; parseString gives two-part rows and single strings give one-part
		// rows. The seven vehicle-map rows are added only when region.featuresVehicleMap is above
		// 0.
		ArrayList<String[]> arrays = new ArrayList<String[]>();
		arrays.add(parseString(getString(R.string.tr_16_425)));
		arrays.add(parseString(getString(R.string.tr_16_426)));
		arrays.add(parseString(getString(R.string.tr_16_427)));
		arrays.add(parseString(getString(R.string.tr_16_428)));
		arrays.add(parseString(getString(R.string.tr_16_429)));
		arrays.add(parseString(getString(R.string.tr_16_455)));
		arrays.add(new String[] { getString(R.string.tr_16_489) });

		if (region.featuresVehicleMap > 0)
		{
			arrays.add(new String[] { getString(R.string.tr_16_486) });
			arrays.add(new String[] { getString(R.string.tr_16_483) });
			arrays.add(new String[] { getString(R.string.tr_16_484) });
			arrays.add(new String[] { getString(R.string.tr_16_485) });
			arrays.add(new String[] { getString(R.string.tr_16_487) });
			arrays.add(new String[] { getString(R.string.tr_16_488) });
			arrays.add(new String[] { getString(R.string.tr_16_482) });
		}

		IconDescriptionDialogFragment iconDialog = new IconDescriptionDialogFragment(getString(R.string.tr_16_603), StopAreaFragment.viewType, arrays, getString(
				R.string.tr_0_0));
		iconDialog.show(getSupportFragmentManager(), "icon_description_dialog");
	}

	// Splits a tab-separated string into two parts; without a tab the whole string is the first part.
	public static String[] parseString(String name)
	{
		// Example: "A\tB" gives pos 1 and ["A", "B"]; "AB" gives pos -1, substring(0, -1) throws,
		// and the catch returns ["AB", ""].
		int pos = -1;
		String[] arr = new String[2];
		pos = name.indexOf("\t");
		try
		{
			arr[0] = name.substring(0, pos);
			arr[1] = name.substring(pos + 1);
		}
		catch (IndexOutOfBoundsException e)
		{
			arr[0] = name;
			arr[1] = "";
		}
		return arr;
	}

	private String getVehicleParams(LayerPoint stopArea)
	{
		// Only the stop area id is URL-encoded, and the stop area must not be null here.
		return "region=" + getRegionID() + "&said=" + StringUtils.urlEncode(stopArea.layerpointId);
	}

	@Override
	public void onBackPressed()
	{
		// Back steps from street view to the map, then from the map to the list with a flip
		// animation, and only then leaves the activity.
		if (EFRAGMENT.STREET_VIEW.equals(currentFragment))
		{
			StreetViewHelper.onBackPressed(this);
			currentFragment = EFRAGMENT.MAP;
			onReturnFromStreetView();
		}
		else if (EFRAGMENT.MAP.equals(currentFragment))
		{
			createStopareaFragment(stopArea, true);
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onLargeMap(LayerPoint stopArea)
	{
		// Set before the commit, so the menu invalidated below is built for the map state and has
		// no reload or help items.
		currentFragment = EFRAGMENT.MAP;
		String vehicleParams = getVehicleParams(stopArea);

		StopAreaMapFragment fragment = new StopAreaMapFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("key_region_id", getRegionID());
		bundle.putSerializable("key_region", getRegion());
		bundle.putString("key_vehicle_params", vehicleParams);
		bundle.putSerializable("key_layerpoint", stopArea);
		fragment.setArguments(bundle);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		XAnimationUtils.setFlipRightAnimation(transaction);
		transaction.replace(R.id.container, fragment, "StopAreaMapFragment.tag");
		transaction.commitAllowingStateLoss();

		invalidateOptionsMenu();
	}

	@Override
	public void onShowMessage(String messageName, boolean showOneMessage)
	{
	}

	@Override
	public void onRowSelected(LayerPoint stopArea, String lineNr, String lineName)
	{
		// The details activity gets the stop area, the chosen line and the region.
		Intent intent = new Intent(this, StopAreaDetailsActivity.class);
		intent.putExtra("key_stoparea", stopArea);
		intent.putExtra(KEY_LINE_NR, lineNr);
		intent.putExtra(KEY_LINE_NAME, lineName);
		intent.putExtra("key_region_id", getRegionID());
		intent.putExtra("key_region", getRegion());
		startActivityOverride(intent);
	}

	protected void registerLocationListener()
	{
		// Without a last known location, no loader is started here; OnNewLocation starts it later.
		Location loc = LocationHandler.getInstance().getLastKnownLocation(this);
		if (loc != null)
		{
			// On its first call this starts the thread, which does a lookup at once, so a notify
			// sent before it waits costs nothing.
			getGPSLoader().updateGPSStopArea();
		}
	}

	protected void unregisterLocationListener()
	{
		// A local copy is needed because cancel() sets the field to null.
		StopAreaGPSLoader loader = gpsloader;
		if (loader != null)
		{
			loader.cancel();
		}
	}

	@Override
	public void onChangeTitle(String title)
	{
	}

	@Override
	public void onLocationPermissionGranted()
	{
		LocationHandler.getInstance().onResume(this);
		LocationHandler.getInstance().setOnLocationChangedCallback(this);
		if (findNearestStopArea)
		{
			registerLocationListener();
		}
		FragmentManager supportFragmentManager = getSupportFragmentManager();
		String[] tags = new String[] { "StopAreaFragment.tag", "StopAreaMapFragment.tag" };
		for (String tag : tags)
		{
			Fragment fragment = supportFragmentManager.findFragmentByTag(tag);
			if (fragment instanceof StopAreaFragment)
			{
			}
			else if (fragment instanceof StopAreaMapFragment)
			{
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			// A SecurityException thrown by the location calls is caught, so onPause still
			// finishes.
			LocationHandler.getInstance().onPause(this);
			LocationHandler.getInstance().setOnLocationChangedCallback(null);
			if (findNearestStopArea)
			{
				unregisterLocationListener();
			}
		}
		catch (SecurityException e)
		{
		}
	}

	@Override
	public void OnNewLocation(android.location.Location loc)
	{
		long time = loc.getTime();
		// Example: with lastLocationUpdate 0, a fix at time T starts a lookup; the next lookup
		// needs a fix later than T + 10000.
		if (findNearestStopArea && time > lastLocationUpdate + LOCATION_UPDATE)
		{
			getGPSLoader().updateGPSStopArea();
			lastLocationUpdate = time;
		}

		if ((lastLocationTime + INVALIDATE_LOCATION_TIME) > time)
		{
			return;
		}

		lastLocationTime = time;
		invalidateOptionsMenu();
	}

	/**
	 * A loop that looks up the nearest stop area, hands the result to the UI thread, and then
	 * waits until updateGPSStopArea or cancel calls notify on it.
	 */
	private class StopAreaGPSLoader extends Thread
	{
		@Override
		public void run()
		{
			while (gpsloader == this)
			{
				try
				{
					Location loc = LocationHandler.getInstance().getLastKnownLocation(StopAreaActivity.this);
					if (loc != null)
					{
						final LayerPoint stoparea = getStopAreaByLocation(loc);
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Null results and the stop area already shown are ignored; a new
								// one replaces the list unless the map is showing, in which case
								// only the field and the title change.
								if (stoparea != null && !XUtils.equals(stoparea, stopArea))
								{
									setStopArea(stoparea);
									if (currentFragment != EFRAGMENT.MAP)
									{
										createStopareaFragment(stoparea, true);
									}
								}
							}
						});
					}
					// gpsloader is checked again while holding the same lock that cancel() uses,
					// so a cancel cannot come between the check and wait() and leave the thread
					// waiting forever.
					synchronized (this)
					{
						if (gpsloader == this)
						{
							wait();
						}
					}
				}
				catch (Exception e)
				{
					// On any failure the animation is stopped, the thread sleeps REFRESH_DELAY,
					// shows the error, and then the loop tries again.
					stopLoadingAnimation();
					try
					{
						Thread.sleep(REFRESH_DELAY);
					}
					catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}
					ActivityXBase.showDialog(StopAreaActivity.this, DialogMessages.getErrorMessage(e));
				}
			}
		}

		protected void updateGPSStopArea()
		{
			synchronized (this)
			{
				notify();
			}
		}

		protected void cancel()
		{
			synchronized (this)
			{
				gpsloader = null;
				notify();
			}
		}

		protected LayerPoint getStopAreaByLocation(Location location) throws Exception
		{
			// If the server call throws, the stop below is skipped; the catch block in run() stops
			// the animation instead.
			startLoadingAnimation();
			LayerPoint stopareaByLocation = getStopAreaByLocationServer(location);
			stopLoadingAnimation();
			return stopareaByLocation;
		}

		protected LayerPoint getStopAreaByLocationServer(Location loc) throws Exception
		{
			// Latitude and longitude are URL-encoded as decimal strings, and the remaining
			// parameters are fixed.
			String params =
					("r=" + getRegionID() + "&la=" + StringUtils.urlEncode(String.valueOf(loc.getLatitude())) + "&lo=" + StringUtils
							.urlEncode(String.valueOf(loc.getLongitude()))) + "&mc=1&ct=WGS84";
			byte[] data = XConnector.load(BASEURI_SALL + "?" + params);
			// After decompression, a leading packed value is skipped. Any remaining data is one
			// counted block holding a 32-bit distance and then a version-1 LayerPoint; an empty
			// remainder returns null, meaning no stop area.
			data = IOUtils.uncompress(data);

			ByteArrayInput in = new ByteArrayInput(data);

			in.readUPacked();

			if (in.remaining() > 0)
			{
				ByteArrayInput idata = in.readPCountedByteArrayInput();

				int distance = (int) idata.readU32();
				byte version = 1;
				LayerPoint layerPoint = LayerPoint.readLayerPoint(idata, version);
				layerPoint.distance = distance;
				return layerPoint;
			}
			return null;
		}

		private static final String BASEURI_SALL = "/cgi/mtc/sall";
	}

	/**
	 * Synchronized on the activity, so calls racing each other start only one thread; after a
	 * cancel, the next call creates a new one.
	 */
	protected synchronized StopAreaGPSLoader getGPSLoader()
	{
		if (gpsloader == null)
		{
			gpsloader = new StopAreaGPSLoader();
			gpsloader.start();
		}
		return gpsloader;
	}

}
