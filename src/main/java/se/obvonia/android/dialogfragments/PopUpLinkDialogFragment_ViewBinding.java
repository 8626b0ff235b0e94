/*
 * Assigns PopUpLinkDialogFragment's two view fields from the views with ids textView and
 * buttonGroup in the inflated layout, and clears them on unbind.
 */
package se.obvonia.android.dialogfragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class PopUpLinkDialogFragment_ViewBinding implements Unbinder {
  private PopUpLinkDialogFragment target;

  @UiThread
  public PopUpLinkDialogFragment_ViewBinding(PopUpLinkDialogFragment target, View source) {
    this.target = target;

    // Fails if a view is missing or has the wrong type, naming the field in the error.
    target.textView = Utils.findRequiredViewAsType(source, R.id.textView, "field 'textView'", TextView.class);
    target.buttonGroup = Utils.findRequiredViewAsType(source, R.id.buttonGroup, "field 'buttonGroup'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PopUpLinkDialogFragment target = this.target;
    // Because target is cleared just below, a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textView = null;
    target.buttonGroup = null;
  }
}
