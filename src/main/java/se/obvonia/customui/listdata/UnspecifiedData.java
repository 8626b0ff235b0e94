package se.obvonia.customui.listdata;

import se.obvonia.customui.listrows.RowType;

/**
 * Holds an arbitrary object in the data field of a list row,
 * alongside the usual tag.
 */
public class UnspecifiedData extends ListData {

	public Object data;
	
	public UnspecifiedData(RowType type, Object data) {
		this(type, data, null);
	}
	
	/**
	 * The payload goes in data, separate from tag. Neither is copied or checked.
	 */
	public UnspecifiedData(RowType type, Object o, Object tag) {
		super(type, tag);
		this.data = o;
	}
	
}
