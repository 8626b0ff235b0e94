/*
 * Shows one pattern ticket's barcode, ID text and latest verification log entry, and keeps a
 * PatternTicketBarcodeThread running while the fragment is resumed. setPatternTicket and
 * setTicketVerify post their view updates through a Handler, and those updates are skipped if the
 * fragment is not added by the time they run. The ticket field is shared state: a verify that
 * carries a new ticket replaces it, and onResume restarts the thread from it. onPause stops and
 * drops the thread, so each resume builds a new one.
 */
package se.obvonia.android.mobitime.patternticket.Barcode.Fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.Barcode.Tasks.PatternTicketBarcodeThread;
import se.obvonia.android.mobitime.patternticket.Models.PTLogEvent;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;
import se.obvonia.android.mobitime.patternticket.Models.TicketVerify;
import se.obvonia.customui.BarcodeView;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class BarcodeFragment extends XFragment
{
    public static final String TAG = "Barcodefragment.tag";
    @BindView(R.id.barcodeView1)
    protected BarcodeView barcodeView;
    @BindView(R.id.textView2)
    protected TextView tvID;
    @BindView(R.id.textView1)
    protected TextView tvLog;
    private PatternTicketBarcodeThread barcodeThread;
    /**
     * Created without a looper argument, so posted work runs on the looper of the thread that
     * creates the fragment.
     */
    private Handler handler = new Handler();
    private PatternTicket ticket;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.barcode_fragment_layout, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    public void setPatternTicket(final PatternTicket ticket)
    {
        // Stored at once so that onResume can start the thread even if the posted update is
        // skipped.
        this.ticket = ticket;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isAdded())
                {
                    barcodeView.setTicket(ticket);
                    setLogEvent(ticket.lastVerifyLogEvent);
                    tvID.setText(ticket.getIDText());
                    startOrUpdateBarcodeThread(ticket);
                }
            }
        });
    }

    public void setTicketVerify(final TicketVerify verify)
    {
        // A null verify does nothing.
        if (verify != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isAdded())
                    {
                        // Without a new ticket the current one and its thread stay; only the log
                        // text changes.
                        if (verify.newTicket != null)
                        {
                            ticket = verify.newTicket;
                            startOrUpdateBarcodeThread(ticket);
                        }
                        setLogEvent(verify.lastVerifyLogEvent);
                    }
                }
            });
        }
    }

    /**
     * Set text to textview to display most recent logevent to user
     *
     * @param recent most recent log event
     */
    private void setLogEvent(PTLogEvent recent)
    {
        // The ticket is needed for the time zone of its region.
        if (isAdded() && recent != null && ticket != null)
        {
            // The text is the formatted time, a space, the resolved event name, a newline, then
            // the event text.
            String out = StringUtils.dateToText(recent.time, 1422, XUtils.getTimeZone(ticket.preview.region)) +
                    ' ' + MobiTimeApplication.instance.resolveString(18, recent.event) + '\n' + recent.text;

            tvLog.setText(out);
        }
    }

    /**
     * Start a new barcode thread or update current
     * @param ticket - ticket to show the barcode for
     */
    protected void startOrUpdateBarcodeThread (PatternTicket ticket)
    {
        // A running thread just gets the new ticket; a null ticket leaves it unchanged.
        if (barcodeThread != null)
        {
            if (ticket != null)
            {
                barcodeThread.setTicket(ticket);
            }
        } else if (ticket != null && ticket.matrixBarcodeContents != null && ticket.matrixBarcodeConfig != null)
        {
            // A thread is only built when the ticket has both matrix contents and config, and the
            // barcode is built before the thread starts.
            barcodeThread = new PatternTicketBarcodeThread(barcodeView.getContext(), ticket, barcodeView);
            barcodeThread.buildBarcode();
            barcodeThread.start();
        }
    }

    /**
     * Stops barcode thread and set to null
     */
    protected void stopBarcodeThread ()
    {
        if (barcodeThread != null)
        {
            barcodeThread.stop();
            // Cleared so the next startOrUpdateBarcodeThread creates a new thread.
            barcodeThread = null;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        stopBarcodeThread();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        startOrUpdateBarcodeThread(ticket);
    }
}
