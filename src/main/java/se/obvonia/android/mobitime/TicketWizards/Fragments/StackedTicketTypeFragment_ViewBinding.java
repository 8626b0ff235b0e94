/*
 * Connects StackedTicketTypeFragment's @BindView fields to the views of an inflated layout, as
 * ButterKnife.bind does in onCreateView. The constructor looks up each id in source and throws an
 * exception naming the field if a view is missing or has the wrong type. unbind clears all five
 * fields and can run only once.
 */
package se.obvonia.android.mobitime.TicketWizards.Fragments;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.cardstackview.CustomCardStackView;

public class StackedTicketTypeFragment_ViewBinding implements Unbinder {
    private StackedTicketTypeFragment target;

    public StackedTicketTypeFragment_ViewBinding(StackedTicketTypeFragment target, View source) {
        this.target = target;

        target.stackView = Utils.findRequiredViewAsType(source, R.id.stackview_main, "field 'stackView'", CustomCardStackView.class);
        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
        target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", RelativeLayout.class);
        // gradient and dummy are declared as plain View, so they are looked up without a type
        // check.
        target.gradient = Utils.findRequiredView(source, R.id.gradient, "field 'gradient'");
        target.dummy = Utils.findRequiredView(source, R.id.dummy, "field 'dummy'");
    }

    @Override
    public void unbind() {
        StackedTicketTypeFragment target = this.target;
        // A second unbind finds target already null and throws IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.stackView = null;
        target.swipeRefreshLayout = null;
        target.container = null;
        target.gradient = null;
        target.dummy = null;
    }
}
