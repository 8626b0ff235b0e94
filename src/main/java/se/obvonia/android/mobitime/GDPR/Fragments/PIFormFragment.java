/*
 * Builds the personal-information agreement screen, choosing texts and visible controls from the
 * host activity's PI_STATE and listing resourceAgreements through
 * PIFormRegionPoliciesRecyclerViewAdapter. uiState decides which controls are enabled. The
 * checkbox and its label switch it between NOT_CHECKED and AGREED. Continue either opens the
 * request screen in KNOWN or moves to MAKE_REQUEST and calls onAgreeToResources, while row taps
 * and the delete link navigate to PIPolicyFragment and PIDeleteFragment. Four click handlers share
 * one mLastClickTime, so any accepted tap blocks the other three for 200 ms, and onAttach must
 * have run with a PersonalInformationActivity to supply language, listeners and the list.
 */
package se.obvonia.android.mobitime.GDPR.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity;
import se.obvonia.android.mobitime.GDPR.Adapters.PIFormRegionPoliciesRecyclerViewAdapter;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.Language.Language;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.Payload;
import se.obvonia.android.mobitime.baseFragments.XFragment;

/**
 * Implements the adapter's listener so row clicks arrive at onItemClick with a position into
 * resourceAgreements.
 */
public class PIFormFragment extends XFragment implements PIFormRegionPoliciesRecyclerViewAdapter.ItemClickListener {
    public static final String TAG = "PIFormFragment.tag";

    /**
     * One debounce mark shared by the continue, checkbox, label and delete taps.
     */
    private long mLastClickTime = 0;

    /**
     * getString returns the same text as name(); render sets enabled flags for NOT_CHECKED, AGREED
     * and MAKE_REQUEST.
     */
    public enum PI_UI_STATE {
        NOT_CHECKED {
            @Override
            public String getString() {
                return "NOT_CHECKED";
            }
        },
        AGREED {
            @Override
            public String getString() {
                return "AGREED";
            }
        },
        MAKE_REQUEST {
            @Override
            public String getString() {
                return "MAKE_REQUEST";
            }
        },
        REQUESTED {
            @Override
            public String getString() {
                return "REQUESTED";
            }
        };

        public abstract String getString();
    }

    private Callbacks listener;
    XFragmentNavigation navListener;
    private Language language;

    /**
     * Taken by reference from the activity and handed to the adapter unchanged, so adapter
     * positions index this same list.
     */
    private ArrayList<ResourceAgreement> resourceAgreements;

    protected PIFormRegionPoliciesRecyclerViewAdapter adapter;
    /**
     * Public so PIFormFragment$$StateSaver can save and restore it; it stays null until a restore
     * or onCreateView gives it a value.
     */
    public PIFormFragment.PI_UI_STATE uiState;

    @BindView(R.id.infoText)
    protected TextView tvInfoText;

    @BindView(R.id.subText)
    protected TextView tvSubText;

    @BindView(R.id.regionPolicies)
    protected RecyclerView rvRegionPolicies;

    @BindView(R.id.tvCheckbox)
    protected TextView tvCheckbox;

    @BindView(R.id.checkbox)
    protected CheckBox checkBox;

    @BindView(R.id.btnContinue)
    protected Button btnContinue;

    @BindView(R.id.tvDelete)
    protected TextView tvDelete;

