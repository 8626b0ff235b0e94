/*
 * Decodes one hour row of departure times from a byte buffer and orders rows by hour.
 */
package se.obvonia.android.mobitime.timetable.stoptimetable.Models;

import java.util.Comparator;
import java.util.Vector;

import se.obvonia.util.ByteArrayInput;

public class StopRow {

	public byte hour;
	public StopTime[] times;

	public StopRow(){
		
	}
	
	public StopRow(ByteArrayInput in){
		// The first packed value is the hour; every value after it, up to the end of the buffer,
		// belongs to a departure time, so the buffer must hold exactly one row.
		int val = in.readUPacked();
		hour = (byte)val;
		Vector v = new Vector();
		while(in.remaining() > 0)
			v.addElement(StopTime.readTime(in));
		StopTime[] t = new StopTime[v.size()];
		v.copyInto(t);
		times = t;
	}
	

	
	
	public static class StopRowComparator implements Comparator<StopRow>{
		/**
		 * Negative when object1 has the earlier hour, giving ascending hour order.
		 */
		@Override
		public int compare(StopRow object1, StopRow object2) {
			return object1.hour - object2.hour;
		}
	}

}
