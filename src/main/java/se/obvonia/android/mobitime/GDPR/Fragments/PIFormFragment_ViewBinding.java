/*
 * Looks up each required view in the inflated layout and stores it in the matching field of a
 * PIFormFragment. For four of them (continue button, checkbox, checkbox label and delete text) it
 * also attaches a debounced click listener that forwards to the fragment's handler. The
 * constructor needs the already inflated view tree, since Utils.findRequiredView throws if an id
 * is absent or the view has the wrong type. unbind undoes this once: it nulls every bound field,
 * detaches the four listeners and drops the kept views, so the fragment stops holding the old view
 * tree and stops being called from it.
 */
package se.obvonia.android.mobitime.GDPR.Fragments;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class PIFormFragment_ViewBinding implements Unbinder {
  private PIFormFragment target;

  /**
   * Clickable views are kept apart from the target's fields so that unbind can still reach them to
   * detach listeners after those fields are cleared.
   */
  private View btnContinueView;

  private View checkBoxView;

  private View tvCheckboxView;

  private View tvDeleteView;

  @UiThread
  public PIFormFragment_ViewBinding(final PIFormFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnContinue, "field 'btnContinue' and method 'continueButton'");
    target.btnContinue = Utils.castView(view, R.id.btnContinue, "field 'btnContinue'", Button.class);
    btnContinueView = view;
    // DebouncingOnClickListener ignores clicks that arrive before its posted re-enable runs, so a
    // rapid double tap reaches continueButton only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.continueButton(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.checkbox, "field 'checkBox' and method 'checkboxTapped'");
    target.checkBox = Utils.castView(view, R.id.checkbox, "field 'checkBox'", CheckBox.class);
    checkBoxView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.checkboxTapped(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvCheckbox, "field 'tvCheckbox' and method 'tvCheckboxTapped'");
    target.tvCheckbox = Utils.castView(view, R.id.tvCheckbox, "field 'tvCheckbox'", TextView.class);
    tvCheckboxView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.tvCheckboxTapped(v);
      }
    });
    // These two views need no listener, so the typed lookup is used and no separate view reference
    // is kept.
    target.tvInfoText = Utils.findRequiredViewAsType(source, R.id.infoText, "field 'tvInfoText'", TextView.class);
    target.tvSubText = Utils.findRequiredViewAsType(source, R.id.subText, "field 'tvSubText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tvDelete, "field 'tvDelete' and method 'deleteTapped'");
    target.tvDelete = Utils.castView(view, R.id.tvDelete, "field 'tvDelete'", TextView.class);
    tvDeleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.deleteTapped(v);
      }
    });
    target.rvRegionPolicies = Utils.findRequiredViewAsType(source, R.id.regionPolicies, "field 'rvRegionPolicies'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PIFormFragment target = this.target;
    // A second unbind call fails here instead of acting on views that were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnContinue = null;
    target.checkBox = null;
    target.tvCheckbox = null;
    target.tvInfoText = null;
    target.tvSubText = null;
    target.tvDelete = null;
    target.rvRegionPolicies = null;

    // Listeners are removed through the kept view references, because the target fields pointing
    // to the same views were nulled above.
    btnContinueView.setOnClickListener(null);
    btnContinueView = null;
    checkBoxView.setOnClickListener(null);
    checkBoxView = null;
    tvCheckboxView.setOnClickListener(null);
    tvCheckboxView = null;
    tvDeleteView.setOnClickListener(null);
    tvDeleteView = null;
  }
}
