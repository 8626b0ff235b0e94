/*
 * Connects RefundTicketFragment's fields to views found by id and routes clicks on the refund and
 * cancel buttons to onRefundTicket and onCancel. unbind clears the fields and both listeners, and
 * throws if it is called a second time.
 */
package se.obvonia.android.mobitime.payment.Fragments;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class RefundTicketFragment_ViewBinding implements Unbinder {
  private RefundTicketFragment target;

  private View btnRefundClickView;

  private View btnCancelView;

  @UiThread
  public RefundTicketFragment_ViewBinding(final RefundTicketFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnRefundTicket, "field 'btnRefund' and method 'onRefundTicket'");
    target.btnRefund = Utils.castView(view, R.id.btnRefundTicket, "field 'btnRefund'", Button.class);
    btnRefundClickView = view;
    // The click is debounced, and the view that was clicked is passed on to onRefundTicket.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRefundTicket(p0);
      }
    });
    target.tvText = Utils.findRequiredViewAsType(source, R.id.tvText, "field 'tvText'", TextView.class);
    target.tvRefundMsg = Utils.findRequiredViewAsType(source, R.id.tvRefundMsg, "field 'tvRefundMsg'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnCancel, "method 'onCancel'");
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancel();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RefundTicketFragment target = this.target;
    // target is cleared first, so a second unbind fails here and not part-way through.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnRefund = null;
    target.tvText = null;
    target.tvRefundMsg = null;

    // Removing the listeners drops their references to the fragment.
    btnRefundClickView.setOnClickListener(null);
    btnRefundClickView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
  }
}
