/*
 * Row data for an array of text lines with an active flag. Each shorter constructor defaults
 * active to false and the tag to null before it reaches the four-argument one.
 */
package se.obvonia.customui.listdata;

import se.obvonia.customui.listrows.RowType;

public class TextData extends ListData {

	private static final long serialVersionUID = -5658384057114045717L;
	
	public String[] text;
	public boolean active;
	
	public TextData(RowType type, String[] text) {
		this(type, text, false);
	}
	
	public TextData(RowType type, String[] text, Object tag) {
		this(type, text, false, tag);
	}
	
	public TextData(RowType type, String[] text, boolean active) {
		this(type, text, active, null);
	}
	
	public TextData(RowType type, String[] text, boolean active, Object tag) {
		super(type, tag);
		this.text = text;
		this.active = active;
	}

}
