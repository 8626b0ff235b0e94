/*
 * Runs an abstract load() on a background thread and hands the reply bytes back to the UI thread,
 * with a progress dialog and loading animation around the work. createLoader starts the animation
 * unless dontShowLoadingAnimation is set, then starts a thread; a non-null reply goes through
 * readReply, which posts readReplyOnUiThread, and subclasses override that to use the data after
 * the base has dismissed the dialog. Failures are logged; an XCancelledException stops there, and
 * any other failure goes to onErrorCallback if one is set, or else to showLoadError. Cancelling
 * the progress dialog finishes the activity with RESULT_CANCELED.
 */
package se.obvonia.android.mobitime.baseActivities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.net.XCancelledException;
import se.obvonia.util.Logger;

public abstract class LoadActivityX extends ActivityX {
    private Dialog progressDialog;

    protected boolean dontShowLoadingAnimation;
    protected IOnErrorCallback onErrorCallback;

    protected boolean notCancelable;
    protected Logger logger = new Logger("LoadActivityX");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setOnErrorCallback(IOnErrorCallback onErrorCallback) {
        this.onErrorCallback = onErrorCallback;
    }

    protected void reload() {
        createLoader();
    }

    /**
     * Called from the loader thread; an exception thrown while reading on the UI thread becomes an
     * error dialog instead of escaping.
     */
    protected void readReply(final byte[] data) throws Exception {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    readReplyOnUiThread(data);
                } catch (Exception e) {
                    dismissProgressDialog();
                    showDialog(LoadActivityX.this, DialogMessages.getErrorMessage(e));
                }
            }
        });
    }

    protected void readReplyOnUiThread(byte[] data) throws Exception {
        dismissProgressDialog();
    }

    protected abstract byte[] load() throws Exception;

    public void setNotCancelable(boolean notCancelable) {
        this.notCancelable = notCancelable;
    }

    /**
     * Reached from the progress dialog's cancel listener.
     */
    protected void onCanceled() {
        if (progressDialog != null)
            progressDialog.dismiss();
        setResult(RESULT_CANCELED);
        finish();
    }

    public void showProgressDialog(final String title, final String message) {

        runOnUiThread(new Runnable() {

            public void run() {
                // Any dialog already shown is dismissed first, so progressDialog always refers to
                // the newest one.
                if (progressDialog != null)
                    progressDialog.dismiss();
                progressDialog = startProgressDialog0(LoadActivityX.this, message, new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        onCanceled();
                    }
                }, true);

            }
        });

    }

    public void dismissProgressDialog() {
        // The dialog is dismissed on the calling thread, while stopping the animation is posted to
        // the UI thread.
        if (progressDialog != null)
            progressDialog.dismiss();
        runOnUiThread(new Runnable() {
            public void run() {
                stopLoadingAnimation();
            }
        });
    }

    protected void createLoader() {
        if (!dontShowLoadingAnimation) {
            runOnUiThread(new Runnable() {
                public void run() {
                    startLoadingAnimation();
                }
            });
        }
        new Thread() {
            public void run() {
                try {
                    byte[] reply = load();
                    // A null reply skips readReply, so the dialog and animation are left as they
                    // are.
                    if (reply != null)
                        readReply(reply);
                } catch (final Throwable ex) {
                    logger.log(ex);
                    if (ex instanceof XCancelledException)
                        return;
                    else {
                        // The callback runs on the loader thread, and on this path the dialog is
                        // not dismissed.
                        if (onErrorCallback != null) {
                            onErrorCallback.onError(ex);
                        } else
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        dismissProgressDialog();
                                        showLoadError(DialogMessages.getErrorMessage(ex));
                                    } catch (Throwable t) {
                                    }
                                }
                            });
                    }

                }
            }
        }.start();
    }

    /**
     * Subclasses can override this to present load errors another way; the base shows a plain
     * dialog.
     */
    protected void showLoadError(String error) {
        showDialog(this, error);
    }


    public interface IOnErrorCallback {
        void onError(Throwable ex);
    }
}
