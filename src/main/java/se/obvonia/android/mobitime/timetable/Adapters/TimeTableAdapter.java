/*
 * Turns a list of ListData entries into Row objects once, at construction, and then serves them to
 * a ListView. Each entry's type picks the Row class that wraps it. That Row supplies the view
 * type, enabled state and view for its position, while the adapter only indexes into the built
 * list.
 */
package se.obvonia.android.mobitime.timetable.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.customui.DividerRowColorFilled;
import se.obvonia.customui.listdata.DividerData;
import se.obvonia.customui.listdata.ListData;
import se.obvonia.customui.listdata.TextData;
import se.obvonia.customui.listdata.TimeTableContinentalDirectionData;
import se.obvonia.customui.listdata.UnspecifiedData;
import se.obvonia.customui.listrows.Row;
import se.obvonia.customui.listrows.RowType;
import se.obvonia.customui.listrows.TextAndDescRow;
import se.obvonia.customui.listrows.TextDividerRow;
import se.obvonia.customui.listrows.TextDividerSimpleRow;
import se.obvonia.customui.listrows.TimeTableCommandRow;
import se.obvonia.customui.listrows.TimeTableContinentalDayRow;
import se.obvonia.customui.listrows.TimeTableRow2;

public class TimeTableAdapter extends BaseAdapter {
    final List<Row> rows;

    public TimeTableAdapter(Context context, List<ListData> data, int regionID){
        rows = new ArrayList<Row>();
        // Entries whose type matches none of the branches are skipped, so the row count can be
        // lower than data.size() and row positions need not match indexes in data.
        for(ListData d : data){
            if(d.type == RowType.ROW_DIVIDER) {
                // Each branch casts to the data class its row expects, so an entry whose type and
                // class disagree throws ClassCastException.
                Row row = new TextDividerRow(LayoutInflater.from(context), (DividerData)d);
                rows.add(row);
            } else if (d.type == RowType.ROW_TIMETABLE_BROWSE){
                Row row = new TimeTableRow2(LayoutInflater.from(context), (UnspecifiedData) d, regionID);
                rows.add(row);
            } else if (d.type == RowType.ROW_TEXT_AND_DESC) {
                Row row = new TextAndDescRow(LayoutInflater.from(context), (TextData)d, regionID);
                rows.add(row);
            } else if (d.type == RowType.ROW_TIMETABLE_DAY) {
                Row row = new TimeTableContinentalDayRow(LayoutInflater.from(context), (TimeTableContinentalDirectionData)d, regionID);
                rows.add(row);
            } else if (d.type == RowType.ROW_COMMAND) {
                Row row = new TimeTableCommandRow(LayoutInflater.from(context), (UnspecifiedData)d, regionID);
                rows.add(row);
            } else if (d.type == RowType.ROW_DIVIDER_HEADER2) {
                Row row = new TextDividerSimpleRow(LayoutInflater.from(context), (DividerData)d);
                rows.add(row);
            } else if(d.type == RowType.ROW_DIVIDER_HEADER_3)
            {
                Row row = new DividerRowColorFilled(LayoutInflater.from(context), (DividerData)d);
                rows.add(row);
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // One view type per RowType constant, so each Row's getViewType must fall between 0 and
        // this count minus one for recycling to work.
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).getViewType();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return rows.get(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = rows.get(position);
        // convertView is passed on unchanged, so each Row decides how to reuse it; the first
        // argument is false for every row.
        return row.getView(false, convertView, position);
    }

    public void removeItem(int position) {
        // An out-of-range position is ignored. Nothing here calls notifyDataSetChanged, so the
        // list redraws only when the caller triggers it.
        try {
            rows.remove(position);
        } catch(IndexOutOfBoundsException ignore){}
    }
}
