/*
 * Sends two ticket actions to the server. creditTicket builds a request under BASE_URI and
 * encrypts it with the server public key spec. It posts the request through XConnector and
 * decrypts the reply with the local key pair. On a success code it deletes the stored order row,
 * sets flag bit 2 on the ticket, then stores and syncs the ticket. sendReceipt writes the ticket
 * session, language, uuid, user session and encrypted mail address into a plain message and passes
 * it to AbstractPaymentActivity.load.
 */
package se.obvonia.android.mobitime.patternticket.Requests;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.callabableTraffic.Models.OrderTicketModel;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.main.Requests.MobitimeRequests;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.android.mobitime.tasks.FetchKeySpecsTask;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

public class PatternTicketOrderRequests extends MobitimeRequests {

    private static final String BASE_URI = "/cgi/mtc/ptic";

    /**
     * Returns the same ptp instance: changed in place on success, untouched otherwise. Network,
     * encryption and database failures leave the method as exceptions.
     */
    public static PatternTicketPreview creditTicket(PatternTicketPreview ptp, int language_code) throws Exception {

        MobitimeProtocolBufferOutput output = new MobitimeProtocolBufferOutput(BASE_URI, language_code);

        output.write(1, 15L);

        String uuid = XConnector.getExtraParam("uuid");
        if (uuid != null) output.write(3, uuid);

        UserSession.writeUserSession(29, output);

        output.write(20, AppProperties.getProgramVersion());

        // The public half goes into field 4 and the private half decrypts the reply, so both must
        // come from this single getKeyPair call.
        KeyPair keyPair = FetchKeySpecsTask.getKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        output.write(4, XUtils.getByteArrayOutput(publicKey));

        output.write(2, ptp.session);

        byte[] buffer = output.toByteArray();

        // The serialised request is encrypted with the server's public key spec before sending;
        // the reply bytes are then decrypted with the matching local private key before parsing.
        byte[] data = XConnector.load(output.getUrl(), XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), buffer));
        byte[] decoded_data = XUtils.privateDecryptNew((RSAPrivateKey) keyPair.getPrivate(), data);

        ProtocolBufferInput protocolBufferInput = new ProtocolBufferInput(decoded_data);

        boolean ok = false;
        // Field 73 defaults to 0 when absent, and only the value 1 counts as success; 0 or 2
        // return ptp unchanged.
        int order_id = protocolBufferInput.getInt32(73, 0);
        if (order_id == 1) {
            ok = true;
        }
        if (ok) {


            MobiTimeDBOpenHelper mTDB = MobiTimeDBOpenHelper.getInstance();

            // Looks up the stored order by the ticket's session and deletes it if one exists; null
            // means there is nothing to remove.
            OrderTicketModel otmToDelete = OrderTicketModel.FindTicket(mTDB, ptp.session);
            if (otmToDelete != null)
                mTDB.Delete(otmToDelete);


            // mark the ticket as refunded
            ptp.flags = ptp.flags | 2;
            // The OR keeps earlier bits, so flags 1 become 3. storeFlags saves the flags for this
            // session, and syncAddOrUpdateTicket then stores the updated preview.
            TicketActivity.storeFlags(ptp.session, ptp.flags);
            TicketActivity.syncAddOrUpdateTicket(ptp);
        }

        return ptp;
    }

    /**
     * Asks the server to send a receipt for the ticket.
     *
     * @param ptp the ticket
     * @param mailEncrypted encrypted receipt address
     * @throws Exception
     */
    public static void sendReceipt(PatternTicketPreview ptp, String mailEncrypted) throws Exception {
        // Unlike creditTicket, this builds a plain ProtocolBufferOutput. The language code goes in
        // field 21, and no key material or local decryption is involved.
        ProtocolBufferOutput request = new ProtocolBufferOutput();
        request.write(1, 13L);
        request.write(2, ptp.session);
        request.write(21, MobiTimeApplication.instance.getLanguageCodeAndSetIfNotSet());

        String uuid = XConnector.getExtraParam("uuid");
        if (uuid != null) request.write(3, uuid);

        UserSession.writeUserSession(29, request);

        request.write(9, mailEncrypted);

        // No reply is read here, so success or failure is handled inside load or surfaces as its
        // exception.
        AbstractPaymentActivity.load(request);
    }



}
