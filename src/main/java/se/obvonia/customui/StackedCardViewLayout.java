/*
 * Scrollable vertical host that funnels every added view into one inner LinearLayout, then
 * positions that layout's children itself in wrapping rows. The constructors call init to create
 * the container, and all four addView overloads redirect to it. onMeasure sizes the host from the
 * incoming specs alone. onLayout then measures each child and places it.
 */
package se.obvonia.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class StackedCardViewLayout extends ScrollView {
    /**
     * Single direct child of the scroll view; it holds every view passed to addView.
     */
    private LinearLayout container;

    public StackedCardViewLayout(Context context) {
        super(context);
        init(context);
    }

    public StackedCardViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StackedCardViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Must run before any addView call, since the overrides dereference container.
     */
    public void init(Context context) {
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        // Calls super.addView because this class's overloads would otherwise route the container
        // into itself; index -1 appends it.
        super.addView(container, -1, container.getLayoutParams());
    }

    // Places the container's children left to right, wrapping to a new row when the width runs out.
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are measured and placed here against the host's own measured width and padding,
        // not the container's bounds.
        int count = container.getChildCount();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getMeasuredWidth() - getPaddingRight();
        int bottom = getMeasuredHeight() - getPaddingBottom();

        int availableWidth = right - left;
        int availableHeight = bottom - top;

        View child;
        int lineHeight = 0;
        int childLeft = left;
        int childTop = top;

        for (int i = 0; i < count; i++) {
            child = container.getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            // AT_MOST lets each child take its wrapped size but never more than the padded space.
            child.measure(
                    MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST)
            );
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // Uses >= so a child ending exactly at the right edge also wraps: with right 300, a
            // 100-wide child at childLeft 200 starts a new row. The new row begins below the
            // tallest child of the previous one.
            if (childLeft + childWidth >= right) {
                childLeft = left;
                childTop += lineHeight;
                lineHeight = 0;
            }

            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

            if (lineHeight < childHeight) {
                lineHeight = childHeight;
            }

            childLeft += childWidth;
        }
    }

    /**
     * The index and layout params from the overloads are dropped, so children always append with
     * the container's default params.
     */
    private void addViewOverride(View child) {
        container.addView(child);
    }

    @Override
    public void addView(View child) {
        addViewOverride(child);
    }

    @Override
    public void addView(View child, int index) {
        addViewOverride(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        addViewOverride(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        addViewOverride(child);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever their mode, raised to the suggested minimums, and measures
        // no children, since that happens in onLayout.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = Math.max(MeasureSpec.getSize(heightMeasureSpec), getSuggestedMinimumHeight());

        width = Math.max(width, getSuggestedMinimumWidth());
        setMeasuredDimension(width, height);
    }
}
