package se.obvonia.android.mobitime.payment.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.payment.Adapters.TicketTypeAdapter;
import se.obvonia.android.mobitime.payment.Models.TicketTypeSelectionItem;

public class TicketTypeFragment extends XFragment {

    public interface IOnItemSelected {
        void onItemSelected(int requestId, int position);
    }


    public final static String KEY_ITEMS = "key_items";
    public final static String KEY_INDEX = "key_index";
    public final static String KEY_TITLE = "key_title";
    public final static String KEY_REQUEST_ID = "key_request_id";
    public static final String KEY_SHOW_CANCEL_BUTTON = "key_cancel_button_visible";

    public static final String KEY_DESC = "key_desc";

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


    private int selectedIndex;

    private IOnItemSelected listener;

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        try {
            this.listener = (IOnItemSelected) context;
        } catch (ClassCastException e) {
            //nothing
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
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
        final TextView tvTitle = (TextView) rootView.findViewById(R.id.tvRegionHeadline);


        final Bundle b = getArguments();
        TicketTypeSelectionItem[] ticketTypes = (TicketTypeSelectionItem[]) b.getParcelableArray(KEY_ITEMS);
        final String title = b.getString(KEY_TITLE);
        final int requestId = b.getInt(KEY_REQUEST_ID);

        final boolean showCancelBtn = b.getBoolean(KEY_SHOW_CANCEL_BUTTON, false);
        final String desc = b.getString(KEY_DESC);

        if (desc != null) {
            setHasOptionsMenu(true);
        }


        tvTitle.setText(title);
        tvTitle.setContentDescription(title);


        if (ticketTypes != null) {
            lv.setAdapter(new TicketTypeAdapter(CompatHelper.getContext(this), ticketTypes, new TicketTypeAdapter.IRowSelected() {
                @Override
                public void onRowSelected(TicketTypeSelectionItem item, int index) {
                    selectedIndex = index;
                    if (listener != null) {
                        listener.onItemSelected(requestId, index);
                    }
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


        final View btnLayout = rootView.findViewById(R.id.btnLayout);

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
        ActivityX.brandMenuItem(item, TicketWizardActivity.getHeaderTextColor(getRegion()));
    }

    @Override
    public void onSaveInstanceState(final Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(KEY_INDEX, selectedIndex);
    }

    public void update(final Bundle b) {
        this.selectedIndex = b.getInt(KEY_INDEX);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
