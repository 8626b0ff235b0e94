/*
 * Gives each owner a logger that prefixes messages with the owner's string form and drops messages
 * whose type is below the instance's level; instance() lazily creates one shared logger without a
 * prefix. Every accepted message goes to Android's log at DEBUG priority under one fixed tag,
 * whatever its type. getStackTrace separately renders a throwable and its chain of causes as text.
 */
package se.obvonia.util;

import android.util.Log;

import java.util.Vector;

public class Logger {
	public static final int LOCAL = -1;
	public static final int DEFAULT = 0;
	public static final int IGNORE = 0;
	public static final int DEBUG = 1;
	public static final int CLICK = 2;
	public static final int INFO = 3;
	public static final int WARNING = 4;
	public static final int ERROR = 5;
	public static final int FATAL = 6;

	private static Logger instance;

	private static final String TAG = "Logger";

    private static final int DEBUG_ONLY = 0;
	
	private static final String TYPE_NAME[];
	
	private static final Vector listeners;

	static {
		TYPE_NAME = new String[] { "Ignore", "Debug", "Click", "Info",
				"Warning", "Error" };
		listeners = new Vector();
	}

	/**
	 * LOCAL is -1, lower than every other type constant, so until setLevel is called every message
	 * passes the filter in log.
	 */
	private int level = LOCAL;
	private String prefix = null;

	public Logger() {
	}

	public Logger(Object owner) {
		prefix = owner.toString() + ": ";
	}

	public synchronized static Logger instance() {
		if (instance == null) {
			instance = new Logger();
		}

		return instance;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void log(String message) {
		log(message, DEFAULT);
	}

	public void local(String message) {
		log(message, LOCAL);
	}

	public void ignore(String message) {
		log(message, IGNORE);
	}

	public void debug(String message) {
		log(message, DEBUG);
	}

	public void warning(String message) {
		log(message, WARNING);
	}

	public void error(String message) {
		log(message, ERROR);
	}

	public void log(String message, int type) {
        if (type >= level) {
			logShared(prefix, message, type);
		}
	}

	public void log(Throwable t) {
		log(t, WARNING);
	}

	public void log(Throwable t, int type) {
		log(t, "Exception: " + t.toString() + " " + t.getMessage(), type);
	}

	public void log(Throwable t, String message) {
		log(t, message, WARNING);
	}

	/**
	 * The stack trace is printed to standard error even when the level filters out the message.
	 */
	public void log(Throwable t, String message, int type) {
		log(message, type);
		t.printStackTrace();
	}

	public static String getStackTrace(Throwable t) {
		return getStackTrace(t, false);
	}

	/**
	 * Recurses through getCause, writing a "Caused by:" line before each nested cause's own trace.
	 */
	private static String getStackTrace(Throwable t, boolean cause) {
		StringBuffer out = new StringBuffer();
		if (cause) {
			out.append("Caused by: " + t);
			out.append("\n");
		}

		out.append(t);
		out.append("\n");

		StackTraceElement[] ste = t.getStackTrace();
		for (int i = 0; i < ste.length; i++) {
			out.append("\tat ");
			out.append(ste[i]);
			out.append("\n");
		}

		Throwable cause2 = t.getCause();
		if (cause2 != null) {
			out.append(getStackTrace(cause2, true));
		}

		return out.toString();
	}

	private static void logShared(String prefix, String message, int type) {
		message = (prefix == null ? "" : prefix) + message;

		Log.println(Log.DEBUG, TAG, message);
	}

	private static String getTypeName(int type) {
		try {
			// An out-of-range type lands in the catch and gives an "Unknown type=" text instead of
			// an exception.
			return TYPE_NAME[type];
		} catch (Exception e) {
			return "Unknown type=" + type;
		}
	}
}
