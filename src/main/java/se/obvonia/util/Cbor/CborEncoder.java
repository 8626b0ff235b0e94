package se.obvonia.util.Cbor;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes CBOR (RFC 7049) data items: definite length maps, arrays, text strings and byte strings.
 */
public class CborEncoder {
    private static final int TYPE_BYTE_STRING = 2;
    private static final int TYPE_TEXT_STRING = 3;
    private static final int TYPE_ARRAY = 4;
    private static final int TYPE_MAP = 5;

    private final OutputStream out;

    public CborEncoder(OutputStream out) {
        this.out = out;
    }

    /**
     * Starts a map of the given number of key/value pairs; write the keys and values after it.
     */
    public void writeMapStart(int length) throws IOException {
        writeType(TYPE_MAP, length);
    }

    /**
     * Starts an array of the given number of items; write the items after it.
     */
    public void writeArrayStart(int length) throws IOException {
        writeType(TYPE_ARRAY, length);
    }

    public void writeTextString(String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeType(TYPE_TEXT_STRING, bytes.length);
        out.write(bytes);
    }

    public void writeByteString(byte[] value) throws IOException {
        writeType(TYPE_BYTE_STRING, value.length);
        out.write(value);
    }

    private void writeType(int majorType, int value) throws IOException {
        int type = majorType << 5;
        if (value < 24) {
            out.write(type | value);
        } else if (value < 0x100) {
            out.write(type | 24);
            out.write(value);
        } else if (value < 0x10000) {
            out.write(type | 25);
            writeBytes(value, 2);
        } else {
            out.write(type | 26);
            writeBytes(value, 4);
        }
    }

    private void writeBytes(int value, int count) throws IOException {
        for (int i = count - 1; i >= 0; i--) {
            out.write((value >>> (8 * i)) & 0xff);
        }
    }
}
