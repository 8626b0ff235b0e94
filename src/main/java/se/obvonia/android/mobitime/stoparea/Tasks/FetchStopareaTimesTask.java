/*
 * Downloads a stop area's departure board as a compressed protocol buffer message and builds a
 * Table of StopAreaData rows from it. It also reads display settings, namely the view layout, the
 * minute rounding mode and whether to show missing realtime. These are stored in fields that
 * onPostExecute passes along with the table, so they are written on the background thread before
 * the main thread reads them. While parsing, it updates the shared clock offset in XUtils from the
 * server's now value. Exceptions are returned as the result and routed to onError.
 */
package se.obvonia.android.mobitime.stoparea.Tasks;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.Vector;

import se.obvonia.android.net.XConnector;
import se.obvonia.android.util.Table;
import se.obvonia.customui.listdata.StopAreaData;
import se.obvonia.util.IOUtils;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;

public class FetchStopareaTimesTask extends AsyncTask<String, Void, Object>
{

    public static final int KEY_NOW = 0;
    public static final int KEY_NOWTEXT = 1;
    public static final int KEY_TZ = 2;
    public static final int KEY_STOPAREA = 3;
    public static final int KEY_ROW = 4;
    public static final int KEY_SHOW_MISSING_REALTIME = 5;
    public static final int KEY_VIEW = 6;
    public static final int KEY_MINUTE_ROUNDING_TYPE = 7;

    /**
     * Values for KEY_VIEW; VIEW_TWO_LEFT_MINUTES is used when the field is absent.
     */
    public static final int VIEW_TWO_LEFT_MINUTES = 0;
    public static final int VIEW_ONE_LEFT_MINUTES = 1;
    public static final int VIEW_CLOCK_AND_REALTIME_MINUTES = 2;

    /**
     * Values for KEY_MINUTE_ROUNDING_TYPE; floor is used when the field is absent.
     */
    public static final byte MINUTE_ROUNDING_TYPE_FLOOR = 0;
    public static final byte MINUTE_ROUNDING_TYPE_ROUND = 1;
    public static final byte MINUTE_ROUNDING_TYPE_CEIL = 2;

    public interface IOnDownloaded
    {
        void onSuccess(Table res, byte view, byte minuteRoundingType, boolean showMissingRealtime);
        void onError(Exception e);
    }

    /**
     * Set in doInBackground and read in onPostExecute; they keep the Java defaults of 0 and false
     * unless a value is read.
     */
    private byte view;
    private byte minuteRoundingType;
    private boolean showMissingRealtime;


    private WeakReference<IOnDownloaded> callbackRef;
    
    public FetchStopareaTimesTask(IOnDownloaded callback)
    {
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        IOnDownloaded callback = callbackRef.get();
        if (callback != null)
        {
            if (result instanceof Exception)
            {
                callback.onError((Exception) result);
            }
            else
            {
                callback.onSuccess((Table)result, view, minuteRoundingType, showMissingRealtime);
            }
        }
    }

    @Override
    protected Object doInBackground(String... params)
    {
        if (params.length > 0)
        {
            // Time the request started, used to estimate the network delay for the clock offset.
            final long startTime = System.currentTimeMillis();
            try
            {
                String url = params[0];
                ProtocolBufferInput input = new ProtocolBufferInput(IOUtils.uncompress(XConnector.load(url)));
                Table table = new Table();
                table.now = input.getLong(KEY_NOW);
                final long r = System.currentTimeMillis();
                final long time = table.now;
                // Half the round trip is taken as the delay since the server stamped now. For
                // example, start 1000, reply at 1400 and server now 1150 give offset 200, so the
                // local offset is 1400 - (1150 + 200) = 50.
                final long  offset = (r - startTime) / 2;
                XUtils.localTimeOffset = r - (time + offset);
                // Records when the offset was measured.
                XUtils.localTimeOffsetAge = r;
                table.nowtext = input.getString(KEY_NOWTEXT);
                try
                {
                    // This field is read without a fallback, so its exception is caught separately
                    // and showMissingRealtime stays false.
                    showMissingRealtime = input.getBoolean(KEY_SHOW_MISSING_REALTIME);
                }
                catch (IllegalArgumentException skip)
                {
                    // Keep the default when the field is missing
                }
                    // These reads take a fallback value as an argument, used when the field is
                    // absent.
                    view = (byte) input.getInt32(KEY_VIEW, VIEW_TWO_LEFT_MINUTES);
                    minuteRoundingType = (byte) input.getInt32(KEY_MINUTE_ROUNDING_TYPE, MINUTE_ROUNDING_TYPE_FLOOR);
                Vector<StopAreaData> journeyLinks = new Vector<>();
                // A repeated row field. Null leaves an empty list, and each row is built with the
                // server's now value.
                ProtocolBufferInput[] rows = input.getProtocolBufferInputArray(KEY_ROW);
                if (rows != null)
                {
                    for (int i = 0; i < rows.length; i++)
                    {
                        StopAreaData stopAreaData = new StopAreaData(rows[i], table.now);
                        journeyLinks.add(stopAreaData);
                    }
                }
                table.lines = journeyLinks;
                return table;
            }
            catch (Exception e)
            {
                return e;
            }
        }
        return null;
    }
}
