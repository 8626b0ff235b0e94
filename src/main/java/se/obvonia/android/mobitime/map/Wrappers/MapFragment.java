/*
 * Shows a transit map in one of two engines, picked at creation by MAP_TYPE: a VTM map view with
 * bitmap tiles, or a Google Maps MapView. The fragment's public methods switch on mMapType and
 * forward to the inner VtmMap or XGoogleMap wrapper, logging caught exceptions and returning a
 * fallback such as 0, null, false, an empty string or the toggle passed in. While resumed, each
 * wrapper binds to its vehicle service if the region's vehicle-map flag is set. It draws either a
 * journey route's markers or a single stop area, and turns marker taps, map taps and drags into
 * link and vehicle selection reported to the host through IOnAction. Each wrapper keeps the drawn
 * objects in mapObjects, where key 1 holds the route's marker list and, for VTM, key 0 holds the
 * marker layer. Both route drawing and click handling read that map, so routes must be added
 * before link selection can find a marker.
 */
package se.obvonia.android.mobitime.map.Wrappers;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.oscim.android.MapView;
import org.oscim.android.cache.TileCache;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Tile;
import org.oscim.event.Event;
import org.oscim.event.MotionEvent;
import org.oscim.layers.LocationLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.map.Map;
import org.oscim.tiling.source.OkHttpEngine;
import org.oscim.tiling.source.UrlTileSource;
import org.oscim.tiling.source.mapfile.Projection;
import org.oscim.utils.animation.Easing;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.MapUtils;
import se.obvonia.android.helpers.MapsOptionsMenuHelper;
import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.helpers.VtmTileProviderHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.journey.Helpers.JourneyHelper;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.journey.Models.JourneyLinkData;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.map.VehicleMapService;
import se.obvonia.android.mobitime.map.VehicleMapVTMService;
import se.obvonia.android.mobitime.map.WrappedGoogleMap;
import se.obvonia.android.mobitime.map.vtm.JourneyVTMOverlay;
import se.obvonia.android.mobitime.map.vtm.Marker;
import se.obvonia.android.mobitime.map.vtm.StopAreaVTMOverlay;
import se.obvonia.android.mobitime.map.vtm.ThunderForestTileSource;
import se.obvonia.android.mobitime.map.vtm.VehicleVTMOverlay;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaDetailsFragment;
import se.obvonia.android.mobitime.stoparea.Helpers.StopAreaHelper;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.Models.VehicleContainerObject;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class MapFragment extends XFragment {
    /**
     * Argument key read by getVehicleParams and handed to either vehicle service when it registers
     * a listener, so the fragment needs an arguments Bundle whenever the region shows vehicles.
     */
    public static final String KEY_VEHICLE_PARAMS = "key_vehicle_params";
    /**
     * Alpha values on a 0 to 255 scale; markers take them divided by 255f, so 255 gives 1.0 (fully
     * opaque) and 127 gives about 0.498 (half transparent).
     */
    public static final int ALPHA_SELECTED = 255;
    public static final int ALPHA_UNSELECTED = 127;
    /**
     * Null when the fragment shows a stop area rather than a journey; many paths below check it
     * before selecting links or vehicles.
     */
    private Journey journey;
    /**
     * Supplies the time zone for departure times and the feature flags read by hasVehicleOnMap, so
     * it must be non-null before binding to a vehicle service.
     */
    private Region region;
    /**
     * Host listener that receives map-loaded, link selection and vehicle events from whichever
     * wrapper is active.
     */
    private IOnAction mCallbacks;
    /**
     * Overlay view from the inflated layout; makeWhite shows it for the VTM map only.
     */
    private LinearLayout whiteOverlay;
    /**
     * Only the wrapper matching mMapType is built in onCreateView; the other field stays null.
     */
    private VtmMap vtmMap;
    private XGoogleMap googleMap;

    public enum MAP_TYPE {
        VTM {
            public String getString() {return "VTM";}
        },
        GOOGLE {
            public String getString() {return "GOOGLE";}
        };
        public abstract String getString();
    }

    private MAP_TYPE mMapType;

    /**
     * Sets the fields directly rather than through fragment arguments. mMapType has to be set this
     * way before onCreateView, because every method below switches on it.
     */
    public static MapFragment initWithType(MAP_TYPE mapType, Journey journey, Region region, IOnAction listener) {
        MapFragment map = new MapFragment();
        map.journey = journey;
        map.region = region;
        map.mCallbacks = listener;
        map.mMapType = mapType;
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtils.print_trace();
        // The layout holds views for both engines. Each wrapper looks up its own view and makes it
        // visible.
        View view = inflater.inflate(R.layout.map, container, false);

        whiteOverlay = (LinearLayout) view.findViewById(R.id.whiteOverlay);


        try {
            // The VTM wrapper sets its map up synchronously, so onMapLoaded fires right after it
            // is built. The Google wrapper fires onMapLoaded later, from its asynchronous
            // onMapReady callback.
            switch (mMapType) {
                case VTM:
                    vtmMap = new VtmMap(view, savedInstanceState);
                    mCallbacks.onMapLoaded();
                    break;
                case GOOGLE:
                    googleMap = new XGoogleMap(view, savedInstanceState);
                    break;
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.print_trace();
        // For VTM this enables location providers, and VtmMap.onResume enables them again.
        // enableAvailableProviders removes existing updates first, so the repeated call leaves one
        // registration per provider.
        if (PermissionHelper.canAccessLocation(CompatHelper.getContext(this)))
            onLocationPermissionGranted();


        try {
            // Each wrapper binds to its vehicle service here, before resuming its map view.
            switch (mMapType) {
                case VTM:
                    vtmMap.onResume();
                    break;
                case GOOGLE:
                    googleMap.onResume();
                    break;
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.print_trace();

        try {
            // Each wrapper unbinds from its vehicle service here, so the service stops reporting
            // while the fragment is in the background.
            switch (mMapType) {
                case VTM:
                    vtmMap.onPause();
                    break;
                case GOOGLE:
                    googleMap.onPause();
                    break;
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            LogUtils.print_trace();
            // Unbinding is left to onPause, which the fragment lifecycle always runs before
            // onDestroy. This call only releases map views, overlays, caches and location updates.
            switch (mMapType) {
                case VTM:
                    vtmMap.onDestroy();
                    break;
                case GOOGLE:
                    googleMap.onDestroy();
                    break;
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        LogUtils.print_trace();

        // Only the Google MapView is forwarded the low-memory signal. The VTM type has no case
        // here, so nothing happens for it.
        switch (mMapType) {

            case GOOGLE:
                googleMap.onLowMemory();
                break;
        }

    }

    /**
     * Shows the white overlay over the VTM map. The Google case leaves the map unchanged.
     */
    public void makeWhite() {
        try {
            switch (mMapType) {
                case VTM:
                    whiteOverlay.setVisibility(View.VISIBLE);
                    break;
                case GOOGLE:

                    break;
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
    }

    /**
     * Hiding sets the VTM map view to GONE. The Google case does nothing.
     */
    public void hideMap() {
        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.hideMap();
                    break;
                case GOOGLE:

                    break;
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
    }

    /**
     * Makes the VTM map view visible again after hideMap; the Google case does nothing.
     */
    public void showMap() {
        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.showMap();
                    break;
                case GOOGLE:

                    break;
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
    }

    /**
     * The zoom is an integer level. VTM turns it into the scale 2^zoom, and Google passes it to
     * CameraUpdateFactory.zoomTo.
     */
    public void setZoom(int zoom) {
        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.setZoom(zoom);
                    break;
                case GOOGLE:
                    googleMap.setZoom(zoom);
                    break;
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
    }

    /**
     * Fits the journey path's bounding box into the view. Each engine computes the zoom its own
     * way; see zoomToBoundingBox and zoomToBounds.
     */
    public void zoomToBounds(JourneyMapPath path, boolean addWhitespace) {
        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.zoomToBoundingBox(path, addWhitespace);
                    break;
                case GOOGLE:
                    googleMap.zoomToBounds(path, addWhitespace);
                    break;
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
    }

    /**
     * The Google zoom is a float truncated toward zero, so 14.7 becomes 14. Any exception returns
     * 0.
     */
    public int getZoomLevel() {
        try {
            switch (mMapType) {
                case VTM:
                    return vtmMap.getZoomLevel();
                case GOOGLE:
                    return (int) googleMap.getZoomLevel();
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        }
        return 0;
    }

    /**
     * Moves the view without animation and keeps the current zoom level in both engines.
     */
    public void setCenter(GeoPoint center) {
        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.setCenter(center);
                    break;
                case GOOGLE:
                    googleMap.setCenter(center);
                    break;
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
    }

    /**
     * The null checks cover a wrapper whose constructor threw in onCreateView, since that
     * exception was swallowed there and left the field null.
     */
    public void onLocationPermissionGranted() {
        try {
            switch (mMapType) {
                case VTM:
                    if (vtmMap != null)
                        vtmMap.onLocationPermissionGranted();
                    break;
                case GOOGLE:
                    if (googleMap != null)
                        googleMap.onLocationPermissionGranted();
                    break;
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }

    }

    /**
     * Both engines move the camera with an animation and keep the current zoom.
     */
    public void animateTo(GeoPoint center) {

        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.animateTo(center);
                    break;
                case GOOGLE:
                    googleMap.animateTo(center);
                    break;
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }

    }

    /**
     * Only the VTM overlay needs a Context. Both calls store the drawn objects in the wrapper's
     * mapObjects, which later link clicks depend on.
     */
    public void addRoute(Context context, Journey journey, Bitmap BUSMarker, Bitmap WalkingMarker, Bitmap shipMarker) {
        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.addRoute(context, journey, BUSMarker, WalkingMarker, shipMarker);
                    break;
                case GOOGLE:
                    googleMap.addRoute(journey, BUSMarker, WalkingMarker, shipMarker);
                    break;
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
    }

    /**
     * Draws one stop area instead of a journey. ZOOMLEVEL is passed through unchanged to the
     * engine-specific stop area helper or overlay.
     */
    public void addStopArea(LayerPoint stopArea, Bitmap icon, int ZOOMLEVEL) {
        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.addStopArea(stopArea, icon, ZOOMLEVEL);
                    break;
                case GOOGLE:
                    googleMap.addStopArea(stopArea, icon, ZOOMLEVEL);
                    break;
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
    }

    /**
     * Returns null if the wrapper throws, for example when the vehicle service has not connected
     * yet.
     */
    public Vehicle getSelectedVehicle() {
        try {
            switch (mMapType) {
                case VTM:
                    return vtmMap.getSelectedVehicle();
                case GOOGLE:
                    return googleMap.getSelectedVehicle();
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
        return null;
    }

    /**
     * Returns null when the call throws, such as before the vehicle service connects. Otherwise it
     * returns the service's departure times.
     */
    public String[] getVehicleDepartureTimes(String departureTime, String selectedDepartureTime) {
        try {
            switch (mMapType) {
                case VTM:
                    return vtmMap.getVehicleDepartureTimes(departureTime, selectedDepartureTime);
                case GOOGLE:
                    return googleMap.getVehicleDepartureTimes(departureTime, selectedDepartureTime);
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
        return null;
    }

    /**
     * Passes both times and the walking flag straight to the vehicle service. Nothing happens
     * beyond a logged exception if the service has not connected.
     */
    public void selectByDepartureTime(String deptime, String arrtime, boolean walking) {
        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.selectByDepartureTime(deptime, arrtime, walking);
                    break;
                case GOOGLE:
                    googleMap.selectByDepartureTime(deptime, arrtime, walking);
                    break;
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
    }

    /**
     * Asks the vehicle service to toggle the vehicle selection for this departure time. Before the
     * service connects, the call fails and is only logged.
     */
    public void toggleSelectedWithDepartureTime(String departuretime) {
        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.toggleSelectedWithDepartureTime(departuretime);
                    break;
                case GOOGLE:
                    googleMap.toggleSelectedWithDepartureTime(departuretime);
                    break;
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
    }

    /**
     * Returns false both when the service finds no match and when the call fails.
     */
    public boolean selectByDepartureTime(String deptime, boolean walking) {
        try {
            switch (mMapType) {
                case VTM:
                    return vtmMap.selectByDepartureTime(deptime, walking);
                case GOOGLE:
                    return googleMap.selectByDepartureTime(deptime, walking);
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
        return false;
    }

    /**
     * The VTM path passes the menu inflater, while the Google path passes the live GoogleMap from
     * inside the wrapper instead.
     */
    public void onCreateOptionsMenu(ActivityX activity, Menu menu, MenuInflater inflater, StopAreaDetailsFragment.TOGGLE_TYPE toggle_type, Region region) {

        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.onCreateOptionsMenu(activity, menu, inflater, toggle_type, region);
                    break;
                case GOOGLE:
                    googleMap.onCreateOptionsMenu(activity, menu, toggle_type, region);
                    break;
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
    }

    /**
     * Returns the toggle unchanged if the wrapper throws, so the caller keeps its current state.
     */
    public StopAreaDetailsFragment.TOGGLE_TYPE onOptionsItemSelected(MenuItem item, StopAreaDetailsFragment.TOGGLE_TYPE toggle_type) {

        try {
            switch (mMapType) {
                case VTM:
                    return vtmMap.onOptionsItemSelected(item, toggle_type);
                case GOOGLE:
                    return googleMap.onOptionsItemSelected(item, toggle_type);
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
        return toggle_type;

    }

    /**
     * Selects the route marker at data.markerIndex as if the user had tapped it, which updates
     * marker alpha, the host and the vehicle selection.
     */
    public void setSelectedLink(final JourneyLinkData data) {

        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.setSelectedLink(data);
                    break;
                case GOOGLE:
                    googleMap.setSelectedLink(data);
                    break;
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
    }

    private String getVehicleParams() {
        return getArguments().getString(KEY_VEHICLE_PARAMS);
    }

    /**
     * Picks the departure time of the first non-walking link whose arrival is not yet past,
     * comparing only HH:mm in the region's time zone. If every such link has already arrived, the
     * last non-walking link's departure is kept. It returns null when there is no non-walking
     * link. Callers check that journey is non-null before calling.
     */
    private String getBestDepartureTime() {
        long milisSinceMidnight = XUtils.getTime();
        TimeZone tz = RegionTimeZone.getTimeZoneForRegion(region);
        String timeNow = StringUtils.dateToText(milisSinceMidnight, 12, tz);
        // Both the current time and the link times go through the same HH:mm format and zone, so
        // they compare as times of day on one reference date.
        final SimpleDateFormat sdfToDate = new SimpleDateFormat("HH:mm");
        sdfToDate.setTimeZone(tz);
        String retVal = null;
        try {
            final Date currDate = sdfToDate.parse(timeNow);
            // Example: links bus 10:00–10:20, walk, bus 10:30–10:50, with the time now 10:25. The
            // first bus arrives before now, so retVal becomes 10:00 and the loop goes on. The walk
            // is skipped. The second bus arrives at 10:50, which is not before now, so 10:30 is
            // returned. At 11:00 the loop ends without a break and also returns 10:30.
            for (JourneyLink journeyLink : journey.links) {
                if (!journeyLink.journeyLine.isWalkingLink()) {
                    Date arrivetime = sdfToDate.parse(journeyLink.getArrtime(tz));
                    retVal = journeyLink.getDeptime(tz);
                    if (!arrivetime.before(currDate)) {
                        break;
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return retVal;
    }


    /**
     * Returns 0 when the service is not yet connected or the call fails.
     */
    public byte getMinuteRoundingType() {
        try {
            switch (mMapType) {
                case VTM:
                    return vtmMap.getMinuteRoundingType();
                case GOOGLE:
                    return googleMap.getMinuteRoundingType();
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
        return 0;
    }

    /**
     * Returns an empty string when the call fails, so callers can still display it.
     */
    public String getSpeedText(short speed) {
        try {
            switch (mMapType) {
                case VTM:
                    return vtmMap.getSpeedText(speed);
                case GOOGLE:
                    return googleMap.getSpeedText(speed);
            }
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
        return "";
    }

    /**
     * Callbacks from the map to its host. Both wrappers fire onVehicleUpdated and
     * onVehicleInformationUpdated together for the same vehicle. onSelectLink and
     * upDateSelectedLink receive nulls when a map tap clears the selection.
     */
    public interface IOnAction {
        void onMapLoaded();

        void onSelectedVehicleRemoved(Vehicle vehicle);

        void onVehicleSelectionChanged(Vehicle selectedVehicle, Vehicle vehicle, boolean selectByMapInteraction);

        void onVehicleInformationUpdated(Vehicle vehicle);

        void onSelectLink(String from, String deptime, JourneyLinkData journeyLinkData, GeoPoint geoPoint);

        void onVehicleUpdated(Vehicle vehicle);

        void upDateSelectedLink(JourneyLinkData journeyLinkData);
    }

    /**
     * Google Maps engine: owns the MapView, the vehicle service binding and the journey markers,
     * and turns marker taps into link selection.
     */
    private class XGoogleMap implements VehicleMapService.IVehicleMapListener {
        private StopAreaHelper stopAreaHelper;
        private WrappedGoogleMap wrappedGoogleMap;
        private GoogleMap googleMap;
        /**
         * Set true in unBindToService, so a connection that arrives after the fragment paused does
         * not register this listener with the service.
         */
        private boolean dontRegister;
        com.google.android.gms.maps.MapView mMapView;
        private VehicleMapService vehicleMapService;
        private LayerPoint mStopArea;
        /**
         * Objects returned by JourneyHelper.addRoute. Key 1 is the route's marker list in journey
         * order, including markers titled "Walking link".
         */
        private IntegerMap mapObjects;

        XGoogleMap(View view, Bundle savedInstanceState) {
            onCreate(view, savedInstanceState);
        }

        private JourneyLinkData mSelectedLink;

        /**
         * On connection, registers this wrapper with the service together with the vehicle params,
         * the MapView, a Runnable that selects the vehicle for the best departure time when a
         * journey is shown, and marker and map click listeners that lead back into this wrapper.
         */
        private ServiceConnection serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                if (!dontRegister) {
                    // We've bound to LocalService, cast the IBinder and get LocalService instance
                    VehicleMapService.LocalBinder binder = (VehicleMapService.LocalBinder) service;
                    vehicleMapService = binder.getService();
                    vehicleMapService.registerListener(XGoogleMap.this, getVehicleParams(), mMapView, new Runnable() {
                        @Override
                        public void run() {
                            if (journey != null) {
                                String departureTime = getBestDepartureTime();

                                vehicleMapService.selectByDepartureTime(departureTime, false);
                                onVehicleInformationUpdated(vehicleMapService.getSelectedVehicleUnWrapped());
                            }
                        }
                    }, true, new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                            return XGoogleMap.this.onMarkerClick(marker);
                        }
                    }, new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            XGoogleMap.this.onMapClick();
                        }
                    });
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
            }
        };

        /**
         * Calls the MapView's onCreate and onResume at once, so the map starts loading before the
         * fragment's own onResume. The GoogleMap itself arrives later in onMapReady, which
         * installs listeners, enables location and only then tells the host the map is loaded.
         */
        private void onCreate(View view, Bundle savedInstanceState) {
            LogUtils.print_trace();

            mMapView = (com.google.android.gms.maps.MapView) view.findViewById(R.id.google_map);
            mMapView.setVisibility(View.VISIBLE);
            mMapView.onCreate(savedInstanceState);
            mMapView.onResume();

            try {
                MapsInitializer.initialize(getActivity().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    onMapRecived(googleMap);
                    tryEnableLocation();

                    mCallbacks.onMapLoaded();
                }
            });
        }

        public void onLocationPermissionGranted() {
            tryEnableLocation();
        }

        /**
         * Returns early only when neither fine nor coarse location is granted. An exception during
         * the check falls through to the enable step. Before onMapReady, googleMap is still null
         * and nothing happens; onMapReady calls this again.
         */
        private void tryEnableLocation() {
            try {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
                    return;

                }
            } catch (Exception e) {

            }

            if (googleMap != null) {
                googleMap.setMyLocationEnabled(true);
            }
        }

        /**
         * Binds to the vehicle service before resuming the view. onPause undoes this in the same
         * order: unbind first, then pause.
         */
        public void onResume() {
            bindToService();
            mMapView.onResume();
        }


        public void onPause() {
            unBindToService();
            mMapView.onPause();
        }

        /**
         * Releases the view, removes route objects, clears map callbacks and map contents, then
         * stops the vehicle service started in bindToService. The googleMap checks cover a map
         * that never became ready.
         */
        public void onDestroy() {
            if (mMapView != null)
                mMapView.onDestroy();

            JourneyHelper.clear(mapObjects);

            if (googleMap != null)
                MapUtils.clearCallbacks(googleMap);

            if (googleMap != null)
                googleMap.clear();

            if (vehicleMapService != null) {
                vehicleMapService.stop();
            }
        }

        void onLowMemory() {
            mMapView.onLowMemory();
        }


        /**
         * Needs googleMap, so it must run after onMapLoaded. Every route marker starts at the
         * unselected alpha.
         */
        void addRoute(Journey journey, Bitmap BUSMarker, Bitmap WalkingMarker, Bitmap shipMarker) {
            mapObjects = JourneyHelper.addRoute(journey, googleMap, BUSMarker, WalkingMarker, shipMarker, ALPHA_UNSELECTED);
        }

        /**
         * Animates the camera to the given point, keeping the current zoom level.
         */
        void animateTo(GeoPoint geoPoint) {

            googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude())));

        }

        void zoomToBounds(JourneyMapPath path, boolean addWhitespace) {
            // Fits the path bounds with a padding of DrawUtils.getImageSize(48) pixels on each
            // side.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(path.getBounds(), DrawUtils.getImageSize(48)));
        }

        void setZoom(int zoom) {

            googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        }

        float getZoomLevel() {
            // Reads the camera's float zoom; the fragment's getZoomLevel truncates it to an int.
            return googleMap.getCameraPosition().zoom;
        }

        /**
         * Method for simply moving the map to given location
         */
        public void setCenter(GeoPoint geoPoint) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude())));

        }

        /**
         * Does nothing if the fragment is no longer attached. WrappedGoogleMap is created only
         * when no journey is shown, because addStopArea's defaultInit is the only code here that
         * uses it.
         */
        @Override
        public void onMapRecived(GoogleMap googleMap) {
            if (isAdded()) {
                if (journey == null) {
                    wrappedGoogleMap = new WrappedGoogleMap(null, googleMap);
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(false);

                }

                // Returning true consumes the tap, so Google Maps skips its default info window
                // and camera move for every marker.
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                        LogUtils.print_trace();
                        XGoogleMap.this.onMarkerClick(marker);
                        return true;
                    }
                });
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        LogUtils.print_trace();
                        XGoogleMap.this.onMapClick();
                    }
                });

                // Stored only after the listeners are set, so the other methods see the map only
                // once it is fully configured.
                this.googleMap = googleMap;

                googleMap.getUiSettings().setMyLocationButtonEnabled(false);

            }
        }

        @Override
        public void onVehicleSelectionChanged(Vehicle selectedVehicle, Vehicle vehicle, boolean selectByMapInteraction) {
            LogUtils.print_trace();
            mCallbacks.onVehicleSelectionChanged(selectedVehicle, vehicle, selectByMapInteraction);
        }

        @Override
        public void onVehicleInformationUpdated(Vehicle vehicle) {
            LogUtils.print_trace();
            mCallbacks.onVehicleUpdated(vehicle);
            mCallbacks.onVehicleInformationUpdated(vehicle);
        }

        @Override
        public void onSelectedVehicleRemoved(VehicleContainerObject vo) {
            LogUtils.print_trace();

            if (journey != null) {
                vehicleMapService.selectByDepartureTime(getBestDepartureTime(), true);
            }
            mCallbacks.onSelectedVehicleRemoved(vo.vehicle);
        }


        /**
         * Walking-link markers return false and keep default handling. For a journey marker, every
         * other non-walking marker is dimmed and the tapped one made opaque. Its position is then
         * found by counting the non-walking markers before the first one matching its title and
         * snippet. Taps that are not journey markers go to the vehicle service.
         */
        private boolean onMarkerClick(final com.google.android.gms.maps.model.Marker marker) {

            if (marker != null && "Walking link".equals(marker.getTitle())) {
                return false;
            }

            if (marker != null && marker.getTitle() != null && journey != null && mapObjects != null) {
                final List<com.google.android.gms.maps.model.Marker> markers = (List<com.google.android.gms.maps.model.Marker>) mapObjects.get(1);
                LogUtils.d(marker.getTitle());
                for (com.google.android.gms.maps.model.Marker m : markers) {
                    if (!m.getTitle().equals("Walking link"))
                        m.setAlpha(ALPHA_UNSELECTED / 255f);
                }

                // Example: markers bus A, walking, bus B, destination C; tapping C counts A and B,
                // giving position 2. The count reaches markers.size() only when nothing matched
                // and the list has no walking markers, and that case becomes -1 and skips
                // selection.
                int indexOf = 0;
                for (com.google.android.gms.maps.model.Marker a : markers) {
                    if (a.getTitle().equals(marker.getTitle()) && a.getSnippet().equals(marker.getSnippet())) {
                        marker.setAlpha(1.0f);
                        break;
                    }

                    if (!a.getTitle().equals("Walking link"))
                        indexOf++;
                }
                if (indexOf == markers.size())
                    indexOf = -1;

                int position = 0;
                if (indexOf >= 0) {

                    position = indexOf;

                    final String partType = JourneyHelper.getPartType(position, journey);

                    final TimeZone tz = RegionTimeZone.getTimeZoneForRegion(region);

                    JourneyLink selLink = null;

                    String departuretime;
                    String departurehalt;
                    String displayTime;

                    // A position past the last link is a final marker. Example: 2 links and
                    // position 2 use the last link's destination stop and arrival time, and build
                    // the link data with position 1 and the end flag set.
                    if (position < journey.links.length) {

                        selLink = journey.links[position];

                        departuretime = selLink.getDeptime(tz);
                        departurehalt = selLink.from.getName();
                        mSelectedLink = new JourneyLinkData(position, selLink.from, selLink.getDeptime(), partType, position, selLink, false);
                        mCallbacks.upDateSelectedLink(mSelectedLink);
                        displayTime = departuretime;
                    } else {
                        selLink = journey.links[journey.links.length - 1];
                        departuretime = selLink.getDeptime(tz);
                        departurehalt = selLink.to.getName();
                        displayTime = selLink.getArrtime();
                        mSelectedLink = new JourneyLinkData(position - 1, selLink.to, selLink.getArrtime(), partType, position, selLink, true);
                        mCallbacks.upDateSelectedLink(mSelectedLink);
                    }


                    // Selects the vehicle running the chosen departure before telling the host, so
                    // the host's update can see the new vehicle.
                    if (vehicleMapService != null) {
                        vehicleMapService.selectByDepartureTime(departuretime, false);
                    }
                    mCallbacks.onSelectLink(departurehalt, displayTime, mSelectedLink, new GeoPoint(marker.getPosition().latitude, marker.getPosition().longitude));

                    if (vehicleMapService != null) {
                        // After a tap the camera no longer follows: the state becomes
                        // SELECTED_NOT_FOLOW if a vehicle is selected, otherwise NOT_SELECTED.
                        VehicleMapService.VehicleSelectionState vehicleSelectionState = VehicleMapService.VehicleSelectionState.NOT_SELECTED;
                        if (vehicleMapService.getSelectedVehicleUnWrapped() != null) {
                            vehicleSelectionState = VehicleMapService.VehicleSelectionState.SELECTED_NOT_FOLOW;
                        }
                        vehicleMapService.setVehicleSelectionState(vehicleSelectionState);
                    }

                }
                requestInvalidateOptionMenu();
                return true;
            }
            if (vehicleMapService != null)
                vehicleMapService.onMarkerClick(marker, true);

            return false;

        }


        /**
         * Clears the host's link selection and dims every non-walking marker. The vehicle
         * selection is kept, but following stops, in the same way as after a marker tap.
         */
        public void onMapClick() {
            LogUtils.print_trace();
            mCallbacks.upDateSelectedLink(null);
            mCallbacks.onSelectLink(null, null, null, null);
            if (mapObjects != null) {
                final List<com.google.android.gms.maps.model.Marker> markers = (List<com.google.android.gms.maps.model.Marker>) mapObjects.get(1);
                for (com.google.android.gms.maps.model.Marker m : markers) {
                    if (!m.getTitle().equals("Walking link"))
                        m.setAlpha(ALPHA_UNSELECTED / 255f);
                }
            }

            if (vehicleMapService != null) {
                VehicleMapService.VehicleSelectionState vehicleSelectionState = VehicleMapService.VehicleSelectionState.NOT_SELECTED;
                if (vehicleMapService.getSelectedVehicleUnWrapped() != null) {
                    vehicleSelectionState = VehicleMapService.VehicleSelectionState.SELECTED_NOT_FOLOW;
                }
                vehicleMapService.setVehicleSelectionState(vehicleSelectionState);
            }
        }

        /**
         * Starting the service as well as binding keeps it running between pause and resume until
         * onDestroy calls stop(). Both steps are skipped when the region has no vehicle map.
         */
        private void bindToService() {
            dontRegister = false;
            if (hasVehicleOnMap()) {
                ActivityX activity = getActivityX();
                Intent i = new Intent(activity, VehicleMapService.class);

                activity.startService(i);
                activity.bindService(i, serviceConnection, Context.BIND_ADJUST_WITH_ACTIVITY);
            }
        }

        /**
         * dontRegister is set before unbinding, so a connection callback still pending is ignored.
         */
        private void unBindToService() {
            dontRegister = true;
            if (hasVehicleOnMap()) {
                if (vehicleMapService != null) {
                    vehicleMapService.unregisterListener(this);
                }
                getActivityX().unbindService(serviceConnection);
            }
        }

        /**
         * These forwards read vehicleMapService, which stays null until onServiceConnected.
         * Earlier calls throw NullPointerException, which the fragment's wrapper methods catch and
         * turn into their fallback values.
         */
        byte getMinuteRoundingType() {
            return vehicleMapService.getMinuteRoundingType();
        }

        String getSpeedText(short speedkmh) {
            return vehicleMapService.getSpeedText(speedkmh);
        }

        /**
         * Uses wrappedGoogleMap, which onMapRecived creates only without a journey, so call this
         * after the map is loaded in stop-area mode. The stop area is kept for the options menu
         * handler.
         */
        void addStopArea(LayerPoint stopArea, Bitmap icon, int zoomlevel) {
            mStopArea = stopArea;
            stopAreaHelper = new StopAreaHelper(CompatHelper.getContext(MapFragment.this), zoomlevel, googleMap, 72, true, true, true, false);
            stopAreaHelper.setRegionBitmap(icon);
            stopAreaHelper.defaultInit(wrappedGoogleMap);
            stopAreaHelper.setStopArea(stopArea);
        }


        Vehicle getSelectedVehicle() {
            return vehicleMapService.getSelectedVehicleUnWrapped();
        }

        String[] getVehicleDepartureTimes(String departureTime, String selectedDepartureTime) {
            return vehicleMapService.getVehicleDepartureTimes(departureTime, selectedDepartureTime);
        }


        void selectByDepartureTime(String deptime, String arrtime, boolean walking) {
            vehicleMapService.selectByDepartureTime(deptime, arrtime, walking);
        }

        void toggleSelectedWithDepartureTime(String departuretime) {
            vehicleMapService.toggleSelectedWithDepartureTime(departuretime);
        }

        boolean selectByDepartureTime(String deptime, boolean walking) {
            return vehicleMapService.selectByDepartureTime(deptime, walking);
        }

        public void onCreateOptionsMenu(ActivityX activity, Menu menu, StopAreaDetailsFragment.TOGGLE_TYPE currentlyEnabledToggle, Region region) {
            MapsOptionsMenuHelper.onCreateOptionsMenu(activity, menu, currentlyEnabledToggle, googleMap, region, vehicleMapService);
        }

        /**
         * Returns the toggle unchanged when the map is not ready or the helper did not handle the
         * item.
         */
        public StopAreaDetailsFragment.TOGGLE_TYPE onOptionsItemSelected(MenuItem item, StopAreaDetailsFragment.TOGGLE_TYPE currentlyEnabledToggle) {
            if (googleMap != null) {
                MapsOptionsMenuHelper.MapsOptionsItemResult mapsOptionMenuItemResult = MapsOptionsMenuHelper.onOptionsItemSelected(getActivityX(), item, currentlyEnabledToggle, googleMap, vehicleMapService, journey, mStopArea);
                if (mapsOptionMenuItemResult.handled) {
                    return mapsOptionMenuItemResult.newToggleType;
                }
            }
            return currentlyEnabledToggle;
        }

        /**
         * markerIndex indexes the full marker list, walking markers included. The marker is then
         * passed through onMarkerClick, which works out the link position again.
         */
        public void setSelectedLink(JourneyLinkData mSelectedJourneyLinkData) {
            if (mapObjects != null && mSelectedJourneyLinkData != null) {
                com.google.android.gms.maps.model.Marker marker = (com.google.android.gms.maps.model.Marker) ((List) mapObjects.get(1)).get(mSelectedJourneyLinkData.markerIndex);
                onMarkerClick(marker);
            }
        }
    }

    /**
     * VTM engine: builds the tile map with a disk cache and a location layer, detects taps versus
     * drags itself, and binds to the VTM vehicle service.
     */
    private class VtmMap implements VehicleMapVTMService.IVehicleMapVTMListener, JourneyVTMOverlay.IOnLinkMarkerClick, LocationListener {

        /**
         * Constant true, so onCreate always builds the tile cache and onDestroy disposes it.
         */
        static final boolean USE_CACHE = true;

        /**
         * Also tracks the binding: unBindToService unbinds only while this is false and then sets
         * it, so a second unbind without a bind in between is skipped.
         */
        private boolean dontRegister;
        /**
         * Created at the end of onCreate and handed to the vehicle service when it connects, and
         * cleared in onSelectedVehicleRemoved.
         */
        VehicleVTMOverlay vehicleOverlay;

        Map mMap;
        private MapView mMapView;
        UrlTileSource mTileSource;
        LocationManager mLocationManager;
        LocationLayer mLocationLayer;
        private TileCache mCache;
        private LayerPoint mStopArea;

        private VehicleMapVTMService vehicleMapService;
        private IntegerMap mapObjects;

        /**
         * Cleared by vehicle taps and programmatic link clicks, so the delayed single-tap handler
         * does not treat the same touch as a map click and undo the selection. The handler sets it
         * true again.
         */
        private boolean shouldClick = true;

        /**
         * addRoute also hands mapObjects to the service when the service is already connected.
         * Whichever of route drawing and connection happens second links the two.
         */
        private ServiceConnection serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                LogUtils.d("OnConnected");
                if (!dontRegister) {
                    // We've bound to LocalService, cast the IBinder and get LocalService instance
                    VehicleMapVTMService.LocalBinder binder = (VehicleMapVTMService.LocalBinder) service;
                    vehicleMapService = binder.getService();
                    vehicleMapService.registerListener(getRegionID(), vehicleOverlay, VtmMap.this, getVehicleParams(), true);
                    if (mapObjects != null)
                        vehicleMapService.setMapObjects(mapObjects);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }


            @Override
            public void onBindingDied(ComponentName name) {

            }
        };

        private void onCreate(View view, Bundle savedInstanceState) {
            // Tile.SIZE is a global static value, so it must be set before the map creates any
            // tiles.
            Tile.SIZE = Tile.calculateTileSize();
            mMapView = view.findViewById(R.id.vtm_map);
            mMapView.setVisibility(View.VISIBLE);
            mMap = mMapView.map();
            RelativeLayout mapContainer = (RelativeLayout) view.findViewById(R.id.mapContainer);

            VtmTileProviderHelper.addContributor(mapContainer);


            // The tile path includes an API key read from string resources and requests tiles at
            // double resolution.
            mTileSource = ThunderForestTileSource.builder()
                    .tilePath("/{Z}/{X}/{Y}@2x.png?apikey=" + getString(R.string.thunderforest_map_api_key))
                    .httpFactory(new OkHttpEngine.OkHttpFactory())
                    .build();

            if (USE_CACHE) {
                final UrlTileSource ts = mTileSource;
                String cacheName = ts.getUrl().toString()
                        .replaceFirst("https?://", "")
                        .replaceAll("/", "-");

                mCache = new TileCache(getActivityX(), null, cacheName);
                // 512 * (1 << 10) is 524288, the size passed to the tile cache.
                mCache.setCacheSize(512 * (1 << 10));
                mTileSource.setCache(mCache);
            }
            BitmapTileLayer l2 = new BitmapTileLayer(mMap, mTileSource);
            mMap.layers().add(l2);

            mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Note that this is a very basic implementation. Handling all the cases, like managing energy
            // consumption in the background, managing GPS and other, should be done for the final
            // application.

            mLocationLayer = new LocationLayer(mMap);
            // The location layer starts disabled and onLocationChanged enables it at the first
            // fix, so no position marker is drawn before a real location exists.
            mLocationLayer.locationRenderer.setShader("location_1_reverse");
            mLocationLayer.setEnabled(false);

            mMap.layers().add(mLocationLayer);

            // A touch counts as a tap if it moved at most 50 pixels on each axis; anything else is
            // a drag. A tap runs onMapClick after 700 ms only when it is the only tap counted and
            // shouldClick is still true.
            mMapView.map().input.bind(new Map.InputListener() {

                private int CLICK_ACTION_THRESHHOLD = 50;

                private float startX;
                private float startY;

                private int clickCount = 0;

                @Override
                public void onInputEvent(Event e, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            startX = motionEvent.getX();
                            startY = motionEvent.getY();

                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            float endX = motionEvent.getX();
                            float endY = motionEvent.getY();
                            if (isAClick(startX, endX, startY, endY)) {
                                // Example: two taps 300 ms apart raise clickCount to 2 before the
                                // first timer runs. That timer sees 2, skips the map click and
                                // resets the count to 0, and the second timer then sees 0, so a
                                // double tap never clears the selection.
                                clickCount++;
                                Handler handler = new Handler();
                                //launch singleClick
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtils.d("onMapView clicked");
                                        if (clickCount == 1) {
                                            if (shouldClick)
                                                onMapClick();
                                        }
                                        if (clickCount >= 1)
                                            clickCount = 0;
                                        if (!shouldClick)
                                            shouldClick = true;
                                    }
                                }, 700);
                            } else {
                                // A drag stops camera following and, with a journey and a selected
                                // vehicle, reapplies the selected marker's link. Without a journey
                                // it clears the host's link selection.
                                LogUtils.d("onMapView drag");
                                if (vehicleMapService != null) {
                                    Vehicle selectedVehicle = vehicleMapService.getSelectedVehicle();
                                    VehicleMapService.VehicleSelectionState vehicleSelectionState = VehicleMapService.VehicleSelectionState.NOT_SELECTED;
                                    if (selectedVehicle != null) {
                                        vehicleSelectionState = VehicleMapService.VehicleSelectionState.SELECTED_NOT_FOLOW;
                                    }
                                    vehicleMapService.setVehicleSelectionState(vehicleSelectionState);


                                    if (journey != null) {
                                        if (selectedMarker != null) {
                                            if (selectedVehicle != null)
                                                onLinkClick(selectedMarker.getJourneyLink(), selectedMarker, true);
                                        }
                                    } else {
                                        mCallbacks.onSelectLink(null, null, null, null);
                                    }
                                    requestInvalidateOptionMenu();
                                }
                            }
                        }
                    }

                }

                // Example: down at (100,100), up at (140,90) gives differences 40 and 10, so it is
                // a tap. Up at (160,100) gives 60 on X, so it is a drag.
                private boolean isAClick(float startX, float endX, float startY, float endY) {
                    float differenceX = Math.abs(startX - endX);
                    float differenceY = Math.abs(startY - endY);
                    if (differenceX > CLICK_ACTION_THRESHHOLD || differenceY > CLICK_ACTION_THRESHHOLD) {
                        return false;
                    }
                    return true;
                }
            });

            vehicleOverlay = new VehicleVTMOverlay(mMapView);
            // Tilt is turned off so the map stays flat.
            mMap.getEventLayer().enableTilt(false);
        }


        public void onLocationPermissionGranted() {
            LogUtils.d("onLocationPermissionGranted");
            enableAvailableProviders();
        }

        VtmMap(View v, Bundle savedInstanceState) {
            onCreate(v, savedInstanceState);
        }

        /**
         * Keeps the current centre and sets the scale to 2^zoom, so zoom 15 becomes scale 32768.
         */
        void setZoom(int zoom) {
            int zoomLevel = zoom;
            MapPosition mapPosition = new MapPosition();
            mMap.getMapPosition(mapPosition);
            mMap.setMapPosition(mapPosition.getLatitude(), mapPosition.getLongitude(), Math.pow(2, zoomLevel));
        }

        /**
         * Leaves the map unchanged if subtracting the padding leaves no width or height. Otherwise
         * it first centres on the box, animated when addWhitespace is set, then picks a zoom and
         * repositions to the bounds centre at that scale.
         */
        void zoomToBoundingBox(JourneyMapPath path, boolean addWhitespace) {

            MapPosition mapPosition = new MapPosition();
            mMap.getMapPosition(mapPosition);
            double latNorth = path.getBounds().northeast.latitude;
            double latSouth = path.getBounds().southwest.latitude;
            double lonEast = path.getBounds().northeast.longitude;
            double lonWest = path.getBounds().southwest.longitude;

            int viewportWidth = mMap.getWidth();
            int viewportHeight = mMap.getHeight();

            // Zoom used when the bounds fit at every tested level
            int bestZoom = 20;
            final int whiteSpaceX = DrawUtils.getImageSize(20);
            final int whiteSpaceY = DrawUtils.getImageSize(55);

            // The padding is 20 and 55 image-size units, taken from the width and height the box
            // must fit into.
            viewportWidth = viewportWidth - whiteSpaceX;
            viewportHeight = viewportHeight - whiteSpaceY;
            if (viewportWidth > 0 && viewportHeight > 0) {

                double avLat = (latNorth + latSouth) / 2;
                double avLet = (lonEast + lonWest) / 2;

                if (addWhitespace)
                    animateTo(new GeoPoint(avLat, avLet));
                else
                    setCenter(new GeoPoint(avLat, avLet));

                GeoPoint leftBottom = new GeoPoint(latSouth, lonWest);
                GeoPoint topRight = new GeoPoint(latNorth, lonEast);

                // Tries levels 1 to 20 by projecting the box corners to pixels. At the first level
                // where the box is wider or taller than the view, it picks the level just below.
                // Example: fits at 13 but not at 14 (i = 13), so bestZoom is 13. If it fits at
                // every level, bestZoom stays 20. Pixel Y grows southward, so bottom minus top
                // gives a positive height.
                for (byte i = 0; i < 20; i++) {
                    double bottom = Projection.latitudeToPixelY(leftBottom.getLatitude(), (byte) (i + 1));
                    double top = Projection.latitudeToPixelY(topRight.getLatitude(), (byte) (i + 1));

                    double left = Projection.longitudeToPixelX(leftBottom.getLongitude(), (byte) (i + 1));
                    double right = Projection.longitudeToPixelX(topRight.getLongitude(), (byte) (i + 1));

                    double width = right - left;
                    double height = bottom - top;

                    if (width > viewportWidth || height > viewportHeight) {
                        bestZoom = i;
                        break;
                    }
                }
                mMap.setMapPosition(path.getBounds().getCenter().latitude, path.getBounds().getCenter().longitude, Math.pow(2, bestZoom));
            }
        }

        int getZoomLevel() {
            MapPosition mapPosition = new MapPosition();
            mMap.getMapPosition(mapPosition);
            // Takes log2 of the scale and truncates it: 32768 gives 15, and 50000 gives about
            // 15.6, which becomes 15.
            return (int) (Math.log(mapPosition.getScale()) / Math.log(2));
        }


        /**
         * A null point is ignored. Otherwise the map moves without animation and keeps the current
         * scale.
         */
        void setCenter(GeoPoint geoPoint) {

            if (geoPoint != null) {
                MapPosition mapPosition = new MapPosition();

                mMap.getMapPosition(mapPosition);
                mMap.setMapPosition(geoPoint.getLatitude(), geoPoint.getLongitude(), mapPosition.getScale());
            }

        }

        /**
         * Animates linearly for 200 ms to the point at the current scale. A null point is ignored.
         */
        void animateTo(GeoPoint geoPoint) {
            if (geoPoint != null) {
                MapPosition mapPosition = new MapPosition();
                mMap.getMapPosition(mapPosition);
                double currentZoomLevel = mapPosition.getScale();
                MapPosition newMapPosition = new MapPosition(geoPoint.getLatitude(), geoPoint.getLongitude(), currentZoomLevel);
                mMap.animator().animateTo(200, newMapPosition, Easing.Type.LINEAR);
            }
        }

        /**
         * This wrapper is the overlay's link-click listener, so marker taps arrive in onLinkClick.
         * The returned objects replace mapObjects.
         */
        void addRoute(Context context, Journey journey, Bitmap BUSMarker, Bitmap WalkingMarker, Bitmap shipMarker) {
            IntegerMap ret = JourneyVTMOverlay.addJourney(context, mMapView, journey, BUSMarker, WalkingMarker, shipMarker, this);

            mapObjects = ret;
            if (vehicleMapService != null)
                vehicleMapService.setMapObjects(mapObjects);
        }


        void addStopArea(LayerPoint stopArea, Bitmap icon, int ZOOMLEVEL) {
            mStopArea = stopArea;


            // A new empty map replaces any route objects, and the stop area overlay receives it.
            this.mapObjects = new IntegerMap<Object>();

            StopAreaVTMOverlay overlay = new StopAreaVTMOverlay(mMapView, getActivityX(), icon, ZOOMLEVEL, mapObjects);
            overlay.setSelectedLayerpoint(stopArea);
            overlay.setShouldAlwaysDrawSelected(true);
        }

        /**
         * When a vehicle becomes selected and no route marker is chosen yet, selects the journey's
         * first non-walking link. The link index is used as the marker index, and the host is told
         * about the selection change afterward.
         */
        @Override
        public void onVehicleSelectionChanged(Vehicle oldVehicle, Vehicle vehicle, boolean selectByMapInteraction) {
            LogUtils.print_trace();
            if (vehicle != null && selectedMarker == null && journey != null && journey.links != null && journey.links.length > 0) {
                int indexOfStopArea = getFirstIndexOfStopArea();
                MapFragment.this.setSelectedLink(new JourneyLinkData(indexOfStopArea, journey.links[indexOfStopArea].from, journey.links[indexOfStopArea].getDeptime(), JourneyHelper.getPartType(indexOfStopArea, journey), indexOfStopArea, journey.links[indexOfStopArea], false));
            }
            mCallbacks.onVehicleSelectionChanged(oldVehicle, vehicle, selectByMapInteraction);
        }

        /**
         * Index of the first non-walking link, or 0 if every link is walking. Example: walk, bus,
         * walk gives 1.
         */
        private int getFirstIndexOfStopArea() {
            for (int i = 0; i < journey.links.length; i++) {
                if (!journey.links[i].journeyLine.isWalkingLink()) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * Set by the vehicle overlay when a vehicle is tapped, so the pending delayed map click
         * does not clear that selection.
         */
        @Override
        public void onVehicleClicked() {
            shouldClick = false;
        }

        /**
         * Makes onVehiclesLoaded select the first link only once per resume; onPause resets it.
         */
        boolean hasSelectedVehicle = false;

        @Override
        public void onVehiclesLoaded() {
            if (!hasSelectedVehicle) {
                if (journey != null && journey.links != null && journey.links.length > 0) {
                    int indexOfStopArea = getFirstIndexOfStopArea();
                    MapFragment.this.setSelectedLink(new JourneyLinkData(indexOfStopArea, journey.links[indexOfStopArea].from, journey.links[indexOfStopArea].getDeptime(), JourneyHelper.getPartType(indexOfStopArea, journey), indexOfStopArea, journey.links[indexOfStopArea], false));
                    hasSelectedVehicle = true;
                }
            }
        }

        /**
         * When no vehicle is selected, auto-selects the added vehicle only if its deptime string
         * exactly equals the best departure time. It then reports it as updated.
         */
        @Override
        public void onVehicleInformationAdded(Vehicle vehicle) {
            if (journey != null && vehicle != null) {
                Vehicle selectedVehicle = vehicleMapService.getSelectedVehicle();
                if (selectedVehicle == null) {
                    String bestDepartureTime = getBestDepartureTime();
                    if (bestDepartureTime != null && bestDepartureTime.equals(vehicle.deptime)) {
                        vehicleMapService.setSelectedVehicle(vehicle, false);
                        onVehicleInformationUpdated(vehicle);
                    }
                }

            }

        }

        @Override
        public void onVehicleInformationUpdated(Vehicle vehicle) {
            mCallbacks.onVehicleUpdated(vehicle);
            mCallbacks.onVehicleInformationUpdated(vehicle);
        }

        /**
         * Clears the overlay's highlight and, with a journey, selects by the best departure time
         * before telling the host.
         */
        @Override
        public void onSelectedVehicleRemoved(Vehicle vehicle) {
            vehicleOverlay.setSelectedVehicle(null);

            if (journey != null) {
                vehicleMapService.selectByDepartureTime(getBestDepartureTime(), false);
            }
            mCallbacks.onSelectedVehicleRemoved(vehicle);
        }

        @Override
        public void onMoveCamera(GeoPoint point) {
            animateTo(point);
        }


        /**
         * Resetting hasSelectedVehicle lets the next resume select the first link again once
         * vehicles load.
         */
        void onPause() {
            mMapView.onPause();
            unBindToService();
            disableAvailableProviders();
            hasSelectedVehicle = false;
        }

        /**
         * Binds before resuming the view, then enables location updates when permission is already
         * granted.
         */
        void onResume() {
            bindToService();
            mMapView.onResume();
            if (PermissionHelper.canAccessLocation(getActivityX()))
                onLocationPermissionGranted();
        }

        /**
         * Disposing the tile cache releases it only after the map view and vehicle overlay are
         * destroyed.
         */
        public void onDestroy() {
            LogUtils.d("OnDestroy was called.");
            disableAvailableProviders();
            mMapView.onDestroy();
            vehicleOverlay.onDestroy();
            if (mCache != null)
                mCache.dispose();
        }

        private void bindToService() {
            dontRegister = false;
            if (hasVehicleOnMap()) {
                ActivityX activity = getActivityX();

                Intent i = new Intent(activity, VehicleMapVTMService.class);

                // BIND_AUTO_CREATE creates the service for the binding itself. Unlike the Google
                // path, it is not also started.
                activity.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        private void unBindToService() {
            if (hasVehicleOnMap()) {
                if (vehicleMapService != null) {
                    vehicleMapService.unregisterListener(this);
                }
                if (!dontRegister) {
                    getActivityX().unbindService(serviceConnection);
                    dontRegister = true;
                }
            }
        }

        /**
         * Like the Google forwards, these throw NullPointerException before the service connects,
         * and the fragment's catch blocks supply the fallback.
         */
        byte getMinuteRoundingType() {
            return vehicleMapService.getMinuteRoundingType();
        }

        String getSpeedText(short speedKmH) {
            return vehicleMapService.getSpeedText(speedKmH);
        }

        Vehicle getSelectedVehicle() {
            return vehicleMapService.getSelectedVehicle();
        }

        String[] getVehicleDepartureTimes(String departureTime, String selectedDepartureTime) {
            return vehicleMapService.getVehicleDepartureTimes(departureTime, selectedDepartureTime);
        }

        void selectByDepartureTime(String deptime, String arrtime, boolean walking) {
            vehicleMapService.selectByDepartureTime(deptime, arrtime, walking);
        }

        void toggleSelectedWithDepartureTime(String departuretime) {
            vehicleMapService.toggleSelectedWithDepartureTime(departuretime);
        }

        boolean selectByDepartureTime(String deptime, boolean walking) {
            return vehicleMapService.selectByDepartureTime(deptime, walking);
        }

        /**
         * The one marker drawn at full alpha, or null when no link is selected; onMapClick resets
         * it.
         */
        private Marker selectedMarker;

        /**
         * A null link is ignored. Programmatic calls clear shouldClick so the delayed tap handler
         * does not undo them. The old selection is dimmed and the new marker made opaque, each
         * taken out of and re-added to the marker layer around its alpha change, and the map is
         * re-rendered.
         */
        @Override
        public void onLinkClick(final JourneyLink link, final Marker marker, boolean fromInteraction) {
            if (link == null)
                return;

            if (!fromInteraction)
                shouldClick = false;

            final ItemizedLayer markerLayer = (ItemizedLayer) mapObjects.get(0);
            if (markerLayer != null) {
                if (selectedMarker != null) {
                    markerLayer.removeItem(selectedMarker);
                    selectedMarker.setAlpha(ALPHA_UNSELECTED / 255f, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
                    markerLayer.addItem(selectedMarker);
                }
                markerLayer.removeItem(marker);
                marker.setAlpha(ALPHA_SELECTED / 255f, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
                markerLayer.addItem(marker);
            }
            mMap.render();
            selectedMarker = marker;

            // The link index counts markers that carry a journey link before the tapped one.
            // Example: markers m0 (link), m1 (no link), m2 (link), m3; tapping m3 gives index 2.
            int index = 0;
            final List<Marker> markers = (List<Marker>) mapObjects.get(1);

            for (Marker m : markers) {
                if (m.equals(marker)) {

                    break;
                } else {
                    if (m.getJourneyLink() != null)
                        index++;
                }
            }

            final String partType = JourneyHelper.getPartType(index, journey);

            final TimeZone tz = RegionTimeZone.getTimeZoneForRegion(region);

            final String departuretime = link.getDeptime(tz);

            String departurehalt;
            String arrivetime;
            JourneyLinkData jl;
            // An index past the last link means the destination marker. It reports the link's
            // destination stop and arrival time, with position index - 1 and the end flag set.
            if (index < journey.links.length) {
                departurehalt = link.from.getName();
                jl = new JourneyLinkData(index, link.from, link.getDeptime(), partType, index, link, false);
                mCallbacks.upDateSelectedLink(jl);
                arrivetime = departuretime;
            } else {
                departurehalt = link.to.getName();
                arrivetime = link.getArrtime();
                jl = new JourneyLinkData(index - 1, link.to, link.getArrtime(), partType, index, link, true);
                mCallbacks.upDateSelectedLink(jl);
            }
            mCallbacks.onSelectLink(departurehalt, arrivetime, jl, new GeoPoint(marker.getPoint().getLatitude(), marker.getPoint().getLongitude()));
            // Selects a vehicle for this departure only if none is selected yet. Following then
            // stops, or the state becomes NOT_SELECTED when no vehicle matches.
            if (vehicleMapService != null) {
                Vehicle selectedVehicle = vehicleMapService.getSelectedVehicle();
                if (selectedVehicle == null) {
                    vehicleMapService.selectByDepartureTime(departuretime, false);
                    selectedVehicle = vehicleMapService.getSelectedVehicle();
                }

                VehicleMapService.VehicleSelectionState vehicleSelectionState = VehicleMapService.VehicleSelectionState.NOT_SELECTED;
                if (selectedVehicle != null) {
                    vehicleSelectionState = VehicleMapService.VehicleSelectionState.SELECTED_NOT_FOLOW;
                }
                vehicleMapService.setVehicleSelectionState(vehicleSelectionState);
            }
            requestInvalidateOptionMenu();
        }

        /**
         * Clears the host's selection, dims and forgets the selected marker, re-renders, and
         * deselects the vehicle in the service.
         */
        @Override
        public void onMapClick() {
            LogUtils.print_trace();
            mCallbacks.upDateSelectedLink(null);
            mCallbacks.onSelectLink(null, null, null, null);
            if (journey != null && mapObjects != null) {

                final ItemizedLayer markerItemizedLayer = (ItemizedLayer) mapObjects.get(0);
                if (selectedMarker != null) {
                    markerItemizedLayer.removeItem(selectedMarker);
                    selectedMarker.setAlpha(ALPHA_UNSELECTED / 255f, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
                    markerItemizedLayer.addItem(selectedMarker);
                    selectedMarker = null;
                }
            }
            mMap.render();
            if (vehicleMapService != null) {
                vehicleMapService.setSelectedVehicle(null, false);
            }
        }

        public void showMap() {
            mMapView.setVisibility(View.VISIBLE);
        }

        public void hideMap() {
            mMapView.setVisibility(View.GONE);
        }


        public void onCreateOptionsMenu(ActivityX activity, Menu menu, MenuInflater inflater, StopAreaDetailsFragment.TOGGLE_TYPE currentlyEnabledToggle, Region region) {
            MapsOptionsMenuHelper.onCreateOptionsMenu(activity, menu, inflater, currentlyEnabledToggle, region, vehicleMapService);
        }

        public StopAreaDetailsFragment.TOGGLE_TYPE onOptionsItemSelected(MenuItem item, StopAreaDetailsFragment.TOGGLE_TYPE currentlyEnabledToggle) {

            // Unlike the Google path, passes the fragment itself to the menu helper, not a map
            // object.
            MapsOptionsMenuHelper.MapsOptionsItemResult mapsOptionMenuItemResult = MapsOptionsMenuHelper.onOptionsItemSelected(getActivityX(), item, currentlyEnabledToggle, MapFragment.this, vehicleMapService, journey, mStopArea);
            if (mapsOptionMenuItemResult.handled) {
                return mapsOptionMenuItemResult.newToggleType;
            }
            return currentlyEnabledToggle;
        }

        /**
         * markerIndex indexes the marker list. fromInteraction is true, so shouldClick is left
         * unchanged.
         */
        public void setSelectedLink(final JourneyLinkData mSelectedJourneyLinkData) {
            if (mapObjects != null && mSelectedJourneyLinkData != null) {
                final List<Marker> items = (List<Marker>) mapObjects.get(1);
                final Marker marker = items.get(mSelectedJourneyLinkData.markerIndex);


                onLinkClick(mSelectedJourneyLinkData.link, marker, true);

            }
        }

        /**
         * Each fix enables the location layer and draws the position with its accuracy radius.
         */
        @Override
        public void onLocationChanged(Location locat) {

            mLocationLayer.setEnabled(true);
            mLocationLayer.setPosition(locat.getLatitude(), locat.getLongitude(), locat.getAccuracy());
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {
        }

        /**
         * Needs fine or coarse location permission. It removes existing updates first, then asks
         * each enabled GPS or network provider for every update, with a minimum time of 0 ms and a
         * minimum distance of 0 m. Exceptions from the location manager are swallowed.
         */
        private void enableAvailableProviders() {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;

            }
            try {
                mLocationManager.removeUpdates(this);
                for (String provider : mLocationManager.getProviders(true)) {

                    if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                        mLocationManager.requestLocationUpdates(provider, 0, 0, this);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Skipped without permission, and the manager then keeps any registration it already had.
         */
        private void disableAvailableProviders() {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;

            }
            try {
                mLocationManager.removeUpdates(this);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Tests the bit with value 4 in featuresVehicleMap: flags 6 (binary 110) give true, and flags
     * 3 (binary 011) give false. region must be non-null.
     */
    public static boolean hasJourneyVehicleOnMap(Region region) {
        return (region.featuresVehicleMap & 4) != 0;
    }

    /**
     * Both wrappers check this before binding to or unbinding from their vehicle service.
     */
    public boolean hasVehicleOnMap() {
        return hasJourneyVehicleOnMap(region);
    }

}
