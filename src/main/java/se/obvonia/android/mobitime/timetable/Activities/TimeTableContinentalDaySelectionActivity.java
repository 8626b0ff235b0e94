/*
 * Shows, for one stored timetable resource, a list of selectable day types grouped by direction,
 * followed by a group of commands, and opens a detailed timetable for the row the user taps.
 * onCreate reads the resource identifier and fetchData finds its TimetableReference on a worker
 * thread before handing off to the inherited loader. load0 reads the timetable bytes from the
 * local resource or the server, refreshes the stored reference, raises validity or removal
 * dialogs, and builds TableGroups that createListAdapter flattens into rows. Taps go to showDay
 * for day rows and to checkCommand for command rows. The fields timeTable, table, time and
 * direction are shared between worker threads, dialog callbacks and the UI thread.
 */
package se.obvonia.android.mobitime.timetable.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

import se.obvonia.android.dialogfragments.DatePickerDialogFragment;
import se.obvonia.android.dialogfragments.SimpleMessageDialogFragmentWithQ;
import se.obvonia.android.dialogfragments.SimpleNotificationDialogFragment;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseActivities.ActivityXBase;
import se.obvonia.android.mobitime.baseActivities.LoadTableActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.res.ResourceValidity;
import se.obvonia.android.mobitime.timetable.Adapters.TimeTableAdapter;
import se.obvonia.android.mobitime.timetable.Models.DateDayType;
import se.obvonia.android.mobitime.timetable.Models.DayType;
import se.obvonia.android.mobitime.timetable.Models.Direction;
import se.obvonia.android.mobitime.timetable.Models.Stop;
import se.obvonia.android.mobitime.timetable.Models.Timetable;
import se.obvonia.android.mobitime.timetable.Models.TimetableReference;
import se.obvonia.android.mobitime.timetable.stoptimetable.Activities.StopTTActivity;
import se.obvonia.android.mobitime.timetable.stoptimetable.Models.StopDay;
import se.obvonia.android.net.HttpException;
import se.obvonia.android.util.FileCache;
import se.obvonia.android.util.Table;
import se.obvonia.android.util.TableGroup;
import se.obvonia.android.util.ui.Command;
import se.obvonia.android.util.ui.XCommand;
import se.obvonia.customui.StopTTView;
import se.obvonia.customui.listdata.DividerData;
import se.obvonia.customui.listdata.ListData;
import se.obvonia.customui.listdata.TimeTableContinentalDirectionData;
import se.obvonia.customui.listdata.UnspecifiedData;
import se.obvonia.customui.listrows.Row;
import se.obvonia.customui.listrows.RowType;
import se.obvonia.customui.listrows.TimeTableCommandRow;
import se.obvonia.customui.listrows.TimeTableContinentalDayRow;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

/**
 * Besides list clicks, it receives answers from question, notification and date-picker dialogs;
 * the request-code constants below decide which branch of onQuestionAnwered or onAccept handles
 * each answer.
 */
