package se.obvonia.android.mobitime.baseFragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseActivities.ActivityXBase;
import se.obvonia.android.mobitime.changeregion.Models.Region;

/**
 * Base of the app's fragments. Gives access to the hosting ActivityX (loading animation, region, title, messages)
 * and reports to the host through {@link IXFragmentCallbacks}.
 */
public class XFragment extends Fragment {
    private static final String KEY_FRAGMENT_TITLE = "key_fragment_title";
    private static final String KEY_REGION = "key_region";
    private static final String KEY_REGION_ID = "key_region_id";

    private IXFragmentCallbacks callbacks;
    protected int regionID = -1;

    public interface IXFragmentCallbacks {
        enum EColoring {
            NORMAL, BLEECHED, DARKEND
        }

        void onChangeTitle(String title);

        void onShowMessage(String text, boolean isToast);

        void onInvalidateOptionsMenu();

        int getRegionColor(int index, EColoring type);
    }

    public interface XFragmentNavigation {
        void onNavigate(Payload payload, boolean back);
    }

    public ActivityX getActivityX() {
        return ((ActivityX) getActivity());
    }

    public ActivityXBase getActivityXBase() {
        return ((ActivityXBase) getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IXFragmentCallbacks) {
            callbacks = (IXFragmentCallbacks) context;
        }
        onHandleFragmentAttatch(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    /**
     * Runs when the fragment is attached. Override if you need to handle the attach.
     */
    protected void onHandleFragmentAttatch(Context context) {
        // does nothing by default, can be overridden.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        regionID = getRegionID();
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        String title = args != null ? args.getString(KEY_FRAGMENT_TITLE) : null;
        if (title != null && callbacks != null) {
            callbacks.onChangeTitle(title);
        }
    }

    /**
     * @return true if the fragment handled the back press
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The region given in the arguments, else the one of the activity.
     */
    public Region getRegion() {
        Bundle args = getArguments();
        Region region = args != null ? (Region) args.getSerializable(KEY_REGION) : null;
        if (region == null && getActivity() instanceof ActivityXBase) {
            region = getActivityXBase().getRegion();
        }
        return region != null ? region : new Region(-1);
    }

    public int getRegionID() {
        Bundle args = getArguments();
        if (args != null && args.containsKey(KEY_REGION_ID)) {
            return args.getInt(KEY_REGION_ID);
        }
        return getRegion().regionId;
    }

    public int getColor(int index, IXFragmentCallbacks.EColoring type) {
        if (callbacks != null) {
            return callbacks.getRegionColor(index, type);
        }
        return ActivityXBase.getRegionColor(getRegion(), index, type);
    }

    public boolean isAddedAndNotDestroyed() {
        FragmentActivity activity = getActivity();
        return isAdded() && activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public void setToolbarTitle(String title) {
        if (isAdded()) {
            getActivityXBase().setToolbarTitle(title);
        }
    }

    public void showMessage(String text, boolean isToast) {
        if (callbacks != null) {
            callbacks.onShowMessage(text, isToast);
        }
    }

    public void requestInvalidateOptionMenu() {
        if (callbacks != null) {
            callbacks.onInvalidateOptionsMenu();
        }
    }

    /**
     * Convenience method to start loading animation
     */
    public void startLoadingAnimation() {
        if (isAdded()) {
            getActivityXBase().startLoadingAnimation();
        }
    }

    /**
     * Convenience method to stop loading animation
     */
    public void stopLoadingAnimation() {
        if (isAdded()) {
            getActivityXBase().stopLoadingAnimation();
        }
    }

    public void startThreadAndWithRunnable(Runnable runnable, boolean animate) {
        if (animate) {
            startLoadingAnimation();
        }
        new Thread(runnable).start();
    }

    public void startActivityOverride(Intent intent) {
        getActivityX().startActivityOverride(intent);
    }

    public void finish() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
