/*
 * Shows a list of ticket types and, when a row is tapped, drives the purchase of that type through
 * the wizard host. The rows come from the arguments bundle under KEY_ITEMS, or are built from a
 * TicketType tree passed in through setTicketType, which also writes the title and description
 * into the arguments for onCreateView and showItems to read. A tap reports the index to the
 * IOnItemSelected host and then starts buying. Buying walks down the chosen type's child levels,
 * asks the ITicketWizardListener host for each level not yet chosen and then for a count, and
 * finally calls onBuy. When the host delivers an updated selection mid-purchase, the next step is
 * posted to the list so it runs after the host has popped its selection step.
 */
package se.obvonia.android.mobitime.TicketWizards.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.TicketWizards.Interfaces.ITicketWizardListener;
import se.obvonia.android.mobitime.TicketWizards.Models.BuySettings;
import se.obvonia.android.mobitime.TicketWizards.Models.SingleChoiseItem;
import se.obvonia.android.mobitime.TicketWizards.Models.TicketType;
import se.obvonia.android.mobitime.TicketWizards.Models.TicketTypeSelection;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.payment.Adapters.TicketTypeAdapter;
import se.obvonia.android.mobitime.payment.Models.TicketTypeSelectionItem;

public class TicketTypeFragment extends XFragment {

    /**
     * Callback to the host activity; position is either a row index or BUTTON_CANCEL_ID when the
     * cancel button is pressed.
     */
    public interface IOnItemSelected {
        void onItemSelected(int requestId, int position);
    }


    public final static String KEY_ITEMS = "key_items";
    public final static String KEY_INDEX = "key_index";
    public final static String KEY_TITLE = "key_title";
    public final static String KEY_REQUEST_ID = "key_request_id";
    public static final String KEY_SHOW_CANCEL_BUTTON = "key_cancel_button_visible";

    public static final String KEY_DESC = "key_desc";

    /**
     * Negative so they cannot collide with list row positions, which start at 0.
     */
    public static final int BUTTON_CANCEL_ID = -1;
    public static final int BUTTON_SPECIAL_ID = -2;

    public static final String TAG = "TicketTypeFragment.TAG";

    // Mock data for testing the view
    private static final TicketTypeSelectionItem[] TEST_DATA = {
            new TicketTypeSelectionItem() {
                {
                    name = "Enkelbiljett";
                    shortInfo = "Giltig 1 timme";
                    price = "39.60 SEK";
                }
            },
            new TicketTypeSelectionItem() {
                {
                    name = "Rabattkort 20 Resor";
                    shortInfo = "20 resor";
                    price = "1180.00 SEK";
                }
            },
            new TicketTypeSelectionItem() {
                {
                    name = "Rabattkort 40 Resor";
                    shortInfo = "40 resor";
                    price = "1776.00 SEK";
                }
            },
            new TicketTypeSelectionItem() {
                {
                    name = "Periodbiljett";
                    shortInfo = "Giltig 30 dagar";
                    price = "999.00 SEK";
                }
            }
    };


    /**
     * Index of the chosen row, restored from saved state or arguments; showNextStepOrBuy also uses
     * it to pick the child of ticketType being bought.
     */
    private int selectedIndex;

    private IOnItemSelected listener;
    private ITicketWizardListener ticketTypeListener;

