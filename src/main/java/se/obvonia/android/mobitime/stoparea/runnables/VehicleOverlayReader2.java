/*
 * Reads vehicle and route updates from a streaming HTTP response on a background thread and
 * forwards each protocol-buffer packet to its nested IOnAction listener. start() spawns the
 * thread, run() calls main() repeatedly with a three-second pause after each failure, and stop()
 * ends the loop by clearing readerThread. The listener is held through a WeakReference, and the
 * reader stops once the listener is collected. vehicleContainer keeps one container per vehicle id
 * across packets, and callers can reach it through getVehicles().
 */
package se.obvonia.android.mobitime.stoparea.runnables;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.Models.VehicleContainerObject;
import se.obvonia.android.net.ProtocolBufferInputStreamReader;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.ProtocolBufferInput;

public class VehicleOverlayReader2 implements Runnable {
    /**
     * Ends in "?", so params must already be query-string text; main() appends it and then adds
     * fixed arguments.
     */
    public static final String BASEURI = "/cgi/mtc/vhcls?";

    /**
     * Field numbers within a packet: KEY_OPERATOR selects the action, KEY_ID names the vehicle,
     * route or parameter, and KEY_VALUE carries the payload.
     */
    public static final int KEY_TIME = 1;
    public static final int KEY_OPERATOR = 2;
    public static final int KEY_ID = 3;
    public static final int KEY_VALUE = 4;

    /**
     * Values of the KEY_OPERATOR field that main() dispatches on; any other value is ignored.
     */
    public static final int OPERATOR_SESSION = 0;
    public static final int OPERATOR_VEHICLE_UPDATE = 1;
    public static final int OPERATOR_VEHICLE_REMOVE = 2;
    public static final int OPERATOR_JOURNEY_MAP_ROUTE = 3;
    public static final int OPERATOR_JOURNEY_MAP_ROUTE_REMOVE = 4;
    public static final int OPERATOR_REPAINT = 5;
    public static final int OPERATOR_CONFIG_PARAMETER = 6;

    public static final int PARAMETER_MINUTE_ROUNDING_TYPE = 0;
    public static final int PARAMETER_SPEED_DESCRIPTION_LIST = 1;

    /**
     * All of these are called on the reader thread, one packet at a time, in the order packets
     * arrive.
     */
    public interface IOnAction {
        /**
         * Receives the exception that ended the stream; a reconnect follows after the pause in
         * run().
         */
        void onError(Exception exception);
        /**
         * Receives the session string from the packet together with the params string this reader
         * was built with.
         */
        void onStartUpdater(String sessionId, String queryParams);
        /**
         * Receives the whole packet rather than just KEY_VALUE, so the listener reads the value
         * itself; id is the packet's KEY_ID, for example PARAMETER_MINUTE_ROUNDING_TYPE.
         */
        void onNewParameter(int id, ProtocolBufferInput value);
        void onVehicleAdded(VehicleContainerObject container);
        void onVehicleUpdated(VehicleContainerObject container);
        void onVehicleRemoved(VehicleContainerObject container);
        void onNewRoute(int id, JourneyMapPath route);
        void onRemoveRoute(int id);
        /**
         * Called once for each repaint packet, after all earlier packets have been applied.
         */
        void onDataDownloaded();
    }

    private Thread readerThread;
    private String params;
    /**
     * Maps vehicle id to VehicleContainerObject; the reader thread fills it, and clear() empties
     * it.
     */
    private IntegerMap vehicleContainer;
    /**
     * Weak, so the reader does not keep the listener alive; a null result stops reading.
     */
    private WeakReference<IOnAction> callbackRef;

    public VehicleOverlayReader2(String params, IOnAction callback) {
        vehicleContainer = new IntegerMap();
        this.params = params;
        this.callbackRef = new WeakReference<IOnAction>(callback);
    }

    public String getParams() {
        return params;
    }

    /**
     * Drops all tracked vehicles without notifying the listener, so the next update for any id is
     * reported as an addition.
     */
    public void clear() {
        vehicleContainer.clear();
    }

