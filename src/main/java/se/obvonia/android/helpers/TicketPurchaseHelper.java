/*
 * Finishes a ticket purchase by routing the user onward from the paying activity.
 * showPurchasedTicket reads the purchase-complete branch from the calling activity's intent. It
 * asks getIntentForBranch for the screen to open next and getBundleForBranch for extras, then
 * navigates up to the activity named by key_intent_class_name (or PaymentActivity) before starting
 * that next screen. In the order branch, both helpers attach the ticket session to the
 * BookedJourney taken from the intent or from BookedJourney.restore(). A background thread then
 * clears the stored booking models and records the order in the database if it is absent. A
 * registration-only call just returns RESULT_METHOD_REGISTERD.
 */
package se.obvonia.android.helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NavUtils;

import de.greenrobot.event.EventBus;

import se.obvonia.android.events.NewTicketAddedEvent;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.callabableTraffic.Activities.InternalCallableTrafic2Activity;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.OrderTicketModel;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;

public class TicketPurchaseHelper {

    //Activities / Fragments can have different branches, which basically means different flows.
    public static final int BRANCH_ORDER = 1;
    //BRANCH_TICKET is the default branch.
    public static final int BRANCH_TICKET = 0;

    /**
     * Result code set on the calling activity when showPurchasedTicket is called with isRegister
     * true, in place of opening any ticket.
     */
    public static final int RESULT_METHOD_REGISTERD = 255;

    /**
     * Builds the intent for the screen shown after purchase: the order branch leads to
     * InternalCallableTrafic2Activity carrying the booked journey and booking model, while
     * BRANCH_TICKET and any unknown branch value lead to TicketActivity carrying the session.
     */
    private static Intent getIntentForBranch(Activity source, int branch, final String session){
        Intent intent;
        switch (branch){
            case BRANCH_ORDER:
                intent = new Intent(source, InternalCallableTrafic2Activity.class);
                // The journey from the intent takes precedence; restore() is only consulted when
                // the extra is absent.
                BookedJourney bookedJourney = (BookedJourney) source.getIntent().getSerializableExtra("key_booked_journey");

                if(bookedJourney == null){
                    //Try to get book from restore
                    bookedJourney = BookedJourney.restore();
                }

                // The session is written into the same object that is then put as an extra, so the
                // next screen receives the journey already tied to the purchased ticket.
                putTicketSessionToBookedJourney(bookedJourney, session);
                intent.putExtra("key_booked_journey", bookedJourney);
                JourneyBookingModel journeyBookingModel = (JourneyBookingModel) source.getIntent().getSerializableExtra("key_journey_booking_model");

                if(journeyBookingModel == null){
                    journeyBookingModel = JourneyBookingModel.restore();
                }
                intent.putExtra("key_journey_booking_model", journeyBookingModel);
                // Forwards the caller's key_intent_class_name unchanged; it is null if the calling
                // intent has none.
                intent.putExtra("key_intent_class_name", source.getIntent().getStringExtra("key_intent_class_name"));
                intent.putExtra("key_show_backbutton", true);
                intent.putExtra("key_complete_order", true);
                break;
            case BRANCH_TICKET:
            default:
                intent = new Intent(source, TicketActivity.class);
                intent.putExtra("key_session", session);
                // Marks the ticket as incomplete and forwards the booking order number, which is
                // null when the calling intent lacks it.
                intent.putExtra("key_ticket_incomplete",  true);
                intent.putExtra("key_booking_order_nr", source.getIntent().getStringExtra("key_booking_order_nr"));
                break;
        }

        return intent;
    }

    /**
     * Leaves the journey untouched when it is null or has no valid journey, so callers may pass
     * whatever restore() returned.
     */
    private static void putTicketSessionToBookedJourney(final BookedJourney bookedJourney, final String session){

        if(bookedJourney != null && bookedJourney.hasValidJourney()){
            bookedJourney.setTicketSession(session);
        }

    }

    /**
     * Builds the extras for the activity navigated up to: for the order branch, the booked journey
     * under key_result_order and the booking model's journey_link_index; for every other branch,
     * null, which the caller checks before adding extras.
     */
    private static Bundle getBundleForBranch(Activity source, int branch, final String session){
        switch(branch){
            case BRANCH_ORDER:
                Bundle result = new Bundle();
                BookedJourney bookedJourney = (BookedJourney) source.getIntent().getSerializableExtra("key_booked_journey");

                if(bookedJourney == null){
                    //Try to get book from restore
                    bookedJourney = BookedJourney.restore();
                }

                // Sets the session on the journey obtained here, so the returned bundle carries it
                // as well.
                putTicketSessionToBookedJourney(bookedJourney, session);

                result.putSerializable("key_result_order", bookedJourney);
                JourneyBookingModel journeyBookingModel = (JourneyBookingModel) source.getIntent().getSerializableExtra("key_journey_booking_model");
                if(journeyBookingModel == null){
                    journeyBookingModel = JourneyBookingModel.restore();
                }
                result.putSerializable("key_booked_journey_link_index", journeyBookingModel.journey_link_index);
                return result;
            // BRANCH_TICKET falls through to default, returning null.
            case BRANCH_TICKET:
                //Return nothing in this case.
            default:
                return null;
        }

    }

