/*
 * Holds one passage of a journey through a stop area, with scheduled and real-time departure and
 * arrival, and merges protocol buffer updates into it. read can be called repeatedly: each
 * sub-message present creates or updates its field, and absent ones leave the earlier value. The
 * return value says whether anything was applied.
 */
package se.obvonia.android.mobitime.stoparea.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.journey.Models.JourneyStopArea;
import se.obvonia.util.ProtocolBufferInput;

public class StopAreaPassage implements Serializable {
	private static final long serialVersionUID = 5655284626887953927L;

	public ScheduledTime depTime;
	public RealTime2 depRealtime;
	public ScheduledTime arrTime;
	public RealTime2 arrRealtime;
	public JourneyStopArea stoparea;

	public static final int KEY_INDEX = 1;
	public static final int KEY_STOPAREA = 2;
	public static final int KEY_DEP_TIME = 3;
	public static final int KEY_DEP_REALTIME = 4;
	public static final int KEY_ARR_TIME = 5;
	public static final int KEY_ARR_REALTIME = 6;

	public StopAreaPassage()
	{
	}

	public boolean read(long previousTime, ProtocolBufferInput buffer)
	{
		boolean found = false;
		ProtocolBufferInput embeddedBuffer = buffer.getProtocolBufferInput(KEY_STOPAREA);
		if(embeddedBuffer != null)
		{
			found = true;
			stoparea = new JourneyStopArea(embeddedBuffer);
		}

		// An existing time is updated in place, so fields absent from the sub-message keep their
		// earlier values.
		embeddedBuffer = buffer.getProtocolBufferInput(KEY_DEP_TIME);
		if(embeddedBuffer != null)
		{
			found = true;
			if(depTime == null)
				depTime = new ScheduledTime(previousTime, embeddedBuffer);
			else
				depTime.read(previousTime, embeddedBuffer);
		}

		embeddedBuffer = buffer.getProtocolBufferInput(KEY_ARR_TIME);
		if(embeddedBuffer != null)
		{
			found = true;
			if(arrTime == null)
				arrTime = new ScheduledTime(previousTime, embeddedBuffer);
			else
				arrTime.read(previousTime, embeddedBuffer);
		}

		// Real-time data is read only once the matching scheduled time is known, because a new
		// RealTime2 takes its offsets from the scheduled milliseconds. Later updates apply as
		// deltas to the existing real-time value. A real-time block that arrives without a
		// scheduled time is dropped and does not count toward found.
		embeddedBuffer = buffer.getProtocolBufferInput(KEY_DEP_REALTIME);
		if(embeddedBuffer != null && depTime != null)
		{
			found = true;
			if(depRealtime == null)
				depRealtime = new RealTime2(depTime.getTimeMS(), embeddedBuffer);
			else
				depRealtime.read(embeddedBuffer);
		}

		embeddedBuffer = buffer.getProtocolBufferInput(KEY_ARR_REALTIME);
		if(embeddedBuffer != null && arrTime != null)
		{
			found = true;
			if(arrRealtime == null)
				arrRealtime = new RealTime2(arrTime.getTimeMS(), embeddedBuffer);
			else
				arrRealtime.read(embeddedBuffer);
		}

		return found;
	}
	
	/**
	 * True if either scheduled time exists and is exact; false when both are missing or
	 * approximated.
	 */
	public boolean isNotApproximated()
	{
		if(depTime != null)
			if(!depTime.isApproximated())
				return true;
		if(arrTime != null)
			if(!arrTime.isApproximated())
				return true;
		return false;
	}
}
