/*
 * Loads a Table on a background thread and decodes the server's binary reply formats. createLoader
 * runs the abstract load(); on failure it logs, calls onLoadError, and then either shows an error
 * dialog whose acceptance leads to handleLoadFail or, when failing silently, calls handleLoadFail
 * directly. handleLoadFail finishes the activity unless dontReturnToPrevActivityOnLoadFail is set,
 * which happens after the first successful load; from then on it only stops the loading animation.
 * loadTable fetches the bytes for a uri, checks their type and version prefix, and picks the
 * header, ads or plain decoder; subclasses supply readTableLine to turn row bytes into line
 * objects.
 */
package se.obvonia.android.mobitime.baseActivities;

import java.io.IOException;
import java.util.Vector;

import se.obvonia.android.dialogfragments.SimpleNotificationDialogFragment;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.JourneyResultList;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.util.Table;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.Logger;
import se.obvonia.util.ProtocolBufferInput;


public abstract class LoadTableActivityX extends ActivityX implements SimpleNotificationDialogFragment.IOnNotificationAccept {
    /**
     * Type codes compared with the first packed value of a reply; TABLE_HEADER replies carry no
     * such prefix and are read as a protocol buffer.
     */
    public static final int TABLE_TIME = 0;
    public static final int TABLE_TABLE = 1;
    public static final int TABLE_ADS = 2;
    public static final int TABLE_HEADER = 3;
    public static final int TABLE_MAP = 4;
    protected static final String BASEURI = "/cgi/point";

    protected static final int TYPE = 0;
    protected static final int VERSION = 1;
    protected static final int VERSION2 = 2;
    protected static final int VERSION3 = 3;

    /**
     * The request code given to the error dialog, so onAccept can tell its acceptance apart from
     * other notifications.
     */
    private static final int REQUEST_ERROR_ACCEPT = 0xf0ff0f;

    private boolean showErrorMessages = true;
    protected boolean dontReturnToPrevActivityOnLoadFail;
    protected Logger logger = new Logger("LoadTableActivityX");

    /**
     * With failSilent true, no error dialog is shown and handleLoadFail runs at once.
     */
    protected void setFailSilent(boolean failSilent) {
        showErrorMessages = !failSilent;
    }

    protected void reload() {
        createLoader();
    }

    public void handleError() {
        handleLoadFail();
    }

    private void handleLoadFail() {
        if(!dontReturnToPrevActivityOnLoadFail)
            finish();
        else
            stopLoadingAnimation();
    }

    protected void onLoadError(Throwable ex) {

    }

    @Override
    public void onAccept(int request) {
        if (request == REQUEST_ERROR_ACCEPT)
            handleError();
    }

