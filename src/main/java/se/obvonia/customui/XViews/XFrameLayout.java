/*
 * Frame layout with an optional Region-based background color and support for moving the view by
 * fractions of its own size. The background index comes from a layout attribute. When that
 * attribute is absent, colorIndexes is nulled and the view never recolors. Otherwise the color is
 * refreshed from the Region in the hosting Activity's intent, and from EventBus events while the
 * window is visible. setXFraction and setYFraction turn a fraction into a pixel translation. If
 * the view is not yet measured, the work is deferred to a pre-draw listener.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XFrameLayout extends FrameLayout {

    // Styleable attribute indexes read into colorIndexes
    int[] attrIdxs = new int[] {0};

    private int[]     colorIndexes;
    private Region    region;

    public XFrameLayout(Context context) {
        super(context);
        init(context, null);
    }

    public XFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public XFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * The array has one slot, filled from the styleable attribute at index 0.
     */
    private void init(Context context, AttributeSet attrs)
    {
        // -1 as default index; when it stays -1 no background color is set
        colorIndexes =
                RegionColorExtractor.getColorIndexes(
                        context,
                        attrs,
                        R.styleable.XFrameLayout,
                        attrIdxs,
                        -1);

        // Nulling the array turns setColors into a no-op, so the layout keeps whatever background
        // it already had.
        if (colorIndexes != null && colorIndexes[0] == -1)
            colorIndexes = null;

        findRegionAndSetColors(context);
    }

    /**
     * The Activity is reached directly or through one ContextWrapper layer; otherwise region is
     * left untouched.
     */
    private void findRegionAndSetColors(Context context)
    {
        Activity activity = null;

        if (context instanceof Activity)
            activity = (Activity) context;
        else if (context instanceof ContextWrapper)
        {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity)
                activity = (Activity) baseContext;
        }

        if (activity != null)
        {
            region = (Region) activity.getIntent().getSerializableExtra("key_region");
            setColors();
        }
    }

    private void setColors()
    {
        if (colorIndexes != null)
        {
            // Only position 0 is used, and it replaces any previous background with a flat color.
            setBackgroundColor(RegionColorExtractor.getColor(region, colorIndexes[0]));
        }
    }

    /**
     * Does nothing while region is null; otherwise it picks the fetched Region with the same
     * regionId.
     */
    public void onEventMainThread(NewRegionsFetchedEvent event)
    {
        if (region != null) {
            region = ActivityX.findRegion(event.regions, region.regionId);
            onNewRegion();
        }
    }

    /**
     * Replaces region with the event's value and recolors.
     */
    public void onEventMainThread(UpdateUIEvent event)
    {
        region = event.region;
        onNewRegion();
    }

    private void onNewRegion()
    {
        setColors();
        invalidate();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        // Re-reads the region when shown and registers, swallowing the exception for a second
        // registration; any other visibility unregisters.
        if (visibility == View.VISIBLE) {
            findRegionAndSetColors(getContext());
            try {
                EventBus.getDefault().register(this);
            } catch (EventBusException ignored) {
            }
        }
        else
            EventBus.getDefault().unregister(this);
    }

    /**
     * Last requested vertical fraction, kept so a deferred call can replay it.
     */
    private float yFraction = 0;
    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;
    /**
     * Translation is the fraction times the current height; for example, 0.5 on a 400 px tall view
     * gives translationY 200. Before layout the height is 0, so the request is stored and replayed
     * from a pre-draw listener.
     */
    public void setYFraction(float fraction) {
        this.yFraction = fraction;
        if (getHeight() == 0) {
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removing itself first keeps the listener one-shot; returning true lets
                        // the pending frame draw.
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        setYFraction(yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
            // Returning here leaves the current translation as it is until the replay runs.
            return;
        }

        float translationY = getHeight() * fraction;
        setTranslationY(translationY);
    }

    private float xFraction = 0;
    /**
     * Horizontal counterpart of setYFraction; for example, fraction -1 on a 300 px wide view gives
     * translationX -300, one full width to the left.
     */
    public void setXFraction(float fraction) {
        this.xFraction = fraction;
        if (getWidth() == 0) {
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        setXFraction(xFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
            return;
        }

        float translationX = getWidth() * fraction;
        setTranslationX(translationX);
    }

    /**
     * Returns the requested fraction even while its translation is still deferred.
     */
    public float getYFraction() {
        return this.yFraction;
    }

    public float getXFraction() {
        return this.xFraction;
    }
}
