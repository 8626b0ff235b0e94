/*
 * Represents one time cell of a timetable row. It can be decoded from a keyed message or from a
 * compact packed form, where one flags word holds the minutes plus bits marking which optional
 * values follow. Minutes are shown as hours and minutes by dividing by 60. The values 2046 and
 * 2047 are reserved as the unknown and none markers.
 */
package se.obvonia.android.mobitime.timetable.Models;

import java.io.Serializable;

import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;

public class Time implements Serializable {

    private static final long serialVersionUID = 5017841402308328780L;
    public short pos;
    public short minutes;
    public int notes;
    public int stopNotes;

    public static final char DELIMETER = ':';

    /**
     * Both markers sit at the top of the 11-bit minutes field (TIME_MINUTES_MASK 0x7FF is 2047),
     * so real times must be below 2046.
     */
    public static final short MINUTES_UNKNOWN = 2046;
    public static final String MINUTES_NULL_TEXT_H = "-";
    public static final String MINUTES_NULL_TEXT_V = "|";
    public static final String MINUTES_UNKNOWN_TEXT = "x";
    public static final short MINUTES_NONE = 2047;
    public static final byte DAYS_NONE = 0;
    public static final int NOTES_NONE = 0;

    /**
     * Packed flags layout: the low 11 bits hold minutes or a text length; each higher bit is a
     * switch, and all of them except the approximate bit mean one more packed value follows.
     */
    public static final int TIME_MINUTES_MASK = 0x7FF;
    public static final int TIME_BIT_NOTES = 0x800;
    public static final int TIME_BIT_STOP_NOTES = 0x1000;
    public static final int TIME_BIT_POS = 0x2000;
    public static final int TIME_BIT_APPROXIMATE = 0x4000;
    public static final int TIME_BIT_DAYS = 0x8000;
    public static final int TIME_BIT_SECONDS = 0x10000;
    public static final int TIME_BIT_TEXT = 0x20000;

    public static final int NOTE_BOLD = -2;

    public byte days;
    public byte seconds;
    public boolean approximate;

    public String text;

    public static final byte KEY_MINUTES      = 1;
    public static final byte KEY_NOTES        = 2;
    public static final byte KEY_STOP_NOTES   = 3;
    public static final byte KEY_POS          = 4;
    public static final byte KEY_APPROXIMATE  = 5;
    public static final byte KEY_DAYS         = 6;
    public static final byte KEY_SECONDS      = 7;
    public static final byte KEY_TEXT         = 8;

    public Time( ) {
    }


    public Time( ProtocolBufferInput input, int prevPos ) {
        // A missing position defaults to one past the previous time, the same rule readTime uses.
        pos         = (short)input.getInt32( KEY_POS, prevPos + 1 );
        minutes     = (short)input.getInt32( KEY_MINUTES, MINUTES_NONE );
        seconds     =  (byte)input.getInt32( KEY_SECONDS, 0 );
        // Any exception from getBoolean is swallowed, leaving approximate at false.
        try {
            approximate = input.getBoolean( KEY_APPROXIMATE );
        } catch( Exception e ) {
        }
        notes       = input.getInt32( KEY_NOTES, NOTES_NONE );
        stopNotes   = input.getInt32( KEY_STOP_NOTES, NOTES_NONE );
        days        = (byte)input.getInt32( KEY_DAYS, DAYS_NONE );
        text        = input.getString( KEY_TEXT );

    }

    /**
     * Reads one time from the packed stream: first the flags word, then only the values whose bits
     * are set, in the fixed order notes, stop notes, position, days, seconds, text bytes. That
     * order must match how the data was written. For example, flags 0x2000 | 480 reads one more
     * value as pos and yields minutes 480, shown as "08:00".
     */
    public static Time readTime( ByteArrayInput arrayInput, int prevPos ) {
        Time            time        = new Time();
        int             flags       = arrayInput.readUPacked();

        time.minutes = (short)(flags & TIME_MINUTES_MASK);
        time.approximate = (flags & TIME_BIT_APPROXIMATE) != 0;

        if( (flags & TIME_BIT_NOTES) != 0 ) {
            time.notes = arrayInput.readUPacked();
        }

        if( (flags & TIME_BIT_STOP_NOTES) != 0 ) {
            time.stopNotes = arrayInput.readUPacked();
        }

        if( (flags & TIME_BIT_POS) != 0 ) {
            time.pos    = (short)arrayInput.readUPacked();
        } else {
            time.pos = (short)(prevPos + 1);
        }

        if( (flags & TIME_BIT_DAYS) != 0 ) {
            time.days = (byte)arrayInput.readUPacked();
        }

        if( (flags & TIME_BIT_SECONDS) != 0 ) {
            time.seconds = (byte)arrayInput.readUPacked();
        }

        // With a text, the minutes bits hold the text length
        if( (flags & TIME_BIT_TEXT) != 0 ) {
            int tl = time.minutes;
            time.text = ByteArrayInput.getString( arrayInput.readByteArray(tl) );
            // Minutes are replaced by the unknown marker so the text length is never taken for a
            // time; toString shows the text first anyway.
            time.minutes = MINUTES_UNKNOWN;
        }

        return time;
    }

    /**
     * True only for real times; both reserved markers and negative values fail.
     */
    public boolean isValidMinutes( ) {
        return minutes >= 0 && minutes < MINUTES_UNKNOWN;
    }

    @Override
    public String toString( ) {
        if( text != null ) {
            return text;
        }

        if( minutes == MINUTES_UNKNOWN ) {
            return MINUTES_UNKNOWN_TEXT;
        } else if( minutes == MINUTES_NONE ) {
            return "";
        }

        // For example, 485 minutes gives 8 hours and 5 minutes, printed as "08:05".
        return formatTime(minutes / 60, minutes % 60);
    }

    public static String formatTime( final int minutes ) {
        return formatTime( minutes / 60, minutes % 60 );
    }

    /**
     * Adds a leading zero only to a part below 10, so 25 hours prints as "25" and 100 or more
     * prints in full.
     */
    public static String formatTime( final int hours, final int minutes ) {
        StringBuffer    sb = new StringBuffer();
        if( hours < 10 ){
            sb.append('0');
        }
        sb.append( hours );
        sb.append(DELIMETER);
        if( minutes < 10 ) {
            sb.append('0');
        }
        sb.append( minutes );
        return sb.toString();
    }
}
