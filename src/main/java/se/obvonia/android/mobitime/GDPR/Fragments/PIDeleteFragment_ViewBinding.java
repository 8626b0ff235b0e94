/*
 * Binds PIDeleteFragment's two text views and routes clicks on subText to deleteTapped through
 * ButterKnife's debouncing listener.
 */
package se.obvonia.android.mobitime.GDPR.Fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class PIDeleteFragment_ViewBinding implements Unbinder {
  private PIDeleteFragment target;

  private View subTextView;

  public PIDeleteFragment_ViewBinding(PIDeleteFragment target, View source) {
    this.target = target;

    target.tvInfoText = Utils.findRequiredViewAsType(source, R.id.infoText, "field 'tvInfoText'", TextView.class);
    View view;
    // findRequiredView throws when subText is absent, naming the field and method in its message.
    // The view is kept so unbind can remove its listener.
    view = Utils.findRequiredView(source, R.id.subText, "field 'tvSubText' and method 'deleteTapped'");
    target.tvSubText = Utils.castView(view, R.id.subText, "field 'tvSubText'", TextView.class);
    subTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deleteTapped(p0);
      }
    });
  }

  @Override
  public void unbind() {
    PIDeleteFragment target = this.target;
    // A second unbind is refused. Clearing the references and the listener stops the views from
    // holding the fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvInfoText = null;
    target.tvSubText = null;

    subTextView.setOnClickListener(null);
    subTextView = null;
  }
}
