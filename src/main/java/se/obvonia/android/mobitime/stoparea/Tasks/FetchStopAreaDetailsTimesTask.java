/*
 * Downloads a stop area's departure table on a background thread and reports it to a weakly held
 * listener. doInBackground always asks loadTable for format version 2 and type TYPE. That path
 * loads the payload, checks its header, uncompresses it and parses keyed sections, with
 * readTableLine decoding each departure. It then scans the lines for a departure whose origin has
 * a non-empty stop point. The result is either the table with that flag or the thrown exception,
 * returned as one Object, and onPostExecute dispatches it by type.
 */
package se.obvonia.android.mobitime.stoparea.Tasks;

import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.journey.Models.JourneyRealTime;
import se.obvonia.android.mobitime.journey.Models.JourneyStopArea;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.stoparea.Models.StopAreaJourneyLink;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.util.Table;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.IntegerMap;

public class FetchStopAreaDetailsTimesTask extends AsyncTask<String, Void, Object> {

    /**
     * Section keys of the version 2 payload. loadTable(ByteArrayInput) handles 0, 1, 3 and 4; any
     * other section's counted block is read and left unused.
     */
    public static final int TABLE_MAP = 4;
    public static final int TABLE_HEADER = 3;
    public static final int TABLE_TABLE = 1;
    public static final int TABLE_ADS = 2;
    public static final int TABLE_TIME = 0;

    /**
     * Field keys inside one departure record read by readTableLine; keys it does not know are read
     * past and ignored.
     */
    protected static final byte KEY_TIME = 0;
    protected static final byte KEY_REALTIME = 1;
    protected static final byte KEY_NOTES = 2;
    protected static final byte KEY_DEVIATIONS = 3;
    protected static final byte KEY_FLAGS = 4;
    protected static final byte KEY_STOPPOINT = 5;

    /**
     * Format versions for loadTable(String, int, int). Version 3 goes straight to loadTablePb
     * without a header check. Version 2 uses the compressed keyed format. Any other value is
     * checked against the header and parsed by loadTablePlain.
     */
    protected static final int VERSION = 1;
    protected static final int VERSION2 = 2;
    protected static final int VERSION3 = 3;

    /**
     * Table type expected in the header right after the version number.
     */
    protected static final int TYPE = 1;
    private final WeakReference<IOnDownloaded> callbackRef;

    public FetchStopAreaDetailsTimesTask(IOnDownloaded callback) {
        callbackRef = new WeakReference<>(callback);
    }

    @Override
    protected void onPostExecute(Object retobj) {
        // Results of any other type, such as null when no URL was given, are not reported.
        IOnDownloaded callback = callbackRef.get();
        if (callback != null) {
            if (retobj instanceof StopAreaDetailsData) {
                StopAreaDetailsData res = (StopAreaDetailsData) retobj;
                callback.onSuccess(res.table, res.hasPoints);
            } else if (retobj instanceof Exception) {
                Exception e = (Exception) retobj;
                callback.onError(e);
            }
        }
    }

    @Override
    protected Object doInBackground(String... args) {
        if (args.length > 0) {
            try {
                boolean hasPoints = false;
                // Version 2 with TYPE selects the header check followed by the compressed keyed
                // parser.
                Table res = loadTable(args[0], 2, TYPE);
                Vector<StopAreaJourneyLink> lines = res.lines;
                // The loop stops at the first line with a stop point, or when elementAt runs past
                // the end and throws. An empty line list therefore leaves hasPoints false.
                int i = 0;
                try {
                    while (true) {
                        StopAreaJourneyLink line = lines.elementAt(i);
                        if (line.from != null && line.from.stoppoint != null && line.from.stoppoint.length() > 0) {
                            hasPoints = true;
                            break;
                        }
                        i = i + 1;
                    }
                } catch (IndexOutOfBoundsException ex) {
                    // End of lines reached
                }
                return new StopAreaDetailsData(res, hasPoints);
            } catch (Exception ex) {
                // Every failure, from the network through parsing, is returned instead of thrown
                // so onPostExecute can pass it to onError.
                return ex;
            }
        }
        return null;
    }

    /**
     * Reads one length-prefixed departure record and decodes packed key plus counted value pairs
     * until the record is used up, so a repeated key overwrites the earlier value. Because each
     * value is its own counted block, the reader stays aligned even for keys that are not handled.
     */
    protected Object readTableLine(ByteArrayInput input) {
        ByteArrayInput tr = input.readPCountedByteArrayInput();

        StopAreaJourneyLink jl = new StopAreaJourneyLink();
        while (tr.remaining() > 0) {
            int key = tr.readUPacked();
            ByteArrayInput tri = tr.readPCountedByteArrayInput();

            switch (key) {
                case KEY_TIME:
                    jl.deptime = ByteArrayInput.getString(tri.readByteArray());
                    break;
                case KEY_REALTIME:
                    jl.realtime = new JourneyRealTime(tri);
                    break;
                case KEY_NOTES:
                    jl.linenotes = JourneyLink.readNotes(tri);
                    break;
                case KEY_DEVIATIONS:
                    jl.deviations = JourneyLink.readNotes(tri);
                    break;
                case KEY_STOPPOINT:
                    // The origin is created only here and holds only the stop point. Records
                    // without this key leave from null, which the hasPoints scan relies on.
                    jl.from = new JourneyStopArea();
                    jl.from.stoppoint = ByteArrayInput.getString(tri.readByteArray());
                    break;
                case KEY_FLAGS:
                    jl.flags = tri.readUPacked();
                    break;
            }
        }
        return jl;

    }

