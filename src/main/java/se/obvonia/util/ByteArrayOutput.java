/*
 * Builds big-endian binary data in a growable array in the same formats ByteArrayInput reads. Each
 * write appends at pos and calls need first so the buffer can grow. jump and the single-slot
 * save/restore move pos back, so later writes overwrite earlier bytes. toByteArray copies the
 * written prefix, while getArray exposes the live buffer, which may be longer than the data.
 */
package se.obvonia.util;

public class ByteArrayOutput {
    private byte[] array;
    private int pos;
    private int saved_pos;
    
    public ByteArrayOutput() {
        this(32);
    }

    public ByteArrayOutput(int size) {
        array = new byte[size];
        pos = 0;
        saved_pos = -1;
    }

    public int current() {
        return pos;
    }

    /**
     * Range guard for the unsigned writers, so a negative value raises IllegalArgumentException
     * instead of being written as its low bits.
     */
    private void check(long value, int bits) {
        if ((value < 0) || (value > (1L << bits)))
            throw new IllegalArgumentException(value + " out of range for " + bits + " bit value");
    }

    /**
     * Grows to double the capacity, or to exactly pos + length when doubling is not enough,
     * copying only the pos bytes written so far; capacity 32 with pos 30 and a 10-byte write grows
     * to 64.
     */
    private void need(int length) {
        if (array.length - pos >= length)
            return;

        int l = array.length * 2;
        byte[] a = new byte[l < (pos + length) ? (pos + length) : l];
        System.arraycopy(array, 0, a, 0, pos);
        array = a;
    }

    /**
     * Only moves back or stays put, so pos never points past written data.
     */
    public void jump(int pos) {
        if (pos > (int) this.pos)
            throw new IllegalArgumentException("cannot jump past end of data");
        this.pos = pos;
    }

    public void save() {
        saved_pos = pos;
    }

    /**
     * Consumes the saved position, so a second restore without a new save throws.
     */
    public void restore() {
        if (saved_pos < 0) throw new IllegalStateException("no previous state");
        pos = saved_pos;
        saved_pos = -1;
    }

    public void writeU8(int v) {
        check(v, 8);
        need(1);

        array[pos++] = (byte) ((v >>> 0) & 0xff);
    }

    public void writeS8(byte v) {
        need(1);

        array[pos++] = v;
    }

    public void writeBoolean(boolean v) {
        need(1);

        array[pos++] = (byte) (v ? 1 : 0);
    }

    public void writeU16(int v) {
        check(v, 16);
        need(2);

        array[pos++] = (byte) ((v >>> 8) & 0xff);
        array[pos++] = (byte) ((v >>> 0) & 0xff);
    }

    public void writeS16(short v) {
        need(2);

        array[pos++] = (byte) ((v >>> 8) & 0xff);
        array[pos++] = (byte) ((v >>> 0) & 0xff);
    }

    public void writeU32(long v) {
        check(v, 32);
        need(4);

        array[pos++] = (byte) ((v >>> 24) & 0xff);
        array[pos++] = (byte) ((v >>> 16) & 0xff);
        array[pos++] = (byte) ((v >>> 8) & 0xff);
        array[pos++] = (byte) ((v >>> 0) & 0xff);
    }

    public void writeS32(int v) {
        need(4);

        array[pos++] = (byte) ((v >>> 24) & 0xff);
        array[pos++] = (byte) ((v >>> 16) & 0xff);
        array[pos++] = (byte) ((v >>> 8) & 0xff);
        array[pos++] = (byte) ((v >>> 0) & 0xff);
    }

    public void writeS64(long v) {
        need(8);

        array[pos++] = (byte) ((v >>> 56) & 0xff);
        array[pos++] = (byte) ((v >>> 48) & 0xff);
        array[pos++] = (byte) ((v >>> 40) & 0xff);
        array[pos++] = (byte) ((v >>> 32) & 0xff);
        array[pos++] = (byte) ((v >>> 24) & 0xff);
        array[pos++] = (byte) ((v >>> 16) & 0xff);
        array[pos++] = (byte) ((v >>> 8) & 0xff);
        array[pos++] = (byte) ((v >>> 0) & 0xff);
    }

    public void writeDouble(double v) {
        writeS64(Double.doubleToLongBits(v));
    }

    /**
     * Writes the packed form readUPacked expects in the smallest tier: below 2^7 one byte, below
     * 2^14 two bytes led by 10, below 2^21 three bytes led by 110 and below 2^28 four bytes led by
     * 1110. −1 is the lone byte 0xFF, and other negatives or larger values throw. For example, 300
     * ORed with 0x8000 becomes 0x812C, written as 81 2C.
     */
    public void writeUPacked(long v) {
        if (v == -1) {
            writeU8((0x80 + 0x40 + 0x20 + 0x10 + 0x8 + 0x4 + 0x2 + 0x1));
        } else if (v < 0) {
            throw new IllegalArgumentException("Invalid long value: " + v);
        } else if (v < (1 << (7))) {
            writeU8((int) (v));
        } else if (v < (1 << (6 + 8))) {
            v |= (0x80 << 8);
            writeU16((int) (v));
        } else if (v < (1 << (5 + 8 + 8))) {
            // The marker bits sit above the 21-bit value, so the top byte carries 110 followed by
            // the value's high five bits.
            v |= (0x80 + 0x40) << 16;
            writeU8((int) (v >> 16));
            writeU16((int) (v & 0xffff));
        } else if (v < (1 << (4 + 8 + 8 + 8))) {
            v |= ((0x80 + 0x40 + 0x20L) << 24);
            writeU32(v);
        } else {
            // Something is broken...
            throw new IllegalArgumentException("Invalid long value: " + v);
        }
    }

