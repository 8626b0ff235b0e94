/*
 * Renders a non-clickable divider row with two labels, filled from the first two entries of the
 * divider data's text array. A view is inflated only when no recycled view is passed in. Its two
 * TextView lookups are then cached in a ViewHolder stored as the view's tag, so later binds skip
 * the lookups.
 */
package se.obvonia.customui.listrows;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.listdata.DividerData;

public class StopAreaDividerRow implements Row {
    private Context mContext;
    private DividerData mData;

    private int regionID;

    public StopAreaDividerRow(Context context, DividerData object,int regionID) {
        mData = object;
        mContext = context;
        this.regionID=regionID;
    }

    @Override
    public int getViewType() {
        return RowType.ROW_STOPAREA_DIVIDER.ordinal();
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public View getView(boolean selected, View convertView, int pos) {
        View v = convertView;
        ViewHolder holder;
        if (convertView == null) {
            // The row must be built with an Activity context, because inflation goes through it;
            // any other Context throws ClassCastException here.
            Activity act = (Activity) mContext;
            LayoutInflater li = act.getLayoutInflater();
            v = li.inflate(R.layout.stop_area_divider_row, null, false);
            holder = new ViewHolder((TextView) v.findViewById(R.id.stop_area_divider_text1), (TextView) v.findViewById(R.id.stop_area_divider_text2));
            v.setTag(holder);
        } else {
            // The tag is cast without a type check, so a recycled view must come from this same
            // row type, which getViewType reports to the adapter.
            holder = (ViewHolder) v.getTag();
        }
        // text must hold at least two entries, or the second read throws
        // ArrayIndexOutOfBoundsException.
        holder.text1.setText(mData.text[0]);
        holder.text2.setText(mData.text[1]);

        return v;
    }

    @Override
    public Object getData() {
        return mData;
    }

    static class ViewHolder {
        final TextView text1, text2;

        ViewHolder(TextView text1, TextView text2) {
            this.text1 = text1;
            this.text2 = text2;
        }
    }
}
