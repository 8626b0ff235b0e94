/*
 * Turns a list of ListData items into Row objects once, in the constructor, and serves them to a
 * list view. For each item the constructor picks a Row class by the item's type field, casts the
 * data to the matching subtype and passes the shared id to the text and checkbox rows. Items whose
 * type matches no branch are skipped, so the row count can be smaller than the input list. View
 * type, enabled state and the view itself are all delegated to the stored Row at a given position.
 */
package se.obvonia.android.mobitime.tools.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.customui.listAdapters.IconTextListRow;
import se.obvonia.customui.listAdapters.IconTextTextListRow;
import se.obvonia.customui.listdata.DividerData;
import se.obvonia.customui.listdata.IconTextData;
import se.obvonia.customui.listdata.IconTextTextData;
import se.obvonia.customui.listdata.ListData;
import se.obvonia.customui.listdata.TextCheckboxData;
import se.obvonia.customui.listdata.TextData;
import se.obvonia.customui.listrows.DoubleTextRow;
import se.obvonia.customui.listrows.Row;
import se.obvonia.customui.listrows.RowType;
import se.obvonia.customui.listrows.SimpleTextRow;
import se.obvonia.customui.listrows.TextCheckboxRow;
import se.obvonia.customui.listrows.TextDividerRow;

public class ToolsAdapter extends BaseAdapter
{

    /**
     * Rows keep the input order, minus any skipped items, and every position-based method indexes
     * into this list.
     */
    final List<Row> rows = new ArrayList<>();

    public ToolsAdapter(Context context, List<ListData> list, final int id)
    {
        LayoutInflater inflater = LayoutInflater.from(context);

        for (ListData data : list)
        {
            // Each cast relies on the type field matching the data's actual subclass; a mismatch
            // throws ClassCastException while the adapter is being built.
            if (data.type == RowType.ROW_ICON_TEXT)
                rows.add(new IconTextListRow(inflater, (IconTextData) data));
            else if (data.type == RowType.ROW_ICON_TEXT_TEXT)
                rows.add(new IconTextTextListRow(inflater, (IconTextTextData) data));
            else if (data.type == RowType.ROW_SIMPLE_TEXT)
                rows.add(new SimpleTextRow(LayoutInflater.from(context), (TextData) data, id));
            else if (data.type == RowType.ROW_DOUBLE_TEXT)
                rows.add(new DoubleTextRow(LayoutInflater.from(context), (TextData) data, id));
            else if (data.type == RowType.ROW_DIVIDER)
                rows.add(new TextDividerRow(LayoutInflater.from(context), (DividerData) data));
            else if (data.type == RowType.ROW_CHECKBOX)
                rows.add(new TextCheckboxRow(LayoutInflater.from(context), (TextCheckboxData) data, id));
        }
    }

    @Override
    public int getViewTypeCount()
    {
        // One view type per RowType constant. Each Row's getViewType must therefore lie between 0
        // and this count minus one, as the list's view recycling requires.
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position)
    {
        return rows.get(position).getViewType();
    }

    @Override
    public int getCount()
    {
        return rows.size();
    }

    @Override
    public Object getItem(int position)
    {
        return rows.get(position);
    }

    @Override
    public long getItemId(final int position)
    {
        // The position doubles as the id, so ids are not stable if the rows change.
        return position;
    }


    @Override
    public boolean isEnabled(int position)
    {
        // Whether a row can be clicked is decided by each Row itself, for example so dividers can
        // stay inert.
        return rows.get(position).isEnabled();
    }

    @Override
    public View getView(final int position, View rowView, final ViewGroup parentView)
    {
        // The Row builds a new view or reuses the recycled one passed in; the list's parent view
        // is not used.
        rowView = rows.get(position).getView(false, rowView, position);
        // Icon-text rows get their text as the content description, so accessibility services can
        // read the row.
        if (rows.get(position).getData() instanceof IconTextData)
            rowView.setContentDescription(((IconTextData)rows.get(position).getData()).text);
        return rowView;
    }
}
