/*
 * Reads all regions, and the layer points optionally limited to one region id, from the shared
 * database helper on a background thread. It packs both into one BusStopFragmentDataModel and
 * passes it to a listener on the UI thread. The listener is held only through a weak reference, so
 * the task does not keep it reachable.
 */
package se.obvonia.android.mobitime.journey.Tasks;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Models.BusStopFragmentDataModel;

public class BusStopFragmentTask extends AsyncTask<Void, Void, BusStopFragmentDataModel> {

	private WeakReference<IOnBusStopFragmentTaskComplete> callbackRef;

	private int filterByRegionId = -1;
	
	public BusStopFragmentTask (int filterByRegionId, IOnBusStopFragmentTaskComplete callback) {
		this.callbackRef = new WeakReference<>(callback);
		this.filterByRegionId = filterByRegionId;
	}

	/**
	 * Passes -1 as the region filter, the same value the field starts with.
	 */
	public BusStopFragmentTask (IOnBusStopFragmentTaskComplete callback) {
		this(-1, callback);
	}

	@Override
	protected void onPostExecute(BusStopFragmentDataModel result) {
		// If the listener has already been collected, the loaded model is dropped without notice.
		IOnBusStopFragmentTaskComplete callback = callbackRef.get();
		if (callback != null) {
			callback.onBusStopTaskComplete(result);
		}
	}

	@Override
	protected BusStopFragmentDataModel doInBackground(Void... params) {
		MobiTimeDBOpenHelper db = MobiTimeDBOpenHelper.getInstance();
		
		BusStopFragmentDataModel m = new BusStopFragmentDataModel();
		m.regions = Region.getRegions(db);
		m.layerPoints = LayerPoint.getLayerPoints(db, filterByRegionId);
		
		return m;
	}
	
	public interface IOnBusStopFragmentTaskComplete {
		public void onBusStopTaskComplete(BusStopFragmentDataModel m);
	}
}
