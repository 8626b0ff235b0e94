/*
 * Decodes a protocol-buffer-style wire-format byte buffer into a map from field number to value,
 * then serves typed getters over that map. The constructors call init, which reads every key/value
 * pair up front, with readVarint, readFixed32, readFixed64 and readByteArray advancing the shared
 * pos towards end. A field seen more than once is gathered into a Vector. All getters read through
 * get, which swaps such a Vector for an Object[] in the map, and most primitive-array getters
 * store their decoded array back in place, so the map changes as it is read and those methods are
 * synchronized. Static helpers print raw buffers and read one varint from a stream.
 */
package se.obvonia.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

// Repeated fields are collected in a java.util.Vector and turned into an
// Object[] on first access.
// Throws IllegalArgumentException when an expected field is not found.
public class ProtocolBufferInput {

    /**
     * Prefix of the IllegalArgumentException message thrown when a required field is absent or, in
     * the array getters, stored as a type they cannot convert; the field number is appended.
     */
    private static final String FIELD_NOT_FOUND = "Field not found key=";

    /**
     * Wire types carried in the low three bits of each key varint; readValue0 accepts only these
     * four and rejects every other tag.
     */
    public final static int TYPE_VARINT		 = 0;
    public final static int TYPE_FIXED_64BIT = 1;
    public final static int TYPE_LENGTH_DELIMITED = 2;
    public final static int TYPE_FIXED_32BIT = 5;

    public final static int PRIVATE_KEY_START = 16384;
    public final static int PRIVATE_KEY_END = 16400;

    /**
     * Buffer being decoded, held by reference rather than copied, so getInput returns the whole
     * array even when only a slice was parsed.
     */
    protected byte array[];
    /**
     * Next byte to read; every read helper advances it, and require compares the bytes left
     * against end before each read.
     */
    protected int pos;
    /**
     * Exclusive limit, start plus length, so parsing a slice stops there rather than at
     * array.length.
     */
    protected int end;

    /**
     * Maps field number to a Long for varint and fixed64, an Integer for fixed32, a byte[] for
     * length-delimited data, a Vector when a number repeats, and later an Object[] or primitive
     * array once getters have converted the entry.
     */
    protected IntegerMap map;

    /**
     * Leaves array and map null; the static helpers set array and end themselves and use only the
     * read methods, while createEmpty supplies a map.
     */
    protected ProtocolBufferInput() { };

    /**
     * An instance with an empty map and no buffer, so getters find no fields, toString prints {}
     * and getInput returns null.
     */
    public static ProtocolBufferInput createEmpty() {
        ProtocolBufferInput pi = new ProtocolBufferInput();
        pi.map = new IntegerMap<Object>();
        return pi;
    }

    /**
     * Parses the whole array; a malformed buffer makes the constructor throw, for example
     * IndexOutOfBoundsException from require or IllegalArgumentException for a bad tag.
     */
    public ProtocolBufferInput(final byte [] rowdata) {
        init(rowdata, 0, rowdata.length);
    }

    /**
     * Parses only data[start, start+length); bytes outside the slice are ignored but stay
     * referenced through array.
     */
    public ProtocolBufferInput(byte data[], int start, int length) {
        init(data,start,length);
    }
    
    protected void init(byte data[], int start, int length) {
        array = data;
        pos = start;
        end = start + length;
        // Fills a local map and assigns this.map only after the whole range has parsed, so a parse
        // failure never leaves a half-filled map on the instance.
        IntegerMap map = new IntegerMap<Object>();
        // Each readValue call consumes one complete key/value pair; the loop ends when pos reaches
        // end, and a pair that overruns end throws from require instead.
        while (remaining() > 0) {
            readValue(map);
        }
        this.map = map;
    }
    
    /**
     * The array content must not be changed while this instance is in use.
     * @return the actual byte buffer
     */
    public byte [] getInput() {
        return array;
    }

    /**
     * Reads one field and merges it into map, returning its field number. Example: key byte 0x08
     * gives tag 0 (varint) and field 1; key 0x12 gives tag 2 (length-delimited) and field 2.
     */
    protected long readValue(IntegerMap map) {
        long key = readVarint();
        int tag = (int)(key & 7);
        key = key >> 3;
        Object value = readValue0(tag);
        // A first occurrence is stored as is, a second wraps both values in a new Vector, and
        // later ones are appended, so wire order is preserved.
        Object obj = map.get((int)key);
        if (obj!=null) {
            if (obj instanceof Vector) {
                ((Vector)obj).add(value);
                return key;
            }
            Vector v = new Vector();
            v.add(obj);
            v.add(value);
            value = v;
        }
        map.put((int)key, value);
        return key;
    }


