/*
 * Reads one day entry of a stop timetable from a protocol-buffer message: its day mask, a display
 * name derived from that mask, and its hour rows, each decoded from a raw byte field by StopRow.
 */
package se.obvonia.android.mobitime.timetable.stoptimetable.Models;

import se.obvonia.android.mobitime.timetable.Models.AbstractTimetable;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;

public class StopDay {

	public static final byte KEY_NAME = 1;
	public static final byte KEY_MASK = 2;
	public static final byte KEY_ROW = 3;
	
	public String name;
	public byte daymask;
	public StopRow[] rows;

	public StopDay(){
		
	}
	
	public StopDay(ProtocolBufferInput in){
		// A missing mask field yields 0; the name is derived from this mask rather than read from
		// the message.
		daymask = (byte)in.getInt32(KEY_MASK, (byte)0);
		try{
			// If getDayName throws, the exception is swallowed and name stays null.
			name = AbstractTimetable.getDayName(daymask);
		
		} catch(Exception e){
			//do nothing
		}
		ByteArrayInput[] stopRowData = in.getByteArrayInputArray(KEY_ROW);
		// Without any row fields, rows stays null rather than becoming an empty array.
		if(stopRowData != null){
			StopRow[] stopRows = new StopRow[stopRowData.length];
			for(int i = 0; i < stopRowData.length; i++)
				stopRows[i] = new StopRow(stopRowData[i]);
			rows = stopRows;
		}
	}
	
}
