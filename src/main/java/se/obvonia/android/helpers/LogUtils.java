/*
 * Gathers logging helpers that build tags and message headers from a StackTraceElement, turn
 * objects into JSON text, and fetch the text body of a URL. A tag is the fixed prefix, a TAG_TYPE
 * segment and the source file's base name joined in that order. A formatted message is a bracketed
 * thread, file, method and line header, then a newline and the optional body after a divider. The
 * level constants and LEVEL hold the configured threshold as plain ints.
 */
package se.obvonia.android.helpers;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class LogUtils {
	private static final String LOG_UTILS = "LU/";
	private static final String DIVIDER = ": ";
	private static final String SEPARATOR = ",";
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	private static final int VERBOSE = 1;
	private static final int DEBUG = 2;
	private static final int INFO = 3;
	private static final int WARN = 4;
	private static final int ERROR = 5;
	private static final int DEBUG_ONLY = 6;
	private static final int NOTHING = 6;

	// logging levels - configurable
	private static final int LEVEL = DEBUG_ONLY;
		
	public static void print_stacktrace() { 		
		Exception e = new Exception();		
		print_stacktrace(e);
	}
	
	public static void print_stacktrace(Exception e) {		
	}
	
	public static void print_trace() {		
	}	
		

	/**
	 * Joins the prefix, the type's segment and the file base name, so TAG_TYPE.OBJ with a frame
	 * from MapUtils.java gives LU/OBJ/MapUtils.
	 */
	public static String getTag(StackTraceElement e, TAG_TYPE t){
		return LOG_UTILS+t.getString()+getDefaultTag(e);
	}

	private static String getDefaultTag(StackTraceElement e ) {
        // Keeps only the text before the first dot, so MapUtils.java becomes MapUtils.
        return e.getFileName().split("\\.")[0];
    }
	
	/**
	 * Returns a rule of exactly 200 equals signs built in one StringBuilder.
	 */
	private static String getLine(){
		StringBuilder line = new StringBuilder();
		for(int i = 0; i < 200; i++){
			line.append("=");
		}
		return line.toString();
	}
	
	public static void v( String tag, String s) {
	}

	public static void v(String s) {
	}

	public static void d(String s) {
	}

	public static void d(String tag, String s) {
	}

	public static void i(String s) {
	}

	public static void i(String tag, String s) {
	}

	public static void w(String s) {
	}

	public static void w(String tag, String s) {
	}

	public static void e(String s) {
	}

	public static void e(String tag, String s) {
	}
	
	public static void pretty_object(Object o){		
	}

	public static void object(Object o){		
	}
	
	/**
	 * Serializes with Gson, pretty-printed when asked; if serialization throws anything at all,
	 * including an Error, the object's toString is used instead.
	 */
	private static String getJsonStringOrDefault(Object o, boolean pretty){
		String result = "";
		try{
			if(pretty){
				result = new GsonBuilder().setPrettyPrinting().create().toJson(o);
			}
			else{
				result = new Gson().toJson(o);
			}
		}
		catch(Throwable t){			
			result = o.toString();
		}
		return result;
	}
	
	public static void intent_string(Intent intent){
	}
	
	public static void bool(boolean b){		
	}		
	
	public static void bytesInHex(byte[] bytes) {	
    }
        
	public static void remote(String s) {
	}
	
	/**
	 * Builds a one-line header such as [ Thread=main, File=MapUtils.java, Method=clearCallbacks,
	 * Line=44 ]. The thread name is read from the calling thread, not from the frame.
	 */
	private static String getLogInfo(StackTraceElement e){
		StringBuilder log = new StringBuilder();
		String threadName = Thread.currentThread().getName();
		String fileName = e.getFileName();
		String methodName = e.getMethodName();
		int lineNum = e.getLineNumber();

		log.append("[ ");
		log.append("Thread=");
		log.append(threadName);
		log.append(SEPARATOR);
		log.append(" ");
		log.append("File=");
		log.append(fileName);
		log.append(SEPARATOR);
		log.append(" ");
		log.append("Method=");
		log.append(methodName);
		log.append(SEPARATOR);
		log.append(" ");
		log.append("Line=");
		log.append(lineNum);		
		log.append(" ]");
		
		return log.toString();
	}

	private static String getLogFormat(StackTraceElement e, String o) {
		StringBuilder log = new StringBuilder();
		// A null body leaves only the header followed by a newline; otherwise the body comes after
		// ': ' on the second line.
		String contents = (o != null ? DIVIDER + o.toString() : "");
		log.append(getLogInfo(e));
		log.append("\n");
		log.append(contents);
		return log.toString();
	}

	private static String getLogFormat(StackTraceElement e){
		return getLogFormat(e, null);
	}

	/**
	 * Each constant supplies the segment that getTag places between the LU/ prefix and the file
	 * name.
	 */
	public enum TAG_TYPE{
		LOG{
			@Override
			public String getString() {
				return "L/";
			}
		},
		PT{
			@Override
			public String getString() {
				return "PT/";
			}
		},
		PST{
            @Override
            public String getString() {
                return "PST/";
            }
        },
		BOOL{
			@Override
			public String getString() {
				return "BOOL/";
			}
		},
		OBJ{
			@Override
			public String getString() {
				return "OBJ/";
			}
		},
		POBJ{
			@Override
			public String getString() {
				return "POBJ/";
			}
		},
		HEX{
			@Override
			public String getString() {
				return "HEX/";
			}
		},
		INTENT{
			@Override
			public String getString() {
				return "INTENT/";
			}
		};

		abstract public String getString();
	}

	/**
	 * Sends a GET with 5-second connect and read timeouts and returns the body with every line,
	 * the last included, ending in a newline, so a body of lines a and b comes back as a, newline,
	 * b, newline. Any failure propagates to the caller, since the method declares throws
	 * Exception.
	 */
	public static String getUrlContent(String urlString) throws Exception{
	    URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(5000);

        urlConnection.connect();

        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

        String line = null;
        String returnString = "";

        while ((line = reader.readLine()) != null) {
            returnString += line + "\n";
        }
        return returnString;
	}
}
