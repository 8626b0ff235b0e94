/*
 * Runs a card payment through a Netaxept page inside a WebView. The order request built here
 * carries a registered card session when one was passed. Its reply, handled in readOrderReply,
 * either loads the payment URL or, when none comes back, buys the ticket at once. The WebView
 * client checks each URL for the return path and reads its query to buy the ticket, show an error
 * or cancel. The purchaseCanceled flag decides whether leaving the screen removes the pending
 * ticket. It turns false once buying starts or CANCEL_DELAY has passed.
 */
package se.obvonia.android.mobitime.payment.nets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import se.obvonia.android.dialogfragments.SimpleNotificationDialogFragment;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.TicketPurchaseHelper;
import se.obvonia.android.helpers.WebView.XWebViewClient;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityXBase;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.payment.Models.CardSession;
import se.obvonia.android.mobitime.payment.Models.PaymentMethod;
import se.obvonia.android.mobitime.payment.Models.RegisteredPaymentMethod;
import se.obvonia.android.net.XCancelledException;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class NetsPaymentActivity extends AbstractPaymentActivity implements SimpleNotificationDialogFragment.IOnNotificationAccept {

	/**
	 * Twenty seconds in milliseconds. After this long, checkURL stops treating an exit as a
	 * cancellation.
	 */
	private static final long CANCEL_DELAY = 20 * 1000;
	private static final int REQUEST_ERROR_ACCEPT = 0xFFBBAA;
	private static final String TITLE = "Netaxept";

	/**
	 * Static lock guarding the check-and-set of hasCompletedPurchase. Several WebView hooks can
	 * see the same OK URL, so without it buyTicket could start more than once.
	 */
	private static final Object PURCHASE_COMPLETED_LOCK = new Object();
	private boolean hasCompletedPurchase;

	@BindView(R.id.webView)
	protected WebView webview;
	/**
	 * Starts true, so leaving before payment removes the pending ticket.
	 */
	private boolean purchaseCanceled = true;
	private String pendingCardSession;
	private long starttime;
	private RegisteredPaymentMethod paymentMethod;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nets_main);
		ButterKnife.bind(this);

		closeOnPress = true;

		// Only a RegisteredPaymentMethod extra is kept. Any other value leaves paymentMethod null,
		// so no card session goes into the order.
		if (getIntent().getSerializableExtra("key_pm") instanceof RegisteredPaymentMethod){
			paymentMethod = (RegisteredPaymentMethod) getIntent().getSerializableExtra("key_pm");
		}

		onTicketPreviewCreated(savedInstanceState);
	}

	public void onTicketPreviewCreated(Bundle savedInstanceState) {
		// check debuggable flag
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		setToolbarTitle(TITLE+".");

		setToolbarNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removePendingTicketAndFinish();
			}
		});

		webview.setWebViewClient(new MyWebViewClient(this));

		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Form data is neither saved nor kept from earlier, so previously typed card fields are
		// not offered again.
		webSettings.setSaveFormData(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);

		webview.clearFormData();

		webview.requestFocus();
		// Reference time for the CANCEL_DELAY check in checkURL.
		starttime = System.currentTimeMillis();

		startLoadingAnimation();
		createLoader();
	}

	@Override
	protected ProtocolBufferOutput getOrderRequest() {
		ProtocolBufferOutput request = super.getOrderRequest();
		request.write(1, 2L);
		request.write(18, 7L);
		request.write(13, "n/a");
		//add card session
		if (paymentMethod != null &&  paymentMethod.cardSession != null){
			request.write(6, paymentMethod.cardSession);
			request.writeIfNotNull(7, getIntent().getStringExtra("key_security_code"));
		}
		return request;
	}

	@Override
	protected void readOrderReply(ProtocolBufferInput response) throws Exception {
		setToolbarTitle(TITLE);

		// Thrown before anything loads, so buyTicket, which reads ticketPreview.session, is never
		// reached without a session.
		if (ticketPreview.session == null) {
			throw new Exception("session == null");
		}

		pendingCardSession = response.getString(6);

		String url = response.getString(41);
		// No URL means there is no page to show. The flag is cleared first so the ticket being
		// bought is not removed on exit.
		if (url == null) {
			// skip buying
			purchaseCanceled = false;
			buyTicket();
		}
		else {
			webview.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		onCancelOngoingCall();
		removePendingTicket();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Removal also runs here, so a purchase still flagged as canceled is rolled back however
		// the screen closes.
		removePendingTicket();
		if (webview != null) {
			webview.onPause();
			webview.removeAllViews();
			webview.destroyDrawingCache();
			webview.destroy();
			webview = null;
		}
		super.onDestroy();
	}

	private void removePendingTicket() {
		if (purchaseCanceled) {
			onRemoveTicketForced();
		}
	}

	private class MyWebViewClient extends XWebViewClient {

		public MyWebViewClient(ActivityXBase x) {
			super(x);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// Three hooks call checkURL, so one return URL can be handled more than once. Only
			// shouldOverrideUrlLoading uses the result to stop navigation.
			checkURL(url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (checkURL(url)) {
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			checkURL(url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			stopLoadingAnimation();

			super.onPageFinished(view, url);
		}

		/**
		 * Returns true when a return URL was handled. Example: /cgi/mtws/in/nets2?status=OK buys
		 * the ticket. status=Declined&msg=X shows X. responseCode=Cancel with no status closes the
		 * screen.
		 */
		protected boolean checkURL(String url) {
			try {
				// we've initiated a purchase. We assume that we don't need to
				// rollback the purchase.
				if (purchaseCanceled && System.currentTimeMillis() > starttime + CANCEL_DELAY) {
					purchaseCanceled = false;
				}

				// Get the path
				URI uri = new URI(url);
				String path = uri.getPath();
				if ("/cgi/mtws/in/nets2".equals(path)) {
					// A key that appears twice keeps its last value in the map.
					List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF8");
					HashMap<String, String> query = new HashMap<>();
					for (NameValuePair param : params) {
						query.put(param.getName(), param.getValue());
					}

					String status = query.get("status");
					if (status != null) {
						if ("OK".equals(status)) {
							synchronized (PURCHASE_COMPLETED_LOCK) {
								if (!hasCompletedPurchase) {
									purchaseCanceled = false;
									buyTicket();
								}
								// Set, and true returned, even on repeat OK URLs, so the return
								// page itself is never loaded.
								hasCompletedPurchase = true;
								return true;
							}
						}
						else {
							String error = query.get("msg");
							if (error == null) {
								error = "Unknown error";
							}
							showError(error);
							return true;
						}
					} else if ("Cancel".equals(query.get("responseCode"))){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								removePendingTicketAndFinish();
							}
						});
						return true;
					}
				}
			}
			catch (URISyntaxException e) {
				// do nothing. Continue to load normally.
			}

			// Reached for other paths, for a nets2 URL with neither status nor Cancel, and for an
			// unparsable URL. False lets the WebView load normally.
			return false;
		}
	}

	private void showError(final Exception e) {
		showError(e.getMessage());
	}

	/**
	 * Both cancelling and pressing OK close the activity. The dialog is skipped once the activity
	 * is destroyed or finishing.
	 */
	private void showError(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dlg = new AlertDialog.Builder(NetsPaymentActivity.this);
				dlg.setMessage(message);
				dlg.setTitle(getString(R.string.tr_16_3));
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						finish();
					}
				});
				dlg.setPositiveButton(getString(R.string.tr_0_0), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
				if (!isActivityDestoyedOrFinishing()) {
					dlg.show();
				}
			}
		});
	}

	@Override
	public void onCancelOngoingCall() {
		super.onCancelOngoingCall();
		stopLoadingAnimation();
		hidePurchaseProgressDialog();
		notCancelable = false;
		finish();
	}

	private void buyTicket() {
		// Runs on a background thread. An XCancelledException is swallowed silently. Any other
		// failure resets the progress UI and shows its message.
		Async.startWithRunnable(new Runnable() {
			@Override
			public void run() {
				try {
					startLoadingAnimation();
					String extra = getIntent().getStringExtra("key_security_code");
					purchase(pendingCardSession, extra, null);
					stopLoadingAnimation();

					// Only after purchase returns is the card session recorded in
					// PaymentActivity's recent list, with the chosen method's id.
					PaymentMethod paymentMethod = (PaymentMethod) getIntent().getSerializableExtra("key_pm");
					PaymentActivity.addRecentCardSession(new CardSession(pendingCardSession,paymentMethod.id));

					TicketPurchaseHelper.showPurchasedTicket(NetsPaymentActivity.this, getRegion(), ticketPreview.session, getIntent().getBooleanExtra("key_register_payment", false));
				}
				catch (Exception e) {
					if (!(e instanceof XCancelledException)) {
						stopLoadingAnimation();
						hidePurchaseProgressDialog();
						notCancelable = false;
						showError(e);
					}
				}
			}
		});
	}

	/**
	 * Shared by toolbar navigation, a Cancel return URL, error accept and dialog dismissal. Each
	 * path ends with RESULT_CANCELED.
	 */
	public void removePendingTicketAndFinish() {
		removePendingTicket();
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onAccept(int requestCode) {
		// Only the error-accept request code closes the screen.
		if (requestCode == REQUEST_ERROR_ACCEPT){
			removePendingTicketAndFinish();
		}
	}

	@Override
	public void onDismiss(Bundle bundle) {
		super.onDismiss(bundle);
		removePendingTicketAndFinish();
	}
}
