/*
 * Draws one vehicle on a Google map as a flat rotated marker (an arrowhead when moving, a circle
 * when still), a second marker with the line name and a lateness image, and a polyline of its
 * coordinates while it is selected. init adds the markers. update is then called repeatedly with
 * the current time and selection state: it fades or hides the marker by age, moves it and the
 * label, swaps icons and adds or removes the tail. cleanUp or cleanUpMarkers removes the map
 * objects. The icon and label bitmaps are drawn fresh each time using a shared static Paint and a
 * static arrow Path; clear() recycles any bitmaps held in the four static IntegerMaps.
 */
package se.obvonia.android.mobitime.stoparea.Models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.Interval;
import se.obvonia.util.XUtils;

public class VehicleContainerObject {

	/**
	 * Marker opacity on a 0–255 scale: the unselected alpha is computed from ALPHA_MAX, and update
	 * hides the marker once that value is ALPHA_MIN or below.
	 */
	public static final int ALPHA_MAX = 150;
	public static final int ALPHA_MIN = 32;

	/**
	 * Age bounds in milliseconds, 65 s and 120 s, measured as now minus vehicle.time and passed to
	 * Interval.convert together with the alpha bounds.
	 */
	public static final long AGE_START = 65 * 1000L;
	public static final long AGE_END = 120 * 1000L;

	/**
	 * Marker bitmap size before DrawUtils.getImageSize scales it. Moving icons use width × height,
	 * and still icons use a width × width square.
	 */
	private static final int MARKER_BITMAP_SIZE_HEIGHT = 24;
	private static final int MARKER_BITMAP_SIZE_WIDTH = 16;

	/**
	 * Guards clear(), so the four static maps are recycled and emptied as one unit.
	 */
	private static final Object LOCK = new Object();

	private static final IntegerMap vehicleImagesStillSelected = new IntegerMap();
	private static final IntegerMap vehicleImagesMovingSelected = new IntegerMap();

	private static final IntegerMap vehicleImagesStill = new IntegerMap();
	private static final IntegerMap vehicleImagesMoving = new IntegerMap();

	/**
	 * Recycles every Bitmap value in each of the four maps before clearing that map. Non-Bitmap
	 * values are skipped but still removed.
	 */
	public static void clear() {
		synchronized (LOCK) {
			// RECYCLE
			for (Object o : vehicleImagesStillSelected.values()) {
				if (o instanceof Bitmap) {
					((Bitmap) o).recycle();
				}
			}
			// CLEAR
			vehicleImagesStillSelected.clear();

			// RECYCLE
			for (Object o : vehicleImagesMovingSelected.values()) {
				if (o instanceof Bitmap) {
					((Bitmap) o).recycle();
				}
			}
			// CLEAR
			vehicleImagesMovingSelected.clear();

			// RECYCLE
			for (Object o : vehicleImagesStill.values()) {
				if (o instanceof Bitmap) {
					((Bitmap) o).recycle();
				}
			}
			// CLEAR
			vehicleImagesStill.clear();

			// RECYCLE
			for (Object o : vehicleImagesMoving.values()) {
				if (o instanceof Bitmap) {
					((Bitmap) o).recycle();
				}
			}
			// CLEAR
			vehicleImagesMoving.clear();
		}
	}

	public Marker marker;
	public Polyline tail;
	public Marker vehicleNumber;

	public static enum MARKER_ICON {
		NONE, MOVING, STILL;
	}
	/**
	 * Icon type last set on the marker. NONE makes the next setNewIcon call redraw whatever type
	 * it asks for.
	 */
	private MARKER_ICON currentMarkerIcon = MARKER_ICON.NONE;
	/**
	 * Lateness type the label bitmap was last drawn for. Integer.MIN_VALUE is also the value
	 * getLineDevBitmap treats as "no lateness image".
	 */
	private int currentDeviation = Integer.MIN_VALUE;

	/**
	 * Set by init and cleared by both cleanup methods. convertPadding and the tail need it, and
	 * both are reached only while the markers from init exist.
	 */
	private GoogleMap map;
	public Vehicle vehicle;

	//-------------------------------------
	// ID
	//-------------------------------------
	private ArrayList<LatLng> list = new ArrayList<LatLng>();
	/**
	 * Hashes the concatenated line name, destination and departure strings, so two objects for the
	 * same trip get the same ID. Returns -1 once cleanUp has removed the vehicle.
	 */
	public int getID() {
		if (vehicle != null) {
			StringBuilder sb = new StringBuilder();

			sb.append(vehicle.lineName);
			sb.append(vehicle.lineTowards);
			sb.append(vehicle.deptime);

			return sb.toString().hashCode();
		}
		return -1;
	}

