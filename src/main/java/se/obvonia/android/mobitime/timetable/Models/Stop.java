/*
 * Holds one stop of a direction, decoded from a keyed message: name, id, point, zone id, info and
 * optional notes. getStopArea turns the stop into a LayerPoint that carries only the id and name.
 * toString joins name and point for display, which is how Timetable lists stops in its information
 * text.
 */
package se.obvonia.android.mobitime.timetable.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.util.ProtocolBufferInput;

public class Stop implements Serializable {
    private static final long serialVersionUID = -3459156504155348950L;

    /**
     * Message keys, read by number; KEY_ZONE_ID is 5 and KEY_INFO is 6, so the keys are not in
     * numeric order.
     */
    public static final byte KEY_NAME         = 1;
    public static final byte KEY_ID           = 2;
    public static final byte KEY_POINT        = 3;
    public static final byte KEY_OTHER_NAMES  = 4;
    public static final byte KEY_INFO         = 6;
    public static final byte KEY_ZONE_ID      = 5;
    public static final byte KEY_NOTE         = 7;
    public static final byte KEY_NOTES        = 8;

    public String name;
    public String id;
    public String point;
    public String zoneID;
    public String info;
    public Note[] notes;

    /**
     * Leaves every field null, for code that fills a stop by hand.
     */
    public Stop( ) { }

    public Stop( ProtocolBufferInput input ) {
        name = input.getString( KEY_NAME );
        id = input.getString( KEY_ID );
        point = input.getString( KEY_POINT );
        zoneID = input.getString(KEY_ZONE_ID);
        info = input.getString(KEY_INFO);

        // Notes come from the repeated sub-messages under KEY_NOTE; notes stays null when there
        // are none.
        ProtocolBufferInput[] noteInput = input.getProtocolBufferInputArray( KEY_NOTE );
        if( noteInput != null ) {
            notes = Timetable.readNotes( noteInput );
        }
    }

    /**
     * Builds a new LayerPoint on each call, setting only id and name.
     */
    public LayerPoint getStopArea() {
        LayerPoint layerPoint = new LayerPoint();
        layerPoint.layerpointId = id;
        layerPoint.name = name;

        return layerPoint;
    }

    @Override
    public String toString() {
        // A stop named "Central" with point "B" prints "Central B"; with no point, only the name
        // is printed.
        if( point != null ) {
            return name + " " + point;
        } else {
            return name;
        }
    }
}
