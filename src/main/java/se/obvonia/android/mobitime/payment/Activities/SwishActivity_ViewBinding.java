/*
 * Binds SwishActivity's purchase button to its view on top of the bindings ActivityX_ViewBinding
 * already makes, and clears it again on unbind.
 */
package se.obvonia.android.mobitime.payment.Activities;

import android.view.View;

import androidx.annotation.CallSuper;

import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX_ViewBinding;
import se.obvonia.customui.XViews.XButton;

public class SwishActivity_ViewBinding extends ActivityX_ViewBinding {
    private SwishActivity target;

    /**
     * Uses the window's decor view as the lookup root, so the button can sit anywhere in the
     * activity's view tree.
     */
    public SwishActivity_ViewBinding(SwishActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public SwishActivity_ViewBinding(SwishActivity target, View source) {
        super(target, source);
        this.target = target;

        target.purchaseButton = Utils.findRequiredViewAsType(source, R.id.btnPurchase, "field 'purchaseButton'", XButton.class);
    }

    @CallSuper
    public void unbind() {
        SwishActivity target = this.target;
        // The first unbind clears target, so a second call throws instead of nulling fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.purchaseButton = null;

        super.unbind();
    }
}
