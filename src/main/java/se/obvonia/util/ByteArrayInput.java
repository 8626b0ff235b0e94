/*
 * Reads big-endian binary values in sequence from a byte array, advancing a cursor pos that may
 * not pass an exclusive limit end. Primitive readers check the remaining bytes first and throw
 * IndexOutOfBoundsException instead of reading past end. Compound readers build on the packed
 * unsigned integer, whose value −1 marks null for counted arrays and strings. setActive, jump and
 * the single-slot save/restore move pos and end so nested regions can be parsed. Strings use a
 * modified UTF-8 form, decoded and encoded by the static getString and getBytes, which
 * ByteArrayOutput also calls.
 */
package se.obvonia.util;

public class ByteArrayInput {
    private byte[] array;
    private int pos;
    private int end;
    /**
     * Holds the single saved cursor and limit, with −1 meaning nothing is saved.
     */
    private int saved_pos;
    private int saved_end;

    public ByteArrayInput(byte[] array) {
        this(array, 0, array.length);
    }

    /**
     * Reads length bytes starting at offset, and end is exclusive.
     */
    public ByteArrayInput(byte[] array, int offset, int length) {
        this.array = array;
        this.pos = offset;
        this.end = offset + length;
        this.saved_pos = -1;
        this.saved_end = -1;
    }

    public int current() {
        return pos;
    }

    public int remaining() {
        return end - pos;
    }

    /**
     * Every bounds check compares against end, not the array length, so a narrowed active region
     * is enforced.
     */
    private void require(int length) throws IndexOutOfBoundsException {
        if (length > remaining())
            throw new IndexOutOfBoundsException("end of input");
    }

    /**
     * Narrows the readable window to the next length bytes; clearActive widens it to the whole
     * array again, not back to the constructor's limit.
     */
    public void setActive(int length) {
        if (length > array.length - pos) throw new IllegalArgumentException("cannot set active region past end of input");
        end = pos + length;
    }

    public void clearActive() {
        end = array.length;
    }

    /**
     * Moves to an absolute index and also resets end to the array length, which drops any active
     * region.
     */
    public void jump(int pos) {
        if (pos >= array.length) throw new IllegalArgumentException("cannot jump past end of input");
        this.pos = pos;
        this.end = array.length;
    }

    public void save() {
        saved_pos = pos;
        saved_end = end;
    }

    /**
     * Restoring consumes the saved state, so a second restore without a new save throws.
     */
    public void restore() {
        if (saved_pos < 0) throw new IllegalStateException("no previous state");
        pos = saved_pos;
        end = saved_end;

        saved_pos = -1;
        saved_end = -1;
    }

    public boolean readBoolean() throws IndexOutOfBoundsException {
        require(1);

        return (array[pos++] & 0xff) != 0;
    }

    public int readU8() throws IndexOutOfBoundsException {
        require(1);

        return (array[pos++] & 0xff);
    }

    public byte readS8() throws IndexOutOfBoundsException {
        require(1);

        return array[pos++];
    }

    public int readU16() throws IndexOutOfBoundsException {
        require(2);

        return ((((array[pos++] & 0xff) << 8) +
                ((array[pos++] & 0xff) << 0)));
    }

    /**
     * The cast to short restores the sign, so the bytes FF FE give −2.
     */
    public short readS16() throws IndexOutOfBoundsException {
        require(2);

        return (short) (((((array[pos++] & 0xff) << 8) +
                ((array[pos++] & 0xff) << 0))));
    }

    /**
     * The value is built as an int, where a top byte of 0x80 or more turns negative, and is then
     * masked to restore the unsigned range 0 to 2^32−1.
     */
    public long readU32() throws IndexOutOfBoundsException {
        require(4);

        return (long) ((((array[pos++] & 0xff) << 24) +
                ((array[pos++] & 0xff) << 16) +
                ((array[pos++] & 0xff) << 8) +
                ((array[pos++] & 0xff) << 0))) & 0xffffffffL;

    }

    public int readS32() throws IndexOutOfBoundsException {
        require(4);

        return (int) ((((array[pos++] & 0xff) << 24) +
                ((array[pos++] & 0xff) << 16) +
                ((array[pos++] & 0xff) << 8) +
                ((array[pos++] & 0xff) << 0)));
    }

    /**
     * The first byte is left unmasked because its sign-extended upper bits shift out anyway; the
     * lower bytes are masked to stop sign extension.
     */
    public long readS64() throws IndexOutOfBoundsException {
        require(8);

        return ((((long) array[pos++] << 56) +
                ((long) (array[pos++] & 0xff) << 48) +
                ((long) (array[pos++] & 0xff) << 40) +
                ((long) (array[pos++] & 0xff) << 32) +
                ((long) (array[pos++] & 0xff) << 24) +
                ((array[pos++] & 0xff) << 16) +
                ((array[pos++] & 0xff) << 8) +
                ((array[pos++] & 0xff) << 0)));
    }

