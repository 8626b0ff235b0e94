/*
 * Wraps small platform lookups: context access, menu inflation, display metrics, reading theme
 * attributes and checking the current thread. Each theme-attribute reader obtains a TypedArray,
 * reads index 0, and recycles it in `finally`. On failure it prints the exception and returns a
 * fallback (0 or null) instead of throwing.
 */
package se.obvonia.android.helpers;

import android.app.Fragment;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.PopupMenu;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;

public class CompatHelper {
	public static Context getContext(Fragment frag) {
		return frag.getContext();
	}

	public static Context getContext(androidx.fragment.app.Fragment frag) {
		return frag.getContext();
	}

	public static void inflateMenu(PopupMenu menu, int id) {
		menu.inflate(id);
	}

	public static boolean hasPermanentMenuKey(Context context) {
		return ViewConfiguration.get(context).hasPermanentMenuKey();
	}
	
	/**
	 * Reads the metrics of the default display through the application singleton, so it needs no
	 * Context argument but does need `MobiTimeApplication.instance` to be set.
	 */
	public static DisplayMetrics getDisplayMetrics() {
		Display display = ((WindowManager) MobiTimeApplication.instance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics;
	}
	
	/**
	 * Returns 0 if the attribute is missing or the lookup throws. Because 0 is transparent black,
	 * it cannot be told apart from a real transparent color.
	 */
	public static int resolveAttributeColor(Context context, int res) {
		TypedArray array = null;
		int out = 0;
		try {
			array = context.obtainStyledAttributes(new int[]{res});
			out = array.getColor(0, 0);			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (array != null) {
				array.recycle();
			}
		}
        return out;
	}
	
	/**
	 * This takes two steps. First it reads the attribute's value as a resource id, then it loads
	 * that array resource and collects each item's resource id. It returns null if either step
	 * throws.
	 */
	public static int[] resolveAttributeIntegerArray(Context context, int res) {
		TypedArray array = null;
		int[] out = null;
		try {
			TypedArray attrs = context.obtainStyledAttributes(new int[]{res});
			int arrayId = attrs.getResourceId(0, 0);
			attrs.recycle();
			array = context.getResources().obtainTypedArray(arrayId);
			out = new int[array.length()];
			
			for (int index = 0; index < out.length; index++) {
				// Entries that are not resources fall back to `R.drawable.ic_about` instead of 0.
				out[index] = array.getResourceId(index, R.drawable.ic_about);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (array != null) {
				array.recycle();
			}
		}
        return out;
	}
	
	/**
	 * Returns null if the attribute is missing, has no color state list, or the lookup throws.
	 */
	public static ColorStateList resolveAttributeColorStateList(Context context, int res) {
		TypedArray array = null;
		ColorStateList out = null;
		try {
			array = context.obtainStyledAttributes(new int[]{res});
			out = array.getColorStateList(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (array != null) {
				array.recycle();
			}
		}
		return out;
	}
	
	/**
	 * True only when the calling thread's Looper is the main Looper. Threads without a Looper
	 * return false.
	 */
	public static boolean isOnUIThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
