/*
 * Builds and shows themed AlertDialogs from an ActivityXBase. The shorter overloads fill in button
 * labels from string resources and delegate to the full version.
 */
package se.obvonia.android.helpers;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityXBase;

public class Alert {
    /**
     * Shows a message with no title and one positive button, labelled by R.string.tr_0_0, that
     * only dismisses the dialog. The dialog is not cancelable, so a back press or an outside touch
     * will not close it.
     */
    public static void show(ActivityXBase aActivity, String aMessage) {
        Alert.show(aActivity, null, aMessage, aActivity.getString(R.string.tr_0_0), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, null, null, false);
    }

    public static void show(ActivityXBase aActivity, String aTitle, String aMessage, DialogInterface.OnClickListener aPositiveListener, DialogInterface.OnClickListener aNegativeListener) {
        Alert.show(aActivity, aTitle, aMessage,
                aActivity.getString(R.string.tr_0_0), aPositiveListener,
                aActivity.getString(R.string.tr_0_5),
                aNegativeListener,false);
    }

    public static void show(ActivityXBase aActivity,
                            String aTitle,
                            String aMessage,
                            String aPositiveButton,
                            DialogInterface.OnClickListener aPositiveListener,
                            String aNegativeButton,
                            DialogInterface.OnClickListener aNegativeListener,
                            boolean cancelable) {
        final AlertDialog.Builder b = new AlertDialog.Builder(aActivity, R.style.Dialog_Theme);
        if (aTitle != null)
            b.setTitle(aTitle);

        if (aMessage != null)
            b.setMessage(aMessage);

        // A button is added only when both its label and its listener are non-null. Passing a null
        // listener to the five-argument overload therefore leaves that button out.
        if (aPositiveButton != null && aPositiveListener != null)
            b.setPositiveButton(aPositiveButton, aPositiveListener);

        if (aNegativeButton != null && aNegativeListener != null)
            b.setNegativeButton(aNegativeButton, aNegativeListener);

        b.setCancelable(cancelable);

        AlertDialog dialog = b.create();
        dialog.show();

        // Buttons are looked up after show because the dialog builds its views when it is shown.
        // Both buttons are then passed to RunSafe.setDebugContentDescription.
        Button b1 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button b2 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        RunSafe.setDebugContentDescription(R.string.runsafe_cancel, b1);
        RunSafe.setDebugContentDescription(R.string.runsafe_ok, b2);
    }
}
