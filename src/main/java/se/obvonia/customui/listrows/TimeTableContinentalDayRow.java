/*
 * Renders a clickable row naming one day of a timetable direction, taken from
 * TimeTableContinentalDirectionData. The visible label and the accessibility description are set
 * to the same string on every bind.
 */
package se.obvonia.customui.listrows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.timetable.Models.Old.Day;
import se.obvonia.customui.listdata.TimeTableContinentalDirectionData;

public class TimeTableContinentalDayRow implements Row {
	private TimeTableContinentalDirectionData mData;
	private final LayoutInflater mInflater;
	private int regionID;

	public TimeTableContinentalDayRow(LayoutInflater layoutInflater, TimeTableContinentalDirectionData data, int regionID) {
		
		mInflater = layoutInflater;
		mData = data;
		this.regionID=regionID;
	}

	@Override
	public int getViewType() {	
		return RowType.ROW_TIMETABLE_DAY.ordinal();
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}
	
	@Override
	public View getView(boolean selected, View convertView, int pos) {
		ViewHolder holder;
		
		if (convertView != null && convertView.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = (ViewGroup) mInflater.inflate(R.layout.time_table_day_row, null);
			holder = new ViewHolder((TextView) convertView.findViewById(R.id.time_table_day_row_textView));
			convertView.setTag(holder);
		}
		
		// A day type wins over a date day: its name is used, or Day.getDayName on its daymask when
		// that name is null. Without a day type the date day's toString is shown, and with neither
		// the text is null. For example, a day type with no name resolves through its mask.
		String n = null;
		if ( mData.mDayType != null) {
			n = mData.mDayType.name;
			if ( n == null)
				n = Day.getDayName(mData.mDayType.daymask);					
		}else if ( mData.mDateDay != null) {
			n = mData.mDateDay.toString();
		}		
		holder.titleView.setText(n);
		holder.titleView.setContentDescription(n);
		return convertView;
	}

	

	@Override
	public TimeTableContinentalDirectionData getData() {
		return mData;
	}
	private static class ViewHolder {
        final TextView titleView;
     
        private ViewHolder(TextView titleView) {
            this.titleView = titleView;
        }
    }

}
