/*
 * Lets the user pick a stop, address or point of interest, either by typing a search or from a
 * list of recent places and location commands, and reports the choice to the host through
 * IFindStopAreaFragmentListener. The recent list comes from a cached data model, or from a
 * database load on a background thread that then shows the search field and may raise the
 * keyboard. Text of SEARCH_LIMIT or more characters schedules a server search after LOAD_DELAY,
 * and shorter text cancels any running search and restores the recent list. Both lists use the
 * same adapter type, whose callbacks hide the keyboard before calling the listener.
 */
package se.obvonia.android.mobitime.stoparea.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

import se.obvonia.android.events.OnLanguageChangeEvent;
import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Tasks.BusStopFragmentTask;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Adapters.FindStopAreaRecyclerAdapter;
import se.obvonia.android.mobitime.stoparea.Models.BusStopFragmentDataModel;
import se.obvonia.android.mobitime.stoparea.Tasks.FetchStopAreaTaskExtended;
import se.obvonia.android.mobitime.util.datamodels.CommandX;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;
import se.obvonia.customui.decorators.DividerItemDecoration;
import se.obvonia.util.OneTimer;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

/**
 * Acts as the TextWatcher of etSearch and as the completion callback that receives the locally
 * loaded data model.
 */
public class FindStopareaFragment extends XFragment implements TextWatcher, BusStopFragmentTask.IOnBusStopFragmentTaskComplete {

    /**
     * Receives the {@link LayerPoint} chosen by the user.
     */
    public interface IFindStopAreaFragmentListener {
        /**
         * onUseNearest passes null here to ask for the nearest stop; otherwise the argument is the
         * point the user picked.
         */
        void onLayerPointSelected(@Nullable LayerPoint layerPoint);

        /**
         * Receives the point to centre on, or null when the map command row was used instead of a
         * result row.
         */
        void onSelectLayerpointFromMap(@Nullable LayerPoint layerPoint);

        /**
         * onSelecteNearMe passes the KEY_STOP_AREA_ONLY argument, which defaults to false.
         */
        void onSelectLayerPointNearMe(boolean onlyStopAreas);
    }

    /**
     * Keys of the arguments bundle given to this fragment.
     */
    public static final String KEY_STOP_AREA_ONLY = "key_only_stopareas";
    public static final String KEY_STRIP_REGIONS = "key_strip_regions";
    public static final String KEY_HINT = "key_hint";
    public static final String KEY_REQUEST_CODE = "key_request_code";
    public static final String KEY_NO_CORNERS = "key_remove_corners";
    public static final String KEY_MY_LOCATION_ENABLED = "key_my_location_enabled";
    public static final String KEY_NEAREST_VISIBLE = "key_nearest_visible";
    public static final String KEY_NO_KEYBOARD = "key_no_keyboard";
    public static final String KEY_SHOW_RECENT_STOP_AREAS = "key_show_recent";
    public static final String KEY_FILTER_BY_REGION = "key_filter_region";
    public static final String KEY_LOCATION_RT90 = "key_location_rt90";


