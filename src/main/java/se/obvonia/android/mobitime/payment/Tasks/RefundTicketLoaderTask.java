/*
 * Asks the server to credit a pattern ticket and updates local records when the reply carries
 * field 73 equal to 1. The loader runs creditTicket on a background thread and returns either the
 * preview or the exception thrown. creditTicket sends a request of kind 15 with the ticket
 * session, the optional device id, the user session and the app version, encrypted for the server,
 * with this device's public key in field 4 so the reply can be decrypted with the matching private
 * key.
 */
package se.obvonia.android.mobitime.payment.Tasks;

import android.content.Context;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import se.obvonia.android.helpers.ASyncLoader;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.callabableTraffic.Models.OrderTicketModel;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.tasks.FetchKeySpecsTask;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

public class RefundTicketLoaderTask extends ASyncLoader<Object>
{

    private static final String BASE_URI = "/cgi/mtc/ptic";

    private PatternTicketPreview ticketSession;
    private UserSession userSession;

    public RefundTicketLoaderTask(Context context, PatternTicketPreview ticketSession, UserSession userSession)
    {
        super(context);
        this.ticketSession = ticketSession;
        this.userSession = userSession;
    }

    /**
     * Delegates with a null user session.
     */
    public RefundTicketLoaderTask(Context context, PatternTicketPreview ticketSession)
    {
        this(context, ticketSession, null);
    }

    @Override public Object loadInBackground()
    {
        Object ticket = null;
        try
        {
            ticket = creditTicket(this.ticketSession);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            ticket = exception;
        }

        this.setData(ticket);
        return ticket;
    }

    /**
     * Static so it can run without a loader; it changes the given preview in place and returns
     * that same instance, whether or not the credit went through.
     */
    public static PatternTicketPreview creditTicket(PatternTicketPreview ticketSession) throws Exception
    {
        ProtocolBufferOutput o = new ProtocolBufferOutput();
        o.write(1, 15L);
        String string = XConnector.getExtraParam("uuid");
        if (string != null)
        {
            o.write(3, string);
        }
        UserSession.writeUserSession(29, o);
        o.write(20, AppProperties.getProgramVersion());
        KeyPair pair = FetchKeySpecsTask.getKeyPair();
        RSAPublicKey myKey = (RSAPublicKey) pair.getPublic();
        o.write(4, XUtils.getByteArrayOutput(myKey));
        o.write(2, ticketSession.session);
        String baseurl = BASE_URI;
        byte[] response_raw = XConnector.load(baseurl, XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), o.toByteArray()));
        byte[] response = XUtils.privateDecryptNew((RSAPrivateKey) pair.getPrivate(), response_raw);

        ProtocolBufferInput input = new ProtocolBufferInput(response);

        // A missing field 73 reads as 0 here, so in that case the local records are left untouched
        // and the preview comes back unchanged.
        if (input.getInt32(73, 0) == 1)
        {
            MobiTimeDBOpenHelper helper = MobiTimeDBOpenHelper.getInstance();
            // Removes the locally stored order for this session, if one exists, before the ticket
            // is marked.
            OrderTicketModel model = OrderTicketModel.FindTicket(helper, ticketSession.session);
            if (model != null)
            {
                helper.Delete(model);
            }
            // Sets bit 0x2 without clearing the others, so flags 0x1 become 0x3; the new flags are
            // stored first and then the whole ticket is synced.
            ticketSession.flags |= 0x00000002;
            TicketActivity.storeFlags(ticketSession.session, ticketSession.flags);
            TicketActivity.syncAddOrUpdateTicket(ticketSession);
        }
        return ticketSession;
    }
}
