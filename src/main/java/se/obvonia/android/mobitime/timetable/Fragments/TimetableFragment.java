/*
 * Shows the saved timetable references for a region as a list under a header with a browse button,
 * and passes user actions to the host activity through IOnFindLayerpointTimetable. onCreateView
 * builds the list with only the header. onResume redraws from any cached data model, then
 * fetchData loads regions and references from the database on a background thread and posts the
 * result back to the Handler's thread. onTimeTableTaskComplete caches that model and rebuilds the
 * adapter, whose remove and use actions edit the cached reference list in place.
 */
package se.obvonia.android.mobitime.timetable.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.events.OnLanguageChangeEvent;
import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.HomeScreenFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.timetable.Activities.TimeTableBrowseActivity;
import se.obvonia.android.mobitime.timetable.Adapters.TimetableRecyclerAdapter;
import se.obvonia.android.mobitime.timetable.Models.TimeTableFragmentDataModel;
import se.obvonia.android.mobitime.timetable.Models.TimetableReference;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;
import se.obvonia.customui.decorators.DividerItemDecoration;

/**
 * Represents the fragment that shows the timetables list for a certain Region
 *
 */
public class TimetableFragment extends HomeScreenFragment {
    // #region Initialization

    public static final String TAG = "TimetableFragment";

    /**
     * Taken from the fragment argument "key_region_id", falling back to the activity intent extra
     * of the same key, then to -1.
     */
    private int regionID;
    /**
     * Last loaded regions and references, null until the first fetch completes; the adapter
     * actions and showTimetable change its references list directly.
     */
    private TimeTableFragmentDataModel dataModel;
    private View headerView;
    private View btnByStop;

    /**
     * Set in onHandleFragmentAttatch and left null if the host doesn't implement the interface, in
     * which case browsing, searching and showing a timetable do nothing.
     */
    private IOnFindLayerpointTimetable callback;

    @BindView(R.id.recyclerView)
    protected RecyclerView recyclerView;
    protected View rootView;

    public interface IOnFindLayerpointTimetable {
        void onFindLayerPointTimetable(Bundle bundle);

        void onBrowseTimetables(LayerPoint point);

        void onShowTimeTable(TimetableReference timetableReference);
    }

    public TimetableFragment() {
    }

