/*
 * Looks up PaymentTermsFragment's terms text and accept button in the given layout, type-checked
 * as TextView and Button, and clears both on unbind.
 */
package se.obvonia.android.mobitime.payment.Fragments;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class PaymentTermsFragment_ViewBinding implements Unbinder {
    private PaymentTermsFragment target;

    public PaymentTermsFragment_ViewBinding(PaymentTermsFragment target, View source) {
        this.target = target;

        target.textView = Utils.findRequiredViewAsType(source, R.id.termsTextView, "field 'textView'", TextView.class);
        target.acceptButton = Utils.findRequiredViewAsType(source, R.id.acceptButton, "field 'acceptButton'", Button.class);
    }

    @CallSuper
    public void unbind() {
        PaymentTermsFragment target = this.target;
        // The first unbind clears target, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.textView = null;
        target.acceptButton = null;
    }
}
