/*
 * Runs a background thread that, on each wakeup or every 30 seconds, sends a vehicle request for
 * the session and parameters held in its fields. It also adds the callback's selected vehicle ID,
 * using 0 when there is none. The time field of each response is passed to XUtils to sync server
 * time. setParams replaces fields and wakes the thread. The redirect flag adds cmd=svr to exactly
 * one later request. runOnce sends the same kind of request once on a separate task, using a given
 * ID instead of the callback's.
 */
package se.obvonia.android.mobitime.stoparea.runnables;

import android.util.Log;

import java.lang.ref.WeakReference;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.Logger;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class VehicleOverlayUpdater2 implements Runnable{

	/**
	 * The only thing this updater asks of its listener is the selected vehicle ID.
	 */
	public interface IOnActionUpdate{
		int getSelectedVehicleID();
	}

	public static final int KEY_TIME = 1;
	public static final long IDLE_PACKET_TIMEOUT = 30000;
	public static final long LOCATION_UPDATE_CHECK = 5000;
	private String session;
	private String params;
	private boolean redirect;
	private Thread updaterThread;
	private final Logger logger = new Logger("VehicleOverlayUpdater");
	/**
	 * Static, so one monitor is shared by all instances of this class.
	 */
	private static final Object updaterLock = new Object();
	private WeakReference<IOnActionUpdate> callbackRef;

	public VehicleOverlayUpdater2(String session,String params ,IOnActionUpdate callback) {
		this.callbackRef = new WeakReference<VehicleOverlayUpdater2.IOnActionUpdate>(callback);
		logger.log("STARTING SESSION: " +session);
		this.session = session;
		this.params = params;
	}

	/**
	 * Changing the session and parameters wakes the thread, so a request with the new values goes
	 * out at once.
	 */
	public void setParams(String session, String params){
		this.session = session;
		this.params = params;
		wake();
	}

	public String getParams() {
		return this.params;
	}

	/**
	 * When useInitialRedirect is true, the next request, whether from run() or runOnce(), carries
	 * cmd=svr.
	 */
	public void setParams(String params, boolean useInitialRedirect){
		this.params = params;
		this.redirect = useInitialRedirect;
		wake();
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

	@Override
	public void run() {
		try {
			Thread current = Thread.currentThread();
			while (current == updaterThread) {
				try {
					synchronized (updaterLock) {
						Log.d("OverlayUpdater", "GOING INTO IDLE");
						updaterLock.wait(IDLE_PACKET_TIMEOUT);
						Log.d("OverlayUpdater", "Im awake");
					}

					// No thread check follows the wait, so the wakeup from stop() can still send
					// one request before the loop ends.
					IOnActionUpdate callback = callbackRef.get();
					if (callback != null) {
						logger.debug("Updating.................................................. wake");
						StringBuilder uri = new StringBuilder();
						uri.append(VehicleOverlayReader3.BASEURI);
						uri.append("s=");
						uri.append(StringUtils.urlEncode(session));
						uri.append("&");
						uri.append(params);
						// The flag is cleared once used, so cmd=svr is sent only once.
						if(redirect){
							uri.append("&cmd=svr");
							redirect = false;
						}
						int index = callback.getSelectedVehicleID();
						logger.log("wake selectedIndex is:" +Integer.toString(index));
						// sv is always sent: an index of 42 gives "&sv=42" and -1 gives "&sv=0".
						if (index != -1) {
							uri.append("&sv=");
							uri.append(index);
						}else{
							uri.append("&sv=");
							uri.append(0);
						}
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
			logger.debug("Exiting");
		}
	}

	/**
	 * Example with session "abc", params "x=1" and id -1: "/cgi/mtc/vhcls?s=abc&x=1&sv=0". Any
	 * exception is dropped without logging.
	 */
	public void runOnce(final int id) {
		Async.startWithRunnable(new Runnable() {

			@Override
			public void run() {
				try {
					IOnActionUpdate callback = callbackRef.get();
					if (callback != null) {
						logger.debug("Updating.................................................. wake");
						StringBuilder uri = new StringBuilder();
						uri.append("/cgi/mtc/vhcls?s=");
						uri.append(StringUtils.urlEncode(session));
						uri.append("&");
						uri.append(params);
						if(redirect){
							uri.append("&cmd=svr");
							redirect = false;
						}
						if (id != -1) {
							uri.append("&sv=");
							uri.append(id);
						}else{
							uri.append("&sv=0");
						}
						long requestTime = System.currentTimeMillis();
						logger.log(uri.toString());
						byte[] result = XConnector.load(uri.toString());
						ProtocolBufferInput pi = new ProtocolBufferInput(result);
						long serverTime = pi.getFixedInt64(KEY_TIME);
						XUtils.setServerTime(serverTime, requestTime);
					}
				} catch (Exception ex) {
				}
			}
		});
	}

}
