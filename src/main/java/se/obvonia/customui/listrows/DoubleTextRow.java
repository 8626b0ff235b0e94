/*
 * Renders one list row showing two strings from a TextData side by side, and reports to the
 * adapter its view type, its data and whether it is clickable. getView reuses a passed-in view
 * only when its tag is this class's ViewHolder; otherwise it inflates a fresh layout and caches
 * both TextViews in a new holder stored as the view's tag.
 */
package se.obvonia.customui.listrows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.listdata.TextData;

public class DoubleTextRow implements Row {
    private final LayoutInflater mInflater;
    private TextData mData;
    private int regionID;

    public DoubleTextRow(LayoutInflater inflater, TextData data, int regionID) {
        mInflater = inflater;
        mData = data;
        this.regionID = regionID;
    }

    @Override
    public View getView(boolean selected, View v, int position) {
        final ViewHolder holder;
        // The instanceof check rejects recycled views built by other row types, whose tags hold
        // different holder classes.
        if (v != null && v.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) v.getTag();
        } else {
            v = (ViewGroup) mInflater.inflate(R.layout.simple_list_row_text_text, null);
            holder = new ViewHolder((TextView) v.findViewById(R.id.TTLRTextviewLeft), (TextView) v.findViewById(R.id.TTLRTextviewRight));
            v.setTag(holder);
        }

        // Expects text to have at least two entries: index 0 goes to the left view and index 1 to
        // the right.
        holder.titleView.setText(mData.text[0]);
        holder.secondView.setText(mData.text[1]);

        return v;
    }

    @Override
    public int getViewType() {
        return RowType.ROW_DOUBLE_TEXT.ordinal();
    }

    @Override
    public TextData getData() {
        return mData;
    }

    @Override
    public boolean isEnabled() {
        return mData.active;
    }

    private static class ViewHolder {
        public final TextView titleView;
        public final TextView secondView;

        private ViewHolder(TextView title, TextView second) {
            titleView = title;
            secondView = second;
        }
    }
}
