/*
 * Tints an AppCompat image view with colours taken from a Region. At construction and each time
 * its window becomes visible, the view finds its Activity, reads the Region from the launching
 * Intent, builds a ColorStateList from the styled colour indexes, and applies the colour for the
 * current drawable state as a SRC_ATOP filter. While visible it is registered on the default
 * EventBus, so region events and setRegion re-run the same colouring. drawableStateChanged
 * re-picks the colour from the stored list whenever the press or focus state changes.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XImageView extends AppCompatImageView {
    private static final String TAG = "XImageView";
    private Region region;
    private int regionID = -1;
    private int[] colorIndexes;
    private ColorStateList tintList;
    /**
     * Passed with R.styleable.XImageView to getColorIndexes in init; the resulting colorIndexes
     * array is what setColors hands to the extractor.
     */
    int[] attrIdxs = {1, 0, 3, 2};
    /**
     * Per-instance log tag used by debug, unlike the constant TAG; setDebugTag replaces it.
     */
    private String tag = "XImageView";


    public XImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public XImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XImageView(Context context) {
        super(context);
        init(context,null);
    }

    public void setDebugTag(String tag){
        this.tag=tag;
    }

    /**
     * Logs msg under the per-instance tag, then logs a second line naming which of three known
     * layout ids this view has; any other id adds nothing.
     */
    private void debug(String msg){
        Log.d(tag,msg);
        int id=getId();
        if(id==R.id.imageView){
            Log.d(tag, "ID = BORDER");
        }
        else if(id==R.id.imageView2){
            Log.d(tag, "ID = TICKET BLOBB");
        }
        else if(id==R.id.imageView3){
            Log.d(tag, "ID = ICON");
        }
    }

    private void init(Context context, AttributeSet attrs){
        // Colour indexes are resolved once here; if the result is null, setColors skips all
        // tinting for the life of the view.
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XImageView, attrIdxs, 0x25);
        findRegionAndSetColors(context);
    }

    /**
     * Only an Activity, or a ContextWrapper whose direct base is an Activity, is accepted, one
     * level deep; for any other context the region and colours stay as they were. The region is
     * the Serializable extra under key_region on the Activity's Intent and is null when that extra
     * is absent.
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
            // Colours per state come from the region; the tint applied now is the one matching the
            // current drawable state, falling back to the list's default colour.
            int[] colors = RegionColorExtractor.resolveClickableColors(region, colorIndexes);
            tintList = RegionColorExtractor.createColorStateList(colors);
            int c = tintList.getColorForState(getDrawableState(), tintList.getDefaultColor());
            tintView(c);
        }
    }

    private void tintView(int color){
        // The filter goes on the view and also on the image and background drawables; mutate keeps
        // the change from reaching other users of the same resource drawable.
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        Drawable d = getDrawable();
        if(d!=null){ d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP); }
        Drawable b = getBackground();
        if(b!=null){ b.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP); }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // tintList stays null until setColors has built it, so state changes before that, or with
        // no colour indexes, leave the tint untouched.
        if (tintList != null){
            int c=tintList.getColorForState(getDrawableState(),tintList.getDefaultColor());
            tintView(c);
        }
    }

    /**
     * EventBus subscriber called on the main thread with the refreshed region list; if a region is
     * held, it is replaced by the entry with the same regionId and the colours are recomputed.
     */
    public void onEventMainThread(NewRegionsFetchedEvent event) {
        if(regionID!=-1){
            region = ActivityX.findRegion(event.regions,region.regionId);
            regionID=region.regionId;
        }
        if(region!=null) {
            region = ActivityX.findRegion(event.regions,region.regionId);
            onNewRegion();
        }
    }

    /**
     * Sets the region directly and recolours; a later return to VISIBLE re-reads the Intent extra
     * and replaces it.
     */
    public void setRegion(Region region){
        this.region=region;
        onNewRegion();
    }

    /**
     * Takes the event's region as is, even null, and recolours.
     */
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
        // Each return to VISIBLE re-reads the Intent region and registers for events; the empty
        // catch absorbs the EventBusException that register throws when this view is already
        // registered. Any other visibility unregisters, so hidden views get no region events.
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
