/*
 * Shows one journey on a map inside a child map fragment and keeps a details panel and the options
 * menu in step with what the user selects. onCreateView reads the journey and region from the
 * arguments and picks a VTM map, a Google map or no map. initMap runs from onResume and from
 * onMapLoaded; it uses the journey's cached path or downloads it, onInitPath zooms to the path and
 * starts sign generation, and onCreated draws the route with the resulting bitmaps. Selection
 * callbacks from the map share selectedLink, selectedGeoPoint and currentToggleType, and each
 * change asks for the menu to be rebuilt through the map fragment. Location updates and the street
 * view button read and change the same state.
 */
package se.obvonia.android.mobitime.journey.Fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.maps.model.LatLng;

import org.oscim.core.GeoPoint;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.GooglePlayHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Helpers.JourneyHelper;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLinkData;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.journey.Models.JourneyPathTaskResult;
import se.obvonia.android.mobitime.journey.Tasks.FetchJourneyPathTask;
import se.obvonia.android.mobitime.journey.Tasks.GenerateSignsTask;
import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaDetailsActivity;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaDetailsFragment;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.util.LocationHandler;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.util.StringUtils;

@SuppressWarnings("ConstantConditions")
public class JourneyDetailsMapFragment extends XFragment implements GenerateSignsTask.IBitmapCreated, LocationHandler.OnLocationChangedCallback, FetchJourneyPathTask.IOnPathDownloaded, MapFragment.IOnAction {

    public static final String TAG = "JourneyDetailsMapFragment.tag";

    public static final String KEY_JOURNEY = "key_journey";
    public static final String KEY_JRK = "key_jrk";
    public static final int ALPHA_UNSELECTED = 127;
    public static final String KEY_POSITION = "key_position";

    @BindView(R.id.textView1)
    protected TextView informationTextView;

    @BindView(R.id.textView2)
    protected TextView vehicleStatusTextView;

    @BindView(R.id.textView3)
    protected TextView latnesTextView;

    @BindView(R.id.textView0)
    protected TextView stopAreaTextView;

    @BindView(R.id.textView00)
    protected TextView vehicleDeptimeTimeTextView;

    @BindView(R.id.textViewPartDesc)
    protected TextView linkPartDescTextView;

    @BindView(R.id.imageView1)
    protected ImageView latenesImageView;

    @BindView(R.id.loadingMapProgress)
    protected LinearLayout loadingMapProgress;

    @BindView(R.id.vehicleName)
    protected TextView vehicleName;

    @BindView(R.id.btnStreetView)
    protected Button btnStreetView;

    private View mView;
    /**
     * Region id from the key_region_id argument, used in the path download URL and in the default
     * vehicle parameters.
     */
    private int region;
    private Journey journey;
    /**
     * Sign bitmap task started by onInitPath, kept so that onDestroyView can cancel it.
     */
    private GenerateSignsTask signTask;
    private Handler handler = new Handler();
    /**
     * Path download started by initMap, kept so that onDestroyView can cancel it.
     */
    private FetchJourneyPathTask fetchJourneyPathTask;
    /**
     * Child map, VTM or Google; it stays null when the region gets no map, which is why several
     * methods check it before use.
     */
    private MapFragment mapFragment;
    /**
     * Fix time, in milliseconds, of the last location update that caused a menu refresh; see
     * OnNewLocation.
     */
    private long lastLocationTime;
    private Region currentRegion;
    /**
     * Bitmaps from the latest accepted sign generation, held so that onDestroy can recycle them.
     */
    private Bitmap stopSignIcon;
    private Bitmap walkingSignIcon;
    /**
     * Point of the current selection; street view opens here, and the street view button is shown
     * only while this point is set.
     */
    private GeoPoint selectedGeoPoint;
    /**
     * Link the panel describes; onInitPath seeds it with the first non-walking link, and
     * upDateSelectedLink replaces it.
     */
    private JourneyLinkData selectedLink;
    /**
     * Mode passed to the map's options menu; selecting a link resets it to STOP_AREA, and
     * MY_LOCATION makes each location update move the map.
     */
    private StopAreaDetailsFragment.TOGGLE_TYPE currentToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;
    private Bitmap manInTheMiddleIcon;
    /**
     * Number of onCreated calls so far; the first call is dropped, see onCreated.
     */
    private int btmFuncCount = 0;
    private IMapTypeChangeListener mapTypeChangeListener;
    /**
     * True while street view covers the map; onCreateOptionsMenu leaves the menu untouched then.
     */
    boolean isShowingStreetView;

