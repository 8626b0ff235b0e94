package se.obvonia.android.dialogfragments;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import se.obvonia.android.mobitime.baseActivities.ActivityX;

/**
 * Adds support functionality for DialogFragment to be able to access ActivityX methods such as start/stop loading animation from anywhere. Checks if Fragment is
 * added to activity before calling the methods so this fragment can safely be extended and use for both dialogs and normal fragment in view.
 */
public class XDialogFragment extends DialogFragment {

    /**
     * Throws ClassCastException if the host is not an ActivityX, and returns null when detached.
     */
    public ActivityX getActivityX() {
        return ((ActivityX) getActivity());
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        // Skips showing once state is saved, instead of throwing on commit.
        if (fm.isStateSaved()) {
            return;
        }
        super.show(fm, tag);
    }

    /**
     * Convenience method to start loading animation
     */
    public void startLoadingAnimation() {
        if (isAdded()) {
            getActivityX().startLoadingAnimation();
        }
    }

    /**
     * Convenience method to stop loading animation
     */
    public void stopLoadingAnimation() {
        if (isAdded()) {
            getActivityX().stopLoadingAnimation();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The androidx onAttach(Context) also calls onAttach(Activity) when the host has an
        // activity, so onHandleFragmentAttatch can run twice per attach. Overrides must tolerate
        // repeated calls.
        onHandleFragmentAttatch(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onHandleFragmentAttatch(activity);
    }

    /**
     * This method runs from both the Activity and the Context variant of onAttach. Override if you need to handle the attach.
     */
    protected void onHandleFragmentAttatch(Context activity) {
        // does nothing by default, can be overridden.
    }
}
