/*
 * Shows an AlertDialog on the UI thread and blocks the calling thread until the user answers, then
 * returns the pressed button as a byte. show posts the dialog build to the UI thread and then
 * waits on the caller's lock. A click or a cancel calls back into this object, which stores the
 * result, sets the complete flag and wakes the waiters on that lock. The first answer wins and
 * later ones are ignored.
 */
package se.obvonia.android.dialogfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import se.obvonia.util.Logger;

public class SyncMessageBox
{
    private static Logger logger = new Logger("SyncMessageBox");

    private String title;
    private String message;
    private byte resultData;
    private String positiveLabel;
    private String negativeLabel;
    private String neutralLabel;
    /**
     * Supplied by the caller and possibly shared with other boxes; both waiting and notifying
     * synchronize on it.
     */
    private final Object LOCK;
    private boolean complete;

    /**
     * These match Android's DialogInterface button codes, so the which value from a click is used
     * directly as the result.
     */
    public static final byte NEUTRAL = -3;
    public static final byte NEGATIVE = -2;
    public static final byte POSITIVE = -1;

    private boolean isResultDelivered;

    public SyncMessageBox(String title, String message,
                          String positiveLabel, String negativeLabel, Object lock)
    {
        this(title, message, positiveLabel, negativeLabel, null, lock);
    }

    public SyncMessageBox(String title, String message,
                          String positiveLabel, String negativeLabel, String neutralLabel, Object lock)
    {
        this.title = title;
        this.message = message;
        this.positiveLabel = positiveLabel;
        this.negativeLabel = negativeLabel;
        this.neutralLabel = neutralLabel;
        this.LOCK = lock;
    }

    /**
     * Blocks until an answer arrives, so it must run on a thread other than the UI thread, which
     * has to stay free to show the dialog and deliver the click.
     */
    public byte show(final Activity activity, final int requestCode)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(title);
                    builder.setMessage(message);

                    DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            onQuestionAnwered(requestCode, (byte)which);
                        }
                    };

                    if(positiveLabel != null)
                    {
                        builder.setPositiveButton(positiveLabel, l);
                    }
                    if(negativeLabel != null)
                    {
                        builder.setNegativeButton(negativeLabel, l);
                    }
                    if(neutralLabel != null)
                    {
                        builder.setNeutralButton(neutralLabel, l);
                    }
                    // A back press or a touch outside reports NEGATIVE, the same as the negative
                    // button.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            dialog.dismiss();
                            onNoResult();
                        }
                    });
                    builder.show();
                }
                catch(Exception ex)
                {
                    // A failure while building or showing the dialog still releases the waiter,
                    // with NEGATIVE as the answer.
                    onNoResult();
                }
            }
        });
        synchronized (LOCK)
        {
            // The flag is checked again after each wake because notifyAll on a shared lock may be
            // for another box; an interrupt only logs and keeps waiting.
            while (!complete)
            {
                try
                {
                    logger.log("Before wait");
                    LOCK.wait();
                    logger.log("After wait");
                }
                catch (InterruptedException e)
                {
                    logger.log("Interupted");
                }
            }
        }
        return resultData;
    }

    public byte show(final Activity activity)
    {
        return show(activity, 986895);
    }

    public void onQuestionAnwered(int requestCode, byte resultData)
    {
        logger.log("Question answered");
        if(!isResultDelivered)
        {
            this.resultData = resultData;
            onResultDelivered();
        }
    }

    private void onResultDelivered()
    {
        isResultDelivered = true;
        synchronized (LOCK)
        {
            logger.log("Before notification");
            complete = true;
            LOCK.notifyAll();
            logger.log("After notification");
        }
    }

    private void onNoResult()
    {
        if(!isResultDelivered)
        {
            resultData = NEGATIVE;
            onResultDelivered();
        }
    }
}
