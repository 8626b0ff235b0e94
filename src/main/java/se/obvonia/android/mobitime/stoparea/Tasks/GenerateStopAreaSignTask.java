/*
 * Draws a map marker bitmap for a region on a background thread. The marker is a white rounded
 * square with a border in the region's header colour, a pointer triangle below it, and the
 * region's icon centred in the square. doInBackground allocates the bitmap and delegates to
 * drawStopAreaSign, which callers can also use on any canvas. The result carries the region id so
 * the listener knows which region it belongs to. If the listener is gone when drawing ends, the
 * bitmap is recycled instead of delivered.
 */
package se.obvonia.android.mobitime.stoparea.Tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.XPaint;

/**
 * Async Task that generates stop area map sign icon from given region.
 */
public class GenerateStopAreaSignTask extends AsyncTask<Region, Void, GenerateStopAreaSignTask.BitmapResult>
{
    public interface IBitmapCreated
    {
        void onCreated(Bitmap bitmap, int region);
    }

    /**
     * Pairs the finished bitmap with its region id for onPostExecute.
     */
    public static class BitmapResult
    {
        public Bitmap bitmap;
        public int region;

        public BitmapResult(Bitmap bitmap, int region)
        {
            this.bitmap = bitmap;
            this.region = region;
        }
    }

    /**
     * Unscaled sizes; each is passed through DrawUtils.getImageSize before use.
     */
    private static final int STROKE_WIDTH = 2;
    private static final int PADDING = 8;
    private static final int CORNER_RADIUS = 4;
    private static final int BITMAP_SIZE = 28;
    private static final int INNER_ALPHA = 255;

    private WeakReference<IBitmapCreated> callbackRef;

    public GenerateStopAreaSignTask(IBitmapCreated callback)
    {
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    protected void onPostExecute(BitmapResult result)
    {
        if (result != null)
        {
            IBitmapCreated callback = callbackRef.get();
            if (callback != null)
            {
                callback.onCreated(result.bitmap, result.region);
            }
            else
            {
                // No one will receive the bitmap, so its pixel memory is released at once.
                result.bitmap.recycle();
            }
        }
    }

    @Override
    protected BitmapResult doInBackground(Region... region)
    {
        Bitmap bmp = null;
        try
        {
            Region reg = region[0];

            // The square bitmap includes the padding, which leaves room below the square for the
            // triangle tip.
            int size = DrawUtils.getImageSize(PADDING + BITMAP_SIZE);
            bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);

            Canvas canvas = new Canvas(bmp);
            drawStopAreaSign(canvas, reg);
            return new BitmapResult(bmp, reg.regionId);
        }
        catch (Exception e)
        {
            // On failure the partly drawn bitmap is freed and null is returned, which
            // onPostExecute ignores.
            e.printStackTrace();
            if (bmp != null)
                bmp.recycle();
        }
        return null;
    }

    public static void drawStopAreaSign(Canvas canvas, Region region)
            throws Exception
    {

        // The icon is decoded from the raw resource bytes for the region; any exception propagates
        // to the caller.
        byte[] data = ResourceIdentifier.getIdentifier(
                region.regionId,
                0,
                Region.ICON_NAME).getResource();
        Bitmap icon = BitmapFactory.decodeByteArray(data, 0, data.length);

        int padding = DrawUtils.getImageSize(PADDING);

        // Example with getImageSize returning its input: size 36, padding 8, start 4, end 28,
        // squareEnd 28, aboveSquareEnd 28 - 4 = 24, centerX 18, triangleWidth 7. The square then
        // spans (5,1) to (31,27), and the triangle runs from x 11 to 25 at y 28 down to a tip at
        // (18,36).
        int start = padding / 2;
        int end = canvas.getWidth() - padding;
        int squareEnd = canvas.getHeight() - padding;
        int aboveSquareEnd = squareEnd - (squareEnd / 6);
        int cornerRadius = DrawUtils.getImageSize(CORNER_RADIUS);

        int headerColor = RegionColorExtractor.getColorHeader1(region);

        XPaint paint = new XPaint();
        int centerX = (end / 2) + start;
        int centerY = (aboveSquareEnd / 2) + start;
        int triangleWidth = end / 4;

        paint.setAntiAlias(true);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        // Draw triangle on the bottom of the square
        Path trianglepath = new Path();
        // The triangle is drawn first so the square and its border, drawn afterwards, sit on top
        // of its base.
        trianglepath.moveTo((float) centerX - triangleWidth, (float) aboveSquareEnd + start);
        trianglepath.lineTo((float) centerX, (float) squareEnd + padding);
        trianglepath.lineTo((float) centerX + triangleWidth, (float) aboveSquareEnd + start);
        trianglepath.close();

        paint.setColor(headerColor);
        canvas.drawPath(trianglepath, paint);

        // Draw background
        paint.setColor(Color.WHITE);
        paint.setAlpha(INNER_ALPHA);

        int border = DrawUtils.getImageSize(STROKE_WIDTH);
        // The rectangle is inset by half the stroke width so the border, which is centred on the
        // edge, stays inside the bitmap.
        int s2 = border / 2;
        RectF backrect = new RectF(start + s2, s2, end - s2 + start, aboveSquareEnd - s2 + start);
        canvas.drawRoundRect(backrect, (float) cornerRadius, (float) cornerRadius, paint);

        // Draw border
        paint.setColor(headerColor);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(border);
        canvas.drawRoundRect(backrect, (float) cornerRadius, (float) cornerRadius, paint);

        // Draw region icon on center of marker
        canvas.drawBitmap(icon, centerX - icon.getWidth() / 2, centerY - start / 2 - icon.getHeight() / 2, paint);
        // The icon is decoded fresh on each call, so it is recycled right after drawing.
        icon.recycle();
    }
}
