package se.obvonia.android.mobitime.journey.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.mobitime.journey.ClientSettings;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.customui.headerlistview.SectionAdapter;
import se.obvonia.customui.listdata.DividerData;
import se.obvonia.customui.listdata.JourneyPriceData;
import se.obvonia.customui.listdata.ListData;
import se.obvonia.customui.listdata.TextData;
import se.obvonia.customui.listrows.HeaderListDividerRow;
import se.obvonia.customui.listrows.JourneyNoDepartureRow;
import se.obvonia.customui.listrows.JourneyPriceListRow;
import se.obvonia.customui.listrows.Row;

/**
 * The journeys of the price list in one section per day: each divider starts a section whose
 * header it is, the journeys (or the no-departures text) after it are its rows.
 */
public class JourneyPriceListSectionAdapter extends SectionAdapter {

    private final List<HeaderListDividerRow> headers = new ArrayList<>();
    private final List<List<Row>> sections = new ArrayList<>();
    private final IOnItemClicked callback;

    public JourneyPriceListSectionAdapter(Context context, List<ListData> rows, ClientSettings clientSettings, boolean hidePrice, int regionID, List<RegionJourneyTicketCode> ticketCodes, IOnItemClicked callback) {
        this.callback = callback;

        final LayoutInflater inflater = LayoutInflater.from(context);
        final byte roundingType = clientSettings != null ? clientSettings.minute_rounding_type : ClientSettings.MINUTE_ROUNDING_TYPE_FLOOR;

        List<Row> section = null;
        for (ListData data : rows) {
            if (data instanceof DividerData) {
                headers.add(new HeaderListDividerRow(inflater, (DividerData) data));
                section = new ArrayList<>();
                sections.add(section);
            } else if (data instanceof JourneyPriceData) {
                section.add(new JourneyPriceListRow(inflater, (JourneyPriceData) data, roundingType, regionID, hidePrice, ticketCodes));
            } else if (data instanceof TextData) {
                section.add(new JourneyNoDepartureRow(inflater, (TextData) data));
            }
        }
    }

    @Override
    public int numberOfSections() {
        return sections.size();
    }

    @Override
    public int numberOfRows(int section) {
        return sections.get(section).size();
    }

    @Override
    public Object getRowItem(int section, int row) {
        return sections.get(section).get(row);
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {
        return sections.get(section).get(row).getView(false, convertView, row);
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        return true;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        return headers.get(section).getView(false, convertView, section);
    }

    @Override
    public Object getSectionHeaderItem(int section) {
        return headers.get(section);
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position) && ((Row) getItem(position)).isEnabled();
    }

    @Override
    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
        Row item = sections.get(section).get(row);
        if (item.isEnabled() && callback != null) {
            callback.onClick(item);
        }
    }

    public interface IOnItemClicked {
        void onClick(Row row);
    }
}
