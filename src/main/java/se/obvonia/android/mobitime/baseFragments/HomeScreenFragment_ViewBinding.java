/*
 * Connects HomeScreenFragment to its inflated layout. It looks up the three tab buttons and
 * attaches click listeners that call the fragment's handlers, then fills the fragment's four view
 * lists. The constructor does all the binding at once. unbind reverses it, leaving the fragment's
 * lists null and the buttons without listeners.
 */
package se.obvonia.android.mobitime.baseFragments;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class HomeScreenFragment_ViewBinding implements Unbinder {
    /**
     * Non-null while bound; unbind uses null to detect a second call.
     */
    private HomeScreenFragment target;

    /**
     * Kept so unbind can remove the listeners attached here.
     */
    private View btnSearchView;
    private View btnBusStopView;
    private View btnCalendarView;

    public HomeScreenFragment_ViewBinding(final HomeScreenFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the id is absent, so each button must exist in the layout;
        // the string goes into the error message.
        view = Utils.findRequiredView(source, R.id.btnSearch, "method 'bntSearch_click'");
        btnSearchView = view;
        // The debouncing listener drops a click that follows another before the main thread resets
        // it, so a fast double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.bntSearch_click(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnBusStop, "method 'bntBusStop_click'");
        btnBusStopView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.bntBusStop_click(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnCalendar, "method 'bntCalendar_click'");
        btnCalendarView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.bntCalendar_click(p0);
            }
        });
        // listFilteringNull drops views that are not found, so a missing view shortens the list
        // and moves the later tabs to lower positions.
        target.layouts = Utils.listFilteringNull(new View[]{
                source.findViewById(R.id.widget_search_layout),
                source.findViewById(R.id.widget_bus_layout),
                source.findViewById(R.id.widget_timetables_layout)
                });
        target.tablines = Utils.listFilteringNull(new View[]{
                source.findViewById(R.id.imgIndicatorLineSearch),
                source.findViewById(R.id.imgIndicatorLineBusStop),
                source.findViewById(R.id.imgIndicatorLineCalendar)
        });
        // Buttons are looked up again as optional ImageViews; a found view of another type makes
        // findOptionalViewAsType throw.
        target.buttons = Utils.listFilteringNull(new ImageView[]{
                Utils.findOptionalViewAsType(source, R.id.btnSearch, "field 'buttons'", ImageView.class),
                Utils.findOptionalViewAsType(source, R.id.btnBusStop, "field 'buttons'", ImageView.class),
                Utils.findOptionalViewAsType(source, R.id.btnCalendar, "field 'buttons'", ImageView.class)
        });
        target.indicators = Utils.listFilteringNull(new ImageView[]{
                Utils.findOptionalViewAsType(source, R.id.imgIndicatorSearch, "field 'indicators'", ImageView.class),
                Utils.findOptionalViewAsType(source, R.id.imgIndcatorBusStop, "field 'indicators'", ImageView.class),
                Utils.findOptionalViewAsType(source, R.id.imgIndicatorCalendar, "field 'indicators'", ImageView.class)
        });
    }

    @Override
    public void unbind() {
        HomeScreenFragment target = this.target;
        // A second unbind throws instead of clearing again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.layouts = null;
        target.tablines = null;
        target.buttons = null;
        target.indicators = null;

        btnSearchView.setOnClickListener(null);
        btnSearchView = null;
        btnBusStopView.setOnClickListener(null);
        btnBusStopView = null;
        btnCalendarView.setOnClickListener(null);
        btnCalendarView = null;
    }
}
