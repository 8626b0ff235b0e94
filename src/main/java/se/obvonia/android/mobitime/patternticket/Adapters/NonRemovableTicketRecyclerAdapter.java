/*
 * Feeds a RecyclerView from a list of rows, each carrying a type and a data object: a buy prompt,
 * a header text, or a ticket that is either owned or shared. getItemViewType returns the row's
 * type, onCreateViewHolder picks a layout and holder from it, and onBindViewHolder casts the data
 * to match: a String for buy and text rows, a PatternTicketPreview or its shared wrapper for
 * ticket rows. User actions go out through IOnAction. The removal methods change the held list in
 * place, notify the view, and rewrite the first row's text once no ticket rows remain.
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
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.RunSafe;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Models.SharedTicketPatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Models.TicketRecyclerRow;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;
import se.obvonia.customui.FallbackImageView;

public class NonRemovableTicketRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_BUY = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_TICKET = 2;
    public static final int TYPE_SHARED_TICKET = 3;
    /**
     * onCreateViewHolder throws for this value, so a row marked with it has to leave the list
     * before a holder is created for it.
     */
    public static final int INVALID_ERROR = -1;

    private List<TicketRecyclerRow> rows;
    private IOnAction callback;
    /**
     * Supplies the feature flags for the buy label, the dialog theme for the remove popup, and the
     * colour of the expiry warning.
     */
    private Region region;

    public NonRemovableTicketRecyclerAdapter(List<TicketRecyclerRow> rows, IOnAction callback, Region region) {
        this.callback = callback;
        this.region = region;
        setData(rows);
    }

    /**
     * The given list is stored as is, so the caller and the adapter see each other's changes;
     * nothing is notified here.
     */
    public void setData(List<TicketRecyclerRow> row) {
        rows = row;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = null;
        RecyclerView.ViewHolder holder = null;
        switch(viewType) {
            case TYPE_BUY:
                view = inflater.inflate(R.layout.ticket_buy, parent, false);
                holder = new ViewHolderBuy(view);
                break;
            case TYPE_TEXT:
                view = inflater.inflate(R.layout.row_header, null, false);
                holder = new ViewHolderText(view);
                break;
            case TYPE_SHARED_TICKET:
            case TYPE_TICKET:
                view = inflater.inflate(R.layout.ticket, parent, false);
                // Ticket views start hidden and are shown only when binding finds preview data of
                // a matching class.
                view.setVisibility(View.GONE);
                holder = new ViewHolder(view);
                break;
            default:
                // Any other type, including INVALID_ERROR, ends here.
                throw new RuntimeException("ViewType is not handled: " + viewType);
        }

        return holder;
    }

    public List<TicketRecyclerRow> getData() {
        return rows;
    }

    public void updateTicket(int position, TicketRecyclerRow row)
    {
        // Replace a ticket preview at a certain view position due to an error
        rows.remove(position);
        // Removing and then inserting at the same index keeps the size and every other row's
        // position; the caller has to refresh the view.
        rows.add(position, row);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        RecyclerRow row = rows.get(position);
        switch(row.type) {
            case TYPE_BUY:
            {
                ViewHolderBuy holderBuy = (ViewHolderBuy)holder;
                String data = (String)row.data;
                holderBuy.text.setText(data);
                Resources res = holderBuy.button.getResources();
                // The label is chosen by whether the region's features include the 2048 flag, as
                // checked by ActivityX.regionHasFeature.
                String text = ActivityX.regionHasFeature(region.features, 2048) ? res.getString(R.string.tr_16_23) : res.getString(R.string.tr_16_21);

                holderBuy.button.setText(text);
                holderBuy.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(callback != null) {
                            callback.onBuy();
                        }
                    }
                });
                break;
            }
            case TYPE_TEXT:
            {
                ViewHolderText holderText = (ViewHolderText)holder;
                String data = (String)row.data;
                holderText.header.setText(data);
                break;
            }
            case TYPE_SHARED_TICKET:
            case TYPE_TICKET:
                // This is the same row object as row, read again.
                final RecyclerRow row2 = rows.get(position);
                final PatternTicketPreview ticketPreview;
                SharedTicketPatternTicketPreview patternTicketPreviewForeignTicket = null;

                // Shared tickets wrap the actual ticket preview
                if(row2.data instanceof SharedTicketPatternTicketPreview) {
                    ticketPreview = ((SharedTicketPatternTicketPreview) row2.data).preview;
                }
                else if(row2.data instanceof PatternTicketPreview) {
                    ticketPreview = (PatternTicketPreview)row2.data;
                }
                else {
                    // The row data doesn't match the row type; mark the row invalid and let the callback delete it
                    LogUtils.d("Got type 'TYPE_TICKET' but data mismatches class type.");
                    // The type is changed before the callback runs, so later calls to
                    // getItemViewType report INVALID_ERROR; binding stops here and the holder is
                    // left untouched.
                    row2.type = INVALID_ERROR ;
                    callback.onDeleteErrorTicket(position);
                    break;
                }

                ViewHolder holderTwoLines = (ViewHolder) holder;
                // Undoes the GONE set in onCreateViewHolder, and must happen on every successful
                // bind.
                holderTwoLines.root.setVisibility(View.VISIBLE);
                holderTwoLines.imageView.setResource(ticketPreview.region, Region.MAIN_ICON_NAME_NORMAL);

                RunSafe.setDebugContentDescription(RunSafe.formatDescriptionWithIndex(position, "Ticket"), holderTwoLines.textView1);

                Context context = holderTwoLines.root.getContext();
                // Incomplete tickets show fixed texts and the ticket id where the price would go,
                // and get a long-press menu for removal.
                if (ticketPreview.isIncomplete()) {
                    // Mark it as incomplete ticket.
                    // We also need the possibility to remove the incomplete ticket (by long click -> removalDialog -> remove)
                    Resources resources = holderTwoLines.root.getResources();
                    holderTwoLines.textView1.setText(resources.getString(R.string.tr_16_386));
                    holderTwoLines.textView3.setText(resources.getString(R.string.tr_16_555));
                    holderTwoLines.textView2.setText(ticketPreview.getIDText());

                    holderTwoLines.textView1.setTextColor(ContextCompat.getColor(context, R.color.incompletetickettextcolor));
                    BrandHelper.BrandDrawable(holderTwoLines.textView1.getBackground(), ContextCompat.getColor(context, R.color.incompleteticketcolor));   // Change background to indicate incomplete ticket
                    holderTwoLines.root.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Themed with the region's dialog theme so the popup matches the
                            // region.
                            ContextThemeWrapper ctw = new ContextThemeWrapper(v.getContext(), ActivityX.getDialogThemeID(region.regionId));

                            PopupMenu popup = new PopupMenu(ctw, v);
                            CompatHelper.inflateMenu(popup, R.menu.menu_remove);
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.menu_remove:
                                            if (callback != null) {
                                                callback.onDeleteIncompleteTicket(ticketPreview);
                                            }
                                            // Only the remove item is consumed; other items return
                                            // false.
                                            return true;
                                    }
                                    return false;
                                }
                            });
                            popup.show();
                            return true;
                        }
                    });
                } else {
                    // Holders are recycled, so a view that once showed an incomplete ticket would
                    // otherwise keep its remove popup.
                    holderTwoLines.root.setOnLongClickListener(null);
                    int txtBackgroundColor;
                    // Only a ticket that is both activated and valid gets the valid colour.
                    // Activated but no longer valid, or not yet activated, both get the future
                    // colour.
                    if (ticketPreview.isActivated() && ticketPreview.isValid()) {
                        txtBackgroundColor = ContextCompat.getColor(context, R.color.validticketcolor);
                    } else {
                        txtBackgroundColor = ContextCompat.getColor(context, R.color.validinfutureticketcolor);
                    }

                    StringBuilder ticketText = new StringBuilder();       // We add some description before Valid/ from/,
                    if (!ticketPreview.isActivated()) { //Ticket is not activated, add "Not active" to the 'valid'.
                        ticketText.append(ticketPreview.getBeforeActivationValidTextWithValidPrefix(context));
                    } else { // Ticket is active, only add "Valid".
                        ticketText.append(ticketPreview.getValidText());
                    }
                    holderTwoLines.textView1.setText(ticketText.toString());
                    // Shows a warning if the ticket expires soon
                    final String expiresSoonText = ticketPreview.getExpiresSoonText(context);
                    // Visibility is set in both branches so a recycled view does not keep an old
                    // warning.
                    if (expiresSoonText != null) {
                        holderTwoLines.tvExpireWarning.setVisibility(View.VISIBLE);
                        holderTwoLines.tvExpireWarning.setTextColor(ActivityX.getRegionColor(region, 62, XFragment.IXFragmentCallbacks.EColoring.NORMAL));
                        holderTwoLines.tvExpireWarning.setText(expiresSoonText);
                    } else {
                        holderTwoLines.tvExpireWarning.setVisibility(View.GONE);
                    }
                    // For an activated ticket, the in-use count picks the singular string when it
                    // equals 1 and the plural one otherwise. A ticket not yet activated shows the
                    // remaining uses: validCount 10 with 3 used shows 7.
                    if (ticketPreview.isPeriodsTicket()) {
                        if (ticketPreview.isActivated()) {
                            int validInUseCount = ticketPreview.getValidInUseCount();
                            String inUseString = validInUseCount == 1 ? context.getString(R.string.tr_16_923) : context.getString(R.string.tr_16_922);
                            holderTwoLines.textView3.setText(String.format("%s, %s", ticketPreview.desc, String.format(inUseString, validInUseCount)));
                        } else {
                            holderTwoLines.textView3.setText(String.format("%s, %s", ticketPreview.desc, String.format(context.getString(R.string.tr_16_919), ticketPreview.validCount - ticketPreview.getValidUsedCount())));
                        }
                    } else {
                        holderTwoLines.textView3.setText(ticketPreview.desc);
                    }

                    holderTwoLines.textView2.setVisibility(View.VISIBLE);
                    // Shows "-" when the preview has no price.
                    holderTwoLines.textView2.setText(ticketPreview.price != null ? ticketPreview.price.toStringInverse() : "-");

                    // Applied last, after the text, so it sets the validity line's background.
                    BrandHelper.BrandDrawable(holderTwoLines.textView1.getBackground(), txtBackgroundColor);
                }

                // Set up the click handler, shared ticket rows carry their own state
                if(row.type == TYPE_SHARED_TICKET) {
                    patternTicketPreviewForeignTicket = (SharedTicketPatternTicketPreview) row2.data;
                }
                final SharedTicketPatternTicketPreview finalPatternTicketPreviewForeignTicket = patternTicketPreviewForeignTicket;
                // Own tickets, and shared tickets with status 1 or 3, open the ticket itself. A
                // shared ticket with status 2, for example, passes the wrapper to onUse instead.
                final boolean shouldGoToTicket = finalPatternTicketPreviewForeignTicket == null || finalPatternTicketPreviewForeignTicket.status == 1 || finalPatternTicketPreviewForeignTicket.status == 3;

                if(patternTicketPreviewForeignTicket != null) {
                    // Overrides the background chosen above with the shared ticket's state colour.
                    BrandHelper.BrandDrawable(holderTwoLines.textView1.getBackground(), patternTicketPreviewForeignTicket.getStateColor(context));

                    // Hide the state label for status 1, otherwise show it
                    if(patternTicketPreviewForeignTicket.status == 1) {
                        holderTwoLines.tvState.setVisibility(View.GONE);
                    } else {
                        holderTwoLines.tvState.setVisibility(View.VISIBLE);
                        holderTwoLines.tvState.setText(patternTicketPreviewForeignTicket.getStateText(context));
                    }

                    holderTwoLines.tvState.setTextColor(patternTicketPreviewForeignTicket.getStateColor(context));
                } else {
                    holderTwoLines.tvState.setVisibility(View.GONE);
                    // Non-shared rows are reset to full opacity, since a recycled holder may carry
                    // another alpha.
                    setAlphaToViewHolder(holderTwoLines, 1.0f);
                }

                // Replaced on every bind, so it always acts on the preview of the current row.
                holderTwoLines.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(callback != null) {
                            if (shouldGoToTicket) {
                                callback.onUse(ticketPreview);
                            } else {
                                // Shared tickets in other states are passed on as the shared ticket itself
                                callback.onUse(finalPatternTicketPreviewForeignTicket);
                            }
                        }
                    }
                });
                break;
        }

    }

    /**
     * Covers the icon and the three text views; the root, state and warning views keep their
     * alpha.
     */
    private void setAlphaToViewHolder(ViewHolder holderTwoLines, float v) {
        holderTwoLines.imageView.setAlpha(v);
        holderTwoLines.textView1.setAlpha(v);
        holderTwoLines.textView2.setAlpha(v);
        holderTwoLines.textView3.setAlpha(v);
    }

    /**
     * Removes the row holding the given ticket preview.
     */
    public void onRemoveTicket(PatternTicketPreview ticketPreview, Context context)
    {
        // Matches by the preview's equals on each row's data. The break is required, because the
        // called overload removes from this same list, and going on with the for-each would throw
        // ConcurrentModificationException.
        for(RecyclerRow row: rows) {
            if(ticketPreview.equals(row.data)) {
                onRemoveTicket(row, context);
                break;
            }
        }
    }

    public void onRemoveTicket(RecyclerRow row, Context context) {
        // indexOf uses equals, so the first equal row is removed. An absent row is skipped, but
        // the empty check below still runs.
        int index = rows.indexOf(row);
        if(index != -1) {
            rows.remove(index);
            notifyItemRemoved(index);
        }

        boolean hasAtLeastOneTicket = false;
        // Only TYPE_TICKET rows count here, so a list with only shared tickets is treated as
        // having none.
        for(RecyclerRow row2: rows) {
            if(row2.type == TYPE_TICKET) {
                hasAtLeastOneTicket = true;
                break;
            }
        }

        if(!hasAtLeastOneTicket) {
            // The list must still hold a row at index 0, and that row's data is replaced with a
            // text.
            rows.get(0).data = context.getString(R.string.tr_16_558);
            notifyItemChanged(0);
        }
    }

    public void removeNonValids(Context context)
    {
        // Rows are collected first and removed in a second loop so the list is not changed while
        // being iterated.
        List<RecyclerRow> removeList = new ArrayList<>();

        int ticketsTypeCount = 0;
        for(RecyclerRow row: rows)
        {
            // Only owned ticket rows are checked; their data must be a plain PatternTicketPreview
            // for the cast below.
            if(row.type == TYPE_TICKET) {
                ticketsTypeCount++;

                PatternTicketPreview ticketPreview = (PatternTicketPreview)row.data;
                // A ticket is dropped only when it is invalid now, not incomplete, and not valid
                // later.
                if(!ticketPreview.isValid() && !ticketPreview.isIncomplete() && !ticketPreview.isValidInFuture()) {
                    removeList.add(row);
                }
            }
        }

        for(RecyclerRow remove: removeList) {
            int index = rows.indexOf(remove);
            if(index != -1) {
                rows.remove(index);
                notifyItemRemoved(index);
            }
        }

        // The header changes only when every ticket row went and there was at least one. With 3
        // tickets and 3 removed it changes; with no tickets it stays.
        if(ticketsTypeCount == removeList.size() && ticketsTypeCount > 0) {
            rows.get(0).data = context.getString(R.string.tr_16_557);
            notifyItemChanged(0);
        }
    }

    @Override
    public int getItemCount() { return rows.size(); }

    @Override
    public int getItemViewType(int position) {
        // Feeds the row's type constant straight into the switch in onCreateViewHolder.
        return rows.get(position).type;
    }

    public class ViewHolderBuy extends RecyclerView.ViewHolder {
        public final Button button;
        public final TextView text;

        public ViewHolderBuy(View holder) {
            super(holder);
            button = (Button) holder.findViewById(R.id.button1);
            text = (TextView) holder.findViewById(R.id.textView1);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView textView1;
        public final TextView textView2;
        public final TextView textView3;
        public final FallbackImageView imageView;
        public final TextView tvExpireWarning;
        public final View root;
        public final TextView tvState;

        public ViewHolder(View view) {
            super(view);
            root = view;
            // The field names do not follow the view ids. textView1 holds the coloured validity
            // line from R.id.textView2, and textView3 holds the description from R.id.textView1.
            textView1 = (TextView) view.findViewById(R.id.textView2);
            textView2 = (TextView)view.findViewById(R.id.tvPrice);
            textView3 = (TextView) view.findViewById(R.id.textView1);
            imageView = (FallbackImageView)view.findViewById(R.id.fallbackImageView1);
            tvState = (TextView)view.findViewById(R.id.tvState);
            tvExpireWarning = (TextView)view.findViewById(R.id.tvExpireWarning);
        }
    }

    private class ViewHolderText extends RecyclerView.ViewHolder {
        public final TextView header;

        public ViewHolderText(View holder) {
            super(holder);
            header = (TextView) holder.findViewById(R.id.textView1);
        }
    }

    /**
     * onUse receives either a PatternTicketPreview or a SharedTicketPatternTicketPreview,
     * depending on the row and its status.
     */
    public interface IOnAction {
        void onBuy();
        void onUse(Object use);
        void onDeleteIncompleteTicket(PatternTicketPreview ticketPreview);
        void onDeleteErrorTicket(int position);
    }
}
