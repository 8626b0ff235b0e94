/*
 * Row data for a text with an optional subtext and a checked state. Each of the four short
 * constructors fills in the size, subtext or tag it lacks with XPaint.textSize or null, then
 * passes to the six-argument one. That constructor lets ListData store the type and tag.
 */
package se.obvonia.customui.listdata;

import java.io.Serializable;

import se.obvonia.android.util.ui.XPaint;
import se.obvonia.customui.listrows.RowType;

public class TextCheckboxData extends ListData implements Serializable {
	
	private static final long serialVersionUID = -6427717970651986522L;
	
	
	public String mText;
	public String mSubText;
	public boolean mChecked;
	public float mTextSize;
	
	
	public TextCheckboxData(RowType type, String text, boolean checked ){
		this(type, text, null, XPaint.textSize, checked, null);
	}
	public TextCheckboxData(RowType type, String text, String subText, boolean checked ){
		this(type, text, subText, XPaint.textSize, checked , null );
	}
	public TextCheckboxData(RowType type, String text, boolean checked, Object tag){
		this(type, text,null, XPaint.textSize, checked ,tag);
	}
	/**
	 * The only short form that takes a caller-supplied size; subtext and tag stay null.
	 */
	public TextCheckboxData(RowType type, String text, float textSize, boolean checked){
		this(type, text,null,  textSize, checked, null);
	}
	
	public TextCheckboxData(RowType type, String text, String subText, float textSize, boolean checked, Object tag) {
		super(type, tag);
		this.mText = text;
		this.mSubText = subText;
		this.mTextSize = textSize;
		this.mChecked = checked;
		// Sets the same tag that ListData already stored, so the field holds the passed value
		// either way.
		this.tag = tag;
	}

}
