/*
 * Returns the exception's message if it is non-empty. Otherwise it builds a localized string, a
 * newline and the exception's `toString()`.
 */
package se.obvonia.android.helpers;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;

public class DialogMessages {
	public static String getErrorMessage(Throwable e) {
		String postFix = e.getMessage();
		postFix = postFix != null ? postFix : "";
		if (postFix.length() > 0) {
			return postFix;
		} else {
			return new StringBuffer().append(MobiTimeApplication.instance.getString(R.string.tr_16_242)).append('\n').append(e.toString()).toString();
		}

	}
}
