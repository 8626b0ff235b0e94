/*
 * Shows a callable-traffic journey the user is about to book, lets them choose a group size from 1
 * to 9, shows the logged-in customer, and sends the booking through a loader. onCreateView reads
 * everything from the fragment arguments: the booking model, an optional preliminary booking, the
 * user session and a layout version. It then renders the journey links and fills the customer
 * section. The complete-booking button only notifies the host. The public onCompleteBooking is
 * what restarts the CompleteBookingTask loader, and onLoadFinished either hands the resulting
 * order to the host or routes the error to it. The group size survives through saved instance
 * state and is also stored in shared preferences after a successful booking.
 */
package se.obvonia.android.mobitime.callabableTraffic.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.text.NumberFormat;
import java.util.List;
import java.util.Vector;

import se.obvonia.android.helpers.ASyncLoader;
import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.callabableTraffic.Activities.MyBookedJourneysActivity;
import se.obvonia.android.mobitime.callabableTraffic.Loaders.CompleteBookingTask;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.URLRequestTransportMethod;
import se.obvonia.android.mobitime.journey.ClientSettings;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsFragment2;
import se.obvonia.android.mobitime.journey.JourneyPriceCart;
import se.obvonia.android.mobitime.journey.JourneyPriceList;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.tasks.FetchUserSessionTask;
import se.obvonia.android.mobitime.tasks.ReadDataTask;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.HttpException;
import se.obvonia.customui.XViews.XAutoClickImageButton;

/**
 * Implements ReadDataTask.IOnDataFetched to receive asynchronously fetched user sessions, and
 * LoaderCallbacks to run the booking request under LOADER_ID_COMPLETE.
 */
public class BookCallableTraficFragment extends XFragment implements ReadDataTask.IOnDataFetched, LoaderManager.LoaderCallbacks<Object> {

    public static final String TAG = "BookCallableTraficFragment.TAG";
    /**
     * HttpException code that makes onLoadFinished show a dialog whose positive button leads to
     * login/logout.
     */
    public static final int HTTP_ERROR_CODE_INVALID_REGISTRATION_ID = 3008;
    /**
     * HttpException code that makes onLoadFinished ask the host for a user action with
     * REQUEST_SHOW_BOOKINGS_PAGE.
     */
    private static final int HTTP_ERROR_CODE_JOURNEY_ALREADY_BOOKED = 3045;
    /**
     * Argument key for the preliminary BookedJourney; setBookedJourney rewrites it so a recreated
     * view shows the latest booking.
     */
    public static final String KEY_PRELIMINARY_BOOKING = "key_preliminary_booking";

    public static final String KEY_CLIENT_SETTINGS = "key_client_settings";
    public static final String KEY_METHOD = "key_method";
    /**
     * Argument key for the layout version; 2 selects full-journey links and the internal booking
     * layout, and a missing value is read as 1.
     */
    public static final String KEY_BOOKING_TYPE_VERSION = "key_booking_type_version";

    /**
     * Keys used only for saved instance state, not for arguments.
     */
    private static final String KEY_GROUP_COUNT = "key_group_count";
    private static final String KEY_ORDER = "key_order";

    /**
     * Set only when the attaching context implements the callback interface; otherwise it stays
     * null, which is why every use is null-checked.
     */
    private IBookCallableTraficCallback listener;

    @BindView(R.id.tvTermsText)
    protected TextView tvTermsText;

    @BindView(R.id.tvPerson)
    protected TextView tvPerson;

    @BindView(R.id.linkContainer)
    protected TableLayout tableLinkContainer;

    @BindView(R.id.tvDate)
    protected TextView tvDate;

    @BindView(R.id.customerContainer)
    protected LinearLayout llCustomerInformation;

    @BindView(R.id.tvCustomer)
    protected TextView tvCustomer;

    @BindView(R.id.tvPhoneNumber)
    protected TextView tvPhoneNumber;

    @BindView(R.id.tvWarning)
    protected TextView tvWarning;

    @BindView(R.id.tvGroupCount)
    protected TextView tvGroupCount;

    @BindView(R.id.btnDecrease)
    protected XAutoClickImageButton btnDecrease;

    @BindView(R.id.tvMaxCountDesc)
    protected TextView tvMaxCountDesc;

