/*
 * Image view that tints its image with a PorterDuff SRC_ATOP color filter, taken from a state list
 * at TintableImageView styleable index 2 or else a single color at index 1.
 */
package se.obvonia.customui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import se.obvonia.android.mobitime.R;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;


    public TintableImageView(final Context context) {
        super(context);
        init(context, null, 0);
    }

    public TintableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintableImageView(final Context context, final AttributeSet attrs, int style) {
        super(context, attrs, style);
        init(context, attrs, style);

    }


    private void init(final Context context, final AttributeSet attrs ,int style) {
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(
                    attrs, R.styleable.TintableImageView, style, 0);
            try {
                tintList = a.getColorStateList(2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The single color is applied once and is not changed by state; a color of 0 leaves
            // the image untinted.
            if (tintList == null) {
                int up_color = a.getColor(1, 0);

                if (up_color != 0) {
                    setColorFilter(up_color, PorterDuff.Mode.SRC_ATOP);
                }
            }
            a.recycle();
        }
    }

    /**
     * SRC_ATOP paints the chosen state color over the image's opaque pixels while keeping its
     * transparency; this runs again on each state change.
     */
    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tintList != null) {
            setColorFilter(tintList.getColorForState(getDrawableState(), tintList.getDefaultColor()), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
