/*
 * Formats debug content-description strings. Index 3 with text "row" gives "row_3", and id "7"
 * with text "stop" gives "stop ID:7".
 */
package se.obvonia.android.helpers;

import android.view.View;

public class RunSafe {

    public static String formatDescriptionWithIndex(int index, String text) {
        return String.format("%s_%d", text, index);
    }

    public static String formatDescriptionWithID(String id, String text) {
        return String.format("%s ID:%s", text, id);
    }

    /**
     * The string resource is resolved through the view's context, so view must not be null.
     */
    public static void setDebugContentDescription(int resourceId, View view) {
        setDebugContentDescription(view.getContext().getString(resourceId), view);
    }

    public static void setDebugContentDescription(String contentDescription, View view) {
    }
}