    protected Table loadTable(String url, int version, int type) throws Exception {

        // Fetches the payload. For every version except 3, the leading packed version and type
        // must match the requested ones, otherwise a localized message is thrown; for example, a
        // payload starting with 1 when 2 is requested fails here.
        ByteArrayInput bai = load(url);
        if (version == VERSION3) {
            return loadTablePb(bai);
        } else {
            int v = bai.readUPacked();
            if (v != version)
                throw new Exception(String.format(MobiTimeApplication.instance.getString(R.string.tr_16_6), String.valueOf(version)));
            int t = bai.readUPacked();
            if (t != type)
                throw new Exception(MobiTimeApplication.instance.getString(R.string.tr_16_413) + t);
            if (version == VERSION2) {
                return loadTable(bai);
            } else {
                return loadTablePlain(bai);
            }
        }
    }

    protected ByteArrayInput load(String url) throws Exception {
        return load(url, null);
    }

    /**
     * The header bytes are passed through to XConnector.load; the one-argument overload passes
     * null.
     */
    protected ByteArrayInput load(String url, byte[] header) throws Exception {
        return new ByteArrayInput(XConnector.load(url, header));
    }


    /**
     * The body is one counted byte array that is uncompressed first. It is then a run of sections,
     * each a packed key plus a counted block, parsed into Table fields; a repeated section
     * replaces the earlier value.
     */
    protected Table loadTable(ByteArrayInput in) throws IOException {
        byte[] trequest = in.readByteArray();
        ByteArrayInput bi = new ByteArrayInput(IOUtils.uncompress(trequest));
        Table t = new Table();
        while (bi.remaining() > 0) {
            int fst = bi.readUPacked();
            ByteArrayInput bi2 = bi.readPCountedByteArrayInput();
            switch (fst) {
                case 0:
                    long now = bi2.readU32();
                    // The server sends seconds and Table keeps milliseconds, so 1000 becomes
                    // 1000000.
                    t.now = now * 1000L;
                    t.nowtext = bi2.readPCountedString();
                    break;
                case 1:
                    Vector<StopAreaJourneyLink> lines = new Vector<>();
                    while (bi2.remaining() > 0) {
                        Object tmp = readTableLine(bi2);
                        lines.addElement((StopAreaJourneyLink) tmp);
                    }
                    t.lines = lines;
                    break;
                case 3:
                    Vector<String> headerlink = new Vector<>();
                    while (bi2.remaining() > 0) {
                        String tmp = bi2.readString();
                        headerlink.addElement(tmp);
                    }
                    String[] temp = new String[headerlink.size()];
                    headerlink.copyInto(temp);
                    t.header = temp;
                    break;
                case 4:
                    IntegerMap<String> ht = new IntegerMap<>();
                    while (bi2.remaining() > 0) {
                        // Map entries are a packed integer key followed by a string, repeated
                        // until the block ends; a duplicate key goes through put again.
                        int key = bi2.readUPacked();
                        String val = bi2.readString();
                        ht.put(key, val);
                    }
                    t.map = ht;
                    break;
            }
        }
        return t;
    }

    /**
     * Unversioned layout without compression: a 32-bit seconds timestamp, a counted text, then
     * departure records until the input ends.
     */
    protected Table loadTablePlain(ByteArrayInput in) {
        Table t = new Table();
        long now = in.readU32();
        t.now = now * 1000L;
        t.nowtext = in.readPCountedString();
        Vector<JourneyLink> lines = new Vector<>();
        while (in.remaining() > 0) {
            JourneyLink jl = (JourneyLink) readTableLine(in);
            lines.addElement(jl);
        }
        t.lines = lines;
        return t;
    }

    protected Table loadTablePb(ByteArrayInput in) {
        Table t = new Table();
        return t;
    }

    public interface IOnDownloaded {
        void onSuccess(Table res, boolean hasPoints);

        void onError(Exception e);
    }
    /**
     * Bundles the table and the stop-point flag so doInBackground can return a single Object.
     */
    private class StopAreaDetailsData {
        public Table table;
        public boolean hasPoints;

        public StopAreaDetailsData(Table table, boolean hasPoints) {
            this.table = table;
            this.hasPoints = hasPoints;
        }
    }
}