    protected Object readValue0(int tag) {
        switch(tag) {
            // Varint and fixed64 values are both boxed as Long, so getters cannot tell them apart;
            // fixed32 becomes Integer, which getInteger and getFixedInt32 expect.
            case TYPE_VARINT: return new Long(readVarint());
            case TYPE_FIXED_64BIT: return new Long(readFixed64());
            case TYPE_LENGTH_DELIMITED: return readByteArray();
            case TYPE_FIXED_32BIT: return new Integer(readFixed32());


        }
        // Tags 3, 4, 6 and 7 reach this line, so any group field aborts the whole parse.
        throw new IllegalArgumentException("Invalid type="+tag);
    }

    public String toString() {
        return toString("");
    }

    /**
     * Prints one nesting level; pre indents entries two spaces deeper than the closing brace,
     * which is why the brace uses pre.substring(2).
     */
    private String toString(String pre) {
        if (map.size()==0) {
            return "{}";
        }
        StringBuilder builder = new StringBuilder();
        builder.append('{');
        pre = pre+"  ";
        // Key order is whatever IntegerMap.keys returns; the loop below has no bound check and
        // ends when keys[i] throws ArrayIndexOutOfBoundsException after the last key.
        int[] keys = map.keys();
        int i = 0;
        try {
    	    for(; true; i++) {
    	        int key = keys[i];
    	        this.toString(builder, pre, key, map.get(key));
    	    }
        } catch (ArrayIndexOutOfBoundsException e) {
            // stop
        }
        return builder.append('\n').append(pre.substring(2)).append('}').toString();
    }


    /**
     * Prints one key=value entry, expanding a Vector or byte[][] into one entry per element under
     * the same key.
     */
    private void toString(StringBuilder builder, String pre, int key, Object v) {
        if (v instanceof Vector) {
            Vector vector = (Vector)v;
            for(int i=0; i<vector.size(); i++) {
                this.toString(builder, pre, key, vector.get(i));
            }
            return;
        } else if (v instanceof byte[][]) {
            byte des[][] = (byte[][])v;
            for(int i=0; i<des.length; i++) {
                this.toString(builder, pre, key, des[i]);
            }
            return;
        } else {
            // Before the first entry builder holds only '{', so a length above 1 means an earlier
            // entry exists and needs a separating comma.
            if (builder.length()>1) {
                builder.append(',');
            }
            builder.append('\n').append(pre);
            builder.append(key);
            builder.append('=');
            if (v==this) {
                builder.append("(this PB)");
                return;
            } else {
                if (v instanceof byte[]) {
                    // Length-delimited bytes are first tried as a nested message; if parsing
                    // throws, they are shown as hex plus a string rendering, while string bytes
                    // that happen to parse as fields print as a nested message.
                    try {
                        builder.append((new ProtocolBufferInput((byte[])v)).toString(pre));
                    } catch (Exception e) {
                        builder.append("HEX:").append(StringUtils.hexEncode((byte[])v)).append("  \"").append(ByteArrayInput.getString((byte[])v)).append('"');
                    }
                } else {
                    builder.append(v.toString());
                }
            }
        }
    }

    protected int remaining() {
        return end - pos;
    }

    /**
     * Every fixed-size read and readByteArray call this before touching array, so a short buffer
     * throws IndexOutOfBoundsException rather than reading past end.
     */
    private void require(int len)
    throws IndexOutOfBoundsException
    {
        if (len > this.remaining()) {
            throw new IndexOutOfBoundsException("End of input");
        }
    }

    /**
     * Reads little-endian groups of seven bits, each byte's high bit meaning another byte follows.
     * Example: bytes 0x96 0x01 give 0x16 = 22 at shift 0, then 1 << 7 = 128 is ORed in, returning
     * 150.
     */
    private long readVarint() {
        int shift = 0;
        long result = 0;
        // shift takes the values 0, 7, ... 63, so at most ten bytes are read before the too-long
        // exception; bits shifted past 63 are lost.
        while (shift <= 64) {
            long b = readByte();
            // The final byte, whose high bit is clear, is ORed in unmasked at the current shift;
            // earlier bytes contribute only their low seven bits.
            if ((b & 0x80) == 0) {
                return ((b << shift) | result);
            }
            result |= ((b & 0x7f) << shift);
            shift = shift + 7;
        }
        throw new IllegalArgumentException("Variable length quantity is too long");
    }