public class TimeTableContinentalDaySelectionActivity extends LoadTableActivityX
    implements
        AdapterView.OnItemClickListener,
        SimpleMessageDialogFragmentWithQ.IOnQuestionAnwered,
        SimpleNotificationDialogFragment.IOnNotificationAccept,
        DatePickerDialogFragment.IOnDatePickerResult
{

    /**
     * load0 appends this command to every direction group that has dated day types; checkCommand
     * matches commands by reference, so rows must hold these exact instances.
     */
    public static final Command SET_DAY = new XCommand(R.string.tr_16_344, 1, 12);
    /**
     * When tapped, each of these two view-switch commands replaces the other in its own row; the
     * swap only changes the row's label and is not persisted.
     */
    public static final Command CONTINENTAL = new Command("Switch to continental view", 1, 12);
    public static final Command REGULAR = new Command("Switch to regular view", 1, 12);

    /**
     * Used both as the saved-state key and as an intent extra for the value of time, where 0 means
     * the current timetable and a positive value selects a later validity period.
     */
    public static final String KEY_TIME = "key_time";
    /**
     * Suffix that onRemove appends to a resource id to clear the second file-cache entry kept for
     * that id.
     */
    public static final String COMMING_KEY = ".0";
    public static final String NEXT_TIMETABLE = "next_timetable";
    /**
     * Request codes passed to the question dialogs and matched in onQuestionAnwered.
     */
    public static final int DIALOG_REQUEST_REMOVE = 253;
    public static final int DIALOG_REQUEST_VERIFY = 254;
    public static final int DIALOG_REQUEST_CURRENT = 255;
    public static final Command WEEKEND_DEVIATIONS = new XCommand(R.string.tr_16_171, 1, 12);
    public static final Command INFO = new XCommand(R.string.tr_16_136, 1, 13);
    public static final Command TRAFFIC_INFO = new XCommand(R.string.tr_16_172, 1, 14);
    public static final Command VERIFY = new XCommand(R.string.tr_16_173, 1, 15);

    /**
     * Name of the FileCache whose entries onRemove clears for resources of type 1.
     */
    public static final String STORE_BASENAME = "ct";
    /**
     * Sent as the type parameter in getURI and as the table type to loadTable when fetching
     * traffic information.
     */
    public static final int TYPE_FOR_SPECIAL_INFORMATION = 7;
    public static final int VERSION = 1;
    /**
     * Because this is true, addSetDay in load0 starts out false and the SET_DAY branch of
     * checkCommand is live.
     */
    public static final boolean USE_SET_DAY = true;
    /**
     * Request code of the notification shown when no timetable could be loaded; accepting it
     * closes the activity through onAccept.
     */
    public static final int REQUEST_TIMETABLE_NOT_FOUND = 65432;

    public TimeTableContinentalDaySelectionActivity()
    {
    }

    /**
     * The ListView declared with the platform list id in R.layout.list_layout_tt; ButterKnife
     * fills it in onCreate.
     */
    @BindView(android.R.id.list) protected ListView list;

    /**
     * Assigned by load0 on a worker thread and read on the UI thread; most readers copy it into a
     * local and return early when it is null.
     */
    private Timetable timeTable;
    private TimetableReference timeTableRef;

    /**
     * The grouped rows from the last load; startValidation takes a snapshot of it and restores it
     * on the paths that keep the old data.
     */
    private Table table;
    private ResourceIdentifier rid;
    /**
     * Zero loads the current timetable; onQuestionAnwered sets it to just past the current
     * validity end so that load0 fetches the next one.
     */
    private long time;
    /**
     * True only after a state restore, which keeps load0 from showing the validity dialogs again.
     */
    private boolean oriented;
    /**
     * Direction chosen through SET_DAY, stored here because the date-picker callback only returns
     * the date.
     */
    private int direction;


    /**
     * The layout must be set before ButterKnife.bind so that list exists; restoring time makes a
     * recreated activity reopen the same validity period rather than the current one.
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        setContentView(R.layout.list_layout_tt);
        ButterKnife.bind(this);
        setToolbarTitle(getString(R.string.tr_16_105));
        Bundle extras = getIntent().getExtras();
        if (icicle != null)
        {
            time = icicle.getLong(KEY_TIME);
            oriented = true;
        }
        // The intent must carry this identifier; every resource read in load0 and every extra
        // passed on goes through it.
        rid = (ResourceIdentifier) extras.getSerializable("key_resource_id");

        setToolbarTitle(extras.getString("key_title"));

        startLoadingAnimation();

        list.setOnItemClickListener(this);

        // The click listener is registered before loading starts, so taps are handled as soon as
        // rows appear.
        fetchData();
    }

    /**
     * Clears the list and looks up the stored reference for rid off the UI thread; with no
     * reference found, loading stops and the list stays empty.
     */
    private void fetchData()
    {
        list.setAdapter(null);

        startThreadWithRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                MobiTimeDBOpenHelper dbOpenHelper = MobiTimeDBOpenHelper.getInstance();
                timeTableRef = TimetableReference.Find(dbOpenHelper, rid);

                // load0 later reads and writes timeTableRef.timeTablePreferences, so the loader is
                // only started when a reference was found.
                if (timeTableRef != null)
                {
                    createLoader();
                }
                else
                {
                    stopLoadingAnimation();
                }
            }
        }, true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }


    /**
     * Installs the adapter and adds a header showing the validity text when a later period is
     * selected or the current time lies outside validfrom..validto. For example, with time 0 and
     * the current time inside the range, no header is added.
     */
    public void setListAdapter(ListAdapter adapter)
    {
        Timetable tt = timeTable;
        if (tt != null)
        {
            long curTime = System.currentTimeMillis();
            if (time != 0 || curTime < tt.validfrom || curTime > tt.validto)
            {
                // The header count check keeps a reload from stacking a second header; the adapter
                // is cleared first because on older Android versions ListView only accepts header
                // views while no adapter is set.
                if (list.getHeaderViewsCount() == 0)
                {
                    list.setAdapter(null);
                    View infoView = getLayoutInflater().inflate(R.layout.error_text_header, null);
                    ((TextView) infoView.findViewById(R.id.error_text_header_textView1)).setText(tt.getValidText());
                    list.setHeaderDividersEnabled(false);
                    list.addHeaderView(infoView);
                }
            }
        }
        list.setAdapter(adapter);
        stopLoadingAnimation();
    }


    /**
     * Flattens the TableGroup array into list rows. Each non-empty label produces one divider
     * ahead of its group's children, and only the first divider gets b set to true. Both loops run
     * until indexing past the end throws ArrayIndexOutOfBoundsException, which Vector.elementAt
     * also throws. Day rows are numbered by k across all groups. Because load0 builds one group
     * per direction in order, the group index i doubles as the direction index.
     */
    protected ListAdapter createListAdapter(Object what[])
    {
        Timetable tt = timeTable;
        if (tt == null)
        {
            // Without a timetable the list shows one empty placeholder row rather than no adapter
            // at all.
            String noRt[] = new String[]{""};
            return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, noRt);
        }

        ArrayList<ListData> data = new ArrayList<ListData>();
        int k = 0;
        int regionId = getIntent().getIntExtra("key_region_id", -1);
        boolean b = true;
        // Colors from fixed slots of the timetable's color array, index 3 for the divider and row
        // color and index 9 for the divider text.
        int colorInt = tt.colors[3];
        int colorTxt = tt.colors[9];
        for (int i = 0; true; i++)
        {
            try
            {
                TableGroup lg = (TableGroup) what[i];
                String label = lg.label;
                boolean bb = true;
                for (int ii = 0; true; ii++)
                {
                    if (bb && label != null && label.length() > 0)
                    {
                        bb = false;
                        data.add(new DividerData(RowType.ROW_DIVIDER_HEADER_3, new String[]{label}, b, colorInt, colorTxt));
                        b = false;
                    }

                    Object what1;
                    try
                    {
                        what1 = lg.children.elementAt(ii);
                    }
                    catch (ArrayIndexOutOfBoundsException ex)
                    {
                        break;
                    }

                    if (what1 instanceof DateDayType)
                    {
                        DateDayType dateDay = (DateDayType) what1;
                        // For a dated entry, the day index is the day type that the date points
                        // to, not the row's position in the group.
                        data.add(new TimeTableContinentalDirectionData(RowType.ROW_TIMETABLE_DAY, k++, dateDay.daytype, i, null, dateDay, colorInt));
                    }
                    else if (what1 instanceof DayType)
                    {
                        DayType day = (DayType) what1;

                        // Undated groups hold the direction's day types in order, so the child
                        // position ii is the day-type index.
                        data.add(new TimeTableContinentalDirectionData(RowType.ROW_TIMETABLE_DAY, k++, ii, i, day, null, colorInt));
                    }
                    else if (what1 instanceof Command)
                    {
                        Command command = (Command) what1;
                        // The tag keeps the group index in slot 1; checkCommand reads it as the
                        // direction for SET_DAY, so a SET_DAY row in the second group carries
                        // {colorInt, 1}.
                        data.add(new UnspecifiedData(RowType.ROW_COMMAND, command, new int[]{colorInt, i}));
                    }
                }
            }
            catch (ArrayIndexOutOfBoundsException ex)
            {
                break;
            }
        }
        return new TimeTableAdapter(this, data, regionId);
    }


    /**
     * Rows are told apart by their row class: day rows open a timetable, and command rows are
     * dispatched with their list position so that checkCommand can update that same row.
     */
    public void onItemClick(AdapterView l, View v, int position, long id)
    {
        Object data = l.getItemAtPosition(position);
        if (data instanceof TimeTableContinentalDayRow)
        {
            Object d = ((TimeTableContinentalDayRow) data).getData();

            showDayTimeTable((TimeTableContinentalDirectionData) d);
        }
        else if (data instanceof TimeTableCommandRow)
        {
            Object d = ((TimeTableCommandRow) data).getData().data;
            checkCommand((Command) d, position);
        }
    }

    private String getDefaultInfo()
    {
        Timetable tt = timeTable;
        return tt != null ? tt.getInformationText() : "";
    }

    /**
     * Builds the query string for the traffic-information request, or returns null with no
     * timetable. With region 5 and line numbers {"1","12"}, it yields
     * "?type=7&region=5&linenos=1,12", each number URL-encoded; with no line numbers, the encoded
     * timetable name is used instead.
     */
    private String getURI()
    {
        Timetable tt = timeTable;
        if (tt == null)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer("?type=").append(TYPE_FOR_SPECIAL_INFORMATION);
        sb.append("&region=");
        sb.append(tt.region);

        sb.append("&linenos=");
        String[] n = tt.linenos;
        if (n != null)
        {
            for (int i = 0; i < n.length; i++)
            {
                if (i > 0)
                {
                    sb.append(',');
                }
                sb.append(StringUtils.urlEncode(n[i]));
            }
        }
        else
        {
            sb.append(StringUtils.urlEncode(tt.name));
        }
        return sb.toString();
    }


    private void handleInfo()
    {
        ActivityXBase.showDialog(this, getString(R.string.tr_16_136), getDefaultInfo());
    }


    /**
     * Fetches traffic information on a new thread and joins the returned lines with newlines. The
     * dialog is posted to the UI thread; on any failure the loading animation is stopped and no
     * dialog appears.
     */
    private void handleTraficInfo()
    {
        startLoadingAnimation();
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    final StringBuffer sb = new StringBuffer();
                    String uri = "/cgi/point" + getURI();
                    // loadTable parses each line through readTableLine, which reads a string, so
                    // each element can be appended directly.
                    Table tab = loadTable(uri, 1, TYPE_FOR_SPECIAL_INFORMATION);
                    for (Object line : tab.lines)
                    {
                        sb.append(line);
                        sb.append("\n");
                    }

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            stopLoadingAnimation();
                            showDialog(TimeTableContinentalDaySelectionActivity.this, getString(R.string.tr_16_172), sb.toString());
                        }
                    });
                }
                catch (Exception e)
                {
                    stopLoadingAnimation();
                }
            }
        }).start();
    }


    /**
     * Every line of a loaded table is read as a single string.
     */
    @Override
    protected Object readTableLine(ByteArrayInput in)
    {
        return in.readString();
    }

    /**
     * Loads the region's "wed.txt" resource on a new thread and shows it in a dialog, or shows a
     * fixed string when the resource is absent; errors only stop the animation.
     */
    private void handleWeekendDeviations()
    {
        startLoadingAnimation();
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    byte data[] = ResourceValidity.getResource(getRegionID(), 0, "wed.txt");
                    final String showText = data != null ? ByteArrayInput.getString(data) : getString(R.string.tr_16_295);
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            stopLoadingAnimation();
                            showDialog(TimeTableContinentalDaySelectionActivity.this, getString(R.string.tr_16_171), showText);
                        }
                    });
                }
                catch (Exception e)
                {
                    stopLoadingAnimation();
                }
            }
        }).start();

    }

    /**
     * Dispatches a tapped command by comparing references against the static Command instances; a
     * command matching none of them is ignored.
     */
    private void checkCommand(Command c, int position)
    {
        if (c == INFO)
        {
            handleInfo();
        }
        else if (c == TRAFFIC_INFO)
        {
            handleTraficInfo();
        }
        else if (c == WEEKEND_DEVIATIONS)
        {
            handleWeekendDeviations();
        }
        else if (c == VERIFY)
        {
            createVerifyAlert();
        }
        else if (c == CONTINENTAL)
        {
            ListAdapter adapter = list.getAdapter();
            if (adapter instanceof TimeTableAdapter)
            {
                TimeTableAdapter t = ((TimeTableAdapter) adapter);
                //Choice selection is not saved.
                ((UnspecifiedData) ((Row) t.getItem(position)).getData()).data = REGULAR;
                t.notifyDataSetChanged();
            }
        }
        else if (c == REGULAR)
        {
            ListAdapter adapter = list.getAdapter();
            if (adapter instanceof TimeTableAdapter)
            {
                TimeTableAdapter t = ((TimeTableAdapter) adapter);
                //Choice selection is not saved.
                ((UnspecifiedData) ((Row) t.getItem(position)).getData()).data = CONTINENTAL;
                t.notifyDataSetChanged();
            }
        }
        else if (USE_SET_DAY && c == SET_DAY)
        {
            // The direction comes from slot 1 of the int[] tag that createListAdapter attached to
            // the command row; rows without a tag are skipped.
            UnspecifiedData dd = getData(position);
            if (dd != null && dd.tag != null)
            {
                int direction = ((int[]) dd.tag)[1];
                onSetDay(direction);
            }
        }
    }

    /**
     * Returns the row data only when the list's adapter is a TimeTableAdapter; otherwise it
     * returns null.
     */
    private UnspecifiedData getData(int position)
    {
        UnspecifiedData d = null;
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof TimeTableAdapter)
        {
            d = (UnspecifiedData) ((Row) ((TimeTableAdapter) adapter).getItem(position)).getData();
        }
        return d;
    }

    private void showDayTimeTable(TimeTableContinentalDirectionData timeTableData)
    {
        Timetable tt = timeTable;
        if (tt == null)
        {
            return;
        }

        showDay(timeTableData);
    }

    /**
     * Searches the selected direction's stops for the reference's search stop. For stop ids [A, B,
     * C] and search stop B, i ends at 1. When that stop is found and has departures on the chosen
     * day, the stop timetable opens; otherwise the whole timetable does. A null direction opens
     * nothing, and any exception is shown in an error dialog.
     */
    private void showDay(TimeTableContinentalDirectionData timeTableData)
    {
        try
        {
            TimetableReference ttRef = timeTableRef;
            Direction dir = timeTable.directions[timeTableData.mDirection];
            if (ttRef != null && dir != null)
            {
                LayerPoint rn = ttRef.searchStopArea;

                if (rn != null && rn.layerpointId != null)
                {
                    Stop stops[] = dir.stops;
                    int i = 0;
                    try
                    {
                        // The loop ends either at the matching stop or when the index runs past
                        // the array, which the catch below turns into "not found".
                        for (; true; i++)
                        {
                            Stop ts = stops[i];
                            if (rn.layerpointId.equals(ts.id))
                            {
                                break;
                            }
                        }
                    }
                    catch (ArrayIndexOutOfBoundsException ex)
                    {
                        //The stop is not part of this direction.
                        i = 0;
                        rn = null;
                    }
                    boolean hasTimes = false;
                    if (rn != null)
                    {
                        hasTimes = stopHasTimes(i, timeTableData);
                    }

                    if (rn != null && hasTimes)
                    {
                        createTimeTableStopArea(i, timeTableData);
                        return;
                    }
                }
                createTimeTable(timeTableData);
                return;
            }
        }
        catch (Exception ex)
        {
            ActivityX.showDialog(this, getString(R.string.tr_16_3), DialogMessages.getErrorMessage(ex));
        }
    }

    /**
     * Timetables with view 0, and the case with no timetable loaded, open the matrix screen; other
     * view values open the continental screen.
     */
    private void createTimeTable(TimeTableContinentalDirectionData timeTableData)
    {
        Intent intent = showAsRegular() ? new Intent(this, TTMatixActivity.class) : new Intent(this, TTContinentalActivity.class);
        putExtrasAndStartActivity(timeTableData, intent);
    }


    /**
     * Passes the selection and context on to the timetable screen; the title comes from getDayname
     * so that dated rows show their date text.
     */
    private void putExtrasAndStartActivity(TimeTableContinentalDirectionData timeTableData, Intent intent)
    {
        Timetable tt = this.timeTable;
        int id = timeTableData.mSelectedID;
        intent.putExtra("key_region_id", getRegionID());
        intent.putExtra("key_region", getRegion());
        intent.putExtra("key_selected_line", id);
        intent.putExtra("key_direction", timeTableData.mDirection);
        intent.putExtra("key_resource_id", rid);
        intent.putExtra(KEY_TIME, time);
        intent.putExtra("key_day", timeTableData.mDay);
        intent.putExtra("key_title", getDayname(tt, timeTableData.mDirection, timeTableData.mDay, timeTableData.mDateDay));
        startActivityOverride(intent);
    }

    /**
     * Picks a title with this precedence: the dated entry's text if non-null, then the day type's
     * own name, and then a name derived from its day mask. With ds null and dt.name null, the
     * result is Timetable.getDayName(dt.daymask).
     */
    public static String getDayname(Timetable tt, int direction, int day, DateDayType ds)
    {
        DayType dt = tt.directions[direction].daytypes[day];
        String nameString = dt.name;
        if (ds != null)
        {
            String s = ds.toString();
            if (s != null)
            {
                nameString = s;
            }
        }
        if (nameString == null)
        {
            nameString = Timetable.getDayName(dt.daymask);
        }
        return nameString;
    }


    /**
     * Reports whether the stop has any rows on the given day. Dated rows carry no DayType, so it
     * is looked up from daytypes at mDay. Any exception while building the stop day counts as
     * having no times.
     */
    private boolean stopHasTimes(int stop, TimeTableContinentalDirectionData timeTableData)
    {
        DayType dayType = timeTableData.mDayType;
        if (dayType == null)
        {
            if (timeTableData.mDateDay != null)
            {
                dayType = timeTable.directions[timeTableData.mDirection].daytypes[timeTableData.mDay];
            }
        }

        boolean b = false;
        try
        {
            StopDay day = StopTTView.createStopDay(timeTable, stop, dayType);
            b = day.rows != null && day.rows.length > 0;
        }
        catch (Exception ex)
        {
        }
        return b;
    }


    /**
     * Opens the stop-area timetable and tells it through key_use_continental which layout to use,
     * as decided by showAsRegular.
     */
    private void createTimeTableStopArea(int stop, TimeTableContinentalDirectionData timeTableData)
    {
        Intent intent = new Intent(this, StopTTActivity.class);

        if (showAsRegular())
        {
            intent.putExtra("key_use_continental", false);
        }
        else
        {
            intent.putExtra("key_use_continental", true);
        }

        putExtrasAndStartActivity(stop, timeTableData, intent);
    }

    private void putExtrasAndStartActivity(int stop, TimeTableContinentalDirectionData timeTableData, Intent intent)
    {
        Timetable tt = this.timeTable;
        String dayName = getDayname(tt, timeTableData.mDirection, timeTableData.mDay, timeTableData.mDateDay);
        intent.putExtra("key_stop_area_id", stop);
        intent.putExtra("key_title", dayName);
        intent.putExtra("key_resource_id", rid);
        intent.putExtra(KEY_TIME, time);
        intent.putExtra("key_day", timeTableData.mDay);
        intent.putExtra("key_selected_line", timeTableData.mSelectedID);
        intent.putExtra("key_direction", timeTableData.mDirection);
        // Unlike the other extras helper, the region id here is taken from the timetable rather
        // than from getRegionID.
        intent.putExtra("key_region_id", tt.region);
        intent.putExtra("key_region", getRegion());

        startActivityOverride(intent);
    }


    /**
     * Remembers the direction and opens a date picker; the chosen date comes back in
     * onDatePickerResult, and nothing happens while no timetable is loaded.
     */
    private void onSetDay(int direction)
    {
        Timetable timetable = timeTable;
        if (timetable != null)
        {
            this.direction = direction;
            DatePickerDialogFragment dialog = new DatePickerDialogFragment(getString(R.string.tr_0_0), null, getString(R.string.tr_0_5), false, null);
            dialog.show(getSupportFragmentManager(), "date_picker_dialog");
        }
    }

    /**
     * For resources of type 1, clears both file-cache entries and validity types 1 and 3 for that
     * id; other types are removed through ResourceIdentifier. In every case it then drops the
     * browse reference and closes the activity. An IOException shows an error and keeps the
     * activity open, while a NullPointerException still closes it.
     */
    private void onRemove()
    {
        try
        {
            if (rid.type == 1)
            {
                String id = rid.id;
                FileCache fileCache = new FileCache(STORE_BASENAME);
                fileCache.set(id, null);
                fileCache.set(id + COMMING_KEY, null);
                ResourceValidity.removeResourceValidity(-1, 1, id);
                ResourceValidity.removeResourceValidity(-1, 3, id);
            }
            else
            {
                try
                {
                    ResourceIdentifier.removeResource(rid);
                }
                catch (Exception e)
                {
                    ActivityX.showDialog(this, getString(R.string.tr_16_3), DialogMessages.getErrorMessage(e));
                }
            }
            if (timeTableRef != null)
            {
                TimeTableBrowseActivity.removeTimeTableReference(this, timeTableRef);
            }
            finish();
        }
        catch (IOException ex)
        {
            ActivityX.showDialog(this, getString(R.string.tr_16_3), DialogMessages.getErrorMessage(ex));
        }
        catch (NullPointerException ex)
        {
            finish();
        }
    }


    /**
     * Only time is saved; on restore, onCreate also sets oriented, so the validity dialogs are not
     * shown again.
     */
    @Override
    protected void onSaveInstanceState(Bundle icicle)
    {
        super.onSaveInstanceState(icicle);
        icicle.putLong(KEY_TIME, time);
    }


    /**
     * Scans the direction's dated entries for one whose date string equals the picked date and
     * opens it. Running off the end, or a direction without dated entries, lands in the catch and
     * shows an error that includes the date. The row built here is never listed, so its index 0
     * and gray color have no visible effect.
     */
    private void startTimeTableWith(String date, int direction)
    {
        Timetable tt = timeTable;
        if (tt == null)
        {
            return;
        }

        Direction dir = tt.directions[direction];
        DateDayType[] dateDaytypes = dir.datedaytypes;
        int i = 0;
        try
        {
            while (true)
            {
                DateDayType dateDay = dateDaytypes[i];
                if (dateDay.date.equals(date))
                {
                    DayType day = dir.daytypes[dateDay.daytype];
                    TimeTableContinentalDirectionData data = new TimeTableContinentalDirectionData(
                        RowType.ROW_TIMETABLE_DAY, 0, dateDay.daytype, direction, day, dateDay, Color.GRAY);
                    showDayTimeTable(data);
                    return;
                }
                i++;
            }
        }
        catch (Exception ex)
        {
            ActivityX.showDialog(this, getString(R.string.tr_16_3), String.format(getString(R.string.tr_16_345), date));
        }
    }


    /**
     * Keeps the loaded table in the field; it becomes null when load0 gave up after showing its
     * error dialog.
     */
    @Override
    protected Table load()
        throws Exception
    {
        return table = load0();
    }

    /**
     * Called when a load has failed and the user accepts the not-found notification; it closes the
     * activity.
     */
    public void onErrorLoadHandling()
    {
        finish();
    }


    /**
     * Runs on a worker thread. It loads and parses the timetable, refreshes the stored reference's
     * checksum and scroll positions, and raises the validity, next-period and removal dialogs. It
     * then builds one TableGroup per direction plus a final command group and posts the resulting
     * adapter to the UI thread.
     */
    private Table load0()
        throws Exception
    {
        final Table table = new Table();

        Timetable tt;
        try
        {
            byte value[];
            // A positive time asks for the resource stored under NEXT_TIMETABLE for that time;
            // otherwise the current resource is read.
            if (time > 0)
            {
                value = rid.getResourceForKey(rid.getKey(NEXT_TIMETABLE), time);
            }
            else
            {
                value = rid.getResource(time);
            }
            tt = new Timetable(value);
        }
        catch (Exception e)
        {
            logger.log(e);
            try
            {
                // Any failure to read or parse the local copy is logged, and the resource is then
                // fetched from the server as a second attempt.
                byte[] value = rid.getResourceFromServer(time);
                tt = new Timetable(value);
            }
            catch (Exception ex)
            {
                // The cast fails for errors that are not HttpException, which leaves resultCode at
                // 0 and keeps the generic error message.
                int resultCode = 0;
                try
                {
                    resultCode = ((HttpException) ex).code;
                }
                catch (ClassCastException e2)
                {
                }
                String errorMessage = DialogMessages.getErrorMessage(ex);
                if (resultCode == 404)
                {
                    errorMessage = getString(R.string.tr_34_18);
                }

                final String message = errorMessage;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!isActivityDestoyedOrFinishing())
                        {
                            SimpleNotificationDialogFragment dialog = new SimpleNotificationDialogFragment(
                                getString(R.string.tr_16_3), message, getString(R.string.tr_0_0), REQUEST_TIMETABLE_NOT_FOUND);
                            // commitAllowingStateLoss lets the dialog be added even when the
                            // activity state has already been saved, since this runs after a
                            // background load.
                            getSupportFragmentManager().beginTransaction().add(dialog, "timetable_not_found_dialog").commitAllowingStateLoss();
                        }
                    }
                });
                // Returning null leaves timeTable and the list as they were; the user leaves
                // through the dialog's accept callback.
                return null;
            }
        }

        if (time == 0)
        {
            // Only the current period records its checksum; startValidation compares against it to
            // detect a changed resource.
            timeTableRef.timeTablePreferences.checksum = rid.getValidityChecksum(0);
        }
        timeTable = tt;

        // k becomes the total count of day types across all directions, for example 5 for
        // directions with 3 and 2 day types; the loop ends at the first index error or null
        // direction.
        Direction dirs[] = tt.directions;
        int k = 0;
        for (int i = 0; true; i++)
        {
            try
            {
                Direction dir = dirs[i];
                k += dir.daytypes.length;
            }
            catch (Exception ex)
            {
                break;
            }
        }

        // The scroll array is rebuilt only when its length no longer matches k. Each direction
        // writes one entry per day type holding the index of the search stop in that direction, so
        // stops at index 2 (3 day types) and index 4 (2 day types) give {2,2,2,4,4}. A direction
        // lacking the stop writes no entries.
        if (timeTableRef.timeTablePreferences.scroll == null || timeTableRef.timeTablePreferences.scroll.length != k)
        {
            timeTableRef.timeTablePreferences.scroll = new byte[k];
            try
            {
                LayerPoint rn = timeTableRef.searchStopArea;
                if (rn != null && rn.layerpointId != null)
                {
                    int e = 0;
                    for (int i = 0; i < dirs.length; i++)
                    {
                        try
                        {
                            Direction dir = dirs[i];
                            Stop stops[] = dir.stops;
                            int j = 0;
                            for (; true; j++)
                            {
                                Stop ts = stops[j];
                                if (rn.layerpointId.equals(ts.id))
                                {
                                    break;
                                }
                            }
                            for (int m = 0; m < dir.daytypes.length; m++)
                            {
                                timeTableRef.timeTablePreferences.scroll[e++] = (byte) j;
                            }
                        }
                        catch (ArrayIndexOutOfBoundsException ex)
                        {
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                //Not finding the closest stop is not an error.
            }
        }
        // The reference is saved after its checksum and scroll data have been updated.
        TimeTableBrowseActivity.addOrUpdateTimeTableReference(this, timeTableRef);

        final Region region = getRegion();
        // Verification is offered only for the current period, and only when the region sets flag
        // bit 4.
        final boolean verify = time == 0 && region != null && (region.flags & 4) != 0;

        boolean removed = false;
        if (verify)
        {
            byte cs[] = rid.getValidityChecksum(0);
            // An empty validity checksum means the resource has been withdrawn; the user is asked
            // to remove it, and the validity dialogs below are skipped.
            removed = XUtils.equals(ResourceValidity.EMPTY_VALIDITY, cs);
            if (removed)
            {
                //The resource's validity checksum is empty.
                createRemoveAlertDialog();
            }
        }

        // The validity dialogs run only for a fresh view of the current period: not after a
        // restore, not for a later period, and not when removal is being offered.
        if (time == 0 && !oriented && !removed)
        {
            long curTime = XUtils.getTime();

            if (curTime >= tt.validfrom && curTime <= tt.validto)
            {
                //Current
                long rest = tt.validto - curTime;
                // When the remaining validity is shorter than the region's valids[3] threshold and
                // the validity end is not Long.MAX_VALUE, the user is asked whether to keep the
                // current period. With 2 days left and a threshold of 7 days, the question
                // appears.
                if (region != null && rest < region.valids[3])
                {
                    if (rid.getValidity(time).endtime != Long.MAX_VALUE)
                    {
                        final StringBuffer sb = new StringBuffer(tt.getValidText()).append('\n').append(getString(R.string.tr_16_189));
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!isActivityDestoyedOrFinishing())
                                {
                                    SimpleMessageDialogFragmentWithQ dialog = new SimpleMessageDialogFragmentWithQ(getString(R.string.tr_16_190), sb.toString(),
                                        getString(R.string.tr_16_169), getString(R.string.tr_16_170), DIALOG_REQUEST_CURRENT);
                                    getSupportFragmentManager().beginTransaction().add(dialog, "next_or_current_dialog").commitAllowingStateLoss();
                                }
                            }
                        });
                    }
                }
            }
            else
            {
                //Expired
                StringBuffer msg = new StringBuffer(getString(R.string.tr_16_185));
                msg.append('\n');
                // The second line of the expired message depends on whether the region supports
                // verification.
                if (verify)
                {
                    msg.append(getString(R.string.tr_16_186));
                }
                else
                {
                    msg.append(getString(R.string.tr_16_187));
                }
                ActivityX.showDialog(this, getString(R.string.tr_16_188), msg.toString());
            }
        }

        // Starts false because USE_SET_DAY is true, and becomes true once any direction has dated
        // day types; it then keeps WEEKEND_DEVIATIONS out of the command group.
        boolean addSetDay = !USE_SET_DAY;
        // Each dated entry's date string is compared against this text with String.compareTo, so
        // both sides must sort the same way as the dates themselves.
        String today = StringUtils.dateToText(Calendar.getInstance(), 1408);
        Vector body = new Vector();

        for (int i = 0; true; i++)
        {
            try
            {
                Direction dir = dirs[i];

                TableGroup group = new TableGroup();
                group.label = getString(R.string.tr_16_215) + " " + dir.head;
                group.children = new Vector<Object>();

                DateDayType prev = null;

                // Directions without dated entries list all their day types in order.
                if (dir.datedaytypes == null)
                {
                    try
                    {
                        XUtils.addAll(group.children, dir.daytypes);
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                {
                    addSetDay = true;
                    // Keeps at most two dated entries: the last one not after today and the first
                    // one after it. For dates d1 < d2 <= today < d3, it shows d2 and d3. If every
                    // date is on or before today, only the last one is shown; if the first date is
                    // already after today, only that one is.
                    for (int j = 0; true; j++)
                    {
                        try
                        {
                            DateDayType dayType = dir.datedaytypes[j];
                            int cmp = dayType.date.compareTo(today);
                            if (cmp > 0)
                            {
                                if (prev != null)
                                {
                                    group.children.addElement(prev);
                                    prev = null;
                                }
                                group.children.addElement(dayType);
                                break;
                            }
                            prev = dayType;
                        }
                        catch (ArrayIndexOutOfBoundsException ex)
                        {
                            break;
                        }
                    }
                    // Covers the case where the loop ran out of entries before finding a date
                    // after today.
                    if (prev != null)
                    {
                        group.children.addElement(prev);
                    }
                    if (USE_SET_DAY)
                    {
                        group.children.addElement(SET_DAY);
                    }
                }
                body.addElement(group);
            }
            catch (ArrayIndexOutOfBoundsException ex)
            {
                break;
            }
        }

        // The final group holds the commands: weekend deviations only when no direction has dated
        // entries, info always, traffic info when the region sets flag bit 2, and verify when
        // verification is on.
        TableGroup group = new TableGroup();
        group.label = getString(R.string.tr_16_612);
        group.children = new Vector<Object>();
        if (!addSetDay)
        {
            group.children.addElement(WEEKEND_DEVIATIONS);
        }
        group.children.addElement(INFO);
        if (region != null && (region.flags & 2) != 0)
        {
            group.children.addElement(TRAFFIC_INFO);
        }
        if (verify)
        {
            group.children.addElement(VERIFY);
        }

        body.addElement(group);

        table.lines = body;

        // The adapter is built on this worker thread, while installing it and restoring the scroll
        // position are posted to the UI thread, where views may be touched.
        final ListAdapter adapter = createListAdapter(body.toArray());

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                setListAdapter(adapter);
                restoreScrollPosition(list);
            }
        });

        return table;
    }

    /**
     * A missing timetable counts as regular; otherwise only view value 0 does.
     */
    protected boolean showAsRegular()
    {
        boolean showAsRegular;
        Timetable timetable = this.timeTable;
        if (timetable == null)
        {
            showAsRegular = true;
        }
        else
        {
            int view = timetable.view;
            showAsRegular = view == 0;
        }
        return showAsRegular;
    }

    /**
     * Posts the remove question to the UI thread unless the activity is finishing; a positive
     * answer arrives in onQuestionAnwered under DIALOG_REQUEST_REMOVE.
     */
    private void createRemoveAlertDialog()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isActivityDestoyedOrFinishing())
                {
                    SimpleMessageDialogFragmentWithQ dialog = new SimpleMessageDialogFragmentWithQ(null,
                        getString(R.string.tr_16_177), getString(R.string.tr_0_2), getString(R.string.tr_0_3), DIALOG_REQUEST_REMOVE);
                    getSupportFragmentManager().beginTransaction().add(dialog, "remove_dialog").commitAllowingStateLoss();
                }
            }
        });
    }

    private void createVerifyAlert()
    {
        startValidation();
    }

    /**
     * Snapshots table and timeTable and checks the resource's current checksum on a new thread. An
     * empty checksum offers removal. A missing or changed checksum reloads through load0 and
     * returns early, which keeps the fields load0 set. A matching checksum reports that the data
     * is up to date, adding a note when the current time is outside the validity range. The
     * snapshot is written back on every path except the early return.
     */
    private void startValidation()
    {
        final Table tab = table;
        final Timetable timetable = timeTable;
        if (timetable == null)
        {
            return;
        }

        startLoadingAnimation();
        new Thread()
        {
            public void run()
            {
                try
                {
                    // Program info is reloaded first, so that the checksum read just after it
                    // reflects the latest server information.
                    AppProperties.instance().loadProgramInfo();

                    stopLoadingAnimation();

                    byte cs[] = rid.getValidityChecksum(0);
                    if (XUtils.equals(ResourceValidity.EMPTY_VALIDITY, cs))
                    {
                        //Empty resource.
                        createRemoveAlertDialog();
                    }

                    else if (cs == null || !XUtils.equals(cs, timeTableRef.timeTablePreferences.checksum))
                    {
                        if (cs != null)
                        {
                            ActivityX.showDialog(TimeTableContinentalDaySelectionActivity.this, getString(R.string.tr_16_136), getString(R.string.tr_16_181));
                        }

                        //Modified, reload
                        table = load0();
                        ActivityX.showDialog(TimeTableContinentalDaySelectionActivity.this, getString(R.string.tr_16_183), getString(R.string.tr_16_184));
                        return;
                    }
                    else
                    {
                        StringBuffer err = new StringBuffer(getString(R.string.tr_16_178));

                        long curTime = System.currentTimeMillis();

                        if (curTime < timetable.validfrom || curTime > timetable.validto)
                        {
                            err.append('\n');
                            err.append(getString(R.string.tr_16_179));
                        }
                        ActivityX.showDialog(TimeTableContinentalDaySelectionActivity.this, getString(R.string.tr_16_180), err.toString());
                    }
                }
                catch (Exception e)
                {
                    logger.log(e);
                    ActivityX.showDialog(TimeTableContinentalDaySelectionActivity.this, getString(R.string.tr_16_3), DialogMessages.getErrorMessage(e));
                }
                timeTable = timetable;
                table = tab;
            }
        }.start();
    }

    /**
     * The question dialogs report their answers here, routed by request code.
     */
    @Override
    public void onQuestionAnwered(int requestCode, byte resultCode, Intent data)
    {
        switch (requestCode)
        {
            case DIALOG_REQUEST_REMOVE:
            {
                if (resultCode == RESULT_OK)
                {
                    onRemove();
                }
                break;
            }
            case DIALOG_REQUEST_VERIFY:
            {
                if (resultCode == RESULT_OK)
                {
                    startValidation();
                }
                break;
            }
            case DIALOG_REQUEST_CURRENT:
            {
                // A negative answer to the current-or-next question moves to the next period: time
                // becomes the validity end plus one, so load0 takes the NEXT_TIMETABLE branch and
                // setListAdapter shows the validity header because time is non-zero.
                if (resultCode != RESULT_OK)
                {
                    //Load the next timetable
                    time = rid.getValidity(time).endtime + 1;
                    timeTable = null;
                    table = null;
                    startLoadingAnimation();
                    reload();
                }
                break;
            }
        }
    }

    /**
     * Only the not-found notification is handled; it ends the activity.
     */
    @Override
    public void onAccept(int requestCode)
    {
        if (requestCode == REQUEST_TIMETABLE_NOT_FOUND)
        {
            onErrorLoadHandling();
        }
    }

    /**
     * Opens the dated timetable for the picked date in the direction that onSetDay stored; a
     * cancelled picker does nothing.
     */
    @Override
    public void onDatePickerResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            String date = data.getStringExtra("result_date");
            startTimeTableWith(date, direction);
        }
    }
}
