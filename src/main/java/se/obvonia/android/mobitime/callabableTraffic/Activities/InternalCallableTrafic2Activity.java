/*
 * Runs the booking flow for a callable-traffic journey. From the booked journey, the booking model
 * and the user session it decides whether to show the booking form, finish an order or show the
 * completed booking, and it swaps the matching fragment into R.id.container. Server work runs
 * through two loaders that share the session field, so a cancel from the progress dialog stops
 * whichever call is running. Fragments report back through the callback interfaces, and the
 * activity then updates bookedJourney and userSession, refetches the journey, or opens the
 * account, GDPR, terms and refund screens.
 */
package se.obvonia.android.mobitime.callabableTraffic.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.ButterKnife;

import java.util.List;
import java.util.Vector;

import se.obvonia.android.ResourceRequests;
import se.obvonia.android.dialogfragments.SimpleMessageDialogFragment;
import se.obvonia.android.dialogfragments.SimpleMessageDialogFragmentWithQ;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.OnActivityResultHelper;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity;
import se.obvonia.android.mobitime.GDPR.GDPRResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.Useraccount.AccountActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.callabableTraffic.Fragments.BookCallableTraficFragment;
import se.obvonia.android.mobitime.callabableTraffic.Fragments.BookingCompleteFragment;
import se.obvonia.android.mobitime.callabableTraffic.Fragments.MyAccountFragment;
import se.obvonia.android.mobitime.callabableTraffic.Fragments.RegisterAccountFragment;
import se.obvonia.android.mobitime.callabableTraffic.Loaders.FinishBookingLoaderTask;
import se.obvonia.android.mobitime.callabableTraffic.Loaders.RegisterBookingLoaderTask;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.journey.Activities.JourneyDetailsActivity;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsFragment2;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.payment.Fragments.RefundTicketFragment;
import se.obvonia.android.mobitime.payment.Tasks.RefundTicketLoaderTask;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.tasks.FetchResourceTask;
import se.obvonia.android.mobitime.tasks.FetchUserSessionTask;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XCancelledException;
import se.obvonia.android.net.XSession;
import se.obvonia.util.ByteArrayInput;

