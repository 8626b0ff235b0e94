/*
 * Runs a single request on its own thread: run calls send, which loads the URI through XConnector
 * and decodes the response to a string, then shows a dialog on the given activity titled loadtitle
 * with that text. Any Throwable is caught, and an error dialog is shown instead, its text chosen
 * by getError.
 */
package se.obvonia.android.net;

import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ByteArrayInput;

public class SendXThread extends Thread {
    public String uri;
    public String loadtitle;
    public String loadmsg;
    protected final ActivityX mActivity;

    public SendXThread(String uri, String loadtitle, String loadmsg, ActivityX activity) {
        this.uri = uri;
        this.loadtitle = loadtitle;
        this.loadmsg = loadmsg;
        this.mActivity = activity;
    }

    @Override
    public void run() {
        try {
            String res = send();
            ActivityX.showDialog(mActivity, loadtitle, res);
        } catch (Throwable t) {
            ActivityX.showDialog(mActivity, MobiTimeApplication.instance.getString(R.string.tr_16_3), getError(t));
        }
    }

    /**
     * Subclasses may override this to change how the request is performed; whatever it returns
     * becomes the dialog text.
     */
    protected String send() throws Exception {
        return ByteArrayInput.getString(XConnector.load(uri));
    }

    /**
     * A SecurityException gets its own localized message; every other error is converted by
     * DialogMessages.
     */
    protected String getError(Throwable t) {
        if (t instanceof SecurityException) {
            return MobiTimeApplication.instance.getString(R.string.tr_16_197);
        } else {
            return DialogMessages.getErrorMessage(t);
        }
    }
}
