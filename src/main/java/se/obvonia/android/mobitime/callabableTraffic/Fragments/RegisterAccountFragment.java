/*
 * Drives a three-stage account registration screen: the user enters a name and phone number,
 * requests an activation code, then enters that code to register. A byte state field tracks the
 * stage; it is saved with the user session across recreation and used to restore which inputs are
 * enabled. Two loaders do the work: the request-code loader stores the reply's session value in
 * the user session, and the register loader replaces the user session, writes it out and reports
 * it to the host's listener. Loader results only advance the flow when the state still matches the
 * step that started them, so a back press or a stale result does not move it forward.
 */
package se.obvonia.android.mobitime.callabableTraffic.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Pattern;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.callabableTraffic.Loaders.RegisterAccountTask;
import se.obvonia.android.mobitime.callabableTraffic.Loaders.RequestAccountActivationCodeTask;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.mobitime.tasks.FetchUserSessionTask;
import se.obvonia.android.mobitime.tasks.ReadDataTask;
import se.obvonia.android.mobitime.tasks.WriteUserSessionTask;
import se.obvonia.android.mobitime.util.datamodels.UserSession;

public class RegisterAccountFragment extends XFragment implements ReadDataTask.IOnDataFetched, LoaderManager.LoaderCallbacks<Object> {


    /**
     * Loader ids; LOADER_REGISTER is 1, so the two loaders never share an id in the LoaderManager.
     */
    private static final int LOADER_REQUEST_CODE = 0;
    private static final int LOADER_REGISTER = LOADER_REQUEST_CODE + 1;
    public static final String KEY_USER_SESSION = "key_user_session";
    /**
     * States in flow order; bytes so they fit Bundle.putByte and getByte in onSaveInstanceState
     * and onCreate.
     */
    private static final byte STATE_ENTER_INFORMATION = 0;
    private static final byte STATE_ENTER_CODE = 1;
    private static final byte STATE_REGISTRATING = 2;
    private static final byte STATE_REGISTRATE_COMPLETE = 3;
    private static final String KEY_STATE = "key_current_state";
    // First name and surname, each at least two word characters.
    public static final Pattern NAME_CHECK_PATTERN = Pattern.compile("\\w{2,}\\s\\w{2,}");
    @BindView(R.id.textInputLayout1)
    protected TextInputLayout tilName;
    @BindView(R.id.textInputLayout2)
    protected TextInputLayout tilNumber;
    @BindView(R.id.textInputLayout3)
    protected TextInputLayout tilCode;
    @BindView(R.id.tvRequestCodeError)
    protected TextView tvRequestCodeError;

    @BindView(R.id.etName)
    protected EditText etName;
    @BindView(R.id.etPhone)
    protected EditText etPhone;
    @BindView(R.id.etActivationCode)
    protected EditText etActivationCode;
    @BindView(R.id.btnRegister)
    protected Button btnRegister;
    @BindView(R.id.btnReguestCode)
    protected Button btnRequest;
    @BindView(R.id.tvRegistrationDone)
    protected TextView tvRegistrationDone;


    private byte currentState = STATE_ENTER_INFORMATION;
    public static final String TAG = "RegisterAccountFragment.TAG";
    /**
     * Set from the host context on attach and cleared on detach, so it may be null whenever
     * completion is reported.
     */
    private IOnRegisterComplete listener;
    private UserSession userSession;
    private int regionID;



    /**
     * The host context must implement this for completion to be reported; onRegisterComplete
     * receives the session from a successful register loader.
     */
    public interface IOnRegisterComplete {
        public void onRegisterComplete(UserSession userSession);
        public void onError(final String message);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the session along with the state lets a flow that is in the code or registering
        // stage survive recreation with the same data.
        outState.putByte(KEY_STATE, currentState);
        outState.putSerializable(KEY_USER_SESSION, this.userSession);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments; the arguments session may be null, which
        // onUserSesstionFetched replaces with an empty session.
        if(savedInstanceState != null) {
            this.currentState = savedInstanceState.getByte(KEY_STATE);
            this.userSession = (UserSession) savedInstanceState.getSerializable(KEY_USER_SESSION);
        }else {
            this.userSession = (UserSession) getArguments().getSerializable(KEY_USER_SESSION);
        }

        // Region is not saved, so it is read from the arguments each time; both branches assume
        // arguments are set.
        this.regionID = getArguments().getInt("key_region_id");

    }

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        try {
            // If the context does not implement the interface the cast fails, listener stays null
            // and completion is never reported.
            listener = (RegisterAccountFragment.IOnRegisterComplete) context;

        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.register_account_fragment_layout, container, false);

        ButterKnife.bind(this, v);

