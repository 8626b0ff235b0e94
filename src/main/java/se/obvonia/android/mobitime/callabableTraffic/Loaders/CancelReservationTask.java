/*
 * Cancels a booked journey on the server and then removes its local traces. loadInBackground sends
 * a cancel request for the BookedJourney's order and clears matching booking numbers on the
 * in-memory journey. It then sets the order state to 2, deletes the stored order-to-ticket
 * relation and overwrites the "tmp_bookorder" cache entry with a state-2 record. The BookedJourney
 * is returned on success; any exception from the network, parsing or database steps is returned
 * instead, and setData receives whichever one results.
 */
package se.obvonia.android.mobitime.callabableTraffic.Loaders;

import android.content.Context;

import se.obvonia.android.helpers.ASyncLoader;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.OrderTicketModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodJourneyOrder;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class CancelReservationTask extends ASyncLoader<Object> {
	private static final String BASE_URI = "/cgi/mtc/rtms";
    private final BookedJourney order;

    public CancelReservationTask(Context context, BookedJourney order) {
        super(context);
        this.order = order;
    }

    @Override
	public Object loadInBackground() {
        Object _data = null;
        try {
        	// From here on, plain order shadows the field: it is the
        	// RequestTransportMethodJourneyOrder inside the BookedJourney, while this.order is
        	// still the BookedJourney, which supplies the user session.
        	RequestTransportMethodJourneyOrder order = this.order.order;
        	final StringBuilder uri = new StringBuilder(BASE_URI);
            uri.append("?cmd=co&r=").append(order.regionID);
            uri.append("&regid=").append(StringUtils.urlEncode(this.order.userSession.session));
            uri.append("&orderid=").append(StringUtils.urlEncode(order.order));
            uri.append("&p=2");//Output format in return; Google protocol buffers
            
            byte[] buffer = XConnector.load(uri.toString());
            ProtocolBufferInput input = new ProtocolBufferInput(buffer);
            RequestTransportMethodsReply result = new RequestTransportMethodsReply(input);

            // Remove bookingNumbers from local journey instance
            Journey journey = this.order.order.journey;
            // Links are compared with the order_id from the server reply, not with the local order
            // id. Links with no booked number are skipped, so equals is never called on null.
            for(int idx = 0; idx < journey.links.length; idx++) {
                String bookingNumber = journey.links[idx].getBookedOrderNumber();
                if(bookingNumber != null) {
                    if(bookingNumber.equals(result.order_id))
                        journey.links[idx].setOrderNumber(null);
                }
            }
            if(XUtils.equals(journey.getJourneyOrderNumber(), result.order_id))
                journey.setJourneyOrderNumber(null);

            // Update state
            this.order.order.state = 2;

            // Remove local ticket relation
            MobiTimeDBOpenHelper helper = MobiTimeDBOpenHelper.getInstance();
            // The relation is looked up by region and order id; null means no ticket was linked,
            // and the delete is skipped. The log line runs only when at least one row was removed.
            OrderTicketModel relation = OrderTicketModel.FindOrder(helper, order.regionID, order.order);
            if(relation != null) {
                int rows = helper.Delete(relation);
                if(rows > 0) {
                	LogUtils.d("CancelReservation", "Removed ticket relation");
                }
            }
            
            // Cache the cancelled state
            PbDB db = new PbDB(getContext(), PbDB.NAME.TMP);
            // The cache record keeps the link index with a null booking number, and its state 2
            // matches the value set on the order above. The put only takes effect once commit
            // runs.
            JourneyBookingModel.JourneyBookingCacheModel model = new JourneyBookingModel.JourneyBookingCacheModel(this.order.getLinkIndex(), null);
            model.setOrderState(2L);
            db.putProtocolBufferOutput("tmp_bookorder", model.toProtocolBufferOutput());
            db.commit();
            
            _data = this.order;
        } catch(Exception ex) {
        	ex.printStackTrace();
        	_data = ex;
        }
        setData(_data);
        return _data;
    }
}
