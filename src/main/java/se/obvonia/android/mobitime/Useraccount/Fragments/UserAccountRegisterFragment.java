/*
 * Runs a sign-in form with an email field and a phone field and the controls that send, resend and
 * show the status of each entry. Each field's send icon, keyboard Go action, focus loss or resend
 * link checks the typed value and hands it to the hosting context through the listener's
 * onChangeAttribute. The returned OngoingUserLogin replaces the stored state and the form redraws
 * from it. Field look and the Continue button's decision both read the state held in
 * ongoingUserLogin, which text watchers may also clear and save. The listener is null when the
 * context does not implement the interface, and every call through it is guarded.
 */
package se.obvonia.android.mobitime.Useraccount.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Pattern;

import se.obvonia.android.helpers.InputPattern;
import se.obvonia.android.helpers.Keyboard.KeyboardVisibilityEvent;
import se.obvonia.android.helpers.Keyboard.KeyboardVisibilityEventListener;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.Useraccount.Models.OngoingUserLogin;
import se.obvonia.android.mobitime.Useraccount.Models.OngoingUserRegistration;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountAttribute;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountResponse;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.callabableTraffic.Fragments.RegisterAccountFragment;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.util.PhoneNumberUtils;

public class UserAccountRegisterFragment extends XFragment {
    /**
     * Bundle keys read in onCreateView; the caller sets these arguments before the fragment's view
     * is created.
     */
    public static final String TAG = "UserAccountRegisterFragment.tag";
    public static final String KEY_WASFORCED = "key_was_forced";
    public static final String KEY_USERSESSION = "key_usersession";
    public static final String KEY_TEXTS = "key_texts";
    public static final String KEY_REGISTRATION_FORM = "key_registration_form";
    public static final String KEY_SHOW_CONTINUE = "key_show_continue";
    protected EditText etEmail;
    protected EditText etPhone;
    protected TextInputLayout tvEmailDesc;
    protected TextInputLayout tvPhoneDesc;
    /**
     * Set from the attaching context; it stays null if the context does not implement
     * UserAccountRegisterInterface, because the cast failure is caught.
     */
    UserAccountRegisterInterface listener;
    UserSession userSession;
    /**
     * Read from KEY_WASFORCED; when true, Continue will not proceed until some attribute reaches
     * state 4 (see onBtnContinueClick).
     */
    boolean wasForced;
    UserAccountResponse.Texts texts;
    /**
     * Loaded in onCreateView and replaced by each result from the listener; helpers treat null as
     * having no attributes.
     */
    private OngoingUserLogin ongoingUserLogin;
    /**
     * Last keyboard visibility reported, used to spot the open-to-closed change.
     */
    boolean isKeyboardOpen;
    /**
     * Used by registerAttribute to validate attribute id 33, the value typed into the email field.
     */
    public static final Pattern REGISTER_ATTRIBUTE_PATTERN = InputPattern.emailPattern();


    public UserAccountRegisterFragment() {
        // Required empty public constructor
    }


