/*
 * Linear layout whose background drawable gets a SRC_ATOP color filter matching its current state,
 * taken from the color-state list at TintableLinearLayout styleable index 0.
 */
package se.obvonia.customui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import se.obvonia.android.mobitime.R;

public class TintableLinearLayout extends LinearLayout {
    private ColorStateList tintList;


    public TintableLinearLayout(final Context context) {
        super(context);
        init(context, null, 0);
    }

    public TintableLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintableLinearLayout(final Context context, final AttributeSet attrs, int style) {
        super(context, attrs, style);
        init(context, attrs, style);

    }

    /**
     * defStyleRes reaches only the superclass; init reads the attributes with defStyleRes 0.
     */
    public TintableLinearLayout(final Context context, final AttributeSet attrs, final int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);

    }

    /**
     * Public, so it can be called again with another AttributeSet; without attributes, tintList
     * keeps its current value.
     */
    public void init(final Context context, final AttributeSet attrs ,int style) {
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(
                    attrs, R.styleable.TintableLinearLayout, style, 0);
            try {
                tintList = a.getColorStateList(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            a.recycle();
        }
    }

    /**
     * Runs on every state change; a layout with no background drawable, or no state list, is left
     * as it is.
     */
    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tintList != null) {
            Drawable d = getBackground();
            if (d != null) {
                d.setColorFilter(tintList.getColorForState(this.getDrawableState(), tintList.getDefaultColor()), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
}
