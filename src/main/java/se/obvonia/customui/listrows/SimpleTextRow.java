/*
 * Renders a single multi-line text row from the first entry of a TextData, clickable only when the
 * data is marked active. getView inflates the layout and caches a Holder when given a null view,
 * and otherwise reuses the given view.
 */
package se.obvonia.customui.listrows;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.listdata.TextData;

public class SimpleTextRow implements Row {
    private final LayoutInflater inflater;
    private TextData data;
    private int regionID;

    public SimpleTextRow(LayoutInflater inflater, TextData data, int regionID) {
        this.inflater = inflater;
        this.data = data;
        this.regionID = regionID;
    }


    @Override
    public View getView(boolean isSelected, View convertView, int position) {
        Holder holder;

        // A non-null convertView must have been built by this class, since its tag is cast to
        // Holder without a type check.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.simple_list_row_text, null, false);
            holder = new Holder();
            holder.txtTitle = (TextView) convertView.findViewById(R.id.SLRTTextview);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.txtTitle.setText(data.text[0]);
        // Cleared on every bind so long text can wrap over several lines.
        holder.txtTitle.setSingleLine(false);

        return convertView;
    }

    @Override
    public TextData getData() {
        return data;
    }

    @Override
    public int getViewType() {
        return RowType.ROW_SIMPLE_TEXT.ordinal();
    }

    @Override
    public boolean isEnabled() {
        return data.active;
    }

    static class Holder {
        TextView txtTitle;
    }
}
