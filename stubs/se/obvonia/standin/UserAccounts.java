// Stands in for the MobiTime server's user accounts (/cgi/mtc/ua): decrypts each request with the private key behind
// res/raw/pub, reads the SignedMessage and the UserAccountRequest in it as UserAccountRequests writes them, and answers
// a UserAccountResponse encrypted with the app's public key. A phone number or email address is verified, for a new
// account, an added attribute or a login, by the link that the stand-in sends to it (the app's scheme with the rvs and
// a one-time token); inbox() gives the last link sent to an address as the phone or mailbox would receive it.
package se.obvonia.standin;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.obvonia.android.mobitime.Useraccount.Models.UserAccountAttribute;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountRequest;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountResponse;
import se.obvonia.android.mobitime.common.MobiTimeCommonWrapper;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.PhoneNumberUtils;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;

public class UserAccounts {

    private static class Verification {
        UserAccountAttribute attribute;
        StandInData.AccountData account;
        boolean login;
        String token;
        byte[] publicKey;
    }

    private static final Map<String, String> inbox = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final List<StandInData.AccountData> accounts = new ArrayList<>();
    private final Map<String, StandInData.AccountData> sessions = new HashMap<>();
    private final Map<String, Verification> verifications = new HashMap<>();

    UserAccounts(StandInData data) {
        inbox.clear();
        if (data.accounts != null) {
            accounts.addAll(data.accounts);
        }
    }

    /** The last link the stand-in sent to a phone number or email address, null if none. */
    public static String inbox(String address) {
        return inbox.get(address);
    }

    /** The account logged in with the session, null if none. */
    synchronized StandInData.AccountData account(String regId) {
        return sessions.get(regId);
    }

    /** Logs in the account of the phone number, a new one with the name if none has it, and gives its session. */
    synchronized String logIn(String phone, String name) {
        UserAccountAttribute attribute = new UserAccountAttribute(UserAccountAttribute.ID_MOBILE_NUMBER, phone);
        StandInData.AccountData account = owner(attribute);
        if (account == null) {
            account = new StandInData.AccountData();
            account.name = name;
            account.mobileNumbers.add(phone);
            accounts.add(account);
        }
        String session = StringUtils.hexEncode(bytes(16));
        sessions.put(session, account);
        return session;
    }

    synchronized byte[] answer(Map<String, String> query, byte[] body) throws Exception {
        MobiTimeCommonWrapper.SignedMessage signed = MobiTimeCommonWrapper.SignedMessage.parseFrom(StandInServer.decrypt(body));
        byte[] message = signed.getMessage().toByteArray();
        UserAccountRequest request = new UserAccountRequest(new ProtocolBufferInput(message));
        StandInData.AccountData account = request.regId == null ? null : sessions.get(request.regId);
        UserAccountResponse response = new UserAccountResponse();
        byte[] key = request.publicKey;
        switch (request.command) {
            case UserAccountRequest.COMMAND_GET_REGISTRATION:
                if (request.regId != null && account == null) {
                    throw new StandInServer.Failure(UserAccountRequest.ERROR_REG_ID_NOT_VALID, "You have been logged out. Log in again.");
                }
                response.ur = session(account, request.regId);
                break;
            case UserAccountRequest.COMMAND_REGISTER_NEW_ATTRIBUTE:
                UserAccountAttribute attribute = attribute(request);
                if (owner(attribute) != null) {
                    throw new StandInServer.Failure(UserAccountRequest.ERROR_ATTRIBUTE_ALREADY_REGISTERED, attribute.value + " already belongs to an account.");
                }
                response.rvsList = new String[]{send(attribute, account, false, request)};
                break;
            case UserAccountRequest.COMMAND_LOGIN:
                attribute = attribute(request);
                StandInData.AccountData owner = owner(attribute);
                if (owner == null) {
                    throw new StandInServer.Failure(UserAccountRequest.ERROR_ATTRIBUTE_NOT_REGISTERED, "No account has " + attribute.value + ".");
                }
                response.rvsList = new String[]{send(attribute, owner, true, request)};
                break;
            case UserAccountRequest.COMMAND_VERIFY_ATTRIBUTE:
                Verification verification = verifications.get(request.rvs);
                if (verification == null) {
                    throw new StandInServer.Failure(UserAccountRequest.ERROR_RVS_NOT_VALID, "The link is no longer valid.");
                }
                if (!signedBy(verification.publicKey, message, signed.getSignature().toByteArray())) {
                    throw new StandInServer.Failure(UserAccountRequest.ERROR_SIGNATURE_NOT_VALID, "The request is not signed by the app that asked for the link.");
                }
                if (!verification.token.equals(request.rvsToken)) {
                    throw new StandInServer.Failure(UserAccountRequest.ERROR_RVS_TOKEN_NOT_VALID, "Wrong verification code.");
                }
                verifications.remove(request.rvs);
                key = verification.publicKey;
                String session = request.regId;
                if (verification.account == null) {
                    verification.account = new StandInData.AccountData();
                    accounts.add(verification.account);
                }
                if (!verification.login) {
                    values(verification.account, verification.attribute.id).add(verification.attribute.value);
                }
                if (verification.login || account != verification.account) {
                    session = StringUtils.hexEncode(bytes(16));
                    sessions.put(session, verification.account);
                }
                response.ur = session(verification.account, session);
                break;
            case UserAccountRequest.COMMAND_LOGOUT:
                sessions.remove(request.regId);
                break;
            case UserAccountRequest.COMMAND_LOGOUT_ALL:
                for (Iterator<StandInData.AccountData> i = sessions.values().iterator(); i.hasNext(); ) {
                    if (i.next() == account) {
                        i.remove();
                    }
                }
                break;
            default:
                throw new StandInServer.Failure(UserAccountRequest.ERROR_COMMAND_NOT_VALID, "Unknown user account command " + request.command);
        }
        if (key == null) {
            throw new StandInServer.Failure(UserAccountRequest.ERROR_PUBLIC_KEY_NOT_GIVEN, "No public key");
        }
        return Ptic.encryptTo(key, response.getProtocolBufferOutput().toByteArray());
    }

