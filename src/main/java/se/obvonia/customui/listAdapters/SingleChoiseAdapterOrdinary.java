/*
 * Shows a TextCheckboxData array as a single-choice list. The checked row is the index held in
 * selectedRow, which every getView call reads and every row click writes. The layout id chosen at
 * construction decides the row look: the wizard-card layout shows a checked or unchecked drawable,
 * and any other layout shows a radio button plus an optional description line. A click stores the
 * new index, asks the list to redraw, and then reports the row to the callback.
 */
package se.obvonia.customui.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import se.obvonia.android.helpers.RunSafe;
import se.obvonia.android.mobitime.R;
import se.obvonia.customui.listdata.TextCheckboxData;

public class SingleChoiseAdapterOrdinary extends ArrayAdapter<TextCheckboxData>
{
	public interface IRowSelected
	{
		void onRowSelected(TextCheckboxData row, int index);
	}

	private Context context;
	private TextCheckboxData[] data;
	private IRowSelected callback;

	/**
	 * Index of the checked row; any value outside 0 to data.length - 1, such as -1, leaves every
	 * row unchecked.
	 */
	private int selectedRow;
	private int layout;

	public SingleChoiseAdapterOrdinary(Context context, TextCheckboxData[] data, IRowSelected callback, int selectedRow)
	{
		// Falls back to urban_ticket_single_selection_row when no layout is given.
		this(context, data, callback, selectedRow, R.layout.urban_ticket_single_selection_row);
	}

	public SingleChoiseAdapterOrdinary(Context context, TextCheckboxData[] data, IRowSelected callback, int selectedRow, int layout)
	{
		super(context, android.R.layout.simple_list_item_1, data);
		this.context = context;
		this.data = data;
		this.callback = callback;
		this.selectedRow = selectedRow;
		this.layout = layout;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		Object h;
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(layout, parent, false);

			// The layout is fixed for the adapter's lifetime, so every view it recycles carries
			// the same holder type that was chosen here.
			if (layout == R.layout.multi_selection_row_wizard_card)
				h = new WizardViewHolder(convertView);
			else
				h = new StandardViewHolder(convertView);

			convertView.setTag(h);
		}
		else
		{
			h = convertView.getTag();
		}

		TextCheckboxData tmp = data[position];

		if (h instanceof StandardViewHolder)
		{
			StandardViewHolder holder = (StandardViewHolder) h;

			holder.txtTitle.setText(tmp.mText);

			// A null sub-text hides the description with GONE, so the row has no empty gap; a
			// recycled row shows the line again once an item has one.
			if (tmp.mSubText != null)
			{
				holder.txtDescription.setText(tmp.mSubText);
				holder.txtDescription.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.txtDescription.setVisibility(View.GONE);
			}

			RunSafe.setDebugContentDescription(tmp.mText, holder.txtTitle);
			// Only the row whose position equals selectedRow is checked; with selectedRow 2, only
			// the third row shows a checked radio button.
			holder.rb.setChecked(position == selectedRow);
		}
		else
		{
			WizardViewHolder holder = (WizardViewHolder) h;
			holder.txtTitle.setText(tmp.mText);
			RunSafe.setDebugContentDescription(tmp.mText, holder.txtTitle);
			// The wizard card marks the selection by swapping drawables, using the same position
			// test as the radio button.
			int imageRes = (position == selectedRow ? R.drawable.ic_checked : R.drawable.ic_unchecked);
			holder.image.setImageResource(imageRes);
		}

		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With a null callback, clicks change nothing, so the list stays display-only.
				if (SingleChoiseAdapterOrdinary.this.callback != null)
				{
					// The index is stored before notifyDataSetChanged, so the redraw moves the
					// check to the tapped row, and both happen before the callback runs.
					selectedRow = position;
					notifyDataSetChanged();

					SingleChoiseAdapterOrdinary.this.callback.onRowSelected(data[position], position);
				}
			}
		});

		return convertView;
	}

	@Override
	public TextCheckboxData getItem(final int position)
	{
		return data[position];
	}

	private static class StandardViewHolder
	{
		public final TextView txtTitle;
		public final TextView txtDescription;
		public final RadioButton rb;

		public StandardViewHolder(View convertView)
		{
			txtTitle = (TextView) convertView.findViewById(R.id.textView1);
			txtDescription = (TextView) convertView.findViewById(R.id.textView2);
			rb = (RadioButton) convertView.findViewById(androidx.appcompat.R.id.checkbox);
		}
	}

	private static class WizardViewHolder
	{
		public final TextView txtTitle;
		public final ImageView image;

		public WizardViewHolder(View convertView)
		{
			txtTitle = (TextView) convertView.findViewById(R.id.textView);
			image = (ImageView) convertView.findViewById(R.id.imageView);
		}
	}
}
