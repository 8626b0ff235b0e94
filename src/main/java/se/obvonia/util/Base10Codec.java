/*
 * Converts byte arrays to and from decimal strings by treating the bytes as one unsigned
 * big-endian integer; leading zero bytes are lost when encoding, so decode can pad back to a
 * minimum length.
 */
package se.obvonia.util;

import java.math.BigInteger;

public class Base10Codec {
    public static String encode(byte bytes[]) {
        return new BigInteger(1,bytes).toString(10);
    }
    public static byte[] decode(String str) {
        return decode(str, -1);
    }
    public static byte[] decode(String str, int minLength) {
        byte[] bytes = new BigInteger(str, 10).toByteArray();

        // toByteArray adds a zero sign byte when the top bit is set, so "128" gives 00 80; that
        // byte is dropped only when the array is longer than minLength, and otherwise it stays as
        // padding.
        if ((bytes.length > 1) && (bytes[0] == 0) && (bytes[1] < 0) && (bytes.length > minLength)) {
            byte[] dup = new byte[Math.max(bytes.length - 1, minLength)];
            System.arraycopy(bytes, 1, dup, Math.max(0, minLength - bytes.length), dup.length);
            bytes = dup;
        } else if (bytes.length < minLength) {
            // Left-pads with zeros, so decode("1", 3) gives 00 00 01.
            byte[] dup = new byte[minLength];
            System.arraycopy(bytes, 0, dup, minLength - bytes.length, bytes.length);
            bytes = dup;
        }
        return bytes;
    }
}
