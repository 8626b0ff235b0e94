/*
 * Connects StopAreaFragment's five annotated view fields to views found by id in the inflated
 * layout, and sets them back to null on unbind.
 */
package se.obvonia.android.mobitime.stoparea.Fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class StopAreaFragment_ViewBinding implements Unbinder {
    private StopAreaFragment target;

    /**
     * Every lookup is required, so a layout without one of these ids fails during binding, naming
     * the field.
     */
    public StopAreaFragment_ViewBinding(StopAreaFragment target, View source) {
        this.target = target;
        target.list = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'list'", ListView.class);
        target.listCard = Utils.findRequiredView(source, R.id.listCard, "field 'listCard'");
        target.mapLayout = Utils.findRequiredView(source, R.id.map_layout, "field 'mapLayout'");
        target.arrowLine = Utils.findRequiredViewAsType(source, R.id.arrow_line, "field 'arrowLine'", ImageView.class);
        target.arrowTime = Utils.findRequiredViewAsType(source, R.id.arrow_time, "field 'arrowTime'", ImageView.class);
    }

    @Override
    public void unbind() {
        StopAreaFragment target = this.target;
        // A second unbind throws IllegalStateException, because the first one already cleared
        // target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.list = null;
        target.listCard = null;
        target.mapLayout = null;
        target.arrowLine = null;
        target.arrowTime = null;
    }
}
