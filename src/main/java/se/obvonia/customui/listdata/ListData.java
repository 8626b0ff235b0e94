package se.obvonia.customui.listdata;

import java.io.Serializable;

import se.obvonia.customui.listrows.RowType;

/**
 * Base class for row data. Serializing a subclass also serializes tag, so tag must then be
 * Serializable.
 */
public abstract class ListData implements Serializable {

	private static final long serialVersionUID = 515945662810286390L;
	
	// The type of row this is stored in
	public RowType type;
	
	// Some extra info stored with the row
	public Object tag;
	
	public ListData( RowType type ) {
		this( type, null );
	}
	
	public ListData( RowType type, Object tag ) {
		this.type = type;
		this.tag = tag;
	}

}
