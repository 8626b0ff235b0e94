/*
 * Shows the priced journeys for a from/to query, grouped under departure-date headers, and lets
 * the user load earlier or later journeys by pulling past the top or bottom of the list. load()
 * builds the query URL from currentJourney and the before/after window, groups the returned
 * journeys by date, and posts a section adapter to setListAdapter through runOnUiThread. Pull
 * gestures in onTouch feed the two ProgBars. Their onLoad callback moves currentJourney's date and
 * time to the first or last journey shown, records a journey to scroll back to, and calls
 * createLoader. A timer reloads the list every minute while the activity is resumed, and a buy
 * button opens payment when the result carries a preview.
 */
package se.obvonia.android.mobitime.journey.Activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

import se.obvonia.android.dialogfragments.DescriptorDialogFragment;
import se.obvonia.android.dialogfragments.DescriptorDialogFragment.DescriptorItem;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.IntentStack;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.helpers.Sorter;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseActivities.LoadTableActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.journey.Adapters.JourneyPriceListSectionAdapter;
import se.obvonia.android.mobitime.journey.JourneyPriceCart;
import se.obvonia.android.mobitime.journey.JourneyResultList;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyQuery;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.payment.Models.PurchaseTicketPreview;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaActivity;
import se.obvonia.android.mobitime.stoparea.Models.ScheduledTime;
import se.obvonia.android.mobitime.tasks.FetchUserSessionTask;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.util.LocationHandler;
import se.obvonia.android.util.Table;
import se.obvonia.android.util.TableGroup;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.customui.ProgBar;
import se.obvonia.customui.headerlistview.HeaderListView;
import se.obvonia.customui.headerlistview.SectionAdapter;
import se.obvonia.customui.listdata.DividerData;
import se.obvonia.customui.listdata.JourneyPriceData;
import se.obvonia.customui.listdata.ListData;
import se.obvonia.customui.listdata.TextData;
import se.obvonia.customui.listrows.JourneyPriceListRow;
import se.obvonia.customui.listrows.Row;
import se.obvonia.customui.listrows.RowType;
import se.obvonia.util.OneTimer;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

/**
 * Extends LoadTableActivityX, overriding load() and starting reloads through createLoader. It
 * listens to touches on the list to drive the pull-to-load bars, and to the ProgBars for their
 * load callbacks.
 */
public class JourneyPriceListActivity extends LoadTableActivityX implements View.OnTouchListener, ProgBar.OnLoadingCompleteListener {

    /**
     * Intent extra holding the JourneyQuery. It is read in onCreate, handed on to the details
     * screen and sent back in the result by setResult.
     */
    public static final String KEY_JOURNEY = "key_journey";
    public static final String KEY_JOURNEY_RESULT_LIST = "key_result_list";
    public static final String KEY_JOURNEY_TABLE = "key_journey_table";
    public static final String KEY_JOURNEY_LIST_CODE = "key_journey_list_code";
    public static final String KEY_JOURNEY_QUERY = "key_journey_query";
    /**
     * Bundle key for the journey the list scrolls back to after a reload.
     */
    public static final String KEY_SAVED_ITEM = "key_item";
    public static final int REQUEST_JOURNEY_QUERY_ON_RETURN_OR_BUY_TICKET = 255;
    /**
     * Extra key for the selected row's tag, which is its running row index within the loaded
     * result.
     */
    public static final String KEY_SELECTED_JOURNEY_INDEX = "key_selected_journey_index";
    /**
     * Path of the journey price query; load appends all parameters to it.
     */
    private static final String BASEURI = "/cgi/mtc/jpq";
    private static final long MINUTE = 60 * 1000;
    /**
     * Period of the automatic reload scheduled in startTimer.
     */
    private static final long LOAD_DELAY = 1 * MINUTE;
    /**
     * Bundle keys under which the before/after window sizes survive recreation.
     */
    public static final String
            KEY_SAVED_AFTER = "key_after",
            KEY_SAVED_BEFORE = "key_before";
    /**
     * Minimum gap in milliseconds between two manual refreshes from the menu.
     */
    private static final int REFRESH_DELAY = 5 * 1000;
    private static final byte MAP_NO_PRICES_MSG = 0x01;

    /**
     * Cached session, fetched lazily by getUsersession; it stays null if fetching fails.
     */
    private UserSession userSession;

    /**
     * Static, so the lock is shared by every instance of this activity.
     */
    private static final Object USER_SESSION_LOCK = new Object();

    /**
     * Query being shown. onLoad changes its date and time, onReverseJourney replaces it, and
     * setResult returns it to the caller.
     */
    private JourneyQuery currentJourney;
    @BindView(R.id.journey_price_list_TextViewFromName)
    protected TextView from;
    @BindView(R.id.journey_price_list_TextViewToName)
    protected TextView to;

    @BindView(R.id.headerListViews)
    protected HeaderListView headerListView;
    @BindView(R.id.progBar1)
    protected ProgBar pBar;
    @BindView(R.id.progBar2)
    protected ProgBar pBar2;

