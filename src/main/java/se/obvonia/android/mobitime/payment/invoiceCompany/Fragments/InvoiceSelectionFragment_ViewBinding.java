/*
 * Binds the three selection fields of the invoice selection fragment from its root view and routes
 * a tap on each to the matching click handler, which opens that level's list. Each view is kept so
 * unbind can remove its listener after the target's fields are nulled, and unbind may run only
 * once.
 */
package se.obvonia.android.mobitime.payment.invoiceCompany.Fragments;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class InvoiceSelectionFragment_ViewBinding implements Unbinder {
    private InvoiceSelectionFragment target;

    /**
     * One reference per field, in the order company, department, purpose, held for unbind.
     */
    private View view7f08009f;
    private View view7f0800a2;
    private View view7f0800a1;

    public InvoiceSelectionFragment_ViewBinding(final InvoiceSelectionFragment target, View source) {
        this.target = target;

        View view;
        // Each field is both a bound field and a click source, so one lookup feeds both; castView
        // throws if the view is not an EditText.
        view = Utils.findRequiredView(source, R.id.editTextCompany, "field 'etCompany' and method 'onCompanyClick'");
        target.etCompany = Utils.castView(view, R.id.editTextCompany, "field 'etCompany'", EditText.class);
        view7f08009f = view;
        // The debouncing listener drops rapid repeat taps, so a quick double tap opens a list
        // once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCompanyClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.editTextDepartment, "field 'etDepartment' and method 'onDepartmentClick'");
        target.etDepartment = Utils.castView(view, R.id.editTextDepartment, "field 'etDepartment'", EditText.class);
        view7f0800a2 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDepartmentClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.editTextPurpose, "field 'etPurpose' and method 'onPurposeClick'");
        target.etPurpose = Utils.castView(view, R.id.editTextPurpose, "field 'etPurpose'", EditText.class);
        view7f0800a1 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPurposeClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        InvoiceSelectionFragment target = this.target;
        // A second unbind fails here instead of touching cleared references.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etCompany = null;
        target.etDepartment = null;
        target.etPurpose = null;

        // Detaching the listeners drops their references to the fragment.
        view7f08009f.setOnClickListener(null);
        view7f08009f = null;
        view7f0800a2.setOnClickListener(null);
        view7f0800a2 = null;
        view7f0800a1.setOnClickListener(null);
        view7f0800a1 = null;
    }
}
