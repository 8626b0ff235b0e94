/*
 * Static drawing helpers for an Android Canvas: density-scaled sizes, a cache of decoded resource
 * bitmaps, filled and gradient boxes, colour blending, multi-line text measurement and drawing,
 * image-plus-text labels, simple tables and link-styled spannable text. The size helpers lazily
 * create one shared XDisplayMetrics and fall back to unscaled values when it cannot be built. Both
 * getResourceImage variants share one synchronized cache, and the real-time and resource image
 * drawers read from it. The multi-line helpers split on newline characters and step one XPaint
 * text height per line, so drawString, getStringHeight and getXMetrics agree on block height.
 */
package se.obvonia.android.util.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;

import java.util.ArrayList;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.Logger;

public class DrawUtils {

    private static final int DRAWBOXSIZE = 16;
    /**
     * Shared metrics, built on first use; while null, every getter below returns its unscaled
     * fallback.
     */
    private static XDisplayMetrics metrics;

    public static void initDisplayMetrics() {
        // Any Throwable from the constructor is swallowed, so a failure leaves metrics unchanged
        // and the next getter call tries again.
        try
        {
            metrics = new XDisplayMetrics();
        } catch(Throwable t) {
        }
    }

    private static void initMetricsIfNeeded() {
        if(metrics == null)
            initDisplayMetrics();
    }

    public static float getDensity() {
        initMetricsIfNeeded();
        return (metrics != null ? metrics.getDensity() : 1f);
    }

    /**
     * Scales by density and rounds to nearest: 16 at density 1.5 gives 24. Without metrics the
     * density is 1 and size comes back unchanged.
     */
    public static int getImageSizeRaw(int size) {
        initMetricsIfNeeded();
        float dens = (metrics != null ? metrics.getDensity() : 1f);
        return Math.round(size*dens);
    }

    public static int getImageSize(int size) {
        initMetricsIfNeeded();
        return (metrics != null ? metrics.getImageSize(size) : size);
    }

    public static float getImageSize(float size) {
        initMetricsIfNeeded();
        return (metrics != null ? metrics.getImageSize(size) : size);
    }

    public static float getXDpi() {
        initMetricsIfNeeded();
        // Falls back to 1, not a real dpi, when metrics are missing; getYDpi does the same.
        return (metrics != null ? metrics.getXDpi() : 1);
    }

    public static float getYDpi() {
        initMetricsIfNeeded();
        return (metrics != null ? metrics.getYDpi() : 1);
    }

    public static int getTextSize(int size) {
        initMetricsIfNeeded();
        return (metrics != null ? metrics.getTextSize(size) : size);
    }

    /**
     * Builds prefix, scaled width, an x, scaled height, a dot and the format; with unscaled sizes,
     * prefix icon with 16 and 16 gives icon16x16.png.
     */
    public static String getImageName(String prefix, int w, int h, String imgFormat) {
        return prefix+getImageSize(w)+"x"+getImageSize(h)+"."+imgFormat;
    }

    public static String getImageName(String prefix, int w, int h) {
        return getImageName(prefix, w, h, "png");
    }

    private DrawUtils() {}

    /**
     * Cache of decoded bitmaps keyed by resource id, shared by both getResourceImage overloads and
     * guarded by its own monitor.
     */
    private static final IntegerMap RESOURCE_IMAGES = new IntegerMap();
    public static Bitmap getResourceImage(int resource) {
        try
        {
            synchronized(RESOURCE_IMAGES)
            {
                // A null lookup, including one left by an earlier decode that returned null,
                // triggers a fresh decode.
                Bitmap image = (Bitmap)RESOURCE_IMAGES.get(resource);
                if(image == null)
                {
                    // Uses the application-wide instance's Resources rather than a caller-supplied
                    // Context.
                    Resources r = MobiTimeApplication.instance.getResources();
                    RESOURCE_IMAGES.put(resource, image=BitmapFactory.decodeResource(r, resource));
                }
                return image;
            }
        } catch(Exception ex) {
            // Failures are logged and reported as null, so callers must handle a missing bitmap.
            Logger.instance().log(ex);
            return null;
        }
    }

