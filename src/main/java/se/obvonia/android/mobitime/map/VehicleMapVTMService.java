/*
 * Keeps a bound service that owns the live vehicle data for a map. A reader fills the shared
 * vehicle and route maps and reports changes through the IOnAction callbacks. The service passes
 * those changes to one registered listener by posting them to its Handler. A client binds through
 * LocalBinder, then calls registerListener with a region, overlay and params; a change of region
 * or params stops the reader and clears cached data before a reader is started or given new
 * params. Selection state lives here, and unforced camera moves happen only in SELECTED_FOLOW
 * state. Unregistering starts a 30 second timer that stops the 10 second repaint timer and forgets
 * the params, so the next registration starts fresh.
 */
package se.obvonia.android.mobitime.map;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.PathLayer;

import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.map.vtm.VehicleVTMOverlay;
import se.obvonia.android.mobitime.stoparea.Models.SpeedTextDescription;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.runnables.VehicleOverlayReader3;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.XUtils;

public class VehicleMapVTMService extends Service implements VehicleOverlayReader3.IOnAction {

	public static interface IVehicleMapVTMListener {
		public void onVehicleInformationUpdated(Vehicle vehicle);

		public void onVehicleInformationAdded(Vehicle vehicle);

		public void onSelectedVehicleRemoved(Vehicle vehicle);

		public void onVehiclesLoaded();

		public void onVehicleClicked();

		public void onVehicleSelectionChanged(Vehicle oldSelectedVehicle, Vehicle newSelectedVehicle, boolean changeCameraState);
		
		public void onMoveCamera(GeoPoint pos);

	}

	public final static int NODES_MODE_NONE = 0;
	public final static int NODES_MODE_REQUESTED_FOR_SELECTED = 1;
	public final static int NODES_MODE_REQUESTED_FOR_ALL = 3;

	/**
	 * Speed value meaning no speed is known; getSpeedText shows it as "-".
	 */
	public final static int SPEED_NOT_SET = -1;

	/**
	 * Delay in milliseconds between unregistering the listener and dropping the repaint timer and
	 * params.
	 */
	private static final long RESET_TIMER_DURATION = 30000;

	private static final String TAG = "VehicleMapVTMService";

	private TimerTask timerTask;

	private Timer timer;

	private TimerTask repaintTimerTask;

	private Timer repaintTimer;

	private Handler handler;

	private IVehicleMapVTMListener listener;

	private PathLayer routePathOverlay;

	private VehicleVTMOverlay vehicleOverlay;

	private VehicleOverlayReader3 reader;

	private int currentRegion;

	private String params;

	/**
	 * Reset to false on each vehicle click.
	 */
	private boolean hasDrawnPath = false;

	public byte getMinuteRoundingType() {
		return minuteRoundingType;
	}

	private byte minuteRoundingType;

	private SpeedTextDescription[] speedTextDescriptions;

	/**
	 * Walks the descriptions in array order and returns the text of the first entry whose speed is
	 * above the given speed, or the last entry's text if none is. With thresholds 10, 50, 200, a
	 * speed of 30 gives the 50 entry and 250 gives the 200 entry. Returns null when no list has
	 * arrived or the list is empty.
	 */
	public String getSpeedTextDescription(int speed) {
		if (speedTextDescriptions == null) {
			return null;
		}

		String text = null;
		for (SpeedTextDescription textDescription : speedTextDescriptions) {
			text = textDescription.text;
			if (speed < textDescription.speed) {
				return text;
			}
		}
		return text;
	}

	/**
	 * Uses the server's speed description when there is one, and otherwise builds a localized
	 * prefix plus the number and " km/h", for example "... 42 km/h".
	 */
	public String getSpeedText(int speed) {
		if (speed == SPEED_NOT_SET) {
			return "-";
		}
		String text = getSpeedTextDescription(speed);
		if (text == null) {
			text = MobiTimeApplication.instance.getString(R.string.tr_16_473) + " " + Integer.toString(speed) + " km/h";
		}
		return text;
	}

	private IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class LocalBinder extends Binder {
		public VehicleMapVTMService getService() {
			return VehicleMapVTMService.this;
		}
	}

	private void LOG(String str) {
		LogUtils.d(TAG, str);
	}

	@Override
	public void onDestroy() {
		LogUtils.d("Overlay was destroyed");
		super.onDestroy();
		this.repaintTimer.cancel();
		this.timer.cancel();
		if (vehicleOverlay != null){
			vehicleOverlay.onDestroy();
		}
		stop();
		System.gc();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.handler = new Handler();
		this.repaintTimer = new Timer();
		this.timer = new Timer();
	}