    /**
     * Does nothing if a thread is already running or the listener is gone, so repeated calls start
     * at most one reader.
     */
    public synchronized void start() {
        if (readerThread == null && callbackRef.get() != null) {
            LogUtils.d("Reader", "START");
            readerThread = new Thread(this);
            readerThread.start();
        }
    }

    /**
     * Does not interrupt the thread; a blocked read completes first, and then the loop sees it is
     * no longer readerThread.
     */
    public synchronized void stop() {
        readerThread = null;
        clear();

        LogUtils.d("Reader", "STOP");
    }

    /**
     * Returns the map itself, so callers see later changes made by the reader thread.
     */
    public IntegerMap getVehicles() {
        return vehicleContainer;
    }

    public void run() {
        Thread thisThread = Thread.currentThread();

        // main() returns normally only when stopped or when the listener is gone; any exception
        // leads to a 3000 ms pause and then a fresh connection.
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
        // A failure here or in getInputStream is thrown before the try, so onError is not called
        // for it, although run() still retries.
        HttpURLConnection conn = XConnector.loadHttpURLConnection(BASEURI + params + "&res=1E6&bt=100");

        InputStream is = conn.getInputStream();
        try {
            ProtocolBufferInputStreamReader reader = new ProtocolBufferInputStreamReader(is);
            Thread thisThread = Thread.currentThread();

            // readPacket blocks, so the stop check happens only between packets.
            while (thisThread == readerThread) {
                IOnAction callback = callbackRef.get();

                ProtocolBufferInput packet = reader.readPacket();

                // A null packet with a live listener is skipped and reading continues; a null
                // listener ends the stream below.
                if (packet != null && callback != null) {
                    boolean updateRepaint = false;

                    // The default of -1 sends a packet without an operator field to the empty
                    // default case.
                    switch (packet.getInt32(KEY_OPERATOR, -1)) {
                        case OPERATOR_SESSION:
                            callback.onStartUpdater(packet.getString(KEY_VALUE), params);
                            break;
                        case OPERATOR_CONFIG_PARAMETER:
                            int id = packet.getInt32(KEY_ID);
                            // Every parameter id is forwarded, including unknown ones, and
                            // decoding is left to the listener.
                            callback.onNewParameter(id, packet);
                            break;
                        case OPERATOR_VEHICLE_UPDATE:
                            id = packet.getInt32(KEY_ID);

                            // The lookup by id makes repeated updates change one Vehicle and reach
                            // the listener through the same container object.
                            VehicleContainerObject container = (VehicleContainerObject) vehicleContainer.get(id);
                            Vehicle vehicle;
                            boolean isNew = container == null;
                            if (isNew) {
                                vehicle = new Vehicle(id);
                                container = new VehicleContainerObject(vehicle);

                                vehicleContainer.put(id, container);
                            } else
                                vehicle = container.vehicle;

                            // The packet is read before the listener is notified, so in both the
                            // added and the updated case the listener sees the new data.
                            vehicle.read(packet.getProtocolBufferInput(KEY_VALUE));

                            if (isNew)
                                callback.onVehicleAdded(container);
                            else
                                callback.onVehicleUpdated(container);

                            break;
                        case OPERATOR_VEHICLE_REMOVE:
                            id = packet.getInt32(KEY_ID);

                            // An unknown or repeated id returns null and produces no callback.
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

                    // Handled after the switch, so the notification follows the repaint packet
                    // itself.
                    if (updateRepaint)
                        callback.onDataDownloaded();

                } else if (callback == null) {
                    // The listener has been collected; leaving the loop closes the connection, and
                    // run() then exits as well.
                    LogUtils.d("Reader", "Callback not referenced anymore");
                    break;
                }
            }
        } catch (Exception e) {
            // Re-read because the listener may have been collected during the stream; rethrowing
            // makes run() wait and reconnect.
            IOnAction callback = callbackRef.get();
            if (callback != null) {
                callback.onError(e);
            }
            e.printStackTrace();
            throw e;
        } finally {
            // Runs on every exit from the try, whether by stop, listener loss or error, and
            // releases the stream and then the connection.
            LogUtils.d("Reader", "Closing");
            is.close();
            LogUtils.d("Reader", "Inputstream: Closed");
            conn.disconnect();
            LogUtils.d("Reader", "Connection: Closed");
        }
    }
}
