/*
 * Shows a region's ticket rows in a RecyclerView, where each row's type field selects a buy row, a
 * text header, or a ticket card that is either plain or shared. The constructor keeps the region's
 * id and feature flags, later used for the popup theme and the buy button label. Binding a ticket
 * card wires a tap to IOnAction.onUse and a long press to a popup whose remove item deletes the
 * row from the list and may call onDelete. The adapter edits the list it was given in place, so
 * the caller and the adapter share it; when a removal leaves no ticket rows, the first row's data
 * is replaced with a string and redrawn.
 */
package se.obvonia.android.mobitime.patternticket.Adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.RunSafe;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Models.SharedTicketPatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Models.TicketRecyclerRow;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;
import se.obvonia.customui.FallbackImageView;

public class RemovableTicketRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * View type constants; they must match the type values stored in the rows, because
     * getItemViewType returns row.type unchanged and onCreateViewHolder switches on it.
     */
    public static final int TYPE_BUY = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_TICKET = 2;
    public static final int TYPE_SHARED_TICKET = 3;
    /**
     * Held by reference: removals in onRemoveTicket also change the list the caller passed in.
     */
    private List<TicketRecyclerRow> rows;
    private IOnAction callback;
    /**
     * Passed to ActivityX.getDialogThemeID to theme the long-press popup.
     */
    private int regionID;
    /**
     * Feature bit field checked through ActivityX.regionHasFeature to pick the buy button label.
     */
    private int regionFeatures;

    /**
     * The region must be non-null, since its id and features are read here.
     */
    public RemovableTicketRecyclerAdapter(List<TicketRecyclerRow> rows, Region r, IOnAction callback)
    {
        this.callback = callback;
        this.regionID = r.regionId;
        this.regionFeatures = r.features;
        setData(rows);
    }

    /**
     * Only swaps the reference and makes no notify call, so the RecyclerView redraws only once the
     * caller notifies it.
     */
    public void setData(List<TicketRecyclerRow> rows)
    {
        this.rows = rows;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View v;
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        switch (viewType)
        {
            case TYPE_BUY:
                v = inf.inflate(R.layout.ticket_buy, parent, false);
                return new ViewHolderBuy(v);
            case TYPE_TEXT:
                v = inf.inflate(R.layout.row_header, null, false);
                return new ViewHolderText(v);
            // Shared and plain tickets use the same layout and holder; they differ only in
            // onBindViewHolder.
            case TYPE_SHARED_TICKET:
            case TYPE_TICKET:
                v = inf.inflate(R.layout.ticket, parent, false);
                return new ViewHolder(v);
            default:
                // Any row whose type is not one of the four constants fails here when its holder
                // is created.
                throw new RuntimeException ("ViewType is not handled " + viewType);
        }
    }

    /**
     * Remove ticket from adapter and set string if last ticket was removed
     *
     * @param remove ticket to remove
     * @param c      context
     */
    private void onRemoveTicket(RecyclerRow remove, Context c)
    {
        // indexOf compares with equals; if the row is no longer present, nothing is removed but
        // the ticket check below still runs.
        int index = rows.indexOf(remove);

        if (index != -1) {
            rows.remove(index);
            notifyItemRemoved(index);
        }
        // Scans the remaining rows for any plain or shared ticket.
        boolean hasTicket = false;
        for (RecyclerRow r : rows) {
            if (r.type == TYPE_TICKET || r.type == TYPE_SHARED_TICKET) {
                hasTicket = true;
                break;
            }
        }
        // With no tickets left, row 0 gets a string and is rebound; the buy and text bindings cast
        // data to String, which this value matches.
        if (!hasTicket) {
            rows.get(0).data = c.getString(R.string.tr_16_558);
            notifyItemChanged(0);
        }
    }

    /**
     * Fill viewholders with data
     *
     * @param holder   containing views
     * @param position position in list
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position)
    {
        final RecyclerRow row = rows.get(position);
        switch (row.type)
        {
            case TYPE_SHARED_TICKET:
            case TYPE_TICKET:
                boolean canGoToTicket = false;
                final PatternTicketPreview ticketPreview;
                final SharedTicketPatternTicketPreview sharedTicketPreview;

                // A shared row wraps a preview, and the inner preview supplies the icon, texts and
                // price shown on the card.
                if (row.data instanceof SharedTicketPatternTicketPreview)
                {
                    ticketPreview = ((SharedTicketPatternTicketPreview) row.data).preview;
                } else
                {
                    ticketPreview = (PatternTicketPreview) row.data;
                }
                final ViewHolder holderPattern = (ViewHolder) holder;
                Context c = holderPattern.root.getContext();
                holderPattern.imageView.setResource(ticketPreview.region, Region.MAIN_ICON_NAME_NORMAL);
                StringBuilder sb = new StringBuilder();
                // A ticket that is not yet activated shows its before-activation text with a
                // prefix; an activated one shows its valid text.
                if (!ticketPreview.isActivated())
                {
                    sb.append(ticketPreview.getBeforeActivationValidTextWithValidPrefix(holderPattern.textView1.getContext()));
                } else
                {
                    sb.append(ticketPreview.getValidText());
                }
                holderPattern.textView1.setText(sb.toString());
                // A missing price shows a dash.
                holderPattern.textView2.setText(ticketPreview.price != null ? ticketPreview.price.toStringInverse() : "-");

                // Period tickets append the used count to the description, using one string for a
                // count of 1 and another for any other count; with a count of 3 the second text is
                // the second string formatted with 3.
                if (ticketPreview.isPeriodsTicket())
                {
                    int count1 = ticketPreview.getValidUsedCount();
                    holderPattern.textView3.setText(String.format("%s, %s", ticketPreview.desc,
                            String.format(count1 == 1 ? holderPattern.textView3.getContext().getString(R.string.tr_16_921) : holderPattern.textView3.getContext().getString(R.string.tr_16_920), count1)));
                } else
                {
                    holderPattern.textView3.setText(ticketPreview.desc);
                }

                RunSafe.setDebugContentDescription(R.string.runsafe_inactiveticket, holderPattern.container);

                // The background of the first text is tinted with the invalid-ticket color on
                // every bind.
                BrandHelper.BrandDrawable(holderPattern.textView1.getBackground(), ContextCompat.getColor(holderPattern.textView1.getContext(), R.color.invalidticketcolor));
                if (ticketPreview.isCredited())
                {
                    holderPattern.expired.setText(holderPattern.expired.getResources().getString(R.string.tr_16_621));
                } else
                {
                    holderPattern.expired.setText(holderPattern.expired.getResources().getString(R.string.tr_16_602));
                }

                // Non-null only for TYPE_SHARED_TICKET rows.
                sharedTicketPreview = row.type == TYPE_SHARED_TICKET ? (SharedTicketPatternTicketPreview) row.data : null;
                // Plain tickets, and shared tickets with status 1 or 3, count as openable; this
                // flag controls both the tap target and whether onDelete is called.
                if (sharedTicketPreview == null
                        || sharedTicketPreview.status == 1
                        || sharedTicketPreview.status == 3)
                {
                    canGoToTicket = true;
                }
                // A shared row hides the state label for status 1 and shows the state text
                // otherwise; the state color is set in both cases.
                if (sharedTicketPreview != null)
                {
                    if (sharedTicketPreview.status == 1)
                    {
                        holderPattern.tvState.setVisibility(View.GONE);
                    } else
                    {
                        holderPattern.tvState.setVisibility(View.VISIBLE);

                        holderPattern.tvState.setText(sharedTicketPreview.getStateText(c));
                    }

                    holderPattern.tvState.setTextColor(sharedTicketPreview.getStateColor(c));
                } else
                {
                    // Plain tickets reset the image and the three texts to full opacity, because
                    // holders are reused across positions.
                    holderPattern.tvState.setVisibility(View.GONE);
                    setAlphaToViewHolder(holderPattern, 1.0f);
                }

                // Anonymous listeners can only capture effectively final locals, hence this copy.
                final boolean finalCanGoToTicket = canGoToTicket;

                holderPattern.root.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // onUse gets the preview for openable tickets and the shared wrapper
                        // otherwise, which is why it takes Object.
                        if (callback != null)
                        {
                            //Is used when you press the ticket
                            if (finalCanGoToTicket)
                            {
                                callback.onUse(ticketPreview);
                            } else
                            {
                                callback.onUse(sharedTicketPreview);
                            }
                        }
                    }
                });
                holderPattern.root.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        // The popup is themed with the region's dialog theme.
                        final Context wrapedContext = new ContextThemeWrapper(v.getContext(), ActivityX.getDialogThemeID(regionID));
                        PopupMenu menu = new PopupMenu(wrapedContext, v);
                        CompatHelper.inflateMenu(menu, R.menu.menu_remove);
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.menu_remove:
                                        if (callback != null) {
                                            //is called when you press delete in the popupmenu
                                            onRemoveTicket(row, wrapedContext);
                                            if (finalCanGoToTicket) {
                                                callback.onDelete(ticketPreview);
                                            }
                                        }
                                        // Consumes the remove item; any other item falls through
                                        // and returns false.
                                        return true;
                                    default:
                                        break;
                                }
                                return false;
                            }
                        });
                        menu.show();
                        // Returning true consumes the long press, so the tap listener does not
                        // also fire.
                        return true;
                    }
                });

                break;
            case TYPE_BUY:
                ViewHolderBuy holderBuy = (ViewHolderBuy) holder;
                // Buy rows must carry a String in data.
                String str = (String) row.data;
                holderBuy.text.setText(str);
                Resources res = holderBuy.button.getResources();
                String btnStr;
                // The region's feature flag picks which of two labels the buy button shows.
                if (ActivityX.regionHasFeature(regionFeatures, 2048))
                {
                    btnStr = res.getString(R.string.tr_16_23);
                } else
                {
                    btnStr = res.getString(R.string.tr_16_21);
                }
                holderBuy.button.setText(btnStr);
                holderBuy.button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (callback != null)
                        {
                            callback.onBuy();
                        }
                    }
                });
                break;
            case TYPE_TEXT:
                ViewHolderText ht = (ViewHolderText) holder;
                // Reuses str from the buy case; text rows must also carry a String.
                str = (String) row.data;
                ht.header.setText(str);
                break;
            default:

                break;
        }
    }

    /**
     * Changes only the image and the three main texts; the expired and state labels keep their
     * opacity.
     */
    private void setAlphaToViewHolder(ViewHolder viewHolder, float v) {
        viewHolder.imageView.setAlpha(v);
        viewHolder.textView1.setAlpha(v);
        viewHolder.textView2.setAlpha(v);
        viewHolder.textView3.setAlpha(v);
    }

    @Override
    public int getItemViewType(int position)
    {
        RecyclerRow row = rows.get(position);
        return row.type;
    }

    @Override
    public int getItemCount()
    {
        return rows.size();
    }

    /**
     * The field names do not follow the ids: textView1 is bound to R.id.textView2 and textView3 to
     * R.id.textView1.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public final View root;
        public final LinearLayout container;
        public final TextView textView1;
        public final TextView textView2;
        public final TextView textView3;
        public final FallbackImageView imageView;
        public final TextView expired;
        public final TextView tvState;

        public ViewHolder(View root)
        {
            super(root);
            this.root = root;
            container = root.findViewById(R.id.mainRow);
            textView1 = root.findViewById(R.id.textView2);
            textView2 = root.findViewById(R.id.tvPrice);
            textView3 = root.findViewById(R.id.textView1);
            imageView = root.findViewById(R.id.fallbackImageView1);
            expired = root.findViewById(R.id.tvExpired);
            // Made visible once when the holder is created; binding only changes its text.
            expired.setVisibility(View.VISIBLE);
            tvState = root.findViewById(R.id.tvState);
        }
    }

    private class ViewHolderText extends RecyclerView.ViewHolder
    {
        public final TextView header;

        public ViewHolderText(View root)
        {
            super(root);
            header = root.findViewById(R.id.textView1);
        }
    }

    public class ViewHolderBuy extends RecyclerView.ViewHolder
    {
        public final Button button;
        public final TextView text;

        public ViewHolderBuy(View root)
        {
            super(root);
            button = root.findViewById(R.id.button1);
            text = root.findViewById(R.id.textView1);
        }
    }

    /**
     * onUse receives either a PatternTicketPreview or a SharedTicketPatternTicketPreview,
     * depending on the tapped row.
     */
    public interface IOnAction
    {
        void onDelete(PatternTicketPreview source);

        void onBuy();

        void onUse(Object source);
    }
}
