/*
 * Parses and draws one node of a tree of animated drawing layers read from a packed byte stream.
 * Parsing reads a type, then keyed blocks for position, size, colours, animation, data, text and
 * child layers; children start from their parent's colours, line size, maxvalue and time slice.
 * Drawing scales position and size from 0..maxvalue units into the pixel area given by the parent
 * and shifts the position by an animation function of the time since the slice's start. It then
 * draws this layer's shape with the shared paint and draws its children into the resulting
 * rectangle.
 */
package se.obvonia.android.mobitime.patternticket.Models;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Vector;

import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.Logger;
import se.obvonia.util.XUtils;

public class OldPatternLayer {
	protected static final Logger logger = new Logger("PatternLayer");
	
	public static final int TYPE_NONE = 0;
	public static final int TYPE_CHESS = 1;
	public static final int TYPE_RECT = 2;
	public static final int TYPE_ARC = 4;
	public static final int TYPE_LINE = 6;
	public static final int TYPE_TEXT = 7;
	public static final int TYPE_ICON = 8;
	public static final int TYPE_CLIPRECT = 9;
	
	public static final int KEY_CHILDS = 0;
	public static final int KEY_BGCOLORS = 1;
	public static final int KEY_FGCOLORS = 2;
	public static final int KEY_LOCATION = 3;
	public static final int KEY_SIZE = 4;
	public static final int KEY_MAXVALUE = 5;
	public static final int KEY_LINESIZE = 6;
	public static final int KEY_ANIM = 7;
	public static final int KEY_DATA = 8;
	public static final int KEY_TEXT = 9;
	
	public static final int DEFAULT_MAXVALUE = 127;
	public static final int DEFAULT_LINESIZE = 1;
	public static final int DEFAULT_LOCATION = 0;
	public static final int DEFAULT_SIZE = 0;
	public static final int DEFAULT_ANIM = 0;

	public static final int ANIM_FUNC_NONE = 0;
	public static final int ANIM_FUNC_MODULUS = 1;
	public static final int ANIM_FUNC_TRIANGLE = 2;
	public static final int ANIM_FUNC_SINUS = 3;
	
	
	/**
	 * Ten seconds in milliseconds; draw divides elapsed milliseconds by it, so an animx of 1
	 * advances the function input by one unit every ten seconds.
	 */
	public static final float ANIM_TIMESLICE = (float)10.0 * 1000;
	
	public int type;
	public int linesize = DEFAULT_LINESIZE;
	public int maxvalue = DEFAULT_MAXVALUE;
	public int x;
	public int y;
	public int width;
	public int height;
	public int animx;
	public int animy;
	public int animfuncx;
	public int animfuncy;

	public OldPatternLayer[] childs;
	public int[] data;
	public int[] bgcolors;
	public int[] fgcolors;
	/**
	 * Supplies the animation start time; draw reads its time field, so it must be set before
	 * drawing.
	 */
	public OldPatternTimeSlice timeslice;
	public String text;
	public OldPatternLayer parent;
	
	public OldPatternLayer() {
		
	}

	public OldPatternLayer(OldPatternLayer parent, ByteArrayInput input) {
		this.parent = parent;
		init(input);
	}

	public OldPatternLayer(OldPatternTimeSlice timeslice, ByteArrayInput input) {
		this.timeslice = timeslice;
		init(input);
	}

