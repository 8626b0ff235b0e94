/*
 * Fetches nearby stop areas from a query URL on a background thread and passes them, each with a
 * distance, to a weakly held listener. The response is uncompressed and must start with format
 * version 1. After that it is a series of counted records, each a 32-bit distance followed by a
 * layer point. An Exception result goes to onError; any other result goes to onLoaded, including
 * null when no query was given.
 */
package se.obvonia.android.mobitime.stoparea.Tasks;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.IOUtils;

public class FetchStopAreaTask extends AsyncTask<String, Void, Object> {

    private final static byte SEARCH_ADDRESS_VERSION = 1;

    private WeakReference<IOnLoaded> onLoadedCallbackRef;

    public FetchStopAreaTask(IOnLoaded onLoadedCallback) {
        this.onLoadedCallbackRef = new WeakReference<>(onLoadedCallback);
    }

    @Override
    protected void onPostExecute(Object result) {
        IOnLoaded listener = onLoadedCallbackRef.get();
        if (listener != null) {
            if (result instanceof Exception)
                listener.onError((Exception) result);
            else {
                listener.onLoaded((ArrayList<LayerPoint>) result);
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
                // A wrong version throws, and the exception is caught below and returned for
                // onError.
                if (version != SEARCH_ADDRESS_VERSION)
                    throw new IllegalArgumentException("Invalid version!");
                ArrayList<LayerPoint> lst = new ArrayList<>();
                while (bi.remaining() > 0) {
                    ByteArrayInput bi2 = bi.readPCountedByteArrayInput();
                    // The distance comes first in each record; the rest of the record is handed to
                    // LayerPoint.readLayerPoint with the same version.
                    int meter = (int) bi2.readU32();
                    LayerPoint lp = LayerPoint.readLayerPoint(bi2, SEARCH_ADDRESS_VERSION);
                    lp.distance = meter;
                    lst.add(lp);
                }
                return lst;
            }
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    public interface IOnLoaded {
        void onLoaded(ArrayList<LayerPoint> stops);
        void onError(Exception e);
    }
}
