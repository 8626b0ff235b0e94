/*
 * Lists journey prices passed as a serialized array in the arguments and reports the chosen price
 * and its index to the host context through IOnPriceSelected. selectedIndex follows the same path
 * as in the single-choice screen: arguments, saved state, row taps and update. A loader started in
 * onActivityCreated reads region text; when that text arrives the options menu is rebuilt so the
 * help item can show it after any KEY_MESSAGE text. An optional extra button restarts the ticket
 * wizard for the current region and closes this screen.
 */
package se.obvonia.android.mobitime.TicketWizards.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.ResourceLoader;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.TicketWizards.Adapters.SinglePriceSelectionAdapter;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.customui.XViews.XCardView;
import se.obvonia.util.ByteArrayInput;

public class SinglePriceSelectionFragment extends XFragment implements LoaderManager.LoaderCallbacks<Object> {
    /**
     * Forwarded unchanged to the adapter; it defaults to 1 when absent.
     */
    public static final String KEY_COUNT = "key_count";
    public static final String KEY_INDEX = "key_index";
    public static final String KEY_ITEMS = "key_tickets";
    public static final String KEY_MESSAGE = "key_message";
    public static final String KEY_VIEWTYPE = "key_viewtype";
    /**
     * Equal to the literal id passed to initLoader; onCreateLoader ignores the id because this
     * screen starts only one loader.
     */
    public static final int RESOURCE_LOADER = 1;
    public static final String TAG = "SinglePriceSelectionFragment.TAG";
    private IOnPriceSelected listener;
    /**
     * Null until the loader delivers a usable result, and again after a loader reset.
     */
    private String priceInformation;
    private int selectedIndex;

