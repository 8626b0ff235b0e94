/*
 * Builds and handles one map toggle menu item that cycles the view between stop area, vehicle and
 * my-location modes. There are two parallel sets of overloads: one drives a GoogleMap with a
 * VehicleMapService, the other a MapFragment with a VehicleMapVTMService. onCreateOptionsMenu
 * picks the item's icon from three inputs: the toggle type, whether a vehicle is selected, and
 * whether a location fix newer than 120000 ms exists. onOptionsItemSelected reads the same inputs,
 * moves the camera, updates the service's selection state and returns the next toggle type, which
 * the caller passes back on the next call.
 */
package se.obvonia.android.helpers;

import android.content.Context;
import android.location.Location;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.oscim.core.GeoPoint;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.map.VehicleMapService;
import se.obvonia.android.mobitime.map.VehicleMapVTMService;
import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaDetailsFragment;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.Models.VehicleContainerObject;
import se.obvonia.android.util.LocationHandler;
import se.obvonia.util.XUtils;

public class MapsOptionsMenuHelper {


    /**
     * Returns null without location permission, so every caller null-checks before reading the
     * time or coordinates; otherwise it forwards whatever LocationHandler reports as the last
     * known location for the context.
     */
    private static Location getMyLocation(Context activity)
    {
        if (PermissionHelper.canAccessLocation(activity))
        {
            return LocationHandler.getInstance().getLastKnownLocation(activity);
        }
        return null;
    }
    /**
     * Animated shorthand for the GoogleMap overload; it is the fallback view after every toggle
     * that has no vehicle or location target.
     */
    public static void moveCameraToDefault(GoogleMap mapGoogle, Journey journey, LayerPoint point)
    {
        moveCameraToDefault(mapGoogle,true,journey,point);
    }

    /**
     * The journey takes priority over the point: when both are given, only the journey's path
     * bounds are framed. When both are null the camera is left unchanged.
     */
    public static void moveCameraToDefault(GoogleMap mapGoogle, boolean bAnimated, Journey journey, LayerPoint point)
    {
        if (journey != null)
        {
            // Fits the whole path with 128 pixels of padding on each side, so no zoom level is
            // chosen here; the animated case uses the map's default duration.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(journey.path.getBounds(),128);
            if (bAnimated)
                mapGoogle.animateCamera(cameraUpdate);
            else
                mapGoogle.moveCamera(cameraUpdate);
        }
        else if (point != null) {
            // A single point has no extent, so a fixed zoom of 17 is used instead; the animation
            // runs for 200 ms, the same duration as the other toggle moves.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(point.getPosition(),17);
            if (bAnimated)
                mapGoogle.animateCamera(cameraUpdate,200,null);
            else
                mapGoogle.moveCamera(cameraUpdate);
        }
    }
    /**
     * Animated shorthand for the MapFragment overload.
     */
    public static void moveCameraToDefault(MapFragment mapFragment, Journey journey, LayerPoint point)
    {
        moveCameraToDefault(mapFragment,true,journey,point);
    }

    /**
     * Mirrors the GoogleMap overload with the same journey-before-point priority and no move when
     * both are null; framing, padding and zoom are left to MapFragment.
     */
    public static void moveCameraToDefault(MapFragment mapFragment, boolean bAnimated, Journey journey, LayerPoint point)
    {
        if (journey != null)
        {
            mapFragment.zoomToBounds(journey.path,bAnimated);
        }
        else if (point != null) {
            if (bAnimated)
                mapFragment.animateTo(point.getLocationGeoPoint());
            else
                mapFragment.setCenter(point.getLocationGeoPoint());
        }
    }





    /**
     * Convenience overload that takes the inflater from the activity itself.
     */
    static public boolean onCreateOptionsMenu(ActivityX activity, Menu menu, StopAreaDetailsFragment.TOGGLE_TYPE toggleType, GoogleMap mGooglemap, Region region,VehicleMapService vehicleMapService)
    {
        return onCreateOptionsMenu(activity,menu,activity.getMenuInflater(),toggleType,mGooglemap,region, vehicleMapService);
    }


