package se.obvonia.android.mobitime.journey.Fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.List;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.mobitime.Deviations.Models.Deviation;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.ClientSettings;
import se.obvonia.android.mobitime.journey.Coordinate;
import se.obvonia.android.mobitime.journey.JourneyNode;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.journey.Models.JourneyPathTaskResult;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.journey.Tasks.FetchJourneyPathTask;
import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.stoparea.Models.RealTime;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.android.util.LocationHandler;
import se.obvonia.customui.FallbackImageView;
import se.obvonia.customui.listrows.StopAreaTextRow;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

/**
 * One journey of the result list: its times, its links stop by stop, its price and what can be done with it.
 */
public class JourneyDetailsFragment2 extends XFragment implements FetchJourneyPathTask.IOnPathDownloaded {

    public static final String TAG = "JourneyDetailsFragment2.TAG";

    private static final int FEATURE_MAP = 1024;
    private static final int TICKET_FLAG_REFUNDED = 2;

    private Journey journey;
    private ClientSettings clientSettings;
    private List<RegionJourneyTicketCode> ticketCodes;
    private String noPricesMessage;
    private IOnAction callback;
    private FetchJourneyPathTask fetchJourneyPathTask;

    private TextView tvDepArr;
    private TextView tvTravelTime;
    private TextView tvChanges;
    private TextView tvPrice;
    private Button btnChangePrice;
    private Button btnMap;
    private TableLayout linkContainer;

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        try {
            callback = (IOnAction) context;
        } catch (ClassCastException e) {
            // The host doesn't have to implement the callback.
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        journey = (Journey) args.getSerializable("key_journey");
        clientSettings = (ClientSettings) args.getSerializable("key_client_settings");
        ticketCodes = (List<RegionJourneyTicketCode>) args.getSerializable("key_price_list");
        noPricesMessage = args.getString("key_no_prices_msg");

        View v = inflater.inflate(R.layout.journey_details_fragment, container, false);
        tvDepArr = (TextView) v.findViewById(R.id.tvDepArr);
        tvTravelTime = (TextView) v.findViewById(R.id.tvTravelTime);
        tvChanges = (TextView) v.findViewById(R.id.tvChanges);
        tvPrice = (TextView) v.findViewById(R.id.tvPrice);
        linkContainer = (TableLayout) v.findViewById(R.id.linkContainer);
        btnChangePrice = (Button) v.findViewById(R.id.btnChangePrice);
        btnMap = (Button) v.findViewById(R.id.btnMap);

        btnChangePrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null)
                    callback.onChangePrice();
            }
        });
        v.findViewById(R.id.btnBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null)
                    callback.onBuyJourney(journey);
            }
        });
        v.findViewById(R.id.btnCalendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null)
                    callback.onShareToCalendar(journey);
            }
        });
        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null)
                    callback.onShowLargeMap(journey);
            }
        });
        btnMap.setVisibility(hasMap(getRegion()) ? View.VISIBLE : View.GONE);

        updateUI();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (fetchJourneyPathTask != null) {
            fetchJourneyPathTask.cancel(true);
            fetchJourneyPathTask = null;
        }
    }

    /**
     * Starts the position updates, so that the journey map has the position when opened; the host stops them when paused.
     */
    public void onLocationPermissionGranted() {
        LocationHandler.getInstance().onResume(CompatHelper.getContext(this));
    }

    public static boolean hasJourneyVehicleOnMap(Region region) {
        return MapFragment.hasJourneyVehicleOnMap(region);
    }

    private static boolean hasMap(Region region) {
        return hasJourneyVehicleOnMap(region) || ActivityX.regionHasFeature(region.features, FEATURE_MAP);
    }

    /**
     * Fetches the map path of the journey ahead, so that the journey map opens with it.
     */
    public void initMap() {
        if (journey == null || journey.path != null || fetchJourneyPathTask != null || !isAdded() || !hasMap(getRegion()))
            return;
        final String jlc = getArguments().getString("key_journey_list_code");
        if (jlc == null)
            return;
        fetchJourneyPathTask = new FetchJourneyPathTask(this);
        fetchJourneyPathTask.execute("/cgi/mtc/jmp?r=" + getRegionID() + "&t=WGS84&rk=" + StringUtils.urlEncode(jlc) + "&s=" + journey.seqno + "&ver=3");
    }

    @Override
    public void onDownloaded(JourneyPathTaskResult result) {
        fetchJourneyPathTask = null;
        if (result != null && result.resultCode == 1) {
            journey.path = (JourneyMapPath) result.data;
        }
    }

    public void setTicketListCodes(List<RegionJourneyTicketCode> ticketCodes) {
        this.ticketCodes = ticketCodes;
        getArguments().putSerializable("key_price_list", (Serializable) ticketCodes);
        if (tvPrice != null)
            updatePrice();
    }

    public void setJourney(Journey journey) {
        this.journey = journey;
        getArguments().putSerializable("key_journey", journey);
        if (tvDepArr != null)
            updateUI();
    }

    /**
     * A refunded ticket no longer covers the journey.
     */
    public void onTicketRefunded(PatternTicketPreview ticketPreview) {
        if ((ticketPreview.flags & TICKET_FLAG_REFUNDED) != 0 && journey.ticketSession != null
                && XUtils.equals(journey.ticketSession, ticketPreview.session)) {
            journey.ticketSession = null;
        }
        if (tvDepArr != null)
            updateUI();
    }

    private void updateUI() {
        tvDepArr.setText(journey.getDepTime() + " - " + journey.getArrTime());
        tvTravelTime.setText(journey.getDuration());
        tvChanges.setText(getString(R.string.journey_details_changes, journey.changes));

        final int color = ContextCompat.getColor(CompatHelper.getContext(this), R.color.textColorDefault);
        final View.OnClickListener onBookClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null)
                    callback.onCallForTrafic(journey, journey.indexOfLink((JourneyLink) view.getTag()));
            }
        };

        linkContainer.removeAllViews();
        final JourneyLink[] links = journey.links;
        for (int i = 0; i < links.length; i++) {
            inflateLinklayoutAndAddToContainer(getRegionID(), links[i], linkContainer, false, i == links.length - 1, color, clientSettings, onBookClick, false);
        }
        inflateLinklayoutAndAddToContainer(getRegionID(), links[links.length - 1], linkContainer, true, true, color, clientSettings, onBookClick, false);

        updatePrice();
    }

    private void updatePrice() {
        if (journey.hasPrices()) {
            tvPrice.setText(journey.getQuantityTypeAndPriceString(ticketCodes));
            btnChangePrice.setEnabled(true);
        } else {
            String label = clientSettings != null ? clientSettings.no_prices_label : null;
            tvPrice.setText(label != null ? label : noPricesMessage != null ? noPricesMessage : getString(R.string.tr_16_104));
            btnChangePrice.setEnabled(false);
        }
    }

    /**
     * Adds a row of a journey link to the table: where and when the link departs, its line, deviations and booking,
     * or, for the last row, where and when it arrives.
     *
     * @param last        the row shows the arrival of the link instead of its departure
     * @param oldlast     the link is the last one shown, no change follows it
     * @param color       text colour of time and stop
     * @param onBookClick called with the link as the view's tag when its call-up traffic is to be booked; no booking button when null
     * @param isOsmSdkInstalled a map app can show the stop when its name is tapped
     */
    public static void inflateLinklayoutAndAddToContainer(final int regionID, final JourneyLink link, final TableLayout container, final boolean last, final boolean oldlast,
                                                          final int color, final ClientSettings clientSettings, final View.OnClickListener onBookClick, final boolean isOsmSdkInstalled) {
        final Context context = container.getContext();
        final View row = LayoutInflater.from(context).inflate(R.layout.journey_link_row, container, false);
        final TextView tvTime = (TextView) row.findViewById(R.id.tvTime);
        final TextView tvStopArea = (TextView) row.findViewById(R.id.tvStopArea);
        final TextView tvLine = (TextView) row.findViewById(R.id.tvLine);
        final TextView tvArrival = (TextView) row.findViewById(R.id.tvArrival);
        final TextView tvDeviations = (TextView) row.findViewById(R.id.tvDeviations);
        final FallbackImageView lineTypeImage = (FallbackImageView) row.findViewById(R.id.fallbackImageView1);
        final Button btnBook = (Button) row.findViewById(R.id.btnBook);

        final byte roundingType = clientSettings != null ? clientSettings.minute_rounding_type : ClientSettings.MINUTE_ROUNDING_TYPE_FLOOR;
        final JourneyNode node = last ? link.to : link.from;
        final RealTime realTime = last ? link.getArrRealtime() : link.getDepRealtime();

        String stopName = node.getName();
        if (node.getStopPoint() != null)
            stopName += " " + node.getStopPoint();
        tvStopArea.setText(stopName);
        tvStopArea.setTextColor(color);

        String time = node.getTime();
        tvTime.setTextColor(color);
        if (realTime != null) {
            tvTime.setTextColor(StopAreaTextRow.getRealTimeTextColor(context, realTime, color));
            if (realTime.getTimeMS() != 0)
                time = realTime.toClock(roundingType);
        } else if (last ? link.isArrApproximated() : link.isDepApproximated()) {
            tvTime.setTypeface(Typeface.SERIF, Typeface.BOLD_ITALIC);
        }
        if (link.is_canceled) {
            tvTime.setPaintFlags(tvTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            tvTime.setTextColor(StopAreaTextRow.getRealTimeTextColor(context, realTime, color, true));
        }
        tvTime.setText(time);

        if (isOsmSdkInstalled && node.stop_area != null && node.stop_area.coordinate != null) {
            final Coordinate coordinate = node.stop_area.coordinate;
            final String name = node.getName();
            tvStopArea.setPaintFlags(tvStopArea.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tvStopArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String position = coordinate.latitude + "," + coordinate.longitude;
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + position + "?q=" + position + "(" + Uri.encode(name) + ")"));
                    if (intent.resolveActivity(context.getPackageManager()) != null)
                        context.startActivity(intent);
                }
            });
        }

        if (last) {
            tvLine.setVisibility(View.GONE);
            tvArrival.setVisibility(View.GONE);
            tvDeviations.setVisibility(View.GONE);
            lineTypeImage.setVisibility(View.GONE);
            btnBook.setVisibility(View.GONE);
        } else {
            String line = link.getLineString();
            if (link.call_trip)
                line += " " + (clientSettings != null && clientSettings.rtm_char != null ? clientSettings.rtm_char : "A");
            tvLine.setText(line);

            if (!oldlast) {
                tvArrival.setText(context.getString(R.string.tr_16_116) + " " + link.getArrtime() + " " + link.to.getName());
            } else {
                tvArrival.setVisibility(View.GONE);
            }

            final Deviation.Image typeImage = link.journeyLine != null ? link.journeyLine.type_image : null;
            if (typeImage != null && typeImage.width > 0 && typeImage.height > 0) {
                final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
                final int width = height * typeImage.width / typeImage.height;
                lineTypeImage.getLayoutParams().width = width;
                lineTypeImage.getLayoutParams().height = height;
                lineTypeImage.setResource(regionID, typeImage.path + "/" + width + "x" + height + ".jpg", true);
                lineTypeImage.setContentDescription(typeImage.altText);
            } else {
                lineTypeImage.setVisibility(View.GONE);
            }

            final StringBuilder deviations = new StringBuilder();
            if (link.deviations != null) {
                for (Deviation deviation : link.deviations) {
                    appendLine(deviations, deviation.header);
                    appendLine(deviations, deviation.getDeviationSimpleText());
                }
            }
            if (link.getNotes() != null) {
                for (Note note : link.getNotes()) {
                    appendLine(deviations, new Deviation(note).getDeviationSimpleText());
                }
            }
            if (deviations.length() > 0)
                tvDeviations.setText(deviations.toString());
            else
                tvDeviations.setVisibility(View.GONE);

            if (link.isBookable() && onBookClick != null) {
                if (link.isBooked()) {
                    btnBook.setText(context.getString(R.string.tr_16_665) + " " + link.getBookedOrderNumber());
                    btnBook.setEnabled(false);
                } else {
                    btnBook.setText(R.string.tr_16_492);
                    btnBook.setTag(link);
                    btnBook.setOnClickListener(onBookClick);
                }
            } else {
                btnBook.setVisibility(View.GONE);
            }
        }

        container.addView(row);
    }

    private static void appendLine(StringBuilder builder, String text) {
        if (text == null || text.length() == 0)
            return;
        if (builder.length() > 0)
            builder.append('\n');
        builder.append(text);
    }

    public interface IOnAction {
        void onUpdatePage(int pageNr);

        void onChangePrice();

        void onShowLargeMap(Journey journey);

        void onBuyJourney(Journey journey);

        void onCallForTrafic(Journey journey, int linkIndex);

        void onShareToCalendar(Journey journey);
    }
}
