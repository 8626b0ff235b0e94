/*
 * Renders a text row with an optional second line from TextData, using the shared default row
 * layout and caching its views in a ViewHolder on the view's tag. Whether the row can be clicked
 * follows the data's active flag.
 */
package se.obvonia.customui.listrows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.listdata.TextData;

public class TextAndDescRow implements Row {
	private TextData mData;
	private final LayoutInflater mInflater;
	private int regionID;

	public TextAndDescRow(LayoutInflater layoutInflater, TextData data, int regionID) {
		
		mInflater = layoutInflater;
		mData = data;
		this.regionID=regionID;
	}

	@Override
	public int getViewType() {	
		return RowType.ROW_TEXT_AND_DESC.ordinal();
	}
	
	@Override
	public boolean isEnabled() {
		return mData.active;
	}
	
	@Override
	public View getView(boolean selected, View convertView, int pos) {
		TextAndDescRow.ViewHolder holder;
		
		// Because of the instanceof check, a view from another row type is not reused; a fresh
		// layout is inflated instead.
		if (convertView != null && convertView.getTag() instanceof TextAndDescRow.ViewHolder) {
			holder = (TextAndDescRow.ViewHolder) convertView.getTag();
		} else {
			convertView = (ViewGroup) mInflater.inflate(R.layout.default_list_row, null);
			holder = new TextAndDescRow.ViewHolder((TextView) convertView.findViewById(R.id.default_textview1), (TextView)convertView.findViewById(R.id.default_textview2) ,convertView.findViewById(R.id.background));
			convertView.setTag(holder);
		}
		// text needs at least one entry. A second entry shows the lower line; otherwise that line
		// is set GONE, so it takes no space and a recycled view keeps no old subtitle.
		holder.titleView.setText(mData.text[0]);
		if(mData.text.length>1){
			holder.titleView2.setVisibility(View.VISIBLE);
			holder.titleView2.setText(mData.text[1]);
		}
		else{
			holder.titleView2.setVisibility(View.GONE);
		}

		return convertView;
	}

	
	@Override
	public TextData getData() {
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