    private long readFixed64() {
        // Little-endian: the first byte is least significant.
        require(8);
        int i0 = array[pos++];
        int i1 = array[pos++];
        int i2 = array[pos++];
        int i3 = array[pos++];
        int i4 = array[pos++];
        int i5 = array[pos++];
        int i6 = array[pos++];
        int i7 = array[pos++];
        // The first three terms fit in an int; from the fourth on, the cast to long keeps a shift
        // of 24 or more from reaching the int sign bit. The top byte needs no mask because its
        // sign-extension bits fall off the left of the long.
        return ((((i0&0xff)<<0) + ((i1&0xff)<<8) + ((i2&0xff)<<16) + ((long)(i3&0xff)<<24))
            + ((long)(i4&0xff)<<32) + ((long)(i5&0xff)<<40) + ((long)(i6&0xff)<<48) + ((long)(i7)<<56));
    }

    private int readFixed32() {
        require(4);
        int i0 = array[pos++];
        int i1 = array[pos++];
        int i2 = array[pos++];
        int i3 = array[pos++];
        // Shifting the last byte into bits 24 to 31 yields a negative int when its top bit is set,
        // giving the signed 32-bit value; bytes FF FF FF FF give -1.
        return (((i0&0xff)<<0) + ((i1&0xff)<<8) + ((i2&0xff)<<16) + ((i3&0xff)<<24));
    }

    /**
     * Reads a varint length, then copies that many bytes into a new array, so the returned value
     * shares no storage with the input buffer.
     */
    protected byte [] readByteArray() {
        int length = (int)readVarint();
        require(length);
        byte [] arg = new byte[length];
        System.arraycopy(array,pos,arg,0,length);
        pos += length;
        return arg;
    }

    private int readByte() {
        require(1);
        // Masking makes the result 0 to 255, so readVarint's 0x80 test sees the unsigned byte.
        return (array[pos++] & 0xff);
    }

    /**
     * Converts the Vector of repeated values to an Object[] and writes it back, so the copy
     * happens only on first access and later calls get the same array.
     */
    private Object[] toArray(int type, Vector obj) {
        Object[] ret = new Object[obj.size()];
        obj.copyInto(ret);
        map.put(type, ret);
        return ret;
    }

    public int[] getKeys() {
        // Each field number appears once here even when its field repeated.
        return map.keys();
    }

    /**
     * Synchronized because it may replace a map entry. Returns an Object[] for a repeated field,
     * the single value otherwise, or whatever an array getter stored earlier.
     */
    synchronized public Object get(int typ) {
        Object obj = map.get(typ);
        if (obj instanceof Vector) {
            return toArray(typ, (Vector)obj);
        }
        return obj;
    }

    /**
     * For a field seen once the stored value is not an Object[], so the cast throws
     * ClassCastException; an absent field gives null.
     */
    public Object[] getArray(int type) {
        return (Object[])get(type);
    }

    public boolean getBoolean(int type) {
        // Any nonzero varint counts as true; an absent field throws through getInt64.
        return 0L!=getInt64(type);
    }
    public boolean getBoolean(int type, boolean def) {
        // The default is turned into 1 or 0 so it passes the same nonzero test.
        return 0L!=getInt64(type, (def?1L:0L));
    }
    public Boolean getBooleanObject(int type) {
        Long tmp = getLong(type);
        if (tmp==null) {
            return null;
        } else {
            return Boolean.valueOf(0L!=tmp.longValue());
        }
    }

    /**
     * For a repeated field the last occurrence wins. A stored value that is not a Long, such as a
     * fixed32 Integer or a byte[], makes the cast throw ClassCastException.
     */
    public Long getLong(int type) {
        Object g = get(type);
        if (g instanceof Object[]) {
            Object[] tmps = (Object[])g;
            return (Long)tmps[tmps.length-1];
        } else {
            return (Long)g;
        }
    }

    /**
     * Builds a fresh Long[] on each call and writes nothing back; a single occurrence gives a
     * one-element array.
     */
    public Long[] getLongArray(int type) {
        Object g = get(type);
        if (g instanceof Object[]) {
            Object[] tmps = (Object[])g;
            Long[] lar = new Long[tmps.length];
            System.arraycopy(tmps, 0, lar, 0, tmps.length);
            return lar;
        } else {
            if (g==null) {
                return null;
            }
            return new Long[] {(Long)g};
        }
    }

