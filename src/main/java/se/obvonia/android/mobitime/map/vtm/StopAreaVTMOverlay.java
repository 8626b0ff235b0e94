/*
 * Shows stop areas as bitmap markers on a VTM map layer. The constructor creates and registers the
 * marker layer, adds a touch listener that redraws when a finger lifts, and starts loading a disc
 * cache for the region. Once that cache arrives, load looks up stop areas around the map centre,
 * from the cache or from the server, merges them into stopAreasLoaded and calls draw. draw
 * rebuilds the markers from that map and the current selection, and shows fewer or none when
 * zoomed out. Access to the shared disc manager goes through DISC_MANAGER_LOCK, and onDetach
 * releases the bitmap and cancels a pending fetch.
 */
package se.obvonia.android.mobitime.map.vtm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

import se.obvonia.android.helpers.DiscManager;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Tasks.FetchDiscTask;
import se.obvonia.android.mobitime.stoparea.Tasks.FetchStopAreaTask;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.StringUtils;

public class StopAreaVTMOverlay {

    /**
     * Compared in draw against getZoomLvl, which is the square root of the map scale, not a tile
     * zoom level.
     */
    private static final int DEFAULT_ZOOM_THRESHOLD = 200;

    private static final int SELECTED_ALPHA = 255;
    private static final int UNSELECTED_ALPHA = 70;

    private static final int RADIUS = 5000;
    private static final int MAX_COUNT = 250;
    private static final int RELOAD_DISTANCE = 5000;
    private static final int MIN_ZOOM = 12;

    private static final String BASE_URI = "/cgi/mtc/sall";

    // Guards access to the shared disc manager
    private static final Object DISC_MANAGER_LOCK = new Object();

    /**
     * A region equal to this value turns off the per-point region filter in draw.
     */
    private static final int REGION_NOT_SET = -1;
    private int zoomthreshold = DEFAULT_ZOOM_THRESHOLD;

    private XPaint paint;
    private int region;
    private DiscManager discManager;


    public static final int KEY_STOPAREA_LAYER = 0;

    private LayerPoint selected;
    /**
     * Keyed by layerpointId, so a stop returned by two lookups is held once. Entries are only
     * added or replaced here, never removed.
     */
    private HashMap<String, LayerPoint> stopAreasLoaded = new HashMap<>();
    public interface IOnLayerpointClickListener{
        void onLayerPointClicked(LayerPoint layerpoint);
    }
    private MapView mapView;
    private Bitmap stopAreaBitmap;

    private boolean shouldOnlyDrawSelectedLayerpoint;
    private boolean shouldAlwaysDrawSelected;
    private Point reusePoint;
    private GeoPoint prevLocation;
    private FetchStopAreaTask fetchStopAreaTask;
    private FetchStopAreaTask.IOnLoaded onLoadedCallback;
    private FetchDiscTask.IOnLoaded onDiscLoaded;
    private IOnLayerpointClickListener onLayerPointClickedListener;
    private boolean isClickable;
    private ItemizedLayer markerLayer;

