/*
 * Connects the views of BookingCompleteFragment's layout to its fields and click methods, the
 * ButterKnife binding used by ButterKnife.bind in onCreateView. The constructor looks up each
 * view, stores it in the target, and wires the three buttons to their handlers. unbind reverses
 * this by clearing the fields and detaching the click listeners, and it may run only once.
 */
package se.obvonia.android.mobitime.callabableTraffic.Fragments;

import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class BookingCompleteFragment_ViewBinding implements Unbinder {
  private BookingCompleteFragment target;

  /**
   * The clickable views are kept so unbind can remove their listeners after the target's fields
   * are cleared.
   */
  private View btnCancelOrderView;
  private View btnReturnView;
  private View btnBuyShowTicketView;

  public BookingCompleteFragment_ViewBinding(final BookingCompleteFragment target, View source) {
    this.target = target;

    View view;
    // A view that is missing from the layout or has another type fails here with an exception
    // naming the field.
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
    target.tvCancelReservationMsg = Utils.findRequiredViewAsType(source, R.id.tvCancelReservationMsg, "field 'tvCancelReservationMsg'", TextView.class);
    target.tvBookingInformation = Utils.findRequiredViewAsType(source, R.id.tvBookingInformation, "field 'tvBookingInformation'", TextView.class);
    target.tvBookingOrder = Utils.findRequiredViewAsType(source, R.id.tvBookingOrder, "field 'tvBookingOrder'", TextView.class);
    target.tableLinkContainer = Utils.findRequiredViewAsType(source, R.id.linkContainer, "field 'tableLinkContainer'", TableLayout.class);
    target.customerContainer = Utils.findRequiredView(source, R.id.customerContainer, "field 'customerContainer'");
    target.tvCustomer = Utils.findRequiredViewAsType(source, R.id.tvCustomer, "field 'tvCustomer'", TextView.class);
    target.tvPhoneNumber = Utils.findRequiredViewAsType(source, R.id.tvPhoneNumber, "field 'tvPhoneNumber'", TextView.class);
    // The view is kept as a plain View for the listener and cast to the field's type separately.
    view = Utils.findRequiredView(source, R.id.btnCancelOrder, "field 'btnCancelOrder' and method 'onCancelOrder'");
    target.btnCancelOrder = Utils.castView(view, R.id.btnCancelOrder, "field 'btnCancelOrder'", TextView.class);
    btnCancelOrderView = view;
    // ButterKnife's debouncing listener drops further clicks until it re-enables itself on the
    // next main-thread post, so a double tap sends one cancel request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelOrder(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnReturn, "field 'btnReturn' and method 'onReturnButtonClick'");
    target.btnReturn = Utils.castView(view, R.id.btnReturn, "field 'btnReturn'", Button.class);
    btnReturnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onReturnButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnBuyShowTicket, "field 'btnBuyShowTicket' and method 'onBuyOrShowTicket'");
    target.btnBuyShowTicket = Utils.castView(view, R.id.btnBuyShowTicket, "field 'btnBuyShowTicket'", Button.class);
    btnBuyShowTicketView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // onBuyOrShowTicket takes no argument, so the clicked view is not passed on.
        target.onBuyOrShowTicket();
      }
    });
    target.tvBuyTicketText = Utils.findRequiredViewAsType(source, R.id.tvBuyTicketText, "field 'tvBuyTicketText'", TextView.class);
    target.tvWarning = Utils.findRequiredViewAsType(source, R.id.tvWarning, "field 'tvWarning'", TextView.class);
  }

  @Override
  public void unbind() {
    BookingCompleteFragment target = this.target;
    // A second unbind throws because target was cleared by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDate = null;
    target.tvCancelReservationMsg = null;
    target.tvBookingInformation = null;
    target.tvBookingOrder = null;
    target.tableLinkContainer = null;
    target.customerContainer = null;
    target.tvCustomer = null;
    target.tvPhoneNumber = null;
    target.btnCancelOrder = null;
    target.btnReturn = null;
    target.btnBuyShowTicket = null;
    target.tvBuyTicketText = null;
    target.tvWarning = null;

    // Detaching the listeners stops the views from holding a reference to the fragment through the
    // anonymous listeners.
    btnCancelOrderView.setOnClickListener(null);
    btnCancelOrderView = null;
    btnReturnView.setOnClickListener(null);
    btnReturnView = null;
    btnBuyShowTicketView.setOnClickListener(null);
    btnBuyShowTicketView = null;
  }
}
