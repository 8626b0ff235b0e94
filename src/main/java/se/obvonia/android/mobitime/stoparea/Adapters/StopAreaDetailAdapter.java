package se.obvonia.android.mobitime.stoparea.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.mobitime.stoparea.callbacks.OnViewClick;
import se.obvonia.customui.listdata.DividerData;
import se.obvonia.customui.listdata.ListData;
import se.obvonia.customui.listdata.StopAreaRowData;
import se.obvonia.customui.listrows.Row;
import se.obvonia.customui.listrows.RowType;
import se.obvonia.customui.listrows.StopAreaDetailDividerRow;
import se.obvonia.customui.listrows.StopAreaDetailTextRow;

/**
 * Departures of one line at a stop area. A click on a row's radio button is passed
 * on to the callback with the row's {@link StopAreaRowData}.
 */
public class StopAreaDetailAdapter extends BaseAdapter implements OnViewClick {
    final List<Row> rows = new ArrayList<Row>();
    private final OnViewClick callback;
    private StopAreaDetailTextRow selectedRow;

    public StopAreaDetailAdapter(Context context, List<ListData> data, OnViewClick callback, int regionID) {
        this.callback = callback;
        OnViewClick rowListener = callback != null ? this : null;
        for (ListData d : data) {
            if (d.type == RowType.ROW_STOPAREA_DIVIDER2) {
                rows.add(new StopAreaDetailDividerRow(context, (DividerData) d));
            } else if (d.type == RowType.ROW_STOPAREA_DETAILS) {
                rows.add(new StopAreaDetailTextRow(context, (StopAreaRowData) d, regionID, rowListener));
            }
        }
    }

    public void setSelectedRow(StopAreaDetailTextRow row) {
        setSelectedRowNoNotify(row);
        notifyDataSetChanged();
    }

    public void setSelectedRowNoNotify(StopAreaDetailTextRow row) {
        selectedRow = row;
    }

    @Override
    public void onViewClick(View v, Object o) {
        if (callback != null && o instanceof Row) {
            callback.onViewClick(v, ((Row) o).getData());
        }
    }

    @Override
    public int getViewTypeCount() {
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
    public boolean isEnabled(int position) {
        return rows.get(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = rows.get(position);
        return row.getView(row.equals(selectedRow), convertView, position);
    }
}
