package se.obvonia.android.mobitime.TicketWizards.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.RunSafe;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Models.SelectionDataItem;

public class MultiSelectionListAdapter extends RecyclerView.Adapter<MultiSelectionListAdapter.ViewHolder> {

    public interface IOnItemSelectedListener {
        void onItemSelected(SelectionDataItem item);
    }

    private final SelectionDataItem[] items;
    private final int rowLayoutId;
    private final IOnItemSelectedListener listener;

    public MultiSelectionListAdapter(SelectionDataItem[] items, int rowLayoutId, IOnItemSelectedListener listener) {
        this.items = items != null ? items : new SelectionDataItem[0];
        this.rowLayoutId = rowLayoutId;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayoutId, parent, false);
        return new ViewHolder(view, rowLayoutId == R.layout.multi_selection_row_wizard_card);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final SelectionDataItem item = items[position];
        holder.tvTitle.setText(item.label);
        RunSafe.setDebugContentDescription(item.label, holder.tvTitle);
        if (holder.imageView != null) {
            holder.imageView.setImageResource(item.selected ? R.drawable.ic_checked : R.drawable.ic_unchecked);
        } else {
            holder.checkBox.setChecked(item.selected);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.selected = !item.selected;
                notifyItemChanged(holder.getAdapterPosition());
                if (listener != null) {
                    listener.onItemSelected(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public List<Integer> getSelections() {
        List<Integer> selections = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (items[i].selected) {
                selections.add(i);
            }
        }
        return selections;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTitle;
        final CompoundButton checkBox;
        final ImageView imageView;

        ViewHolder(View view, boolean wizardCard) {
            super(view);
            if (wizardCard) {
                tvTitle = view.findViewById(R.id.textView);
                imageView = view.findViewById(R.id.imageView);
                checkBox = null;
            } else {
                tvTitle = view.findViewById(R.id.textView1);
                checkBox = view.findViewById(R.id.checkbox);
                imageView = null;
            }
        }
    }
}
