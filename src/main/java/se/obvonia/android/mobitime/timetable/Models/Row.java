/*
 * Decodes one timetable row: a packed byte array of times, read one after another until no bytes
 * remain, plus a day mask, a line number and a notes value. Each Time is read with the previous
 * time's pos, so a time without an explicit position follows on from the one before. findTime and
 * findTimeIndex then look up a time by pos with a linear scan.
 */
package se.obvonia.android.mobitime.timetable.Models;

import java.io.Serializable;
import java.util.Vector;

import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;

public class Row implements Serializable {
    private static final long serialVersionUID = -2942606674347423367L;

    public static final byte KEY_TIMES       = 1;
    public static final byte KEY_DAYMASK     = 2;
    public static final byte KEY_LINENO      = 3;
    public static final byte KEY_NOTES       = 4;

    public Time[]   times;
    public byte     daymask;
    public byte     lineno;
    public int      notes;

    public Row( ProtocolBufferInput input ) {
        Vector<Time> v = new Vector<Time>( );
        // Starts at -1 so that a first time with no position of its own gets pos 0 in
        // Time.readTime.
        short prevPos = -1;
        // Loops until remaining reaches zero; each readTime call consumes exactly one encoded
        // time.
        for( ByteArrayInput arrayInput=input.getByteArrayInput( KEY_TIMES );
             arrayInput.remaining() > 0; ) {
            Time time = Time.readTime( arrayInput, prevPos );
            prevPos = time.pos;
            v.addElement( time );
        }
        times                   = new Time[v.size()];
        v.copyInto( times );

        daymask                 = (byte)input.getInt32( KEY_DAYMASK, 0 );
        // Line number defaults to -1 when absent; the byte cast keeps only the low 8 bits of the
        // value read.
        lineno                  = (byte)input.getInt32( KEY_LINENO, -1 );
        notes                   = input.getInt32( KEY_NOTES, 0 );
    }

    /**
     * Returns the first time whose pos matches, or null; positions can be skipped when times carry
     * explicit positions.
     */
    public Time findTime( int pos ) {
        for( int i=0; i<times.length; i++ ) {
            if( times[i].pos == pos ) {
                return times[i];
            }
        }
        return null;
    }

    /**
     * Same scan as findTime but gives the array index, or -1 when no time has that pos.
     */
    public int findTimeIndex( int pos ) {
        for( int i=0; i<times.length; i++ ) {
            if( times[i].pos == pos ) {
                return i;
            }
        }
        return -1;
    }

}