    public StopAreaVTMOverlay(final MapView aMapView, Context context, Bitmap aStopAreaBitmap, int region,
                              IntegerMap layersHashMap, IOnLayerpointClickListener onLayerPointClickedListener) {
        super();
        this.mapView = aMapView;
        paint = new XPaint(XPaint.p);

        this.region = region;
        reusePoint = new Point();
        this.stopAreaBitmap = aStopAreaBitmap;
        this.onLayerPointClickedListener = onLayerPointClickedListener;
        // Clickable only when a listener is given; setIsClickable can change this later.
        isClickable = (this.onLayerPointClickedListener != null);
        this.onDiscLoaded = new FetchDiscTask.IOnLoaded() {
            @Override
            public void onLoaded(DiscManager aDiscManager) {
                // The lock is still held when load takes the same lock again; Java monitors are
                // reentrant, so this does not deadlock.
                synchronized (DISC_MANAGER_LOCK) {
                    discManager = aDiscManager;
                    // The first lookup is centred on wherever the map is when the disc cache
                    // arrives.
                    MapPosition currentMapPosition = aMapView.map().getMapPosition();
                    final GeoPoint geopoint = new GeoPoint(currentMapPosition.getLatitude(), currentMapPosition.getLongitude());
                    load(geopoint);
                }
            }
        };
        AndroidBitmap mapsforgeStopAreaBitmap = new AndroidBitmap(aStopAreaBitmap);
        // With a bottom-centre hotspot, the bitmap's bottom edge sits on the stop's coordinate.
        MarkerSymbol mMarkerSymbol = new MarkerSymbol(mapsforgeStopAreaBitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);

        markerLayer = new ItemizedLayer(aMapView.map(),
                new ArrayList<MarkerInterface>(), mMarkerSymbol,
                new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
            // Both gesture callbacks return false, so taps and long presses on markers are not
            // consumed by this layer.
            @Override
            public boolean onItemLongPress(int index, MarkerInterface item) {
                return false;
            }

            @Override
            public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                return false;
            }
        });
        // Registered under KEY_STOPAREA_LAYER so the caller can find this layer in its map.
        layersHashMap.put(KEY_STOPAREA_LAYER, markerLayer);
        aMapView.map().layers().add(markerLayer);
        aMapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Redrawing when the gesture ends picks up the zoom reached by a pinch or pan.
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    draw();
                }
                return false; //So it continues the other listener
            }
        });

        // Until this task delivers the disc manager, load returns without doing anything.
        new FetchDiscTask(context, onDiscLoaded).execute(region);

    }
    public StopAreaVTMOverlay(final MapView aMapView, Context context, Bitmap aStopAreaBitmap, int region,
                              IntegerMap layersHashMap) {
        this(aMapView, context, aStopAreaBitmap, region, layersHashMap, null);
    }

    /**
     * Redraws at once so the new selection is visible without waiting for a touch.
     */
    public void setSelectedLayerpoint(LayerPoint layerPoint) {
        this.selected = layerPoint;
        draw();
    }

    public void setIsClickable(boolean is_clickable){
        this.isClickable=is_clickable;
    }

    public void setShouldOnlyDrawSelectedLayerpoint(boolean shouldOnlyDrawSelectedLayerpoint) {
        this.shouldOnlyDrawSelectedLayerpoint = shouldOnlyDrawSelectedLayerpoint;
    }

    public void setShouldAlwaysDrawSelected(boolean shouldAlwaysDrawSelected) {
        this.shouldAlwaysDrawSelected = shouldAlwaysDrawSelected;
    }

    public void setZoomthreshold(int zoomthreshold) {
        this.zoomthreshold = zoomthreshold;
    }

    public void onDetach() {
        if (stopAreaBitmap != null) {
            if (!stopAreaBitmap.isRecycled()) {
                stopAreaBitmap.recycle();
            }
            stopAreaBitmap = null;
        }

        if (fetchStopAreaTask != null) {
            // Passing true lets a task that is already running be interrupted.
            fetchStopAreaTask.cancel(true);
            fetchStopAreaTask = null;
        }
    }

    private static boolean isVisible(int aWidth, int aHeight, int aHalfWidth, int aHalfHeight, Point aPixel) {
        if ((aPixel.x + aHalfWidth) <= 0 || (aPixel.x - aHalfWidth) >= aWidth ||
                aPixel.y <= 0 || (aPixel.y - aHalfHeight) >= aHeight) {
            return false;
        }
        return true;
    }

    public void draw() {
        LogUtils.print_trace();
        // Snapshot of the markers shown now, taken before new ones are added, so the removal loop
        // below deletes only the previous pass's markers.
        List<MarkerInterface> markerItemsCopy =
                new ArrayList<MarkerInterface>(markerLayer.getItemList());
        int zoomLevel = getZoomLvl();
        boolean shouldDrawSelected = shouldOnlyDrawSelectedLayerpoint;
        // Example: a scale of 65536 gives zoom 256, above the default 200, so all stops are drawn.
        // A scale of 32768 gives 181, so draw returns and leaves the previous markers in place,
        // unless shouldAlwaysDrawSelected forces selected-only mode.
        if(zoomLevel <= zoomthreshold){
            if (shouldAlwaysDrawSelected) {
                shouldDrawSelected = true;
            } else {
                return;
            }
        }

        Bitmap stopAreaBitmap = this.stopAreaBitmap;
        // In selected-only mode with nothing selected, no marker is added, and the removal below
        // empties the layer.
        if(shouldDrawSelected) {
            LayerPoint selectedLayerPoint = selected;
            if(selectedLayerPoint != null) {
                Marker marker = new Marker("", "",
                        new GeoPoint(selectedLayerPoint.getLocationGeoPoint().getLatitude(),
                                selectedLayerPoint.getLocationGeoPoint().getLongitude()),
                        stopAreaBitmap);

                markerLayer.addItem(marker);
            }
        } else {
            for (LayerPoint point : stopAreasLoaded.values()) {
                // Points from other regions are skipped unless region is REGION_NOT_SET.
                if (region != REGION_NOT_SET && point.region != region) {
                    continue;
                }

                boolean isSelected = point.equals(selected);
                Marker marker = new Marker("", "",
                        new GeoPoint(point.getLocationGeoPoint().getLatitude(), point.getLocationGeoPoint().getLongitude()), stopAreaBitmap);
                // Unselected markers are drawn at about 0.78 opacity and the selected one fully
                // opaque.
                float alpha = 200.0F / 255F;
                if (isSelected) {
                    alpha = 1.0F;
                }
                marker.setAlpha(alpha, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
                markerLayer.addItem(marker);
            }
        }
        // New markers are added before the old ones are removed, so the layer is never empty
        // between passes.
        markerLayer.update();

        // Remove the markers that were shown before this pass
        for (Object markerItem : markerItemsCopy) {
            // A failure to remove one marker is swallowed, so the remaining old markers are still
            // removed.
            try {
                markerLayer.removeItem((MarkerInterface) markerItem);
            } catch( Exception e){
                //If it doesnt exist, then we still want to remove the other items
            }
        }
        markerItemsCopy.clear();
        markerLayer.update();
    }

    private int getZoomLvl() {
        MapPosition pos = new MapPosition();
        mapView.map().getMapPosition(pos);
        // The cast truncates; for example, a scale of 40000 gives exactly 200 and 39999 gives 199.
        int zoom = (int) Math.sqrt(pos.getScale());
        return zoom;
    }

    /**
     * All four edges count as inside.
     */
    private static boolean isPointInsideRect(int aLeft, int aTop, int aRight, int aBottom, Point aPoint) {
        return (aPoint.x >= aLeft && aPoint.x <= aRight && aPoint.y >= aTop && aPoint.y <= aBottom);
    }

    private void load(final GeoPoint aGeoPoint) {
        final LatLng location = new LatLng(aGeoPoint.getLatitude(), aGeoPoint.getLongitude());
        ArrayList<LayerPoint> cachedStopAreas = null;
        synchronized (DISC_MANAGER_LOCK) {
            // Without a disc manager there is no cache to check or add to. onDiscLoaded calls load
            // again once the manager is set.
            if (discManager == null) {
                /**
                 * DiscManager is not loaded yet; onDiscLoaded calls load again once it is.
                 */
                return;
            }
            cachedStopAreas = discManager.findDisc(location);
        }

        // Records the centre of the latest lookup, whether it was served from cache or from the
        // server.
        prevLocation = aGeoPoint;

        // On a cache hit the points are merged and drawn synchronously, with no network request.
        if (cachedStopAreas != null) { // disc has been downloaded already
            StopAreaVTMOverlay.putLayerPointsToMap(cachedStopAreas, stopAreasLoaded);

            draw();
        } else {
            // Coordinates are URL-encoded. The request asks for at most MAX_COUNT stops within
            // RADIUS of the centre, in WGS84.
            String uri = BASE_URI + "?" + "r=" + region + "&la=" + StringUtils.urlEncode(String.valueOf(location.latitude))
                    + "&lo=" + StringUtils.urlEncode(String.valueOf(location.longitude)) + "&ra=" + RADIUS + "&mc=" + MAX_COUNT + "&ct=WGS84";
            onLoadedCallback = new FetchStopAreaTask.IOnLoaded() {
                @Override
                public void onLoaded(final ArrayList<LayerPoint> aStopAreas) {
                    synchronized (DISC_MANAGER_LOCK) {
                        // Adds the result as a disc around the requested centre and saves it, all
                        // under the lock, before merging and drawing.
                        discManager.addDisc(location, RADIUS, aStopAreas);
                        discManager.save();
                    }
                    StopAreaVTMOverlay.putLayerPointsToMap(aStopAreas, stopAreasLoaded);

                    StopAreaVTMOverlay.this.draw();
                }

                @Override
                public void onError(Exception aException) {
                    // Errors are only printed, with no redraw or retry, so the markers already
                    // shown stay as they are.
                    aException.printStackTrace();
                }
            };

            // Kept in a field so onDetach can cancel it; a later load replaces this reference.
            fetchStopAreaTask = new FetchStopAreaTask(onLoadedCallback);
            fetchStopAreaTask.execute(uri);
        }

    }

    private static void putLayerPointsToMap(ArrayList<LayerPoint> layerPoints,
                                            HashMap<String, LayerPoint> output_map){
        for (LayerPoint layerpoint : layerPoints) {
            // A later point with the same id overwrites the earlier one.
            output_map.put(layerpoint.layerpointId, layerpoint);
        }
    }
}
