/*
 * Renders a divider header row. getView inflates header_divider_row_3, or reuses a view whose tag
 * already holds a ViewHolder. It then fills the title from the first text entry, sets the text and
 * background colors from DividerData, and shows or collapses the spacer according to useSpace. The
 * row reports itself as not enabled.
 */
package se.obvonia.customui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.listdata.DividerData;
import se.obvonia.customui.listrows.Row;
import se.obvonia.customui.listrows.RowType;

public class DividerRowColorFilled implements Row
{
    private final LayoutInflater mInflater;
    private DividerData mData;

    public DividerRowColorFilled(final LayoutInflater inflater, final DividerData data)
    {
        mInflater = inflater;
        mData = data;
    }
    
    @Override
    public View getView(final boolean selected, View view, final int position)
    {
        final ViewHolder holder;

        // A recycled view is reused only if its tag is this class's ViewHolder; a view from
        // another row layout carries another tag and causes a fresh inflate.
        if(view == null || !(view.getTag() instanceof ViewHolder))
        {
            view = (ViewGroup)mInflater.inflate(R.layout.header_divider_row_3, null);
            holder = new ViewHolder((TextView)view.findViewById(R.id.DividerTextview), view.findViewById(R.id.space));
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)view.getTag();
        }

        // Only the first entry of text is shown, so the array must hold at least one element.
        final String text = mData.text[0];
        holder.titleView.setText(text);
        holder.titleView.setTextColor(mData.textColor);
        holder.titleView.setBackgroundColor(mData.color);
        if (mData.useSpace)
        {
            holder.space.setVisibility(View.VISIBLE);
        }
        else
        {
            // GONE removes the spacer from layout, so the row shrinks to the title instead of
            // keeping an empty gap.
            holder.space.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public int getViewType()
    {
        return RowType.ROW_DIVIDER_HEADER_3.ordinal();
    }

    @Override
    public DividerData getData()
    {
        return mData;
    }

    @Override
    public boolean isEnabled()
    {
        return false;
    }

    /**
     * Caches some references to its items so we can skip a few unnecessary lookups
     */
    private static class ViewHolder
    {
        final TextView titleView;
        final View space;

        private ViewHolder(final TextView titleView, final View space)
        {
            this.titleView = titleView;
            this.space = space;
        }
    }}