    public long getInt64(int type) {
        Long tmp = getLong(type);
        if (tmp==null) {
            throw new IllegalArgumentException(FIELD_NOT_FOUND + type);
        }
        return tmp.longValue();
    }
    public long getInt64(int type, long def) {
        Long tmp = getLong(type);
        if (tmp==null) return def;
        return tmp.longValue();
    }

    /**
     * Accepts unpacked repeats and packed encoding, where one length-delimited value holds
     * back-to-back varints. Example: stored byte[] {01, 96 01} yields {1, 150}. The decoded long[]
     * replaces the stored value, so later calls return that same array, and getLong on this field
     * then fails its Long cast.
     */
    synchronized public long[] getInt64Array(int type) {
        {
            Object obj = get(type);
            if (obj instanceof long[]) { return (long[])obj; }
            if (obj==null) { return null; }
            if (obj instanceof Long) { return new long[] { ((Long)obj).longValue() }; }
            if (obj instanceof byte[]) {
                ArrayList list = new ArrayList();
                getInt64Array(list, (byte[])obj);
                long [] ret = getInt64Array(list);
                map.put(type, ret);
                return ret;
            }
            if (obj instanceof byte[][]) {
                byte [][] bar = (byte[][])obj;
                ArrayList list = new ArrayList();
                for(int i=0; i<bar.length; i++) {
                    getInt64Array(list, bar[i]);
                }
                long [] ret = getInt64Array(list);
                map.put(type, ret);
                return ret;
            }
            // Occurrences may mix packed and unpacked forms; elements that are neither Long nor
            // byte[], such as fixed32 Integers, are skipped.
            if (obj instanceof Object[]) {
                Object[] oar = (Object[])obj;
                ArrayList list = new ArrayList();
                for(int i=0; i<oar.length; i++) {
                    Object o = oar[i];
                    if (o instanceof Long) {
                        list.add(new Long(((Long)o).longValue()));
                    } else if (o instanceof byte[]) {
                        getInt64Array(list, (byte[])o);
                    }
                }
                long [] ret = getInt64Array(list);
                map.put(type, ret);
                return ret;
            }
            // Reached for other stored types, such as a lone Integer from a fixed32 field.
            throw new IllegalArgumentException(FIELD_NOT_FOUND + type);
        }
    }
    /**
     * Decodes a packed varint run with a scratch instance whose pos starts at 0 and whose end is
     * the chunk length; a truncated last varint throws IndexOutOfBoundsException from require.
     */
    final private static void getInt64Array(ArrayList list, byte [] value) {
        ProtocolBufferInput broll = new ProtocolBufferInput();
        broll.array = value;
        broll.end = value.length;
        while (broll.remaining()>0) {
            list.add(new Long(broll.readVarint()));
        }
    }
    /**
     * Unboxes the collected values; every element must be a Long.
     */
    final private static long[] getInt64Array(ArrayList v) {
        int len = v.size();
        long [] rar = new long[len];
        for(int i=0; i<len; i++) {
            rar[i] =  ((Long)v.get(i)).longValue();
        }
        return rar;
    }

    public long getFixedInt64(int type) {
        // fixed64 values are stored as Long just like varints, so this is the same lookup as
        // getInt64.
        return getInt64(type);
    }
    public long getFixedInt64(int type, long def) {
        return getInt64(type, def);
    }

    public double getDouble(int type) {
        // Reinterprets the 64 stored bits as an IEEE 754 double; an absent field throws.
        return Double.longBitsToDouble(getFixedInt64(type));
    }
    public double getDouble(int type, double def) {
        Long tmp = getLong(type);
        if (tmp==null) return def;
        return Double.longBitsToDouble(tmp.longValue());
    }

    /**
     * Handles only unpacked doubles, each occurrence a fixed64 Long; a packed byte[] value is not
     * decoded and reaches the exception. An Object[] result replaces the stored value.
     */
    synchronized public double[] getDoubleArray(int type) {
        Object obj = get(type);
        if (obj instanceof double[]) { return (double[])obj; }
        if (obj==null) { return null; }
        if (obj instanceof Long) { return new double[] { Double.longBitsToDouble(((Long)obj).longValue()) }; }
        if (obj instanceof Object[]) {
            Object[] oar = (Object[])obj;
            int len = oar.length;
            double [] rar = new double[len];
            for(int i=0; i<len; i++) {
                rar[i] = Double.longBitsToDouble(((Long)oar[i]).longValue());
            }
            map.put(type, rar);
            return rar;
        }
        throw new IllegalArgumentException(FIELD_NOT_FOUND + type);
    }

