/*
 * Draws live vehicles on a VTM map as bitmap markers: an arrow rotated to the vehicle's course
 * when it moves with a known course, a filled circle otherwise, plus a second marker that carries
 * the line name and a lateness icon. For the selected vehicle it also draws the tail of its
 * reported coordinates and its journey route as two polylines. Callers feed data through
 * setVehicleList, setSelectedVehicle and invalidateLayer, each of which ends in draw(). draw()
 * finds each vehicle's existing marker by Vehicle equality and updates it in place, and it wipes
 * every marker and path every five minutes or after clearOverride(). reArrangeLayers keeps a fixed
 * stacking order between these layers and the external ones passed to setMapObjects.
 */
package se.obvonia.android.mobitime.map.vtm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PorterDuff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.theme.styles.LineStyle;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.Interval;
import se.obvonia.util.XUtils;

public class VehicleVTMOverlay {
	public interface OnVehicleClickListener {
        void onVehicleClicked(Vehicle vehicleTapped);
    }

	/**
	 * Raw map of externally owned layers: reArrangeLayers reads key 0 as an ItemizedLayer and key
	 * 2 as a List of PathLayer.
	 */
	private IntegerMap mapObjects;
	/**
	 * A label's text is drawn only when the vehicle's alpha is above this value, and the
	 * comparison is also part of the label cache key.
	 */
	private static final int ALPHA_MIN = 32;
	private static final int MARKER_BITMAP_SIZE_WIDTH = 16;
	private static final int MARKER_BITMAP_SIZE_HEIGHT = 24;
	private static final int MARKER_BITMAP_STOPPED_SIZE_WIDTH = 24;
	private static final int MARKER_BITMAP_STOPPED_SIZE_HEIGHT = 24;
	private static final float TAIL_STROKE_WIDTH = 3.0f;
	private static final float JMP_STROKE_WIDTH = 1.5f;
	/**
	 * Replaced as a whole by setVehicleList; draw() iterates it and getRouteMap looks up mapRoutes
	 * by each vehicle's mapRouteId.
	 */
	private IntegerMap<Vehicle> vehicleList = new IntegerMap<>();
	private IntegerMap<JourneyMapPath> mapRoutes = new IntegerMap<>();

	public void setMapObjects(IntegerMap obs) {
        mapObjects = obs;
        reArrangeLayers();
    }
	
	private boolean isFirstSet = true;
	
