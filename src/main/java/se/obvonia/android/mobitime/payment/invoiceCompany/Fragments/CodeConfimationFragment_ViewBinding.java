/*
 * Binds the code fragment's text field and button from its root view and sends taps on each to the
 * fragment's click handlers. The views are kept so unbind can clear the fields and listeners, and
 * unbind may run only once.
 */
package se.obvonia.android.mobitime.payment.invoiceCompany.Fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class CodeConfimationFragment_ViewBinding implements Unbinder {
    private CodeConfimationFragment target;

    /**
     * Kept apart from the target's fields so unbind can still reach the views after those fields
     * are nulled.
     */
    private View view7f080013;
    private View view7f080052;

    public CodeConfimationFragment_ViewBinding(final CodeConfimationFragment target, View source) {
        this.target = target;

        View view;
        // Looked up once and used both as the field and as the click source; castView throws if
        // the view is not an EditText.
        view = Utils.findRequiredView(source, R.id.editText1, "field 'editText' and method 'onEditTextClick'");
        target.editText = Utils.castView(view, R.id.editText1, "field 'editText'", EditText.class);
        view7f080013 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onEditTextClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.button1, "field 'button' and method 'onButtonClick'");
        target.button = Utils.castView(view, R.id.button1, "field 'button'", Button.class);
        view7f080052 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onButtonClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        CodeConfimationFragment target = this.target;
        // A second unbind fails here because the target was already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.editText = null;
        target.button = null;

        view7f080013.setOnClickListener(null);
        view7f080013 = null;
        view7f080052.setOnClickListener(null);
        view7f080052 = null;
    }
}
