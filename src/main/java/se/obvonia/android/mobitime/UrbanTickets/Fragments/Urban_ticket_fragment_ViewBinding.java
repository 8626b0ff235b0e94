/*
 * Connects Urban_ticket_fragment's four view fields to views found by id in the inflated layout,
 * failing with an error if a required view is missing or has the wrong type. It also routes clicks
 * on the event button to onEventBtnClick. unbind reverses this by clearing the fields, the
 * listener and the stored target.
 */
package se.obvonia.android.mobitime.UrbanTickets.Fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class Urban_ticket_fragment_ViewBinding implements Unbinder
{
  private Urban_ticket_fragment target;

  private View btnEventView;

  public Urban_ticket_fragment_ViewBinding(final Urban_ticket_fragment target, View source)
  {
    this.target = target;

    target.typeSelection = Utils.findRequiredViewAsType(source, R.id.urbanTypeSelectionTextView, "field 'typeSelection'", EditText.class);
    target.ticketSelection = Utils.findRequiredViewAsType(source, R.id.urbanTicketSelectionTextView, "field 'ticketSelection'", EditText.class);
    target.buyButton = Utils.findRequiredViewAsType(source, R.id.urbanBuyButton, "field 'buyButton'", Button.class);
    View view = Utils.findRequiredView(source, R.id.btnEvent, "field 'btnEvent' and method 'onEventBtnClick'");
    target.btnEvent = Utils.castView(view, R.id.btnEvent, "field 'btnEvent'", Button.class);
    btnEventView = view;
    // The debouncing listener suppresses rapid repeat clicks, so a burst of taps calls
    // onEventBtnClick once.
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View p0)
      {
        target.onEventBtnClick();
      }
    });
  }

  @Override
  public void unbind()
  {
    Urban_ticket_fragment target = this.target;
    // target is cleared on the first unbind, so a second call fails here instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.typeSelection = null;
    target.ticketSelection = null;
    target.buyButton = null;
    target.btnEvent = null;

    // Removing the listener drops the button's reference to the fragment along with the cleared
    // fields.
    btnEventView.setOnClickListener(null);
    btnEventView = null;
  }
}
