/*
 * Holds one departure time within an hour row and decodes it from a packed value whose low bits
 * give the minute and whose flag bits say which optional values follow. Instances are ordered by
 * minute and second, either through compareTo or through the separate Comparator.
 */
package se.obvonia.android.mobitime.timetable.stoptimetable.Models;

import java.io.Serializable;
import java.util.Comparator;

import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.StringUtils;

public class StopTime implements Serializable, Comparable<StopTime>{

	private static final long serialVersionUID = 355312844524410871L;
	public static final byte DAYS_NONE = 0;
	public static final int NOTES_NONE = 0;
	/**
	 * getMinuteText shows this minute value as "x" instead of a number.
	 */
	public static final byte MINUTE_UNKNOWN = 60;
	/**
	 * The low six bits carry the minute, 0 to 63; the four bits above them are flags.
	 */
	public static final int TIME_MINUTES_MASK = 0x3f;//0b0111111;
	public static final int TIME_BIT_APPROX = 0x40; //0b1000000;
	public static final int TIME_BIT_NOTES = 0x80; 
	public static final int TIME_BIT_DAYS = 0x100; 
	public static final int TIME_BIT_SECONDS = 0x200;
	
	public byte minute;
	public boolean approx;
	public int notes;
	public byte days;
	public int stopNotes;
	public byte second;
	
	/**
	 * Stays -1 unless some other code assigns it.
	 */
	public short rowIndex;
	
	public StopTime(){
		rowIndex = -1;
	}
	
	/**
	 * Optional values are read in the fixed order notes, days, seconds, each only when its flag
	 * bit is set. Example: 0x2C5 gives minute 5 and approx true, then reads notes and seconds but
	 * not days. Fields that are not read keep 0.
	 */
	public static Object readTime(ByteArrayInput in){
		int val = in.readUPacked();
		StopTime time = new StopTime();
		time.minute = (byte)(val & TIME_MINUTES_MASK);
		time.approx = (val & TIME_BIT_APPROX) != 0;
		if((val & TIME_BIT_NOTES) != 0)
			time.notes = in.readUPacked();
		if((val & TIME_BIT_DAYS) != 0)
			time.days = (byte)in.readUPacked();
		if((val & TIME_BIT_SECONDS) != 0)
			time.second = (byte)in.readUPacked();
		return time;
	}
	
	public String getMinuteText(){
		// Minutes below ten are zero-filled to two digits, so 7 becomes "07".
		return minute == MINUTE_UNKNOWN ? "x" : StringUtils.zeroFill(minute, 2);
	}


	public static class StopTimeComparator implements Comparator<StopTime>{
		public int compare(StopTime time1, StopTime time2) {
			// Compares total seconds, so minute 5 second 30 (330) sorts before minute 6 second 0
			// (360).
			return time1.minute * 60 + time1.second - (time2.minute * 60 + time2.second);
		}
	}

	@Override
	public int compareTo(StopTime another) {
		// Gives the same order as StopTimeComparator but returns only -1, 0 or 1.
		int time1InSeconds = minute * 60 + second;
		int time2InSeconds = another.minute * 60 + another.second;
		if(time1InSeconds < time2InSeconds)
			return -1;
		if(time1InSeconds == time2InSeconds)
			return 0;
		return 1;
	}	

}