    /**
     * Returns true only after the item was inflated; with no map or no region nothing is added to
     * the menu and false is returned.
     */
    static public boolean onCreateOptionsMenu(ActivityX activity, Menu menu, MenuInflater inflater, StopAreaDetailsFragment.TOGGLE_TYPE toggleType, GoogleMap mGooglemap, Region region, VehicleMapService vehicleMapService)
    {
        boolean bRet = false;

        if (mGooglemap != null && region != null){
            inflater.inflate(R.menu.vehicle_toggle, menu);

            MenuItem menuItem = menu.findItem(R.id.menu_vehicle);

            // The icon reflects which targets are currently reachable: a fresh fix makes
            // my-location available and a selected vehicle makes vehicle following available.
            Location location = getMyLocation(activity);
            // Without a service this stays null, so the icons for no selected vehicle are used.
            VehicleContainerObject selected = null;
            if (vehicleMapService != null)
                selected =vehicleMapService.getSelectedVehicle();

            // only a location fix from the last two minutes counts
            if (location != null && location.getTime() >= XUtils.getTime() - 120000)
            {
                // Example: a fix 90000 ms old, a selected vehicle and toggle type MY_LOCATION (or
                // null) fall through to the my-location all-toggle icon.
                if (selected != null)
                {
                    if (toggleType == StopAreaDetailsFragment.TOGGLE_TYPE.VEHICLE)
                        activity.setIcon(menuItem,R.drawable.ic_vehicle_all_toggle);
                    else if (toggleType == StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA)
                        activity.setIcon(menuItem,R.drawable.ic_stoparea_all_toggle);
                    else
                        activity.setIcon(menuItem,R.drawable.ic_my_location_all_toggle);
                }
                else
                {
                    // Without a vehicle, any type other than STOP_AREA shows the my-location
                    // variant.
                    if (toggleType == StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA)
                        activity.setIcon(menuItem,R.drawable.ic_stoparea_nall);
                    else
                        activity.setIcon(menuItem,R.drawable.ic_my_location_toggle_nall);
                }
            }
            else
            {
                // No fresh fix but a vehicle: a MY_LOCATION or null toggle type matches neither
                // branch, so no icon is set and the item keeps whatever icon inflation gave it.
                if (selected != null)
                {
                    if (toggleType == StopAreaDetailsFragment.TOGGLE_TYPE.VEHICLE)
                        activity.setIcon(menuItem,R.drawable.ic_vehicle_toggle);
                    else if (toggleType == StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA)
                        activity.setIcon(menuItem,R.drawable.ic_stoparea_toggle);
                }
                else
                {
                    // With neither a fix nor a vehicle, one icon covers every toggle type.
                    activity.setIcon(menuItem,R.drawable.ic_stop_area_toggle_single);
                }
            }

            bRet = true;
        }

        return bRet;
    }

    /**
     * Outcome of a menu tap. handled says the tap was consumed. newToggleType is the mode to store
     * for the next call, or null when no new mode was chosen, as when the tap was not handled.
     */
    static public class MapsOptionsItemResult
    {
        public boolean handled = false;
        public StopAreaDetailsFragment.TOGGLE_TYPE newToggleType = null;
    }



