/*
 * Shows menu entries in a RecyclerView, optionally preceded by one header view at adapter position
 * 0. Each row's view type comes from its RecyclerRow. Item rows are inflated from the main menu
 * row layout, filled from the MobiTimeMenuItem in the row's data and given a selector in the
 * selection color. Taps are forwarded to the IOnAction callback with the item's index in the rows
 * list.
 */
package se.obvonia.android.mobitime.main.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.Models.MobiTimeMenuItem;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;

public class MainMenuRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    /**
     * The backing list is read on every count, type and bind call and is held by reference, so
     * whoever changes it must also notify the adapter.
     */
    private List<RecyclerRow> rows;
    /**
     * When non-null, this view takes adapter position 0 and shifts every row down by one; each
     * header holder wraps this same view instance.
     */
    private View headerView;
    private IOnAction callback;
    private int selectionColor;

    public interface IOnAction {
        void onAction(MobiTimeMenuItem data, int position);
    }
	
	public MainMenuRecyclerAdapter(List<RecyclerRow> rows, int selectionColor, IOnAction callback) {
        this.rows = rows;
        this.callback = callback;
        this.selectionColor = selectionColor;
	}

    private class ViewHolder extends RecyclerView.ViewHolder
    {
        public final View root;
        public final TextView textView1;
        public final TextView textView2;
        public final ImageView imageView;
        public final ImageView imageViewExtra;

        public ViewHolder(View view) {
            super(view);

            this.root = view;
            this.textView1 = (TextView) view.findViewById(R.id.title);
            this.textView2 = (TextView) view.findViewById(R.id.count);
            this.imageView = (ImageView) view.findViewById(R.id.imageView);
            this.imageViewExtra = (ImageView) view.findViewById(R.id.imageView2);
        }

    }


    private class ViewHolderHeader extends RecyclerView.ViewHolder
    {
        private final View view;

        public ViewHolderHeader(View view) {
            super(view);
            this.view = view;
        }
    }

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_HEADER) {
            return new ViewHolderHeader(headerView);
        } else if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_menu_row, parent, false);
            return new ViewHolder(view);
        }

        // Only types 0 and 1 get a holder; a row carrying any other type fails here when its
        // holder is created.
        throw new RuntimeException("There is no viewType mathing the type: " + viewType);
	}
	
	@Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Converts the adapter position to an index in rows: with a header, position 3 maps to
        // rows.get(2).
        int realPosition = position;

        if (headerView != null) {
            realPosition--;
        }

        // Header holders need no binding, so only item rows are filled in.
        if (getItemViewType(position) == TYPE_ITEM) {
            RecyclerRow row = rows.get(realPosition);
            final ViewHolder viewHolder = (ViewHolder) holder;

            // Item rows must carry a MobiTimeMenuItem as their data, or this cast throws.
            final MobiTimeMenuItem item = (MobiTimeMenuItem) row.data;

            viewHolder.imageView.setImageResource(item.imgResourceID);
            viewHolder.imageView.setContentDescription(item.title);
            viewHolder.textView1.setText(item.title);
            viewHolder.textView1.setContentDescription(item.title);

            // Both branches set visibility because holders are recycled and may still show the
            // previous item's state.
            if (item.text != null) {
                viewHolder.textView2.setVisibility(View.VISIBLE);
                viewHolder.textView2.setText(item.text);
            } else
                viewHolder.textView2.setVisibility(View.GONE);

            // A zero resource id means there is no extra icon, and MobiTimeMenuItem leaves this
            // field at 0 unless a caller sets it.
            if (item.extraImgResourceID != 0) {
                viewHolder.imageViewExtra.setImageResource(item.extraImgResourceID);
                viewHolder.imageViewExtra.setVisibility(View.VISIBLE);
            } else
                viewHolder.imageViewExtra.setVisibility(View.GONE);

            BrandHelper.setSelector(viewHolder.root, selectionColor);

            // The rows index is copied for the listener, so the callback gets the position in rows
            // rather than the adapter position that counts the header.
            final int position2 = realPosition;
            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null callback, a tap does nothing.
                    if (callback != null) {
                        callback.onAction(item, position2);
                    }
                }
            });
        }
	}

    @Override
    public int getItemViewType(int position) {
        if (headerView != null) {
            if (isPositionHeader(position)) {
                return TYPE_HEADER;
            }

            // Subtracts one for the header, matching the index mapping in onBindViewHolder.
            return rows.get(position - 1).type;
        } else {
            return rows.get(position).type;
        }
    }

	@Override
	public int getItemCount() {
        if (headerView != null) {
            // The extra slot holds the header.
            return rows.size() + 1;
        }

        return rows.size();
	}

    private boolean isPositionHeader (int position) {
        return position == 0;
    }
}
