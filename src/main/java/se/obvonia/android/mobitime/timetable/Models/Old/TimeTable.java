/*
 * Parses a compressed binary timetable blob into public fields, and builds the text that shows how
 * long the timetable is valid. The constructor uncompresses the input, checks the format version,
 * and reads the name. It then reads a section of key/value entries and fills the matching fields,
 * and reads the remaining bytes as a list of directions. Fields whose key is absent keep their
 * defaults: region -1, flags 0, daylimit DAYLIMIT and colors COLORS_DEFAULT. getValidText reads
 * only the validity text fields the constructor filled.
 */
package se.obvonia.android.mobitime.timetable.Models.Old;

import android.graphics.Color;

import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.XUtils;

public class TimeTable implements Serializable
{

    /**
     * A fixed value lets serialized instances still load after compatible changes to the class.
     */
    private static final long serialVersionUID = -4363305470882152569L;

    // 0 - Stad
    // 1 - Land
    // 2 - Express
    // 3 - Spär
    // 4 - Tåg
    // 5 - Tjänst
    public static final byte TYPE_STAD = 0;
    public static final byte TYPE_LAND = 1;
    public static final byte TYPE_EXPRESS = 2;
    public static final byte TYPE_SPAR = 3;
    public static final byte TYPE_TAG = 4;
    public static final byte TYPE_SERVICE = 5;

    // Keys used internally in tabfiles.
    public static final byte KEY_COLORS_OLD = 0;
    /**
     * Each key is followed by its own counted value block. The constructor handles every key
     * below, but not KEY_COLORS_OLD, whose blocks it passes over.
     */
    public static final byte KEY_LINENOS = 1;
    public static final byte KEY_VALID_FROM = 2;
    public static final byte KEY_VALID_TO = 3;
    public static final byte KEY_REGION = 4;
    public static final byte KEY_FLAGS = 5;
    public static final byte KEY_DAYLIMIT = 6;
    public static final byte KEY_CHECKSUM = 9;
    public static final byte KEY_VALID_TEXT = 10;
    public static final byte KEY_VALID = 11;
    public static final byte KEY_COLORS = 12;
    public static final byte KEY_DAYCOLORS = 13;

    // Note that the version number is the same as the file format version number, and must match that!
    public static final byte VERSION = 3;

    // Day limit used if it is not defined in tabfile.
    public static final int DAYLIMIT = 210;

    // Indices for color arrays.
    public static final int COLOR_BACKGROUND = 0;
    /**
     * Indices into colors and into each row of daycolors. COLORS_DEFAULT has one entry for each
     * index from 0 to 9.
     */
    public static final int COLOR_TEXT = 1;
    public static final int COLOR_HEADER1 = 2;
    public static final int COLOR_HEADER2 = 3;
    public static final int COLOR_TABLEHEADER1 = 4;
    public static final int COLOR_TABLELINE = 5;
    public static final int COLOR_PASSED = 6;
    public static final int COLOR_TIMENOTE = 7;
    public static final int COLOR_TABLEHEADER2 = 8;
    public static final int COLOR_HEADERTEXT = 9;

    // Default color set.
    public static final int[] COLORS_DEFAULT = new int[] {
            Color.WHITE,            // 0, COLOR_BACKGROUND
            Color.BLACK,            // 1, COLOR_TEXT
            0xffd1d1d1,             // 2, COLOR_HEADER1
            0xff939393,             // 3, COLOR_HEADER2
            0xffeeeeee,             // 4, COLOR_TABLEHEADER1
            0xffbbbbbb,             // 5, COLOR_TABLELINE
            0xffdddddd,             // 6, COLOR_PASSED
            0xff800000,             // 7, COLOR_TIMENOTE
            0xffeeeeee,             // 8, COLOR_TABLEHEADER2
            Color.BLACK,            // 9, COLOR_HEADERTEXT

    };

    /**
     * Bit values that are combined in the flags field.
     */
    public static final byte FLAG_ORIENTATION = 1;
    public static final byte FLAG_SHOW_DAYS = 2;
    public static final byte FLAG_BOLD_TIMING_POINTS = 4;

    // Used when there is no valid checksum available.
    static public final byte[] EMPTY_CHECKSUM = new byte[]{};

    // Intent extra keys.
    public static final String KEY_RESOURCE_ID = "key_resource_id";
    /**
     * Intent extra keys that StopTTActivity reads from its intent and passes on to the activities
     * it starts.
     */
    public static final String EXTRA_TIME = "key_time";
    public static final String EXTRA_DIRECTION = "key_direction";
    public static final String EXTRA_SELECTED_LINE = "key_selected_line";
    public static final String EXTRA_DAY = "key_day";
    public static final String EXTRA_TITLE = "key_title";
    public static final String EXTRA_STOP_AREA_ID = "key_stop_area_id";
    public static final String EXTRA_USE_CONTINENTAL = "key_use_continental";

    public static final String EXTRA_TIMETABLE = "key_timetable";

    public static final String EXTRA_STARTED_FROM_STOPTT = "key_started_from_stoptt";

    /**
     * Stays -1 unless the key section has a KEY_REGION entry.
     */
    public int region = -1;
    /**
     * validfrom and validto are in milliseconds and are set only by a KEY_VALID entry.
     */
    public long validfrom;
    public long validto;
    public String validtext;
    public String validFromText;
    public String validToText;
    public String[] linenos;
    public String name;
    public int flags = 0;
    public short daylimit = DAYLIMIT;
    /**
     * Refers to the shared static array, not a copy, until a KEY_COLORS entry replaces it. Writing
     * into it would therefore change the defaults for every instance.
     */
    public int[] colors = COLORS_DEFAULT;
    /**
     * daycolors[i] is the color set for the day number days[i]. Both arrays always have the same
     * length.
     */
    public int[][] daycolors;
    public byte[] days;
    public byte[] checksum;

