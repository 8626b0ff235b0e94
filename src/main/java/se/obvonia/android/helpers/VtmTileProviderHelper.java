/*
 * Adds a map attribution label to a layout: small text reading "Maps © Thunderforest, Data ©
 * OpenStreetMap contributors", in which each credited name is a tappable link. The label sits on a
 * translucent white background in the bottom right corner. The span offsets are derived from the
 * lengths of the same constants that build the text, so the text and the offsets must change
 * together.
 */
package se.obvonia.android.helpers;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.obvonia.android.util.ui.DrawUtils;

public class VtmTileProviderHelper {

    /**
     * White at alpha 136 of 255, leaving the map partly visible behind the label.
     */
    private static final int OSMCopyWriteBackgroundColor = Color.argb(136,255,255,255);
    private static final String ThunderForestLink = "http://www.thunderforest.com/";
    private static final String OSMLink = "http://www.openstreetmap.org/copyright";
    private static final String Maps = "Maps ";
    private static final String Data = "Data ";
    private static final String DIVIDER = ", ";
    private static final String C = "\u00a9 ";
    private static final String ThunderForestCopyWrite = "Thunderforest";
    private static final String OSMCopyWrite = "OpenStreetMap contributors";

    public static void addContributor(RelativeLayout baseLayout)
    {
        // A null layout gets no label.
        if(baseLayout != null){
            TextView osmTxt = new TextView(baseLayout.getContext());

            osmTxt.setTextSize(9f);
            StringBuilder builder = new StringBuilder();
            builder.append(Maps);
            builder.append(C);
            builder.append(ThunderForestCopyWrite);
            builder.append(DIVIDER);
            builder.append(Data);
            builder.append(C);
            builder.append(OSMCopyWrite);
            SpannableString spannedText = new SpannableString(builder.toString());
            URLSpan span = new URLSpan(ThunderForestLink);
            URLSpan span2= new URLSpan(OSMLink);

            // Offsets into the built string: "Maps " (5) plus "© " (2) gives start1 7 and end1
            // 7+13 = 20; then ", " (2), "Data " (5) and "© " (2) give start2 29 and end2 29+26 =
            // 55.
            int start1 = Maps.length()+C.length();
            int end1 =  start1 + ThunderForestCopyWrite.length();
            int start2 = end1 + DIVIDER.length() + Data.length() + C.length();
            int end2 = start2+OSMCopyWrite.length();
            spannedText.setSpan(span, start1, end1, 0);
            spannedText.setSpan(span2, start2, end2, 0);
            // Sets the linked ranges to the view's default text color.
            spannedText.setSpan(new ForegroundColorSpan(osmTxt.getTextColors().getDefaultColor()), start1, end1, 0);
            spannedText.setSpan(new ForegroundColorSpan(osmTxt.getTextColors().getDefaultColor()), start2, end2, 0);
            // Without LinkMovementMethod the URL spans would not respond to taps.
            osmTxt.setMovementMethod(LinkMovementMethod.getInstance());
            osmTxt.setText(spannedText);
            osmTxt.setBackgroundColor(OSMCopyWriteBackgroundColor);
            int padding = DrawUtils.getImageSizeRaw(4);
            osmTxt.setPadding(padding, 0, padding, 0);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Both rules together pin the label to the bottom right corner of the layout.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            osmTxt.setLayoutParams(layoutParams);
            baseLayout.addView(osmTxt);
        }

    }
}
