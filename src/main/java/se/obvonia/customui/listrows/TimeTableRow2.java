/*
 * Renders a clickable timetable entry from a TimetableReference held in UnspecifiedData.data, on
 * the default two-line layout with striped backgrounds. The reference's name fills the title and
 * its content description. The second line carries the reference's valid text unless a direction
 * name is present. Both stripe colours are looked up once, from the inflater's context, when the
 * row is built.
 */
package se.obvonia.customui.listrows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.timetable.Models.TimetableReference;
import se.obvonia.customui.listdata.UnspecifiedData;

public class TimeTableRow2 implements Row {
	private UnspecifiedData mData;
	private final LayoutInflater mInflater;
	private int regionID;

	private int colorA;
	private int colorB;

	public TimeTableRow2(LayoutInflater layoutInflater, UnspecifiedData data, int regionID) {
		
		mInflater = layoutInflater;
		mData = data;
		this.regionID=regionID;
		this.colorA = ContextCompat.getColor(layoutInflater.getContext(), R.color.row_color_1);
		this.colorB = ContextCompat.getColor(layoutInflater.getContext(), R.color.row_color_2);
	}

	@Override
	public int getViewType() {	
		return RowType.ROW_TIMETABLE_BROWSE.ordinal();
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
			convertView = (ViewGroup) mInflater.inflate(R.layout.default_list_row, null);
			holder = new ViewHolder((TextView) convertView.findViewById(R.id.default_textview1), (TextView)convertView.findViewById(R.id.default_textview2) ,convertView.findViewById(R.id.background));
			convertView.setTag(holder);
		}
		// data must be a TimetableReference; anything else throws ClassCastException when the row
		// is bound.
		TimetableReference ref = (TimetableReference)mData.data;
		holder.titleView.setText(ref.name);
		holder.titleView.setContentDescription(ref.name);
        // Visibility is set in both branches, so a recycled view never keeps a subtitle from
        // another reference.
        if (ref.dirname != null) { // we have direction, do not use description
            holder.titleView2.setVisibility(View.GONE);
        } else {
            holder.titleView2.setVisibility(View.VISIBLE);
            holder.titleView2.setText(ref.getValidText());
        }
		// Position parity picks the background; for example, pos 0 gets row_color_1 and pos 1 gets
		// row_color_2.
		if ( (pos % 2)==0) {
            holder.background.setBackgroundColor(colorA);
		}else {
            holder.background.setBackgroundColor(colorB);
		}
		return convertView;
	}

	

	@Override
	public UnspecifiedData getData() {
		return mData;
	}
	private static class ViewHolder {
        final TextView titleView;
        final View background;
        final TextView titleView2;
        private ViewHolder(TextView titleView,TextView titleView2, View background) {
            this.titleView = titleView;
            this.background = background;
            this.titleView2 = titleView2;
        }
    }

}
