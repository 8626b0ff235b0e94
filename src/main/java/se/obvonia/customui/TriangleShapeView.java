/*
 * Custom view that fills a right triangle with a color taken from the current region. init reads a
 * color index from XML, finds the hosting activity and reads the region from its intent extra to
 * set the paint; until that happens the paint stays white. While attached to a window, the view is
 * registered on the default EventBus, and its onEventMainThread handlers replace the region and
 * repaint. onDraw rebuilds the triangle path from the current size on every draw.
 */
package se.obvonia.customui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import de.greenrobot.event.EventBus;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class TriangleShapeView extends View {

    private Paint paint;
    private Path path;
    private int[] colorIndexes;
    private Region region;
    private final static int DEFAULT_COLOR = Color.WHITE;
    int attrIdxs[] = new int[]{0};

    public TriangleShapeView(Context context) {
        super(context);
        init(context, null);
    }


    public TriangleShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    public TriangleShapeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(DEFAULT_COLOR);
        path = new Path();

        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.TriangleShapeView, attrIdxs, 35);

        Activity activity = null;

        // Only one level of ContextWrapper is unwrapped. Any other context leaves activity null,
        // the region unset and the paint white.
        if(context instanceof Activity){
            activity = (Activity) context;
        }else if(context instanceof  ContextWrapper){
            Context bContext = ((ContextWrapper)context).getBaseContext();

            if(bContext instanceof Activity)
                activity = (Activity) bContext;
            else
                activity = null;
        }

        if(activity!=null) {
            region = (Region) activity.getIntent().getSerializableExtra("key_region");
            setColors();
        }
    }

    private void setColors() {
        if(colorIndexes!= null) {

            int color = RegionColorExtractor.getColor(region, colorIndexes[0]);

            paint.setColor(color);
        }else
            paint.setColor(DEFAULT_COLOR);
    }

    /**
     * This handler only reacts when a region is already known. It looks up the same regionId in
     * the freshly fetched list, so the colors follow updated region data.
     */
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
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        // rewind clears the previous frame's path but keeps its storage. The points trace the
        // triangle below the diagonal from top-left to bottom-right; for a 100x50 view the corners
        // are (0,0), (100,50) and (0,50).
        path.rewind();
        path.moveTo(0, 0);
        path.lineTo(w, h);
        path.lineTo(0, h);
        path.lineTo(0, 0);
        path.close();

        canvas.drawPath(path,paint);
    }
}