    protected View rootView;
    @BindView(R.id.textInputLayout1) protected TextInputLayout      textInputLayout;
    @BindView(R.id.etSearch)         protected EditText             etSearch;
    @BindView(R.id.recyclerView)     protected RecyclerView         recyclerView;
    /**
     * Last query that actually started a server search; it is saved in instance state and written
     * back into etSearch when the view is rebuilt.
     */
    private String           currentText;
    private static final String KEY_SAVED_TEXT = "key_saved_text";
    private IFindStopAreaFragmentListener listener;
    /**
     * Pending delayed search; each qualifying keystroke cancels it and schedules a new one.
     */
    private TimerTask loadTimer;
    /**
     * Milliseconds to wait after the last qualifying keystroke before searching.
     */
    private static final short LOAD_DELAY   = 750;
    /**
     * Server search in progress, cancelled when a newer search starts or the text becomes too
     * short.
     */
    private FetchStopAreaTaskExtended stopAreaTask;
    private boolean stopAreasOnly;
    private boolean filterByRegion;
    private boolean stripRegions;
    /**
     * Regions and locally stored layer points, shared by the recent list, the server result
     * adapter (for regions) and the reordering done on selection.
     */
    private BusStopFragmentDataModel dataModel;
    private int                      primaryDarkColor;
    /**
     * Region id, used both as the local filter and as the r parameter of the server query.
     */
    private int                      region;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without saved state currentText stays null, so the field starts empty.
        if (savedInstanceState != null)
            currentText = savedInstanceState.getString(KEY_SAVED_TEXT);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_find_stoparea, container, false);
        ButterKnife.bind(this, rootView);
        Bundle args = getArguments();
        // Requires an arguments bundle. Region filtering and region stripping default to on, and
        // stop-areas-only defaults to off.
        filterByRegion = args.getBoolean(KEY_FILTER_BY_REGION, true);
        stopAreasOnly  = args.getBoolean(KEY_STOP_AREA_ONLY, false);
        stripRegions   = args.getBoolean(KEY_STRIP_REGIONS, true);
        region         = getRegionID();
        primaryDarkColor = getColor(22, XFragment.IXFragmentCallbacks.EColoring.DARKEND);

        // A radius of 1 gives almost square corners.
        if (args.getBoolean(KEY_NO_CORNERS, false))
        {
            CardView cardView = rootView.findViewById(R.id.cardView);
            cardView.setRadius(1);
        }

        String hint = args.getString(KEY_HINT);
        // Falls back to the default hint when the caller gave none.
        if (hint == null) hint = getString(R.string.tr_16_5);

        etSearch.setText(currentText);
        // The field can't take focus until showKeyboard makes it focusable, so the keyboard can't
        // open before the data has loaded.
        etSearch.setFocusable(false);
        etSearch.setFocusableInTouchMode(false);
        textInputLayout.setHint(hint);
        recyclerView.setLayoutManager(new LinearLayoutManager(CompatHelper.getContext(this)));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(CompatHelper.getContext(this), 1));

        // The watcher is added after setText, so restoring currentText doesn't schedule a search.
        etSearch.addTextChangedListener(this);
        // Stays hidden until onBusStopTaskComplete makes it visible.
        etSearch.setVisibility(View.INVISIBLE);

        // Shows the recent list, loading the data model first if none is cached.
        setRecentAdapter();

        return rootView;
    }

    public void onEventMainThread(OnLanguageChangeEvent event) {
        rootView.invalidate();
    }

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);

        try {
            // The listener is set only if the host implements the interface; otherwise it stays
            // null and every listener call in this class is skipped.
            listener = (IFindStopAreaFragmentListener) context;
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
    }


    public void onShowMenu()
    {
        hideKeyboardAndRun(null);
    }

    /**
     * Hides the keyboard, then forwards the point to the listener.
     */
    public void onFindStopAreaFromMap(LayerPoint current, int requestCode, List<Region> regions)
    {
        hideKeyboardAndRun(null);

        if (listener != null)
            listener.onSelectLayerpointFromMap(current);
    }

    public void onFindStopAreaNearMe(boolean onlyStopAreas, int requestCode)
    {
        hideKeyboardAndRun(null);

        if (listener != null)
            listener.onSelectLayerPointNearMe(onlyStopAreas);
    }

    public void startActivityWithAnimation(ActivityX activity, Intent intent, int requestCode)
    {
        hideKeyboardAndRun(null);
        startActivityWithAnimation(activity, this, intent, requestCode);
    }

    /**
     * Starting through the fragment sends the result to this fragment's onActivityResult. The
     * intent gets its animations before the start, and the enter transition is applied after it.
     */
    public static void startActivityWithAnimation(ActivityX activity, Fragment fragment, Intent intent, int requestCode)
    {
        activity.setAnimationsInto(intent, true);
        fragment.startActivityForResult(intent, requestCode);
        activity.onOverridePendingEnter();
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the last searched text for onCreate to restore.
        outState.putString(KEY_SAVED_TEXT, currentText);
    }

    /**
     * Reads regions and layer points on a background thread. Passes -1 instead of region when
     * filtering is off. It then posts the model back through the Handler, where
     * onBusStopTaskComplete builds the list and the loading animation stops.
     */
    private void fetchData()
    {
        // The Handler binds to the calling thread's looper, so the posted work runs back on the UI
        // thread.
        final Handler handler = new Handler();

        startThreadAndWithRunnable(new Runnable() {
            public void run() {
                MobiTimeDBOpenHelper dbh = MobiTimeDBOpenHelper.getInstance();
                final BusStopFragmentDataModel model = new BusStopFragmentDataModel();
                model.regions = Region.getRegions(dbh);
                model.layerPoints = LayerPoint.getLayerPoints(dbh , filterByRegion ? region : -1);

                handler.post(new Runnable() {
                    public void run() {
                        onBusStopTaskComplete(model);

                        stopLoadingAnimation();
                    }
                });
            }
        }, true);
    }


    /**
     * The result is stored even when detached, so a later setRecentAdapter() reuses it without
     * reloading.
     */
    @Override
    public void onBusStopTaskComplete(BusStopFragmentDataModel result) {
        dataModel = result;

        if (!isAdded()) return;

        setRecentAdapter(dataModel);

        // Visibility is read before it is set, so the keyboard opens only the first time the field
        // appears, and not at all when KEY_NO_KEYBOARD is true.
        boolean isVisible = etSearch.getVisibility() == View.VISIBLE;

        etSearch.setVisibility(View.VISIBLE);
        if (!isVisible && !getArguments().getBoolean(KEY_NO_KEYBOARD, false))
            showKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the recent list unless the field is visible and the last search had at least
        // SEARCH_LIMIT characters. For example, currentText "ab" keeps the server list shown,
        // while "a" or null rebuilds the recent list.
        if (etSearch.getVisibility() != View.VISIBLE || currentText == null || currentText.length() < SEARCH_LIMIT)
        {
            setRecentAdapter();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    public void setSearchFieldFocusable()
    {
        etSearch.setFocusable(true);
        etSearch.setFocusableInTouchMode(true);
    }

    /**
     * Makes the field focusable, focuses it, hides the keyboard whenever focus is later lost, and
     * forces the soft keyboard open.
     */
    public void showKeyboard()
    {
        setSearchFieldFocusable();
        etSearch.requestFocus();
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                {
                    InputMethodManager imm = (InputMethodManager)CompatHelper.getContext(FindStopareaFragment.this).getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        InputMethodManager imm = (InputMethodManager)CompatHelper.getContext(this).getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    }



    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Debounces typing: for "st" then "sto" typed quickly, the timer for "st" is cancelled, and
     * only "sto" is searched, LOAD_DELAY ms after the last key. Under SEARCH_LIMIT characters, the
     * running search is cancelled and the recent list returns.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (s.length() < SEARCH_LIMIT)
        {
            if (stopAreaTask != null) {
                stopAreaTask.cancel(true);
                stopAreaTask = null;
            }
            setRecentAdapter();
        } else {

            if (loadTimer != null)
                loadTimer.cancel();

            final String queryString = s.toString();
            // The TimerTask runs on the timer's thread, so the Handler created here on the UI
            // thread carries the search back to it.
            final Handler handler = new Handler();
            loadTimer = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            // The timer can fire after the fragment has been detached.
                            if (isAdded()) {
                                // currentText changes only when a search actually runs, not on
                                // every keystroke.
                                currentText = queryString;

                                fetchStopAreas(queryString);
                            }
                        }
                    });
                }
            };

            OneTimer.instance().schedule(loadTimer, LOAD_DELAY);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void onMapButtonClick(LayerPoint layerPoint) {
        onSelectFromMap(layerPoint);
    }

    private void onSelecteNearMe()
    {
        onFindStopAreaNearMe(getArguments().getBoolean(KEY_STOP_AREA_ONLY, false), REQUEST_CHOOSE_STOP_AREA);
    }

    /**
     * Null tells the listener to use the nearest stop.
     */
    private void onUseNearest()
    {
        hideKeyboardAndRun(null);

        if (listener != null)
            listener.onLayerPointSelected(null);
    }

    /**
     * Reads dataModel.regions, so the data model must already be loaded.
     */
    private void onSelectFromMap(LayerPoint position) {
        onFindStopAreaFromMap(position, REQUEST_CHOOSE_STOP_AREA, dataModel.regions);
    }

    /**
     * Moves the chosen point to the front of the local list: remove first, then insert at 0, so
     * the point isn't listed twice. It also records the point as recent, and the listener is told
     * only after the keyboard is hidden.
     */
    private void onStopAreaSelected(final LayerPoint layerPoint) {
        if (layerPoint == null) return;

        if (dataModel != null) {
            dataModel.layerPoints.remove(layerPoint);
            dataModel.layerPoints.add(0, layerPoint);
        }

        PlanTripActivity.addRecentStopPoint(layerPoint);

        hideKeyboardAndRun(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onLayerPointSelected(layerPoint);
            }
        });
    }

    /**
     * Does nothing when detached, and in that case the runnable isn't run either, so no selection
     * reaches the listener.
     */
    protected void hideKeyboardAndRun(final Runnable runnable)
    {
        if (!isAdded()) return;
        InputMethodManager imm = (InputMethodManager)etSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        if (runnable != null)
            runnable.run();
    }


    @Override
    public void onDestroyView() {
        // Hides the keyboard while etSearch still has a window token.
        hideKeyboardAndRun(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callbacks reach a host that has been detached.
        listener = null;
    }

    /**
     * Checks the current field text rather than the searched query, so results that arrive after
     * the text was shortened are dropped.
     */
    private boolean shouldDisplayServerList()
    {
        return isAdded() && etSearch.getText().length() >= SEARCH_LIMIT;
    }

    /**
     * Builds the query and starts the search task. For example, with stopAreasOnly false, region 7
     * and text "main st", the URI is /cgi/mtc/s?t=sa|a|poi&c=5&Accept=&r=7&q= followed by the
     * URL-encoded text and &ct=WGS84.
     */
    private void fetchStopAreas(String searchString)
    {
        startLoadingAnimation();
        StringBuilder uri = new StringBuilder(SEARCH_ADDRESS_BASEURI)
                .append("?t=");
        if (stopAreasOnly)
            uri.append("sa&c=15");
        else
            uri.append("sa|a|poi&c=5");

        uri.append("&Accept=&r=").append(region)
                .append("&q=").append(StringUtils.urlEncode(searchString))
                .append("&ct=WGS84");


        // Cancels any earlier search before this one starts.
        if (stopAreaTask != null) stopAreaTask.cancel(true);
        stopAreaTask = new FetchStopAreaTaskExtended(new FetchStopAreaTaskExtended.IOnLoaded() {
            @Override
            public void onLoaded(ArrayList<RecyclerRow> result) {
                LogUtils.d("Search", "Result != null ? " + Boolean.toString(result != null));
                // The loading animation stops whether or not the result gets shown.
                stopLoadingAnimation();
                if (isAdded() && result != null) {
                    // Only show the server results while the search text is still long enough
                    if (shouldDisplayServerList())
                    {
                        // Uses dataModel.regions, so the local model must be loaded. The server
                        // list passes stripRegions, while the recent list always passes false.
                        FindStopAreaRecyclerAdapter adapter = new FindStopAreaRecyclerAdapter(CompatHelper.getContext(FindStopareaFragment.this), result, dataModel.regions, primaryDarkColor, stripRegions, region, new FindStopAreaRecyclerAdapter.IOnAction() {
                            @Override
                            public void onShowLayerpointOnMap(LayerPoint layerPoint) {
                                onMapButtonClick(layerPoint);
                            }

                            @Override
                            public void onUseLayerpoint(LayerPoint layerPoint) {
                                onStopAreaSelected(layerPoint);
                            }

                            @Override
                            public void onRemove(LayerPoint layerPoint) {

                            }

                            @Override
                            public void onCommand(CommandX commandX) {

                            }
                        });

                        setAdapter(adapter);
                    }
                }
            }

            @Override
            public void onError(String err) {
                stopLoadingAnimation();
                // Errors are shown as a message and the current list is left unchanged.
                showMessage(err, true);
            }
        });
        stopAreaTask.execute(uri.toString());
    }


    /**
     * Stores the model even when detached. It then builds the rows in this order: optional
     * fast-location command, my-location (paired with a map command when region feature bit 0x400
     * is set), optional nearest-stop command, then the grouped recent points.
     */
    private void setRecentAdapter(BusStopFragmentDataModel model) {
        dataModel = model;

        if (!isAdded()) return;
        if (dataModel == null) return;
        stopLoadingAnimation();

        ArrayList<RecyclerRow> rows = new ArrayList<>();
        if (getArguments().getBoolean(KEY_MY_LOCATION_ENABLED, false))
            rows.add(new RecyclerRow(0, new CommandX(ACTION_MY_LOCATION_FAST, getString(R.string.tr_16_205), null)));
        if ((getRegion().features & 0x400) != 0)
        {
            rows.add(new RecyclerRow(4, new CommandX[] {
                    new CommandX(ACTION_MY_LOCATION, getString(R.string.tr_16_607), null),
                    new CommandX(ACTION_MAP, null, null)
            }));
        } else {
            rows.add(new RecyclerRow(0, new CommandX(ACTION_MY_LOCATION, getString(R.string.tr_16_607), null)));
        }

        if (getArguments().getBoolean(KEY_NEAREST_VISIBLE, false))
        {
            rows.add(new RecyclerRow(0, new CommandX(ACTION_NEAREST_STOPAREA, getString(R.string.tr_16_592), null)));
        }

        if (dataModel.layerPoints != null) {
            // Stop areas come from types SAID and AUTO. The AID and POIID groups, which share one
            // title, are added only when KEY_STOP_AREA_ONLY is false (getBoolean defaults to
            // false).
            addGroup(rows, getString(R.string.tr_16_635), dataModel.layerPoints, region, filterByRegion, false, new String[]{"SAID", "AUTO"});

            if (!getArguments().getBoolean(KEY_STOP_AREA_ONLY)) {
                addGroup(rows, getString(R.string.tr_16_636), dataModel.layerPoints, region, filterByRegion, false, new String[]{"AID"});
                addGroup(rows, getString(R.string.tr_16_636), dataModel.layerPoints, region, filterByRegion, false, new String[]{"POIID"});
            }
        }


        FindStopAreaRecyclerAdapter adapter = new FindStopAreaRecyclerAdapter(CompatHelper.getContext(FindStopareaFragment.this), rows, dataModel.regions, primaryDarkColor, false, region, new FindStopAreaRecyclerAdapter.IOnAction() {
            @Override
            public void onShowLayerpointOnMap(LayerPoint layerPoint) {
                onMapButtonClick(layerPoint);
            }

            @Override
            public void onUseLayerpoint(LayerPoint layerPoint) {
                onStopAreaSelected(layerPoint);
            }

            @Override
            public void onRemove(LayerPoint layerPoint) {
                // Drops the point from the local model and from the stored recent points.
                dataModel.layerPoints.remove(layerPoint);
                PlanTripActivity.removeRecentStopPoint(layerPoint);
            }

            @Override
            public void onCommand(CommandX commandX) {
                // Maps each command action to its handler, and actions not listed do nothing.
                switch (commandX.action)
                {
                    case ACTION_MY_LOCATION_FAST:
                        onStopAreaSelected(LayerPoint.GPS);
                        break;
                    case ACTION_MAP:
                        onMapButtonClick(null);
                        break;
                    case ACTION_NEAREST_STOPAREA:
                        onUseNearest();
                        break;

                    case ACTION_MY_LOCATION:
                        onSelecteNearMe();
                        break;
                }
            }
        });

        setAdapter(adapter);
    }

    /**
     * Reuses the cached model, or loads it from the database; the load ends in
     * onBusStopTaskComplete, which calls setRecentAdapter(model).
     */
    private void setRecentAdapter() {
        if (dataModel != null)
            setRecentAdapter(dataModel);
        else
            fetchData();
    }

    /**
     * Minimum text length that triggers a server search instead of the recent list.
     */
    private static final byte SEARCH_LIMIT = 2;
    private static final String SEARCH_ADDRESS_BASEURI = "/cgi/mtc/s";
    /**
     * Request code that onActivityResult accepts.
     */
    private static final int REQUEST_CHOOSE_STOP_AREA = 186;
    /**
     * Action codes carried by CommandX rows and dispatched in onCommand.
     */
    public static final byte ACTION_MY_LOCATION = 2;
    public static final byte ACTION_MAP = 3;
    public static final byte ACTION_NEAREST_STOPAREA = 4;
    public static final byte ACTION_MY_LOCATION_FAST = 5;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Accepts only an OK result for this request code that carries data; a null "key_stoparea"
        // extra is then ignored by onStopAreaSelected.
        if (requestCode == REQUEST_CHOOSE_STOP_AREA && resultCode == Activity.RESULT_OK && data != null)
            onStopAreaSelected((LayerPoint) data.getSerializableExtra("key_stoparea"));
    }

    private void setAdapter(FindStopAreaRecyclerAdapter adapter)
    {
        recyclerView.setAdapter(adapter);
    }





    /**
     * Most points any one group can hold.
     */
    private static final byte MAX_COUNT = 30;


    /**
     * With rowOnNewArray true the header is always added, even for an empty group. With false it
     * is added only when at least one point matched, followed by one row per point.
     */
    public static void addGroup(List<RecyclerRow> rows, String title, List<LayerPoint> layerPoints, int region, boolean filterByRegion, boolean rowOnNewArray, String[] types) {
        LayerPoint[] points = getRecentForRegion(layerPoints, region, filterByRegion, types);
        if (rowOnNewArray)
            rows.add(new RecyclerRow(3, title));
        if (points.length > 0)
        {
            if (!rowOnNewArray)
                rows.add(new RecyclerRow(3, title));
            for (LayerPoint point : points)
                rows.add(new RecyclerRow(1, point));
        }
    }

    /**
     * Returns, in list order, at most MAX_COUNT points whose type is in types and whose region
     * matches when filtering. The loop ends through IndexOutOfBoundsException: for a 5-item list
     * with 2 matches, get(5) throws and 2 points are returned, and an empty list gives an empty
     * array.
     */
    public static LayerPoint[] getRecentForRegion(List<LayerPoint> layerPoints, int region, boolean filterByRegion, String[] types)
    {
        Vector<LayerPoint> filtered = new Vector<>();

        // Walks the list until MAX_COUNT matches are found or the list runs out
        try {
            for (int i = 0; filtered.size() < MAX_COUNT; i++) {
                LayerPoint item = layerPoints.get(i);
                // With filterByRegion false, points from any region pass.
                if (!filterByRegion || item.region == region) {
                    boolean ok = false;

                    for (String type : types)
                    {
                        if (XUtils.equals(item.type, type))
                        {
                            ok = true;
                            break;
                        }
                    }
                    if (ok)
                        filtered.addElement(item);
                }
            }
        } catch (IndexOutOfBoundsException e) {

        }

        // The array is sized exactly, so toArray fills it and returns it.
        LayerPoint[] result = new LayerPoint[filtered.size()];
        return filtered.toArray(result);
    }
}
