/*
 * A vtm MarkerItem that keeps the Android bitmap it was made with, plus an optional journey link
 * or vehicle. It renders its symbol by drawing that bitmap into a new ARGB_8888 copy at a chosen
 * alpha. Plain and vehicle markers are opaque, and vehicle markers are centred; link markers with
 * a bitmap are half transparent and anchored at the bottom centre. The link-only constructor sets
 * no symbol of its own. The public setAlpha always redraws from the stored bitmap, so repeated
 * alpha changes do not compound.
 */
package se.obvonia.android.mobitime.map.vtm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;

public class Marker extends MarkerItem {
	
	private Bitmap mBitmap;
	private JourneyLink mLink;
	private Vehicle mVehicle;

	public Marker(String title, String description, GeoPoint geoPoint,
			Bitmap bitmap) {
		super(title, description, geoPoint);
		mBitmap = bitmap;
		this.setAlpha(1, bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
	}
	
	public Marker(String title, String description, GeoPoint geoPoint,
			JourneyLink link) {
		super(title, description, geoPoint);
		mLink = link;
	}

	public Marker(String title, String description, GeoPoint geoPoint,
			JourneyLink link, Bitmap bitmap) {
		super(title, description, geoPoint);
		mLink = link;
		mBitmap = bitmap;
		// 127/255f is about 0.498, which setAlpha turns back into a paint alpha of 127.
		this.setAlpha(127/255f, bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
	}
	
	public Marker(String title, String description, GeoPoint geoPoint,
			Vehicle vehicle, Bitmap bitmap) {
		super(title, description, geoPoint);
		mVehicle = vehicle;
		mBitmap = bitmap;
		this.setAlpha(1, bitmap, MarkerSymbol.HotspotPlace.CENTER);
	}
	
	public JourneyLink getJourneyLink() {
		return mLink;
	}
	
	/**
	 * Uses the bitmap as is, with no alpha applied. Later setAlpha calls redraw from this bitmap.
	 */
	public void setBitmap(Bitmap bitmap, MarkerSymbol.HotspotPlace alignment) {
		mBitmap = bitmap;
		
		AndroidBitmap mrkBitmap = new AndroidBitmap(bitmap);
		
		MarkerSymbol symbol = new MarkerSymbol(
				mrkBitmap, alignment);
		setMarker(symbol);
	}

	public void setAlpha(float alpha, MarkerSymbol.HotspotPlace alignment) {
		// Markers built without a bitmap, or whose bitmap was recycled, only log a stack trace and
		// keep their current symbol.
		if (mBitmap == null || mBitmap.isRecycled()) {
			LogUtils.print_stacktrace();
			return;
		}
		setAlpha(alpha, mBitmap, alignment);
	}
	
	private void setAlpha(float alpha, Bitmap bitmap, MarkerSymbol.HotspotPlace alignment) {
		
		// Alpha is applied by the Paint while drawing into this copy, so the source bitmap is left
		// unchanged. Each call allocates a new bitmap.
		Bitmap btmp = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas cav = new Canvas(btmp);
		Paint mpaint = new Paint();
		// Truncates: alpha 1 gives 255 and 0.5 gives 127.
		mpaint.setAlpha((int) (alpha*255));

		cav.drawBitmap(bitmap, 0, 0, mpaint);
		
		AndroidBitmap ret = new AndroidBitmap(btmp);
		MarkerSymbol symbol = new MarkerSymbol(
				ret, 
				alignment);
		
		setMarker(symbol);
	}

	public Vehicle getVehicle() {
		return mVehicle;
	}
}
