/*
 * Holds one activity result and passes it to the callback exactly once, on whichever of onResume,
 * onPostResume or onActivityResult runs first; later calls do nothing.
 */
package se.obvonia.android.helpers;

import android.content.Intent;

public class OnActivityResultHelper {
    private int requestCode = 0;
    private int resultCode = 0;
    private Intent data = null;

    private boolean bIsExecuted = false;
    private IOnActivityResult callback = null;

    public interface IOnActivityResult
    {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }


    public OnActivityResultHelper(int requestCode,int resultCode,Intent data,IOnActivityResult callback)
    {
        this.data = data;
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.callback = callback;
    }

    public void onPostResume() {
        onResume();
    }
    public void onResume() {
        if (!bIsExecuted)
        {
            // The flag is set before the callback runs, so a re-entrant call from inside the
            // callback cannot deliver twice; a null callback still uses up the result.
            bIsExecuted = true;
            if (callback != null)
            {
                callback.onActivityResult(requestCode,resultCode,data);
            }
        }
    }

    public void onActivityResult()
    {
        onResume();
    }
}
