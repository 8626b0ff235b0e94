/*
 * Shows a Street View panorama fragment in the activity's container, with the activity itself as
 * the ready callback, and handles back presses by popping the fragment back stack.
 */
package se.obvonia.android.mobitime.stoparea.Helpers;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;

import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;

public class StreetViewHelper {
    public static final String KEY_STREETVIEW_POSITION   = "key_streetview_pos";

    public static void showStreetView(AppCompatActivity activity) {
        // Adds the fragment without a back stack entry.
        StreetViewHelper.showStreetView(activity, false);
    }
    public static void showStreetView(AppCompatActivity activity, boolean addToBackStack) {
        SupportStreetViewPanoramaFragment streetViewPanoramaFragment =
                new SupportStreetViewPanoramaFragment();
        // The activity must implement OnStreetViewPanoramaReadyCallback, otherwise this cast
        // throws ClassCastException.
        streetViewPanoramaFragment.getStreetViewPanoramaAsync(
                (OnStreetViewPanoramaReadyCallback)activity);

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if(addToBackStack) {
            transaction.addToBackStack(null);
        }

        // Tagged "street_fragment" and committed through TransactionCommitHelper.
        transaction.add(R.id.container, streetViewPanoramaFragment, "street_fragment");
        TransactionCommitHelper.commit(activity.getSupportFragmentManager(), transaction);
    }

    public static boolean onBackPressed(AppCompatActivity activity) {
        // Returns true after popping any back stack entry, not only a Street View one. Returns
        // false when the stack is empty or an IllegalStateException is caught.
        try {
            FragmentManager manager = activity.getSupportFragmentManager();
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
                return true;
            }
        } catch(IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }
}
