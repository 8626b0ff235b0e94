/*
 * Connects the fragment's view fields and two click handlers to an inflated view, and undoes that
 * on unbind. The constructor looks up each id, throwing if a view is missing or of the wrong type,
 * and assigns the fragment's fields. The two buttons get debouncing listeners that forward to
 * onClickRegister and onClickRequestCode. unbind nulls every field and removes both listeners, and
 * a second call throws IllegalStateException.
 */
package se.obvonia.android.mobitime.callabableTraffic.Fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import se.obvonia.android.mobitime.R;

public class RegisterAccountFragment_ViewBinding implements Unbinder {
  private RegisterAccountFragment target;

  /**
   * The two button views are kept only so unbind can remove their click listeners.
   */
  private View view7f0900a4;

  private View view7f0900a5;

  public RegisterAccountFragment_ViewBinding(final RegisterAccountFragment target,
      View source) {
    this.target = target;

    View view;
    target.tilName = Utils.findRequiredViewAsType(source, R.id.textInputLayout1, "field 'tilName'", TextInputLayout.class);
    target.tilNumber = Utils.findRequiredViewAsType(source, R.id.textInputLayout2, "field 'tilNumber'", TextInputLayout.class);
    target.tilCode = Utils.findRequiredViewAsType(source, R.id.textInputLayout3, "field 'tilCode'", TextInputLayout.class);
    target.tvRequestCodeError = Utils.findRequiredViewAsType(source, R.id.tvRequestCodeError, "field 'tvRequestCodeError'", TextView.class);
    target.etName = Utils.findRequiredViewAsType(source, R.id.etName, "field 'etName'", EditText.class);
    target.etPhone = Utils.findRequiredViewAsType(source, R.id.etPhone, "field 'etPhone'", EditText.class);
    target.etActivationCode = Utils.findRequiredViewAsType(source, R.id.etActivationCode, "field 'etActivationCode'", EditText.class);
    // The register button is looked up as a plain view first so the same reference can be cast to
    // the field and given a listener.
    view = Utils.findRequiredView(source, R.id.btnRegister, "field 'btnRegister' and method 'onClickRegister'");
    target.btnRegister = Utils.castView(view, R.id.btnRegister, "field 'btnRegister'", Button.class);
    view7f0900a4 = view;
    // A debouncing listener ignores a click that arrives right after another one, so a double tap
    // does not start two requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickRegister(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnReguestCode, "field 'btnRequest' and method 'onClickRequestCode'");
    target.btnRequest = Utils.castView(view, R.id.btnReguestCode, "field 'btnRequest'", Button.class);
    view7f0900a5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickRequestCode(clicked);
      }
    });
    target.tvRegistrationDone = Utils.findRequiredViewAsType(source, R.id.tvRegistrationDone, "field 'tvRegistrationDone'", TextView.class);
  }

  @Override
  public void unbind() {
    RegisterAccountFragment target = this.target;
    // A null target means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tilName = null;
    target.tilNumber = null;
    target.tilCode = null;
    target.tvRequestCodeError = null;
    target.etName = null;
    target.etPhone = null;
    target.etActivationCode = null;
    target.btnRegister = null;
    target.btnRequest = null;
    target.tvRegistrationDone = null;

    // Removing the listeners stops a click arriving after unbind from calling into a fragment
    // whose fields are now null.
    view7f0900a4.setOnClickListener(null);
    view7f0900a4 = null;
    view7f0900a5.setOnClickListener(null);
    view7f0900a5 = null;
  }
}
