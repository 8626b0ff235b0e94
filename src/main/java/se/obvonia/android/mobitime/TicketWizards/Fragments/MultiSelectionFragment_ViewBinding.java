/*
 * Connects a MultiSelectionFragment to its inflated layout. The constructor finds the list and two
 * buttons inside the given source view and stores the list on the fragment. It routes clicks on
 * the done and cancel buttons to the matching fragment handlers through debouncing listeners.
 * unbind reverses all of this and may run only once, after which the fragment and button
 * references are dropped.
 */
package se.obvonia.android.mobitime.TicketWizards.Fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class MultiSelectionFragment_ViewBinding implements Unbinder {
    private MultiSelectionFragment target;
    private View view7f090092;
    private View view7f09008b;

    public MultiSelectionFragment_ViewBinding(final MultiSelectionFragment target, View source) {
        this.target = target;
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
        // The description string names the handler this view feeds, so a missing id fails with a
        // readable message instead of a null view.
        View view = Utils.findRequiredView(source, R.id.btnDone, "method 'onDoneClick'");
        this.view7f090092 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onDoneClick();
            }
        });
        View view2 = Utils.findRequiredView(source, R.id.btnCancel, "method 'onCancelClick'");
        this.view7f09008b = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onCancelClick();
            }
        });
    }

    @Override
    public void unbind() {
        MultiSelectionFragment target = this.target;
        // A second unbind finds target already null and throws, so callers must unbind exactly
        // once.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.recyclerView = null;
        // Clearing the listeners breaks the link from each button back to the fragment, which the
        // anonymous listeners hold through the captured target.
        this.view7f090092.setOnClickListener(null);
        this.view7f090092 = null;
        this.view7f09008b.setOnClickListener(null);
        this.view7f09008b = null;
    }
}
