/*
 * Copies view references from a layout root into the target activity's fields and routes taps on
 * the terms button to its onTermsClick handler, once the parent binding's constructor has run.
 * unbind reverses this: it nulls the fields, detaches the click listener and then lets the parent
 * unbind. It may run only once per binding.
 */
package se.obvonia.android.mobitime.payment.invoiceCompany.Activities;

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

public class KlarnaInvoiceCompanyActivity_ViewBinding extends ActivityX_ViewBinding {
    private KlarnaInvoiceCompanyActivity target;

    /**
     * Held only so unbind can detach the listener from the terms button, which gets no field of
     * its own.
     */
    private View view819;

    public KlarnaInvoiceCompanyActivity_ViewBinding(KlarnaInvoiceCompanyActivity target) {
        // Uses the window's decor view as the lookup root, so the activity's content must already
        // be set or the required-view lookups fail.
        this(target, target.getWindow().getDecorView());
    }

    public KlarnaInvoiceCompanyActivity_ViewBinding(final KlarnaInvoiceCompanyActivity target, View source) {
        super(target, source);

        this.target = target;

        // Each lookup throws if the id is absent or the view has another type; the quoted text
        // names the field in that error.
        target.purchaseButton = Utils.findRequiredViewAsType(source, R.id.btnPurchase, "field 'purchaseButton'", Button.class);
        target.tvInvoiceAddress = Utils.findRequiredViewAsType(source, R.id.tvInvoiceAdress, "field 'tvInvoiceAddress'", TextView.class);
        target.textViewInfo = Utils.findRequiredViewAsType(source, R.id.textViewInfo, "field 'textViewInfo'", TextView.class);
        target.tvStage = Utils.findRequiredViewAsType(source, R.id.tvStage, "field 'tvStage'", TextView.class);
        target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
        target.etPurposeFreeText = Utils.findRequiredViewAsType(source, R.id.editTextPurposeFreeText, "field 'etPurposeFreeText'", EditText.class);
        target.tilPurposeFreeText = Utils.findRequiredViewAsType(source, R.id.tilPurposeFreeText, "field 'tilPurposeFreeText'", TextInputLayout.class);

        view819 = Utils.findRequiredView(source, R.id.btnTerms, "method 'onTermsClick'");
        // The debouncing listener drops rapid repeat taps, so a quick double tap calls
        // onTermsClick once.
        view819.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onTermsClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        KlarnaInvoiceCompanyActivity target = this.target;
        // A null target means unbind already ran, so a second call fails here instead of touching
        // cleared fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.purchaseButton = null;
        target.tvInvoiceAddress = null;
        target.textViewInfo = null;
        target.tvStage = null;
        target.scrollView = null;
        target.etPurposeFreeText = null;
        target.tilPurposeFreeText = null;

        view819.setOnClickListener(null);
        view819 = null;

        // Parent unbinding comes last, after this level's fields and listener are cleared.
        super.unbind();
    }
}
