/*
 * Cancelable dialog with a transparent ticket theme and no title bar. IOnAction lets a listener
 * hear of a dismissal or of an ACTION_ value, such as showing or buying a ticket, with its tag,
 * argument and region.
 */
package se.obvonia.android.dialogfragments;

import android.app.Dialog;
import android.view.Window;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class TransparentDialog extends Dialog {
    public static final int ACTION_SHOW_TICKET = 0;
    public static final int ACTION_BUY_TICKET = 1;

    public TransparentDialog(final ActivityX activity) {
        super(activity, R.style.TransparentTicketDialog);

        // Remove title bar
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // A back press or a touch outside both close it.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    public static interface IOnAction {
        public void onDismiss();

        public void onAction(Dialog dialog, int actionWhat, Object actionTag, int actionArg, Region fromRegion);
    }
}
