/*
 * Loads and caches the RSA key pair used by getSignature, and the server's public key spec bundled
 * as a raw resource. The key pair lives in a static field shared by every instance. The first
 * getKeyPair call reads it from the local store through ReadDataTask, whose factory parses each
 * stored record and installs it through setKeyPair. If nothing usable was read, a fresh pair is
 * generated, and the pair is then written back to the store. All initialisation runs under
 * WriteDataTask.LOCK, the same lock ReadDataTask.readSync holds while reading the file.
 */
package se.obvonia.android.mobitime.tasks;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPublicKeySpec;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;

/**
 * Class used to fetch the public/private keypair that communicates with the server
 *
 */
public class FetchKeySpecsTask extends ReadDataTask{
    /**
     * Process-wide key pair, set only through setKeyPair, which both the store factory and
     * getKeyPair call.
     */
    private static KeyPair keyPair = null;
    /**
     * Cached server public key spec; it stays null after a failed load, so the next
     * getPublicKeySpec call tries again.
     */
    private static RSAPublicKeySpec publicKeySpec = null;

    public FetchKeySpecsTask(){
        this(null);
    }

    public FetchKeySpecsTask(IOnDataFetched callback) {
        this(callback, null, false);
    }

    /**
     * Result of postProcess: the bundled public key spec together with the key pair read from the
     * store.
     */
    public static class KeyPairData {
        public RSAPublicKeySpec publicKeySpec;
        public KeyPair privateKeyPair;
        public KeyPairData(RSAPublicKeySpec publicKeySpec, KeyPair privateKeyPair){
            this.publicKeySpec = publicKeySpec;
            this.privateKeyPair = privateKeyPair;
        }
    }
    public FetchKeySpecsTask(IOnDataFetched callback, Bundle extra, boolean hardRef) {
        super("mksstore", "ksfile", new IFactory() {
            @Override
            public Object create(ByteArrayInput input) {
                // Each stored record is a counted byte block holding the encoded public and
                // private key specs.
                ByteArrayInput temp = input.readPCountedByteArrayInput();
                KeyPair p = null;
                try {
                    LogUtils.d("KeySpecDebug", "Create priv key");
                    p = createKeyPair(new ProtocolBufferInput(temp.getArray()));
                    LogUtils.d("KeySpecDebug", "Priv key completed");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This runs even when parsing failed, so a null p makes setKeyPair generate a new
                // pair; the factory then returns whatever ended up in the static field.
                setKeyPair(p);
                return keyPair;
            }
        }, callback, extra, hardRef);
    }
    /**
     * Both specs are read from the same stream, public first and then private, so the field order
     * in the stored data must match.
     */
    public static KeyPair createKeyPair(ProtocolBufferInput in) throws Exception {
        KeyFactory keyFact = KeyFactory.getInstance("RSA");
        KeyPair keyPair = new java.security.KeyPair(keyFact.generatePublic(XUtils.getRSAPublicKeySpec(in)),
                keyFact.generatePrivate(XUtils.getRSAPrivateKeySpec(in)));
        return keyPair;
    }

    /**
     * Set the built keypair
     * @param newKeyPair KeyPair
     */
    private static void setKeyPair(KeyPair newKeyPair){
        synchronized (WriteDataTask.LOCK){
            // A null pair is replaced by a freshly generated one; if generation also throws, the
            // field is set to null.
            if(newKeyPair == null) try {
                newKeyPair = XUtils.createKeyPair();
            } catch (Exception e) {
                e.printStackTrace();
            }
            keyPair = newKeyPair;
        }
    }

    /**
     * Get the key pair, used to communicate with the server
     * If the keypair have not been set yet a new one will be built
     * @return
     */
    public static KeyPair getKeyPair(){
        // Double-checked so that once a pair exists, the common path skips the lock.
        if(keyPair == null){
            synchronized (WriteDataTask.LOCK){
                if(keyPair == null){
                    // Reading the store runs the factory for each record, which sets keyPair as a
                    // side effect; the returned list is ignored.
                    new FetchKeySpecsTask().readSync();
                    if(keyPair == null){
                        Log.d("KeySpecDebug", "Key DOES NOT EXIST" );
                        // Nothing was read, for example because there is no store file yet, so
                        // passing null makes setKeyPair generate a pair.
                        setKeyPair(keyPair);
                    }
                    // The pair is written back to the store whether it was read or just generated.
                    new WriteKeySpecsTask(keyPair).doWorkSync();
                }
            }
        }
        return keyPair;
    }
    public static RSAPublicKeySpec getPublicKeySpec(){
        if(publicKeySpec == null){
            synchronized (WriteDataTask.LOCK){
                if(publicKeySpec==null) {
                    try {
                        InputStream in = MobiTimeApplication.instance.getResources().openRawResource(R.raw.pub);
                        try {
                            LogUtils.d("KeySpecDebug", "Create public key");
                            ByteArrayInput byteIn = new ByteArrayInput(IOUtils.readByteArray(in));
                            // The raw resource holds two counted byte arrays, modulus then public
                            // exponent, each read as a big-endian two's-complement integer.
                            java.math.BigInteger modulus = new java.math.BigInteger(byteIn.readPCountedByteArray());
                            java.math.BigInteger publicExponent = new java.math.BigInteger(byteIn.readPCountedByteArray());
                            RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, publicExponent);
                            LogUtils.d("KeySpecDebug", "Public key completed");
                            publicKeySpec = spec;
                            LogUtils.d("KeySpecDebug","Public key fetched");
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, including a missing resource, is logged and leaves
                        // publicKeySpec null.
                        e.printStackTrace();
                    }
                }
            }
        }
        return publicKeySpec;
    }

    @Override
    public Object postProcess(Object object){
        // Pairs the bundled server key spec with the read result; the public spec is null if the
        // resource could not be loaded.
        RSAPublicKeySpec pub = getPublicKeySpec();
        KeyPair priv = (KeyPair)object;
        return new KeyPairData(pub, priv);
    }

    public static byte[] getSignature(byte[] dataToSign)throws Exception {
        // The first call may block while getKeyPair reads the store and generates a key.
        java.security.interfaces.RSAPrivateKey priv = (RSAPrivateKey)FetchKeySpecsTask.getKeyPair().getPrivate();
        // Signs the whole array with SHA-256 and PKCS#1 RSA and returns the raw signature bytes.
        Signature sig = Signature.getInstance("SHA256WithRSA");
        sig.initSign(priv);
        sig.update(dataToSign, 0, dataToSign.length);
        return sig.sign();
    }
}
