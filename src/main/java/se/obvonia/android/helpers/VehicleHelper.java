/*
 * Keeps the vehicle layer of a Google map in step with a background reader and updater. The
 * workers report vehicles, routes, settings and errors through the on* methods, and each of those
 * posts its work to the Handler created in the constructor, so markers, polylines and both
 * IntegerMaps are changed on that Handler's thread. Vehicles are stored by vehicle id in
 * vehicleContainer and route polylines by route id in polyRoutes; the callbacks installed by
 * defaultInit turn reports into map objects and camera moves. Selection always ends in
 * setSelectedVehicle0, which updates follow state, the reader and listeners, and asks the updater
 * for a missing route. init must supply the map before start can launch the reader; stop removes
 * everything from the map and ends both workers.
 */
package se.obvonia.android.helpers;

import android.location.Location;
import android.os.Handler;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Interfaces.IWrappedMap;
import se.obvonia.android.mobitime.stoparea.Models.SpeedTextDescription;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.Models.VehicleContainerObject;
import se.obvonia.android.mobitime.stoparea.callbacks.OnDataDownloaded;
import se.obvonia.android.mobitime.stoparea.callbacks.OnErrorCallback;
import se.obvonia.android.mobitime.stoparea.callbacks.OnNewRouteDownloadedCallback;
import se.obvonia.android.mobitime.stoparea.callbacks.OnSelectedVehicleMovedCallback;
import se.obvonia.android.mobitime.stoparea.callbacks.OnVehicleAdded;
import se.obvonia.android.mobitime.stoparea.callbacks.OnVehicleRemoved;
import se.obvonia.android.mobitime.stoparea.callbacks.OnVehicleSelectionChanged;
import se.obvonia.android.mobitime.stoparea.callbacks.OnVehicleUpdate;
import se.obvonia.android.mobitime.stoparea.callbacks.OnVehicleUpdatedCallback;
import se.obvonia.android.mobitime.stoparea.runnables.VehicleOverlayReader;
import se.obvonia.android.mobitime.stoparea.runnables.VehicleOverlayUpdater;
import se.obvonia.android.mobitime.stoparea.runnables.callbacks.IOnAction;
import se.obvonia.android.mobitime.stoparea.runnables.callbacks.IOnActionUpdate;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class VehicleHelper implements IOnAction, IOnActionUpdate {

	/**
	 * Follow mode: only SELECTED_FOLOW lets moveCamera and the default vehicle-updated callback
	 * pan the camera to the selected vehicle.
	 */
	public enum VehicleSelectionState {
		NOT_SELECTED, SELECTED_FOLOW, SELECTED_NOT_FOLOW
	}

	/**
	 * Written on the handler thread by onNewParameterRoundingType and returned by
	 * getVehicleMinutesRoundingType; compared against the MINUTE_ROUNDING_TYPE_ constants.
	 */
	protected byte minuteRoundingType;
	/**
	 * Speed bands from onNewParameterSpeedTextDesc; getSpeedTextDescription scans them in array
	 * order, so the lookup only gives bands when they are in ascending speed order.
	 */
	protected SpeedTextDescription[] stds;
	/**
	 * Set by onStartUpdater just before the updater starts.
	 */
	protected String session;

	private Vector<OnVehicleSelectionChanged> vehicleSelectionChangedCallbacks;
	private Vector<OnVehicleAdded> vehicleAddedCallbacks;
	/**
	 * Receives whether a vehicle is selected after every selection change, and the worker's flag
	 * through onAutoUpdate.
	 */
	private OnVehicleUpdate autoUpdatecallback;
	private OnVehicleRemoved onVehicleRemoved;
	private OnDataDownloaded onDataDownloadedCallback;
	private OnErrorCallback onErrorCallback;
	private OnNewRouteDownloadedCallback onNewRouteDownloadedCallback;
	private OnSelectedVehicleMovedCallback onSelectedVehicleMovedCallback;
	private OnVehicleUpdatedCallback onVehicleUpdated;
	private OnVehicleUpdatedCallback onVehicleInformationChangedCallback;

	private LayerPoint stopArea;
	/**
	 * One-shot flag: onSetSelectionToClosest clears it before selecting, so automatic closest
	 * selection happens once each time it is armed.
	 */
	private boolean mSetSelectionOnClosest;

	/**
	 * new Handler() binds to the Looper of the thread running the constructor; every posted
	 * Runnable in this class runs there.
	 */
	private Handler handler;

	private VehicleSelectionState currentState = VehicleSelectionState.NOT_SELECTED;
	private VehicleContainerObject selectedVehicle;

	/**
	 * Polylines of the route currently shown; hideRoute and showRoute hide them before replacing
	 * them.
	 */
	private List<Polyline> currentList;

	/**
	 * Route id to List<Polyline>; a missing entry for the selected vehicle's route makes
	 * setSelectedVehicle0 ask the updater for it.
	 */
	private IntegerMap polyRoutes = new IntegerMap();
	/**
	 * Vehicle id to VehicleContainerObject, filled and emptied by the default added and removed
	 * callbacks.
	 */
	private IntegerMap vehicleContainer = new IntegerMap();

	private GoogleMap googleMap;
	private VehicleOverlayUpdater vehicleUpdater;
	private VehicleOverlayReader vehicleReader;
	/**
	 * lastLocation and lastRadius are the baseline recorded by getVehicleParams that
	 * locationChanged compares against; lastLocationUpdateCheck throttles that comparison.
	 */
	private Location lastLocation;
	private long lastLocationUpdateCheck;
	private float lastRadius;

	/**
	 * When non-null this query is used as-is and location-based waking of the updater is disabled.
	 */
	private String params;
	private float lastZoom;

	private final int regionId;

	/**
	 * Guarded by ROUTE_DOWNLOAD_LOCK; set when the selected vehicle lacks its route and consumed
	 * by onNewRoute, so one route arrival is forwarded per request.
	 */
	private boolean notifyOnRouteDownloaded;

	/**
	 * Tapping empty map deselects the vehicle and hides its route.
	 */
	private GoogleMap.OnMapClickListener defaultOnMapClickListener = new GoogleMap.OnMapClickListener() {

		public void onMapClick(LatLng latLng) {
			setSelectedVehicle(null, true);

			hideRoute();
		}
	};

	/**
	 * Static, so the route-request flag handoff is serialised across all helper instances.
	 */
	private final static Object ROUTE_DOWNLOAD_LOCK = new Object();

	/**
	 * In milliseconds: 65 000 and 120 000.
	 */
	public static final long AGE_START = 1000 * 65, AGE_END = 1000 * 60 * 2;
	public static final float ARROW_RADIUS_1, ARROW_ANGLE_1, ARROW_RADIUS_2,
			ARROW_ANGLE_2, ARROW_RADIUS_NO_SPEED;
	/**
	 * Radii indexed by getRadius(int), from widest to narrowest.
	 */
	public static final int[] ZOOM_LEVELS = new int[] { 50000, 30000, 25000,
			20000, 18000, 16000, 14000, 12000, 10000, 8000, 5000, 4000, 3000,
			1000, 800, 600, 400, 300, 200, 100, 50, };

	public static final byte MINUTE_ROUNDING_TYPE_FLOOR = 0;
	public static final byte MINUTE_ROUNDING_TYPE_ROUND = 1;
	public static final byte MINUTE_ROUNDING_TYPE_CEIL = 2;
	public static final String BASEURI = "/cgi/mtc/vhcls?";
	/**
	 * SPEED_NOT_SET has the value getSpeedText treats as unknown speed.
	 */
	public static final int KEY_TIME = 1, SPEED_NOT_SET = -1;
	public static final int ALPHA_MIN = 32;
	static {
		ARROW_RADIUS_1 = (18F);
		ARROW_ANGLE_1 = (126F);
		ARROW_RADIUS_2 = (10F);
		ARROW_ANGLE_2 = (234F);
		ARROW_RADIUS_NO_SPEED = (8.82F);
	}

	/**
	 * Must run on a thread with a Looper, since the Handler is created here.
	 */
	public VehicleHelper(int regionId) {
		this.regionId = regionId;
		vehicleSelectionChangedCallbacks = new Vector<OnVehicleSelectionChanged>();
		vehicleAddedCallbacks = new Vector<OnVehicleAdded>();
		handler = new Handler();
	}

	/**
	 * Drops every listener and the map reference; afterwards start does nothing until init
	 * supplies a map again.
	 */
	public void clearCallbacks() {
		if (vehicleSelectionChangedCallbacks != null)
			vehicleSelectionChangedCallbacks.clear();
		if (vehicleAddedCallbacks != null)
			vehicleAddedCallbacks.clear();
		autoUpdatecallback = null;
		onVehicleRemoved = null;
		onDataDownloadedCallback = null;
		onErrorCallback = null;
		onNewRouteDownloadedCallback = null;
		onSelectedVehicleMovedCallback = null;
		onVehicleUpdated = null;
		onVehicleInformationChangedCallback = null;
		defaultOnMapClickListener = null;
		googleMap = null;
	}

	/**
	 * A null params selects location-based queries built from the map camera.
	 */
	public void init(String params, GoogleMap googleMap) {
		this.googleMap = googleMap;
		this.params = params;
	}

	public void setOnVehicleInformationChangedCallback(
			OnVehicleUpdatedCallback onVehicleInformationChangedCallback) {
		this.onVehicleInformationChangedCallback = onVehicleInformationChangedCallback;
	}

	public void setOnVehicleUpdatedCallback(
			OnVehicleUpdatedCallback onVehicleUpdated) {
		this.onVehicleUpdated = onVehicleUpdated;
	}

	public void setOnSelectedVehicleMovedCallback(
			OnSelectedVehicleMovedCallback onSelectedVehicleMovedCallback) {
		this.onSelectedVehicleMovedCallback = onSelectedVehicleMovedCallback;
	}

	public void setOnNewRouteDownloadedCallback(
			OnNewRouteDownloadedCallback onNewRouteDownloadedCallback) {
		this.onNewRouteDownloadedCallback = onNewRouteDownloadedCallback;
	}

	public void setOnErrorCallback(OnErrorCallback onErrorCallback) {
		this.onErrorCallback = onErrorCallback;
	}

	public void setOnVehicleRemovedCallback(OnVehicleRemoved onVehicleRemoved) {
		this.onVehicleRemoved = onVehicleRemoved;
	}

	public void addOnVehicleAddedCallback(OnVehicleAdded callback) {
		vehicleAddedCallbacks.add(callback);
	}

	public void removeOnVehicleAddedCallback(OnVehicleAdded callback) {
		vehicleAddedCallbacks.remove(callback);
	}

	public void addVehicleSelectionChangedCallback(
			OnVehicleSelectionChanged callback) {
		this.vehicleSelectionChangedCallbacks.add(callback);
	}

	public void removeVehicleSelectionChangedCallback(
			OnVehicleSelectionChanged callback) {
		vehicleSelectionChangedCallbacks.remove(callback);
	}

	public void clearVehicleSelectionChangedCallback() {
		vehicleSelectionChangedCallbacks.clear();
	}

	public void setOnDataDownloadedCallback(
			OnDataDownloaded onDataDownloadedCallback) {
		this.onDataDownloadedCallback = onDataDownloadedCallback;
	}

	public void setUpdateCallback(OnVehicleUpdate updatecallback) {
		this.autoUpdatecallback = updatecallback;
	}

	public void setAutoSetSelectionToClosestOnDataRecv(
			OnVehicleUpdate updatecallback) {
		this.mSetSelectionOnClosest = true;
		this.autoUpdatecallback = updatecallback;
	}

	/**
	 * Synchronized with stop; without a map the reader is not started, and a running reader is
	 * never replaced.
	 */
	public synchronized void start() {
		if (googleMap != null)
			startReader();
	}

	/**
	 * Map objects are cleared before the workers are stopped.
	 */
	public synchronized void stop() {
		clear();
		stopReader();
		stopUpdater();
	}

	/**
	 * The query string is computed once, when the reader is created, and getVehicleParams records
	 * the location baseline at the same time.
	 */
	protected void startReader() {
		if (vehicleReader == null)
			(vehicleReader = new VehicleOverlayReader(getVehicleParams(), this))
					.start();
	}

	/**
	 * The updater is normally started through onStartUpdater, after the session is stored.
	 */
	protected void startUpdater() {
		if (vehicleUpdater == null)
			(vehicleUpdater = new VehicleOverlayUpdater(this)).start();
	}

	protected void stopReader() {
		if (vehicleReader != null)
			vehicleReader.stop();
		vehicleReader = null;
	}

	protected void stopUpdater() {
		if (vehicleUpdater != null)
			vehicleUpdater.stop();
		vehicleUpdater = null;
	}

	/**
	 * Only in location mode with a running updater, and at most once per 5 s: a check at t=0 makes
	 * calls at t=3000 return early, while t=5000 checks again. The timestamp advances even when
	 * nothing changed.
	 */
	protected void wakeUpdaterIfNeeded() {
		if (this.params == null && vehicleUpdater != null) {
			long ct = System.currentTimeMillis();
			if (ct < lastLocationUpdateCheck + 5000L)
				return;
			if (locationChanged())
				wakeUpdater();
			lastLocationUpdateCheck = ct;
		}
	}

	public byte getVehicleMinutesRoundingType() {
		return minuteRoundingType;
	}

	/**
	 * Lines are rebuilt only when the zoom differs from the last seen value; the selected vehicle
	 * is passed true.
	 */
	public void onCameraMovement(CameraPosition camerapos) {
		if (lastZoom != camerapos.zoom) {
			Object[] objs = vehicleContainer.values();
			for (int i = objs.length - 1; i >= 0; --i)
				((VehicleContainerObject) objs[i])
						.updateLineAndDev(((VehicleContainerObject) objs[i])
								.equals(selectedVehicle));
			lastZoom = camerapos.zoom;
		}
	}

	/**
	 * A vehicle matches when the marker equals either its marker or its vehicleNumber object; the
	 * first match in container order wins, null if none.
	 */
	public VehicleContainerObject findMarker(Marker marker) {
		Object[] vcs = vehicleContainer.values();
		if (vcs != null) {
			VehicleContainerObject vehicle;
			for (int i = 0; i < vcs.length; ++i) {
				vehicle = ((VehicleContainerObject) vcs[i]);
				if (marker.equals(vehicle.marker)
						|| marker.equals(vehicle.vehicleNumber)) {
					return vehicle;
				}
			}
		}
		return null;
	}

	/**
	 * Installs the map-drawing callbacks; each posts to the handler. Calling it twice adds a
	 * second vehicle-added callback, while the single-slot callbacks are replaced.
	 */
	public void defaultInit() {
		addOnVehicleAddedCallback(new OnVehicleAdded() {
			@Override
			public void onVehicleAdded(
					final VehicleContainerObject vehicleContainerObject) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The map is null after clearCallbacks, so late additions are dropped.
						if (googleMap == null)
							return;
						// Entries without vehicle data are neither drawn nor stored.
						if (vehicleContainerObject.vehicle != null) {
							vehicleContainerObject.init(googleMap);
							vehicleContainer.put(
									vehicleContainerObject.vehicle.id,
									vehicleContainerObject);
						}
					}
				});
			}
		});
		setOnVehicleRemovedCallback(new OnVehicleRemoved() {
			@Override
			public void onVehicleRemoved(
					final VehicleContainerObject vehicleContainerObject) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Deselect first so selection listeners still see the object before
						// cleanUp.
						if (vehicleContainerObject.equals(selectedVehicle))
							setSelectedVehicle(null, true);
						// -1 when there is no vehicle data.
						int id = vehicleContainerObject.vehicle != null ? vehicleContainerObject.vehicle.id
								: -1;
						vehicleContainerObject.cleanUp();
						vehicleContainer.remove(id);
					}
				});
			}
		});
		setOnNewRouteDownloadedCallback(new OnNewRouteDownloadedCallback() {
			@Override
			public void routeAdded(final int id,
					final JourneyMapPath journeyMapPath) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The downloaded route is drawn, then shown in the selected vehicle's
						// colors[10].
						if (googleMap != null) {
							addRoute(id, journeyMapPath, googleMap);
							if (selectedVehicle != null
									&& selectedVehicle.vehicle != null)
								showRoute(id, selectedVehicle.vehicle.colors[10]);
						}
					}
				});
			}
		});

		setOnSelectedVehicleMovedCallback(new OnSelectedVehicleMovedCallback() {
			@Override
			public void moveCameraTo(final int vehicleID, final LatLng pos) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						CameraUpdate update = CameraUpdateFactory
								.newLatLng(pos);
						if (googleMap != null)
							googleMap.animateCamera(update);
					}
				});
			}
		});

		setOnVehicleUpdatedCallback(new OnVehicleUpdatedCallback() {
			@Override
			public void onVehicleUpdated(final VehicleContainerObject object) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Only the selected vehicle gets true as the second update argument.
						boolean visible = object.equals(selectedVehicle);
						object.update(XUtils.getTime(), visible);
						if (visible) {
							if (currentState == VehicleSelectionState.SELECTED_FOLOW
									&& onSelectedVehicleMovedCallback != null) {
								// coords.get(-1) can throw ArrayIndexOutOfBoundsException;
								// catching it skips the camera move for a vehicle with no
								// position.
								try {
									onSelectedVehicleMovedCallback
											.moveCameraTo(
													object.vehicle.id,
													selectedVehicle.vehicle.coords
															.get(-1));
								} catch (ArrayIndexOutOfBoundsException e) {
									e.printStackTrace();
								}
							}
							if (onVehicleInformationChangedCallback != null) {
								onVehicleInformationChangedCallback
										.onVehicleUpdated(object);
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Adds marker-click selection on top of defaultInit. Clicking the already selected vehicle
	 * matches nothing, because it is skipped, so hasClicked stays false and the vehicle is
	 * deselected.
	 */
	public void defaultInit(IWrappedMap wmap) {
		defaultInit();
		wmap.addOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {
				VehicleContainerObject oldSelected = selectedVehicle;
				boolean hasClicked = false;
				Object[] objs = vehicleContainer.values();
				VehicleContainerObject vehicle;
				for (int i = objs.length - 1; i >= 0; --i) {
					vehicle = (VehicleContainerObject) objs[i];
					// Once a vehicle is selected, later iterations compare against the new
					// selection.
					if (!vehicle.equals(selectedVehicle)
							&& vehicle.onMarkerClick(marker)) {
						if (vehicle.vehicle != null) {
							showRoute(vehicle.vehicle.mapRouteId,
									vehicle.vehicle.colors[10]);
							setSelectedVehicle(vehicle, true);
						}
						hasClicked = true;
					}
				}
				// These listeners are notified here as well as inside setSelectedVehicle0.
				for (OnVehicleSelectionChanged callback : vehicleSelectionChangedCallbacks)
					callback.OnVehicleSelectionChanged(oldSelected,
							selectedVehicle);
				if (hasClicked) {
					if (googleMap != null)
						googleMap.animateCamera(CameraUpdateFactory
								.newLatLng(marker.getPosition()));
				} else
					setSelectedVehicle(null, true);
				// Returning false lets the map apply its own marker handling.
				return hasClicked;
			}
		});
	}

	/**
	 * Remove then add, so repeated calls leave one registration.
	 */
	public void setDefaultOnMapClickListener(IWrappedMap wmap) {
		wmap.removeOnMapClickListener(defaultOnMapClickListener);
		wmap.addOnMapClickListener(defaultOnMapClickListener);
	}

	public static List<LatLng> toList(LatLng[] arr) {
		List<LatLng> list = new ArrayList<LatLng>();
		for (int i = 0; i < arr.length; ++i)
			list.add(arr[i]);
		return list;
	}

	/**
	 * Parts are added hidden and non-geodesic; showRoute makes them visible and colors them.
	 */
	public static void addRoutePart(LatLng[] arr, GoogleMap fWrapped,
			List<Polyline> placeToStore) {
		PolylineOptions plo = new PolylineOptions();
		plo.addAll(toList(arr)).geodesic(false).visible(false);
		placeToStore.add(fWrapped.addPolyline(plo));
	}

	/**
	 * Depth-first: children's parts are added before this node's own gps part.
	 */
	public static void addRoute(JourneyMapPath jmp, GoogleMap gmap,
			List<Polyline> placeToStore) {
		if (jmp.childs != null)
			for (int i = 0; i < jmp.childs.length; ++i)
				addRoute(jmp.childs[i], gmap, placeToStore);
		if (jmp.gps != null) {
			addRoutePart(jmp.gps, gmap, placeToStore);
		}
	}

	/**
	 * Stores the polylines under id, replacing any earlier list reference for that id.
	 */
	public void addRoute(final int id, final JourneyMapPath jmp, GoogleMap gmap) {
		List<Polyline> list = new ArrayList<Polyline>();
		addRoute(jmp, gmap, list);
		polyRoutes.put(id, list);
	}

	/**
	 * Removes every route polyline from the map, cleans up all vehicles, and clears
	 * VehicleContainerObject's static state.
	 */
	public void clear() {
		for (Object o : polyRoutes.values()) {
			for (int i = ((List<Polyline>) o).size() - 1; i >= 0; --i)
				((List<Polyline>) o).get(i).remove();
			((List<Polyline>) o).clear();
		}
		polyRoutes.clear();
		for (Object obj : vehicleContainer.values())
			((VehicleContainerObject) obj).cleanUp();
		vehicleContainer.clear();
		if (selectedVehicle != null)
			selectedVehicle.cleanUp();

		selectedVehicle = null;
		currentList = null;
		VehicleContainerObject.clear();
	}

	/**
	 * Drops references only; polylines and markers stay on the map.
	 */
	public void clearOnly() {
		polyRoutes.clear();
		vehicleContainer.clear();
		currentList = null;
		selectedVehicle = null;
		VehicleContainerObject.clear();
	}

	/**
	 * -1 means the vehicle has no route.
	 */
	public List<Polyline> getRoute(int id) {
		return id == -1 ? null : (List<Polyline>) polyRoutes.get(id);
	}

	/**
	 * Walks from the end and stops at the first hidden part, relying on a route's parts being
	 * shown together.
	 */
	public void hideRoute() {
		if (currentList != null)
			for (int i = currentList.size() - 1; i >= 0; --i) {
				if (!currentList.get(i).isVisible())
					break;
				currentList.get(i).setVisible(false);
			}
		currentList = null;
	}

	/**
	 * Hides the current route, then shows and recolors every part of the requested one; an unknown
	 * id just hides the current route and leaves currentList null.
	 */
	public void showRoute(int routeID, int routeColor) {
		List<Polyline> list = getRoute(routeID);
		if (currentList != null)
			for (int i = currentList.size() - 1; i >= 0; --i) {
				if (!currentList.get(i).isVisible())
					break;
				currentList.get(i).setVisible(false);
			}
		if (list != null)
			for (int i = list.size() - 1; i >= 0; --i) {
				if (!list.get(i).isVisible())
					list.get(i).setVisible(true);
				list.get(i).setColor(routeColor);
			}
		currentList = list;
	}

	/**
	 * Old and new objects get onUnselected/onSelected in posted Runnables, so these run after the
	 * synchronous notifications below. The info callback gets the new object, possibly null,
	 * before selectedVehicle changes.
	 */
	private void setSelectedVehicle0(final VehicleContainerObject object,
			boolean makecurrentfollow) {
		final VehicleContainerObject old = selectedVehicle;
		if (selectedVehicle != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					old.onUnselected();
					old.update(XUtils.getTime(), false);
				}
			});
		}

		if (onVehicleInformationChangedCallback != null)
			onVehicleInformationChangedCallback.onVehicleUpdated(object);

		selectedVehicle = object;
		if (vehicleReader != null)
			vehicleReader.setSelectedVehicle(object);
		if (object != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					object.onSelected();
					object.update(XUtils.getTime(), true);
				}
			});
		}

		// When makecurrentfollow is false the previous follow state is kept.
		if (makecurrentfollow)
			if (object != null)
				setVehicleSelectionState(VehicleSelectionState.SELECTED_FOLOW);
			else
				setVehicleSelectionState(VehicleSelectionState.NOT_SELECTED);
		// A route id with no polylines sets the request flag and wakes the updater; the next
		// onNewRoute then draws it.
		if (object != null && object.vehicle != null
				&& object.vehicle.mapRouteId != -1
				&& polyRoutes.get(object.vehicle.mapRouteId) == null) {
			synchronized (ROUTE_DOWNLOAD_LOCK) {
				notifyOnRouteDownloaded = true;
			}
			wakeUpdater();
		}
		if (autoUpdatecallback != null)
			autoUpdatecallback.onUpdate(selectedVehicle == null ? false : true);
		if (vehicleSelectionChangedCallbacks != null)
			for (int i = 0; i < vehicleSelectionChangedCallbacks.size(); ++i)
				vehicleSelectionChangedCallbacks.elementAt(i)
						.OnVehicleSelectionChanged(old, object);
	}

	/**
	 * True when the selection differs; both null gives false.
	 */
	private boolean hasChangedVehicle(VehicleContainerObject selection) {
		return selectedVehicle != null ? !selectedVehicle.equals(selection)
				: selection == null ? false : true;
	}

	/**
	 * Selects the vehicle whose deptime equals departureTime; an already selected match returns
	 * true unchanged. No match, or a null time, deselects and returns false.
	 */
	public boolean setSelectedByDepartureTime(String departureTime,
			boolean doMovement) {
		VehicleContainerObject vehicle;
		if (vehicleContainer != null && departureTime != null) {
			Object[] objs = vehicleContainer.values();
			for (int i = objs.length - 1; i >= 0; --i) {
				vehicle = ((VehicleContainerObject) objs[i]);
				if (vehicle.vehicle == null)
					continue;
				if (departureTime.equals(vehicle.vehicle.deptime)) {
					if (vehicle.equals(selectedVehicle))
						return true;
					setSelectedVehicle(vehicle, doMovement);
					return true;
				}
			}
		}
		setSelectedVehicle(null, doMovement);
		return false;
	}

	/**
	 * Collects matching vehicles other than the selected one, scanning the container from the end,
	 * and selects the first collected; with no match it deselects. A null departureTime does
	 * nothing.
	 */
	public void toggleSelectedWithDepartureTime(String departureTime) {
		VehicleContainerObject vehicle;
		if (vehicleContainer != null && departureTime != null) {
			Object[] objs = vehicleContainer.values();
			ArrayList<VehicleContainerObject> list = new ArrayList<VehicleContainerObject>();
			for (int i = objs.length - 1; i >= 0; --i) {
				vehicle = (VehicleContainerObject) objs[i];
				if (vehicle.vehicle == null)
					continue;
				if (departureTime.equals(vehicle.vehicle.deptime)
						&& !vehicle.equals(selectedVehicle))
					list.add(vehicle);
			}
			int len = list.size();
			if (len > 0) {
				vehicle = list.get(0);
				for (int i = 0; i < len; ++i)
					if (list.get(i).equals(selectedVehicle)) {
						if (i + 1 < len)
							vehicle = list.get(i + 1);
						break;
					}
				setSelectedVehicle(vehicle, true);
				return;
			}
			setSelectedVehicle(null, true);
		}
	}

	public void setAutoSelect(boolean autoSelect) {
		mSetSelectionOnClosest = autoSelect;
	}

	/**
	 * Picks the vehicle with the smallest straight-line distance from its last coordinate to the
	 * stop; ties keep the one found first (the higher index) because the test is strict. Vehicles
	 * without data or positions are skipped, and no candidate deselects.
	 */
	public void setSelectionToClosest(LayerPoint stoparea) {
		IntegerMap containers = vehicleContainer;
		Object[] vehicles = containers.values();
		int bestIndex = -1;
		float best = Float.MAX_VALUE;
		Location locStop = new Location("");
		LatLng latLngStop = stoparea.getLocation();
		locStop.setLatitude(latLngStop.latitude);
		locStop.setLongitude(latLngStop.longitude);
		Location locVehicle = new Location("");
		for (int i = vehicles.length - 1; i >= 0; --i) {
			VehicleContainerObject vc = (VehicleContainerObject) vehicles[i];
			LatLng latLngVehicle = null;
			try {
				latLngVehicle = vc.vehicle.coords.get(-1);
			} catch (ArrayIndexOutOfBoundsException e) {
				continue;
			} catch (NullPointerException e) {
				continue;
			}
			locVehicle.setLatitude(latLngVehicle.latitude);
			locVehicle.setLongitude(latLngVehicle.longitude);
			float distance = locVehicle.distanceTo(locStop);
			if (distance < best) {
				best = distance;
				bestIndex = i;
			}
		}

		setSelectedVehicle(
				bestIndex == -1 ? null : (VehicleContainerObject) vehicles[bestIndex],
				true);
		// The camera moves only while the flag is still set; onSetSelectionToClosest clears it
		// before calling, so only direct calls with the flag set move here.
		if (selectedVehicle != null && mSetSelectionOnClosest
				&& selectedVehicle.vehicle != null) {
			try {
				moveCamera(selectedVehicle.vehicle.coords.get(-1));
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		}
	}

	/**
	 * Selects every entry with that id without stopping at the first, keeps the current selection
	 * when none matches, and returns false in every case.
	 */
	public boolean setSelectedVehicleByID(int id, boolean makecurrentfollow) {
		Object[] vcs = vehicleContainer.values();
		for (int i = vcs.length - 1; i >= 0; --i) {
			VehicleContainerObject vc = (VehicleContainerObject) vcs[i];
			if (vc == null)
				continue;
			if (vc.getID() == id) {
				setSelectedVehicle0(vc, makecurrentfollow);
				try {
					if (vc.vehicle != null)
						moveCamera(vc.vehicle.coords.get(-1));
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			}
		}

		return false;
	}

	/**
	 * Only objects present in vehicleContainer can be selected; anything else, including null,
	 * deselects and returns false. The follow state is set before moveCamera, so makecurrentfollow
	 * true also pans the camera.
	 */
	public boolean setSelectedVehicle(VehicleContainerObject selection,
			boolean makecurrentfollow) {
		Object[] vcs = vehicleContainer.values();
		for (int i = vcs.length - 1; i >= 0; --i) {
			VehicleContainerObject vc = (VehicleContainerObject) vcs[i];
			if (vc == null)
				continue;
			if (vc.equals(selection)) {
				setSelectedVehicle0(vc, makecurrentfollow);
				try {
					if (vc.vehicle != null)
						moveCamera(vc.vehicle.coords.get(-1));
				} catch (ArrayIndexOutOfBoundsException e) {
				}
				return true;
			}
		}
		setSelectedVehicle0(null, makecurrentfollow);
		return false;
	}

	public void setVehicleSelectionState(VehicleSelectionState state) {
		currentState = state;
	}

	/**
	 * Pans only in SELECTED_FOLOW with a moved callback set.
	 */
	private void moveCamera(int vehicleID, LatLng coord) {
		if (currentState == VehicleSelectionState.SELECTED_FOLOW
				&& onSelectedVehicleMovedCallback != null)
			onSelectedVehicleMovedCallback.moveCameraTo(vehicleID, coord);
	}

	/**
	 * Uses the selected vehicle's id, so nothing happens without a selection.
	 */
	private void moveCamera(LatLng coord) {
		if (currentState == VehicleSelectionState.SELECTED_FOLOW
				&& onSelectedVehicleMovedCallback != null
				&& selectedVehicle != null && selectedVehicle.vehicle != null) {
			onSelectedVehicleMovedCallback.moveCameraTo(selectedVehicle.vehicle.id,
					coord);
		}
	}

	public final VehicleContainerObject getSelectedVehicle() {
		return selectedVehicle;
	}

	protected void wakeUpdater() {
		if (vehicleUpdater != null)
			vehicleUpdater.wake();
	}

	/**
	 * Compares the current camera center and radius with the baseline from getVehicleParams.
	 */
	protected boolean locationChanged() {
		Location loc = getMapLocation();
		return locationChanged(loc, getMapRadius(loc));
	}

	/**
	 * Changed when there is no baseline, the radius moved by more than 50 m, or the center moved
	 * more than 100 m; e.g. lastRadius 1200 and radius 1260 gives true.
	 */
	protected boolean locationChanged(Location loc, float radius) {
		if (loc == null)
			return false;
		if (lastLocation == null
				|| Math.abs(radius - lastRadius) > 50F
				|| loc.distanceTo(lastLocation) > 100F)
			return true;
		return false;
	}

	/**
	 * Fixed params win; otherwise records the location baseline and builds a region, center and
	 * radius query.
	 */
	protected String getVehicleParams() {
		if (this.params != null)
			return this.params;
		// getMapLocation never returns null, so without a map this records 0,0.
		lastLocation = getMapLocation();
		if (lastLocation != null)
			return getCoordinateRadiusParam(lastLocation,
					lastRadius = getMapRadius(lastLocation));
		return "";
	}

	/**
	 * Builds r=regionId&c=lat,lon&ra=radius with each coordinate URL-encoded and the radius
	 * rounded, e.g. 1234.6 m gives ra=1235.
	 */
	protected String getCoordinateRadiusParam(Location loc, float radius) {
		if (loc != null) {
			StringBuilder buf = new StringBuilder("r=");
			buf.append(regionId);
			buf.append("&c="
					+ StringUtils.urlEncode(String.valueOf(loc.getLatitude())));
			buf.append(',').append(
					StringUtils.urlEncode(String.valueOf(loc.getLongitude())));
			buf.append("&ra=").append(Math.round(radius));
			return buf.toString();
		} else
			return "";
	}

	protected LatLng getMapCenter() {
		return googleMap != null ? googleMap.getCameraPosition().target : null;
	}

	/**
	 * Southwest minus northeast latitude of the visible region, or 0 without a map.
	 */
	protected double getLatitudeSpan() {
		if (googleMap != null) {
			VisibleRegion region = googleMap.getProjection().getVisibleRegion();
			return region.latLngBounds.southwest.latitude
					- region.latLngBounds.northeast.latitude;
		}
		return 0.;
	}

	protected double getLongitudeSpan() {
		if (googleMap != null) {
			VisibleRegion region = googleMap.getProjection().getVisibleRegion();
			return region.latLngBounds.northeast.longitude
					- region.latLngBounds.southwest.longitude;
		}
		return 0.;
	}

	/**
	 * Always returns a Location; it stays at 0,0 when there is no map center.
	 */
	protected Location getMapLocation() {
		LatLng center = getMapCenter();
		Location loc = new Location("");
		if (center != null) {
			loc.setLatitude(center.latitude);
			loc.setLongitude(center.longitude);
		}
		return loc;
	}

	/**
	 * Distance from the center to a point offset by half of each span, times 1.5, capped at 5000
	 * m: 2000 m gives 3000, 4000 m gives 5000. A null location gives 5000.
	 */
	protected float getMapRadius(Location location) {
		if (location != null) {
			double latitudeSpan = getLatitudeSpan();
			double longitudeSpan = getLongitudeSpan();
			float[] results = new float[1];
			Location.distanceBetween(
					location.getLatitude(),
					location.getLongitude(),
					location.getLatitude() + latitudeSpan
							/ 2.,
					location.getLongitude() + longitudeSpan
							/ 2., results);
			float radius = results[0] * 1.5F;
			// capped at 5 km
			return radius > 5000F ? 5000F : radius;
		}
		return 5000F;
	}

	/**
	 * Reused by getLatnessText; toString returns a new String, so callers are unaffected by later
	 * reuse.
	 */
	final StringBuffer str = new StringBuffer();

	/**
	 * Integer.MIN_VALUE means no lateness and gives null. Otherwise a leading space and the label;
	 * for nonzero lateness the magnitude of vehicle.lateness divided by 60000 (90000 gives 1.5) is
	 * formatted by StringUtils.toString with precision argument 1, followed by a unit string.
	 */
	private String getLatnessText(int lateness, Vehicle vehicle,
			byte minuteRoundingType) {
		if (lateness != Integer.MIN_VALUE) {
			str.setLength(0);
			str.append(' ').append(
					vehicle.getLatenessLabel(minuteRoundingType));
			if (lateness != 0)
				str
						.append(' ')
						.append(StringUtils
								.toString(
										Math.abs(vehicle.lateness) / 60000F,
										1))
						.append(" ")
						.append(MobiTimeApplication.instance
								.getString(R.string.tr_16_412));
			return str.toString();
		}
		return null;
	}

	/**
	 * One entry per vehicle with data, in container order; duplicates are kept.
	 */
	public String[] getVehicleDepartureTimes() {
		Object[] objs = vehicleContainer.values();
		Vector<String> list = new Vector<String>();
		for (int i = 0; i < objs.length; ++i) {
			VehicleContainerObject vc = (VehicleContainerObject) objs[i];
			if (vc.vehicle != null)
				list.add(vc.vehicle.deptime);
		}
		String[] retarr = new String[list.size()];
		list.copyInto(retarr);
		return retarr;
	}

	/**
	 * The worker callbacks below run nothing inline; each posts to the handler so map and
	 * container changes stay on its thread.
	 */
	public void onClear() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				clear();
			}
		});
	}

	/**
	 * The session is stored before the updater starts, so the updater can read it through
	 * getSession.
	 */
	public void onStartUpdater(final String session) {
		handler.post(new Runnable() {
			public void run() {
				VehicleHelper.this.session = session;
				startUpdater();
			}
		});
	}

	public void onInformationChange(final VehicleContainerObject obj) {
		handler.post(new Runnable() {
			public void run() {
				if (onVehicleInformationChangedCallback != null)
					onVehicleInformationChangedCallback.onVehicleUpdated(obj);
			}
		});
	}

	public void onVehicleAdded(final VehicleContainerObject obj) {
		handler.post(new Runnable() {
			public void run() {
				if (vehicleAddedCallbacks != null)
					for (OnVehicleAdded callback : vehicleAddedCallbacks)
						callback.onVehicleAdded(obj);
			}
		});
	}

	public void onVehicleUpdated(final VehicleContainerObject obj) {
		handler.post(new Runnable() {
			public void run() {
				if (onVehicleUpdated != null)
					onVehicleUpdated.onVehicleUpdated(obj);
			}
		});
	}

	public void onVehicleRemoved(final VehicleContainerObject obj) {
		handler.post(new Runnable() {
			public void run() {
				if (onVehicleRemoved != null)
					onVehicleRemoved.onVehicleRemoved(obj);
			}
		});
	}

	public void onMoveCamera(final LatLng coordinate) {
		handler.post(new Runnable() {
			public void run() {
				moveCamera(coordinate);
			}
		});
	}

	public void onSetSelection(final VehicleContainerObject obj,
			final boolean follow) {
		handler.post(new Runnable() {
			public void run() {
				setSelectedVehicle(obj, follow);
			}
		});
	}

	/**
	 * Acts only while armed and with vehicles present, disarming before selecting.
	 */
	public void onSetSelectionToClosest() {
		handler.post(new Runnable() {
			public void run() {
				if (mSetSelectionOnClosest && vehicleContainer != null
						&& vehicleContainer.size() > 0) {
					mSetSelectionOnClosest = false;
					setSelectionToClosest(stopArea);
				}
			}
		});
	}

	public void onAutoUpdate(final boolean updated) {
		handler.post(new Runnable() {
			public void run() {
				if (autoUpdatecallback != null)
					autoUpdatecallback.onUpdate(updated);
			}
		});
	}

	/**
	 * The flag is read and cleared under the lock, so only a route that was requested is
	 * forwarded; unrequested routes are dropped without being drawn.
	 */
	public void onNewRoute(final int id, final JourneyMapPath jmp) {
		handler.post(new Runnable() {
			public void run() {

				if (onNewRouteDownloadedCallback != null) {
					boolean notify;
					synchronized (ROUTE_DOWNLOAD_LOCK) {
						notify = notifyOnRouteDownloaded;
						notifyOnRouteDownloaded = false;
					}
					if (notify)
						onNewRouteDownloadedCallback.routeAdded(id, jmp);
				}
			}
		});
	}

	/**
	 * Removes the entry only; polylines already on the map stay there.
	 */
	public void onRemoveRoute(final int id) {
		handler.post(new Runnable() {
			public void run() {
				polyRoutes.remove(id);
			}
		});
	}

	public void onDataDownloaded() {
		handler.post(new Runnable() {
			public void run() {
				if (onDataDownloadedCallback != null)
					onDataDownloadedCallback.onDataFetched();
			}
		});
	}

	public void onError() {
		handler.post(new Runnable() {
			public void run() {
				if (onErrorCallback != null)
					onErrorCallback.OnError();
			}
		});
	}

	public void onNewParameterRoundingType(final byte minuteRoundingType) {
		handler.post(new Runnable() {
			public void run() {
				VehicleHelper.this.minuteRoundingType = minuteRoundingType;
			}
		});
	}

	public void onNewParameterSpeedTextDesc(
			final SpeedTextDescription[] std) {
		handler.post(new Runnable() {
			public void run() {
				VehicleHelper.this.stds = std;
			}
		});
	}

	public String getSession() {
		return session;
	}

	public String getParamseters() {
		return params;
	}

	public Location getLocation() {
		return getMapLocation();
	}

	public float getRadius(Location location) {
		return getMapRadius(location);
	}

	/**
	 * -1 when nothing is selected or the selection has no vehicle data.
	 */
	public int getSelectedVehicleID() {
		if (selectedVehicle != null && selectedVehicle.vehicle != null) {
			return selectedVehicle.vehicle.id;
		}
		return -1;
	}

	public int getRegionID() {
		return regionId;
	}

	/**
	 * Returns the text of the first band whose speed is above the given speed, else the last
	 * band's text: with 10 "slow", 50 "medium", 100 "fast", speed 30 gives "medium" and 120 gives
	 * "fast". Null or empty stds give null.
	 */
	private String getSpeedTextDescription(int speed) {
		if (stds == null)
			return null;
		String txt = null;
		for (SpeedTextDescription std : stds) {
			txt = std.text;
			if (speed < std.speed)
				break;
		}
		return txt;
	}

	/**
	 * -1 gives "-"; without a matching band it falls back to a label plus the speed in km/h.
	 */
	public String getSpeedText(int speed) {
		String txt;
		if (speed == -1)
			txt = "-";
		else {
			txt = getSpeedTextDescription(speed);
			if (txt == null)
				txt = MobiTimeApplication.instance
						.getString(R.string.tr_16_473)
						+ " "
						+ Integer.toString(speed) + " km/h";
		}
		return txt;
	}

	/**
	 * Indexes past the end clamp to the last level (index 25 gives 50); there is no lower clamp,
	 * so a negative index throws.
	 */
	public static int getRadius(int index) {
		return ZOOM_LEVELS[index < ZOOM_LEVELS.length ? index
				: ZOOM_LEVELS.length - 1];
	}
}
