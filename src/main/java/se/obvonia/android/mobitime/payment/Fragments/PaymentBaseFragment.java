/*
 * Shared base for payment fragments. It holds the StoreInformation and region id they render, the
 * listener the host may implement, and the help menu. StoreInformation is read from saved state
 * after a recreation and from the arguments otherwise, and it is written back in
 * onSaveInstanceState. Subclasses call setTicketHeaderData to fill a ticket header through
 * AbstractPaymentActivity. The help item appears only when the store information is not for
 * registration, and tapping it asks the listener to show the terms.
 */
package se.obvonia.android.mobitime.payment.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.android.mobitime.payment.Models.StoreInformation;

public class PaymentBaseFragment extends XFragment {
    public static final String KEY_STORE_INFORMATION = "key_store_information";

    protected StoreInformation storeInformation;
    protected int region;
    /**
     * Stays null when the host does not implement IBasePaymentFragmentListener; the help item
     * checks for null before calling it.
     */
    private IBasePaymentFragmentListener baseListener;

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        try {
            // A failed cast is ignored so hosts without the interface can still attach, leaving
            // baseListener null.
            baseListener = (IBasePaymentFragmentListener) context;
        } catch (ClassCastException ignored) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.print_trace();
        Bundle args = getArguments();
        setHasOptionsMenu(true);
        // Saved state takes priority over the arguments, so the copy written in
        // onSaveInstanceState survives recreation. The arguments must be set when there is no
        // saved state.
        if (savedInstanceState != null)
            storeInformation = (StoreInformation) savedInstanceState.getSerializable(KEY_STORE_INFORMATION);
        else
            storeInformation = (StoreInformation) args.getSerializable(KEY_STORE_INFORMATION);

        // The region falls back to -1 when the key is absent, and it is always read from the
        // arguments, even after recreation.
        region = args.getInt("key_region_id", -1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(KEY_STORE_INFORMATION, this.storeInformation);
    }

    public void setTicketHeaderData(Context context, View ticketHeader, StoreInformation storeInformation) {
        // Does nothing while the fragment is not added, so getRegion and the arguments are only
        // read while attached.
        if (!isAdded())
            return;
        Region r = getRegion();
        Bundle args = getArguments();

        AbstractPaymentActivity.setTicketHeaderData(context, ticketHeader, storeInformation, baseListener, r, args);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID == R.id.menu_help) {
            if (baseListener != null)
                baseListener.onShowTerms();

            // The help tap is consumed even when there is no listener to notify.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Registration flows get no help item. Otherwise the item is tinted with the header text
        // colour for the current region.
        if (!storeInformation.isRegister) {
            inflater.inflate(R.menu.information, menu);
            MenuItem item = menu.findItem(R.id.menu_help);
            int color = TicketWizardActivity.getHeaderTextColor(getRegion());
            ActivityX.brandMenuItem(item, color);
        }
    }

    public interface IBasePaymentFragmentListener {
        void onShowTerms();
        void onShowMyAccount();
        void onChangePrice();
        void onChangeTicketType();
        void onRegisterAccount();
    }
}