    /**
     * Returns the byte count writeUPacked would produce for v, using the same thresholds, so sizes
     * can be computed before writing.
     */
    public static int sizeOfUPacked(long v) {
        if (v == -1)
            return 1;
        else if (v < 0)
            throw new IllegalArgumentException("Invalid long value: " + v);
        else if (v < (1 << (7))) {
            return 1;
        } else if (v < (1 << (6 + 8))) {
            return 2;
        } else if (v < (1 << (5 + 8 + 8))) {
            return 3;
        } else if (v < (1 << (4 + 8 + 8 + 8))) {
            return 4;
        } else {
            // Something is broken...
            throw new IllegalArgumentException("Invalid long value: " + v);
        }
    }  

    public void writeByteArray(byte[] v, int offset, int length) {
        need(length);

        System.arraycopy(v, offset, array, pos, length);
        pos += length;        
    }

    public void writeByteArray(byte[] v) {
        writeByteArray(v, 0,  v.length);
    }

    /**
     * Takes two hex digits per byte, so "0aff" writes 0A FF; an odd length makes substring throw.
     */
    public void writeHex(String hex) {
        for (int i = 0, l = hex.length(); i < l; i += 2)
            writeU8(Integer.parseInt(hex.substring(i, i + 2), 16));
    }

    /**
     * Appends only the other buffer's written bytes, with no length prefix.
     */
    public void writeByteArrayOutput(ByteArrayOutput out) {
        writeByteArray(out.array, 0, out.pos);
    }

    /**
     * The length prefix is a single byte, hence the limit of 255, and readCountedByteArray reads
     * it back.
     */
    public void writeCountedByteArray(byte[] v) {
        if (v.length > 0xff)
            throw new IllegalArgumentException("Invalid counted string");

        need(1 + v.length);
        array[pos++] = (byte) (0xff & v.length);
        writeByteArray(v, 0, v.length);
    }

    /**
     * Writes the packed length and then the bytes; null is written as the −1 marker so that
     * readPCountedByteArray returns null.
     */
    public void writePCountedByteArray(byte[] v) {
        if (v == null)
            writeUPacked(-1);
        else {
            writeUPacked(v.length);
            writeByteArray(v, 0, v.length);
        }
    }

    public void writePCountedByteArray(byte[] array, int offset, int length) {
        if (array == null)
            writeUPacked(-1);
        else {
            writeUPacked(length);
            writeByteArray(array, offset, length);
        }
    }


    /**
     * Writes only the first current() bytes of the other buffer's array.
     */
    public void writePCountedByteArrayOutput(ByteArrayOutput out) {
        if (out == null)
            writeUPacked(-1);
        else {
            writePCountedByteArray(out.getArray(),0,out.current());
        }
    }

    public void writePCountedProtocolBufferOutput(ProtocolBufferOutput out) {
        if (out == null)
            writeUPacked(-1);
        else {
            writePCountedByteArray(out.getArray(),0,out.current());
        }
    }

    public void writePCountedString(String str) {
        writeString(str);
    }

    public void writeString(String str) {
        if (str == null)
            writePCountedByteArray(null);
        else
            writePCountedByteArray(ByteArrayInput.getBytes(str));
    }
   
    /**
     * Bit i of the presence bitmap marks v[i] as non-null; present arrays are written without a
     * length, so the reader must know each size in advance.
     */
    public void writeByteArrayArray(byte[][] v) {
        int prs = 0;

        // First determine presence/absence bitmap
        for (int c = 0x1, i = 0; i < v.length; i++, c <<= 1) {
            if (v[i] != null)
                prs |= c;
        }

        // Write presence information
        writeUPacked(prs);

        // Write out actual values
        for (int i = 0; i < v.length; i++) {
            if (v[i] != null)
                writeByteArray(v[i]);
        }
    }

    /**
     * Writes a count followed by packed-counted elements, so null elements survive;
     * readByteArrayArrayCount reads this form.
     */
    public void writeByteArrayArrayCount(byte[][] v) {
        writeUPacked(v.length);

        for (int i = 0; i < v.length; i++)
            writePCountedByteArray(v[i]);
    }

    /**
     * Writes the entry count, then each key and its value cast to byte[] as a packed-counted
     * array, in the order keys() returns; readIntegerMap reads this form.
     */
    public void writeIntegerMap(IntegerMap data) {
        int[] keys = data.keys();

        writeUPacked(keys.length);
        for (int i = 0, l = keys.length; i < l; i++) {
            writeUPacked(keys[i]);
            writePCountedByteArray((byte[]) data.get(keys[i]));
        }
    }


    /**
     * A null string writes only the terminator, so it reads back as an empty string; getBytes
     * never emits a zero byte, so the terminator cannot appear inside the text.
     */
    public void writeCString(String str) {
        if (str!=null)
            writeByteArray(ByteArrayInput.getBytes(str));
        writeU8((int)0);
    }

    public byte[] toByteArray() {
        byte[] b = new byte[pos];
        System.arraycopy(array, 0, b, 0, pos);
        return b;
    }

    public byte[] getArray() {
        return array;
    }


}
