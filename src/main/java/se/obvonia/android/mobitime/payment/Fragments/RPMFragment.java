/*
 * Shows one saved payment method at checkout and passes the purchase on to the hosting activity.
 * onCreateView reads the method from the arguments and fills in its masked number, expiry, icon
 * and help text. For company-invoice methods it adds a purpose picker and a free-text field, and
 * when passwordType is 1 it shows a code field. The chosen purpose and the purchase button's
 * enabled state survive recreation through the saved-instance bundle. The host, cast to
 * IRPMFragment2Listener on attach, is asked to list purposes, change method or purchase, and it
 * reports back through onPurposeSelected, onPurchaseError and updateStatus.
 */
package se.obvonia.android.mobitime.payment.Fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputLayout;

import se.obvonia.android.helpers.Keyboard.KeyboardVisibilityEvent;
import se.obvonia.android.helpers.Keyboard.KeyboardVisibilityEventListener;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.helpers.ViewHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.payment.Models.RegisteredPaymentMethod;
import se.obvonia.android.mobitime.payment.invoiceCompany.Models.FreeText;
import se.obvonia.android.mobitime.payment.invoiceCompany.Models.InvoiceCompanyPurpose;
import se.obvonia.android.mobitime.payment.invoiceCompany.Models.InvoiceCompanyRegisteredPaymentMethod;
import se.obvonia.customui.FallbackImageView;
import se.obvonia.customui.XViews.XButton;

public class RPMFragment extends PaymentBaseFragment {

    public static final String TAG = "RPMFragment" + ".tag";
    /**
     * Argument key for the RegisteredPaymentMethod. onCreateView reads it with no null check and
     * dereferences its pci right away, so the argument must be present.
     */
    public static final String KEY_RPM = "key_rpm";
    /**
     * Keys into the saved-instance bundle, written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String KEY_PURPOSE = "key_purpose";
    private static final String KEY_ENABLE_PURCHASE = "key_enable_purchase";

    @BindView(R.id.tvCode)
    protected TextView           labelView;
    @BindView(R.id.scrollView)
    protected ScrollView         scrollView;
    @BindView(R.id.tvExpires)
    protected TextView           expiresView;
    @BindView(R.id.imageView)
    protected FallbackImageView  icon;
    @BindView(R.id.btnPurchase)
    protected XButton            btnPurchase;
    @BindView(R.id.tilCode)
    protected TextInputLayout    tilCode;
    @BindView(R.id.editTextCode)
    protected EditText           codeEditText;
    @BindView(R.id.btnTermsKlarna)
    protected View               termsbutton;
    @BindView(R.id.editTextPurpose)
    protected EditText           purposes;
    @BindView(R.id.tilPurpose)
    protected TextInputLayout    tilPurpose;
    @BindView(R.id.infoTextView)
    protected TextView           infoTextView;
    @BindView(R.id.editTextPurposeFreeText)
    protected EditText           etPurposeFreeText;
    @BindView(R.id.tilPurposeFreeText)
    protected TextInputLayout    tilPurposeFreeText;
    /**
     * Stays null when the host does not implement the interface, so every call through it is
     * guarded.
     */
    private IRPMFragment2Listener listener;
    private RegisteredPaymentMethod rpm;
    /**
     * Currently chosen purpose, or null. It is set by onPurposeSelected and restored after
     * recreation.
     */
    private InvoiceCompanyPurpose  purpose;
    /**
     * The department's FreeText object, which the text watcher edits in place. It is assigned only
     * for company-invoice methods, and the same object is handed to onPurchase.
     */
    private FreeText               currentFreeText;
    /**
     * Last reported keyboard state, compared with the next report to catch an open-to-closed
     * change.
     */
    private boolean                isKeyboardOpen;

