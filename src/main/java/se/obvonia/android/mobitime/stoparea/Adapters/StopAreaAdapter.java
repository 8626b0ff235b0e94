package se.obvonia.android.mobitime.stoparea.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.customui.listdata.DividerData;
import se.obvonia.customui.listdata.ListData;
import se.obvonia.customui.listdata.StopAreaData;
import se.obvonia.customui.listdata.UnspecifiedData;
import se.obvonia.customui.listrows.Row;
import se.obvonia.customui.listrows.RowType;
import se.obvonia.customui.listrows.StopAreaDividerRow;
import se.obvonia.customui.listrows.StopAreaTextRow;

public class StopAreaAdapter extends BaseAdapter {
    final List<Row> rows = new ArrayList<Row>();

    public StopAreaAdapter(Context context, List<ListData> data, int viewType, boolean showMissingRealTime, int regionID) {
        for (ListData d : data) {
            if (d.type == RowType.ROW_STOPAREA_DIVIDER) {
                rows.add(new StopAreaDividerRow(context, (DividerData) d, regionID));
            } else if (d.type == RowType.ROW_STOPAREA) {
                StopAreaData stopAreaData = (StopAreaData) ((UnspecifiedData) d).data;
                rows.add(new StopAreaTextRow(context, stopAreaData, viewType, showMissingRealTime, regionID));
            }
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
        return rows.get(position).getView(false, convertView, position);
    }
}
