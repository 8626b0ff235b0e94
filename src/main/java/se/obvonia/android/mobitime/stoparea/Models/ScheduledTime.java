/*
 * Packs a millisecond timestamp and an approximated flag into one long, with the time shifted left
 * by one and the flag in bit 0, and builds it from protocol buffer messages in absolute, relative
 * or incremental form. Every setter and reader rebuilds value from both parts, so neither part is
 * lost when the other changes. The static helpers turn a remaining duration into short countdown
 * text or into whole minutes under a chosen rounding mode.
 */
package se.obvonia.android.mobitime.stoparea.Models;

import java.io.Serializable;
import java.util.TimeZone;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;

public class ScheduledTime implements Serializable {
	/**
	 * Example: 5000 ms, approximated, is stored as 10001; value >> 1 gives back 5000 and value & 1
	 * gives the flag.
	 */
	protected long value;

	public static final byte MINUTE_ROUNDING_TYPE_FLOOR = 0;
	public static final byte MINUTE_ROUNDING_TYPE_ROUND = 1;
	public static final byte MINUTE_ROUNDING_TYPE_CEIL = 2;
	
	public static final int KEY_TIME_OFFSET_UNSIGNED = 0;
	public static final int KEY_APPROXIMATED = 1;
	public static final int KEY_TIME = 2;
	public static final int KEY_TIME_OFFSET = 3;

	public ScheduledTime()
	{
	}

	/**
	 * Unsigned-offset form: the offset field is added to previousTime as read, with no
	 * multiplication by 1000.
	 */
	public ScheduledTime(ProtocolBufferInput buffer, long previousTime)
	{
		value = (previousTime + buffer.getInt64(KEY_TIME_OFFSET_UNSIGNED)) << 1 | (buffer.getBoolean(KEY_APPROXIMATED, false) ? 1 : 0);
	}

	public ScheduledTime(long previousTime, ProtocolBufferInput buffer)
	{
		value = (previousTime + buffer.getSInt64(KEY_TIME_OFFSET)*1000L) << 1 | (buffer.getBoolean(KEY_APPROXIMATED, false) ? 1 : 0);
	}
	
	/**
	 * Absolute form: KEY_TIME holds seconds, scaled to milliseconds before packing.
	 */
	public ScheduledTime(ProtocolBufferInput buffer)
	{
		value = buffer.getLong(KEY_TIME)*1000L << 1 | (buffer.getBoolean(KEY_APPROXIMATED, false) ? 1 : 0);
	}
	
	public ScheduledTime(long time, boolean approximated)
	{
		value = time << 1 | (approximated ? 1 : 0);
	}

	/**
	 * A missing offset keeps the current time and a missing flag keeps the current flag, so a
	 * partial update changes only what it carries; the offset is relative to previousTime.
	 */
	public void read(long previousTime, ProtocolBufferInput buffer)
	{
		long oldTime = getTimeMS();
		long offset = buffer.getSInt64(KEY_TIME_OFFSET, Long.MIN_VALUE);
		long newTime = offset != Long.MIN_VALUE ? previousTime + offset*1000L : oldTime;
		boolean approximated = buffer.getBoolean(KEY_APPROXIMATED, isApproximated());
		value = newTime << 1 | (approximated ? 1 : 0);
	}
	
	/**
	 * Here the offset is added to this object's current time, so applying the same message twice
	 * moves the time twice.
	 */
	public void read(ProtocolBufferInput buffer)
	{
		long newTime = getTimeMS();
		long offset = buffer.getSInt64(KEY_TIME_OFFSET, Long.MIN_VALUE);
		newTime = offset != Long.MIN_VALUE ? newTime + offset*1000L : newTime;
		boolean approximated = buffer.getBoolean(KEY_APPROXIMATED, isApproximated());
		value = newTime << 1 | (approximated ? 1 : 0);
	}

	public long getTimeS()
	{
		return getTimeMS()/1000;
	}

	public long getTimeMS()
	{
		// The arithmetic shift keeps the sign of negative times.
		return value >> 1;
	}

	public boolean isApproximated()
	{
		return (value & 1) != 0;
	}

	public void setTime(long msec)
	{
		value = msec << 1 | (isApproximated() ? 1 : 0);
	}
	
