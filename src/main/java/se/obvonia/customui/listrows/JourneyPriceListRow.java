/*
 * Renders one journey in a result list: departure and arrival clock times, travel time, number of
 * changes, price, line names and a deviation indicator, over a background color taken from the
 * data. getView first resets colors, typefaces and strike-through on the recycled ViewHolder. It
 * then takes realtime information from the first link for departure and from the last link for
 * arrival, and finally writes all texts. Realtime and cancellation colors come from
 * StopAreaTextRow.getRealTimeTextColor, price text from Journey.getPriceString with the ticket
 * codes given at construction, and the indicator state from DeviationView.setData.
 */
package se.obvonia.customui.listrows;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.stoparea.Models.RealTime;
import se.obvonia.customui.DeviationView;
import se.obvonia.customui.listdata.JourneyPriceData;

public class JourneyPriceListRow implements Row {
    private final LayoutInflater inflater;
    private JourneyPriceData data;
    private int region;
    private int defaultTextViewColor;

    private boolean hidePrice;
    private byte roundingType;
    private List<RegionJourneyTicketCode> ticketCodes;

    public JourneyPriceListRow(LayoutInflater inflater, JourneyPriceData data, byte roundingType, int regionID, boolean hidePrice, List<RegionJourneyTicketCode> ticketCodes) {
        this.inflater = inflater;
        this.data = data;
        this.region = regionID;
        this.hidePrice = hidePrice;
        this.roundingType = roundingType;
        this.ticketCodes = ticketCodes;
        // Initial value read from the color resource; getView replaces it with the layout's own
        // text color before it is used.
        defaultTextViewColor = ContextCompat.getColor(inflater.getContext(), R.color.textColorDefault);
    }

    @Override
    public View getView(boolean isSelected, View convertView, int position) {
        final ViewHolder holder;
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = (ViewGroup) inflater.inflate(R.layout.journey_price_list_textrow, null);
            holder = new ViewHolder((TextView) convertView.findViewById(R.id.textViewAvg),
                    (TextView) convertView.findViewById(R.id.textViewArr),
                    (TextView) convertView.findViewById(R.id.tvTravelTime),
                    (TextView) convertView.findViewById(R.id.tvChanges),
                    (TextView) convertView.findViewById(R.id.tvPrice),
                    (DeviationView) convertView.findViewById(R.id.deviationView1),
                    (TextView) convertView.findViewById(R.id.tvLines),
                    convertView.findViewById(R.id.background));
            convertView.setTag(holder);
        }
        // tvChanges is never recolored in this class, so its current color is the layout default;
        // that value undoes realtime coloring left on tvDep and tvArr by an earlier bind.
        defaultTextViewColor = holder.tvChanges.getCurrentTextColor();

        holder.background.setBackgroundColor(data.bgColor);

        // extract content and show in rows
        Journey localJourney = data.journey;
        // Departure realtime comes from the first link and arrival realtime from the last; for a
        // single-link journey both are the same link. With no links both stay null and the
        // scheduled times are shown.
        boolean hasLinks = localJourney.links != null && localJourney.links.length > 0;
        JourneyLink localJourneyLink = hasLinks ? localJourney.links[0] : null; // first link
        JourneyLink localJourneyLinkLastLink = hasLinks ? localJourney.links[localJourney.links.length - 1] : null; // last link

        // set departure times in clock
        String depTimeClock = localJourney.getDepTime();
        String arrTimeClock = localJourney.getArrTime();

        // real time
        RealTime depRt = localJourneyLink != null ? localJourneyLink.getDepRealtime() : null;
        RealTime arrRt = localJourneyLinkLastLink != null ? localJourneyLinkLastLink.getArrRealtime() : null;

        // default dep and arr color
        holder.tvDep.setTextColor(defaultTextViewColor);
        holder.tvArr.setTextColor(defaultTextViewColor);

