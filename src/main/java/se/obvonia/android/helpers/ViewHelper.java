/*
 * Small view and color utilities: disabling editing on an EditText, darkening, lightening and
 * tinting colors, and testing whether two views overlap on screen by building axis-aligned boxes
 * from their screen positions and measured sizes.
 */
package se.obvonia.android.helpers;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;

public class ViewHelper
{
    /**
     * Leaves the text visible but stops focus, typing, long-press selection and the cursor.
     */
    public static void setEditTextNoFocus(EditText et)
    {
        et.setFocusable(false);
        et.setKeyListener(null);
        et.setLongClickable(false);
        et.setCursorVisible(false);
    }

    /**
     * Mutates to darken specified Color
     * @param firstColor that is to be mutated darker
     * @return darker version
     */
    public static int darken(int firstColor)
    {
        // Scales the HSV value by 0.8, so value 1.0 becomes 0.8 with hue and saturation kept;
        // HSVToColor(float[]) returns an opaque color, so the input's alpha is not kept.
        float[] hsv = new float[3];
        Color.colorToHSV(firstColor, hsv);
        hsv[2] *= 0.8f; // value component
        return Color.HSVToColor(hsv);
    }

    /**
     * Axis-aligned box given by its min and max corners in screen pixels.
     */
    private static class Box2D
    {
        private static class Vec2D
        {
            public Vec2D(int x,int y)
            { this.x=x; this.y=y; }
            public int x;public int y;
        }
        public Vec2D min,max;

        public Box2D(Vec2D min, Vec2D max)
        {this.min=min;this.max=max;}
    }

    public static boolean isViewOverlapping(View firstView, View secondView) {
        final int[] pos1 = new int[2];
        final int[] pos2 = new int[2];
        // Measuring with UNSPECIFIED gives each view's natural size, which may differ from its
        // laid-out size.
        firstView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        firstView.getLocationOnScreen(pos1);
        secondView.getLocationOnScreen(pos2);
        secondView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Box2D rect1 = new Box2D(new Box2D.Vec2D(pos1[0],pos1[1]),new Box2D.Vec2D(pos1[0]+firstView.getMeasuredWidth(),pos1[1]+firstView.getMeasuredHeight()));
        Box2D rect2 = new Box2D(new Box2D.Vec2D(pos2[0],pos2[1]),new Box2D.Vec2D(pos2[0]+secondView.getMeasuredWidth(),pos2[1]+secondView.getMeasuredHeight()));
        return BoxesIntersect(rect1, rect2);
    }

    /**
     * Boxes count as separated only if one lies strictly beyond the other on an axis, so touching
     * edges, e.g. max.x 100 and min.x 100, count as overlap.
     */
    private static boolean BoxesIntersect(Box2D rect1, Box2D rect2)
    {
        if(rect1.max.x < rect2.min.x)return false;
        if(rect1.min.x > rect2.max.x)return false;
        if(rect1.max.y < rect2.min.y)return false;
        if(rect1.min.y > rect2.max.y)return false;
        return true;
    }

    public static int bleach(int color)
    {
        return bleach(color,0.2f);
    }

    /**
     * Blends each RGB channel toward 255 by amount and keeps alpha: with 0.2, red 100 becomes
     * 100*0.8+51 = 131.
     */
    public static int bleach(int color,float amount)
    {
        float weight = 1.0f-amount;
        float scale = amount;
        scale *= 255.0f;

        int r = (int) (Color.red(color) * weight + scale);
        int g = (int) (Color.green(color) * weight + scale);
        int b = (int) (Color.blue(color) * weight + scale);
        int a = Color.alpha(color);

        return Color.argb(a, r, g, b);
    }

    public static Drawable adjustDrawableMutableColor(Drawable sq,int color) {
        // mutate() lets the MULTIPLY filter tint this drawable without changing others that share
        // its state; the same instance is returned.
        sq.mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        return sq;
    }



}
