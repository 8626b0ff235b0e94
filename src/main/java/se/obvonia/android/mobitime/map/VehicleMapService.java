/*
 * Keeps live vehicle positions from a background reader and updater, draws them as markers on a
 * Google map, and tracks which vehicle is selected, whether the camera follows it, and which
 * cached route is drawn for it. A client binds through LocalBinder and calls registerListener with
 * query params and a MapView. Once the map is ready, the service installs click listeners,
 * re-creates markers and starts or re-targets the reader. Reader and updater callbacks are mostly
 * posted to the Handler created in onCreate, where they update markers, the route cache and the
 * listener. unregisterListener clears the map but keeps the data until a reset timer fires, which
 * stops both workers and drops cached state.
 */
package se.obvonia.android.mobitime.map;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.stoparea.Models.SpeedTextDescription;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.Models.VehicleContainerObject;
import se.obvonia.android.mobitime.stoparea.runnables.VehicleOverlayReader2;
import se.obvonia.android.mobitime.stoparea.runnables.VehicleOverlayUpdater2;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.OneTimer;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;

public class VehicleMapService extends Service implements OnMapReadyCallback, VehicleOverlayReader2.IOnAction, VehicleOverlayUpdater2.IOnActionUpdate{
	/**
	 * Marker value for an unknown speed; getSpeedText turns it into "-" instead of looking up a
	 * description.
	 */
	public static final int SPEED_NOT_SET = -1;
	/**
	 * Reset to NOT_SELECTED on every registerListener; moveCamera and onVehicleUpdated move the
	 * camera only in SELECTED_FOLOW.
	 */
	private VehicleSelectionState currentState = VehicleSelectionState.NOT_SELECTED;
	private final static String TAG = "VehicleMapService";
	private IBinder binder = new LocalBinder();
	private VehicleOverlayReader2 reader;
	private VehicleOverlayUpdater2 updater;
	private Handler handler;
	private IVehicleMapListener listener;
	private GoogleMap googleMap;
	private TimerTask timerTask;
	/**
	 * 1000 * 30 = 30000, the delay handed to OneTimer before an unregistered service stops its
	 * workers and drops its data.
	 */
	private final static long RESET_TIMER_DURATION = 1000 * 30;
	private GoogleMap.OnMapClickListener mapClickListener;
	/**
	 * Filled by onNewParameter; the lookup treats each entry's speed as an upper bound, taken in
	 * array order.
	 */
	private SpeedTextDescription[] speedTextDescriptions;
	/**
	 * Set by onNewParameter with id 0 and stays 0 until then.
	 */
	private byte minuteRoundingType;
	public byte getMinuteRoundingType(){
		return minuteRoundingType;
	}
	/**
	 * Returns the text of the first entry whose speed is greater than the given speed, or the last
	 * entry's text when none is. It returns null when no descriptions were received or the array
	 * is empty. Example with entries (10, "slow"), (50, "medium"): speed 30 passes 10 and stops at
	 * 50, giving "medium"; speed 80 passes both and also gives "medium"; speed 5 gives "slow".
	 */
	public String getSpeedTextDescription(int speed) {
		if (speedTextDescriptions == null) return null;
		java.lang.String text = null;
		for (int i=0; i< speedTextDescriptions.length; i++) {
			 text = speedTextDescriptions[i].text;
			 if (speed < speedTextDescriptions[i].speed) {
				 break;
			 }
		}
		return text;
	}
	
	public String getSpeedText(int speed) {
		String s;
		if (speed == SPEED_NOT_SET) {
			s = "-";
		}else {
			s = getSpeedTextDescription(speed);
			if (s == null){
				// Without descriptions the speed is shown as a number, e.g. 42 becomes the
				// translated prefix followed by " 42 km/h".
				s = MobiTimeApplication.instance.getString(R.string.tr_16_473) + " " + Integer.toString(speed) + " km/h";
			}
		}
		return s;
	}	
	@Override
	public IBinder onBind(Intent intent) {
		LogUtils.print_trace();
		return binder;
	}

	private void LOG(String s) {
		LogUtils.d(TAG, s);
	}

	/**
	 * Only one listener is held at a time; registerListener replaces it, and unregisterListener
	 * clears it whatever argument it gets.
	 */
	public interface IVehicleMapListener {
		public void onVehicleSelectionChanged(Vehicle old, Vehicle newOne, boolean fromUser);

