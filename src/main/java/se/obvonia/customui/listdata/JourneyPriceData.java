/*
 * Row data linking a Journey with a background color and an info string, on top of the row type
 * and tag from ListData.
 */
package se.obvonia.customui.listdata;

import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.customui.listrows.RowType;

public class JourneyPriceData extends ListData {

	public Journey journey;
	public int bgColor;
	public String info;

	/**
	 * For rows that need no tag; it delegates with a null tag.
	 */
	public JourneyPriceData( RowType type, Journey journey, int bgColor, String info ) {
		this( type, journey, bgColor, info, null);
	}

	public JourneyPriceData( RowType type, Journey journey, int bgColor, String info, Object tag ) {
		super( type, tag );
		this.info = info;
		this.journey = journey;
		this.bgColor = bgColor;
	}

}
