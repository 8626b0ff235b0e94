/*
 * Runs a background thread that sends a vehicle request each time it wakes, either every 30
 * seconds or when wake() is called. Each request is built from the session, parameters and
 * selected vehicle ID that the weakly held callback supplies. From each response only the time
 * field is used, to sync the app's server time. stop() clears the thread field and wakes the
 * thread so it can exit. Two helpers build a coordinate and radius query and decide whether a
 * location has moved enough to matter.
 */
package se.obvonia.android.mobitime.stoparea.runnables;

import android.location.Location;

import java.lang.ref.WeakReference;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.stoparea.runnables.callbacks.IOnActionUpdate;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.Logger;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

/**
 * implementation of {@link Runnable}
 * 
 * sends request to server for list of vehicles
 * 
 */
public class VehicleOverlayUpdater implements Runnable {

	public static final int KEY_TIME = 1;

	private Thread updaterThread;
	private Location lastLocation;
	private float lastRadius;
	private final Logger logger = new Logger("VehicleOverlayUpdater");
	/**
	 * Static, so every instance shares one monitor, and notify() wakes a single thread waiting on
	 * it.
	 */
	private static final Object updaterLock = new Object();
	private WeakReference<IOnActionUpdate> callbackRef;

	/**
	 * Longest wait between two requests when nothing calls wake().
	 */
	public static final long IDLE_PACKET_TIMEOUT = 30000;
	public static final long LOCATION_UPDATE_CHECK = 5000;

	public VehicleOverlayUpdater(IOnActionUpdate callback) {
		this.callbackRef = new WeakReference<IOnActionUpdate>(callback);
	}
	
	public void wake(){
		synchronized (updaterLock) {
			updaterLock.notify();
		}
	}

	public void start() {
		if (updaterThread == null) {
			updaterThread = new Thread(this);
			updaterThread.start();
		}
	}

	public void stop() {
		updaterThread = null;
		wake();
	}

	/**
	 * True when there is no earlier location, when the radius differs by more than 50, or when the
	 * location has moved more than 100 metres. For example, a radius of 560 against 500 returns
	 * true.
	 */
	protected boolean locationChanged(Location current, float radius) {
		if (current == null) {
			return false;
		}
		if (lastLocation == null) {
			return true;
		}
		if (Math.abs(radius - lastRadius) > 50) {
			return true;
		}
		if (current.distanceTo(lastLocation) > 100) {
			return true;
		}
		return false;
	}

	/**
	 * Example: radiusMtr 1000, latitude 57.7, longitude 11.9 and radius 250.4 give
	 * "r=1000&c=57.7,11.9&ra=250", with each coordinate URL-encoded and the radius rounded. A null
	 * location gives an empty string.
	 */
	protected String getCoordinateRadiusParam(Location loc, float radius, int radiusMtr) {
		if (loc != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("r=");
			sb.append(radiusMtr);
			sb.append("&c=");
			sb.append(StringUtils.urlEncode(String.valueOf(loc.getLatitude())));
			sb.append(',');
			sb.append(StringUtils.urlEncode(String.valueOf(loc.getLongitude())));
			sb.append("&ra=");
			sb.append(Math.round(radius));
			return sb.toString();
		} else {
			return "";
		}
	}

	@Override
	public void run() {
		try {
			Thread current = Thread.currentThread();
			while (current == updaterThread) {
				try {
					synchronized (updaterLock) {
						LogUtils.d("OverlayUpdater", "GOING INTO IDLE");
						// Wakes on notify() or after 30 s. Either way, at most one request
						// follows.
						updaterLock.wait(IDLE_PACKET_TIMEOUT);
						LogUtils.d("OverlayUpdater", "Im awake");
					}
					
					// Checked again after waking, so the wakeup sent by stop() ends the loop
					// without a request.
					if (current == updaterThread) {
						IOnActionUpdate callback = callbackRef.get();
						if (callback != null) {
							StringBuilder uri = new StringBuilder();
							uri.append(VehicleOverlayReader3.BASEURI);
							uri.append("s=");
							uri.append(StringUtils.urlEncode(callback.getSession()));
							String params = callback.getParamseters();
							if (params != null) {
								uri.append('&');
								uri.append(params);
							}
							// -1 means no vehicle is selected, and the sv parameter is left out.
							int index = callback.getSelectedVehicleID();
							if (index != -1) {
								uri.append("&sv=");
								uri.append(index);
							}
							// The time is taken before the blocking load, so XUtils gets the
							// moment the request was sent.
							long requestTime = System.currentTimeMillis();
							byte[] result = XConnector.load(uri.toString());
							ProtocolBufferInput pi = new ProtocolBufferInput(result);
							long serverTime = pi.getFixedInt64(KEY_TIME);
							XUtils.setServerTime(serverTime, requestTime);
						}
					}
				} catch (Exception ex) {
					logger.log(ex);
				}
			}
		} finally {
			logger.debug("Exiting");
		}
	}

}
