/*
 * Registers a booking request for a journey from a journey list. loadInBackground builds an "lj"
 * request from the list code, the model's sequence number and the chosen ticket codes, and sends
 * it through the supplied XSession. It wraps the reply's first order in a BookedJourney. That
 * journey, or any exception, is passed to setData and returned; nothing is cached locally.
 */
package se.obvonia.android.mobitime.callabableTraffic.Loaders;

import android.content.Context;

import java.util.List;

import se.obvonia.android.helpers.ASyncLoader;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.mobitime.journey.JourneyPriceCart;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.net.XSession;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;

public class RegisterBookingLoaderTask extends ASyncLoader<Object> {
	private static final String BASE_URI = "/cgi/mtc/rtms";
	private final UserSession user;
	private final JourneyBookingModel journeyBookingModel;
	private final List<RegionJourneyTicketCode> ticketCodes;
	private final XSession session;
	private final int region;

	public RegisterBookingLoaderTask(Context context, int region,
			JourneyBookingModel journeyBookingModel, UserSession user,
			List<RegionJourneyTicketCode> ticketCodes, XSession session) {
		super(context);
		this.journeyBookingModel = journeyBookingModel;
		this.user = user;
		this.session = session;
		this.region = region;
		this.ticketCodes = ticketCodes;
	}

	@Override
	public Object loadInBackground() {
		Object object = null;
		try {
			final StringBuilder uri = new StringBuilder(BASE_URI);
			uri.append("?cmd=lj&r=").append(region);
			uri.append("&regid=").append(StringUtils.urlEncode(this.user.session));
			uri.append("&jlc=").append(StringUtils.urlEncode(this.journeyBookingModel.journey_list_code));
			// getSequenceNumber is appended as-is, while the list code is URL-encoded.
			uri.append("&js=").append(journeyBookingModel.getSequenceNumber());
			uri.append("&p=2"); // Output format in return; Google protocol buffers
			// The ticket codes are turned into query parameters by JourneyPriceCart.toGetParameter
			// with "&" and "jpi" as arguments, appended after the format flag.
			uri.append(JourneyPriceCart.toGetParameter("&", "jpi", ticketCodes));
			byte[] buffer = XConnector.load(session, uri.toString());
			ProtocolBufferInput input = new ProtocolBufferInput(buffer);
			RequestTransportMethodsReply result = new RequestTransportMethodsReply(
					input);
			// The journey keeps the user passed to the constructor rather than a user session from
			// the reply, unlike CompleteBookingTask and FinishBookingLoaderTask.
			object = new BookedJourney(this.user, result.peek());
		} catch (Exception ex) {
			ex.printStackTrace();
			object = ex;
		}
		setData(object);
		return object;
	}
}
