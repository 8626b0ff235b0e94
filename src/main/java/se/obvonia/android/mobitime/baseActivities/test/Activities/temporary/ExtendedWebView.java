/*
 * Adds a vertical scroll check to a WebView that compares the scroll offset with the scroll range
 * minus the visible extent.
 */
package se.obvonia.android.mobitime.baseActivities.test.Activities.temporary;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ExtendedWebView extends WebView {

    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean canScrollVertical(int direction) {
        final int offset = computeVerticalScrollOffset();
        final int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            // The minus one counts the last pixel as the bottom: with range 500, offset 499
            // already returns false.
            return offset < range - 1;
        }
    }
}
