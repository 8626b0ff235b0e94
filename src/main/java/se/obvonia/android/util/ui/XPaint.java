/*
 * A Paint subclass that holds three shared default paints: regular, bold and serif-italic. The
 * static block builds them once at class load. setAllTextSize rebuilds all three together. The
 * instance methods give pixel offsets derived from the font metrics, for placing text vertically.
 */
package se.obvonia.android.util.ui;

import android.graphics.Paint;
import android.graphics.Typeface;

public class XPaint extends Paint {

    public static int textSize = 20;

    public static XPaint p;
    public static XPaint pb;
    public static XPaint pi;

    /**
     * Stores the unscaled size, then creates new paint objects, so anyone still holding an old p,
     * pb or pi keeps the old size. The bold and italic paints copy p first, so they differ from it
     * only by typeface.
     */
    public static void setAllTextSize( int ts ) {
        textSize = ts;
        ts = DrawUtils.getTextSize( ts );
        p = new XPaint();
        p.setTextSize( ts );
        p.setAntiAlias( true );
        p.setStyle( Paint.Style.FILL );
        p.setColor( 0xFF000000 );
        pb = new XPaint( p );
        pb.setTypeface( Typeface.defaultFromStyle( Typeface.BOLD) );
        pi = new XPaint( p );
        pi.setTypeface( Typeface.create( Typeface.SERIF, Typeface.ITALIC ) );
    }

    static {
        setAllTextSize( 20 );
    }

    public XPaint() {
        super();
    }

    public XPaint( Paint p ) {
        super( p );
    }

    public int getTextHeight() {
        FontMetricsInt fm = this.getFontMetricsInt();
        return fm.bottom - fm.top + fm.leading;
    }

    public int getMetricsTop() {
        FontMetricsInt fm = this.getFontMetricsInt();
        return -fm.top ;
    }

    public int getMetricsBottom() {
        FontMetricsInt fm = this.getFontMetricsInt();
        return -fm.top + fm.descent;
    }

    public int getCorr() {
        FontMetricsInt fm = this.getFontMetricsInt();
        int top = fm.top;
        int bottom = fm.descent;
        // The + binds tighter than >>, so this is half of (top + descent), rounded down, and then
        // made positive. For example, top -20 and descent 5 give -15 >> 1 = -8, so the result is
        // 8.
        int res = top + bottom >> 1;
        if ( res < 0 )
            res*=-1;
        return res;
    }

    public int getTextTop() {
        FontMetricsInt fm = this.getFontMetricsInt();
        return - fm.top;
    }

    public int getBottom() {
        FontMetricsInt fm = this.getFontMetricsInt();
        // For example, top -20, bottom 6, ascent -18 and descent 5 give 13 - (-13/2) = 13 - (-6) =
        // 19, with getTop giving 13 + (-6) = 7.
        int res = ( ( (fm.bottom-fm.top)/2) - ((fm.ascent + fm.descent)/2));
        return res;
    }

    public int getTop() {
        FontMetricsInt fm = this.getFontMetricsInt();
        int res = ( ( (fm.bottom - fm.top)/2) + ((fm.ascent + fm.descent)/2));
        return res;
    }

    @Override
    public XPaint clone() {
        return new XPaint( this );
    }
}
