package se.obvonia.android.mobitime.stoparea.Activities;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import org.oscim.core.GeoPoint;

import se.obvonia.android.helpers.GooglePlayHelper;
import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.journey.Models.JourneyLinkData;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.android.mobitime.stoparea.Helpers.StreetViewHelper;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.Tasks.GenerateStopAreaSignTask;
import se.obvonia.android.util.LocationHandler;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.util.StringUtils;

public class StopAreaGoogleMapActivity extends ActivityX
		implements MapFragment.IOnAction, GenerateStopAreaSignTask.IBitmapCreated, PermissionHelper.IOnLocationPermissionGranted,
				OnStreetViewPanoramaReadyCallback
{
	public static final String KEY_STOPAREA = "key_stoparea";
	public static final String MAP_TAG = "MapFragment.tag";
	public static final int ZOOM_CLOSE = 14;

	@BindView(R.id.imageView1)
	ImageView latenesImageView;
	@BindView(R.id.textView1)
	TextView informationTextView;
	@BindView(R.id.textView2)
	TextView vehicleStatusTextView;
	@BindView(R.id.textView3)
	TextView latnesTextView;
	@BindView(R.id.textView0)
	TextView stopAreaTextView;
	@BindView(R.id.textView00)
	TextView vehicleDeptimeTimeTextView;
	@BindView(R.id.textViewPartDesc)
	TextView linkPartDescTextView;
	@BindView(R.id.btnStreetView)
	Button btnStreetView;

	private MapFragment mapFragment;
	private LayerPoint stopArea;
	private GenerateStopAreaSignTask signTask;
	private boolean isShowingStreetView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_area_google_map_layout);
		ButterKnife.bind(this);

		setToolbarTitle(getString(R.string.tr_16_1058));

		stopArea = (LayerPoint) getIntent().getSerializableExtra(KEY_STOPAREA);
		if (stopArea != null)
		{
			setToolbarTitle(stopArea.name);
		}

		Bundle arguments = new Bundle();
		arguments.putString(MapFragment.KEY_VEHICLE_PARAMS, "region=" + getRegionID() + (stopArea != null ? "&said=" + StringUtils.urlEncode(stopArea.layerpointId) : ""));
		mapFragment = MapFragment.initWithType(MapFragment.MAP_TYPE.GOOGLE, null, getRegion(), this);
		mapFragment.setArguments(arguments);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.mapFragmentContainer, mapFragment, MAP_TAG);
		TransactionCommitHelper.commit(getSupportFragmentManager(), transaction);

		btnStreetView.setVisibility(View.GONE);
		onVehicleInformationUpdated(null);

		askForCoarseLocationPermission(this, getString(R.string.tr_16_737));
	}

	@Override
	public void onMapLoaded()
	{
		if (isActivityDestoyedOrFinishing())
		{
			return;
		}

		signTask = new GenerateStopAreaSignTask(this);
		signTask.execute(getRegion());

		GeoPoint center = null;
		if (stopArea != null)
		{
			center = stopArea.getLocationGeoPoint();
		}
		else
		{
			Location location = LocationHandler.getInstance().getLastKnownLocation(this);
			if (location != null)
			{
				center = new GeoPoint(location.getLatitude(), location.getLongitude());
			}
		}
		mapFragment.setZoom(ZOOM_CLOSE);
		if (center != null)
		{
			mapFragment.setCenter(center);
		}

		btnStreetView.setVisibility(stopArea != null && GooglePlayHelper.isAvailable(this) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCreated(Bitmap bitmap, int region)
	{
		if (!isActivityDestoyedOrFinishing())
		{
			mapFragment.addStopArea(stopArea, bitmap, region);
		}
		else if (bitmap != null && !bitmap.isRecycled())
		{
			bitmap.recycle();
		}
	}

	@Override
	public void onLocationPermissionGranted()
	{
		if (mapFragment != null)
		{
			mapFragment.onLocationPermissionGranted();
		}
	}

	@OnClick(R.id.btnStreetView)
	void onClickShowStreetView(View view)
	{
		if (stopArea != null)
		{
			isShowingStreetView = true;
			mapFragment.hideMap();
			startLoadingAnimation();
			StreetViewHelper.showStreetView(this, true);
		}
	}

	@Override
	public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama)
	{
		stopLoadingAnimation();
		streetViewPanorama.setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener()
		{
			@Override
			public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location)
			{
				if (location == null || location.links == null)
				{
					Toast.makeText(StopAreaGoogleMapActivity.this, R.string.tr_16_746, Toast.LENGTH_SHORT).show();
					onReturnFromStreetView();
				}
			}
		});
		streetViewPanorama.setPosition(stopArea.getPosition());
	}

	private void onReturnFromStreetView()
	{
		StreetViewHelper.onBackPressed(this);
		isShowingStreetView = false;
		mapFragment.showMap();
	}

	@Override
	public void onBackPressed()
	{
		if (isShowingStreetView)
		{
			onReturnFromStreetView();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onSelectedVehicleRemoved(Vehicle vehicle)
	{
		onVehicleInformationUpdated(null);
	}

	@Override
	public void onVehicleSelectionChanged(Vehicle selectedVehicle, Vehicle vehicle, boolean selectByMapInteraction)
	{
		onVehicleInformationUpdated(vehicle);
	}

	@Override
	public void onVehicleInformationUpdated(Vehicle vehicle)
	{
		if (isActivityDestoyedOrFinishing())
		{
			return;
		}

		if (stopArea != null)
		{
			stopAreaTextView.setText(stopArea.name);
			stopAreaTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			stopAreaTextView.setVisibility(View.GONE);
		}

		if (vehicle != null)
		{
			vehicleDeptimeTimeTextView.setText(RegionTimeZone.translateTimeStringToLocalTime("HH:mm", vehicle.deptime, getRegion()));
			vehicleDeptimeTimeTextView.setVisibility(View.VISIBLE);

			linkPartDescTextView.setText(vehicle.lineName + " " + vehicle.lineTowards);
			linkPartDescTextView.setVisibility(View.VISIBLE);

			informationTextView.setText(StopAreaDetailsActivity.getUpdatedText(vehicle));
			informationTextView.setVisibility(View.VISIBLE);

			int latenessType = vehicle.getLatenessType();
			if (latenessType != Integer.MIN_VALUE)
			{
				latenesImageView.setImageResource(DrawUtils.RES_RTIMAGE[latenessType]);
				latenesImageView.setVisibility(View.VISIBLE);
			}
			else
			{
				latenesImageView.setVisibility(View.INVISIBLE);
			}

			latnesTextView.setText(vehicle.getLatenessLabel(mapFragment.getMinuteRoundingType()));
			latnesTextView.setVisibility(View.VISIBLE);
			vehicleStatusTextView.setText(mapFragment.getSpeedText(vehicle.speed));
			vehicleStatusTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			latenesImageView.setVisibility(View.GONE);
			vehicleStatusTextView.setVisibility(View.GONE);
			latnesTextView.setVisibility(View.GONE);
			vehicleDeptimeTimeTextView.setVisibility(View.GONE);
			linkPartDescTextView.setVisibility(View.GONE);

			informationTextView.setText(getString(R.string.tr_16_574));
			informationTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSelectLink(String from, String deptime, JourneyLinkData journeyLinkData, GeoPoint geoPoint)
	{
	}

	@Override
	public void onVehicleUpdated(Vehicle vehicle)
	{
	}

	@Override
	public void upDateSelectedLink(JourneyLinkData journeyLinkData)
	{
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (signTask != null)
		{
			signTask.cancel(true);
		}
	}
}
