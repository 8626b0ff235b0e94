/*
 * Runs one step of a two-step signup in which the user enters a phone-number attribute (type 34)
 * or an email attribute (type 33), as chosen by the constructor's attrType. onCreateView fills the
 * titles and texts from the arguments and attaches listeners. It then loads the saved
 * OngoingUserRegistration and passes it to setUserRegistrationState, which redraws the form for
 * the state the registration reports for that attribute. Submitting through the send icon, the
 * resend text or the keyboard's Go action runs registerAttribute, which validates the value and
 * hands it to the registration listener, and the registration it returns is redrawn in turn. The
 * Callbacks receiver is told when the user continues or confirms a skip.
 */
package se.obvonia.android.mobitime.Useraccount.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Pattern;

import se.obvonia.android.helpers.InputPattern;
import se.obvonia.android.helpers.Keyboard.KeyboardVisibilityEvent;
import se.obvonia.android.helpers.Keyboard.KeyboardVisibilityEventListener;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.Useraccount.Models.OngoingUserRegistration;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountAttribute;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountResponse;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.callabableTraffic.Fragments.RegisterAccountFragment;
import se.obvonia.util.PhoneNumberUtils;

public class SignupAttributeFragment extends XFragment {
    /**
     * registerAttribute matches type 33 values against this pattern as a whole string; a value
     * that fails gets an error message and is not sent to the listener.
     */
    public final static Pattern REGISTER_ATTRIBUTE_PATTERN = InputPattern.emailPattern();
    public static final String TAG = "SignupAttributeFragment.tag";

    @BindView(R.id.parent_relativelayout)
    protected RelativeLayout parentRelativeLayout;
    @BindView(R.id.scrollView)
    protected ScrollView scrollView;

    @BindView(R.id.btnContinue)
    protected Button btnContinue;
    @BindView(R.id.sub_title)
    protected TextView tvSubTitle;
    @BindView(R.id.infoText)
    protected TextView tvInfoText;

    @BindView(R.id.attr_layout)
    protected View attr_layout;

    @BindView(R.id.tvStatus)
    protected TextView tvStatus;
    @BindView(R.id.tvSkip)
    protected TextView tvSkip;

    /**
     * Holds the last keyboard visibility reported by the listener set in onCreateView; it starts
     * false, so a close that follows no open does nothing.
     */
    boolean isKeyboardOpen;

    /**
     * Replaced by every setUserRegistrationState call and read by isTypeThisStatus; it stays null
     * until onCreateView loads it, or after the listener returns null.
     */
    private OngoingUserRegistration ongoingUserRegistration;
    /**
     * The send handler and the continue handler both read and set this elapsedRealtime stamp, so a
     * tap within 1000 ms of an accepted tap on either one is ignored.
     */
    private long mLastClickTime = 0;

    /**
     * Set to 0 by the no-argument constructor, which matches neither the 34 branch nor the 33
     * branch, so titles, hints and input type are left unset.
     */
    private final int attributeType;
    Callbacks mCallbacks;
    /**
     * Receives each validated attribute in registerAttribute and returns the updated registration;
     * it is also told about skips.
     */
    private UserAccountRegisterFragment.UserAccountRegisterInterface listener;

    public SignupAttributeFragment() {
        super();
        attributeType = 0;
    }

    /**
     * Keeps the type and both receivers in fields; the texts and the forced flag are read later
     * from getArguments in onCreateView.
     */
    public SignupAttributeFragment(int attrType, Callbacks mCallbacks, UserAccountRegisterFragment.UserAccountRegisterInterface listener) {
        super();
        this.attributeType = attrType;
        this.mCallbacks = mCallbacks;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signup_attribute, container, false);
        // Binding must come before any use of the @BindView fields below; it fills them from the
        // inflated view through SignupAttributeFragment_ViewBinding.
        ButterKnife.bind(this, view);