    @BindView(R.id.tvCompleteOrderMsg)
    protected TextView tvCompleteOrderMsg;

    @BindView(R.id.btnIncrease)
    protected XAutoClickImageButton btnIncrease;

    @BindView(R.id.btnCompleteBooking)
    protected Button btnCompleteBooking;

    @BindView(R.id.btnLoginLogout)
    protected Button btnLoginLogout;

    @BindView(R.id.tvLoginInformation)
    protected TextView tvLoginInformation;

    @BindView(R.id.btnShowOrder)
    protected Button btnShowOrder;


    /**
     * After onUserSessionFetched runs while added, this is never null, because a failed or missing
     * session is replaced by an empty UserSession.
     */
    private UserSession userSession;


    public static final int LOADER_ID_COMPLETE = 1;
    /**
     * Request code sent with onRequestUserAction and matched again in onErrorUserAction when the
     * host reports the user's answer.
     */
    private static final int REQUEST_SHOW_BOOKINGS_PAGE = 118;

    /**
     * Number of travellers, kept between 1 and 9 by every path that changes it.
     */
    private int groupCount = 1;

    /**
     * Non-null once a booking has succeeded; it blocks the login/logout button and is re-sent to
     * the host on resume.
     */
    private BookedJourney order;
    private JourneyBookingModel journeyBookingModel;

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);


        try {
            // If the cast fails, only the stack trace is printed and the fragment runs without a
            // host callback.
            this.listener = (BookCallableTraficFragment.IBookCallableTraficCallback) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.print_trace();

        if (savedInstanceState != null) {
            this.order = (BookedJourney) savedInstanceState.getSerializable(KEY_ORDER);
            // The value is written with putSerializable, but an int is autoboxed to Integer, so
            // getInt reads it back.
            this.groupCount = savedInstanceState.getInt(KEY_GROUP_COUNT);
        } else {
            // A fresh start takes the group size remembered from the last successful booking.
            initGroupCount();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_ORDER, this.order);
        outState.putSerializable(KEY_GROUP_COUNT, this.groupCount);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.book_callable_trafic_fragment_layout, container, false);

        ButterKnife.bind(this, v);

        final Bundle bundle = getArguments();

        // Arguments must contain the booking model; every later method that reads
        // journeyBookingModel depends on this assignment.
        journeyBookingModel = (JourneyBookingModel) bundle.getSerializable("key_journey_booking_model");
        tvDate.setText(journeyBookingModel.getDepartureDate());

        // Lowercases whatever label text the layout supplies for the person unit.
        tvPerson.setText(tvPerson.getText().toString().toLowerCase());

        // Re-clamps a restored count and disables the button at the bound, e.g. a restored 9
        // leaves increase disabled, a restored 1 leaves decrease disabled.
        if (groupCount <= 1) {
            groupCount = 1;
            btnDecrease.setEnabled(false);
        } else if (groupCount >= 9) {
            groupCount = 9;
            btnIncrease.setEnabled(false);
        }

        updateGroupCountTextView();

        // May be null; setJourneyUi then falls back to the journey in the booking model.
        BookedJourney preliminaryBooking = (BookedJourney) bundle.getSerializable(KEY_PRELIMINARY_BOOKING);


        setJourneyUi(preliminaryBooking);

        // Terms text and login-required text both come from the model's transport method.
        updateRegionSpecificTexts(journeyBookingModel.method);

        // setUserSession also writes the session back into the arguments and updates the customer
        // section.
        UserSession userSession = (UserSession) bundle.getSerializable("key_usersession");
        setUserSession(userSession);

        final int bookingVersion = bundle.getInt(KEY_BOOKING_TYPE_VERSION, 1);

        // Version 2 uses the internal booking layout.
        if (bookingVersion == 2) {
            setupInternalBooking2Layout(preliminaryBooking);
        }
        return v;
    }


    /**
     * Copies the links into an array one longer and repeats the last link in the extra slot, so
     * the final link is rendered twice. Example with 3 links: slots 0,1,2,2. At i=2 last is false
     * and oldlast is true (3>=3), and at i=3 both are true. An empty links array would fail on
     * index -1.
     */
    public static void addLinksFullJourney(final int regionID, final Journey linkJourney, final TableLayout tableLinkContainer, final ClientSettings clientSettings, boolean isOsmSdkInstalled) {
        tableLinkContainer.removeAllViews();
        JourneyLink[] allLinks = new JourneyLink[linkJourney.links.length + 1];
        System.arraycopy(linkJourney.links, 0, allLinks, 0, linkJourney.links.length);

        allLinks[allLinks.length - 1] = linkJourney.links[linkJourney.links.length - 1];

        for (int i = 0; i < allLinks.length; i++) {
            final boolean last = i == allLinks.length - 1;
            final boolean oldlast = i + 1 >= allLinks.length - 1;

            JourneyDetailsFragment2.inflateLinklayoutAndAddToContainer(regionID, allLinks[i], tableLinkContainer, last, oldlast, Color.BLACK, clientSettings, null, isOsmSdkInstalled);
        }
    }

    /**
     * Uses the preliminary booking's journey when one exists, otherwise the model's journey, and
     * draws it according to the layout version.
     */
    private void setJourneyUi(BookedJourney preliminaryBooking) {
        Journey journey = null;
        if (preliminaryBooking != null) {
            journey = preliminaryBooking.order.journey;
        } else {
            journey = journeyBookingModel.journey;
        }

        int bookingVersion = getArguments().getInt(KEY_BOOKING_TYPE_VERSION, 1);

        if (bookingVersion == 2) {

            if (journey != null) {

                // Version 2 shows every link of the journey and skips drawing when no journey is
                // available.
                addLinksFullJourney(getRegionID(),journey, tableLinkContainer, journeyBookingModel.clientSettings, false);
            }

        } else {
            // Version 1 shows only the link at the model's journey_link_index, with the first and
            // last stops around it.
            addLinks(getRegionID(), journey, journeyBookingModel.journey_link_index, tableLinkContainer,
                    journeyBookingModel.clientSettings, false);
        }

        checkIfShowWarning(preliminaryBooking);

    }

    /**
     * Version 2 hides the +/- buttons. When the journey has prices, it replaces the group count
     * text with the total ticket count from a price cart built from the model's ticket codes;
     * otherwise the text set by updateGroupCountTextView stays.
     */
    private void setupInternalBooking2Layout(BookedJourney preliminaryBooking) {
        btnDecrease.setVisibility(View.GONE);
        btnIncrease.setVisibility(View.GONE);

        if (journeyBookingModel.journey.hasPrices()) {
            JourneyPriceList priceList = journeyBookingModel.journey.priceList;
            List<RegionJourneyTicketCode> ticketCodes = journeyBookingModel.ticketCodes;
            JourneyPriceCart priceCart = new JourneyPriceCart(priceList.prices);
            priceCart.init(ticketCodes);
            int totalCount = priceCart.getTotalCount();
            tvGroupCount.setText(Integer.toString(totalCount));
        }

        tvMaxCountDesc.setVisibility(View.GONE);
        btnCompleteBooking.setText(getString(R.string.tr_16_776));

        checkIfShowWarning(preliminaryBooking);
    }

    private void checkIfShowWarning(BookedJourney preliminaryBooking) {
        // Hides the warning; both layout paths call this.
        tvWarning.setVisibility(View.GONE);
    }


    /**
     * Storing the session in the arguments lets onCreateView pick up the latest session when the
     * view is recreated.
     */
    public void setUserSession(UserSession userSession) {
        this.userSession = userSession;

        getArguments().putSerializable("key_usersession", userSession);
        onUserSessionFetched(userSession);
    }

    /**
     * Stores the booking in the arguments for later view recreation, then redraws the links for
     * it.
     */
    public void setBookedJourney(BookedJourney preliminaryBooking) {
        getArguments().putSerializable(KEY_PRELIMINARY_BOOKING, preliminaryBooking);
        setJourneyUi(preliminaryBooking);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Connects to the loader with this id, so a loader kept across recreation delivers its
        // result to this fragment again.
        getLoaderManager().initLoader(LOADER_ID_COMPLETE, null, this);
    }


    @NonNull
    @Override
    public Loader<Object> onCreateLoader(int i, Bundle bundle) {
        final int regionID = getArguments().getInt("key_region_id");

        final int sequenceNumber = journeyBookingModel.getSequenceNumber();
        final int journeyLinkIndex = journeyBookingModel.journey_link_index;
        final String journeyListCode = journeyBookingModel.journey_list_code;



        // The task captures groupCount and userSession at creation time, which is why
        // onCompleteBooking restarts the loader instead of reusing it.
        return new CompleteBookingTask(CompatHelper.getContext(this),
                userSession,
                regionID,
                journeyLinkIndex,
                journeyListCode,
                groupCount,
                sequenceNumber);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A booking that already completed is handed to the host again each time the fragment
        // resumes.
        if (order != null) {
            onBookingComplete();
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {

        // The loader delivers either a BookedJourney on success or an Exception on failure.
        final boolean failed = data instanceof Exception;
        stopLoadingAnimation();

        if (failed == false) {
            order = (BookedJourney) data;

            // Once booked, the group size and login cannot be changed.
            btnDecrease.setEnabled(false);
            btnIncrease.setEnabled(false);
            btnLoginLogout.setEnabled(false);
            onBookingComplete();
        } else {


            // Errors are reported only when the loader is an ASyncLoader that reports valid data
            // and a host is attached; the loader's data is cleared afterwards in either case.
            if(loader instanceof  ASyncLoader){
                ASyncLoader cast = (ASyncLoader) loader;

                if(cast.hasValidData() && listener != null){
                    if (data instanceof HttpException) {

                        HttpException httpException = (HttpException) data;

                        // An already-booked journey is handed to the host as a question; its
                        // answer returns through onErrorUserAction.
                        if (httpException.code == HTTP_ERROR_CODE_JOURNEY_ALREADY_BOOKED) {
                            listener.onRequestUserAction(getString(R.string.tr_16_677), REQUEST_SHOW_BOOKINGS_PAGE);
                        } else if (httpException.code == HTTP_ERROR_CODE_INVALID_REGISTRATION_ID) {
                            // An invalid registration id offers login/logout through a dialog;
                            // showing it is wrapped because show can throw IllegalStateException.
                            AlertDialog.Builder builder = new AlertDialog.Builder(CompatHelper.getContext(this));
                            String msg = DialogMessages.getErrorMessage((Throwable) data);
                            builder.setMessage(msg);
                            builder.setPositiveButton(getString(R.string.tr_0_0), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (listener != null) {
                                        listener.onLoginLogout(userSession);
                                    }

                                }
                            });
                            builder.setNegativeButton(getString(R.string.tr_0_5), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            try{
                                builder.show();
                            }catch (IllegalStateException e){
                                e.printStackTrace();
                            }

                        } else {
                            // Any other HTTP error becomes a plain message dialog; non-HTTP
                            // exceptions show nothing but still re-enable the button below.
                            listener.onShowDialog(DialogMessages.getErrorMessage((Throwable) data));
                        }
                    }
                }
                cast.clearData();

            }

            // Confirm booking failed.
            btnCompleteBooking.setEnabled(true);

        }

    }

    /**
     * Called by the host after the user answers the already-booked question. OK opens the
     * booked-journeys screen with the activity's intent extras; in every case with this request
     * code the fragment then finishes.
     */
    public void onErrorUserAction(int requestCode, int resultCode) {
        if (isAdded()) {
            if (requestCode == REQUEST_SHOW_BOOKINGS_PAGE) {

                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent(getActivity(), MyBookedJourneysActivity.class);
                    intent.putExtras(getActivity().getIntent());
                    startActivityOverride(intent);
                }

                finish();
            }
        }
    }


    /**
     * Remembers the group size under the same file and key that initGroupCount reads, so the next
     * booking starts with it, then passes the order to the host.
     */
    private void onBookingComplete() {

        ActivityX.saveToPreferences(CompatHelper.getContext(this), "pref_file_main", "key_prefs_groupcount", groupCount);

        if (listener != null) {


            listener.onShowBooking(order);
        }
    }


    /**
     * Reads the remembered size with default 1 and clamps it, e.g. a stored 12 becomes 9 and a
     * stored 0 becomes 1.
     */
    private void initGroupCount() {
        groupCount = ActivityX.readSharedPrefsInt(CompatHelper.getContext(this), "pref_file_main",
                "key_prefs_groupcount", 1);

        if (groupCount >= 9) {
            groupCount = 9;
        } else if (groupCount <= 1) {
            groupCount = 1;
        }
    }


    /**
     * Starts the loading animation; the task reports its result to onDataFetched on this fragment.
     */
    private void fetchUserSession() {
        startLoadingAnimation();
        FetchUserSessionTask fetchUserSessionTask = new FetchUserSessionTask(this);
        fetchUserSessionTask.execute();
    }



    /**
     * Does nothing when the fragment is not added. A null session throws a NullPointerException at
     * isLoggedIn, which is caught by the same handler as a logged-out session, so both end with an
     * empty session and the not-logged-in UI.
     */
    private void onUserSessionFetched(UserSession userSession) {

        if (isAdded()) {
            try {
                this.userSession = userSession;

                if (userSession.isLoggedIn() == false) {
                    throw new Exception("User not logged in!");
                }

                loadUserData(this.userSession);

            } catch (Exception e) {
                e.printStackTrace();

                // Create empty session to make sure it is not null.
                this.userSession = new UserSession();
                setUserNotLoggedInInfo();
            }

            // Do not enable login/logout during booking confirmation.
            if (order == null) {
                btnLoginLogout.setEnabled(true);
            }
        }
    }

    @Override
    public void onDataFetched(Object data, Bundle args) {
        stopLoadingAnimation();

        UserSession userSession = null;

        try {
            userSession = ((Vector<UserSession>) data).firstElement();

        } catch (Exception e) {
            e.printStackTrace();

        }

        onUserSessionFetched(userSession);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Object> loader) {

    }



    /**
     * Shows the customer name and first phone number, hides the login prompt and button, and
     * allows the booking to be completed.
     */
    private void loadUserData(UserSession userSession) {
        llCustomerInformation.setVisibility(View.VISIBLE);

        tvCustomer.setText(getString(R.string.tr_16_640) + ": " + userSession.name);
        tvPhoneNumber.setText(getString(R.string.tr_16_639) + ": " + userSession.getFirstNumber());
        tvLoginInformation.setVisibility(View.GONE);
        btnCompleteBooking.setEnabled(true);
        btnLoginLogout.setVisibility(View.GONE);
    }


    /**
     * Booking stays disabled until a logged-in session arrives through setUserSession or
     * onDataFetched.
     */
    private void setUserNotLoggedInInfo() {
        llCustomerInformation.setVisibility(View.GONE);
        tvLoginInformation.setVisibility(View.VISIBLE);
        btnCompleteBooking.setEnabled(false);
        btnLoginLogout.setVisibility(View.VISIBLE);
    }


    /**
     * Draws the first stop, an ellipsis row, the required link, another ellipsis row and the final
     * stop, leaving out rows that would be redundant. Example with 5 links and index 2:
     * links[0].from, "...", link 2, "..." (since 3 is not 4), links[4].to. With index 1, no first
     * ellipsis. With index equal to the last link, nothing follows the link.
     */
    public static void addLinks(final int regionID, Journey journey, int requiredLinkIndex, final TableLayout tableLinkContainer, final ClientSettings clientSettings
            , boolean isOsmSdkInstalled) {
        tableLinkContainer.removeAllViews();


        final LayoutInflater inflater = LayoutInflater.from(tableLinkContainer.getContext());


        // Show the first stop when the required link is not the first one.
        if (requiredLinkIndex != 0) {

            View tr = inflater.inflate(R.layout.stoparea_table_row, tableLinkContainer, false);
            TextView text = (TextView) tr.findViewById(R.id.tvStopArea);
            text.setText(journey.links[0].from.getName());
            tableLinkContainer.addView(tr);

            if (1 != requiredLinkIndex) {
                tr = inflater.inflate(R.layout.stoparea_table_row, tableLinkContainer, false);
                text = (TextView) tr.findViewById(R.id.tvStopArea);
                text.setText("...");
                tableLinkContainer.addView(tr);
            }
        }


        addLink(regionID, journey.links[requiredLinkIndex], tableLinkContainer, clientSettings, false);


        // Check if more than 1 link exists and also that required index, in some cases is the last stop.
        if (requiredLinkIndex != journey.links.length - 1) {

            if (requiredLinkIndex + 1 != journey.links.length - 1) {
                View tr = inflater.inflate(R.layout.stoparea_table_row, tableLinkContainer, false);
                TextView text = (TextView) tr.findViewById(R.id.tvStopArea);
                text.setText("...");
                tableLinkContainer.addView(tr);
            }

            View tr = inflater.inflate(R.layout.stoparea_table_row, tableLinkContainer, false);
            TextView text = (TextView) tr.findViewById(R.id.tvStopArea);
            text.setText(journey.links[journey.links.length - 1].to.getName());
            tableLinkContainer.addView(tr);

        }
    }

    /**
     * Renders the same link twice with oldlast true, first with last false and then with last
     * true.
     */
    public static void addLink(final int regionID, JourneyLink link, final TableLayout tableLinkContainer
            , final ClientSettings clientSettings, boolean isOsmSdkInstalled) {


        final int black = Color.BLACK;


        JourneyDetailsFragment2.inflateLinklayoutAndAddToContainer(regionID, link, tableLinkContainer, false, true, black, clientSettings, null, isOsmSdkInstalled);
        JourneyDetailsFragment2.inflateLinklayoutAndAddToContainer(regionID, link, tableLinkContainer, true, true, black, clientSettings, null, isOsmSdkInstalled);


    }


    /**
     * Both the login/logout button and the show-order button go to the host's login/logout
     * handling with the current session.
     */
    @OnClick({R.id.btnLoginLogout, R.id.btnShowOrder})
    protected void onLoginLogoutClick(View btnLogout) {

        if (listener != null) {
            listener.onLoginLogout(userSession);
        }
    }

    @OnClick(R.id.tvTermsText)
    protected void onTermsClick(View view) {

        if (listener != null) {
            listener.onShowBookingTerms();
        }
    }


    @OnClick(R.id.btnDecrease)
    protected void onDecreaseGroupCountClick(View btnDecrease) {
        btnIncrease.setEnabled(true);


        groupCount -= 1;

        if (groupCount <= 1) {
            groupCount = 1;
            btnDecrease.setEnabled(false);
        }


        btnIncrease.cancelPendingAutoClicks();
        updateGroupCountTextView();
    }


    @OnClick(R.id.btnIncrease)
    protected void onIncreaseGroupCountClick(View btnIncrease) {
        btnDecrease.setEnabled(true);


        groupCount += 1;

        if (groupCount >= 9) {
            groupCount = 9;
            btnIncrease.setEnabled(false);
        }

        btnDecrease.cancelPendingAutoClicks();
        updateGroupCountTextView();
    }


    private void updateGroupCountTextView() {
        // Formats with the default locale's integer format rather than a plain toString.
        NumberFormat integerFormat = NumberFormat.getIntegerInstance();
        String formattedGroupCount = integerFormat.format(groupCount);
        tvGroupCount.setText(formattedGroupCount);
    }


    private void updateRegionSpecificTexts(URLRequestTransportMethod method) {
        tvTermsText.setText(method.short_rtm_terms);
        tvLoginInformation.setText(method.login_required_text);
    }

    @OnClick(R.id.btnCompleteBooking)
    protected void onCompleteBookingClick(View btnCompleteBooking) {

        if (listener != null) {
            listener.onCompleteBooking();
        }
    }


    /**
     * restartLoader discards any earlier task, so a new CompleteBookingTask captures the current
     * group size and session, and forceLoad starts it. The button stays disabled until
     * onLoadFinished re-enables it on failure. The animation starts even when the fragment is not
     * added.
     */
    public void onCompleteBooking() {


        startLoadingAnimation();
        if (isAdded()) {
            btnCompleteBooking.setEnabled(false);
            tvCompleteOrderMsg.setVisibility(View.GONE);
        }


        getLoaderManager().restartLoader(LOADER_ID_COMPLETE, null, this).forceLoad();

    }


    /**
     * Implemented by the host activity; each call hands a user action or a booking result to it.
     */
    public interface IBookCallableTraficCallback {


        void onShowBookingTerms();

        void onCompleteBooking();

        void onLoginLogout(UserSession userSession);

        void onRequestUserAction(String msg, int requestCode);

        void onShowBooking(BookedJourney order);

        void onShowDialog(String string);
    }


}
