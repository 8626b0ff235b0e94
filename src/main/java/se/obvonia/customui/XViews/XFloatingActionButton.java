/*
 * Floating action button whose background and icon colors come from the current Region and a
 * per-view array of color indexes. The Region is read from the hosting Activity's intent on
 * construction and each time the window becomes visible. setColors then builds the background
 * state list and tints the icon. drawableStateChanged pushes the background list onto the view on
 * every state change. While visible the button listens on the default EventBus for region changes,
 * and two public setters let callers swap single indexes at runtime.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XFloatingActionButton extends FloatingActionButton
{
    private static final String TAG = "XFloatingActionButton";

    // Styleable attribute indexes read into colorIndexes
    int[] attrIdxs = new int[] {1, 0, 3, 2, 4};

    private int     regionID = -1;
    private int[]        colorIndexes;
    private ColorStateList  colorStateList;
    private Region          region;
    /**
     * Log tag used by debug; setDebugTag replaces it so output from different buttons can be told
     * apart.
     */
    private String tag = TAG;

    public XFloatingActionButton(Context context) {
    	super(context);
        init(context, null);
    }

    public XFloatingActionButton(Context context, AttributeSet attrs) {
    	super(context, attrs);
        init(context, attrs);
    }

    public XFloatingActionButton(Context context, AttributeSet attrs, int defStyle)
    {
    	super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setDebugTag(String str)
    {
        this.tag = str;
    }

    /**
     * Logs the text, then logs a label for whichever of three known layout ids this view carries;
     * any other id adds nothing more.
     */
    private void debug(String text)
    {
        Log.d(tag, text);
        int id = getId();
        if (id == R.id.imageView)
            Log.d(tag, "ID = BORDER");
        else if (id == R.id.imageView2)
            Log.d(tag, "ID = TICKET BLOBB");
        else if (id == R.id.imageView3)
            Log.d(tag, "ID = ICON");
    }

    private void init(Context context, AttributeSet attrs)
    {
        // setEnabledColorIndex writes position 0 and setEnabledTextColorIndex position 4;
        // setColors reads the whole array, with 22 passed as the default.
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XFloatingActionButton, attrIdxs, 22);

        findRegionAndSetColors(context);
    }

    /**
     * Unwraps at most one ContextWrapper to reach the Activity; without an Activity nothing is
     * read or recolored.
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

    /**
     * Any exception from the write or from setColors is printed and swallowed, never rethrown to
     * the caller.
     */
    public void setEnabledColorIndex(int index)
    {
        try {
            colorIndexes[0] = index;
            setColors();
            invalidate();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEnabledTextColorIndex(int index)
    {
        try {
            colorIndexes[4] = index;
            setColors();
            invalidate();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setColors()
    {
        if (colorIndexes != null) {
            // Only stored here; drawableStateChanged is what applies it to the background.
            colorStateList = RegionColorExtractor.createColorStateList(RegionColorExtractor.resolveClickableColors(region, colorIndexes));

            // -1 counts as unset and the fallback 23 is written back, so the next call skips this
            // branch.
            int textColIdx = colorIndexes[4];
            if (textColIdx == -1)
                textColIdx = 23; // FAB icon color
            colorIndexes[4] = textColIdx;

            int enabledColor = RegionColorExtractor.getColor(region, textColIdx);
            // The icon gets one tint for every state, with no separate disabled color.
            Drawable wrappedDrawable = DrawableCompat.wrap(getDrawable());
            DrawableCompat.setTint(wrappedDrawable, enabledColor);
        }
    }

    /**
     * No-op until a region is known; the replacement is matched by regionId in the fetched list.
     */
    public void onEventMainThread(NewRegionsFetchedEvent event)
    {
        if (region != null) {
            region = ActivityX.findRegion(event.regions, region.regionId);
            onNewRegion();
        }
    }

    /**
     * Adopts the event's Region even when the button had none.
     */
    public void onEventMainThread(UpdateUIEvent event)
    {
        region = event.region;
        onNewRegion();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Re-applied on each state change so the fill follows pressed and enabled states;
        // colorStateList is null until setColors has run.
        BrandHelper.tintBackground(this, colorStateList);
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
        // Becoming visible re-reads the region and registers for events, with a duplicate
        // registration's EventBusException ignored. Any other visibility unregisters.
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
