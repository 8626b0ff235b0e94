/*
 * Shows a finished callable-traffic booking taken from the fragment arguments and lets the user
 * cancel the reservation, buy or show its ticket, or ask for a refund, with outcomes reported to
 * the host through IOnBookingCompleteCallbacks. Arguments fill bookedJourney in onCreateView, and
 * updateButtons turns that object's state and ticket session into button visibility and labels. On
 * each resume a runnable looks up a stored ticket in the database, then posts back through handler
 * to read a temporary cache of a canceled order before refreshing the buttons. Cancelling runs as
 * a round trip: the host asks the user with a request code, answers through onQuestionAnwered, and
 * a confirmed cancel restarts a CancelReservationTask loader whose result goes to onCancelSuccess
 * or onCancelError.
 */
package se.obvonia.android.mobitime.callabableTraffic.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.callabableTraffic.Activities.MyBookedJourneysActivity;
import se.obvonia.android.mobitime.callabableTraffic.Loaders.CancelReservationTask;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.OrderTicketModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodJourneyOrder;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.HttpException;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;

public class BookingCompleteFragment extends XFragment implements LoaderManager.LoaderCallbacks<Object>
{
	/**
	 * The host activity must implement this; onHandleFragmentAttatch casts the context to it, and
	 * the calls below are made only while listener is non-null, except the already-unbooked branch
	 * of onCancelError.
	 */
	public interface IOnBookingCompleteCallbacks
	{
		void onReturn(BookedJourney canceledOrder);

		void onRefundTicket(String ticketSession, BookedJourney bookedJourney);

		void onShowDialog(String msg);

		void onRequestUserAction(String question, int id);

		void onShowBookingTerms();

		void onBuyOrShowTicket(BookedJourney order);

		void onBookingUndone(BookedJourney order);

		void onTicketRefunded(BookedJourney bookedJourney);
	}

	public static final String TAG 						= "BookingCompleteFragment.TAG";
	public static final String KEY_SHOW_TICKET_BUTTON  	= "key_show_ticket_button";
	public static final String KEY_SHOW_BACKBUTTON 		= "key_show_backbutton";
	public static final String KEY_BOOKING_ORDER	   	= "key_booking_order";
	public static final String KEY_JLI				   	= "key_jli";
	public static final String KEY_REFUND_TICKET 		= "key_refund_ticket";

	/**
	 * Server error code checked in onCancelError; on this code the user is offered the bookings
	 * page instead of a plain error dialog.
	 */
	private static final int HTTP_ERROR_CODE_JOURNEY_ALREADY_UNBOOKED 	= 3012;
	/**
	 * Loader ids, all registered in onActivityCreated; onCreateLoader builds the same task type
	 * for any of them.
	 */
	private static final int 								LOADER_CANCEL_RESERVATION 				= 1;
	private static final int 								LOADER_CANCEL_RESERVATION_AND_REFUND 	= 2;
	private static final int 								LOADER_REFUND_TICKET 					= 3;
	/**
	 * Request codes handed to onRequestUserAction; the host returns them with the user's answer to
	 * onQuestionAnwered.
	 */
	private static final int 								REQUEST_CODE_CONFIRM_UNBOOK 			= 19;
	private static final int 								REQUEST_CODE_CONFIRM_UNBOOK_REFUND 		= 20;
	private static final int 								REQUEST_SHOW_BOOKINGS_PAGE 				= 118;
	private static final int 								REQUEST_CODE_CONFIRM_REFUND 				= 119;


	@BindView(R.id.tvDate) 				protected TextView 	tvDate;
	@BindView(R.id.tvCancelReservationMsg) 				protected TextView 	tvCancelReservationMsg;
	@BindView(R.id.tvBookingInformation) protected TextView tvBookingInformation;
	@BindView(R.id.tvBookingOrder) 		   protected TextView tvBookingOrder;
	@BindView(R.id.linkContainer)		protected TableLayout 	tableLinkContainer;
	@BindView(R.id.customerContainer) 	protected View customerContainer;
	@BindView(R.id.tvCustomer) 			protected TextView	 tvCustomer;
	@BindView(R.id.tvPhoneNumber) 		protected TextView  tvPhoneNumber;
	@BindView(R.id.btnCancelOrder) 				protected TextView btnCancelOrder;
	@BindView(R.id.btnReturn) protected Button 	btnReturn;
	@BindView(R.id.btnBuyShowTicket) protected Button 	btnBuyShowTicket;
	@BindView(R.id.tvBuyTicketText) protected TextView 	tvBuyTicketText;

