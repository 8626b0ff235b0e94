package se.obvonia.util;

import java.io.Serializable;

/**
 * Appends protocol buffer fields to a growable byte array. Bytes from 0 up to pos are the data;
 * anything past pos is spare capacity or overwritten leftovers.
 */
public class ProtocolBufferOutput implements Serializable{

	private static final long serialVersionUID = 1047997472189094823L;
	
    private byte[] array;
    private int pos;
    /**
     * Position kept by save(), or -1 when none is saved.
     */
    private int saved_pos;

    public ProtocolBufferOutput() {
        this(32);
    }

    public ProtocolBufferOutput(int capacity) {
        this.array = new byte[capacity];
        this.pos = 0;
        this.saved_pos = -1;
    }

    public ProtocolBufferOutput(byte[] array) {
        this.array = array = IOUtils.clone(array);
        // Starts at the end of the given bytes, so later writes append after them.
        this.pos = array.length;
        this.saved_pos = -1;
    }

    public ProtocolBufferOutput(ProtocolBufferOutput x) {
        this.array = IOUtils.clone(x.array);
        this.pos = x.pos;
        // The saved position is carried over too, so restore() works on the copy.
        this.saved_pos = x.saved_pos;
    }

    /**
     * Returns the current write position.
     * @return the position
     */
    public int current() {
        return pos;
    }

    /**
     * Grows to the larger of double the capacity or exactly pos + n. For example, capacity 32, pos
     * 30, n 8 gives 64. With capacity 0, doubling stays 0, so pos + n is used.
     */
    private void need(int n) {
        if ((array.length - pos) >= n) {
            return;
        }
        int newsize = array.length * 2;
        if (newsize < (pos + n)) {
            newsize = (pos + n);
        }
        byte[] ba2 = new byte[newsize];
        // Only the first pos bytes are live, so only those are copied.
        System.arraycopy(array, 0, ba2, 0, pos);
        this.array = ba2;
    }

    /**
     * Jump to a certain write position.
     * @param to position to jump to.
     */
    public void jump(int to) {
        if (to > pos) {
            throw new IllegalArgumentException("cannot jump past end of data");
        }
        this.pos = to;
    }

    /**
     * Save the current write position.
     */
    public void save() {
        this.saved_pos = this.pos;
    }

    /**
     * Restore the last saved write position.
     */
    public void restore() {
        if (this.saved_pos < 0) {
            throw new IllegalStateException("no previous state");
        }
        this.pos = this.saved_pos;
        // Clears the saved position, so a second restore() without a new save() throws.
        this.saved_pos = -1;
    }

    /**
     * Return the data written as a byte array.
     *
     * This will return a <b>new</b> fresh properly sized byte array
     * copy.
     *
     * @return a new byte array
     */
    public byte[] toByteArray() {
        byte[] a = new byte[pos];
        System.arraycopy(array, 0, a, 0, pos);
        return a;
    }

    /**
     * Return the current buffer content as byte array.
     *
     * <b>WARNING: </b> The returned array is the internal buffer, which may
     * be larger than the data written; only the first current() bytes are valid.
     *
     */
    public byte[] getArray() {
        return array;
    }

    /**
     * Write a boolean.
     * @param key key
     * @param value the value
     */
    public ProtocolBufferOutput write(int key, boolean value) {
        // Tag is key << 3 | wire type; type 0 is varint. Key 1 gives tag 0x08.
        writeVarint(key << 3 | 0);
        writeVarint(value ? 1 : 0);
        return this;
    }

    /**
     * Write an integer.
     * @param key key
     * @param value the value
     */
    public ProtocolBufferOutput write(int key, long value) {
        writeVarint(key << 3 | 0);
        writeVarint(value);
        return this;
    }

    /**
     * Leaves the field out when it equals defaultValue, so the reader has to supply that default
     * itself.
     */
    public ProtocolBufferOutput writeIfNotDefault(int key, long value, long defaultValue) {
        if(value != defaultValue) {
            write(key, value);
        }
        return this;
    }

    /**
     * Write a unsigned integer.
     * @param key key
     * @param value the value
     */
    public ProtocolBufferOutput writeU(int key, long value) {
        // Only checks the sign; the encoding is the same as write(key, long).
        if (value < 0) {
            throw new IllegalArgumentException("value is negative");
        }
        return write(key, value);
    }

    /**
     * Write an int array as a length delimited block of varints.
     * @param key key
     * @param value the array
     */
    public ProtocolBufferOutput write(int key, int[] value) {
        ProtocolBufferOutput array = new ProtocolBufferOutput();
        for (int i = 0; i < value.length; i++) {
            array.writeVarint(value[i]);
        }
        write(key, array);
        return this;
    }

