/*
 * Keeps an image button's background tint, and the tint of its image, in step with its drawable
 * state. Colors come from XML attributes when the view is inflated, or from the setters. The
 * background list goes to AppCompat's support background tint. The second list is stored and
 * handed to BrandHelper.BrandDrawable, together with the image drawable, each time the state
 * changes. The integer setters build a four-color list whose first entry is the base color at
 * alpha 0x44.
 */
package se.obvonia.customui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.mobitime.R;

public class TintableImageButton extends AppCompatImageButton {
    private ColorStateList tintList;
    /**
     * Despite the name, this list tints the image drawable, not any text.
     */
    private ColorStateList tintTextList;


    public TintableImageButton(final Context context) {
        super(context);
        init(context, null, 0);
    }

    public TintableImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintableImageButton(final Context context, final AttributeSet attrs, int style) {
        super(context, attrs, style);
        init(context, attrs, style);

    }


    /**
     * Reads the styleable only when attrs exist. A button built with only a Context gets no tint
     * until a setter is called.
     */
    private void init(final Context context, final AttributeSet attrs ,int style) {
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(
                    attrs, R.styleable.TintableImageButton, style, 0);
            try {
                tintList = a.getColorStateList(1);
                tintTextList = a.getColorStateList(2);
                if (tintList != null) {
                    setSupportBackgroundTintList(tintList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (tintList == null) {
                int up_color = a.getColor(0, 0);
                int down_color = a.getColor(3, 0);

                // Unlike TintableButton, both colors must be non-zero. No down color is derived,
                // and no text-color attribute is read.
                if (up_color != 0 && down_color != 0) {
                    // Kept in tintList as well as applied, so the field matches the background
                    // actually shown.
                    tintList = BrandHelper.createStateList(Color.argb(0x44, Color.red(up_color), Color.green(up_color), Color.blue(up_color)), down_color, down_color, up_color);
                    setSupportBackgroundTintList(tintList);
                }
            }
            a.recycle();
        }
    }


    /**
     * There is no single-color overload here, so callers must supply the down color themselves.
     */
    public void setTint(int up_color, int down_color) {
        setTint(BrandHelper.createStateList(Color.argb(0x44, Color.red(up_color), Color.green(up_color), Color.blue(up_color)), down_color, down_color, up_color));
    }

    public void setTextTint(int up_color) {
        setTextTint(BrandHelper.createStateList(Color.argb(0x44, Color.red(up_color), Color.green(up_color), Color.blue(up_color)), up_color, up_color, up_color));
    }

    public void setTint(ColorStateList tint) {
        tintList = tint;
        setSupportBackgroundTintList(tint);
        this.invalidate();
    }

    public void setTextTint(ColorStateList textTint) {
        tintTextList = textTint;
        // Re-runs drawableStateChanged so the image is re-tinted at once.
        refreshDrawableState();
        this.invalidate();
    }

    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tintTextList != null) {
            // The color resolved for the current state, or the list's default, is passed with the
            // current image drawable to BrandHelper.BrandDrawable.
            BrandHelper.BrandDrawable(getDrawable(), tintTextList.getColorForState(getDrawableState(), tintTextList.getDefaultColor()));
        }
    }
    
}
