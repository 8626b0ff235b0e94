/*
 * Binds the policy screen's only view, the info text, into a PIPolicyFragment and clears it again
 * on unbind. The lookup throws if the layout lacks R.id.infoText, and a second unbind throws
 * IllegalStateException.
 */
package se.obvonia.android.mobitime.GDPR.Fragments;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class PIPolicyFragment_ViewBinding implements Unbinder {
  private PIPolicyFragment target;

  @UiThread
  public PIPolicyFragment_ViewBinding(PIPolicyFragment target, View source) {
    this.target = target;

    target.tvInfoText = Utils.findRequiredViewAsType(source, R.id.infoText, "field 'tvInfoText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PIPolicyFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvInfoText = null;
  }
}
