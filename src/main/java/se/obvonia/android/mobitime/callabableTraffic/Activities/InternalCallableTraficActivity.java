/*
 * Activity that runs the booking screen for one callable-traffic journey or journey link,
 * described by a JourneyBookingModel passed in the intent. It first obtains a user session, either
 * from saved state or from a background call to AccountActivity.getUserSession. If the link or
 * journey is not booked yet it shows BookCallableTraficFragment; otherwise it restarts a loader
 * whose result opens BookingCompleteFragment or an error message. It then relays its fragments'
 * callbacks for login and registration (a GDPR agreement screen, then AccountActivity), buying or
 * showing tickets, refunds and question dialogs, and it reaches fragments by their string tags.
 * Fragment changes are posted through the shared Handler, and activity results are deferred until
 * onResume.
 */
package se.obvonia.android.mobitime.callabableTraffic.Activities;

import android.app.AlertDialog;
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
import se.obvonia.android.helpers.LogUtils;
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
import se.obvonia.android.mobitime.callabableTraffic.Loaders.FetchReservedBookingTask;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.journey.Activities.JourneyDetailsActivity;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsFragment2;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Requests.PatternTicketOrderRequests;
import se.obvonia.android.mobitime.payment.Fragments.RefundTicketFragment;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.tasks.FetchResourceTask;
import se.obvonia.android.mobitime.util.XAnimationUtils;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.util.ByteArrayInput;

/**
 * Implements the callback interfaces of the hosted fragments, the order loader, the resource
 * download task and the message dialogs, so all of them report back to this one activity, which
 * then routes each event to the right fragment.
 */
