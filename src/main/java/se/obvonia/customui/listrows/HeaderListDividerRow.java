/*
 * Renders a non-clickable section-header row whose label is a string resource in upper case
 * followed by the first entry of a DividerData. A recycled view is reused only when its tag holds
 * this class's ViewHolder; otherwise the header layout is inflated and its TextView cached.
 */
package se.obvonia.customui.listrows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.listdata.DividerData;

public class HeaderListDividerRow implements Row {
    private final LayoutInflater mInflater;
    private DividerData mData;

    public HeaderListDividerRow(LayoutInflater inflater, DividerData data) {
        mInflater = inflater;
        mData = data;
    }

    @Override
    public View getView(boolean selected, View v, int position) {
        final ViewHolder holder;
        if (v != null && v.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) v.getTag();
        } else {
            v = (ViewGroup) mInflater.inflate(R.layout.header_divider_row, null);
            holder = new ViewHolder((TextView) v.findViewById(R.id.DividerTextview));
            v.setTag(holder);
        }

        // Example: if the resource resolves to "abc" and text[0] is "12", the label reads "ABC
        // 12"; toUpperCase without an argument follows the device's default locale.
        String header = (v.getResources().getString(R.string.tr_16_631)).toUpperCase() + " " + mData.text[0];
        holder.titleView.setText(header);

        return v;
    }

    @Override
    public int getViewType() {
        return RowType.ROW_DIVIDER_HEADER.ordinal();
    }

    @Override
    public DividerData getData() {
        return mData;
    }

    @Override
    public boolean isEnabled() {
        // Headers always return false, so the list treats them as non-clickable.
        return false;
    }

    private static class ViewHolder {
        public final TextView titleView;

        private ViewHolder(TextView title) {
            titleView = title;

        }
    }
}
