/*
 * Builds user-account requests for the server path in BASEURI, sends them and parses the replies.
 * Each request is a numbered-field message for a region with a command number in field 1.
 * getUserAccount, registerAccountAttribute, login and logout put the public half of the key pair
 * from FetchKeySpecsTask in field 2 and wrap the bytes in a SignedMessage with no signature.
 * verifyAccountAttribute instead signs the message and sends no key. The SignedMessage is
 * encrypted with the server key spec from FetchKeySpecsTask and sent through XConnector.load.
 * Apart from logout, which ignores the reply, each method decrypts the reply with the private key
 * and parses it into a UserAccountResponse.
 */
package se.obvonia.android.mobitime.Useraccount.Requests;

import com.google.protobuf.ByteString;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

import se.obvonia.android.mobitime.Useraccount.Models.Unit;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountAttribute;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountResponse;
import se.obvonia.android.mobitime.common.MobiTimeCommonWrapper;
import se.obvonia.android.mobitime.main.Requests.MobitimeRequests;
import se.obvonia.android.mobitime.tasks.FetchKeySpecsTask;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;

/**
 * Holds no state: every member is static, and each call builds its own request from scratch.
 */
public class UserAccountRequests extends MobitimeRequests {

    /**
     * Passed with the region id to each request builder, and getUrl later builds the target
     * address from both.
     */
    public static final String BASEURI = "/cgi/mtc/ua";

