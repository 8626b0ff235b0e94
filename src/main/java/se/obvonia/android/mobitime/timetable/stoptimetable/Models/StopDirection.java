/*
 * Decodes one direction of a stop timetable: its heading, optional notes through the shared notes
 * reader, and its day entries, each built as a StopDay from a nested message in the order
 * received.
 */
package se.obvonia.android.mobitime.timetable.stoptimetable.Models;

import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.util.ProtocolBufferInput;

public class StopDirection {

	public static final byte KEY_HEAD = 1;
	public static final byte KEY_NOTE = 2;
	public static final byte KEY_DAY = 3;
	
	public String head;
	public Note[] notes;
	public StopDay[] days;
	

	public StopDirection(){
		
	}
	
	public StopDirection(ProtocolBufferInput in){
		head = in.getString(KEY_HEAD);
		ProtocolBufferInput[] noteData = in.getProtocolBufferInputArray(KEY_NOTE);
		// Notes and days both stay null when their fields are absent, so callers must check before
		// iterating.
		if(noteData != null)
			notes = StopTimetable.readNotes(noteData);
		ProtocolBufferInput[] dayData = in.getProtocolBufferInputArray(KEY_DAY);
		if(dayData != null){
			StopDay[] d = new StopDay[dayData.length];
			for(int i = 0; i < dayData.length; i++)
				d[i] = new StopDay(dayData[i]);
			days = d;
		}
	}
}