        // default no real time - regular bold
        holder.tvDep.setTypeface(Typeface.DEFAULT_BOLD);
        holder.tvArr.setTypeface(Typeface.DEFAULT_BOLD);
        // Clearing only the strike-through bit keeps the other paint flags intact.
        holder.tvDep.setPaintFlags(holder.tvDep.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        holder.tvArr.setPaintFlags(holder.tvArr.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

        if (localJourney.links != null && localJourney.links.length > 0) {
            // Builds the line list; e.g. links (typename "Bus", line "4") and (no typename, line
            // "12") give "Bus 4, 12". The comma is added only between links, never after the last.
            StringBuilder stringBuilder = new StringBuilder();

            // Loop through individual journey links
            for (int k = 0; k < localJourney.links.length; k++) {
                // Get individual link and append line number to stringbuilder
                JourneyLink m = localJourney.links[k];

                if (m.getLineTypename() != null)
                    stringBuilder.append(m.getLineTypename() + " ");

                if (m.getLine() != null)
                    stringBuilder.append(m.getLine());

                if (k + 1 < localJourney.links.length)
                    stringBuilder.append(", ");

            }
            holder.tvLines.setText(stringBuilder.toString());
            // The same text is used as content description so screen readers announce the lines.
            holder.tvLines.setContentDescription(stringBuilder.toString());

            // With departure realtime present the text is colored by its status, and the clock is
            // replaced by the realtime clock formatted with roundingType unless its time is 0 ms;
            // without realtime, an approximated departure is shown in serif bold italic.
            if (depRt != null) {
                holder.tvDep.setTextColor(StopAreaTextRow.getRealTimeTextColor(holder.tvDep.getContext(), depRt, defaultTextViewColor));
                if (depRt.getTimeMS() != 0) {
                    depTimeClock = depRt.toClock(roundingType);
                }
            } else if (localJourneyLink.isDepApproximated())
                holder.tvDep.setTypeface(Typeface.SERIF, Typeface.BOLD_ITALIC);
            else {
                holder.tvDep.setTypeface(Typeface.DEFAULT_BOLD);
            }

            // Arrival follows the same rules using the last link's arrival realtime.
            if (arrRt != null) {
                holder.tvArr.setTextColor(StopAreaTextRow.getRealTimeTextColor(holder.tvDep.getContext(), arrRt, defaultTextViewColor));
                if (arrRt.getTimeMS() != 0) {
                    arrTimeClock = arrRt.toClock(roundingType);
                }
            } else if (localJourneyLinkLastLink.isArrApproximated())
                holder.tvArr.setTypeface(Typeface.SERIF, Typeface.BOLD_ITALIC);
            else {
                holder.tvArr.setTypeface(Typeface.DEFAULT_BOLD);
            }

            // Runs after the realtime branches, so a partly canceled journey overrides their
            // styling with strike-through on both times and a color from the four-argument
            // getRealTimeTextColor.
            if (localJourney.isPartOfJourneyCanceled()) {
                holder.tvDep.setTypeface(Typeface.DEFAULT_BOLD);
                holder.tvDep.setPaintFlags(holder.tvArr.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.tvDep.setTextColor(StopAreaTextRow.getRealTimeTextColor(holder.tvDep.getContext(), arrRt, defaultTextViewColor, true));

                holder.tvArr.setTypeface(Typeface.DEFAULT_BOLD);
                holder.tvArr.setPaintFlags(holder.tvArr.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.tvArr.setTextColor(StopAreaTextRow.getRealTimeTextColor(holder.tvDep.getContext(), arrRt, defaultTextViewColor, true));
            }

        } else {
            // No links: the line list shows a dash and the times keep the default style and
            // scheduled values.
            holder.tvLines.setText("-");
        }

        holder.tvChanges.setText(Integer.toString(localJourney.changes));
        // When hidePrice is set the price text is blanked while the view itself stays visible.
        if (hidePrice)
            holder.tvPrice.setText("");
        else
            holder.tvPrice.setText(localJourney.getPriceString(ticketCodes));

        // Times are written last so any realtime clock chosen above replaces the scheduled one.
        holder.tvDep.setText(depTimeClock);
        holder.tvArr.setText(arrTimeClock);
        holder.tvTravelTime.setText(localJourney.getDuration());
        // The indicator receives the journey's deviation, line-note and partial-cancellation
        // flags.
        holder.dev.setData(localJourney.hasDeviations, localJourney.hasLineNotes, localJourney.isPartOfJourneyCanceled());

        return convertView;
    }

    @Override
    public int getViewType() {
        return RowType.ROW_JOURNEY_PRICE.ordinal();
    }

    @Override
    public JourneyPriceData getData() {
        return data;
    }

    @Override
    public boolean isEnabled() {
        // Journey rows are always clickable.
        return true;
    }

    private static class ViewHolder {
        public final TextView tvDep;
        public final TextView tvArr;
        public final TextView tvTravelTime;
        public final TextView tvChanges;
        public final TextView tvPrice;
        public final DeviationView dev;
        public final TextView tvLines;
        public final View background;

        private ViewHolder(TextView tvDep, TextView tvArr, TextView tvTravelTime, TextView tvChanges, TextView tvPrice, DeviationView dev, TextView tvLines, View background) {
            this.tvDep = tvDep;
            this.tvArr = tvArr;
            this.tvTravelTime = tvTravelTime;
            this.tvChanges = tvChanges;
            this.tvPrice = tvPrice;
            this.dev = dev;
            this.tvLines = tvLines;
            this.background = background;
        }
    }
}