    /**
     * Advances the toggle one step. With a vehicle service, VEHICLE goes to STOP_AREA. STOP_AREA
     * goes to MY_LOCATION when a fresh fix exists, else to VEHICLE when a vehicle is selected,
     * else stays STOP_AREA. Any other type goes to VEHICLE, or to STOP_AREA with no vehicle.
     * Example: STOP_AREA, a fix three minutes old and a selected vehicle give VEHICLE with
     * following on.
     */
    static public MapsOptionsItemResult onOptionsItemSelected(ActivityX activity, MenuItem item, StopAreaDetailsFragment.TOGGLE_TYPE toggleType, GoogleMap mGooglemap, VehicleMapService vehicleMapService, Journey journey, LayerPoint point)
    {
        MapsOptionsItemResult result = new MapsOptionsItemResult();
        // Handle item selection

        int id = item.getItemId();

        // Any other item id returns a result with handled false so the caller can process it.
        if (id == R.id.menu_vehicle)
        {
            // Without a map nothing moves and handled stays false.
            if (mGooglemap != null) {

                if (vehicleMapService != null) {

                    VehicleContainerObject selected = vehicleMapService.getSelectedVehicle();

                    if (toggleType == StopAreaDetailsFragment.TOGGLE_TYPE.VEHICLE) {
                        result.newToggleType =  StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;
                        if (selected != null) {
                            // Leaving vehicle mode keeps an existing selection but switches
                            // following off before the camera returns to the default view.
                            vehicleMapService.setVehicleSelectionState(VehicleMapService.VehicleSelectionState.SELECTED_NOT_FOLOW);
                        } else {
                            vehicleMapService.setVehicleSelectionState(VehicleMapService.VehicleSelectionState.NOT_SELECTED);
                        }
                        moveCameraToDefault(mGooglemap,journey,point);
                    } else if (toggleType == StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA) {
                        Location location = getMyLocation(activity);
                        // Same freshness test as the menu icons, so the target chosen here matches
                        // the icon onCreateOptionsMenu showed for the same inputs.
                        if (location != null && location.getTime() >= XUtils.getTime() - 120000) {
                            result.newToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.MY_LOCATION;
                            if (selected != null) {
                                vehicleMapService.setVehicleSelectionState(VehicleMapService.VehicleSelectionState.SELECTED_NOT_FOLOW);
                            } else {
                                vehicleMapService.setVehicleSelectionState(VehicleMapService.VehicleSelectionState.NOT_SELECTED);
                            }
                            // Pans only, keeping the current zoom, over 200 ms.
                            mGooglemap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(),location.getLongitude())),200,null);
                        } else if (selected != null) {
                            result.newToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.VEHICLE;
                            vehicleMapService.setVehicleSelectionState(VehicleMapService.VehicleSelectionState.SELECTED_FOLOW);
                            // If reading the vehicle's coordinate throws
                            // ArrayIndexOutOfBoundsException, it is ignored here: the mode stays
                            // VEHICLE with following on, but the camera does not move. The branch
                            // below reverts instead.
                            try {
                                if (selected.vehicle != null) {
                                    mGooglemap.animateCamera(CameraUpdateFactory.newLatLng(selected.vehicle.coords.get(-1)),200,null);
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                            }
                        } else {
                            // No fix and no vehicle: the mode remains STOP_AREA and the camera is
                            // reset to the default view.
                            result.newToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;
                            vehicleMapService.setVehicleSelectionState(VehicleMapService.VehicleSelectionState.NOT_SELECTED);
                            moveCameraToDefault(mGooglemap,journey,point);
                        }
                    } else {
                        // Reached for MY_LOCATION and also for a null toggle type.
                        if (selected != null) {
                            result.newToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.VEHICLE;
                            vehicleMapService.setVehicleSelectionState(VehicleMapService.VehicleSelectionState.SELECTED_FOLOW);
                            try {
                                if (selected.vehicle != null) {
                                    mGooglemap.animateCamera(CameraUpdateFactory.newLatLng(selected.vehicle.coords.get(-1)),200,null);
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                // Unlike the STOP_AREA branch, a failed coordinate read here falls
                                // back to STOP_AREA, with the selection cleared and the default
                                // view shown.
                                result.newToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;
                                vehicleMapService.setVehicleSelectionState(VehicleMapService.VehicleSelectionState.NOT_SELECTED);
                                moveCameraToDefault(mGooglemap,journey,point);
                            }
                        } else {
                            result.newToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;
                            vehicleMapService.setVehicleSelectionState(VehicleMapService.VehicleSelectionState.NOT_SELECTED);
                            moveCameraToDefault(mGooglemap,journey,point);
                        }
                    }
                }
                else
                {
                    // Without a vehicle service there is no vehicle mode, so the cycle only moves
                    // between STOP_AREA and MY_LOCATION.
                    if (toggleType == StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA) {
                        Location location = getMyLocation(activity);
                        if (location != null && location.getTime() >= XUtils.getTime() - 120000) {
                            result.newToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.MY_LOCATION;
                            mGooglemap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(),location.getLongitude())),200,null);
                        }  else {
                            // newToggleType is left null here, so the result reports a handled tap
                            // with no new mode.
                            moveCameraToDefault(mGooglemap,journey,point);
                        }
                    } else {
                        // From MY_LOCATION, VEHICLE or null, the toggle returns to STOP_AREA.
                        result.newToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;
                        moveCameraToDefault(mGooglemap,journey,point);
                    }
                }

                // Set on every path once a map exists, including the path that leaves
                // newToggleType null.
                result.handled = true;
            }
        }


        return result;
    }








    /**
     * VTM counterpart of the GoogleMap menu builder. It needs no map object and inflates only when
     * bit 0x200 of the region's featuresVehicleMap is set. Icon selection is identical, including
     * the case of MY_LOCATION with a vehicle and no fix, which sets no icon.
     */
    static public boolean onCreateOptionsMenu(ActivityX activity, Menu menu, MenuInflater inflater, StopAreaDetailsFragment.TOGGLE_TYPE toggleType, Region region, VehicleMapVTMService vehicleMapService)
    {
        boolean bRet = false;

        if (region != null && (((region.featuresVehicleMap & 0x200)) != 0)){
            inflater.inflate(R.menu.vehicle_toggle, menu);

            MenuItem menuItem = menu.findItem(R.id.menu_vehicle);

            Location location = getMyLocation(activity);
            // The VTM service returns a Vehicle rather than a VehicleContainerObject; only whether
            // it is null matters here.
            Vehicle selected = null;
            if (vehicleMapService != null)
                selected =vehicleMapService.getSelectedVehicle();

            if (location != null && location.getTime() >= XUtils.getTime() - 120000)
            {
                if (selected != null)
                {
                    if (toggleType == StopAreaDetailsFragment.TOGGLE_TYPE.VEHICLE)
                        activity.setIcon(menuItem,R.drawable.ic_vehicle_all_toggle);
                    else if (toggleType == StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA)
                        activity.setIcon(menuItem,R.drawable.ic_stoparea_all_toggle);
                    else
                        activity.setIcon(menuItem,R.drawable.ic_my_location_all_toggle);
                }
                else
                {
                    if (toggleType == StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA)
                        activity.setIcon(menuItem,R.drawable.ic_stoparea_nall);
                    else
                        activity.setIcon(menuItem,R.drawable.ic_my_location_toggle_nall);
                }
            }
            else
            {
                if (selected != null)
                {
                    if (toggleType == StopAreaDetailsFragment.TOGGLE_TYPE.VEHICLE)
                        activity.setIcon(menuItem,R.drawable.ic_vehicle_toggle);
                    else if (toggleType == StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA)
                        activity.setIcon(menuItem,R.drawable.ic_stoparea_toggle);
                }
                else
                {
                    activity.setIcon(menuItem,R.drawable.ic_stop_area_toggle_single);
                }
            }

            bRet = true;
        }

        return bRet;
    }

    /**
     * Same cycle as the GoogleMap overload, but it drives a MapFragment and sets selection states
     * on the VehicleMapVTMService using VehicleMapService.VehicleSelectionState values.
     */
    static public MapsOptionsItemResult onOptionsItemSelected(ActivityX activity, MenuItem item, StopAreaDetailsFragment.TOGGLE_TYPE toggleType, MapFragment mapFragment, VehicleMapVTMService vehicleMapService, Journey journey, LayerPoint point)
    {
        MapsOptionsItemResult result = new MapsOptionsItemResult();
        // Handle item selection

        int id = item.getItemId();

        if (id == R.id.menu_vehicle)
        {
            if (mapFragment != null) {

                if (vehicleMapService != null) {

                    Vehicle selected = vehicleMapService.getSelectedVehicle();

                    if (toggleType == StopAreaDetailsFragment.TOGGLE_TYPE.VEHICLE) {
                        result.newToggleType =  StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;
                        if (selected != null) {
                            vehicleMapService.setVehicleSelectionState(VehicleMapService.VehicleSelectionState.SELECTED_NOT_FOLOW);
                        } else {
                            vehicleMapService.setVehicleSelectionState(VehicleMapService.VehicleSelectionState.NOT_SELECTED);
                        }
                        moveCameraToDefault(mapFragment,journey,point);
                    } else if (toggleType == StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA) {
                        Location location = getMyLocation(activity);
                        if (location != null && location.getTime() >= XUtils.getTime() - 120000) {
                            result.newToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.MY_LOCATION;
                            if (selected != null) {
                                vehicleMapService.setVehicleSelectionState(VehicleMapService.VehicleSelectionState.SELECTED_NOT_FOLOW);
                            } else {
                                vehicleMapService.setVehicleSelectionState(VehicleMapService.VehicleSelectionState.NOT_SELECTED);
                            }
                            // Builds a GeoPoint from the fix; animateTo takes no duration, unlike
                            // the 200 ms GoogleMap pan.
                            mapFragment.animateTo(new GeoPoint(location.getLatitude(),location.getLongitude()));
                        } else if (selected != null) {
                            result.newToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.VEHICLE;
                            vehicleMapService.setVehicleSelectionState(VehicleMapService.VehicleSelectionState.SELECTED_FOLOW);
                            try {
                                // The Vehicle supplies its own coordinate; an
                                // ArrayIndexOutOfBoundsException leaves VEHICLE mode active
                                // without moving the camera.
                                mapFragment.animateTo(selected.getCoordinate(-1));
                            } catch (ArrayIndexOutOfBoundsException e) {
                            }
                        } else {
                            result.newToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;
                            vehicleMapService.setVehicleSelectionState(VehicleMapService.VehicleSelectionState.NOT_SELECTED);
                            moveCameraToDefault(mapFragment,journey,point);
                        }
                    } else {
                        if (selected != null) {
                            result.newToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.VEHICLE;
                            vehicleMapService.setVehicleSelectionState(VehicleMapService.VehicleSelectionState.SELECTED_FOLOW);
                            try {
                                // Here the same exception instead falls back to STOP_AREA and the
                                // default view.
                                mapFragment.animateTo(selected.getCoordinate(-1));
                            } catch (ArrayIndexOutOfBoundsException e) {
                                result.newToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;
                                vehicleMapService.setVehicleSelectionState(VehicleMapService.VehicleSelectionState.NOT_SELECTED);
                                moveCameraToDefault(mapFragment,journey,point);
                            }
                        } else {
                            result.newToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;
                            vehicleMapService.setVehicleSelectionState(VehicleMapService.VehicleSelectionState.NOT_SELECTED);
                            moveCameraToDefault(mapFragment,journey,point);
                        }
                    }
                }
                else
                {
                    if (toggleType == StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA) {
                        Location location = getMyLocation(activity);
                        if (location != null && location.getTime() >= XUtils.getTime() - 120000) {
                            result.newToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.MY_LOCATION;
                            mapFragment.animateTo(new GeoPoint(location.getLatitude(),location.getLongitude()));
                        }  else {
                            // As in the GoogleMap overload, newToggleType stays null on this path.
                            moveCameraToDefault(mapFragment,journey,point);
                        }
                    } else {
                        result.newToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;
                        moveCameraToDefault(mapFragment,journey,point);
                    }
                }

                result.handled = true;
            }
        }


        return result;
    }
}
