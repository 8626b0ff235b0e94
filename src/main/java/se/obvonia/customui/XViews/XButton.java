/*
 * Button whose background and text colors come from the current region's palette. init reads five
 * color indexes from XML attributes and takes the region from the hosting activity's intent.
 * setColors turns them into a background color state list and a text state list with a derived
 * disabled color. Callers can swap indexes at runtime or add fixed color overrides keyed by index.
 * While its window is visible, the button re-reads the region and listens on the default EventBus
 * for region changes. drawableStateChanged re-tints the background on each state change.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.util.IntegerMap;

public class XButton extends AppCompatButton {

    private ColorStateList colorStateList;
    int attrIdxs[] = new int[]{1, 0, 3, 2, 4};
    private int colorIndexes[];
    private Region region;

    /**
     * Fixed colors keyed by color index. A positive key replaces the enabled color for that index,
     * and the negated key replaces its disabled color.
     */
    private IntegerMap colorOverrides = new IntegerMap();

    public XButton(Context context) {
        super(context);
        init(context, null);
    }


    public XButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    public XButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XButton, attrIdxs, 22);

        findRegionAndSetColors(context);
    }

    private void findRegionAndSetColors(Context context) {
        Activity activity = null;

        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            Context bContext = ((ContextWrapper) context).getBaseContext();

            if (bContext instanceof Activity)
                activity = (Activity) bContext;
        }
        if (activity != null) {
            region = (Region) activity.getIntent().getSerializableExtra("key_region");
            setColors();
        }
    }

    /**
     * Replaces the background's primary index and recolors at once. Any exception, such as one
     * from a null index array, is only printed and leaves the colors as they were.
     */
    public void setEnabledColorIndex( int value){
        try {
            colorIndexes[0] = value;
            setColors();
            invalidate();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setEnabledTextColorIndex( int value){
        try {
            colorIndexes[4] = value;
            setColors();
            invalidate();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The override takes effect on the next setColors, which runs on a region event, when the
     * window becomes visible, or from either index setter. Adding it does not recolor the button
     * by itself.
     */
    public void addColorOverride(int colorIndex, int color){
        colorOverrides.put(colorIndex, color);

    }

    private void setColors() {
        if (colorIndexes != null) {
            int[] colors = RegionColorExtractor.resolveClickableColors(region, colorIndexes);
            // Example: with colorIndexes[0] = 7, an override stored at 7 replaces colors[0] and
            // one stored at -7 replaces colors[1]. For index 0, both checks hit the same key.
            if(colorOverrides.containsKey(colorIndexes[0])){
                colors[0] = (int) colorOverrides.get(colorIndexes[0]);
            }
            if(colorOverrides.containsKey(-colorIndexes[0])){
                colors[1] = (int) colorOverrides.get(-colorIndexes[0]);
            }
            colorStateList = RegionColorExtractor.createColorStateList(colors);


            // A text index of -1 is replaced by 23 in the array itself, so later calls skip this
            // branch.
            if(colorIndexes[4]==-1)
                colorIndexes[4]= 23;
            int textcolor =  RegionColorExtractor.getColor(region, colorIndexes[4]);

            if(colorOverrides.containsKey(colorIndexes[4])){
                textcolor = (int) colorOverrides.get(colorIndexes[4]);
            }

            int disabledtextcolor = RegionColorExtractor.getDisabledColor(textcolor);
            if(colorOverrides.containsKey(-colorIndexes[4])){
                disabledtextcolor = (int) colorOverrides.get(-colorIndexes[4]);
            }
            ColorStateList textstatelist = BrandHelper.createStateList(disabledtextcolor, textcolor,textcolor,textcolor);


            setTextColor(textstatelist);
            BrandHelper.tintBackground(this, colorStateList);
        }
    }


    public void onEventMainThread(NewRegionsFetchedEvent event) {
        if (region != null) {
            region = ActivityX.findRegion(event.regions, region.regionId);
            onNewRegion();
        }
    }

    public void onEventMainThread(UpdateUIEvent event) {
        region = event.region;
        onNewRegion();
    }

    private void onNewRegion() {
        setColors();
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        BrandHelper.tintBackground(this, colorStateList);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // The region is re-read before registering, so the colors are current even if registration
        // throws. EventBus throws EventBusException when this view is already registered, and that
        // exception is ignored.
        if (visibility == VISIBLE) {
            findRegionAndSetColors(getContext());
            try{
                EventBus.getDefault().register(this);
            } catch(EventBusException e) {}
        } else
            EventBus.getDefault().unregister(this);
    }


}