	/**
	 * Inherited values are copied before parsing so that keys in this layer's own block override
	 * them; the colour arrays are shared with the parent by reference.
	 */
	protected void init(ByteArrayInput input) {
		if(parent != null) {
			bgcolors = parent.bgcolors;
			fgcolors = parent.fgcolors;
			timeslice = parent.timeslice;
			linesize = parent.linesize;
			maxvalue = parent.maxvalue;
		}
		// The record is the layer type followed by one length-prefixed block of key and
		// counted-block pairs, so unknown keys are skipped by simply moving past their block.
		type = input.readUPacked();
		for(ByteArrayInput v = input.readPCountedByteArrayInput(); v.remaining() > 0;) {
			int type = v.readUPacked();
			ByteArrayInput in = v.readPCountedByteArrayInput();

			switch(type) {
			case KEY_CHILDS:
				Vector vc = new Vector();
				for (; in.remaining() > 0;) {
					// Each child is built with this layer as parent and copies the values parsed
					// so far, so keys that appear after KEY_CHILDS in the block do not reach the
					// children.
					OldPatternLayer l = new OldPatternLayer(this, in.readPCountedByteArrayInput());
					vc.addElement(l);
				}
				childs = new OldPatternLayer[vc.size()];
				vc.copyInto(childs);
				break;
			case KEY_LINESIZE:
				linesize = in.readUPacked();
				break;
			case KEY_MAXVALUE:
				maxvalue = in.readUPacked();
				break;
			case KEY_DATA:	{
				Vector vdata = new Vector();
				for(;in.remaining() > 0;) {
					vdata.addElement(new Integer(in.readUPacked()));
				}
				
				data = new int[vdata.size()];
				int i = 0;
				// copies until the index runs past the end of the array
				try {
					for (;; i++) {
						data[i] = ((Integer) vdata.elementAt(i)).intValue();
					}
				} catch (ArrayIndexOutOfBoundsException aiobe) {
				}
				break;
			}
			case KEY_TEXT:
				text = in.readString();
				break;
			case KEY_LOCATION:
				x = in.readUPacked();
				y = in.readUPacked();
				break;
			case KEY_SIZE:
				width = in.readUPacked();
				height = in.readUPacked();
				break;
			case KEY_ANIM:
				animx = in.readUPacked();
				animy = in.readUPacked();
				animfuncx = in.readUPacked();
				animfuncy = in.readUPacked();
				break;
			case KEY_BGCOLORS:
				bgcolors = XUtils.readColors(in);
				break;
			case KEY_FGCOLORS:
				fgcolors = XUtils.readColors(in);
				break;
			default:
				break;
			}
		}		
	}
	
	/**
	 * Maps a value in 0..maxvalue onto 0..sizeinpx-1; with maxvalue 127 and 255 px, 127 maps to
	 * 254 and 64 maps to 64*254/127 = 128.
	 */
	private int getScreenLocation(float zerotomaxvalue, int sizeinpx) {
		return (int)((zerotomaxvalue * ((sizeinpx - 1))) / maxvalue);
	}
	
	/**
	 * With maxvalue 127 the triangle case uses slice 128, downtoup 64 and togo 32: input 0 gives
	 * 64, 31 gives 126, 64 gives 64, 96 gives 0 and 127 gives 62. The sinus case swings between 0
	 * and 128 around 64, and the modulus case wraps the input into 0..maxvalue.
	 */
	public static float getFunctionValue(int animfunc, float timeinslice, int maxvalue) {
		float ret = 0;
		switch(animfunc) {
		case ANIM_FUNC_NONE:
			break;
		case ANIM_FUNC_MODULUS:
			ret = timeinslice % (maxvalue + 1);
			
			
			break;
		case ANIM_FUNC_TRIANGLE:
			int maxvalueslice = maxvalue + 1;
			
			int downtoup = maxvalueslice / 2;
			int togo = maxvalueslice / 4;
			
			timeinslice %= maxvalueslice;
			
			if(timeinslice < togo) {
				ret = downtoup + 2 * timeinslice;
			} else if (timeinslice >= togo && timeinslice < (3*togo)) {
				ret = downtoup + maxvalueslice - 2 * timeinslice;
			} else {
				ret = 2 * timeinslice - (downtoup + maxvalueslice);
			}
			break;
		case ANIM_FUNC_SINUS:
			int disp = (maxvalue + 1) / 2;
			ret = (float) ((float)disp + (float)(disp * Math.sin(timeinslice * 2 * Math.PI / maxvalue)));
			break;
		}
		return ret;
	}
	
