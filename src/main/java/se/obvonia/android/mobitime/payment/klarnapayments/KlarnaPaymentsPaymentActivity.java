/*
 * Hosts a web payment page for a pending ticket order and turns its outcome into a purchase or a
 * cancellation. The order request adds this activity's fields, and the reply supplies a card
 * session and a page URL. loadKlarna then shows that URL in the WebView, or buys at once when no
 * URL came back. The page reports back through the JavaScript bridge into klarnaPaymentsDone,
 * which starts buyTicket on a background thread with the returned token. The purchaseCanceled flag
 * is shared by every exit path: it stays true until a purchase starts, and while it is true, back,
 * toolbar close, destroy and load errors drop the pending ticket, while touch and keyboard
 * listeners scroll the page so a tapped field stays visible above the keyboard.
 */
package se.obvonia.android.mobitime.payment.klarnapayments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;

import se.obvonia.android.dialogfragments.SimpleNotificationDialogFragment;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.Keyboard.KeyboardVisibilityEvent;
import se.obvonia.android.helpers.Keyboard.KeyboardVisibilityEventListener;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.TicketPurchaseHelper;
import se.obvonia.android.helpers.WebView.XWebViewClient;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityXBase;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.payment.Models.CardSession;
import se.obvonia.android.mobitime.payment.Models.PaymentMethod;
import se.obvonia.android.mobitime.payment.Models.RegisteredPaymentMethod;
import se.obvonia.android.mobitime.payment.klarnapayments.JSInterface.KlarnaJSInterface;
import se.obvonia.android.net.XCancelledException;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class KlarnaPaymentsPaymentActivity extends AbstractPaymentActivity implements SimpleNotificationDialogFragment.IOnNotificationAccept, KlarnaJSInterface.Callbacks
{
	@BindView(R.id.linearContainer) protected LinearLayout	layoutContainer;
	@BindView(R.id.scrollView)		protected ScrollView	scrollView;
	@BindView(R.id.webView)			protected WebView		webview;
	@BindView(R.id.cardView)		protected CardView		cardView;
	/**
	 * Card session read from field 6 of the order reply; passed to purchase and stored as a recent
	 * session after success.
	 */
	private String											pendingCardSession;
	/**
	 * Page URL from field 41 of the order reply; null means no page is shown and the purchase
	 * starts directly.
	 */
	private String											terminalUrl;
	/**
	 * Starts true so leaving early removes the pending ticket; set false just before buyTicket so
	 * a started purchase keeps it.
	 */
	private boolean											purchaseCanceled	= true;
	private RegisteredPaymentMethod							paymentMethod;
	private static final int								REQUEST_ERROR_ACCEPT = 16759722;
	/**
	 * Card view height in pixels, read after the first layout pass; zero until then.
	 */
	public int 												wHeight;
	/**
	 * Y of the last tap on the WebView, rounded up to the next multiple of 100.
	 */
	public float											touchedY;
	/**
	 * A quarter of wHeight, used as the margin kept above the tapped point when scrolling.
	 */
	public float											offsetY;
	public boolean											isKeyboardOpen;
	/**
	 * Set in onCreate; onResume reloads the page once startTime plus endTime has passed.
	 */
	public long												startTime;
	public static int										WEBVIEW_TESTED_VERSIONCODE = 353808050;
	/**
	 * 45 hours in milliseconds: 45 × 3,600,000 = 162,000,000.
	 */
	public long 											endTime = 45 * 3600000;
	/**
	 * Set when the first error dialog is shown and not cleared here, so a later error shows no
	 * second dialog.
	 */
	boolean 											    isShowingDialog = false;


	/**
	 * Skips until wHeight has been measured, then sets offsetY and makes the container at least as
	 * tall as the card so the scroll view has room; integer division means wHeight 1001 gives
	 * offsetY 250.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(wHeight == 0) {
			return;
		}
		webview.post(new Runnable() {
			@Override
			public void run() {
				offsetY = wHeight/4;
				layoutContainer.setMinimumHeight(wHeight);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.klarna_payments_main);
		ButterKnife.bind(this);
		closeOnPress = true;
		// The card height is only known after layout, so it is read in a posted runnable.
		cardView.post(new Runnable() {
			@Override
			public void run() {
				wHeight = cardView.getHeight();
			}
		});
		// paymentMethod stays null unless the extra is a registered method, which keeps field 6
		// out of the order request.
		if (getIntent().getSerializableExtra("key_pm") instanceof RegisteredPaymentMethod)
			paymentMethod = (RegisteredPaymentMethod) getIntent().getSerializableExtra("key_pm");
		webview.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
		startTime = System.currentTimeMillis();
		// Only an open-to-closed change just restores the height; every other event also scrolls
		// so the tap sits offsetY below the top, or to offsetY itself when the tap was above it,
		// e.g. touchedY 300 and offsetY 250 scroll to 50.
		KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
			@Override
			public void onVisibilityChanged(boolean isOpen) {
				if(isKeyboardOpen && !isOpen) {
					layoutContainer.setMinimumHeight(wHeight);

				}else {
					layoutContainer.setMinimumHeight(wHeight );
					if(touchedY <= offsetY) {
						scrollView.smoothScrollTo(0, (int)offsetY);
					}else {
						scrollView.smoothScrollTo(0, (int)(touchedY  - offsetY));
					}
				}
				isKeyboardOpen = isOpen;
			}
		});
		// Returns false for every event, so the WebView still receives all touches; the listener
		// only tracks taps and parent interception.
		webview.setOnTouchListener(new View.OnTouchListener() {

			int CLICK_ACTION_THRESHHOLD = 50;
			float startX;
			float startY;
			private int clickCount = 0;

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch ( motionEvent.getAction() ) {
					case MotionEvent.ACTION_DOWN: {
						// startX and startY still hold the previous press; a new press more than
						// 50 px from it lets the parent scroll view intercept only if it can
						// scroll in that direction, otherwise the touch stays with the WebView.
						if(startX != 0 && startY != 0) {
							float endX = motionEvent.getX();
							float endY = motionEvent.getY();
							if (!isAClick(startX, endX, startY, endY)) {
								if (scrollView.canScrollVertically(getDirectionY(startY, endY))) {
									view.getParent().requestDisallowInterceptTouchEvent(false);
								} else {
									view.getParent().requestDisallowInterceptTouchEvent(true);
								}
							}
						}
						startX = motionEvent.getX();
						startY = motionEvent.getY();
						break;
					}
					case MotionEvent.ACTION_UP: {
						try {
							float endX = motionEvent.getX();
							float endY = motionEvent.getY();
							if (isAClick(startX, endX, startY, endY)) {
								clickCount++;
								if(clickCount == 1) {
									// Rounds up to a multiple of 100: a tap at y 234 gives
									// ceil(2.34) × 100 = 300.
									touchedY = (int)(Math.ceil((double) motionEvent.getY() / 100) * 100);
									LogUtils.d(String.valueOf(touchedY));
									if(isKeyboardOpen) {
										//the touch happens after keyboard so we continue
										scrollView.smoothScrollTo(0, (int)(touchedY - offsetY));
									}
								}
								// The counter goes back to zero after each click, so the branch
								// above runs on every click.
								if(clickCount >= 1) {
									clickCount = 0;
								}
							}
						}catch (Exception e) {
							LogUtils.print_stacktrace(e);
						}
						break;
					}
				}
				return false;
			}

			// Both axes must move at most 50 px: from (100,100) to (130,160) the Y change of 60
			// makes it not a click.
			private boolean isAClick(float startX, float endX, float startY, float endY) {

				float differenceX = Math.abs(startX - endX);
				float differenceY = Math.abs(startY - endY);
				return !(differenceX > CLICK_ACTION_THRESHHOLD || differenceY > CLICK_ACTION_THRESHHOLD);
			}
			// Negative when the new press is above the previous one.
			private int getDirectionY(float startY, float endY) {
				if(startY > endY) {
					return -1;
				}
				return 1;
			}
		});
		onTicketPreviewCreated(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// startTime was just set in onCreate, so this fires only after 45 hours; once it fires
		// startTime is zero and the check holds on every later resume.
		if (startTime + endTime < System.currentTimeMillis()) {
			loadKlarna();
			startTime = 0;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard and drops WebView focus so it is not left open while the activity is
		// paused.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(webview.getWindowToken(), 0);
			webview.clearFocus();
		}
	}

	public void onTicketPreviewCreated(Bundle savedInstanceState)
	{
		LogUtils.d("WebDebug", "setting debug?");
		// WebView content debugging is turned on only in debuggable builds.
		if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
			WebView.setWebContentsDebuggingEnabled(true);
			LogUtils.d("WebDebug", "setting debug mode on webView!");
		}
		if (!hasUpdatedWebView()) {
			return;
		}

		setToolbarTitle("Klarna Payments.");
		// Toolbar navigation drops the pending ticket and finishes with RESULT_CANCELED.
		setToolbarNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				removePendingTicketAndFinish();
			}
		});

		// Hidden until loadKlarna has a URL to show.
		webview.setVisibility(View.GONE);
		webview.setWebViewClient(new MyWebViewClient(this));
		// With multiple windows on, page requests for a new window reach onCreateWindow below.
		webview.getSettings().setSupportMultipleWindows(true);
		webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webview.getSettings().setAllowFileAccessFromFileURLs(false);
		webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				LogUtils.d(consoleMessage.message() + " -- From line "
							+ consoleMessage.lineNumber() + " of "
							+ consoleMessage.sourceId());
				return super.onConsoleMessage(consoleMessage);
			}
			// Opens requested new windows in an external viewer
			@Override
			public boolean onCreateWindow(
					WebView view,
					boolean isDialog,
					boolean isUserGesture,
					Message resultMsg
			) {
				// Opens the link under the last hit in an external viewer; returning false means
				// no new WebView window is created.
				String url = view.getHitTestResult().getExtra();
				if (url == null)
					return false;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				view.getContext().startActivity(intent);
				return false;
			}
		});
		// The page calls back under the name Android; its result arrives in klarnaPaymentsDone.
		webview.addJavascriptInterface(new KlarnaJSInterface(this, this), "Android");

		//Needed for allowing third party cookies
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptThirdPartyCookies(webview, true);
		webview.getSettings().setJavaScriptEnabled(true);

		startLoadingAnimation();
		createLoader();
	}

	private boolean hasUpdatedWebView() {
		return true;
	}

	private boolean hasUpdatedWebViewVersion() {
		PackageManager pm = this.getPackageManager();
		String webViewPackage = "com.google.android.webview";
		PackageInfo info;
		try {
			info = pm.getPackageInfo(webViewPackage, 0);
			LogUtils.d("version name: " + info.versionName);
			LogUtils.d("version code: " + info.versionCode);
			return info.versionCode >= WEBVIEW_TESTED_VERSIONCODE;
		}
		catch (PackageManager.NameNotFoundException e) {
			LogUtils.d("Android System WebView is not found");
		}
		return false;
	}

	/**
	 * Adds this payment type's fields to the base request; field 6 is sent only when a registered
	 * method with a card session was passed in.
	 */
	@Override
	protected ProtocolBufferOutput getOrderRequest()
	{
		ProtocolBufferOutput o = super.getOrderRequest();

		o.write(1, 2L);

		o.write(18, 7L);

		if (paymentMethod != null && paymentMethod.cardSession != null)
			o.write(6, paymentMethod.cardSession);

		return o;
	}

	@Override
	protected void readOrderReply(final ProtocolBufferInput input) throws Exception
	{
		setToolbarTitle("Klarna Payments");

		// A reply without a ticket session is rejected before any field is read.
		if (ticketPreview.session == null)
			throw(new Exception("session == null"));

		pendingCardSession = input.getString(6);
		terminalUrl = input.getString(41);
		// WebView calls must run on the UI thread, so loading is posted there and skipped if the
		// activity is already closing.
		Async.startWithRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				Async.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isActivityDestoyedOrFinishing())
							loadKlarna();
					}
				});
			}
		});
	}

	/**
	 * With no URL there is nothing for the user to fill in, so purchaseCanceled is cleared and the
	 * purchase runs without an access token.
	 */
	private void loadKlarna()
	{
		if (terminalUrl != null)
		{
			webview.setVisibility(View.VISIBLE);
			webview.loadUrl(terminalUrl);
		}
		else
		{
			webview.setVisibility(View.GONE);
			purchaseCanceled = false;
			buyTicket(null);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Drops the pending ticket unless a purchase has started, before the base class handles
		// back.
		removePendingTicket();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// The ticket is dropped before teardown; webview is nulled after destroy so this block
		// runs at most once.
		removePendingTicket();

		if (webview != null)
		{
			webview.onPause();
			webview.removeAllViews();
			webview.destroyDrawingCache();
			webview.destroy();
			webview = null;
		}

		super.onDestroy();
	}

	private void removePendingTicket()
	{
		// Only while no purchase has started; otherwise the ticket is kept.
		if (purchaseCanceled)
			onRemoveTicketForced();
	}

	private void showError(Exception e)
	{
		showError(e.getMessage());
	}

	private void showError(final String msg)
	{
		// Builds and shows the dialog on the UI thread, so it can be called from buyTicket's
		// background thread; cancel and OK both finish the activity.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder a = new AlertDialog.Builder(KlarnaPaymentsPaymentActivity.this);
				a.setMessage(msg);
				a.setTitle(getString(R.string.tr_16_3));
				a.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						dialog.dismiss();
						KlarnaPaymentsPaymentActivity.this.finish();
					}
				});
				a.setPositiveButton(getString(R.string.tr_0_0), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						KlarnaPaymentsPaymentActivity.this.finish();
					}
				});
				if (!isActivityDestoyedOrFinishing() && !isShowingDialog) {
					isShowingDialog = true;
					a.show();
				}
			}
		});
	}

	private class MyWebViewClient extends XWebViewClient
	{
		public MyWebViewClient(ActivityXBase a)
		{
			super(a);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			stopLoadingAnimation();
			LogUtils.print_trace();
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			super.onReceivedHttpError(view, request, errorResponse);
			LogUtils.d(String.format("HttpError: %d on url:%s",errorResponse.getStatusCode(),request.getUrl()));

			// Only status 400 and above for the payment page or its script library aborts; other
			// failing resources are just logged. The message depends on whether the flow registers
			// a payment method.
			if(errorResponse.getStatusCode() >= 400  && ("/cgi/klarna.payments".equals(request.getUrl().getPath()) || "/kp/lib/v1/api.js".equals(request.getUrl().getPath()))) {
				removePendingTicket();
				showError((getIntent().getBooleanExtra("key_register_payment", false) ?
						getString(R.string.tr_16_890): getString(R.string.tr_16_891)));
			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Subresource failures are ignored unless they are the script library; main-frame and
			// library failures go to the handler below.
			if (!request.isForMainFrame() && !"/kp/lib/v1/api.js".equals(request.getUrl().getPath()))
				return;
			super.onReceivedError(view, request, error);
			int errorCode = error.getErrorCode();
			String errorDes = error.getDescription().toString();
			String Url = request.getUrl().toString();
			onReceivedError(view, errorCode, errorDes, Url);
			}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Replaces the failed page with a blank one and clears history, then drops the ticket
			// and shows the error.
			view.clearHistory();
			view.loadUrl("about:blank");
			removePendingTicket();
			showError((getIntent().getBooleanExtra("key_register_payment", false) ?
					getString(R.string.tr_16_890) : getString(R.string.tr_16_891)));
		}
	}

	@Override
	public void onCancelOngoingCall()
	{
		// Clears the progress UI and the cancel lock before finishing.
		super.onCancelOngoingCall();
		stopLoadingAnimation();
		hidePurchaseProgressDialog();
		notCancelable = false;

		finish();
	}

	/**
	 * Runs the purchase on a background thread with the given token, null when no page was shown;
	 * on success it records the card session with the id of the key_pm method and opens the
	 * purchased ticket.
	 */
	private void buyTicket(final String accessToken)
	{
		Async.startWithRunnable(new Runnable()
		{
			public void run()
			{
				try
				{
					startLoadingAnimation();
					purchase(pendingCardSession, accessToken, null);

					stopLoadingAnimation();

					PaymentMethod card = (PaymentMethod) getIntent().getSerializableExtra("key_pm");
					PaymentActivity.addRecentCardSession(new CardSession(pendingCardSession, card.id));
					TicketPurchaseHelper
							.showPurchasedTicket(KlarnaPaymentsPaymentActivity.this, getRegion(), ticketPreview.session, getIntent().getBooleanExtra("key_register_payment", false));
				}
				catch (final Exception ex)
				{
					// A cancelled call is dropped silently; any other failure resets the progress
					// UI and shows the message in a dialog.
					if (!(ex instanceof XCancelledException))
					{
						stopLoadingAnimation();
						hidePurchaseProgressDialog();
						notCancelable = false;
						showError(ex);
					}
				}
			}
		});
	}

	/*
	 * Removes the pending ticket and closes the activity
	 */
	public void removePendingTicketAndFinish()
	{
		removePendingTicket();
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onAccept(int requestCode) {
		// Only the error-accept request closes the flow.
		if (requestCode == REQUEST_ERROR_ACCEPT) {
			removePendingTicketAndFinish();
		}
	}

	@Override
	public void onDismiss(Bundle arguments) {
		super.onDismiss(arguments);
		// Any dismissal drops the pending ticket and finishes.
		removePendingTicketAndFinish();
	}

	@Override
	public void klarnaPaymentsDone(String accessToken, String error)
	{
		LogUtils.print_trace();
		// An error wins over a token and cancels the flow; with both null nothing happens. With a
		// token, purchaseCanceled is cleared first so later exits keep the ticket.
		if (error != null)
		{
			removePendingTicketAndFinish();
		}
		else if (accessToken != null)
		{
			webview.setVisibility(View.GONE);
			purchaseCanceled = false;
			buyTicket(accessToken);
		}
	}
}
