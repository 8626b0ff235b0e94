/*
 * Renders a clickable row that pairs a label with a checkbox, both copied from TextCheckboxData on
 * every bind. A view is reused only when its tag is this class's ViewHolder; otherwise the
 * checkbox layout is inflated and tagged.
 */
package se.obvonia.customui.listrows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.listdata.TextCheckboxData;

public class TextCheckboxRow implements Row {
	private TextCheckboxData mData;
	private final LayoutInflater mInflater;
	private int regionID;

	public TextCheckboxRow(LayoutInflater layoutInflater, TextCheckboxData data, int regionID) {
		
		mInflater = layoutInflater;
		mData = data;
		this.regionID=regionID;
	}

	@Override
	public int getViewType() {	
		return RowType.ROW_CHECKBOX.ordinal();
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}
	
	@Override
	public View getView(boolean selected, View convertView, int pos) {
		TextCheckboxRow.ViewHolder holder;
		
		if (convertView != null && convertView.getTag() instanceof TextCheckboxRow.ViewHolder) {
			holder = (TextCheckboxRow.ViewHolder) convertView.getTag();
		} else {
			convertView = (ViewGroup) mInflater.inflate(R.layout.simple_list_row_checkbox, null);
			holder = new TextCheckboxRow.ViewHolder((TextView) convertView.findViewById(R.id.SLRCBTextview), (CheckBox) convertView.findViewById(R.id.SLRCBCheckbox));
			convertView.setTag(holder);
		}
		
		holder.titleView.setText(mData.mText);
		// The checked state is set from the data on each bind, so a recycled checkbox shows this
		// row's value rather than the last one it displayed. This call only reads mChecked and
		// writes nothing back.
		holder.checkBox.setChecked(mData.mChecked);

		return convertView;
	}

	
	@Override
	public TextCheckboxData getData() {
		return mData;
	}
	private static class ViewHolder {
        final TextView titleView;
        final CheckBox checkBox;

        private ViewHolder(TextView titleView, CheckBox checkBox) {
            this.titleView = titleView;
            this.checkBox = checkBox;
        }
    }

}
