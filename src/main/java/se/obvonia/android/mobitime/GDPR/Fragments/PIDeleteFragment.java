/*
 * Shows the deletion information screen and, when the underlined sub text is tapped, asks the host
 * activity to show a delete dialog. uiState records whether a delete request is in progress:
 * onDelete sets MAKE_REQUEST, which makes taps ignored, and onDeleteFailed returns it to
 * REQUEST_READY. The language and callback come from PersonalInformationActivity in onAttach,
 * which must run before onCreateView reads language.
 */
package se.obvonia.android.mobitime.GDPR.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity;
import se.obvonia.android.mobitime.Language.Language;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.Payload;
import se.obvonia.android.mobitime.baseFragments.XFragment;

public class PIDeleteFragment extends XFragment {

    public static final String TAG = "PIDeleteFragment.tag";

    /**
     * Time of the last accepted tap in elapsedRealtime milliseconds; starting at zero lets the
     * first tap pass.
     */
    private long mLastClickTime = 0;

    /**
     * getString returns the same text as each constant's name().
     */
    public enum PI_UI_STATE {
        REQUEST_READY {
            @Override
            public String getString() {
                return "REQUEST_READY";
            }
        },
        MAKE_REQUEST {
            @Override
            public String getString() {
                return "MAKE_REQUEST";
            }
        };

        public abstract String getString();
    }

    private Callbacks listener;
    private Language language;

    /**
     * Package-private so PIDeleteFragment$$StateSaver can save and restore it.
     */
    PI_UI_STATE uiState;

    @BindView(R.id.infoText)
    protected TextView tvInfoText;

    @BindView(R.id.subText)
    protected TextView tvSubText;

    public static Payload getPayload() {
        return new Payload(TAG, new Bundle());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof PersonalInformationActivity) {
            {
                PersonalInformationActivity pia = (PersonalInformationActivity) activity;
                this.listener = pia.onRequestListener(this);
                this.language = pia.language;
            }
        }
    }

    public interface Callbacks {
        void onShowDeleteDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.personalinfodelete, container, false);
        ButterKnife.bind(this, v);

        setToolbarTitle(language.get(R.string.tr_16_841));

        tvInfoText.setText(language.get(R.string.tr_16_862));
        tvSubText.setText(Html.fromHtml(language.get(R.string.tr_16_863)));

        // Sets a default only on first creation and keeps a value already restored from saved
        // state, such as MAKE_REQUEST.
        if (uiState == null) { uiState = PI_UI_STATE.REQUEST_READY; }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @OnClick(R.id.subText)
    void deleteTapped(View v) {
        if (PI_UI_STATE.MAKE_REQUEST.equals(uiState)) {
            return; // Prevent double clicking
        }

        // Taps less than 200 ms apart are ignored: a tap at 1000 ms is taken and sets the mark,
        // one at 1150 ms is dropped, and one at 1250 ms is taken. elapsedRealtime is used because
        // wall-clock changes do not move it.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 200) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        listener.onShowDeleteDialog();
    }

    public void onDelete() {
        uiState = PI_UI_STATE.MAKE_REQUEST;
    }

    public void onDeleteFailed() {
        uiState = PI_UI_STATE.REQUEST_READY;
    }
}
