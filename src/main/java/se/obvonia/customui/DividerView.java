/*
 * Draws a dashed line through the middle of the view, either horizontal or vertical. The
 * constructor reads dash, gap, thickness, color and orientation from styled attributes into a
 * stroke Paint, which onDraw then uses.
 */
package se.obvonia.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import se.obvonia.android.mobitime.R;

public class DividerView extends View {

    private int orientation;

    static public int ORIENTATION_HORIZONTAL = 0;
    static public int ORIENTATION_VERTICAL = 1;

    private Paint mPaint;

    public DividerView(Context context) {
        this(context, null);
    }

    public DividerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, mPaint);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.DividerView, 0, 0);

        int mDash;
        int mGap;
        int mThickness;
        int mColor;
        try {
            // Attributes are read by index within R.styleable.DividerView, so these indices must
            // follow that styleable's order; the defaults are 5px, 5px, 3px, black and horizontal.
            mDash = a.getDimensionPixelSize(0, 5);
            mGap = a.getDimensionPixelSize(1, 5);
            mThickness = a.getDimensionPixelSize(2, 3);

            mColor = a.getColor(4, Color.BLACK);
            orientation = a.getInt(3, ORIENTATION_HORIZONTAL);
        } finally {
            a.recycle();
        }

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mThickness);
        // The intervals alternate between drawn and skipped, starting with drawn, so segments take
        // the index-1 length and spaces take the index-0 length.
        mPaint.setPathEffect(new DashPathEffect(new float[]{mGap, mDash}, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (orientation == ORIENTATION_HORIZONTAL) {
            float y = getHeight() * 0.5f;
            canvas.drawLine(0, y, getWidth(), y, mPaint);
        } else {
            float x = getWidth() * 0.5f;
            canvas.drawLine(x, 0, x, getHeight(), mPaint);
        }
    }
}
