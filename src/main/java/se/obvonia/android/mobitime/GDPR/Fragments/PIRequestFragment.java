/*
 * Lets a user order a copy of their personal data by e-mail and shows the history of earlier
 * requests. The screen state is held in uiState. It moves from NOT_LOADED to LOADED when the event
 * log arrives, to REQUEST_READY while the typed address is valid, to MAKE_REQUEST when the button
 * is tapped, and to REQUESTED on the next log update. render maps each state to button enablement
 * and view visibility. Work is handed to the host through Callbacks: getEventLog is called when
 * the view is created and orderPersonalData when a valid address is submitted, while
 * onEventLogUpdated is where log data comes back in.
 */
package se.obvonia.android.mobitime.GDPR.Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evernote.android.state.State;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import se.obvonia.android.helpers.InputPattern;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity;
import se.obvonia.android.mobitime.GDPR.Models.PDLogEvent;
import se.obvonia.android.mobitime.Language.Language;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.Useraccount.AccountActivity;
import se.obvonia.android.mobitime.baseFragments.Payload;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.util.datamodels.UserSession;

public class PIRequestFragment extends XFragment {


    public final static String TAG = "PIRequestFragment.tag";

    @BindView(R.id.infoText)
    protected TextView tvInfoText;

    @BindView(R.id.subText)
    protected TextView tvSubText;

    @BindView(R.id.btnGetData)
    protected TextView btnGetData;

    @BindView(R.id.tillayout)
    protected TextInputLayout tilstatus;

    @BindView(R.id.etEmail)
    protected EditText etEmail;

    @BindView(R.id.tvEmail)
    protected TextView descEmail;

    @BindView(R.id.historyHeader)
    protected TextView historyHeader;

    @BindView(R.id.history)
    protected TextView history;

    /**
     * Set only when attached to a PersonalInformationActivity; onCreateView and getDataTapped call
     * it without a null check.
     */
    private Callbacks listener;
    private Language language;

    @State
    public String mEmail;

    @State
    public ArrayList<PDLogEvent> logEvents;

    @State
    public PI_UI_STATE uiState;


    // static RegEx for Register fields
    public static final Pattern REGISTER_ATTRIBUTE_PATTERN = InputPattern.emailPattern();

    public static Payload getPayload() {
        Bundle bundle = new Bundle();
        Payload payload = new Payload(TAG, bundle);
        return payload;
    }

    /**
     * Each constant returns its own name from getString, which render writes to the debug log.
     */
    public enum PI_UI_STATE {
        NOT_LOADED {
            @Override
            public String getString() {
                return "NOT_LOADED";
            }
        },
                LOADED {
                    @Override
                    public String getString() {
                        return "LOADED";
                    }
                },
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
                },
                REQUESTED {
                    @Override
                    public String getString() {
                        return "REQUESTED";
                    }
                };

