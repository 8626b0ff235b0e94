/*
 * Downloads the deviation list on a background thread and hands it to a listener on the main
 * thread. doInBackground fetches a compressed protocol-buffer response for the id given as the
 * first parameter and decodes the time, its text and each deviation record into a DeviationData.
 * It returns either that object or the exception it hit, and onPostExecute routes the result by
 * its type to onSuccess or onError.
 */
package se.obvonia.android.mobitime.Deviations.Tasks;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import se.obvonia.android.mobitime.Deviations.Models.Deviation;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.IOUtils;
import se.obvonia.util.ProtocolBufferInput;

public class FetchDeviationsTask extends AsyncTask<Integer,Void,Object> {
    private static final String BASE_URI = "/cgi/mtc/devs";
    /**
     * Field numbers of the response message read in doInBackground.
     */
    public static final int KEY_NOW = 0;
    public static final int KEY_NOWTEXT = 1;
    public static final int KEY_DEVIATION = 4;
    /**
     * Held weakly so a pending download does not keep the listener alive; if the listener has been
     * collected by the time the task finishes, the result is dropped.
     */
    private WeakReference<IOnDownloaded> callbackRef;

    public FetchDeviationsTask(IOnDownloaded callback){
        this.callbackRef = new WeakReference<>(callback);
    }
    protected void onPostExecute(Object result) {
        IOnDownloaded callback = this.callbackRef.get();
        if(callback != null){
            // A null result, returned when no parameter was given, matches neither branch, so no
            // callback fires.
            if (result instanceof Exception) {
                callback.onError((Exception) result);
            } else if (result instanceof DeviationData){
                callback.onSuccess((DeviationData) result);
            }
        }
    }

    @Override
    protected Object doInBackground(Integer... params) {
        if(params.length > 0) {
            try {
                byte[] responseBytes = XConnector.load(BASE_URI + "?r=" + params[0]);
                ProtocolBufferInput pbDeviation = new ProtocolBufferInput(IOUtils.uncompress(responseBytes));
                long now = pbDeviation.getInt64(KEY_NOW, 0);
                String nowText = pbDeviation.getString(KEY_NOWTEXT);
                ProtocolBufferInput allDeviations[] = pbDeviation.getProtocolBufferInputArray(KEY_DEVIATION);

                // A response with no deviation entries still succeeds, with deviations left null
                // rather than an empty array.
                if (allDeviations != null) {
                    Deviation[] deviations = new Deviation[allDeviations.length];
                    for (int i = 0; i < allDeviations.length; i++) {
                        Deviation d = new Deviation(allDeviations[i]);
                        deviations[i] = d;
                    }
                    return new DeviationData(now,nowText,deviations);
                }
                return new DeviationData(now,nowText,null);

            } catch (Exception e) {
                e.printStackTrace();
                // The exception is returned rather than thrown so that it reaches onPostExecute on
                // the main thread.
                return e;
            }
        }

        return null;
    }

    public interface IOnDownloaded{
        void onError(Exception e);
        void onSuccess(DeviationData deviations);
    }

    /**
     * Non-static inner class, so each instance holds a reference to the task that created it.
     */
    public class DeviationData{
        public long now;
        public String nowText;
        public Deviation[] deviations;

        public DeviationData(long now, String nowText,Deviation[] deviations) {
            this.now = now;
            this.nowText = nowText;
            this.deviations = deviations;
        }
    }

}