    /**
     * The fragment needs no arguments, so the bundle is empty.
     */
    public static Payload getPayload() {
        return new Payload(TAG, new Bundle());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof PersonalInformationActivity) {
            {
                PersonalInformationActivity pia = (PersonalInformationActivity) activity;
                // These fields stay null when the host is another activity type.
                this.navListener = pia.onRequestNavigationListener(this);
                this.listener = pia.onRequestListener(this);
                this.resourceAgreements = pia.resourceAgreements;
                this.language = pia.language;
            }
        }
    }

    public interface Callbacks {
        void onAgreeToResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.personalinfoagreement, container, false);
        ButterKnife.bind(this, v);

        setToolbarTitle(language.get(R.string.tr_16_841));

        LogUtils.pretty_object(getRegion());

        rvRegionPolicies.setLayoutManager(new LinearLayoutManager(getContext()));

        // The tr_16_842 text becomes the suffix after each region name.
        adapter = new PIFormRegionPoliciesRecyclerViewAdapter(getContext(), resourceAgreements, language.get(R.string.tr_16_842));
        adapter.setClickListener(this);

        // setting the adapter on the region/regions for our current user.
        rvRegionPolicies.setAdapter(adapter);

        // Each branch fills in uiState only while it is still null, so a restored value wins over
        // the branch default.
        PersonalInformationActivity.PI_STATE state = getState();
        if (PersonalInformationActivity.PI_STATE.KNOWN_NO_AGREEMENT.equals(state)) {
            tvInfoText.setText(String.format("%1$s\n\n%2$s\n\n%3$s",
                    language.get(R.string.tr_16_843),
                    language.get(R.string.tr_16_844),
                    language.get(R.string.tr_16_846)));
            tvSubText.setText(String.format("\n%1$s",
                    language.get(R.string.tr_16_849)));
            tvCheckbox.setText(language.get(R.string.tr_16_851));
            tvDelete.setText(Html.fromHtml(language.get(R.string.tr_16_853)));
            btnContinue.setText(language.get(R.string.tr_16_783));


            // The user must tick the box before continue is enabled.
            if (uiState == null) { uiState = PI_UI_STATE.NOT_CHECKED; }
        } else
        if (PersonalInformationActivity.PI_STATE.KNOWN_UPDATE_AGREEMENT.equals(state)) {
            tvInfoText.setText(String.format("%1$s\n\n%2$s\n",
                    language.get(R.string.tr_16_843),
                    language.get(R.string.tr_16_865)));
            tvSubText.setText(String.format("\n%1$s",
                    language.get(R.string.tr_16_866)));
            // The box is hidden and uiState starts at AGREED, so continue is enabled without a
            // tick.
            tvCheckbox.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            tvDelete.setText(Html.fromHtml(language.get(R.string.tr_16_853)));
            btnContinue.setText(language.get(R.string.tr_16_783));

            if (uiState == null) { uiState = PI_UI_STATE.AGREED; }
        } else
        if (PersonalInformationActivity.PI_STATE.KNOWN.equals(state)) {
            tvInfoText.setText(String.format("%1$s\n\n%2$s",
                    language.get(R.string.tr_16_844),
                    language.get(R.string.tr_16_848)));
            tvSubText.setVisibility(View.GONE);
            // In KNOWN the label only shows text; its tap handler returns early in this state.
            tvCheckbox.setText(String.format("\n%1$s", language.get(R.string.tr_16_855)));
            checkBox.setVisibility(View.GONE);
            tvDelete.setText(Html.fromHtml(language.get(R.string.tr_16_854)));

            btnContinue.setText(language.get(R.string.tr_16_857));

            if (uiState == null) { uiState = PI_UI_STATE.AGREED; }
        } else
        if (PersonalInformationActivity.PI_STATE.ANONYMOUS.equals(state)) {
            tvInfoText.setText(String.format("%1$s\n", language.get(R.string.tr_16_845)));
            tvSubText.setText(String.format("\n%1$s\n", language.get(R.string.tr_16_856)));
            tvCheckbox.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            tvDelete.setVisibility(View.GONE);
            // Every control is hidden here, leaving only the texts and the region list.
            btnContinue.setVisibility(View.GONE);

            if (uiState == null) { uiState = PI_UI_STATE.NOT_CHECKED; }
        } else
        if (PersonalInformationActivity.PI_STATE.BECOME_KNOWN.equals(state)) {
            // With two or more agreements, an extra paragraph and the sub text are shown. With
            // none or one, only the first paragraph is shown and tvSubText is hidden.
            if (resourceAgreements != null && resourceAgreements.size() > 1) {
                tvInfoText.setText(String.format("%1$s\n\n%2$s\n",
                        language.get(R.string.tr_16_844),
                        language.get(R.string.tr_16_847)));
                tvSubText.setText(String.format("\n%1$s\n", language.get(R.string.tr_16_850)));
            } else {
                tvInfoText.setText(String.format("%1$s\n", language.get(R.string.tr_16_844)));
                tvSubText.setVisibility(View.GONE);
            }

            tvCheckbox.setText(language.get(R.string.tr_16_852));
            tvCheckbox.setContentDescription(language.get(R.string.tr_16_852));
            tvDelete.setVisibility(View.GONE);

            btnContinue.setText(language.get(R.string.tr_16_783));

            if (uiState == null) { uiState = PI_UI_STATE.NOT_CHECKED; }
        } else
        if (PersonalInformationActivity.PI_STATE.BECOME_KNOWN_NEW_REGION.equals(state)) {
            tvInfoText.setText(String.format("%1$s\n\n%2$s\n",
                    language.get(R.string.tr_16_843),
                    language.get(R.string.tr_16_844)));
            tvSubText.setVisibility(View.GONE);
            tvCheckbox.setText(language.get(R.string.tr_16_852));
            tvDelete.setVisibility(View.GONE);

            btnContinue.setText(language.get(R.string.tr_16_783));

            if (uiState == null) { uiState = PI_UI_STATE.NOT_CHECKED; }
        }

        // 1 << 12 is 4096. Flags of 4096 keep the controls, while flags of 4095 give 4095 & 4096 =
        // 0 and hide them. This runs after the state branches and overrides their visibility:
        // tvDelete is hidden in every state, and in KNOWN the continue button and checkbox row are
        // hidden too.
        if ((getRegion().flags & (1 << 12)) == 0) { // Feature Flag
            // Do not show form if not enabled!

            if (PersonalInformationActivity.PI_STATE.KNOWN.equals(getState())) {
                btnContinue.setVisibility(View.GONE);
                tvCheckbox.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
            }
            tvDelete.setVisibility(View.GONE);
        }

        LogUtils.d(uiState.getString());
        // render runs after every view is bound and uiState has a value, so the enabled flags
        // match the restored or default state.
        render();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only enabled flags change here; visibility was fixed in onCreateView. MAKE_REQUEST disables
     * every control, so nothing on the form can change while the agreement request runs.
     */
    private void render() {

        LogUtils.d(uiState.getString());

        if (PI_UI_STATE.NOT_CHECKED.equals(uiState)) {
            btnContinue.setEnabled(false);
            checkBox.setEnabled(true);
            tvCheckbox.setEnabled(true);
            tvDelete.setEnabled(true);
        } else
        if (PI_UI_STATE.AGREED.equals(uiState)) {
            btnContinue.setEnabled(true);
            checkBox.setEnabled(true);
            tvCheckbox.setEnabled(true);
            tvDelete.setEnabled(true);
        } else
        if (PI_UI_STATE.MAKE_REQUEST.equals(uiState)) {
            btnContinue.setEnabled(false);
            checkBox.setEnabled(false);
            tvCheckbox.setEnabled(false);
            tvDelete.setEnabled(false);
        }

    }

    /**
     * Returns null when the fragment is not attached or has another host. Callers put the constant
     * on the left of equals, so a null state simply matches nothing.
     */
    private PersonalInformationActivity.PI_STATE getState() {
        FragmentActivity activity = getActivity();
        if (activity instanceof PersonalInformationActivity) {
            PersonalInformationActivity pia = (PersonalInformationActivity) activity;
            return pia.state;
        } else {
            return null;
        }
    }

    @OnClick(R.id.btnContinue)
    void continueButton(View v) {

        // Same 200 ms window as the other handlers: a continue tap 150 ms after an accepted
        // checkbox tap is dropped.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 200) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        if (PersonalInformationActivity.PI_STATE.KNOWN.equals(getState())) {
            navListener.onNavigate(PIRequestFragment.getPayload(), true);
        } else {
            // The state changes before control passes to the activity, so the form is locked from
            // the moment the request starts.
            uiState = PI_UI_STATE.MAKE_REQUEST;
            render(); // Will also set things as disabled
            listener.onAgreeToResources();
        };
    }

    @OnClick(R.id.tvCheckbox)
    void tvCheckboxTapped(View v) {

        PersonalInformationActivity.PI_STATE state = getState();
        // In KNOWN the box is hidden and the label only shows text, so taps change nothing.
        if (PersonalInformationActivity.PI_STATE.KNOWN.equals(state)) { return; }

        if (SystemClock.elapsedRealtime() - mLastClickTime < 200) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        // A tap on the label does not toggle the CheckBox itself, so the box is flipped here and
        // uiState follows it.
        boolean newState = !checkBox.isChecked();
        checkBox.setChecked(newState);
        uiState = newState ? PI_UI_STATE.AGREED : PI_UI_STATE.NOT_CHECKED;
        render();
    }

    @OnClick(R.id.checkbox)
    void checkboxTapped(View v) {

        PersonalInformationActivity.PI_STATE state = getState();
        if (PersonalInformationActivity.PI_STATE.KNOWN.equals(state)) { return; }

        if (SystemClock.elapsedRealtime() - mLastClickTime < 200) {
            // The CheckBox has already toggled itself by the time this runs, so a tap inside the
            // window is undone by resetting the box from uiState. For example, with uiState
            // AGREED, a second tap 100 ms later unchecks the box and this line checks it again.
            checkBox.setChecked(PI_UI_STATE.AGREED.equals(uiState));
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        // The box's new checked value decides the state, keeping uiState and the box in step.
        uiState = checkBox.isChecked() ? PI_UI_STATE.AGREED : PI_UI_STATE.NOT_CHECKED;
        render();
    }

    @OnClick(R.id.tvDelete)
    void deleteTapped(View v) {

        if (SystemClock.elapsedRealtime() - mLastClickTime < 200) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        // render disables the delete link in MAKE_REQUEST, and a disabled view gets no clicks, so
        // this runs only while the form can be edited.
        this.navListener.onNavigate(PIDeleteFragment.getPayload(), true);
    }

    @Override
    public void onItemClick(View view, int position) {

        // render does not disable the row views, so this check is what keeps the policy screen
        // closed during MAKE_REQUEST.
        if (uiState.equals(PI_UI_STATE.MAKE_REQUEST)) { return; } // Do not show polices while updating

        // The position indexes resourceAgreements, the list the adapter shows, and that row's rid
        // is passed to PIPolicyFragment.
        this.navListener.onNavigate(PIPolicyFragment.getPayload(resourceAgreements.get(position).rid), true);
    }
}