    /**
     * Keeps the context as the listener when it implements the interface; otherwise the listener
     * stays null and the guarded calls do nothing.
     */
    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        try {
            listener = (UserAccountRegisterInterface) context;
        } catch (ClassCastException e) {
        }
    }

    /**
     * Binds views, wires both fields, reads the arguments and then draws the stored state. Order
     * matters: ongoingUserLogin is loaded only near the end.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.registration_form, container, false);
        // ButterKnife fills the @BindView fields, so every attr_layout_* lookup below needs this
        // call first.
        ButterKnife.bind(this, view);

        // Includes
        etPhone = attr_layout_phone.findViewById(R.id.etValue);
        etEmail = attr_layout_email.findViewById(R.id.etValue);
        tvPhoneDesc = attr_layout_phone.findViewById(R.id.tillayout);
        tvEmailDesc = attr_layout_email.findViewById(R.id.tillayout);

        // UI
        tvInfoText.setText(null);

        // getArguments() must be non-null here; Continue is hidden unless KEY_SHOW_CONTINUE is
        // explicitly true.
        if (!getArguments().getBoolean(KEY_SHOW_CONTINUE, false)) {
            btnContinue.setVisibility(View.GONE);
        }

        // Phone
        tvPhoneDesc.setHint(getString(R.string.tr_16_37));
        etPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        // The send icon hides the keyboard, moves focus to the parent layout, then checks and
        // sends the current phone text. Any error text, or null on success, goes into the field's
        // TextInputLayout.
        attr_layout_phone.findViewById(R.id.imageState).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) getActivityX().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow( etPhone.getWindowToken(), 0 );
                parentRelativeLayout.requestFocus();

                final String phone = createAndRegisterAttribute(34, etPhone.getText().toString());
                tvPhoneDesc.setError(phone);
            }
        });
        etPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) getActivityX().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow( etPhone.getWindowToken(), 0 );

                // The keyboard is hidden for any editor action, but only Go is consumed. It sends
                // only when canRegisterField allows it. Other actions return false so default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (canRegisterField((byte) 34, etPhone.getText().toString()))
                        registerAttributeWithId(34, attr_layout_phone, true);
                    return true;
                }
                return false;
            }
        });
        etPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // After a 300 ms delay, scrolls the ScrollView to etPhone's bottom coordinate
                    // as reported at that moment.
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, etPhone.getBottom());
                        }
                    }, 300);
                } else {
                    // When losing focus, in case the attribute isn't registered yet, we try to register it, and we let it display an error if pattern doesn't match.
                    if (canRegisterField((byte) 34, etPhone.getText().toString()))
                        registerAttributeWithId(34, attr_layout_phone, false);
                }
            }
        });
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the previous validation error.
                tvPhoneDesc.setError(null);

                int length = etPhone.getText().length();
                // Empty text shows the default look with the send icon hidden; any text shows the
                // clickable send icon and resend link.
                resetSMSField(length == 0);

                // Clearing the field while phone is in state 2 drops every id-34 attribute from
                // the stored login and persists it. The setText calls in onCreateView fire this
                // watcher before ongoingUserLogin is loaded; isSMSPending returns false on null,
                // so that case skips the removal.
                if (length == 0 && isSMSPending()) {
                    ongoingUserLogin.removeAllWithTypeid(34);
                    ongoingUserLogin.saveState();
                    LogUtils.d("Login", "Completely removed removing from store");
                }

                // A number equal to the session's number is shown as verified.
                if (userSession != null && etPhone.getText().toString().equals(userSession.getFirstNumber())) {
                    LogUtils.d("Login", "State is now verified");
                    setVerifiedSMSField();
                }
            }
        });

        // Email
        tvEmailDesc.setHint(getString(R.string.tr_16_366));
        // Email keyboard with autocorrect and autocomplete flags.
        etEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType
                .TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        // Same flow as the phone send icon, with id 33 and the email field's error slot.
        attr_layout_email.findViewById(R.id.imageState).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Hide
                InputMethodManager imm = (InputMethodManager) getActivityX().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow( etEmail.getWindowToken(), 0 );
                parentRelativeLayout.requestFocus();

                final String email = createAndRegisterAttribute(33, etEmail.getText().toString());
                tvEmailDesc.setError(email);
            }
        });
        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The posted runnable's body is empty, so gaining focus here causes no scrolling.
                if (hasFocus) {
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 300);
                }
            }
        });
        // Unlike the phone handler, the keyboard is hidden only for the Go action.
        etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    InputMethodManager imm = (InputMethodManager) getActivityX().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(UserAccountRegisterFragment.this.etEmail.getWindowToken(), 0);

                    if (canRegisterField((byte) 33, etEmail.getText().toString()))
                        registerAttributeWithId(33, attr_layout_email, true);
                    return true;
                }
                return false;
            }
        });
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the phone watcher for id 33: clear the error, reset the look by
                // emptiness, drop pending id-33 attributes when emptied, and mark as checked when
                // the value equals the session email.
                tvEmailDesc.setError(null);

                int length =  etEmail.getText().length();
                resetEmailField(length == 0);

                if (length == 0 && isEmailPending()) {
                    ongoingUserLogin.removeAllWithTypeid(33);
                    ongoingUserLogin.saveState();
                    LogUtils.d("Login", "Completely removed removing from store");
                }
                // An email equal to the session's email is shown as verified.
                if (userSession != null && etEmail.getText().toString().equals(userSession.getFirstEmail())) {
                    LogUtils.d("Login", "State is now verified");
                     setVerifiedEmailField();
                }
            }
        });

        // Arguments
        userSession = (UserSession)getArguments().getSerializable(KEY_USERSESSION);
        // These setText calls trigger the text watchers, which run the reset and verified logic
        // against this userSession.
        if (userSession != null) {
            etEmail.setText(userSession.getFirstEmail());
            etPhone.setText(userSession.getFirstNumber());
        }
        texts = (UserAccountResponse.Texts)getArguments().getSerializable(KEY_TEXTS);

        if (texts != null) {
            // The "%1$s" format passes the string through unchanged; Html.fromHtml renders the <u>
            // tag that getUnderlinedLastWordHtml adds. The texts value comes from KEY_TEXTS, and
            // the string resource is used when it is absent.
            tvInfoText.setText(Html.fromHtml(String.format("%1$s", getUnderlinedLastWordHtml(texts.ua_description_logged_in))));

        } else {
            tvInfoText.setText(Html.fromHtml(String.format("%1$s", getUnderlinedLastWordHtml(getString(R.string.tr_16_824)))));
        }
        // Tapping the info text asks the listener to show its screen via onShowPUL.
        tvInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onShowPUL();
            }
        });

        // Underlines the whole logout label; the button stays hidden until some shown attribute is
        // in state 4.
        btnLogout.setText(Html.fromHtml(String.format("<u>%1$s</u>", getString(R.string.tr_16_642))));
        // Set cached values
        wasForced = getArguments().getBoolean(KEY_WASFORCED, false);

        // Set initial state for fields
        resetEmailField(true);
        resetSMSField(true);

        // setupUserRegistrationForm returns early if the loaded state is null, leaving the default
        // look in place.
        ongoingUserLogin = OngoingUserLogin.loadState();
        setUserRegistrationState(ongoingUserLogin);

        // When the keyboard goes from open to closed, both fields lose focus. For the phone field
        // that runs its focus-loss registration.
        KeyboardVisibilityEvent.setEventListener(getActivity(), new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (isKeyboardOpen && !isOpen) {
                    etEmail.clearFocus();
                    etPhone.clearFocus();
                }
                isKeyboardOpen = isOpen;
            }
        });
        return view;
    }
    /**
     * Splits at the last space and underlines the final word, e.g. "Read our terms" gives "Read
     * our <u>terms</u>". The text needs a space: with none, lastIndexOf returns -1 and
     * substring(0, -1) throws.
     */
    private String getUnderlinedLastWordHtml(String text) {
        return String.format("%1$s <u>%2$s</u>", text.substring(0, text.lastIndexOf(" ")), text.substring(text.lastIndexOf(" ") + 1));
    }
    private void tryToRegisterAllAttributes() {
        // Phone
        View imageStatePhone = attr_layout_phone.findViewById(R.id.imageState);
        if (imageStatePhone.getVisibility() == View.VISIBLE)
            imageStatePhone.callOnClick();

        // Email
        View imageStateEmail = attr_layout_email.findViewById(R.id.imageState);
        if (imageStateEmail.getVisibility() == View.VISIBLE)
            imageStateEmail.callOnClick();
    }
    /**
     * Wraps id and raw text in a new attribute; returns registerAttribute's error text, or null
     * when validation passed.
     */
    private String createAndRegisterAttribute(int attrId, String attrValue) {
        UserAccountAttribute attribute = new UserAccountAttribute(attrId, attrValue);
        String out = registerAttribute(attribute);
        return out;
    }
    /**
     * Replaces the stored login state and redraws the form from it.
     */
    public void onErrorRemoveAttribute(OngoingUserLogin ongoingUserLogin) {
        this.ongoingUserLogin = ongoingUserLogin;
        setupUserRegistrationForm(ongoingUserLogin);
    }

    /**
     * Also swaps the session whose first email and number the text watchers compare against.
     */
    public void setUserRegistrationState(OngoingUserLogin ongoingUserLogin, UserSession userSession) {
        this.userSession = userSession;
        this.ongoingUserLogin = ongoingUserLogin;
        setupUserRegistrationForm(ongoingUserLogin);
    }

    public void setUserRegistrationState(OngoingUserLogin ongoingUserLogin) {
        this.ongoingUserLogin = ongoingUserLogin;
        setupUserRegistrationForm(ongoingUserLogin);
    }
    /**
     * Redraws each id-33 or id-34 attribute from its state, then shows Logout if any of them is in
     * state 4. It does nothing when the fragment is detached or the state is null, so callers may
     * pass a null listener result.
     */
    private  void setupUserRegistrationForm(OngoingUserLogin ongoingUserLogin) {
        if (!isAdded() || ongoingUserLogin == null)
            return;

        final OngoingUserLogin ua = ongoingUserLogin;
        UserAccountAttribute[] attrs =  ua.getAllAttributes();

        boolean verified = false;
        // Indexes by position because getStateForAttribute takes the index into the same
        // getAllAttributes array.
        for (int idx = 0, l = attrs.length; idx < l; ++idx) {
            final UserAccountAttribute attribute = attrs[idx];
            View layout = null;
            switch (attribute.id) {
                case 33:
                    layout = attr_layout_email;
                    break;
                case 34:
                    layout = attr_layout_phone;
                    break;
            }
            // Attributes with any other id have no field here and are skipped; they also cannot
            // set verified.
            if (layout == null)
                continue;

            // References
            final EditText etValue = layout.findViewById(R.id.etValue);
            final TextView tvResend = layout.findViewById(R.id.tvResend);
            final TextView tvStatus = layout.findViewById(R.id.tvStatus);
            final View tvDelete = layout.findViewById(R.id.tvDelete);
            final TextInputLayout tillayout = layout.findViewById(R.id.tillayout);
            final View finalLayout = layout;

            // Settings
            etValue.setText(attribute.value);
            tvResend.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);

            ImageView imageState = (ImageView) layout.findViewById(R.id.imageState);
            // The state is narrowed to a byte before matching the cases.
            final byte state = (byte) (int) ua.getStateForAttribute(idx);
            String statusText = null;
            // Resends whatever is currently typed in this attribute's field, not the stored value.
            View.OnClickListener clickHandler = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerAttributeWithId(attribute.id, finalLayout, true);
                }
            };
            switch (state) {
                // Any state other than 2 or 4 gets the send icon, tinted with the region colour.
                // The drawable is mutated so the tint is not shared with other users of the same
                // resource.
                default: {
                    imageState.setVisibility(View.VISIBLE);
                    imageState.setOnClickListener(clickHandler);

                    int color = RegionColorExtractor.getColor(getRegion(), 45);
                    Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_send, null));
                    DrawableCompat.setTint(drawable.mutate(), color);
                    imageState.setImageDrawable(drawable);

                    tvResend.setVisibility(View.VISIBLE);
                    tvResend.setOnClickListener(clickHandler);
                    tvResend.setText(getText(R.string.tr_34_16));
                }  break;
                // State 2 shows an error-coloured status and a resend link. This link resends the
                // stored attribute value, while the icon sends the current field text.
                case 2: {
                    imageState.setVisibility(View.VISIBLE);
                    imageState.setOnClickListener(clickHandler);

                    tvResend.setVisibility(View.VISIBLE);
                    tvResend.setText(getText(R.string.tr_34_11));

                    tvStatus.setTextColor(ContextCompat.getColor(tvStatus.getContext(), R.color.error));
                    statusText = getString(R.string.tr_34_15);

                    tvResend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String out = registerAttribute(attribute);
                            tillayout.setError(out);

                        }
                    });

                }  break;
                // State 4 shows a non-clickable check icon with a success status and marks the
                // form as verified.
                case 4: {
                    verified = true;

                    imageState.setVisibility(View.VISIBLE);
                    imageState.setImageResource(R.drawable.ic_checked);
                    imageState.setOnClickListener(null);

                    tvStatus.setTextColor(ContextCompat.getColor(tvStatus.getContext(), R.color.success));
                    statusText = getString(R.string.tr_16_804);
                }
            }
            if (statusText != null) {
                tvStatus.setText(statusText);
                tvStatus.setVisibility(View.VISIBLE);
            }

            tvDelete.setVisibility(View.GONE);

        }

        // Logout shows only when a shown email or phone attribute is in state 4.
        if (verified) {
            btnLogout.setVisibility(View.VISIBLE);
        } else {
            btnLogout.setVisibility(View.GONE);
        }

        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivityX().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etPhone.getWindowToken(), 0);

    }
    private void resetSMSField(boolean showDefault) {
        View layout = attr_layout_phone;
        resetField(layout, 34, showDefault);
    }

    private void resetEmailField(boolean showDefault) {
        View layout = attr_layout_email;
        resetField(layout, 33, showDefault);
    }

    private void resetSMSField() {
        View layout = attr_layout_phone;
        resetField(layout, 34, false);
    }

    private void resetEmailField() {
        View layout = attr_layout_email;
        resetField(layout, 33, false);
    }

    /**
     * Default look for one field. With showDefault the icon and resend link are INVISIBLE, keeping
     * their space, and unclickable. Otherwise both are visible and send the field's current text.
     * Status and delete are hidden either way.
     */
    private void resetField(final View layout, final int attr_id, boolean showDefault) {
        if (layout == null)
            return;

        // References
        final EditText etValue = layout.findViewById(R.id.etValue);
        final TextView tvResend = layout.findViewById(R.id.tvResend);
        final TextView tvStatus = layout.findViewById(R.id.tvStatus);
        final View tvDelete = layout.findViewById(R.id.tvDelete);
        final TextInputLayout tillayout = layout.findViewById(R.id.tillayout);


        tvResend.setVisibility(View.GONE);
        tvStatus.setVisibility(View.GONE);

        ImageView imageState = (ImageView) layout.findViewById(R.id.imageState);
        // Same region-tinted send icon as the default case in setupUserRegistrationForm.
        int color = RegionColorExtractor.getColor(getRegion(), 45);
        Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_send, null));
        DrawableCompat.setTint(drawable.mutate(), color);
        imageState.setImageDrawable(drawable);
        final View.OnClickListener clickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerAttributeWithId(attr_id, layout, true);
            }
        };
        if (showDefault) {
            imageState.setVisibility(View.INVISIBLE);
            imageState.setOnClickListener(null);

            tvResend.setVisibility(View.INVISIBLE);
            tvResend.setOnClickListener(null);
            tvResend.setText(getText(R.string.tr_34_16));
        } else {
            imageState.setVisibility(View.VISIBLE);
            imageState.setOnClickListener(clickHandler);

            tvResend.setVisibility(View.VISIBLE);
            tvResend.setOnClickListener(clickHandler);
            tvResend.setText(getText(R.string.tr_34_16));
        }
        tvDelete.setVisibility(View.GONE);
    }


    /**
     * Reads the field's current text, validates and sends it, and shows the result as the field
     * error. hideInput only moves focus to the parent; it does not close the keyboard.
     */
    private void registerAttributeWithId(int attr_id, View layout, boolean hideInput) {
        if (hideInput) {
            parentRelativeLayout.requestFocus();
        }

        final EditText etValue = layout.findViewById(R.id.etValue);
        final TextInputLayout tillayout = layout.findViewById(R.id.tillayout);

        final String out = createAndRegisterAttribute(attr_id, etValue.getText().toString());
        tillayout.setError(out);
    }
    private void setVerifiedSMSField() {
        View layout = attr_layout_phone;
        setVerifiedField(layout, 34);
    }

    private void setVerifiedEmailField() {
        View layout = attr_layout_email;
        setVerifiedField(layout, 33);
    }

    /**
     * Draws the same checked look as state 4 in setupUserRegistrationForm, without touching the
     * stored state or the Logout button.
     */
    private void setVerifiedField(final View layout, final int attr_id) {
        if (layout == null)
            return;

        // References
        final EditText etValue = layout.findViewById(R.id.etValue);
        final TextView tvResend = layout.findViewById(R.id.tvResend);
        final TextView tvStatus = layout.findViewById(R.id.tvStatus);
        final View tvDelete = layout.findViewById(R.id.tvDelete);
        final TextInputLayout tillayout = layout.findViewById(R.id.tillayout);


        tvResend.setVisibility(View.GONE);
        tvStatus.setVisibility(View.GONE);

        ImageView imageState = (ImageView) layout.findViewById(R.id.imageState);

        // Icon
        imageState.setVisibility(View.VISIBLE);
        imageState.setImageResource(R.drawable.ic_checked);
        imageState.setOnClickListener(null);

        // Status text
        tvStatus.setTextColor(ContextCompat.getColor(tvStatus.getContext(), R.color.success));
        String statusText = getString(R.string.tr_16_804);

        if (statusText != null) {
            tvStatus.setText(statusText);
            tvStatus.setVisibility(View.VISIBLE);
        }

        tvDelete.setVisibility(View.GONE);
    }

    /**
     * True if any stored attribute, of any id, is in state 4; this differs from the Logout check,
     * which counts only ids 33 and 34.
     */
    private boolean isVerified() {
        if (ongoingUserLogin != null) {
            for (int idx = 0, l = ongoingUserLogin.getAllAttributes().length; idx < l; ++idx) {
                if ((byte) (int) ongoingUserLogin.getStateForAttribute(idx) == 4)
                    return true;
            }
        }
        return false;
    }

    private boolean isSMSPending() {
        return  isTypeThisStatus((byte) 34, 2);
    }
    private boolean isEmailPending() {
        return  isTypeThisStatus((byte) 33, 2);
    }

    private  boolean isSMSVerified() {
        return  isTypeThisStatus((byte) 34, 4);
    }
    private  boolean isEmailVerified() {
        return  isTypeThisStatus((byte) 33, 4);
    }

    /**
     * True if at least one attribute with attrId has the given state, e.g. phone entries in states
     * 1 and 2 give true for status 2.
     */
    private boolean isTypeThisStatus(byte attrId, int status) {
        if (ongoingUserLogin != null) {
            final UserAccountAttribute[] attrs = ongoingUserLogin.getAllAttributes();
            for (int i = 0, l=attrs.length; i < l; ++i)
                if (attrs[i].id == attrId) {
                    if ((byte) (int) ongoingUserLogin.getStateForAttribute(i) == status)
                        return true;
                }
        }
        return false;
    }
    /**
     * Allows sending only non-empty text whose id is in neither state 2 nor 4. For ids other than
     * 33 or 34 only the emptiness check applies. Example: "0701" with phone in state 2 gives
     * false; "" always gives false.
     */
    private boolean canRegisterField(byte attrId, String value) {
        boolean isRegistered = false;
        boolean isVerified = false;
        switch (attrId){
            case 34: {
                isRegistered = isSMSPending();
                isVerified =  isSMSVerified();
                break;
            }
            case 33: {
                isRegistered = isEmailPending();
                isVerified =  isEmailVerified();
                break;
            }
        }

        boolean canRegisterPhone = (value.length() > 0) && !isRegistered && !isVerified;
        return  canRegisterPhone;
    }


    // UI Bindings
    @BindView(R.id.parent_relativelayout)
    protected RelativeLayout parentRelativeLayout;
    @BindView(R.id.infoText)
    protected TextView tvInfoText;
    @BindView(R.id.attr_layout_email)
    protected View attr_layout_email;
    @BindView(R.id.attr_layout_phone)
    protected View attr_layout_phone;

    @BindView(R.id.scrollView)
    protected ScrollView scrollView;
    /**
     * Logout is forwarded to the listener; nothing happens without one.
     */
    @OnClick(R.id.btnLogout) protected void onBtnLogoutClick(View view)
    {
        if (listener != null)
            listener.onLogout();
    }


    @BindView(R.id.btnContinue) protected Button btnContinue;
    @BindView(R.id.btnLogout) protected TextView btnLogout;

    /**
     * A state-4 attribute always continues. If the form was not forced, it also continues. A
     * forced form with phone in state 2 shows a non-cancelable dialog, but only when texts is
     * non-null. Otherwise it focuses the phone field and opens the keyboard.
     */
    @OnClick(R.id.btnContinue) protected void onBtnContinueClick(View view)
    {
        if (isVerified()) {
            if (listener != null)
            listener.onContinue();
        } else if (wasForced) {

            if (isSMSPending()) {
                if (texts != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivityX());
                    builder.setMessage(texts.ua_error_not_verified);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.tr_0_0, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            } else {
                etPhone.requestFocus();

                InputMethodManager imm = (InputMethodManager) getActivityX().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etPhone, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            if (listener != null)
                listener.onContinue();
        }

    }

    /**
     * Validates by id and returns localized error text when validation fails. Id 36 uses the name
     * pattern, 33 the email pattern, and 34 filters the number before the length check; other ids
     * are not validated. A valid value goes to the listener, and the returned state replaces
     * ongoingUserLogin and is redrawn. Without a listener nothing is sent, yet null is still
     * returned, so no error shows.
     */
    private String registerAttribute(UserAccountAttribute attribute) {

        if (attribute.id == 36) {
            boolean isValid = RegisterAccountFragment.NAME_CHECK_PATTERN.matcher(attribute.value).matches();
            if (!isValid) {
                return String.format(getString(R.string.tr_16_792),"2");
            }
        } else if (attribute.id == 33) {
            boolean isValid = REGISTER_ATTRIBUTE_PATTERN.matcher(attribute.value).matches();
            if (!isValid) {
                return  getString(R.string.tr_16_784);
            }
        } else if (attribute.id == 34) {
            boolean valid = PhoneNumberUtils.isValidLength(PhoneNumberUtils.filterNumber(attribute.value));
            if (!valid) {
                return getString(R.string.tr_16_42);
            }
        }
        if (listener != null) {
            OngoingUserLogin registration = listener.onChangeAttribute(attribute);
            setUserRegistrationState(registration);
        }
        return null;
    }
    // Communication
    public interface UserAccountRegisterInterface {
        /**
         * The fragment itself calls onLogout, onContinue, onShowPUL and onChangeAttribute. It
         * redraws from the state that onChangeAttribute returns.
         */
        public void onLogin();
        public void onLogout();
        public void onSkip(int nativeReson);
        public void onSignup();
        public void onContinue();
        public void onRemoveAttribute(UserAccountAttribute attribute);
        public OngoingUserLogin onLoginAttribute(UserAccountAttribute attribute);
        public OngoingUserLogin onChangeAttribute(UserAccountAttribute attribute);
        public OngoingUserRegistration onRegisterAttribute(UserAccountAttribute attribute);
        public void onShowPUL();
    }
}