    protected void createLoader() {
        new Thread() {
            public void run() {
                try {
                    load();
                    // Reached only when load() returns without throwing; from then on a failed
                    // reload keeps the activity open.
                    dontReturnToPrevActivityOnLoadFail = true;
                } catch (final Throwable ex) {
                    logger.log(ex);
                    // onLoadError runs on the loader thread, before anything is posted to the UI.
                    onLoadError(ex);
                    try {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    if (showErrorMessages) {
                                        // No dialog is added to a finishing or destroyed activity,
                                        // and in that case handleLoadFail is not called either.
                                        if (!isActivityDestoyedOrFinishing()) {
                                            SimpleNotificationDialogFragment dialog =
                                                    new SimpleNotificationDialogFragment(getString(R.string.tr_16_3), DialogMessages.getErrorMessage(ex), getString(R.string.tr_0_0), REQUEST_ERROR_ACCEPT);
                                            // commitAllowingStateLoss lets the dialog be added
                                            // even after the activity's state has been saved,
                                            // where commit would throw.
                                            getSupportFragmentManager().beginTransaction().add(dialog, "error_accept_dialog").commitAllowingStateLoss();
                                        }
                                    } else
                                        handleLoadFail();
                                } catch (Throwable t) {
                                }
                            }
                        });
                    } catch (Throwable t) {
                    }
                }
            }
        }.start();
    }

    protected abstract Table load() throws Exception;

    /**
     * The reply starts with a packed type and then a version; a mismatch in either throws with a
     * localized message. Example: loadTable(uri, TABLE_ADS, VERSION) needs the reply to begin 2
     * then 1, and then reads a compressed chunked body; TABLE_TIME or TABLE_TABLE with matching
     * values read the plain layout.
     */
    protected Table loadTable(String restOfUri, int type, int version) throws Exception {
        ByteArrayInput stream = load(restOfUri);
        if (type == TABLE_HEADER)
            return loadTablePbin(stream);
        int type1 = stream.readUPacked();
        if (type1 != type)
            throw new Exception(String.format(getString(R.string.tr_16_6), String.valueOf(type)));
        int version1 = stream.readUPacked();
        if (version1 != version)
            throw new Exception(getString(R.string.tr_16_413) + version1);
        else {
            if (type == TABLE_ADS) {
                return loadTable(stream);
            }
            return loadTablePlain(stream);
        }
    }

    protected ByteArrayInput load(String uri) throws Exception {
        return load(uri, null);
    }

    protected ByteArrayInput load(String uri, byte[] request) throws Exception {
        byte[] reply = XConnector.load(uri, request);
        ByteArrayInput stream = new ByteArrayInput(reply);
        return stream;
    }

    protected Table loadTablePbin(ByteArrayInput stream) throws IOException {
        // The reply is parsed as one JourneyResultList, which becomes the table's single line and
        // supplies its now.
        ProtocolBufferInput input = new ProtocolBufferInput(stream.getArray());
        JourneyResultList local = new JourneyResultList(input);

        Table ret = new Table();

        ret.now = local.now;
        ret.lines.add(local);
        return ret;
    }

    /**
     * The body is a byte array that is uncompressed and then read as records of a packed id and a
     * counted chunk until no bytes remain. Id 0 holds the time and its text, 1 the rows, 3 the
     * header strings, and 4 a map from int id to string; other ids are ignored.
     */
    protected Table loadTable(ByteArrayInput in) throws IOException {
        ByteArrayInput stream;
        stream = new ByteArrayInput(IOUtils.uncompress(in.readByteArray()));
        Table ret = new Table();
        while (stream.remaining() > 0) {
            int tid = stream.readUPacked();
            ByteArrayInput chunk = stream.readPCountedByteArrayInput();
            switch (tid) {
                case 0: {
                    // 1000L keeps the product in long arithmetic, so a stored 60 gives now = 60000
                    // without int overflow.
                    ret.now = 1000L * chunk.readU32();
                    ret.nowtext = chunk.readPCountedString();
                }
                break;
                case 1: {
                    Vector<Object> list = new Vector<>();
                    while (chunk.remaining() > 0)
                        list.addElement(readTableLine(chunk));
                    ret.lines = list;
                }
                break;
                case 3: {
                    Vector<String> list = new Vector<>();
                    while (chunk.remaining() > 0)
                        list.addElement(chunk.readString());
                    ret.header = new String[list.size()];
                    // copyInto needs the array to have at least the list's size, which is why it
                    // is allocated from list.size().
                    list.copyInto(ret.header);
                }
                break;
                case 4: {
                    IntegerMap<String> map = new IntegerMap<>();
                    while (chunk.remaining() > 0) {
                        int id = chunk.readUPacked();
                        String value = chunk.readString();
                        map.put(id, value);
                    }
                    ret.map = map;
                }
                break;
            }
        }

        return ret;
    }

    /**
     * Overrides must consume bytes from the stream on each call, since the callers loop while
     * bytes remain.
     */
    protected Object readTableLine(ByteArrayInput stream) {
        return null;
    }

    protected Table loadTablePlain(ByteArrayInput stream) {
        Table ret = new Table();

        // The plain layout is the time, then its text, then rows until the stream ends, with no
        // chunk framing.
        ret.now = 1000L * stream.readU32();
        ret.nowtext = stream.readPCountedString();

        Vector<Object> list = new Vector<>();
        while (stream.remaining() > 0)
            list.addElement(readTableLine(stream));

        ret.lines = list;
        return ret;
    }


}
