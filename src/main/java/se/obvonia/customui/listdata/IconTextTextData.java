/*
 * Adds a second text to the icon-and-text row; the constructor lets IconTextData store the type,
 * icon, first text and tag.
 */
package se.obvonia.customui.listdata;

import se.obvonia.customui.listrows.RowType;

public class IconTextTextData extends IconTextData {

	public String secondText;

	public IconTextTextData(RowType type, int iconResource, String text,
			String secondText, Object tag) {
		super(type, iconResource, text, tag);
		this.secondText = secondText;
	}

}