    public double readDouble() throws IndexOutOfBoundsException {
        return Double.longBitsToDouble(readS64());
    }

    /**
     * The leading one bits of the first byte pick the width: 0xxxxxxx holds 7 bits, 10xxxxxx plus
     * one byte holds 14, 110xxxxx plus two holds 21 and 1110xxxx plus three holds 28, while 0xFF
     * alone means −1 and any other first byte throws. For example, 81 2C gives 0x81 & 0xC0 = 0x80,
     * so the value is (0x01 << 8) | 0x2C = 300.
     */
    public int readUPacked() {
        int b = readU8();
        int v;

        if ((b & 0x80) == 0) {
            v = b;
        } else {
            if ((b & (0x80 + 0x40)) == 0x80) {
                v = ((b & ~(0x80 + 0x40)) << (8)) |
                        readU8();
            } else if ((b & (0x80 + 0x40 + 0x20)) == (0x80 + 0x40)) {
                v = ((b & ~(0x80 + 0x40 + 0x20)) << (16)) |
                        readU16();
            } else if ((b & (0x80 + 0x40 + 0x20 + 0x10)) == (0x80 + 0x40 + 0x20)) {
                v = ((b & ~(0x80 + 0x40 + 0x20 + 0x10)) << (24)) |
                        (readU16() << (8)) | readU8();
            } else if (b != (0x80 + 0x40 + 0x20 + 0x10 + 0x8 + 0x4 + 0x2 + 0x1)) {
                throw new IllegalArgumentException("Invalid packed unsigned integer, first = " + b);
            } else {
                v = -1;
            }
        }
        return v;
    }

    public void readByteArray(byte[] b, int offset, int length) throws IndexOutOfBoundsException {
        require(length);

        System.arraycopy(array, pos, b, offset, length);
        pos += length;
    }

    public byte[] readByteArray(int length) throws IndexOutOfBoundsException {
        require(length);

        byte[] b = new byte[length];
        System.arraycopy(array, pos, b, 0, length);
        pos += length;
        return b;
    }

    /**
     * Reads a packed presence bitmap in which bit i, counting from the lowest, marks element i as
     * present. Present elements carry no length prefix, so sizes must give each length exactly as
     * it was written, and absent elements come back null.
     */
    public byte[][] readByteArrayArray(int[] sizes) {
        int prs = readUPacked();
                        
        byte[][] arr = new byte[sizes.length][];

        for (int c = 0x1, i = 0; i < sizes.length; i++, c <<= 1) {
            if ((prs & c) != 0)
                arr[i] = readByteArray(sizes[i]);
            else
                arr[i] = null;
        }
        return arr;
    }

    public byte[][] readByteArrayArrayCount() {
        int size = readUPacked();
        // Each element needs at least one byte for its packed length, so a count larger than the
        // bytes left is rejected before allocating.
        require(size);
        byte[][] arr = new byte[size][];

        for (int i = 0; i < arr.length; i++)
            arr[i] = readPCountedByteArray();
        return arr;
    }

    public IntegerMap readIntegerMap() {
        int size = readUPacked();
        // Rejects a count that cannot fit in the remaining bytes before the map is sized.
        require(size);
        IntegerMap ret = new IntegerMap(size, 75);

        // Each entry is a packed key followed by a packed-counted value, which may be null.
        for (int i = 0; i < size; i++)
            ret.put(readUPacked(), readPCountedByteArray());
        return ret;
    }

    /**
     * Takes every byte up to end, which may be none.
     */
    public byte[] readByteArray() {
        int length = remaining();
        byte[] b = new byte[length];
        System.arraycopy(array, pos, b, 0, length);
        pos += length;
        return b;
    }

    public byte[] readCountedByteArray() throws IndexOutOfBoundsException {
        require(1);

        // The length is a single byte from 0 to 255, matching the counted form that
        // ByteArrayOutput writes.
        int length = readU8();
        return readByteArray(length);
    }

    public byte[] readPCountedByteArray() throws IndexOutOfBoundsException {
        int length = readUPacked();

        // −1 is the marker written for a null array.
        if (length == -1)
            return null;

        return readByteArray(length);
    }

    public ByteArrayInput readPCountedByteArrayInput() throws IndexOutOfBoundsException {
        byte[] arr = readPCountedByteArray();

        if (arr == null)
            return null;

        return new ByteArrayInput(arr);
    }