    private TicketType ticketType;
    private List<TicketTypeSelection> selections;
    /**
     * True from startBuying until showNextStepOrBuy reaches onBuy; setTicketType and nextStep only
     * advance the purchase while it is set.
     */
    private boolean buying;
    /**
     * Set when an update arrives mid-purchase and cleared by nextStep when it runs, so each update
     * advances the purchase once; onCreateView posts nextStep again if the view was rebuilt before
     * it ran.
     */
    private boolean stepPending;
    private ListView listView;

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        // A host that does not implement the interface leaves listener null, and every use of
        // listener checks for null.
        try {
            this.listener = (IOnItemSelected) context;
        } catch (ClassCastException e) {
            //nothing
        }
        // Without this listener, items are never built from a TicketType tree and tapping a row
        // does not start a purchase.
        if (context instanceof ITicketWizardListener) {
            this.ticketTypeListener = (ITicketWizardListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // A fresh fragment takes the starting index from its arguments; after recreation, the
        // index written by onSaveInstanceState wins.
        if (savedInstanceState == null) {
            selectedIndex = args.getInt(KEY_INDEX);
        } else {
            selectedIndex = savedInstanceState.getInt(KEY_INDEX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.urban_ticket_selection_layout, container, false);

        final ListView lv = (ListView) rootView.findViewById(android.R.id.list);
        listView = lv;
        final TextView tvTitle = (TextView) rootView.findViewById(R.id.tvRegionHeadline);


        final Bundle b = getArguments();
        final String title = b.getString(KEY_TITLE);
        final int requestId = b.getInt(KEY_REQUEST_ID);

        final boolean showCancelBtn = b.getBoolean(KEY_SHOW_CANCEL_BUTTON, false);
        final String desc = b.getString(KEY_DESC);

        // The help menu is offered only when a description exists, because onOptionsItemSelected
        // shows exactly that text.
        if (desc != null) {
            setHasOptionsMenu(true);
        }


        tvTitle.setText(title);
        tvTitle.setContentDescription(title);


        // showItems needs listView, which is assigned just above, so this call must stay after
        // that assignment.
        showItems();
        if (stepPending) {
            lv.post(nextStep);
        }


        // The events button is shown only when the host flags events in the arguments; a tap goes
        // to the wizard host, if one is attached.
        if (b.getBoolean(TicketWizardActivity.KEY_HAS_EVENTS, false)) {
            rootView.findViewById(R.id.specialButtonLayout).setVisibility(View.VISIBLE);
            Button btnEvents = (Button) rootView.findViewById(R.id.btnSpecial);
            btnEvents.setText(R.string.wizard_event_tickets);
            btnEvents.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ticketTypeListener != null) {
                        ticketTypeListener.onShowEvent();
                    }
                }
            });
        }

        final View btnLayout = rootView.findViewById(R.id.btnLayout);

        // The cancel row reports BUTTON_CANCEL_ID through the same callback as a row tap, with the
        // same request id.
        if (showCancelBtn) {
            btnLayout.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemSelected(requestId, BUTTON_CANCEL_ID);
                    }
                }
            });
        } else {
            btnLayout.setVisibility(View.GONE);
        }


        return rootView;
    }

    /**
     * If a tree and a wizard host are present, fresh items are stored in the arguments first, so a
     * later view rebuild reads the same list. Arrays.copyOf turns the Parcelable[] into the typed
     * array the adapter needs. Without a view, the items are only stored. The scroll to
     * selectedIndex is posted so it runs after layout, and it is skipped once the fragment is no
     * longer added.
     */
    private void showItems() {
        final ListView lv = listView;
        if (ticketType != null && ticketType.childs != null && ticketTypeListener != null) {
            getArguments().putParcelableArray(KEY_ITEMS, getItems());
        }
        Parcelable[] parcels = getArguments().getParcelableArray(KEY_ITEMS);
        TicketTypeSelectionItem[] ticketTypes = parcels == null ? null : Arrays.copyOf(parcels, parcels.length, TicketTypeSelectionItem[].class);
        final int requestId = getArguments().getInt(KEY_REQUEST_ID);
        if (ticketTypes != null && lv != null) {
            lv.setAdapter(new TicketTypeAdapter(CompatHelper.getContext(this), ticketTypes, new TicketTypeAdapter.IRowSelected() {
                @Override
                public void onRowSelected(TicketTypeSelectionItem item, int index) {
                    // The order is record the index, notify the host, then start buying, so
                    // startBuying and showNextStepOrBuy see the new index.
                    selectedIndex = index;
                    if (listener != null) {
                        listener.onItemSelected(requestId, index);
                    }
                    startBuying(index);
                }
            }, selectedIndex));

            lv.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        lv.setSelection(selectedIndex);
                    }
                }
            });
        }
    }

    /**
     * A null type or one without children is stored but leaves the title, description and list
     * unchanged. Otherwise, the title prefers child_list_name over name, the list is rebuilt, and
     * during a purchase the next step is deferred.
     */
    public void setTicketType(TicketType ticketType, List<TicketTypeSelection> selections) {
        this.ticketType = ticketType;
        this.selections = selections;
        if (ticketType == null || ticketType.childs == null) {
            return;
        }

        Bundle args = getArguments();
        args.putString(KEY_TITLE, ticketType.child_list_name != null ? ticketType.child_list_name : ticketType.name);
        args.putString(KEY_DESC, ticketType.desc);

        showItems();
        if (buying && listView != null) {
            // Runs after the host has popped the selection step that delivered this update.
            stepPending = true;
            listView.post(nextStep);
        }
    }

    // Runs when the list is shown again, once the host has popped the selection step
    private final Runnable nextStep = new Runnable() {
        @Override
        public void run() {
            if (isAdded() && buying && stepPending) {
                stepPending = false;
                showNextStepOrBuy();
            }
        }
    };

    /**
     * One row per direct child. The price comes from the first node found by following childs[0]
     * down until one has prices or has no children. For example, a child with no prices whose
     * first child has prices is shown with that first child's prices and count. The price is
     * computed with an empty selection list.
     */
    private TicketTypeSelectionItem[] getItems() {
        TicketTypeSelectionItem[] items = new TicketTypeSelectionItem[ticketType.childs.length];
        for (int i = 0; i < items.length; i++) {
            TicketType child = ticketType.childs[i];
            TicketType priced = child;
            while (priced.prices == null && priced.childs != null && priced.childs.length > 0) {
                priced = priced.childs[0];
            }
            items[i] = new TicketTypeSelectionItem();
            items[i].name = child.name;
            items[i].shortInfo = child.shortInfo;
            items[i].price = ticketTypeListener.getPriceText(priced.prices, new ArrayList<TicketTypeSelection>(), true, priced.count, true);
        }
        return items;
    }

    /**
     * Replaces any earlier selections with a single level-0 entry for the tapped index and hands
     * it to the host before walking the remaining levels.
     */
    private void startBuying(int index) {
        if (ticketTypeListener == null || ticketType == null) {
            return;
        }
        selections = new ArrayList<>();
        selections.add(new TicketTypeSelection(getRegionID(), index, 0, index, -1));
        ticketTypeListener.setSelections(index, selections);
        buying = true;
        showNextStepOrBuy();
    }

    // Asks for the first level, then the count, that is not chosen yet for the selected ticket type, and buys once all are chosen.
    private void showNextStepOrBuy() {
        // For example, right after startBuying the list has size 1, so level 1 finds no selection.
        // If the type has more levels, the level-1 choice is requested and the method returns; a
        // later setTicketType with the filled list posts nextStep, which re-enters here and gets
        // further down. count keeps the first non-null count met on the path, starting at the
        // chosen type.
        TicketType type = TicketWizardActivity.getTicketType(ticketType.childs, selectedIndex);
        TicketType.Count count = type != null ? type.count : null;
        for (int level = 1; TicketWizardActivity.hasMoreLevels(type); level++) {
            TicketTypeSelection selection = level < selections.size() ? selections.get(level) : null;
            if (selection == null || !selection.isValidSelection()) {
                showLevelSelection(type, level);
                return;
            }
            type = TicketWizardActivity.getTicketType(type.childs, selection.selection);
            if (count == null && type != null) {
                count = type.count;
            }
        }

        // A count is asked for only when it has a list, is not hidden and has no valid choice yet.
        // A single option is picked silently as index 0 on the last selection; otherwise the host
        // asks, at position selections.size().
        if (count != null && count.list != null && !count.hidden && !ticketTypeListener.hasValidCountSelection(count, selections)) {
            if (count.list.length == 1) {
                selections.get(selections.size() - 1).countIndex = 0;
            } else {
                ticketTypeListener.showCountSelection(count, selections.size(), String.format(getString(R.string.tr_16_775), count.name));
                return;
            }
        }

        // buying is cleared before onBuy so a later update cannot trigger the purchase again; the
        // purchase is activated right away unless the buy settings default to manual activation.
        buying = false;
        BuySettings buySettings = ticketTypeListener.getBuySettings(selections);
        ticketTypeListener.onBuy(selections, !buySettings.default_activate_manually);
    }

    /**
     * Builds one choice per child from its name and shortInfo, and headlines the list with
     * child_list_name or a fallback string. The extra bundle carries the description and, for
     * types linked to the journey planner, the special button's visibility, label and help text.
     */
    private void showLevelSelection(TicketType parent, int level) {
        SingleChoiseItem[] items = new SingleChoiseItem[parent.childs.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new SingleChoiseItem();
            items[i].text = parent.childs[i].name;
            items[i].subText = parent.childs[i].shortInfo;
        }
        String listName = parent.child_list_name != null ? parent.child_list_name : getString(R.string.tr_16_128);

        Bundle extra = new Bundle();
        if (parent.desc != null) {
            extra.putString(KEY_DESC, parent.desc);
        }
        if (parent.linkToJourneyPlanner()) {
            extra.putBoolean("key_special_button_visible", true);
            extra.putString("key_special_button_label", getString(R.string.tr_16_625));
            extra.putString("key_special_button_help_text", getString(R.string.tr_16_394));
        }
        ticketTypeListener.showSelection(String.format(getString(R.string.tr_16_775), listName), items, level, extra, false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_help) {
            showMessage(getArguments().getString(KEY_DESC), false);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.information, menu);
        MenuItem item = menu.findItem(R.id.menu_help);
        // Tints the help icon with the header text colour of the current region.
        ActivityX.brandMenuItem(item, TicketWizardActivity.getHeaderTextColor(getRegion()));
    }

    @Override
    public void onSaveInstanceState(final Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(KEY_INDEX, selectedIndex);
    }

    /**
     * Replaces the selected index without redrawing the list; a bundle without KEY_INDEX yields 0.
     */
    public void update(final Bundle b) {
        this.selectedIndex = b.getInt(KEY_INDEX);
    }


    @Override
    public void onDetach() {
        // Only the item listener is cleared here; its callers already check it for null.
        super.onDetach();
        listener = null;
    }
}
