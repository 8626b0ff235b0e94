/*
 * Renders a clickable single-line row whose label comes from a command object held in
 * UnspecifiedData.data. The label is read from a Command or an XCommand; for any other object the
 * text is set to null.
 */
package se.obvonia.customui.listrows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.util.ui.Command;
import se.obvonia.android.util.ui.XCommand;
import se.obvonia.customui.listdata.UnspecifiedData;

public class TimeTableCommandRow implements Row {
	private UnspecifiedData mData;
	private final LayoutInflater mInflater;
	private int regionID;

	public TimeTableCommandRow(LayoutInflater layoutInflater, UnspecifiedData data, int regionID) {
		
		mInflater = layoutInflater;
		mData = data;
		this.regionID=regionID;
	}

	@Override
	public int getViewType() {	
		return RowType.ROW_COMMAND.ordinal();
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
			convertView = (ViewGroup) mInflater.inflate(R.layout.simple_list_row_text, null);
			holder = new ViewHolder((TextView) convertView.findViewById(R.id.SLRTTextview));
			convertView.setTag(holder);
		}
		
		Object data = mData.data;
		if ( mData.tag != null)
		{
			int flags = ((int[])mData.tag)[0];
		}
		
		// n stays null when data is neither type, so a recycled view is cleared rather than
		// keeping an old label. Command is checked before XCommand.
		String n = null;
		
		if ( data instanceof Command) {
			n = ((Command)data).getLabel();
		}else if ( data instanceof XCommand) {
			n = ((XCommand)data).getLabel();
		}
		
		holder.titleView.setText(n);
		return convertView;
	}

	

	@Override
	public UnspecifiedData getData() {
		return mData;
	}
	private static class ViewHolder {
        final TextView titleView;
     
        private ViewHolder(TextView titleView) {
            this.titleView = titleView;
        }
    }

}
