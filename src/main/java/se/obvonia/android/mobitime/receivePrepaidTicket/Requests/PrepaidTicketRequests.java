/*
 * Sends the two prepaid ticket calls to the server: one fetches a preview for a token, and the
 * other claims the ticket. Both build the same request and differ only in the value written to
 * field 1. The body is encrypted with the server public key spec from FetchKeySpecsTask, and the
 * reply is decrypted with the private half of the app key pair, whose public half travels in field
 * 4. The preview call decodes the nested message under field 95, and the claim call returns the
 * string under field 2.
 */
package se.obvonia.android.mobitime.receivePrepaidTicket.Requests;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.main.Requests.MobitimeRequests;
import se.obvonia.android.mobitime.receivePrepaidTicket.Models.PrepaidTicketPreview;
import se.obvonia.android.mobitime.tasks.FetchKeySpecsTask;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;

public class PrepaidTicketRequests extends MobitimeRequests {

    private static final String BASE_URI = "/cgi/mtc/ptic";

    public static PrepaidTicketPreview getPrepaidTicketPreview(String token, int regionID) throws Exception {

        MobitimeProtocolBufferOutput pbo = new MobitimeProtocolBufferOutput(BASE_URI, regionID);
        // Field 1 selects the operation; receivePrepaidTicket sends 0x13 here instead.
        pbo.write(1, 0x12L);
        // The device uuid is added only when the connector has one.
        pbo.writeIfNotNull(3, XConnector.getExtraParam("uuid"));
        UserSession.writeUserSession(29, pbo);
        pbo.write(20, AppProperties.getProgramVersion());
        KeyPair kp = FetchKeySpecsTask.getKeyPair();
        // Sending the client public key lets the server encrypt its reply so that only the private
        // key used below can open it.
        pbo.write(4, XUtils.getByteArrayOutput((RSAPublicKey) kp.getPublic()));
        pbo.write(0x5e, token); // key: 94

        byte[] response = XConnector.load(pbo.getUrl(), XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), pbo.toByteArray()));
        ProtocolBufferInput pbi = new ProtocolBufferInput(XUtils.privateDecryptNew((RSAPrivateKey) kp.getPrivate(), response));

        PrepaidTicketPreview preview = new PrepaidTicketPreview(pbi.getProtocolBufferInput(95));
        LogUtils.pretty_object(preview);

        return preview;

    }

    public static String receivePrepaidTicket(String token, int regionID) throws Exception {
        MobitimeProtocolBufferOutput pbo = new MobitimeProtocolBufferOutput(BASE_URI, regionID);
        pbo.write(1, 0x13L);
        pbo.writeIfNotNull(3, XConnector.getExtraParam("uuid"));
        UserSession.writeUserSession(29, pbo);
        pbo.write(20, AppProperties.getProgramVersion());
        KeyPair kp = FetchKeySpecsTask.getKeyPair();
        pbo.write(4, XUtils.getByteArrayOutput((RSAPublicKey) kp.getPublic()));
        pbo.write(0x5e, token); // key: 94

        byte[] response = XConnector.load(pbo.getUrl(), XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), pbo.toByteArray()));
        ProtocolBufferInput pbi = new ProtocolBufferInput(XUtils.privateDecryptNew((RSAPrivateKey) kp.getPrivate(), response));

        // Field 2 is returned to the caller; field 10 is only logged.
        String responseMsg = pbi.getString(2);
        String statusMsg = pbi.getString(10);
        LogUtils.d(responseMsg);
        LogUtils.d(statusMsg);

        return responseMsg;

    }

}
