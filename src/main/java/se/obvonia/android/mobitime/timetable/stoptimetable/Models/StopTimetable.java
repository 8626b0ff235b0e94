/*
 * Parses a versioned stop timetable: it checks the format version, lets the base timetable read
 * its shared fields, then builds one StopDirection per direction message.
 */
package se.obvonia.android.mobitime.timetable.stoptimetable.Models;

import java.io.IOException;

import se.obvonia.android.mobitime.timetable.Models.AbstractTimetable;
import se.obvonia.util.ProtocolBufferInput;

public class StopTimetable extends AbstractTimetable{

	public static final byte VERSION = 1;
	
	public StopDirection[] directions;
	public String name;
	
	public StopTimetable(byte[] data) throws IOException {
		super(data);
	}
	
	protected void readInput(ProtocolBufferInput input){
		// The version is checked before super.readInput, so a payload with any other version fails
		// with IllegalArgumentException before any base fields are parsed.
		int version = input.getInt32(1);
		if(version != VERSION)
			throw new IllegalArgumentException("Invalid version: " + version);
		super.readInput(input);
		ProtocolBufferInput[] directories = input.getProtocolBufferInputArray(16);
		// With no direction messages, directions stays null.
		if(directories != null){
			StopDirection[] d = new StopDirection[directories.length];
			for(int i = 0; i < directories.length; i++)
				d[i] = new StopDirection(directories[i]);
			directions = d;
		}
	}
}