        // Both types use the same title string with a step suffix, so a title "X" becomes "X 1/2"
        // for type 34 and "X 2/2" for type 33.
        if (attributeType == 34) {
            tvSubTitle.setText(String.format("%1$s 1/2", getString(R.string.tr_34_28)));

            // Server texts stored under key_texts replace the bundled description when present;
            // getArguments is used directly, so the fragment needs an arguments bundle.
            UserAccountResponse.Texts texts = (UserAccountResponse.Texts) getArguments().getSerializable("key_texts");
            if (texts != null) {
                tvInfoText.setText(texts.ua_description_mobile_number);
            } else {
                tvInfoText.setText(getString(R.string.tr_16_822));
            }

            // The skip label is wrapped in <u> tags and parsed by Html.fromHtml, so it shows
            // underlined.
            tvSkip.setText(Html.fromHtml(String.format("<u>%1$s</u>", getString(R.string.tr_34_29))));
            btnContinue.setText(this.getString(R.string.tr_34_25));
        } else if (attributeType == 33) {
            tvSubTitle.setText(String.format("%1$s 2/2", getString(R.string.tr_34_28)));

            UserAccountResponse.Texts texts = (UserAccountResponse.Texts) getArguments().getSerializable("key_texts");
            if (texts != null) {
                tvInfoText.setText(texts.ua_description_email);
            } else {
                tvInfoText.setText(getString(R.string.tr_16_823));
            }

            tvSkip.setText(Html.fromHtml(String.format("<u>%1$s</u>", getString(R.string.tr_34_31))));
            btnContinue.setText(this.getString(R.string.tr_34_26));
        }

