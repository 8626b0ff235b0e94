/*
 * Fetches one reserved booking by order number for a logged-in user. loadInBackground first
 * requires a logged-in session and otherwise returns an IllegalStateException carrying a localized
 * message. Next it sends a "go" request, builds a BookedJourney from the reply, and copies the
 * ticket from any locally stored order-to-ticket relation onto the journey. Either the journey or
 * the exception is passed to setData and returned.
 */
package se.obvonia.android.mobitime.callabableTraffic.Loaders;

import android.content.Context;

import se.obvonia.android.helpers.ASyncLoader;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.OrderTicketModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;

public class FetchReservedBookingTask extends ASyncLoader<Object> {
	private static final String BASE_URI = "/cgi/mtc/rtms";
	final String orderNumber;
	final int region;
	final UserSession userSession;

	public FetchReservedBookingTask(Context context, int region, String orderNumber, UserSession userSession) {
		super(context);
        this.orderNumber = orderNumber;
        this.region = region;
        this.userSession = userSession;
    }

	@Override
	public Object loadInBackground() {
		Object data = null;
		try {
            // A null userSession throws a NullPointerException here. The catch below handles that
            // exactly like a logged-out user.
            if(!this.userSession.isLoggedIn()) {
                throw new IllegalArgumentException("User is not logged in!");
            }
        } catch(Exception ex) {
            // The caught exception is discarded and replaced by one whose message comes from a
            // string resource, so callers always see the same text for any login failure.
            data = new IllegalStateException(MobiTimeApplication.instance.getString(R.string.tr_16_672));
            ((Exception) data).printStackTrace();
            setData(data);
        	return data;
        }
		try {
            final StringBuilder uri = new StringBuilder(BASE_URI);
            uri.append("?cmd=go&r=");
            uri.append(this.region);
            uri.append("&regid=").append(StringUtils.urlEncode(this.userSession.session));
            uri.append("&orderid=").append(StringUtils.urlEncode(this.orderNumber));
            uri.append("&p=2");
            
            byte[] buffer = XConnector.load(uri.toString());
            ProtocolBufferInput input = new ProtocolBufferInput(buffer);
            RequestTransportMethodsReply result = new RequestTransportMethodsReply(input);

            BookedJourney journey = new BookedJourney(result.userSession, result.peek());
            data = journey;

            // The lookup uses the region and order id from the server reply, not the constructor
            // arguments. With no stored relation, the journey's ticketSession is left as parsed.
            OrderTicketModel relation = OrderTicketModel.FindOrder(MobiTimeDBOpenHelper.getInstance(),
                    journey.order.regionID, journey.order.order);
            if(relation != null) {
                // Update ticket relation
                journey.order.journey.ticketSession = relation.ticket;
            }
        } catch(Exception ex) {
        	ex.printStackTrace();
        	data = ex;
        }
		setData(data);
		return data;
	}
}
