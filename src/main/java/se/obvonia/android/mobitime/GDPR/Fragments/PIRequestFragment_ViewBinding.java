/*
 * Binds the eight views of the data-request screen into a PIRequestFragment and sends clicks on
 * the get-data button, through a debounced listener, to getDataTapped. Every lookup is required,
 * so a layout missing any of these ids fails when binding rather than later. unbind may run only
 * once: it nulls all eight fields, then detaches the button's listener through the separately kept
 * view reference.
 */
package se.obvonia.android.mobitime.GDPR.Fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import se.obvonia.android.mobitime.R;

public class PIRequestFragment_ViewBinding implements Unbinder {
  private PIRequestFragment target;

  /**
   * Kept so unbind can still reach the button after target.btnGetData has been nulled.
   */
  private View btnGetDataView;

  @UiThread
  public PIRequestFragment_ViewBinding(final PIRequestFragment target, View source) {
    this.target = target;

    View view;
    target.tvInfoText = Utils.findRequiredViewAsType(source, R.id.infoText, "field 'tvInfoText'", TextView.class);
    target.tvSubText = Utils.findRequiredViewAsType(source, R.id.subText, "field 'tvSubText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnGetData, "field 'btnGetData' and method 'getDataTapped'");
    // Cast to TextView, so any TextView subclass in the layout, a Button included, is accepted.
    target.btnGetData = Utils.castView(view, R.id.btnGetData, "field 'btnGetData'", TextView.class);
    btnGetDataView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.getDataTapped(v);
      }
    });
    target.tilstatus = Utils.findRequiredViewAsType(source, R.id.tillayout, "field 'tilstatus'", TextInputLayout.class);
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.etEmail, "field 'etEmail'", EditText.class);
    target.descEmail = Utils.findRequiredViewAsType(source, R.id.tvEmail, "field 'descEmail'", TextView.class);
    target.historyHeader = Utils.findRequiredViewAsType(source, R.id.historyHeader, "field 'historyHeader'", TextView.class);
    target.history = Utils.findRequiredViewAsType(source, R.id.history, "field 'history'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PIRequestFragment target = this.target;
    // A second unbind throws instead of acting on views that were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvInfoText = null;
    target.tvSubText = null;
    target.btnGetData = null;
    target.tilstatus = null;
    target.etEmail = null;
    target.descEmail = null;
    target.historyHeader = null;
    target.history = null;

    btnGetDataView.setOnClickListener(null);
    btnGetDataView = null;
  }
}
