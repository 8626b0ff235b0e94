/*
 * Loads stop areas around the map camera, shows them as clustered markers and keeps one of them
 * selected. A background FetchDiscTask supplies a DiscManager cache. load() looks up the camera
 * target in it and, on a miss, builds a query URL and fetches with FetchStopAreaTask, then caches
 * the result and adds markers on the handler's thread. The camera listener only loads above
 * MIN_ZOOM and after the target has moved at least RELOAD_DISTANCE metres from the last load.
 * defaultInit or defaultInitVehicle wires the listeners and creates the LayerPointRenderer, whose
 * selection state every click handler reads and updates.
 */
package se.obvonia.android.mobitime.stoparea.Helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.obvonia.android.helpers.DiscManager;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Interfaces.IWrappedMap;
import se.obvonia.android.mobitime.stoparea.Tasks.FetchDiscTask;
import se.obvonia.android.mobitime.stoparea.Tasks.FetchStopAreaTask;
import se.obvonia.util.StringUtils;

/**
 * Wrapper to manage stop areas displayed in Google Maps.
 */
public class StopAreaHelper {

    /**
     * Sent as the mc query parameter.
     */
    private static final int MAX_COUNT        = 250;
    /**
     * Metres, compared with SphericalUtil.computeDistanceBetween.
     */
    private static final int RELOAD_DISTANCE  = 5000;
    /**
     * Sent as the ra parameter and stored with each cached disc.
     */
    private static final int RADIUS           = 5000;
    /**
     * Zoom must be strictly greater, so at zoom 12 nothing loads.
     */
    private static final int MIN_ZOOM         = 12;
    private static final String BASE_URI      = "/cgi/mtc/sall";

    // prevent disc manager to be tinkered with in multiple threads
    private static final Object DISC_MANAGER_LOCK = new Object();

    // draw object
    private Handler handler;
    private ClusterManager<LayerPoint>  clusterManager;
    private LayerPointRenderer          renderer;
    private GoogleMap.OnCameraChangeListener cameraChangeListener;
    private Bitmap regionBitmap;
    /**
     * Target of the last load. It is null until the first load, so the first qualifying camera
     * change always loads.
     */
    private LatLng prevLocation;

    // to draw korrekt marker drawable
    private int     region;
    private boolean dontShowNames;
    private Context context;
    private float   alpha;
    /**
     * Used as a set of points already added; every value put here in this class is null.
     */
    private HashMap<LayerPoint, Marker> markers;
    private GoogleMap map;

    // loading
    private DiscManager                 discManager;
    private FetchDiscTask.IOnLoaded     onDiscLoaded;
    private FetchStopAreaTask           fetchStopAreaTask;
    private FetchStopAreaTask.IOnLoaded onLoadedCallback;

    private IOnLayerPointSelected newSelectionCallback;
    private IOnLayerPointSelected callback;
    private IOnClusterItemClick   clusterItemClickCallback;
    /**
     * When set, marker clicks are consumed and map taps do not clear the selection.
     */
    boolean dontAllowNewSelection;
    boolean renderOnlySelected;

    public void setOnClusterItemClickCallback(IOnClusterItemClick callback) {
        this.clusterItemClickCallback = callback;
    }

    public void setOnNewSelecedCallback(IOnLayerPointSelected callback) {
        this.newSelectionCallback = callback;
    }



    /**
     * @param alpha Value between (0 - 255)
     */
    public StopAreaHelper(final Context context, final int region, GoogleMap map, float alpha, boolean dontShowName, final boolean init) {
        // Defaults dontAllowNewSelection to false.
        this(context, region, map, alpha, dontShowName, init, false);
    }

    public StopAreaHelper(final Context context, final int region, GoogleMap map, float alpha, boolean dontShowNames, final boolean init, boolean dontAllowNewSelection) {
        // Defaults renderOnlySelected to false.
        this(context, region, map, alpha, dontShowNames, init, dontAllowNewSelection, false);
    }

    public LayerPoint getStopArea() {
        // Null before setRenderer has run.
        return renderer != null ? renderer.getSelected() : null;
    }

