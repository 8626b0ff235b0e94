/*
 * Breaks a string into lines that fit a pixel width, using a Paint to measure text. A WordWrap
 * instance walks the string: each call to next() returns the index where the next line starts, and
 * -1 once the text is used up. The static helpers create one wrapper per string and call next() in
 * a loop. They skip leading spaces on each line and stop when only spaces remain. The helpers then
 * count, draw or measure the lines, advancing one font height (bottom minus top) per line.
 */
package se.obvonia.android.util.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public class WordWrap
{
    public WordWrap( Paint p, String txt, float w )
	  {
        paint = p;
        this.txt = txt;
        width = w;
	  }

    /**
     * Returns the start index of the line after the current one and moves pos there; -1 means no
     * text is left. It widens the line one whitespace-separated word at a time while the measured
     * width fits. A newline ends the line early. The separator at the break is stepped over.
     * Example: for "ab cd ef" with room for "ab cd" only, it accepts "ab" and then "ab cd",
     * rejects "ab cd ef", keeps pos at 5, skips the space and returns 6.
     */
    public int next()
    {
        int next = pos;
        int len = txt.length();
        int start = pos;
        if ( start >= len )
            return -1;
        while ( true ) {
            if ( next >= len || txt.charAt( next ) <= ' ' ) {
                float w = paint.measureText( txt.substring( start, next ) );
                if ( pos == start && w > width ) {
                    // first word is wider than the line: break inside the word
                    while ( next > 0 ) {
                        next--;
                        if ( paint.measureText( txt.substring( start, next ) ) <= width )
                            break;
                    }
                    pos = next;
                }
                else {
                    if ( w <= width )
                        pos = next;
                    // Only a fitting line that has not hit the end or a newline goes on to try the
                    // next word.
                    if ( w <= width && next < len && txt.charAt( next ) != '\n' ) {
                        next++;
                        continue;
                    }
                }
                if ( pos < len )
                    pos++;
                return pos;
            }
            next++;
        }
    }

    /**
     * Counts the wrapped lines of s at width w. Lines made only of spaces at the end of the text
     * are not counted.
     */
    public static int getLineCount( String s, Paint p, int w )
    {
        WordWrap wp;
        int lineStart;
        int cur;
        int end;
		    int rows = 0;
        wp = new WordWrap( p, s, w );
        lineStart = 0;
        while ( true ) {
            end = wp.next();
            if ( end != -1 ) {
                // Skips leading spaces of the line; if nothing else remains, counting stops.
                for ( cur = lineStart; ; cur++ ) {
                    if ( cur >= s.length() || s.charAt( cur ) != ' ' )
                        break;
                }
                if ( cur >= s.length() )
                    break;
        			  rows++;
                lineStart = end;
            }
            else
                break;
		}
		return rows;
	}

	/**
	 * Draws every line of s starting at (x, y) and returns the height used.
	 */
	public static float drawWrapString( Canvas canvas, Paint p, String s, float x, float y, float w )
	{
	    return drawWrapString(canvas,p,s,x,y,w,0,Integer.MAX_VALUE);
	}

	/**
	 * Draws the lines of s starting at top-left (x, y), after skipping skipc lines, and draws at
	 * most maxc lines. The last permitted line gets all remaining text, so nothing is lost at the
	 * cut-off. Any exception stops drawing silently. The return value is the height of the lines
	 * drawn: for example, 3 lines with top -20 and bottom 6 give 3 × 26 = 78.
	 */
	public static float drawWrapString( Canvas canvas, Paint p, String s, float x, float y, float w, int skipc, int maxc )
	{
		int len;
    WordWrap wp;
		int lineStart;
		int cur;
		int end;
		int first;
		float _y = y + 0.0F;
	  int yd;
	  int yb;
		try {
			Paint.FontMetricsInt fm = p.getFontMetricsInt();
			// The baseline lies -top below each line's top edge, because font metrics give top as
			// a negative offset from the baseline.
			yd = -fm.top;
			yb = fm.bottom-fm.top;
			len = s.length();
			wp = new WordWrap( p, s, w );
			lineStart = 0;
			int cnt = 0;
			while ( cnt - skipc < maxc ) {
				end = wp.next();
				if ( end != -1 ) {
					for ( cur = lineStart; ; cur++ ) {
						if ( cur >= s.length() || s.charAt( cur ) != ' ' )
							break;
					}
					if ( cur >= len )
						break;
					first = cur;
					cur = end - cur;
					// drop trailing line breaks
					while ( cur > 0 && s.charAt( first + cur - 1 ) == '\n' )
						cur--;
					if ( cnt >= skipc ) {
						if ( cnt - skipc == maxc - 1 )
							cur = s.length() - first;
						// The line's text runs from its first non-space character up to the wrap
						// point, minus any trailing newlines.
						canvas.drawText( s, first, first + cur, x, _y + yd, p );
						_y += yb;
					}
					lineStart = end;
					cnt++;
				}
				else
					break;
			}
		} catch ( Exception ex ) {}
		return _y-y;
	}

	public static float measureWrapString( Paint p, String s, float x, float y, float w )
	{
	    return measureWrapString( p, s, x, y, w, 0, Integer.MAX_VALUE );
	}

	/**
	 * Runs the same line loop as drawWrapString without drawing and returns the total height those
	 * lines would take. x is not used.
	 */
	public static float measureWrapString( Paint p, String s, float x, float y, float w, int skipc, int maxc )
	{
		int len;
		int lineStart;
		int cur;
		int end;
		int first;
		float _y = y + 0.0F;
	    int yd;
	    int yb;
		Paint.FontMetricsInt fm = p.getFontMetricsInt();
		yd = -fm.top;
		yb = fm.bottom-fm.top;
		len = s.length();
		WordWrap wp = new WordWrap( p, s, w );
		lineStart = 0;
		int cnt = 0;
		while ( cnt - skipc < maxc ) {
			end = wp.next();
			if ( end != -1 ) {
				for ( cur = lineStart; ; cur++ ) {
					if ( cur >= s.length() || s.charAt( cur ) != ' ' )
						break;
				}
				if ( cur >= len )
					break;
				first = cur;
				cur = end - cur;
				while ( cur > 0 && s.charAt( first + cur - 1 ) == '\n' )
					cur--;
				if ( cnt >= skipc ) {
					if ( cnt == maxc - 1 )
						cur = s.length() - first;
					_y += yb;
				}
				lineStart = end;
				cnt++;
			}
			else
				break;
		}
		return _y-y;
	}

	// Internals 
	protected int   pos;     // current position
	protected Paint paint;   // paint
	protected String txt;    // text
	protected float  width;  // Text wrapping width
}
