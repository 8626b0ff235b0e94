// Stands in for the MobiTime server's ticket service (/cgi/mtc/ptic): decrypts each request with the private key behind
// res/raw/pub (the app encrypts with XUtils.publicEncryptNew), hands it to the command named by its field 1, and
// encrypts the answer with the public key that the request carries in field 4 (the app decrypts with its private key).
package se.obvonia.standin;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Map;

import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

class Ptic {

    static final int KEY_COMMAND = 1;
    static final int KEY_PUBLIC_KEY = 4;

    interface Command {
        ProtocolBufferOutput answer(Map<String, String> query, ProtocolBufferInput request) throws Exception;
    }

    final Map<Long, Command> commands = new HashMap<>();

    byte[] answer(Map<String, String> query, byte[] body) throws Exception {
        ProtocolBufferInput request = new ProtocolBufferInput(StandInServer.decrypt(body));
        long command = request.getInt64(KEY_COMMAND, -1);
        Command handler = commands.get(command);
        if (handler == null) {
            throw new StandInServer.Failure(400, "Unknown ticket command " + command);
        }
        byte[] answer = handler.answer(query, request).toByteArray();
        byte[] key = request.getByteArray(KEY_PUBLIC_KEY);
        return key == null ? answer : encryptTo(key, answer);
    }

    /** Encrypts with the client's public key, as XUtils.getByteArrayOutput wrote it, for XUtils.privateDecryptNew. */
    static byte[] encryptTo(byte[] clientKey, byte[] answer) throws Exception {
        ByteArrayInput in = new ByteArrayInput(clientKey);
        BigInteger modulus = new BigInteger(in.readPCountedByteArray());
        BigInteger exponent = new BigInteger(in.readPCountedByteArray());
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
        return XUtils.encryptNew(key, answer);
    }
}
