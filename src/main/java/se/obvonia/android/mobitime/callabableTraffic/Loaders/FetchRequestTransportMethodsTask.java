package se.obvonia.android.mobitime.callabableTraffic.Loaders;

import android.content.Context;

import se.obvonia.android.helpers.ASyncLoader;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;

/**
 * Fetches the ways to call for transport on a journey (or one link of it).
 */
public class FetchRequestTransportMethodsTask extends ASyncLoader<Object> {
    private static final String BASE_URI = "/cgi/mtc/rtms";
    private final int regionID;
    private final JourneyBookingModel bookingModel;

    public FetchRequestTransportMethodsTask(Context context, int regionID, JourneyBookingModel bookingModel) {
        super(context);
        this.regionID = regionID;
        this.bookingModel = bookingModel;
    }

    @Override
    public Object loadInBackground() {
        Object data;
        try {
            final StringBuilder uri = new StringBuilder(BASE_URI);
            uri.append("?cmd=rtm&r=").append(this.regionID);
            uri.append("&jlc=").append(StringUtils.urlEncode(this.bookingModel.journey_list_code));
            uri.append("&js=").append(this.bookingModel.getSequenceNumber());
            uri.append("&jli=").append(this.bookingModel.journey_link_index);
            uri.append("&p=2");
            byte[] buffer = XConnector.load(uri.toString());
            data = new RequestTransportMethodsReply(new ProtocolBufferInput(buffer));
        } catch(Exception ex) {
            ex.printStackTrace();
            data = ex;
        }
        setData(data);
        return data;
    }
}