	//----------------------------------------
	// INIT
	//----------------------------------------
	public VehicleContainerObject(Vehicle v) {
		vehicle = v;
	}

	//----------------------------------------
	// INIT
	//----------------------------------------
	public VehicleContainerObject(Vehicle v, GoogleMap m) {
		vehicle = v;
		init(m);
	}

	//----------------------------------------
	// ON_MARKER_CLICK
	//----------------------------------------
	public boolean onMarkerClick(Marker m) {
		if (m != null) {
			if (m.equals(marker)) { return true; }
			if (m.equals(vehicleNumber)) { return true; }
		}
		return false;
	}

	//----------------------------------------
	// ON_SELECTED
	//----------------------------------------
	public void onSelected() {
		if (vehicle != null) {
			setNewIconForced(vehicle.speed, true);
		}
	}

	//----------------------------------------
	// ON_UNSELECTED
	//----------------------------------------
	public void onUnselected() {
		if (vehicle != null) {
			setNewIconForced(vehicle.speed, false);
		}
	}

	//----------------------------------------
	// UPDATE LINE AND DEV
	// Does only update the icon if DEVIATION has changed!
	//----------------------------------------
	public void updateLineAndDev(boolean selected) {
		try {
			updateLineAndDev(vehicle.coords.get(-1), selected);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			//  NOTHING
		}
	}

	//----------------------------------------
	// UPDATE LINE AND DEV
	//----------------------------------------
	private void updateLineAndDev(LatLng latlng, boolean selected) {
		// The label exists only between init and cleanup, so this also means map is set for
		// convertPadding below.
		if (vehicleNumber == null) { return; }
		//------------------------------------
		// NULL
		//------------------------------------
		if (latlng == null) {
			vehicleNumber.setVisible(false);
			return;
		}

		// The label is shown only for unselected vehicles. Its bitmap is rebuilt only when the
		// lateness type differs from the one last drawn.
		if (!selected) {
			if (vehicle.getLatenessType() != currentDeviation) {
				
				Bitmap b = getLineDevBitmap(vehicle);
	
				// currentDeviation is not updated on this path, so the next call tries to build
				// the bitmap again.
				if (b == null) {
					vehicleNumber.setVisible(false);
					return;
				}
	
				BitmapDescriptor i = BitmapDescriptorFactory.fromBitmap(b);
				vehicleNumber.setIcon(i);
				b.recycle();
	
				currentDeviation = vehicle.getLatenessType();
			}
	
			if (!vehicleNumber.isVisible()) {
				vehicleNumber.setVisible(true);
			}
	
			// Moved on every call, even without a redraw, because the padding is computed in
			// screen pixels and depends on the current projection.
			vehicleNumber.setPosition(convertPadding(latlng));
		}
		//------------------------------------
		// VISIBLE
		//------------------------------------
		else if (vehicleNumber.isVisible()) {
			vehicleNumber.setVisible(false);
		}
	}

	/**
	 * Refills and returns the same ArrayList on every call. The polyline reads it when it is
	 * passed in, and the next call overwrites its contents.
	 */
	private List<LatLng> toList() {
		list.clear();
		for (int i = 0; i < vehicle.coords.size(); i++) {
			list.add(vehicle.coords.get(i));
		}
		return list;
	}