    public StopAreaHelper(final Context context, final int region, GoogleMap map, float alpha, boolean dontShowNames, final boolean init, boolean dontAllowNewSelection, boolean renderOnlySelected) {
        this.dontAllowNewSelection = dontAllowNewSelection;
        this.map                   = map;
        this.dontShowNames         = dontShowNames;
        this.region                = region;
        this.markers               = new HashMap<LayerPoint, Marker>();
        // Bound to the constructing thread's looper; load results are posted here before touching
        // markers and the cluster manager.
        this.handler               = new Handler();
        this.context               = context;
        this.alpha                 = alpha;
        this.renderOnlySelected    = renderOnlySelected;

        onDiscLoaded = new FetchDiscTask.IOnLoaded() {
            @Override
            public void onLoaded(DiscManager _result) {
                // forceLoad enters this same lock again inside load, which Java monitors allow
                // because they are reentrant.
                synchronized (DISC_MANAGER_LOCK) {
                    discManager = _result;
                    if (init)
                        forceLoad();
                }
            }
        };

        // load the stored discs for the region
        (new FetchDiscTask(context, onDiscLoaded)).execute(region);

        // No renderer is attached until setRenderer runs.
        clusterManager = new ClusterManager<LayerPoint>(context, map);

        cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition _pos) {
                // Example: at zoom 14 with the target 3000 m from prevLocation nothing happens,
                // while at 6000 m load runs and moves prevLocation.
                if(_pos.zoom > MIN_ZOOM) {
                    if(prevLocation != null) {
                        if(SphericalUtil.computeDistanceBetween(_pos.target, prevLocation) >= RELOAD_DISTANCE) {
                            load(_pos);
                        }
                    } else {
                        load(_pos);
                    }
                }
            }
        };
    }

    /**
     * Save stopareas through the disc manager
     */
    public void saveStopareas() {
        synchronized (DISC_MANAGER_LOCK) {
            if (discManager != null)
                discManager.save();
        }
    }

    /**
     * Init camera listener that loads overlays for iWrappedMap's camera position.
     *
     * @param iWrappedMap iWrappedMap to monitor.
     */
    public void defaultInitWithCallback(IWrappedMap iWrappedMap, IOnLayerPointSelected callback) {
        this.callback = callback;
        defaultInit(iWrappedMap);
    }

    public void defaultInit(IWrappedMap iWrappedMap) {
        // Registered so the cluster manager reclusters as the camera zooms.
        iWrappedMap.addOnCameraChangeListener(this.clusterManager);
        setDefaultCameraListener(iWrappedMap);
        setRenderer();
        setOnClusterClick(new ClusterManager.OnClusterClickListener() {
            @Override
            public boolean onClusterClick(Cluster clusters) {
                if(clusterItemClickCallback != null) {
                    // Copies the cluster's items into an array for the callback, and clears the
                    // selection only when such a callback exists.
                    LayerPoint[] items = new LayerPoint[clusters.getSize()];
                    clusters.getItems().toArray(items);
                    clusterItemClickCallback.onClusterItemClick(items);
                    renderer.setSelected(null);
                }

                // Return false => still show default behaviour, zoom in on area
                return false;
            }
        });
        setOnClusterItemClick(new ClusterManager.OnClusterItemClickListener<LayerPoint>() {
            @Override
            public boolean onClusterItemClick(LayerPoint layerPoint) {
                if(renderer != null) {
                    // The first tap on a point selects it and consumes the click. A tap on the
                    // point already selected calls callback and returns false, so the default
                    // marker behaviour runs.
                    if (!layerPoint.equals(renderer.getSelected())) {
                        renderer.setSelected(layerPoint);
                        if (newSelectionCallback != null)
                            newSelectionCallback.onLayerPointSelected(layerPoint);
                        return true; // Dont perform default behaviour, user can select the point and choose detailed view later.
                    } else if (callback != null) {
                        callback.onLayerPointSelected(layerPoint);
                    }
                }
                return false;
            }
        });

        iWrappedMap.addOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker m) {
                if(!dontAllowNewSelection) {
                    // When the cluster manager reports the click handled, which the item listener
                    // does for a new selection, the previous marker fades to the normal alpha and
                    // the tapped one is highlighted and stored. alpha is on the 0–255 scale, hence
                    // the division.
                    Marker previous = renderer.getSelectedMarker();
                    if (clusterManager.onMarkerClick(m)) {
                        if (previous != null) {
                            previous.setAlpha(alpha / 255f);
                        }
                        m.setAlpha(renderer.getSelectedMarkerAlpha());
                        renderer.setSelectedMarker(m);
                    }
                } else {
                    // With selection disabled, every marker click is consumed.
                    return true;
                }
                return false;
            }
        });
        if(map != null) {
            // A tap on an info window runs the same selection path as a marker tap.
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker m) {
                    if(!dontAllowNewSelection) {
                        Marker previous = renderer.getSelectedMarker();
                        if (clusterManager.onMarkerClick(m)) {
                            if (previous != null) {
                                previous.setAlpha(alpha / 255f);
                            }
                            m.setAlpha(renderer.getSelectedMarkerAlpha());
                            renderer.setSelectedMarker(m);
                        }
                    }
                }
            });
        }
        iWrappedMap.addOnMapClickListener(defaultOnMapClickListener);
    }

    private GoogleMap.OnMapClickListener defaultOnMapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            // A map tap clears the selection, hides the info window, restores the normal alpha and
            // reports null to newSelectionCallback.
            if(!dontAllowNewSelection  && renderer != null) {
                // Reset the marker
                renderer.setSelected(null);
                Marker m = renderer.getSelectedMarker();
                if(m != null) {
                    m.hideInfoWindow();
                    m.setAlpha(alpha / 255f);
                }
                renderer.setSelectedMarker(null);
                if(newSelectionCallback != null)
                    newSelectionCallback.onLayerPointSelected(null);
            }
        }
    };

    public void removeStopareas(List<LayerPoint> stopareas) {
        // Replaces every clustered item with the given list; duplicates within the list are
        // skipped by addMarker.
        markers.clear();
        clusterManager.clearItems();
        for(int i = stopareas.size() - 1; i >= 0; i--) {
            addMarker(stopareas.get(i));
        }

        // addMarker does not recluster, so the map only updates here.
        clusterManager.cluster();
    }

    public void setDefaultCameraListener(IWrappedMap iWrappedMap) {
        iWrappedMap.addOnCameraChangeListener(this.cameraChangeListener);
    }

    public void removeDefaultCameraListener(IWrappedMap iWrappedMap) {
        iWrappedMap.removeOnCameraChangeListener(this.cameraChangeListener);
    }

    /**
     * Skips null and any point already present, judged by LayerPoint equality. Callers must call
     * cluster() afterwards.
     */
    private void addMarker(LayerPoint stopArea) {
        // No stoparea, nothing to do
        if (stopArea == null)
            return;

        // stoparea is already loaded
        if (markers.containsKey(stopArea))
            return;

        // prevent duplicate
        this.markers .put(stopArea, null);
        this.clusterManager.addItem(stopArea);
    }

    /**
     * Draw stoparea and mark it as selected.
     */
    public void setStopArea(LayerPoint stopArea) {
        // Before setRenderer has run, the point is added but not selected.
        addMarker(stopArea);

        if(renderer != null)
            renderer.setSelected(stopArea);

    }

    /**
     * Init camera listener that load cluster manager overlays.
     *
     * @param iWrappedMap   iWrappedMap to monitor.
     * @param stopArea      stoparea to draw.
     */
    public void defaultInitVehicle(IWrappedMap iWrappedMap, LayerPoint stopArea) {
        iWrappedMap.addOnCameraChangeListener(this.clusterManager);
        // In vehicle mode every marker click is consumed and no reload-on-move listener is added,
        // so the given stop area is shown without selection handling.
        iWrappedMap.addOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker m) {
                return true;
            }
        });


        setRenderer();
        setStopArea(stopArea);
    }

    public void setRegionBitmap(Bitmap bitmap) {
        // Recycles the previous bitmap. Set this before setRenderer, since the renderer builds its
        // icon from the bitmap when it is constructed.
        if(regionBitmap != null && !regionBitmap.isRecycled()) {
            regionBitmap.recycle();
        }

        regionBitmap = bitmap;
    }

    public void setOnClusterItemClick(ClusterManager.OnClusterItemClickListener callback) {
        clusterManager.setOnClusterItemClickListener(callback);
    }

    private void setOnClusterClick(ClusterManager.OnClusterClickListener callback) {
        clusterManager.setOnClusterClickListener(callback);
    }

    /**
     * Force reload stoparea.
     */
    public void forceLoad() {
        // Loads at the current camera target, skipping the zoom and distance checks.
        if(map != null)
            load(map.getCameraPosition());
    }

    /**
     * Remove markers from clusterManager.
     */
    public void clearRenderer() {
        this.clusterManager.clearItems();
    }

    /**
     * Create a new renderer to draw our stoparea.
     */
    public void setRenderer() {
        // Example: alpha 255 becomes 1.0 and 128 becomes about 0.5 for the renderer.
        renderer = new LayerPointRenderer(context, map, clusterManager, regionBitmap, alpha / 255f, dontShowNames, renderOnlySelected);
        this.clusterManager.setRenderer(renderer);
    }

    /**
     * Destroy allocated resources and references.
     */
    public void cleanUp() {
        // Recycles the bitmap, cancels the latest fetch and drops the load callback and the set of
        // added points.
        if(regionBitmap != null && !regionBitmap.isRecycled()) {
            regionBitmap.recycle();
            regionBitmap = null;
        }

        if (fetchStopAreaTask != null) {
            fetchStopAreaTask.cancel(true);
        }

        onLoadedCallback = null;
        this.markers.clear();
    }

    private void load(CameraPosition cameraPosition) {
        load(cameraPosition.target);
    }

    private void load(final LatLng location) {
        final ArrayList<LayerPoint> listToAdd;

        synchronized (DISC_MANAGER_LOCK)
        {
            // If discs have not loaded yet, nothing happens and prevLocation stays as it was, so a
            // later camera change can retry.
            if (discManager == null)
                return;

            // check if we have it memorized
            listToAdd = discManager.findDisc(location);
        }

        // remember where we last loaded
        this.prevLocation = location;

        if (listToAdd != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler's thread; cached points are added back to front and then
                    // clustered once.
                    for (int i = listToAdd.size() - 1; i >= 0; i--) {
                        addMarker(listToAdd.get(i));
                    }

                    clusterManager.cluster();
                }
            });

        } else {
            //  load from the server
            String url = BASE_URI + "?r=" + region + "&la=" + StringUtils.urlEncode(String.valueOf(location.latitude)) + "&lo=" + StringUtils.urlEncode(String.valueOf(location.longitude)) + "&ra=" + RADIUS + "&mc=" + MAX_COUNT + "&ct=WGS84";
            onLoadedCallback = new FetchStopAreaTask.IOnLoaded() {
                @Override
                public void onLoaded(final ArrayList<LayerPoint> _result) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Caches the reply under the lock before adding markers, so the next
                            // load near this location hits the cache.
                            synchronized (DISC_MANAGER_LOCK) {
                                discManager.addDisc(location, RADIUS, _result);
                            }

                            for (int i = _result.size() - 1; i >= 0; i--) {
                                addMarker(_result.get(i));
                            }

                            clusterManager.cluster();
                        }
                    });
                }

                @Override
                public void onError(Exception _e) {
                    // Errors are only printed; since prevLocation already moved, there is no retry
                    // until the camera moves far enough or forceLoad is called.
                    _e.printStackTrace();
                }
            };

            // Only the latest task is kept, so cleanUp can cancel only that one.
            fetchStopAreaTask = new FetchStopAreaTask(onLoadedCallback);
            fetchStopAreaTask.execute(url);
        }
    }

    /**
     * The map tap handler reports null here when the selection is cleared.
     */
    public interface IOnLayerPointSelected {
        void onLayerPointSelected(LayerPoint point);
    }

    /**
     * Receives all items of a tapped cluster.
     */
    public interface IOnClusterItemClick {
        void onClusterItemClick(LayerPoint[] items);
    }
}
