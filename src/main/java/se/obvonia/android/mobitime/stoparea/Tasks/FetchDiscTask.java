/*
 * Loads a region's saved DiscManager on a background thread and hands it to a listener on the main
 * thread. doInBackground reads the private app file whose name is WriteDiscTask.BASE_FILE_NAME
 * followed by the region number, so it finds what WriteDiscTask stored. If the file cannot be
 * opened, read or parsed, the result is an empty DiscManager for the region instead of null.
 */
package se.obvonia.android.mobitime.stoparea.Tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;

import se.obvonia.android.helpers.DiscManager;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.IOUtils;

public class FetchDiscTask extends AsyncTask<Integer, Void,DiscManager>
{
    public interface IOnLoaded
    {
        void onLoaded(DiscManager discManager);
    }

    /**
     * Held weakly so a pending task does not keep the listener alive; once the listener is
     * collected, the loaded result is dropped.
     */
    private WeakReference<IOnLoaded> callback;
    private final Context context;

    public FetchDiscTask(Context context, IOnLoaded callback)
    {
        this.callback = new WeakReference<>(callback);
        this.context = context;
    }

    @Override
    protected void onPostExecute(DiscManager discManager)
    {
        IOnLoaded listener = callback.get();
        if (listener != null)
            listener.onLoaded(discManager);
    }

    @Override
    protected DiscManager doInBackground(Integer... params)
    {
        // Only the first parameter is used. For example, region 5 gives the file name lpd_5.
        int region = params[0];
        StringBuilder fileName = new StringBuilder();
        fileName.append(WriteDiscTask.BASE_FILE_NAME);
        fileName.append(region);

        FileInputStream fin;
        try {
            fin = context.openFileInput(fileName.toString());
            byte[] bytes = IOUtils.readByteArray(fin);
            fin.close();
            ByteArrayInput bai = new ByteArrayInput(bytes);
            // The whole file is read into memory and the stream closed before parsing starts.
            return new DiscManager(bai, region);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d("Debug", "Discmanager created.. empty");
            return new DiscManager(region);
        }
    }
}
