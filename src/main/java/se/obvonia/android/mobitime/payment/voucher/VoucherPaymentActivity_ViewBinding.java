/*
 * Connects the voucher screen to its layout. The constructor looks up each required view by id and
 * assigns it to the matching activity field, and routes taps on the terms button to
 * onJourneyTemsClick through a debouncing listener. unbind reverses this by clearing the fields
 * and the listener, then calls the parent's unbind.
 */
package se.obvonia.android.mobitime.payment.voucher;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX_ViewBinding;

public class VoucherPaymentActivity_ViewBinding extends ActivityX_ViewBinding {
  private VoucherPaymentActivity target;

  private View btnTermsView;

  public VoucherPaymentActivity_ViewBinding(VoucherPaymentActivity target) {
    // Uses the window's decor view as the root for every view lookup.
    this(target, target.getWindow().getDecorView());
  }

  public VoucherPaymentActivity_ViewBinding(final VoucherPaymentActivity target, View source) {
    super(target, source);

    this.target = target;

    target.purchaseButton = Utils.findRequiredViewAsType(source, R.id.btnPurchase, "field 'purchaseButton'", Button.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    target.textViewInfo = Utils.findRequiredViewAsType(source, R.id.textViewInfo, "field 'textViewInfo'", TextView.class);
    target.etCode = Utils.findRequiredViewAsType(source, R.id.etCode, "field 'etCode'", EditText.class);
    target.textInputLayout = Utils.findRequiredViewAsType(source, R.id.tillayout, "field 'textInputLayout'", TextInputLayout.class);
    // The terms button is kept so unbind can remove its click listener later.
    View view = Utils.findRequiredView(source, R.id.btnTerms, "method 'onJourneyTemsClick'");
    btnTermsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onJourneyTemsClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    VoucherPaymentActivity target = this.target;
    // A second call to unbind fails, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.purchaseButton = null;
    target.scrollView = null;
    target.textViewInfo = null;
    target.etCode = null;
    target.textInputLayout = null;

    btnTermsView.setOnClickListener(null);
    btnTermsView = null;

    super.unbind();
  }
}
