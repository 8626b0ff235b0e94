/*
 * Shows the departures of one stop area as a sortable list beside a small map, and reports row
 * clicks and map taps to the host through IOnAction. onCreateView reads the stop area and region
 * id from the fragment arguments. onResume replaces the child map fragment and schedules a
 * repeating TimerTask that calls load. Each load starts a FetchStopareaTimesTask, and its
 * onSuccess caches the lines and rebuilds the adapter. The two arrow views switch sortState, which
 * is saved to PbDB in onPause and read back in onCreateView; refreshLocal re-sorts the cached
 * lines without fetching again.
 */
package se.obvonia.android.mobitime.stoparea.Fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimerTask;

import org.oscim.core.GeoPoint;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Models.JourneyLinkData;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.android.mobitime.stoparea.Adapters.StopAreaAdapter;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.Tasks.FetchStopareaTimesTask;
import se.obvonia.android.mobitime.stoparea.Tasks.GenerateStopAreaSignTask;
import se.obvonia.android.util.Table;
import se.obvonia.android.util.ui.ToutchableFrameLayout;
import se.obvonia.customui.listAdapters.Simple_Text_Adapter;
import se.obvonia.customui.listdata.DividerData;
import se.obvonia.customui.listdata.ListData;
import se.obvonia.customui.listdata.StopAreaData;
import se.obvonia.customui.listdata.TextData;
import se.obvonia.customui.listdata.UnspecifiedData;
import se.obvonia.customui.listrows.Row;
import se.obvonia.customui.listrows.RowType;
import se.obvonia.customui.listrows.StopAreaTextRow;
import se.obvonia.util.OneTimer;
import se.obvonia.util.XUtils;

@SuppressWarnings("unused")
public class StopAreaFragment extends XFragment implements AdapterView.OnItemClickListener, FetchStopareaTimesTask.IOnDownloaded, GenerateStopAreaSignTask.IBitmapCreated, MapFragment.IOnAction {
    public final static String TAG = "StopAreaFragment.tag";
    public final static String KEY_LAYERPOINT = "key_stoparea";
    public final static String KEY_VEHICLE_PARAMS = "key_vehicle_params";

    /**
     * getString returns each constant's own name, so the value stored in onPause turns back into
     * the same constant through SORT_STATE.valueOf in onCreateView.
     */
    public enum SORT_STATE {
        DESCENDING_LINES_DESTINATION {
            public String getString() {
                return "DESCENDING_LINES_DESTINATION";
            }
        },
        ASCENDING_LINES_DESTINATION {
            public String getString() {
                return "ASCENDING_LINES_DESTINATION";
            }
        },
        DESCENDING_TIME {
            public String getString() {
                return "DESCENDING_TIME";
            }
        },
        ASCENDING_TIME {
            public String getString() {
                return "ASCENDING_TIME";
            }
        };

        public abstract String getString();
    }

    private final static long REFRESH_DELAY = 5000;
    /**
     * Passed as the third argument of OneTimer.schedule in resumeTimers, after a first argument of
     * zero.
     */
    private final static long LOAD_DELAY = 20000;
    /**
     * load appends the stop area's id and region; for example id 123 in region 4 gives
     * /cgi/mtc/sa?id=123&region=4.
     */
    private final static String BASEURI = "/cgi/mtc/sa";

    private GenerateStopAreaSignTask signTask;
    private SORT_STATE sortState = SORT_STATE.DESCENDING_LINES_DESTINATION;
    /**
     * These are static and are overwritten by every onSuccess, so all instances of the fragment
     * share the values last received; viewType is handed to StopAreaAdapter.
     */
    public static byte viewType, minuteRoundingType;
    private int                    region;
    private LayerPoint                                        stopArea;
    private Region                                            currentRegion;
    private MapFragment                                       mapFragment;
    private FetchStopareaTimesTask                            fetchStopareaTimesTask;
    private View                                              mView;
    private TimerTask                                         timer;
    private long lastRefresh;
    @BindView(android.R.id.list)
    protected ListView list;
    /**
     * Raw list from the last successful fetch, sorted in place by createListAdapter; while it is
     * null, refreshLocal does nothing.
     */
    private List                      tableLines;
    /**
     * Captured in load before each fetch and reapplied in setListAdapter, so a periodic refresh
     * keeps the user's scroll position.
     */
    private Point                     scrollPos;
    /**
     * silentFail becomes true after the first success, so later fetch errors update the list
     * without an error dialog.
     */
    private boolean silentFail, showMissingRealtime;
    private PbDB pbDB;
    private ToutchableFrameLayout toutchView;
    private IOnAction callback;

