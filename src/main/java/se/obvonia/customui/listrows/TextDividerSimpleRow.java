/*
 * Renders a non-clickable header divider in one of two styles, chosen by the DividerData's
 * applyBackroundColor flag. Both TextViews sit in the same inflated layout and only one is visible
 * at a time. This lets either style bind onto any recycled view of this row type.
 */
package se.obvonia.customui.listrows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.listdata.DividerData;

public class TextDividerSimpleRow implements Row {
	private DividerData mData;
	private final LayoutInflater mInflater;
	
	public TextDividerSimpleRow(LayoutInflater layoutInflater, DividerData data) {
		
		mInflater = layoutInflater;
		mData = data;
	}

	@Override
	public int getViewType() {	
		return RowType.ROW_DIVIDER_HEADER2.ordinal();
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
			convertView = (ViewGroup) mInflater.inflate(R.layout.divider_row_header2_layout, null);
			holder = new ViewHolder(convertView.findViewById(R.id.linearLayout1), (TextView) convertView.findViewById(R.id.DividerTextview),(TextView) convertView.findViewById(R.id.subText));
			convertView.setTag(holder);
		}
		
		// With the flag set, text[0] goes into the title with the data's text colour, and the root
		// gets the data's background colour. Without it, the title is hidden and text[0] goes into
		// subText with the same text colour. Each branch hides the other view; for example,
		// rebinding a titled view as plain turns the title GONE.
		if(mData.applyBackroundColor){
			holder.subText.setVisibility(View.GONE);
			holder.titleView.setVisibility(View.VISIBLE);
			holder.titleView.setText(mData.text[0]);
			holder.titleView.setContentDescription(mData.text[0]);

			holder.titleView.setTextColor(mData.textColor);
			holder.root.setBackgroundColor(mData.color);
		}else{
			holder.titleView.setVisibility(View.GONE);
			holder.subText.setText(mData.text[0]);
			holder.subText.setVisibility(View.VISIBLE);
			holder.subText.setTextColor(mData.textColor);
		}
		
		
		return convertView;
	}

	

	@Override
	public DividerData getData() {
		return mData;
	}
	private static class ViewHolder {
        final TextView titleView, subText;
        final View root;

        private ViewHolder(View root, TextView titleView, TextView subText) {
            this.titleView = titleView;
            this.subText = subText;
            this.root = root;
        }
    }

}
