/*
 * Shows one policy text that is fetched through a FetchResourceTask. getPayload puts a
 * ResourceIdentifier into the arguments, and onCreateView starts the task for it while a loading
 * animation runs. The task calls back into this fragment: process turns the downloaded bytes into
 * a String, then onSuccess or onError stops the animation and either fills the info text or shows
 * an error dialog. The language used for the toolbar title is taken from the host in onAttach, so
 * the fragment has to be attached to a PersonalInformationActivity before its view is created.
 */
package se.obvonia.android.mobitime.GDPR.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity;
import se.obvonia.android.mobitime.Language.Language;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.Payload;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.tasks.FetchResourceTask;
import se.obvonia.util.ByteArrayInput;

public class PIPolicyFragment extends XFragment
        implements
        FetchResourceTask.IOnDownloaded,
        FetchResourceTask.IOnPreProcess {

    public final static String TAG = "PIPolicyFragment.tag";
    public static final String RESOURCE_IDENTIFIER = "RESOURCE_IDENTIFIER";
    @BindView(R.id.infoText)
    protected TextView tvInfoText;

    private FetchResourceTask task;
    private Language language;

    /**
     * Pairs the argument bundle with this fragment's TAG so the host can create and show the
     * fragment from a single value.
     */
    public static Payload getPayload(ResourceIdentifier id) {
        Bundle bundle = PIPolicyFragment.getBundle(id);
        Payload payload = new Payload(PIPolicyFragment.TAG, bundle);
        return payload;
    }

    protected static Bundle getBundle(ResourceIdentifier id) {
        // Add bundle elements
        final Bundle arguments = new Bundle();
        // Stored as Serializable under RESOURCE_IDENTIFIER; onCreateView reads it back with the
        // same key and casts it to ResourceIdentifier.
        arguments.putSerializable(PIPolicyFragment.RESOURCE_IDENTIFIER, id);
        return arguments;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // For any other host language stays null, and onCreateView would then fail on
        // language.get.
        if (activity instanceof PersonalInformationActivity) {
            PersonalInformationActivity piActivity = (PersonalInformationActivity) activity;
            this.language = piActivity.language;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.personalinfopolicy, container, false);

        // UI Bindings
        ButterKnife.bind(this, v);

        setToolbarTitle(language.get(R.string.tr_16_842));
        // Clears any layout text so nothing shows until the download finishes.
        tvInfoText.setText(null);

        // Fetch resource identifier
        final Bundle bundle = getArguments();
        // Needs the arguments built by getBundle; without them bundle or id is null and the lines
        // below throw.
        ResourceIdentifier id = (ResourceIdentifier) bundle.getSerializable(RESOURCE_IDENTIFIER);

        Async.startLoadingAnimation(getActivityXBase());

        // Create a task with this fragment as both download and pre-process callback
        task = new FetchResourceTask(id.region, this, this);
        task.execute(id.id);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // ## Downloading success
    @Override
    public void onSuccess(Object o) {

        Async.stopLoadingAnimation(getActivityXBase());
        String text = (String) o;
        // The download can complete after the fragment is removed, so the text is set only while
        // it is still added, while the animation is stopped in either case.
        if (isAdded()) {
            tvInfoText.setText(text);
        }
    }

    // ## Downloading error
    @Override
    public void onError(Exception ex) {
        Async.stopLoadingAnimation(getActivityXBase());
        showMessage(DialogMessages.getErrorMessage(ex), false);

    }

    // #### IOnPreProcess
    @Override
    public Object process(byte[] data) throws Exception {
        // onSuccess casts whatever this returns to String, so this conversion has to keep
        // returning one.
        return ByteArrayInput.getString(data);
    }

    private long mLastClickTime = 0;
}
