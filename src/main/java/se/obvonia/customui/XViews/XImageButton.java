/*
 * Image button whose background and icon are colored from the current Region and a five-slot color
 * index array. setColors builds a background tint list and an icon tint list and applies both for
 * the current state. drawableStateChanged reapplies both whenever the state changes, for example
 * on press or disable. The Region comes from the hosting Activity's intent on construction and on
 * each return to visible, and from EventBus events while visible.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XImageButton extends AppCompatImageButton {

    // Styleable attribute indexes read into colorIndexes
    int[] attrIdxs = new int[] {2, 0, 4, 3, 1};

    /**
     * Built from colorIndexes[4] in setColors; drawableStateChanged skips the icon while it is
     * null.
     */
    private ColorStateList tintList;
    private ColorStateList backGroundTintList;

    private int[]     colorIndexes;
    private Region    region;

    public XImageButton(Context context) {
        super(context);
        init(context, null);
    }

    public XImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XImageButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // 22 is passed as the default index; position 4 is later read as the icon color index.
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XImageButton, attrIdxs, 22);

        findRegionAndSetColors(context);
    }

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
            this.backGroundTintList = RegionColorExtractor.createColorStateList(RegionColorExtractor.resolveClickableColors(region, colorIndexes));

            int idx = colorIndexes[4];
            // -1 is treated as unset; the fallback is written back so later calls find a resolved
            // index.
            if (idx == -1)
                idx = 23; // FAB icon color
            colorIndexes[4] = idx;
            int enabledColor = RegionColorExtractor.getColor(region, idx);
            // The disabled slot gets getDisabledColor(enabledColor); the three other states share
            // enabledColor.
            tintList = BrandHelper.createStateList(RegionColorExtractor.getDisabledColor(enabledColor), enabledColor, enabledColor, enabledColor);
            // The icon color for the current state is applied right away, because
            // drawableStateChanged only runs on the next state change.
            int[] currentState = getDrawableState();
            int defaultColor = tintList.getDefaultColor();
            int currentColor = tintList.getColorForState(currentState, defaultColor);

            Drawable drawable = getDrawable();
            if (drawable != null)
                drawable.setColorFilter(currentColor, android.graphics.PorterDuff.Mode.SRC_ATOP);

            BrandHelper.tintBackground(this, backGroundTintList);
        }
    }

    /**
     * Both lists are looked up against the new drawable state; the icon falls back to the default
     * color when no entry matches.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        BrandHelper.tintBackground(this, backGroundTintList);
        if (tintList != null) {
            int[] state = getDrawableState();
            int defaultColor = tintList.getDefaultColor();
            int currentColor = tintList.getColorForState(state, defaultColor);
            Drawable drawable = getDrawable();
            if (drawable != null)
                drawable.setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * No effect until a region is known; the matching regionId is then looked up in the fetched
     * list.
     */
    public void onEventMainThread(NewRegionsFetchedEvent event)
    {
        if (region != null) {
            region = ActivityX.findRegion(event.regions, region.regionId);
            onNewRegion();
        }
    }

    /**
     * Takes the event's Region even if none was set before.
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
        // Re-reads the region when shown and registers, ignoring the exception for a second
        // registration; GONE or INVISIBLE unregisters.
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