    public Integer getInteger(int type) {
        // Returns the fixed32 Integer as stored; a repeated field is an Object[], so the cast
        // throws ClassCastException.
        return (Integer)get(type);
    }
    public int getInt32(int type) {
        Long tmp = getLong(type);
        if (tmp==null) {
            throw new IllegalArgumentException(FIELD_NOT_FOUND + type);
        }
        // Keeps the low 32 bits of the varint, so a negative int32 sent as a ten-byte varint of
        // all ones comes back as -1.
        return (int)tmp.longValue();
    }
    public int getInt32(int type, int def) {
        Long tmp = getLong(type);
        if (tmp==null) return def;
        return (int)tmp.longValue();
    }

    /**
     * Same paths as getInt64Array but each value is truncated to int, and the int[] result
     * replaces the stored value.
     */
    synchronized public int[] getInt32Array(int type) {
        Object obj = get(type);
        if (obj instanceof int[]) { return (int[])obj; }
        if (obj==null) { return null; }
        if (obj instanceof Long) { return new int[] { (int)((Long)obj).longValue() }; }
        if (obj instanceof byte[]) {
            ArrayList list = new ArrayList();
            getInt32Array(list, (byte[])obj);
            int [] ret = getInt32Array(list);
            map.put(type, ret);
            return ret;
        }
        if (obj instanceof byte[][]) {
            byte [][] bar = (byte[][])obj;
            ArrayList list = new ArrayList();
            for(int i=0; i<bar.length; i++) {
                getInt32Array(list, bar[i]);
            }
            int [] ret = getInt32Array(list);
            map.put(type, ret);
            return ret;
        }
        if (obj instanceof Object[]) {
            Object[] oar = (Object[])obj;
            ArrayList list = new ArrayList();
            for(int i=0; i<oar.length; i++) {
                Object o = oar[i];
                if (o instanceof Long) {
                    list.add(new Integer(((Long)o).intValue()));
                } else if (o instanceof byte[]) {
                    getInt32Array(list, (byte[])o);
                }
            }
            int [] ret = getInt32Array(list);
            map.put(type, ret);
            return ret;
        }
        throw new IllegalArgumentException(FIELD_NOT_FOUND + type);
    }
    /**
     * Decodes a packed varint run, truncating each value to int.
     */
    final private static void getInt32Array(ArrayList list, byte [] value) {
        ProtocolBufferInput broll = new ProtocolBufferInput();
        broll.array = value;
        broll.end = value.length;
        while (broll.remaining()>0) {
            list.add(new Integer((int)broll.readVarint()));
        }
    }
    final private static int[] getInt32Array(ArrayList v) {
        int len = v.size();
        int [] rar = new int[len];
        for(int i=0; i<len; i++) {
            rar[i] =  ((Integer)v.get(i)).intValue();
        }
        return rar;
    }

    /**
     * Reads the fixed32 Integer; an absent field throws.
     */
    public int getFixedInt32(int type) {
        Integer tmp = getInteger(type);
        if (tmp==null) {
            throw new IllegalArgumentException(FIELD_NOT_FOUND + type);
        }
        return tmp.intValue();
    }
    public int getFixedInt32(int type, int def) {
        Integer tmp = getInteger(type);
        if (tmp==null) return def;
        return tmp.intValue();
    }