    /**
     * A 1x1 alpha-only sentinel; isImage and getValidImage treat it like null.
     */
    public static final Bitmap EMPTY_IMAGE = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    public static int drawRealTimeImage(Canvas g, int x, int y, int status, Paint p) {
        try
        {
            // status indexes RES_RTIMAGE, so only 0 to 3 are valid; any other value, or a null
            // bitmap, throws into the catch, which returns 0 with nothing drawn.
            Bitmap bm = getResourceImage(RES_RTIMAGE[status]);
            // Centres the bitmap vertically on y; the returned width plus 2 lets callers advance x
            // past the icon with a 2-pixel gap.
            g.drawBitmap(bm, x, y-bm.getHeight()/2, p);
            return bm.getWidth()+2;
        } catch(Exception ex) {
            Logger.instance().log(ex);
            return 0;
        }
    }

    public static int drawRealTimeImage(Canvas g, int x, int y, int status) {
        return drawRealTimeImage(g, x, y, status, XPaint.p);
    }

    public static final int[] RES_RTIMAGE = {
        R.drawable.rt0,
        R.drawable.rt1,
        R.drawable.rt2,
        R.drawable.rt3
    };

    public static final String SPACE = " ";
    public static final String TIME = "00:00";

    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;

    /**
     * Uses the same cache as the other overload, so whichever Resources decodes an id first
     * supplies the bitmap for all later callers.
     */
    public static Bitmap getResourceImage(Context context, int resource) {
        try
        {
            synchronized(RESOURCE_IMAGES)
            {
                Bitmap image = (Bitmap)RESOURCE_IMAGES.get(resource);
                if(image == null)
                {
                    Resources r = context.getResources();
                    RESOURCE_IMAGES.put(resource, image=BitmapFactory.decodeResource(r, resource));
                }
                return image;
            }
        } catch(Exception ex) {
            Logger.instance().log(ex);
            return null;
        }
    }

    public static void fillRect(Canvas g, float x, float y, float width, float height, int color) {
        // Recolours the single shared fill paint, so each call replaces the colour set by the
        // previous one.
        _rectp.setColor(color);
        g.drawRect(x, y, x+width, y+height, _rectp);
    }

    public static void fillRect(Canvas g, int x, int y, int width, int height, int color) {
        fillRect(g, (float)x, (float)y, (float)width, (float)height, color);
    }

    public static void fillRoundRect(Canvas g, float x, float y, float width, float height, float r1, float r2, int color) {
        _rectp.setColor(color);
        g.drawRoundRect(x, y, x+width, y+height, r1, r2, _rectp);
    }

    public static Bitmap drawResourceImage(Canvas g, int x, int y, Paint paint, int resource, Context context) {
        // Returns the bitmap, or null when it could not be loaded, in which case nothing is drawn.
        Bitmap image = getResourceImage(context, resource);
        if(image != null)
            g.drawBitmap(image, x, y, paint);
        return image;
    }

    public static void drawGradientBox(Canvas g, int color1, int color2, float x, float y, float width, float height, int direction) {
        // A fresh paint per call leaves the shared _rectp untouched.
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(false);

        // Fills the whole box with color2 first; the per-line loop then overdraws it, so equal
        // colours can skip the loop.
        p.setColor(color2);
        g.drawRect(x, y, x+width, y+height, p);
        if(color1 != color2)
        {
            // VERTICAL blends down the rows; any other direction value blends across the columns.
            float size = (float)(direction == VERTICAL ? height : width);
            float k = size-1;
            for(int i=0; i<size; i++)
            {
                // The weight for color1 falls from size at i=0 to 0 at i=k, so the first line is
                // pure color1 and the last pure color2. With size 11 (k 10), i=5 gives
                // (int)(5*11/10.0)=5 of 11. For size 1, k is 0 and the float division gives NaN,
                // which casts to 0, so the single line is color2.
                int c = midColor(color1, color2, (int)((k-i)*size/k), (int)size);
                p.setColor(c);
                if(direction == VERTICAL)
                    g.drawLine(x, y+i, x+width-1, y+i, p);
                else
                    g.drawLine(x+i, y, x+i, y+height-1, p);
            }
        }
    }