    public ProtocolBufferInput readPCountedProtocolBufferInput() throws IndexOutOfBoundsException {
        byte[] arr = readPCountedByteArray();

        if (arr == null)
            return null;

        return new ProtocolBufferInput(arr);
    }


    /**
     * Uses the same encoding as readString.
     */
    public String readPCountedString() throws IndexOutOfBoundsException {
        return readString(); 
    }

    public String readString() throws IndexOutOfBoundsException {
        byte[] byt = readPCountedByteArray();

        if (byt == null)
            return null;
        return getString(byt);
    }

    /**
     * Scans from pos for a zero byte, decodes the bytes before it and steps past the terminator;
     * if the scan finds none it throws IndexOutOfBoundsException.
     */
    public String readCString() throws IndexOutOfBoundsException {
        int len = 0;
        for (int i = pos; i <= end; i++) {
            if ((array[i] & 0xff) == 0) {
                String str = getString(array,pos,len);
                pos+=len+1;
                return str;
            }
            len++;
        }
        throw new IndexOutOfBoundsException("end of input");
    }

    /**
     * Returns the underlying array itself, including bytes outside the current window.
     */
    public byte[] getArray() {
        return array;
    }

    public static String getString(byte bytes[]) {
        return getString(bytes,0,bytes.length);
    }
    /**
     * Decodes one-, two- and three-byte sequences into chars, with the lead byte's high nibble
     * picking the form; for example, C3 A9 gives (0x03 << 6) | 0x29 = U+00E9. Stray continuation
     * bytes, leads from 0xF0 up and truncated or malformed sequences each yield U+FFFD, and
     * decoding resumes at the byte after the lead.
     */
    public static String getString(byte bytes[], int off, int len) {
        StringBuffer buf = new StringBuffer(len);
        for (int i = off, s = off + len, u, b, b1; i < s; ) {
            switch ((u = bytes[i] & 0xff) >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    i++;
                    buf.append((char) u);
                    break;
                case 12:
                case 13:
                    i += 2;
                    // i is advanced first, so i <= s checks that the whole sequence lies in range;
                    // on failure i steps back to just after the lead byte, and the three-byte case
                    // does the same.
                    if ((i <= s) && (((b = bytes[i - 1]) & 0xc0) == 0x80))
                        buf.append((char) (((u & 0x1F) << 6) | (b & 0x3F)));
                    else {
                        i--;
                        buf.append((char) 0xfffd);
                    }
                    break;
                case 14:
                    i += 3;
                    if ((i <= s) && (((b = bytes[i - 2]) & 0xc0) == 0x80) && (((b1 = bytes[i - 1]) & 0xc0) == 0x80))
                        buf.append((char) (((u & 0x0F) << 12) | ((b & 0x3F) << 6) | (b1 & 0x3F << 0)));
                    else {
                        i -= 2;
                        buf.append((char) 0xfffd);
                    }
                    break;
                default:
                    i++;
                    buf.append((char) 0xfffd);
            }
        }
        return buf.toString();
    }

    /**
     * Counts the encoded size first so the array is allocated once, then fills it. Chars 1 to 0x7F
     * take one byte, 0 and chars up to 0x7FF take two, and the rest take three. NUL therefore
     * becomes C0 80 and the output never holds a zero byte, which keeps C-string terminators
     * unambiguous, and each surrogate char is encoded on its own.
     */
    public static byte[] getBytes(String str) {
        int len = str.length();
        char ac[] = new char[len];
        str.getChars(0, len, ac, 0);
        byte abyte0[];
        {
            int i;
            i = 0;
            for (int j = 0; j < len; j++)
            {
                char c = ac[j];
                if (c >= '\001' && c <= '\177')
                    i++;
                else
                if (c > '\u07FF')
                    i += 3;
                else
                    i += 2;
            }

            abyte0 = new byte[i];
            int k = 0;
            for (int i1 = 0; i1 < len; i1++)
            {
                char c1 = ac[i1];
                if (c1 >= '\001' && c1 <= '\177')
                {
                    abyte0[k++] = (byte)c1;
                } else
                {
                    if (c1 <= '\u07FF')
                    {
                        // For example, é (0xE9) gives 0xC0 | 3 = C3 and then 0x80 | 0x29 = A9.
                        abyte0[k++] = (byte)(0xc0 | 0x1f & c1 >> 6);
                        abyte0[k++] = (byte)(0x80 | 0x3f & c1 >> 0);
                    } else
                    {
                        abyte0[k++] = (byte)(0xe0 | 0xf & c1 >> 12);
                        abyte0[k++] = (byte)(0x80 | 0x3f & c1 >> 6);
                        abyte0[k++] = (byte)(0x80 | 0x3f & c1 >> 0);
                    }
                }
            }

        }
        return abyte0;
    }
}
