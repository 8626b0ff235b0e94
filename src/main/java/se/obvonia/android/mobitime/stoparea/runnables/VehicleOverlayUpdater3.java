/*
 * Sends the follow-up requests for one vehicle-stream session started by VehicleOverlayReader3.
 * The reader creates, starts and stops it and forwards setter calls to it. A thread waits up to 30
 * seconds, or until a setter reports a real change. It then sends the session, parameters, a
 * one-time cmd=svr flag, any selected vehicle IDs and the node-request mode, and syncs server time
 * from the response. A stayAwake flag ensures that a wake arriving while a request is in progress
 * still leads to another request.
 */
package se.obvonia.android.mobitime.stoparea.runnables;

import android.util.Log;

import se.obvonia.android.net.XConnector;
import se.obvonia.util.Logger;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class VehicleOverlayUpdater3 implements Runnable{

	public static final int KEY_TIME = 1;
	public static final long IDLE_PACKET_TIMEOUT = 30000;

	private String session;
	private String params;
	private int nodeRequestMode;
	private int[] selectedVehicleIDs;
	private boolean redirect;
	/**
	 * Set by wake() and cleared by the thread, so a wake that comes while no thread is waiting is
	 * not lost.
	 */
	private boolean stayAwake = false;

	private Thread updaterThread;
	private final Logger logger = new Logger("VehicleOverlayUpdater");
	/**
	 * Static, so every instance shares this monitor.
	 */
	private static final Object updaterLock = new Object();

	VehicleOverlayUpdater3(String session,String params, int nodeRequestMode) {
		logger.log("STARTING SESSION: " +session);
		this.session = session;
		this.params = params;
		this.nodeRequestMode = nodeRequestMode;
	}

	/**
	 * Wakes the thread only when the parameters differ or a redirect is asked for. A redirect with
	 * unchanged parameters still leads to a request.
	 */
	void setParams(String params, boolean redirect){
		if(!XUtils.equals(this.params, params) || redirect){
			this.redirect = redirect;
			this.params = params;
			wake();
		}
	}

	/**
	 * Keeps the current node mode and changes only the selection.
	 */
	void setSelectVehicles(int[] selectedIDs){
        setExtraParameters(selectedIDs, nodeRequestMode);
    }

	/**
	 * Keeps the current selection and changes only the mode.
	 */
	void setNodeRequestMode(int nodeRequestMode){
        setExtraParameters(selectedVehicleIDs, nodeRequestMode);
    }

	/**
	 * Nothing is sent unless the mode or the ID array, compared with XUtils.equals, has changed.
	 */
	void setExtraParameters(int[] selectedIDs, int nodeRequestMode){
		if(this.nodeRequestMode != nodeRequestMode || !XUtils.equals(this.selectedVehicleIDs, selectedIDs)){
            this.selectedVehicleIDs = selectedIDs;
            this.nodeRequestMode = nodeRequestMode;
			wake();
		}
	}

	/**
	 * stayAwake is set under the lock before notify(), so the thread cannot miss it between its
	 * check and its wait.
	 */
	private void wake(){
		synchronized (updaterLock) {
			stayAwake = true;
			updaterLock.notify();
		}
	}

	public void start() {
		if (updaterThread == null) {
			updaterThread = new Thread(this);
			updaterThread.start();
		}
	}

	/**
	 * Through wake(), this also sets stayAwake, so the thread skips the wait, finds updaterThread
	 * cleared and exits without a request.
	 */
	public void stop() {
		updaterThread = null;
		wake();
	}

	@Override
	public void run() {
		try {
			Thread current = Thread.currentThread();
			while (current == updaterThread) {
				try {
					synchronized (updaterLock) {
						// The wait is skipped when a wake came during the last request. The flag
						// is cleared either way.
						if(!stayAwake){
							Log.d("OverlayUpdater", "GOING INTO IDLE");
							updaterLock.wait(IDLE_PACKET_TIMEOUT);
							Log.d("OverlayUpdater", "Im awake");
						}
						stayAwake = false;
					}

					if (current == updaterThread) {
						logger.debug("Updating.................................................. wake");
						StringBuilder uri = new StringBuilder();
						uri.append(VehicleOverlayReader3.BASEURI);
						uri.append("s=");
						uri.append(StringUtils.urlEncode(session));
						uri.append("&");
						uri.append(params);
						if(redirect){
							uri.append("&cmd=svr");
							redirect = false;
						}

                        // Set whenever at least one ID is present, not only when there is exactly
                        // one.
                        boolean singleSelection = false;
                        if (selectedVehicleIDs != null && selectedVehicleIDs.length > 0) {
                            uri.append("&sv=");
                            // IDs {12, 34} give "&sv=12,34".
                            uri.append(StringUtils.join(selectedVehicleIDs, ','));
                            singleSelection = true;
                        }
                        appendNodesMode(uri, nodeRequestMode, singleSelection);
						long requestTime = System.currentTimeMillis();
						logger.log(uri.toString());
						byte[] result = XConnector.load(uri.toString());
						ProtocolBufferInput pi = new ProtocolBufferInput(result);
						long serverTime = pi.getFixedInt64(KEY_TIME);
						XUtils.setServerTime(serverTime, requestTime);
					}

				} catch (Exception ex) {
					logger.log(ex);
				}
			}
		} finally {
			logger.debug("Exiting: " + session);
		}
	}

    /**
     * Mode 3 always adds "&nr=ALL". Mode 1 adds "&nr=1" only when vehicles are selected. Any other
     * mode adds nothing.
     */
    private void appendNodesMode(StringBuilder uri, int nodeRequestMode, boolean singleSelection) {
        switch (nodeRequestMode) {
            // 3 requests the nodes of all vehicles
            case 3:
                uri.append("&nr=ALL");
                break;
            // 1 requests nodes only for the selected vehicles
            case 1:
                if (singleSelection) {
                    uri.append("&nr=1");
                }
                break;
        }
    }

}