    private static UserAccountAttribute attribute(UserAccountRequest request) throws StandInServer.Failure {
        if (request.attributeList == null || request.attributeList.length == 0) {
            throw new StandInServer.Failure(UserAccountRequest.ERROR_ATTRIBUTE_NOT_GIVEN, "No phone number or email address");
        }
        UserAccountAttribute attribute = request.attributeList[0];
        if (attribute.id != UserAccountAttribute.ID_EMAIL && attribute.id != UserAccountAttribute.ID_MOBILE_NUMBER) {
            throw new StandInServer.Failure(UserAccountRequest.ERROR_ATTRIBUTE_NOT_VALID, "Unknown attribute " + attribute.id);
        }
        return attribute;
    }

    StandInData.AccountData owner(UserAccountAttribute attribute) {
        for (StandInData.AccountData account : accounts) {
            for (String value : values(account, attribute.id)) {
                if (attribute.id == UserAccountAttribute.ID_EMAIL ? value.equalsIgnoreCase(attribute.value)
                        : PhoneNumberUtils.filterNumber(value).equals(PhoneNumberUtils.filterNumber(attribute.value))) {
                    return account;
                }
            }
        }
        return null;
    }

    private static List<String> values(StandInData.AccountData account, int attributeId) {
        return attributeId == UserAccountAttribute.ID_EMAIL ? account.emails : account.mobileNumbers;
    }

    private String send(UserAccountAttribute attribute, StandInData.AccountData account, boolean login, UserAccountRequest request)
            throws StandInServer.Failure {
        if (request.publicKey == null) {
            throw new StandInServer.Failure(UserAccountRequest.ERROR_PUBLIC_KEY_NOT_GIVEN, "No public key");
        }
        Verification verification = new Verification();
        verification.attribute = attribute;
        verification.account = account;
        verification.login = login;
        verification.token = String.format("%06d", random.nextInt(1000000));
        verification.publicKey = request.publicKey;
        String rvs = StringUtils.hexEncode(bytes(8));
        verifications.put(rvs, verification);
        inbox.put(attribute.value, request.appScheme + "://ua?rvs=" + rvs + "&token=" + verification.token);
        return rvs;
    }

    private static boolean signedBy(byte[] publicKey, byte[] message, byte[] signature) throws Exception {
        ByteArrayInput in = new ByteArrayInput(publicKey);
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(in.readPCountedByteArray()), new BigInteger(in.readPCountedByteArray()));
        Signature verifier = Signature.getInstance("SHA256WithRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(spec));
        verifier.update(message);
        return signature.length > 0 && verifier.verify(signature);
    }

    private static UserSession session(StandInData.AccountData account, String session) {
        if (account == null) {
            return null;
        }
        UserSession user = new UserSession();
        user.session = session;
        user.name = account.name;
        user.mobileNumbers = account.mobileNumbers.toArray(new String[0]);
        user.emails = account.emails.toArray(new String[0]);
        return user;
    }

    private byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }
}