	//----------------------------------------
	// UPDATE
	// Bestämma polylineoptions, alpha
	//----------------------------------------
	public void update(long now, boolean selected) {
		/* MARKER
		 * - Om NULL, är hela "VehicleContainerObject" NULL, inga
		 * paint får göras! Hela objektet måste initialiseras först.
		 */
		if (marker != null) {
			int alpha;
			if (!selected) {
				alpha = (int)Interval.convert(now - vehicle.time, AGE_START, AGE_END, ALPHA_MAX, 0L);
			}
			//------------------------------------
			// SELECTED
			//------------------------------------
			else {
				alpha = 255;
			}

			if (alpha > ALPHA_MIN) { 
				if (!marker.isVisible()) { // DON'T CALL THIS IF ALREADY VISIBLE
					marker.setVisible(true);
				}
	
				//--------------------------------
				// MOVE
				// - ÄVEN UPPDATERA TEXT
				//--------------------------------
				LatLng latlng = null;
				try {
					latlng = vehicle.coords.get(-1);
				}
				catch (ArrayIndexOutOfBoundsException e) {
					// NOTHING
				}
			
				// Without a position, the marker and label are hidden, but the icon, rotation and
				// alpha are still applied below.
				if (latlng != null) {
					marker.setPosition(latlng);
					updateLineAndDev(latlng, selected);
				}
				else {
					marker.setVisible(false);
					if (vehicleNumber != null) {
						vehicleNumber.setVisible(false);
					}
				}
	
				//--------------------------------
				// ICON
				//--------------------------------
				setNewIcon(vehicle.speed, selected);
				marker.setRotation(vehicle.course);
				// Centre anchor, so the course rotation turns the icon about the vehicle position.
				marker.setAnchor(0.5f, 0.5f);
				marker.setAlpha((float)alpha / 255f);
	
				//--------------------------------
				// POLYLINE
				//--------------------------------
				if (selected) {
					// The tail is created on the first selected update in colour slot 7, with
					// zIndex 2 so it sits above the markers at zIndex 1. Later updates only
					// replace its points, and it is removed as soon as the vehicle is unselected.
					if (tail == null) {
						PolylineOptions line = new PolylineOptions();
						line.color(vehicle.colors[7]);
						line.width(DrawUtils.getImageSize(4));
						line.geodesic(false);
						line.addAll(toList());
						line.zIndex(2);
			
						tail = map.addPolyline(line);
					}
					else {
						tail.setPoints(toList());
					}
				}
				else {
					if (tail != null) {
						tail.remove();
						tail = null;
					}
				}
			}
			else if (marker.isVisible()) {
				marker.setVisible(false);
				vehicleNumber.setVisible(false);
				if (tail != null) {
					tail.remove();
					tail = null;
				}
			}
		}
	}

	//----------------------------------------
	// SET NEW ICON
	//----------------------------------------
	public void setNewIcon(short speed, boolean selected) {
		// A positive speed counts as moving. Zero or negative counts as still.
		setNewIcon((speed > 0) ? MARKER_ICON.MOVING : MARKER_ICON.STILL, selected);
	}

	//----------------------------------------
	// SET NEW ICON
	//----------------------------------------
	public void setNewIcon(MARKER_ICON markerIcon, boolean selected) {
		/*
		 * TURBO: ÄNDRAR INTE EN IKON
		 * SOM ÄR IDENTISK MED VIKAN
		 * DEN HADE!
		 */
		if (markerIcon != currentMarkerIcon) {
			setNewIconForced(markerIcon, selected);
		}
	}

	//----------------------------------------
	// SET NEW ICON
	//----------------------------------------
	public void setNewIconForced(short speed, boolean selected) {
		setNewIconForced((speed > 0) ? MARKER_ICON.MOVING : MARKER_ICON.STILL, selected);
	}

	//----------------------------------------
	// SET NEW ICON
	//----------------------------------------
	private void setNewIconForced(MARKER_ICON markerIcon, boolean selected) {
		if (marker != null) {
			BitmapDescriptor i = getBitmapDescriptor(selected);
	
			marker.setIcon(i);

			currentMarkerIcon = markerIcon;
		}
	}
	
	//----------------------------------------
	// GET BITMAP DESCRIPTOR
	//----------------------------------------
	private BitmapDescriptor getBitmapDescriptor(boolean selected) {
		BitmapDescriptor descriptor = null;
		Bitmap b = getBitmap(vehicle, selected);
		descriptor = BitmapDescriptorFactory.fromBitmap(b);
		b.recycle();
		return descriptor;
	}

	//----------------------------------------
	// CLEAN UP
	//----------------------------------------
	public void cleanUp() {
		if (marker != null) {
			marker.remove();
			marker = null;
		}
		if (tail != null) {
			tail.remove();
			tail = null;
		}
		if (vehicleNumber != null) {
			vehicleNumber.remove();
			vehicleNumber = null;
		}

		map = null;
		vehicle = null;
	}

	//----------------------------------------
	// CLEAN UP MARKERS
	// - TROTS ATT "VEHICLE" FINNS KVAR, MEN
	// ATT MAN VILL TA BORT MARKERS I KARTAN
	//----------------------------------------
	public void cleanUpMarkers() {
		if (marker != null) {
			marker.remove();
			marker = null;
		}
		if (tail != null) {
			tail.remove();
			tail = null;
		}
		if (vehicleNumber != null) {
			vehicleNumber.remove();
			vehicleNumber = null;
		}

		map = null;
		currentMarkerIcon = MARKER_ICON.NONE;
	}