        // Only a recreated view needs restoring; a fresh view in the first stage is enabled by
        // onUserSesstionFetched below.
        if(savedInstanceState != null) {
            switch (currentState) {
                case STATE_ENTER_CODE:{
                    enableStage2();
                    disEnableStage1();
                }break;
                case STATE_ENTER_INFORMATION:
                    break;
                case STATE_REGISTRATING:
                    disEnableStage1();
                    disEnableStage2();
                    break;
                case STATE_REGISTRATE_COMPLETE:{
                    enableStage3();
                }break;

            }
        }

        // The keyboard's send action on the phone field hides the keyboard and acts like tapping
        // the request-code button; returning true consumes the action.
        etPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEND:
                        InputMethodManager imm = (InputMethodManager) getActivityX().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etPhone.getWindowToken(),0);
                        onClickRequestCode(null);
                        return true;
                }
                return false;
            }
        });

        // Same as the phone field, but send on the code field triggers registration.
        this.etActivationCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEND:
                        InputMethodManager imm = (InputMethodManager) getActivityX().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etActivationCode.getWindowToken(),0);
                        onClickRegister(null);
                        return true;
                }
                return false;
            }
        });

        // Called directly with the held session to fill the name and phone fields, or to create an
        // empty session if there is none.
        onUserSesstionFetched(this.userSession);



        return v;
    }

    private void fetchUserSession() {
        startLoadingAnimation();
        new FetchUserSessionTask(this).execute();
    }

    @Override
    public void onDataFetched(Object data, Bundle extras) {
    }

    private void onUserSesstionFetched(UserSession userSession) {
        // Ignore the call if the fragment is no longer added.
        if(!this.isAdded()) return;
        stopLoadingAnimation();
        if (this.userSession != null) {
            this.etName.setText(this.userSession.name);
            this.etPhone.setText(this.userSession.getFirstNumber());
        }else{
            this.userSession = new UserSession();
        }

        // Only the first stage is enabled here; the other states were set by the restore switch
        // above.
        if(currentState == STATE_ENTER_INFORMATION){
            enableStage1();
        }
    }



    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reattaches to loaders kept from before recreation, so a result that arrives
        // later still reaches onLoadFinished on this instance.
        final LoaderManager lm = getLoaderManager();
        lm.initLoader(LOADER_REQUEST_CODE, null, this);
        lm.initLoader(LOADER_REGISTER, null, this);
    }

    @Override
    public Loader<Object> onCreateLoader(final int id, final Bundle args) {
        int viewType = this.getArguments().getInt("key_viewtype", 0);
        switch (id) {
            case LOADER_REQUEST_CODE:
                return new RequestAccountActivationCodeTask(CompatHelper.getContext(this), this.userSession, this.regionID, viewType);
            case LOADER_REGISTER:
                // The activation code text is captured when the loader is created, which is why
                // onClickRegister restarts the loader instead of reusing it.
                RegisterAccountTask task = new RegisterAccountTask(CompatHelper.getContext(this), this.userSession, this.etActivationCode.getText().toString(), this.regionID, viewType);
                return task;
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(final Loader<Object> loader, final Object data) {
        // A loader delivers either an Exception or a RequestTransportMethodsReply, and both ids go
        // through this one callback.
        boolean error = data instanceof Exception;
        if (error) {
            final Exception ex = (Exception) data;
            final String msg = DialogMessages.getErrorMessage(ex);
            LogUtils.d("Error", msg);
        }
        this.getArguments().getInt("key_viewtype", 0);
        stopLoadingAnimation();
        switch (loader.getId()) {
            case LOADER_REQUEST_CODE:
                if (!error) {
                    // Activation code was requested.
                    final RequestTransportMethodsReply reply = (RequestTransportMethodsReply) data;
                    this.userSession.session = reply.rvs;
                    // Only move on if the user is still waiting for the code.
                    if(currentState == STATE_ENTER_CODE) {
                        disEnableStage1();
                        enableStage2();
                    }
                } else {
                    // Request failed.
                    enableStage1();
                    disEnableStage2();
                    // The error text is shown only if the user was still waiting for this code,
                    // but the flow always falls back to the first stage.
                    if(currentState == STATE_ENTER_CODE) {
                        tvRequestCodeError.setText(DialogMessages.getErrorMessage((Throwable) data));
                        tvRequestCodeError.setVisibility(View.VISIBLE);
                    }
                    currentState = STATE_ENTER_INFORMATION;
                }
                break;
            case LOADER_REGISTER:
                if (!error) {
                    if(currentState == STATE_REGISTRATING) {
                        currentState = STATE_REGISTRATE_COMPLETE;
                        disEnableStage1();
                        disEnableStage2();
                        // The reply's session replaces the local one before it is written and
                        // handed to the listener.
                        this.userSession = ((RequestTransportMethodsReply) data).userSession;
                        (new WriteUserSessionTask(this.userSession)).execute();
                        enableStage3();
                        handleRegistrationComplete();
                    }
                } else {
                    // Registration failed.
                    enableStage2();
                    disEnableStage1();
                    if(currentState == STATE_REGISTRATING) {
                        this.tilCode.setError(DialogMessages.getErrorMessage((Throwable) data));
                        this.tilCode.setErrorEnabled(true);
                    }
                    // Falls back to code entry so the user can correct the code and retry.
                    currentState = STATE_ENTER_CODE;
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(final Loader<Object> loader) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports completion again on each resume in the complete state, so the listener can be
        // called more than once for one registration.
        if (currentState == STATE_REGISTRATE_COMPLETE) {
            handleRegistrationComplete();
        }
    }

    private void handleRegistrationComplete() {
        if (listener != null) {
            listener.onRegisterComplete(this.userSession);
        }
    }

    @OnClick(R.id.btnReguestCode)
    public void onClickRequestCode(View view) {
        // Trimmed values are checked here and written back into the fields before the request
        // starts.
        String name = this.etName.getText().toString().trim();
        String phone = this.etPhone.getText().toString().trim();
        this.tvRequestCodeError.setVisibility(View.GONE);
        if (!NAME_CHECK_PATTERN.matcher(name).matches()) {
            // The "2" fills the format placeholder in the string resource.
            this.tilName.setError(String.format(getString(R.string.tr_16_792), "2" /*firstname and surname canot contain only 1 character*/));
            this.tilName.setErrorEnabled(true);
            return;
        } else {
            this.tilName.setErrorEnabled(false);
        }

        // Only length is checked: "12345" is rejected and "123456" is accepted, whatever the
        // characters.
        if (phone.length() < 6) {
            this.tilNumber.setError(getString(R.string.tr_16_661));
            this.tilNumber.setErrorEnabled(true);
            return;
        } else {
            this.tilNumber.setErrorEnabled(false);
        }

        startLoadingAnimation();
        // State is set before the loader starts so onLoadFinished sees the code stage when the
        // result arrives.
        currentState = STATE_ENTER_CODE;
        this.etName.setText(name);
        this.etPhone.setText(phone);
        // A new session replaces the old one, dropping any earlier session value, and the
        // restarted loader is created with this object.
        this.userSession = new UserSession(name, phone);
        // restartLoader drops any previous request loader, and forceLoad starts the new one.
        getLoaderManager().restartLoader(LOADER_REQUEST_CODE, null, this).forceLoad();
        disEnableStage1();
    }

    @Override
    public boolean onBackPressed() {
        // Back in the code stage returns to the first stage and resets the register loader; every
        // other state returns false. getLoader is non-null because onActivityCreated always
        // initialises LOADER_REGISTER.
        if (currentState == STATE_ENTER_CODE) {
            currentState = STATE_ENTER_INFORMATION;
            enableStage1();
            disEnableStage2();
            getLoaderManager().getLoader(LOADER_REGISTER).reset();
            return true;
        }

        return false;
    }

    @OnClick(R.id.btnRegister)
    public void onClickRegister(View view) {
        // The length is not trimmed: "123" is rejected and "1234" is accepted.
        if (etActivationCode.getText().length() < 4) {
            this.tilCode.setError(getString(R.string.tr_16_67));
            this.tilCode.setErrorEnabled(true);
            return;
        } else {
            this.tilCode.setErrorEnabled(false);
        }

        startLoadingAnimation();
        // Setting the registering state before starting the loader lets onLoadFinished accept the
        // result.
        currentState = STATE_REGISTRATING;
        getLoaderManager().restartLoader(LOADER_REGISTER, null, RegisterAccountFragment.this).forceLoad();
        disEnableStage2();
    }

    private void enableStage1() {
        this.etName.setEnabled(true);
        this.etPhone.setEnabled(true);
        this.btnRequest.setEnabled(true);
        // Clearing the code and its error means a return to the first stage always starts code
        // entry fresh.
        etActivationCode.setText("");
        tilCode.setError("");
        tilCode.setErrorEnabled(false);
    }

    private void enableStage2() {
        this.btnRegister.setEnabled(true);
        this.etActivationCode.setEnabled(true);
    }

    private void enableStage3() {
        this.tvRegistrationDone.setText(getString(R.string.tr_16_670));
        this.tvRegistrationDone.setVisibility(View.VISIBLE);
    }

    /**
     * Only disables input; entered text stays in place.
     */
    private void disEnableStage1() {
        this.etName.setEnabled(false);
        this.etPhone.setEnabled(false);
        this.btnRequest.setEnabled(false);
    }

    private void disEnableStage2() {
        this.btnRegister.setEnabled(false);
        this.etActivationCode.setEnabled(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener means a completion reported after detach reaches no host.
        listener = null;
    }
}
