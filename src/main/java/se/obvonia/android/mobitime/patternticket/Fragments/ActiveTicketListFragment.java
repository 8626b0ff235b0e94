/*
 * Builds the card list of tickets that are currently active for one region, from own previews and
 * shared-ticket previews. The three data lists come either from the hosting TicketListActivity in
 * onAttach or from the public setAdapter overload, and onCreateView builds the rows only when all
 * three are already present. setAdapter turns active previews into sorted rows, appends a buy row
 * when the region allows purchases, and wires row actions to the inherited callback. Rows the
 * adapter reports as failed raise errorFound, and the next layout pass removes rows of view type
 * -1.
 */
package se.obvonia.android.mobitime.patternticket.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimerTask;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.patternticket.Activities.TicketListActivity;
import se.obvonia.android.mobitime.patternticket.Adapters.NonRemovableTicketRecyclerAdapter;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Models.SharedTicketPatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Models.TicketRecyclerRow;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;

public class ActiveTicketListFragment extends TicketFragmentBase {
    public static final String TAG = "ActiveTicketListFragmentTag";
    protected @BindView(R.id.recyclerView)   RecyclerView recyclerView;
    /**
     * Shared by reference with the host activity when attached through onAttach, otherwise null
     * until the public setAdapter is called.
     */
    private List<Region> regions;
    private List<PatternTicketPreview> previews;
    private List<SharedTicketPatternTicketPreview> sharedPreviews;
    /**
     * Assigned nowhere in this class.
     */
    private TimerTask timer;
    private int[] prevValidCount;
    private int regionID;
    /**
     * Set by the adapter's onDeleteErrorTicket, read by the global layout listener, and reset at
     * the start of every row rebuild.
     */
    private boolean errorFound = false;

