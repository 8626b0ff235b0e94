/*
 * Finalizes a reserved booking by attaching a ticket session to it. loadInBackground first asks
 * for the pattern ticket preview of the journey's ticket session. A failure there is only printed
 * and does not stop the booking. It then sends an "oj" request with the reservation id and ticket
 * session over the given XSession, builds a BookedJourney from the reply, and caches its link
 * index and booking number under "tmp_bookorder". The new journey or any exception is passed to
 * setData and returned.
 */
package se.obvonia.android.mobitime.callabableTraffic.Loaders;

import android.content.Context;

import se.obvonia.android.helpers.ASyncLoader;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.net.XSession;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;

public class FinishBookingLoaderTask extends ASyncLoader<Object> {

	private static final String BASE_URI = "/cgi/mtc/rtms";
	private final BookedJourney bookedJourney;
	private final XSession session;
	private final int region;

	public FinishBookingLoaderTask(Context context, int region, BookedJourney bookedJourney, XSession session) {
		super(context);
		this.bookedJourney = bookedJourney;
		this.session = session;
		this.region = region;
	}

	@Override
	public Object loadInBackground() {
		try {
            // A null result from loadTicketFromServer is turned into an exception, but the catch
            // below swallows it, so the booking request is sent regardless.
            if(TicketActivity.loadTicketFromServer(AppProperties.instance().getPatternTicketPreview(bookedJourney.getTicketSession()), null) == null) {
                throw new Exception("Could not fetch ticket from server!");
            }
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		Object data = null;
		try {
            String ticketNumber = bookedJourney.getTicketSession();
            final StringBuilder uri = new StringBuilder(BASE_URI);
            uri.append("?cmd=oj&r=");
            uri.append(this.region);
            uri.append("&regid=").append(StringUtils.urlEncode(this.bookedJourney.userSession.session));
            uri.append("&p=2");
            
            // The reservation id is the booking number obtained with index -1, and it and the
            // ticket session are appended without URL encoding, unlike regid.
            uri.append("&reservationid=").append(this.bookedJourney.getBookingNumber(-1));
            uri.append("&ts=").append(ticketNumber);

            // This overload sends the request through the supplied XSession, unlike the loaders
            // that call load with just the URI.
            byte[] buffer = XConnector.load(session, uri.toString());
            ProtocolBufferInput input = new ProtocolBufferInput(buffer);
            RequestTransportMethodsReply result = new RequestTransportMethodsReply(input);
            
            // Cache order
            BookedJourney bj = new BookedJourney(result.userSession, result.peek());
            // The ticket session sent in the request is copied onto the journey built from the
            // reply, so the caller gets it back on the result.
            bj.setTicketSession(ticketNumber);
            data = bj;
            
            PbDB db = new PbDB(getContext(), PbDB.NAME.TMP);
            JourneyBookingModel.JourneyBookingCacheModel model = new JourneyBookingModel.JourneyBookingCacheModel(bj.getLinkIndex(), bj.getBookingNumber(bj.getLinkIndex()));
            db.putProtocolBufferOutput("tmp_bookorder", model.toProtocolBufferOutput());
            db.commit();
        } catch(Exception ex) {
			ex.printStackTrace();
            data = ex;
        }
		setData(data);
		return data;
	}
}
