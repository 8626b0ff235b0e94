/*
 * Requests an activation code for a user's phone number. loadInBackground sends an "rpn" request
 * with the session's first number and returns the parsed RequestTransportMethodsReply. With
 * loginType 1 it skips the server and randomly returns either an exception or a new UserSession
 * derived from the given one. The result is passed to setData and returned.
 */
package se.obvonia.android.mobitime.callabableTraffic.Loaders;

import android.content.Context;

import se.obvonia.android.helpers.ASyncLoader;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.RandomUtils;
import se.obvonia.util.StringUtils;

public class RequestAccountActivationCodeTask extends ASyncLoader<Object> {
    private static final String BASE_URI = "/cgi/mtc/rtms";
    private UserSession userSession;
    private int regionID;
    private int loginType;

    public RequestAccountActivationCodeTask(Context context, UserSession userSession, int regionID) {
        // The shorter constructor fixes loginType at 0, so it always takes the server path.
        this(context, userSession, regionID, 0);
    }

    public RequestAccountActivationCodeTask(Context context, UserSession userSession, int regionID, int loginType) {
        super(context);
        this.userSession = userSession;
        this.regionID = regionID;
        this.loginType = loginType;
    }

    @Override
	public Object loadInBackground() {
        Object data = null;
        // Login type 1 returns stub data instead of calling the server
        if(loginType != 1) {
            try {
                final StringBuilder uri = new StringBuilder(BASE_URI);
                uri.append("?cmd=rpn&r=").append(regionID);
                // Only the first number of the user session is sent; the session id itself is not
                // part of this request.
                uri.append("&pn=").append(StringUtils.urlEncode(userSession.getFirstNumber()));
                uri.append("&p=2");
                
                byte[] buffer = XConnector.load(uri.toString());
                ProtocolBufferInput input = new ProtocolBufferInput(buffer);
                data = new RequestTransportMethodsReply(input);
            } catch(Exception ex) {
            	ex.printStackTrace();
                data = ex;
            }
        } else {
            try {
                // nextBoolean makes this path fail about half the time, returning the exception as
                // data.
                if(RandomUtils.getRandom().nextBoolean()) {
                    throw new Exception("Fixme: Error Request acitvationCode...");
                }
                // A new UserSession is built from the given one, and then its session field is
                // set, so the result carries a session value.
                data = new UserSession(this.userSession);
                ((UserSession)data).session = "fixme: xfi3usajdi2iaso";
            } catch(Exception ex) {
            	ex.printStackTrace();
                data = ex;
            }
        }
        
        setData(data);
        return data;
    }
}
