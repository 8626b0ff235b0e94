package se.obvonia.android.mobitime.callabableTraffic.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.Useraccount.AccountActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.callabableTraffic.Adapters.BookedJourneysAdapter;
import se.obvonia.android.mobitime.callabableTraffic.Loaders.FetchReservedJourneysTask;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;
import se.obvonia.android.mobitime.util.datamodels.UserSession;

/**
 * Lists the user's booked call-up journeys; a booking is opened in InternalCallableTraficActivity.
 */
public class MyBookedJourneysActivity extends ActivityX implements LoaderManager.LoaderCallbacks<Object>, BookedJourneysAdapter.IBookedJourneysAdapterCallbacks {

	private static final int LOADER_FETCH_BOOKINGS = 1;
	private static final int REQUEST_SHOW_BOOKING = 1;

	private UserSession userSession;
	private List<Region> regions;
	private RecyclerView recyclerView;
	private TextView tvEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_layout);
		ButterKnife.bind(this);
		setToolbarTitle(getString(R.string.my_bookings));

		View content = getLayoutInflater().inflate(R.layout.booked_journeys_layout, (ViewGroup) findViewById(R.id.container), true);
		recyclerView = (RecyclerView) content.findViewById(R.id.rvBookedJourneys);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		tvEmpty = (TextView) content.findViewById(R.id.tvEmpty);
		fetchBookings();
	}

	private void fetchBookings() {
		startThreadWithRunnable(new Runnable() {
			@Override
			public void run() {
				userSession = AccountActivity.getUserSession();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getSupportLoaderManager().restartLoader(LOADER_FETCH_BOOKINGS, null, MyBookedJourneysActivity.this).forceLoad();
					}
				});
			}
		}, true);
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		return new FetchReservedJourneysTask(this, getRegionID(), userSession);
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		stopLoadingAnimation();
		if(data instanceof Exception) {
			showDialog(this, DialogMessages.getErrorMessage((Exception) data));
			return;
		}
		List<RecyclerRow> rows = new ArrayList<>();
		if(data != null) {
			FetchReservedJourneysTask.ReservedJourneysData reserved = (FetchReservedJourneysTask.ReservedJourneysData) data;
			regions = reserved.regions;
			for(BookedJourney bookedJourney : reserved.bookedJourneys) {
				rows.add(new RecyclerRow(BookedJourneysAdapter.TYPE_ORDER, bookedJourney));
			}
		}
		tvEmpty.setText(userSession == null || !userSession.isLoggedIn() ? R.string.my_bookings_login : R.string.my_bookings_empty);
		tvEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
		recyclerView.setAdapter(new BookedJourneysAdapter(this, rows, regions, this));
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}

	@Override
	public void onShowBookedOrder(BookedJourney bookedJourney) {
		if(!bookedJourney.hasValidJourney()) {
			return;
		}
		Journey journey = bookedJourney.order.journey;
		journey.setJourneyOrderNumber(bookedJourney.order.order);
		JourneyBookingModel model = new JourneyBookingModel(journey, null, null, JourneyBookingModel.FULL_JOURNEY_BOOKING, null);

		Intent intent = new Intent(this, InternalCallableTraficActivity.class);
		intent.putExtra("key_region", ActivityX.findRegion(regions, bookedJourney.order.regionID));
		intent.putExtra("key_region_id", bookedJourney.order.regionID);
		intent.putExtra("key_journey_booking_model", model);
		intent.putExtra(InternalCallableTraficActivity.KEY_SHOW_BACKBUTTON, true);
		startActivityForResultOverride(intent, REQUEST_SHOW_BOOKING);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_SHOW_BOOKING) {
			fetchBookings();
		}
	}
}
