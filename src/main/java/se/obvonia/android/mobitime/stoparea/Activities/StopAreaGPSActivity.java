package se.obvonia.android.mobitime.stoparea.Activities;

import android.location.Location;
import android.os.Bundle;

import java.util.Vector;

import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.util.LocationHandler;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.StringUtils;

/**
 * Lists the stop areas nearest to the user's location. Unless "key_only_stopareas" is set,
 * the user's own position is offered first. The chosen point is returned as "key_stoparea".
 */
public class StopAreaGPSActivity extends StopAreaListActivity implements PermissionHelper.IOnLocationPermissionGranted, LocationHandler.OnLocationChangedCallback {
	private static final String BASEURI_SALL = "/cgi/mtc/sall";
	private static final int MAX_COUNT = 15;
	private static final long LOCATION_UPDATE = 10000;
	private volatile long lastLocationUpdate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(getString(R.string.tr_16_607));

		askForCoarseLocationPermission(this, getString(R.string.tr_16_737));
	}

	@Override
	public void onLocationPermissionGranted() {
		LocationHandler.getInstance().onResume(this);
		LocationHandler.getInstance().setOnLocationChangedCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (PermissionHelper.canAccessLocation(this)) {
			onLocationPermissionGranted();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocationHandler.getInstance().onPause(this);
		LocationHandler.getInstance().setOnLocationChangedCallback(null);
	}

	@Override
	public void OnNewLocation(Location loc) {
		if (loc.getTime() > lastLocationUpdate + LOCATION_UPDATE) {
			lastLocationUpdate = loc.getTime();
			createLoader();
		}
	}

	@Override
	protected LayerPoint[] loadList() throws Exception {
		Location loc = LocationHandler.getInstance().getLastKnownLocation(this);
		if (loc == null) return null;
		lastLocationUpdate = loc.getTime();

		String params = "r=" + getRegionID() + "&la=" + StringUtils.urlEncode(String.valueOf(loc.getLatitude())) + "&lo="
				+ StringUtils.urlEncode(String.valueOf(loc.getLongitude())) + "&mc=" + MAX_COUNT + "&ct=WGS84";
		byte[] data = XConnector.load(BASEURI_SALL + "?" + params);
		ByteArrayInput in = new ByteArrayInput(IOUtils.uncompress(data));
		in.readUPacked();

		Vector<LayerPoint> v = new Vector<LayerPoint>();
		if (!getIntent().getBooleanExtra("key_only_stopareas", false)) v.addElement(LayerPoint.GPS);
		while (in.remaining() > 0) {
			ByteArrayInput idata = in.readPCountedByteArrayInput();
			int distance = (int) idata.readU32();
			LayerPoint p = LayerPoint.readLayerPoint(idata, LayerPoint.COORDINATE_TYPE_WGS84);
			p.distance = distance;
			v.addElement(p);
		}

		LayerPoint f[] = new LayerPoint[v.size()];
		v.copyInto(f);
		return f;
	}
}