public class InternalCallableTraficActivity extends ActivityX implements
        BookCallableTraficFragment.IBookCallableTraficCallback,
        FetchResourceTask.IOnDownloaded,
        RegisterAccountFragment.IOnRegisterComplete,
        MyAccountFragment.IOnChangeMyAccountInformation,
        XFragment.IXFragmentCallbacks,
        BookingCompleteFragment.IOnBookingCompleteCallbacks,
        LoaderManager.LoaderCallbacks<Object>,
        SimpleMessageDialogFragment.IOnDialogButtonOKPressed,
        SimpleMessageDialogFragmentWithQ.IOnQuestionAnwered,
        RefundTicketFragment.IRefundTicketListener {

    /**
     * Intent extra read in onLoadFinished, with false as the default; the flag is passed on to
     * BookingCompleteFragment to control its back button.
     */
    public static final String KEY_SHOW_BACKBUTTON = "key_show_backbutton";
    /**
     * Key under which the session is stored in saved state, in loader arguments and in fragment
     * arguments.
     */
    private static final String KEY_USER_SESSION = "key_usersession";
    private static final String KEY_JOURNEY="key_journey";
    /**
     * Flag placed in message dialog arguments; onButtonOkPressed finishes the activity when it is
     * true.
     */
    private static final String KEY_IS_ERROR = "key_is_error";
    /**
     * Request code for PersonalInformationActivity; any result other than 0 (RESULT_CANCELED) goes
     * on to open the account screen.
     */
    private static final int REQUEST_ACCEPT_GDPR = 53;
    /**
     * Null until the session has been fetched, and also after a logout or a result code of 11 from
     * the account screen.
     */
    private UserSession userSession;
    /**
     * Set by the refund, undo and return callbacks and cleared after a ticket refund has been
     * processed.
     */
    private BookedJourney bookedJourney;
    /**
     * Holds an activity result until onResume replays it; a second result that arrives before
     * resume replaces the first.
     */
    private OnActivityResultHelper onActivityResultHelper;
    /**
     * Used to post fragment transactions and dialogs so they run in a later message instead of
     * inside the current callback.
     */
    private Handler handler=new Handler();
    /**
     * Read from the intent in onCreate, and required there, because getBookingNumber is called on
     * it without a null check.
     */
    private JourneyBookingModel bookingModel;

    private static final int LOADER_FETCH_ORDER=1;

    /**
     * Request code passed to the ticket and buy screens opened from onBuyOrShowTicket.
     */
    public static final int REQUEST_TICKET_REFUNDED = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records a trace line in the log when the activity is created.
        LogUtils.print_trace();

        setContentView(R.layout.internal_callable_trafic_activity_layout);
        ButterKnife.bind(this);
        setToolbarTitle(getString(R.string.tr_16_492));

        Intent intent=getIntent();
        // The model is read again from the intent on each creation; only its journey is restored
        // from saved state below.
        this.bookingModel=(JourneyBookingModel)intent.getSerializableExtra("key_journey_booking_model");
        Bundle bundle=new Bundle();
        bundle.putInt("key_region_id",getRegionID());
        bundle.putString("key_order_nr",bookingModel.getBookingNumber());
        // initLoader reuses a loader that survived a configuration change, so its finished result
        // can be delivered again to onLoadFinished; a new loader made here gets no user session in
        // its arguments.
        getSupportLoaderManager().initLoader(LOADER_FETCH_ORDER,bundle,this);

        // Puts back the journey and session saved in onSaveInstanceState, so a recreated activity
        // keeps booking changes and does not fetch the session again.
        if(savedInstanceState!=null) {
            Journey journey=(Journey) savedInstanceState.getSerializable(KEY_JOURNEY);
            bookingModel.updateJourney(journey);
            this.userSession=(UserSession)savedInstanceState.getSerializable(KEY_USER_SESSION);
        }

        // A restored session skips the background fetch and moves straight on to the booked or
        // unbooked branch.
        if(userSession==null){
            fetchUsersession();
        }else{
            onUserSessionFetched();
        }

    }

    /**
     * Fetches the session off the main thread, then hops back to the UI thread, because
     * onUserSessionFetched commits fragments and starts the loader.
     */
    private void fetchUsersession() {
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                userSession= AccountActivity.getUserSession();
                stopLoadingAnimation();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onUserSessionFetched();
                    }
                });
            }
        };
        startThreadWithRunnable(runnable,true);
    }

    /**
     * Unbooked legs get the booking form; booked ones need their order loaded first, and that
     * result reaches onLoadFinished.
     */
    private void onUserSessionFetched(){
        if(!bookingModel.isLinkOrJourneyBooked()){
            showBookingPage();
        }else{
            fetchBookingOrder();
        }
    }

    /**
     * Unlike the args in onCreate, these include the session; restartLoader drops any earlier
     * loader and its data, and forceLoad makes the new one start at once.
     */
    private void fetchBookingOrder() {
        startLoadingAnimation();
        Bundle bundle=new Bundle();
        bundle.putInt("key_region_id",getRegionID());
        bundle.putString("key_order_nr",bookingModel.getBookingNumber());
        bundle.putSerializable(KEY_USER_SESSION,userSession);
        getSupportLoaderManager().restartLoader(LOADER_FETCH_ORDER,bundle,this).forceLoad();
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        String orderNr=args!=null?args.getString("key_order_nr"):null;
        int regionID=args!=null?args.getInt("key_region_id"):-1;
        UserSession usession=args!=null?(UserSession)args.getSerializable(KEY_USER_SESSION):null;
        return new FetchReservedBookingTask(this,regionID, orderNr,usession);
    }

    @Override
    public void onShowMessage(String message, boolean isError) {
        showMessage(message,isError);
    }

    @Override
    public void onInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        boolean isErrorLoading=data instanceof Exception;
        stopLoadingAnimation();
        if(isErrorLoading){
            showMessage(DialogMessages.getErrorMessage((Throwable)data),true);
        }else{
            showBookingCompletePage((BookedJourney)data,getIntent().getBooleanExtra(KEY_SHOW_BACKBUTTON,false));
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    /**
     * Only the journey and session are saved, because the booking model itself is rebuilt from the
     * intent in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_JOURNEY, bookingModel.journey);
        outState.putSerializable(KEY_USER_SESSION,userSession);
    }

    @Override
    public void onChangeTitle(String title) {
        setToolbarTitle(title);
    }

    /**
     * A session object with no inner session means the user is not logged in, so the GDPR check
     * and registration flow run; otherwise the account screen opens directly.
     */
    @Override
    public void onLoginLogout(UserSession usession) {
        if(usession.session==null){
            showRegistrationPage();
        }else{
            showMyPage();
        }
    }

    /**
     * Forwards the request to the booking form if it is still attached under its tag; otherwise
     * nothing happens.
     */
    @Override
    public void onCompleteBooking() {
        Fragment fragment=getSupportFragmentManager().findFragmentByTag("BookCallableTraficFragment.TAG");
        if(fragment instanceof BookCallableTraficFragment){
            ((BookCallableTraficFragment)fragment).onCompleteBooking();
        }
    }

    /**
     * Reuses the static buy-or-show logic with this activity's refund request code and ticket
     * codes, and names this class as the screen to come back to.
     */
    @Override
    public void onBuyOrShowTicket(final BookedJourney bookingOrder) {
        buyOrShowTicket(this,bookingOrder,REQUEST_TICKET_REFUNDED,bookingModel.ticketCodes,3,0,InternalCallableTraficActivity.class);
    }

    /**
     * Opens TicketActivity for an order that already has a ticket session, passing the session,
     * the region and the booked journey, and expects a result under the given request code.
     */
    public static void showTicket(final ActivityX activity, final BookedJourney bookingOrder,int requestCode){
        Intent intent = new Intent(activity, TicketActivity.class);
        intent.putExtra("key_session",bookingOrder.order.journey.ticketSession);
        intent.putExtra("key_region",activity.getRegion());
        intent.putExtra("key_region_id",activity.getRegionID());
        intent.putExtra("key_booked_journey",bookingOrder);
        activity.startActivityForResultOverride(intent,requestCode);
    }

    /**
     * Shows the ticket when one exists; otherwise it writes the order number into the link at
     * journey_link_index and buys. The calling activity's intent must carry the booking model
     * extra. If the whole journey is now booked, buying goes ahead at once; otherwise the user
     * must confirm first, and with no journey nothing happens.
     */
    public static void buyOrShowTicket(final ActivityX activity, final BookedJourney bookingOrder, final int requestCode,List<RegionJourneyTicketCode> ticketCodes,int buyFlag,final int redPoint,final Class cls_back_to) {
        if (bookingOrder.hasTicketSession()) {
            showTicket(activity,bookingOrder,requestCode);
        }else{
            // The booking model is taken from the calling activity's intent, not from a field, so
            // this static method works for any ActivityX started with that extra.
            JourneyBookingModel bookingModel=(JourneyBookingModel)activity.getIntent().getExtras().getSerializable("key_journey_booking_model");
            final Journey journey=bookingModel.journey;
            final int journey_link_index=bookingModel.journey_link_index;
            if(journey!=null){
                journey.setOrderNumberToLinkOrJourney(journey_link_index,bookingOrder.order.order);
                if(journey.isJourneyBooked()){
                    continueBuy(activity,journey,bookingOrder,ticketCodes,buyFlag,redPoint,cls_back_to);
                }else{
                    AlertDialog.Builder builder=new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.tr_16_714));
                    builder.setPositiveButton(activity.getString(R.string.tr_0_2),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            continueBuy(activity,journey,bookingOrder,ticketCodes,buyFlag,redPoint,cls_back_to);
                        }
                    });
                    // Declining only closes the dialog; the order number already written into the
                    // journey stays.
                    builder.setNegativeButton(activity.getString(R.string.tr_0_3),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    /**
     * Starts card payment through JourneyDetailsActivity; any exception is printed and shown to
     * the user as a dialog instead of propagating.
     */
    public static void continueBuy(final ActivityX activity, final Journey journey, final BookedJourney bookingOrder,List<RegionJourneyTicketCode> ticketCodes,int buyFlag,final int redPoint,final Class cls_back_to) {
        try {
            JourneyDetailsActivity.buyWithCard0(activity, activity.getRegionID(), journey, null, bookingOrder ,ticketCodes, buyFlag, redPoint, cls_back_to);
        } catch (Exception e) {
            e.printStackTrace();
            showDialog(activity, DialogMessages.getErrorMessage(e));
        }
    }

    /**
     * Opening a booking from inside the flow always shows a back button, unlike the loader path,
     * which reads the flag from the intent.
     */
    @Override
    public void onShowBooking(BookedJourney bookingOrder) {
        showBookingCompletePage(bookingOrder,true);
    }

    /**
     * Skipped when the activity is finishing or destroyed, because a transaction then has no valid
     * host; the tag set here is how the other callbacks find the form later.
     */
    private void showBookingPage(){
        if(!isActivityDestoyedOrFinishing()){
            Bundle bundle=new Bundle();
            bundle.putSerializable("key_region",getRegion());
            bundle.putInt("key_region_id",getRegionID());
            bundle.putString("key_fragment_title",bookingModel.method.title);
            bundle.putSerializable("key_journey_booking_model",bookingModel);
            bundle.putSerializable(KEY_USER_SESSION,userSession);
            Fragment fragment=new BookCallableTraficFragment();
            fragment.setArguments(bundle);
            FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container,fragment,"BookCallableTraficFragment.TAG");
            TransactionCommitHelper.commit(getSupportFragmentManager(),transaction);
        }
    }

    /**
     * Posted to the handler so the replace also works when called from loader or fragment
     * callbacks. Region values come from the intent extras, with -1 as the default id, and the
     * booking type version defaults to 1 and is stored as a serializable Integer.
     */
    private void showBookingCompletePage(final BookedJourney bookingOrder,final boolean showBackbutton){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(!isActivityDestoyedOrFinishing()){
                    Bundle bundle=new Bundle();
                    Bundle extras=getIntent().getExtras();
                    bundle.putSerializable("key_region",extras.getSerializable("key_region"));
                    bundle.putInt("key_region_id",extras.getInt("key_region_id",-1));
                    bundle.putSerializable("key_booking_order",bookingOrder);
                    bundle.putBoolean(KEY_SHOW_BACKBUTTON,showBackbutton);
                    bundle.putSerializable("key_booking_type_version" ,extras.getInt( "key_booking_type_version",1));
                    bundle.putString("key_fragment_title",getString(R.string.tr_16_664));

                    Fragment fragment=new BookingCompleteFragment();
                    fragment.setArguments(bundle);
                    // A commit that throws IllegalStateException is printed and skipped, so the
                    // screen stays as it was.
                    try {
                        FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
                        XAnimationUtils.setEnterRightAnimation(transaction);

                        transaction.replace(R.id.container,fragment,"BookingCompleteFragment.TAG");
                        TransactionCommitHelper.commit(getSupportFragmentManager(),transaction);
                    }catch (IllegalStateException e){
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Stores the order in the intent as well, because the preview-based onTicketRefunded reads it
     * back from there to decide which message to show.
     */
    @Override
    public void onTicketRefunded(BookedJourney bookingOrder) {
        this.bookedJourney=bookingOrder;
        getIntent().putExtra("key_booked_journey",bookingOrder);
     }

    @Override
    public void onRefundTicket(final String ticketSession, final BookedJourney order) {
        final PatternTicketPreview ticketPreview= AppProperties.instance().getPatternTicketPreview(ticketSession);
        if(ticketPreview!=null){
            if(order.order.creditRule==1) {
                startLoadingAnimation();

                //lets call server and credit the amount;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A failed credit request leaves the ticket as it was; only an error
                            // dialog is shown and the animation stops.
                            PatternTicketOrderRequests.creditTicket(ticketPreview,getRegionID());
                            Async.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopLoadingAnimation();
                                    onTicketRefunded(ticketPreview);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            Async.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage(DialogMessages.getErrorMessage(e), true);
                                    stopLoadingAnimation();
                                }
                            });
                        }


                    }
                };
                Async.startWithRunnable(runnable);
            }else{
                // The preview is looked up again on the worker thread, and the fragment is added
                // on the UI thread with commitAllowingStateLoss, so it is still added if state has
                // already been saved.
                Runnable runnable=new Runnable() {
                    @Override
                    public void run() {
                        final PatternTicketPreview ticketPreview= AppProperties.instance().getPatternTicketPreview(ticketSession);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopLoadingAnimation();
                                RefundTicketFragment refundTicketFragment=new RefundTicketFragment();
                                Bundle bundle=new Bundle();
                                bundle.putSerializable("key_ticket_preview",ticketPreview);
                                bundle.putString("key_booking_order", order.order.order);

                                refundTicketFragment.setArguments(bundle);
                                getSupportFragmentManager().beginTransaction().add(refundTicketFragment,"RefundTicketFragment.Tag").commitAllowingStateLoss();
                            }
                        });
                    }
                };
                startThreadWithRunnable(runnable,true);
            }
        }
    }

    @Override
    public void onTicketRefunded(PatternTicketPreview ticketPreview) {
        boolean refunded = (ticketPreview.flags & 2) != 0;
        if (refunded) {
            setResult(RESULT_OK);
            BookedJourney bookingOrder=(BookedJourney) getIntent().getSerializableExtra("key_booked_journey");
            if(bookingOrder!=null) {
                if (bookingOrder.order.state == 1) {
                    showDialog(this, getString(R.string.tr_16_697));
                }
            }
        } else {
            showDialog(this, getString(R.string.tr_16_698));
        }
        this.bookedJourney=null;
        // Posted so the three fragments are updated after this callback returns: the journey
        // details refresh, the refund dialog closes and the booking-complete page updates, each
        // only if it is found under its tag.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("JourneyDetailsFragment2.TAG");
                if (fragment instanceof JourneyDetailsFragment2) {
                    ((JourneyDetailsFragment2) fragment).onTicketRefunded(ticketPreview);
                }
                fragment = getSupportFragmentManager().findFragmentByTag("RefundTicketFragment.Tag");
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).dismiss();
                }
                fragment = getSupportFragmentManager().findFragmentByTag("BookingCompleteFragment.TAG");
                if(fragment instanceof BookingCompleteFragment){
                    ((BookingCompleteFragment) fragment).onTicketRefunded();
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

    /**
     * Keeps the undone order both in the field and in the intent, in the same way as a refunded
     * ticket.
     */
    @Override
    public void onBookingUndone(BookedJourney bookingOrder) {
        this.bookedJourney=bookingOrder;
        getIntent().putExtra("key_booked_journey",bookingOrder);
    }

    /**
     * Ends the flow with RESULT_OK, so the calling screen learns that the booking changed.
     */
    @Override
    public void onReturn(BookedJourney bookingOrder) {
        this.bookedJourney=bookingOrder;
        setResultAndFinish(RESULT_OK);
    }

    /**
     * Replays the deferred result here, when fragment transactions can be committed, and clears it
     * so it runs only once.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(onActivityResultHelper!=null){
            onActivityResultHelper.onResume();
            onActivityResultHelper=null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only builds the helper; its callback runs from onResume, not here.
        onActivityResultHelper=new OnActivityResultHelper(requestCode, resultCode, data, new OnActivityResultHelper.IOnActivityResult() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Request code 55 comes from showMyAccountActivity. Result 10 brings a new session
                // in the data, 11 logs out, and any other code keeps the current session; in each
                // case the booking form receives the resulting value.
                if(requestCode==55) {
                    if(resultCode==10){
                        userSession=(UserSession)data.getSerializableExtra("key_user_session");
                    }else if(resultCode==11){
                        userSession=null;
                    }
                    try {
                        Fragment fragment=getSupportFragmentManager().findFragmentByTag("BookCallableTraficFragment.TAG");
                        if(fragment instanceof BookCallableTraficFragment){
                            ((BookCallableTraficFragment)fragment).setUserSession(userSession);
                         }
                     } catch (IllegalStateException e) {
                        e.printStackTrace();
                     }
                }
                if(requestCode==REQUEST_ACCEPT_GDPR && resultCode!=0){
                    showMyAccountActivity();
                }
            }
        });

    }

    /**
     * On a worker thread, loads the stored agreements and fetches the checksum of the region's
     * gdpr.txt; a failed fetch leaves an empty checksum, so that resource is not asked for. The UI
     * thread then opens the agreement screen, carrying finishIntent to open afterwards, or goes
     * straight to the account screen.
     */
    private void showGDPRIfNeeded(final Intent finishIntent) {
        final Vector<ResourceAgreement> agreements=new Vector<>();
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                final GDPRResourceAgreement gdprResourceAgreement=GDPRResourceAgreement.instanceAndLoadAgreements();

                final ResourceIdentifier gdprResourceIdentifier=new ResourceIdentifier(getRegion().regionId,0,"gdpr.txt");
                byte[] resourceChecksum=new byte[0];
                try {
                    resourceChecksum=ResourceRequests.getChecksum(gdprResourceIdentifier);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ResourceAgreement resourceAgreementNeeded=new ResourceAgreement(gdprResourceIdentifier,resourceChecksum,getRegion().name);

                Vector<ResourceAgreement> requiredAgreements=gdprResourceAgreement.agreementNeeded(true);
                if(requiredAgreements!=null){
                    agreements.addAll(requiredAgreements);
                }
                // The region's resource is added only when its checksum is known, the user has not
                // agreed to that version and agreement is required.
                if(resourceAgreementNeeded.checksum.length>0 && !gdprResourceAgreement.resourceAgreementExists(resourceAgreementNeeded) && gdprResourceAgreement.isRequired(true)){
                    agreements.add(resourceAgreementNeeded);
                }
                Async.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // No outstanding agreements, or a region id of -1, skips the agreement
                        // screen entirely.
                        if(agreements.size()>0 && region.id!=-1){
                            Intent intent= PersonalInformationActivity.getIntent(InternalCallableTraficActivity.this,gdprResourceAgreement,agreements,getRegion(), REQUEST_ACCEPT_GDPR,finishIntent,PersonalInformationActivity.PI_STATE.BECOME_KNOWN,true);
                            startActivityForResultOverride(intent,REQUEST_ACCEPT_GDPR);
                        }else{
                            showMyAccountActivity();
                        }
                    }
                });
            }
        };
        Async.startWithRunnable(runnable);
    }

    /**
     * Builds the AccountActivity intent with the region and current session, with
     * key_show_continue set to false.
     */
    private Intent getMyAccountIntent(){
        Intent intent=new Intent(this,AccountActivity.class);
        intent.putExtra("key_region",getRegion());
        intent.putExtra("key_region_id",getRegionID());
        intent.putExtra("key_user_session",userSession);
        intent.putExtra("key_show_continue",false);
        return intent;
    }

    private void showMyAccountActivity() {
        Intent intent=getMyAccountIntent();
        // Request code 55 is matched in onActivityResult to take back the new session.
        startActivityForResultOverride(intent,55);
    }

    /**
     * Registration always goes through the GDPR check, which ends at the account screen.
     */
    private void showRegistrationPage(){
        showGDPRIfNeeded(getMyAccountIntent());
    }

    private void showMyPage() {
        showMyAccountActivity();
    }

    @Override
    public void onShowBookingTerms(){
        handleTerms();
    }

    /**
     * Downloads rtmterms.txt for the region and turns the bytes into a String before delivery; the
     * text arrives in onSuccess and shows as a normal message, while failures arrive in onError.
     */
    private void handleTerms() {
        startLoadingAnimation();
        FetchResourceTask fetchResourceTask=new FetchResourceTask(getRegionID(),this, new FetchResourceTask.IOnPreProcess() {
            @Override
            public Object process(byte[] data) throws Exception {
                return ByteArrayInput.getString(data);
            }
        });
        fetchResourceTask.execute("rtmterms.txt");
    }


    /**
     * Posted and committed with allowed state loss, so a message can be shown even after state is
     * saved. The error flag is added to the dialog's own argument bundle so that onButtonOkPressed
     * receives it.
     */
    private void showMessage(final String message,final boolean isError){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(!isActivityDestoyedOrFinishing()) {
                    DialogFragment fragment = new SimpleMessageDialogFragment(null, message);
                    Bundle bundle = fragment.getArguments();
                    bundle.putBoolean(KEY_IS_ERROR, isError);
                    fragment.setArguments(bundle);
                    getSupportFragmentManager().beginTransaction().add(fragment, "simple_message_dialog").commitAllowingStateLoss();
                }
            }
        });
    }

    @Override
    public void onButtonOkPressed(Bundle bundle) {
        if(bundle!=null && bundle.getBoolean(KEY_IS_ERROR,false)){
            finish();
        }
    }

    @Override
    public void onSuccess(Object data) {
        stopLoadingAnimation();
        // Only String results are shown; any other type just stops the animation.
        if(data instanceof String){
            showMessage((String)data,false);

        }
    }

    @Override
    public void onError(Exception e) {
        stopLoadingAnimation();
        showMessage(DialogMessages.getErrorMessage(e),true);
    }

    /**
     * Passes the now-null session to the booking form before leaving the current page.
     */
    @Override
    public void onLogoutLocal() {
        userSession=null;
        Fragment fragment=getSupportFragmentManager().findFragmentByTag("BookCallableTraficFragment.TAG");
        if(fragment instanceof BookCallableTraficFragment){
            ((BookCallableTraficFragment)fragment).setUserSession(userSession);
        }
        handleReturn();
    }

    @Override
    public void onReturn() {
        handleReturn();
    }

    /**
     * Fragments get the first chance to handle back, then the back stack is popped; only when
     * neither applies does the activity finish with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if(handlePopFragmentBackStack()){
            return;
        }
        setResultAndFinish(RESULT_CANCELED);
    }

    private void setResultAndFinish(int resultCode){
        finishIntent(resultCode);

    }

    private void finishIntent(int resultCode){
        setResult(resultCode);
        finish();
    }

    /**
     * Checks in a fixed order: registration page, booking-complete page, then the fragment back
     * stack. It returns true as soon as one of them consumes the event.
     */
    private boolean handlePopFragmentBackStack() {
        FragmentManager fragmentManager=getSupportFragmentManager();
        RegisterAccountFragment registerAccountFragment=(RegisterAccountFragment)fragmentManager.findFragmentByTag("RegisterAccountFragment.TAG");
        if(registerAccountFragment!=null && registerAccountFragment.onBackPressed()){
            return true;
        }
        BookingCompleteFragment bookingCompleteFragment=(BookingCompleteFragment)fragmentManager.findFragmentByTag("BookingCompleteFragment.TAG");
        if(bookingCompleteFragment!=null && bookingCompleteFragment.onBackPressed()){
            return true;
        }
        if(fragmentManager.getBackStackEntryCount()>0){
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }

    /**
     * Unlike onBackPressed, finishing here sets no result, so the caller gets whatever result was
     * set before.
     */
    private void handleReturn(){
        if(getSupportFragmentManager().getBackStackEntryCount()>0){
            getSupportFragmentManager().popBackStack();
        }else{
            finish();
        }
    }

    /**
     * Popping with a null name and POP_BACK_STACK_INCLUSIVE clears the whole back stack before the
     * booking form gets the new session; a transaction refused after state loss is printed and
     * ignored.
     */
    @Override
    public void onRegisterComplete(final UserSession usession) {
        this.userSession=usession;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    Fragment fragment=getSupportFragmentManager().findFragmentByTag("BookCallableTraficFragment.TAG");
                    if(fragment instanceof BookCallableTraficFragment){
                        ((BookCallableTraficFragment)fragment).setUserSession(usession);
                    }

                }catch (IllegalStateException e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onError(String message){
        showMessage(message,true);
    }

    @Override
    public void onShowDialog(String message) {
        ActivityX.showDialog(this,message);
    }

    @Override
    public void onRequestUserAction(String message, int errorId) {
        DialogFragment dialogFragment = new SimpleMessageDialogFragmentWithQ(null, message,
                getString(R.string.tr_0_2),getString(R.string.tr_0_3),errorId);
        getSupportFragmentManager().beginTransaction().add(dialogFragment, "question").commitAllowingStateLoss();
    }

    @Override
    public void onQuestionAnwered(int questionID, byte answer,Intent data) {
        String[] tag = new String[] {
                "BookCallableTraficFragment.TAG",
                "BookingCompleteFragment.TAG",
                "MyAccountFragment.TAG",

        };
        for (String se : tag) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(se);
            if (fragment != null) {
                if (fragment instanceof BookCallableTraficFragment) {
                    ((BookCallableTraficFragment)fragment).onErrorUserAction(questionID, answer);
                }else if (fragment instanceof BookingCompleteFragment) {
                    ((BookingCompleteFragment)fragment).onQuestionAnwered(questionID, answer,data);
                }else if (fragment instanceof MyAccountFragment) {
                    ((MyAccountFragment)fragment).onQuestionAnwered(questionID, answer,data);
                }
            }
        }
    }
}
