/*
 * Shows a titled single-choice list built from items in the fragment arguments, with an optional
 * cancel button and an optional extra button. It reports every outcome to the host context through
 * IOnItemSelected, together with the caller's request id. selectedIndex comes from the arguments
 * on first creation and from saved state after recreation. It changes on each row tap or a call to
 * update, and onSaveInstanceState writes it back. When a description is supplied, a help menu item
 * shows it as a message.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.TicketWizards.Models.SingleChoiseItem;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.customui.XViews.XCardView;
import se.obvonia.customui.listAdapters.SingleChoiseAdapterOrdinary;
import se.obvonia.customui.listdata.TextCheckboxData;
import se.obvonia.customui.listrows.RowType;

public class SingleChoiseFragment extends XFragment {
    /**
     * Passed as the index to onItemSelected for the two buttons; being negative, they cannot
     * collide with a row position, which starts at 0.
     */
    public static final int BUTTON_CANCEL_ID = -1;
    public static final int BUTTON_SPECIAL_ID = -2;
    public static final String KEY_DESC = "key_desc";
    public static final String KEY_INDEX = "key_index";
    public static final String KEY_ITEMS = "key_tickets";
    public static final String KEY_REQUEST_ID = "key_request_id";
    public static final String KEY_SHOW_CANCEL_BUTTON = "key_cancel_button_visible";
    public static final String KEY_SHOW_SPECIAL_BUTTON = "key_special_button_visible";
    public static final String KEY_SHOW_SPECIAL_BUTTON_HELP_TEXT = "key_special_button_help_text";
    public static final String KEY_SHOW_SPECIAL_BUTTON_LABEL = "key_special_button_label";
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_VIEWTYPE = "key_viewtype";
    public static final String TAG = "SingleChoiseFragment.TAG";
    public static final int VIEWTYPE_STANDARD = 0;
    public static final int VIEWTYPE_WIZARD_CARD = 1;
    /**
     * Stays null when the attached context does not implement IOnItemSelected, and is reset on
     * detach; every callback checks it before use.
     */
    private IOnItemSelected listener;
    private int selectedIndex;
    private static final SingleChoiseItem[] TEST_DATA = {new SingleChoiseItem() {
        {
            this.text = "Enkelbiljett";
            this.subText = "Giltig 1 timme";
        }
    }, new SingleChoiseItem() {
        {
            this.text = "Rabattkort 20 Resor";
            this.subText = "20 resor";
        }
    }, new SingleChoiseItem() {
        {
            this.text = "Rabattkort 40 Resor";
            this.subText = "40 resor";
        }
    }, new SingleChoiseItem() {
        {
            this.text = "Periodbiljett";
            this.subText = "Giltig 30 dagar";
        }
    }};

    /**
     * requestID is copied from KEY_REQUEST_ID, so one host can tell apart several selection
     * screens that report through the same method.
     */
    public interface IOnItemSelected {
        void onItemSelected(int requestID, int index);
    }

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        try {
            // A host that does not implement the interface leaves listener null, so the screen
            // still works but reports nothing.
            this.listener = (IOnItemSelected) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments is used without a null check here and in onCreateView, so the fragment must
        // always be created with an arguments bundle.
        if (savedInstanceState == null) {
            this.selectedIndex = args.getInt(KEY_INDEX);
        } else {
            this.selectedIndex = savedInstanceState.getInt(KEY_INDEX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.urban_ticket_selection_layout, container, false);
        final ListView list = (ListView) view.findViewById(android.R.id.list);
        final TextView headline = (TextView) view.findViewById(R.id.tvRegionHeadline);
        Bundle args = getArguments();
        headline.setContentDescription(args.getString(KEY_TITLE));
        final Parcelable[] parcels = args.getParcelableArray(KEY_ITEMS);
        // The copy with a target class turns Parcelable[] into SingleChoiseItem[]; any element of
        // another type would throw ArrayStoreException.
        final SingleChoiseItem[] tickets = parcels == null ? null : Arrays.copyOf(parcels, parcels.length, SingleChoiseItem[].class);
        String title = args.getString(KEY_TITLE);
        final int requestID = args.getInt(KEY_REQUEST_ID);
        boolean showCancelButton = args.getBoolean(KEY_SHOW_CANCEL_BUTTON, false);
        boolean showSpecialButton = args.getBoolean(KEY_SHOW_SPECIAL_BUTTON, false);
        // The options menu is only requested when a description exists, so onCreateOptionsMenu and
        // the help handler run only in that case.
        if (args.getString(KEY_DESC) != null) {
            setHasOptionsMenu(true);
        }
        headline.setText(title);
        headline.setContentDescription(title);
        if (tickets != null) {
            TextCheckboxData[] data = new TextCheckboxData[tickets.length];
            // Fills data from the last index down to 0, keeping data[i] aligned with tickets[i];
            // for 3 items it writes data[2], data[1], data[0], and the loop stops when i2 reaches
            // -1.
            int i = tickets.length - 1;
            while (true) {
                int i2 = i;
                if (i2 < 0) {
                    break;
                }
                // Every row starts unchecked; the adapter receives the current selectedIndex
                // separately to mark the chosen row.
                data[i2] = new TextCheckboxData(RowType.ROW_CHECKBOX, tickets[i2].text, tickets[i2].subText, false);
                i = i2 - 1;
            }
            list.setAdapter(new SingleChoiseAdapterOrdinary(CompatHelper.getContext(this), data, new SingleChoiseAdapterOrdinary.IRowSelected() {
                @Override
                public void onRowSelected(TextCheckboxData item, int index) {
                    SingleChoiseFragment.this.selectedIndex = index;
                    if (SingleChoiseFragment.this.listener != null) {
                        SingleChoiseFragment.this.listener.onItemSelected(requestID, index);
                    }
                }
            }, this.selectedIndex, R.layout.urban_ticket_single_selection_row));
            // Scrolling waits until the list has been attached and laid out, and isAdded skips it
            // when the fragment was removed before the runnable ran.
            list.post(new Runnable() {
                @Override
                public void run() {
                    if (SingleChoiseFragment.this.isAdded()) {
                        list.setSelection(SingleChoiseFragment.this.selectedIndex);
                    }
                }
            });
        }
        final View buttonLayout = view.findViewById(R.id.btnLayout);
        if (showCancelButton) {
            // 0 is View.VISIBLE and 8 is View.GONE, so the cancel area takes no space when hidden.
            buttonLayout.setVisibility(0);
            view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SingleChoiseFragment.this.listener != null) {
                        SingleChoiseFragment.this.listener.onItemSelected(requestID, -1);
                    }
                }
            });
        } else {
            buttonLayout.setVisibility(8);
        }
        final View specialButtonLayout = view.findViewById(R.id.specialButtonLayout);
        if (showSpecialButton) {
            specialButtonLayout.setVisibility(0);
            Button button = (Button) view.findViewById(R.id.btnSpecial);
            TextView helpText = (TextView) view.findViewById(R.id.tvSpecialHelp);
            String buttonName = args.getString(KEY_SHOW_SPECIAL_BUTTON_LABEL);
            String help = args.getString(KEY_SHOW_SPECIAL_BUTTON_HELP_TEXT);
            button.setText(buttonName);
            helpText.setText(help);
            helpText.setContentDescription(help);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SingleChoiseFragment.this.listener != null) {
                        SingleChoiseFragment.this.listener.onItemSelected(requestID, -2);
                    }
                }
            });
        } else {
            // Without the extra button, the card stops taking leftover weight and wraps its
            // content instead (-2 is WRAP_CONTENT); this cast needs the card to sit inside a
            // LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((XCardView) view.findViewById(R.id.cardView)).getLayoutParams();
            params.weight = 0.0f;
            params.height = -2;
            specialButtonLayout.setVisibility(8);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_help) {
            String text = getArguments().getString(KEY_DESC);
            showMessage(text, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.information, menu);
        MenuItem info = menu.findItem(R.id.menu_help);
        // Tints the help icon with the header colour of the current region so it matches the
        // wizard header.
        int headerTextColor = TicketWizardActivity.getHeaderTextColor(getRegion());
        ActivityX.brandMenuItem(info, headerTextColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads on recreation, so the chosen row survives
        // rotation.
        outState.putInt(KEY_INDEX, this.selectedIndex);
    }

    /**
     * Sets the index used by the next saved state and the next view creation; a bundle without
     * KEY_INDEX yields 0.
     */
    public void update(Bundle bundle) {
        this.selectedIndex = bundle.getInt(KEY_INDEX);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so taps arriving afterwards do not reach the old host.
        this.listener = null;
    }
}