	private IntegerMap<JourneyMapPath> mapRoutes = new IntegerMap<JourneyMapPath>();

	private IntegerMap<Vehicle> vehicles = new IntegerMap<Vehicle>();

	private Vehicle selectedVehicle;

	public void setMapObjects(IntegerMap mapObjects) {
		vehicleOverlay.setMapObjects(mapObjects);
	}

	/**
	 * params and listener must be non-null, since equals and toString are called on them. A
	 * changed region or changed params calls stop(), which drops the reader and clears vehicles,
	 * routes and selection. Matching params keep the old selection and report it at once on the
	 * calling thread.
	 */
	public void registerListener(int currentRegion, VehicleVTMOverlay vehicleOverlay, final IVehicleMapVTMListener listener, String params, boolean allowChangesToSelectionState) {
		if (this.currentRegion != currentRegion) {
			LogUtils.d("VMS2", "Region was not the same. Stopping reader and updater.");
			stop();
			this.currentRegion = currentRegion;
		}
		LOG("REGISTER params = " + params + " ... listener= -> " + listener.toString());

		// Cancels a pending reset from an earlier unregisterListener, so the kept params and
		// repaint timer survive.
		this.cancelTimer();
		if (!params.equals(this.params)) {
			stop();
		}

		this.vehicleOverlay = vehicleOverlay;
		this.allowChangesToSelectionState = allowChangesToSelectionState;
		// The overlay gets the same map instances the reader fills, so it draws whatever the
		// reader has stored.
		this.vehicleOverlay.setVehicleList(vehicles, mapRoutes);
		vehicleOverlay.addOnVehicleClickListener(new VehicleVTMOverlay.OnVehicleClickListener() {
			@Override
			public void onVehicleClicked(Vehicle vehicle) {
				hasDrawnPath = false;
				// The click passes true, which puts the camera into follow mode for a non-null
				// vehicle, and then forces one camera move.
				setSelectedVehicle0(vehicle, true);
				moveCameraToSelectedVehicle();
				VehicleMapVTMService.this.vehicleOverlay.setSelectedVehicle(vehicle);
				if (null != vehicle) {
					showRoute();
				}
				else {
					hideRoute();
				}
				listener.onVehicleClicked();
			}
		});
		if (params.equals(this.params)) {
			LogUtils.d("VMS2", "Selected vehicle == null = " + Boolean.toString(selectedVehicle == null));
			listener.onVehicleInformationUpdated(selectedVehicle);
		}
		else {
			this.selectedVehicle = null;
			LogUtils.d("VMS2", "Not same params");
		}

		this.params = params;
		this.listener = listener;
		// Only after params is stored does the next registration compare against it; startReader
		// either creates the reader or just passes it the new params.
		this.startReader(params);
		startRepaintTimer();
	}

	/**
	 * Any earlier repaint task is cancelled first, so only one runs. The new task fires first
	 * after 10 s and then every 10 s on the Timer thread.
	 */
	private void startRepaintTimer() {
		stopRepaintTimer();
		repaintTimerTask = new TimerTask() {

			@Override
			public void run() {
				LogUtils.d("Timer","Repaint");
				onRepaint();
			}
		};
		repaintTimer.schedule(repaintTimerTask, 10000, 10000);
	}

	private void stopRepaintTimer() {
		if (repaintTimerTask != null) {
			repaintTimerTask.cancel();
			repaintTimerTask = null;
		}
	}

	/**
	 * Ignored unless it is the same instance that was registered, so a stale client cannot detach
	 * a newer one.
	 */
	public void unregisterListener(IVehicleMapVTMListener listener) {
		if (listener == this.listener) {
			LOG("UNREGISTER listener -> " + listener.toString());
			this.listener = null;
			startTimer();
		}
	}

	private void startTimer() {
		LOG("Starting cancel timer");
		cancelTimer();
		this.timerTask = new TimerTask() {

			// Nulling params makes the next registerListener see changed params and call stop(),
			// clearing the selection and cached data.
			@Override
			public void run() {
				LOG("Timer triggerd");
				stopRepaintTimer();
				VehicleMapVTMService.this.params = null;
			}
		};
		this.timer.schedule(this.timerTask, RESET_TIMER_DURATION);
	}

	private void cancelTimer() {
		if (this.timerTask != null) {
			this.timerTask.cancel();
			this.timerTask = null;
		}
	}

	public void stop() {
		LogUtils.d("wake stop was called!!!!");
		this.stopReader();
		this.clearCachedData();
	}

