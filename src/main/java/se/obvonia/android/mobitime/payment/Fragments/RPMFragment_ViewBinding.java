/*
 * Connects RPMFragment's annotated fields to views found by id in the inflated layout, and routes
 * clicks on the purchase and change-method buttons to the fragment's handlers. unbind reverses
 * this: it clears every field and detaches both click listeners. It may be called only once.
 */
package se.obvonia.android.mobitime.payment.Fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.FallbackImageView;
import se.obvonia.customui.XViews.XButton;

public class RPMFragment_ViewBinding implements Unbinder {
  private RPMFragment target;

  /**
   * Both clickable views are kept so that unbind can detach their listeners.
   */
  private View btnPurchaseClickView;

  private View btnChangePMView;

  @UiThread
  public RPMFragment_ViewBinding(final RPMFragment target, View source) {
    this.target = target;

    View view;
    // A required lookup fails at once if the layout lacks the id, and it names the field in the
    // error.
    target.labelView = Utils.findRequiredViewAsType(source, R.id.tvCode, "field 'labelView'", TextView.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    target.expiresView = Utils.findRequiredViewAsType(source, R.id.tvExpires, "field 'expiresView'", TextView.class);
    target.icon = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'icon'", FallbackImageView.class);
    view = Utils.findRequiredView(source, R.id.btnPurchase, "field 'btnPurchase' and method 'onBtnPurchaseClick'");
    target.btnPurchase = Utils.castView(view, R.id.btnPurchase, "field 'btnPurchase'", XButton.class);
    btnPurchaseClickView = view;
    // The debouncing listener ignores repeat clicks that arrive in quick succession, on top of the
    // purchase button being disabled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnPurchaseClick();
      }
    });
    target.tilCode = Utils.findRequiredViewAsType(source, R.id.tilCode, "field 'tilCode'", TextInputLayout.class);
    target.codeEditText = Utils.findRequiredViewAsType(source, R.id.editTextCode, "field 'codeEditText'", EditText.class);
    // The terms button is bound to a field only; it gets no click handler here.
    target.termsbutton = Utils.findRequiredView(source, R.id.btnTermsKlarna, "field 'termsbutton'");
    target.purposes = Utils.findRequiredViewAsType(source, R.id.editTextPurpose, "field 'purposes'", EditText.class);
    target.tilPurpose = Utils.findRequiredViewAsType(source, R.id.tilPurpose, "field 'tilPurpose'", TextInputLayout.class);
    target.infoTextView = Utils.findRequiredViewAsType(source, R.id.infoTextView, "field 'infoTextView'", TextView.class);
    target.etPurposeFreeText = Utils.findRequiredViewAsType(source, R.id.editTextPurposeFreeText, "field 'etPurposeFreeText'", EditText.class);
    target.tilPurposeFreeText = Utils.findRequiredViewAsType(source, R.id.tilPurposeFreeText, "field 'tilPurposeFreeText'", TextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.btnChangePM, "method 'onBtnChangePMClick'");
    btnChangePMView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnChangePMClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RPMFragment target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.labelView = null;
    target.scrollView = null;
    target.expiresView = null;
    target.icon = null;
    target.btnPurchase = null;
    target.tilCode = null;
    target.codeEditText = null;
    target.termsbutton = null;
    target.purposes = null;
    target.tilPurpose = null;
    target.infoTextView = null;
    target.etPurposeFreeText = null;
    target.tilPurposeFreeText = null;

    // Detaching the listeners drops their references to the fragment.
    btnPurchaseClickView.setOnClickListener(null);
    btnPurchaseClickView = null;
    btnChangePMView.setOnClickListener(null);
    btnChangePMView = null;
  }
}
