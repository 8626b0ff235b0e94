/*
 * Row data for a timetable direction choice: the selected ID, day, direction, day type, date-day
 * and color, plus the row type and tag kept by ListData.
 */
package se.obvonia.customui.listdata;

import se.obvonia.android.mobitime.timetable.Models.DateDayType;
import se.obvonia.android.mobitime.timetable.Models.DayType;
import se.obvonia.customui.listrows.RowType;

public class TimeTableContinentalDirectionData extends ListData {
	
	public int mDirection, mSelectedID, mDay, mColor;
	public DateDayType mDateDay;
	public DayType mDayType;
	
	public TimeTableContinentalDirectionData(RowType type, int selectedID, int day, int direction, DayType dayType, DateDayType dateDay, int color){
		this(type, selectedID, day, direction, dayType, dateDay, color, null);
	}
	
	/**
	 * selectedID, day and direction are all ints, so swapping them in a call still compiles and
	 * stores the values in the wrong fields. The shorter constructor passes a null tag.
	 */
	public TimeTableContinentalDirectionData(RowType type, int selectedID, int day, int direction, DayType dayType, DateDayType dateDay, int color, Object tag){
		super(type, tag);
		this.mSelectedID = selectedID;
		this.mDay = day;
		this.mDirection = direction;
		this.mDateDay = dateDay;
		this.mDayType = dayType;
		this.mColor = color;
	}

}
