/*
 * Completes a booking for one link of a journey list and caches the result. loadInBackground sends
 * an "oj" request built from the constructor values and parses the reply into a BookedJourney from
 * the reply's own user session and first order. completeBooking then writes that journey's link
 * index and booking number to the temporary PbDB under "tmp_bookorder". The BookedJourney, or any
 * exception raised along the way, is both passed to setData and returned.
 */
package se.obvonia.android.mobitime.callabableTraffic.Loaders;

import android.content.Context;

import se.obvonia.android.helpers.ASyncLoader;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;

public class CompleteBookingTask extends ASyncLoader<Object> {
    private static final String BASE_URI = "/cgi/mtc/rtms";
    /**
     * The journey list code is the only string sent in the query, and it is URL-encoded; the four
     * int fields are appended as plain decimal text.
     */
    private final String jlc;
    private final int journeySeq;
    private final int groupCount;
    private final int regionID;
    private final int journeyLinkIndex;
    private final UserSession userSession;
    
    /**
     * The constructor order (regionID, journeyLinkIndex, jlc, groupCount, journeySeq) differs from
     * the order of the query parameters, so callers must match arguments by position here.
     */
    public CompleteBookingTask(Context context, UserSession userSession, int regionID, int journeyLinkIndex, String jlc, int groupCount, int journeySeq) {
        super(context);
        this.regionID = regionID;
        this.userSession = userSession;
        this.groupCount = groupCount;
        this.journeyLinkIndex = journeyLinkIndex;
        this.jlc = jlc;
        this.journeySeq = journeySeq;
    }

    @Override
	public Object loadInBackground() {
        Object data = null;
        try {
            final StringBuilder uri = new StringBuilder(BASE_URI);
            uri.append("?cmd=oj&r=");
            uri.append(this.regionID);
            uri.append("&regid=").append(StringUtils.urlEncode(this.userSession.session));
            uri.append("&p=2");
            uri.append("&tc=");
            uri.append(this.groupCount);
            uri.append("&jlc=").append(StringUtils.urlEncode(this.jlc));
            uri.append("&js=");
            uri.append(this.journeySeq);
            uri.append("&jli=");
            uri.append(this.journeyLinkIndex);
            
            byte[] buffer = XConnector.load(uri.toString());
            ProtocolBufferInput input = new ProtocolBufferInput(buffer);
            RequestTransportMethodsReply result = new RequestTransportMethodsReply(input);
            
            // Cache order
            data = new BookedJourney(result.userSession, result.peek());
            
            PbDB db = new PbDB(getContext(), PbDB.NAME.TMP);
            // The cast cannot fail, because data was assigned a BookedJourney just above. If the
            // PbDB write throws, data is replaced by the exception even though the server booking
            // already went through.
            BookedJourney bookedJourney = (BookedJourney)data;
            completeBooking(db, bookedJourney);
        } catch(Exception ex) {
        	ex.printStackTrace();
            data = ex;
        }
        setData(data);
        return data;
    }

	/**
	 * The booking number stored is the one for the journey's own link index. The put replaces any
	 * earlier "tmp_bookorder" record and becomes persistent only after commit.
	 */
	private void completeBooking(PbDB db, BookedJourney bookedJourney) {
		JourneyBookingModel.JourneyBookingCacheModel model = new JourneyBookingModel.JourneyBookingCacheModel(bookedJourney.getLinkIndex(),
				bookedJourney.getBookingNumber(bookedJourney.getLinkIndex()));
		db.putProtocolBufferOutput("tmp_bookorder", model.toProtocolBufferOutput());
		db.commit();
	}
}
