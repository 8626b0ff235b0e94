/*
 * Streams live vehicle-overlay updates from a server over one long-lived HTTP connection and
 * forwards them to an IOnAction callback. start spawns a thread that runs run, and run keeps
 * calling main. Each main call opens a connection, reads protocol-buffer packets in a loop and
 * dispatches each one by its operator code. A map of vehicle containers keyed by id lets later
 * updates reuse the same Vehicle. Both loops continue only while readerThread is the running
 * thread and the weakly held callback is still reachable, so stop or loss of the callback ends the
 * reader.
 */
package se.obvonia.android.mobitime.stoparea.runnables;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.stoparea.Models.SpeedTextDescription;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.Models.VehicleContainerObject;
import se.obvonia.android.mobitime.stoparea.runnables.callbacks.IOnAction;
import se.obvonia.android.net.ProtocolBufferInputStreamReader;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.ProtocolBufferInput;

public class VehicleOverlayReader implements Runnable {
    /**
     * main appends the caller's params and the fixed res and bt arguments to this path.
     */
    public static final String BASEURI = "/cgi/mtc/vhcls?";

    /**
     * Field keys within each packet: the operator code picks the action, the id names the vehicle,
     * route or parameter, and the value holds the payload.
     */
    public static final int KEY_TIME = 1;
    public static final int KEY_OPERATOR = 2;
    public static final int KEY_ID = 3;
    public static final int KEY_VALUE = 4;

    /**
     * Operator codes matched in main's switch. Unknown codes, and packets with no operator (read
     * as -1), are ignored.
     */
    public static final int OPERATOR_SESSION = 0;
    public static final int OPERATOR_VEHICLE_UPDATE = 1;
    public static final int OPERATOR_VEHICLE_REMOVE = 2;
    public static final int OPERATOR_JOURNEY_MAP_ROUTE = 3;
    public static final int OPERATOR_JOURNEY_MAP_ROUTE_REMOVE = 4;
    public static final int OPERATOR_REPAINT = 5;
    public static final int OPERATOR_CONFIG_PARAMETER = 6;

    /**
     * Parameter ids carried under KEY_ID for OPERATOR_CONFIG_PARAMETER. main's switch uses the
     * literals 0 and 1, which match these values.
     */
    public static final int PARAMETER_MINUTE_ROUNDING_TYPE = 0;
    public static final int PARAMETER_SPEED_DESCRIPTION_LIST = 1;

    /**
     * Held weakly so the reader does not keep the callback alive. Every loop pass calls get()
     * again and stops once it returns null.
     */
    private WeakReference<IOnAction> callbackRef;
    private String params;
    /**
     * Acts as a run token: the loops keep going only while the current thread equals this field.
     * start creates a thread only when the field is null.
     */
    private Thread readerThread;
    private VehicleContainerObject selectedVehicle;

    /**
     * Maps vehicle id to its VehicleContainerObject, so repeated updates for one id reuse the same
     * container. The reader thread and stop both touch it.
     */
    private IntegerMap vehicleContainer = new IntegerMap();

    public VehicleOverlayReader(String params, IOnAction callback) {
        this.params = params;
        this.callbackRef = new WeakReference<IOnAction>(callback);
    }

    /**
     * Does nothing if a reader is already running or the callback has been collected.
     */
    public synchronized void start() {
        if (readerThread == null && callbackRef.get() != null) {
            LogUtils.d("Reader", "START");
            readerThread = new Thread(this);
            readerThread.start();
        }
    }

    /**
     * Nulling readerThread does not interrupt the thread. The running thread leaves its loops the
     * next time it compares itself with this field.
     */
    public synchronized void stop() {
        readerThread = null;

        vehicleContainer.clear();
        selectedVehicle = null;
        LogUtils.d("Reader", "STOP");
    }

    public void setSelectedVehicle(VehicleContainerObject selectedVehicle) {
        this.selectedVehicle = selectedVehicle;
    }

