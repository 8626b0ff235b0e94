/*
 * Builds one direction of a timetable from a keyed message: a heading string plus arrays of stops,
 * notes, day types and date day types. Each array is decoded from the repeated sub-messages stored
 * under its own key. An array stays null when its key is absent, so readers must check for null
 * before using it. Notes are decoded through Timetable.readNotes, the same helper Stop uses for
 * its notes.
 */
package se.obvonia.android.mobitime.timetable.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.util.ProtocolBufferInput;

public class Direction implements Serializable {
    private static final long serialVersionUID = 1726366008512250747L;

    /**
     * Message keys: each field is read by its number, and each array field is a repeated
     * sub-message under one key.
     */
    public static final byte KEY_HEAD        = 1;
    public static final byte KEY_NOTE        = 2;
    public static final byte KEY_DAY_TYPE    = 3;
    public static final byte KEY_DATE_DAY_TYPE= 4;
    public static final byte KEY_STOP        = 5;

    public String       head;
    public Note[]       notes;
    public DayType[]    daytypes;
    public DateDayType[]datedaytypes;
    public Stop[]       stops;

    public Direction( ProtocolBufferInput input ) {
        head                 = input.getString( KEY_HEAD );

        // Stops are decoded in message order, so a stop's array position is its order along the
        // direction.
        ProtocolBufferInput[] stopPBs = input.getProtocolBufferInputArray( KEY_STOP );
        if( stopPBs != null ) {
            Stop[] s  = new Stop[stopPBs.length];
            for( int i=0; i<stopPBs.length; i++ ) {
                s[i] = new Stop(stopPBs[i]);
            }
            stops = s;
        }

        ProtocolBufferInput[] notePBs = input.getProtocolBufferInputArray( KEY_NOTE );
        if( notePBs != null ) {
            notes = Timetable.readNotes( notePBs );
        }

        ProtocolBufferInput[] dayTypePBs = input.getProtocolBufferInputArray( KEY_DAY_TYPE );
        if( dayTypePBs != null ) {
            DayType[] dt = new DayType[dayTypePBs.length];
            for( int i=0; i<dayTypePBs.length; i++ ) {
                dt[i] = new DayType(dayTypePBs[i]);
                // Each day type records its own position in the array, so the first gets index 0,
                // the second 1, and so on; date day types get no such index.
                dt[i].index = i;
            }
            daytypes = dt;
        }

        ProtocolBufferInput[] dateDayTypePBs = input.getProtocolBufferInputArray( KEY_DATE_DAY_TYPE );
        if( dateDayTypePBs != null ) {
            DateDayType[] ddt = new DateDayType[dateDayTypePBs.length];
            for( int i=0; i<dateDayTypePBs.length; i++ ) {
                ddt[i] = new DateDayType(dateDayTypePBs[i]);
            }
            datedaytypes = ddt;
        }
    }
}