	/**
	 * Exceptions are swallowed, so a failure part way leaves the later fields set. Afterwards
	 * draw() skips the vehicle loop because vehicleList is null, and getRouteMap returns null
	 * because its lookup throws.
	 */
	public void onDestroy() {
		try {
			LogUtils.d("Ondestroy");
			markerLayer.removeAllItems();
			vehicleInformationLayer.removeAllItems();
			pathLayer.clearPath();
			pathTailLayer.clearPath();
			
			mapObjects = null;
			vehicleList = null;
			mapRoutes = null;
			lineAndNameCache.clear();
			vehicleStoppedCache.clear();
			selectedVehicle = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Field initializers such as mCanvas, mMatrix and the caches run before this body, which is
	 * why createVehicleBitmap can already be called here.
	 */
	public VehicleVTMOverlay(MapView mapView) {
		this.mapView = mapView;
		paint = new XPaint(XPaint.p);
		linePaint = new XPaint(XPaint.p);
		paint.setDither(true);
		paint.setAntiAlias(true);
		linePaint.setDither(true);
		linePaint.setAntiAlias(true);

		// Placeholder style shared by both path layers until drawPath and drawTailPath install
		// per-vehicle colours and widths.
		LineStyle lineStyle = new LineStyle(0, "", linePaint.getColor(), linePaint.getStrokeWidth(),
	                Paint.Cap.BUTT, true, 1, 0, 0, 0, -1, 0, false, null, true,
	                null, 30, 200, false);
		pathLayer = new PathLayer(mapView.map(), lineStyle);
		pathTailLayer = new PathLayer(mapView.map(), lineStyle);
		mapView.map().layers().add(pathLayer);
		mapView.map().layers().add(pathTailLayer);

		// With no colour row this renders the unrotated opaque red arrow, used as the layer's
		// default symbol.
		Bitmap vehicleBitmap = createVehicleBitmap(false);
		AndroidBitmap markerBitmap = new AndroidBitmap(vehicleBitmap);
		MarkerSymbol symbol = new MarkerSymbol(markerBitmap, MarkerSymbol.HotspotPlace.CENTER);
		markerLayer = new ItemizedLayer(mapView.map(), new ArrayList<MarkerInterface>(), symbol,
				new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
			@Override
			public boolean onItemSingleTapUp(int index, MarkerInterface item) {
				LogUtils.d("Vehicle tapped");
				// The cast holds because every item added to markerLayer in this class is a
				// Marker.
				Vehicle vehicle = ((Marker) item).getVehicle();
				for(OnVehicleClickListener listener : vehicleClickListeners) {
					listener.onVehicleClicked(vehicle);
				}
				return false;
			}

			@Override
			public boolean onItemLongPress(int index, MarkerInterface item) {
				return false;
			}
		});
		mapView.map().layers().add(markerLayer);

		// Same bitmap as the vehicle layer, but anchored at its bottom centre; this layer gets no
		// gesture listener, so labels do not react to taps.
		MarkerSymbol infoSymbol = new MarkerSymbol(markerBitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
		vehicleInformationLayer = new ItemizedLayer(mapView.map(), new ArrayList<MarkerInterface>(), infoSymbol, null);
		mapView.map().layers().add(vehicleInformationLayer);
		mapView.map().updateMap(true);
	}
	
	private ItemizedLayer markerLayer;
	private ItemizedLayer vehicleInformationLayer;
	
	private MapView mapView;
	

	private XPaint paint;
	private XPaint linePaint;
	
	private PathLayer pathLayer;
	private PathLayer pathTailLayer;
	
    private List<OnVehicleClickListener> vehicleClickListeners = new ArrayList<OnVehicleClickListener>();

	private Vehicle selectedVehicle;

	private boolean hasDrawnPath = false;
	
    /**
     * 1000 * 60 * 5 = 300000 ms.
     */
    final int CLEAR_INTERVAL = 1000*60*5; //every 5 mins
    /**
     * Re-entry guard for draw(); it is reset on both the normal and the exception path.
     */
    boolean isDrawing = false;
    /**
     * Zero means no draw has run yet; the first draw() sets it to the current time instead of
     * clearing.
     */
    long lastClear = 0;

	public void invalidateLayer() {
		draw();
	}
	
	public void setVehicleList(IntegerMap<Vehicle> vehicleList, IntegerMap<JourneyMapPath> mapRoutes) {
		this.vehicleList = vehicleList;
		this.mapRoutes = mapRoutes;
		reArrangeLayers();
		LogUtils.d("Setting vehicle list");
		invalidateLayer();
	}
	
    /**
     * Removing all vehicle markers forces each one to be rebuilt, so the old and new selection get
     * the right outline. Resetting hasDrawnPath lets drawPath install the new route on the next
     * draw.
     */
    public void setSelectedVehicle(Vehicle vehicle) {
    	try {
			selectedVehicle = vehicle;
			markerLayer.removeAllItems();
	
			pathLayer.clearPath();
			hasDrawnPath = false;
			LogUtils.d("Setting selected vehicle");
			LogUtils.pretty_object(vehicle);
	    	invalidateLayer();
    	} catch (Exception e) {
    		LogUtils.print_stacktrace(e);
    	}
    }
    
    private boolean shouldReArrangeLayers = true;
	/**
	 * Resulting order from bottom to top: external road paths, route path, tail path, external
	 * fixed layer, vehicle markers, label markers. A failed cast leaves whatever was read before
	 * it, and the rest is still re-added.
	 */
	private void reArrangeLayers() {
		LogUtils.print_trace();
		if(mapObjects == null) {
			return;
		}
		
		ItemizedLayer fixedLayer = null;
		List<PathLayer> roadsLayer = null;
		try {
			fixedLayer = (ItemizedLayer) mapObjects.get(0);
			if(fixedLayer != null) {
				mapView.map().layers().remove(fixedLayer);
			}
			roadsLayer = (List<PathLayer>) mapObjects.get(2);
			if(roadsLayer != null) {
				for (PathLayer roadLayer : roadsLayer) {
					mapView.map().layers().remove(roadLayer);
				}
			}
		} catch (Exception e) {
			
		}

		// Each own layer is removed before it is re-added, so it is not added twice.
		mapView.map().layers().remove(pathLayer);
		mapView.map().layers().remove(pathTailLayer);
		mapView.map().layers().remove(markerLayer);
		mapView.map().layers().remove(vehicleInformationLayer);
		
		if(roadsLayer != null) {
			for (PathLayer roadLayer : roadsLayer) {
				mapView.map().layers().add(roadLayer);
			}
		}
		if(pathLayer != null) {
			mapView.map().layers().add(pathLayer);
		}
		mapView.map().layers().add(pathTailLayer);
		if(fixedLayer != null) {
			mapView.map().layers().add(fixedLayer);
		}
		mapView.map().layers().add(markerLayer);
		mapView.map().layers().add(vehicleInformationLayer);
	}
	
	public void addOnVehicleClickListener(OnVehicleClickListener listener) {
		if(listener != null) {
			vehicleClickListeners.add(listener);
		}
	}
	
    /**
     * Returns true only when a route is on the map. Once hasDrawnPath is set, later calls return
     * at once without touching pathLayer until something resets the flag.
     */
    private boolean drawPath() {
    	try {
    		if(hasDrawnPath) {
    			return false;
    		}
    		
    		JourneyMapPath rd = this.getSelectedVehicleJourneyMapPath();
    		if(rd != null) {
    			if(hasDrawnPath) {
    				return false;
    			}
    			if(rd.childs != null) {
    	    		List<GeoPoint> vtmPoints = new ArrayList<GeoPoint>();
    	    	
    	    		for(JourneyMapPath j : rd.childs) {
    	    			GeoPoint[] points = j.getVTMCoordinates();
    	    			// The LinkedHashSet drops repeated points inside one child but keeps
    	    			// first-seen order, e.g. A,B,A,C becomes A,B,C. Repeats across different
    	    			// children are kept.
    	    			List<GeoPoint> tmpList = new ArrayList<GeoPoint>(new LinkedHashSet(Arrays.asList(points)));
    	    			
    	    			for(GeoPoint g : tmpList) {
    	    				vtmPoints.add(g);
    	    			}
    	    		}
    	    		
    	    		// An empty result leaves hasDrawnPath false, so the route is tried again on
    	    		// the next draw.
    	    		if(vtmPoints.size() > 0) {
	    				int color = selectedVehicle.colors[10];
	    				LineStyle lineStyle = new LineStyle(0, "", color, DrawUtils.getImageSize(JMP_STROKE_WIDTH),
	    			                Paint.Cap.BUTT, true, 1, 0, 0, 0, -1, 0, false, null, true,
	    			                null, 30, 200, false);
	    				pathLayer.setStyle(lineStyle);
	    				pathLayer.setPoints(vtmPoints);
	    				hasDrawnPath = true;
    	    		}
    			}
    		}
    		mapView.map().render();
    	} catch (Exception e) {
    		LogUtils.print_stacktrace(e);
    		// A failure marks the path as not drawn, so draw() retries it.
    		hasDrawnPath = false;
    	}
    	
		return hasDrawnPath;
    }
    
    /**
     * Consumed and reset by the next draw(), which then clears like the five-minute timer.
     */
    boolean shouldClearOverride = false;
    public void clearOverride() {
    	shouldClearOverride = true;
    }
	private void draw() {
		try {
			if(isDrawing) {
				return;
			}
			boolean clear = false;
			isDrawing = true;
			
			long currTime = XUtils.getTime();
			if(lastClear == 0) lastClear = currTime;
			// Example: with lastClear at T, a draw at T + 300001 ms clears, and one at exactly T +
			// 300000 does not.
			if(lastClear + CLEAR_INTERVAL < currTime) {
				clear = true;
			}
			
			if(shouldClearOverride) {
				LogUtils.d("ClearOverride.");
				clear = true;
				shouldClearOverride = false;
			}	

			// Clearing drops markers and paths so they are rebuilt from current data. The two
			// bitmap caches are kept.
			if(clear) {
				LogUtils.d("Clearing");
				markerLayer.removeAllItems();
				vehicleInformationLayer.removeAllItems();
				pathLayer.clearPath();
				pathTailLayer.clearPath();
				hasDrawnPath = false;
				lastClear = currTime;
			}
			
			int textHeight = paint.getTextHeight();
			int textTop = paint.getTextTop();
			
			// Snapshot of the field; inside the loop the local boolean selectedVehicle shadows the
			// field.
			Vehicle sv = selectedVehicle;
			if(vehicleList != null) {
		    	Vehicle[] vehicles = vehicleList.values(new Vehicle[vehicleList.size()]);
	        	for(Vehicle v : vehicles) {
	        		boolean selectedVehicle = v.equals(sv);
	        		int[] colorRow;
	        		
	    			colorRow = v.colors;
	        			
	        		// Derives a value from the age of the last report, using the 65 s and 120 s
	        		// bounds and the 255 and 0 ends. Here it is only compared with ALPHA_MIN when
	        		// the label is built.
	        		int alpha = (int) Interval.convert(currTime - v.time, 65*1000, 120*1000, 255, 0);
	        		
	    			GeoPoint gp = v.getLastCoordinate();
	    			if(gp != null) {
	    				// Called for every vehicle, but only the selected one writes to
	    				// pathTailLayer.
	    				drawTailPath(v.coords.size(), selectedVehicle, v, colorRow);
	    				int bearing = v.course;
		    			// A course of -1 means no known heading, so such a vehicle gets the circle
		    			// even when it reports speed.
		    			if(v.speed >  0 && bearing != -1) {
		    				drawVehicleBitmap(v, gp, bearing, alpha, colorRow, selectedVehicle);
		       			} else {
		       				drawVehicleStoppedBitmap(gp, alpha, selectedVehicle, v, colorRow);
		       			}
		    			drawLineAndNameBitmap(gp, alpha, selectedVehicle, v, colorRow, textTop, textHeight);
		    		}
	        	}
			}
        	
	    	// Outside the loop this is the field again. With no selection only the tail is
	    	// cleared; the route path stays until hideRoute, setSelectedVehicle or a timed clear.
	    	if (selectedVehicle == null) {
	    		pathTailLayer.clearPath();
	    	} else {
				drawPath();
	    	}
	    	// populate and update make the layers pick up marker bitmaps and positions that were
	    	// changed in place.
	    	markerLayer.populate();
	    	markerLayer.update();
	    	vehicleInformationLayer.populate();
	    	vehicleInformationLayer.update();
	    	
	    	mapView.map().render();
	    	isDrawing = false;
		} catch(Exception e) {
			LogUtils.print_stacktrace(e);
			isDrawing = false;
		}
	}

	/**
	 * Stopped-vehicle circles keyed by background colour plus one for the selected outline. These
	 * bitmaps are shared between all vehicles with the same key.
	 */
	private HashMap<Integer, Bitmap> vehicleStoppedCache = new HashMap<Integer, Bitmap>();
	/**
	 * The marker found for this vehicle may be its arrow marker, because moving and stopped
	 * renderings share one marker per vehicle in markerLayer.
	 */
	private void drawVehicleStoppedBitmap(GeoPoint gp, int alpha, boolean selectedVehicle, final Vehicle v, int[] colorRow) {
		final android.graphics.Paint p = new android.graphics.Paint();
		final int iconWidth = DrawUtils.getImageSize(MARKER_BITMAP_STOPPED_SIZE_WIDTH);
		final int iconHeight = DrawUtils.getImageSize(MARKER_BITMAP_STOPPED_SIZE_HEIGHT);
		final Canvas c;
		Marker marker = null;
		Marker mOrg = null;
		
    	for(MarkerInterface item : markerLayer.getItemList()) {
    		Marker mDef = (Marker) item;
    		if(mDef.getVehicle().equals(v)) {
    			mOrg = mDef;
    			break;
    		}
    	}
    	
    	Bitmap finalBitmap = null;
    	
       	int bgColor = colorRow[4];
       	int cacheid = bgColor + (selectedVehicle ? 1 : 0);

    	finalBitmap = vehicleStoppedCache.get( cacheid );
    	// A new key gives a blank bitmap that is filled below. The vehicle's old marker is
    	// removed, so a fresh marker is added with the new bitmap.
    	if(finalBitmap == null) {
			finalBitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_4444);
			vehicleStoppedCache.put(cacheid, finalBitmap);
			if(mOrg != null) {
				markerLayer.removeItem(mOrg); //Remove this marker so we can add another
			}
    	} else {
    		// With a cached bitmap, an existing marker is moved and reskinned. If the vehicle has
    		// no marker yet, marker stays null and the else branch paints the same circle onto the
    		// shared cached bitmap again before adding one.
    		marker = mOrg; //Set marker to this marker
    	}
		
		//MARKER ADDING
		if(marker != null) {
        	marker.geoPoint = gp;
        	marker.setBitmap(finalBitmap, MarkerSymbol.HotspotPlace.CENTER);
        } else {
        	// The circle has radius getImageSize(8) and is centred in a bitmap of getImageSize(24)
        	// on each side. Selection adds a black stroke of width getImageSize(2) on the same
        	// circle.
        	c = new Canvas(finalBitmap);
			final float x = iconWidth / 2;
			final float y = iconHeight / 2;
        	p.setColor( bgColor );
        	c.drawCircle(x, y, DrawUtils.getImageSize(8), p);
			
        	if(selectedVehicle) {
        		LogUtils.d("Drawing stopped selectedVehicle");
        		android.graphics.Paint.Style prevStyle = p.getStyle();
            	int color = p.getColor();
            	
    			p.setStyle(android.graphics.Paint.Style.STROKE);
    			p.setStrokeWidth(DrawUtils.getImageSize(2));
    			p.setColor(0xFF000000);
    			
				c.drawCircle(x, y, DrawUtils.getImageSize(8), p);
				
		    	p.setStyle(prevStyle);
		    	p.setColor(color);
        	}
        	
            Marker m = new Marker("","",gp, v, finalBitmap);
            try {
            	markerLayer.addItem(m);
            } catch(Exception e) {
            	LogUtils.print_stacktrace(e);
            }
        }
	}
	
	/**
	 * -1 means the vehicle has no route; a failed lookup (for example after onDestroy nulled
	 * mapRoutes) also yields null.
	 */
	private JourneyMapPath getRouteMap(int mapRoutId) {
		JourneyMapPath rd = null;
		if (mapRoutId != -1) {
			try {
				rd = this.mapRoutes.get(mapRoutId);
			} catch(Exception e) {
				rd = null;
			}
		}
		return rd;
	}
	private JourneyMapPath getSelectedVehicleJourneyMapPath() {
		JourneyMapPath rd = null;
		if(selectedVehicle != null) {
			rd = getRouteMap(selectedVehicle.mapRouteId);
		}
		return rd;
	}

	/**
	 * Re-applies the current selection, which clears the markers and the route path so both are
	 * redrawn by the draw() inside setSelectedVehicle.
	 */
	public boolean showRoute() {
		setSelectedVehicle(selectedVehicle);
		return true;
	}
	
	/**
	 * While a vehicle is selected, the next draw() calls drawPath, which sees hasDrawnPath false
	 * and draws the route again.
	 */
	public void hideRoute() {
		pathLayer.clearPath();
		hasDrawnPath = false;
	}
	
	/**
	 * Single scratch bitmap for every arrow; each call returns a new bitmap created from it, so
	 * the scratch can be cleared and reused.
	 */
	private Bitmap mVehicleBitmapCache = null;
	private HashMap<String, Bitmap> lineAndNameCache = new HashMap<String, Bitmap>();

	private Bitmap createVehicleBitmap(boolean selectedVehicle) {
		return createVehicleBitmap(selectedVehicle, null, 0, 0f);
	}
	final private Matrix mMatrix = new Matrix();
	/**
	 * Paints the arrow on the scratch bitmap, fills it with colorRow[4] or opaque red, and adds a
	 * black outline when selected. The result is rotated by the matrix; for angles that are not
	 * multiples of 90 the returned bitmap grows to the rotated bounding box.
	 */
	private Bitmap createVehicleBitmap(final boolean selectedVehicle, final int[] colorRow, final int alpha, final float rotation) {

	  	final Path path = new Path();
		final android.graphics.Paint p = new android.graphics.Paint();

		final int width = DrawUtils.getImageSize(MARKER_BITMAP_SIZE_WIDTH);
		final int height = DrawUtils.getImageSize(MARKER_BITMAP_SIZE_HEIGHT);
			
		if(mVehicleBitmapCache == null) {
			mVehicleBitmapCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		mCanvas.setBitmap(mVehicleBitmapCache);
		// Wipes the previous arrow, because the scratch bitmap is reused across calls.
		mCanvas.drawColor(0x000000, PorterDuff.Mode.CLEAR);
		
		// For a 16 by 24 bitmap the outline runs (0,24), (8,18), (16,24), (8,0): a point at the
		// top and a notch at the bottom centre.
		final int w2 = width / 2;
		final int h2 = height / 4;
		final float x = 0;
		final float y = height;
		
		//draw triangle
		path.moveTo(x, y); // bottom left
		path.lineTo(x + w2, y - h2); // inner notch at the bottom center
		path.lineTo(x + width, y); // draw bottom right
		path.lineTo(x + w2, y - (y - 0)); // up to the top center
		path.close(); // back to first point
		
		p.setStyle(android.graphics.Paint.Style.FILL);
        p.setAntiAlias(true);
        if(colorRow != null) {
        	p.setColor(colorRow[4]);
        } else {
        	p.setColor(0xFFFF0000);
        }
		
        mCanvas.drawPath(path, p);		

        if(selectedVehicle) {
			p.setStyle(android.graphics.Paint.Style.STROKE);
        	p.setColor(0xFF000000);
        	p.setStrokeWidth(DrawUtils.getImageSize(2));
        	
            mCanvas.drawPath(path, p);

			p.setStyle(android.graphics.Paint.Style.STROKE);
        }

        mMatrix.reset();
        mMatrix.postRotate(rotation);
        return Bitmap.createBitmap(mVehicleBitmapCache, 0, 0, mVehicleBitmapCache.getWidth(), mVehicleBitmapCache.getHeight(), mMatrix, true);
	}
	
	private Canvas mCanvas = new Canvas();
	
	/**
	 * Arrow bitmaps are not cached; a new rotated bitmap is built on every draw and swapped into
	 * the vehicle's marker or a new one.
	 */
	private void drawVehicleBitmap(Vehicle vehicle, GeoPoint gp, int rotation, int alpha, int[] colorRow, boolean selectedVehicle) {
		Bitmap finalBitmap = null;
    	Marker mOrg = null;
    	
    	MapPosition map = mapView.map().getMapPosition();
    	
    	for(MarkerInterface item : markerLayer.getItemList()) {
    		Marker mDef = (Marker) item;
    		if(mDef.getVehicle().equals(vehicle)) {
    			mOrg = mDef;
    			break;
    		}
    	}
    	
		// Adds the map bearing to the course, e.g. course 90 on a map with bearing 30 rotates the
		// arrow by 120 degrees.
		finalBitmap = createVehicleBitmap(selectedVehicle, colorRow, alpha, rotation + map.getBearing());
		if(mOrg != null) {
        	mOrg.geoPoint = gp;
        	mOrg.setBitmap(finalBitmap, MarkerSymbol.HotspotPlace.CENTER);
        } else {
			Marker m = new Marker("","",gp, vehicle, finalBitmap);
            try {
            	markerLayer.addItem(m);
            } catch(Exception e) {
            	LogUtils.print_stacktrace(e);
            }
        }
		
	}

	//Bitmap textCaching
    private void drawLineAndNameBitmap(GeoPoint gp, int alpha, boolean selected, final Vehicle v, int[] colorRow, int textTop, int textHeight) {
       	android.graphics.Paint p = new android.graphics.Paint();
		// Default label bitmap is getImageSize(120) wide and getImageSize(30) high.
		final int width = DrawUtils.getImageSize(MARKER_BITMAP_STOPPED_SIZE_WIDTH*5);
		final int height = DrawUtils.getImageSize(MARKER_BITMAP_STOPPED_SIZE_HEIGHT+6);
		int lineNameWidth = 0;
		int time = 0;
    	Bitmap finalBitmap = null;
    	Marker marker = null;
    	Marker mOrg = null;

    	//Text bitmap creation
    	p.setTextSize(DrawUtils.getTextSize(12));
    	
		lineNameWidth = v.lineName != null ? (int) DrawUtils.getImageSize(p.measureText(v.lineName)) : 0;
		// Needed width is two 14-unit gaps, the value returned by drawRealTimeImage on a
		// bitmapless canvas when lateness is known, another 14-unit gap before the text, and the
		// scaled name width.
		int totalSignWidth = DrawUtils.getImageSize(14) + DrawUtils.getImageSize(14);
		
		if(v.getLatenessType() != Integer.MIN_VALUE) {
			Canvas c = new Canvas();
			totalSignWidth += DrawUtils.drawRealTimeImage(c, 0, 0, v.getLatenessType());
		}
		
		int routeLineSpace = DrawUtils.getImageSize(14);
		totalSignWidth += routeLineSpace + lineNameWidth;

    	// Despite its name, time is the label bitmap width. If the sizes come to 28, 14 and a
    	// 40-wide name, the total 82 exceeds 60, half of a 120-wide default, so the bitmap is 82
    	// wide; a total of 42 keeps 120.
    	if(totalSignWidth > width / 2) {
    		time = totalSignWidth;
    	} else {
    		time = width;
    	}
    	
    	for(MarkerInterface item : vehicleInformationLayer.getItemList()) {
    		Marker mDef = (Marker) item;
    		if(mDef.getVehicle().equals(v)) {
    			mOrg = mDef;
    			break;
    		}
    	}
    	int lateness = v.getLatenessType();
    	// Example key: line name "4", lateness Integer.MIN_VALUE and visible gives
    	// "4-2147483648true". A null name becomes "null".
    	String key = v.lineName + lateness + (alpha > ALPHA_MIN);
    	// All selected labels share one key and are drawn without text, so their bitmap size comes
    	// from the first selected vehicle that created it.
    	if(selected) {
    		key = "empty"; //To make it static
    	}

    	finalBitmap = lineAndNameCache.get(key);
    	// As with stopped circles, a new key means a fresh bitmap and a replaced marker, while a
    	// cached key only moves and reskins the existing marker.
    	if(finalBitmap == null) {
			finalBitmap = Bitmap.createBitmap(time, height, Bitmap.Config.ARGB_4444);
			lineAndNameCache.put(key, finalBitmap);
			if(mOrg != null) {
				vehicleInformationLayer.removeItem(mOrg); //Remove this marker so we can add another
			}
    	} else {
    		marker = mOrg; //Set marker to this marker
    	}
		
		if(marker != null) {
        	marker.geoPoint = gp;
        	marker.setBitmap(finalBitmap, MarkerSymbol.HotspotPlace.CENTER);
        } else {
        	Canvas c = new Canvas(finalBitmap);
			final int x = time / 2;
			final int y = height / 2;
			//Text
            if(!selected && alpha > ALPHA_MIN) {
    			// The bitmap is centred on the vehicle, so starting at its middle plus a gap
    			// places the text to the right of the vehicle icon.
    			int xOffset = x + routeLineSpace; //Start after routeLineSpace
                int textXOffset = xOffset; //The new base x for drawText
                
                String drawString = v.lineName; //Get the lineName
                if(drawString != null) {
                    p.setColor( colorRow[2] );
                	p.setTextSize(DrawUtils.getTextSize(12));
                	drawString += " ";
                	// The baseline is set from the text height and top of the overlay's paint
                	// passed in from draw(). The lateness icon then starts after the name,
                	// including the trailing space.
                	c.drawText(drawString, textXOffset, y - textHeight / 2 + textTop, p);
                	xOffset = (int) (textXOffset + p.measureText(drawString));
                }
                //Side of marker
                int rlyC = v.getLatenessType();
            	if(rlyC != Integer.MIN_VALUE) { // Only real time
            		DrawUtils.drawRealTimeImage(c, xOffset, y, rlyC); //Draw with lateness
            	}
            }

            Marker m = new Marker("","",gp, v, finalBitmap);
            try {
            	vehicleInformationLayer.addItem(m);
            } catch(Exception e) {
            	LogUtils.print_stacktrace(e);
            }
        }
    	
    }

	/**
	 * The tail uses colorRow[7] and a stroke of TAIL_STROKE_WIDTH, twice the route's
	 * JMP_STROKE_WIDTH. It covers coordinate indices 0 to currSize - 1, and draw() passes the size
	 * of v.coords.
	 */
	private void drawTailPath(int currSize, boolean selectedVehicle, Vehicle v, int[] colorRow) {
    	if(selectedVehicle) {
			int color = colorRow[7];
			LineStyle lineStyle = new LineStyle(0, "", color, DrawUtils.getImageSize(TAIL_STROKE_WIDTH),
		                Paint.Cap.BUTT, true, 1, 0, 0, 0, -1, 0, false, null, true,
		                null, 30, 200, false);

    		pathTailLayer.setStyle(lineStyle);
    		List<GeoPoint> vps = new ArrayList<GeoPoint>();
			for(int i = 0; i < currSize; i++) {
				GeoPoint gp = v.getCoordinate(i);
				vps.add(gp);
			}
			pathTailLayer.setPoints(vps);
    	}
	}
	
}