	public void setIsApproximated(boolean isApproximated)
	{
		value = getTimeMS() << 1 | (isApproximated ? 1 : 0);
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == this)
			return true;
		if(obj instanceof ScheduledTime)
			return value == ((ScheduledTime)obj).value;
		return false;
	}

	/**
	 * Compares packed values, so the order follows time, and at equal times an exact time sorts
	 * before an approximated one. Arguments that are not a ScheduledTime compare as equal.
	 */
	public int compareTo(Object obj) {
		if(obj == this) return 0;
		if(obj instanceof ScheduledTime) {
			long otherValue = ((ScheduledTime)obj).value;
			return value < otherValue ? -1 : value > otherValue ? 1 : 0;
		}
		return 0;
	}

	
	public String toDate()
	{
		return StringUtils.dateToText(getTimeMS(), 1408);
	}

	public String toClock()
	{
		return StringUtils.dateToText(getTimeMS(), 12);
	}

	public String toDate(TimeZone timeZone)
	{
		return StringUtils.dateToText(getTimeMS(), 1408, timeZone);
	}

	public String toClock(TimeZone timeZone)
	{
		return StringUtils.dateToText(getTimeMS(), 12, timeZone);
	}

	/**
	 * Rounds the timestamp to whole minutes with getMinutes before formatting. With FLOOR the
	 * seconds are dropped; with CEIL any leftover seconds move the time to the next minute.
	 */
	public String toClock(byte type)
	{
		LogUtils.d("Schedueled", "RoundingType: " + Byte.toString(type));
		return StringUtils.dateToText(getMinutes(getTimeMS(), type) * 60L * 1000L, 12);
	}


	@Override
	public int hashCode()
	{
		return (int)(value ^ (value >>> 32));
	}

    /**
     * Checks from longest to shortest with strict comparisons: above 99 minutes gives "∞", above 1
     * minute the minute count, above 30 s "<1". Below that it returns the first two characters of
     * a localized string: lowercased above 20 s, unchanged above 10 s, and uppercased otherwise,
     * which also covers zero and negative input. For example, 150000 ms gives "2" with FLOOR and
     * "3" with ROUND or CEIL.
     */
    public static String getTimeText(long afterMillis, byte minuteRoundingType)
    {
        if ( afterMillis > (99 * 60 * 1000))
            return "∞";
        if ( afterMillis > (60 * 1000))
            return String.valueOf(getMinutes(afterMillis, minuteRoundingType));
        if ( afterMillis > 30 * 1000)
            return "<1";
        if ( afterMillis > 20 * 1000)
            return getFirstTwo(MobiTimeApplication.instance.getString(R.string.tr_16_211)).toLowerCase();
        if ( afterMillis > 10 * 1000)
            return getFirstTwo(MobiTimeApplication.instance.getString(R.string.tr_16_211));
        return getFirstTwo(MobiTimeApplication.instance.getString(R.string.tr_16_211)).toUpperCase();
    }

	
    /**
     * Uses the same thresholds as getTimeText, but appends a localized unit after the minute count
     * and returns the full localized string instead of its first two characters.
     */
    public static String getClockMinutesTimeText(long afterMillis, byte minuteRoundingType)
    {
        if ( afterMillis > (99 * 60 * 1000))
            return "∞";
        if ( afterMillis > (60 * 1000))
            return String.valueOf(getMinutes(afterMillis, minuteRoundingType)) + " " + MobiTimeApplication.instance.getString(R.string.tr_16_412);
        if ( afterMillis > 30 * 1000)
            return "<1 min";
        if ( afterMillis > 20 * 1000)
            return MobiTimeApplication.instance.getString(R.string.tr_16_211).toLowerCase();
        if ( afterMillis > 10 * 1000)
            return MobiTimeApplication.instance.getString(R.string.tr_16_211);
        return MobiTimeApplication.instance.getString(R.string.tr_16_211).toUpperCase();
    }

    /**
     * FLOOR, and any unrecognized type, use integer division, which truncates toward zero; ROUND
     * adds 0.5 before truncating. For example, 90000 ms gives 1 with FLOOR and 2 with ROUND or
     * CEIL.
     */
    public static int getMinutes(long afterMillis, byte type)
    {
    	if(type == MINUTE_ROUNDING_TYPE_CEIL)
    		return (int)Math.ceil((double)afterMillis/(double)(60*1000));
    	else if(type == MINUTE_ROUNDING_TYPE_ROUND)
    		return (int)((double)afterMillis/(double)(60*1000) + 0.5);
    	return (int)(afterMillis/(60*1000));
    }
    

    /**
     * Strings of two characters or fewer are returned unchanged.
     */
    protected static String getFirstTwo(String str)
    {
        if (str.length() > 2)
        {
            return str.substring(0, 2);
        }
        return str;
    }

}
