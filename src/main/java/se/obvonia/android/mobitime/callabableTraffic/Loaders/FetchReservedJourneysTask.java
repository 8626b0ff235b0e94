/*
 * Loads the list of the user's reserved journeys for a region and reconciles local ticket
 * relations with it. loadInBackground first clears the temporary PbDB if it holds a
 * "tmp_bookorder" entry, ignoring any failure. It then asks the server for the order list and
 * wraps each order in a BookedJourney with its matching stored ticket. Next it deletes stored
 * relations whose order the server no longer lists, and returns the journeys with the locally
 * stored regions in a ReservedJourneysData. If the session is null or logged out, or the reply has
 * no orders, the result is null; a failure yields the exception.
 */
package se.obvonia.android.mobitime.callabableTraffic.Loaders;

import android.content.Context;

import java.util.List;

import se.obvonia.android.helpers.ASyncLoader;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.OrderTicketModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;

public class FetchReservedJourneysTask extends ASyncLoader<Object> {
	private static final String BASE_URI = "/cgi/mtc/rtms";
    private final UserSession userSession;
	private final int regionID;
    
    public FetchReservedJourneysTask(Context context, int regionID, UserSession userSession) {
        super(context);
        this.userSession = userSession;
        this.regionID = regionID;
    }

    @Override
	public Object loadInBackground() {
        try {
            PbDB db = new PbDB(PbDB.NAME.TMP);
        	if(db.getProtocolBufferInput("tmp_bookorder") != null) {
        		// clear empties the whole temporary store, not just the "tmp_bookorder" key.
        		db.clear();
        	}
        } catch(Exception ex) { /* No problem */ }

    	Object data = null;
        try {
            if(this.userSession == null || !this.userSession.isLoggedIn()) {
                // An early null return makes no network call and leaves the temporary store
                // already cleared.
                return null;
            }
            final StringBuilder uri = new StringBuilder(BASE_URI);
            uri.append("?cmd=");
            uri.append("lo");
            uri.append("&r=");
            uri.append(this.regionID);
            uri.append("&regid=");
            uri.append(StringUtils.urlEncode(this.userSession.session));
            uri.append("&p=2");
            byte[] buffer = XConnector.load(uri.toString());
            ProtocolBufferInput input = new ProtocolBufferInput(buffer);
            RequestTransportMethodsReply result = new RequestTransportMethodsReply(input);
            
            // When the reply carries no orders array, data stays null and no relation cleanup
            // runs, so stale relations survive until a reply with orders arrives.
            if(result.rtm_orders != null) {
            	BookedJourney[] journeys = new BookedJourney[result.rtm_orders.length];
                
                final UserSession userSession = result.userSession;
                
                final MobiTimeDBOpenHelper helper = MobiTimeDBOpenHelper.getInstance();
                // Relations are read only for the regionID given to the constructor, so relations
                // in other regions are neither matched nor deleted.
                List<OrderTicketModel> ticketRelations = OrderTicketModel.FindAllForRegion(helper, regionID);
                // Transfer
                for(int idx = 0; idx < journeys.length; idx++) {
                    journeys[idx] = new BookedJourney(userSession, result.rtm_orders[idx]);
                    
                    // Find matching ticket
                    for(int index = 0; index < ticketRelations.size(); index++) {
                        OrderTicketModel relation = ticketRelations.get(index);
                        // The first relation with an equal order id wins; any later duplicates are
                        // ignored for matching but still count as existing in the cleanup pass.
                        if(journeys[idx].order.order.equals(relation.order)) {
                            journeys[idx].order.journey.ticketSession = relation.ticket;
                            break;
                        }
                    }
                }

                // Remove ticket relations whose order no longer exists on the server
                for(OrderTicketModel ticket : ticketRelations) {
                    boolean exists = false;
                    for(int index = 0; index < journeys.length; index++) {
                        if(journeys[index].order.order.equals(ticket.order)) {
                            exists = true;
                            break;
                        }
                    }
                    if(!exists) {
                        LogUtils.d("FRJT", "Could not find the order anymore, remove ticket coupling.");
                        helper.Delete(ticket);
                    }
                }
                // Regions come from the local database through the same helper, not from the
                // server reply.
                data = new ReservedJourneysData(journeys, Region.getRegions(helper));
            }
        } catch(Exception ex) {
        	ex.printStackTrace();
			data = ex;
        }
        return data;
    }
    
    /**
     * Pairs the returned journeys with the region list so the caller gets both from one loader
     * result.
     */
    public static class ReservedJourneysData {
    	public BookedJourney[] bookedJourneys;
    	public List<Region> regions;
    	
		public ReservedJourneysData(BookedJourney[] bookedJourneys, List<Region> regions) {
			this.bookedJourneys = bookedJourneys;
			this.regions = regions;
		}
    }
}