    public Direction[] directions;

    public TimeTable()
    {
    }

    /**
     * Throws IOException from the stream reads. A version mismatch instead throws
     * IllegalArgumentException, so a caller that catches only IOException will not see it.
     */
    public TimeTable( byte[] data ) throws IOException
    {
        super();

        // The whole input is uncompressed before any field is read. Every read below works on the
        // uncompressed bytes.
        ByteArrayInput tabstream = new ByteArrayInput( IOUtils.uncompress( data ) );

        // Version (must be == VERSION)
        int version = tabstream.readUPacked();
        // The packed version must equal VERSION exactly; older and newer formats are both refused.
        if( version != VERSION )
        {
            throw new IllegalArgumentException( String.format(
                            MobiTimeApplication.instance.getString( R.string.tr_16_7 ), String.valueOf( version ) ) );
        }

        this.name = tabstream.readString();

        // Skipped value
        tabstream.readUPacked();

        // With no key section, every field keeps its default and parsing goes on to the
        // directions.
        ByteArrayInput tabkeys = tabstream.readPCountedByteArrayInput();
        if( tabkeys != null )
        {
            while( tabkeys.remaining() > 0 )
            {
                int key = (int) tabkeys.readUPacked();
                // Each value is read as its own bounded sub-stream. A key that no branch matches
                // still consumes its block, and the loop moves on to the next key.
                ByteArrayInput tabvalue = tabkeys.readPCountedByteArrayInput();

                if( key == KEY_LINENOS )
                {
                    Vector<String> lines = new Vector<String>();
                    while( tabvalue.remaining() > 0 )
                    {
                        lines.addElement( tabvalue.readString() );
                    }
                    this.linenos = new String[lines.size()];
                    lines.copyInto( this.linenos );
                }
                else if( key == KEY_REGION )
                {
                    this.region = (int) tabvalue.readUPacked();
                }
                else if( key == KEY_FLAGS )
                {
                    this.flags = (int) tabvalue.readUPacked();
                }
                else if( key == KEY_DAYLIMIT )
                {
                    this.daylimit = (short) ( tabvalue.readS16() );
                }
                else if( key == KEY_CHECKSUM )
                {
                    // Takes the value block's array as the checksum without reading from it.
                    this.checksum = tabvalue.getArray();
                }
                else if( key == KEY_VALID_FROM )
                {
                    this.validFromText = ByteArrayInput.getString( tabvalue.readByteArray() );
                }
                else if( key == KEY_VALID_TO )
                {
                    this.validToText = ByteArrayInput.getString( tabvalue.readByteArray() );
                }
                else if( key == KEY_VALID_TEXT )
                {
                    this.validtext = ByteArrayInput.getString( tabvalue.readByteArray() );
                }
                else if( key == KEY_VALID )
                {
                    // The two 32-bit values are multiplied by 1000L, turning seconds into
                    // milliseconds in long arithmetic: 1 becomes 1000.
                    this.validfrom = tabvalue.readU32() * 1000L;
                    this.validto = tabvalue.readU32() * 1000L;
                }
                else if( key == KEY_COLORS )
                {
                    this.colors = XUtils.readColors( tabvalue, COLORS_DEFAULT );
                }
                else if( key == KEY_DAYCOLORS )
                {
                    // There is room for seven day numbers. The eighth entry fails at daynos[7]
                    // before its colors are added, so days and daycolors both stop at 7 entries.
                    byte[] daynos = new byte[7];
                    Vector<int[]> daycolors = new Vector<int[]>();
                    try
                    {
                        while( tabvalue.remaining() > 0 )
                        {
                            // An entry is a one-byte day number followed by a counted color block.
                            // readColors falls back to COLORS_DEFAULT for that block.
                            daynos[daycolors.size()] = (byte) tabvalue.readU8();
                            daycolors.addElement( XUtils.readColors( tabvalue.readPCountedByteArrayInput(), COLORS_DEFAULT ) );
                        }
                    }
                    catch( IndexOutOfBoundsException ioobe )
                    {
                        // More days than supported. Keep the days read so far.
                    }

                    // The length comes from the number of color sets added, not from how many day
                    // numbers were written. A day number whose color block failed to read is
                    // dropped.
                    this.days = new byte[daycolors.size()];

                    System.arraycopy( daynos, 0, this.days, 0, this.days.length );

                    this.daycolors = new int[this.days.length][];
                    daycolors.copyInto( this.daycolors );
                }
            }
        }

        // Read directions
        Vector<Direction> directions = new Vector<Direction>();
        // Every byte left after the key section belongs to direction blocks. Each block is counted
        // and parsed on its own.
        while( tabstream.remaining() > 0 )
        {
            ByteArrayInput tabdirection = tabstream.readPCountedByteArrayInput();
            directions.addElement( new Direction( tabdirection ) );
        }
        this.directions = new Direction[directions.size()];
        directions.copyInto( this.directions );
    }

    /**
     * Prefers the localized from/to pair when both texts are set, then the free validity text, and
     * otherwise returns null.
     */
    public String getValidText()
    {
        if( this.validFromText != null && this.validToText != null )
        {
            return String.format( MobiTimeApplication.instance.getString( R.string.tr_16_291 ), this.validFromText,
                            this.validToText );
        }
        else if( this.validtext != null )
        {
            return this.validtext;
        }

        return null;
    }
}
