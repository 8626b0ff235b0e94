/*
 * Lists URLRequestTransportMethod entries as a title line plus an optional description line,
 * reusing recycled rows through a holder kept in each view's tag. Rows are inflated from
 * default_list_row with the context cast to Activity, so the adapter must be built with an
 * Activity.
 */
package se.obvonia.android.mobitime.callabableTraffic.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.callabableTraffic.Models.URLRequestTransportMethod;

public class RequestTransportAdapter extends ArrayAdapter<URLRequestTransportMethod>
{
    /**
     * getView reads entries from this array directly rather than through getItem.
     */
    private URLRequestTransportMethod data[];
    private Context ctx;

    public RequestTransportAdapter(Context ctx, URLRequestTransportMethod[] data)
    {
        super(ctx, android.R.layout.simple_list_item_1, data);

        this.data = data;
        this.ctx = ctx;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View viewOut = convertView;
        URLHolder holder;

        if (convertView == null)
        {
            // Inflating with a null root means the parent's layout params are not applied to the
            // row's root view.
            viewOut = ((Activity) ctx).getLayoutInflater().inflate(R.layout.default_list_row, null, false);

            holder = new URLHolder((TextView) viewOut.findViewById(
                    R.id.default_textview1), (TextView) viewOut.findViewById(R.id.default_textview2));
            viewOut.setTag(holder);
        }
        else
        {
            // A recycled row already carries its holder as a tag, so no view lookup is repeated.
            holder = (URLHolder) viewOut.getTag();
        }

        URLRequestTransportMethod rt = data[position];

        // A null description hides the second line; otherwise it is shown and also used as that
        // line's accessibility description.
        if (rt.desc != null)
        {
            holder.tv2.setVisibility(View.VISIBLE);
            holder.tv2.setText(rt.desc);
            holder.tv2.setContentDescription(rt.desc);
        }
        else
        {
            holder.tv2.setVisibility(View.GONE);
        }

        holder.tv.setText(rt.title);
        holder.tv.setContentDescription(rt.title);
        holder.tv2.setSingleLine(false);

        return viewOut;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Every row counts as enabled, so all of them can be selected.
        return true;
    }

    static class URLHolder
    {
        final TextView tv;
        final TextView tv2;

        public URLHolder(TextView tv, TextView tv2)
        {
            this.tv = tv;
            this.tv2 = tv2;
        }
    }
}
