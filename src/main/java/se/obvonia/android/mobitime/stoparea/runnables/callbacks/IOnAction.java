package se.obvonia.android.mobitime.stoparea.runnables.callbacks;

import com.google.android.gms.maps.model.LatLng;

import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.stoparea.Models.SpeedTextDescription;
import se.obvonia.android.mobitime.stoparea.Models.VehicleContainerObject;

/**
 * Callbacks used to deliver data from worker threads to Main thread
 *
 */
public interface IOnAction {
    /**
     * Carries no cause, so receivers can only react with a generic error state.
     */
    public void onError();

    /**
     * Clear all information, previously added via callbacks
     */
    public void onClear();

    /**
     * Set enabled/disable autoupdate
     * @param autoUpdate
     */
    public void onAutoUpdate(boolean autoUpdate);

    /**
     * Set a new speed text descriptor
     * @param descriptor
     */
    public void onNewParameterSpeedTextDesc(SpeedTextDescription[] descriptor);

    /**
     * Set a new rounding type
     * @param roundingType
     */
    public void onNewParameterRoundingType(byte roundingType);

    public void onMoveCamera(LatLng position);

    public void onSetSelectionToClosest( );

    public void onStartUpdater(String session);

    /**
     * Added, removed and updated all pass the whole container rather than an id, so the receiver
     * gets the current data with each call.
     */
    public void onVehicleAdded(VehicleContainerObject container);

    public void onVehicleRemoved(VehicleContainerObject container);

    public void onVehicleUpdated(VehicleContainerObject container);

    public void onDataDownloaded();

    /**
     * Mark a vehicle as selected
     * @param v Vehicle
     * @param moveCamera Move camera to position of {@code v}
     */
    public void onSetSelection(VehicleContainerObject v, boolean moveCamera);

    /**
     * Set the vehicle information of a vehicle
     * @param container Container object holding both information object and last data set
     */
    public void onInformationChange(VehicleContainerObject container);

    /**
     * Routes are added under an int key and removed by an int key alone, so the caller has to keep
     * the value it passed here to remove the route later.
     */
    public void onNewRoute(int identifier, JourneyMapPath newRoute);

    public void onRemoveRoute(int lineId);
}
