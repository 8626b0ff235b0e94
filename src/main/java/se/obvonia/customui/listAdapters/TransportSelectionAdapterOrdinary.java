/*
 * Lists JourneyLineType entries, each with a checkbox that mirrors its enabled flag. A row click
 * does not change the data. It passes the line, its position and the opposite of its current flag
 * to the onItemClicked callback. getSelectedLines and getEnabledCount read the enabled flags to
 * summarise the choice, as a combined bit mask and as a count.
 */
package se.obvonia.customui.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.Models.JourneyLineType;

public class TransportSelectionAdapterOrdinary extends ArrayAdapter<JourneyLineType>
{
	public interface onItemClicked
	{
		void onClick(JourneyLineType clickedLine, int linePosition, boolean linesState);
	}

	private final JourneyLineType[] data;
	private final Context context;
	private final onItemClicked callback;

	public TransportSelectionAdapterOrdinary(Context context, JourneyLineType[] data, onItemClicked callback)
	{
		super(context, android.R.layout.simple_list_item_1, data);
		this.data = data;
		this.context = context;
		this.callback = callback;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		Holder holder;
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.multi_selection_row, parent, false);
			holder = new Holder();
			holder.txtTitle = (TextView) convertView.findViewById(R.id.textView1);
			holder.cb = (CheckBox) convertView.findViewById(androidx.appcompat.R.id.checkbox);

			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}

		final JourneyLineType tmp = data[position];
		holder.txtTitle.setText(tmp.name);
		// The checkbox only reflects tmp.enabled; clicking does not flip it, so it changes only
		// after the flag is updated and the list is redrawn.
		holder.cb.setChecked(tmp.enabled);

		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The third argument is the requested new state; e.g. a line that is enabled now
				// reports false.
				callback.onClick(tmp, position, !tmp.enabled);
				return;
			}
		});

		return convertView;
	}

	@Override
	public int getCount()
	{
		// A null array is treated as an empty list instead of failing.
		if (data != null)
			return data.length;
		return 0;
	}

	@Override
	public JourneyLineType getItem(final int position)
	{
		return data[position];
	}

	static class Holder
	{
		TextView txtTitle;
		CheckBox cb;
	}

	/**
	 * Returns the bitwise OR of the mask of every enabled line; with enabled masks 1 and 4 the
	 * result is 5, and with no line enabled it is 0.
	 */
	public long getSelectedLines()
	{
		long select = 0;
		{
			for (int i = data.length - 1; i >= 0; --i)
			{
				if (data[i].enabled == true)
				{
					select |= data[i].mask;
				}
			}
		}
		return select;
	}

	public int getEnabledCount()
	{
		// Counts lines whose enabled flag is set; a null array gives 0.
		if (data != null)
		{
			int ret = 0;
			for (int i = 0; i < data.length; i++)
			{
				if (data[i].enabled)
					ret++;
			}
			return ret;
		}
		return 0;
	}
}