		public void onVehicleInformationUpdated(Vehicle vehicle);

		public void onSelectedVehicleRemoved(VehicleContainerObject vehicle);

		public void onMapRecived(GoogleMap map);
	
	}

	/**
	 * The map is handed to the listener before markers and click listeners are installed, so the
	 * client can configure it first.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		if (listener !=null) listener.onMapRecived(googleMap);

		onGoogleMapReady();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created on the thread that runs onCreate, which for a service is the main thread, so
		// every runOnUiThread post lands there.
		handler = new Handler();
	}

	
	public enum VehicleSelectionState{
		NOT_SELECTED, //Nothing selected
		SELECTED_FOLOW, //Vehicle selected, camera follows it
		SELECTED_NOT_FOLOW; //Vehicle selected, camera does not follow it
	}
	
	/**
	 * Overload that keeps the drawn route unless the params change.
	 */
	public void registerListener(IVehicleMapListener listener, String params, MapView map, Runnable onDataDownloaded, boolean trackChanges, GoogleMap.OnMarkerClickListener clickListener, GoogleMap.OnMapClickListener mapClickListener){
		registerListener(listener, params, map, onDataDownloaded, trackChanges, clickListener, mapClickListener, false);
	}
	/**
	 * Re-registering cancels a pending reset timer, so a client that returns before it fires keeps
	 * the reader, vehicles and route cache. Params must be non-null because equals is called on
	 * them. A change, including after the timer nulled the stored params, drops the selection and
	 * hides the route. With a null MapView no map callback is requested, so this call sets up
	 * neither markers nor the reader.
	 */
	public void registerListener(IVehicleMapListener listener, String params, MapView map, Runnable onDataDownloaded, boolean trackChanges, GoogleMap.OnMarkerClickListener clickListener, GoogleMap.OnMapClickListener mapClickListener, boolean forceResetRoute) {
		cancelTimer();
		allowChangesToSelectionState = trackChanges;
		this.onDataDownloadedCallback = onDataDownloaded;
		markerClickListener = clickListener;
		this.mapClickListener = mapClickListener;
		currentState = VehicleSelectionState.NOT_SELECTED;
		if (!params.equals(this.params)) {
			hideRoute();
			selectedVehicle = null;
			LOG("RESETTING SELECTED AS PARAMS CHANGED");
		}else if (forceResetRoute) {
			hideRoute();
		}
		this.params = params;
		this.listener = listener;
		if (map != null) {
			map.getMapAsync(this);
		}
	}

