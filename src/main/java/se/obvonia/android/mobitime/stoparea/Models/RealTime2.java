/*
 * Standalone real-time value that keeps its time and created time in milliseconds, along with a
 * type and an approximated flag, and round-trips through protocol buffers where times travel as
 * whole seconds. There are absolute and delta encodings. getProtocolBufferOutput(RealTime2) writes
 * only the fields that differ from a previous value, and read applies such a delta to the current
 * object, so a reader must replay deltas in the order they were written. getRealTime converts the
 * value to the RealTime model.
 */
package se.obvonia.android.mobitime.stoparea.Models;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class RealTime2
{
	private long time;
	private int type;
	boolean approximated;
	private long ctime;

	public static final int TYPE_NOT_SET      = -1;
	public static final int TYPE_NONE         = 0;
	public static final int TYPE_PASSED       = 1;
	public static final int TYPE_NON_CRITICAL = 2;
	public static final int TYPE_CRITICAL     = 3;

	public static final int KEY_APPROXIMATED = 1;
	public static final int KEY_TIME = 2;
	public static final int KEY_TIME_OFFSET = 3;
	public static final int KEY_TYPE = 5;
	public static final int KEY_CTIME = 6;
	public static final int KEY_CTIME_OFFSET = 7;

	public RealTime2(long ctime, long time, boolean approximated, int type)
	{
		this.ctime = ctime;
		this.time = time;
		this.approximated = approximated;
		this.type = type;
	}

	/**
	 * Absolute form: a missing time or created time decodes as 0, and a missing type keeps the
	 * field default of 0.
	 */
	public RealTime2(ProtocolBufferInput buffer)
	{
		time = buffer.getInt64(KEY_TIME, 0L) * 1000L;
		approximated = buffer.getBoolean(KEY_APPROXIMATED, false);
		type = buffer.getInt32(KEY_TYPE, type);
		ctime = buffer.getInt64(KEY_CTIME, 0L) * 1000L;
	}

	/**
	 * Long.MIN_VALUE marks an absent offset, in which case time or ctime stays 0 instead of taking
	 * previousTime. For example, previousTime 1000000 with an offset of -60 gives a time of
	 * 940000.
	 */
	public RealTime2(long previousTime, ProtocolBufferInput buffer)
	{
		long value = buffer.getSInt64(KEY_TIME_OFFSET, Long.MIN_VALUE);
		if(value != Long.MIN_VALUE)
			time = previousTime + value * 1000L;

		approximated = buffer.getBoolean(KEY_APPROXIMATED, approximated);

		value = buffer.getSInt64(KEY_CTIME_OFFSET, Long.MIN_VALUE);
		if(value != Long.MIN_VALUE)
			ctime = previousTime + value * 1000L;

		type = buffer.getInt32(KEY_TYPE, type);
	}

	/**
	 * Applies a delta from getProtocolBufferOutput(RealTime2). The offset is added to this
	 * object's own time, absent fields keep their values, and ctime is not changed.
	 */
	public void read(ProtocolBufferInput buffer)
	{
		long value = buffer.getSInt64(KEY_TIME_OFFSET, Long.MIN_VALUE);
		if(value != Long.MIN_VALUE)
			time += value * 1000L;

		approximated = buffer.getBoolean(KEY_APPROXIMATED, approximated);
		type = buffer.getInt32(KEY_TYPE, type);
	}

	public long getTime()
	{
		return time;
	}

	public boolean isApproximated()
	{
		return approximated;
	}

	public long getCreatedTime()
	{
		return ctime;
	}

	public int getType()
	{
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj instanceof RealTime2) {
			RealTime2 rt = (RealTime2) obj;
			return time == rt.time &&
					approximated == rt.approximated &&
					ctime == rt.ctime &&
					type == rt.type;
		}
		return false;
	}

	/**
	 * Returns the absolute difference in whole seconds, truncated, or -1 when obj is not a
	 * RealTime2. For example, values 125500 ms apart give 125.
	 */
	public int secondsOffsetFrom(Object obj) {
		if(obj instanceof RealTime2) {
			RealTime2 rt = (RealTime2)obj;
			long delta = time - rt.time;
			if(delta < 0)
				delta = -delta;
			return ((int)delta)/1000;
		}
		return -1;
	}

	@Override
	public int hashCode() {
		int result = (int)(time ^ (time >>> 32));
		result ^= approximated ? 1 : 0;
		result ^= type;
		result ^= ctime >>> 32 ^ ctime;
		return result;
	}

	/**
	 * Times are divided by 1000, dropping sub-second parts. approximated is written only when
	 * true, since readers default it to false.
	 */
	public ProtocolBufferOutput getProtocolBufferOutput() {
		ProtocolBufferOutput o = new ProtocolBufferOutput();
		o.write(KEY_TIME, time / 1000L);
		if(approximated)
			o.write(KEY_APPROXIMATED, approximated);
		o.write(KEY_CTIME, ctime / 1000L);
		o.write(KEY_TYPE, getType());
		return o;
	}

	/**
	 * Writes the time as a signed seconds offset from previousTime, the form read by the
	 * RealTime2(long, ProtocolBufferInput) constructor; ctime is not written.
	 */
	public ProtocolBufferOutput getProtocolBufferOutput(long previousTime) {
		ProtocolBufferOutput o = new ProtocolBufferOutput();
		o.writeS64(KEY_TIME_OFFSET, (time - previousTime) / 1000L);
		if(approximated)
			o.write(KEY_APPROXIMATED, approximated);
		o.write(KEY_TYPE, getType());
		return o;
	}

	/**
	 * Each field is written only when it differs, so an unchanged value yields an empty message,
	 * which read treats as no change.
	 */
	public ProtocolBufferOutput getProtocolBufferOutput(RealTime2 previousTime) {
		ProtocolBufferOutput o = new ProtocolBufferOutput();
		if(time != previousTime.time)
			o.writeS64(KEY_TIME_OFFSET, (time - previousTime.time) / 1000L);
		if(approximated != previousTime.approximated)
			o.write(KEY_APPROXIMATED, approximated);
		if(type != previousTime.type)
			o.write(KEY_TYPE, type);
		return o;
	}

	public RealTime getRealTime() {
		return new RealTime(ctime, time, approximated, type);
	}
}
