/*
 * Renders one departure in a stop-area detail list: stop point, departure time in the region's
 * local time, a realtime status line, a deviation or note icon, an optional radio button and an
 * alternating background. getView fills the cached ViewHolder and delegates time and realtime text
 * to setDepatureText, which looks up the region from the database on each bind. The two public
 * static getRealtimeColor overloads map a realtime type code to a color resource without needing a
 * row instance. Radio button clicks reach the OnViewClick listener together with this row, and
 * equals compares rows by their data.
 */
package se.obvonia.customui.listrows;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.journey.Models.JourneyRealTime;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaDetailsFragment;
import se.obvonia.android.mobitime.stoparea.Models.RealTime;
import se.obvonia.android.mobitime.stoparea.Models.StopAreaJourneyLink;
import se.obvonia.android.mobitime.stoparea.callbacks.OnViewClick;
import se.obvonia.customui.listdata.StopAreaRowData;

public class StopAreaDetailTextRow implements Row, View.OnClickListener {

    private Context context;
    private StopAreaRowData data;
    private int regionID;
    /**
     * Background colors for even and odd positions, read once in the constructor.
     */
    private int colorA, colorB;
    /**
     * Captured from the first TextView when a layout is inflated; it is the fallback color for the
     * realtime line.
     */
    private int defaultTextColor;
    private OnViewClick listener;

    public StopAreaDetailTextRow(Context context, StopAreaRowData data, int regionID, OnViewClick listener) {
        this.context = context;
        this.data = data;
        this.regionID = regionID;
        this.listener = listener;

        this.colorA = ContextCompat.getColor(context, R.color.row_color_1);
        this.colorB = ContextCompat.getColor(context, R.color.row_color_2);
    }

    /**
     * Returns the text color for the link's realtime departure type, or defaultColor if there is none.
     */
    public static int getRealtimeColor(Context context, StopAreaJourneyLink link, int defaultColor) {
        // Maps deptype 0 to inTime, 1 to departed, 2 to smallDeviation and 3 to criticalDeviation;
        // any other value, or no realtime, returns defaultColor unchanged. Example: deptype 2
        // yields the smallDeviation color.
        if (link.realtime != null) {
            if (link.realtime.deptype == 0) {
                defaultColor = ContextCompat.getColor(context, R.color.inTime);
            } else if (link.realtime.deptype == 2) {
                defaultColor = ContextCompat.getColor(context, R.color.smallDeviation);
            } else if (link.realtime.deptype == 3) {
                defaultColor = ContextCompat.getColor(context, R.color.criticalDeviation);
            } else if (link.realtime.deptype == 1) {
                defaultColor = ContextCompat.getColor(context, R.color.departed);
            }
        }
        return defaultColor;
    }

    /**
     * Returns the text color for the link's departure realtime type, or defaultColor if there is none.
     */
    public static int getRealtimeColor(Context context, JourneyLink link, int defaultColor) {

        // Same mapping as above, read from the type field of the link's departure realtime.
        RealTime realTime = link.getDepRealtime();
        if (realTime != null) {
            if (realTime.type == 0) {
                defaultColor = ContextCompat.getColor(context, R.color.inTime);
            } else if (realTime.type == 2) {
                defaultColor = ContextCompat.getColor(context, R.color.smallDeviation);
            } else if (realTime.type == 3) {
                defaultColor = ContextCompat.getColor(context, R.color.criticalDeviation);
            } else if (realTime.type == 1) {
                defaultColor = ContextCompat.getColor(context, R.color.departed);
            }
        }
        return defaultColor;
    }

    @Override
    public View getView(boolean selected, View v, int position) {
        ViewHolder holder;

        // Inflation casts the context to Activity, so the row must be built with an Activity; a
        // non-null view is taken to carry this class's ViewHolder tag.
        if (v == null) {
            v = ((Activity) context).getLayoutInflater().inflate(R.layout.stop_area_details_row, null, false);
            holder = new ViewHolder(
                    (TextView) v.findViewById(R.id.stop_area_details_row_position),
                    (TextView) v.findViewById(R.id.stop_area_details_row_time),
                    (TextView) v.findViewById(R.id.stop_area_details_row_traficInformation),
                    (ImageView) v.findViewById(R.id.stop_area_details_row_image_rt),
                    (ImageView) v.findViewById(R.id.stop_area_details_row_image_dev),
                    (RadioButton) v.findViewById(R.id.radioButton1),
                    v.findViewById(R.id.background)
            );
            v.setTag(holder);
            defaultTextColor = holder.text1.getTextColors().getDefaultColor();
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // set data
        StopAreaJourneyLink Link = data.link;

        // Cleared first so a reused view never shows the previous row's stop point when this link
        // has none.
        holder.text1.setText("");
        // hasPoints is static state on the fragment shared by all rows; when false the stop-point
        // column is hidden in every row.
        if (StopAreaDetailsFragment.hasPoints) {
            holder.text1.setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.stop_area_details_row_position)).setVisibility(View.VISIBLE);
            if (Link.from != null && Link.from.stoppoint != null) {
                holder.text1.setText(Link.from.stoppoint);
            }
        } else {
            ((TextView)v.findViewById(R.id.stop_area_details_row_position)).setVisibility(View.GONE);
            holder.text1.setVisibility(View.GONE);
        }

