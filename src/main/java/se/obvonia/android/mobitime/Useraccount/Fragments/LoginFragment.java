/*
 * Login screen that edits a single account attribute, either mobile (id 34) or email (id 33), in
 * the one field inside attr_layout. A typed value is checked in registerAttribute and passed to
 * listener.onLoginAttribute. The OngoingUserLogin that call returns is stored and redraws the form
 * through setupUserRegistrationForm. The per-attribute state in that object decides the controls:
 * state 2 shows a resend link in error colour, and state 4 shows a check mark. attributeType is
 * shared by every method and is switched between 34 and 33 by the change-attribute link.
 * onCreateView reads the arguments bundle without a null check, so the fragment must be given
 * arguments.
 */
package se.obvonia.android.mobitime.Useraccount.Fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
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

import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.obvonia.android.helpers.InputPattern;
import se.obvonia.android.helpers.Keyboard.KeyboardVisibilityEvent;
import se.obvonia.android.helpers.Keyboard.KeyboardVisibilityEventListener;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.Useraccount.Models.OngoingUserLogin;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountAttribute;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountResponse;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.callabableTraffic.Fragments.RegisterAccountFragment;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.util.PhoneNumberUtils;

public class LoginFragment extends XFragment{
    public static final String TAG = "LoginFragment.tag";

    /**
     * Time of the last accepted resend tap, on the elapsedRealtime clock; taps within 1000 ms of
     * it are ignored.
     */
    private long mLastClickTime = 0;//NO_PMD

    /**
     * Id of the attribute the field edits. It is 34 or 33 in practice, is set by the constructors
     * or setUserLoginState, and is flipped by the change-attribute link.
     */
    private int attributeType = 0;

    @BindView(R.id.parent_relativelayout)protected RelativeLayout parentRelativeLayout;

    @BindView(R.id.scrollView)protected ScrollView scrollView;

    @BindView(R.id.explanationText)protected TextView tvExplanationText;
    @BindView(R.id.infoText)protected TextView tvInfoText;

    @BindView(R.id.attr_layout) protected View attr_layout;

    @BindView(R.id.tvStatus)protected TextView tvStatus;

    @BindView(R.id.btnSignup)protected Button btnSignup;
    @BindView(R.id.btn_login)protected Button btnLogin;

    Callbacks mCallbacks;
    boolean wasForced;

    private OngoingUserLogin ongoingUserLogin;
    private UserSession userSession;

    /**
     * Tracked by the keyboard visibility listener; it decides whether the soft keyboard must be
     * opened or reopened for the field.
     */
    boolean isKeyboardOpen;

    private UserAccountRegisterFragment.UserAccountRegisterInterface listener;

    /**
     * The last text typed for each type, kept so that switching between mobile and email restores
     * what was typed when no stored attribute exists.
     */
    private String mobile, email;

    /**
     * Android re-creates fragments through this constructor, which leaves attributeType at 0 and
     * listener and mCallbacks null, so every listener-dependent action is skipped.
     */
    public LoginFragment() {
    }

    public LoginFragment(int type, Callbacks callbacks, UserAccountRegisterFragment.UserAccountRegisterInterface listener) {
        attributeType = type;
        mCallbacks = callbacks;
        this.listener = listener;
    }

    /**
     * Takes the starting value from attribute.value into mobile or email by id. Any other id
     * stores neither.
     */
    public LoginFragment(UserAccountAttribute attribute,Callbacks callbacks, UserAccountRegisterFragment.UserAccountRegisterInterface listener) {
        attributeType = attribute.id;
        if(attributeType == 34){//it is mobile
            mobile = attribute.value;
        }
        else if(attributeType == 33){//it is email
            email = attribute.value;
        }
        mCallbacks = callbacks;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.login, container, false);

        ButterKnife.bind(this, view);

