/*
 * Row data for one stop-area departure link, together with a region ID and a visibility flag.
 */
package se.obvonia.customui.listdata;

import se.obvonia.android.mobitime.stoparea.Models.StopAreaJourneyLink;
import se.obvonia.customui.listrows.RowType;
import se.obvonia.util.XUtils;

public class StopAreaRowData extends ListData {
	
	private static final long serialVersionUID = -5007716663303458836L;
	
	public StopAreaJourneyLink link;
	public int regionID;
	public boolean visibleRB;
	
	public StopAreaRowData( RowType type, StopAreaJourneyLink link, boolean visibleRB, int id) {
		super(type);
		this.link = link;
		this.regionID = id;
		this.visibleRB = visibleRB;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof StopAreaRowData) {
			StopAreaRowData y = (StopAreaRowData) o;
			return ((XUtils.equals(link, y.link)) && visibleRB && y.visibleRB);
		}
		return false;
	}
}