    public TimetableFragment(int[] idsInTree, String titleResId) {
        super(idsInTree, titleResId, 2);
    }

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        // A ClassCastException is only printed, so attaching to a host without the interface still
        // succeeds.
        try {
            callback = (IOnFindLayerpointTimetable) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    // #endregion

    // #region Basic Life Cycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.recycler_layout, container, false);
        ButterKnife.bind(this, rootView);

        Intent inte = getActivity().getIntent();
        regionID = getArguments().getInt("key_region_id", inte.getIntExtra("key_region_id", -1));

        //Header
        headerView = inflater.inflate(R.layout.timetable_main_header, (ViewGroup) rootView, false);

        // Only button1 gets a listener; button2 is hidden. The header is handed to every adapter
        // built in this class.
        View btnBrowse = headerView.findViewById(R.id.button1);
        btnByStop = headerView.findViewById(R.id.button2);
        btnByStop.setVisibility(View.GONE);

        btnBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null as the layer point, unlike onLayerPointSelected, which forwards a
                // chosen point.
                onBrowse(null);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(CompatHelper.getContext(this)));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(CompatHelper.getContext(this), LinearLayoutManager.VERTICAL, true));
        // This first adapter has no rows or regions, only the header, until createAndSetAdapter
        // replaces it with loaded data.
        TimetableRecyclerAdapter adapter = new TimetableRecyclerAdapter(CompatHelper.getContext(this), null, null, headerView, regionID, null);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(OnLanguageChangeEvent language) {
        // Only redraws the root view after a language change event; the list rows are not rebuilt
        // here.
        rootView.invalidate();
    }

    public void onLayerPointSelected(LayerPoint point) {
        onBrowse(point);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the cached data at once, so the list isn't empty while fetchData reloads it from
        // the database.
        if (dataModel != null) {
            createAndSetAdapter(recyclerView, headerView, regionID, dataModel.references);
        }
        fetchData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // #endregion

    // #region Data

    private void fetchData() {
        // Created on the calling thread, which is the main thread when called from onResume, so
        // the result is delivered there and the adapter is built on the UI thread.
        final Handler handler = new Handler();
        startThreadAndWithRunnable(new Runnable() {
            @Override
            public void run() {

                // This local model shadows the field; the field is only replaced when
                // onTimeTableTaskComplete runs on the handler's thread.
                final TimeTableFragmentDataModel dataModel = new TimeTableFragmentDataModel();
                MobiTimeDBOpenHelper dbOpenHelper = MobiTimeDBOpenHelper.getInstance();
                dataModel.regions = Region.getRegions(dbOpenHelper);
                dataModel.references = TimetableReference.getReferences(dbOpenHelper);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TimetableFragment.this.onTimeTableTaskComplete(dataModel);
                    }
                });

            }
        }, false);
    }

    public void onTimeTableTaskComplete(TimeTableFragmentDataModel dataModel) {
        this.dataModel = dataModel;
        // getString and the adapter need an attached fragment; a result that arrives after
        // detaching is still cached for the next onResume.
        if (isAdded()) {
            createAndSetAdapter(recyclerView, headerView, regionID, this.dataModel.references);
        }
    }

    // #endregion

    // #region View

    private void createAndSetAdapter(RecyclerView recycler, View header, int regionId, List<TimetableReference> references) {
        stopLoadingAnimation();

        // Row type 1 is the section header and type 2 holds one reference, so 3 references give 4
        // rows and an empty list gives no header row.
        ArrayList<RecyclerRow> rows = new ArrayList<RecyclerRow>();

        // Rows are added until the list index runs out, which ends the loop via the caught exception
        try {
            if (references.size() > 0) {
                rows.add(new RecyclerRow(1, getString(R.string.tr_16_563)));
                int i = 0;
                while (true) {
                    TimetableReference reference = references.get(i);
                    rows.add(new RecyclerRow(2, reference));
                    i++;
                }
            }
        } catch (Exception ignored) {

        }

        // dataModel is non-null here because both callers set it or check it first; its regions
        // are passed to the adapter along with the rows.
        TimetableRecyclerAdapter adapter = new TimetableRecyclerAdapter(CompatHelper.getContext(TimetableFragment.this), rows, dataModel.regions, header,
                regionId, new TimetableRecyclerAdapter.IOnAction() {

            @Override
            public void onActionRemove(TimetableReference reference) {
                // Removes the reference from the cached list, then from the stored references via
                // TimeTableBrowseActivity, then its resource. A failure in that last step is only
                // printed, after the first two steps have already happened.
                dataModel.references.remove(reference);
                TimeTableBrowseActivity.removeTimeTableReference(CompatHelper.getContext(TimetableFragment.this), reference);
                ResourceIdentifier identifier = reference.getResourceIdentifier();
                try {
                    ResourceIdentifier.removeResource(identifier);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onActionUseTimetable(TimetableReference reference) {
                showTimetable(reference);
            }

        });
        recycler.setAdapter(adapter);
    }

    // #endregion

    // #region Actions

    private void onBrowse(LayerPoint layerPoint) {
        if (callback != null) callback.onBrowseTimetables(layerPoint);
    }

    @SuppressWarnings("UnusedDeclaration")
    private void onSearchByStop() {
        if (callback != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("key_only_stopareas", true);
            bundle.putBoolean("key_show_recent", true);
            bundle.putInt("key_region_id", getRegionID());
            bundle.putSerializable("key_region", getRegion());
            callback.onFindLayerPointTimetable(bundle);
        }
    }

    private void showTimetable(TimetableReference reference) {

        // Moves the chosen reference to the front of the cached list, so the next redraw, such as
        // in onResume before the fetch returns, lists it first; remove finds it through equals.
        if (dataModel != null) {
            dataModel.references.remove(reference);
            dataModel.references.add(0, reference);
        }

        if (callback != null) {
            callback.onShowTimeTable(reference);
        }
    }

// #endregion

}