public class InternalCallableTrafic2Activity extends ActivityX implements BookCallableTraficFragment.IBookCallableTraficCallback,
		FetchResourceTask.IOnDownloaded,
		RegisterAccountFragment.IOnRegisterComplete,
		MyAccountFragment.IOnChangeMyAccountInformation,
		XFragment.IXFragmentCallbacks,
		BookingCompleteFragment.IOnBookingCompleteCallbacks,
		LoaderManager.LoaderCallbacks<Object>,
		SimpleMessageDialogFragment.IOnDialogButtonOKPressed,
		SimpleMessageDialogFragmentWithQ.IOnQuestionAnwered, RefundTicketFragment.IRefundTicketListener {

	/**
	 * Loader ids: 1 registers a preliminary booking and 2 finishes a booked journey, and both
	 * return a BookedJourney. onCreateLoader and onLoadFinished switch on these ids.
	 */
	private static final int LOADER_PRE_LOCK_RIDE = 1;
	private static final int LOADER_FINISH_LOCK_RIDE = 2;

	/**
	 * Boxed so that null means not yet decided. onCreate fills it from saved state first and from
	 * the intent extra second, and it is set to false once the booking-complete page is shown.
	 */
	public Boolean shouldCompleteOrder;
	private UserSession userSession;
	private JourneyBookingModel bookingModel;

	private BookedJourney bookedJourney;
	public static final String KEY_COMPLETE_ORDER = "key_complete_order";

	/**
	 * Only one progress dialog is kept, and hideProgressDialog runs before each new one so the
	 * previous dialog is dismissed.
	 */
	private Dialog progressDialog;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread. It is used to post dialog and fragment work from callbacks.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.internal_callable_trafic_activity_layout);
		ButterKnife.bind(this);
		setToolbarTitle("");

		// Saved state wins over the intent, so an order already marked as completed (flag false)
		// is not redone after recreation.
		if(savedInstanceState != null && savedInstanceState.containsKey(KEY_COMPLETE_ORDER))
			shouldCompleteOrder = savedInstanceState.getBoolean(KEY_COMPLETE_ORDER);
		if(shouldCompleteOrder == null)
			shouldCompleteOrder = getIntent().getBooleanExtra(KEY_COMPLETE_ORDER, false);

		Intent intent = getIntent();
		// The booking model extra is required, because it is dereferenced on the next line.
		bookingModel = (JourneyBookingModel) intent.getSerializableExtra("key_journey_booking_model");
		// -2 is the index that setResultAndFinish hands back to the caller unless other code
		// changes it.
		bookingModel.journey_link_index = -2;
		// initLoader reconnects to a loader with this id that survived a configuration change, so
		// its pending result still reaches onLoadFinished. It builds a new loader from the empty
		// bundle only when none exists.
		getSupportLoaderManager().initLoader(LOADER_PRE_LOCK_RIDE, new Bundle(), this);

		// After recreation the journey and the session both come from the saved bundle. On a first
		// start only the journey comes from the intent, and the session is fetched later.
		if(savedInstanceState != null){
			bookedJourney = (BookedJourney) savedInstanceState.getSerializable(KEY_BOOKED_JOURNEY);
			userSession = (UserSession) savedInstanceState.getSerializable(KEY_USERSESSION);
		}else {
			bookedJourney = (BookedJourney) intent.getSerializableExtra(KEY_BOOKED_JOURNEY);
		}
		createFragment();
	}


	/**
	 * A journey that is booked and paid goes to the complete page, or to completeOrder when
	 * shouldCompleteOrder is true. Otherwise a logged-in user's journey is checked or fetched, and
	 * without a login the session is fetched first. For example, a paid journey with the flag true
	 * runs loader 2 and ends on the complete page with the flag reset.
	 */
	private void createFragment() {
		if ((bookedJourney != null && bookedJourney.isJourneyBookedAndTicketPurchased()) || bookingModel.isJourneyBookedAndTicketPurchased()) {
			if (!shouldCompleteOrder) {
				showBookingCompletePage(bookedJourney);
			} else {
				completeOrder();
			}
		} else {
			if(userExistAndIsLoggedIn()){
				compareUsersessionWithBookedUserSession();
			}else {
				fetchUserSession();
			}
		}
	}

	private void hideProgressDialog(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Wired to the progress dialog's cancel. An XCancelledException result is ignored by
	 * onLoadFinished, since this path already stops the animation and finishes the activity.
	 */
	private void onCancelOngoingCall(){
		if(session != null)
			session.cancel();

		stopLoadingAnimation();
		finish();
	}

	private void completeOrder(){
		startLoadingAnimation();

		hideProgressDialog();
		progressDialog = startProgressDialog(this, null, getString(R.string.tr_16_779),
				dialog -> onCancelOngoingCall(),
				true);
		// Loader 2 needs the session, the region and the journey to finish. restartLoader discards
		// any earlier loader 2 so these arguments are used, and forceLoad starts it at once.
		Bundle bundle = new Bundle();
		bundle.putSerializable(KEY_USERSESSION, userSession);
		bundle.putSerializable("key_region_id", getRegionID());
		bundle.putSerializable(KEY_BOOKED_JOURNEY, bookedJourney);
		getSupportLoaderManager().restartLoader(LOADER_FINISH_LOCK_RIDE, bundle, this).forceLoad();
	}

	/**
	 * Set in onCreateLoader to the XSession of the newest loader, so only that call can be
	 * cancelled from the dialog.
	 */
	private XSession session;

	private boolean userExistAndIsLoggedIn(){
		return userSession != null && userSession.isLoggedIn();

	}

	/**
	 * A saved booking made under a different session, as judged by equals, is dropped and
	 * refetched for the current user. With no journey yet, one is fetched.
	 */
	private void compareUsersessionWithBookedUserSession(){
		if (bookedJourney != null) {
			if (!userSession.equals(this.bookedJourney.userSession)) {
				this.bookedJourney = null;
				fetchJourney(userSession);
			} else {
				showBookingPage(bookingModel, bookedJourney);
			}
		}else {
			fetchJourney(userSession);
		}
	}

	/**
	 * The lookup runs through startThreadWithRunnable, and its result decides the path. A user who
	 * is not logged in still gets the booking page, with an empty UserSession in place of null.
	 */
	private void fetchUserSession(){
		startThreadWithRunnable(() -> {

			FetchUserSessionTask sessionTask = new FetchUserSessionTask(null);
			userSession = sessionTask.getUserSession();
			if(userExistAndIsLoggedIn()){
				compareUsersessionWithBookedUserSession();
			}else {
				if(userSession == null)
					userSession = new UserSession();

				showBookingPage(bookingModel,bookedJourney);
			}
			stopLoadingAnimation();
		},true);

	}

	private void fetchJourney(UserSession session) {
		startLoadingAnimation();

		hideProgressDialog();
		// The dialog is created through the handler because fetchJourney is also reached from the
		// fetchUserSession runnable and from deferred result handling.
		handler.post(() ->
			progressDialog = startProgressDialog(this, null, getString(R.string.tr_16_780),
					dialog -> onCancelOngoingCall(),
					true));


		// restartLoader and forceLoad go through runOnUiThread for the same reason. The restart
		// replaces the loader made in onCreate with one built from these arguments.
		runOnUiThread(() -> {
			Bundle bundle = new Bundle();
			bundle.putSerializable(KEY_USERSESSION, session);
			bundle.putSerializable("key_region_id", getRegionID());
			bundle.putSerializable("key_journey_booking_model", bookingModel);
			getSupportLoaderManager().restartLoader(LOADER_PRE_LOCK_RIDE, bundle, this).forceLoad();
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The dialog is dropped when the activity pauses. Later calls then find progressDialog
		// null, and hideProgressDialog does nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}


	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		switch (id) {
			case LOADER_PRE_LOCK_RIDE:{
				// getInt returns 0 when the key is missing, as with the empty bundle from
				// onCreate. In that case the model and the session are null too.
				int regionID = args.getInt("key_region_id");
				JourneyBookingModel bookingModel = (JourneyBookingModel) args.getSerializable("key_journey_booking_model");
				List<RegionJourneyTicketCode> ticketCodes = bookingModel != null ? bookingModel.ticketCodes : null;
				UserSession userSession = (UserSession) args.getSerializable(KEY_USERSESSION);
				// A fresh XSession per loader is stored so that onCancelOngoingCall can cancel
				// this call.
				session = new XSession();
				return new RegisterBookingLoaderTask(this, regionID, bookingModel, userSession, ticketCodes, session);
			}
			case LOADER_FINISH_LOCK_RIDE:{
				int regionID = args.getInt("key_region_id");
				BookedJourney bookedJourney1 = (BookedJourney) args.getSerializable(KEY_BOOKED_JOURNEY);
				session = new XSession();
				return new FinishBookingLoaderTask(this, regionID, bookedJourney1, session);
			}
			default:
				// Only ids 1 and 2 are valid, and any other id throws.
				throw new IllegalArgumentException("Loader not implemented: " + Integer.toString(id));
		}
	}

	/**
	 * Called from onLoadFinished. The booking page is posted and skipped when the activity is
	 * being destroyed or finishing.
	 */
	private void onJourneyFetched() {
		stopLoadingAnimation();
		handler.post(new Runnable() {
			@Override
			public void run() {

				hideProgressDialog();
				if(!isActivityDestoyedOrFinishing()) {
					showBookingPage(bookingModel, bookedJourney);
				}
			}
		});
	}

	@Override
	public void onShowMessage(String message, boolean isError) {
		showMessage(message, isError);
	}

	@Override
	public void onInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}



	@Override
	public void onLoadFinished(Loader<Object> loader, Object dataObject) {
		// A cancelled call returns without touching the animation or any state.
		if(dataObject instanceof XCancelledException)
			return;

		// Any other Exception from either loader becomes a non-cancelable alert whose only button
		// finishes the activity, so the user cannot stay on a half-loaded page.
		boolean isException = dataObject instanceof Exception;
		stopLoadingAnimation();
		if(!isException){
			int loaderID = loader.getId();
			// An unknown id with a non-exception result falls through with no effect beyond
			// stopping the animation.
			switch (loaderID){
				case LOADER_PRE_LOCK_RIDE:{
					bookedJourney = (BookedJourney)dataObject;
					onJourneyFetched();
				}
				break;
				case LOADER_FINISH_LOCK_RIDE:{
					bookedJourney = (BookedJourney)dataObject;
					// Cleared before showing the page, so a saved state does not trigger
					// completeOrder again.
					shouldCompleteOrder = false;
					showBookingCompletePage(bookedJourney);
				}
				break;
			}
		}else{
			handler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(InternalCallableTrafic2Activity.this);
					builder.setMessage(DialogMessages.getErrorMessage((Throwable)dataObject));
					builder.setPositiveButton(getString(R.string.tr_0_0), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					builder.setCancelable(false);

					builder.show();
				}
			});
		}
	}

	private static final String KEY_BOOKED_JOURNEY = "key_booked_journey";
	private static final String KEY_USERSESSION = "key_usersession";
	private static final String KEY_IS_ERROR = "key_is_error";

	@Override
	public void onLoaderReset(Loader<Object> loader) {

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_BOOKED_JOURNEY, bookedJourney);
		outState.putSerializable(KEY_USERSESSION, userSession);
		// putBoolean takes a primitive, so unboxing a null flag would throw. A null flag is left
		// out, and onCreate then falls back to the intent.
		if(shouldCompleteOrder != null)
			outState.putBoolean(KEY_COMPLETE_ORDER, shouldCompleteOrder);

	}

	@Override
	public void onChangeTitle(String title) {
		setToolbarTitle(title);
	}

	@Override
	public void onLoginLogout(UserSession userSession) {
		// A UserSession without a session value counts as logged out and goes through the GDPR
		// check toward the account screen. Otherwise the account screen opens directly.
		if(userSession.session == null){
			showRegistrationPage();
		}else {
			showMyPage();
		}
	}

	@Override
	public void onCompleteBooking() {
		onBuyOrShowTicket(bookedJourney);
	}

	@Override
	public void onBuyOrShowTicket(BookedJourney bookedJourney) {
		// Delegates to the static helper in InternalCallableTraficActivity, passing the booking
		// model's ticket codes and JourneyDetailsActivity as the screen class.
		InternalCallableTraficActivity.buyOrShowTicket(this,
				bookedJourney,
				500,
				bookingModel.ticketCodes,
				5,
				1,
				JourneyDetailsActivity.class);
	}

	@Override
	public void onShowBooking(BookedJourney bookedJourney) {
		showBookingCompletePage(bookedJourney);
	}

	/**
	 * Builds the arguments for BookCallableTraficFragment and replaces the container content. The
	 * tag string must match the literal looked up in onActivityResult, onLogoutLocal,
	 * onRegisterComplete and onQuestionAnwered, or those updates are skipped.
	 */
	private void showBookingPage(JourneyBookingModel model, BookedJourney bookedJourney) {
		Bundle b = new Bundle();
		b.putSerializable("key_region", getRegion());
		b.putInt("key_region_id", getRegionID());
		b.putString("key_fragment_title", getString(R.string.tr_16_778));
		b.putSerializable("key_journey_booking_model", model);
		// Both objects are saved before the fragment receives them. A null object is passed as
		// null and not saved.
		if(model != null){
			model.save();
		}
		b.putSerializable("key_preliminary_booking", bookedJourney);
		if(bookedJourney != null) {
			bookedJourney.save();
		}
		b.putSerializable("key_usersession", userSession);
		b.putSerializable("key_booking_type_version", 2);

		BookCallableTraficFragment fragment = new BookCallableTraficFragment();
		fragment.setArguments( b);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container,
				fragment,
				"BookCallableTraficFragment.TAG");
		TransactionCommitHelper.commit(getSupportFragmentManager(), transaction);
	}

	private void showBookingCompletePage(BookedJourney bookedJourney) {
		// Read before posting. A missing extra means no back button.
		boolean showBackBtn = getIntent().getBooleanExtra("key_show_backbutton", false);
		// Reset at once, not inside the runnable, so an onSaveInstanceState that runs before the
		// post already stores false.
		shouldCompleteOrder = false;
		handler.post(new Runnable() {
			@Override
			public void run() {

				hideProgressDialog();
				Bundle bundle = new Bundle();
				// The region comes from the launch intent extras, not from getRegion, and a
				// missing region id becomes -1.
				Bundle oldBundle = InternalCallableTrafic2Activity.this.getIntent().getExtras();
				bundle.putSerializable("key_region", oldBundle.getSerializable("key_region"));
				bundle.putInt("key_region_id", oldBundle.getInt("key_region_id", -1));
				bundle.putSerializable("key_booking_type_version", 2);
				bundle.putSerializable("key_booking_order", bookedJourney);
				bundle.putBoolean("key_show_backbutton", showBackBtn);
				bundle.putString("key_fragment_title", getString(R.string.tr_16_664));

				BookingCompleteFragment fragment = new BookingCompleteFragment();
				fragment.setArguments(bundle);
				// If the commit throws IllegalStateException, the trace is printed and the current
				// page stays.
				try {
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.container,
							fragment,
							"BookingCompleteFragment.TAG");
					TransactionCommitHelper.commit(getSupportFragmentManager(), transaction);
				}catch (IllegalStateException e){
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onTicketRefunded(BookedJourney bookedJourney) {
		this.bookedJourney = bookedJourney;
		// Written back to the intent so that onTicketRefunded(PatternTicketPreview) reads the
		// updated journey, and a start without saved state begins from it.
		getIntent().putExtra(KEY_BOOKED_JOURNEY, bookedJourney);
	}

	@Override
	public void onRefundTicket(String ticketSession, BookedJourney bookedJourney) {
		startThreadWithRunnable(new Runnable() {
			@Override
			public void run() {

				// Looks up the preview by ticket session and credits it. A failure reaches the
				// user as a dialog through onRefundCannotBeDone, and the animation stops either
				// way.
				PatternTicketPreview patternTicketPreview = AppProperties.instance().getPatternTicketPreview(ticketSession);
				try {
					PatternTicketPreview refundedTicketPreview = RefundTicketLoaderTask.creditTicket(patternTicketPreview);
					onTicketRefunded(refundedTicketPreview);
					stopLoadingAnimation();
				} catch (Exception e) {
					onRefundCannotBeDone(DialogMessages.getErrorMessage(e));
					stopLoadingAnimation();
				}
			}
		}, true);


	}

	@Override
	public void onTicketRefunded(PatternTicketPreview patternTicketPreview) {
		// When flags has the bit with value 2 set, RESULT_OK is set for the caller, and a journey
		// whose order state is 1 also gets a notice. Without the bit, a different message is
		// shown.
		if ((patternTicketPreview.flags & 2) != 0) {
			setResult(RESULT_OK);
			BookedJourney bookedJourney = (BookedJourney) getIntent().getSerializableExtra(KEY_BOOKED_JOURNEY);
			if (bookedJourney != null && bookedJourney.order.state == 1) {
				showDialog(this, getString(R.string.tr_16_697));

			}
		} else {
			showDialog(this, getString(R.string.tr_16_698));
		}

		// Posted to the handler. Each of the three fragments is told only if it is present under
		// its tag, and the refund dialog is dismissed.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag("JourneyDetailsFragment2.TAG");
				if (fragment instanceof JourneyDetailsFragment2) {
					JourneyDetailsFragment2 fragment2 = (JourneyDetailsFragment2) fragment;
					fragment2.onTicketRefunded(patternTicketPreview);
				}
				fragment = getSupportFragmentManager().findFragmentByTag("RefundTicketFragment.Tag");
				if (fragment instanceof DialogFragment) {
					DialogFragment dialogFragment = (DialogFragment) fragment;
					dialogFragment.dismiss();
				}
				fragment = getSupportFragmentManager().findFragmentByTag("BookingCompleteFragment.TAG");
				if (fragment instanceof BookingCompleteFragment) {
					BookingCompleteFragment fragment2 = (BookingCompleteFragment) fragment;
					fragment2.onTicketRefunded();
				}
			}
		});
	}

	@Override
	public void onShowRefundMessage(String message) {
		showDialog(this,message);
	}

	@Override
	public void onRefundCannotBeDone(String message) {
		showDialog(this,message);
	}

	@Override
	public void onBookingUndone(BookedJourney bookedJourney) {
		this.bookedJourney = bookedJourney;
		getIntent().putExtra(KEY_BOOKED_JOURNEY, bookedJourney);
	}

	@Override
	public void onReturn(BookedJourney bookedJourney) {
		this.bookedJourney = bookedJourney;
		// Returns the link index and this journey to the caller with RESULT_OK.
		setResultAndFinish(RESULT_OK);
	}




	@Override
	protected void onResume() {
		super.onResume();
		// The stored result is replayed after super.onResume and then cleared, so it runs once.
		if(onActivityResultHelper != null){
			onActivityResultHelper.onResume();
			onActivityResultHelper = null;
		}
	}

	private OnActivityResultHelper onActivityResultHelper;


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result is not handled now; the helper is kept until onResume runs it.
		onActivityResultHelper = new OnActivityResultHelper(requestCode, resultCode, data, new OnActivityResultHelper.IOnActivityResult() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				// 55 is the account screen opened by showMyAccountActivity. Result 10 brings a new
				// session and 11 logs out, and both drop the journey. Any other non-cancel code
				// keeps the current state but still refreshes the fragment and refetches when a
				// session exists.
				if (requestCode == 55 && resultCode != RESULT_CANCELED) {
					if (resultCode == 10) {
						userSession = (UserSession) data.getSerializableExtra("key_user_session");
						bookedJourney = null;
					} else if (resultCode == 11) {
						userSession = null;
						bookedJourney = null;
					}
					Fragment fragment = getSupportFragmentManager().findFragmentByTag("BookCallableTraficFragment.TAG");
					if (fragment instanceof BookCallableTraficFragment) {
						((BookCallableTraficFragment) fragment).setUserSession(userSession);
						((BookCallableTraficFragment) fragment).setBookedJourney(bookedJourney);
					}

					// After result 11 the session is null and no fetch is made, so the fragment
					// just shows the cleared state.
					if (userSession != null) {
						fetchJourney(userSession);
					}
				}

				// Once the GDPR screen returns without cancel, the account screen opens next.
				if (requestCode == REQUEST_ACCEPT_GDPR && resultCode != RESULT_CANCELED) {
					showMyAccountActivity();
				}
			}
		});

	}

	@Override
	public void onLogoutLocal() {
		userSession = null;
		bookedJourney = null;
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag("BookCallableTraficFragment.TAG");
		if (fragment instanceof BookCallableTraficFragment) {
			((BookCallableTraficFragment) fragment).setUserSession(userSession);
			((BookCallableTraficFragment) fragment).setBookedJourney(bookedJourney);
		}

		// Pops every back-stack entry, inclusive, which returns to the base booking page.
		fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Posted because it touches the fragment manager. The back stack is emptied first, then the
	 * journey is fetched for the newly registered session.
	 */
	@Override
	public void onRegisterComplete(final UserSession userSession) {
		bookedJourney = null;
		this.userSession = userSession;
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					FragmentManager fragmentManager = getSupportFragmentManager();
					Fragment fragment = fragmentManager.findFragmentByTag("BookCallableTraficFragment.TAG");
					if (fragment instanceof BookCallableTraficFragment) {
						((BookCallableTraficFragment) fragment).setUserSession(userSession);
						((BookCallableTraficFragment) fragment).setBookedJourney(null);
					}
					fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					fetchJourney(userSession);
				}catch (IllegalStateException e){
					e.printStackTrace();
				}
			}
		});
	}

	private static final int REQUEST_ACCEPT_GDPR = 53;

	/**
	 * Collects, through Async, the agreements the user must accept. Then, on the UI thread, it
	 * either opens PersonalInformationActivity with finalIntent as the next step or opens the
	 * account screen directly when nothing is pending.
	 */
	private void showGDPRIfNeeded(final Intent finalIntent){
		Async.startWithRunnable(new Runnable() {
			@Override
			public void run() {
				final Vector<ResourceAgreement> agreements = new Vector<>();

				final GDPRResourceAgreement gdprResourceAgreement = GDPRResourceAgreement.instanceAndLoadAgreements();
				ResourceIdentifier identifier = new ResourceIdentifier(getRegion().regionId,
						0,"gdpr.txt");
				// If the checksum request fails, the empty array stays and the length check below
				// skips the region terms.
				byte[] checkSum = new byte[0];
				try {
					checkSum = ResourceRequests.getChecksum(identifier);
				} catch (Exception e) {
					e.printStackTrace();
				}

				ResourceAgreement resourceAgreement = new ResourceAgreement(identifier,checkSum,getRegion().name);

				Vector<ResourceAgreement> gdprAgreements =  gdprResourceAgreement.agreementNeeded(true);

				if(gdprAgreements != null){
					agreements.addAll(gdprAgreements);
				}

				// The region terms count only when a checksum was fetched, this exact agreement
				// has not been accepted, and agreements are required.
				if(resourceAgreement.checksum.length > 0 && !gdprResourceAgreement.resourceAgreementExists(resourceAgreement)){
					if(gdprResourceAgreement.isRequired(true)){
						agreements.add(resourceAgreement);
					}
				}

				Async.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A region id of -1 also skips the GDPR screen and goes straight to the
						// account screen.
						if(agreements.size() > 0 && region.id != -1L){
							Intent intent = PersonalInformationActivity.getIntent(InternalCallableTrafic2Activity.this,
									gdprResourceAgreement,
									agreements,
									getRegion(),
									REQUEST_ACCEPT_GDPR,
									finalIntent, PersonalInformationActivity.PI_STATE.BECOME_KNOWN,
									true
							);
							startActivityForResultOverride(intent, REQUEST_ACCEPT_GDPR);
						}else {
							showMyAccountActivity();
						}
					}
				});
			}
		});
	}

	private Intent getMyAccountIntent(){

		Intent intent = new Intent(InternalCallableTrafic2Activity.this, AccountActivity.class);
		intent.putExtra("key_region", getRegion());
		intent.putExtra("key_region_id", getRegionID());
		intent.putExtra("key_user_session", userSession);
		intent.putExtra("key_show_continue", false);
		return intent;
	}
	private void showMyAccountActivity(){

		// Request code 55 is matched in onActivityResult.
		startActivityForResultOverride(getMyAccountIntent(), 55);
	}

	private void showRegistrationPage() {
		showGDPRIfNeeded(getMyAccountIntent());
	}

	private void showMyPage() {
		showMyAccountActivity();
	}

	/**
	 * Fetches the booking terms and shows them in a message dialog.
	 */
	@Override
	public void onShowBookingTerms() {
		handleTerms();
	}

	private void handleTerms() {
		startLoadingAnimation();
		// The pre-process step turns the downloaded bytes into a String. The result then reaches
		// onSuccess or onError through IOnDownloaded.
		FetchResourceTask task = new FetchResourceTask(getRegionID(), this, new FetchResourceTask.IOnPreProcess() {
			@Override
			public Object process(byte[] data) throws Exception {
				return ByteArrayInput.getString(data);
			}
		});
		task.execute("rtmterms.txt");
	}



	private void showMessage(String message, boolean isError) {

		handler.post(new Runnable() {
			@Override
			public void run() {
				if(!isActivityDestoyedOrFinishing()) {
					SimpleMessageDialogFragment fragment = new SimpleMessageDialogFragment(null, message
					);
					// The error flag travels in the dialog's arguments and comes back in
					// onButtonOkPressed, where an error closes the activity.
					Bundle bundle = fragment.getArguments();
					bundle.putBoolean(KEY_IS_ERROR, isError);
					fragment.setArguments(bundle);

					// commitAllowingStateLoss lets the dialog be added even after state has been
					// saved.
					getSupportFragmentManager().beginTransaction().add(fragment, "simple_message_dialog").commitAllowingStateLoss();
				}
			}
		});

	}



	@Override
	public void onButtonOkPressed(Bundle data) {
		if (data != null) {
			boolean isError = data.getBoolean(KEY_IS_ERROR, false);

			if (isError) {
				finish();
			}
		}
	}

	@Override
	public void onSuccess(Object result) {
		stopLoadingAnimation();
		// Only String results, such as the terms text, are shown. Other results only stop the
		// animation.
		if (result instanceof String) {
			showMessage((String) result, false);
		}
	}

	@Override
	public void onError(Exception e) {
		stopLoadingAnimation();
		showMessage(DialogMessages.getErrorMessage(e), true);
	}

	@Override
	public void onReturn() {
		handleReturn();
	}

	@Override
	public void onBackPressed() {
		// The order matters. The registration and complete fragments may consume the press first,
		// then one back-stack entry is popped, and only when nothing is left does the activity
		// finish with RESULT_CANCELED.
		if (handlePopFragmentBackStack()) return;

		setResultAndFinish(RESULT_CANCELED);
	}

	private void setResultAndFinish(int resultCode){
		Intent intent = new Intent();
		// The caller receives the link index and the current journey, which may be null.
		intent.putExtra("key_booked_journey_link_index", bookingModel.journey_link_index);
		intent.putExtra("key_result_order", bookedJourney);
		setResult(resultCode, intent);
		finish();
	}

	private boolean handlePopFragmentBackStack(){
		FragmentManager fragmentManager = getSupportFragmentManager();

		Fragment fragment = fragmentManager.findFragmentByTag("RegisterAccountFragment.TAG");
		if (fragment != null) {
			RegisterAccountFragment fragment2 = (RegisterAccountFragment) fragment;
			if (fragment2.onBackPressed()) {
				return true;
			}
		}

		fragment = fragmentManager.findFragmentByTag("BookingCompleteFragment.TAG");
		if (fragment != null) {
			BookingCompleteFragment fragment2 = (BookingCompleteFragment) fragment;
			if (fragment2.onBackPressed()) {
				return true;
			}
		}

		if (fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack();
			return true;
		}
		return false;
	}

	private void handleReturn() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			finish();
		}

	}

	@Override
	public void onError(String message) {
		showMessage(message, true);
	}

	@Override
	public void onShowDialog(String message) {
		ActivityX.showDialog(this, message);
	}

	@Override
	public void onRequestUserAction(String message, int requestAction) {

		// A yes/no question carrying requestAction. The answer comes back in onQuestionAnwered.
		SimpleMessageDialogFragmentWithQ question = new SimpleMessageDialogFragmentWithQ(null, message,
				getString(R.string.tr_0_2), getString(R.string.tr_0_3), requestAction);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(question, "question");
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onQuestionAnwered(int requestAction, byte action, Intent args) {
		// The loop does not stop at the first match, so every fragment found under these tags
		// receives the answer.
		String [] TAGS = {"BookCallableTraficFragment.TAG", "BookingCompleteFragment.TAG", "MyAccountFragment.TAG"};
		Fragment fragment = null;
		for(String tag : TAGS){
			fragment = getSupportFragmentManager().findFragmentByTag(tag);
			if(fragment != null){
				if(fragment instanceof BookCallableTraficFragment){
					((BookCallableTraficFragment) fragment).onErrorUserAction(requestAction, action);
				}else if(fragment instanceof BookingCompleteFragment){
					((BookingCompleteFragment) fragment).onQuestionAnwered(requestAction, action, args);
				}else if(fragment instanceof MyAccountFragment){
					((MyAccountFragment) fragment).onQuestionAnwered(requestAction, action, args);
				}
			}
		}
	}
}
