/*
 * Decodes one departure at a stop area: trip number, scheduled time, optional real time and note
 * or deviation flags, with both times given as unsigned offsets from previousTime. getTime prefers
 * the real time when present.
 */
package se.obvonia.android.mobitime.stoparea.Models;

import se.obvonia.util.ProtocolBufferInput;

public class StopAreaTime {
	public RealTime realtime;
	public ScheduledTime time;
	public String tripno;
	public int flags;
	
	public static final int FLAG_HAS_NOTES = 1;
	public static final int FLAG_HAS_DEVIATIONS = 2;

	public static final int KEY_TRIPNO = 0;
	public static final int KEY_TIME = 1;
	public static final int KEY_REALTIME = 2;
	public static final int KEY_FLAGS = 3;

	public StopAreaTime(ProtocolBufferInput buffer, long previousTime)
	{
		tripno = buffer.getString(KEY_TRIPNO);

		ProtocolBufferInput embeddedBuffer = buffer.getProtocolBufferInput(KEY_TIME);
		if(embeddedBuffer != null)
			time = new ScheduledTime(embeddedBuffer, previousTime);

		embeddedBuffer = buffer.getProtocolBufferInput(KEY_REALTIME);
		if(embeddedBuffer != null)
			realtime = new RealTime(embeddedBuffer, previousTime);

		flags = buffer.getInt32(KEY_FLAGS);
	}

	/**
	 * RealTime extends ScheduledTime, so either value can be returned as the same type.
	 */
	public ScheduledTime getTime()
	{
		return realtime != null ? realtime : time;
	}

	/**
	 * True only when a real time exists and its millisecond time differs from the scheduled one.
	 */
	public boolean isDelayed()
	{
		return realtime != null && time.getTimeMS() != realtime.getTimeMS();
	}
}
