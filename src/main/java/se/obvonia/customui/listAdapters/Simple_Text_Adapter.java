/*
 * Shows an array of TextData as centred text rows, drawing only the first string of each item.
 * Whether a row can be clicked comes from the item's active flag. Views are inflated from
 * center_text_row and reuse a Holder kept in the view tag.
 */
package se.obvonia.customui.listAdapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.listdata.TextData;

public class Simple_Text_Adapter extends ArrayAdapter<TextData>
{
	private Context context;
	private TextData[] data;

	public Simple_Text_Adapter(Context context, TextData[] data)
	{
		super(context, android.R.layout.simple_list_item_1, data);
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder;
		if (convertView == null)
		{
			// The context must be an Activity, because its layout inflater is taken through this
			// cast; any other Context throws ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(R.layout.center_text_row, parent, false);
			holder = new Holder();
			holder.txtTitle = (TextView) convertView.findViewById(R.id.SLRTTextview);

			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}

		TextData tmp = data[position];
		// Only text[0] is shown, so each item needs at least one string in its text array.
		holder.txtTitle.setText(tmp.text[0]);
		// Multi-line is turned on so long entries wrap instead of being cut to one line.
		holder.txtTitle.setSingleLine(false);

		return convertView;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// An item whose active flag is false is reported disabled, so the list does not treat taps
		// on it as item clicks.
		return data[position].active;
	}

	@Override
	public TextData getItem(final int position)
	{
		return data[position];
	}

	static class Holder
	{
		TextView txtTitle;
	}
}
