/*
 * Binds a list of RecyclerRow entries to rows that show booked journeys. Only TYPE_ORDER rows are
 * supported: getItemViewType passes each row's type straight through and onCreateViewHolder throws
 * for any other. For each order the region name comes from the regions list, and the journey
 * supplies the date, start and stop texts, with a ticket icon shown when the journey has a ticket
 * session. Rows alternate between two background colours by position, and a tap hands the row's
 * BookedJourney to the callback.
 */
package se.obvonia.android.mobitime.callabableTraffic.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodJourneyOrder;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;
import se.obvonia.customui.FallbackImageView;

public class BookedJourneysAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public static final int TYPE_ORDER = 1;

    /**
     * Used as given, not copied; bind and count read it by position.
     */
    private List<RecyclerRow> rows;
    private IBookedJourneysAdapterCallbacks listener;
    /**
     * Lookup table that findRegion searches by order.regionID to get the name shown in each row.
     */
    private List<Region> regions;
    private int colorA;
    private int colorB;

    public BookedJourneysAdapter(Context activity, List<RecyclerRow> rows, List<Region> regions, IBookedJourneysAdapterCallbacks listener)
    {
        this.rows = rows;
        this.listener = listener;
        this.regions = regions;

        // Both row colours are resolved once here instead of on every bind.
        colorA = ContextCompat.getColor(activity, R.color.row_color_1);
        colorB = ContextCompat.getColor(activity, R.color.row_color_2);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder ret = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType)
        {
            case TYPE_ORDER:
                View view = inflater.inflate(R.layout.booked_journey_recycler_row, parent, false);
                ret = new ViewHolder(view);
                break;
            default:
                // Any row type other than TYPE_ORDER ends here with an exception, so every row in
                // rows must use TYPE_ORDER.
                throw new RuntimeException("ViewType is not handled: " + viewType);
        }

        return ret;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        final RecyclerRow rr = rows.get(position);

        if (rr.type == TYPE_ORDER)
        {
            ViewHolder vh = (ViewHolder) holder;
            // For TYPE_ORDER rows the data must be a BookedJourney, or this cast throws
            // ClassCastException.
            final BookedJourney bookedJourney = (BookedJourney) rr.data;
            RequestTransportMethodJourneyOrder order = bookedJourney.order;

            if (order != null)
            {
                Region region = ActivityX.findRegion(regions, order.regionID);

                // region.name is read with no null check, so regions must hold a Region for this
                // order's ID.
                vh.tvRegion.setText(region.name);
                vh.imageView.setResource(order.regionID, Region.ICON_NAME);

                Journey j = order.journey;

                if (j != null)
                {
                    vh.tvDate.setText(j.depdate);

                    StringBuilder sb = new StringBuilder();

                    // Start text is the departure clock time plus the first link's origin; the
                    // stop text uses the arrival time and the last link's destination. For a
                    // two-link journey these are links[0].from and links[1].to, so links must not
                    // be empty.
                    sb.append(j.deptime.toClock()).append(' ').append(j.links[0].from.getName());
                    String start = sb.toString();

                    // Clears the builder so it can be reused for the stop text.
                    sb.setLength(0);
                    sb.append(j.arrtime.toClock()).append(' ').append(j.links[j.links.length - 1].to.getName());

                    vh.tvStart.setText(j.links[0].toString());
                    String stop = sb.toString();

                    vh.tvStart.setText(start);
                    vh.tvStop.setText(stop);

                    if (j.ticketSession != null)
                    {
                        vh.imgTicket.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        vh.imgTicket.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // Holders are recycled, so each field is reset here; otherwise a previous
                    // row's times and ticket icon would stay visible.
                    vh.tvStart.setText("");
                    vh.tvStop.setText("");
                    vh.tvDate.setText("");
                    vh.imgTicket.setVisibility(View.GONE);
                }

                // Even positions get colorA and odd ones colorB, e.g. positions 0 and 2 use colorA
                // and position 1 uses colorB.
                if (position % 2 == 0)
                {
                    vh.background.setBackgroundColor(colorA);
                }
                else
                {
                    vh.background.setBackgroundColor(colorB);
                }

                vh.root.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The callback is checked when the tap happens, so a null listener just
                        // ignores taps.
                        if (listener != null)
                        {
                            listener.onShowBookedOrder(bookedJourney);
                        }
                    }
                });
            }
            else
            {
                // Without an order the date field shows a fixed placeholder string and the other
                // texts are blanked.
                vh.tvDate.setText(vh.tvDate.getContext().getString(R.string.tr_16_3));
                vh.tvRegion.setText("");
                vh.tvStart.setText("");
                vh.tvStop.setText("");
                vh.imgTicket.setVisibility(View.GONE);
                // Removes any click listener left from a recycled row, so tapping a placeholder
                // row does not open an earlier order.
                vh.root.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemCount()
    {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        return rows.get(position).type;
    }

    /**
     * Looks up the row views of booked_journey_recycler_row once, so binding does not search the
     * layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public final View root;
        public final View background;
        public final TextView tvRegion;
        public final TextView tvStart;
        public final TextView tvStop;
        public final TextView tvDate;
        public final FallbackImageView imageView;
        public final ImageView imgTicket;

        public ViewHolder(View root)
        {
            super(root);
            this.root = root;

            background = root.findViewById(R.id.background);
            tvRegion = (TextView) root.findViewById(R.id.tvRegionName);
            tvDate = (TextView) root.findViewById(R.id.tvDate);
            tvStart = (TextView) root.findViewById(R.id.tvStart);
            tvStop = (TextView) root.findViewById(R.id.tvStop);
            imageView = (FallbackImageView) root.findViewById(R.id.imageView);
            imgTicket = (ImageView) root.findViewById(R.id.imgTicket);
        }
    }

    /**
     * Implemented by the host so it can open the booking that was tapped.
     */
    public interface IBookedJourneysAdapterCallbacks
    {
        public void onShowBookedOrder(BookedJourney bookedJourney);
    }
}
