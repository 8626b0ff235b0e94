/*
 * Hosts one deviations fragment in the shared fragment layout, passing it the activity's region id
 * and region object as arguments. It forwards the fragment's message and options-menu callbacks to
 * the activity. On resume it rechecks the language and switches to the region's time zone, and it
 * switches that off again on pause.
 */
package se.obvonia.android.mobitime.Deviations.Activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.Deviations.Fragments.DeviationsFragment;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;

public class DeviationsActivity extends ActivityX implements XFragment.IXFragmentCallbacks
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout);
        ButterKnife.bind(this);

        setToolbarTitle(R.string.tr_16_172);

        // Only a fresh start adds the fragment; after recreation the fragment manager restores the
        // old one, so adding here again would stack a second copy.
        if (savedInstanceState == null)
        {
            final DeviationsFragment deviationsFragment = new DeviationsFragment();

            final Bundle bundle = new Bundle();
            bundle.putInt("key_region_id", getRegionID());
            bundle.putSerializable("key_region", getRegion());
            deviationsFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, deviationsFragment);
            TransactionCommitHelper.commit(getSupportFragmentManager(), fragmentTransaction);
        }
    }

    @Override
    public void onShowMessage(String msg, boolean canIgnore) { showDialog(this, msg); }

    @Override
    public void onInvalidateOptionsMenu() { invalidateOptionsMenu(); }

    @Override
    public void onChangeTitle(String title) { }

    /**
     * Reapplies the fixed toolbar title so it shows the string for the new language.
     */
    public void onLanguageChanged() { setToolbarTitle(R.string.tr_16_172); }

    @Override
    protected void onResume()
    {
        super.onResume();
        checkLanguageChanged();
        setUseRegionTimeZone(true);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        setUseRegionTimeZone(false);
    }
}
