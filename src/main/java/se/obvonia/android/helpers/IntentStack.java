package se.obvonia.android.helpers;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static, lazily loaded stack of intent URIs. add keeps each component at most once, with the most
 * recent one on top.
 */
public class IntentStack {
	private static List<String> intents;

	/**
	 * This will store the intent that was pushed on the stack
	 * 
	 * @param intent
	 * @param context
	 */
	public static void add(Intent intent, Context context) {
		// Loads lazily from storage. Gson gives null when nothing is stored, and that becomes an
		// empty list.
		if (intents == null) {
			intents = restore(context);
			if (intents == null) {
				intents = new ArrayList<String>();
			}
		}

		String name = intent.toUri(Intent.URI_INTENT_SCHEME);
		String className = getClassName(name);
		
		// Pushing either of these activities starts a new stack, dropping all earlier entries and
		// the stored copy.
		if(className.equals("TicketWizardActivity") || className.equals("PlanTripActivity")){
			IntentStack.clear(context);
		}		
		
		// Returning to a component already on the stack pops it and everything above it, so it
		// ends up on top exactly once.
		findAndRemove(name);
		
		intents.add(name);
		logit();
	}
	
	/**
	 * Looks for an existing intent with the same component; if found, it and
	 * every intent after it are removed
	 * 
	 * @param parsedUri intent uri
	 */
	private static boolean findAndRemove(String parsedUri) {
		List<String> matched = new ArrayList<String>();
		// Intents without a component all yield an empty string, so they match each other.
		String current = getPackageName(parsedUri);
		boolean foundFirst = false;
		for (String i : intents) {
			if(foundFirst){
				matched.add(i);
				continue;
			}
			String uri = getPackageName(i);
			
			LogUtils.d(current + "==" + uri + "?");
			
			if (uri.equals(current)) {
				foundFirst = true;
				matched.add(i);
			}
		}
		
	
		intents.removeAll(matched);
		
		return matched.size() > 0;
	}	   	   

	/**
	 * Returns the component part of the intent uri, or "" if it has none
	 * 
	 * @param intent intent uri
	 */
	private static String getPackageName(String intent) {
		String packageName = "";

		try {
			// Takes the text between "component=" and the next ";", e.g. "component=pkg/.A;end"
			// gives "pkg/.A". If the marker is absent, this throws and the result stays "".
			packageName = intent.split("component=")[1].split(";")[0];
		} catch (Exception e) {
			LogUtils.d(intent);
			LogUtils.print_stacktrace(e);
		}

		return packageName;
	}
	
	/** 
	 * Returns the simple class name of the intent's component
	 * 
	 * @param intent intent uri
	 */
	private static String getClassName(String intent){
		String className = "";
		String packageName = getPackageName(intent);
		try{ 
			// Keeps the text after the last dot, e.g. "pkg/.ui.MainActivity" gives "MainActivity".
			// An empty component gives "".
			String[] parts = packageName.split("\\.");
			className = parts[parts.length - 1];
		}catch(Exception e){
			LogUtils.d(packageName);
			LogUtils.print_stacktrace(e);
		}
		
		return className;
	}
	
	public static String getLastClassName(Context context){
		if (intents == null) {
			intents = restore(context);
			if (intents == null) {
				intents = new ArrayList<String>();
			}
		}
		
		if (intents.size() > 0){
			return getClassName(intents.get(intents.size()-1));
		}
		return "";		
	}
	
	public static String getLastName(Context context){
		if (intents == null) {
			intents = restore(context);
			if (intents == null) {
				intents = new ArrayList<String>();
			}
		}
		
		if (intents.size() > 0)
		{
			return getPackageName(intents.get(intents.size()-1));
		}
		
		return "";		
	}

	/**
	 * @return index of the last intent, or -1 if the stack is not loaded
	 */
	public static int lastIndex() {
		// Does not restore from storage, so this returns -1 until another method has loaded the
		// stack.
		if (intents != null) {		    
			return intents.size()-1;
		}
		return -1;
	}
	
	public static Intent get(Context context, int index) {
		if (intents == null) {
			intents = restore(context);
			if (intents == null) {
				intents = new ArrayList<String>();
			}
		}
		// An out-of-range index or an unparsable entry yields null instead of throwing.
		try {
			return Intent.parseUri(intents.get(index), Intent.URI_INTENT_SCHEME);
		} catch (Exception e) {
			LogUtils.print_stacktrace(e);
		}
		
		return null;
	}
	
	/**
	 * This a get method for each intent in our list of intents
	 * @return list of intents
	 */
	public static List<Intent> get(Context context) {
		if (intents == null) {
			intents = restore(context);
			if (intents == null) {
				intents = new ArrayList<String>();
			}
		}

		logit();
		
		List<Intent> validIntents = new ArrayList<Intent>();
		for (String i: intents) {				
			try {				
				Intent in = Intent.parseUri(i, Intent.URI_INTENT_SCHEME);
				validIntents.add(in);
			} catch (URISyntaxException e) {
				LogUtils.print_stacktrace(e);
			}
		}
		
		// Reading the whole list empties the stack, both in memory and in storage. Entries that
		// fail to parse are lost as well.
		clear(context); //clear these for next time

		return validIntents;
	}
	
	private static void logit(){
		String out = "[";
		for (String i : intents){
			out += getClassName(i) + ", ";
		}
		// Drops the trailing ", " separator before the closing bracket.
		out = out.length() > 2 ? out.substring(0, out.length()-2): "";
		out += "]";
		
		LogUtils.d(out);
	}
	
	/**
	 * Persists the stack so it can be restored later
	 */
	public static void save(Context context){		
		PbDB pb = new PbDB(context, PbDB.NAME.GLOBAL);
		
		Type sType = new TypeToken<List<String>>() {}.getType();
		// Stored as a JSON string array under the same key that restore reads and clear removes.
		String jsonStops = new Gson().toJson(intents, sType);
		pb.putJson("intent_stack", jsonStops);
		pb.commit();
	}
			
	public static void clear(Context context){
		// Resets memory as well as storage, so a later lazy load cannot bring old entries back.
		intents = new ArrayList<String>();
		PbDB pb = new PbDB(context, PbDB.NAME.GLOBAL);
		pb.remove("intent_stack");		
		pb.commit();
	}
	
	private static List<String> restore(Context context){
		PbDB pb = new PbDB(context, PbDB.NAME.GLOBAL);
		
		Type sType = new TypeToken<List<String>>() {}.getType();
		String jsonStops = pb.getJson("intent_stack");
		List<String> freshIntents = new Gson().fromJson(jsonStops, sType);		
		
		return freshIntents;
	}
	
	/**
	 * Remove the TicketWizardActivity and PlanTripActivity intents
	 */
	public static void removeNonRoot(Context context){		
		// Only the in-memory list changes here; the stored copy stays as it is until save is
		// called.
		if (intents == null) {
			intents = restore(context);
			if (intents == null) {
				intents = new ArrayList<String>();
			}
		} 

		List<String> remove = new ArrayList<String>();
		for (String i : intents) {
			String className = getClassName(i);
			if(className.equals("TicketWizardActivity") || className.equals("PlanTripActivity")){
				remove.add(i);
				continue;
			}	
		}
		
		intents.removeAll(remove);		
	}
}