        // These views come from inside attr_layout, the attribute row, and are not bound by
        // ButterKnife.
        final EditText editText = (EditText) attr_layout.findViewById(R.id.etValue);
        final TextInputLayout tilStatus = (TextInputLayout) attr_layout.findViewById(R.id.tillayout);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                tilStatus.setError(null);
                final boolean isEmpty = editText.getText().length() == 0;
                resetField(isEmpty, true);
                if(isEmpty && isAttributeVerified()) {
                    ongoingUserRegistration.removeAllWithTypeid(attributeType);
                    ongoingUserRegistration.saveState();
                    LogUtils.d("Signup", "Completely removed removing from store");
                }
            }
        });


        wasForced = getArguments().getBoolean("key_was_forced", false);

        // Sets the hint and input type for the type and hides the send controls before any state
        // is known; the setup that follows then shows them according to the loaded state.
        resetField(true);
        // The registration is loaded from stored state each time the view is created, so a value
        // saved earlier is put back into the field by the form setup.
        ongoingUserRegistration = OngoingUserRegistration.loadState();
        setUserRegistrationState(ongoingUserRegistration);

        KeyboardVisibilityEvent.setEventListener(
                getActivity(),
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        // ensure we only force a defocus if we are changing to closed from open.
                        if (isKeyboardOpen && !isOpen) {
                            removeFocusFromField();
                        }
                        // The flag is updated after the check, so the check always compares
                        // against the previous event.
                        isKeyboardOpen = isOpen;
                    }
                });

        return view;
    }

    boolean wasForced;

    /**
     * registerAttribute passes in whatever the listener returns; a null value leaves the field
     * null and the screen unchanged.
     */
    public void setUserRegistrationState(OngoingUserRegistration bundle) {
        this.ongoingUserRegistration = bundle;
        setupUserRegistrationForm(ongoingUserRegistration);
    }

    /**
     * Does nothing unless the fragment is added and the bundle is non-null. It finds the attribute
     * for this screen's type, reads that attribute's state and sets up the icon, resend text,
     * status, continue button and skip link for that state.
     */
    private void setupUserRegistrationForm(OngoingUserRegistration bundle) {
        if (this.isAdded() && bundle != null) {
            UserAccountAttribute[] attrs = bundle.getAllAttributes();
            final int len = attrs.length;
            UserAccountAttribute theCurrentOne = null;
            UserAccountAttribute mobilePhone = null;
            UserAccountAttribute email = null;
            int indexOfTheCurrentOne = -1;
            int indexOfAttribute = -1;

            // If several attributes share this type, the last one is kept, because the loop keeps
            // overwriting; its index selects the state. If none matches, the index stays -1 and is
            // still passed to getStateForAttribute.
            for (int i = 0; i < len; i++) {
                UserAccountAttribute a = attrs[i];
                if ((attributeType) == a.id) {
                    theCurrentOne = a;
                    indexOfTheCurrentOne = i;
                }
            }

            // Scanning backwards keeps the last type 34 attribute and its index; later that index
            // decides whether the skip link is removed from the type 33 screen.
            for (int i = len - 1; i >= 0; i--) {
                UserAccountAttribute a = attrs[i];
                if (a.id == 34 && mobilePhone == null) {
                    mobilePhone = a;
                    indexOfAttribute = i;
                }
                if (a.id == 33 && email == null) {
                    email = a;
                }
            }

            // The send icon and the resend text share this handler in the states that are not 4;
            // it resubmits whatever the field holds at the moment of the tap.
            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // debounce multiple clicks
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    registerAttributeWithId(attributeType, attr_layout, true);
                }
            };

            final EditText et = attr_layout.findViewById(R.id.etValue);
            TextView tvResend = attr_layout.findViewById(R.id.tvResend);
            TextView tvStatus = attr_layout.findViewById(R.id.tvStatus);
            attr_layout.findViewById(R.id.tvDelete);
            final TextInputLayout tilStatus = attr_layout.findViewById(R.id.tillayout);
            ImageView img = (ImageView) attr_layout.findViewById(R.id.imageState);

            // Both start hidden. Only the state branches below bring back the resend text, and the
            // status line is shown again after the switch.
            tvResend.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);

            if (theCurrentOne != null) {
                et.setText(theCurrentOne.value);
            } else {
                et.setText("");
            }

            // The state is narrowed to a byte before the switch: 4 selects the check-icon branch,
            // 2 the error branch and anything else the default, and, for example, 260 also narrows
            // to 4.
            byte state = (byte) bundle.getStateForAttribute(indexOfTheCurrentOne);
            final UserAccountAttribute attr = theCurrentOne;
            boolean hideSkip = false;
            String message = null;

            // Any editor action hides the keyboard. Go submits only when canRegisterField allows
            // it and always consumes the event; other actions return false so the default handling
            // still runs.
            et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    InputMethodManager imm = (InputMethodManager) getActivityX().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        if (canRegisterField(et.getText().toString())) {
                            registerAttributeWithId(attributeType, attr_layout, true);
                        }
                        return true;
                    }
                    return false;
                }
            });

            switch (state) {
                // State 2 shows the icon and the resend text in the error colour. Resend
                // revalidates the stored attribute, not the current field text, and puts any
                // message on the input layout.
                case 2:
                    img.setVisibility(View.VISIBLE);
                    img.setOnClickListener(onClick);
                    tvResend.setVisibility(View.VISIBLE);
                    tvResend.setText(this.getText(R.string.tr_34_11));
                    tvStatus.setTextColor(ContextCompat.getColor(tvStatus.getContext(), R.color.error));
                    message = this.getString(R.string.tr_34_15);

                    UserAccountAttribute tmp = attr;
                    tvResend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String errorMessage = registerAttribute(tmp);
                            tilStatus.setError(errorMessage);
                        }
                    });
                    hideSkip = false;
                    break;
                // State 4 shows the check icon with no click action and hides resend. It is the
                // only branch that attaches a continue handler, which calls onContinue after the
                // same 1000 ms debounce.
                case 4:
                    img.setVisibility(View.VISIBLE);
                    img.setImageResource(R.drawable.ic_checked);
                    img.setOnClickListener(null);
                    tvResend.setVisibility(View.GONE);
                    tvStatus.setTextColor(ContextCompat.getColor(tvStatus.getContext(), R.color.success));
                    message = getString(R.string.tr_16_804);
                    hideSkip = true;
                    btnContinue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();

                            if (mCallbacks != null) {
                                mCallbacks.onContinue();
                            }
                        }
                    });
                    break;
                // The send icon is tinted with the region colour; mutate keeps the tint from
                // changing other users of the same drawable. The icon and resend are forced
                // visible only when the field already holds text.
                default:
                    img.setOnClickListener(onClick);
                    int color = RegionColorExtractor.getColor(getRegion(), 45);
                    Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_send, null));
                    DrawableCompat.setTint(drawable.mutate(), color);
                    img.setImageDrawable(drawable);

                    if (et.getText().toString().length() > 0) {
                        tvResend.setVisibility(View.VISIBLE);
                        img.setVisibility(View.VISIBLE);
                    }
                    tvResend.setOnClickListener(onClick);
                    tvResend.setText(this.getText(R.string.tr_34_16));
            }

            // When the branch set no message, the status text is cleared, so text from an earlier
            // state does not stay.
            tvStatus.setVisibility(View.VISIBLE);
            if (message != null) {
                tvStatus.setText(message);
            } else {
                tvStatus.setText("");
            }

            // Outside state 4, continue is disabled and the skip link opens a confirmation dialog
            // instead.
            if (!hideSkip) {
                btnContinue.setEnabled(false);
                tvSkip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivityX());
                        builder.setMessage(getSkipTextFor(attributeType));

                        // The positive button only dismisses, so the user stays on this screen.
                        // The negative button reports the skip to the listener and then continues.
                        builder.setPositiveButton(getAbortSkipTextFor(attributeType), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(getSkipBtnTextFor(attributeType), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                listener.onSkip(attributeType);
                                mCallbacks.onContinue();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();

                        // Dialog buttons exist only after show, so these lookups must come after
                        // it; each gets its own label as its content description.
                        final Button okBUtton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                        final Button canceButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);

                        canceButton.setContentDescription(getSkipBtnTextFor(attributeType));
                        okBUtton.setContentDescription(getAbortSkipTextFor(attributeType));

                        // Stacks the buttons vertically when their parent is a LinearLayout; any
                        // other parent makes the cast throw, and the buttons keep their default
                        // layout.
                        try {
                            LinearLayout parent = (LinearLayout) alert.getButton(AlertDialog.BUTTON_POSITIVE).getParent();
                            parent.setOrientation(LinearLayout.VERTICAL);
                        } catch (Exception e) {
                        }
                    }
                });

                // On the type 33 screen, the skip link is removed when the last type 34 attribute
                // is in state 5; with no type 34 attribute the index passed is -1.
                if (bundle.getStateForAttribute(indexOfAttribute) == 5L
                        && attributeType == 33) {
                    tvSkip.setOnClickListener(null);
                    tvSkip.setVisibility(View.GONE);
                } else {
                    tvSkip.setVisibility(View.VISIBLE);
                }
            } else {
                btnContinue.setEnabled(true);
                tvSkip.setVisibility(View.GONE);
            }

            // The keyboard is hidden after every redraw, including the one that follows a
            // submission.
            InputMethodManager imm = (InputMethodManager) getActivityX().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
    }

    /**
     * A Go submission is allowed only for a non-empty value while no attribute of this type is in
     * state 2 or 4; for example, an empty field or a type already in state 4 sends nothing.
     */
    private boolean canRegisterField(String value) {
        boolean isNotVerified = !isTypeThisStatus(attributeType, 2);
        boolean isNotVerified_2 = !isTypeThisStatus(attributeType, 4);
        boolean isLenght = value.length() > 0;
        return isLenght && isNotVerified && isNotVerified_2;
    }

    /**
     * The skip button uses the same string as the continue button of the same type; any type other
     * than 34 or 33 gives null.
     */
    private String getSkipBtnTextFor(int type) {
        switch (type) {
            case 34:
                return getString(R.string.tr_34_25);
            case 33:
                return getString(R.string.tr_34_26);
            default:
                return null;
        }
    }

    private String getSkipTextFor(int type) {
        switch (type) {
            case 34:
                return getString(R.string.tr_34_30);
            case 33:
                return getString(R.string.tr_34_32);
            default:
                return null;
        }
    }

    /**
     * Gives the label for the positive button, the one that keeps the user on this screen; null
     * for other types.
     */
    private String getAbortSkipTextFor(int type) {
        switch (type) {
            case 34:
                return getString(R.string.tr_34_37);
            case 33:
                return getString(R.string.tr_34_38);
            default:
                return null;
        }
    }

    /**
     * Implemented by the host to move past this screen; it is called from the continue button in
     * state 4 and after a confirmed skip.
     */
    public interface Callbacks {
        public void onContinue();
    }

    private void removeFocusFromField() {
        EditText editText = attr_layout.findViewById(R.id.etValue);
        editText.clearFocus();
    }

    /**
     * The form with keepHint true is the one used on each edit, so the hint and input type set at
     * the start are not reapplied.
     */
    private void resetField(boolean neverUsedBefore) {
        resetField(attr_layout, attributeType, neverUsedBefore, false);
    }
    private void resetField(boolean neverUsedBefore, boolean keepHint) {
        resetField(attr_layout, attributeType, neverUsedBefore, keepHint);
    }

    /**
     * Returns the attribute row to its idle look. It hides resend and status and, unless keepHint
     * is set, applies the hint plus either a phone keypad (34) or email text with autocorrect and
     * autocomplete (33). It also puts in the tinted send icon. neverUsedBefore true leaves the
     * icon and resend invisible but still taking space, with no handlers; false makes both visible
     * and submitting. A null root does nothing.
     */
    private void resetField(final View rootView, final int id, boolean neverUsedBefore, boolean keepHint) {
        if (rootView != null) {
            final EditText et = rootView.findViewById(R.id.etValue);
            TextView tvResend = rootView.findViewById(R.id.tvResend);
            TextView tvStatus = rootView.findViewById(R.id.tvStatus);
            View tvDelete = rootView.findViewById(R.id.tvDelete);
            final TextInputLayout tilStatus = rootView.findViewById(R.id.tillayout);

            tvResend.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);

            if(!keepHint) {
                if (id == 34) {
                    tilStatus.setHint(getString(R.string.tr_16_37));
                    et.setInputType(InputType.TYPE_CLASS_PHONE);
                } else if (id == 33) {
                    tilStatus.setHint(getString(R.string.tr_16_366));
                    et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                            | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                }
            }

            ImageView img = rootView.findViewById(R.id.imageState);

            int color = RegionColorExtractor.getColor(getRegion(), 45);
            Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_send, null));
            DrawableCompat.setTint(drawable.mutate(), color);
            img.setImageDrawable(drawable);

            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerAttributeWithId(id, rootView, true);
                }
            };
            if (neverUsedBefore) {
                img.setVisibility(View.INVISIBLE);
                img.setOnClickListener(null);

                tvResend.setVisibility(View.INVISIBLE);
                tvResend.setOnClickListener(null);
                tvResend.setText(this.getText(R.string.tr_34_16));
            } else {
                img.setVisibility(View.VISIBLE);
                img.setOnClickListener(onClick);

                tvResend.setVisibility(View.VISIBLE);
                tvResend.setOnClickListener(onClick);
                tvResend.setText(this.getText(R.string.tr_34_16));
            }

            // The delete view is hidden in every case.
            tvDelete.setVisibility(View.GONE);
        }
    }

    /**
     * True when any attribute of this screen's type is in state 4; false when no registration is
     * loaded.
     */
    private boolean isAttributeVerified() {
        return isTypeThisStatus(attributeType, 4);
    }

    /**
     *
     * @param typeId attribute type id
     * @param state the state to look for
     * @return true if an attribute of the type has the given state
     */
    private boolean isTypeThisStatus(int typeId, int state) {
        // The loop stops at the first attribute of the type whose state matches, so a later
        // attribute that does not match cannot reset the result; each state is narrowed to a byte
        // first, as in the form setup.
        boolean yes = false;
        if(ongoingUserRegistration != null) {
            UserAccountAttribute[] arr = ongoingUserRegistration.getAllAttributes();
            final int len = arr.length;
            for(int i = 0; i < len; ++i) {
                UserAccountAttribute attr = arr[i];
                if(attr.id == typeId) {
                    int tmp = (byte) ongoingUserRegistration.getStateForAttribute(i);
                    yes = tmp == state;
                    if(yes) {
                        break;
                    }
                }
            }
        }
        return yes;
    }

    /**
     * Requesting focus on the parent layout takes focus off the field. The returned message, or
     * null, becomes the input layout's error, so a valid submission also clears an earlier error.
     */
    private void registerAttributeWithId(int id, View v, boolean removeFocus) {
        if(removeFocus) {
            parentRelativeLayout.requestFocus();
        }
        EditText et = v.findViewById(R.id.etValue);
        final TextInputLayout tilStatus = v.findViewById(R.id.tillayout);
        final String errorMessage = createAndRegisterAttribute(id, et.getText().toString());
        tilStatus.setError(errorMessage);
    }

    private String createAndRegisterAttribute(int id, String value) {
        // The raw field text is wrapped as it is, with no trimming or filtering here.
        UserAccountAttribute a = new UserAccountAttribute(id, value);
        return registerAttribute(a);
    }

    /**
     * Checks the data and, if it passes, hands it to the UserAccountRegisterInterface:s
     * onRegisterAttribute() and shows the returned registration state.
     *
     * @param attribute The attribute to save
     * @return error message if data fails check, otherwise null
     */
    private String registerAttribute(UserAccountAttribute attribute) {
        // Type 36 must fully match the name pattern, and on failure the message is formatted with
        // the argument "2". Type 33 must fully match the email pattern. Type 34 is filtered and
        // only its length is checked, while the unfiltered value is the one sent. Other types pass
        // unchecked.
        if(attribute.id == 36) {
            if(!RegisterAccountFragment.NAME_CHECK_PATTERN.matcher(attribute.value).matches()) {
                return String.format(getString(R.string.tr_16_792), "2");
            }
        } else if(attribute.id == 33) {
            if(!REGISTER_ATTRIBUTE_PATTERN.matcher(attribute.value).matches()) {
                return getString(R.string.tr_16_784);
            }
        } else if(attribute.id == 34) {
            String value = PhoneNumberUtils.filterNumber(attribute.value);
            if(!PhoneNumberUtils.isValidLength(value)) {
                return getString(R.string.tr_16_42);
            }
        }

        // The returned registration replaces this screen's state and is redrawn. With no listener
        // the attribute is only validated, and null is still returned.
        if(listener != null) {
            OngoingUserRegistration or = listener.onRegisterAttribute(attribute);
            setUserRegistrationState(or);
        }

        return null;
    }

}