    @BindView(R.id.purchase_button)
    protected Button buttonBuy;

    @BindView(R.id.buy_journey)
    protected View buyJourneyView;

    /**
     * Y of the last handled touch event; each move is measured from it.
     */
    private float oldY;
    /**
     * Set once a drag has moved past the minimum distance, and cleared on release or when a load
     * completes.
     */
    private boolean handled_drag_to_load_procedure;
    /**
     * Direction of the last pull-triggered load, read by setListAdapter to shift the restored
     * position.
     */
    private boolean isLoadingEarlier;
    /**
     * Journey to re-locate after a reload; setListAdapter consumes it and sets it back to null.
     */
    private Journey saved;
    /**
     * currentPos is the adapter position restored last; scrollPos is the pixel offset of the first
     * visible row, saved for a later-load.
     */
    private int currentPos, scrollPos;
    /**
     * Number of journeys requested before and after the query time, sent as the b and a
     * parameters. The defaults are 1 and 9, onLoad switches them to 4/10 or 9/5, and they are kept
     * across recreation.
     */
    private byte before = 1, after = 9;
    @BindView(R.id.tvPrice)
    protected TextView priceTableDescription;
    @BindView(R.id.desc)
    protected TextView ticketDescription;
    /**
     * Latest result from load. It is null until the first load finishes, which the purchase layout
     * and buyWithCard check for.
     */
    private JourneyResultList journeyResultList;
    /**
     * Time of the last accepted manual refresh; starting at 0 lets the first press through.
     */
    private long lastRefresh;
    /**
     * Current periodic reload task, or null while paused.
     */
    private TimerTask timerTask;


    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.journey_price_list_layout);
        ButterKnife.bind(this);
        setToolbarTitle(getString(R.string.tr_16_540));
        Intent intent = getIntent();
        // The query must be present in the intent, since its from and to are read right below.
        currentJourney = (JourneyQuery) intent.getSerializableExtra(KEY_JOURNEY);

        // Restores the window sizes and the scroll target, so a recreated activity requests the
        // same range.
        if (savedInstanceState != null) {
            after = savedInstanceState.getByte(KEY_SAVED_AFTER, (byte) 9);
            before = savedInstanceState.getByte(KEY_SAVED_BEFORE, (byte) 1);
            saved = (Journey) savedInstanceState.getSerializable(KEY_SAVED_ITEM);
        }

        from.setText(currentJourney.from.toString());
        to.setText(currentJourney.to.toString());
        // pBar is the top bar (earlier journeys) and pBar2 the bottom bar (later journeys); both
        // report to onLoad here.
        pBar.setOnLoadListener(this, false);
        pBar2.setOnLoadListener(this, true);

        // Touches on the inner ListView drive the pull-to-load gesture handled in onTouch.
        headerListView.getListView().setOnTouchListener(this);

        // Hides the buy section at this point, because journeyResultList is still null.
        initPurchaseLayoutIfPurchasable();

        buttonBuy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                buyWithCard();
            }
        });

        // Set header visibility to invisible
        findViewById(R.id.headerDesc).setVisibility(View.INVISIBLE);

        // Loading itself starts in onResume, where the timer task runs createLoader right away.
        startLoadingAnimation();
    }

    @OnClick(R.id.reverse_trip_button)
    protected void onReverseTripClick(View reverseButton) {
        onReverseJourney();
    }

    /**
     * Builds the legend dialog. Each localized string is split by StopAreaActivity.parseString
     * into its two parts s[0] and s[1] and paired with a status color; the last entry uses an icon
     * with text instead.
     */
    public void onShowInformation() {
        ArrayList<DescriptorItem> items = new ArrayList<>();

        String[] s = StopAreaActivity.parseString(getString(R.string.tr_16_838));
        DescriptorItem item = new DescriptorItem(s[0], s[1], ContextCompat.getColor(this, R.color.textColorDefault));
        items.add(item);

        s = StopAreaActivity.parseString(getString(R.string.tr_16_427));
        item = new DescriptorItem(s[0], s[1], ContextCompat.getColor(this, R.color.textColorDefault), true);
        items.add(item);

        s = StopAreaActivity.parseString(getString(R.string.tr_16_763));
        item = new DescriptorItem(s[0], s[1], ContextCompat.getColor(this, R.color.inTime));
        items.add(item);

        s = StopAreaActivity.parseString(getString(R.string.tr_16_764));
        item = new DescriptorItem(s[0], s[1], ContextCompat.getColor(this, R.color.departed));
        items.add(item);

        s = StopAreaActivity.parseString(getString(R.string.tr_16_765));
        item = new DescriptorItem(s[0], s[1], ContextCompat.getColor(this, R.color.smallDeviation));
        items.add(item);

        s = StopAreaActivity.parseString(getString(R.string.tr_16_767));
        item = new DescriptorItem(s[0], s[1], ContextCompat.getColor(this, R.color.criticalDeviation));
        items.add(item);

        s = StopAreaActivity.parseString(getString(R.string.tr_16_455));
        item = new DescriptorItem(s[0], s[1], ContextCompat.getColor(this, R.color.textColorDefault));
        items.add(item);

        item = new DescriptorItem(R.drawable.info_2, getString(R.string.tr_16_490));
        items.add(item);

        String title = getString(R.string.tr_16_603);
        DescriptorDialogFragment fragment = new DescriptorDialogFragment(title, items, null, null);
        fragment.show(getSupportFragmentManager(), "icon_desctiption_dialog");
    }

    @Override
    public void onBackPressed() {
        setResult();
        super.onBackPressed();
    }

    /**
     * Sends the current query back, so the caller sees a reversed query or a date and time moved
     * by earlier/later loads.
     */
    protected void setResult() {
        Intent result = new Intent();
        result.putExtra(KEY_JOURNEY, currentJourney);
        setResult(RESULT_OK, result);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the window and the scroll target that onCreate reads back.
        outState.putByte(KEY_SAVED_AFTER, after);
        outState.putByte(KEY_SAVED_BEFORE, before);
        outState.putSerializable(KEY_SAVED_ITEM, saved);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // Stops the periodic reload so nothing reloads while the activity is not in the
        // foreground.
        pauseTimer();
        super.onPause();
    }

    private void pauseTimer() {
        if (null != timerTask) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Cancels any running task before replacing it, so only one reload task is scheduled at a
     * time.
     */
    private void startTimer() {
        if (null != timerTask) {
            timerTask.cancel();
        }

        // Each run keeps the current scroll position and reloads the whole list.
        timerTask = new TimerTask() {

            @Override
            public void run() {
                saveScrollPosition(headerListView.getListView());
                createLoader();
            }
        };
        // Scheduled with a delay of 0 and a period of LOAD_DELAY, so the first run also serves as
        // the initial load after onResume.
        OneTimer.instance().schedule(timerTask, 0, LOAD_DELAY);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.price_list_menu, menu);

        MenuItem item = menu.findItem(R.id.menu_help);

        // Tints the help item with region color 23, the same color used for the date headers' font
        // in createListAdapter.
        int color = getRegionColor(23, XFragment.IXFragmentCallbacks.EColoring.NORMAL);
        brandMenuItem(item, color);
        item.setTitle(getString(R.string.tr_16_603));

        // Reversing is offered through the reverse_trip_button instead of this menu item.
        item = menu.findItem(R.id.menu_reverse);
        item.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_refresh:
                long time = System.currentTimeMillis();
                // Accepts the refresh only when at least REFRESH_DELAY has passed. For example,
                // with lastRefresh 10000 a press at 14000 gives 10000 - 14000 + 5000 = 1000 > 0
                // and shows the toast, while a press at 15000 gives 0 and reloads.
                if ((lastRefresh - time + REFRESH_DELAY) <= 0) {
                    saveScrollPosition(headerListView.getListView());
                    createLoader();
                    lastRefresh = time;
                } else {
                    Toast.makeText(this, getString(R.string.tr_16_471), Toast.LENGTH_SHORT)
                            .show();
                }
                return true;

            case R.id.menu_help:
                onShowInformation();
                return true;

            case R.id.menu_reverse:
                onReverseJourney();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Swaps origin and destination, hides the list and header until the reload shows them again,
     * then loads the reversed query.
     */
    private void onReverseJourney() {
        currentJourney = currentJourney.getReverseQuery();
        JourneyQuery query = currentJourney;
        from.setText(query.from.toString());
        to.setText(currentJourney.to.toString());
        headerListView.setVisibility(View.GONE);
        findViewById(R.id.headerDesc).setVisibility(View.INVISIBLE);
        createLoader();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentStack.add(getIntent(), getApplicationContext());
        startTimer();
    }

    /**
     * Turns the date groups into flat rows: a header divider per group, then one priced row per
     * journey, or a single no-departures row for an empty group. The loop has no end condition; it
     * ends when data[index] goes past the array, and the catch block finishes by returning the
     * adapter.
     */
    protected SectionAdapter createListAdapter(Object[] data) {

        final ArrayList<ListData> rows = new ArrayList<>();

        final String no_price_message = journeyResultList.getNoPriceMessage();

        final int colorRow1 = ContextCompat.getColor(this, R.color.row_color_1);
        final int colorRow2 = ContextCompat.getColor(this, R.color.row_color_2);

        int colorBackground = getRegionColor(22, XFragment.IXFragmentCallbacks.EColoring.NORMAL);
        int colorFont = getRegionColor(23, XFragment.IXFragmentCallbacks.EColoring.NORMAL);

        /* Prepare message for a group, with no children */
        String no_departures_message = getString(R.string.tr_16_613);

        // Runs across all groups rather than per group, so row colors alternate through the whole
        // list and each row's tag is unique. For example, groups of 2 and 3 journeys give tags 0,1
        // and 2,3,4 with colors row1,row2,row1,row2,row1.
        int rowIndex = 0;

        try {
            for (int index = 0; ; index++) {
                TableGroup tableGroup = (TableGroup) data[index];

                rows.add(new DividerData(RowType.ROW_DIVIDER_HEADER, new String[]{tableGroup.label}, colorBackground, colorFont, true));

                int break_index = tableGroup.children.size();
                if (break_index > 0) {
                    for (int i = 0; i < break_index; i++) {

                        Journey journey = (Journey) tableGroup.children.elementAt(i);

                        int rowColor = (rowIndex % 2) == 0 ? colorRow1 : colorRow2;

                        // rowIndex becomes the row's tag, which onJourneySelected passes on as the
                        // selected journey index.
                        JourneyPriceData dataRow = new JourneyPriceData(RowType.ROW_JOURNEY_PRICE, journey, rowColor, no_price_message, rowIndex++);
                        rows.add(dataRow);
                    }
                } else {
                    /* Handle empty groups */
                    rows.add(new TextData(RowType.NO_DEPARTURES_ROW, new String[]{no_departures_message}));
                }
            }

        } catch (ArrayIndexOutOfBoundsException e) {

            /* All groups added; reduce the stored ticket codes to distinct entries and save them if anything was removed */
            int regionId = getRegionID();
            // Stored ticket selections for this region, read with 0 as the last argument.
            List<RegionJourneyTicketCode> list = RegionJourneyTicketCode.getTicketCodes(MobiTimeDBOpenHelper.getInstance(), regionId, 0);
            int currentSize = list.size();
            if (currentSize > 1) {

                // The comparator reports 0 only for entries that XUtils.equals treats as equal, so
                // Sorter can drop repeated selections.
                list = Sorter
                        .toSingleItemListFromReverse(list, new Comparator<Object>() {

                            public int compare(Object object1, Object object2) {
                                if (XUtils.equals(object1, object2))
                                    return 0;
                                return 1;
                            }
                        });

                // Writes back only when duplicates were actually removed.
                if (currentSize != list.size()) {
                    JourneyDetailsActivity.savePriceSelectionsToDB(regionId, list);
                }
            }

            // The fourth argument tells the adapter whether the result is purchasable, meaning it
            // carries a preview. Row clicks go to onJourneySelected.
            return new JourneyPriceListSectionAdapter(this, rows, journeyResultList.clientSettings, null != journeyResultList && null != journeyResultList.preview, regionId, list, new JourneyPriceListSectionAdapter.IOnItemClicked() {

                @Override
                public void onClick(Row row) {
                    onJourneySelected(row);
                }
            });
        }
    }

    public void setListAdapter(SectionAdapter adapter) {
        // Marks later load failures as silent now that a list is on screen.
        setFailSilent(true);

        headerListView.setAdapter(adapter);
        headerListView.setVisibility(View.VISIBLE);

        final ListView list = headerListView.getListView();
        final ViewTreeObserver vto = list.getViewTreeObserver();
        // Removes itself on the first pre-draw, so both progress bars get the list's measured
        // height once per adapter change.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                list.getViewTreeObserver().removeOnPreDrawListener(this);
                int height = list.getHeight();
                pBar.setConnectedViewHeight(height);
                pBar2.setConnectedViewHeight(height);
                return true;
            }
        });

        findViewById(R.id.headerDesc).setVisibility(View.VISIBLE);

        // A saved journey means a reload started from a pull or a refresh, so the list is
        // re-positioned on that journey instead of jumping to the top.
        if (saved != null) {
            /* Restore scroll position after re-load */
            currentPos = getIndex();

            saved = null;

            /* If we have loaded earlier, scroll one item up */
            int offset = isLoadingEarlier ? -1 : 0;
            list.setSelectionFromTop(currentPos + offset, scrollPos + (isLoadingEarlier ? headerListView.getHeaderHeight() : 0));

            headerListView.showSectionHeader();
            // scrollPos applies to one restore only.
            scrollPos = 0;
        } else {
            // Without a saved journey, it uses the offsets returned by getScrollX and getScrollY.
            list.setSelectionFromTop(getScrollX(), getScrollY());
        }
    }

    /**
     * Returns the adapter position of the first priced row whose journey equals saved. It returns
     * 0 when none matches or there is no adapter, and currentPos when nothing is saved.
     */
    private int getIndex() {
        if (saved != null) {
            int target = 0;
            ListView list = headerListView.getListView();
            ListAdapter adapter = list.getAdapter();

            if (adapter != null) {
                for (int i = 0, n = adapter.getCount(); i < n; i++) {
                    Object item = adapter.getItem(i);
                    if (item instanceof JourneyPriceListRow) {
                        Journey journey = ((JourneyPriceListRow) item).getData().journey;

                        if (saved.equals(journey)) {
                            target = i;
                            break;
                        }
                    }
                }
            }
            return target;
        } else {
            return currentPos;
        }
    }

    /**
     * Records the journey to re-locate after the next reload. For an earlier-load it takes the
     * first priced row in the list; otherwise it takes the first priced row at or below the first
     * visible position and keeps that row's pixel offset in scrollPos.
     */
    private void setSaved(boolean backward) {
        ListView list = headerListView.getListView();
        ListAdapter adapter = list.getAdapter();

        if (adapter != null) {
            if (backward) {
                for (int i = 0, n = adapter.getCount(); i < n; i++) {
                    Object item = adapter.getItem(i);

                    if (item instanceof JourneyPriceListRow) {
                        JourneyPriceData rowData = ((JourneyPriceListRow) item).getData();
                        saved = rowData.journey;
                        break;
                    }
                }
            } else {
                int index = list.getFirstVisiblePosition();

                View view = list.getChildAt(0);
                scrollPos = view != null ? view.getTop() : 0;

                for (int i = index, n = adapter.getCount(); i < n; i++) {
                    Object item = adapter.getItem(i);

                    if (item instanceof JourneyPriceListRow) {
                        JourneyPriceData rowData = ((JourneyPriceListRow) item).getData();
                        saved = rowData.journey;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the point's id, or "lat,lon" with 6 decimals for the GPS point. With no last known
     * location it throws IllegalArgumentException with a localized message, which ends load().
     */
    protected String getStopAreaID(LayerPoint point) {
        if (LayerPoint.GPS.equals(point)) {
            LocationHandler lh = LocationHandler.getInstance();
            Location l = lh.getLastKnownLocation(this);
            if (l == null) {
                throw new IllegalArgumentException(getString(R.string.tr_16_296));
            }
            return StringUtils.toString(l.getLatitude(), 6) + "," + StringUtils.toString(l.getLongitude(), 6);
        } else {
            return point.layerpointId;
        }
    }

    /**
     * Fetches the session once with a synchronous FetchUserSessionTask and keeps its first
     * element. The second null check inside the lock keeps a waiting thread from fetching again.
     * On any exception the stack trace is printed and null is returned, and load then leaves out
     * the regid parameter.
     */
    @SuppressWarnings("unchecked")
    private UserSession getUsersession() {

        // Double-checked locking so that only one thread fetches the user session
        if (userSession == null) {

            synchronized (USER_SESSION_LOCK) {

                if (userSession == null) {

                    try {
                        Vector vector = (Vector) new FetchUserSessionTask(null).readSync();
                        userSession = (UserSession) vector.firstElement();

                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
            }
        }
        return userSession;
    }

    /**
     * @param ticketCodes A list of RegionJourneyTicketCode whose
     *                    quantity is to be checked with maxTotal
     * @param maxTotal    The maximum allowed quantity for a Journey Ticket
     * @return True if the total accumulated quantity exceeds maxTotal for the ticketCodes list, else false. Returns false for an empty ticketCodes list
     */
    public static boolean ticketsExeedsMaximum(List<RegionJourneyTicketCode> ticketCodes, int maxTotal) {
        // The comparison is strict. For example, quantities 2 and 3 with maxTotal 4 give 5 > 4, so
        // true; with maxTotal 5 the result is false.
        int totalTickets = 0;
        for (RegionJourneyTicketCode t : ticketCodes) {
            totalTickets += t.quanity;
        }
        return totalTickets > maxTotal;
    }

    /**
     * Checks whether the list contains a region journey ticket for a specific region id.
     *
     * @param regionId             The id to find
     * @param regionJourneyTickets the list of region journey tickets
     * @return True if an entry for regionId is found, else false
     */
    public static boolean regionHasSetPrice(final int regionId, List<RegionJourneyTicketCode> regionJourneyTickets) {
        // Returns at the first matching entry.
        for (RegionJourneyTicketCode item : regionJourneyTickets) {
            if (item.region == regionId) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v instanceof ListView) {
            ListView list = (ListView) v;

            // Nothing to drag while the list has no rows
            if (list.getChildCount() < 1)
                return false;

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {
                    oldY = event.getY();
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // Release pBar if threshold isnt reached or update data if it has been reached
                    onReset();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    int movement = (int) (event.getY() - oldY);

                    // If movement is positive or negative.
                    int mode = event.getY() > oldY ? 1 : 0;
                    if (!handled_drag_to_load_procedure) {

                        // The first movement beyond this minimum only starts the drag. oldY is
                        // reset so the distance covered before the start adds no progress.
                        float minMovement = DrawUtils.getImageSize(15);
                        if (Math.abs(movement) > minMovement) {
                            oldY = event.getY();
                            handled_drag_to_load_procedure = true;
                        }

                        // Prevent movement data to be handled until started dragging.
                        return false;
                    }

                    // Read current non-interpolated progress for both views.
                    oldY = event.getY();

                    int dragEarliestProgress = pBar.getProgressRaw();
                    int dragLatestProgress = pBar2.getProgressRaw();

                    // When a bar already has progress, a reversed drag keeps going to that bar,
                    // letting the user push it back instead of starting the other one.
                    mode = (mode == 0 && dragEarliestProgress > 0) ? 1 : (mode == 1 && dragLatestProgress > 0) ? 0 : mode;
                    if (mode != 0) {
                        int index = list.getFirstVisiblePosition();
                        int scrollNum = list.getChildAt(0).getTop();

                        // Scroll threshold for earlier data
                        if (index == 0 && scrollNum >= 0 || dragEarliestProgress > 0) {
                            handleEarlier(movement);
                        }
                    } else {
                        int index = list.getLastVisiblePosition();
                        int adapterIndex = list.getAdapter().getCount() - 1;
                        int dy = list.getChildAt(list.getChildCount() - 1).getBottom();
                        int limit = list.getHeight();

                        // Scroll threshold for later data
                        if (index == adapterIndex && dy <= limit || dragLatestProgress > 0) {
                            handleLater(movement);
                        }
                    }

                    break;
                }
            }
        }

        return false;
    }

    /**
     * Posted to the UI thread. It resets and unlocks both bars, so a failed load doesn't leave the
     * list blocked from further pulls.
     */
    @Override
    protected void onLoadError(Throwable tr) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                stopLoadingAnimation();

                pBar.reset();
                pBar2.reset();
                pBar.setLoading(false);
                pBar2.setLoading(false);

                onShowDefault();
            }
        });
    }

    /* Called when dragging has ended */
    @Override
    public void onReset() {
        // The flag is cleared even while loading, so the next gesture has to pass the minimum
        // distance again.
        handled_drag_to_load_procedure = false;

        if (isLoading())
            return;

        pBar.reset();
        pBar2.reset();

        onShowDefault();
    }

    /**
     * Either bar loading blocks new progress in handleEarlier and handleLater, and blocks the
     * reset in onReset.
     */
    public boolean isLoading() {
        return pBar.isLoading() || pBar2.isLoading();
    }

    private void handleEarlier(int progressIncrement) {
        if (isLoading())
            return;

        // When setProgress returns false, the top prompt is shown with the pull text and the date
        // header is hidden.
        if (!pBar.setProgress(progressIncrement)) {
            setStatus(R.id.keep_pull, getString(R.string.tr_16_227));

            hideDefault();
            showDragEarlier();
            hideDragLater();
        }

        // Once the bar is pushed back to zero, the default header returns, unless a load is
        // running.
        if (pBar.getProgressRaw() == 0) {
            if (!isLoading())
                onShowDefault();
        }
    }

    /**
     * Mirrors handleEarlier for the bottom bar and its prompt.
     */
    private void handleLater(int progressIncrement) {
        if (isLoading())
            return;

        if (!pBar2.setProgress(progressIncrement)) {
            setStatus(R.id.keep_pull_2, getString(R.string.tr_16_227));
            showDefault();
            hideDragEarlier();
            showDragLater();
        }

        if (pBar2.getProgressRaw() == 0) {
            if (!isLoading())
                onShowDefault();
        }
    }

    /**
     * Called from load before the adapter is built. It restores both prompts to the pull text,
     * unlocks both bars and stops the animation.
     */
    private void onLoadCompleted() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                handled_drag_to_load_procedure = false;
                setStatus(R.id.keep_pull, getString(R.string.tr_16_227));
                setStatus(R.id.keep_pull_2, getString(R.string.tr_16_227));
                pBar.setLoading(false);
                pBar2.setLoading(false);
                onShowDefault();
                stopLoadingAnimation();
            }
        });
    }

    private void onShowDefault() {
        showDefault();
        hideDragEarlier();
        hideDragLater();
    }

    private void showDefault() {
        findViewById(R.id.headerDesc).setVisibility(View.VISIBLE);
    }

    private void hideDefault() {
        findViewById(R.id.headerDesc).setVisibility(View.INVISIBLE);
    }

    private void showDragEarlier() {
        findViewById(R.id.keep_pull_layout_top).setVisibility(View.VISIBLE);
    }

    private void hideDragEarlier() {
        findViewById(R.id.keep_pull_layout_top).setVisibility(View.INVISIBLE);
    }

    private void showDragLater() {
        findViewById(R.id.keep_pull_layout_bottom).setVisibility(View.VISIBLE);
    }

    private void hideDragLater() {
        findViewById(R.id.keep_pull_layout_bottom).setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the text only when it differs, since this is reached on every move event.
     */
    private void setStatus(int viewId, String text) {
        TextView view = (TextView) findViewById(viewId);
        String compare = view.getText().toString();
        if (!text.equals(compare)) {
            view.setText(text);
        }
    }

    /**
     * Runs when a bar reaches its load point. For EARLIER it moves the query to the date and time
     * of the first journey row and requests 4 before and 10 after; otherwise it uses the last
     * journey row and requests 9 before and 5 after. It records the scroll target and reloads.
     */
    @Override
    public void onLoad(ProgBar.OnLoadingCompleteListener.LOAD type) {
        ListAdapter adapter = headerListView.getListView().getAdapter();
        if (type == ProgBar.OnLoadingCompleteListener.LOAD.EARLIER) {
            setStatus(R.id.keep_pull, getString(R.string.tr_16_229));
            isLoadingEarlier = true;

            /* Take date and time for the query from the first journey in the list. */
            int index;

            int index1 = -1;
            index = 0;

            // Skips header, divider and no-departures rows to find the first priced row.
            for (int n = adapter.getCount(); index < n; index++) {
                Object item = adapter.getItem(index);
                if (item instanceof JourneyPriceListRow) {
                    index1 = index;
                    break;
                }
            }

            if (index1 != -1) {
                JourneyPriceListRow row = (JourneyPriceListRow) adapter.getItem(index1);
                JourneyPriceData data = row.getData();
                currentJourney.date = data.journey.depdate;
                ScheduledTime st = data.journey.deptime;
                // Keeps the previous time when the journey has no scheduled departure time; the
                // date is always replaced.
                if (null != st) {
                    currentJourney.time = st.toClock();
                }
            }

            before = 4;
            after = 10;
            /* Restore scroll position after creating new adapter */
            setSaved(true);

        } else {

            setStatus(R.id.keep_pull_2, getString(R.string.tr_16_230));

            isLoadingEarlier = false;
            int index;
            int index1 = -1;
            // Scans backwards to find the last priced row.
            index = adapter.getCount() - 1;

            while (index >= 0) {
                Object item = adapter.getItem(index);
                if (item instanceof JourneyPriceListRow) {
                    index1 = index;
                    break;
                }
                index--;
            }

            if (index1 != -1) {
                JourneyPriceListRow row = (JourneyPriceListRow) adapter.getItem(index1);
                JourneyPriceData data = row.getData();

                currentJourney.date = data.journey.depdate;
                ScheduledTime st = data.journey.deptime;
                if (null != st) {
                    currentJourney.time = st.toClock();
                }
            }

            before = 9;
            after = 5;

            /* Restore scroll position after creating new adapter */
            setSaved(false);
        }

        createLoader();
    }

    /**
     * Only priced rows open details. The whole result list goes along, and the row tag selects the
     * journey within it.
     */
    private void onJourneySelected(Row row) {
        if (row instanceof JourneyPriceListRow) {
            JourneyPriceData data = ((JourneyPriceListRow) row).getData();
            Intent intent = new Intent(this, JourneyDetailsActivity.class);
            intent.putExtra(KEY_JOURNEY, currentJourney);
            intent.putExtra(KEY_JOURNEY_RESULT_LIST, journeyResultList);
            intent.putExtra("key_region_id", getRegionID());
            intent.putExtra("key_region", getRegion());
            // The tag is the running row index that createListAdapter assigned.
            intent.putExtra(JourneyPriceListActivity.KEY_SELECTED_JOURNEY_INDEX, (Integer) data.tag);

            startActivityOverride(intent);
        }
    }

    @Override
    protected Table load() throws Exception {
        startLoadingAnimation();
        // Clears the TMP store before each query.
        new PbDB(this, PbDB.NAME.TMP).clear();

        JourneyQuery query = currentJourney;

        StringBuffer uri = new StringBuffer(BASEURI);
        uri.append("?from=");
        uri.append(StringUtils.urlEncode(getStopAreaID(query.from)));
        String s = query.from.type;
        if (null != s) {
            uri.append("&ft=");
            uri.append(StringUtils.urlEncode(s));
        }

        uri.append("&to=");
        uri.append(StringUtils.urlEncode(getStopAreaID(query.to)));
        s = query.to.type;
        if (null != s) {
            uri.append("&tt=");
            uri.append(StringUtils.urlEncode(s));
        }

        // d=1 is always sent.
        uri.append("&region=").append(query.regionId);

        uri.append("&d=1");

        // The region-specific date/time fragment is appended as returned, so it must carry its own
        // parameter separators.
        s = RegionTimeZone.getDateTime(query, getRegion());
        if (null != s) {
            uri.append(s);
        }

        s = query.timeType;
        if (null != s) {
            uri.append("&timetype=");
            uri.append(StringUtils.urlEncode(s));
        }

        UserSession userSession = getUsersession();

        if (null != userSession) {
            if (null != userSession.session) {
                uri.append("&regid=");
                uri.append(userSession.session);
            }
        }

        Region region = getRegion();
        // A non-zero key_extra_jtm extra is sent as lt when bit 0x400 of the region flags is set,
        // and as tm otherwise.
        long jtm = getIntent().getLongExtra("key_extra_jtm", 0);
        if (jtm != 0) {
            boolean usesTimer = (region.flags & 0x400) != 0;
            if (usesTimer) {
                uri.append("&lt=");
            } else {
                uri.append("&tm=");
            }
            uri.append(jtm);

        }

        uri.append("&b=").append(before);
        uri.append("&a=").append(after);
        // The window sizes last set by onCreate, onSaveInstanceState or onLoad decide how many
        // journeys come back.
        uri.append("&ver=3");

        String url = uri.toString();

        Table _type = loadTable(url, 3, 0);
        // The first line of the loaded table holds the whole result.
        journeyResultList = (JourneyResultList) _type.lines.elementAt(0);

        /* Group the journeys by departure date, adding empty groups for days without journeys */
        Journey[] journeys = journeyResultList.journeys;
        Vector groups = new Vector<>();
        if (journeys != null) {
            Calendar calendar = Calendar.getInstance();
            String lastDate = null;
            TableGroup group = null;
            // Journeys are expected in departure-date order as yyyy-MM-dd strings; a new group
            // starts whenever the date changes. When dates jump from D to D+3, empty groups for
            // D+1 and D+2 are added first, and createListAdapter shows no-departures rows for
            // them.
            for (Journey journey : journeys) {
                if (!journey.depdate.equals(lastDate)) {
                    if (lastDate != null) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        Date previous = format.parse(lastDate);
                        Date next = format.parse(journey.depdate);
                        calendar.setTime(previous);
                        calendar.add(Calendar.DATE, 1);
                        // Fills every whole day strictly between the previous and the next date.
                        for (Date time = calendar.getTime(); time.before(next); time = calendar.getTime()) {
                            TableGroup emptyGroup = new TableGroup();
                            emptyGroup.label = format.format(time);
                            emptyGroup.children = new Vector<>();
                            groups.addElement(emptyGroup);
                            calendar.add(Calendar.DATE, 1);
                        }
                    }
                    lastDate = journey.depdate;
                    group = new TableGroup();
                    group.label = lastDate;
                    group.children = new Vector<>();
                    groups.addElement(group);
                }
                // group is non-null here, because the first journey always differs from the
                // initial null lastDate and creates one.
                group.children.addElement(journey);
            }
        }
        _type.lines = groups;

        // Unlocks the bars before the adapter is built.
        onLoadCompleted();

        SectionAdapter adapter = createListAdapter(groups.toArray());

        // The purchase section is refreshed from the new result.
        initPurchaseLayoutIfPurchasable();

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setListAdapter(adapter);
            }
        });
        return _type;
    }

    /**
     * Runs on the UI thread. It shows the buy section and the preview's description when the
     * result has a preview; otherwise it hides the section and shows the price table description.
     */
    private void initPurchaseLayoutIfPurchasable() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (null == journeyResultList || null == journeyResultList.preview) {
                    buyJourneyView.setVisibility(View.GONE);
                    priceTableDescription.setVisibility(View.VISIBLE);
                } else {
                    buyJourneyView.setVisibility(View.VISIBLE);
                    priceTableDescription.setVisibility(View.INVISIBLE);
                    ticketDescription.setText(journeyResultList.preview.desc);
                }
            }
        });
    }

    /**
     * Starts a card purchase for the previewed journey. It does nothing without a preview, and
     * shows any failure as an error dialog.
     */
    private void buyWithCard() {
        if (null == journeyResultList || null == journeyResultList.preview) {
            return;
        }

        final String uuid;

        try {
            // The purchase id is read from this activity's intent and also sent as key_uuid.
            uuid = AbstractPaymentActivity.getUUID(getIntent());

            MobiTimeDBOpenHelper dbHelper = MobiTimeDBOpenHelper.getInstance();
            List<RegionJourneyTicketCode> priceSelections = RegionJourneyTicketCode.getTicketCodes(dbHelper, getRegionID(), 0);

            JourneyPriceCart priceSelectionCart;
            // Build the cart from the prices of the journey preview
            priceSelectionCart = new JourneyPriceCart(journeyResultList.preview.prices);
            // The cart is built from the preview's prices and seeded with the stored selections
            // for the region.
            priceSelectionCart.init(priceSelections);

            PurchaseTicketPreview purchaseTicketPreview = journeyResultList.preview.getPurchaseTicketPreview(priceSelectionCart.getSelectedPrice());

            List<RegionJourneyTicketCode> selectedTickets = new ArrayList<>();
            // Without preview prices, the first stored selection is used. An empty stored list
            // makes get(0) throw, which ends in the error dialog below.
            if (null != journeyResultList.preview.prices) {
                // If we use prices from selected journey preview
                priceSelectionCart.addToList(getRegionID(), 0, selectedTickets);
            } else {
                // Otherwise use the first selection from the database
                selectedTickets.add(priceSelections.get(0));
            }

            // Request message passed to PaymentActivity. Field 23 is written only when the result
            // has a jlc value.
            ProtocolBufferOutput output = new ProtocolBufferOutput()
                    .write(18, 7L)
                    .write(5, getRegionID())
                    .write(3, uuid)
                    .write(22, 0L)
                    .writeIfNotNull(23, journeyResultList.jlc);

            // Started for result with request code 5. key_intent_class_name names
            // JourneyDetailsActivity.
            startActivityForResultOverride(new Intent(this, PaymentActivity.class)
                    .putExtra("key_uuid", uuid)
                    .putExtra("key_purchase_complete_branch", 0)
                    .putExtra("key_region_id", getRegionID())
                    .putExtra("key_region", getRegion())
                    .putExtra("key_request", output)
                    .putExtra("key_intent_class_name", JourneyDetailsActivity.class.getName())
                    .putExtra("key_price_selections", (Serializable) selectedTickets)
                    .putExtra("key_ticket_purchase_preview", purchaseTicketPreview), 5);


        } catch (Exception e) {
            ActivityX.showDialog(this, null, DialogMessages.getErrorMessage(e));
        }
    }
}
