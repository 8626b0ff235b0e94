/*
 * Shows an array of ticket-type choices as list rows with radio buttons, one of them marked as
 * selected. getView reuses recycled row views through a ViewHolder kept in the view tag, fills in
 * the title, short info and price, and checks the radio button only at selectedRow. A tap stores
 * the new selection, redraws the list and then passes the chosen item and its position to the
 * callback.
 */
package se.obvonia.android.mobitime.payment.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import se.obvonia.android.helpers.RunSafe;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.payment.Models.TicketTypeSelectionItem;

public class TicketTypeAdapter extends ArrayAdapter<TicketTypeSelectionItem> {
    private Context context;
    private TicketTypeSelectionItem[] data;
    private IRowSelected callback;
    /**
     * Index of the checked row. A value outside the array, such as -1, leaves every radio button
     * unchecked.
     */
    private int selectedRow;

    public TicketTypeAdapter(Context context, TicketTypeSelectionItem[] data, IRowSelected callback, int selectedRow) {
        super(context, android.R.layout.simple_list_item_1, data);
        this.context = context;
        this.data = data;
        this.callback = callback;
        this.selectedRow = selectedRow;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered, and its holder goes into the
        // tag so later reuse skips the findViewById calls.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.urban_ticket_desc_price_selection_row, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final TicketTypeSelectionItem selectionItem = data[position];

        holder.txtTitle.setText(selectionItem.name);
        holder.txtShortInfo.setText(selectionItem.shortInfo);
        holder.txtPrice.setText(selectionItem.price);
        holder.rb.setChecked(position == selectedRow);
        RunSafe.setDebugContentDescription(selectionItem.name, holder.txtTitle);

        // The click listener is replaced on every bind, so a recycled view always reports the
        // position it currently shows.
        convertView.setOnClickListener(v -> {
            // Without a callback a tap changes nothing, not even the checked state.
            if (callback != null) {
                selectedRow = position;
                // Rebinding the visible rows moves the check mark to the tapped position before
                // the callback runs.
                notifyDataSetChanged();
                callback.onRowSelected(data[position], position);
            }
        });

        return convertView;
    }

    @Nullable
    @Override
    public TicketTypeSelectionItem getItem(int position) {
        // Indexes the array passed to the constructor; a position outside it throws
        // ArrayIndexOutOfBoundsException.
        return data[position];
    }

    public interface IRowSelected {
        void onRowSelected(TicketTypeSelectionItem selectionItem, int position);
    }

    private static class ViewHolder {
        public final TextView txtTitle;
        public final TextView txtShortInfo;
        public final TextView txtPrice;
        public final RadioButton rb;

        public ViewHolder(View root) {
            this.txtTitle = root.findViewById(R.id.textView1);
            this.txtShortInfo = root.findViewById(R.id.textView2);
            this.txtPrice = root.findViewById(R.id.textView3);
            this.rb = root.findViewById(R.id.checkbox);
        }
    }
}
