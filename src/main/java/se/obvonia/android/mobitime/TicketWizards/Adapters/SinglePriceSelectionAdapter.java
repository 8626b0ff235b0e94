package se.obvonia.android.mobitime.TicketWizards.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import se.obvonia.android.helpers.RunSafe;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;

public class SinglePriceSelectionAdapter extends ArrayAdapter<JourneyPrice> {

    public interface IRowSelected {
        void onRowSelected(JourneyPrice price, int index);
    }

    private final Context context;
    private final JourneyPrice[] data;
    private final IRowSelected callback;
    private final int layout;
    private final int count;
    private int selectedRow;

    public SinglePriceSelectionAdapter(Context context, JourneyPrice[] data, IRowSelected callback, int selectedRow, int layout, int regionId, int count) {
        super(context, android.R.layout.simple_list_item_1, data);
        this.context = context;
        this.data = data;
        this.callback = callback;
        this.selectedRow = selectedRow;
        this.layout = layout;
        this.count = count;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JourneyPrice price = data[position];
        holder.txtTitle.setText(price.typename);
        holder.txtPrice.setText(price.toPriceAmount(count));
        holder.rb.setChecked(position == selectedRow);
        RunSafe.setDebugContentDescription(price.typename, holder.txtTitle);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    selectedRow = position;
                    notifyDataSetChanged();
                    callback.onRowSelected(data[position], position);
                }
            }
        });
        return convertView;
    }

    @Override
    public JourneyPrice getItem(int position) {
        return data[position];
    }

    private static class ViewHolder {
        final TextView txtTitle;
        final TextView txtPrice;
        final RadioButton rb;

        ViewHolder(View root) {
            txtTitle = root.findViewById(R.id.textView1);
            txtPrice = root.findViewById(R.id.textView2);
            rb = root.findViewById(R.id.checkbox);
        }
    }
}