        // getArguments() must be non-null here, or this line throws.
        wasForced = (getArguments().getBoolean("key_was_forced", false));

        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onSignup();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginTapped();
            }
        });

        // Descriptive texts passed in the arguments take precedence over the default info string.
        if(getArguments().getSerializable("key_texts") != null) {
            UserAccountResponse.Texts texts = (UserAccountResponse.Texts) getArguments().getSerializable("key_texts");
            tvInfoText.setText(texts.ua_description_login);
        }else {
            tvInfoText.setText(getString(R.string.tr_16_819));
        }

        btnLogin.setText(getString(R.string.tr_16_675));
        btnSignup.setText(getString(R.string.tr_34_27));

        // This runs before the text watcher and stored state exist, and sets the hint, input type
        // and toggle link for the current attributeType. It also hides the send controls, because
        // the field starts empty.
        resetField(true);

        final EditText editText = attr_layout.findViewById(R.id.etValue);
        final TextInputLayout tilStatus = attr_layout.findViewById(R.id.tillayout);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Runs on every edit, including the setText calls made by setupUserRegistrationForm.
            // It passes force=true so that only the send controls are updated and the hint, input
            // type and toggle link are not rebuilt.
            @Override
            public void afterTextChanged(Editable s) {
                tilStatus.setError(null);
                int length = editText.getText().length();
                resetField(length == 0, true);


                // Clearing a field whose attribute is verified (state 4) drops every stored
                // attribute of this type and persists the change. The next redraw then treats the
                // type as new.
                if(length == 0 && isAttributeVerified())
                {
                    ongoingUserLogin.removeAllWithTypeid(attributeType);
                    ongoingUserLogin.saveState();
                    LogUtils.d("Signup", "Completely removed removing from store");
                }

                // Remembers the text under the current type, so the value survives a switch to the
                // other type and back.
                if (attributeType == 34)
                {
                    mobile = s.toString();
                }
                else if (attributeType == 33)
                {
                    email = s.toString();
                }
            }

        });

        // Loaded after the watcher is attached, so the setText performed while drawing the form
        // also updates the send controls and the remembered text.
        ongoingUserLogin = OngoingUserLogin.loadState();
        setUserLoginState(ongoingUserLogin);

        KeyboardVisibilityEvent.setEventListener(getActivity(), new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                // Focus is cleared only on an open-to-closed transition, not on every callback.
                if(isKeyboardOpen && !isOpen)
                    removeFocusFromField();

                isKeyboardOpen = isOpen;
            }
        });

        return view;
    }

    /**
     * Three outcomes. Non-empty text that is neither awaiting verification nor verified is
     * registered. A value awaiting verification (state 2) only shows the login description
     * message. Otherwise, for example an empty field or a verified value, the field is focused
     * with the cursor at the end, and the keyboard is opened if it is closed.
     */
    private void loginTapped() {
        EditText et = attr_layout.findViewById(R.id.etValue);

        final int attrId = attributeType;
        final View view = attr_layout;
        if(canRegisterField(et.getText().toString()))
            registerAttributeWithId(attrId, view, true);
        else if(isAwaitingVerification()) {
            if(listener != null) {
                if(getArguments().getSerializable("key_texts") != null) {
                    UserAccountResponse.Texts texts = (UserAccountResponse.Texts) getArguments().getSerializable("key_texts");
                    getActivityX().onShowMessage(texts.ua_description_login, false);
                }else {
                    getActivityX().onShowMessage(getString(R.string.tr_16_819), false);
                }
            }
        } else {
            int l = et.getText().length();
            et.requestFocus();
            et.setSelection(l);
            InputMethodManager imm = (InputMethodManager) getActivityX().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(!isKeyboardOpen)
                imm.showSoftInput(et, 0);
        }
    }

    private boolean isAttributeVerified() {
        return isTypeThisStatus(attributeType, 4);
    }

    /**
     * Scans all stored attributes and returns true if any with this id has the given state. States
     * are looked up by array position and compared after narrowing to byte, and the result is
     * false when no login state is loaded.
     */
    private boolean isTypeThisStatus(int type, int status) {
        if(ongoingUserLogin != null) {
            UserAccountAttribute[] attributes = ongoingUserLogin.getAllAttributes();
            for(int i = 0, l = attributes.length; i < l; i++) {
                if(attributes[i].id == type && (byte)ongoingUserLogin.getStateForAttribute(i) == status) {
                    return true;
                }
            }
        }

        return false;
    }

    public interface Callbacks {
        void onContinue();
    }


    public void setUserLoginState(OngoingUserLogin user) {
        ongoingUserLogin = user;
        setupUserRegistrationForm(user);
    }

    /**
     * The session and type are stored before the redraw, because setupUserRegistrationForm reads
     * attributeType to pick the attribute.
     */
    public void setUserLoginState(OngoingUserLogin user, UserSession session, int attributeType) {
        this.userSession = session;
        this.attributeType = attributeType;
        setUserLoginState(user);
    }

    /**
     * Returns early when there is no state or the fragment is not attached, since string and
     * resource lookups need an attached fragment.
     */
    private void setupUserRegistrationForm(OngoingUserLogin user){
        if(null == user || !isAdded())
            return;

        UserAccountAttribute[] attributes = user.getAllAttributes();

        int attrIndex = -1;
        UserAccountAttribute attr = null;

        // No break, so the last attribute with a matching id wins. If none matches, attrIndex
        // stays -1, and that -1 is what is passed to getStateForAttribute below.
        for(int i = 0, l = attributes.length; i < l; i++) {
            if(attributeType == attributes[i].id) {
                attrIndex = i;
                attr = attributes[i];
            }
        }

        // Debounced resend: a second tap within 1000 ms is dropped, so one press does not register
        // the value twice.
        View.OnClickListener resendListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                registerAttributeWithId(attributeType, attr_layout, true);
            }
        };

        String txt = null;

        EditText et = attr_layout.findViewById(R.id.etValue);
        TextView tvResend = attr_layout.findViewById(R.id.tvResend);
        TextView status = attr_layout.findViewById(R.id.tvStatus);
        attr_layout.findViewById(R.id.tvDelete);
        final TextInputLayout tilStatus = attr_layout.findViewById(R.id.tillayout);
        ImageView imageView = attr_layout.findViewById(R.id.imageState);

        tvResend.setVisibility(View.GONE);
        status.setVisibility(View.GONE);

        // The field is filled by priority: the stored attribute value first, then the remembered
        // mobile or email text for this type, otherwise empty. Each setText also fires the text
        // watcher.
        if(attr != null) {
            et.setText(attr.value);
        } else if(attributeType == 34 && mobile != null && mobile.length() > 0) {
            et.setText(mobile);
            if(et.hasFocus())
                et.setSelection(mobile.length());
        } else if(attributeType == 33 && email != null && email.length() > 0) {
            et.setText(email);
            if(et.hasFocus())
                et.setSelection(email.length());
        } else {
            et.setText("");
        }

        final byte state = (byte)user.getStateForAttribute(attrIndex);
        final EditText editText = et;

        // Any editor action hides the keyboard, but only GO tries to register the value and
        // consumes the event.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                InputMethodManager inputManager = (InputMethodManager) getActivityX().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                if(actionId == EditorInfo.IME_ACTION_GO) {
                    if(canRegisterField(editText.getText().toString()))
                        registerAttributeWithId(attributeType, attr_layout, true);
                    return true;
                }
                return false;
            }
        });
        UserAccountAttribute currentAttribute = null;
        // State 2 uses the error colour with a resend link that re-submits the stored attribute.
        // State 4 shows a check mark with no tap action. Every other state, including no stored
        // attribute, shows the tinted send icon.
        switch(state) {
            case 2:
                currentAttribute = attr;
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(resendListener);
                tvResend.setVisibility(View.VISIBLE);
                tvResend.setText(getText(R.string.tr_34_11));

                status.setTextColor(ContextCompat.getColor(status.getContext(), R.color.error));

                txt = getString(R.string.tr_34_15);

                final UserAccountAttribute finalCurrentAttribute = currentAttribute;
                tvResend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Re-submits the stored attribute unchanged, not the text now in the
                        // field, and shows any validation message on the input layout.
                        String status = registerAttribute(finalCurrentAttribute);
                        tilStatus.setError(status);
                    }
                });
                break;
            case 4:
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.ic_checked);
                imageView.setOnClickListener(null);
                tvResend.setVisibility(View.GONE);

                status.setTextColor(ContextCompat.getColor(status.getContext(), R.color.success));

                txt = getString(R.string.tr_16_804);
                break;
            default:
                imageView.setOnClickListener(resendListener);

                // The send icon is tinted with the region colour, and mutate() keeps the tint from
                // reaching other users of the same drawable.
                int button_text_color = RegionColorExtractor.getColor(getRegion(), 45);
                Drawable drawable = getResources().getDrawable(R.drawable.ic_send, null);
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable.mutate(), button_text_color);
                imageView.setImageDrawable(drawable);

                // The send controls only appear when the field already holds text. The text
                // watcher hides them again once the field is emptied.
                if(et.getText().toString().length() > 0) {
                    tvResend.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                }
                tvResend.setOnClickListener(resendListener);
                tvResend.setText(getText(R.string.tr_34_16));

                status.setVisibility(View.GONE);
                break;
        }

        // Only states 2 and 4 set txt, so the status line is visible only for them and is blanked
        // otherwise.
        if(txt != null) {
            status.setText(txt);
            status.setVisibility(View.VISIBLE);
        } else {
            status.setText("");
        }

        tvExplanationText.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) getActivityX().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(),0);
    }

    private boolean canRegisterField(String value) {
        boolean isCurrentlyVerifying = isAwaitingVerification();
        boolean isVerified = isAttributeVerified();

        return (value.length() > 0) && !isCurrentlyVerifying && !isVerified;
    }

    private boolean isAwaitingVerification() {
        return isTypeThisStatus(attributeType, 2);
    }

    private void removeFocusFromField() {
        EditText editText = attr_layout.findViewById(R.id.etValue);
        editText.clearFocus();
    }

    /**
     * With force=false, the hint, input type and toggle link are rebuilt as well. This is for
     * initial setup and type switches, not for keystrokes.
     */
    private void resetField(boolean active) {
        resetField(attr_layout, attributeType, active, false);
    }

    private void resetField(boolean active, boolean force) {
        resetField(attr_layout, attributeType, active, force);
    }

    /**
     * Email check applied in registerAttribute to attributes with id 33.
     */
    public static final Pattern REGISTER_ATTRIBUTE_PATTERN = InputPattern.emailPattern();

    /**
     * Configures the field controls. When active is true the field is empty, so the send icon and
     * resend text become invisible and lose their taps. When it is false, both are shown and wired
     * to register the current text under type.
     */
    private void resetField(final View view, final int type, final boolean active, boolean force) {
        if(view == null)
            return;

        EditText editText = view.findViewById(R.id.etValue);
        TextView tvResend = view.findViewById(R.id.tvResend);
        TextView status = view.findViewById(R.id.tvStatus);
        TextView changeAttr = view.findViewById(R.id.changeAttribute);
        View del = view.findViewById(R.id.tvDelete);
        TextInputLayout tillayout = view.findViewById(R.id.tillayout);

        tvResend.setVisibility(View.GONE);
        status.setVisibility(View.GONE);

        // The hint, input type and toggle link follow the field attributeType. The input type 3
        // used below is InputType.TYPE_CLASS_PHONE.
        if(!force){
            if(attributeType == 34) {
                tillayout.setHint(getString(R.string.tr_16_37));
                editText.setInputType(3);


                changeAttr.setVisibility(View.VISIBLE);
                changeAttr.setText(getString(R.string.tr_34_22));
                changeAttr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The type is switched before the reset and redraw, so both read the new
                        // type. The redraw then fills the field from the stored value or the
                        // remembered text.
                        attributeType = 33;

                        resetField(false);
                        setupUserRegistrationForm(ongoingUserLogin);

                        final InputMethodManager inputMethodManager = (InputMethodManager) getActivityX().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if(isKeyboardOpen) {
                            inputMethodManager.showSoftInput(editText, 0);
                        }
                    }
                });
            }else if(attributeType == 33) {

                tillayout.setHint(getString(R.string.tr_16_366));
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                changeAttr.setVisibility(View.VISIBLE);
                changeAttr.setText(getString(R.string.tr_34_23));

                changeAttr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attributeType = 34;

                        resetField(false);
                        setupUserRegistrationForm(ongoingUserLogin);

                        final InputMethodManager inputMethodManager = (InputMethodManager) getActivityX().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if(isKeyboardOpen) {
                            inputMethodManager.showSoftInput(editText, 0);
                        }
                    }
                });
            }
        }

        ImageView imageView = view.findViewById(R.id.imageState);

        int button_text_color = RegionColorExtractor.getColor(getRegion(), 45);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_send, null);
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable.mutate(), button_text_color);
        imageView.setImageDrawable(drawable);

        View.OnClickListener resendListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerAttributeWithId(type, view, true);
            }
        };

        if(active) {
            imageView.setVisibility(View.INVISIBLE);
            imageView.setOnClickListener(null);
            tvResend.setVisibility(View.INVISIBLE);
            tvResend.setOnClickListener(null);
            tvResend.setText(getText(R.string.tr_34_16));
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(resendListener);
            tvResend.setVisibility(View.VISIBLE);
            tvResend.setOnClickListener(resendListener);
            tvResend.setText(getText(R.string.tr_34_16));
        }

        // The delete control is hidden on every reset.
        del.setVisibility(View.GONE);
    }

    /**
     * Moving focus to the parent layout takes it off the field before the value is read. A null
     * error from validation clears any message shown earlier on the input layout.
     */
    private void registerAttributeWithId(int id, View view, boolean clearFocus) {
        if(clearFocus)
            parentRelativeLayout.requestFocus();

        EditText et = view.findViewById(R.id.etValue);

        TextInputLayout til = view.findViewById(R.id.tillayout);

        String s = et.getText().toString();
        String error = createAndRegisterAttribute(id, s);
        til.setError(error);
    }

    private String createAndRegisterAttribute(int id, String value) {
        UserAccountAttribute attribute = new UserAccountAttribute(id, value);
        return registerAttribute(attribute);

    }

    /**
     * Ids are validated as follows: 36 against the name pattern, 33 against the email pattern, and
     * 34 by filtering the number and checking its length. Other ids pass without a check. Only a
     * value that passes reaches the listener, whose returned login state is stored and redrawn.
     * For example, id 33 with "abc" fails the pattern, so the error string is returned and the
     * listener is not called. null means success.
     */
    private String registerAttribute(UserAccountAttribute attribute) {
        String error = null;

        if (attribute.id == 36) {
            Matcher m = RegisterAccountFragment.NAME_CHECK_PATTERN.matcher(attribute.value);
            if (!m.matches())
                error = String.format(getString(R.string.tr_16_792), "2");
        } else if (attribute.id == 33) {
            Matcher m = REGISTER_ATTRIBUTE_PATTERN.matcher(attribute.value);
            if (!m.matches())
                error = getString(R.string.tr_16_784);
        } else if (attribute.id == 34) {
            String omnummer = PhoneNumberUtils.filterNumber(attribute.value);
            if (!PhoneNumberUtils.isValidLength(omnummer))
                error = getString(R.string.tr_16_42);
        }
        if(error == null) {
            if(listener != null) {
                setUserLoginState(listener.onLoginAttribute(attribute));
            }
        }

        return error;
    }

}
