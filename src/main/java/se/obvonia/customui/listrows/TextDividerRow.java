/*
 * Renders a non-clickable section divider showing the first entry of the DividerData text array. A
 * recycled view is reused only when its tag is this class's ViewHolder; otherwise the divider
 * layout is inflated and tagged.
 */
package se.obvonia.customui.listrows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.listdata.DividerData;

public class TextDividerRow implements Row {
	private DividerData mData;
	private final LayoutInflater mInflater;
	
	public TextDividerRow(LayoutInflater layoutInflater, DividerData data) {
		
		mInflater = layoutInflater;
		mData = data;
	}

	@Override
	public int getViewType() {	
		return RowType.ROW_DIVIDER.ordinal();
	}
	
	@Override
	public boolean isEnabled() {
		return false;
	}
	
	@Override
	public View getView(boolean selected, View convertView, int pos) {
		ViewHolder holder;
		
		if (convertView != null && convertView.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = (ViewGroup) mInflater.inflate(R.layout.list_view_row_text_divider, null);
			holder = new ViewHolder((TextView) convertView.findViewById(R.id.DividerTextview));
			convertView.setTag(holder);
		}
		
		// Only text[0] is shown, so the array must be non-empty, and any further entries are
		// ignored.
		holder.titleView.setText(mData.text[0]);
		
		return convertView;
	}

	

	@Override
	public DividerData getData() {
		return mData;
	}
	private static class ViewHolder {
        final TextView titleView;
     
        private ViewHolder(TextView titleView) {
            this.titleView = titleView;
        }
    }

}
