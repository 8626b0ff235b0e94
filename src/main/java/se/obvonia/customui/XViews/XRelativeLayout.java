/*
 * Relative layout that combines a region-coloured background, an optional override colour, a clip
 * path for its children and translation by fractions of its size. The background follows the
 * region read from the Activity Intent at construction and on each return to window visibility,
 * and from EventBus events while the view is visible. setColors uses the override colour instead
 * while overrideColor is set. setClippingMask stores a Path that dispatchDraw applies before
 * drawing the children, and the fraction setters wait for layout through a pre-draw listener while
 * the size is still zero.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XRelativeLayout extends RelativeLayout {
    private Region region;
    private int[] colorIndexes;
    /**
     * Single attribute position; setColors reads only slot 0.
     */
    int[] attrIdxs = {0};
    private Path clippingPath;
    /**
     * When true, setColors paints colorOverride and ignores the region and the colour indexes.
     */
    private boolean overrideColor=false;
    private int colorOverride;
    private float yFraction=0;
    private float xFraction=0;
    /**
     * Shared by both fraction setters and never reset, so at most one listener is ever created and
     * added per view.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    public XRelativeLayout(Context context) {
        super(context);
        init(context, null);
    }
    public XRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    public XRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }
    public XRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XRelativeLayout, attrIdxs, -1);
        // A -1 in slot 0 drops the array, so without an override the background set in XML is
        // kept.
        if(colorIndexes!=null && colorIndexes[0]==-1){ colorIndexes=null; }
        findRegionAndSetColors(context);
    }

    /**
     * Stores the path and invalidates so the next draw uses it; passing null removes the clipping.
     */
    public void setClippingMask(Path path){
        this.clippingPath=path;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Clipping happens in dispatchDraw, which View.draw calls after the background and onDraw,
        // so only children are clipped and the layout's own background is drawn in full.
        if(clippingPath!=null){
            canvas.clipPath(clippingPath);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Only an Activity, or a ContextWrapper whose direct base is an Activity, is accepted; without
     * one the region is left unchanged.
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
        // Turning the override off repaints from the region only when colour indexes exist;
        // otherwise the last background stays.
        if(!overrideColor){
            if (colorIndexes != null) {
                setBackgroundColor(RegionColorExtractor.getColor(region, colorIndexes[0]));
            }
        }else{
            setBackgroundColor(colorOverride);
        }
    }

    /**
     * Recolours only when a region is held, swapping it for the fetched entry with the same
     * regionId.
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


    /**
     * Takes effect at once, and the override also wins over later region events and visibility
     * changes because they all go through setColors.
     */
    public void setOverrideColor(boolean overrideColor, int colorOverride){
        this.overrideColor = overrideColor;
        this.colorOverride = colorOverride;
        setColors();
    }

    /**
     * Translates by fraction times height: height 120 with fraction 0.25 gives translationY 30. At
     * height 0 it stores the fraction and lets the pre-draw listener call it again after layout.
     */
    public void setYFraction(float fraction){
        yFraction=fraction;
        if(getHeight()==0){
            if(preDrawListener==null){
                preDrawListener=new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removes itself before the call so it fires only once; returning true
                        // lets the frame draw.
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        setYFraction(yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
            return;
        }
        float translationY = getHeight() * fraction;
        setTranslationY(translationY);
    }

    /**
     * Same scheme on width: width 400 with fraction 1 gives translationX 400, one full width to
     * the right.
     */
    public void setXFraction(float fraction){
        xFraction=fraction;
        if(getWidth()==0){
            if(preDrawListener==null){
                preDrawListener=new ViewTreeObserver.OnPreDrawListener() {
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

    public float getYFraction() {
        return this.yFraction;
    }

    public float getXFraction() {
        return this.xFraction;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
