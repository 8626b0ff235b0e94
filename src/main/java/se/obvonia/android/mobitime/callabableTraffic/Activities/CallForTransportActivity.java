package se.obvonia.android.mobitime.callabableTraffic.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.ButterKnife;

import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.callabableTraffic.Adapters.RequestTransportAdapter;
import se.obvonia.android.mobitime.callabableTraffic.Loaders.FetchRequestTransportMethodsTask;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.mobitime.callabableTraffic.Models.URLRequestTransportMethod;

/**
 * Lists the ways to call for transport on a journey and starts the chosen one.
 * Finishes with RESULT_OK when a booking was made.
 */
public class CallForTransportActivity extends ActivityX implements LoaderManager.LoaderCallbacks<Object> {

	private static final int LOADER_FETCH_METHODS = 1;
	private static final int REQUEST_BOOK = 1;

	private JourneyBookingModel bookingModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);
		ButterKnife.bind(this);
		String title = getIntent().getStringExtra("key_title");
		setToolbarTitle(title != null ? title : getString(R.string.tr_16_492));

		bookingModel = (JourneyBookingModel) getIntent().getSerializableExtra("key_journey_booking_model");
		startLoadingAnimation();
		getSupportLoaderManager().initLoader(LOADER_FETCH_METHODS, null, this).forceLoad();
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		return new FetchRequestTransportMethodsTask(this, getRegionID(), bookingModel);
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		stopLoadingAnimation();
		if(data instanceof Exception) {
			showDialog(this, DialogMessages.getErrorMessage((Exception) data));
			return;
		}
		RequestTransportMethodsReply reply = (RequestTransportMethodsReply) data;
		final URLRequestTransportMethod[] methods = reply.rtms != null ? reply.rtms : new URLRequestTransportMethod[0];
		ListView listView = (ListView) findViewById(android.R.id.list);
		if(reply.desc != null && listView.getHeaderViewsCount() == 0) {
			TextView header = new TextView(this);
			header.setText(reply.desc);
			listView.addHeaderView(header, null, false);
		}
		listView.setAdapter(new RequestTransportAdapter(this, methods));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onMethodSelected((URLRequestTransportMethod) parent.getItemAtPosition(position));
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}

	private void onMethodSelected(URLRequestTransportMethod method) {
		Intent intent;
		switch(method.type) {
			case URLRequestTransportMethod.URL:
				intent = new Intent(this, WebSiteOrderActivity.class);
				intent.putExtra(WebSiteOrderActivity.EXTRA_URL, method.url);
				break;
			case URLRequestTransportMethod.CALL:
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + method.url)));
				return;
			case URLRequestTransportMethod.CLIENT:
			case URLRequestTransportMethod.CLIENT2:
				boolean version2 = method.type == URLRequestTransportMethod.CLIENT2;
				bookingModel.setMethod(method);
				intent = new Intent(this, version2 ? InternalCallableTrafic2Activity.class : InternalCallableTraficActivity.class);
				intent.putExtras(getIntent());
				intent.putExtra("key_journey_booking_model", bookingModel);
				intent.putExtra("key_booking_type_version", version2 ? 2 : 1);
				break;
			default:
				return;
		}
		startActivityForResultOverride(intent, REQUEST_BOOK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_BOOK && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
