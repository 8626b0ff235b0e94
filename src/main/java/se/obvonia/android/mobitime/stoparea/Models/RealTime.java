/*
 * Extends a scheduled time with a created time and a lateness category, decoded from protocol
 * buffer messages in absolute or previous-time-relative forms, or from a journey's departure or
 * arrival clock text. In the buffer constructors the superclass first reads the time and
 * approximated flag from the same buffer, then this class reads its own keys. getType(long) maps a
 * lateness in milliseconds onto the same TYPE_ constants that the type field holds.
 */
package se.obvonia.android.mobitime.stoparea.Models;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.journey.Models.JourneyRealTime;
import se.obvonia.util.ProtocolBufferInput;

public class RealTime extends ScheduledTime {
	private long ctime;
	public int type;
	
	public static final int TYPE_NOT_SET      = -1;
	public static final int TYPE_NONE         = 0;
	public static final int TYPE_PASSED       = 1;
	public static final int TYPE_NON_CRITICAL = 2;
	public static final int TYPE_CRITICAL     = 3;
	public static final long LATENESS_NOT_SET = -0x80000000L;

	private static final String TYPE_LABELS[] = new String[] {
		"OK",
		"Passed",
		"Warning",
		"Critical"
    };

	/**
	 * These keys start at 0x100 so they stay clear of ScheduledTime's keys 0 to 3, which the
	 * superclass reads from the same buffer.
	 */
	public static final int KEY_CTIME_OFFSET_UNSIGNED = 0x100;
	public static final int KEY_TYPE                  = 0x101;
	public static final int KEY_CTIME                 = 0x102;
	public static final int KEY_CTIME_OFFSET           = 0x103;

	public RealTime(long createdTime, long time, boolean approximated, int type) {
		super(time, approximated);
		this.ctime = createdTime;
		this.type = type;
	}
	
	/**
	 * Signed-offset form: both the scheduled time and the created time are taken relative to
	 * previousTime.
	 */
	public RealTime(long previousTime, ProtocolBufferInput buffer)
	{
		super(previousTime, buffer);
		ctime = previousTime + buffer.getSInt64(KEY_CTIME_OFFSET);
		type = buffer.getInt32(KEY_TYPE);
	}

	public RealTime(ProtocolBufferInput buffer, long previousTime)
	{
		super(buffer, previousTime);
		ctime = previousTime + buffer.getInt64(KEY_CTIME_OFFSET_UNSIGNED);
		type = buffer.getInt32(KEY_TYPE);
	}

	/**
	 * Parses "HH:mm" text, so the time becomes that clock time on 1 January 1970 in the default
	 * time zone. type is set before parsing so it survives a parse failure, and ctime stays 0
	 * because no created time is given.
	 */
	public RealTime(JourneyRealTime realTime, boolean departure)
	{
		try
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
			this.type = departure ? realTime.deptype : realTime.arrtype;
			setTime(dateFormat.parse(departure ? realTime.deptime : realTime.arrtime).getTime());
		}
		catch (ParseException pe)
		{
			LogUtils.d("RealTime", "Could not parse time. Departure = " + Boolean.toString(departure));
		}
	}
	
	public RealTime(ProtocolBufferInput buffer)
	{
		super(buffer);
		ctime = buffer.getFixedInt64(KEY_CTIME);
		type = buffer.getInt32(KEY_TYPE);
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
		if (obj instanceof RealTime) {
			RealTime rt = (RealTime) obj;
			return super.equals(rt) &&
					ctime == rt.ctime &&
					type == rt.type;
		}
		return false;
	}

	/**
	 * XORs in type and both halves of ctime so the hash stays consistent with equals, which also
	 * compares those fields.
	 */
	@Override
	public int hashCode() {
		int result = super.hashCode();
		result ^= type;
		result ^= ctime ^ (ctime >>> 32);
		return result;
	}
	
	/**
	 * The sentinel is checked first and gives TYPE_NOT_SET. For 0 or more: under 30000 ms is none,
	 * up to and including 300000 is non-critical, above that critical. For negative values the
	 * tolerance is narrower: down to -30000 is none, down to -60000 non-critical, below that
	 * critical. For example, 45000 gives TYPE_NON_CRITICAL and -90000 gives TYPE_CRITICAL.
	 */
	public static int getType(long lateness)
	{
		if(lateness == LATENESS_NOT_SET)
			return TYPE_NOT_SET;

		if(lateness >= 0) {
			if(lateness < 30*1000)
				return TYPE_NONE;
			if(lateness > 5*60*1000)
				return TYPE_CRITICAL;
			return TYPE_NON_CRITICAL;
		}
		else {
			if(lateness >= -30*1000)
				return TYPE_NONE;
			if(lateness < -60*1000)
				return TYPE_CRITICAL;
			return TYPE_NON_CRITICAL;
		}
	}
}
