/*
 * Describes a date or day type read from a keyed ProtocolBufferInput: name, date, day mask and day
 * type index, with 0 for an absent number.
 */
package se.obvonia.android.mobitime.timetable.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

public class DateDayType implements Serializable{
	private static final long serialVersionUID = -7717527017615902184L;
	
	public final static byte KEY_NAME = 1;
	public final static byte KEY_DATE = 2;
	public final static byte KEY_DAYMASK = 3;
	public final static byte KEY_DAY_TYPE_INDEX = 4;

	
	public String name;
	public String date;
	public byte daymask;
	public byte daytype;
	
	public DateDayType(ProtocolBufferInput pi) {
		name = pi.getString(KEY_NAME);
		date = pi.getString(KEY_DATE);
		daymask = (byte) pi.getInt32(KEY_DAYMASK, 0);
		daytype = (byte) pi.getInt32(KEY_DAY_TYPE_INDEX, 0);
	}
	
	public String toString() {
		// Prefers "date name", then whichever of the two is present, then the day name built from
		// the mask, and returns null when all are empty or 0.
		if (name != null && date != null) {
			return date + " " + name; 
		}
		else if (name != null) {
			return name;
		}
		else if (date != null) {
			return date;
		}
		else if (daymask != 0) {
			return Timetable.getDayName(daymask);
		}
		
		return null;
	}
}
