/*
 * Downloads one region resource in the background and reports, through a weakly held callback,
 * either the optionally preprocessed result or the exception. Fetch errors become
 * Resources.NotFoundException before they reach onError; exceptions from the preprocessor reach it
 * unchanged.
 */
package se.obvonia.android.mobitime.tasks;

import android.content.res.Resources;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import se.obvonia.android.mobitime.res.ResourceValidity;
import se.obvonia.android.net.HttpException;

/**
 * A task that fetches http response/resource
 *
 */
public class FetchResourceTask extends AsyncTask<String, Void, FetchResourceTask.ResourceData > {
    private String tag = null;
    private final WeakReference<IOnPreProcess> onPreProcess;
    private final WeakReference<IOnDownloaded> callbackRef;

    /**
     * Holds exactly one of data or exception; onPostExecute uses the exception field to choose
     * onError over onSuccess.
     */
    public class ResourceData{
        public Object data;
        public Exception exception;

        public ResourceData(Object obj){
            data = obj;
        }
        public ResourceData(Exception ex){
            exception = ex;
        }
    }
    public interface IOnPreProcess {
        Object process(byte[] rawData) throws Exception;
    }
    public interface IOnDownloaded {
        void onError(Exception e);
        void onSuccess(Object obj);
    }
    /**
     * Region passed to ResourceValidity with every request.
     */
    private final int regionID;

    public FetchResourceTask(int regionID_p, IOnDownloaded callback, IOnPreProcess preProcess){
        this(regionID_p, callback, null, preProcess);
    }

    /**
     * Download a resource and return result via callback
     * @param regionID_p Regio ID
     * @param callback Callback
     * @param tag Tag, urrently not used
     * @param preProcess Processer that will manipulate the data before it is fed into the callback
     */
    public FetchResourceTask(int regionID_p, IOnDownloaded callback, String tag, IOnPreProcess preProcess){
        callbackRef = new WeakReference<IOnDownloaded>(callback);
        regionID = regionID_p;
        this.tag = tag;
        onPreProcess = new WeakReference<IOnPreProcess>(preProcess);
    }

    @Override
    protected void onPostExecute(ResourceData resource) {
        // A null result, which happens when no filename was passed, and a collected callback both
        // end silently, with no callback made.
        if(!isCancelled()) {
            if(resource != null) {
                IOnDownloaded callback = callbackRef.get();
                if (callback != null) {
                    if (resource.exception != null) {
                        callback.onError(resource.exception);
                    } else {
                        callback.onSuccess(resource.data);
                    }
                }
            }
        }
    }

    @Override
    protected ResourceData doInBackground(String... params) {
        // Only params[0] is used; any further arguments are ignored.
        if(params.length > 0) try {
            byte[] d = null;
            try {
                d = ResourceValidity.getResource(this.regionID, 0, params[0]);
            } catch(HttpException ex){
                // HTTP failures keep their message but are rethrown as NotFoundException, which
                // the outer handler below catches.
                throw new Resources.NotFoundException(ex.getMessage());
            } catch(Exception ex){
                // other failures are reported as a missing resource below
            }
            Object res = d;
            // Reached for a null download or for any non-HTTP fetch failure, either of which
            // leaves d null.
            if (res == null) {
                throw new Resources.NotFoundException("Could not fetch resource: " + params[0]);
            } else {
                IOnPreProcess processor = onPreProcess.get();
                if (processor != null) {
                    // A preprocessor exception goes to the outer catch and is delivered through
                    // onError.
                    res = processor.process(d);
                }
                return new ResourceData(res);
            }
        } catch (Exception e) {
            return new ResourceData(e);
        }
        return null;
    }
}
