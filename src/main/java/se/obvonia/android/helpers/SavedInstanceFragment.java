package se.obvonia.android.helpers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * Retained fragment that keeps an activity's saved state in memory instead of in the (size limited) saved instance bundle.
 */
@SuppressWarnings("deprecation")
public class SavedInstanceFragment extends Fragment {
    private static final String TAG = "SavedInstanceFragment";

    private Bundle data;

    public static SavedInstanceFragment getInstance(FragmentManager fragmentManager) {
        SavedInstanceFragment fragment = (SavedInstanceFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new SavedInstanceFragment();
            fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public SavedInstanceFragment pushData(Bundle data) {
        this.data = data;
        return this;
    }

    public Bundle popData() {
        Bundle result = data;
        data = null;
        return result;
    }
}