    /**
     * Write a signed int (zigzag).
     * @param key key
     * @param value the value
     */
    public ProtocolBufferOutput writeS32(int key, int value) {
        writeVarint(key << 3 | 0);
        // Zigzag maps small magnitudes to small codes: -1 becomes 1, 1 becomes 2, and -150 becomes
        // 299.
        long v = (value << 1) ^ (value >> 31);
        writeVarint(v);
        return this;
    }

    /**
     * Write a signed long (zigzag).
     * @param key key
     * @param value the value
     */
    public ProtocolBufferOutput writeS64(int key, long value) {
        writeVarint(key << 3 | 0);
        long v = (value << 1) ^ (value >> 63);
        writeVarint(v);
        return this;
    }

    /**
     * Write a fixed 32bit integer.
     * @param key key
     * @param value the value
     */
    public ProtocolBufferOutput writeFixed(int key, int value) {
        // Wire type 5 is four bytes, least significant first.
        writeVarint(key << 3 | 5);
        need(4);
        // Read after need(), because need() may have swapped in a larger array.
        byte[] array = this.array;
        int pos = this.pos;
        array[pos++] = (byte) (value & 0xff);
        array[pos++] = (byte) (value >>> 8 & 0xff);
        array[pos++] = (byte) (value >>> 16 & 0xff);
        array[pos++] = (byte) (value >>> 24 & 0xff);
        this.pos = pos;
        return this;
    }

    /**
     * Write a fixed 32bit integer array.
     * @param key key
     * @param value the value
     */
    public ProtocolBufferOutput writeFixed(int key, int[] value) {
        writeVarint(key << 3 | 2);
        int len = value.length << 2;
        writeVarint(len);
        // One need() covers every element, so the loop never grows the array.
        need(len);
        for (int i = 0; i < value.length; i++) {
            int v = value[i];
            byte[] array = this.array;
            int pos = this.pos;
            array[pos++] = (byte) (v & 0xff);
            array[pos++] = (byte) (v >>> 8 & 0xff);
            array[pos++] = (byte) (v >>> 16 & 0xff);
            array[pos++] = (byte) (v >>> 24 & 0xff);
            this.pos = pos;
        }
        return this;
    }

    /**
     * Write a float.
     * @param key key
     * @param value the value
     */
    public ProtocolBufferOutput write(int key, float value) {
        // Stored as raw IEEE 754 bits; floatToIntBits folds every NaN into one pattern.
        return writeFixed(key, Float.floatToIntBits(value));
    }

    /**
     * Write a fixed 64bit integer.
     * @param key key
     * @param value the value
     */
    public ProtocolBufferOutput writeFixed(int key, long value) {
        // Wire type 1 is eight bytes, least significant first.
        writeVarint(key << 3 | 1);
        need(8);
        byte[] array = this.array;
        int pos = this.pos;
        array[pos++] = (byte) (value & 0xff);
        array[pos++] = (byte) (value >>> 8 & 0xff);
        array[pos++] = (byte) (value >>> 16 & 0xff);
        array[pos++] = (byte) (value >>> 24 & 0xff);
        array[pos++] = (byte) (value >>> 32 & 0xff);
        array[pos++] = (byte) (value >>> 40 & 0xff);
        array[pos++] = (byte) (value >>> 48 & 0xff);
        array[pos++] = (byte) (value >>> 56 & 0xff);
        this.pos = pos;
        return this;
    }

    /**
     * Write a double.
     * @param key key
     * @param value the value
     */
    public ProtocolBufferOutput write(int key, double value) {
        return writeFixed(key, Double.doubleToLongBits(value));
    }

    /**
     * Write a java String.
     * @param key key
     * @param value the value
     */
    public ProtocolBufferOutput write(int key, String value) {
        return write(key, ByteArrayInput.getBytes(value));
    }
    
    /**
     * A null value writes nothing at all, not even the tag.
     */
    public ProtocolBufferOutput writeIfNotNull(int key, String value) {
        if(value != null) {
            write(key, value);
        }
        return this;
    }

    public ProtocolBufferOutput writeIfNotNull(int key, byte[] value) {
        if(value != null) {
            write(key, value);
        }
        return this;
    }

    /**
     * Write an embedded message.
     * @param key key
     * @param value the message to embed
     */
    public ProtocolBufferOutput write(int key, ProtocolBufferOutput value) {
        // Only the first pos bytes of the nested buffer are embedded, as one length-delimited
        // value.
        return write(key, value.array, 0, value.pos);
    }
    
