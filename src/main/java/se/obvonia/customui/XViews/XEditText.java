/*
 * Region-themed text field that colors its background tint, text and hint from a per-view array of
 * color indexes. On construction, and again whenever its window becomes visible, it finds the
 * hosting Activity, reads the Region stored in that Activity's intent under "key_region", and runs
 * setColors. setColors builds the state lists and drawableStateChanged applies the background one
 * for the current state. While visible the view is registered on the default EventBus, so region
 * fetch and UI update events replace the Region and recolor it.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.util.ui.DrawUtils;

public class XEditText extends AppCompatEditText {

    // Styleable attribute indexes read into colorIndexes
    int[] attrIdxs = new int[] {1, 0, 4, 2, 5, 3};

    /**
     * Built by setColors and applied in drawableStateChanged; it stays null until setColors has
     * run with a non-null colorIndexes.
     */
    private ColorStateList backGroundTintList;

    private int[]     colorIndexes;
    private Region    region;

    public XEditText(Context context) {
        super(context);
        init(context, null);
    }

    public XEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // The array is kept for the view's lifetime, and setColors writes resolved fallbacks back
        // into positions 4 and 5.
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XEditText, attrIdxs, 66);

        findRegionAndSetColors(context);
    }

    /**
     * Only one ContextWrapper level is unwrapped, so a context wrapped twice around the Activity
     * finds no activity and leaves region and colors as they were.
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
            // The intent is read again on every call, so region follows whatever the host Activity
            // currently carries; a missing extra gives a null region, which is still passed on to
            // setColors.
            region = (Region) activity.getIntent().getSerializableExtra("key_region");
            setColors();
        }
    }

    /**
     * Overwrites one slot and recolors at once. An out-of-range pos throws inside the try and is
     * only printed, and then setColors is never reached.
     */
    public void setNewColorIndex(int pos, int newIndex)
    {
        try {
            colorIndexes[pos] = newIndex;
            setColors();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setColors()
    {
        if (colorIndexes != null) {
            // The whole index array goes to resolveClickableColors; the resulting list is only
            // stored here and reaches the screen through refreshDrawableState below.
            this.backGroundTintList = RegionColorExtractor.createColorStateList(RegionColorExtractor.resolveClickableColors(region, colorIndexes));

            // -1 is treated as unset; the fallback 3 is written back so later calls see the
            // resolved index.
            int textColIdx = colorIndexes[4];
            if (textColIdx == -1)
                textColIdx = 3;
            colorIndexes[4] = textColIdx;
            int enabledColor = RegionColorExtractor.getColor(region, textColIdx);
            // Only the disabled slot gets a derived color from getDisabledColor; the other three
            // states passed to createStateList all use enabledColor.
            ColorStateList textColor = BrandHelper.createStateList(RegionColorExtractor.getDisabledColor(enabledColor), enabledColor, enabledColor, enabledColor);
            setTextColor(textColor);

            // Same pattern as the text color, with fallback 78 for the hint.
            int hintColIdx = colorIndexes[5];
            if (hintColIdx == -1)
                hintColIdx = 78;
            colorIndexes[5] = hintColIdx;
            enabledColor = RegionColorExtractor.getColor(region, hintColIdx);
            ColorStateList textHintColor = BrandHelper.createStateList(RegionColorExtractor.getDisabledColor(enabledColor), enabledColor, enabledColor, enabledColor);
            setHintTextColor(textHintColor);
            // Triggers drawableStateChanged so the new background tint is applied now, not at the
            // next press or focus change.
            refreshDrawableState();
        }
    }

    /**
     * Ignored while no region is known; otherwise the Region with the same regionId is looked up
     * in the fetched list and replaces the current one.
     */
    public void onEventMainThread(NewRegionsFetchedEvent event)
    {
        if (region != null) {
            region = ActivityX.findRegion(event.regions, region.regionId);
            onNewRegion();
        }
    }

    /**
     * Takes the event's Region unconditionally, even if none was known before.
     */
    public void onEventMainThread(UpdateUIEvent event)
    {
        region = event.region;
        onNewRegion();
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        // A GradientDrawable background only has its stroke recolored (width from
        // DrawUtils.getImageSize(1)), so its fill is kept. Any other background, including none,
        // goes through BrandHelper.tintBackground.
        Drawable background = getBackground();
        if (background instanceof GradientDrawable)
        {
            if (backGroundTintList != null) {
                int[] currentState = getDrawableState();
                int defaultColor = backGroundTintList.getDefaultColor();
                // Falls back to the default color when the list has no entry for the current
                // drawable state.
                int currentColor = backGroundTintList.getColorForState(currentState, defaultColor);
                ((GradientDrawable) background).setStroke(DrawUtils.getImageSize(1), currentColor);
            }
        }
        else
            BrandHelper.tintBackground(this, backGroundTintList);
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
        // The region is re-read on each return to visible to pick up changes made while hidden.
        // The EventBusException thrown for an already registered subscriber is swallowed, so
        // repeated VISIBLE calls cause no failure. GONE and INVISIBLE both unregister.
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
