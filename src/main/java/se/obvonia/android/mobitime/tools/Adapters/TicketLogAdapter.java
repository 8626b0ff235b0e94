/*
 * Shows a list of TicketLog records as read-only rows, each with four text fields and an
 * alternating background color. The constructor resolves the two row colors once. getView inflates
 * the row layout only when no recycled view is passed in, and caches the row's four TextViews in a
 * Holder stored as the view's tag. It then fills them from the record at that position. isEnabled
 * returns false for every position, so the list treats no row as clickable or selectable.
 */
package se.obvonia.android.mobitime.tools.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.tools.Models.TicketLog;

public class TicketLogAdapter extends ArrayAdapter<TicketLog>
{

    /**
     * This must be an Activity, because getView casts it to get a layout inflater; any other
     * Context type would throw ClassCastException there.
     */
    private Context context;
    /**
     * The same list handed to the superclass; getView reads records from it directly by position,
     * so it must stay in step with what the adapter reports.
     */
    private List<TicketLog> data;
    private int colorA;
    private int colorB;

    public TicketLogAdapter(Context context, List<TicketLog> data)
    {
        super(context, android.R.layout.simple_list_item_1, data);
        this.context = context;
        this.data = data;
        // Both colors are resolved here once instead of on every getView call.
        colorA = ContextCompat.getColor(context,R.color.row_color_1);
        colorB = ContextCompat.getColor(context,R.color.row_color_2);
    }

    @Override
    public View getView(final int position, View rowView, final ViewGroup parent)
    {
        Holder holder;
        // A null view means there is nothing to recycle, so the layout is inflated and its views
        // are looked up once; a recycled view brings its Holder back through the tag.
        if (rowView == null)
        {
            rowView = ((Activity) context).getLayoutInflater().inflate(R.layout.ticket_log_list_row_text, parent, false);
            holder = new Holder((TextView) rowView.findViewById(R.id.SLRTTLTextview1), (TextView) rowView.findViewById(R.id.SLRTTLTextview2), (TextView) rowView.findViewById(R.id.SLRTTLTextview3), (TextView) rowView.findViewById(R.id.SLRTTLTextview4));
            rowView.setTag(holder);
        }
        else
        {
            holder = (Holder) rowView.getTag();
        }

        TicketLog ticketLog = data.get(position);
        holder.text1.setText(ticketLog.getTitle());
        holder.text2.setText(ticketLog.price);
        holder.text3.setText(ticketLog.getAreaText());
        holder.text4.setText(ticketLog.getDate());

        // Even positions get colorA and odd ones colorB, so position 0 uses row_color_1 and
        // position 3 uses row_color_2. The color is set on every bind because a recycled view
        // still carries the color of its previous position.
        if (position % 2 == 0)
            rowView.setBackgroundColor(colorA);
        else
            rowView.setBackgroundColor(colorB);


        return rowView;
    }

    @Override
    public boolean isEnabled(final int position)
    {
        return false;
    }

    /**
     * Holds the four looked-up TextViews so a recycled row skips the findViewById calls.
     */
    static class Holder
    {

        final TextView text1;
        final TextView text2;
        final TextView text3;
        final TextView text4;

        public Holder(final TextView text1, final TextView text2, final TextView text3,final TextView text4)
        {
            this.text1 = text1;
            this.text2 = text2;
            this.text3 = text3;
            this.text4 = text4;
        }
    }
}