	public void draw(Canvas g, XPaint paint, int offsetx, int offsety, int maxwidth, int maxheight) {
		// Elapsed time is clamped at zero, so a slice whose time is still ahead is drawn at
		// function input zero.
		long timesincesliceinit = XUtils.getTime() - timeslice.time;
		if(timesincesliceinit < 0) timesincesliceinit = 0;

		float valuex = OldPatternLayer.getFunctionValue(animfuncx, animx * timesincesliceinit / OldPatternLayer.ANIM_TIMESLICE, maxvalue);
		float valuey = OldPatternLayer.getFunctionValue(animfuncy, animy * timesincesliceinit / OldPatternLayer.ANIM_TIMESLICE, maxvalue);
		

		int xl = 0;
		int yl = 0;
		int width = maxwidth;
		int height = maxheight;


		// A zero width fills the whole available width at the offset; otherwise width is scaled
		// from maxvalue units, and x plus the animated value positions the layer within the
		// leftover space. Example: maxvalue 127, maxwidth 255, width 64 and x 127 give width 128
		// and xl = offsetx + 127*126/127 = offsetx + 126.
		if (this.width != 0) {
			width = Math.min(maxwidth, getScreenLocation(this.width, maxwidth));
			xl = offsetx + getScreenLocation(x + valuex, (maxwidth - width));
		} else {
			xl = offsetx;
		}


		if (this.height != 0) {
			height = Math.min(maxheight, getScreenLocation(this.height, maxheight));
			yl = offsety + getScreenLocation(y + valuey, (maxheight - height));
		} else {
			yl = offsety;
		}
		

		switch (type) {
		case TYPE_NONE:
			break;
		// Children here get the parent's offset and size rather than this layer's rectangle.
		case TYPE_CLIPRECT:
			DrawUtils.clipRect(g, xl, yl, width, height);
			drawChilds(g, paint, offsetx, offsety, maxwidth, maxheight);
			g.restore();
			break;
		case TYPE_CHESS:
			drawChess(g, paint, xl, yl, width, height);
			break;
		case TYPE_RECT:
			if (bgcolors != null && bgcolors.length > 0) {
				DrawUtils.fillRect(g, xl, yl, width, height, bgcolors[0]);
			}
			
			if (fgcolors != null && fgcolors.length > 0) {
				paint.setColor(fgcolors[0]);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1);
				// The outline ends one pixel inside the right and bottom edges, and the style goes
				// back to FILL because the same paint is passed on to children and siblings.
				g.drawRect(xl,yl,xl + width - 1, yl+height - 1,paint);
				paint.setStyle(Paint.Style.FILL);

			}
			break;
		case TYPE_ARC:
			break;
		case TYPE_LINE:
			break;
		case TYPE_TEXT:
			if (fgcolors == null || fgcolors.length <= 0 || text == null) {
				break;
			}
			paint.setColor(fgcolors[0]);
			DrawUtils.drawString(g, paint, text, xl, yl);
			break;
		case TYPE_ICON:
			break;
		}

		// Every other type, including those that draw nothing themselves, hands its computed
		// rectangle to its children as their drawing area.
		if (type != TYPE_CLIPRECT) {
			drawChilds(g, paint, xl, yl, width, height);
		}
	}
	
	protected void drawChilds(Canvas g, XPaint paint, int offsetx, int offsety, int width, int height) {
		if(childs == null)
			return;
		// draws until the index runs past the end of the array
		try {
			for(int i=0;;i++) {
				childs[i].draw(g, paint, offsetx, offsety, width, height);
			}
		} catch (ArrayIndexOutOfBoundsException aiobe) {
		}
	}

	/**
	 * data[0] and data[1] give the column and row counts, and cell sizes are whole pixels, so 100
	 * px over 3 columns gives 33 px cells and leaves one pixel undrawn. Colours come from bgcolors
	 * in order and wrap around across rows, so with 3 columns and 2 colours the pattern does not
	 * restart on each row.
	 */
	public void drawChess(Canvas g, XPaint paint, int startx, int starty, int width, int height) {

		if (data != null && data.length >= 2) {

			int xcount = data[0];
			int ycount = data[1];
			int csx = width / xcount;
			int csy = height / ycount;
			int idx = 0;
			for (int j = 0; j < ycount; j++) {
				int xcoord = startx;
				for (int i = 0; i < xcount; i++) {
					paint.setColor(bgcolors[idx]);
					g.drawRect(xcoord, starty, xcoord + csx,
							starty + csy, paint);


					idx++;
					if (idx >= bgcolors.length) {
						idx = 0;
					}

					xcoord += csx;
				}

				// starty is reused as the row cursor, moving down one cell height per row.
				starty += csy;
			}
		}
	}

}