	@BindView(R.id.tvWarning) protected TextView 	tvWarning;

	/**
	 * Carries work from the fetchTicketSession runnable back to the thread this fragment was
	 * constructed on, where the views are updated.
	 */
	private Handler handler = new Handler();
	/**
	 * Kept across recreation through KEY_REFUND_TICKET in onSaveInstanceState and onCreate.
	 */
	private boolean							refundTicket;
	/**
	 * Working copy of the booking, replaced by updateBookedOrder and by a successful cancel; the
	 * click handlers below read the argument copy again instead.
	 */
	private BookedJourney 							bookedJourney;

	private IOnBookingCompleteCallbacks 	listener;


	@Override
	protected void onHandleFragmentAttatch(Context context)
	{
		super.onHandleFragmentAttatch(context);

		try{
			// A host that does not implement the interface leaves listener null, and the callbacks
			// are then skipped.
			listener = (IOnBookingCompleteCallbacks)context;
		}catch(ClassCastException e){
			e.printStackTrace();
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null) {
			refundTicket = savedInstanceState.getBoolean(KEY_REFUND_TICKET);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_REFUND_TICKET, refundTicket);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.booking_callable_trafic_complete_fragment_layout, container, false);
		ButterKnife.bind(this, view);

		setHasOptionsMenu(true);

		//Set contents
		Bundle args = getArguments();
		// Assumes arguments were set; a null bundle would throw here.
		bookedJourney = (BookedJourney) args.getSerializable(KEY_BOOKING_ORDER);

		if(bookedJourney != null) {
			Journey journey = bookedJourney.order.journey;

			if (journey != null) {
				tvDate.setText(journey.depdate);
				BookCallableTraficFragment.addLinksFullJourney(getRegionID(), journey, tableLinkContainer, null, false);
			}

			setBookingInformation(bookedJourney.order);
			// Applies state-driven visibility before the argument flags below are read.
			updateButtons();
		}

		if(args.getBoolean(KEY_SHOW_BACKBUTTON, false)) {
			btnReturn.setVisibility(View.VISIBLE);
		}

		if(!args.getBoolean(KEY_SHOW_TICKET_BUTTON, true)) {
			btnBuyShowTicket.setVisibility(View.GONE);
		}

		if(bookedJourney != null && bookedJourney.order != null && bookedJourney.order.orderedNoteText != null) {
			tvWarning.setText(bookedJourney.order.orderedNoteText);
		}