    @Override
    protected void onHandleFragmentAttatch(Context act) {
        super.onHandleFragmentAttatch(act);
        // Only a host Context that implements IMapTypeChangeListener gets street view; otherwise
        // the listener stays null and the street view button is kept hidden.
        try {
            mapTypeChangeListener = (IMapTypeChangeListener) act;
        } catch (ClassCastException e) {
            // The listener is optional.
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_journey_map, container, false);
        mView = v;
        ButterKnife.bind(JourneyDetailsMapFragment.this, v);
        setHasOptionsMenu(true);

        // The region id, journey and region model must be set before
        // initMapAndRemoveIfNotAvailable, which reads all three to pick and build the map.
        region = getArguments().getInt("key_region_id");
        Journey journey = (Journey) getArguments().getSerializable(KEY_JOURNEY);
        this.journey = journey;
        currentRegion = getRegion();

        initMapAndRemoveIfNotAvailable(v);

        return v;
    }

    @Override
    public void onVehicleSelectionChanged(Vehicle vehicle, Vehicle previousSelectedVehicle, boolean justSelected) {
        // Ignored once detached, because the bound views may be gone. The mode becomes VEHICLE
        // only when a previous vehicle exists and the change was a fresh selection. The panel is
        // then filled from previousSelectedVehicle, and null hides the vehicle rows.
        if (isAdded()) {
            if (previousSelectedVehicle != null && justSelected) {
                currentToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.VEHICLE;
            } else {
                currentToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;
            }
            requestInvalidateOptionMenu();
            onVehicleInformationUpdated(previousSelectedVehicle);
        }
    }

    @Override
    public void upDateSelectedLink(JourneyLinkData data) {
        // Any new link puts the menu back into stop area mode.
        currentToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;
        selectedLink = data;
        requestInvalidateOptionMenu();
    }

    @Override
    public void onMapLoaded() {
        // Hides the loading spinner, then starts loading the path; onResume also calls initMap, so
        // both can request the path.
        loadingMapProgress.setVisibility(View.GONE);
        initMap();
    }

    @Override
    public void onSelectLink(String stopAreaName, String status, JourneyLinkData linkData, GeoPoint latLng) {
        LogUtils.print_trace();
        int linkIndex = 0;
        if (stopAreaName != null) {
            stopAreaTextView.setText(stopAreaName);
            stopAreaTextView.setVisibility(View.VISIBLE);
        } else {
            stopAreaTextView.setVisibility(View.GONE);
        }
        if (status != null) {
            vehicleDeptimeTimeTextView.setText(status);
            vehicleDeptimeTimeTextView.setVisibility(View.VISIBLE);
        } else {
            vehicleDeptimeTimeTextView.setVisibility(View.GONE);
        }
        // The vehicle name row comes from the stored selectedLink, not from linkData; with no
        // link, onVehicleInformationUpdated(null) hides the vehicle rows.
        if (selectedLink != null && selectedLink.link != null) {
            vehicleName.setVisibility(View.VISIBLE);
            vehicleName.setText(selectedLink.link.toString());
        } else {
            onVehicleInformationUpdated(null);
        }
        if (linkData != null) {
            linkPartDescTextView.setText(linkData.linkType);
            linkPartDescTextView.setVisibility(View.VISIBLE);
            linkIndex = linkData.index;
        } else {
            linkPartDescTextView.setVisibility(View.GONE);
        }
        // onSelectedLinkChanged only posts its work, so onStopAreaMarkerHasBeenClicked runs first
        // and sees the previous selectedGeoPoint; the posted runnable then sets the button again
        // from latLng.
        onSelectedLinkChanged(linkIndex, latLng);
        onStopAreaMarkerHasBeenClicked();
        currentToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;
        requestInvalidateOptionMenu();
    }