	//----------------------------------------
	// CONVERT_PADDING
	// - Shifts the position half a marker width
	// to the right on screen
	//----------------------------------------
	private LatLng convertPadding(LatLng latlng) {
		Point p = map.getProjection().toScreenLocation(latlng);
		p.x = p.x + (DrawUtils.getImageSize(MARKER_BITMAP_SIZE_WIDTH) / 2);
		LatLng newLatLng = map.getProjection().fromScreenLocation(p);

		return (newLatLng != null) ? newLatLng : latlng;
	}

	//+------------------------------------------------------------+
	//|                       I N I T I A L I S E                  |
	//+------------------------------------------------------------+

	//----------------------------------------
	// INIT
	//----------------------------------------
	public void init(GoogleMap m) {
		init(m, false);
	}

	//----------------------------------------
	// INIT
	//----------------------------------------
	public void init(GoogleMap m, boolean visible) {
		if (vehicle != null) {
			//--------------------------------
			// ADD VEHICLE
			//--------------------------------
			map = m;
			MarkerOptions marker1Opt = new MarkerOptions();
			MarkerOptions marker2Opt = new MarkerOptions();
	
			LatLng latlng = null;
			try {
				latlng = vehicle.coords.get(-1);
			}
			catch (ArrayIndexOutOfBoundsException e) {
				latlng = new LatLng(0, 0);
			}
	
			marker1Opt.visible(visible);
			marker2Opt.visible(visible);
			marker1Opt.position(latlng);
			marker2Opt.position(convertPadding(latlng));
	
			marker1Opt.flat(true);
			marker1Opt.rotation(vehicle.course);
			marker1Opt.alpha(VehicleContainerObject.ALPHA_MAX);
			marker1Opt.zIndex(1);
			marker1Opt.icon(getBitmapDescriptor(false));
	
			marker2Opt.zIndex(1);
	
			marker = map.addMarker(marker1Opt);
			marker.setAlpha((float)VehicleContainerObject.ALPHA_MAX);

			//--------------------------------
			// TEXT
			//--------------------------------
			marker2Opt.flat(true);
	
			Bitmap b = getLineDevBitmap(vehicle);
			if (b != null) {
				BitmapDescriptor i = BitmapDescriptorFactory.fromBitmap(b);
				marker2Opt.icon(i);
				b.recycle();
			}
			else {
				marker2Opt.visible(false);
			}
			
			vehicleNumber = map.addMarker(marker2Opt);
		}
	}

