/*
 * Downloads raw bytes for the URL given as the first execute argument and parses them as a journey
 * path through a protocol-buffer reader. The outcome goes to a weakly held listener on the UI
 * thread.
 */
package se.obvonia.android.mobitime.journey.Tasks;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.journey.Models.JourneyPathTaskResult;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;

public class FetchJourneyPathTask extends AsyncTask<String, Void,  JourneyPathTaskResult> {

	private WeakReference<IOnPathDownloaded> callback;
	
	public FetchJourneyPathTask (IOnPathDownloaded callback) {
		this.callback = new WeakReference<IOnPathDownloaded>(callback);
	}
	
	@Override
	protected void onPostExecute(JourneyPathTaskResult result) {
		if (callback != null) {
			IOnPathDownloaded receiver = callback.get();
			if (receiver != null) {
				receiver.onDownloaded(result);
			}
		}
	}

	@Override
	protected JourneyPathTaskResult doInBackground(String... params) {
		// With no argument nothing is loaded and the listener receives null.
		if (params.length > 0) {
			try {
				
				byte[] data = XConnector.load(params[0]);
				ProtocolBufferInput input = new ProtocolBufferInput (data);
				JourneyMapPath path = new JourneyMapPath(input);
				return new JourneyPathTaskResult(1, path);
			}
			catch (Exception ex) {
				return new JourneyPathTaskResult(0, ex);
			}
		}
		return null;
	}
	
	public interface IOnPathDownloaded {
		public void onDownloaded(JourneyPathTaskResult result);
	}
}
