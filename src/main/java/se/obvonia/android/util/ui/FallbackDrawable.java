/*
 * A Drawable that draws whatever CachedImage.getImage returns for the fallback bitmap, at a
 * location set by setDrawLocation that defaults to 0,0, instead of at the drawable's bounds. Its
 * intrinsic size always comes from the fallback bitmap, so the fallback must be non-null.
 */
package se.obvonia.android.util.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

import se.obvonia.android.layer.CachedImage;

public class FallbackDrawable extends Drawable {
    private CachedImage cacheImage;
    private Bitmap fallback;
    private int x, y;
    private String tag;

    public FallbackDrawable(CachedImage cacheImage, Bitmap fallback, String tag) {
        this.cacheImage = cacheImage;
        this.fallback = fallback;
        this.tag = tag;
    }

    public FallbackDrawable(CachedImage cacheImage, Bitmap fallback) {
        this(cacheImage, fallback, null);
    }

    public synchronized void setView(View v) {
    }

    public void setDrawLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Always based on the fallback image.
     */
    public int getIntrinsicWidth() {
        return fallback.getWidth();
    }

    /**
     * Always based on the fallback image.
     */
    public int getIntrinsicHeight() {
        return fallback.getHeight();
    }

    public Bitmap getBitmap() {
        return cacheImage.getImage(fallback);
    }

    public void draw(Canvas cav) {
        // getBounds is ignored; the position comes only from setDrawLocation.
        cav.drawBitmap(cacheImage.getImage(fallback), x, y, null);
    }

    /**
     * Alpha and colour filters have no effect on drawing.
     */
    public void setAlpha(int alpha) {
    }

    public void setColorFilter(ColorFilter cf) {
    }

    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}
