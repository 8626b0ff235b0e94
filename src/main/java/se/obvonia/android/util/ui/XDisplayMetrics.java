/*
 * Reads the default display's metrics once, at construction, through the application's window
 * manager. It converts density-independent sizes into pixels for images and text.
 */
package se.obvonia.android.util.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import se.obvonia.android.mobitime.main.MobiTimeApplication;

public class XDisplayMetrics {
    private DisplayMetrics metrics;

    public XDisplayMetrics() {
        WindowManager wind = (WindowManager)MobiTimeApplication.instance.getSystemService( Context.WINDOW_SERVICE );
        Display d = wind.getDefaultDisplay();
        metrics = new DisplayMetrics();
        d.getMetrics( metrics );
    }

    /**
     * At density 2.0 or higher, the density is first rounded to a whole factor, so image scaling
     * stays integral. For example, density 2.625 becomes 3, and 10 gives 30. Below 2.0 the exact
     * factor is used: 1.5 × 10 = 15.
     */
    public int getImageSize( int size ) {
        if (metrics == null )
            throw new IllegalArgumentException("metrics is not set!");

        if ( metrics.density >= 2.0f )
            return Math.round( Math.round( metrics.density ) * size );
        else
            return Math.round( metrics.density * size );
    }

    public float getImageSize( float size ) {
        if (metrics == null )
            throw new IllegalArgumentException("metrics is not set!");
        if ( size < 0 )
            throw new IllegalArgumentException("size cannot be under 0");
        if ( metrics.density >= 2.0f )
            return Math.round( Math.round( metrics.density ) * size );
        else
            return Math.round( metrics.density * size );
    }

    public float getXDpi() {
        if (metrics == null )
            throw new IllegalArgumentException("metrics is not set!");

        return metrics.xdpi;
    }

    public float getYDpi() {
        if (metrics == null )
            throw new IllegalArgumentException("metrics is not set!");

        return metrics.ydpi;
    }

    /**
     * Uses scaledDensity, which includes the user's font-size setting. For example, 2.0 × 14 gives
     * 28 px.
     */
    public int getTextSize( int size ) {
        if (metrics == null )
            throw new IllegalArgumentException("metrics is not set!");
        return Math.round( (float) metrics.scaledDensity * size );
    }

    public float getDensity() {
        if (metrics == null )
            throw new IllegalArgumentException("metrics is not set!");
        return metrics.density;
    }
}
