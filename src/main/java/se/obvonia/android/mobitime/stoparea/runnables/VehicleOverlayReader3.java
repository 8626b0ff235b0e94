/*
 * Streams vehicle data for the stop-area map and turns each packet into map changes and callback
 * events. Its own thread opens one long-lived HTTP request and reads protocol-buffer packets until
 * stopped. Each packet's operator code either edits the shared vehicle map, passes a route or
 * setting to the callback, or starts a VehicleOverlayUpdater3 for a new session. The public
 * setters forward to that updater while it exists. When the stream fails or ends, the updater is
 * stopped and the reader reconnects after three seconds, until stop() clears the thread or the
 * callback is garbage-collected.
 */
package se.obvonia.android.mobitime.stoparea.runnables;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.stoparea.Models.SpeedTextDescription;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.net.ProtocolBufferInputStreamReader;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.ProtocolBufferInput;

public class VehicleOverlayReader3 implements Runnable {

	/**
	 * Every method here is called on the reader thread, not on the caller's thread.
	 */
	public interface IOnAction {
		public void onSetVehicleRequestDone();
		public void onNewSpeedDescriptionList(SpeedTextDescription[] list);
		public void onNewMinuteRoundingType(byte type);
		public void onVehicleUpdated(Vehicle vehicle);
		public void onVehicleAdded(Vehicle vehicle);
		public void onVehicleRemoved(Vehicle vehicle);
		public void onRepaint();
		public void onError(Exception error);
		public void onDataDownloaded();
		public void onNewSession();
		public void onNewRoute(int id, JourneyMapPath mapPath);
		public void onRemoveRoute(int id);
	}

	/*
	 * Base URI
	 */
	public static final String BASEURI = "/cgi/mtc/vhcls?";

	/*
	 * Keys
	 */
	private static final int KEY_TIME = 1;
	private static final int KEY_OPERATOR = 2;
	private static final int KEY_ID = 3;
	private static final int KEY_VALUE = 4;

	/*
	 * Operator Id
	 */
	private static final int OPERATOR_SESSION = 0;
	private static final int OPERATOR_VEHICLE_UPDATE = 1;
	private static final int OPERATOR_VEHICLE_REMOVE = 2;
	private static final int OPERATOR_JOURNEY_MAP_ROUTE = 3;
	private static final int OPERATOR_JOURNEY_MAP_ROUTE_REMOVE = 4;

	private static final int OPERATOR_REPAINT = 5;
	private static final int OPERATOR_CONFIG_PARAMETER = 6;
    private static final int OPERATOR_SET_VEHICLE_REQUEST_DONE = 9;

	/*
	 * Config parameter ids
	 */
	private static final int PARAMETER_MINUTE_ROUNDING_TYPE = 0;
	private static final int PARAMETER_SPEED_DESCRIPTION_LIST = 1;

	/*
	 * Fields
	 */
	private String params;
	/**
	 * Held weakly so the reader never keeps its listener alive; once it is collected, both the
	 * packet loop and the reconnect loop end.
	 */
	private WeakReference<IOnAction> callbackRef;
	private VehicleOverlayUpdater3 updater;
	private Thread readerThread;
	/**
	 * Shared with the caller and changed on the reader thread as vehicles are added and removed.
	 */
	private IntegerMap<Vehicle> vehicleContainer;
    /**
     * Kept so that each reconnect and each new updater use the latest mode. Only mode 3 changes
     * the stream URI.
     */
    private int nodeRequestMode;

	/**
	 * Mode 0 adds nothing to the stream URI.
	 */
	public VehicleOverlayReader3(String params, IOnAction callback, IntegerMap<Vehicle> vehicleContainer) {
        this(params, 0, callback, vehicleContainer);
	}

    public VehicleOverlayReader3(String params, int nodeRequestMode, IOnAction callback, IntegerMap<Vehicle> vehicleContainer) {
        this.params = params;
        this.nodeRequestMode = nodeRequestMode;
        callbackRef = new WeakReference<VehicleOverlayReader3.IOnAction>(callback);
        this.vehicleContainer = vehicleContainer;
    }

