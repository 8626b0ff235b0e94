/*
 * Keeps a ticket's dynamic matrix barcode current on a background thread. Each pass stamps the
 * current time and, when allowed and recent enough, the last GPS fix into the shared dynamic
 * payload, has the ticket rebuild its barcode and asks the view to redraw. The loop then sleeps
 * until the next multiple of the ticket's refresh duration, or until wake() is called. start()
 * creates the thread once, and later calls only wake it; setTicket and stop also wake it, and stop
 * clears the thread field so the loop ends at its next check. The view is held weakly, and the
 * loop stops itself once the view is gone.
 */
package se.obvonia.android.mobitime.patternticket.Barcode.Tasks;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.legacy.app.ActivityCompat;

import java.lang.ref.WeakReference;

import se.obvonia.android.mobitime.Useraccount.Models.Unit;
import se.obvonia.android.mobitime.patternticket.Barcode.Models.PatternTicketBarcodeV2Dynamic;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;
import se.obvonia.util.Logger;
import se.obvonia.util.XUtils;

public class PatternTicketBarcodeThread implements Runnable {
    protected static final Logger logger = new Logger(PatternTicketBarcodeThread.class.getSimpleName());
    protected Thread thread;
    /**
     * Weak so this thread does not keep the view alive; a cleared reference is the signal to stop.
     */
    protected WeakReference<View> viewWeakReference;
    protected Context context;
    protected PatternTicket ticket;
    /**
     * Reused on every pass; the device id is set once here, while time and location are
     * overwritten before each build.
     */
    protected PatternTicketBarcodeV2Dynamic dynamic = new PatternTicketBarcodeV2Dynamic();
    /**
     * Static, so one lock and one wait/notify channel serve every instance of this class.
     */
    private static final Object buildLock = new Object();

    public PatternTicketBarcodeThread(Context context, PatternTicket ticket, View view) {
        dynamic.deviceId = Unit.getInstance().deviceid;
        this.context = context;
        this.ticket = ticket;
        viewWeakReference = new WeakReference<>(view);
    }

    public void setTicket(PatternTicket ticket) {
        this.ticket = ticket;
        wake();
    }

    public void start() {
        if (thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        } else {
            wake();
        }
    }

    public void stop() {
        // The running loop compares this field with its own thread, so clearing it ends the loop
        // after the wake returns it from wait.
        this.thread = null;
        wake();
    }

    public void wake() {
        synchronized (buildLock) {
            buildLock.notify();
        }
    }

    public void buildBarcode() {
        setLocation(dynamic);
        dynamic.time = XUtils.getTime();
        try {
            ticket.createMatrixBarcode(dynamic);
        } catch (Exception e) {
            logger.log(e);
        }
    }

    @Override
    public void run() {
        Thread tl = Thread.currentThread();
        // A second start() after stop() creates a new thread, and the old loop exits because it no
        // longer matches this field.
        while (thread == tl) {

            // Captured so the sleep is timed from the same ticket that was just built, even if
            // setTicket swaps it meanwhile.
            PatternTicket ticketBackup = ticket;

            buildBarcode();

            View view = viewWeakReference.get();
            if (view != null) {
                view.postInvalidate();
            } else {
                stop();
                logger.debug("View is not longer referenced, stopping update");
            }

            synchronized (buildLock) {
                try {
                    long refreshDuration = ticketBackup.matrixBarcodeConfig.refreshDuration * 1000;
                    long now = XUtils.getTime();
                    // Aligns wake-ups to whole refresh periods, e.g. a 30 s duration is 30000 ms,
                    // and at now = 95000 the wake time is (3+1)*30000 = 120000, a 25000 ms sleep.
                    long wakeTime = ((now / refreshDuration) + 1) * refreshDuration;
                    long sleepTime = wakeTime - now;
                    buildLock.wait(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    protected void setLocation(PatternTicketBarcodeV2Dynamic dynamics) {
        // Integer.MIN_VALUE marks "no location" and stays when no usable fix is found.
        dynamics.longitudeE7 = Integer.MIN_VALUE;
        dynamics.latitudeE7 = Integer.MIN_VALUE;


        try {
            Location location = null;
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (locationManager != null && locationManager.getAllProviders() != null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            }


            if(location == null) return;

            // locationMaxAge is in seconds, e.g. 60 with a fix at 1000000 ms and now 1070000 gives
            // 1060000 < 1070000, so the fix is too old and is left out.
            if(location.getTime() + (ticket.matrixBarcodeConfig.locationMaxAge*1000) < XUtils.getTime()) return;

            dynamics.setLocation(location.getLongitude(), location.getLatitude());

        } catch (Exception e) {
            logger.log(e);
        }

    }


}
