/*
 * Builds one line-and-destination group of departures from a protocol buffer message. The
 * constructor reads the line and destination by key and creates a StopAreaTimeData for each nested
 * time message with the same date. It combines their flags into one value. The two comparators
 * order groups by line and then destination, or by the first departure's time.
 */
package se.obvonia.customui.listdata;

import java.util.Comparator;

import se.obvonia.util.ProtocolBufferInput;

public class StopAreaData {

	public static final int KEY_LINE = 0,
	                        KEY_DESTINATION = 1,
	                        KEY_TIME = 2;
	
	public static final Comparator<StopAreaData> DESCENDING_LINES_DESTINATION_COMPARATOR = new Comparator<StopAreaData>() {

		public int compare(StopAreaData one, StopAreaData two) {			
			int c = compareLines(one.lineno, two.lineno);
			if (c != 0) return c;
			return one.destination.compareTo(two.destination);
		}
		
	};
	
	public static final Comparator<StopAreaData> DESCENDING_TIME_COMPARATOR = new Comparator<StopAreaData>() {

		public int compare(StopAreaData one, StopAreaData two) {
			// Reads only times[0], so every group being sorted needs at least one time. getTime
			// uses the real time when present.
			return Long.valueOf(one.times[0].getTime().getTimeMS()).compareTo(two.times[0].getTime().getTimeMS());
		}
		
	};

	/**
	 * Returns null for any text that is not an int, including null, because Integer.parseInt
	 * throws NumberFormatException in that case too.
	 */
	private static Integer parseLine(String s) {
		try {
			return Integer.valueOf(Integer.parseInt(s));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Numeric line names come before non-numeric ones and compare by value, for example "9" before
	 * "10" before "X1". Two non-numeric names compare as strings.
	 */
	private static int compareLines(String a, String b) {
		Integer x = parseLine(a), y = parseLine(b);
		if (x != null && y != null) return x.compareTo(y);
		if (x != null) return -1;
		if (y != null) return 1;
		return a.compareTo(b);
	}

	public final StopAreaTimeData[] times;
	public final int flags;
	public final String lineno, destination;
	
	public StopAreaData(ProtocolBufferInput pbi, long date) {
		int flags = 0;
		lineno = pbi.getString(KEY_LINE);
		destination = pbi.getString(KEY_DESTINATION);
		ProtocolBufferInput[] arr = pbi.getProtocolBufferInputArray(KEY_TIME);
		times = new StopAreaTimeData[arr.length];
		StopAreaTimeData td = null;
		for(int i=0; i<arr.length; i++){
			td = new StopAreaTimeData( arr[i], date );
			// Ends with a bit set if any departure in the group has it. For example, departures
			// with flags 1 and 2 give 3.
			flags |= td.flags;
			times[i] = td;
		}
		this.flags = flags;
	}
	
}