    /**
     * Resolves className reflectively. If it cannot be loaded, including when it is null and
     * Class.forName throws, the fallback class is used, and only in that case are all extras of
     * the source intent copied onto the new intent.
     */
    public static Intent getIntentForClassName(Activity source, final String className, Class<?> fallbackClass){
        Intent intent;

        try{
            Class<?> paymentClass = Class.forName(className);
            intent = new Intent(source, paymentClass);
        } catch(Exception e){
            intent = new Intent(source, fallbackClass);
            intent.putExtras(source.getIntent());
        }
        return intent;
    }

    public static void showPurchasedTicket(final Activity source, final Region region, final String session, final boolean isRegister){
        showPurchasedTicket(source, region, session, isRegister, false);
    }

    /**
     * Opens the purchased ticket in the activity for the current branch and finishes the calling activity.
     *
     * @param source Calling activity, this activity will be finished
     * @param region which region he/she is in
     * @param session which ticket-id session
     * @param isRegister if true, only sets RESULT_METHOD_REGISTERD as result and finishes
     * @param isRoot if the opened activity should start as the root of a new task
     */
    public static void showPurchasedTicket(final Activity source, final Region region, final String session, final boolean isRegister, final boolean isRoot){
        // All the work runs inside a Runnable on the UI thread, so the method may be called from a
        // background callback, and the order of navigation, database work and finishing is kept
        // within it.
        source.runOnUiThread(new Runnable() {
            public void run() {
                if(!isRegister){
                    EventBus.getDefault().post(new NewTicketAddedEvent(session));

                    // A missing branch extra defaults to BRANCH_TICKET.
                    int branch = source.getIntent().getIntExtra("key_purchase_complete_branch", BRANCH_TICKET);
                    final Intent intent = getIntentForBranch(source, branch, session);
                    final int regionid = region.regionId;
                    // The region is put only on the next-screen intent, both as its id and as the
                    // object.
                    intent.putExtra("key_region_id", regionid);
                    intent.putExtra("key_region", region);

                    String className = source.getIntent().getStringExtra("key_intent_class_name");

                    // nextIntent is the activity to return to, not the one opened afterwards:
                    // navigation goes up to it first, and intent is started later.
                    Intent nextIntent = getIntentForClassName(source, className, PaymentActivity.class);
                    Bundle bundle = getBundleForBranch(source, branch, session);
                    if(bundle != null) {
                        nextIntent.putExtras(bundle);
                    }

                    // With isRoot, the ticket screen replaces the whole existing task and is told
                    // so via key_is_root.
                    if(isRoot) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("key_is_root", true);
                    }
                    // CLEAR_TOP with SINGLE_TOP reuses an instance already in the back stack and
                    // removes the activities above it, in place of stacking a new copy.
                    nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    NavUtils.navigateUpTo(source, nextIntent);

                    // Read again here to decide whether there is a stored booking to clean up and
                    // record before moving on.
                    BookedJourney bookedJourney = (BookedJourney) source.getIntent().getSerializableExtra("key_booked_journey");
                    if(bookedJourney == null){
                        //Try to get book from restore
                        bookedJourney = BookedJourney.restore();
                    }

                    if(bookedJourney != null){
                        final BookedJourney finalBookedJourney = bookedJourney;
                        // Clearing and database work runs off the UI thread, and the next activity
                        // is only started after it, whether that work succeeded or not.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Any exception, from clearing, from a null order or from the
                                // database, is caught and printed, and execution still reaches
                                // continueStartAndFinishActivity below.
                                try{
                                    JourneyBookingModel.clear();
                                    BookedJourney.clear();

                                    final String order = finalBookedJourney.order.order;
                                    MobiTimeDBOpenHelper mobiTimeDBOpenHelper = MobiTimeDBOpenHelper.getInstance();
                                    // The order row is created only if none exists for this region
                                    // and order, so repeated calls do not add duplicates.
                                    if(OrderTicketModel.FindOrder(mobiTimeDBOpenHelper, regionid, order) == null){
                                        OrderTicketModel  orderTicketModel = new OrderTicketModel(regionid, order, session);
                                        mobiTimeDBOpenHelper.Create(orderTicketModel);
                                    }
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                                continueStartAndFinishActivity(source, intent);

                            }
                        }).start();
                    } else {
                        // With no journey there is nothing to record, so the next activity opens
                        // straight away.
                        continueStartAndFinishActivity(source, intent);
                    }
                } else {
                    // Registration only: the caller receives the result code, no event is posted
                    // and no ticket screen is opened.
                    source.setResult(RESULT_METHOD_REGISTERD);
                    source.finish();
                }
            }
        });
    }

    /**
     * Starts the next screen and then finishes the source; this ends every non-register path of
     * showPurchasedTicket.
     */
    private static void continueStartAndFinishActivity(final Activity source, final Intent intent){
        source.startActivity(intent);
        source.finish();
    }

}