		return view;
	}

	/**
	 * When the fragment is not added only the field changes, and a later onCreateView reassigns it
	 * from the arguments.
	 */
	public void updateBookedOrder(BookedJourney booked) {
		bookedJourney = booked;
		if(isAdded()) {
			updateButtons();
		}
	}

	/**
	 * Maps order state and ticket session to the buttons, e.g. state 1 with no ticket: cancel
	 * enabled, buy text shown; any other state with no ticket: cancel and buy both disabled.
	 * Nothing here re-enables the cancel button once disabled.
	 */
	private void updateButtons() {
		if(bookedJourney != null) {
			//show cancel order button for all types of journeys
			btnCancelOrder.setVisibility(View.VISIBLE);

			//only a reserved order (state 1) can be canceled
			if(bookedJourney.order.state != 1) {
				btnCancelOrder.setEnabled(false);
			}

			//set name and phone
			setUserSessionData(bookedJourney.userSession);

			//show customer container and button for all types of journeys
			customerContainer.setVisibility(View.VISIBLE);
			btnBuyShowTicket.setVisibility(View.VISIBLE);

			// A non-null ticket session means a ticket exists, so the button switches to the
			// show-ticket label.
			if(bookedJourney.order.journey.ticketSession != null) {
				btnBuyShowTicket.setText(getString(R.string.tr_16_716));
				tvBuyTicketText.setVisibility(View.GONE);
			} else {
				if(btnCancelOrder.isEnabled()) { //reserved journey without ticket
					tvBuyTicketText.setVisibility(View.VISIBLE);
				} else {
					tvBuyTicketText.setVisibility(View.GONE);
					btnBuyShowTicket.setEnabled(false);
				}
			}

			setCancelRefundButtonText();
		}

		final Bundle args = getArguments();
		if(args.getBoolean(KEY_SHOW_BACKBUTTON, false)) {
			btnReturn.setVisibility(View.VISIBLE);
		}

		if(!args.getBoolean(KEY_SHOW_TICKET_BUTTON, true)) {
			btnBuyShowTicket.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onBackPressed() {
		onReturn();
		return true;
	}

	private void setUserSessionData(UserSession userSession) {
		// Expects a non-null userSession on the booking.
		tvCustomer.setText(getString(R.string.tr_16_640) + ": " + userSession.name);
		tvPhoneNumber.setText(getString(R.string.tr_16_639) + ": " + userSession.getFirstNumber());
	}

	private void setBookingInformation(RequestTransportMethodJourneyOrder order) {
		if(order != null){
			final StringBuilder sb = new StringBuilder();
			// First line combines the formatted group count with the order date; the second, built
			// in the same reused StringBuilder, shows the order number.
			sb.append(String.format(getString(R.string.tr_16_658), Integer.toString(order.groupCount)));
			sb.append(' ');
			String s = StringUtils.dateToText(order.date, 1420);
			sb.append(s);
			tvBookingInformation.setText(sb.toString());
			sb.setLength(0);

			// A booking type version of 2 in the arguments picks the alternate order label; a
			// missing key counts as 1.
			sb.append((getArguments().getInt("key_booking_type_version", 1) == 2) ? getString(R.string.tr_16_808) : getString(R.string.tr_16_665));
			sb.append(": ").append(order.order);
			tvBookingOrder.setText(sb.toString());
		}
	}

	private void handleHelp()
	{
		if(listener != null) {
			listener.onShowBookingTerms();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume so a ticket stored or an order canceled elsewhere shows up when the
		// user returns.
		fetchTicketSession();
	}

	private void fetchTicketSession() {
		//check if a ticket has been stored for the order
		startThreadAndWithRunnable(new Runnable() {
			@Override
			public void run() {
				if(isAdded() && bookedJourney != null) {
					//load model from db
					final MobiTimeDBOpenHelper dbHelper = MobiTimeDBOpenHelper.getInstance();
					// order.order is cleared once a cancel is detected below, which skips this
					// lookup afterwards.
					if(bookedJourney.order.order != null) {
						final OrderTicketModel orderTicket = OrderTicketModel.FindOrder(dbHelper, bookedJourney.order.regionID, bookedJourney.order.order);

						if(orderTicket != null) {
							// Copies the stored ticket into the journey; updateButtons and the
							// cancel handler then treat the order as ticketed.
							bookedJourney.order.journey.ticketSession = orderTicket.ticket;
						}
					}

					handler.post(new Runnable() {
						@Override
						public void run() {
							stopLoadingAnimation();

							try {
								//Check the tmp cache for a canceled order
								final PbDB dbpb			= new PbDB(getActivity(), PbDB.NAME.TMP);
								final ProtocolBufferInput in = dbpb.getProtocolBufferInput("tmp_bookorder");
								final JourneyBookingModel.JourneyBookingCacheModel cache = new JourneyBookingModel.JourneyBookingCacheModel(in);

								// A canceled order gets its number cleared and state 2, so
								// updateButtons disables the cancel button and the message depends
								// on whether a ticket existed.
								if(Journey.isJourneyOrderCanceled(cache.orderState)) { //order canceled
									bookedJourney.order.order = null;
									bookedJourney.order.state = 2;

									if(bookedJourney.order.journey.ticketSession != null) {
										setOrderCanceledAndRefundedMessage();
									} else {
										setOrderCanceledMessage();
									}

									if(listener != null){
										listener.onBookingUndone(bookedJourney);
									}
								}
							} catch (Exception e) {}

							// The post may run after the fragment was detached, when its views
							// must not be touched.
							if(isAdded()) {
								updateButtons();
							}
						}
					});
				}
			}
		}, true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// initLoader reconnects an existing loader and redelivers its last result after
		// recreation; only LOADER_CANCEL_RESERVATION is ever restarted here.
		getLoaderManager().initLoader(LOADER_CANCEL_RESERVATION, 				null, this);
		getLoaderManager().initLoader(LOADER_CANCEL_RESERVATION_AND_REFUND,  	null, this);
		getLoaderManager().initLoader(LOADER_REFUND_TICKET, 					null, this);
	}

	/**
	 * Called by the host once a refund it ran has finished.
	 */
	public void onTicketRefunded() {
		onRefundSucess(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean answer = false;

		switch(item.getItemId())
		{
			case R.id.menu_help:
				handleHelp();
				answer = true;
				break;

			default:
				answer = super.onOptionsItemSelected(item);
				break;
		}

		return answer;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.information, menu);
		ActivityX.brandMenuItem(menu.findItem(R.id.menu_help), getColor(23, XFragment.IXFragmentCallbacks.EColoring.NORMAL));
	}

	@OnClick(R.id.btnBuyShowTicket)
	protected void onBuyOrShowTicket() {
		if(listener != null) {
			final Bundle args = getArguments();
			// Reads the booking from the arguments, not the working field, so updates applied
			// later are not passed on.
			final BookedJourney order = (BookedJourney) args.getSerializable(KEY_BOOKING_ORDER);

			if(order != null) {
				listener.onBuyOrShowTicket(order);
			}
		}
	}

	@OnClick(R.id.btnCancelOrder)
	protected void onCancelOrder(View view)
	{
		final Bundle args = getArguments();
		final BookedJourney order = (BookedJourney) args.getSerializable(KEY_BOOKING_ORDER);

		if(order != null) {
			// State 1, or no ticket, asks for cancel confirmation; e.g. state 1 with a ticket
			// still asks, while any other state with a ticket goes straight to the host's refund
			// flow.
			if(order.order.state == 1 || order.order.journey.ticketSession == null) {
				if(listener != null) {
					listener.onRequestUserAction(getString(R.string.tr_16_674), REQUEST_CODE_CONFIRM_UNBOOK);
				}
			} else {
				if(listener != null) {
					listener.onRefundTicket(order.order.journey.ticketSession, order);
				}
			}
		}
	}

	/**
	 * A result of -1 counts as confirmation. For the refund variant, -1 also sets refundTicket and
	 * any result except -2 proceeds to cancel; for the bookings page, -1 opens
	 * MyBookedJourneysActivity with this activity's extras and the fragment finishes either way.
	 */
	public void onQuestionAnwered(int requestCode, byte resultCode, Intent data)
	{
		if(requestCode == REQUEST_CODE_CONFIRM_UNBOOK) {
			if(resultCode == -1){
				onCancelOrderConfirmed();
			}
		} else if(requestCode == REQUEST_CODE_CONFIRM_UNBOOK_REFUND) {
			if(resultCode == -1) {
				refundTicket = true;
			}

			if(resultCode != -2) {
				onCancelOrderConfirmed();
			}
		} else if(requestCode == REQUEST_SHOW_BOOKINGS_PAGE) {
			if(isAdded()) {
				if(resultCode == -1) {
					final Intent callableTrafficBooking = new Intent(getActivity(), MyBookedJourneysActivity.class);
					callableTrafficBooking.putExtras(getActivity().getIntent());
					startActivityOverride(callableTrafficBooking);
				}

				finish();
			}
		} else if(requestCode == REQUEST_CODE_CONFIRM_REFUND) {
			if(resultCode == -1) {
				onRefundConfirmed();
			}
		}
	}

	private void onRefundConfirmed() {
		if(listener != null) {
			listener.onRefundTicket(bookedJourney.order.journey.ticketSession, bookedJourney);
		}
	}

	private void onCancelOrderConfirmed()
	{
		startLoadingAnimation();

		//disable the cancel button while the cancellation is running
		btnCancelOrder.setEnabled(false);
		// Disabling the button blocks a second request while the loader runs; restartLoader drops
		// any earlier result and forceLoad starts the task.
		tvCancelReservationMsg.setVisibility(View.GONE);

		//no ticket => only cancel reservation
		getLoaderManager().restartLoader(LOADER_CANCEL_RESERVATION, null, this).forceLoad();
	}


	@OnClick(R.id.btnReturn)
	protected void onReturnButtonClick(View view)
	{
		onReturn();
	}

	private void onReturn() {
		final Bundle args = getArguments();
		final BookedJourney order = (BookedJourney) args.getSerializable(KEY_BOOKING_ORDER);

		if(listener != null && order != null) {
			listener.onReturn(order);
		}
	}

	@Override
	public Loader<Object> onCreateLoader(final int id, final Bundle args)
	{
		// The task is built with bookedJourney as it is at restart time.
		return new CancelReservationTask(CompatHelper.getContext(this), bookedJourney);
	}

	@Override
	public void onLoadFinished(final Loader<Object> loader, final Object data) {
		// The task returns an Exception on failure and the updated BookedJourney otherwise.
		final boolean isError = data instanceof Exception;
		stopLoadingAnimation();

		onLoaderFinishCancelReservation(isError, data);
	}

	private void onLoaderFinishCancelReservation(final boolean isError, final Object data) {
		if(!isError) {
			onCancelSuccess(data);
		} else {
			onCancelError(data);
		}
	}

	private void setCancelRefundButtonText() {
		if(isAdded()) {
			// Labels change only for a reserved order; other states keep the labels they already
			// show.
			if(bookedJourney.order.state == 1) {
				if(bookedJourney.order.journey.ticketSession == null) {
					btnCancelOrder.setText(getString(R.string.tr_16_668));
					btnBuyShowTicket.setText(getString(R.string.tr_16_418));
				} else {
					btnBuyShowTicket.setText(getString(R.string.tr_16_716));
					tvBuyTicketText.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The host is notified even when the fragment is no longer added and the views are skipped.
	 */
	private void onRefundSucess(Object data) {
		if(isAdded()) {
			btnCancelOrder.setEnabled(false);
			setOrderCanceledAndRefundedMessage();
		}

		if(listener != null){
			listener.onTicketRefunded(bookedJourney);
		}
	}

	private void setOrderCanceledMessage() {
		if(isAdded()) {
			tvCancelReservationMsg.setVisibility(View.VISIBLE);
			tvCancelReservationMsg.setText(getString(R.string.tr_16_669));
			tvCancelReservationMsg.setTextColor(ContextCompat.getColor(CompatHelper.getContext(this), R.color.success));
		}
	}

	private void setOrderCanceledAndRefundedMessage() {
		if(isAdded()) {
			tvCancelReservationMsg.setVisibility(View.VISIBLE);
			tvCancelReservationMsg.setText(getString(R.string.tr_16_695));
			tvCancelReservationMsg.setTextColor(ContextCompat.getColor(CompatHelper.getContext(this), R.color.success));
		}
	}

	private void onCancelSuccess(Object data) {
		//Cancel successful
		final BookedJourney bookedJourney = (BookedJourney) data;
		// The returned booking replaces the working copy, so later refreshes use the server's
		// state.
		this.bookedJourney = bookedJourney;

		btnCancelOrder.setEnabled(false);
		setOrderCanceledMessage();

		if(listener != null) {
			listener.onBookingUndone(bookedJourney);

			//Request refund of the ticket after onBookingUndone has been called
			if (bookedJourney.order.journey.ticketSession != null) {
				listener.onRefundTicket(bookedJourney.order.journey.ticketSession, bookedJourney);
			}
		}

		// With no ticket there is nothing left to buy or show for a canceled order.
		if(bookedJourney.order.journey.ticketSession == null) {
			btnBuyShowTicket.setEnabled(false);
			tvBuyTicketText.setVisibility(View.GONE);
		}
	}

	private void onCancelError(Object data) {
		//Reset to default
		btnCancelOrder.setEnabled(true);

		//journey already unbooked => ask the user to go to the bookings page
		if(data instanceof HttpException && ((HttpException) data).code == HTTP_ERROR_CODE_JOURNEY_ALREADY_UNBOOKED) {
			// The user's answer comes back to onQuestionAnwered with REQUEST_SHOW_BOOKINGS_PAGE.
			listener.onRequestUserAction(getString(R.string.tr_16_679), REQUEST_SHOW_BOOKINGS_PAGE);
		} else {
			if(listener != null) {
				// Any other result is treated as a Throwable to build the dialog text.
				listener.onShowDialog(DialogMessages.getErrorMessage((Throwable) data));
			}
		}
	}

	@Override
	public void onLoaderReset(final Loader<Object> loader) {}
}
