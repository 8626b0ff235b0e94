/*
 * Text view that recolors its background, and optionally its text, from XML attributes. init reads
 * up to three attributes once: a background color state list, a text color state list, and a
 * single background color that is used only when the background list is absent.
 * drawableStateChanged then picks the color for the current drawable state from each list that is
 * present and reapplies it, so states such as pressed or disabled each get their own tint.
 */
package se.obvonia.customui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.mobitime.R;

public class TintableTextView extends TextView {

    /**
     * Background tints per drawable state. It stays null when the attribute is absent, and then
     * the single color at index 0 is applied once instead.
     */
    private ColorStateList tintList;
    private ColorStateList tintTextList;


    public TintableTextView(Context context) {
        super(context);
        init(context, null, 0);
    }


    public TintableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }


    public TintableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }


    private void init(Context context, AttributeSet attrs, int defStyle) {

        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableTextView, defStyle, 0);

            // An exception here is only printed. It leaves any list not yet read null, so the view
            // falls back to the single color or to no tint.
            try{
                // index 1: background tint list, index 2: text tint list
                tintList = a.getColorStateList(1);
                tintTextList = a.getColorStateList(2);
            }catch (Exception e){
                e.printStackTrace();
            }

            if(tintList==null){
                // index 0: single background tint color
                int tColor = a.getColor(0,0);

                // A color of 0 is treated as unset, so a fully transparent single tint is never
                // applied.
                if(tColor!=0)
                    BrandHelper.BrandDrawable(getBackground(), tColor);
            }

            a.recycle();
        }
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (tintList != null) {
            int tintcolor = tintList.getColorForState(getDrawableState(), tintList.getDefaultColor());
            BrandHelper.BrandDrawable(getBackground(), tintcolor);
        }
        if (tintTextList != null) {
            int tintTextColor = tintTextList.getColorForState(getDrawableState(), tintTextList.getDefaultColor());
            setTextColor(tintTextColor);
        }

    }
}