        public abstract String getString();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PersonalInformationActivity) {
            PersonalInformationActivity piActivity = (PersonalInformationActivity) activity;
            this.listener = piActivity.onRequestListener(this);
            this.language = piActivity.language;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.personalinforequest, container, false);

        UserSession session = AccountActivity.getUserSession();

        // A missing session counts as signed out.
        boolean signedIn = session!=null && session.isLoggedIn();

        // UI Bindings
        ButterKnife.bind(this, v);

        setToolbarTitle(language.get(R.string.tr_16_857));

        // Overwrites any restored state each time the view is created; the next log update moves
        // it on again.
        uiState = PI_UI_STATE.NOT_LOADED;
        tvInfoText.setText(language.get(R.string.tr_16_858));
        btnGetData.setText(language.get(R.string.tr_16_857));
        descEmail.setText(String.format("%1$s: ", language.get(R.string.tr_16_366)));

        // The saved address is put back before the watcher is added, so this setText does not
        // change uiState.
        etEmail.setText(mEmail);
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                mEmail = text;
                // A valid address always moves to REQUEST_READY, even from NOT_LOADED or
                // REQUESTED. An invalid one falls back to LOADED only from REQUEST_READY, so
                // MAKE_REQUEST and REQUESTED survive typing.
                if (isValidEmail()) {
                    uiState = PI_UI_STATE.REQUEST_READY;
                    render();
                } else if (PI_UI_STATE.REQUEST_READY.equals(uiState)) {
                    uiState = PI_UI_STATE.LOADED;
                    render();
                }
            }
        });

        // First render happens before the prefill below, which can fire the watcher and render
        // again as REQUEST_READY.
        render();

        if(signedIn){
            // Runs through the watcher, so a valid account address enables the button even before
            // the log has loaded.
            etEmail.setText(session.getFirstEmail());
        }

        // Asks the host for the request log, which onEventLogUpdated then displays.
        listener.getEventLog();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Changes only visibility, enablement and sub text colour; texts are set elsewhere. LOADED
     * leaves tvSubText's visibility untouched, so a sub text already shown stays visible.
     */
    private void render() {

        LogUtils.d(uiState.getString());

        if (PI_UI_STATE.NOT_LOADED.equals(uiState)) {
            btnGetData.setEnabled(false);
            tvSubText.setVisibility(View.GONE);
            historyHeader.setVisibility(View.GONE);
            history.setVisibility(View.GONE);
        } else if (PI_UI_STATE.LOADED.equals(uiState)) {
            historyHeader.setVisibility(View.VISIBLE);
            history.setVisibility(View.VISIBLE);
            btnGetData.setEnabled(false);
        } else if (PI_UI_STATE.REQUEST_READY.equals(uiState)) {
            historyHeader.setVisibility(View.VISIBLE);
            history.setVisibility(View.VISIBLE);
            btnGetData.setEnabled(true);
            tvSubText.setVisibility(View.GONE);
        } else if (PI_UI_STATE.MAKE_REQUEST.equals(uiState)) {
            historyHeader.setVisibility(View.VISIBLE);
            history.setVisibility(View.VISIBLE);
            btnGetData.setEnabled(false);
            tvSubText.setVisibility(View.GONE);
        } else if (PI_UI_STATE.REQUESTED.equals(uiState)) {
            historyHeader.setVisibility(View.VISIBLE);
            history.setVisibility(View.VISIBLE);
            btnGetData.setEnabled(true);
            tvSubText.setTextColor(ContextCompat.getColor(getActivityXBase( ), R.color.green));
            tvSubText.setVisibility(View.VISIBLE);
        }
    }

    private long mLastClickTime = 0;
    @OnClick(R.id.btnGetData)
    void getDataTapped(View v) {
        // Ignores taps within 200 ms of the last accepted one, on top of the binding's own
        // debounce. For example, with taps at 1000, 1150 and 1250 ms, the second is dropped (150 <
        // 200) and the third runs (250 ≥ 200).
        if (SystemClock.elapsedRealtime() - mLastClickTime < 200) {
            return;
        }else{
            mLastClickTime = SystemClock.elapsedRealtime();
        }

        // Checked again because the button stays enabled in REQUESTED, where the field has been
        // cleared and the empty address fails this check.
        String errorString = isValidEmail(mEmail.trim());

        if (errorString != null) {
            // Only the error message is shown; uiState and the request are left untouched.
            tilstatus.setError(errorString);
        }

        // Close the keyboard
        else {
            // MAKE_REQUEST disables the button until the next log update turns it into REQUESTED.
            uiState = PI_UI_STATE.MAKE_REQUEST;
            etEmail.clearFocus();
            InputMethodManager imm = (InputMethodManager) getActivityXBase().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
            render();
            // The trimmed address is sent, not the raw field text.
            listener.orderPersonalData(mEmail.trim());
        }
    }

    /***
     * Validate input mEmail
     *
     * @return true if mEmail is a valid e-mail address
     */
    private boolean isValidEmail() {
        // Trimming first means leading or trailing spaces alone do not make an address invalid.
        String errorString = isValidEmail(mEmail.trim());
        return  errorString == null;
    }

    /***
     * Validate input
     *
     * @return String error string or null
     */
    private String isValidEmail(String input) {

        // Returns the localized error text for a non-matching input and null for a match, so
        // callers test the result against null.
        if (!REGISTER_ATTRIBUTE_PATTERN.matcher(input).matches())
            return language.get(R.string.tr_16_784);

        return null;
    }

    public void onEventLogUpdated(ArrayList<PDLogEvent> logEvents) {

        // Kept in a @State field so the list survives recreation through the state saver.
        this.logEvents = logEvents;

        // REQUEST_READY is kept so a log update does not disable a ready button; MAKE_REQUEST
        // becomes REQUESTED and every other state becomes LOADED.
        if (!uiState.equals(PI_UI_STATE.REQUEST_READY)) {
            uiState = (PI_UI_STATE.MAKE_REQUEST.equals(uiState))? PI_UI_STATE.REQUESTED:
                    PI_UI_STATE.LOADED;
        }

        LogUtils.pretty_object(logEvents);
        String historyText = "";
        String subtextText = null;

        if(PI_UI_STATE.REQUESTED.equals(uiState)){
            // Clears the field after a completed request; the watcher then sees an empty, invalid
            // address and, since the state is REQUESTED, leaves it unchanged.
            etEmail.setText("");
        }

        // new Date reads logEvent.time as milliseconds since the epoch, and the format uses the
        // device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        boolean showSubText = true;
        for (PDLogEvent logEvent : logEvents) {
            // Only the first event in list order is copied to the sub text.
            if(showSubText) {
                showSubText = false;
                subtextText = String.format("%1$s - %2$s\n\n", df.format(new Date(logEvent.time)), logEvent.text);
            }

            // Each event adds "time - text" plus a blank line; an empty list leaves the history
            // text empty.
            historyText += String.format("%1$s - %2$s\n\n", df.format(new Date(logEvent.time)), logEvent.text);
        }

        // For an empty log the header text is blank, although render still makes the header view
        // visible.
        historyHeader.setText((logEvents.size() > 0) ? language.get(R.string.tr_16_876) : "");
        history.setText(null);
        history.setText(historyText);
        // The sub text shows the latest event and is left unchanged when there are none
        if (subtextText != null) {
            tvSubText.setText(subtextText);
        }

        render();
    }

    /**
     * Implemented by the host activity and obtained from it in onAttach.
     */
    public interface Callbacks {
        /**
         * Orders the personal data for the given e-mail address.
         */
        void orderPersonalData(String email);

        /**
         * Called from onCreateView to load the request history.
         */
        void getEventLog();
    }
}
