/*
 * Static helpers with no instances. They hash data, compare values null-safely, and compare dotted
 * version strings. They run hybrid RSA plus AES/CFB8 encryption, using a SHA-256 hash to check the
 * data. They serialize RSA keys, and they encode colour arrays by flipping the alpha byte. Shared
 * static state takes two forms. localTimeOffset and localTimeOffsetAge are written by
 * setServerTime and read by getTime and getCalendar to give an estimated server clock. The
 * timezones map caches one TimeZone per region; it is read and written only inside synchronized
 * blocks on itself.
 */
package se.obvonia.util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class XUtils {
    /**
     * Field tags for key output: the private pair uses 1 and 2 and the public pair 3 and 4.
     * getProtocolBufferOutput writes them and getRSAPrivateKeySpec and getRSAPublicKeySpec read
     * them back.
     */
    protected static final int KEY_PAIR_PRIVATE_EXPONENT = 2;
    protected static final int KEY_PAIR_PRIVATE_MODULUS = 1;
    protected static final int KEY_PAIR_PUBLIC_EXPONENT = 4;
    protected static final int KEY_PAIR_PUBLIC_MODULUS = 3;
    public static final int RSA_VERSION = 1;
    /**
     * Local clock minus estimated server clock in milliseconds; getTime subtracts it from the
     * local time.
     */
    public static long localTimeOffset;
    /**
     * Local time in milliseconds when the offset was last set; the one-argument setServerTime uses
     * it to refresh at most once per 24 hours.
     */
    public static long localTimeOffsetAge;
    private static IntegerMap timezones = new IntegerMap();

    /**
     * Returns null if the SHA-1 algorithm is unavailable, after printing the stack trace.
     */
    public static byte[] SHA1Encode(byte[] data) {
        try {
            MessageDigest hasher = MessageDigest.getInstance("SHA-1");
            hasher.update(data);
            return hasher.digest();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();

            return null;
        }
    }

    public static boolean equals(Object u1, Object u2) {
        if (u1 == null) {
            return u2 == null;
        }
        return u1.equals(u2);
    }

    /**
     * Equal when both are the same reference or both are null; otherwise the lengths must match
     * and the bytes are compared from the end.
     */
    public static boolean equals(byte[] b1, byte[] b2) {
        int pos;

        if (b1 == b2) {
            return true;
        }
        if (b1 == null) {
            return b2 == null ? true : false;
        }
        if (b2 == null) {
            return b1 == null ? true : false;
        }
        pos = b1.length;
        if (pos != b2.length) {
            return false;
        }
        while (pos-- > 0) {
            if (b1[pos] != b2[pos]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends elements until indexing runs past the end of list, and the caught exception ends the
     * loop.
     */
    public static void addAll(Vector vector, Object[] list) {
        try {
            for (int cnt = 0;;) {
                vector.addElement(list[cnt++]);
            }
        } catch (ArrayIndexOutOfBoundsException x) {
        }
    }

    /**
     * Compares the dot-separated parts numerically from the left, and the first differing part
     * decides. Only as many parts as one has are compared: "1.2" against "1.2.5" gives 0. Any
     * exception, such as a non-numeric part or two having fewer parts, also yields 0.
     */
    public static int compareVersions(String one, String two) {
        try {
            String[] v1 = StringUtils.split(one, '.', 3);
            String[] v2 = StringUtils.split(two, '.', 3);
            int cnt = 0, lev1, lev2;

            for (cnt = 0; cnt < v1.length; cnt++) {
                lev1 = Integer.parseInt(v1[cnt]);
                lev2 = Integer.parseInt(v2[cnt]);
                if (lev1 < lev2) {
                    return -1;
                } else if (lev1 > lev2) {
                    return 1;
                }
            }
        } catch (Exception x) {
        }
        return 0;
    }

    /**
     * Expects a P-counted RSA block followed by the AES ciphertext. The block decrypts to a
     * version, a hash and an AES key. The plaintext's first block is discarded, and the hash is
     * checked over the remainder only.
     */
    public static byte[] publicDecrypt(RSAPublicKeySpec key, byte[] data) throws Exception {
        KeyFactory factory;
        RSAPublicKey skey;
        Cipher crypt;
        byte[] cipherKey, dataKey, dataHash, crypted, decrypted;
        ByteArrayInput input = new ByteArrayInput(data);

        cipherKey = input.readPCountedByteArray();
        factory = KeyFactory.getInstance("RSA");
        skey = (RSAPublicKey) factory.generatePublic(key);
        crypt = Cipher.getInstance("RSA");
        crypt.init(Cipher.DECRYPT_MODE, skey);
        decrypted = crypt.doFinal(cipherKey);

        ByteArrayInput keyInput = new ByteArrayInput(decrypted);

        if (keyInput.readUPacked() != RSA_VERSION) {
            throw new Exception("Invalid RSA version");
        }
        dataHash = keyInput.readPCountedByteArray();
        dataKey = keyInput.readPCountedByteArray();
        crypted = input.readByteArray();

        crypt = Cipher.getInstance("AES/CFB8/NoPadding");
        int blockSize = crypt.getBlockSize();
        byte[] iv = new byte[blockSize];
        // The IV is all zero bytes.
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        crypt.init(Cipher.DECRYPT_MODE,  new SecretKeySpec(dataKey, "AES"), ivspec);
        decrypted = crypt.doFinal(crypted);
        byte[] data2 = new byte[decrypted.length - blockSize];
        System.arraycopy(decrypted, blockSize, data2, 0, data2.length);

        MessageDigest hasher = MessageDigest.getInstance("SHA-256");
        hasher.update(data2);

        if (!equals(dataHash, hasher.digest())) {
            throw new IOException("Invalid data SHA");
        }
        return data2;
    }

    // new, including encryption of random key

    public static byte[] publicDecryptNew(RSAPublicKeySpec key, byte[] data) throws Exception {
        return decryptNew((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(key), data);
    }

    public static byte[] publicEncryptNew(RSAPublicKeySpec key, byte[] data) throws Exception {
        return encryptNew((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(key), data);
    }

    public static byte[] privateDecryptNew(RSAPrivateKey key, byte[] data) throws Exception {
        return decryptNew(key, data);
    }

    /**
     * Output layout: a packed version, then a P-counted RSA block holding the 32-byte AES key
     * followed by the 32-byte SHA-256 hash, then the AES/CFB8 ciphertext of one random block
     * followed by data. decryptNew reverses exactly this layout.
     */
    public static byte[] encryptNew(Key key, byte[] data) throws Exception {
        MessageDigest hasher;
        Cipher crypt;

        crypt = Cipher.getInstance("AES/CFB8/NoPadding");
        int blockSize = crypt.getBlockSize();
        byte[] randomPrefix = new byte[blockSize];
        RandomUtils.getSecureRandom().nextBytes(randomPrefix);

        hasher = MessageDigest.getInstance("SHA-256");
        // The hash covers the random prefix as well as data, which decryptNew relies on when it
        // hashes before stripping the prefix.
        hasher.update(randomPrefix, 0, randomPrefix.length);
        hasher.update(data, 0, data.length);
        byte[] dataHash = hasher.digest();

        // 32 bytes give an AES-256 key; its first byte is forced nonzero.
        byte[] dataKey = new byte[32];
        RandomUtils.getSecureRandom().nextBytes(dataKey);
        if (dataKey[0] == 0) {
            dataKey[0] = 1;
        }

        ByteArrayOutput output = new ByteArrayOutput();
        // Written without length counts; decryptNew reads both back as fixed 32-byte fields, which
        // matches the key size and the SHA-256 digest length.
        output.writeByteArray(dataKey);
        output.writeByteArray(dataHash);

        Cipher rsaCipher = Cipher.getInstance("RSA");
        rsaCipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encryptedHash = rsaCipher.doFinal(output.toByteArray());

        output = new ByteArrayOutput();
        output.writeUPacked(RSA_VERSION);
        output.writePCountedByteArray(encryptedHash);

        IvParameterSpec ivspec = new IvParameterSpec(new byte[blockSize]);
        crypt.init(Cipher.ENCRYPT_MODE,  new SecretKeySpec(dataKey, "AES"), ivspec);

        // With CFB8 and no padding, the ciphertext has the same length as this buffer: data.length
        // plus one block.
        byte[] datarand = new byte[data.length + blockSize];
        System.arraycopy(randomPrefix, 0, datarand, 0, blockSize);
        System.arraycopy(data, 0, datarand, blockSize, data.length);

        output.writeByteArray(crypt.doFinal(datarand));
        return output.toByteArray();
    }

    /**
     * Checks the version before attempting RSA, decrypts the key block, then the payload. It
     * verifies SHA-256 over prefix plus data, and only then strips the first block. A hash
     * mismatch throws IOException.
     */
    public static byte[] decryptNew(Key key, byte[] data) throws Exception {
        ByteArrayInput input;
        byte[] dataKey, dataHash, encdata;

        input = new ByteArrayInput(data);
        if (input.readUPacked() != RSA_VERSION) {
            throw new IOException("Invalid RSA version");
        }
        Cipher rsaCipher = Cipher.getInstance("RSA");
        rsaCipher.init(Cipher.DECRYPT_MODE, key);
        byte[] encryptedHash = rsaCipher.doFinal(input.readPCountedByteArray());

        ByteArrayInput keyInput = new ByteArrayInput(encryptedHash);
        dataKey = keyInput.readByteArray(32);
        dataHash = keyInput.readByteArray(32);

        encdata = input.readByteArray();

        Cipher crypt = Cipher.getInstance("AES/CFB8/NoPadding");
        int blockSize = crypt.getBlockSize();
        byte[] iv = new byte[blockSize];
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        crypt.init(Cipher.DECRYPT_MODE,  new SecretKeySpec(dataKey, "AES"), ivspec);
        byte[] datarand = crypt.doFinal(encdata);

        MessageDigest hasher = MessageDigest.getInstance("SHA-256");
        hasher.update(datarand);
        if (!equals(dataHash, hasher.digest())) {
            throw new IOException("Invalid data SHA");
        }

        byte[] outData = new byte[datarand.length - blockSize];
        System.arraycopy(datarand, blockSize, outData, 0, outData.length);
        return outData;
    }

    /**
     * Generates a new 1024-bit RSA pair on each call.
     */
    public static KeyPair createKeyPair() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        return gen.genKeyPair();
    }

    /**
     * Writes the private and public parts under distinct tags, so both key specs can be read from
     * the same input.
     */
    public static ProtocolBufferOutput getProtocolBufferOutput(KeyPair pair) {
        ProtocolBufferOutput om = new ProtocolBufferOutput();
        RSAPrivateKey key = (RSAPrivateKey) pair.getPrivate();
        om.write(KEY_PAIR_PRIVATE_MODULUS, key.getModulus().toByteArray());
        om.write(KEY_PAIR_PRIVATE_EXPONENT, key.getPrivateExponent().toByteArray());
        writePublicKey(om, (RSAPublicKey) pair.getPublic());
        return om;
    }

    public static ProtocolBufferOutput getProtocolBufferOutput(RSAPublicKey key) {
        ProtocolBufferOutput om = new ProtocolBufferOutput();
        writePublicKey(om, key);
        return om;
    }

    private static void writePublicKey(ProtocolBufferOutput om, RSAPublicKey key) {
        om.write(KEY_PAIR_PUBLIC_MODULUS, key.getModulus().toByteArray());
        om.write(KEY_PAIR_PUBLIC_EXPONENT, key.getPublicExponent().toByteArray());
    }

    /**
     * Writes the modulus then the public exponent as two P-counted arrays, with no tags.
     */
    public static ByteArrayOutput getByteArrayOutput(RSAPublicKey key) {
        ByteArrayOutput bo = new ByteArrayOutput();
        bo.writePCountedByteArray(key.getModulus().toByteArray());
        bo.writePCountedByteArray(key.getPublicExponent().toByteArray());
        return bo;
    }

    public static RSAPrivateKeySpec getRSAPrivateKeySpec(ProtocolBufferInput in) {
        // BigInteger(byte[]) reads big-endian two's complement, the same form toByteArray writes,
        // so the sign byte round-trips.
        BigInteger modulus = new BigInteger(in.getByteArray(KEY_PAIR_PRIVATE_MODULUS));
        BigInteger exponent = new BigInteger(in.getByteArray(KEY_PAIR_PRIVATE_EXPONENT));
        return new RSAPrivateKeySpec(modulus, exponent);
    }

    public static RSAPublicKeySpec getRSAPublicKeySpec(ProtocolBufferInput in) {
        BigInteger modulus = new BigInteger(in.getByteArray(KEY_PAIR_PUBLIC_MODULUS));
        BigInteger exponent = new BigInteger(in.getByteArray(KEY_PAIR_PUBLIC_EXPONENT));
        return new RSAPublicKeySpec(modulus, exponent);
    }

    /**
     * Writes index and value pairs. XOR with 0xFF000000 flips the top byte, so 0xFF336699 is
     * stored as 0x00336699. readColors(input, colors) undoes the flip.
     */
    public static void writeColors(ByteArrayOutput output, int[] colors) {
        for (int cnt = 0; cnt < colors.length; cnt++) {
            output.writeUPacked(cnt);
            output.writeS32(colors[cnt] ^ 0xFF000000);
        }
    }

    /**
     * Starts from a copy of colors and overwrites entries by index. The index and value are both
     * read before the store fails, so an index beyond the array is skipped without losing the
     * stream's place. Any other IndexOutOfBoundsException ends reading.
     */
    public static int[] readColors(ByteArrayInput input, int[] colors) {
        int color[] = new int[colors.length];

        System.arraycopy(colors, 0, color, 0, color.length);
        try {
            while (input.remaining() > 0) {
                try {
                    color[input.readUPacked()] = input.readS32() ^ 0xFF000000;
                } catch (ArrayIndexOutOfBoundsException x) {
                }
            }
        } catch (IndexOutOfBoundsException x) {
        }
        return color;
    }

    public static int[] readColors(ByteArrayInput input) {
        // Sized at 4 bytes per value. The loop stops when the array fills or the input runs out,
        // so 10 remaining bytes give 2 entries.
        int[] colors = new int[input.remaining() >> 2];
        int cnt = 0;

        try {
            for (;;) {
                colors[cnt] = (input.readS32() ^ 0xFF000000);
                cnt++;
            }
        } catch (IndexOutOfBoundsException x) {
        }
        return colors;
    }

    /**
     * Flips the top byte in place and returns the same array.
     */
    public static int[] convertColors(int[] colors) {
        int cnt = 0;

        try {
            for (;;) {
                colors[cnt] ^= 0xFF000000;
                cnt++;
            }
        } catch (IndexOutOfBoundsException x) {
        }
        return colors;
    }

    public static int[] readIntegerArray(ByteArrayInput input) {
        int[] integers = new int[input.remaining() >> 2];
        int cnt = 0;

        try {
            for (;;) {
                integers[cnt] = input.readS32();
                cnt++;
            }
        } catch (IndexOutOfBoundsException x) {
        }
        return integers;
    }

    /**
     * Estimated server time, derived from the offset stored by setServerTime.
     */
    public static long getTime() {
        return System.currentTimeMillis() - localTimeOffset;
    }

    public static Calendar getCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getTime());
        return cal;
    }

    public static TimeZone getTimeZone(int region) {
        return getTimeZone(region, TimeZone.getDefault());
    }

    /**
     * The first zone stored for a region wins. Later calls return the cached zone and ignore the
     * one passed in.
     */
    public static TimeZone getTimeZone(int region, TimeZone zone) {
        TimeZone current;
        synchronized (timezones) {
            current = (TimeZone) timezones.get(region);
            if (current == null) {
                timezones.put(region, zone);
            } else {
                zone = current;
            }
        }
        return zone;
    }

    public static int[] getTimeZoneRegions() {
        return timezones.keys();
    }

    /**
     * Updates only when more than 24 hours have passed since the last setting. With the age still
     * 0, the first call always updates.
     */
    public static void setServerTime(long serverTime) {
        long localTime = System.currentTimeMillis();
        if (localTime > (localTimeOffsetAge + 24 * 3600L * 1000L)) {
            localTimeOffset = localTime - serverTime;
            localTimeOffsetAge = localTime;
        }
    }

    /**
     * Assumes the server stamped its time halfway through the round trip. Example: request sent at
     * 1000, reply at 1400, server time 5000 gives an estimate of 5200. The offset is then -3800,
     * and getTime adds 3800 to the local clock.
     */
    public static void setServerTime(long serverTime, long requestSenttimestamp) {
        long localTime = System.currentTimeMillis();
        localTimeOffset = localTime - (serverTime + (localTime - requestSenttimestamp) / 2);
        localTimeOffsetAge = localTime;
    }

    public static void setServerTimeZone(int region, String timezone) {
        synchronized (timezones) {
            // getTime(region) first caches the default zone if the region is unknown, and it is
            // then replaced here when the IDs differ. The nested lock on the same map is
            // reentrant.
            if (!timezone.equals(getTimeZone(region).getID())) {
                timezones.put(region, TimeZone.getTimeZone(timezone));
            }
        }
    }

    private XUtils() {
    }

    /**
     * Uses an unsigned shift so negative values also reach zero; -1 gives 64.
     */
    public static int countOneBits(long v) {
        int count = 0;
        for (; v != 0; v >>>= 1) if ((1&v) != 0) count++;
        return count;
    }
}
