/*
 * Renders a non-clickable divider row in a stop-area detail list, showing up to four strings from
 * a DividerData; one of them is hidden when empty. It inflates through the Activity behind the
 * stored context when no view is passed, and caches the four TextViews in a ViewHolder stored as
 * the view's tag. A passed view is reused with its tag cast directly.
 */
package se.obvonia.customui.listrows;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.listdata.DividerData;

public class StopAreaDetailDividerRow implements Row {
    private Context mContext;
    private DividerData mData;

    public StopAreaDetailDividerRow(Context context, DividerData data) {
        mContext = context;
        this.mData = data;
    }

    @Override
    public View getView(boolean selected, View v, int position) {
        ViewHolder holder;

        if (v == null) {
            // The context must be an Activity, otherwise this cast throws ClassCastException.
            v = ((Activity) mContext).getLayoutInflater().inflate(R.layout.stop_area_detail_row_divider, null, false);
            holder = new ViewHolder(
                    (TextView) v.findViewById(R.id.stop_area_detail_row_devider_line_nr),
                    (TextView) v.findViewById(R.id.stop_area_detail_row_devider_position),
                    (TextView) v.findViewById(R.id.stop_area_detail_row_devider_time),
                    (TextView) v.findViewById(R.id.stop_area_detail_row_devider_trafikInformation)
            );

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // set data
        holder.text1.setText(mData.text[0]);
        // optional text
        if (mData.text[1].length() != 0) {
            // Expects text to hold at least four entries, with text[1] non-null because its length
            // is read. Any non-empty text[1] makes its view visible again, which matters for
            // recycled views hidden earlier.
            holder.text3.setVisibility(View.VISIBLE);
            holder.text3.setText(mData.text[1]);
        } else {
            // Example: text[1] = "" hides that view with GONE so it takes no space in the row.
            holder.text3.setVisibility(View.GONE);
        }
        holder.text4.setText(mData.text[2]);
        holder.text5.setText(mData.text[3]);

        return v;
    }

    @Override
    public int getViewType() {
        return RowType.ROW_STOPAREA_DIVIDER2.ordinal();
    }

    @Override
    public Object getData() {
        return mData;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    static class ViewHolder {
        final TextView text1;
        final TextView text3;
        final TextView text4;
        final TextView text5;

        ViewHolder(TextView text1, TextView text3, TextView text4, TextView text5) {
            this.text1 = text1;
            this.text3 = text3;
            this.text4 = text4;
            this.text5 = text5;
        }
    }
}