	//----------------------------------------
	// GET LINE DEV BITMAP
	// - Line name followed by the deviation image
	//----------------------------------------
	private static Bitmap getLineDevBitmap(Vehicle vehicle) {
		XPaint text = new XPaint();

		text.setAntiAlias(true);
		text.setTextSize(DrawUtils.getTextSize(14));
		text.setFakeBoldText(true);

		try {
			//--------------------------------------
			// RTimage måste finnas!!!
			//--------------------------------------
			if (vehicle.getLatenessType() != Integer.MIN_VALUE) {
				Bitmap deviation = DrawUtils.getResourceImage(DrawUtils.RES_RTIMAGE[vehicle.getLatenessType()]);

				if (deviation != null) {
					String t = vehicle.lineName + " ";
					int stringWidth = (int)text.measureText(t);

					int width = stringWidth + deviation.getWidth();
	
					int deviationHeight = deviation.getHeight();
					int textHeight = text.getTextHeight();
	
					int height = (deviationHeight > textHeight) ? deviationHeight : textHeight;
	
					Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	
					Canvas c = new Canvas(b);
	
					drawLineDevBitmap(c, deviation, t, stringWidth, deviationHeight, text);
	
					return b;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	//----------------------------------------
	// DRAW LINE DEV BITMAP
	//----------------------------------------
	private static void drawLineDevBitmap(Canvas canvas, Bitmap image, String text, int textWidth, int imageHeight, XPaint paint) {
		int h = canvas.getHeight() / 2;

		//--------------------------------------
		// HEIGHT RELATED TO HEIGHT IN CANVAS
		//--------------------------------------
		canvas.drawText(text, 0, h + paint.getTextHeight() / 4, paint);
		canvas.drawBitmap(image, textWidth, h - imageHeight / 2, paint);
	}

	//+---------------------------------------------------------------+
	//|                          G E T   B I T M A P                  |
	//+---------------------------------------------------------------+

	//----------------------------------------
	// GET BITMAP
	//----------------------------------------
	private static Bitmap getBitmap(Vehicle vehicle, boolean selected) {
		int color = vehicle.colors[4];
		Bitmap b;
		if (vehicle.speed > 0) {
			b = Bitmap.createBitmap(DrawUtils.getImageSize(MARKER_BITMAP_SIZE_WIDTH), DrawUtils.getImageSize(MARKER_BITMAP_SIZE_HEIGHT), Bitmap.Config.ARGB_4444);
			drawMoving(new Canvas(b), color, 0xFF000000, selected);
		}
		else {
			int size = DrawUtils.getImageSize(MARKER_BITMAP_SIZE_WIDTH);
			b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
			drawStill(new Canvas(b), color, 0xFF000000, selected);
		}

		return b;
	}

	//+---------------------------------------------------------------+
	//|                        D R A W   S T I L L                    |
	//+---------------------------------------------------------------+

	private static void drawStill(Canvas canvas, int colorFill, int colorStroke, boolean selected) {
		//------------------------------------
		// THE RADIUS IS ACTUALLY THE WIDTH DIVIDED BY 2
		//------------------------------------
		float px = canvas.getWidth() / 2;
		// px is the integer half of the width, used as both centre and outer radius. When
		// selected, a full circle in the stroke colour is drawn first and the fill circle is cox
		// smaller, leaving a ring. Width 32 with cox 4 gives a black radius-16 disc under a
		// radius-12 fill.
		float r;

		Paint p = paint;
		p.setAntiAlias(true);
		if (selected) {
			// Outer circle in the stroke color, fill drawn inside it
			float cox = DrawUtils.getImageSize(2);
			p.setStyle(Paint.Style.FILL);
			p.setColor(colorStroke);
			p.setStrokeWidth(cox);
			canvas.drawCircle(px, px, px, p);
			r = px - cox;
		}
		else {
			p.setStyle(Paint.Style.FILL);
			r = px;
		}
		p.setColor(colorFill);
		canvas.drawCircle(px, px, r, p);
	}

	//+---------------------------------------------------------------+
	//|                       D R A W   M O V I N G                   |
	//+---------------------------------------------------------------+

	private static Path path;

	/**
	 * The arrowhead path is built once from the first canvas's size and reused for every later
	 * call. On a 32×48 canvas it runs through (0,48), (16,36), (32,48) and (16,0). When selected,
	 * its outline is then stroked in black over the fill.
	 */
	private static void drawMoving(Canvas canvas, int colorFill, int colorStroke, boolean selected) {
		float cox = DrawUtils.getImageSize(2);

		if (path == null) {
			float x_0 = 0;
			float x_1 = canvas.getWidth();
			float x_c = x_1 / 2f;
			
			float y_0 = 0;
			float y_1 = canvas.getHeight();
			float y_m = y_1 / 4f;

			path = new Path();
			path.moveTo(x_0, y_1);
			path.lineTo(x_c, y_1 - y_m);
			path.lineTo(x_1, y_1);
			path.lineTo(x_c, y_0);
			path.close();
		}

		Paint p = paint;
		mPaint(p, colorFill, cox, true);

		LogUtils.d("Color", Integer.toHexString(colorFill));

		canvas.drawPath(path, p);

		if (selected) {
			p.setStyle(Paint.Style.STROKE);
			p.setColor(colorStroke);
			p.setStrokeWidth(DrawUtils.getImageSize(2));
			canvas.drawPath(path, p);
		}
	}

	/**
	 * Shared by drawStill and drawMoving. Each resets style, anti-aliasing and colour before
	 * drawing.
	 */
	private static final Paint paint = new Paint();

	/**
	 * Sets fill style, anti-aliasing and colour. The width and mitr arguments are not used.
	 */
	private static void mPaint(Paint p, int color, float width, boolean mitr) {
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		p.setColor(color);
	}

	//+------------------------------------------------------------+
	//|                       E Q U A L S                          |
	//+------------------------------------------------------------+

	public boolean equals(Object o) {
		if (o == this) return true;
		if (o instanceof VehicleContainerObject) {
			VehicleContainerObject n = (VehicleContainerObject)o;

			if (XUtils.equals(vehicle, n.vehicle)) {
				return true;
			}
		}
		return false;
	}
}