    public static void drawGradientBox(Canvas g, int color1, int color2, float x, float y, float width, float height, int direction, int colorBorder) {
        // The gradient is inset one pixel on the left and right so the one-pixel stroke drawn next
        // frames it.
        drawGradientBox(g, color1, color2, x+1, y, width-2, height, direction);

        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1f);
        p.setColor(colorBorder);
        // The stroke rectangle ends at width-1 and height-1 so the border stays within the box's
        // width and height.
        g.drawRect(x, y, x+width-1, y+height-1, p);
    }

    /**
     * Blends each ARGB channel as a weighted average, n1 parts c1 to tot-n1 parts c2: red 200 and
     * 100 with n1 1 and tot 4 give (200+300)/4 = 125. tot must be non-zero.
     */
    protected static int midColor(int c1, int c2, int n1, int tot) {
        int n2 = tot-n1;
        int a = ((((c1>>24)&0xff)*n1+((c2>>24)&0xff)*n2)/tot)<<24;
        int r = ((((c1>>16)&0xff)*n1+((c2>>16)&0xff)*n2)/tot)<<16;
        int g = ((((c1>>8)&0xff)*n1+((c2>>8)&0xff)*n2)/tot)<<8;
        int b = (((c1&0xff)*n1+(c2&0xff)*n2)/tot);
        return a|r|g|b;
    }

    public static int darkerColor(int color) {
        // Keeps alpha and scales red, green and blue to 70% with integer truncation, so a channel
        // of 128 becomes 89.
        int factor = 70, pcts = 100;
        // AA|RR|GG|BB
        int a = color&0xff000000;
        int r = Math.max(((color&0xff0000)>>16)*factor/pcts, 0)<<16;
        int g = Math.max(((color&0xff00)>>8)*factor/pcts, 0)<<8;
        int b = Math.max((color&0xff)*factor/pcts, 0);
        return a|r|g|b;
    }

    public static boolean isImage(Bitmap image) {
        return (image != null && image != EMPTY_IMAGE);
    }

    /**
     * Returns newImage unless it is null or EMPTY_IMAGE; in that case it returns the fallback,
     * which may itself be null.
     */
    public static Bitmap getValidImage(Bitmap newImage, Bitmap imageFallback) {
        return (isImage(newImage) ? newImage : imageFallback);
    }

    /**
     * Shared fill paint for fillRect and fillRoundRect; its style is set once in the static block
     * below.
     */
    private static Paint _rectp = new Paint();
    static {
        _rectp.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws a translucent dark-grey caption plate above the point (posX, posY) with a triangular
     * pointer down to that point. It reuses the caller's rect and path and leaves p in fill style
     * with that colour. The plate's left edge sits at posX and its bottom 25*density above posY.
     * Its height is captionH plus two paddings, and its width the larger of caption width plus two
     * paddings and 45*density. At density 1 with captionH 10, the plate spans posY-47 to posY-25.
     */
    public static RectF drawPlateBase(Canvas cnv, float posX, float posY, float imageCaptionWidth, float captionH, XPaint p, RectF rect, Path path) {
        path.reset();
        float mul = getDensity();
        float curvedLineLength = 15*mul;
        float capW = getPadding()*2, h = getPadding()*2+captionH;
        float imageCaptionX = posX;
        float imageCaptionY = posY-25f*mul-h; //posX,posY = tip of the pointer below the plate.
        float imageCaptionHeight = imageCaptionY+h;
        float imageCaptionRight = posX;
        float imageCaptionWidth0 = capW+imageCaptionWidth;
        float imageCaptionLeft = posX;
        // A minimum width of three pointer lengths keeps the triangle's base inside the plate.
        float w = (imageCaptionWidth0 < 3*curvedLineLength ? 3*curvedLineLength : imageCaptionWidth0);
        rect.set(imageCaptionX, imageCaptionY, imageCaptionX+w, imageCaptionHeight);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.DKGRAY);
        p.setAlpha(200);
        cnv.drawRect(rect, p);

        // The triangle runs from the tip up to the plate's bottom edge, spanning curvedLineLength
        // from the plate's left edge.
        path.moveTo(imageCaptionRight, posY);
        path.lineTo(imageCaptionLeft+curvedLineLength, imageCaptionHeight);
        path.lineTo(imageCaptionLeft, imageCaptionHeight);
        path.close();
        cnv.drawPath(path, p);
        return rect;
    }

    public static float getPadding() {
        return 6f*getDensity();
    }

    /**
     * Result of getXMetrics: starty is the first line's y, lasty the last line's y and height the
     * summed line heights.
     */
    public static class XMetrics {
        int height;
        float lasty;
        float starty;
        XPaint paint;

        public float getTextTop() {
            return starty+paint.getTop();
        }

        public float getBaseline() {
            return lasty+paint.getMetricsTop();
        }

        public float getTextBottom() {
            return lasty+paint.getMetricsBottom();
        }
    }

    /**
     * Holds a span object and its range until createLinkText has built the final string.
     */
    static class Span {
        final Object what;
        final int start, end, flags;

        Span(Object what, int start, int end, int flags) {
            this.what = what;
            this.start = start;
            this.end = end;
            this.flags = flags;
        }
    }

    /**
     * Counts newline characters, adding one text height to both y and height for each; for two
     * lines with height 20 and y 100, lasty is 120 and height is 40.
     */
    public static XMetrics getXMetrics(XPaint p, String text, float x, float y) {
        XMetrics metrics = new XMetrics();
        metrics.starty = y;
        metrics.paint = p;
        int height = p.getTextHeight();
        int dheight = height;
        metrics.height = height;
        int index = 0;
        while(true)
        {
            index = text.indexOf('\n', index);
            if(index == -1)
                break;
            index++;
            y += dheight;
            metrics.height += dheight;
        }
        metrics.lasty = y;
        return metrics;
    }

    /**
     * Draws each newline-separated segment at y plus getTextTop, stepping one text height per
     * line, and returns the block height: three lines at height 20 return 60. A trailing newline
     * still counts as an empty last line.
     */
    public static int drawString(Canvas g, XPaint p, String text, float x, float y) {
        int height = p.getTextHeight();
        int dheight = height, h = height;
        int top = p.getTextTop();
        int index = 0;
        while(true)
        {
            int tmp = text.indexOf('\n', index);
            if(tmp == -1)
                break;
            g.drawText(text, index, tmp, x, y+top, p);
            index = tmp+1;
            y += dheight;
            h += dheight;
        }
        g.drawText(text, index, text.length(), x, y+top, p);
        return h;
    }

    /**
     * Uses the same line count as drawString, so for any text it returns the height drawString
     * would.
     */
    public static float getStringHeight(XPaint p, String text) {
        int index = 0;
        float height = p.getTextHeight(), h = height;
        while(true) {
            index = text.indexOf('\n', index);
            if(index == -1)
                break;
            index++;
            h += height;
        }
        return h;
    }

    /**
     * Returns the width of the widest newline-separated line; the final segment after the last
     * newline, possibly empty, is measured before returning.
     */
    public static float getStringWidth(XPaint p, String text) {
        float maxw = 0;
        int index = 0;
        while(true)
        {
            int idx = text.indexOf('\n', index);
            float w;
            if(idx == -1)
                w = p.measureText(text, index, text.length());
            else
                w = p.measureText(text, index, idx);
            if(w > maxw)
                maxw = w;
            if(idx == -1)
                return maxw;
            index = idx+1;
        }
    }

    /**
     * Draws an optional bitmap and text on one row and returns the row height, the largest of
     * minHeight, the font's line height and the bitmap height. With g null nothing is drawn, so
     * the call only measures. rightBound -1 disables clipping; any other value clips the text to
     * the span from x to rightBound.
     */
    public static float drawImageLabel(Canvas g, Paint p, float x, float y, Bitmap image, String text, float rightBound, float minHeight) {
        Paint.FontMetricsInt m = p.getFontMetricsInt();
        int height = -m.top;
        int lineHeight = m.bottom+height;
        // imw holds the bitmap's height and is used both for the row height and for the horizontal
        // advance after the image.
        int imw = (image != null ? image.getHeight() : 0);
        float dy = Math.max(minHeight, lineHeight);
        dy = Math.max(dy, imw);
        dy /= 2;
        float xx = p.measureText(SPACE);
        // Content starts one space width in from x, and the text starts another space after the
        // image.
        float px = x+xx;
        if(image != null)
        {
            if(g != null)
                g.drawBitmap(image, px, y+dy-imw/2, null);
            px += imw+xx;
        }
        if(text != null)
        {
            if(rightBound != -1)
            {
                if(g != null)
                {
                    // The clip is wrapped in save and restore so it does not carry over to later
                    // drawing.
                    g.save();
                    g.clipRect(x, y, rightBound, y+dy*2);
                    // Places the baseline so the font's line box is centred on the row's middle.
                    // With top -20 and bottom 5, lineHeight is 25; with no image or minHeight the
                    // row is 25, so the baseline is y+12.5+20-12 = y+20.5.
                    g.drawText(text, px, y+dy+height-lineHeight/2, p);
                    g.restore();
                }
            } else {
                if(g != null)
                    g.drawText(text, px, y+dy+height-lineHeight/2, p);
            }
        }
        return dy*2;
    }

    public static float drawImageLabel(Canvas g, Paint p, int x, int y, Bitmap image, String text) {
        // Passes -1 for both rightBound and minHeight: no clipping, and the row height comes from
        // font and image alone.
        return drawImageLabel(g, p, x, y, image, text, -1, -1);
    }

    /**
     * Paints a vertical gradient background hintWidth wide and one row high, sets the paint colour
     * to foreground, then draws the label. With g null only the row height is measured and the
     * paint colour is left unchanged.
     */
    public static float drawImageLabel(Canvas g, Paint p, float x, float y, Bitmap image, String text, float hintWidth, float minHeight, float rightBound, int color1, int color2, int foreground) {
        Paint.FontMetricsInt fm = p.getFontMetricsInt();
        float height = fm.bottom-fm.top;
        int imw = (image != null ? image.getHeight() : 0);
        if(g != null)
        {
            // Gives the same row height as the inner call, since fm.bottom-fm.top equals its
            // lineHeight.
            float xx = Math.max(minHeight, height), dy = Math.max(xx, imw);
            drawGradientBox(g, color1, color2, x, y, hintWidth, dy, VERTICAL);
            p.setColor(foreground);
        }
        float dy = drawImageLabel(g, p, x, y, image, text, rightBound, minHeight);
        return dy;
    }

    /**
     * Draws a string table in two passes and returns its height, one text height per row: three
     * rows at height 20 return 60. Both passes end their row and column loops by catching
     * ArrayIndexOutOfBoundsException rather than by checking lengths.
     */
    public static int drawTable(Canvas g, XPaint p, String[][] table, int x, int y) {
        int height = p.getTextHeight();
        int top = p.getTextTop();
        // The column count comes from the first row, so an empty table throws here before either
        // pass, and cells past that count in longer rows are not measured.
        float cols[] = new float[table[0].length];
        int i = 0, j = 0;
        try
        {
            for(i=0; ; i++)
            {
                String[] tr = table[i];
                try
                {
                    for(j=0; ; j++)
                    {
                        String str = tr[j];
                        // Each column becomes as wide as its widest cell.
                        cols[j] = Math.max(cols[j], p.measureText(str));
                    }
                } catch(ArrayIndexOutOfBoundsException ex) {}
            }
        } catch(ArrayIndexOutOfBoundsException ex) {}

        int startY = y;
        try
        {
            for(i=0; ; i++)
            {
                String[] tr = table[i];
                try
                {
                    float px = x, py = y, pz;
                    for(j=0; ; j++)
                    {
                        String str = tr[j];
                        g.drawText(str, px, py+top, p);
                        pz = px+cols[j];
                        // The next column starts at the accumulated width, truncated to whole
                        // pixels.
                        px = (int)pz;
                    }
                } catch(ArrayIndexOutOfBoundsException ex) {}
                y += height;
            }
        } catch(ArrayIndexOutOfBoundsException ex) {}

        return y-startY;
    }

    /**
     * Creates a linktext. The text can be written inside an "_[" "]_" block, fx:<br/>
     * createLinkText("_[Testlink]_")<br/>
     */
    public static final SpannableString createLinkText(String text, int linkColor) {
        ArrayList xl = new ArrayList();
        StringBuilder builder = new StringBuilder();
        int i = 0, k = 0;
        // Each pass copies the plain text up to the next opening marker and the link text after
        // it, dropping both markers.
        while(i < text.length())
        {
            int j = text.indexOf("_[", i);
            if(j == -1)
            {
                builder.append(text.substring(i));
                break;
            } else {
                builder.append(text.substring(i, j));
            }
            int j2 = j+2;
            j = text.indexOf("]_", i = j2);
            // An unclosed marker makes the link run to the end of the text; i then moves past the
            // end and the loop stops.
            if(j == -1)
                j = text.length();
            String linkTxt = text.substring(j2, j);
            builder.append(linkTxt);
            // k counts the marker characters already removed from the builder
            xl.add(new Span(new URLSpan(""), j2-k-2, j-k-2, 0));
            xl.add(new Span(new ForegroundColorSpan(linkColor), j2-k-2, j-k-2, 0));
            k += 4;
            i = j+2;
        }
        // Spans are applied only after the text is final, since a SpannableString's characters
        // cannot change.
        SpannableString result = new SpannableString(builder.toString());
        for(int it=0; it < xl.size(); it++)
        {
            Span span = (Span)xl.get(it);
            result.setSpan(span.what, span.start, span.end, span.flags);
        }
        return result;
    }

    /**
     * Leaves the saved state on the canvas stack; the caller must call g.restore() to undo the
     * clip.
     */
    public static void clipRect(Canvas g, float x, float y, float width, float height) {
        g.save();
        g.clipRect(x, y, x+width, y+height);
    }
}
