/*
 * Runs a ticket payment through an external payment app. A purchase click builds an order request,
 * and a worker thread registers the payment, makes sure the app is installed (offering the store
 * if it is not), stores the ticket preview with the returned session and order, and launches the
 * app with a callback deep link. When the activity comes back, through that deep link, a restored
 * state or onResume, another worker thread polls the server for the encrypted ticket. It stops
 * when a ticket arrives, when the server reports a user cancel, or when the time cap is reached,
 * and then shows the ticket or finishes. The shared SwishCommunication carries the scenario state,
 * the cancel flag, the install flag and the await timer between the UI and worker threads, and the
 * checks that decide waiting or cancelling are made under SwishCommunication.WAIT_LOCK.
 */
package se.obvonia.android.mobitime.payment.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NavUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.obvonia.android.dialogfragments.SyncMessageBox;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.IgnoreExeption;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.helpers.TicketPurchaseHelper;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.Useraccount.AccountActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.deeplink.DeeplinkActivity;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.payment.Models.CardSession;
import se.obvonia.android.mobitime.payment.Models.PaymentMethod;
import se.obvonia.android.mobitime.payment.Models.RegisteredPaymentMethod;
import se.obvonia.android.mobitime.payment.Models.SwishCommunication;
import se.obvonia.android.mobitime.payment.Models.SwishData;
import se.obvonia.android.mobitime.payment.Models.SwishServerResponse;
import se.obvonia.android.mobitime.tasks.FetchKeySpecsTask;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.HttpException;
import se.obvonia.customui.FallbackImageView;
import se.obvonia.customui.XViews.XButton;
import se.obvonia.util.Logger;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

/**
 * Listener callbacks below change the button label through runOnUiThread, so they may be invoked
 * from the worker threads started by this class.
 */