    /**
     * Checks Integer and Object[] before a stored int[]; an absent field falls through to return
     * null at the end, and other types throw.
     */
    synchronized public int[] getFixedInt32Array(int type) {
        Object obj = get(type);
        if (obj instanceof Integer) { return new int[] { ((Integer)obj).intValue() }; }
        if (obj instanceof Object[]) {
            Object[] oar = (Object[])obj;
            int len = oar.length;
            int [] rar = new int[len];
            for(int i=0; i<len; i++) {
                rar[i] = ((Integer)oar[i]).intValue();
            }
            map.put(type, rar);
            return rar;
        }
        if (obj instanceof int[]) { return (int[])obj; }
        // Packed fixed32: each four bytes form one little-endian int. Example: bytes 01 00 00 00
        // 02 00 00 00 give {1, 2}.
        if (obj instanceof byte[]) {
            byte [] buf = (byte[])obj;
            // Integer division drops a trailing group of one to three bytes.
            int len = buf.length/4;
            int [] ret = new int[len];
            int pos = 0;
            for(int i=0; i<len; i++) {
                int i0 = buf[pos++];
                int i1 = buf[pos++];
                int i2 = buf[pos++];
                int i3 = buf[pos++];
                ret[i] = (((i0&0xff)<<0) + ((i1&0xff)<<8) + ((i2&0xff)<<16) + ((i3&0xff)<<24));
            }
            map.put(type, ret);
            return ret;
        }
        if (obj instanceof byte[][]) {
            byte [][] bar = (byte[][])obj;
            Vector v = new Vector();
            for(int i=0; i<bar.length; i++) {
                readFixed32Array(v, bar[i]);
            }
            int len = v.size();
            int [] ret = new int[len];
            for(int i=0; i<len; i++) {
                ret[i] = ((Integer)v.get(i)).intValue();
            }
            map.put(type, ret);
            return ret;
        }
        if (obj!=null) {
            throw new IllegalArgumentException(FIELD_NOT_FOUND + type);
        }
        return null;
    }
    /**
     * Appends each complete four-byte little-endian group of buf as an Integer; leftover bytes are
     * ignored.
     */
    final private static void readFixed32Array(Vector v, byte [] buf) {
        int pos = 0;
        for(int i=0; i<buf.length/4; i++) {
            int i0 = buf[pos++];
            int i1 = buf[pos++];
            int i2 = buf[pos++];
            int i3 = buf[pos++];
            v.add(new Integer((((i0&0xff)<<0) + ((i1&0xff)<<8) + ((i2&0xff)<<16) + ((i3&0xff)<<24))));
        }
    }

    public float getFloat(int type) {
        // Reinterprets the stored fixed32 bits as an IEEE 754 float.
        return Float.intBitsToFloat(getFixedInt32(type));
    }
    public float getFloat(int type, float def) {
        Integer tmp = getInteger(type);
        if (tmp==null) return def;
        return Float.intBitsToFloat(tmp.intValue());
    }

    /**
     * Zigzag-decodes the varint; stored 3 gives -2 and stored 4 gives 2.
     */
    public long getSInt64(int type) {
        Long tmp = getLong(type);
        if (tmp==null) {
            throw new IllegalArgumentException(FIELD_NOT_FOUND + type);
        }
        return getSInt64FromZigZag(tmp);
    }
    public long getSInt64(int type, long def) {
        Long tmp = getLong(type);
        if (tmp==null) return def;
        return getSInt64FromZigZag(tmp);
    }
    public int getSInt32(int type) {
        // Decodes as a long and keeps the low 32 bits.
        long tmp = getSInt64(type);
        return (int)tmp;
    }
    public int getSInt32(int type, int def) {
        // def is passed as the long default, so an absent field returns def unchanged after the
        // cast.
        long tmp = getSInt64(type, def);
        return (int)tmp;
    }

    /**
     * Same paths as getInt32Array, but each value is zigzag-decoded before truncation; the int[]
     * result replaces the stored value.
     */
    synchronized public int[] getSInt32Array(int type) {
        Object obj = get(type);
        if (obj instanceof int[]) { return (int[])obj; }
        if (obj==null) { return null; }
        if (obj instanceof Long) { return new int[] { (int)getSInt64FromZigZag(((Long)obj).longValue()) }; }
        // A fixed32 Integer is zigzag-decoded here as well.
        if (obj instanceof Integer) { return new int[] { (int)getSInt64FromZigZag(((Integer)obj).intValue()) }; }
        if (obj instanceof byte[]) {
            byte [] bar = (byte[])obj;
            ArrayList list = new ArrayList();
            readSInt32Array(list, bar);
            int [] ret = getInt32Array(list);
            map.put(type, ret);
            return ret;
        }
        if (obj instanceof byte[][]) {
            byte [][] bar = (byte[][])obj;
            ArrayList list = new ArrayList();
            for(int i=0; i<bar.length; i++) {
                readSInt32Array(list, bar[i]);
            }
            int [] ret = getInt32Array(list);
            map.put(type, ret);
            return ret;
        }
        if (obj instanceof Object[]) {
            Object[] oar = (Object[])obj;
            ArrayList list = new ArrayList();
            for(int i=0; i<oar.length; i++) {
                Object o = oar[i];
                if (o instanceof Long) {
                    list.add(new Integer(((int)getSInt64FromZigZag(((Long)o).longValue()))));
                } else if (o instanceof byte[]) {
                    readSInt32Array(list, (byte[])o);
                }
            }
            int [] ret = getInt32Array(list);
            map.put(type, ret);
            return ret;
        }
        throw new IllegalArgumentException(FIELD_NOT_FOUND + type);
    }