    @Override protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);

        // A host that does not implement the listener leaves it null instead of failing the
        // attach.
        try {listener = (IRPMFragment2Listener) context;} catch (ClassCastException ex) {}
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.pay_saved2, container, false);
        ButterKnife.bind(this, view);
        View ticketHeader = view.findViewById(R.id.ticketHeader);
        setTicketHeaderData(inflater.getContext(), ticketHeader,
                storeInformation);

        Bundle arguments = getArguments();
        // Fills the inherited region field used by icon.setResource. The Region local declared
        // further down shadows this field.
        region = arguments.getInt("key_region_id");

        rpm = (RegisteredPaymentMethod) arguments.getSerializable(KEY_RPM);
        boolean isEnabled = true;
        // On first creation the button starts enabled and no purpose is chosen. After recreation
        // both values come from the bundle.
        if (savedInstanceState != null) {
            purpose = (InvoiceCompanyPurpose) savedInstanceState.getSerializable(KEY_PURPOSE);
            isEnabled = savedInstanceState.getBoolean(KEY_ENABLE_PURCHASE);
        }

        btnPurchase.setEnabled(isEnabled);

        labelView.setText(rpm.pci.maskedPan);

        // Screen readers announce the issuer rather than the masked number.
        labelView.setContentDescription(rpm.pci.issuer);
        if (rpm.pci.expiryDate != null) {
            expiresView.setText(rpm.pci.expiryDate);
        } else {
            expiresView.setVisibility(View.GONE);
        }

        icon.setResource(region, rpm.getResourceName(), rpm.getIconResourceID());
        if (rpm instanceof InvoiceCompanyRegisteredPaymentMethod) {
            InvoiceCompanyRegisteredPaymentMethod icrpm = (InvoiceCompanyRegisteredPaymentMethod) rpm;
            tilPurpose.setVisibility(View.VISIBLE);
            ViewHelper.setEditTextNoFocus(purposes);
            InvoiceCompanyPurpose[] purposeList = icrpm.invoiceCompanyDepartment.purposeList;
            // Tapping the purpose field opens the list only when the department has at least one
            // purpose. With no purposes the field shows but does nothing.
            if (purposeList != null && purposeList.length > 0) {
                purposes.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (listener != null) {
                            listener.onShowPurposes(icrpm,purpose);
                        }
                    }
                });

                // With exactly one purpose it is chosen at once without showing the keyboard. This
                // also replaces any purpose restored from the bundle.
                if (purposeList.length == 1) {
                    onPurposeSelected(purposeList[0], false);
                }

            }
            if (purpose != null) {
                purposes.setText(purpose.name);
            }
            // The watcher below copies user edits into this object, so its text is what a purchase
            // sends and what isValid checks.
            currentFreeText = icrpm.invoiceCompanyDepartment.freeText;
            if (currentFreeText != null) {
                etPurposeFreeText.setText(currentFreeText.getText());
            }
            // When the keyboard goes from open to closed, focus leaves the free-text field. A
            // closed-to-closed report does nothing.
            KeyboardVisibilityEvent.setEventListener(getActivity(),
                    new KeyboardVisibilityEventListener() {
                        @Override public void onVisibilityChanged(boolean isOpen) {
                            if (isKeyboardOpen && !isOpen) {
                                removeFocusFromField();
                            }
                            isKeyboardOpen = isOpen;
                        }
                    });
            // Tapping the free-text field re-applies the current purpose with the keyboard shown.
            // For a FREE_TEXT purpose this focuses the field and moves the cursor to the end.
            etPurposeFreeText.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onPurposeSelected(purpose);
                }
            });

            etPurposeFreeText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(
                        CharSequence s,
                        int start,
                        int count,
                        int after) {

                }

                @Override
                public void onTextChanged(
                        CharSequence s,
                        int start,
                        int before,
                        int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Copies each edit into the shared FreeText. Length is not checked here; it is
                    // checked when Purchase is pressed.
                    currentFreeText.setText(s.toString());
                }
            });

            etPurposeFreeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(
                        View v,
                        boolean hasFocus) {
                    if (hasFocus){
                        // Waits 300 ms so the keyboard can open, then scrolls to the purchase
                        // button's top offset so the button stays in view.
                        scrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                scrollView.scrollTo(0,btnPurchase.getTop());
                            }
                        },300);
                    }
                }
            });
        }
        // Only passwordType 1 shows the code field and opens the keyboard on it. Otherwise the
        // field stays as the layout defines it and an empty code is sent.
        if (rpm.passwordType == 1) {
            tilCode.setHint(getString(R.string.tr_16_357));
            tilCode.setVisibility(View.VISIBLE);

            codeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        scrollView.postDelayed(new Runnable() {
                            @Override public void run() {

                                scrollView.scrollTo(0, btnPurchase.getTop());
                            }
                        }, 300);
                    }
                }
            });

            ActivityX.showKeyboard(getActivity(), codeEditText);
        }
        // Help text from the method wins. Without it, type 4 uses the department's invoice
        // address, or else the company's. For example, with an empty department address and a
        // company address "A", the text is the tr_16_466 label + ":\n" + "A". Type 5 gets a fixed
        // string.
        String helpText = rpm.helpText;
        if (helpText == null) {
            if (rpm.type == 4) {
                // Assumes every type 4 method is an InvoiceCompanyRegisteredPaymentMethod. Any
                // other class would throw here.
                InvoiceCompanyRegisteredPaymentMethod icrpm = (InvoiceCompanyRegisteredPaymentMethod) rpm;
                if (icrpm.invoiceCompanyDepartment != null) {
                    if (icrpm.invoiceCompanyDepartment.company != null) {
                        if (icrpm.invoiceCompanyDepartment.invoiceAddr != null && icrpm.invoiceCompanyDepartment.invoiceAddr.length() > 0) {
                            helpText = getString(R.string.tr_16_466) + ":\n" + icrpm.invoiceCompanyDepartment.invoiceAddr;
                        } else if (icrpm.invoiceCompanyDepartment.company.invoiceAddress != null && icrpm.invoiceCompanyDepartment.company.invoiceAddress.length() > 0) {
                            helpText = getString(R.string.tr_16_466) + ":\n" + icrpm.invoiceCompanyDepartment.company.invoiceAddress;
                        }
                    }
                }
            } else if (rpm.type == 5) {
                helpText = getString(R.string.tr_16_830);
            }
        }

        // The info view is hidden whenever no help text was found.
        if (helpText != null) {
            infoTextView.setVisibility(View.VISIBLE);
            infoTextView.setText(helpText);
        } else {
            infoTextView.setVisibility(View.GONE);
        }

        Region region = getRegion();
        int color1 = RegionColorExtractor.getColor(region, 67);
        int color2 = RegionColorExtractor.getColor(region, 66);
        // Region colours 67 and 66 are made fully opaque, keeping their RGB. For example
        // 0x80FF0000 becomes 0xFFFF0000.
        int r = Color.red(color1);
        int g = Color.green(color1);
        int b = Color.blue(color1);
        color1 = Color.argb(255, r, g, b);
        r = Color.red(color2);
        g = Color.green(color2);
        b = Color.blue(color2);
        color2 = Color.argb(255, r, g, b);
        // Region colour 66 is registered under override key -67, and colour 67 under -66.
        btnPurchase.addColorOverride(-67, color2);
        btnPurchase.addColorOverride(-66, color1);
        return view;
    }

    /**
     * Clears focus by handing it to the info text. That view is made focusable in touch mode first
     * so that requestFocus can take effect.
     */
    private void removeFocusFromField() {
        etPurposeFreeText.clearFocus();
        infoTextView.setFocusableInTouchMode(true);
        infoTextView.requestFocus();
    }

    /**
     * Does nothing when the fragment is not attached, since its views may not exist then.
     */
    public void updateStatus(String text) {
        if (isAdded()) {
            btnPurchase.setText(text);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_PURPOSE, purpose);
        // Saving the enabled flag keeps a purchase that is in progress from being resubmitted
        // after rotation.
        outState.putBoolean(KEY_ENABLE_PURCHASE, btnPurchase.isEnabled());

    }

    @SuppressWarnings("ConstantConditions")
    @OnClick(R.id.btnChangePM) protected void onBtnChangePMClick() {
        if (listener != null) {
            // Hides the keyboard before the host switches away. Nothing happens without a
            // listener.
            ActivityX.hideKeyboard(getActivity(), codeEditText);
            listener.onChangePaymentMethod();
        }
    }

    @OnClick(R.id.btnPurchase) protected void onBtnPurchaseClick() {
        // If FREE_TEXT is chosen and the free text fails isValid, an error dialog is shown and no
        // purchase is made. Any other purpose, or none, skips this check.
        if (rpm instanceof InvoiceCompanyRegisteredPaymentMethod && purpose != null && "FREE_TEXT".equals(purpose.id)
                && !currentFreeText.isValid()) {
            ActivityX.showDialog(getActivityX(), currentFreeText.getLengthErrorMessage(getContext()));
            return;
        }
        if (listener != null) {
            // The button is disabled so repeated taps cannot start a second purchase. Only
            // onPurchaseError or a restored state turns it back on.
            btnPurchase.setEnabled(false);
            listener.onPurchase(rpm, codeEditText.getText().toString(), purpose, currentFreeText);
        }
    }

    /**
     * Hides the keyboard opened for the code field before the fragment goes to the background.
     */
    @Override public void onPause() {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(codeEditText.getWindowToken(),
                0);
        super.onPause();
    }

    public void onPurchaseError() { btnPurchase.setEnabled(true); }

    public void onPurposeSelected(InvoiceCompanyPurpose purpose) { onPurposeSelected(purpose, true); }

    /**
     * The purpose is stored even when the fragment is detached, but the views are updated only
     * while it is attached. A null purpose clears the label and hides the free-text field.
     */
    public void onPurposeSelected(InvoiceCompanyPurpose purpose, boolean showKeyboard) {
        this.purpose = purpose;
        if (isAdded()) {
            purposes.setText(purpose != null ? purpose.name : "");
            // Expects a non-null purpose.id. FREE_TEXT shows the field with the purpose name as
            // its hint.
            if (purpose != null && purpose.id.equals("FREE_TEXT")) {
                tilPurposeFreeText.setVisibility(View.VISIBLE);
                tilPurposeFreeText.setHint(purpose.name);
                if (showKeyboard) {
                    InputMethodManager imm;
                    if ((imm = (InputMethodManager) getActivityX().getSystemService(
                            Context.INPUT_METHOD_SERVICE)) != null) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }

                    // After the medium animation time the field takes focus with the cursor at the
                    // end of the existing text.
                    etPurposeFreeText.postDelayed(new Runnable() {
                        @Override public void run() {
                            int end;
                            etPurposeFreeText.requestFocus();
                            etPurposeFreeText.setSelection(end = etPurposeFreeText.getText()
                                                                                  .length());
                        }
                    }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
                }
            } else {
                // Any purpose other than FREE_TEXT hides the field at once and closes the keyboard
                // after the same delay.
                etPurposeFreeText.postDelayed(new Runnable() {
                    @Override public void run() {
                        InputMethodManager imm;
                        if ((imm = (InputMethodManager) getActivityX().getSystemService(
                                Context.INPUT_METHOD_SERVICE)) != null) {
                            imm.hideSoftInputFromWindow(etPurposeFreeText.getWindowToken(),
                                                        0);
                        }
                    }
                }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
                tilPurposeFreeText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Implemented by the hosting context and picked up in onHandleFragmentAttatch.
     */
    public interface IRPMFragment2Listener {

        void onShowPurposes(InvoiceCompanyRegisteredPaymentMethod icrpm, InvoiceCompanyPurpose selectedPurpose);

        void onChangePaymentMethod();

        /**
         * password is the code field's text, which is empty when no code was asked for. freeText
         * is null unless the method is a company invoice.
         */
        void onPurchase(RegisteredPaymentMethod rpm, String password,
                InvoiceCompanyPurpose purpose, FreeText freeText);

    }
}
