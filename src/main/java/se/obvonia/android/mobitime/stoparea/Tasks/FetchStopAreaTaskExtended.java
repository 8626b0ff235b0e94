/*
 * Runs a stop-area search from a query URL and turns the grouped response into list rows. After
 * uncompressing the response and checking version 1, each group record starts with a counted block
 * holding a type string and a heading, followed by counted layer-point entries. Each entry is
 * tagged with its group's type. A group becomes one sub-header row and then one row per point, in
 * server order. Errors become a message string in the background, so onPostExecute tells failure
 * from success by whether the result is a String.
 */
package se.obvonia.android.mobitime.stoparea.Tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Vector;

import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.IOUtils;

public class FetchStopAreaTaskExtended extends AsyncTask<String, Void, Object> {

    private final static byte SEARCH_ADDRESS_VERSION = 1;

    /**
     * Held strongly, unlike the weakly held listeners in the other fetch tasks. A null result,
     * which comes from an empty parameter list, reports nothing.
     */
    private IOnLoaded onLoadedCallback;

    public FetchStopAreaTaskExtended(IOnLoaded onLoadedCallback) {
        this.onLoadedCallback = onLoadedCallback;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (onLoadedCallback != null) {

            if (result != null) {
                if (result instanceof String) {
                    onLoadedCallback.onError((String) result);
                } else {
                    onLoadedCallback.onLoaded((ArrayList<RecyclerRow>) result);
                }
            }
        }
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            if (params.length > 0) {
                String query = params[0];
                byte[] res = XConnector.load(query);
                res = IOUtils.uncompress(res);
                ByteArrayInput bi = new ByteArrayInput(res);
                int version = bi.readUPacked();
                if (version != SEARCH_ADDRESS_VERSION)
                    throw new IllegalArgumentException(String.format(MobiTimeApplication.instance.getString(R.string.tr_16_7), String.valueOf(version)));
                ArrayList<RecyclerRow> lst = new ArrayList<>();
                while (bi.remaining() > 0) {
                    ByteArrayInput bi2 = bi.readPCountedByteArrayInput();
                    ByteArrayInput bi3 = bi2.readPCountedByteArrayInput();
                    String type = bi3.readString();
                    String header = bi3.readString();
                    Vector<LayerPoint> vir = new Vector<>();
                    while (bi2.remaining() > 0) {
                        ByteArrayInput bi4 = bi2.readPCountedByteArrayInput();
                        // Each entry starts with a packed value that is read and discarded to
                        // reach the layer point data.
                        bi4.readUPacked();
                        LayerPoint lp = LayerPoint.readLayerPoint(bi4, SEARCH_ADDRESS_VERSION);
                        lp.type = type;
                        vir.addElement(lp);
                    }
                    // Row type 3 is a sub header, row type 1 a layer point
                    lst.add(new RecyclerRow(3, header));
                    // For example, a group with two points adds three rows: header, point, point.
                    // A group with no points still adds its header.
                    for (LayerPoint lp : vir) {
                        lst.add(new RecyclerRow(1, lp));
                    }
                }
                return lst;
            }
        } catch (Exception e) {
            // The exception is turned into text here, off the main thread, so the callback only
            // ever receives the message.
            return DialogMessages.getErrorMessage(e);
        }
        return null;
    }

    public interface IOnLoaded {
        public void onLoaded(ArrayList<RecyclerRow> rows);
        public void onError(String e);
    }
}
