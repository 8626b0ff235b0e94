package se.obvonia.util;

import java.math.BigInteger;

/**
 * Writes bytes as a number in the base of the given alphabet, most significant digit first, like {@link Base10Codec}.
 */
public class BaseNCodec {
    /**
     * The characters of the Aztec code's upper mode (space and A-Z), each encoded in 5 bits.
     */
    public static final String AZTEC_UPPER_REAL_CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final String chars;
    private final BigInteger base;

    public BaseNCodec(String chars) {
        this.chars = chars;
        this.base = BigInteger.valueOf(chars.length());
    }

    public String encode(byte[] bytes) {
        BigInteger value = new BigInteger(1, bytes);
        if (value.signum() == 0) {
            return chars.substring(0, 1);
        }
        StringBuilder sb = new StringBuilder();
        while (value.signum() > 0) {
            BigInteger[] qr = value.divideAndRemainder(base);
            sb.append(chars.charAt(qr[1].intValue()));
            value = qr[0];
        }
        return sb.reverse().toString();
    }
}
