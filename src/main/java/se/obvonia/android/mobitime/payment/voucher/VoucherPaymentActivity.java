/*
 * Runs the screen where the user pays for a ticket, or registers a payment method, by entering a
 * voucher code. Setup reads the payment method and region, fills the header and hint texts, and
 * keeps the typed text in code through a text watcher. The purchase button checks the code, sets
 * command to 10, shows a progress dialog and calls reload(). When a code is present, load() sends
 * a purchase with it, and getOrderRequest0 writes the command and code into the order request.
 * readOrderReply stores any returned card session and, for command 10, opens the purchased ticket;
 * code, command, cardSession, login_required and the button state are saved and restored across
 * recreation.
 */
package se.obvonia.android.mobitime.payment.voucher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputLayout;

import se.obvonia.android.dialogfragments.SimpleNotificationDialogFragment;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.Keyboard.KeyboardVisibilityEvent;
import se.obvonia.android.helpers.Keyboard.KeyboardVisibilityEventListener;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.TicketPurchaseHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.Useraccount.AccountActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.payment.Models.CardSession;
import se.obvonia.android.mobitime.payment.Models.PaymentMethod;
import se.obvonia.android.mobitime.tasks.FetchResourceTask;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XCancelledException;
import se.obvonia.customui.FallbackImageView;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class VoucherPaymentActivity extends AbstractPaymentActivity implements FetchResourceTask.IOnDownloaded,
        SimpleNotificationDialogFragment.IOnNotificationAccept {

    /**
     * Command written as field 1 of the order request and switched on in readOrderReply; it is 0
     * until a purchase sets it to 10, or until a saved value is restored.
     */
    private int command;
    protected static final String KEY_COMMAND = "key_command";
    protected static final String KEY_CARDSESSION = "key_cardsession";
    protected static final String KEY_ENABLED = "key_enabled";
    private static final int REQUEST_ERROR_ACCEPT = 220;
    /**
     * Saved to and restored from the instance state under KEY_CARDSESSION.
     */
    private String cardSession;
    @BindView(R.id.btnPurchase)
    protected Button purchaseButton;
    @BindView(R.id.scrollView)
    protected ScrollView scrollView;
    @BindView(R.id.textViewInfo)
    protected TextView textViewInfo;

    @BindView(R.id.etCode)
    protected EditText etCode;

    @BindView(R.id.tillayout)
    protected TextInputLayout textInputLayout;
    protected static final String KEY_VISIBLE = "key_isVisible";
    private Dialog progressDialog;
    /**
     * Mirror of the edit field's text, kept by the text watcher; it stays null until the user
     * types or a saved value is restored.
     */
    private String code;
    protected static final String KEY_ACTIVATION_CODE = "key_code";
    /**
     * Last keyboard state reported, used to detect the change from open to closed.
     */
    boolean isKeyboardOpen;
    /**
     * Read from saved state or the intent, then passed on to the account screen and to the user
     * session display.
     */
    private boolean login_required;
    public static final String KEY_LOGIN_REQUIRED = "key_login_required";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.print_trace();
        setContentView(R.layout.voucher_pm);
        ButterKnife.bind(this);
        closeOnPress = true;
        // Saved state wins over the intent extra, so a recreated screen keeps the value it had;
        // both default to false.
        if (savedInstanceState != null) {
            login_required = savedInstanceState.getBoolean(KEY_LOGIN_REQUIRED, false);
        } else {
            login_required = getIntent().getBooleanExtra(KEY_LOGIN_REQUIRED, false);
        }
        onTicketPreviewCreated(savedInstanceState);
    }

    /**
     * Expects a PaymentMethod in the "key_pm" extra and a region from getRegion(); both are
     * dereferenced without checks, so a missing one fails here. Also installs the listeners and
     * restores saved field and button state.
     */
    public void onTicketPreviewCreated(Bundle savedInstanceState) {
        Intent intent = getIntent();

        PaymentMethod paymentMethod = (PaymentMethod) intent.getSerializableExtra("key_pm");
        boolean bRegisterPayment = intent.getBooleanExtra(
                "key_register_payment", false);
        TextView tvRegionHeadline = (TextView) findViewById(R.id.tvRegionHeadline);
        Region region = getRegion();


        // The help text view is hidden entirely when the payment method gives no text.
        if (paymentMethod.helpText != null) {
            textViewInfo.setVisibility(View.VISIBLE);
            textViewInfo.setText(paymentMethod.helpText);
        } else {
            textViewInfo.setVisibility(View.GONE);
        }

        if (paymentMethod.fieldText != null) {
            textInputLayout.setHint(paymentMethod.fieldText);
        }
        final FallbackImageView fivRegion = (FallbackImageView) findViewById(R.id.fallbackImageView1);
        fivRegion.setRegion(region.regionId);
        final FallbackImageView fallbackImageView = (FallbackImageView) findViewById(R.id.imageView);
        fallbackImageView.setResource(region.regionId, paymentMethod
                .getResourceName(), paymentMethod.getIconResourceID());
        TextView tvCode = (TextView) findViewById(R.id.tvCode);
        View tvExpires = findViewById(R.id.tvExpires);

        tvRegionHeadline.setText(region.name);
        setToolbarTitle(paymentMethod.name);
        // For a purchase, the ticket header is filled only when a preview exists, with
        // "key_maxtickets" defaulting to 1; when registering a payment, the header is hidden and
        // the button gets its own label.
        if (!bRegisterPayment) {
            if (purchaseTicketPreview != null)
                setNonSelectableTicketHeaderData(getRootView(), purchaseTicketPreview, ticketType, getIntent().getIntExtra("key_maxtickets", 1));
        } else {
            findViewById(R.id.ticketHeader).setVisibility(View.GONE);
            purchaseButton.setText(getString(R.string.tr_16_141));
        }

        purchaseButton.setOnClickListener(new PurchaseListener());

        tvCode.setText(paymentMethod.name);
        tvExpires.setVisibility(View.GONE);



        // Toolbar navigation does nothing while a purchase is marked not cancelable.
        setToolbarNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!notCancelable) {
                    cleanUp();
                    finish();
                }
            }

        });


        if (savedInstanceState != null) {
            purchaseButton.setEnabled(savedInstanceState.getBoolean(KEY_ENABLED,
                    true));
            cardSession = savedInstanceState.getString(KEY_CARDSESSION);
            command = savedInstanceState.getInt(KEY_COMMAND, 0);

            code = savedInstanceState.getString(KEY_ACTIVATION_CODE);

            // Defaults to false, so a restored button is hidden unless it was saved as visible.
            boolean isVisible = savedInstanceState.getBoolean(KEY_VISIBLE, false);
            purchaseButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        }
        // Set before the text watcher is added, so restoring the text does not pass through it; a
        // null code leaves the field empty.
        etCode.setText(code);
        KeyboardVisibilityEvent.setEventListener(
                this,
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        // Only the change from open to closed clears focus from the field; any
                        // other report, including the keyboard opening, scrolls the view to the
                        // bottom.
                        if (isKeyboardOpen && !isOpen) {
                            removeFocusFromField();
                        } else {
                            animateDown(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                        isKeyboardOpen = isOpen;
                    }
                });
        etCode.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps code current, so the purchase listener, load() and the saved state all see
                // the latest text.
                code = s.toString();

            }
        });
        setupUserAccount();

    }

    /**
     * Makes the info text focusable for a moment so it can take focus away from the code field,
     * then clears that focus and reverts, leaving the info view unfocusable as before.
     */
    private void removeFocusFromField() {
        etCode.clearFocus();
        textViewInfo.setFocusableInTouchMode(true);
        textViewInfo.requestFocus();
        textViewInfo.clearFocus();
        textViewInfo.setFocusableInTouchMode(false);
    }

    /**
     * Request code 55 is the one onActivityResult matches to handle the account screen's result.
     */
    private void startAccountActivity() {
        Intent accountActivityIntent = new Intent(VoucherPaymentActivity.this,
                AccountActivity.class);
        accountActivityIntent.putExtra("key_region", getRegion());
        accountActivityIntent.putExtra("key_region_id", getRegionID());
        accountActivityIntent.putExtra("key_is_user_registration", true);
        accountActivityIntent.putExtra("key_show_continue", true);
        accountActivityIntent.putExtra(KEY_LOGIN_REQUIRED, login_required);

        startActivityForResultOverride(accountActivityIntent, 55);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 55) {
            UserSession userSession = null;
            boolean message = false;
            if (data != null) {
                userSession = (UserSession) data.getSerializableExtra("key_user_session");
                message = data.getBooleanExtra("key_message", false);
            }
            // Goes back to the splash screen only when no session came back and the result set
            // "key_message". Otherwise, including a result with null data, the session (possibly
            // null) is put on the intent and the account area is rebuilt.
            if (userSession == null && message) {
                Intent splashIntent = SplashActivity.getStartingActivity(VoucherPaymentActivity.this, getRegion());
                splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                NavUtils.navigateUpTo(VoucherPaymentActivity.this, splashIntent);

            } else {
                getIntent().putExtra("key_user_session", userSession);
                setupUserAccount();
            }


        }

    }

    /**
     * Hides the terms button, fetches the user session on a background thread and applies it to
     * the views on the UI thread. Both click callbacks open the account screen.
     */
    private void setupUserAccount() {
        findViewById(R.id.btnTerms).setVisibility(View.GONE);

        startThreadWithRunnable(() -> {
            UserSession userSession = AccountActivity.getUserSession();

            stopLoadingAnimation();

            runOnUiThread(() -> setUserSessionData(getRootView(), userSession, login_required, region, (view) -> startAccountActivity(), (view) -> startAccountActivity()));

        }, false);


    }

    @OnClick(R.id.btnTerms)
    protected void onJourneyTemsClick(View v) {
        showTerms();
    }

    /**
     * Called with the terms download result; only String results are shown in a dialog, though the
     * loading animation stops in every case.
     */
    @Override
    public void onSuccess(Object object) {
        stopLoadingAnimation();
        if (object instanceof String) {
            showDialog(this, getString(R.string.tr_16_381), (String) object);
        }

    }

    @Override
    public void onError(Exception e) {
        stopLoadingAnimation();
        showDialog(this, getString(R.string.tr_16_3),
                DialogMessages.getErrorMessage(e));

    }

    private void showTerms() {
        int regionID = getRegionID();
        startLoadingAnimation();
        // The preprocessor turns the downloaded bytes into a String, which is what lets onSuccess
        // display it.
        new FetchResourceTask(regionID, this, new FetchResourceTask.IOnPreProcess() {

            @Override
            public Object process(byte[] object) throws Exception {

                return ByteArrayInput.getString(object);
            }
        })
                .execute("journeyterms.txt");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CARDSESSION, cardSession);
        outState.putInt(KEY_COMMAND, command);
        outState.putString(KEY_ACTIVATION_CODE, code);
        outState.putBoolean(KEY_VISIBLE, purchaseButton.getVisibility() == View.VISIBLE);
        outState.putBoolean(KEY_ENABLED, purchaseButton.isEnabled());
        // Stored as a Serializable, yet read back with getBoolean in onCreate.
        outState.putSerializable(KEY_LOGIN_REQUIRED, login_required);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored entirely while a purchase is not cancelable.
        if (notCancelable)
            return;
        FragmentManager fm = getSupportFragmentManager();
        // A pushed fragment is popped first and the purchase button hidden; only with an empty
        // back stack does the screen itself close.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            purchaseButton.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        hideProgressDialog();
        super.onPause();
    }

    private void hideProgressDialog() {
        stopLoadingAnimation();

    }


    /**
     * Undoes the purchase state (dialogs, notCancelable, button) and then closes the screen.
     */
    @Override
    public void onCancelOngoingCall() {
        super.onCancelOngoingCall();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        hidePurchaseProgressDialog();
        notCancelable = false;
        purchaseButton.setEnabled(true);
        finish();
    }

    @Override
    protected byte[] load() throws Exception {
        // With a non-empty code the voucher purchase is sent; an empty or null code falls back to
        // the base loader.
        if (this.code != null && this.code.length() > 0) {
            try {
                return purchase(null, null, this.code, null);
            } catch (Exception ex) {
                // On any failure except cancellation, the dialogs and button are reset on the UI
                // thread so the user can retry. The exception is rethrown in both cases.
                if (!(ex instanceof XCancelledException)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null)
                                progressDialog.dismiss();

                            hidePurchaseProgressDialog();
                            notCancelable = false;
                            purchaseButton.setEnabled(true);
                        }
                    });
                }
                throw ex;
            }
        }
        return super.load();
    }

    @Override
    protected ProtocolBufferOutput getOrderRequest0() {
        ProtocolBufferOutput output = super.getOrderRequest0();
        // Field 1 carries the command and field 7 the voucher code, which is left out when it is
        // null.
        output.write(1, command);
        if (this.code != null) {
            output.write(7, code);
        }
        return output;
    }

    @Override
    protected void readOrderReply(ProtocolBufferInput buffer) throws Exception {
        stopLoadingAnimation();
        // A card session in field 6 is added to the recent sessions, paired with the payment
        // method's id.
        String cardSession = buffer.getString(6);
        if (cardSession != null) {
            PaymentMethod paymentMethod = (PaymentMethod) getIntent().getSerializableExtra("key_pm");
            PaymentActivity.addRecentCardSession(new CardSession(
                    cardSession, paymentMethod.id));
        }

        // Only command 10 acts on the reply, by dismissing the progress dialog and showing the
        // purchased ticket; 2 and all other values do nothing more.
        switch (command) {

            default:
                break;
            case 2:
                break;
            case 10:

                if (progressDialog != null) progressDialog.dismiss();
                TicketPurchaseHelper.showPurchasedTicket(this, getRegion(), ticketPreview.session, getIntent().getBooleanExtra("key_register_payment", false));
                break;

        }

    }

    /**
     * Starts the voucher purchase when the button is tapped.
     */
    protected class PurchaseListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // a voucher code needs at least 8 characters
            if (code != null && code.length() >= 8) {
                // Disabling the button and setting notCancelable block repeated taps, back presses
                // and toolbar navigation until the call ends or fails.
                view.setEnabled(false);

                notCancelable = true;
                if (!isFinishing()) {
                    hideProgressDialog();
                    startLoadingAnimation();
                    // The dialog message differs when registering a payment; no dialog is shown if
                    // the screen is already finishing.
                    String message = getString(R.string.tr_16_586);
                    if (getIntent().getBooleanExtra("key_register_payment",
                            false))
                        message = getString(R.string.tr_16_587);
                    progressDialog = ActivityX.startProgressDialog0(VoucherPaymentActivity.this, message, null, false);
                }

                // Set before reload() so the request and the reply handling use the purchase
                // command.
                command = 10;

                reload();
            } else {
                // A null code, or one shorter than 8 characters such as "1234567", only shows an
                // error dialog.
                ActivityX.showDialog(VoucherPaymentActivity.this, getString(R.string.tr_16_67));
            }

        }

    }

    /**
     * Posting lets the scroll run after the pending layout pass; thenRun is posted after the
     * scroll, so it runs later still.
     */
    private void animateDown(final Runnable thenRun) {
        scrollView.post(new Runnable() {

            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
                if (thenRun != null) {
                    scrollView.post(thenRun);
                }
            }
        });
    }

    @Override
    protected void showLoadError(final String message) {
        // Built on the UI thread and skipped when the screen is destroyed or finishing. The dialog
        // cannot be cancelled and has one button that only dismisses it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityDestoyedOrFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            VoucherPaymentActivity.this);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.tr_0_0),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
            }
        });
    }

    /**
     * Dismissing the notification dialog also cleans up and closes the screen.
     */
    @Override
    public void onDismiss(Bundle data) {
        super.onDismiss(data);
        cleanUp();
        finish();
    }
}
