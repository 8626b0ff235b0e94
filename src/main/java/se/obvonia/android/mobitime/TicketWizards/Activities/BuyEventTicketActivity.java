package se.obvonia.android.mobitime.TicketWizards.Activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Fragments.BuyEventTicketMainFragment;
import se.obvonia.android.mobitime.TicketWizards.Fragments.SingleChoiseFragment;
import se.obvonia.android.mobitime.TicketWizards.Models.SingleChoiseItem;
import se.obvonia.android.mobitime.UrbanTickets.Activities.BuyUrbanTicketActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.util.XAnimationUtils;

public class BuyEventTicketActivity extends ActivityX implements BuyEventTicketMainFragment.IOnAction, SingleChoiseFragment.IOnItemSelected
{
    private static final int REQUEST_DEPARTURE = 1;
    private static final int REQUEST_EVENT = 2;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_layout);
        ButterKnife.bind(this);

        setToolbarTitle(R.string.tr_16_418);

        if (savedInstanceState == null)
        {
            Bundle bundle = new Bundle();
            bundle.putInt("key_region_id", getRegionID());
            bundle.putSerializable("key_region", getRegion());

            Fragment fragment = new BuyEventTicketMainFragment();
            fragment.setArguments(bundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment, BuyEventTicketMainFragment.TAG);
            ft.commitAllowingStateLoss();
        }
    }

    private void showSelection(String title, SingleChoiseItem[] items, int selectedIndex, int requestCode)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelableArray(SingleChoiseFragment.KEY_ITEMS, items);
        bundle.putString(SingleChoiseFragment.KEY_TITLE, title);
        bundle.putBoolean(SingleChoiseFragment.KEY_SHOW_CANCEL_BUTTON, true);
        bundle.putInt(SingleChoiseFragment.KEY_INDEX, selectedIndex);
        bundle.putInt(SingleChoiseFragment.KEY_REQUEST_ID, requestCode);
        bundle.putInt("key_region_id", getRegionID());
        bundle.putSerializable("key_region", getRegion());

        Fragment fragment = new SingleChoiseFragment();
        fragment.setArguments(bundle);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        XAnimationUtils.setFlipLeftAnimation(ft);
        ft.addToBackStack(null);
        ft.replace(R.id.container, fragment);
        TransactionCommitHelper.commit(getSupportFragmentManager(), ft);
    }

    @Override
    public void onSelectDepartureLocation(SingleChoiseItem[] items, int defaultSelection)
    {
        showSelection(getString(R.string.tr_16_152), items, defaultSelection, REQUEST_DEPARTURE);
    }

    @Override
    public void onSelectEvent(SingleChoiseItem[] items, int defaultSelection)
    {
        showSelection(getString(R.string.tr_16_128), items, defaultSelection, REQUEST_EVENT);
    }

    @Override
    public void onItemSelected(int requestID, int index)
    {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0)
        {
            fm.popBackStack();
        }

        Fragment fragment = fm.findFragmentByTag(BuyEventTicketMainFragment.TAG);
        if (index >= 0 && fragment instanceof BuyEventTicketMainFragment)
        {
            if (requestID == REQUEST_DEPARTURE)
            {
                ((BuyEventTicketMainFragment) fragment).setSelectedDepartureAreaIndex(index);
            }
            else if (requestID == REQUEST_EVENT)
            {
                ((BuyEventTicketMainFragment) fragment).setSelectedEventIndex(index);
            }
        }
    }

    @Override
    public void onBuyTicket(String ticketName, String departureArea, String price, String eventId, String departureAreaId)
    {
        BuyUrbanTicketActivity.onBuyTicket(this, getRegionID(), null, departureArea, price, eventId, departureAreaId);
    }

    @Override
    public void onBackPressed()
    {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0)
        {
            fm.popBackStack();
        }
        else
        {
            super.onBackPressed();
        }
    }
}
