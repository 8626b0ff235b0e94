package se.obvonia.android.mobitime.stoparea.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.util.datamodels.CommandX;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;

/**
 * Rows of the stop area search: commands (type 0), layer points (type 1), group headers (type 3)
 * and a command with a map button beside it (type 4, data is two commands).
 */
public class FindStopAreaRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<RecyclerRow> rows;
    private final List<Region> regions;
    private final int primaryDarkColor;
    private final boolean stripRegions;
    private final int regionID;
    private final IOnAction onActionCallback;
    private final int colorA;
    private final int colorB;

    public FindStopAreaRecyclerAdapter(Context context, List<RecyclerRow> rows, List<Region> regions, int primaryDarkColor, boolean stripRegions, int regionID, IOnAction callback) {
        this.rows = rows;
        this.regions = regions;
        this.primaryDarkColor = primaryDarkColor;
        this.stripRegions = stripRegions;
        this.regionID = regionID;
        this.onActionCallback = callback;

        colorA = ContextCompat.getColor(context, R.color.row_color_1);
        colorB = ContextCompat.getColor(context, R.color.row_color_2);
    }

    private void onRemoveRowData(RecyclerRow row) {
        int index = rows.indexOf(row);

        if (index != -1) {
            rows.remove(index);

            // The header goes too when the removed row was the last one of its group
            boolean groupEmpty = index > 0 && rows.get(index - 1).type == TYPE_HEADER
                    && (index == rows.size() || rows.get(index).type != TYPE_LAYERPOINT);

            if (groupEmpty) {
                rows.remove(index - 1);
                notifyItemRangeRemoved(index - 1, 2);
            } else {
                notifyItemRemoved(index);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_HEADER:
                return new ViewHolderHeader(inflater.inflate(R.layout.row_header, parent, false));
            case TYPE_LAYERPOINT:
                return new ViewHolder(inflater.inflate(R.layout.find_stoparea_row, parent, false));
            case TYPE_COMMAND:
            case TYPE_COMMAND_MAP:
                return new ViewHolderCommand(inflater.inflate(R.layout.find_stoparea_command_row, parent, false));
            default:
                throw new RuntimeException("There is no viewType matching the type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final RecyclerRow row = rows.get(position);

        switch (row.type) {
            case TYPE_HEADER: {
                ViewHolderHeader holder = (ViewHolderHeader) viewHolder;
                holder.header.setText((String) row.data);
                holder.header.setTextColor(primaryDarkColor);
                break;
            }
            case TYPE_COMMAND: {
                final CommandX command = (CommandX) row.data;
                ViewHolderCommand holder = (ViewHolderCommand) viewHolder;
                bindCommand(holder, command);
                holder.mapButton.setVisibility(View.GONE);
                holder.mapButton.setOnClickListener(null);
                break;
            }
            case TYPE_COMMAND_MAP: {
                final CommandX[] commands = (CommandX[]) row.data;
                ViewHolderCommand holder = (ViewHolderCommand) viewHolder;
                bindCommand(holder, commands[0]);
                holder.mapButton.setVisibility(View.VISIBLE);
                holder.mapButton.setColorFilter(primaryDarkColor);
                holder.mapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onActionCallback != null)
                            onActionCallback.onCommand(commands[1]);
                    }
                });
                break;
            }
            case TYPE_LAYERPOINT: {
                final LayerPoint layerPoint = (LayerPoint) row.data;
                ViewHolder holder = (ViewHolder) viewHolder;
                Region region = ActivityX.findRegion(regions, layerPoint.region);

                holder.textView1.setText(layerPoint.name);
                if (!stripRegions && region.name != null) {
                    holder.textView2.setVisibility(View.VISIBLE);
                    holder.textView2.setText(region.name);
                } else {
                    holder.textView2.setVisibility(View.GONE);
                }

                if (position % 2 == 0) {
                    holder.background.setBackgroundColor(colorA);
                } else {
                    holder.background.setBackgroundColor(colorB);
                }

                // 0x400: region feature flag for the stop area map
                if ((region.features & 0x400) != 0) {
                    holder.mapButton.setVisibility(View.VISIBLE);
                    holder.mapButton.setColorFilter(primaryDarkColor);
                    holder.mapButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onActionCallback != null)
                                onActionCallback.onShowLayerpointOnMap(layerPoint);
                        }
                    });
                } else {
                    holder.mapButton.setVisibility(View.GONE);
                    holder.mapButton.setOnClickListener(null);
                }

                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onActionCallback != null)
                            onActionCallback.onUseLayerpoint(layerPoint);
                    }
                });

                holder.root.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Context context = new ContextThemeWrapper(v.getContext(), ActivityX.getDialogThemeID(regionID));
                        PopupMenu menu = new PopupMenu(context, v);

                        CompatHelper.inflateMenu(menu, R.menu.menu_remove);

                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getItemId() == R.id.menu_remove) {
                                    onRemoveRowData(row);
                                    if (onActionCallback != null)
                                        onActionCallback.onRemove(layerPoint);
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
    }

    private void bindCommand(ViewHolderCommand holder, final CommandX command) {
        holder.textView1.setText(command.label);
        holder.textView1.setTextColor(primaryDarkColor);
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionCallback != null)
                    onActionCallback.onCommand(command);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    @Override
    public int getItemCount() {
        return rows != null ? rows.size() : 0;
    }

    public static final int TYPE_COMMAND = 0;
    public static final int TYPE_LAYERPOINT = 1;
    public static final int TYPE_HEADER = 3;
    public static final int TYPE_COMMAND_MAP = 4;

    private static class ViewHolderHeader extends RecyclerView.ViewHolder {
        public final TextView header;

        public ViewHolderHeader(View itemView) {
            super(itemView);
            header = (TextView) itemView.findViewById(R.id.textView1);
        }
    }

    private static class ViewHolderCommand extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView textView1;
        public final ImageView mapButton;

        public ViewHolderCommand(View itemView) {
            super(itemView);
            root = itemView;
            textView1 = (TextView) itemView.findViewById(R.id.textView1);
            mapButton = (ImageView) itemView.findViewById(R.id.imageView1);
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView textView1;
        public final TextView textView2;
        public final ImageView mapButton;
        public final View background;

        public ViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            textView1 = (TextView) itemView.findViewById(R.id.textView1);
            textView2 = (TextView) itemView.findViewById(R.id.textView2);
            mapButton = (ImageView) itemView.findViewById(R.id.imageView1);
            background = itemView.findViewById(R.id.background);
        }
    }

    public interface IOnAction {
        void onShowLayerpointOnMap(LayerPoint layerPoint);

        void onUseLayerpoint(LayerPoint layerPoint);

        void onRemove(LayerPoint layerPoint);

        void onCommand(CommandX commandX);
    }
}
