/*
 * Wires BuyEventTicketMainFragment's two selection fields, buy button and description text to its
 * layout, and routes buy-button clicks to onBuyButtonClick. unbind reverses this by clearing the
 * fields and the click listener, and it may run only once.
 */
package se.obvonia.android.mobitime.TicketWizards.Fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class BuyEventTicketMainFragment_ViewBinding implements Unbinder {
  private BuyEventTicketMainFragment target;

  /**
   * Kept so that unbind can remove the click listener from the buy button.
   */
  private View view7f09045a;

  @UiThread
  public BuyEventTicketMainFragment_ViewBinding(final BuyEventTicketMainFragment target,
      View source) {
    this.target = target;

    View view;
    target.typeSelection = Utils.findRequiredViewAsType(source, R.id.urbanTicketSelectionTextView, "field 'typeSelection'", EditText.class);
    target.ticketSelection = Utils.findRequiredViewAsType(source, R.id.urbanTypeSelectionTextView, "field 'ticketSelection'", EditText.class);
    view = Utils.findRequiredView(source, R.id.urbanBuyButton, "field 'buyButton' and method 'onBuyButtonClick'");
    target.buyButton = Utils.castView(view, R.id.urbanBuyButton, "field 'buyButton'", Button.class);
    view7f09045a = view;
    // The debouncing listener drops rapid repeat clicks, so one tap leads to one onBuyButtonClick
    // call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBuyButtonClick();
      }
    });
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.textView1, "field 'tvDescription'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BuyEventTicketMainFragment target = this.target;
    // A second unbind throws instead of touching state that is already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.typeSelection = null;
    target.ticketSelection = null;
    target.buyButton = null;
    target.tvDescription = null;

    view7f09045a.setOnClickListener(null);
    view7f09045a = null;
  }
}