    @Override
    public void onVehicleUpdated(Vehicle vehicle) {

    }

    @Override
    public void onSelectedVehicleRemoved(Vehicle vehicle) {

    }

    @Override
    public void onVehicleInformationUpdated(Vehicle vehicle) {
        if (isAdded()) {
            LogUtils.d("Test", vehicle == null ? "Vehicle is null" : "Vehicle is not null");
            if (vehicle != null) {

                latenesImageView.setVisibility(View.VISIBLE);
                vehicleStatusTextView.setVisibility(View.VISIBLE);
                latnesTextView.setVisibility(View.VISIBLE);
                informationTextView.setVisibility(View.VISIBLE);
                vehicleName.setVisibility(View.VISIBLE);

                // Link rows are refreshed only when a link is selected; the departure row is shown
                // either way and keeps any earlier text.
                if (selectedLink != null) {
                    linkPartDescTextView.setText(selectedLink.linkType);
                    linkPartDescTextView.setVisibility(View.VISIBLE);
                    stopAreaTextView.setVisibility(View.VISIBLE);
                    stopAreaTextView.setText(selectedLink.stopArea.getName());
                    vehicleDeptimeTimeTextView.setText(selectedLink.time);
                }
                vehicleDeptimeTimeTextView.setVisibility(View.VISIBLE);
                informationTextView.setText(StopAreaDetailsActivity.getUpdatedText(vehicle));
                vehicleName.setText(vehicle.lineName + " " + vehicle.lineTowards);
                int lateness = vehicle.getLatenessType();
                // Integer.MIN_VALUE marks an unknown lateness and hides the image; any other value
                // indexes DrawUtils.RES_RTIMAGE directly, so it must stay inside that array.
                if (lateness != Integer.MIN_VALUE) {
                    latenesImageView.setVisibility(View.VISIBLE);
                    latenesImageView.setImageResource(DrawUtils.RES_RTIMAGE[lateness]);
                } else {
                    latenesImageView.setVisibility(View.INVISIBLE);
                }
                // Minute rounding and speed formatting come from the map fragment, so this branch
                // needs mapFragment to be non-null.
                latnesTextView.setText(vehicle.getLatenessLabel(mapFragment.getMinuteRoundingType()));
                vehicleStatusTextView.setText(mapFragment.getSpeedText(vehicle.speed));
            } else {
                latenesImageView.setVisibility(View.GONE);
                vehicleStatusTextView.setVisibility(View.GONE);
                latnesTextView.setVisibility(View.GONE);
                vehicleName.setVisibility(View.GONE);

                // With no vehicle and no link, the stop row shows one of two prompts, chosen by
                // whether the region shows journey vehicles on the map.
                if (selectedLink == null) {
                    informationTextView.setVisibility(View.GONE);
                    stopAreaTextView.setVisibility(View.VISIBLE);
                    linkPartDescTextView.setVisibility(View.GONE);
                    vehicleDeptimeTimeTextView.setVisibility(View.GONE);
                    if (!JourneyDetailsFragment2.hasJourneyVehicleOnMap(currentRegion)) {
                        stopAreaTextView.setText(getString(R.string.tr_16_575));
                    } else {
                        stopAreaTextView.setText(getString(R.string.tr_16_576));
                    }
                } else {
                    // With a link but no vehicle, the panel shows a fixed information text
                    // together with the link's type, stop and time.
                    String informationText = getString(R.string.tr_16_573);
                    linkPartDescTextView.setText(selectedLink.linkType);
                    informationTextView.setText(informationText);
                    informationTextView.setVisibility(View.VISIBLE);
                    linkPartDescTextView.setVisibility(View.VISIBLE);
                    stopAreaTextView.setVisibility(View.VISIBLE);
                    vehicleDeptimeTimeTextView.setVisibility(View.VISIBLE);
                    if (selectedLink.link != null) {
                        vehicleName.setVisibility(View.VISIBLE);
                        vehicleName.setText(selectedLink.link.toString());
                    }
                    stopAreaTextView.setText(selectedLink.stopArea.getName());
                    vehicleDeptimeTimeTextView.setText(selectedLink.time);
                }
            }
            // This runs after both branches, so regions without vehicles on the map never show the
            // information row.
            if (!JourneyDetailsFragment2.hasJourneyVehicleOnMap(currentRegion)) {
                informationTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the key_vehicle_params argument when present; otherwise builds a query from the region,
     * the URL-encoded journey list code and the journey sequence number. Example: region 5, code
     * ABC and seqno 2 give region=5&jlc=ABC&js=2. A missing code is encoded as an empty string.
     */
    private String getVehicleParams() {
        String params = getArguments().getString("key_vehicle_params");
        if (params == null) {
            String jlc = getArguments().getString("key_journey_list_code");
            params = "region=" + region + "&jlc=" + StringUtils.urlEncode(jlc != null ? jlc : "") + "&js=" + journey.seqno;
        }
        return params;
    }

    private void onStopAreaMarkerHasBeenClicked() {
        // The button needs Google Play services, a selected point and a host that listens for
        // street view.
        if (GooglePlayHelper.isAvailable(getActivity())) {
            if (selectedGeoPoint != null && mapTypeChangeListener != null) {
                btnStreetView.setVisibility(View.VISIBLE);
            } else {
                btnStreetView.setVisibility(View.GONE);
            }
        } else {
            btnStreetView.setVisibility(View.GONE);
        }
    }

    /**
     * The host calls this when street view closes; it brings the map back and rebuilds the menu,
     * which onCreateOptionsMenu skipped while street view was showing.
     */
    public void onReturnFromStreetView() {
        isShowingStreetView = false;
        mapFragment.showMap();
        requestInvalidateOptionMenu();
    }

    @OnClick(R.id.btnStreetView)
    protected void onShowStreetViewClick() {
        // Uses the same conditions as the button's visibility. The flag stops menu rebuilds while
        // street view shows, the map is hidden, and the host receives the point as a LatLng.
        if (mapTypeChangeListener != null && selectedGeoPoint != null) {
            isShowingStreetView = true;
            mapFragment.hideMap();
            mapTypeChangeListener.onShowStreetView(new LatLng(selectedGeoPoint.getLatitude(), selectedGeoPoint.getLongitude()));
        }
    }

    private void initMapAndRemoveIfNotAvailable(View v) {
        // Regions that show journey vehicles get a VTM map. Other regions get a Google map only
        // when their features include 1024, and no map otherwise. In both map cases the child
        // receives this fragment's arguments with key_vehicle_params added, and it replaces
        // whatever is in mapFragmentContainer.
        if (!JourneyDetailsFragment2.hasJourneyVehicleOnMap(currentRegion)) {
            if (ActivityX.regionHasFeature(currentRegion.features, 1024)) {
                mapFragment = MapFragment.initWithType(MapFragment.MAP_TYPE.GOOGLE, journey, currentRegion, this);
                Bundle args = getArguments();
                args.putString("key_vehicle_params", getVehicleParams());
                mapFragment.setArguments(args);
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.mapFragmentContainer, mapFragment);
                TransactionCommitHelper.commit(getChildFragmentManager(), ft);
            }
        } else {
            mapFragment = MapFragment.initWithType(MapFragment.MAP_TYPE.VTM, journey, currentRegion, this);
            Bundle args = getArguments();
            args.putString("key_vehicle_params", getVehicleParams());
            mapFragment.setArguments(args);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.mapFragmentContainer, mapFragment);
            TransactionCommitHelper.commit(getChildFragmentManager(), ft);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels background work tied to this view; the callbacks also check isAdded before
        // touching views.
        if (signTask != null) {
            signTask.cancel(true);
        }
        if (fetchJourneyPathTask != null) {
            fetchJourneyPathTask.cancel(true);
        }
    }

    /**
     * Called when location permission has been granted
     */
    public void onLocationPermissionGranted() {
        // Registers for location updates; onPause clears the callback again.
        LocationHandler.getInstance().setOnLocationChangedCallback(this);
        if (mapFragment != null) {
            mapFragment.onLocationPermissionGranted();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Every menu item comes from the map fragment for the current mode; while street view is
        // showing, the existing menu is kept.
        if (isAdded() && !isShowingStreetView) {
            menu.clear();
            mapFragment.onCreateOptionsMenu(getActivityX(), menu, inflater, currentToggleType, getRegion());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mapFragment != null) {
            // The map picks the new mode from the item; every item is reported as handled, even
            // when there is no map.
            currentToggleType = mapFragment.onOptionsItemSelected(item, currentToggleType);
            requestInvalidateOptionMenu();
        }
        return true;
    }

    @Override
    public void onCreated(Bitmap stopSmall, Bitmap walkingSmall, Bitmap manInTheMiddleIcon, int loopSize) {
        // The first call is discarded: btmFuncCount starts at 0, so that call's bitmaps are
        // recycled instead of drawn. The same happens whenever the fragment is detached. From the
        // second call on, the route is added and the bitmaps are kept for onDestroy to recycle.
        // Because initMap runs from both onResume and onMapLoaded, more than one sign task can
        // deliver bitmaps.
        if (isAdded() && btmFuncCount > 0) {
            mapFragment.addRoute(CompatHelper.getContext(this), journey, stopSmall, walkingSmall, manInTheMiddleIcon);
            stopSignIcon = stopSmall;
            walkingSignIcon = walkingSmall;
            this.manInTheMiddleIcon = manInTheMiddleIcon;
            // Reapplies the selection that was set before the route was drawn.
            if (selectedLink != null) {
                onSelectedLinkChanged(selectedLink.markerIndex, selectedGeoPoint);
                mapFragment.setSelectedLink(selectedLink);
            }
        } else {
            if (stopSmall != null && !stopSmall.isRecycled()) {
                stopSmall.recycle();
            }
            if (walkingSmall != null && !walkingSmall.isRecycled()) {
                walkingSmall.recycle();
            }
            if (manInTheMiddleIcon != null && !manInTheMiddleIcon.isRecycled()) {
                manInTheMiddleIcon.recycle();
            }
        }
        btmFuncCount++;
    }

    /**
     * Returns the index of the first link that is not a walking link, or 0 when every link is
     * walking. Example: links walk, bus, walk give 1.
     */
    private int getFirstIndexOfStopArea() {
        for (int i = 0; i < journey.links.length; i++) {
            if (!journey.links[i].journeyLine.isWalkingLink()) {
                return i;
            }
        }
        return 0;
    }

    private void onInitPath() {
        int i = getFirstIndexOfStopArea();
        // Seeds the selection so that the panel has a link before the user taps anything.
        selectedLink = new JourneyLinkData(i, journey.links[i].from, journey.links[i].getDeptime(), JourneyHelper.getPartType(i, journey), i, journey.links[i], false);
        // Posted to the handler, so the zoom and the sign task run in a later main-thread message;
        // isAdded is checked again because the fragment may detach in the meantime.
        handler.post(new Runnable() {
            public void run() {
                if (isAdded()) {
                    mapFragment.zoomToBounds(journey.path, false);
                    stopLoadingAnimation();
                    Region region = getRegion();
                    signTask = new GenerateSignsTask(JourneyDetailsMapFragment.this);
                    signTask.execute(region);
                }
            }
        });
    }

    private void onSelectedLinkChanged(final int markerIndex, final GeoPoint latLng) {
        // Posted like the work in onInitPath; the street view button follows whether latLng is
        // set, and the point is stored for street view.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    if (GooglePlayHelper.isAvailable(getActivity())) {
                        if (latLng != null) {
                            btnStreetView.setVisibility(View.VISIBLE);
                        } else {
                            btnStreetView.setVisibility(View.GONE);
                        }
                    } else {
                        btnStreetView.setVisibility(View.GONE);
                    }

                    selectedGeoPoint = latLng;
                }
            }
        });
    }

    @Override
    public void onDownloaded(JourneyPathTaskResult download) {
        // resultCode 1 carries the path, which is stored on the journey so that later initMap
        // calls skip the download; any other code carries an Exception for the error message. A
        // null result is ignored.
        if (isAdded()) {
            if (download != null) {
                if (download.resultCode == 1) {
                    journey.path = (JourneyMapPath) download.data;
                    onInitPath();
                } else {
                    showMessage(DialogMessages.getErrorMessage((Exception) download.data), true);
                }
            }
        }
    }

    private void initMap() {
        // Without a path, the journey list code is required; if it is missing, a message is shown
        // and nothing is fetched.
        if (journey.path == null) {
            fetchJourneyPathTask = new FetchJourneyPathTask(JourneyDetailsMapFragment.this);
            String jrk = getArguments().getString("key_journey_list_code");
            if (jrk == null) {
                showMessage(getString(R.string.tr_16_96), false);
                return;
            }
            StringBuffer urlString = new StringBuffer("/cgi/mtc/jmp").
                    //Journey map.
                            append("?r=").append(region).
                    //Region.
                            append("&t=WGS84").
                    //Coordinate system.
                            append("&rk=").append(StringUtils.urlEncode(jrk)).
                    //Journey list code.
                            append("&s=").append(journey.seqno).
                    //Sequence number for this section of the journey.
                            append("&ver=3");
            //Version 3
            fetchJourneyPathTask.execute(urlString.toString());
        } else {
            onInitPath();
        }
    }

    @Override
    public void OnNewLocation(Location Location) {
        if (isAdded()) {
            long now = Location.getTime();
            // Only MY_LOCATION mode makes each fix move the map.
            if (StopAreaDetailsFragment.TOGGLE_TYPE.MY_LOCATION.equals(currentToggleType)) {
                mapFragment.animateTo(new GeoPoint(Location.getLatitude(), Location.getLongitude()));
            }
            // The menu is refreshed at most once per 10 seconds of fix time. Example: with the
            // last refresh at 100000 ms, a fix at 105000 gives 110000 > 105000, so there is no
            // refresh; a fix at 110000 refreshes and becomes the new mark.
            if (!(lastLocationTime + 10000 > now)) {
                lastLocationTime = now;
                requestInvalidateOptionMenu();
            }
        }
    }

    /**
     * Starts path loading each time the fragment resumes, and starts location tracking when
     * permission is already held.
     */
    public void onResume() {
        super.onResume();
        initMap();
        if (PermissionHelper.canAccessLocation(CompatHelper.getContext(this))) {
            onLocationPermissionGranted();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapFragment != null) {
            mapFragment.onPause();
        }
        // A SecurityException from the location handler is caught and ignored, so the rest of the
        // pause still runs.
        try {
            LocationHandler.getInstance().onPause(CompatHelper.getContext(this));
            LocationHandler.getInstance().setOnLocationChangedCallback(null);
        } catch (SecurityException e) {
            //We ignore it.
        }
        try {
            LocationHandler.getInstance().setOnLocationChangedCallback(null);
        } catch (SecurityException e) {
            //We ignore it.
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycles the sign bitmaps kept from onCreated and drops the references.
        selectedGeoPoint = null;
        if (stopSignIcon != null) {
            stopSignIcon.recycle();
            stopSignIcon = null;
        }
        if (walkingSignIcon != null) {
            walkingSignIcon.recycle();
            walkingSignIcon = null;
        }
        if (this.manInTheMiddleIcon != null) {
            this.manInTheMiddleIcon.recycle();
            this.manInTheMiddleIcon = null;
        }
        System.gc();
    }

    /**
     * Forwards to the map and does nothing when there is no map.
     */
    public void makeMapViewWhite() {
        if (mapFragment != null) {
            mapFragment.makeWhite();
        }
    }

    /**
     * The host Context implements this to show street view at a point; it is optional, see
     * onHandleFragmentAttatch.
     */
    public interface IMapTypeChangeListener {
        void onShowStreetView(LatLng positionToShowStreetViewAt);
    }

}
