package se.obvonia.android.mobitime.journey.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.journey.Models.JourneyQuery;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;

/**
 * The list of the search fragment: its header view with the search form, then the recent searches.
 */
public class SeekAndBuyRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_DIVIDER = 1;
    public static final int TYPE_ITEM_JOURNEY = 2;

    private final List<RecyclerRow> rows;
    private final View headerView;
    private final IOnAction onActionCallback;
    private final int regionID;
    private final int colorA;
    private final int colorB;

    public SeekAndBuyRecyclerAdapter(Context context, List<RecyclerRow> rows, View headerView, int regionID, IOnAction callback) {
        this.rows = rows;
        this.headerView = headerView;
        this.regionID = regionID;
        this.onActionCallback = callback;

        colorA = ContextCompat.getColor(context, R.color.row_color_1);
        colorB = ContextCompat.getColor(context, R.color.row_color_2);
    }

    private void onRemoveRowData(RecyclerRow row) {
        int index = rows.indexOf(row);

        if (index != -1) {
            rows.remove(index);

            // The divider goes too when no search is left under it
            boolean isLastRow = true;
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (rows.get(i).type == TYPE_ITEM_JOURNEY) {
                    isLastRow = false;
                    break;
                }
            }

            if (isLastRow && index > 0 && rows.get(index - 1).type == TYPE_DIVIDER) {
                rows.remove(index - 1);
                notifyItemRangeRemoved(index + numExtras() - 1, 2);
            } else {
                notifyItemRemoved(index + numExtras());
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_HEADER:
                return new ViewHolderHeader(headerView);
            case TYPE_DIVIDER:
                return new ViewHolderDivider(inflater.inflate(R.layout.row_header, parent, false));
            case TYPE_ITEM_JOURNEY:
                return new ViewHolder(inflater.inflate(R.layout.seek_and_buy_row, parent, false));
            default:
                throw new RuntimeException("There is no viewType mathing the type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        final int fPosition = position - numExtras();

        switch (getItemViewType(position)) {
            case TYPE_DIVIDER:
                ((ViewHolderDivider) viewHolder).header.setText((String) rows.get(fPosition).data);
                break;
            case TYPE_ITEM_JOURNEY:
                final RecyclerRow row = rows.get(fPosition);
                final JourneyQuery journeyQuery = (JourneyQuery) row.data;
                ViewHolder holder = (ViewHolder) viewHolder;

                holder.textView1.setText(journeyQuery.from.toString());
                holder.textView2.setText(journeyQuery.to.toString());
                holder.background.setBackgroundColor(position % 2 == 0 ? colorA : colorB);

                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onActionCallback != null)
                            onActionCallback.onActionUse(journeyQuery, rows.indexOf(row));
                    }
                });

                holder.root.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Context context = new ContextThemeWrapper(v.getContext(), ActivityX.getDialogThemeID(regionID));
                        PopupMenu menu = new PopupMenu(context, v);
                        CompatHelper.inflateMenu(menu, R.menu.menu_journey_query);

                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (onActionCallback != null) {
                                    if (item.getItemId() == R.id.menu_remove) {
                                        onRemoveRowData(row);
                                        onActionCallback.onActionRemove(journeyQuery);
                                    } else if (item.getItemId() == R.id.menu_edit) {
                                        onActionCallback.onActionEdit(journeyQuery);
                                    }
                                }
                                return false;
                            }
                        });

                        menu.show();
                        return true;
                    }
                });
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (headerView != null) {
            if (position == 0) {
                return TYPE_HEADER;
            }
            return rows.get(position - 1).type;
        }
        return rows.get(position).type;
    }

    @Override
    public int getItemCount() {
        return numExtras() + (rows != null ? rows.size() : 0);
    }

    private int numExtras() {
        return headerView != null ? 1 : 0;
    }

    private class ViewHolderHeader extends RecyclerView.ViewHolder {
        public ViewHolderHeader(View itemView) {
            super(itemView);
        }
    }

    private class ViewHolderDivider extends RecyclerView.ViewHolder {
        public final TextView header;

        public ViewHolderDivider(View itemView) {
            super(itemView);
            header = (TextView) itemView.findViewById(R.id.textView1);
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final View background;
        public final TextView textView1;
        public final TextView textView2;

        public ViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            this.background = itemView.findViewById(R.id.background);
            this.textView1 = (TextView) itemView.findViewById(R.id.textView1);
            this.textView2 = (TextView) itemView.findViewById(R.id.textView2);
        }
    }

    public interface IOnAction {
        void onActionRemove(JourneyQuery journeyQuery);

        void onActionEdit(JourneyQuery journeyQuery);

        void onActionUse(JourneyQuery journeyQuery, int position);
    }
}
