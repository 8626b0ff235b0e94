/*
 * Reads one departure from a protocol buffer message: the trip number, the scheduled time, an
 * optional real time and a bit set of flags.
 */
package se.obvonia.customui.listdata;

import se.obvonia.android.mobitime.stoparea.Models.RealTime;
import se.obvonia.android.mobitime.stoparea.Models.ScheduledTime;
import se.obvonia.util.ProtocolBufferInput;

public class StopAreaTimeData {
	public static final int KEY_TRIPNO = 0,
	                      KEY_TIME = 1,
	                      KEY_REALTIME = 2,
	                      KEY_FLAGS = 3;
	
	/**
	 * Bit values: 1 marks notes and 2 marks deviations. StopAreaData ORs them across a group.
	 */
	public static final int FLAG_HAS_NOTES = 1,
	                        FLAG_HAS_DEVIATIONS = FLAG_HAS_NOTES << 1;
	
	public int flags;
	public String tripno;
	public ScheduledTime time;
	public RealTime realtime;
	
	public StopAreaTimeData( ProtocolBufferInput pbi, long date ) {
		tripno = pbi.getString(KEY_TRIPNO);
		ProtocolBufferInput pb = pbi.getProtocolBufferInput(KEY_TIME);
		// Either nested time message may be missing, which leaves that field null.
		if (pb!= null) time = new ScheduledTime( pb, date );
		pb = pbi.getProtocolBufferInput(KEY_REALTIME);
		if (pb != null) realtime = new RealTime( pb, date );
		flags = pbi.getInt32(KEY_FLAGS);
	}
	
	/**
	 * Prefers the real time over the scheduled time. It returns null only if neither message was
	 * present.
	 */
	public ScheduledTime getTime() {
		return realtime == null ? time : realtime;
	}
	
	public ScheduledTime getScheduledTime(){
		return time;
	}
	
	public boolean isDelayed() {
		// Real-time type 3 marks a delayed departure
		return realtime != null && realtime.type == 3;
	}

}