	/**
	 * Map listeners are always installed, but markers and workers are set up only while a listener
	 * is registered. If no updater exists, startReader is called, which does nothing when a reader
	 * already runs. Otherwise the updater gets the new params and restarts the reader only when
	 * they differ; if the comparison throws, it is told not to restart.
	 */
	private void onGoogleMapReady() {
		initMapListeners();

		if (listener != null) {
			initMapMarkers();

			if (updater == null) {
				startReader(params);
			} else {
				boolean restartReader = false;
				try {
					restartReader = !updater.getParams().equals(params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				updater.setParams(params, restartReader);
			}

		}
	}

	/**
	 * Vehicle containers stay in the reader; only their markers, the map's drawings and the click
	 * listeners go, so initMapMarkers can rebuild them on a later map.
	 */
	private void cleanUpMap(GoogleMap map) {
		if (map != null) {
			for (Object o : getVehicles().values()) {
				if (o instanceof VehicleContainerObject) {
					((VehicleContainerObject) o).cleanUpMarkers();
				}
			}
			removeMapListeners(map);
			map.clear();
		}
	}

	/**
	 * Each cached container is re-attached to the current map and refreshed as unselected. The
	 * stored selection is swapped for the reader's container whose vehicle equals it. That
	 * selection is then replayed through onMarkerClick with fromOnResume true, which bypasses the
	 * already-selected check and leaves the follow state unchanged.
	 */
	private void initMapMarkers() {
		IntegerMap map = getVehicles();
		if (map != null) {
			for (Object o : map.values()) {
				if (o instanceof VehicleContainerObject) {
					VehicleContainerObject container = (VehicleContainerObject) o;
					container.init(googleMap, true);
					container.update(XUtils.getTime(), false);
					if (selectedVehicle != null) {
						if (container.vehicle != null && container.vehicle.equals(selectedVehicle.vehicle)) {
							selectedVehicle = container;
						}
					}
				}
			}
		}
		if (selectedVehicle != null) {
			selectedVehicle.onSelected();
			selectedVehicle.update(XUtils.getTime(), true);
			onMarkerClick(selectedVehicle.marker, true);
		}

	}

	
	/**
	 * The data-downloaded callback and the marker listener are cleared too. The reset timer then
	 * starts, so the workers stop unless a client registers again before it fires.
	 */
	public void unregisterListener(IVehicleMapListener listener) {
		onDataDownloadedCallback = null;
		markerClickListener = null;
		cleanUpMap(googleMap);
		this.listener = null;
		startTimer();
	}

	/**
	 * Scans containers from the end; a container may claim the marker only if it is not already
	 * selected, unless the selection is being replayed. The loop does not break, so if several
	 * claim the marker, the one nearest index 0 ends up selected. A tap on the selected vehicle's
	 * own marker is therefore not found and deselects it.
	 */
	public boolean onMarkerClick(Marker marker, boolean fromOnResume) {//Touch map
		boolean found = false;
		VehicleContainerObject oldSelection = selectedVehicle;

		Object[] a = getVehicles().values();

		for (int i = a.length - 1; i >= 0; i--) { // Go backwards
			// Every value is cast, so the reader's map must hold only VehicleContainerObject
			// entries.
			VehicleContainerObject vehicle = ((VehicleContainerObject) a[i]);
			boolean consume = (!vehicle.equals(selectedVehicle) || fromOnResume) && vehicle.onMarkerClick(marker);
			if (consume) {
				found = true;
				if (vehicle.vehicle != null) {
					// The route comes from the route cache and is drawn with the vehicle's colors
					// entry at index 10; an uncached route draws nothing here.
					showRoute(vehicle.vehicle.mapRouteId, vehicle.vehicle.colors[10]);
					setSelectedVehicle(vehicle, !fromOnResume && allowChangesToSelectionState);
				}

			}
		}

		Vehicle oldVehicle = null;
		if (oldSelection != null) {
			oldVehicle = oldSelection.vehicle;
		}
		Vehicle newVehicle = null;
		if (selectedVehicle != null) {
			newVehicle = selectedVehicle.vehicle;
		}
		if (listener != null) {
			listener.onVehicleSelectionChanged(oldVehicle, newVehicle, !fromOnResume);
		}

		if (found) {

			// Replays after resume, and clients that disabled tracking, keep the current follow
			// state.
			if (!fromOnResume && allowChangesToSelectionState) {
				setVehicleSelectionState(VehicleSelectionState.SELECTED_FOLOW);
			}

			if (googleMap != null && marker != null) {
				googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
			}

		} else {
			// The deselection counts as user-driven only for a real tap with tracking allowed;
			// only then is the state reset to NOT_SELECTED.
			setSelectedVehicle(null, (fromOnResume || !allowChangesToSelectionState)?false:true);
		}
		return found;
	}

	/**
	 * Set from registerListener's trackChanges; when false, setVehicleSelectionState ignores every
	 * change, freezing currentState.
	 */
	private boolean allowChangesToSelectionState = true;

	private void initMapListeners() {
		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() { //TOUCHING MAP

					@Override
					public void onMapClick(LatLng latLng) {
						// A tap on empty map always clears the selection and route; the client's
						// own map click listener runs afterwards.
						setSelectedVehicle(null, allowChangesToSelectionState);
						hideRoute();

						if (allowChangesToSelectionState) {
							setVehicleSelectionState(VehicleSelectionState.NOT_SELECTED);
						}
						if (mapClickListener != null) {
							mapClickListener.onMapClick(latLng);
						}

					}
				});

		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				// The client's marker listener is offered only titled markers and takes the tap by
				// returning true; otherwise the tap is handled as a vehicle tap.
				if (markerClickListener != null && marker != null) {
					if (marker.getTitle() != null) {
						if (markerClickListener.onMarkerClick(marker)) {
							return true;
						}
					}
				}
				VehicleMapService.this.onMarkerClick(marker, false);
				// Returning true consumes the event, so the map skips its default marker behaviour
				// such as centering or opening an info window.
				return true;
			}
		});
	}

	private GoogleMap.OnMarkerClickListener markerClickListener;

	private void removeMapListeners(GoogleMap map) {
		if (map != null) {
			map.setOnMarkerClickListener(null);
			map.setOnMapClickListener(null);
		}
	}

	/**
	 * Any pending timer is replaced, so at most one reset is scheduled. When it fires, it stops
	 * both workers and nulls params, so the next registerListener sees changed params and drops
	 * the old selection. The cleanup of map objects is posted to the handler rather than done
	 * inside the timer task.
	 */
	private void startTimer() {
		LOG("Starting cancel timer");
		cancelTimer();
		timerTask = new TimerTask() {

			@Override
			public void run() {
				LOG("Timer triggerd");
				stop();
				params = null;
				handler.post(new Runnable() {

					@Override
					public void run() {
						clearMapObjects();
					}
				});
			}
		};
		OneTimer.instance().schedule(timerTask, RESET_TIMER_DURATION);

	}


	/**
	 * Empties the route cache, the selection and the static container state; it is called only
	 * from the reset timer.
	 */
	private void clearMapObjects() {
		mapRoutes.clear();
		selectedVehicle = null;
		if (reader != null) reader.clear();
		VehicleContainerObject.clear();
	}

	private void cancelTimer() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	private String params;
	private VehicleContainerObject selectedVehicle = null;

	/**
	 * Nulling both workers makes the next onGoogleMapReady start a new reader instead of
	 * re-targeting an updater.
	 */
	public void stop() {
		stopReader();
		stopUpdater();
	}

	/**
	 * Does nothing when a reader exists, so s is then ignored.
	 */
	private void startReader(String s) {
		if (reader == null) {
			LOG("Starting reader");
			reader = new VehicleOverlayReader2(s, this);
			reader.start();
		}

	}

	/**
	 * A running updater is re-targeted with setParams instead of being replaced.
	 */
	private void startUpdater(String vIdStr, String s) {
		if (updater == null) {
			LOG("Starting updater");
			updater = new VehicleOverlayUpdater2(vIdStr, s, this);
			updater.start();
		} else {
			updater.setParams(vIdStr, s);
		}
	}

	private void stopReader() {
		if (reader != null) {
			LOG("Stopping reader");
			reader.stop();
		}
		reader = null;
	}

	private void stopUpdater() {
		if (updater != null) {
			LOG("Stopping updater");
			updater.stop();
		}
		updater = null;
	}

	private void runOnUiThread(Runnable r) {
		handler.post(r);
	}

	/**
	 * Called by the reader to launch or re-target the updater; unlike the other callbacks, it is
	 * not posted to the handler.
	 */
	@Override
	public void onStartUpdater(final String vIdStr, final String s) {
		LOG("Start Updater: s=" + vIdStr);
		startUpdater(vIdStr, s);

	}

	/**
	 * If the map is not ready, the container stays without markers; initMapMarkers creates them
	 * once onGoogleMapReady runs.
	 */
	@Override
	public void onVehicleAdded(final VehicleContainerObject obj) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (obj != null) {
					if (googleMap != null) {
						obj.init(googleMap, true);
					}
				}
			}
		});
	}

	/**
	 * Updates are applied only while a client is registered. The selected vehicle is refreshed as
	 * selected, the camera follows it in SELECTED_FOLOW, and the client gets its new data; a null
	 * object sends a null update.
	 */
	@Override
	public void onVehicleUpdated(final VehicleContainerObject obj) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					if (obj != null) {
						boolean selected = obj.equals(selectedVehicle);
						obj.update(XUtils.getTime(), selected);
						if (selected) {
							if (currentState == VehicleSelectionState.SELECTED_FOLOW) {
								try {
									// A failing coordinate lookup must not stop the listener
									// update below.
									moveCamera(selectedVehicle.vehicle.coords.get(-1));
								} catch (ArrayIndexOutOfBoundsException e) {
									e.printStackTrace();
								}
							}
							listener.onVehicleInformationUpdated(obj.vehicle);
						}
					} else {
						listener.onVehicleInformationUpdated(null);
					}
				}
			}
		});
	}

	/**
	 * selectedVehicle is cleared before setSelectedVehicle so the removed container is not
	 * unselected again just before cleanUp. The deselection counts as user-driven, which resets
	 * the state to NOT_SELECTED when tracking is allowed.
	 */
	@Override
	public void onVehicleRemoved(final VehicleContainerObject obj) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (obj != null) {
					if (obj.equals(selectedVehicle)) {
						selectedVehicle = null;
						setSelectedVehicle(null, true);
						hideRoute();
						LOG("Vehicle removed selected: " + obj.vehicle.toString());
						if (listener != null) {
							listener.onSelectedVehicleRemoved(obj);
						}
					}
					obj.cleanUp();
				}
			}
		});
	}

	/**
	 * Routes are only cached here. If the selected vehicle uses this route id, the route is drawn
	 * now, completing the wake sent from setSelectedVehicle0.
	 */
	@Override
	public void onNewRoute(final int id, final JourneyMapPath jmp) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (googleMap != null) {
					addRoute(id, jmp, googleMap);
					if (selectedVehicle != null && selectedVehicle.vehicle != null && selectedVehicle.vehicle.mapRouteId == id) {
						showRoute(id, selectedVehicle.vehicle.colors[10]);
					}
				}
			}
		});
	}

	/**
	 * Only the cache entry goes; polylines already drawn stay until showRoute removes them or
	 * hideRoute hides them.
	 */
	@Override
	public void onRemoveRoute(final int id) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mapRoutes.remove(id);
			}
		});
	}

	/**
	 * paramId 1 replaces the speed text table with one entry per element of the array read with
	 * index 4, or with null if there is none. paramId 0 sets the minute rounding type, truncated
	 * to a byte. Other ids are ignored.
	 */
	@Override
	public void onNewParameter(int paramId, ProtocolBufferInput pb) {
		switch (paramId){
		case 1:
			ProtocolBufferInput[] array = pb.getProtocolBufferInputArray(4);
			SpeedTextDescription[] d = null;
			if (array != null) {
				d = new SpeedTextDescription[array.length];
				for (int i=0; i< d.length; i++) {
					d[i] = new SpeedTextDescription(array[i]);
				}
			}
			speedTextDescriptions = d;
			break;
		case 0:
			minuteRoundingType = (byte)pb.getInt32(4);
			break;
		}
	}
	/**
	 * One-shot callback set per registration: it runs on the handler after the first download and
	 * is then nulled.
	 */
	private Runnable onDataDownloadedCallback;
	@Override
	public void onDataDownloaded() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (onDataDownloadedCallback !=null){
					onDataDownloadedCallback.run();
					onDataDownloadedCallback = null;
				}
			}
		});
	}

	@Override
	public void onError(Exception e) {
		LOG(DialogMessages.getErrorMessage(e));
	}
	@Override
	public int getSelectedVehicleID(){
		try {
			return selectedVehicle.vehicle.id;
		}catch(Exception e) {
			return -1;
		}		
	}
	public VehicleContainerObject getSelectedVehicle() {
		return selectedVehicle;
	}
	public Vehicle getSelectedVehicleUnWrapped() {
		if (selectedVehicle != null) return selectedVehicle.vehicle;
		return null;
	}
	/*
	 * MAP GRAPHICS CENTER
	 */
	private List<Polyline> selectedPath = null;

	/**
	 * Walks the drawn polylines from the end and stops at the first one that is already invisible.
	 * The polylines are hidden, not removed from the map, and the list reference is dropped.
	 */
	public void hideRoute() {
		if (selectedPath != null) {
			for (int i = selectedPath.size() - 1; i >= 0; i--) {
				Polyline p = selectedPath.get(i);

				if (!p.isVisible()) {
					break;
				} else {
					p.setVisible(false);
				}
			}
		}
		selectedPath = null;
	}

	/**
	 * Polylines drawn earlier are removed from the map before the cached path is redrawn; an id of
	 * -1 or an uncached route leaves nothing drawn.
	 */
	public void showRoute(final int mapRouteID, int color) {

		if (selectedPath != null) {
			for (int i = selectedPath.size() - 1; i >= 0; i--) {
				Polyline p = selectedPath.get(i);
				p.remove();
			}
		}
		selectedPath = null;

		JourneyMapPath jmp = getRoute(mapRouteID);
		if (jmp != null) {
			selectedPath = addRoute(jmp, googleMap);
			colorPath(selectedPath, color);
		}
	}

	/**
	 * Drops the source alpha; e.g. half-transparent red 0x80FF0000 becomes opaque 0xFFFF0000.
	 */
	private void colorPath(List<Polyline> path, int color) {

		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		int alpha = 255;
		int fixedColor = Color.argb(alpha, red, green, blue);
		if (path != null) for (int i = path.size() - 1; i >= 0; i--) {
			Polyline p = path.get(i);
			p.setColor(fixedColor);
		}
	}

	/**
	 * -1 means no route; a failing lookup or cast is logged and gives null.
	 */
	public JourneyMapPath getRoute(int mapRouteID) {
		JourneyMapPath jmp = null;
		try {
			if (mapRouteID != -1) {
				jmp = (JourneyMapPath) mapRoutes.get(mapRouteID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jmp;

	}

	// Cached routes by map route id
	private IntegerMap mapRoutes = new IntegerMap<JourneyMapPath>();

	public static List<LatLng> toList(LatLng[] p) {
		List<LatLng> points = new ArrayList<LatLng>();
		for (int i = 0; i < p.length; i++) {
			points.add(p[i]);
		}
		return points;
	}

	/**
	 * Each point array becomes one polyline of straight segments, with its width from
	 * DrawUtils.getImageSize(2) and z-index 1, appended to content.
	 */
	public static void addRoutePart(LatLng[] jmp, GoogleMap map, List<Polyline> content) {
		PolylineOptions projectedPoints = new PolylineOptions();
		projectedPoints.addAll(toList(jmp)).geodesic(false).visible(true).width(DrawUtils.getImageSize(2)).zIndex(1);
		content.add(map.addPolyline(projectedPoints));
	}

	/**
	 * Depth-first: all children are drawn before the node's own gps points, so content lists child
	 * polylines first.
	 */
	public static void addRoute(JourneyMapPath jmp, GoogleMap map, List<Polyline> content) {
		if (jmp.childs != null) {
			for (int i = 0; i < jmp.childs.length; i++) {
				addRoute(jmp.childs[i], map, content);
			}
		}
		if (jmp.gps != null) {
			addRoutePart(jmp.gps, map, content);
		}
	}

	/**
	 * Creates the polylines on the map and returns them so showRoute and hideRoute can act on them
	 * later.
	 */
	public List<Polyline> addRoute(JourneyMapPath jmp, GoogleMap map) {
		List<Polyline> content = new ArrayList<Polyline>();
		addRoute(jmp, map, content);
		return content;
	}

	/**
	 * Only caches the path; nothing is drawn and the map argument is unused.
	 */
	public void addRoute(int id, JourneyMapPath jmp, GoogleMap googleMap) {
		mapRoutes.put(id, jmp);
	}

	/*
	 * MAP GRAPHIC CENTER END
	 */

	private void moveCamera(final LatLng pos) {/// Begin follow
		// The follow state is checked when the post runs, so a state change in between cancels the
		// move.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (currentState == VehicleSelectionState.SELECTED_FOLOW) {
					CameraUpdate update = CameraUpdateFactory.newLatLng(pos);
					if (googleMap != null) {
						googleMap.animateCamera(update);
					}
				}
			}
		});

	}

	/**
	 * Animates whatever the selection state is; moveCameraToSelectedVehicle uses it for explicit
	 * requests.
	 */
	private void forceMoveCamera(final LatLng pos) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				CameraUpdate update = CameraUpdateFactory.newLatLng(pos);
				if (googleMap != null) {
					googleMap.animateCamera(update);
					LOG(pos.toString());
				}
			}
		});

	}

	/**
	 * Without a reader, a fresh empty map is returned so callers can iterate without null checks;
	 * it is not stored.
	 */
	private IntegerMap getVehicles() {
		return reader != null ? reader.getVehicles() : new IntegerMap<VehicleContainerObject>();
	}

	/**
	 * Only containers held by the reader can be selected, matched with equals; a null or unknown
	 * container deselects. The camera move goes through moveCamera, so it happens only in
	 * SELECTED_FOLOW, which setSelectedVehicle0 may have just set.
	 */
	public boolean setSelectedVehicle(VehicleContainerObject vehicle, boolean fromUser) {
		Object[] a = getVehicles().values();

		boolean found = false;
		for (int i = a.length - 1; i >= 0; i--) {

			VehicleContainerObject c = (VehicleContainerObject) a[i];
			if (c != null && c.equals(vehicle)) {
				setSelectedVehicle0(c, fromUser);

				try {
					if (c.vehicle != null) {
						moveCamera(c.vehicle.coords.get(-1));
					}
				} catch (ArrayIndexOutOfBoundsException e) {
				}
				found = true;

				break;
			}
		}
		if (!found) {

			setSelectedVehicle0(null, fromUser);

		}
		return found;
	}

	/**
	 * Unselecting the old container is posted before selecting the new one, so the handler runs
	 * them in that order. The listener gets the new vehicle's data both before and after the
	 * selection event. If the route is not cached, the updater is woken and onNewRoute draws the
	 * route once it arrives; otherwise it is drawn at once.
	 */
	private void setSelectedVehicle0(final VehicleContainerObject vehicle, boolean fromUser) {
		final VehicleContainerObject old = selectedVehicle;

		if (old != null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					old.onUnselected();
					old.update(XUtils.getTime(), false);
				}
			});

		}
		if (listener != null) listener.onVehicleInformationUpdated(vehicle != null ? vehicle.vehicle : null);
		selectedVehicle = vehicle;

		if (selectedVehicle != null) {

			final VehicleContainerObject selected = selectedVehicle;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					selected.onSelected();
					selected.update(XUtils.getTime(), true);
				}
			});

		}
		if (fromUser) {
			if (vehicle != null) {
				setVehicleSelectionState(VehicleSelectionState.SELECTED_FOLOW);
			} else {
				setVehicleSelectionState(VehicleSelectionState.NOT_SELECTED);
			}

		}

		if (vehicle != null && vehicle.vehicle != null && vehicle.vehicle.mapRouteId != -1) {
			Object jmp = mapRoutes.get(vehicle.vehicle.mapRouteId);
			LogUtils.d("VMS","JMP == null ? " + Boolean.toString(jmp == null));
			if (jmp == null) {
				if (updater != null) {
					LogUtils.d("VMS", "WAKING");
					updater.wake();
				}
			} else {
				LogUtils.d("VMS","SHOW ROUTE");
				showRoute(vehicle.vehicle.mapRouteId, vehicle.vehicle.colors[10]);

			}
		}
		if (listener != null) {
			Vehicle oldVehicle = null;
			if (old != null) {
				oldVehicle = old.vehicle;
			}
			Vehicle newVehicle = null;
			if (vehicle != null) {
				newVehicle = vehicle.vehicle;
			}
			listener.onVehicleSelectionChanged(oldVehicle, newVehicle, fromUser);
			listener.onVehicleInformationUpdated(newVehicle);
		}
	}

	/**
	 * Ignored entirely when tracking is off.
	 */
	public void setVehicleSelectionState(VehicleSelectionState newState){
		if(allowChangesToSelectionState) currentState = newState;
	}
	/**
	 * Any failure of the coordinate lookup is logged and ignored.
	 */
	public void moveCameraToSelectedVehicle() {
		
		if (selectedVehicle != null) {
			try {
				forceMoveCamera(selectedVehicle.vehicle.coords.get(-1));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Selects the first match found scanning from the end; if that match is already selected,
	 * nothing changes and true is returned. A null time or no match deselects.
	 */
	public boolean selectByDepartureTime(String departureTime, boolean fromUser) {
		boolean found = false;
		IntegerMap map = getVehicles();
		if (departureTime != null) {
			Object[] a = map.values();
			for (int i = a.length - 1; i >= 0; i--) {

				VehicleContainerObject c = (VehicleContainerObject) a[i];

				if (c.vehicle != null && departureTime.equals(c.vehicle.deptime)) {
					if (c.equals(selectedVehicle)) {
						return true;
					}
					found = true;
					setSelectedVehicle(c, fromUser);

					break;
				}
			}
		}
		if (!found) {
			setSelectedVehicle(null, fromUser);
		}
		return found;
	}

	/**
	 * Collects the vehicles with this departure time, scanning from the end of the map. The first
	 * candidate whose lineTowards equals direction is selected, otherwise the last candidate. No
	 * candidates deselects and returns false, while a null time or direction changes nothing.
	 */
	public boolean selectByDepartureTime(String departureTime, String direction, boolean action) {
		boolean found = false;

		IntegerMap map = getVehicles();
		if (departureTime != null && direction != null) {
			List<VehicleContainerObject> myMarkers = new ArrayList<VehicleContainerObject>();
			Object[] a = map.values();
			for (int i = a.length - 1; i >= 0; i--) {

				VehicleContainerObject c = (VehicleContainerObject) a[i];

				if (c.vehicle != null && departureTime.equals(c.vehicle.deptime)) {

					myMarkers.add(c);
				}
			}
			VehicleContainerObject proposed = null;
			for (VehicleContainerObject myObj : myMarkers) {
				proposed = myObj;
				if (direction.equals(myObj.vehicle.lineTowards)) {
					if (myObj.equals(selectedVehicle)) {
						return true;
					} else {
						setSelectedVehicle(myObj, action);
						return true;
					}
				}
			}
			// None matched the direction, selecting the last candidate
			setSelectedVehicle(proposed, action);
			// With no candidates, proposed is null and the call above has deselected.
			if (proposed != null) {
				found = true;
			}
		}
		return found;
	}

	/**
	 * Scans forward and compares the marker with both marker and vehicleNumber of each container,
	 * returning the first container that matches.
	 */
	public VehicleContainerObject findMarker(Marker m) {
		Object[] a = getVehicles().values();

		if (a != null) {
			for (int i = 0; i < a.length; i++) {

				VehicleContainerObject c = (VehicleContainerObject) a[i];

				if (m.equals(c.marker) || m.equals(c.vehicleNumber)) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Cycles through vehicles sharing a departure time. With candidates [A, B, C]: if B is
	 * selected, index 2 gives C; if C is selected, index 3 equals the size and wraps to A; with no
	 * candidate selected, A is chosen. No candidates deselects.
	 */
	public void toggleSelectedWithDepartureTime(String departureTime) {
		IntegerMap map = getVehicles();
		if (map != null && departureTime != null) {
			Object[] data = map.values();
		
			List<VehicleContainerObject> myMarkers = new ArrayList<VehicleContainerObject>();
			for (int i = data.length - 1; i >= 0; i--) {

				VehicleContainerObject c = (VehicleContainerObject) data[i];

				if (c.vehicle != null && departureTime.equals(c.vehicle.deptime)) {
					myMarkers.add(c);
				}
			}
			if (myMarkers.size() > 0) {
				int i = myMarkers.indexOf(selectedVehicle);
				int j = i + 1;
				VehicleContainerObject selection;
				if (i == -1 || j == myMarkers.size()) {//Wrap to the first one if none or the last is selected
					j = 0;
				}
				selection = myMarkers.get(j);
				setSelectedVehicle(selection, allowChangesToSelectionState);
			} else {
				setSelectedVehicle(null, allowChangesToSelectionState);
			}
		}

	}

	/**
	 * Lists every vehicle's departure time in map order, keeping duplicates.
	 */
	public String[] getVehicleDepartureTimes() {
		Object[] data = getVehicles().values();

		Vector<String> v = new Vector<String>();
		for (int i = 0; i < data.length; i++) {

			VehicleContainerObject o = (VehicleContainerObject) data[i];
			if (o.vehicle != null) {
				v.add(o.vehicle.deptime);
			}
		}
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}

	/**
	 * The same list, restricted to vehicles whose line name and direction match according to
	 * XUtils.equals.
	 */
	public String[] getVehicleDepartureTimes(String lineNumber, String lineTowards) {
		Object[] data = getVehicles().values();

		Vector<String> v = new Vector<String>();
		for (int i = 0; i < data.length; i++) {

			VehicleContainerObject o = (VehicleContainerObject) data[i];
			if (o.vehicle != null && XUtils.equals(o.vehicle.lineName, lineNumber) && XUtils.equals(o.vehicle.lineTowards, lineTowards)) {
				v.add(o.vehicle.deptime);
			}

		}
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}

	/**
	 * Returns the service object itself, so bound clients in the same process call its methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public VehicleMapService getService() {
			return VehicleMapService.this;
		}
	}

}