	/**
	 * Does nothing if a thread is already running or the callback is already gone, so repeated
	 * calls start only one reader.
	 */
	public synchronized void start() {
		if (readerThread == null && callbackRef.get() != null) {
			LogUtils.d("Reader", "START");
			readerThread = new Thread(this);
			readerThread.start();
		}
	}

	/**
	 * Does not interrupt the thread. The loops check readerThread after each packet, so the reader
	 * exits once the current read returns.
	 */
	public synchronized void stop() {
		stopUpdater();
		readerThread = null;
		LogUtils.d("Reader", "STOP");
	}

	/**
	 * this.params must be non-null. A changed value is passed to the updater as its redirect flag,
	 * which adds cmd=svr to its next request.
	 */
	public synchronized void setParams(String params) {
		boolean replaceSession = !this.params.equals(params);
		this.params = params;
		if (updater != null) {
			updater.setParams(params, replaceSession);
		}
	}

    public synchronized void selectVehicles(int[] selectedIDs) {
        if (updater != null) {
            updater.setSelectVehicles(selectedIDs);
        }
    }

    public synchronized void requestNodes(int nodeRequestMode) {
        this.nodeRequestMode = nodeRequestMode;
        if (updater != null) {
            updater.setNodeRequestMode(nodeRequestMode);
        }
    }

    public synchronized void setExtraParameters(int[] selectedIDs, int nodeRequestMode) {
        this.nodeRequestMode = nodeRequestMode;
        if (updater != null) {
            updater.setExtraParameters(selectedIDs, nodeRequestMode);
        }
    }

	/**
	 * Only one updater exists at a time: the previous one is stopped before a new one is created
	 * for the new session.
	 */
	private synchronized void startUpdater(String session) {
		stopUpdater();
        updater = new VehicleOverlayUpdater3(session, params, nodeRequestMode);
		updater.start();
	}

	private synchronized void stopUpdater() {
		if (updater != null) {
			updater.stop();
		}
		updater = null;
	}

