/*
 * Row data pairing an icon resource ID with a text, plus the row type and tag kept by ListData.
 */
package se.obvonia.customui.listdata;

import se.obvonia.customui.listrows.RowType;

public class IconTextData extends ListData {
	
	public int iconResource;
	public String text;
	public IconTextData(RowType type, int iconResource, String text, Object tag) {
		super(type, tag);
		this.iconResource = iconResource;
		this.text = text;
	}

}
