/*
 * Fetches a refund text for a ticket through an Android loader. getTicketText builds a request of
 * kind 14 with the ticket session, the optional device id and order, the user session and the app
 * version, adds this device's RSA public key, encrypts it for the server and decrypts the reply
 * with the private key. loadInBackground returns either the string from field 38 of that reply or
 * the exception thrown along the way, so consumers must check the type of the result.
 */
package se.obvonia.android.mobitime.payment.Tasks;

import android.content.Context;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import se.obvonia.android.helpers.ASyncLoader;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.tasks.FetchKeySpecsTask;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

public class LoaderRefundTextTask extends ASyncLoader<Object>
{

    private static final String BASE_URI = "/cgi/mtc/ptic";

    private String order;
    private PatternTicketPreview ticketSession;

    public LoaderRefundTextTask(Context context, PatternTicketPreview ticketSession, String order)
    {
        super(context);
        this.ticketSession = ticketSession;
        this.order = order;
    }

    /**
     * Returns the exception object instead of throwing it; setData stores the same value just
     * before it is returned.
     */
    @Override public Object loadInBackground()
    {
        Object ticket = null;
        try
        {
            ticket = getTicketText();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            ticket = exception;
        }

        this.setData(ticket);
        return ticket;
    }

    private Object getTicketText() throws Exception
    {
        ProtocolBufferOutput o = new ProtocolBufferOutput();
        // Field 1 selects the request kind; this loader sends 14, while the credit request in this
        // package sends 15 to the same path.
        o.write(1, 14L);
        o.write(2, this.ticketSession.session);
        String string = XConnector.getExtraParam("uuid");
        if (string != null)
        {
            o.write(3, string);
        }
        UserSession.writeUserSession(29, o);
        o.write(20, AppProperties.getProgramVersion());
        // The order number is sent only when one was given to the constructor.
        if (order != null)
        {
            o.write(30, order);
        }
        KeyPair pair = FetchKeySpecsTask.getKeyPair();
        RSAPublicKey myKey = (RSAPublicKey) pair.getPublic();
        o.write(4, XUtils.getByteArrayOutput(myKey));
        String baseurl = BASE_URI;
        byte[] response_raw = XConnector.load(baseurl, XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), o.toByteArray()));
        byte[] response = XUtils.privateDecryptNew((RSAPrivateKey) pair.getPrivate(), response_raw);

        ProtocolBufferInput input = new ProtocolBufferInput(response);

        return input.getString(38);

    }
}
