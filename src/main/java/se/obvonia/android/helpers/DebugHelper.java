/*
 * Writes debug-level log lines and reports the milliseconds elapsed between a start mark and a
 * later call. Instance methods keep their own start time and tag. The static methods share a
 * single start time and the fixed tag, so any caller of `logWithTimeStatic` resets the mark for
 * all of them.
 */
package se.obvonia.android.helpers;

import android.util.Log;

public class DebugHelper {
	
	private final static String TAG = "DebugHelper";
	private static long startStatic;
	private long start;
	private String tag;
	
	public DebugHelper() {
		this(TAG);
	}
	
	public DebugHelper(String tagg) {
		tag = tagg;
	}
	
	public void logWithTime(String message) {
		 start = System.currentTimeMillis();
		 log(message);
	}

	/**
	 * Measures from the last `logWithTime` on this instance. If that was never called, `start` is
	 * 0 and the diff is the raw current time.
	 */
	public void logT(String message) {
		long diff = System.currentTimeMillis() - start;
		log(message);
		log("Timediff: " + Long.toString(diff));
	}
	
	public void log(String message) {
			Log.d(tag,message);
	}
	
	public static void logWithTimeStatic(String message) {
		 startStatic = System.currentTimeMillis();
		 logStatic(message);
	}

	public static void logTStatic(String message) {
		long diff = System.currentTimeMillis() - startStatic;
		logStatic(message);
		logStatic("Timediff: " + Long.toString(diff));
	}
	
	public static void logStatic(String message) {
			Log.d(TAG,message);
	}
}
