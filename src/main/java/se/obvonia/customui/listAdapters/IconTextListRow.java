/*
 * Draws one list row with an icon beside a text label, taken from the IconTextData the row holds.
 * getView inflates icon_text_row only when no recycled view is passed in. It keeps the text and
 * image views in a Holder stored as the view's tag, and rebinds text, content description and icon
 * on every call. getViewType returns the ROW_ICON_TEXT ordinal, so rows of this layout can be told
 * apart from other kinds.
 */
package se.obvonia.customui.listAdapters;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.listdata.IconTextData;
import se.obvonia.customui.listrows.Row;
import se.obvonia.customui.listrows.RowType;

public class IconTextListRow implements Row
{
	private final LayoutInflater inflater;
	private IconTextData data;

	public IconTextListRow(LayoutInflater inflater, IconTextData data)
	{
		this.inflater = inflater;
		this.data = data;
	}

	@Override
	public View getView(boolean current, View convertView, int position) {
		Holder h;
		// A recycled convertView must have been built by this class, because its tag is cast to
		// this Holder; a view from another row kind would fail that cast.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.icon_text_row, null, false);

			h = new Holder((TextView) convertView.findViewById(R.id.textView), (ImageView) convertView.findViewById(R.id.imageView));

			convertView.setTag(h);
		}
		else
		{
			h = (Holder) convertView.getTag();
		}

		IconTextData tmp = data;
		h.txtTitle.setText(tmp.text);
		// The content description repeats the label so accessibility services read the same text
		// that is shown.
		h.txtTitle.setContentDescription(tmp.text);
		h.imageView.setImageResource(tmp.iconResource);

		return convertView;
	}

	@Override
	public IconTextData getData()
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
		return RowType.ROW_ICON_TEXT.ordinal();
	}

	private static class Holder
	{
		public final TextView txtTitle;
		public final ImageView imageView;

		public Holder(TextView txtTitle, ImageView imageView)
		{
			this.txtTitle = txtTitle;
			this.imageView = imageView;
		}
	}
}
