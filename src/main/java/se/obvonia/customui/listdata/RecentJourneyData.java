/*
 * Row data for a recent journey: the JourneyQuery and its display text. The tag stays null through
 * the one-argument ListData constructor.
 */
package se.obvonia.customui.listdata;

import se.obvonia.android.mobitime.journey.Models.JourneyQuery;
import se.obvonia.customui.listrows.RowType;

public class RecentJourneyData extends ListData {
	
	public JourneyQuery mJourney;
	public String mJourneyText;

	public RecentJourneyData(RowType type, JourneyQuery journey, String journeyText) {
		super(type);
		
		this.mJourney = journey;
		this.mJourneyText = journeyText;
	}

}