public class SwishActivity extends AbstractPaymentActivity
		implements AbstractPaymentActivity.OnPurchaseStateChangeListener, SwishCommunication.IOnSwishStateChanged {
	@BindView(R.id.btnPurchase)
	protected XButton purchaseButton;
	public static final String KEY_LOGIN_REQUIRED = "key_login_required";
	/**
	 * Despite its name, this key stores the whole SwishCommunication object in the saved state,
	 * not only the server response.
	 */
	private static final String KEY_SWISH_SERVER_RESPONSE = "key_swish_server_response";
	/**
	 * Read in onCreate as a parcelable extra when no ticket preview is available.
	 */
	public static final String KEY_SWISH_DATA = "key_swish_data";
	public static final String KEY_TICKET_HEAD = "key_ticket_head";
	/**
	 * Caps totalWait in the polling loop. totalWait also includes the helper's await timer, so
	 * time already spent waiting counts toward the cap.
	 */
	private static final long MAX_SWISH_AWAIT_TIME = 3 * 60000 + 30000; // 3 minutes and 30 seconds
	private static final Logger logger = new Logger("SwishPM");
	private static final String SWICH_PACKAGE_NAME = "se.bankgirot.swish";
	/**
	 * Passed to SyncMessageBox.show for the install prompt.
	 */
	private static final int REQUEST_CODE_INSTALL_SWISH = 8;

	/**
	 * Supplies the payment method and the loginRequired flag. onCreate sets it before anything
	 * else reads it.
	 */
	private SwishData swishData;
	/**
	 * Shared by UI callbacks and the background payment and poll threads.
	 */
	private SwishCommunication swishCommunication;

	@Override
	public void onRegisterPaymentInitiated() {
		runOnUiThread(new Runnable() {
			public void run() {
				purchaseButton.setText(getString(R.string.tr_16_774));
			}
		});
	}

	public void onPurchaseInitiated() {
		runOnUiThread(new Runnable() {
			public void run() {
				purchaseButton.setText(getString(R.string.tr_16_831));
			}
		});
	}

	/**
	 * Only PURCHASE_DONE changes the label; every other state is ignored here.
	 */
	@Override
	public void onStateChanged(EScenarioState state) {
		if (EScenarioState.PURCHASE_DONE.equals(state)) {
			runOnUiThread(new Runnable() {
				public void run() {
					purchaseButton.setText(getString(R.string.tr_16_359));
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.print_trace();

		setContentView(R.layout.swish_main);

		ButterKnife.bind(this);
		closeOnPress = true;
		setOnPurchaseStateChangeListener(this);

		// Saved state wins over the intent, so after recreation the value written in
		// onSaveInstanceState is kept.
		boolean isLoginRequired = savedInstanceState != null ?
				savedInstanceState.getBoolean(KEY_LOGIN_REQUIRED, false) :
				getIntent().getBooleanExtra(KEY_LOGIN_REQUIRED, false);

		final PaymentMethod paymentMethod = (PaymentMethod) getIntent().getSerializableExtra("key_pm");

		// With a ticket preview, a fresh SwishData is built from it. Otherwise the parcelable
		// extra is used, and a minimal SwishData is the last resort.
		if (purchaseTicketPreview != null){
			swishData = new SwishData(this, purchaseTicketPreview, ticketType,
					isLoginRequired, paymentMethod);
		} else {
			swishData = (SwishData) getIntent().getParcelableExtra(KEY_SWISH_DATA);
			if (swishData == null){
				swishData = new SwishData(isLoginRequired, paymentMethod);
			}
		}
		// Built first so it holds the payment method. When restoring, the saved instance then
		// replaces it.
		swishCommunication = new SwishCommunication(this, swishData.paymentMethod);

		if (savedInstanceState != null){
			swishCommunication = savedInstanceState.getParcelable(KEY_SWISH_SERVER_RESPONSE);
		}

		// A data URI on the intent is treated as the callback from the payment app. A server
		// response is rebuilt from it and the state is set to PAYING_WITH_SWISH before the
		// valid-response check below.
		Uri deepLink = getIntent().getData();
		if (deepLink != null){
			swishCommunication.setSwishServerResponse(new SwishServerResponse(deepLink));
			swishCommunication.onStateChanged(EScenarioState.PAYING_WITH_SWISH);
		}

		// Failures while filling the views are only logged, so result handling and button
		// colouring still run.
		try {
			onTicketPreviewCreated(savedInstanceState);
		} catch (Exception ex){
			LogUtils.print_stacktrace(ex);
		}

		// With a valid response, whether restored or from the deep link, polling for the ticket
		// starts at once.
		if (swishCommunication.hasValidServerResponse()){
			startSwitchScenarioOnSwishResult(this, swishCommunication);
		}

		int color1 = RegionColorExtractor.getColor(getRegion(), 67);
		int color2 = RegionColorExtractor.getColor(getRegion(), 66);
		// Keeps the RGB channels and forces full opacity, e.g. 0x80112233 becomes 0xFF112233.
		int defColor1 = Color.argb(255, Color.red(color1), Color.green(color1), Color.blue(color1));
		int defColor2 = Color.argb(255, Color.red(color2), Color.green(color2), Color.blue(color2));
		purchaseButton.addColorOverride(-67, defColor2);
		purchaseButton.addColorOverride(-66, defColor1);
	}

	public void onTicketPreviewCreated(Bundle savedInstanceState) {
		PaymentMethod paymentMethod = swishData.paymentMethod;

		TextView regionNameTV = findViewById(R.id.tvRegionHeadline);
		Region r = getRegion();

		((FallbackImageView) findViewById(R.id.fallbackImageView1)).setRegion(r.regionId);
		FallbackImageView iconIV = findViewById(R.id.imageView);

		TextView codeTV = findViewById(R.id.tvCode);
		View expiresTV = findViewById(R.id.tvExpires);

		regionNameTV.setText(r.name);
		setToolbarTitle(paymentMethod.name);
		iconIV.setImageResource(R.drawable.ic_pm_swish);

		if (swishData != null) {
			setNonSelectableTicketHeaderData(getRootView(), swishData, getIntent().getIntExtra("key_maxtickets", 1));
		} else {
			findViewById(R.id.ticketHeader).setVisibility(View.GONE);
		}

		purchaseButton.setOnClickListener(new PurchaseListener());
		purchaseButton.setVisibility(View.VISIBLE);
		// The purchase button stays disabled while a valid server response exists, so a second
		// payment cannot be registered while one is being resolved.
		purchaseButton.setEnabled(!swishCommunication.hasValidServerResponse());

		codeTV.setText(paymentMethod.name);
		expiresTV.setVisibility(View.GONE);

		setToolbarNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Navigation closes the screen only when notCancelable is false, and runs cleanUp
				// before finishing.
				if (!notCancelable) {
					cleanUp();
					finish();
				}
			}
		});
		setupUserAccount();
	}

	private void hideProgressDialog() {
		stopLoadingAnimation();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// loginRequired is stored as a Boolean object, which getBoolean in onCreate reads back.
		outState.putParcelable(KEY_SWISH_SERVER_RESPONSE, swishCommunication);
		outState.putSerializable(KEY_LOGIN_REQUIRED, swishData.loginRequired);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtils.print_trace();

		EScenarioState state = swishCommunication.getState();

		// Any started scenario shows the spinner again, since onPause stops it.
		if (!EScenarioState.NOT_STARTED.equals(state)){
			startLoadingAnimation();
		}

		// Coming back while the store was open sets the installed flag under the lock; the wait
		// loop in checkOrWaitForSwishInstalled checks this flag. Any other state tries to resume
		// result handling.
		if (EScenarioState.INSTALLING_SWISH.equals(state)){
			synchronized (SwishCommunication.WAIT_LOCK){
				swishCommunication.setSwishInstalledFlag(true);
			}
		} else {
			onSwishResume(this, swishCommunication);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopLoadingAnimation();
	}

	/**
	 * A null helper is ignored. Otherwise startSwitchScenarioOnSwishResult decides, under the
	 * lock, whether there is anything to resume.
	 */
	public static void onSwishResume(AbstractPaymentActivity context, SwishCommunication helper){
		if (helper == null) return;
		startSwitchScenarioOnSwishResult(context, helper);
	}

	protected ProtocolBufferOutput getOrderRequest() {
		ProtocolBufferOutput request = super.getOrderRequest();
		// Adds field 1 with value 2 on top of the base order request.
		request.write(1, 2L);
		return request;
	}

	private void startAccountActivity(){
		Intent i = new Intent(this, AccountActivity.class);
		i.putExtra("key_region", getRegion());
		i.putExtra("key_region_id", getRegionID());
		i.putExtra("key_is_user_registration", true);
		i.putExtra("key_show_continue", true);
		i.putExtra("key_login_required", swishData.loginRequired);

		// Request code 55 is matched in onActivityResult.
		startActivityForResultOverride(i, 55);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 55) {

			UserSession userSession = null;
			boolean backToMain = false;

			if (data != null) {
				userSession = (UserSession) data.getSerializableExtra("key_user_session");
				backToMain = data.getBooleanExtra("key_message", false);
			}

			// Navigates up to the start activity only when no session came back and key_message is
			// true. Otherwise the returned session, possibly null, is put on the intent and the
			// account UI is rebuilt.
			if (userSession == null && backToMain) {
				Intent intent = SplashActivity.getStartingActivity(this, getRegion());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				NavUtils.navigateUpTo(this, intent);
			} else {
				getIntent().putExtra("key_user_session", userSession);
				setupUserAccount();
			}
		}
	}

	private void setupUserAccount(){
		findViewById(R.id.btnTerms).setVisibility(View.GONE);

		// The session is fetched on a background thread and applied on the UI thread. Both click
		// handlers open the account screen.
		startThreadWithRunnable(() -> {
			UserSession userSession = AccountActivity.getUserSession();
			runOnUiThread(() -> {
				setUserSessionData(getRootView(), userSession, swishData.loginRequired, region, v -> startAccountActivity(), v -> startAccountActivity());
			});
		}, false);
	}

	protected void onClickCancel(View view) {
		// Cancelling under the lock lets the install wait and the poll loop see the flag
		// consistently.
		synchronized (SwishCommunication.WAIT_LOCK){
			swishCommunication.cancelSwish(this);
		}
	}

	/**
	 * The throw sends the worker into its catch block, which deletes the helper state and shows
	 * the error dialog.
	 */
	private static void throwIfPurchaseCanceled(SwishCommunication helper) throws Exception {
		synchronized (SwishCommunication.WAIT_LOCK) {
			if (helper.isCanceled()) {
				throw new Exception("Is canceled");
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Only a running status poll is cancelled; back navigation then proceeds normally.
		if (swishCommunication.getState().equals(EScenarioState.FETCHING_PAYMENT_STATUS)){
			onClickCancel(null);
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (swishCommunication.getState().equals(EScenarioState.FETCHING_PAYMENT_STATUS)){
			onClickCancel(null);
		}
	}

	/**
	 * Blocks the calling thread, so it must run off the UI thread; startSwishScenario calls it
	 * from its worker. A cancel ends the loop with a normal return, and the caller's next cancel
	 * check aborts. Any answer other than positive throws, and the caller turns that into an error
	 * dialog.
	 */
	public static void checkOrWaitForSwishInstalled(ActivityX context, SwishCommunication helper,
													String[] installURLs) throws Exception {
		while (!isSwishAppInstalled(context)){
			if (helper.isCanceled()){
				break;
			}
			SyncMessageBox confirm = new SyncMessageBox(null,
					String.format(context.getString(R.string.tr_16_828), "Google play"),
					context.getString(R.string.tr_0_2),
					context.getString(R.string.tr_0_3),
					SwishCommunication.WAIT_LOCK);
			int cmd = confirm.show(context, REQUEST_CODE_INSTALL_SWISH);

			if (cmd != DialogInterface.BUTTON_POSITIVE){
				throw new RuntimeException(context.getString(R.string.tr_16_832));
			}

			helper.onStateChanged(EScenarioState.INSTALLING_SWISH);

			synchronized (SwishCommunication.WAIT_LOCK){
				helper.setSwishInstalledFlag(false);

				// The payment method's store URLs are tried in order. Without them, the package
				// name string is opened as the only URL. The ArrayList copy is needed because the
				// fallback removes entries.
				if (installURLs != null) {
					startGooglePlayAndFindPackage(context, new ArrayList<>(Arrays.asList(installURLs)));
				} else {
					startGooglePlayAndFindPackage(context, SWICH_PACKAGE_NAME);
				}

				// The flag is set after any wake-up, so one notify ends this wait. The outer loop
				// then checks the installation again and prompts again if the app is still
				// missing.
				while (!helper.isSwishInstalledFlag()){
					try {
						SwishCommunication.WAIT_LOCK.wait();
						helper.setSwishInstalledFlag(true);
					} catch (InterruptedException ignored){
						logger.log("Swish install wait Interupted");
					}
				}
			}
		}
	}

	public static void startSwishScenario(final AbstractPaymentActivity context, final SwishCommunication helper,
										  final SwishData swishData,
										  final ProtocolBufferOutput orderRequest) {
		LogUtils.print_trace();
		new Thread(new Runnable() {
			public void run() {
				try {
					context.startLoadingAnimation();
					helper.onStateChanged(EScenarioState.REGISTER_PAYMENT);
					// Cancellation is checked after each blocking step, so a cancel stops the
					// scenario before the next network call or app launch.
					throwIfPurchaseCanceled(helper);

					helper.onStateChanged(EScenarioState.REGISTER_PAYMENT);
					final ProtocolBufferInput responseIn = load(orderRequest);
					throwIfPurchaseCanceled(helper);

					helper.setSwishServerResponse(new SwishServerResponse(responseIn));
					checkOrWaitForSwishInstalled(context, helper, swishData.paymentMethod.appStoreUrls);
					throwIfPurchaseCanceled(helper);

					logger.log("Swish is present");

					final SwishServerResponse swishServerResponse = helper.getSwishServerResponse();
					// Session and order are written into the preview, and the preview is saved
					// before the app opens. The result path later looks the preview up by the same
					// session.
					context.ticketPreview.session = swishServerResponse.session;
					context.ticketPreview.ordernr = swishServerResponse.order;
					TicketActivity.syncAddOrUpdateTicket(context.ticketPreview);
					try {
						// A failed pattern ticket refresh is only printed and does not abort the
						// payment.
						context.ticketBlobbServiceHelper.getTicketBlobbService().fetchPatternTickets(false);
					} catch (Exception e) {
						e.printStackTrace();
					}

					logger.log("Ticket created/updated in db");
					logger.log("Start swishapp");
					helper.onStateChanged(EScenarioState.PAYING_WITH_SWISH);
					context.runOnUiThread(new Runnable() {
						public void run() {
							context.stopLoadingAnimation();
							context.setDontRemovePreviewOnCancel(true);
							startSwish(context, swishServerResponse, swishData);
						}
					});
				} catch (final Exception ex) {
					context.stopLoadingAnimation();
					logger.log(ex);
					helper.delete(context);
					context.runOnUiThread(new Runnable() {
						public void run() {
							if (!context.isActivityDestoyedOrFinishing()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setMessage(DialogMessages.getErrorMessage(ex));
								builder.setPositiveButton(context.getString(R.string.tr_0_0), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										context.setResult(Activity.RESULT_CANCELED);
										context.finish();
									}
								});
								builder.show();
							}
						}
					});
				}
			}
		}).start();
	}

	private static ProtocolBufferInput pollForTicket(AbstractPaymentActivity context, String cardSession, KeyPair keys) throws Exception {
		PatternTicketPreview ticketPreview = context.ticketPreview;
		// These precondition failures throw IgnoreExeption, which the poll loop rethrows without
		// showing an error box. When the preview and its session are both present, the failure is
		// reported as a destroyed activity.
		if (context.isActivityDestoyedOrFinishing() || ticketPreview == null || ticketPreview.session == null){
			String reason = "";
			if (ticketPreview != null){
				if (ticketPreview.session == null){
					reason = "Session is null";
				} else {
					reason = "Activity is destroyed";
				}
			} else {
				reason = "Preview is null";
			}
			throw new IgnoreExeption(reason);
		}

		// The server returns the ticket encrypted. It is decrypted with the private key of the
		// fetched key pair and parsed as protocol buffer input.
		byte[] encryptedTicket = context.purchaseWithPreview(cardSession, null, null, ticketPreview);
		byte[] ticket = XUtils.privateDecryptNew((RSAPrivateKey) keys.getPrivate(), encryptedTicket);
		return new ProtocolBufferInput(ticket);
	}

	public static void onTicketPurchased(ActivityX context, String cardSession, String ticket, SwishCommunication helper){
		// The card session is saved before the helper is deleted, because the helper supplies the
		// payment method.
		saveCardSession(cardSession, helper.getPaymentMethod());
		helper.onStateChanged(EScenarioState.PURCHASE_DONE);
		helper.delete(context);
		context.stopLoadingAnimation();
		TicketPurchaseHelper.showPurchasedTicket(context, context.getRegion(), ticket, false);
	}

	public static void startSwitchScenarioOnSwishResult(final AbstractPaymentActivity context, final SwishCommunication helper) {
		LogUtils.print_trace();
		logger.log("Got swish result");
		synchronized (SwishCommunication.WAIT_LOCK){
			// Returns when no payment has started. If a purchase poll is already running, the
			// await timer is reset to 0, which restarts the time cap. For example, with 150000 ms
			// accumulated, the next round computes totalWait from shouldWait plus 0.
			if (!helper.hasStartedSwishPayment()) return;

			if (helper.hasStartedPurchase()){
				helper.setAwaitTimer(0);
				return;
			}
			// The state is set inside the lock, before the thread starts, so back and destroy can
			// cancel the poll.
			helper.onStateChanged(EScenarioState.FETCHING_PAYMENT_STATUS);
		}

		new Thread(new Runnable() {
			public void run() {
				try {
					context.startLoadingAnimation();
					SwishServerResponse swishServerResponse = helper.getSwishServerResponse();
					context.ticketPreview = AppProperties.instance().getPatternTicketPreview(swishServerResponse.session);

					KeyPair keys = FetchKeySpecsTask.getKeyPair();

					ProtocolBufferInput tmsgs;
					String ticket;
					// Bit 1: ticket received, bit 2: canceled; polling stops when either is set
					int waitState = 0;
					long totalWait = 0;
					do {
						try {
							tmsgs = pollForTicket(context, swishServerResponse.cardSession, keys);
							// Field 81 is the delay in milliseconds before the next poll, and
							// field 2 holds the ticket when it is ready.
							long shouldWait = tmsgs.getFixedInt64(81, 0);
							ticket = tmsgs.getString(2);

							if (ticket != null){
								waitState = 1;
							} else {
								waitState = 0;
							}

							logger.log("We need to wait: " + Long.toString(shouldWait));

							synchronized (SwishCommunication.WAIT_LOCK){
								if ((waitState & 4) != 0) {
									waitState |= helper.isCanceled() ? 2 : 0;
								}

								// Each round adds the server's delay to the await timer. For
								// example, a timer of 60000 and shouldWait 5000 give totalWait
								// 65000. The thread then sleeps up to shouldWait ms on WAIT_LOCK
								// and may be woken early by a notify. When shouldWait is 0,
								// totalWait stays unchanged and the server is polled again at
								// once.
								if (shouldWait > 0 && (waitState & 3) == 0) {
									totalWait = shouldWait + helper.getAwaitTimer();
									helper.setAwaitTimer(totalWait);
									// Runs once, because it breaks after wait returns; it repeats
									// only after an interrupt.
									while ((waitState & 3) == 0) {
										try {
											SwishCommunication.WAIT_LOCK.wait(shouldWait);
											if (helper.isCanceled()) {
												waitState |= 4;
											}
											break;
										} catch (InterruptedException e) {
											logger.log("Interupted");
										}
									}
								}
							}
						} catch (Exception ex) {
							logger.log(ex);
							ex.printStackTrace();
							// HTTP error code 2053 is rethrown as a user cancel.
							if (ex instanceof HttpException){
								if (((HttpException) ex).code == 2053) throw new Exception("Canceled by user");
							}

							// Other errors, except IgnoreExeption, show a blocking message box
							// before being rethrown to the outer catch.
							if (!(ex instanceof IgnoreExeption)) {
								SyncMessageBox msg = new SyncMessageBox(null, DialogMessages.getErrorMessage(ex), context.getString(R.string.tr_0_0), null, SwishCommunication.WAIT_LOCK);
								msg.show(context);
							}

							throw ex;
						}
					} while ((waitState & 3) == 0 && totalWait < MAX_SWISH_AWAIT_TIME);

					// Without a ticket, the time-cap message is shown if the cap was reached. The
					// card session is still saved, and the throw ends the activity through the
					// outer catch.
					if (ticket == null) {
						if (totalWait >= MAX_SWISH_AWAIT_TIME) {
							SyncMessageBox msg = new SyncMessageBox(null, context.getString(R.string.tr_16_829), context.getString(R.string.tr_0_0), null, SwishCommunication.WAIT_LOCK);
							msg.show(context);
						}
						saveCardSession(swishServerResponse.cardSession, helper.getPaymentMethod());
						throw new RuntimeException("Canceled by user, or swish error! Ticket might be paid but we dont know it yet?");
					}

					LogUtils.d("Showing ticket.");

					onTicketPurchased(context, swishServerResponse.cardSession, ticket, helper);
				} catch (Exception ex) {
					context.stopLoadingAnimation();
					helper.delete(context);
					logger.log(ex);
					LogUtils.d("We got an exeption on swish purchase.");
					LogUtils.print_stacktrace(ex);
					context.setResult(Activity.RESULT_CANCELED);
					context.finish();
				}
			}
		}).start();
	}

	private static void saveCardSession(String cardSession, PaymentMethod paymentMethod) {
		PaymentActivity.syncAddRecentCardSession(new CardSession(cardSession, paymentMethod.id));
	}

	private static void startSwish(AbstractPaymentActivity context, SwishServerResponse swishServerResponse, SwishData swishData) {
		if (swishServerResponse != null) {
			// SwishData is saved before the app leaves the foreground.
			swishData.tmpSave();

			StringBuilder callbackUrl = new StringBuilder();
			// The callback URL carries session, card session and order, and the whole URL is
			// URL-encoded into the callbackurl parameter.
			callbackUrl.append("se.obvonia.android.mobitime.r.ac://deeplink/app/se.obvonia.android.mobitime.r.ac/deeplink/swish/callback?session=").append(swishServerResponse.session);
			callbackUrl.append("&cs=").append(swishServerResponse.cardSession);
			callbackUrl.append("&order=").append(swishServerResponse.order);
			LogUtils.d(callbackUrl.toString());

			if (swishData.paymentMethod != null && "Swish Test".equals(swishData.paymentMethod.name)) {
				startSwish(context, "swish://paymentrequest?token=" + swishServerResponse.swishUrlToken,
						StringUtils.urlEncode(callbackUrl.toString()));
			} else {
				startSwish(context, swishServerResponse.swishUrlToken, StringUtils.urlEncode(callbackUrl.toString()));
			}

		} else {
			// A null response shows a toast instead of launching.
			Toast.makeText(context, context.getText(R.string.tr_16_413), Toast.LENGTH_SHORT).show();
		}
	}

	private static void startSwish(Activity context, String token, String callback){
		// Missing or empty input is logged with a stack trace and ignored.
		if (token == null || token.length() == 0 || callback == null || callback.length() == 0 || context == null) {
			LogUtils.print_stacktrace();
			return;
		}

		Uri uri = Uri.parse(token + "&callbackurl=" + callback);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		// Restricting the intent to the package ensures only that app handles the URI.
		intent.setPackage(SWICH_PACKAGE_NAME);
		DeeplinkActivity.startExternalIntent(context, intent);
	}

	private static void startGooglePlayAndFindPackage(Context context, String url){
		List<String> urls = new ArrayList<>();
		urls.add(url);
		startGooglePlayAndFindPackage(context, urls);
	}

	/**
	 * Tries the first URL, and on ActivityNotFoundException removes it and tries the rest. For
	 * example, with [a, b] and no handler for a, b is opened. Once the list is empty, get(0)
	 * throws IndexOutOfBoundsException, which the general catch logs. The list must be mutable.
	 */
	private static void startGooglePlayAndFindPackage(Context context, List<String> androidStoreUrls) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(androidStoreUrls.get(0))));
		} catch (android.content.ActivityNotFoundException e) {
			if (androidStoreUrls.size() > 0){
				androidStoreUrls.remove(0);
				startGooglePlayAndFindPackage(context, androidStoreUrls);
			}
		} catch (Exception e) {
			LogUtils.print_stacktrace(e);
		}
	}

	public static boolean isSwishAppInstalled(Context context) {
		boolean appInstalled;
		try {
			// A missing package throws NameNotFoundException, which is mapped to false.
			context.getPackageManager().getApplicationInfo(SWICH_PACKAGE_NAME, 0);
			appInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			appInstalled = false;
		}
		return appInstalled;
	}

	/**
	 * onResume treats every state but NOT_STARTED as running, and back and destroy cancel only in
	 * FETCHING_PAYMENT_STATUS.
	 */
	public enum EScenarioState {
		NOT_STARTED,
		REGISTER_PAYMENT,
		INSTALLING_SWISH,
		PAYING_WITH_SWISH,
		FETCHING_PAYMENT_STATUS,
		PURCHASE_DONE
	}

	protected
	class PurchaseListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startLoadingAnimation();
			((Button) v).setText(getString(R.string.tr_16_774));
			v.setEnabled(false);
			PaymentMethod pm = (PaymentMethod) getIntent().getSerializableExtra("key_pm");
			ProtocolBufferOutput request = getOrderRequest();

			if (pm instanceof RegisteredPaymentMethod) {
				request.write(6, ((RegisteredPaymentMethod) pm).cardSession);
			}

			startSwishScenario(SwishActivity.this, swishCommunication, swishData, request);
		}
	}
}
