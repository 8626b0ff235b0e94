/*
 * Draws one list row with an icon and two text lines from the IconTextTextData the row holds. When
 * no recycled view is given, getView inflates icon_text_text_row and caches both text views and
 * the image in a Holder set as the view's tag. Each call then rebinds all three from the data.
 * getViewType returns the ROW_ICON_TEXT_TEXT ordinal, which keeps these views apart from
 * single-text rows.
 */
package se.obvonia.customui.listAdapters;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.listdata.IconTextTextData;
import se.obvonia.customui.listrows.Row;
import se.obvonia.customui.listrows.RowType;

public class IconTextTextListRow implements Row
{
	private final LayoutInflater inflater;
	private IconTextTextData data;

	public IconTextTextListRow(LayoutInflater inflater, IconTextTextData data)
	{
		this.inflater = inflater;
		this.data = data;
	}

	@Override
	public View getView(boolean current, View convertView, int position) {
		Holder h;
		// A non-null convertView is assumed to carry this class's Holder as its tag, so it must
		// come from a row of the same layout.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.icon_text_text_row, null, false);

			h = new Holder((TextView) convertView.findViewById(R.id.textView), (TextView) convertView.findViewById(R.id.textView2), (ImageView) convertView.findViewById(R.id.imageView));

			convertView.setTag(h);
		}
		else
		{
			h = (Holder) convertView.getTag();
		}

		IconTextTextData tmp = data;
		h.txtTitle.setText(tmp.text);
		// Both lines are set on every bind, so a recycled view never keeps the second text of an
		// earlier row.
		h.txtTitle2.setText(tmp.secondText);
		h.imageView.setImageResource(tmp.iconResource);

		return convertView;
	}

	@Override
	public IconTextTextData getData()
	{
		return data;
	}

	@Override
	public boolean isEnabled()
	{
		return true;
	}
	
	@Override
	public int getViewType()
	{
		return RowType.ROW_ICON_TEXT_TEXT.ordinal();
	}

	private static class Holder
	{
		public final TextView txtTitle;
		public final TextView txtTitle2;
		public final ImageView imageView;

		public Holder(TextView txtTitle, TextView txtTitle2, ImageView imageView)
		{
			this.txtTitle = txtTitle;
			this.txtTitle2 = txtTitle2;
			this.imageView = imageView;
		}
	}
}