    /**
     * Sends command 1 with the app id and any session token, and returns the decrypted reply. Any
     * failure in key lookup, encryption, loading or decryption reaches the caller as an exception.
     */
    public static UserAccountResponse getUserAccount(UserSession userSession, int regionId) throws Exception {

        MobitimeProtocolBufferOutput userAccountRequest = new MobitimeProtocolBufferOutput(BASEURI, regionId);
        // field 1: command, 5: app id, 7: session
        userAccountRequest.write(1, 1L);
        writeAppId(5, userAccountRequest);
        // Field 7 is left out both when there is no session object and when it carries no session
        // value.
        if(userSession != null && userSession.session != null) userAccountRequest.writeIfNotNull(7, userSession.session);
        // field 2: our public key, used by the server to encrypt the response
        KeyPair masterKeyPair = FetchKeySpecsTask.getKeyPair();
        // The cast assumes the key pair is RSA. Any other key type fails here with a
        // ClassCastException.
        RSAPublicKey publicKey = (RSAPublicKey) masterKeyPair.getPublic();
        byte[] keySpecArray = XUtils.getByteArrayOutput(publicKey).toByteArray();
        userAccountRequest.write(2, keySpecArray);
        // The message is turned into bytes only here, so every field, field 2 included, must be
        // written before this line.
        byte[] message = userAccountRequest.toByteArray();
        MobiTimeCommonWrapper.SignedMessage.Builder signedMessage = MobiTimeCommonWrapper.SignedMessage.newBuilder();
        signedMessage.setMessage(ByteString.copyFrom(message));
        MobiTimeCommonWrapper.SignedMessage signedMessageResult = signedMessage.build();
        byte[] signedMessageBytes = signedMessageResult.toByteArray();
        // Encrypts the whole wrapper with the server's public key spec, not with the key pair sent
        // in field 2.
        byte[] encrypted = XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), signedMessageBytes);
        byte[] result = XConnector.load(userAccountRequest.getUrl(),encrypted);
        // The reply is decrypted with the private half of the same key pair whose public half went
        // out in field 2. The pair is read once into masterKeyPair, so both steps use the same
        // keys.
        result = XUtils.decryptNew(masterKeyPair.getPrivate(), result);
        ProtocolBufferInput input = new ProtocolBufferInput(result);
        return new UserAccountResponse(input);


    }

    /**
     * Sends command 6 with the attribute's own encoded form nested in field 4 and the unit in
     * field 9. A null accountAttributes throws a NullPointerException at the field 4 write, before
     * anything is sent.
     */
    public static UserAccountResponse registerAccountAttribute(UserAccountAttribute accountAttributes, UserSession userSession, int regionId) throws Exception {
        MobitimeProtocolBufferOutput userAccountRequest = new MobitimeProtocolBufferOutput(BASEURI, regionId);
        userAccountRequest.write(1, 6L);
        //userAccountAttribute
        userAccountRequest.write(4, accountAttributes.getProtocolBufferOutput());

        writeAppId(5, userAccountRequest);
        // Unlike getUserAccount, only the session object is checked here. A missing session value
        // is left to writeIfNotNull.
        if(userSession != null) userAccountRequest.writeIfNotNull(7, userSession.session);
        // Unit.WriteUnit adds the unit data under field 9 of this same request.
        Unit.WriteUnit(9, userAccountRequest);
        KeyPair masterKeyPair = FetchKeySpecsTask.getKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) masterKeyPair.getPublic();
        byte[] keySpecArray = XUtils.getByteArrayOutput(publicKey).toByteArray();
        userAccountRequest.write(2, keySpecArray);
        byte[] message = userAccountRequest.toByteArray();
        MobiTimeCommonWrapper.SignedMessage.Builder signedMessage = MobiTimeCommonWrapper.SignedMessage.newBuilder();
        signedMessage.setMessage(ByteString.copyFrom(message));
        MobiTimeCommonWrapper.SignedMessage signedMessageResult = signedMessage.build();
        byte[] signedMessageBytes = signedMessageResult.toByteArray();
        byte[] encrypted = XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), signedMessageBytes);
        byte[] result = XConnector.load(userAccountRequest.getUrl(),encrypted);
        result = XUtils.decryptNew(masterKeyPair.getPrivate(), result);
        ProtocolBufferInput input = new ProtocolBufferInput(result);
        return new UserAccountResponse(input);
    }

    /**
     * Same layout and key handling as registerAccountAttribute, differing only in command number 7
     * in field 1.
     */
    public static UserAccountResponse login(UserAccountAttribute accountAttributes, UserSession userSession, int regionId) throws Exception {
        MobitimeProtocolBufferOutput userAccountRequest = new MobitimeProtocolBufferOutput(BASEURI, regionId);
        userAccountRequest.write(1, 7L);
        //userAccountAttribute
        userAccountRequest.write(4, accountAttributes.getProtocolBufferOutput());

        writeAppId(5, userAccountRequest);
        if(userSession != null) userAccountRequest.writeIfNotNull(7, userSession.session);
        Unit.WriteUnit(9, userAccountRequest);
        KeyPair masterKeyPair = FetchKeySpecsTask.getKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) masterKeyPair.getPublic();
        byte[] keySpecArray = XUtils.getByteArrayOutput(publicKey).toByteArray();
        userAccountRequest.write(2, keySpecArray);
        byte[] message = userAccountRequest.toByteArray();
        MobiTimeCommonWrapper.SignedMessage.Builder signedMessage = MobiTimeCommonWrapper.SignedMessage.newBuilder();
        signedMessage.setMessage(ByteString.copyFrom(message));
        MobiTimeCommonWrapper.SignedMessage signedMessageResult = signedMessage.build();
        byte[] signedMessageBytes = signedMessageResult.toByteArray();
        byte[] encrypted = XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), signedMessageBytes);
        byte[] result = XConnector.load(userAccountRequest.getUrl(),encrypted);
        result = XUtils.decryptNew(masterKeyPair.getPrivate(), result);
        ProtocolBufferInput input = new ProtocolBufferInput(result);
        return new UserAccountResponse(input);
    }

    /**
     * Sends command 3 with the attribute in field 6 and the code in field 8. It writes no app id,
     * no unit and no public key, so the server can only check it through the signature added
     * below.
     */
    public static UserAccountResponse verifyAccountAttribute(UserSession session, String attribToVerify, String validationCode, int regionId) throws Exception {
        MobitimeProtocolBufferOutput userAccountRequest = new MobitimeProtocolBufferOutput(BASEURI, regionId);
        userAccountRequest.write(1, 3L);
        userAccountRequest.write(6, attribToVerify);
        userAccountRequest.write(8, validationCode);

        if(session != null) userAccountRequest.writeIfNotNull(7, session.session);

        // this request is signed instead of carrying our public key
        MobiTimeCommonWrapper.SignedMessage.Builder signedMessage = MobiTimeCommonWrapper.SignedMessage.newBuilder();
        byte[] message = userAccountRequest.toByteArray();
        signedMessage.setMessage(ByteString.copyFrom(message));
        signedMessage.setSignature(ByteString.copyFrom(FetchKeySpecsTask.getSignature(message)));
        MobiTimeCommonWrapper.SignedMessage signedMessageResult = signedMessage.build();
        byte[] signedMessageBytes = signedMessageResult.toByteArray();
        byte[] encrypted = XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), signedMessageBytes);
        byte[] result = XConnector.load(userAccountRequest.getUrl(), encrypted);
        // The key pair is read from FetchKeySpecsTask at this point rather than before sending, so
        // it must be the same pair the server expects for this reply.
        result = XUtils.decryptNew(FetchKeySpecsTask.getKeyPair().getPrivate(), result);
        ProtocolBufferInput input = new ProtocolBufferInput(result);

        return new UserAccountResponse(input);

    }

    /**
     * Sends command 5 when logoutAll is true and command 4 otherwise. It returns nothing, so the
     * caller cannot see whether the server accepted the request.
     */
    public static void logout(UserSession userSession, int regionId, boolean logoutAll){
        MobitimeProtocolBufferOutput userAccountRequest = new MobitimeProtocolBufferOutput(BASEURI, regionId);
        if (logoutAll){
            userAccountRequest.write(1, 5L);
        } else {
            userAccountRequest.write(1, 4L);
        }
        writeAppId(5, userAccountRequest);
        if(userSession != null) userAccountRequest.writeIfNotNull(7, userSession.session);
        KeyPair masterKeyPair = FetchKeySpecsTask.getKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) masterKeyPair.getPublic();
        byte[] keySpecArray = XUtils.getByteArrayOutput(publicKey).toByteArray();
        userAccountRequest.write(2, keySpecArray);
        byte[] message = userAccountRequest.toByteArray();
        MobiTimeCommonWrapper.SignedMessage.Builder signedMessage = MobiTimeCommonWrapper.SignedMessage.newBuilder();
        signedMessage.setMessage(ByteString.copyFrom(message));

        MobiTimeCommonWrapper.SignedMessage signedMessageResult = signedMessage.build();
        byte[] signedMessageBytes = signedMessageResult.toByteArray();
        byte[] encrypted = null;
        try {
            encrypted = XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), signedMessageBytes);




            // The loaded reply is discarded, so nothing is decrypted or parsed for a logout.
            XConnector.load(userAccountRequest.getUrl(), encrypted);

        } catch (Exception e) {
            // Encryption and network failures are printed and swallowed, and logout returns
            // normally either way.
            e.printStackTrace();
        }
    }

}