	/**
	 * The maps are cleared in place, not replaced, because the reader and the overlay were handed
	 * these same instances.
	 */
	public void clearCachedData() {
		this.minuteRoundingType = 0;
		this.speedTextDescriptions = null;
		this.selectedVehicle = null;
		this.mapRoutes.clear();
		this.vehicles.clear();
	}

	/**
	 * Keeps at most one reader; later calls only pass the new params to the running one.
	 */
	private void startReader(String params) {
		if (this.reader == null) {
			LOG("Starting reader");
			this.reader = new VehicleOverlayReader3(params, VehicleMapVTMService.this, vehicles);
			this.reader.start();
		}
		else {
			this.reader.setParams(params);
		}
	}

	private void stopReader() {
		if (this.reader != null) {
			LOG("Stopping reader");
			this.reader.stop();
		}
		// Always nulled so that the next startReader builds a new reader.
		this.reader = null;
	}

	private void runOnUiThread(Runnable runnable) {
		// The Handler is created in onCreate, so posted work runs on the thread that created the
		// service.
		handler.post(runnable);
	}

	@Override
	public void onVehicleAdded(final Vehicle vehicle) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (VehicleMapVTMService.this.listener != null) {
					VehicleMapVTMService.this.listener.onVehicleInformationAdded(vehicle);
				}
			}
		});
	}

	@Override
	public void onVehicleRemoved(final Vehicle vehicle) {
		// Any removal clears the overlay override, but the listener hears only when the removed
		// vehicle equals the current selection.
		if (vehicleOverlay != null) {
			vehicleOverlay.clearOverride();
		}
		LogUtils.d("Vehicle was removed!");
		if (listener != null && vehicle != null && vehicle.equals(selectedVehicle)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The listener is checked again inside the post because it may be unregistered
					// before the runnable runs.
					if (VehicleMapVTMService.this.listener != null) {
						VehicleMapVTMService.this.listener.onSelectedVehicleRemoved(vehicle);
					}
				}
			});
		}

	}

	@Override
	public void onVehicleUpdated(final Vehicle vehicle) {

		// Only the selected vehicle causes work. The unforced camera move follows it only in
		// follow mode.
		if (XUtils.equals(vehicle, selectedVehicle)) {
			moveCameraToSelectedVehicle(false);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (VehicleMapVTMService.this.listener != null)
						VehicleMapVTMService.this.listener.onVehicleInformationUpdated(vehicle);
				}
			});
		}
	}

	@Override
	public void onNewRoute(int mapRoutRef, JourneyMapPath mapRoute) {
		LogUtils.d("New route showRoute!");
		addRoute(mapRoutRef, mapRoute);
		if (vehicleOverlay != null){
			vehicleOverlay.showRoute();
		}
	}

	@Override
	public void onRemoveRoute(int mapRoutRef) {
		this.mapRoutes.remove(mapRoutRef);
	}

	@Override
	public void onNewMinuteRoundingType(byte minuteRoundingType) {
		this.minuteRoundingType = minuteRoundingType;
	}

	@Override
	public void onNewSpeedDescriptionList(SpeedTextDescription[] descriptions) {
		this.speedTextDescriptions = descriptions;
	}

	@Override
	public void onNewSession() {
		// The values are copied before clearCachedData empties the map, so each old vehicle can
		// still be passed to onVehicleRemoved.
		final Vehicle[] vehicleList = vehicles.values(new Vehicle[vehicles.size()]);
		clearCachedData();

		for (Vehicle vehicle : vehicleList) {
			onVehicleRemoved(vehicle);
		}
	}

	@Override
	public void onRepaint() {
		// The layer is invalidated on the calling thread (the repaint Timer thread when started by
		// the timer), while the listener update is posted to the Handler.
		if (vehicleOverlay != null) vehicleOverlay.invalidateLayer();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (VehicleMapVTMService.this.listener != null)
                    VehicleMapVTMService.this.listener.onVehicleInformationUpdated((selectedVehicle));
            }
        });
	}

	@Override
	public void onError(Exception e) {
		LOG(DialogMessages.getErrorMessage(e));
	}

	@Override
	public void onDataDownloaded() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					listener.onVehiclesLoaded();
				}
			}
		});
	}

	public Vehicle getSelectedVehicle() {
		return selectedVehicle;
	}

	/**
	 * Hides the route shown by the vehicle overlay
	 */
	public void hideRoute() {
		if (vehicleOverlay != null) {
			vehicleOverlay.hideRoute();
		}
	}

	/**
	 * Asks the vehicle overlay to show the route; returns false when there
	 * is no overlay
	 */
	public boolean showRoute() {
		if (vehicleOverlay != null) {
			return vehicleOverlay.showRoute();
		}
		return false;
	}

	/**
	 * Add a route for later use with vehicles
	 */
	public void addRoute(int mapRouteId, JourneyMapPath route) {
		this.mapRoutes.put(mapRouteId, route);
	}

	private void moveCamera(GeoPoint pos) {
		// Unforced moves happen only while the selection state is SELECTED_FOLOW; forceMoveCamera
		// skips this check.
		if (currentState == VehicleMapService.VehicleSelectionState.SELECTED_FOLOW) {
			forceMoveCamera(pos);
		}
	}
	
	private void forceMoveCamera(final GeoPoint pos) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (listener != null){
					listener.onMoveCamera(pos);
				}
			}
		});
		
	}

	private IntegerMap<Vehicle> getVehicles() {
		return vehicles;
	}

	/**
	 * @param changeCameraState
	 *            decides if the camera should follow the vehicle
	 * @return true if the vehicle was found and selected
	 */
	public boolean setSelectedVehicle(Vehicle vehicle, boolean changeCameraState) {
		IntegerMap<Vehicle> vehicleMap = getVehicles();
		Vehicle[] vehicleList = vehicleMap.values(new Vehicle[vehicleMap.size()]);

		for (int i = vehicleList.length - 1; i >= 0; i--) {
			final Vehicle v = vehicleList[i];
			if (v != null && v.equals(vehicle)) {

				setSelectedVehicle0(v, changeCameraState);

				try {
					moveCamera(v.getCoordinate(-1));
				}
				catch (ArrayIndexOutOfBoundsException e) {
				}

				return true;
			}

		}

		setSelectedVehicle0(null, changeCameraState);
		return false;
	}

	/**
	 * Remembers the old selection so the posted callback can report both old and new. The overlay
	 * is updated at once, but the listener hears later, on the Handler.
	 */
	private void setSelectedVehicle0(final Vehicle vehicle, final boolean changeCameraState) {
		LogUtils.d("wake is now setting vehicle");
		final Vehicle old = selectedVehicle;
		this.selectedVehicle = vehicle;
		if (changeCameraState) {
			if (vehicle != null) {
				setVehicleSelectionState(VehicleMapService.VehicleSelectionState.SELECTED_FOLOW);
			}
			else {
				setVehicleSelectionState(VehicleMapService.VehicleSelectionState.NOT_SELECTED);
			}
		}

		// Request the route from the reader if it is not loaded yet
		if (vehicle != null && vehicleOverlay != null && vehicle.mapRouteId != -1) {
			JourneyMapPath path = mapRoutes.get(vehicle.mapRouteId);
			if (path == null && this.reader != null) {
				this.reader.selectVehicles(new int[] { selectedVehicle.id });
			}
		}
		if (this.vehicleOverlay != null) {
			this.vehicleOverlay.setSelectedVehicle(vehicle);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onVehicleSelectionChanged(old, vehicle, changeCameraState);
				}
			}
		});
	}

	private VehicleMapService.VehicleSelectionState currentState = VehicleMapService.VehicleSelectionState.NOT_SELECTED;

	private boolean allowChangesToSelectionState = true;

	/**
	 * Has no effect when the last registerListener passed allowChangesToSelectionState false, so
	 * such a client keeps the state fixed.
	 */
	public void setVehicleSelectionState(VehicleMapService.VehicleSelectionState hittedVehicle) {
		if (allowChangesToSelectionState) {
			this.currentState = hittedVehicle;
		}
	}

	public void moveCameraToSelectedVehicle() {
		moveCameraToSelectedVehicle(true);
	}

	/**
	 * force true moves the camera whatever the state; false moves it only in follow mode.
	 * Exceptions from getCoordinate are printed and swallowed.
	 */
	public void moveCameraToSelectedVehicle(boolean force) {
		if (selectedVehicle != null) {
			try {
				GeoPoint coordinate = selectedVehicle.getCoordinate(-1);
				if (force){
					forceMoveCamera(coordinate);
				}
				else{
					moveCamera(coordinate);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Scans from the end and takes the first vehicle with that departure time. If it is already
	 * selected, it returns true without a new selection callback. A null depTime or no match
	 * clears the selection and returns false.
	 */
	public boolean selectByDepartureTime(String depTime, boolean changeCameraState) {

		IntegerMap<Vehicle> vehicleMap = getVehicles();

		if (depTime != null) {
			Vehicle[] vehicleList = vehicleMap.values(new Vehicle[vehicleMap.size()]);

			for (int i = vehicleList.length - 1; i >= 0; i--) {
				final Vehicle vehicle = vehicleList[i];
				if (vehicle != null && depTime.equals(vehicle.deptime)) {
					if (vehicle.equals(selectedVehicle)) {
						return true;
					}
					else {
						setSelectedVehicle(vehicle, changeCameraState);
						return true;
					}
				}
			}
		}
		setSelectedVehicle(null, changeCameraState);
		return false;
	}

	/**
	 * Candidates are collected from the end of the snapshot, and the first one whose lineTowards
	 * equals destName wins. With no such match, the last collected candidate is selected. Unlike
	 * the other overload, a null argument returns false and leaves the selection unchanged.
	 */
	public boolean selectByDepartureTime(String depTime, String destName, boolean changeCameraState) {

		IntegerMap<Vehicle> vehicleMap = getVehicles();

		if (depTime != null && destName != null) {
			List<Vehicle> vehicleList = new ArrayList<Vehicle>();
			Vehicle[] vehicles = vehicleMap.values(new Vehicle[vehicleMap.size()]);

			for (int i = vehicles.length - 1; i >= 0; i--) {
				final Vehicle vehicle = vehicles[i];
				if (vehicle != null && depTime.equals(vehicle.deptime)) {
					vehicleList.add(vehicle);
				}
			}
			Vehicle last = null;
			for (Vehicle vehicle : vehicleList) {
				last = vehicle;
				if (destName.equals(vehicle.lineTowards)) {
					if (vehicle.equals(selectedVehicle)) {
						return true;
					}
					else {
						setSelectedVehicle(vehicle, changeCameraState);
						return true;
					}
				}
			}
			setSelectedVehicle(last, changeCameraState);
			return last != null;
		}
		return false;
	}

	/**
	 * Cycles through vehicles that share the departure time, always in follow mode. With matches
	 * [A, B, C], a selection of B moves to C, while C or a selection outside the list wraps to A.
	 * No match clears the selection.
	 */
	public void toggleSelectedWithDepartureTime(String depTime) {
		IntegerMap<Vehicle> vehicleMap = getVehicles();

		if (vehicleMap != null && depTime != null) {
			Vehicle[] vehicleList = vehicleMap.values(new Vehicle[vehicleMap.size()]);

			final ArrayList<Vehicle> foundTimes = new ArrayList<Vehicle>();

			for (int i = vehicleList.length - 1; i >= 0; i--) {
				final Vehicle vehicle = vehicleList[i];
				if (vehicle != null && depTime.equals(vehicle.deptime)) {
					foundTimes.add(vehicle);
				}
			}

			if (foundTimes.size() > 0) {
				int indexOf = foundTimes.indexOf(selectedVehicle);
				if ((indexOf == -1) || ((indexOf + 1) == foundTimes.size())) {
					setSelectedVehicle(foundTimes.get(0), true);
					return;
				}
				setSelectedVehicle(foundTimes.get(indexOf + 1), true);
			}
			else {
				setSelectedVehicle(null, true);
			}
		}
	}

	/**
	 * Returns the departure time of each non-null vehicle in the map's value order, keeping
	 * duplicates.
	 */
	public String[] getVehicleDepartureTimes() {
		IntegerMap<Vehicle> vehicleMap = getVehicles();
		Vehicle[] vehicleList = vehicleMap.values(new Vehicle[vehicleMap.size()]);

		Vector<String> result = new Vector<String>();
		for (int i = 0; i < vehicleList.length; i++) {
			final Vehicle vehicle = vehicleList[i];
			if(vehicle != null){
				result.add(vehicle.deptime);
			}
        }	

		String[] arr = new String[result.size()];
		result.copyInto(arr);

		return arr;
	}

	/**
	 * Same as the other overload, but only for vehicles whose lineName and lineTowards both match,
	 * compared through XUtils.equals.
	 */
	public String[] getVehicleDepartureTimes(String lineName, String towards) {
		IntegerMap<Vehicle> vehicles = getVehicles();
		Vehicle[] vehicleList = vehicles.values(new Vehicle[vehicles.size()]);

		Vector<String> result = new Vector<String>();
		for (int i = 0; i < vehicleList.length; i++) {
			final Vehicle vehicle = vehicleList[i];
			if (vehicle != null) {
				if (XUtils.equals(vehicle.lineName, lineName) && XUtils.equals(vehicle.lineTowards, towards)) {
					result.add(vehicle.deptime);
				}
			}
		}
		String[] arr = new String[result.size()];
		result.copyInto(arr);

		return arr;
	}

	@Override
	public void onSetVehicleRequestDone() {

	}

}