    /**
     * Keeps occurrence boundaries: each occurrence becomes one row, a packed byte[] giving its
     * decoded values and a single varint a one-element row. Example: packed {02, 04} then a varint
     * 3 give {{1, 2}, {-2}}. The matrix replaces the stored value.
     */
    synchronized public int[][] getSInt32Matrix(int type) { // int[][] matrix = new int[][] {{1,2},{3,4},{5,6}};
        Object obj = get(type);
        if (obj==null) return null;
        if (obj instanceof int[][]) return (int[][])obj;
        if (obj instanceof Long) return new int[][]{{(int)getSInt64FromZigZag(((Long)obj).longValue())}};
        if (obj instanceof Integer) return new int[][]{{(int)getSInt64FromZigZag(((Integer)obj).intValue())}};
        if (obj instanceof byte[]) {
            byte [] bar = (byte[])obj;
            ArrayList list = new ArrayList();
            readSInt32Array(list, bar);
            int[][] ret = new int[1][];
            ret[0] = getInt32Array(list);
            map.put(type, ret);
            return ret;
        }
        if (obj instanceof Object[]) {
            Object[] oar = (Object[])obj;
            ArrayList list = new ArrayList();
            for(int i=0; i<oar.length; i++) {
                Object o = oar[i];
                if (o instanceof Long) {
                    list.add(new int[]{((int)getSInt64FromZigZag(((Long)o).longValue()))});
                } else if (o instanceof byte[]) {
                    ArrayList l = new ArrayList();
                    readSInt32Array(l, (byte[])o);
                    list.add(getInt32Array(l));
                }
            }
            int [][] ret = new int[list.size()][];
            list.toArray(ret);
            map.put(type, ret);
            return ret;
        }
        throw new IllegalArgumentException(FIELD_NOT_FOUND + type);
    }

    /**
     * Decodes a packed run of zigzag varints into ints.
     */
    private static void readSInt32Array(ArrayList list, byte [] buf) {
        ProtocolBufferInput b = new ProtocolBufferInput();
        b.array = buf;
        b.end = buf.length;
        while (b.remaining()>0) {
            list.add(new Integer((int)getSInt64FromZigZag(b.readVarint())));
        }
    }

    /**
     * For a repeated field the last occurrence wins; a stored Long makes the cast throw
     * ClassCastException.
     */
    public byte[] getByteArray(int type) {
        Object g = get(type);
        if (g instanceof Object[]) {
            Object[] tmps = (Object[])g;
            return (byte[])tmps[tmps.length-1];
        } else {
            return (byte[])g;
        }
    }

    /**
     * Builds a fresh byte[][] on each call without writing back; a single occurrence gives a
     * one-element array.
     */
    public byte[][] getByteArrayArray(int type) {
        Object g = get(type);
        if (g instanceof Object[]) {
            Object[] tmps = (Object[])g;
            byte[][] bar = new byte[tmps.length][];
            System.arraycopy(tmps, 0, bar, 0, tmps.length);
            return bar;
        } else {
            if (g==null) {
                return null;
            } else {
                return new byte[][]{(byte [])g};
            }
        }
    }

    /**
     * Converts the last occurrence's bytes with ByteArrayInput.getString; an absent field gives
     * null.
     */
    public String getString(int type) {
        byte [] bytes = getByteArray(type);
        if (bytes==null) return null;
        return ByteArrayInput.getString(bytes);
    }

    public String getString(int type, String def) {
        byte [] bytes = getByteArray(type);
        if (bytes==null) return def;
        return ByteArrayInput.getString(bytes);
    }

    /**
     * Converts every occurrence in wire order; each element must be a byte[].
     */
    public String[] getStringArray(int type) {
        Object g = get(type);
        if (g instanceof Object[]) {
            Object[] oar = (Object[])g;
            String[] sar = new String[(oar.length)];
            for(int i=0; i<oar.length; i++) {
                sar[i] = ByteArrayInput.getString((byte [])oar[i]);
            }
            return sar;
        } else {
            if (g==null) {
                return null;
            } else {
                return new String[]{ByteArrayInput.getString((byte [])g)};
            }
        }
    }

    /**
     * Parses the last occurrence's bytes as a nested message, building a new instance on each
     * call.
     */
    public ProtocolBufferInput getProtocolBufferInput(int type) {
        byte [] bytes = getByteArray(type);
        if (bytes==null) return null;
        return new ProtocolBufferInput(bytes);
    }

