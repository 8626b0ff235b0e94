/*
 * Decodes a whole timetable from raw bytes handed to AbstractTimetable. readInput checks the
 * version, reads the shared fields through the superclass and then decodes each direction under
 * key 16. getInformationText appends each direction's heading and stop list to the superclass
 * text.
 */
package se.obvonia.android.mobitime.timetable.Models;

import java.io.IOException;
import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

public class Timetable extends AbstractTimetable implements Serializable {
    private static final long serialVersionUID = 201489282918760245L;

    public static final byte VERSION              = 1;

    public Direction[]          directions;

    public Timetable( byte[] data ) throws IOException {
        super(data);
    }

    @Override
    protected void readInput( ProtocolBufferInput input ) {
        int version = input.getInt32( 1 );
        // Only version 1 is accepted; any other value stops decoding with IllegalArgumentException
        // before anything else is read.
        if( version != VERSION ) {
            throw new IllegalArgumentException( "Invalid version: " + version );
        }

        super.readInput( input );

        // directions stays null when the message has no key 16; the loop in getInformationText
        // checks for that.
        ProtocolBufferInput[] directionPB = input.getProtocolBufferInputArray( 16 );
        if( directionPB != null ) {
            directions = new Direction[directionPB.length];
            for( int i=0; i<directionPB.length; i++ ) {
                directions[i] = new Direction( directionPB[i] );
            }
        }
    }

    @Override
    public String getInformationText( ) {
        StringBuffer sb = new StringBuffer();
        sb.append( super.getInformationText() );
        // A blank line separates the superclass text from the directions, but only when that text
        // is not empty.
        if( sb.length()>0 ) {
            sb.append( "\n\n" );
        }
        // Directions are separated by blank lines. Each one is a triangle mark, its head and a
        // newline, then its stops joined by " - " through Stop.toString.
        for( int i=0; directions != null && i < directions.length; i++ ) {
            if( i>0 ) {
                sb.append( "\n\n" );
            }
            sb.append('\u25B7');
            sb.append(directions[i].head );
            sb.append("\n");
            Stop[] stops = directions[i].stops;
            if( stops != null ) {
                for( int j=0; j<stops.length; j++ ) {
                    if( j>0 ) {
                        sb.append(" - ");
                    }
                    sb.append( stops[j] );
                }
            }
        }
        return sb.toString();
    }
}
