/*
 * View whose background is a top-to-bottom two-color gradient, with both colors resolved from the
 * current Region and two attribute-supplied color indexes. The Region comes from the hosting
 * Activity's intent on construction and on each return to visible. Region events from the default
 * EventBus rebuild the gradient while the view is visible.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XGradientView extends View {

    // Styleable attribute indexes read into colorIndexes
    int[] attrIdxs = new int[] {1, 0};

    private int[]     colorIndexes;
    private Region region;

    public XGradientView(Context context) {
        super(context);
        init(context, null);
    }

    public XGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XGradientView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // Unset attributes stay at the default -1 and are passed to getColor as they are.
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XGradientView, attrIdxs, -1);
        findRegionAndSetColors(context);
    }

    /**
     * Reaches the Activity directly or through one ContextWrapper; without one, the gradient is
     * not rebuilt.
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
        if (colorIndexes != null) {
            // Position 0 becomes the top color and position 1 the bottom, because of TOP_BOTTOM;
            // attrIdxs decides which attribute feeds each position.
            int startColor = RegionColorExtractor.getColor(region, colorIndexes[0], 0);
            int endColor = RegionColorExtractor.getColor(region, colorIndexes[1], 0);
            int[] colors = {startColor, endColor};
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    colors);
            // A new GradientDrawable is built on every recolor and replaces the previous
            // background completely.
            BrandHelper.setBackground(this, gradient);
        }
    }

    /**
     * Skipped while no region is known; otherwise the Region with the matching regionId is used.
     */
    public void onEventMainThread(NewRegionsFetchedEvent event)
    {
        if (region != null) {
            region = ActivityX.findRegion(event.regions, region.regionId);
            onNewRegion();
        }
    }

    /**
     * Uses the event's Region whether or not one was known before.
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
        // On becoming visible the gradient is rebuilt from the intent's region and the view
        // registers, with a repeat registration's exception ignored. Other visibilities
        // unregister.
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

}
