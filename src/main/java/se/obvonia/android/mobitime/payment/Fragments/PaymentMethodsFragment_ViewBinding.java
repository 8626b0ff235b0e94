/*
 * Connects PaymentMethodsFragment's four view fields to views in its inflated layout, and nulls
 * them again on unbind. Every lookup is required, so a layout missing any of these ids fails when
 * binding rather than later.
 */
package se.obvonia.android.mobitime.payment.Fragments;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class PaymentMethodsFragment_ViewBinding implements Unbinder {
    private PaymentMethodsFragment target;

    public PaymentMethodsFragment_ViewBinding(PaymentMethodsFragment target, View source) {
        this.target = target;

        // cardRootReg and ticketHeader stay plain Views, while the two section roots are
        // type-checked as LinearLayout.
        target.cardRootReg = Utils.findRequiredView(source, R.id.mainContentsRegRoot, "field 'cardRootReg'");
        target.mainContentsLayoutReg = Utils.findRequiredViewAsType(source, R.id.mainContentsRPMRoot, "field 'mainContentsLayoutReg'", LinearLayout.class);
        target.mainContentsLayoutNew = Utils.findRequiredViewAsType(source, R.id.mainContentsNewRoot, "field 'mainContentsLayoutNew'", LinearLayout.class);
        target.ticketHeader = Utils.findRequiredView(source, R.id.ticketHeader, "field 'ticketHeader'");
    }

    @CallSuper
    public void unbind() {
        PaymentMethodsFragment target = this.target;
        // The first unbind clears target, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.cardRootReg = null;
        target.mainContentsLayoutReg = null;
        target.mainContentsLayoutNew = null;
        target.ticketHeader = null;
    }
}