    /**
     * Parses each occurrence into its own nested instance, in wire order.
     */
    public ProtocolBufferInput[] getProtocolBufferInputArray(int type) {
        Object g = get(type);
        if (g instanceof Object[]) {
            Object[] oar = (Object[])g;
            ProtocolBufferInput[] sar = new ProtocolBufferInput[(oar.length)];
            for(int i=0; i<oar.length; i++) {
                sar[i] = new ProtocolBufferInput((byte [])oar[i]);
            }
            return sar;
        } else {
            if (g==null) {
                return null;
            } else {
                return new ProtocolBufferInput[]{new ProtocolBufferInput((byte [])g)};
            }
        }
    }

    /**
     * Wraps the last occurrence's bytes in a new ByteArrayInput.
     */
    public ByteArrayInput getByteArrayInput(int type) {
        byte [] bytes = getByteArray(type);
        if (bytes==null) return null;
        return new ByteArrayInput(bytes);
    }

    public ByteArrayInput[] getByteArrayInputArray(int type) {
        Object g = get(type);
        if (g instanceof Object[]) {
            Object[] oar = (Object[])g;
            ByteArrayInput[] sar = new ByteArrayInput[(oar.length)];
            for(int i=0; i<oar.length; i++) {
                sar[i] = new ByteArrayInput((byte [])oar[i]);
            }
            return sar;
        } else {
            if (g==null) {
                return null;
            } else {
                return new ByteArrayInput[]{new ByteArrayInput((byte [])g)};
            }
        }
    }

    /**
     * Decodes a varint the same way as the instance readVarint, taking its bytes one at a time
     * from IOUtils.read.
     */
    public static long readVarint(InputStream in)
    throws IOException
    {
        int shift = 0;
        long result = 0;
        while (shift <= 64) {
            long b = IOUtils.read(in);
            if ((b & 0x80) == 0) {
                return ((b << shift) | result);
            }
            result |= ((b & 0x7f) << shift);
            shift = shift + 7;
        }
        throw new IllegalArgumentException("Variable length quantity is too long");
    }

    public static String toString(byte [] data) {
        return toString(data, 0, data.length);
    }
    /**
     * Prints data[offs, offs+len) starting at two spaces of indentation, so the closing brace's
     * pre.substring(2) has no indent.
     */
    public static String toString(byte [] data, int offs, int len) {
        StringBuilder sb = new StringBuilder();
        toString(sb, "  ", data, offs, len);
        return sb.toString();
    }
    /**
     * Prints fields in wire order straight from the bytes without building a map, so repeats
     * appear as separate entries where they occurred. Output goes to a private StringBuilder that
     * is appended to builder only on success; if anything throws, this level prints as hex and
     * string instead and the partial output is dropped.
     */
    private static void toString(StringBuilder builder, final String pre, byte [] data, int offs, int len) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append('{');
            ProtocolBufferInput procBuf = new ProtocolBufferInput();
            procBuf.array = data;
            procBuf.pos = offs;
            procBuf.end = offs + len;
            boolean done = false;
            while (procBuf.remaining()>0) {
                long key = procBuf.readVarint();
                int tag = (int)(key & 7);
                key = key >> 3;
                Object value = procBuf.readValue0(tag);
                // done is false only before the first entry, so the comma goes between entries.
                if (done) sb.append(',');
                sb.append('\n').append(pre);
                sb.append(key).append('=');
                if (value instanceof byte []) {
                    // Every length-delimited value is recursed into with two more spaces of
                    // indentation; one that fails to parse falls back to hex inside the parent's
                    // output.
                    toString(sb, pre + "  ", (byte [])value, 0, ((byte [])value).length);
                } else {
                    sb.append(value.toString());
                }
                done = true;
            }
            sb.append('\n').append(pre.substring(2)).append('}');
            builder.append(sb);
        } catch (Exception e) {
            builder.append("HEX:").append(StringUtils.hexEncode(data, offs, len)).append("  \"").append(ByteArrayInput.getString(data, offs, len)).append('"');
        }
    }

    // Decodes a zigzag-encoded value back to a signed long.
    private static long getSInt64FromZigZag(long bits) {
        long signExtend = ((bits << 63) >> 63); // 0 for even input, -1 for odd
        // Example: bits 3 gives signExtend -1, 3 ^ -1 = -4, shifted to -2; bits 4 gives 2. XORing
        // the input's top bit back cancels the copy made by the arithmetic shift, so bit 63 ends
        // up set exactly when the input is odd.
        return (bits & 0x8000000000000000L) ^ ((bits ^ signExtend) >> 1);
    }
}
