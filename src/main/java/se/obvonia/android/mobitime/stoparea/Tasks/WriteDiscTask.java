/*
 * Writes serialized data to a private app file named BASE_FILE_NAME plus the region number on a
 * background thread; FetchDiscTask reads that file back. Only the first parameter is written, and
 * MODE_PRIVATE replaces any earlier file for the region. Errors are only printed, so the caller
 * gets no signal of failure.
 */
package se.obvonia.android.mobitime.stoparea.Tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;

import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ByteArrayOutput;

public class WriteDiscTask extends AsyncTask<ByteArrayOutput, Void, Void>
{

    private final int region;
    /**
     * Shared with FetchDiscTask, which must build exactly the same name to find the file.
     */
    public static final String BASE_FILE_NAME = "lpd_";

    public WriteDiscTask(int region)
    {
        this.region = region;
    }

    @Override
    protected Void doInBackground(ByteArrayOutput... params)
    {
        StringBuilder fileName = new StringBuilder();
        fileName.append(BASE_FILE_NAME);
        fileName.append(region);
        FileOutputStream fout = null;
        try {
            fout = MobiTimeApplication.instance.openFileOutput(fileName.toString(), Context.MODE_PRIVATE);
            byte[] b = params[0].toByteArray();
            fout.write(b, 0, b.length);
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the stream if an exception skipped the close above; after a successful write
            // this is a second close, which has no effect on a closed FileOutputStream.
            if (fout != null)
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return null;
    }
}