        setDepatureText(holder.text2, holder.text3, holder.image, Link);

        // Deviations take priority: the info icon wins over the star for notes, and with neither
        // the icon is removed with GONE.
        if (Link.deviations != null) {
            holder.image2.setVisibility(View.VISIBLE);
            holder.image2.setImageResource(R.drawable.info_2);
        } else if (Link.hasNotes()) {
            holder.image2.setVisibility(View.VISIBLE);
            holder.image2.setImageResource(R.drawable.star);
        } else {
            holder.image2.setVisibility(View.GONE);
        }

        // Registers this row as click listener and keeps the button out of focus so touches
        // elsewhere on the row still reach the list; the visibility chosen here is overridden by
        // the visibleRB check below.
        if (listener != null) {
            holder.rb.setVisibility(View.VISIBLE);
            holder.rb.setOnClickListener(this);
            holder.rb.setFocusable(false);
            holder.rb.setFocusableInTouchMode(false);
        } else {
            holder.rb.setVisibility(View.INVISIBLE);
        }

        if (!data.visibleRB) {
            holder.rb.setVisibility(View.INVISIBLE);
        } else {
            holder.rb.setVisibility(View.VISIBLE);
        }
        // The checked state follows the selected flag passed by the adapter.
        holder.rb.setChecked(selected);

        // Alternates backgrounds by position, e.g. position 4 uses colorA and position 7 uses
        // colorB.
        if (position % 2 == 0) {
            holder.background.setBackgroundColor(colorA);
        } else {
            holder.background.setBackgroundColor(colorB);
        }

        return v;
    }

    private void setDepatureText(TextView departure, TextView liveOrPlan, ImageView liveAnimated, StopAreaJourneyLink Link) {

        // When the lowest bit of flags is set the departure time is shown in serif italic,
        // otherwise in the default normal typeface; both branches set it because views are reused.
        if ((Link.flags & 0x01) != 0) {

            departure.setTypeface(Typeface.SERIF, Typeface.ITALIC);
        } else {
            departure.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }
        // The region is read on every bind and used to convert both scheduled and realtime times
        // to local HH:mm.
        Region region = Region.getRegion(MobiTimeDBOpenHelper.getInstance(), regionID);

        departure.setText(RegionTimeZone.translateTimeStringToLocalTime("HH:mm", Link.deptime, region));

        LogUtils.pretty_object(Link);

        // Both are hidden first; only the realtime branch below shows the status line, and the
        // animated image stays hidden in this method.
        liveAnimated.setVisibility(View.GONE);
        liveOrPlan.setVisibility(View.GONE);

        JourneyRealTime realTime = Link.realtime;

        // Colored before the null check; without realtime, getRealtimeColor just returns
        // defaultTextColor.
        liveOrPlan.setTextColor(getRealtimeColor(liveOrPlan.getContext(), Link, defaultTextColor));
        if (realTime != null) {
            StringBuffer stb = new StringBuffer();

            // deptype 0 shows one status string alone; type 1 and every other type show their own
            // string followed by a space and the realtime departure in local time.
            if (realTime.deptype == 0) {
                stb.append(context.getString(R.string.tr_16_594));
            } else {
                if (realTime.deptype == 1) {
                    stb.append(context.getString(R.string.tr_16_593));
                } else {
                    stb.append(context.getString(R.string.tr_16_578));
                }
                stb.append(' ');
                stb.append(RegionTimeZone.translateTimeStringToLocalTime("HH:mm", realTime.deptime, region));
            }

            liveOrPlan.setVisibility(View.VISIBLE);
            String details = stb.toString();
            // The selected state lets the TextView run marquee scrolling when its layout enables
            // it.
            liveOrPlan.setSelected(true);
            liveOrPlan.setText(details);
        }
    }

    @Override
    public int getViewType() {
        return RowType.ROW_STOPAREA_DETAILS.ordinal();
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on data, so two rows wrapping equal data are equal whatever their
        // context, region or listener.
        if (o == this) {
            return true;
        }

        if (o instanceof StopAreaDetailTextRow) {
            final StopAreaDetailTextRow areaRow = (StopAreaDetailTextRow) o;
            return data.equals(areaRow.data);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Passes the clicked view and this row, so the receiver can reach the row's data through
        // getData.
        if (listener != null) {
            listener.onViewClick(v, this);
        }
    }

    static class ViewHolder {
        final TextView text1;
        final TextView text2;
        final TextView text3;
        final ImageView image;
        final ImageView image2;
        final RadioButton rb;
        final View background;

        ViewHolder(TextView text1, TextView text2, TextView text3, ImageView image, ImageView image2, RadioButton radioButton, View background) {
            this.text1 = text1;
            this.text2 = text2;
            this.text3 = text3;
            this.image = image;
            this.image2 = image2;
            this.rb = radioButton;
            this.background = background;
        }
    }

    @Override
    public boolean isEnabled() {
        // Departure rows are always clickable.
        return true;
    }
}