    public ProtocolBufferOutput write(int key, ByteArrayOutput value) {
        return write(key, value.getArray(), 0, value.current());
    }

    /**
     * Write a byte array.
     * @param key key
     * @param value the value
     */
    public ProtocolBufferOutput write(int key, byte[] value) {
        return write(key, value, 0, value.length);
    }

    /**
     * Write a byte array, given position and length.
     * @param key key
     * @param value the array
     * @param pos start position in the array
     * @param len number of bytes to write
     */
    public ProtocolBufferOutput write(int key, byte[] value, int pos, int len) {
        // Checked before the tag is written, so a null leaves the buffer unchanged.
        if (value == null) {
            throw new NullPointerException("value == null");
        }
        // Wire type 2 means a length-delimited value.
        writeVarint(key << 3 | 2);
        write(value, pos, len);
        return this;
    }

    /**
     * Writes 7 bits per byte, lowest group first, with the high bit set on every byte but the
     * last. 150 becomes 0x96 0x01. The unsigned shift makes a negative value end after ten bytes.
     */
    public void writeVarint(final long counter) {
        long val = counter;
        while ((val & ~0x7F) != 0) {
            writeByte(((int) val & 0x7f) | 0x80);
            val >>>= 7;
        }
        writeByte((int) val & 0x7f);
    }

    private void writeByte(int b) {
        need(1);
        array[pos++] = (byte) (b & 0xff);
    }

    /**
     * Write a length prefixed byte array.
     * @param ba the array
     */
    public void write(byte[] ba, int pos, int len) {
        writeVarint(len);
        writeRaw(ba, pos, len);
    }

    /**
     * Write a raw array.
     * @param ba the array
     */
    public void writeRaw(byte[] ba, int pos, int len) {
        // If the range in ba is invalid, arraycopy throws before this.pos moves. The array may
        // already have grown by then.
        need(len);
        System.arraycopy(ba, pos, array, this.pos, len);
        this.pos += len;
    }

    /**
     * Decodes the written bytes again and prints each key. Any failure is printed as a stack trace
     * and not rethrown.
     */
    public void printContent() {
        try {
            byte[] arr = toByteArray();
            ProtocolBufferInput reader = new ProtocolBufferInput(arr);
            for (int key : reader.getKeys()) {
                Object read = reader.get(key);
                System.out.println("Key: " + Integer.toString(key) + " -> " + (read != null ? read.toString() : "null"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        try {
            byte[] arr = toByteArray();
            ProtocolBufferInput reader = new ProtocolBufferInput(arr);
            for (int key : reader.getKeys()) {
                Object read = reader.get(key);
                result.append("Key: " + Integer.toString(key) + " -> " + (read != null ? read.toString() : "null"));
                result.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Writes repeated keys 1, 2 and 5, plus packed and embedded fields, then reads them back. The
     * read results are discarded.
     */
    public static void main(String[] args) {
        ProtocolBufferOutput writer = new ProtocolBufferOutput();
        writer.writeFixed(10, new int[]{1234, 23456, 345678});
        writer.write(11, new int[]{1234, 23456, 345678});
        writer.write(1, 150L);
        writer.write(1, 100L);
        writer.write(1, 50L);
        writer.write(2, "testing");
        writer.write(2, "again");
        writer.write(3, -150L);
        writer.writeS32(4, -150);
        ProtocolBufferOutput out2 = new ProtocolBufferOutput();
        out2.write(1, 150L);
        writer.write(5, out2);
        writer.write(5, out2);
        writer.write(5, out2);

        byte[] arr = writer.toByteArray();
        ProtocolBufferInput reader = new ProtocolBufferInput(arr);
        reader.getFixedInt32Array(10);
        reader.getFixedInt32Array(10);
        reader.getInt32Array(11);
        reader.getInt32Array(11);
        reader.getInt64(1);
        reader.getString(2);
        reader.getStringArray(2);
        reader.getInt64(3);
        reader.getSInt32(4);
        reader.getProtocolBufferInput(5).getInt64(1);
        reader.getProtocolBufferInputArray(5);
        System.out.println();
    }

    /**
     * Same loop as writeVarint without writing: 0 gives 1, 150 gives 2, and any negative value
     * gives 10.
     */
    public static int sizeOfVarint(long counter) {
        long val = counter;
        int size = 1;
        while ((val & ~0x7F) != 0) {
            size++;
            val >>>= 7;
        }
        return size;
    }
}
