/*
 * Progress bar whose indeterminate drawable is tinted from a Region. The region comes from the
 * hosting Activity's Intent at construction and whenever the window becomes visible, or from
 * setRegion and EventBus events while the view is visible; each of these paths ends in setColors.
 * setColors also keeps a ColorStateList, which drawableStateChanged hands to
 * BrandHelper.tintBackground on each state change.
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
import android.widget.ProgressBar;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XProgressbar extends ProgressBar {
    private static final String TAG = "XProgressbar";
    private Region region;
    private int regionID = -1;
    private int[] colorIndexes;
    private ColorStateList colorStateList;
    /**
     * Slot 4 picks the indeterminate tint in setColors; the whole array also goes to
     * resolveClickableColors to build colorStateList.
     */
    int[] attrIdxs = {1, 0, 3, 2, 4};
    private String tag = "XProgressbar";

    public XProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public XProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XProgressbar(Context context) {
        super(context);
        init(context,null);
    }

    public void setDebugTag(String tag){
        this.tag=tag;
    }

    private void init(Context context, AttributeSet attrs){
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XFloatingActionButton, attrIdxs, 22);
        findRegionAndSetColors(context);
    }

    private void findRegionAndSetColors(Context context) {
        Activity a = null;
        if (context instanceof Activity) { a = (Activity) context; }
        else if (context instanceof ContextWrapper) {
            Context x = ((ContextWrapper) context).getBaseContext();
            if (x instanceof Activity) { a = (Activity) x; }
        }
        if (a != null) {
            region = (Region) a.getIntent().getSerializableExtra("key_region");
            setColors();
        }
    }

    private void setColors() {
        if (colorIndexes != null) {
            int[] colors = RegionColorExtractor.resolveClickableColors(region, colorIndexes);
            colorStateList = RegionColorExtractor.createColorStateList(colors);
            // An unset slot 4 is rewritten to 22 inside the array itself, so this check only
            // changes anything on the first call; for example, -1 becomes 22 and getColor(region,
            // 22) gives the tint.
            if(colorIndexes[4]==-1){ colorIndexes[4] =22; }
            int c = RegionColorExtractor.getColor(region,colorIndexes[4]);
            // mutate keeps the filter from reaching other users of the same drawable resource;
            // with no indeterminate drawable, nothing is tinted.
            Drawable d = getIndeterminateDrawable();
            if(d!=null){
                d.mutate().setColorFilter(c,PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Recolours only when a region is already held, swapping it for the fetched entry with the
     * same regionId.
     */
    public void onEventMainThread(NewRegionsFetchedEvent event) {
        if(region!=null) {
            region = ActivityX.findRegion(event.regions,region.regionId);
            onNewRegion();
        }
    }

    public void onEventMainThread(UpdateUIEvent event) {
        region=event.region;
        onNewRegion();
    }

    private void onNewRegion(){
        setColors();
        invalidate();
    }

    /**
     * Direct region override; a later return to VISIBLE replaces it with the Intent extra again.
     */
    public void setRegion(Region region){
        this.region=region;
        onNewRegion();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // colorStateList may still be null here, before setColors has run or when no colour
        // indexes were resolved.
        BrandHelper.tintBackground(this,colorStateList);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Registered only while the window is visible; the catch absorbs the exception for an
        // already registered subscriber.
        if(visibility==View.VISIBLE){
            findRegionAndSetColors(getContext());
            try {
                EventBus.getDefault().register(this);
            }catch (EventBusException e){}
        }
        else{
            EventBus.getDefault().unregister(this);
        }
    }

}
