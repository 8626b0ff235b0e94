/*
 * Holds one time window for a deviation, with start and end kept as millisecond timestamps. The
 * protocol buffer carries seconds, so reading multiplies by 1000 and writing divides by 1000.
 * getScopeString formats the window as two times joined by a hyphen, and toString formats both
 * ends with the Android date utilities.
 */
package se.obvonia.android.mobitime.Deviations.Models;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.Serializable;

import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;

/**
 * Defines a scope in which a deviation will be effectuated.
 */
public class DeviationScope implements Serializable
{
	public static final int KEY_STARTTIME = 2;
	public static final int KEY_ENDTIME = 3;

	public long starttime, endtime;

	public DeviationScope()
	{
	}

	public DeviationScope(ProtocolBufferInput input)
	{
		// Seconds become milliseconds, so 1500 becomes 1500000; a missing key gives 0.
		starttime = input.getInt64(KEY_STARTTIME, 0) * 1000;
		endtime = input.getInt64(KEY_ENDTIME, 0) * 1000;
	}

	public ProtocolBufferOutput getProtocolBufferOutput()
	{
		ProtocolBufferOutput output = new ProtocolBufferOutput();

		// Integer division drops any part below a second, so 1500999 ms is written as 1500.
		output.write(KEY_STARTTIME, starttime / 1000);
		output.write(KEY_ENDTIME, endtime / 1000);

		return output;
	}

	public String getScopeString()
	{
		// Both ends use the same format flags given to StringUtils.dateToText.
		return StringUtils.dateToText(starttime, 1408) + "-" + StringUtils.dateToText(endtime, 1408);
	}

	public String toString()
	{
		// Needs MobiTimeApplication.instance to be set, since its base context is used for
		// formatting.
		Context context = MobiTimeApplication.instance.getBaseContext();
		StringBuilder builder = new StringBuilder();

		builder.append("{");
		builder.append("starttime=").append(DateUtils.formatDateTime(context, starttime, DateUtils.FORMAT_ABBREV_ALL));
		builder.append(", endtime=").append(DateUtils.formatDateTime(context, endtime, DateUtils.FORMAT_ABBREV_ALL));
		builder.append("}");

		return builder.toString();
	}
}