    public void run() {
        Thread thisThread = Thread.currentThread();

        // Each pass opens a fresh connection. Any exception from the network, parsing or the
        // callback ends main. After a 3-second pause the loop reconnects, unless the reader was
        // stopped or the callback is gone.
        while (thisThread == readerThread && callbackRef.get() != null) {
            try {
                main();
            } catch (Exception e) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e2) {

                }
            }
        }

        LogUtils.d("Reader", "Exit");
    }

    private void main() throws Exception {
        IOnAction callback = callbackRef.get();

        // Called at the start of every connection, so the callback can drop state left over from a
        // previous attempt.
        if (callback != null)
            callback.onClear();

        // For example, params "a=1" requests "/cgi/mtc/vhcls?a=1&res=1E6&bt=100".
        HttpURLConnection conn = XConnector.loadHttpURLConnection(BASEURI + params + "&res=1E6&bt=100");

        InputStream is = conn.getInputStream();
        try {
            ProtocolBufferInputStreamReader reader = new ProtocolBufferInputStreamReader(is);
            Thread thisThread = Thread.currentThread();

            while (thisThread == readerThread) {
                callback = callbackRef.get();

                // When the packet is null but the callback is still alive, neither branch runs and
                // the loop simply reads again.
                ProtocolBufferInput packet = reader.readPacket();

                if (packet != null && callback != null) {
                    boolean updateRepaint = false;

                    switch (packet.getInt32(KEY_OPERATOR, -1)) {
                        case OPERATOR_SESSION:
                            callback.onStartUpdater(packet.getString(KEY_VALUE));
                            break;
                        case OPERATOR_CONFIG_PARAMETER:
                            // Id 0 delivers the minute-rounding type, narrowed to a byte. Id 1
                            // delivers the speed-description list. Any other id is ignored.
                            switch(packet.getInt32(KEY_ID)) {
                                case 0:
                                    callback.onNewParameterRoundingType((byte)packet.getInt32(KEY_VALUE));
                                    break;
                                case 1:
                                    // Each nested message becomes one SpeedTextDescription. If the
                                    // array is absent, null is passed on to the callback.
                                    ProtocolBufferInput[] tmp = packet.getProtocolBufferInputArray(KEY_VALUE);

                                    if (tmp != null) {
                                        SpeedTextDescription[] descs = new SpeedTextDescription[tmp.length];
                                        for (int i = 0; i < tmp.length; i++)
                                            descs[i] = new SpeedTextDescription(tmp[i]);

                                        callback.onNewParameterSpeedTextDesc(descs);
                                    } else
                                        callback.onNewParameterSpeedTextDesc(null);

                                    break;
                            }
                            break;
                        case OPERATOR_VEHICLE_UPDATE:
                            int id = packet.getInt32(KEY_ID);

                            // A new id creates a Vehicle and its container and stores them. A
                            // known id reuses the stored Vehicle, so the same object is passed to
                            // onVehicleUpdated.
                            VehicleContainerObject container = (VehicleContainerObject) vehicleContainer.get(id);
                            Vehicle vehicle;
                            boolean isNew = container == null;
                            if (isNew) {
                                vehicle = new Vehicle(id);
                                container = new VehicleContainerObject(vehicle);

                                vehicleContainer.put(id, container);
                            } else
                                vehicle = container.vehicle;

                            vehicle.read(packet.getProtocolBufferInput(KEY_VALUE));

                            if (isNew)
                                callback.onVehicleAdded(container);
                            else
                                callback.onVehicleUpdated(container);

                            // When the updated vehicle equals the selected one, the camera moves
                            // to its coordinate at index -1. An index error is caught there, so
                            // onInformationChange still runs.
                            if (selectedVehicle != null) {
                                if (selectedVehicle.vehicle != null) {
                                    if (selectedVehicle.vehicle.equals(vehicle)) {

                                        try {
                                            callback.onMoveCamera(selectedVehicle.vehicle.coords.get(-1));
                                        } catch (ArrayIndexOutOfBoundsException e) {
                                            e.printStackTrace();
                                        }

                                        callback.onInformationChange(selectedVehicle);
                                    }
                                }
                            }
                            break;
                        case OPERATOR_VEHICLE_REMOVE:
                            id = packet.getInt32(KEY_ID);

                            // The selection is cleared before the removal. onVehicleRemoved fires
                            // only when the id was tracked.
                            if (selectedVehicle != null) {
                                if (selectedVehicle.vehicle != null) {
                                    if (selectedVehicle.vehicle.id == id) {
                                        callback.onSetSelection(null, true);
                                    }
                                }
                            }

                            container = (VehicleContainerObject) vehicleContainer.remove(id);
                            if (container != null)
                                callback.onVehicleRemoved(container);

                            break;
                        case OPERATOR_REPAINT:
                            updateRepaint = true;
                            break;
                        case OPERATOR_JOURNEY_MAP_ROUTE:
                            int routeId = packet.getInt32(KEY_ID);

                            JourneyMapPath route = new JourneyMapPath(packet.getProtocolBufferInput(KEY_VALUE));
                            callback.onNewRoute(routeId, route);

                            break;
                        case OPERATOR_JOURNEY_MAP_ROUTE_REMOVE:
                            callback.onRemoveRoute(packet.getInt32(KEY_ID));
                            break;
                        case -1:
                        default:
                            break;
                    }

                    // After a repaint packet, onDataDownloaded runs first. onSetSelectionToClosest
                    // runs only when at least one vehicle is tracked. onAutoUpdate is then told
                    // whether a vehicle is selected.
                    if (updateRepaint) {
                        callback.onDataDownloaded();
                        if (vehicleContainer != null && vehicleContainer.size() > 0)
                            callback.onSetSelectionToClosest();
                        callback.onAutoUpdate(selectedVehicle != null);
                    }
                } else if (callback == null) {
                    LogUtils.d("Reader", "Callback not referenced anymore");
                    break;
                }
            }
        } catch (Exception e) {
            // The error is reported and then rethrown, so run pauses and reconnects.
            callback = callbackRef.get();
            if (callback != null) {
                callback.onError();
            }
            throw e;
        } finally {
            // Runs on every exit, whether by error, stop or loss of the callback, so the stream
            // and connection are always released.
            LogUtils.d("Reader", "Closing");
            is.close();
            LogUtils.d("Reader", "Inputstream: Closed");
            conn.disconnect();
            LogUtils.d("Reader", "Connection: Closed");
        }
    }
}
