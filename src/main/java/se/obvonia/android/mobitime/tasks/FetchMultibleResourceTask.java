/*
 * Downloads several region resources on a background thread and hands them to the caller in one
 * map keyed by the requested region and filename. Each item goes through ResourceValidity and then
 * an optional preprocessor. The callback and preprocessor are held weakly, so either may disappear
 * while the task runs.
 */
package se.obvonia.android.mobitime.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import se.obvonia.android.mobitime.res.ResourceValidity;
import se.obvonia.util.XUtils;

/**
 * Fetch a variable number of requests 
 *
 */
public class FetchMultibleResourceTask extends AsyncTask<FetchMultibleResourceTask.FileModel,Void,HashMap<FetchMultibleResourceTask.FileModel, Object>>{
    final WeakReference<IOnDownloaded> callbackRef;
    final WeakReference<IOnPreProcess> preProcessCallbackRef;

    public interface IOnDownloaded {
        void onDownloaded(HashMap<FileModel, Object> resource);
    }

    public interface IOnPreProcess {
        Object process(byte[] rawData) throws Exception;
    }

    /**
     * Map key for a requested file; two keys are equal when both region and filename match.
     */
    public static class FileModel {
        public int region;
        public String filename;

        public FileModel(int region_p, String filename_p) {
            region = region_p;
            filename = filename_p;
        }

        @Override
        public boolean equals(Object o) {
            if(this == o){
                return true;
            }
            if (o instanceof FileModel) {
                FileModel o_ = (FileModel) o;
                return XUtils.equals(o_.filename, filename) && region == o_.region;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Distinct keys may share a hash: region 1 with "2a" and region 12 with "a" both give
            // "12a", but equals still tells them apart.
            return (Integer.toString(region) + filename).hashCode();
        }
    }

    /**
     * Fetch a file from url
     *
     * @param callback Callback used when file has been downloaded
     * @param preProcess Pre process data
     */
    public FetchMultibleResourceTask(IOnDownloaded callback,IOnPreProcess preProcess){
        callbackRef = new WeakReference<IOnDownloaded>(callback);
        preProcessCallbackRef = new WeakReference<IOnPreProcess>(preProcess);
    }

    @Override
    protected void onPostExecute(HashMap<FileModel, Object> resource) {
        IOnDownloaded callback = callbackRef.get();
        if(callback != null) {
            callback.onDownloaded(resource);
        } else {
            // Reached when the callback was garbage collected; the downloaded map is dropped.
            Log.w("MFetcher", "Could not fetch any resources");
        }
    }

    @Override
    protected HashMap<FileModel, Object> doInBackground(FileModel ... params) {
        HashMap<FileModel, Object> out = new HashMap<FileModel, Object>(params.length);
        // The try wraps each iteration, so a failed file is logged and skipped while the rest
        // still load; failed files are simply absent from the map.
        for(int i = 0; i < params.length; i++) try {
            if(isCancelled()){
                break;
            }
            // A file requested more than once is fetched only once.
            if(!out.containsKey(params[i])) {
                Object res = ResourceValidity.getResource(params[i].region, 0, params[i].filename);
                if (res == null) {
                    throw new Exception("Could not fetch resource: " + params[i]);
                } else {
                    IOnPreProcess processor = preProcessCallbackRef.get();
                    // If the preprocessor has been collected, the raw bytes are stored instead of
                    // a processed object.
                    if (processor != null) {
                        res = processor.process((byte[]) res);
                    }
                    out.put(params[i], res);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return out;
    }
}
