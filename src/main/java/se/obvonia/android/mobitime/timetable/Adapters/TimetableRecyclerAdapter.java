/*
 * Shows timetables in a RecyclerView, optionally preceded by a single header view supplied by the
 * caller. Each RecyclerRow is either a divider holding a string or a timetable holding a
 * TimetableReference. When a header exists, adapter positions run one ahead of list indexes, which
 * numExtras and the position - 1 shifts account for. Tapping a timetable hands it to the IOnAction
 * callback, and a long press offers a remove menu that deletes the row here and then notifies the
 * callback.
 */
package se.obvonia.android.mobitime.timetable.Adapters;

import android.content.Context;
import android.content.res.ColorStateList;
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
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.timetable.Models.TimeTablePreferences;
import se.obvonia.android.mobitime.timetable.Models.TimetableReference;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;
import se.obvonia.customui.FallbackImageView;
import se.obvonia.util.XUtils;

public class TimetableRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the caller's own list, so removals made here change the caller's list too.
     */
    private final List<RecyclerRow> rows;
    /**
     * May be null; then there is no header row and adapter positions equal list indexes.
     */
    private final View headerView;
    private IOnAction onActionCallback;
    private List<Region> regions;
    private int regionID;
    private int colorA;
    private int colorB;

    public TimetableRecyclerAdapter(Context context, List<RecyclerRow> rows, List<Region> regions, View headerView, int regionID, IOnAction callback) {
        this.rows = rows;
        this.regionID = regionID;
        this.onActionCallback = callback;
        this.headerView = headerView;
        this.regions = regions;

        // Alternating background colours for timetable rows, read once at construction.
        colorA = ContextCompat.getColor(context, R.color.row_color_1);
        colorB = ContextCompat.getColor(context, R.color.row_color_2);
    }

    private void onRemoveRowData(RecyclerRow row) {
        // Found by equals on the row; -1 means the row is no longer in the list, and then nothing
        // changes.
        int index = rows.indexOf(row);

        if(index != -1) {
            rows.remove(index);

            // Check whether any timetable row is left. If none is, the
            // divider above the removed row is removed as well.
            boolean isLastRow = true;
            for(int i = rows.size() - 1; i >= 0; i--) {
                if(rows.get(i).type == TYPE_ITEM_TIMETABLE) {
                    isLastRow = false;
                    break;
                }
            }

            if(isLastRow) {
                // The row just before the removed one is taken to be its divider and removed too.
                rows.remove(index - 1);
                // With a header, removing list index 3 also removes index 2; these are adapter
                // positions 4 and 3, so the range starts at 3 + 1 - 1 = 3 with a count of 2.
                notifyItemRangeRemoved(index + numExtras() - 1, 2);
            } else {
                // With a header, list index 3 is adapter position 4.
                notifyItemRemoved(index + numExtras());
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_DIVIDER) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_header, parent, false);

            holder = new ViewHolderDivider(itemView);
        } else if (viewType == TYPE_ITEM_TIMETABLE) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recent_timetable_row, parent, false);

            holder = new ViewHolder(itemView);
        } else if(viewType == TYPE_HEADER) {
            // Wraps the caller's header view itself rather than inflating a layout.
            holder = new ViewHolderHeader(headerView);
        } else {
            throw new RuntimeException("There is no viewType mathing the type: " + viewType);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // List index for this position. The header type has no case in the switch below, so a
        // header is never bound here.
        int fPosition = headerView != null ? position - 1 : position;

        int type = getItemViewType(position);

        switch(type) {
            case TYPE_DIVIDER:
                ((ViewHolderDivider) viewHolder).header.setText((String) rows.get(fPosition).data);
                break;
            case TYPE_ITEM_TIMETABLE:
                final RecyclerRow row = rows.get(fPosition);
                
                ViewHolder holder = (ViewHolder) viewHolder;
                
                final TimetableReference timetableReference = (TimetableReference) row.data;
                Region region = ActivityX.findRegion(regions, timetableReference.region);
                
                holder.textView1.setText(timetableReference.name);
                holder.textView2.setText(region.name);

                // time table icon
                holder.imageView.setResource(timetableReference.region, Region.MAIN_ICON_NAME_NORMAL);

                // The stripe follows the adapter position, so the header and divider rows also
                // count; with a header, the first list row at position 1 gets colorB.
                if(position % 2 == 0){
                    holder.background.setBackgroundColor(colorA);
                } else {
                    holder.background.setBackgroundColor(colorB);
                }
                
                // Mark the timetable when its checksum no longer matches the stored one
                holder.textView1.setTextColor(holder.defaultTextColor1);
                // Checksums are compared only for regions whose flags have the bit with value 4
                // set.
                if((region.flags & 4) != 0){
                    try {
                        byte[] checksum = timetableReference.getResourceIdentifier().getValidityChecksum(0L);
                        
                        TimeTablePreferences tp = timetableReference.timeTablePreferences;
                        
                        // The title takes the error colour only when both checksums exist and
                        // differ; any exception in the lookup leaves the default colour.
                        if(checksum != null && tp != null && !XUtils.equals(checksum, tp.checksum)){
                            holder.textView1.setTextColor(ContextCompat.getColor(holder.root.getContext(), R.color.error));
                        }
                    } catch (Exception ignore){}
                }

                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no callback set, taps do nothing.
                        if (onActionCallback != null)
                            onActionCallback.onActionUseTimetable(timetableReference);
                    }
                });

                holder.root.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Show a pop-up menu when the user long-presses the timetable tile
                        Context context = new ContextThemeWrapper(v.getContext(), ActivityX.getDialogThemeID(regionID));
                        PopupMenu menu = new PopupMenu(context, v);

                        CompatHelper.inflateMenu(menu, R.menu.menu_remove);

                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (onActionCallback != null) {
                                    if (item.getItemId() == R.id.menu_remove) {
                                        // The row is removed and the adapter notified before the
                                        // callback runs, so the callback sees the list without it.
                                        onRemoveRowData(row);
                                        onActionCallback.onActionRemove(timetableReference);
                                    }
                                }
                                // Returning false reports the menu click as not consumed.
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
        if(headerView != null) {
            if (isPositionHeader(position)) {
                return TYPE_HEADER;
            }

            // Position 0 is the header, so the list index is one less than the position.
            RecyclerRow item = rows.get(position - 1);

            return item.type;
        } else {
            return rows.get(position).type;
        }
    }

    @Override
    public int getItemCount() {
        // The header counts as one extra item on top of the rows.
        return numExtras() + (rows != null ? rows.size() : 0);
    }

    private int numExtras() {
        return headerView != null ? 1 : 0;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * Row types in the list are compared with these values, so divider rows carry 1 and timetable
     * rows carry 2, while 0 is reserved for the header.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_DIVIDER = 1;
    public static final int TYPE_ITEM_TIMETABLE = 2;

    private class ViewHolderDivider extends RecyclerView.ViewHolder {
        public final TextView header;

        public ViewHolderDivider(View itemView) {
            super(itemView);
            header = (TextView) itemView.findViewById(R.id.textView1);
        }
    }

    private class ViewHolderHeader extends RecyclerView.ViewHolder {
        private final View view;

        public ViewHolderHeader(View itemView) {
            super(itemView);
            view = itemView;
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView textView1;
        public final TextView textView2;
        public final FallbackImageView imageView;
        public final View background;
        public final ColorStateList defaultTextColor1;

        public ViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            this.textView1 = (TextView) itemView.findViewById(R.id.textView1);
            // Captured when the holder is created, so a recycled row can return to this colour
            // after showing the error colour.
            this.defaultTextColor1 = this.textView1.getTextColors();
            this.textView2 = (TextView) itemView.findViewById(R.id.textView2);
            this.imageView = (FallbackImageView) itemView.findViewById(R.id.fallbackImageView1);
            this.background = itemView.findViewById(R.id.background);
        }
    }

    /**
     * Receives the two user actions on a timetable row: removal chosen from the long-press menu,
     * and a plain tap.
     */
    public interface IOnAction {
        void onActionRemove(TimetableReference timetable);
        void onActionUseTimetable(TimetableReference timetable);
    }
}
