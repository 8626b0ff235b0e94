/*
 * Carries the data for a divider row: text lines, a color, a text size and display flags, on top
 * of the row type and tag kept by ListData. Every constructor ends in the one taking a float size
 * and a tag, which stores those fields; some then set extra fields afterwards.
 */
package se.obvonia.customui.listdata;

import se.obvonia.android.util.ui.XPaint;
import se.obvonia.customui.listrows.RowType;

public class DividerData extends ListData {

	public String[] text;
	public int color;
	public boolean useSpace, applyBackroundColor;
	public int textColor;
	public float textsize;
	
	/**
	 * Leaves the tag null and uses XPaint.textSize. useSpace and textColor must be assigned after
	 * delegating, because the target constructor leaves them at false and 0.
	 */
	public DividerData(RowType type, String[] text, boolean useSpace, int color, int textcolor) {
		this(type, text, color, XPaint.textSize, null);
		this.useSpace = useSpace;
		textColor = textcolor;
	}
	
	public DividerData(RowType type, String[] text, int color, float textSize) {
		this( type, text, color, textSize, null);
	}
	
	public DividerData(RowType type, String[] text, int color) {
		this(type, text, color, XPaint.textSize, null);
	}
	
	/**
	 * applyBackroundColor is only ever set to true through this constructor.
	 */
	public DividerData(RowType type, String[] text, int color, int tColor, boolean applyBG) {
		this(type, text, color, XPaint.textSize, null);
		textColor = tColor;
		applyBackroundColor = applyBG;
	}
	
	public DividerData(RowType type, String[] text, int color, Object tag) {
		this(type, text, color, XPaint.textSize, tag);
	}
	
	public DividerData(RowType type, String[] text, int color, float textSize, Object tag) {
		super(type, tag);
		this.text = text;
		this.color = color;
		this.textsize = textSize;
	}
	
}
