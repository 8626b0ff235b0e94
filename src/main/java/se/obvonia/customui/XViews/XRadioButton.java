/*
 * Radio button whose button tint and text colour come from a Region. The region is read from the
 * Activity Intent at construction and on each return to window visibility, and replaced by
 * EventBus events while the view is visible; setColors then rebuilds both state lists.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatRadioButton;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XRadioButton extends AppCompatRadioButton {
    private Region region;
    private int[] colorIndexes;
    /**
     * Slot 4 selects the text colour in setColors; the whole array also goes to
     * resolveClickableColors for the button tint.
     */
    int[] attrIdxs = {1, 0, 3, 2, 4};

    public XRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public XRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XRadioButton(Context context) {
        super(context);
        init(context,null);
    }

    private void init(Context context, AttributeSet attrs){
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XRadioButton, attrIdxs, 66);
        findRegionAndSetColors(context);
    }

    /**
     * Only an Activity, or a ContextWrapper whose direct base is an Activity, is accepted;
     * otherwise the region and colours are left unchanged.
     */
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

            ColorStateList tl = RegionColorExtractor.createColorStateList(colors);
            // The clickable colours become the AppCompat support tint of the radio circle.
            setSupportButtonTintList(tl);
            // An unset slot 4 is rewritten to 3 in place, so -1 becomes 3, and from then on
            // getColor(region, 3) gives the text colour.
            if(colorIndexes[4]==-1){ colorIndexes[4] =3; }
            int c = RegionColorExtractor.getColor(region,colorIndexes[4]);
            // The text state list uses c in three positions and its disabled variant in the first,
            // so only that state looks different.
            int disableColor = RegionColorExtractor.getDisabledColor(c);
            tl = BrandHelper.createStateList(disableColor,c, c, c);
            setTextColor(tl);
        }
    }

    /**
     * Ignored until a region is held; then the region is swapped for the fetched entry with the
     * same regionId and the view is recoloured.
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
