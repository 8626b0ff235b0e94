/*
 * Renders a single, non-clickable text row using the no-departure layout, filled from the first
 * entry of a TextData. getView reuses a recycled view only if its tag is this class's Holder;
 * otherwise it inflates the layout without attaching it to a parent and caches the TextView.
 */
package se.obvonia.customui.listrows;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.listdata.TextData;

public class JourneyNoDepartureRow implements Row {
    private final LayoutInflater inflater;
    private TextData data;

    public JourneyNoDepartureRow(LayoutInflater inflater, TextData data) {
        this.inflater = inflater;
        this.data = data;
    }


    @Override
    public View getView(boolean isSelected, View convertView, int position) {
        Holder holder;

        if (convertView != null && convertView.getTag() instanceof Holder) {
            holder = (Holder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.no_departure_row, null, false);
            holder = new Holder();
            holder.txtTitle = (TextView) convertView.findViewById(R.id.textView);
            convertView.setTag(holder);
        }


        TextData localData = data;
        // Only text[0] is shown, so data must hold at least one entry.
        holder.txtTitle.setText(localData.text[0]);

        return convertView;
    }



    @Override
    public TextData getData() {
        return data;
    }

    @Override
    public int getViewType() {
        return RowType.NO_DEPARTURES_ROW.ordinal();
    }

    @Override
    public boolean isEnabled() {
        // Always false, so the adapter never lets this row be selected.
        return false;
    }

    static class Holder {
        TextView txtTitle;
    }
}
