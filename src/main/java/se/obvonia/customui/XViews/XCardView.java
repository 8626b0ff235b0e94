/*
 * Card view whose background color is taken from the current region's palette through one color
 * index read from XML. The region comes from the hosting activity's intent, both at construction
 * and each time the window becomes visible. While the window is visible, the view is registered on
 * the default EventBus. A new region list re-resolves the current region by id, an update event
 * replaces it outright, and each is followed by recoloring.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XCardView extends CardView {

    private int colorIndexes[];
    private Region region;
    int attrIdxs[] = new int[]{0};


    public XCardView(Context context) {
        super(context);
        init(context, null);
    }

    public XCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XCardView, attrIdxs, 35);

        findRegionAndSetColors(context);
    }

    private void findRegionAndSetColors(Context context) {
        Activity activity = null;

        // Only the context itself, or the base of one ContextWrapper, is checked for an Activity.
        // Otherwise the region and colors stay as they were.
        if(context instanceof Activity){
            activity = (Activity) context;
        }else if(context instanceof  ContextWrapper){
            Context bContext = ((ContextWrapper)context).getBaseContext();

            if(bContext instanceof Activity)
                activity = (Activity) bContext;
        }

        if(activity!=null) {
            region = (Region) activity.getIntent().getSerializableExtra("key_region");
            setColors();
        }
    }

    private void setColors() {
        // With no index array, nothing is set and the card keeps its own background color.
        if(colorIndexes!= null) {
            int color = RegionColorExtractor.getColor(region, colorIndexes[0]);

            setCardBackgroundColor(color);
        }
    }

    public void onEventMainThread(NewRegionsFetchedEvent e){
        if(region!=null) {
            region = ActivityX.findRegion(e.regions, region.regionId);
            onNewRegion();
        }
    }

    public void onEventMainThread(UpdateUIEvent event){
        region = event.region;
        onNewRegion();
    }

    private void onNewRegion() {
        setColors();
        invalidate();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // The region is re-read from the intent before registering, so the colors catch up with
        // any change made while the window was hidden. A repeat registration throws
        // EventBusException, which is ignored.
        if(visibility==VISIBLE) {
            findRegionAndSetColors(getContext());
            try{
                EventBus.getDefault().register(this);
            } catch(EventBusException e) {}
        }
        else
            EventBus.getDefault().unregister(this);
    }

}
