/*
 * Reads a named day type from a keyed ProtocolBufferInput. A missing name is derived from a
 * non-zero mask by Timetable.getDayName. Each KEY_ROW entry becomes a Row in order, rows stays
 * null when there are none, and the constructor does not set index.
 */
package se.obvonia.android.mobitime.timetable.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

public class DayType implements Serializable{

	private static final long serialVersionUID = 2684004991999737770L;
	
	public final static byte KEY_NAME = 1;
	public final static byte KEY_MASK = 3;
	public final static byte KEY_ROW = 4;

	
	public String name;
	public byte daymask;
	public Row[] rows;
	public int index;
	
	public DayType(ProtocolBufferInput pi) {
		name = pi.getString(KEY_NAME);
		daymask = (byte) pi.getInt32(KEY_MASK, 0);
		
		if (name == null && daymask != 0) {
			name = Timetable.getDayName(daymask);
		}

		ProtocolBufferInput[] entries = pi.getProtocolBufferInputArray(KEY_ROW);
		if (entries != null) {
			rows = new Row[entries.length];
			
			for (int i = 0; i < entries.length; i++) {
				rows[i] = new Row(entries[i]);
			}
		}
	}
	
}