    @BindView(R.id.listCard)
    protected View listCard;
    @BindView(R.id.map_layout)
    protected View mapLayout;
    @BindView(R.id.arrow_line)
    protected ImageView arrowLine;
    @BindView(R.id.arrow_time)
    protected ImageView arrowTime;

    /**
     * Implemented by the hosting context; onHandleFragmentAttatch casts the context to it.
     */
    public interface IOnAction {
        void onRowSelected(LayerPoint mSelectedLayerPoint, String mSelectedLineNumber, String mSelectedTowards);
        void onLargeMap(LayerPoint mSelectedLayerPoint);
        void onShowInformation();
    }

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        // If the context does not implement IOnAction, the stack trace is printed and callback
        // stays null, so row clicks and map taps are ignored.
        try {
            callback = (IOnAction) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that row clicks and map taps arriving after detach don't reach the old host.
        callback = null;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedState) {
        LogUtils.print_trace();
        mView = layoutInflater.inflate(R.layout.stoparea_list_map_fragment_layout, viewGroup, false);
        ButterKnife.bind(this, mView);
        // Despite its name, this is the arguments bundle; it must carry KEY_LAYERPOINT and
        // "key_region_id".
        Bundle savedInstanceState = this.getArguments();
        setStopArea((LayerPoint) savedInstanceState.getSerializable(KEY_LAYERPOINT));
        tableLines = null;
        list.setOnItemClickListener(this);
        region = savedInstanceState.getInt("key_region_id");
        currentRegion = getRegion();
        // The list card stays hidden until setListAdapter installs the first adapter.
        listCard.setVisibility(View.INVISIBLE);
        // The map child gets the same arguments as this fragment; onResume replaces it with a
        // fresh instance each time.
        mapFragment = MapFragment.initWithType(MapFragment.MAP_TYPE.VTM, null, currentRegion, this);
        mapFragment.setArguments(getArguments());
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.mapFragmentContainer, mapFragment);
        TransactionCommitHelper.commit(getChildFragmentManager(), fragmentTransaction);
        pbDB = new PbDB(getContext(), PbDB.NAME.GLOBAL);
        // The stored constant name is read back; without a stored value the default is
        // DESCENDING_LINES_DESTINATION.
        sortState = SORT_STATE.valueOf(pbDB.getString("key_stop_area_sortinngs", SORT_STATE.DESCENDING_LINES_DESTINATION.getString()));
        // Toggles between the two line orders; from either time order it switches to
        // DESCENDING_LINES_DESTINATION. It then re-sorts the cached lines without a network call.
        arrowLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (sortState) {
                    case DESCENDING_LINES_DESTINATION:
                        sortState = SORT_STATE.ASCENDING_LINES_DESTINATION;
                        break;
                    case ASCENDING_LINES_DESTINATION:
                        sortState = SORT_STATE.DESCENDING_LINES_DESTINATION;
                        break;
                    default:
                        sortState = SORT_STATE.DESCENDING_LINES_DESTINATION;
                        break;
                }
                resetArrows();
                refreshLocal();
            }
        });
        // Toggles between the two time orders; from either line order it switches to
        // DESCENDING_TIME.
        arrowTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (sortState) {
                    case DESCENDING_TIME:
                        sortState = SORT_STATE.ASCENDING_TIME;
                        break;
                    case ASCENDING_TIME:
                        sortState = SORT_STATE.DESCENDING_TIME;
                        break;
                    default:
                        sortState = SORT_STATE.DESCENDING_TIME;
                        break;
                }
                resetArrows();
                refreshLocal();
            }
        });
        resetArrows();
        return mView;
    }

    private void renderArrows(int line_type, int line_color, int time_type, int time_color) {
        arrowLine.setImageResource(line_type);
        arrowLine.setColorFilter(line_color);
        arrowTime.setImageResource(time_type);
        arrowTime.setColorFilter(time_color);
    }

    /**
     * The active arrow is tinted with the region colour and the inactive one is black. A
     * descending order shows the collapse icon, while an ascending order and the inactive arrow
     * show the expand icon; for ASCENDING_TIME both arrows show the expand icon, with the time
     * arrow coloured.
     */
    private void resetArrows() {
        int myColor = getActivityX().getRegionColor(22, IXFragmentCallbacks.EColoring.NORMAL);
        switch (sortState) {
            case DESCENDING_LINES_DESTINATION: {
                renderArrows(R.mipmap.ic_collapse_arrow, myColor, R.mipmap.ic_expand_arrow, Color.BLACK);
            }break;
            case ASCENDING_LINES_DESTINATION: {
                renderArrows(R.mipmap.ic_expand_arrow, myColor, R.mipmap.ic_expand_arrow, Color.BLACK);
            }break;
            case DESCENDING_TIME: {
                renderArrows(R.mipmap.ic_expand_arrow, Color.BLACK, R.mipmap.ic_collapse_arrow, myColor);
            }break;
            case ASCENDING_TIME: {
                renderArrows(R.mipmap.ic_expand_arrow, Color.BLACK, R.mipmap.ic_expand_arrow, myColor);
            }break;
        }
    }

    /**
     * Removes the map from the layout and sets the holder's weight sum to 60, so the remaining
     * children's weights are measured against that total.
     */
    private void onNoMap() {
        mapLayout.setVisibility(View.GONE);
        final LinearLayout node = mView.findViewById(R.id.linearLayoutWeightHolder);
        node.setWeightSum(60f);
    }

    /**
     * Runs only after the map reports it has loaded. When the flag bit is clear, the map area is
     * removed instead of being initialised.
     */
    private void setupMapIfNeeded() {
        // 0x200: region feature flag for the map
        if ((getRegion().featuresVehicleMap & 0x200) != 0) {
            toutchView = mapLayout.findViewById(R.id.toutchView);
            initMap();
        } else {
            onNoMap();
        }
    }

    /**
     * Fetches only while the fragment is added, so calls made after removal are ignored.
     */
    public void onRefresh() {
        if (isAdded()) {
            load();
        }
    }

    /**
     * Rebuilds from the cached lines with the current sortState; used after an arrow click.
     */
    public void refreshLocal() {
        if (isAdded() && tableLines != null) setListAdapter(createListAdapter(tableLines));
    }

    public void onLocationPermissionGranted() {
        if (mapFragment != null) mapFragment.onLocationPermissionGranted();
    }

    /**
     * Only StopAreaTextRow items react, so the divider and text-only rows are ignored; the host
     * receives the row's line number and destination.
     */
    @Override
    public void onItemClick(AdapterView<?> l, View row, int position, long id) {
        Object obj = l.getItemAtPosition(position);
        if (obj instanceof StopAreaTextRow) {
            if (callback != null) {
                StopAreaData mySAData = (StopAreaData) ((Row)obj).getData();
                callback.onRowSelected(getStopArea(), mySAData.lineno, mySAData.destination);
            }
        }
    }

    /**
     * Synchronized because load, which reads the stop area, also runs from the timer task.
     */
    synchronized private LayerPoint getStopArea() {
        return stopArea;
    }

    /**
     * Replaces the field only when XUtils.equals reports a different value.
     */
    synchronized private void setStopArea(LayerPoint layerpoint) {
        if (!XUtils.equals(layerpoint, stopArea)) {
            stopArea = layerpoint;
        }
    }

    /**
     * The map takes the sign bitmap only while the fragment is added; otherwise the bitmap is
     * recycled here so its memory is not left held.
     */
    @Override
    public void onCreated(Bitmap bitmap, int region) {
        if (isAdded()) {
            mapFragment.addStopArea(stopArea, bitmap, region);
        } else if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * More than six adapter items, the divider row included, give zoom 14; for example a divider
     * plus six lines is 7 items, so 14. No adapter or fewer items give 12.
     */
    private int getZoomLevel() {
        ListAdapter myAdapter = list.getAdapter();
        return ((myAdapter != null) && (myAdapter.getCount() > 6)) ? 14 : 12;
    }

    /**
     * A tap on the touch overlay whitens the small map and asks the host for the large map. The
     * sign task, zoom and center are applied only when the stop area has a location.
     */
    private void initMap() {
        final LayerPoint mySearchedStopArea = getStopArea();
        if (toutchView != null) {
            toutchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        if (mapFragment != null) mapFragment.makeWhite();
                        callback.onLargeMap(getStopArea());
                    }
                }
            });
        }
        if (mySearchedStopArea != null) {
            GeoPoint myCenter = mySearchedStopArea.getLocationGeoPoint();
            if (myCenter != null) {
                signTask = new GenerateStopAreaSignTask(this);
                signTask.execute(getRegion());
                mapFragment.setZoom(getZoomLevel());
                mapFragment.setCenter(myCenter);
            }
        }
    }

    /**
     * Cancels both tasks and drops the overlay listener, so no results or clicks arrive on a
     * destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (signTask != null) {
            signTask.cancel(true);
        }
        if (fetchStopareaTimesTask != null) {
            fetchStopareaTimesTask.cancel(true);
        }
        if (toutchView != null) {
            toutchView.setOnClickListener(null);
        }
    }

    /**
     * Creates a new fetch task on every call and does nothing while no stop area is set.
     */
    protected void load() {
        scrollPos = ActivityX.getScrollPosition(list);
        LayerPoint myStopArea = getStopArea();
        if (myStopArea != null) {
            startLoadingAnimation();
            fetchStopareaTimesTask = new FetchStopareaTimesTask(this);
            String myURI = BASEURI + "?id=" + myStopArea.layerpointId + "&region=" + myStopArea.region;
            fetchStopareaTimesTask.execute(myURI);
        }
    }

    /**
     * The task's view and rounding settings go into the static fields before the adapter is built,
     * because createListAdapter reads viewType.
     */
    @Override
    public void onSuccess(Table table, byte viewType, byte minuteRoundingType, boolean showMissingRealtime) {
        stopLoadingAnimation();
        if (isAddedAndNotDestroyed()) {
            StopAreaFragment.minuteRoundingType = minuteRoundingType;
            StopAreaFragment.viewType = viewType;
            this.showMissingRealtime = showMissingRealtime;
            silentFail = true;
            tableLines = table.lines;
            setListAdapter(createListAdapter(tableLines));
        }
    }

    /**
     * A dialog appears only before the first success. Afterwards an existing StopAreaAdapter is
     * just notified, so the old rows stay on screen.
     */
    @Override
    public void onError(Exception exception) {
        stopLoadingAnimation();
        if (isAdded()) {
            if (!silentFail) ActivityX.showDialog(getActivityX(), DialogMessages.getErrorMessage(exception));
            ListAdapter myAdapter = list.getAdapter();
            if (myAdapter instanceof StopAreaAdapter) ((StopAreaAdapter) myAdapter).notifyDataSetChanged();
        }
    }

    /**
     * Makes the list card visible on the first call and restores the scroll position saved by
     * load.
     */
    public void setListAdapter(ListAdapter adapter) {
        stopLoadingAnimation();
        list.setAdapter(adapter);
        listCard.setVisibility(View.VISIBLE);
        if (scrollPos != null) ActivityX.restoreScrollPositionDirectly(list, scrollPos.x, scrollPos.y);
    }

    /**
     * An empty list gives a single text row; otherwise the result is a header divider followed by
     * one row per line.
     */
    protected ListAdapter createListAdapter(List lines) {
        if (lines.size() == 0) {
            return new Simple_Text_Adapter(CompatHelper.getContext(this),
                    new TextData[] {new TextData(RowType.ROW_SIMPLE_TEXT, new String[] {getString(R.string.tr_16_149)})});
        } else {
            ArrayList<ListData> rows = new ArrayList<>();
            rows.add(new DividerData(RowType.ROW_STOPAREA_DIVIDER, new String[] {getString(R.string.tr_16_356), getString(R.string.tr_16_148)}, region));
            // Sorts the list passed in, which is tableLines, so the cached order changes. The
            // ascending cases swap the arguments of the descending comparators, and any exception
            // in a comparison counts as equal.
            Collections.sort(lines, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    try {
                        StopAreaData data1 = (StopAreaData) o1;
                        StopAreaData data2 = (StopAreaData) o2;
                        switch (sortState) {
                            case DESCENDING_LINES_DESTINATION: {
                                return StopAreaData.DESCENDING_LINES_DESTINATION_COMPARATOR.compare(data1, data2);
                            }
                            case ASCENDING_LINES_DESTINATION: {
                                return StopAreaData.DESCENDING_LINES_DESTINATION_COMPARATOR.compare(data2, data1);
                            }
                            case DESCENDING_TIME: {
                                return StopAreaData.DESCENDING_TIME_COMPARATOR.compare(data1, data2);
                            }
                            case ASCENDING_TIME: {
                                return StopAreaData.DESCENDING_TIME_COMPARATOR.compare(data2, data1);
                            }
                        }
                    } catch (Throwable ignored) {}
                    return 0;
                }
            });
            // Walks the sorted lines by index and stops when get throws
            // ArrayIndexOutOfBoundsException, wrapping each line as a ROW_STOPAREA row after the
            // divider.
            for (int i = 0; ; i++) {
                try {
                    rows.add(new UnspecifiedData(RowType.ROW_STOPAREA, lines.get(i)));
                } catch (ArrayIndexOutOfBoundsException e) {
                    break;
                }
            }
            return new StopAreaAdapter(CompatHelper.getContext(this), rows, viewType, showMissingRealtime, region);
        }
    }

    /**
     * Cancels any earlier task first, so only one repeating load is ever scheduled; the zero first
     * argument starts a load at once.
     */
    private void resumeTimers() {
        pauseTimers();
        timer = new TimerTask() {
            @Override
            public void run() {
                load();
            }
        };
        OneTimer.instance().schedule(timer, 0, LOAD_DELAY);
    }

    private void pauseTimers() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Each resume installs a new map fragment, forwards location permission if it is already
     * granted, and restarts periodic loading.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapFragment = MapFragment.initWithType(MapFragment.MAP_TYPE.VTM, null, currentRegion, this);
        mapFragment.setArguments(getArguments());
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.mapFragmentContainer, mapFragment);
        TransactionCommitHelper.commit(getChildFragmentManager(), fragmentTransaction);
        if (PermissionHelper.canAccessLocation(CompatHelper.getContext(this))) {
            onLocationPermissionGranted();
        }
        resumeTimers();
    }

    /**
     * Saves the sort order before leaving, pops the back stack and stops the periodic loads.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (pbDB == null) pbDB = new PbDB(getContext(), PbDB.NAME.GLOBAL);
        pbDB.putString("key_stop_area_sortinngs", sortState.getString());
        pbDB.commit();
        getFragmentManager().popBackStack();
        pauseTimers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    /**
     * These MapFragment.IOnAction callbacks are empty, so vehicle and link events from the map
     * have no effect here.
     */
    @Override
    public void onVehicleSelectionChanged(Vehicle selectedVehicle, Vehicle vehicle, boolean silent) {
    }

    /**
     * Map setup waits for this callback so the map fragment is ready before zoom, center and sign
     * are applied.
     */
    @Override
    public void onMapLoaded() {
        setupMapIfNeeded();
    }

    @Override
    public void onSelectedVehicleRemoved(Vehicle selectedVehicle) {
    }

    @Override
    public void onVehicleUpdated(Vehicle railItem) {
    }

    @Override
    public void onVehicleInformationUpdated(Vehicle vehicle) {
    }

    @Override
    public void upDateSelectedLink(JourneyLinkData linkdata) {
    }

    @Override
    public void onSelectLink(String lineNumber, String towards, JourneyLinkData linkdata, GeoPoint linkLocation) {
    }
}