	/**
	 * Each pass of main() is one connection. An exception leads to a 3000 ms pause and a
	 * reconnect, while a normal return goes straight back to the loop condition.
	 */
	public void run() {
		Thread thisThread = Thread.currentThread();
		while (thisThread == readerThread && callbackRef.get() != null) {
			try {
				main();
			} catch (Exception err) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
			}
		}
		LogUtils.d("Reader", "Exit");
	}

	private void main() throws Exception {
		InputStream is;
		HttpURLConnection conn;
		StringBuilder uri = new StringBuilder();
		uri.append(BASEURI);
		uri.append(params);
        // Example with params "a=1" and mode 3: "/cgi/mtc/vhcls?a=1&nr=ALL&res=1E6&bt=100". params
        // is appended directly after the "?", so it must start with a key and not with "&".
        appendNodesMode(uri, nodeRequestMode);
		uri.append("&res=1E6&bt=100");
		conn = XConnector.loadHttpURLConnection(uri.toString());
		is = conn.getInputStream();
		try {
			ProtocolBufferInputStreamReader pisr = new ProtocolBufferInputStreamReader(is);
			Thread currentThread = Thread.currentThread();
			while (currentThread == readerThread) {
				// Read again for every packet, so a listener that has been collected is noticed at
				// the next packet.
				IOnAction callback = callbackRef.get();
				boolean repaint = false;
				ProtocolBufferInput pi = pisr.readPacket();
				// A null packet is an idle packet. The loop goes on and checks readerThread again.
				if (pi == null) {
					LogUtils.d("Reader", "Idle-packet");
					continue;
				}
				// Returning runs the finally block. run() then finds the callback gone and exits.
				if (callback == null) {
					LogUtils.d("Reader", "Callback not referenced anymore");
					return;
				}
				// With no operator field the default -1 matches no case, and the packet is
				// ignored.
				int operator = pi.getInt32(KEY_OPERATOR, -1);
				switch (operator) {
				// The listener is told before the new updater starts, and startUpdater stops any
				// updater from an earlier session.
				case OPERATOR_SESSION:
					String newSession = pi.getString(KEY_VALUE);
					callback.onNewSession();
					startUpdater(newSession);
					break;
				case OPERATOR_VEHICLE_UPDATE:
					int id = pi.getInt32(KEY_ID);
					Vehicle vehicle = vehicleContainer.get(id);
					boolean added = false;
					if (vehicle == null) {
						vehicle = new Vehicle(id);
						vehicleContainer.put(id, vehicle);
						added = true;
					}
					// The packet data is read into the vehicle before either callback fires, so
					// listeners always see the updated fields.
					vehicle.read(pi.getProtocolBufferInput(KEY_VALUE));
					if (added) {
						callback.onVehicleAdded(vehicle);
					} else {
						callback.onVehicleUpdated(vehicle);
					}
					break;
				case OPERATOR_VEHICLE_REMOVE:
					id = pi.getInt32(KEY_ID);
					// An ID that is not in the map is removed silently, with no callback.
					vehicle = vehicleContainer.remove(id);
					if (vehicle != null) {
						callback.onVehicleRemoved(vehicle);
					}
					break;
				case OPERATOR_JOURNEY_MAP_ROUTE:
					callback.onNewRoute(pi.getInt32(KEY_ID), new JourneyMapPath(pi.getProtocolBufferInput(KEY_VALUE)));
					break;
				case OPERATOR_JOURNEY_MAP_ROUTE_REMOVE:
					callback.onRemoveRoute(pi.getInt32(KEY_ID));
					break;
				// The repaint is deferred until after the switch, and then onRepaint and
				// onDataDownloaded fire in that order.
				case OPERATOR_REPAINT:
					repaint = true;
					break;
				case OPERATOR_CONFIG_PARAMETER:
					switch (pi.getInt32(KEY_ID)) {
					case PARAMETER_SPEED_DESCRIPTION_LIST:
						ProtocolBufferInput[] entries = pi.getProtocolBufferInputArray(KEY_VALUE);
						// Passed on as null when the packet carries no entry array.
						SpeedTextDescription[] list = null;
						if (entries != null) {
							list = new SpeedTextDescription[entries.length];
							for (int i = 0; i < entries.length; i++) {
								list[i] = new SpeedTextDescription(entries[i]);
							}
						}
						callback.onNewSpeedDescriptionList(list);
						break;
					case PARAMETER_MINUTE_ROUNDING_TYPE:
						// The cast keeps only the low 8 bits; a value of 257 arrives as 1.
						callback.onNewMinuteRoundingType((byte) pi.getInt32(KEY_VALUE));
						break;
					}
					break;
                case OPERATOR_SET_VEHICLE_REQUEST_DONE:
                    callback.onSetVehicleRequestDone();
                    break;
				}
				if (repaint) {
					callback.onRepaint();
					callback.onDataDownloaded();
				}
			}
		} catch (Exception e) {
			IOnAction callback = callbackRef.get();
			if (callback != null) {
				callback.onError(e);
			}
			e.printStackTrace();
			throw e;
		} finally {
			// Runs on every exit, so the updater never outlives its stream. A session packet on
			// the next connection starts a new one.
			stopUpdater();
			LogUtils.d("Reader", "Closing");
			is.close();
			LogUtils.d("Reader", "Inputstream: Closed");
			conn.disconnect();
			LogUtils.d("Reader", "Connection: Closed");
		}
	}

    /**
     * Unlike the updater's version, only mode 3 changes the stream URI.
     */
    private void appendNodesMode(StringBuilder uri, int nodeRequestMode) {
        switch (nodeRequestMode) {
            // 3 requests the nodes of all vehicles
            case 3:
                uri.append("&nr=ALL");
                break;
        }
    }
}