    public ActiveTicketListFragment() {
        super(0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // With any other host the lists stay null, so onCreateView skips building rows until
        // setAdapter is called with the lists.
        if (activity instanceof TicketListActivity) {
            TicketListActivity ticketListActivity = (TicketListActivity)activity;
            regions = ticketListActivity.regions;
            previews = ticketListActivity.previews;
            sharedPreviews = ticketListActivity.sharedTicketPreviews;
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.card_recycler_layout, container, false);
        ButterKnife.bind(this, view);
        // getArguments() must be non-null and should carry this key; a missing key yields 0, which
        // is then looked up as the region id.
        regionID = getArguments().getInt("key_region_id");
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Runs after every layout pass of the list, so failed rows are removed only after the
        // adapter has tried to render them and reported the error.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LogUtils.d("Ticket list rendered!");
                NonRemovableTicketRecyclerAdapter adapter = (NonRemovableTicketRecyclerAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    if (errorFound) {
                        LogUtils.d("Ticket list rendered!, removing tickets with errors..");
                        // Rows with view type -1 are tickets that failed to render
                        for (int i = 0; i < adapter.getItemCount(); i++) {
                            if (adapter.getItemViewType(i) == -1) {
                                adapter.onRemoveTicket((RecyclerRow) adapter.getData().get(i), getContext());
                            }
                        }
                    }
                }
            }
        });

        if (previews != null && sharedPreviews != null && regions != null) {
            setAdapter();
        }
        return view;
    }

    /**
     * Replaces the stored lists and rebuilds the rows; previews and regions must be non-null,
     * while sharedPreviews may be null.
     */
    public void setAdapter(List<Region> regions, List<PatternTicketPreview> previews, List<SharedTicketPatternTicketPreview> sharedPreviews) {
        this.regions = regions;
        this.previews = previews;
        this.sharedPreviews = sharedPreviews;
        setAdapter();
    }

    private void setAdapter() {
        // Clears the error flag so that errors from an earlier row set do not trigger removals in
        // the new one.
        errorFound = false;

        ArrayList<TicketRecyclerRow> rows = new ArrayList<>();
        for (PatternTicketPreview ticketPreview : previews) {
            if (ticketPreview.isActiveTicket()) {
                // View type 2 marks an own ticket and 3 a shared one; the adapter chooses the row
                // layout from this number.
                rows.add(new TicketRecyclerRow(2, ticketPreview));
            }
        }
        NonRemovableTicketRecyclerAdapter.IOnAction onAction = new NonRemovableTicketRecyclerAdapter.IOnAction() {
            @Override
            public void onUse(Object data) {
                if (callback != null) {
                    if (data instanceof PatternTicketPreview) {
                        PatternTicketPreview patternTicketPreview = (PatternTicketPreview)data;
                        callback.onActionUse(patternTicketPreview, se.obvonia.android.mobitime.baseActivities.ActivityX.findRegion(regions, patternTicketPreview.region));
                    } else if (data instanceof SharedTicketPatternTicketPreview) {
                        SharedTicketPatternTicketPreview sharedTicketPatternTicketPreview = (SharedTicketPatternTicketPreview)data;
                        callback.onActionLock(sharedTicketPatternTicketPreview);
                    }

                }
            }
            @Override
            public void onBuy() {
                if (callback != null) {
                    callback.onActionBuy();
                }
            }

            @Override
            public void onDeleteIncompleteTicket(PatternTicketPreview ticketPreview) {
                removeTicket(ticketPreview);
            }

            @Override
            public void onDeleteErrorTicket(int ticketPosition) {
                errorFound = true;
            }
        };
        if (sharedPreviews != null) {
            for (SharedTicketPatternTicketPreview sharedTicketPatternTicketPreview : sharedPreviews) {
                if (sharedTicketPatternTicketPreview.preview.isActiveTicket()) {
                    rows.add(new TicketRecyclerRow(3, sharedTicketPatternTicketPreview));
                }
            }
        }
        // Sorting happens before the buy row is added, so the comparator only sees ticket rows and
        // the buy row always ends up last.
        Collections.sort(rows, new ActiveTicketComperator());
        Region region = ActivityX.findRegion(regions, regionID);
        if (ActivityX.regionCanBuy(region.features)) {
            // The buy row carries a message only when no ticket rows exist; with 0 active tickets
            // it shows the empty-list text, and with 3 it gets null.
            rows.add(new TicketRecyclerRow(0, (rows.size() > 0 ? null : getString(R.string.tr_16_557))));
        }
        NonRemovableTicketRecyclerAdapter adapter = (NonRemovableTicketRecyclerAdapter)recyclerView.getAdapter();
        // The first build creates the adapter with this onAction and region; later builds only
        // replace its rows, so the existing adapter keeps its original listener and region.
        if (adapter == null) {
            adapter = new NonRemovableTicketRecyclerAdapter(rows, onAction, region);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setData(rows);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * After the inherited deletion, the row is also removed from the adapter, which must already
     * be set on the list.
     */
    @Override protected void delete(PatternTicketPreview ticketPreview) {
        super.delete(ticketPreview);
        NonRemovableTicketRecyclerAdapter adapter = (NonRemovableTicketRecyclerAdapter)recyclerView.getAdapter();
        adapter.onRemoveTicket(ticketPreview, CompatHelper.getContext(this));
    }

    /**
     * Orders rows by their previews' natural order, unwrapping a shared row to its inner preview.
     */
    public class ActiveTicketComperator implements Comparator<TicketRecyclerRow> {
        @Override
        public int compare(TicketRecyclerRow ticketRecyclerRow1, TicketRecyclerRow ticketRecyclerRow2) {
            PatternTicketPreview ticketPreview1 = null, ticketPreview2 = null;
            if (ticketRecyclerRow1.data instanceof PatternTicketPreview) {
                ticketPreview1 = (PatternTicketPreview)ticketRecyclerRow1.data;
            }
            if (ticketRecyclerRow1.data instanceof SharedTicketPatternTicketPreview) {
                ticketPreview1 = ((SharedTicketPatternTicketPreview)ticketRecyclerRow1.data).preview;
            }
            if (ticketRecyclerRow2.data instanceof PatternTicketPreview) {
                ticketPreview2 = (PatternTicketPreview)ticketRecyclerRow2.data;
            }
            if (ticketRecyclerRow2.data instanceof SharedTicketPatternTicketPreview) {
                ticketPreview2 = ((SharedTicketPatternTicketPreview)ticketRecyclerRow2.data).preview;
            }
            if (ticketPreview1 != null && ticketPreview2 != null) {
                return ticketPreview1.compareTo(ticketPreview2);
            }
            // Rows whose data is neither preview type compare as equal.
            return 0;
        }
    }
}
