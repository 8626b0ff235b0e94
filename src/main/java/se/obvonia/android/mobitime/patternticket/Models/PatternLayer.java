/*
 * Builds a tree of drawable layers from protocol-buffer input and paints it onto an Android Canvas
 * for a ticket time slice. Each layer's init reads type, colors, geometry, animation and a small
 * int data array from keyed fields. Before applying its own values, it takes colors, line size,
 * value range and time slice from its parent, then builds its children recursively. draw turns the
 * layer's coordinates, given in units where maxvalue spans the parent box, into pixels and adds
 * time-driven animation offsets. It then paints the shape, text, image, barcode or button chosen
 * by type and finally draws the children inside the resulting box. Buttons are registered in a
 * caller-supplied list that outlives a single draw, and the text paint and rectangles are cached
 * per layer across frames.
 */
package se.obvonia.android.mobitime.patternticket.Models;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;

import java.util.List;

import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.customui.TicketButton;
import se.obvonia.util.Logger;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class PatternLayer 
{
	/**
	 * Layer kinds chosen in draw by the type field; any other value, TYPE_NONE included, paints
	 * nothing itself but still draws its children.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_CHESS = 1;
	public static final int TYPE_RECT = 2;
	public static final int TYPE_ROUNDRECT = 3;
	public static final int TYPE_ELLIPSE = 4;
	public static final int TYPE_IMAGE = 8;
	public static final int TYPE_TEXT = 7;
	public static final int TYPE_CLIPRECT = 9;
	public static final int TYPE_SVG = 10;
	public static final int TYPE_CLOCK = 12;
	public static final int TYPE_REAL_CLOCK = 13;
	public static final int TYPE_TIME_SLICE_CLONE = 14;
	public static final int TYPE_VERIFY_TIME = 15;
	public static final int TYPE_VERIFY_TEXT = 16;
	public static final int TYPE_VALID_TIME_LEFT = 17;
	public static final int TYPE_ARC = 18;
	public static final int TYPE_VALID_TIME_ARC = 19;
	public static final int TYPE_BARCODE = 20;
	public static final int TYPE_BEFORE_VALID_TIME_LEFT = 21;
	public static final int TYPE_BEFORE_VALID_TIME_ARC = 22;
	public static final int TYPE_BUTTON = 23;

    /**
     * Action codes read from the data slot DATA_BUTTON_ACTION and handed to each newly registered
     * TicketButton; 0 is used when the slot is absent.
     */
    public static final int BUTTON_ACTION_NONE = 0;
    public static final int BUTTON_ACTION_CREDIT = 1;
    public static final int BUTTON_ACTION_ACTIVATE = 2;
    public static final int BUTTON_ACTION_OPEN_DETAILS = 3;
    public static final int BUTTON_ACTION_RECEIPT = 4;
    public static final int BUTTON_ACTION_BUY = 5;

    /**
     * Indices into data, with each _MASK being the matching bit in dataMask tested by hasData.
     * Several constants share an index because a slot's meaning depends on the layer type: slot 0
     * is the image file index, the chess column count, the arc start or the text typeface. A data
     * map can fill at most DATA_COUNT slots.
     */
    public static final int DATA_COUNT = 6;
    public static final int DATA_IMAGE_FILE_INDEX = 0;
	public static final int DATA_IMAGE_FILE_INDEX_MASK = 1 << DATA_IMAGE_FILE_INDEX;
	public static final int DATA_SVG_FILE_INDEX = 0;
	public static final int DATA_SVG_FILE_INDEX_MASK = 1 << DATA_SVG_FILE_INDEX;
	public static final int DATA_ROUNDRECT_ARC_WIDTH = 0;
	public static final int DATA_ROUNDRECT_ARC_WIDTH_MASK = 1 << DATA_ROUNDRECT_ARC_WIDTH;
	public static final int DATA_ROUNDRECT_ARC_HEIGHT = 1;
	public static final int DATA_ROUNDRECT_ARC_HEIGHT_MASK = 1 << DATA_ROUNDRECT_ARC_HEIGHT;
	public static final int DATA_CHESS_TILEX = 0;
	public static final int DATA_CHESS_TILEX_MASK = 1 << DATA_CHESS_TILEX;
	public static final int DATA_CHESS_TILEY = 1;
	public static final int DATA_CHESS_TILEY_MASK = 1 << DATA_CHESS_TILEY;
	public static final int DATA_TEXT_TYPEFACE = 0;
	public static final int DATA_TEXT_TYPEFACE_MASK = 1 << DATA_TEXT_TYPEFACE;
	public static final int DATA_TEXT_XTEXT_MINOR = 1;
	public static final int DATA_TEXT_XTEXT_MINOR_MASK = 1 << DATA_TEXT_XTEXT_MINOR;
	public static final int DATA_TEXT_XTEXT_MAJOR = 2;
	public static final int DATA_TEXT_XTEXT_MAJOR_MASK = 1 << DATA_TEXT_XTEXT_MAJOR;
	public static final int DATA_TEXT_ASPECT_RATIO = 3;
	public static final int DATA_TEXT_ASPECT_RATIO_MASK = 1 << DATA_TEXT_ASPECT_RATIO;
	public static final int DATA_TEXT_ALIGNMENT = 4;
	public static final int DATA_TEXT_ALIGNMENT_MASK = 1 << DATA_TEXT_ALIGNMENT;
	public static final int DATA_ARC_START = 0;
	public static final int DATA_ARC_START_MASK = 1 << DATA_ARC_START;
	public static final int DATA_ARC_ANGLE = 1;
	public static final int DATA_ARC_ANGLE_MASK = 1 << DATA_ARC_ANGLE;
	public static final int DATA_ARC_TIME_DURATION = 2;
	public static final int DATA_ARC_TIME_DURATION_MASK = 1 << DATA_ARC_TIME_DURATION;
	public static final int DATA_CLOCK_MODE = 1;
	public static final int DATA_CLOCK_MODE_MASK = 1 << DATA_CLOCK_MODE;
	public static final int DATA_SLICE_CLONE_TYPE = 0;
	public static final int DATA_SLICE_CLONE_TYPE_MASK = 1 << DATA_SLICE_CLONE_TYPE;
	public static final int DATA_BUTTON_ACTION = 5;
    public static final int DATA_BUTTON_ACTION_MASK = 1 << DATA_BUTTON_ACTION;

	public static final int TEXT_TYPEFACE_NORMAL = Typeface.NORMAL;
	public static final int TEXT_TYPEFACE_BOLD = Typeface.BOLD;
	public static final int TEXT_TYPEFACE_ITALIC = Typeface.ITALIC;
	public static final int TEXT_TYPEFACE_BOLD_ITALIC = Typeface.BOLD_ITALIC;
	/**
	 * Aspect modes pick which box side drives the text size in the text case of draw.
	 */
	public static final int TEXT_ASPECT_RATIO_NONE = 0;
	public static final int TEXT_ASPECT_RATIO_HEIGHT_BASED_ON_WIDTH = 1;
	public static final int TEXT_ASPECT_RATIO_WIDTH_BASED_ON_HEIGHT = 2;
	/**
	 * OR-able bits read only when the aspect mode is not TEXT_ASPECT_RATIO_NONE. HCENTER, LEFT and
	 * RIGHT act only with WIDTH_BASED_ON_HEIGHT, VCENTER only with HEIGHT_BASED_ON_WIDTH, and TOP
	 * and BOTTOM with both.
	 */
	public static final int TEXT_ALIGNMENT_HCENTER = 1 << 0;
	public static final int TEXT_ALIGNMENT_VCENTER = 1 << 1;
	public static final int TEXT_ALIGNMENT_CENTER = TEXT_ALIGNMENT_HCENTER | TEXT_ALIGNMENT_VCENTER;
	public static final int TEXT_ALIGNMENT_LEFT = 1 << 2;
	public static final int TEXT_ALIGNMENT_RIGHT = 1 << 3;
	public static final int TEXT_ALIGNMENT_TOP = 1 << 4;
	public static final int TEXT_ALIGNMENT_BOTTOM = 1 << 5;
	
	public static final int DEFAULT_LOCATION = 0;
	public static final int DEFAULT_SIZE = 0;
	public static final int DEFAULT_ALPHA = 0;
	public static final int DEFAULT_LINESIZE = 1;
	/**
	 * Positions and sizes are in units where maxvalue spans the whole parent box; a child keeps
	 * its parent's maxvalue unless it sets KEY_MAXVALUE.
	 */
	public static final int DEFAULT_MAXVALUE = 0x7f;
	public static final int DEFAULT_ANIM = 0;
	public static final int DEFAULT_ARC_TIME_DURATION = 3600;
	
	/**
	 * Periodic functions evaluated by getFunctionValue; the result, in maxvalue units, is added to
	 * the layer position by getLocation.
	 */
	public static final int ANIM_FUNC_NONE = 0;
	public static final int ANIM_FUNC_MODULUS = 1;		// [0..(max+1)>
	public static final int ANIM_FUNC_MODULUS_INV = 2;	// (max..0]
	public static final int ANIM_FUNC_TRIANGLE = 3;
	public static final int ANIM_FUNC_SINUS = 4;		// [0..max] ~ [-1..1]

	/**
	 * getLocation divides anim times elapsed milliseconds by this, so anim is value units advanced
	 * per 10 seconds; with maxvalue 127 and anim 128, a sawtooth completes one cycle every 10
	 * seconds.
	 */
	public static final double ANIM_TIMESLICE = 10.0d * 1000.0d; // 10 seconds

	/**
	 * Field numbers looked up in the ProtocolBufferInput by init.
	 */
	public static final int KEY_TYPE = 1;
	public static final int KEY_CHILD = 2;
	public static final int KEY_BGCOLOR = 3;
	public static final int KEY_FGCOLOR = 4;
	public static final int KEY_X = 6;
	public static final int KEY_Y = 7;
	public static final int KEY_WIDTH = 9;
	public static final int KEY_HEIGHT = 10;
	public static final int KEY_ANIM_X = 11;
	public static final int KEY_ANIM_Y = 12;
	public static final int KEY_ANIM_FUNC_X = 13;
	public static final int KEY_ANIM_FUNC_Y = 14;
	public static final int KEY_INIT_X = 15;
	public static final int KEY_INIT_Y = 16;
	public static final int KEY_MAXVALUE = 17;
	public static final int KEY_LINESIZE = 18;
	public static final int KEY_ALPHA = 20;
	public static final int KEY_DATA_ARRAY = 33;
	public static final int KEY_TEXT = 34;
	public static final int KEY_DATA_MAP = 35;
	
	protected static final Logger logger = new Logger(PatternLayer.class.getSimpleName());
	
	/**
	 * Text paint sized for the box recorded in _lastwidth and _lastheight. It is rebuilt only when
	 * the box size changes, so a new string keeps the size computed for the earlier one.
	 */
	private XPaint _textp;
	private float _textwidth;
	private float _textheight;
	private float _lastwidth;
	private float _lastheight;
	/**
	 * Rectangles reused for the fill and the outline of round rects, ellipses and arcs, allocated
	 * on first use so repeated draws reuse one object each.
	 */
	private RectF _bgrect;
	private RectF _fgrect;
	
	/**
	 * Colors are arrays whose first element is used by most shapes; x, y, width and height are in
	 * maxvalue units relative to the parent; initx and inity are added to the draw time before
	 * animating.
	 */
	public int type;
	public int[] bgcolors;
	public int[] fgcolors;
	public int x;
	public int y;
	public int width;
	public int height;
	public int animx;
	public int animy;
	public int animfuncx;
	public int animfuncy;
	public long initx;
	public long inity;
	public int linesize = DEFAULT_LINESIZE;
	public int maxvalue = DEFAULT_MAXVALUE;
	public int alpha;
	/**
	 * Null when neither KEY_DATA_MAP nor KEY_DATA_ARRAY is present; dataMask then stays 0 and
	 * hasData fails for every nonzero mask.
	 */
	public int[] data;
	public String text;
	public PatternLayer parent;
	public PatternLayer[] childs;
	public PatternTimeSlice timeslice;

	// Caching of bitmaps per layer
	protected PatternLayerImageCacheKey imageCacheKey;
	
	/**
	 * Bit i is set when data[i] was supplied, so a supplied 0 can be told apart from an unnamed
	 * slot of a data map.
	 */
	private int dataMask;
	
	/**
	 * parent has to be assigned before init runs, because init copies inherited values from it.
	 */
	public PatternLayer(PatternLayer parent, ProtocolBufferInput pbi) throws Exception
	{
		this.parent = parent;
		this.init(pbi);
	}
	
	/**
	 * Constructor used for the root layer
	 */
	public PatternLayer(PatternTimeSlice timeSlice)
	{
		this.timeslice = timeSlice;
	}
	
	/**
	 * parent stays null here, so init inherits nothing, and the given time slice is passed down to
	 * every child built by init.
	 */
	public PatternLayer(PatternTimeSlice timeSlice, ProtocolBufferInput pbi) throws Exception
	{
		this(timeSlice);
		this.init(pbi);
	}
	
	protected void init(ProtocolBufferInput pbi) throws Exception
	{
		// Inherited values are copied first so any key present in pbi overrides them; the color
		// arrays are shared references with the parent.
		if(this.parent != null)
		{
			this.bgcolors = this.parent.bgcolors;
			this.fgcolors = this.parent.fgcolors;
			this.timeslice = this.parent.timeslice;
			this.linesize = this.parent.linesize;
			this.maxvalue = this.parent.maxvalue;
		}
		
		int[] buf;
		
		this.type = pbi.getInt32(KEY_TYPE);
		
		if((buf = pbi.getFixedInt32Array(KEY_BGCOLOR)) != null)
		{
			this.bgcolors = XUtils.convertColors(buf);
		}
		
		if((buf = pbi.getFixedInt32Array(KEY_FGCOLOR)) != null)
		{
			this.fgcolors = XUtils.convertColors(buf);
		}

		// XOR with 0xff inverts the low eight bits, so an absent key (default 0) gives 0xff and a
		// stored 0x40 gives 0xbf.
		this.alpha = pbi.getInt32(KEY_ALPHA, DEFAULT_ALPHA) ^ 0xff;

		this.x = pbi.getInt32(KEY_X, DEFAULT_LOCATION);
		this.y = pbi.getInt32(KEY_Y, DEFAULT_LOCATION);
		
		this.width = pbi.getInt32(KEY_WIDTH, DEFAULT_SIZE);
		this.height = pbi.getInt32(KEY_HEIGHT, DEFAULT_SIZE);
		
		this.animx = pbi.getInt32(KEY_ANIM_X, DEFAULT_ANIM);
		this.animy = pbi.getInt32(KEY_ANIM_Y, DEFAULT_ANIM);
		
		this.animfuncx = pbi.getInt32(KEY_ANIM_FUNC_X, ANIM_FUNC_NONE);
		this.animfuncy = pbi.getInt32(KEY_ANIM_FUNC_Y, ANIM_FUNC_NONE);
		
		this.initx = pbi.getSInt64(KEY_INIT_X, 0);
		this.inity = pbi.getSInt64(KEY_INIT_Y, 0);
		
		// Unlike the other fields, these default to the inherited value rather than to a constant.
		this.linesize = pbi.getInt32(KEY_LINESIZE, this.linesize);
		this.maxvalue = pbi.getInt32(KEY_MAXVALUE, this.maxvalue);
		
		this.text = pbi.getString(KEY_TEXT);
		
		ProtocolBufferInput dbpi;

		// A data map wins over a data array. Each key is used as an index: keys of DATA_COUNT or
		// more, or negative ones, raise ArrayIndexOutOfBoundsException and are dropped, so unnamed
		// slots keep 0 and their bits stay clear.
		if((dbpi = pbi.getProtocolBufferInput(KEY_DATA_MAP)) != null)
		{
			int key;
			this.data = new int[DATA_COUNT];
			int[] keys = dbpi.getKeys();
			for(int i = 0; i < keys.length; i++)
			{
				try
				{
					this.data[key = keys[i]] = dbpi.getInt32(key);
					this.dataMask |= 1 << key;
				}
				catch(ArrayIndexOutOfBoundsException z)
				{
					// keys outside the data range are ignored
				}
			}
		}
		else
		{
			if((this.data = pbi.getInt32Array(KEY_DATA_ARRAY)) != null)
			{
				// An array marks its first length slots as present, e.g. length 3 gives mask
				// 0b111.
				this.dataMask = (1 << this.data.length) - 1;
			}
		}
		
		ProtocolBufferInput[] bpis;
		
		// Each child is built with this layer as parent so it inherits the values set above. The
		// loop ends when indexing bpis past its end throws, so an empty array leaves childs empty.
		if((bpis = pbi.getProtocolBufferInputArray(KEY_CHILD)) != null)
		{
			this.childs = new PatternLayer[bpis.length];
			for(int i = 0;; i++)
			{
				try
				{
					this.childs[i] = new PatternLayer(this, bpis[i]);
				}
				catch(ArrayIndexOutOfBoundsException z)
				{
					break;
				}
			}
		}
	}
	
	/**
	 * True only if every bit of mask is set, e.g. DATA_ROUNDRECT_ARC_WIDTH_MASK |
	 * DATA_ROUNDRECT_ARC_HEIGHT_MASK (0b11) needs both slot 0 and slot 1.
	 */
	public boolean hasData(int mask)
	{
		return (this.dataMask & mask) == mask;
	}
	
	/**
	 * Maps accumulated time units to an offset in value units; the worked numbers below use
	 * maxValue 127. ANIM_FUNC_NONE and unknown codes return 0, so the layer stays at its static
	 * position.
	 */
	public static double getFunctionValue(int animFunc, double animAccTime, int maxValue)
	{
		switch(animFunc)
		{
			//sawtooth - utforsaagning [0..max+1>
			case ANIM_FUNC_MODULUS:
			{
				// Period maxValue + 1, e.g. 300 % 128 = 44; the value ramps from 0 to just under
				// 128 and wraps.
				return animAccTime % (1.0d + (double) maxValue);
			}

			//sawtooth - nedforsaagning [max+1..0>
			case ANIM_FUNC_MODULUS_INV:
			{
				// Same period but falling, e.g. 127 - 44 = 83.
				return (double) maxValue - (animAccTime % (1.0d + (double) maxValue));
			}
			
			//triangle - svaenga
			case ANIM_FUNC_TRIANGLE:
			{
				// With maxValue 127: over 128, half 64, qrtr 32. The wave starts at 64, rises to
				// 128 at acc 32, falls to 0 at acc 96 and climbs back toward 64 by acc 128; e.g.
				// acc 10 gives 84, acc 40 gives 112, acc 100 gives 8.
				int over = maxValue + 1;
				int half = over / 2;
				int qrtr = over / 4;
				double mod = (double) over;
				double acc = (animAccTime % mod);
				
				if(acc < qrtr) //vaenster ukant
				{
					return (double)half + acc * 2.0d;
				}
				else if(acc >= qrtr && acc < qrtr * 3) //under halvan
				{
					return (double)over + (double)half - acc * 2.0d;
				}
				else //orsaknaden hoeger ukant
				{
					return acc * 2.0d - (double) over - (double) half; 
				}
			}
			//sin x [0..max] ~ [-1..1]
			case ANIM_FUNC_SINUS:
			{
				// Oscillates between 0 and 2 * half around half with a period of maxValue units
				// (not maxValue + 1); with maxValue 127, acc 31.75 is a quarter period and gives
				// 64 + 64 = 128.
				int half = (maxValue + 1) / 2;
				double acc = animAccTime * (Math.PI * 2.0d) / (double) maxValue;
				return (double) half + (Math.sin(acc) * (double) half);
			}
		}
		return 0.0d;
	}
	
	/**
	 * Scales value units to pixels so 0..maxvalue spans 0..totalLength-1; e.g. maxvalue 127,
	 * length 255, value 127 gives 254.
	 */
	private float getScreenLocation(double trueLocation, float totalLength)
	{
		return (float)(trueLocation * (totalLength - 1.0f) / ((double) maxvalue));
	}
	
	/**
	 * Size 0 means fill the parent. Otherwise the result is size * total / maxvalue (the +1
	 * cancels the -1 in getScreenLocation), capped at total; e.g. size 64 of 127 in 254 pixels
	 * gives 128.
	 */
	private float getSize(int size, float total)
	{
		return size != 0 ? Math.min(total, getScreenLocation((double) size, total + 1.0f)) : total;
	}

	/**
	 * Returns the parent origin plus a pixel offset. A zero size skips both location and
	 * animation, so a full-size layer sits at the parent origin. anim * animTime is computed as a
	 * long and divided by ANIM_TIMESLICE before the function is applied.
	 */
	private float getLocation(int animfunc, int anim, long animTime, int location, float parLocation, int size, float parSize, float totalSize)
	{
		if(size != 0)
		{
			double tacc = (double) (anim * animTime) / ANIM_TIMESLICE;
			double acc = getFunctionValue(animfunc, tacc, maxvalue);
			float retval = 0.0f;
			// Sawtooth motion spans parent plus layer size, so the layer slides fully in and out.
			// Example: parent at 0 and 254 px wide, layer 127 px, maxvalue 127; value 0 gives -127
			// and value 127 gives -127 + 380 = 253. Other functions span parent minus layer size,
			// so at maxvalue the layer's far edge reaches the parent's last pixel.
			if(animfunc == ANIM_FUNC_MODULUS || animfunc == ANIM_FUNC_MODULUS_INV)
			{
				parLocation -= totalSize;		// sawtooth animations start one layer size before the parent location
				retval = this.getScreenLocation(location + acc, parSize + totalSize);
			}
			else
			{
				retval = this.getScreenLocation(location + acc, parSize - totalSize);
			}
			return parLocation + retval;
		}
		return parLocation;
	}
	
	/**
	 * Draws this layer, then its children, at time milli inside the box given by the parent origin
	 * and size. bgp is shared and its color is changed here, while fgp is a clone so stroke
	 * settings never reach bgp or the children. Buttons met on the way are appended to buttons.
	 */
	public void draw(Canvas c, XPaint bgp, long milli, float parLocationX, float parLocationY, float parSizeX, float parSizeY, Region region, List<TicketButton> buttons)
	{
		XPaint fgp = bgp.clone();

		// ratio for [0..maxvalue] -> [0..1]
		float totalSizeX = getSize(this.width, parSizeX);
		float totalSizeY = getSize(this.height, parSizeY);
		float layerLocationX = getLocation(this.animfuncx, this.animx, this.initx + milli, this.x, parLocationX, this.width, parSizeX, totalSizeX);
		float layerLocationY = getLocation(this.animfuncy, this.animy, this.inity + milli, this.y, parLocationY, this.height, parSizeY, totalSizeY);
		float totalAspect = Math.min(parSizeX, parSizeY);	// line width based on smallest side of the parent
		
		// lwt is half the outline width in pixels, rounded up, and lwhl the full width. Example:
		// linesize 1, maxvalue 127, smaller parent side 255 gives 1 * 254 / 127 = 2, so lwt 1 and
		// lwhl 2. Without fgcolors both stay 0 and fills cover the whole box.
		float lwt = 0.0f;
		float lwhl = 0.0f;
		if(this.fgcolors != null && this.fgcolors.length > 0)
		{
			lwt = (float) Math.ceil(getScreenLocation(this.linesize, totalAspect) / 2.0f);
			lwhl = lwt * 2.0f;
		}
		
		// Children of a clip rect get the parent's origin and size rather than the clip box, so
		// the clip only cuts them off. This branch draws its children itself and so never reaches
		// the drawChilds call at the end.
		if(this.type == TYPE_CLIPRECT)
		{
			// ClipRect implementation now caches the current clip rect before clipping
			// and restores after all the childs have drawn themselves.
			// So the clipping will extend to the childs but not to the remaining of 
			// this layer's parent...
			DrawUtils.clipRect(c, layerLocationX, layerLocationY, totalSizeX, totalSizeY);
			this.drawChilds(c, bgp, milli, parLocationX, parLocationY, parSizeX, parSizeY, region, buttons);
			c.restore();
		}
		else
		{
            // Ticket reached through the time slice; used by the time, image, SVG, clone, barcode
            // and text types.
            PatternTicket ticket = this.timeslice.ticket;
			
			int fgclr;
			switch(this.type)
			{
				case TYPE_CHESS:
				{
					drawChess(c, bgp, layerLocationX, layerLocationY, totalSizeX, totalSizeY);
					break;
				}
				case TYPE_RECT:
				{
					// The outline is a fill grown by lwt on every side, and the background is then
					// filled inset by lwt on top of it. The visible border is therefore lwhl wide,
					// straddling the box edge by lwt on each side.
					if(this.fgcolors != null && this.fgcolors.length > 0)
					{
						fgclr = this.fgcolors[0];

						DrawUtils.fillRect(c, layerLocationX - lwt, layerLocationY - lwt, totalSizeX + lwhl, totalSizeY + lwhl, fgclr);
					}

					if(this.bgcolors != null && this.bgcolors.length > 0)
					{
						int bgclr = this.bgcolors[0];
						if(lwt == 0.0f)
						{
							DrawUtils.fillRect(c, layerLocationX, layerLocationY, totalSizeX, totalSizeY, bgclr);
						}
						else
						{
							DrawUtils.fillRect(c, layerLocationX + lwt, layerLocationY + lwt, totalSizeX - lwhl, totalSizeY - lwhl, bgclr);
						}
					}
					break;
				}
				case TYPE_ROUNDRECT:
				{
					// Without both arc slots, nothing is drawn for this type. Arc sizes are scaled
					// against the parent box, not the layer, and halved into corner radii.
					if(this.hasData(DATA_ROUNDRECT_ARC_WIDTH_MASK | DATA_ROUNDRECT_ARC_HEIGHT_MASK))
					{
						float arcx = getScreenLocation(this.data[DATA_ROUNDRECT_ARC_WIDTH], parSizeX);
						float arcy = getScreenLocation(this.data[DATA_ROUNDRECT_ARC_HEIGHT], parSizeY);
						
						RectF r;
						
						if(this.bgcolors != null && this.bgcolors.length > 0)
						{
							if((r = _bgrect) == null)
							{
								r = _bgrect = new RectF();
							}
							
							// The background is inset by lwt, and the stroke, lwhl wide and
							// centered on the outer edge, reaches lwt inside it, so stroke and
							// fill meet exactly.
							if(lwt == 0.0f)
							{
								r.set(layerLocationX, layerLocationY, layerLocationX + totalSizeX, layerLocationY + totalSizeY);
							}
							else
							{
								r.set(layerLocationX + lwt, layerLocationY + lwt, layerLocationX + totalSizeX - lwt, layerLocationY + totalSizeY - lwt);
							}
							bgp.setColor(this.bgcolors[0]);
							c.drawRoundRect(r, arcx / 2.0f, arcy / 2.0f, bgp);
						}
						
						if(this.fgcolors != null && this.fgcolors.length > 0)
						{
							if((r = _fgrect) == null)
							{
								r = _fgrect = new RectF();
							}

							r.set(layerLocationX, layerLocationY, layerLocationX + totalSizeX, layerLocationY + totalSizeY);
							fgp.setStyle(Paint.Style.STROKE);
							fgp.setStrokeWidth(lwhl);
							fgp.setColor(this.fgcolors[0]);
							c.drawRoundRect(r, arcx / 2.0f, arcy / 2.0f, fgp);
						}
					}
					break;
				}
				case TYPE_ELLIPSE:
				{
					RectF r;

					if(this.bgcolors != null && this.bgcolors.length > 0)
					{
						if((r = this._bgrect) == null)
						{
							r = this._bgrect = new RectF();
						}
						// Same inset as the round rect, so the later stroke meets the fill edge.
						if(lwt == 0.0f)
						{
							r.set(layerLocationX, layerLocationY, layerLocationX + totalSizeX, layerLocationY + totalSizeY);
						}
						else
						{
							r.set(layerLocationX + lwt, layerLocationY + lwt, layerLocationX + totalSizeX - lwt, layerLocationY + totalSizeY - lwt);
						}
						bgp.setColor(this.bgcolors[0]);
						c.drawOval(r, bgp);
					}

					if(this.fgcolors != null && this.fgcolors.length > 0)
					{
						if((r = this._fgrect) == null)
						{
							r = this._fgrect = new RectF();
						}
						r.set(layerLocationX, layerLocationY, layerLocationX + totalSizeX, layerLocationY + totalSizeY);
						fgp.setStyle(Paint.Style.STROKE);
						fgp.setStrokeWidth(lwhl);
						fgp.setColor(this.fgcolors[0]);
						c.drawOval(r, fgp);
					}
					break;
				}
				case TYPE_ARC:
				case TYPE_VALID_TIME_ARC:
				case TYPE_BEFORE_VALID_TIME_ARC:
				{
					int start;
					int angle;
					
					// The conversion turns a counter-clockwise start and extent into Canvas's
					// clockwise angles from 3 o'clock; e.g. start 90 and angle 45 give 225,
					// sweeping 225..270. Without both slots, a full circle is drawn.
					if(this.type == TYPE_ARC)
					{
						if(this.hasData(DATA_ARC_START_MASK | DATA_ARC_ANGLE_MASK))
						{
							angle = this.data[DATA_ARC_ANGLE];
							start = 360 - this.data[DATA_ARC_START] - angle;
						}
						else
						{
							angle = 360;
							start = 0;
						}
					}
					else
					{
						// -1 marks that nothing is drawn; it stays when the end time has passed
						// (timeleft 0 or less).
						start = -1;
						angle = -1;
						
						long endtime;
						
						if(this.type == TYPE_VALID_TIME_ARC)
						{
							endtime = ticket.preview.validend;
						}
						else
						{
							endtime = ticket.preview.validstart;
						}
						
						long timeleft = endtime - milli;
						
						if(timeleft > 0)
						{
							if(this.hasData(DATA_ARC_START_MASK))
							{
								start = this.data[DATA_ARC_START];
							}
							else
							{
								start = 0;
							}
							
							// 270 is 12 o'clock on Canvas; subtracting the angle afterwards makes
							// the arc end there and shrink toward that point as time runs out.
							start += 270;
							
							// The angle is the fraction of the duration left times 360, clamped to
							// 360. The duration is the data slot in seconds, else the validity
							// span for TYPE_VALID_TIME_ARC, else one hour. Example: 15 of 60
							// minutes left gives 90, so start becomes 270 - 90 = 180 and the arc
							// covers 180..270.
							angle = (int)(timeleft * 360l / (this.hasData(DATA_ARC_TIME_DURATION_MASK) ? this.data[DATA_ARC_TIME_DURATION] * 1000 : (this.type == TYPE_VALID_TIME_ARC ? ticket.preview.validend - ticket.preview.validstart : 3600 * 1000l)));
							if(angle > 360) angle = 360;
							start -= angle;
						}
					}
					
					if(start != -1 && angle != -1)
					{
						RectF r;
						
						if(this.bgcolors != null && this.bgcolors.length > 0)
						{
							if((r = this._bgrect) == null)
							{
								r = this._bgrect = new RectF();
							}
							
							if(lwt == 0.0f)
							{
								r.set(layerLocationX, layerLocationY, layerLocationX + totalSizeX, layerLocationY + totalSizeY);
							}
							else
							{
								r.set(layerLocationX + lwt, layerLocationY + lwt, layerLocationX + totalSizeX - lwt, layerLocationY + totalSizeY - lwt);
							}
							bgp.setColor(this.bgcolors[0]);
							// The background is a filled wedge through the center; the outline
							// below passes useCenter false, so only the curved edge is stroked.
							c.drawArc(r, start, angle, true, bgp);
						}
						
						if(this.fgcolors != null && this.fgcolors.length > 0)
						{
							if((r = this._fgrect) == null)
							{
								r = this._fgrect = new RectF();
							}
							
							r.set(layerLocationX, layerLocationY, layerLocationX + totalSizeX, layerLocationY + totalSizeY);
							fgp.setStyle(Paint.Style.STROKE);
							fgp.setStrokeWidth(lwhl);
							fgp.setColor(this.fgcolors[0]);
							c.drawArc(r, start, angle, false, fgp);
						}
					}
					break;
				}
			case TYPE_BUTTON:
			{
                // The button label is either the literal text or, when the minor slot is present,
                // a string resolved through the application instance, as for TYPE_TEXT.
                String buttontext = this.text;
                if(this.hasData(DATA_TEXT_XTEXT_MINOR_MASK))
                {
                    int minor = this.data[DATA_TEXT_XTEXT_MINOR];
                    int major = this.hasData(DATA_TEXT_XTEXT_MAJOR_MASK) ? this.data[DATA_TEXT_XTEXT_MAJOR] : 0x10;
                    buttontext = MobiTimeApplication.instance.resolveString(major, minor);
                }

                int action = 0;
                if(this.hasData(DATA_BUTTON_ACTION_MASK))
                {
                    action = this.data[DATA_BUTTON_ACTION];
                }

                // Buttons are matched by pixel bounds. The first draw registers one with its
                // action, and later draws reuse it, which keeps its touch state. If the layer's
                // bounds change, another button is registered.
                TicketButton button = getTicketButton(buttons, (int)layerLocationX, (int)layerLocationY, (int)(layerLocationX + totalSizeX), (int)(layerLocationY + totalSizeY));
                if(button == null)
                {
                    buttons.add(new TicketButton((int)layerLocationX, (int)layerLocationY, (int)(layerLocationX + totalSizeX), (int)(layerLocationY + totalSizeY), action));
                }

                if(this.bgcolors != null && this.bgcolors.length > 0)
                {
                    if(lwt == 0.0f)
                    {
                        DrawUtils.fillRoundRect(c, layerLocationX, layerLocationY, totalSizeX, totalSizeY, 20, 20, this.bgcolors[0]);
                        // When the button is touched and a second background color exists, that
                        // color is painted over the first; corner radii are fixed at 20 pixels
                        // whatever the layer size.
                        if(button != null && button.isTouching() && this.bgcolors.length > 1)
                        {
                            DrawUtils.fillRoundRect(c, layerLocationX, layerLocationY, totalSizeX, totalSizeY, 20, 20, this.bgcolors[1]);
                        }
                    }
                    else
                    {
                        float x = layerLocationX + lwt;
                        float y = layerLocationY + lwt;
                        float sx = totalSizeX - lwhl;
                        float sy = totalSizeY - lwhl;
                        DrawUtils.fillRoundRect(c, x, y, sx, sy, 20, 20, this.bgcolors[0]);
                        if(button != null && button.isTouching() && this.bgcolors.length > 1)
                        {
                            DrawUtils.fillRoundRect(c, x, y, sx, sy, 20, 20, this.bgcolors[1]);
                        }
                    }
                }

                if(this.fgcolors != null && this.fgcolors.length > 0 && buttontext != null)
                {
                    if(_textp == null || totalSizeX != _lastwidth || totalSizeY != _lastheight)
                    {
                        XPaint fp = XPaint.p.clone();

                        // Slot 0 is read whenever data has an element, even if its mask bit is
                        // clear; a data map then leaves it 0, the normal style. Styles with the
                        // italic bit use the serif family.
                        if(this.data != null && this.data.length >= 1)
                        {
                            int style = this.data[DATA_TEXT_TYPEFACE];
                            if ((style & Typeface.ITALIC) != 0)
                            {
                                fp.setTypeface(Typeface.create(Typeface.SERIF, style));
                            }
                            else
                            {
                                fp.setTypeface(Typeface.defaultFromStyle(style));
                            }
                        }

                        fp.setColor(this.fgcolors[0]);
                        // Scales the current text size so the text height becomes one third of the
                        // button height; e.g. a 90 px box with 15 px measured at size 10 gives
                        // size 20.
                        fp.setTextSize((totalSizeY / 3.0f / DrawUtils.getStringHeight(fp, buttontext)) * fp.getTextSize());

                        _textwidth = DrawUtils.getStringWidth(fp, buttontext);
                        _textheight = DrawUtils.getStringHeight(fp, buttontext);
                        _textp = fp;
                        _lastwidth = totalSizeX;
                        _lastheight = totalSizeY;
                    }

                    float buttonTextLayerLocationX = layerLocationX + totalSizeX / 2;
                    _textp.setTextAlign(Paint.Align.CENTER);
                    // CENTER alignment at the box middle centers the text horizontally; y is the
                    // box middle raised by half the measured text height.
                    float buttonTextLayerLocationY = layerLocationY + (totalSizeY / 2) - _textheight / 2;
                    DrawUtils.drawString(c, _textp, buttontext, buttonTextLayerLocationX, buttonTextLayerLocationY);
                }

                break;
            }
			case TYPE_CLOCK:
			case TYPE_REAL_CLOCK:
			case TYPE_VALID_TIME_LEFT:
            case TYPE_BEFORE_VALID_TIME_LEFT:
			case TYPE_VERIFY_TIME:
			case TYPE_VERIFY_TEXT:
			case TYPE_TEXT:
			{
				// value starts as the layer text and stays so when no resolved string, verify
				// event or time replaces it; a null value draws nothing.
				String value = this.text;
				if(this.type == TYPE_TEXT)
				{
					if(this.hasData(DATA_TEXT_XTEXT_MINOR_MASK))
					{
						int minor = this.data[DATA_TEXT_XTEXT_MINOR];
						int major = this.hasData(DATA_TEXT_XTEXT_MAJOR_MASK) ? this.data[DATA_TEXT_XTEXT_MAJOR] : 0x10;
						
						value = MobiTimeApplication.instance.resolveString(major, minor);
					}
				}
				else if(this.type == TYPE_VERIFY_TEXT)
				{
					PTLogEvent le = ticket.lastVerifyLogEvent;
					if(le != null)
					{
						value = le.text;
					}
				}
				else
				{
					int mode;
					
					// default text formatting modes for StringUtils
					if(this.hasData(DATA_CLOCK_MODE_MASK))
					{
						mode = this.data[DATA_CLOCK_MODE];
					}
                    else if(this.type == TYPE_VALID_TIME_LEFT || this.type == TYPE_BEFORE_VALID_TIME_LEFT)
					{
						mode = 2062;
					}
					else
					{
						mode = 14;
					}

					// CLOCK shows the device's current time in the given region's zone, whereas
					// REAL_CLOCK shows the draw time milli in the ticket's own region zone.
					if(this.type == TYPE_CLOCK)
					{
						value = StringUtils.dateToText(System.currentTimeMillis(), mode, RegionTimeZone.getTimeZoneForRegion(region));
					}
					else if(this.type == TYPE_REAL_CLOCK)
					{
						value = StringUtils.dateToText(milli, mode, XUtils.getTimeZone(ticket.preview.region));
					}
					else if(this.type == TYPE_VERIFY_TIME)
					{
						PTLogEvent le = ticket.lastVerifyLogEvent;
						
						if(le != null)
						{
							value = StringUtils.dateToText(le.time, mode, RegionTimeZone.getTimeZoneForRegion(region));
						}
					}
					else if(this.type == TYPE_VALID_TIME_LEFT)
					{
						// Time left until validity ends; once it has passed, value becomes null
						// and no text appears.
						long diff = (ticket.preview.validend - (milli));

						if(diff >= 0)
						{
							value = StringUtils.durationToText(diff, mode);
						}
						else
						{
							value = null;
						}
					}
		            else if(this.type == TYPE_BEFORE_VALID_TIME_LEFT)
		            {
		                long diff = (ticket.preview.validstart - (milli));

		                if(diff >= 0)
		                {
		                    value = StringUtils.durationToText(diff, mode);
		                }
		                else
		                {
		                    value = null;
		                }
		            }
		        }
				
				int aspect = this.hasData(DATA_TEXT_ASPECT_RATIO_MASK) ? this.data[DATA_TEXT_ASPECT_RATIO] : TEXT_ASPECT_RATIO_NONE;

				if(this.fgcolors != null && this.fgcolors.length > 0 && value != null)
				{
					if(_textp == null || totalSizeX != _lastwidth || totalSizeY != _lastheight)
					{
						XPaint fp = XPaint.p.clone();
						
						if(this.data != null && this.data.length >= 1)
						{
							int style = this.data[DATA_TEXT_TYPEFACE];
							if ((style & Typeface.ITALIC) != 0)
							{
								fp.setTypeface(Typeface.create(Typeface.SERIF, style));
							}
							else
							{
								fp.setTypeface(Typeface.defaultFromStyle(style));
							}
						}
						
						fp.setColor(this.fgcolors[0]);

						switch(aspect)
						{
							case TEXT_ASPECT_RATIO_NONE:
							default:
							{
								// NONE fills the box: the size is set so the height matches, then
								// a horizontal scale makes the width match, stretching (factor
								// above 1) or squeezing. There are up to three tries, each 5%
								// narrower; e.g. 200 px text in a 100 px box tries 0.5, 0.475,
								// then 0.45125, and the last factor tried stays even if still too
								// wide.
								fp.setTextSize((totalSizeY / DrawUtils.getStringHeight(fp, value)) * fp.getTextSize());
								float xfactor = totalSizeX / DrawUtils.getStringWidth(fp, value);
								int its;
								final int MAX_ITS = 3;
								for(its = 0; its < MAX_ITS; its++)
								{
									fp.setTextScaleX(xfactor);
									if(DrawUtils.getStringWidth(fp, value) <= totalSizeX)
									{
										break;
									}
									xfactor *= 0.95d; // 5 % lower scaling each iteration...
								}
								break;
							}
							case TEXT_ASPECT_RATIO_HEIGHT_BASED_ON_WIDTH:
							{
								// The width fills the box; the height follows the font's
								// proportions and may exceed or fall short of the box.
								fp.setTextSize((totalSizeX / DrawUtils.getStringWidth(fp, value)) * fp.getTextSize());
								break;
							}
							case TEXT_ASPECT_RATIO_WIDTH_BASED_ON_HEIGHT:
							{
								// The height fills the box; the width follows and is not limited
								// to the box.
								fp.setTextSize((totalSizeY / DrawUtils.getStringHeight(fp, value)) * fp.getTextSize());
								break;
							}
						}
						
						_textwidth = DrawUtils.getStringWidth(fp, value);
						_textheight = DrawUtils.getStringHeight(fp, value);
						_textp = fp;
						_lastwidth = totalSizeX;
						_lastheight = totalSizeY;
					}
					
					float textX = layerLocationX;
					float textY = layerLocationY;
					
					// Alignment applies only to the two aspect modes, and by default centers both
					// ways. Metrics are measured at the layer origin for the top and bottom shifts
					// below.
					if(aspect != TEXT_ASPECT_RATIO_NONE)
					{
						int type;
						
						if(this.hasData(DATA_TEXT_ALIGNMENT_MASK))
						{
							type = this.data[DATA_TEXT_ALIGNMENT];
						}
						else
						{
							type = TEXT_ALIGNMENT_HCENTER | TEXT_ALIGNMENT_VCENTER;
						}
						
						XPaint fp = _textp;
						
						DrawUtils.XMetrics xm = DrawUtils.getXMetrics(fp, value, layerLocationX, layerLocationY);
						
						switch(aspect)
						{
							case TEXT_ASPECT_RATIO_HEIGHT_BASED_ON_WIDTH:
							{
								if((type & TEXT_ALIGNMENT_VCENTER) != 0)
								{
									// Moves the text up by half of the amount it overflows; e.g.
									// 40 px text in a 30 px box moves 5 px up.
									textY -= (_textheight - totalSizeY) / 2.0f;
								}
								break;
							}
							case TEXT_ASPECT_RATIO_WIDTH_BASED_ON_HEIGHT:
							{
								if((type & TEXT_ALIGNMENT_HCENTER) != 0)
								{
									textX += totalSizeX / 2;
									fp.setTextAlign(Paint.Align.CENTER);
								}
								// LEFT and RIGHT are checked after HCENTER, so they win when
								// combined with it, and RIGHT wins over LEFT.
								if((type & TEXT_ALIGNMENT_LEFT) != 0)
								{
									fp.setTextAlign(Paint.Align.LEFT);
									textX = layerLocationX;
								}
								if((type & TEXT_ALIGNMENT_RIGHT) != 0)
								{
									textX = layerLocationX + totalSizeX;
									fp.setTextAlign(Paint.Align.RIGHT);
								}
								break;
							}
						}
						// TOP shifts y so the measured text top lands on the layer top: a top
						// measured 5 px below the origin gives textY 5 px above it. BOTTOM
						// likewise aligns the measured bottom with the box bottom, e.g. a bottom 3
						// px past it raises textY by 3. Both override the vertical value set
						// above.
						if((type & TEXT_ALIGNMENT_TOP) != 0)
						{
							textY = layerLocationY - (xm.getTextTop() - layerLocationY); 
						}
						if((type & TEXT_ALIGNMENT_BOTTOM) != 0)
						{
							textY = layerLocationY + ((layerLocationY + totalSizeY) - xm.getTextBottom()); 
						}
					}
					
					DrawUtils.drawString(c, _textp, value, textX, textY);
				}
				break;
			}
			case TYPE_IMAGE:
			{
				Bitmap bmp;
				// The bitmap is requested at the layer's pixel size; when it comes back smaller it
				// is centered, e.g. a 100 px wide layer and a 60 px bitmap leave 20 px on the
				// left. A missing slot or a null bitmap draws nothing.
				if(this.hasData(DATA_IMAGE_FILE_INDEX_MASK))
				{
					bmp = ticket.getImage(this, this.data[DATA_IMAGE_FILE_INDEX], (int)totalSizeX, (int)totalSizeY);
					if(bmp != null)
					{
						// image is centered in the layer
						c.drawBitmap(bmp, layerLocationX + totalSizeX / 2 - bmp.getWidth() / 2, layerLocationY + totalSizeY / 2 - bmp.getHeight() / 2, null);
					}
				}
				break;
			}
			case TYPE_SVG:
			{
				Bitmap bmp;
				if(this.hasData(DATA_SVG_FILE_INDEX_MASK))
				{
					// Unlike images, the SVG bitmap is drawn at the layer's top-left and is not
					// centered.
					bmp = ticket.getSVGBitmap(this, this.data[DATA_SVG_FILE_INDEX], (int)totalSizeX, (int)totalSizeY);
					if(bmp != null)
					{
						c.drawBitmap(bmp, layerLocationX, layerLocationY, null);
					}
				}
				break;
			}
			case TYPE_TIME_SLICE_CLONE:
			{
				// Finds the slice of the stored type for this time and draws it inside this
				// layer's box; a result equal to this layer's own slice is skipped, which stops a
				// slice from drawing itself through this layer.
				if(this.hasData(DATA_SLICE_CLONE_TYPE_MASK))
				{
					PatternTimeSlice sl = ticket.findTimeSlice((byte)this.data[DATA_SLICE_CLONE_TYPE], milli);
					if(sl != null && !sl.equals(this.timeslice))
					{
						sl.draw(c, bgp, milli, layerLocationX, layerLocationY, totalSizeX, totalSizeY, region, buttons);
					}
				}
				break;
			}
			case TYPE_BARCODE:
			{
				// Order of sizing: the millimetre size is converted to pixels, clamped to the
				// layer, then raised to at least the matrix barcode's size, so the final bitmap
				// can be larger than the layer.
				int barcodeRealPresentationSize = 0;
				
				if(ticket.matrixBarcodeConfig != null && ticket.matrixBarcodeConfig.realPresentationSize > 0)
				{
					barcodeRealPresentationSize = ticket.matrixBarcodeConfig.realPresentationSize;
				}
				
				if(barcodeRealPresentationSize > 0)
				{
					// barcode specifies real size for presentation in mm
					barcodeRealPresentationSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, barcodeRealPresentationSize, Resources.getSystem().getDisplayMetrics()));
					int barcodeHeight = barcodeRealPresentationSize;
					int barcodeWidth = barcodeRealPresentationSize;
					// if barcode is larger than current layer bounds then set size to layer bounds
					if(barcodeRealPresentationSize > totalSizeY)
					{
						barcodeHeight = (int) totalSizeY;
					}
					if(barcodeRealPresentationSize > totalSizeX)
					{
						barcodeWidth = (int) totalSizeX;
					}
					int realPresentationHeight = 0;
					int realPresentationWidth = 0;
					if(ticket.matrixBarcode != null)
					{
						// convert the barcode size from dp to pixels
						realPresentationHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ticket.matrixBarcode.height, Resources.getSystem().getDisplayMetrics()));
						realPresentationWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ticket.matrixBarcode.width, Resources.getSystem().getDisplayMetrics()));
					}
					
					// if real presentation size is larger than generated bitmap based on supplied size
					// then create bitmap with real presentation size level
					if(barcodeHeight < realPresentationHeight)
					{
						barcodeHeight = realPresentationHeight;
					}
					if(barcodeWidth < realPresentationWidth)
					{
						barcodeWidth = realPresentationWidth;
					}
					
					// Centering uses the final size and goes negative when the barcode exceeds the
					// layer; e.g. a 300x200 layer with a 250 px size gives 250x200, placed 25 px
					// in from the left and flush at the top.
					float startXCenter = layerLocationX + (totalSizeX - barcodeWidth) / 2;
					float startYCenter = (totalSizeY - barcodeHeight) / 2 + layerLocationY;

					Bitmap bmp = ticket.getBarcodeBitmap(this, barcodeWidth, barcodeHeight);
					
					if(bmp != null)
					{
						c.drawBitmap(bmp, startXCenter, startYCenter, null);
					}
				}
				else
				{
					// Without a positive real size, the bitmap is requested at the layer size and
					// drawn at its top-left.
					Bitmap bmp = ticket.getBarcodeBitmap(this, (int)totalSizeX, (int)totalSizeY);
					
					if(bmp != null)
					{
						c.drawBitmap(bmp, layerLocationX, layerLocationY, null);
					}
				}
				break;
			}
			}
			
			// Children use this layer's pixel box as their parent frame and are drawn after it, so
			// they paint on top.
			this.drawChilds(c, bgp, milli, layerLocationX, layerLocationY, totalSizeX, totalSizeY, region, buttons);
		}
	}

    /**
     * Linear scan over all buttons; if several match, the last one is returned, and null when none
     * do.
     */
    protected TicketButton getTicketButton(List<TicketButton> buttons, int sx, int sy, int ex, int ey)
    {
        TicketButton retval = null;
        for(TicketButton b : buttons)
        {
            if(b.equals(sx, sy, ex, ey))
            {
                retval = b;
            }
        }
        return retval;
    }

    /**
     * Children are drawn in array order, so later ones cover earlier ones; the loop stops when the
     * index passes the end of childs.
     */
    protected void drawChilds(Canvas c, XPaint bgp, long milli, float parLocationX, float parLocationY, float parSizeX, float parSizeY, Region region, List<TicketButton> buttons)
	{
		if(this.childs != null)
		{
			int i = 0;
			while(true)
			{
				try
				{
					this.childs[i++].draw(c, bgp, milli, parLocationX, parLocationY, parSizeX, parSizeY, region, buttons);
				}
				catch(ArrayIndexOutOfBoundsException z)
				{
					break;
				}
			}
		}
	}

	/**
	 * Splits the given box into cx columns and cy rows and fills tiles row by row, taking bgcolors
	 * in turn. The color index carries over between rows, so with two colors and 3 columns the
	 * rows read A B A then B A B, while an even column count gives vertical stripes. Both tile
	 * slots are required, and a count of 0 draws nothing.
	 */
	public void drawChess(Canvas c, XPaint bgp, float parLocationX, float parLocationY, float parSizeX, float parSizeY)
	{
		if(this.bgcolors != null && this.bgcolors.length > 0 && this.hasData(DATA_CHESS_TILEX_MASK | DATA_CHESS_TILEY_MASK))
		{
			// Anti-aliasing is off while tiles are drawn, so shared tile edges get no blended
			// pixels; the saved flags are restored afterwards so later layers see bgp's earlier
			// flags.
			int oldfl = bgp.getFlags();
			bgp.setAntiAlias(false);
			
			int cx = this.data[DATA_CHESS_TILEX];
			int cy = this.data[DATA_CHESS_TILEY];
			float sx = (float) parSizeX / (float) cx;
			float sy = (float) parSizeY / (float) cy;
			int colidx = 0;
			float x;
			float y = parLocationY;
			float gx;
			float gy = sy;
			
			for(int iy = 0; iy < cy; iy++)
			{
				x = parLocationX;
				gx = sx;
				for(int ix = 0; ix < cx; ix++)
				{
					bgp.setColor(this.bgcolors[colidx]);
					c.drawRect(x, y, x + gx, y + gy, bgp);
					
					colidx++;
					if(colidx >= this.bgcolors.length) colidx = 0;
					x += gx;
				}
				y += gy;
			}
			
			bgp.setFlags(oldfl);
		}
	}

	/**
	 * Keeps one key per layer: it is created on the first call and afterwards replaced by what
	 * instance returns for the new file index and size; callers always receive the stored key.
	 */
	protected PatternLayerImageCacheKey getImageCacheKey(int fileIndex, int width, int height) {
		if(this.imageCacheKey == null) {
			this.imageCacheKey = new PatternLayerImageCacheKey(fileIndex, width, height);
		} else {
			this.imageCacheKey = this.imageCacheKey.instance(fileIndex, width, height);
		}
		return this.imageCacheKey;
	}
}