    public interface IOnPriceSelected {
        void onPriceSelected(JourneyPrice price, int index);
    }

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        try {
            this.listener = (IOnPriceSelected) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (savedInstanceState == null) {
            this.selectedIndex = args.getInt(KEY_INDEX);
        } else {
            this.selectedIndex = savedInstanceState.getInt(KEY_INDEX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.urban_ticket_selection_layout, container, false);
        LogUtils.print_trace();
        final ListView list = (ListView) v.findViewById(android.R.id.list);
        TextView headline = (TextView) v.findViewById(R.id.tvRegionHeadline);
        Bundle args = getArguments();
        // A value of another type throws ClassCastException here, and a null value leaves the list
        // without an adapter.
        final JourneyPrice[] prices = (JourneyPrice[]) args.getSerializable(KEY_ITEMS);
        int count = args.getInt(KEY_COUNT, 1);
        // The menu is always requested; onCreateOptionsMenu decides whether there is anything to
        // inflate.
        setHasOptionsMenu(true);
        // The title key is not one of this class's constants; when absent, a string resource
        // supplies the default headline.
        String title = args.getString("key_fragment_title");
        if (title == null) {
            title = getString(R.string.tr_16_81);
        }
        headline.setText(title);
        if (prices != null) {
            list.setAdapter(new SinglePriceSelectionAdapter(CompatHelper.getContext(this), prices, new SinglePriceSelectionAdapter.IRowSelected() {
                @Override
                public void onRowSelected(JourneyPrice price, int index) {
                    SinglePriceSelectionFragment.this.selectedIndex = index;
                    if (SinglePriceSelectionFragment.this.listener != null) {
                        SinglePriceSelectionFragment.this.listener.onPriceSelected(price, index);
                    }
                }
            }, this.selectedIndex, R.layout.urban_ticket_single_selection_row, getRegionID(), count));
            list.post(new Runnable() {
                @Override
                public void run() {
                    if (SinglePriceSelectionFragment.this.isAdded()) {
                        list.setSelection(SinglePriceSelectionFragment.this.selectedIndex);
                    }
                }
            });
        }
        // Cancel is always wired here and reports a null price with index -1, so the host must
        // handle a null JourneyPrice.
        v.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SinglePriceSelectionFragment.this.listener != null) {
                    SinglePriceSelectionFragment.this.listener.onPriceSelected(null, -1);
                }
            }
        });
        boolean showSpecialButton = args.getBoolean("key_special_button_visible", false);
        final View specialButtonLayout = v.findViewById(R.id.specialButtonLayout);
        if (showSpecialButton) {
            specialButtonLayout.setVisibility(0);
            Button button = (Button) v.findViewById(R.id.btnSpecial);
            TextView helpText = (TextView) v.findViewById(R.id.tvSpecialHelp);
            String buttonName = args.getString("key_special_button_label");
            String help = args.getString("key_special_button_help_text");
            button.setText(buttonName);
            helpText.setText(help);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The new TicketWizardActivity gets the current region. With
                    // FLAG_ACTIVITY_CLEAR_TOP, any activities above an existing instance in the
                    // task are removed. The activity is then finished so this selection screen
                    // does not remain behind it.
                    Intent intent = new Intent(SinglePriceSelectionFragment.this.getActivityX(), TicketWizardActivity.class);
                    intent.putExtra("key_region_id", SinglePriceSelectionFragment.this.getRegionID());
                    intent.putExtra("key_region", SinglePriceSelectionFragment.this.getRegion());
                    // FLAG_ACTIVITY_CLEAR_TOP
                    intent.setFlags(67108864);
                    intent.putExtra("key_is_root", true);
                    SinglePriceSelectionFragment.this.startActivityOverride(intent);
                    SinglePriceSelectionFragment.this.finish();
                }
            });
        } else {
            // Without the extra button, the card gives up its weight and wraps its content (-2 is
            // WRAP_CONTENT), which needs a LinearLayout parent.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((XCardView) v.findViewById(R.id.cardView)).getLayoutParams();
            params.weight = 0.0f;
            params.height = -2;
            specialButtonLayout.setVisibility(8);
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_INDEX, this.selectedIndex);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_help) {
            // Cases: message and loaded text give the message, a blank line, then the text;
            // message alone gives the message; no message gives the loaded text only.
            StringBuilder sb = new StringBuilder();
            String text = getArguments().getString(KEY_MESSAGE);
            if (text != null) {
                sb.append(text);
                if (this.priceInformation != null) {
                    sb.append("\n\n").append(this.priceInformation);
                }
            } else {
                sb.append(this.priceInformation);
            }
            showMessage(sb.toString(), false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Before the loader finishes only KEY_MESSAGE can enable the menu;
        // requestInvalidateOptionMenu makes this check run again once priceInformation changes.
        boolean createMenu = getArguments().getString(KEY_MESSAGE) != null || this.priceInformation != null;
        if (createMenu) {
            inflater.inflate(R.menu.information, menu);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The id 1 matches RESOURCE_LOADER; initLoader reconnects to an existing loader with that
        // id rather than starting a second one.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Requests the file "jdi.txt" for this region and turns its bytes into a String through
        // ByteArrayInput.getString inside the loader.
        return new ResourceLoader(CompatHelper.getContext(this), new ResourceLoader.Resource(this.regionID, "jdi.txt", new ResourceLoader.Resource.Factory() {
            @Override
            public Object create(byte[] data) throws Exception {
                return ByteArrayInput.getString(data);
            }
        }));
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // A failure arrives as an Exception object rather than being thrown; such a result, or
        // null, leaves the earlier text and menu unchanged.
        if (!(data instanceof Exception) && data != null) {
            this.priceInformation = (String) data;
            requestInvalidateOptionMenu();
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
        // Dropping the text and rebuilding the menu hides the help item unless KEY_MESSAGE still
        // supplies text.
        this.priceInformation = null;
        requestInvalidateOptionMenu();
    }

    public void update(Bundle bundle) {
        // A bundle without KEY_INDEX sets the index to 0; the list already on screen is not
        // touched here.
        this.selectedIndex = bundle.getInt(KEY_INDEX);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so late taps do not reach the previous host.
        this.listener = null;
    }
}
