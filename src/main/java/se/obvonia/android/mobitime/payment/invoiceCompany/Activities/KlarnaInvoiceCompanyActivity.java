/*
 * A three-stage invoice payment screen: the user enters a number to receive an activation code,
 * confirms the code, then picks a company department and a purpose before buying a ticket or
 * registering the payment method. The field command records which server step is in flight, and
 * each step sets it and calls reload(). getOrderRequest0 builds the request for that command, load
 * wraps the network call and its errors, and readOrderReply parses the answer and advances to the
 * next stage fragment. handleErrorAndBackpress moves command and the stage label back one step
 * after an error or back press. Selections and step data survive recreation through
 * onSaveInstanceState and the restore branch of onTicketPreviewCreated.
 */
package se.obvonia.android.mobitime.payment.invoiceCompany.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputLayout;

import se.obvonia.android.dialogfragments.SimpleNotificationDialogFragment;
import se.obvonia.android.dialogfragments.SingleChoiseDialogFragment;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.TicketPurchaseHelper;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.Useraccount.AccountActivity;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.internalweblink.Activities.InternalWebViewActivity;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.payment.Models.CardSession;
import se.obvonia.android.mobitime.payment.Models.PaymentMethod;
import se.obvonia.android.mobitime.payment.invoiceCompany.Fragments.CodeConfimationFragment;
import se.obvonia.android.mobitime.payment.invoiceCompany.Fragments.InvoiceSelectionFragment;
import se.obvonia.android.mobitime.payment.invoiceCompany.Fragments.RequestCodeFragment;
import se.obvonia.android.mobitime.payment.invoiceCompany.Models.FreeText;
import se.obvonia.android.mobitime.payment.invoiceCompany.Models.InvoiceCompany;
import se.obvonia.android.mobitime.payment.invoiceCompany.Models.InvoiceCompanyDepartment;
import se.obvonia.android.mobitime.payment.invoiceCompany.Models.InvoiceCompanyPurpose;
import se.obvonia.android.mobitime.tasks.FetchResourceTask;
import se.obvonia.android.mobitime.util.XAnimationUtils;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.HttpException;
import se.obvonia.android.net.XCancelledException;
import se.obvonia.customui.FallbackImageView;
import se.obvonia.customui.listdata.TextCheckboxData;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class KlarnaInvoiceCompanyActivity extends AbstractPaymentActivity
        implements RequestCodeFragment.IOnAction, CodeConfimationFragment.IOnAction,
        InvoiceSelectionFragment.IOnAction, SimpleNotificationDialogFragment.IOnNotificationAccept,
        FetchResourceTask.IOnDownloaded, SingleChoiseDialogFragment.IOnResult {


    /**
     * Fragment tags; onResult and handleErrorAndBackpress look the stage fragments up by these
     * tags, so they must match the tags used in enableStage1, enableStage2 and enableStage3.
     */
    private static final String STAGE_1_TAG = "stage1", STAGE_2_TAG = "stage2", STAGE_3_TAG = "stage3";

    /**
     * Request code for the purpose dialog; onResult compares it against the code the dialog
     * reports, as it does with the two codes below.
     */
    public static final int REQUEST_PURPOSE = 218;
    /**
     * Request codes handed to SingleChoiseDialogFragment in onSelectDepartment and
     * onSelectCompany, and matched in onResult to choose the InvoiceSelectionFragment callback.
     */
    private static final int REQUEST_DEPARTMENT = 1, REQUEST_COMPANY = 2;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onTicketPreviewCreated; a key
     * renamed in only one place silently loses that value on recreation.
     */
    protected static final String KEY_NUMBER = "key_number", KEY_ACTIVATION_CODE = "key_activation_code", KEY_COMMAND = "key_command"
            , KEY_COMPANY = "key_company", KEY_CARDSESSION = "key_cardsession", KEY_PURPOSE = "key_purpose"
            , KEY_VISIBLE = "key_isVisible", KEY_STAGE = "key_stage", KEY_ENABLED = "key_enabled";
    /**
     * Read from saved state or the launching intent in onCreate, and forwarded to AccountActivity
     * and setUserSessionData.
     */
    public static final String KEY_LOGIN_REQUIRED = "key_login_required";

    /**
     * Request code of the error dialog shown by showLoadError; onAccept uses it to roll the stage
     * back once the user dismisses the error.
     */
    private static final int REQUEST_ERROR_ACCEPT = 220;

    @BindView(R.id.tvStage)
    protected TextView tvStage;
    @BindView(R.id.btnPurchase)
    protected Button purchaseButton;
    @BindView(R.id.textViewInfo)
    protected TextView textViewInfo;
    @BindView(R.id.tilPurposeFreeText)
    protected TextInputLayout tilPurposeFreeText;
    @BindView(R.id.editTextPurposeFreeText)
    protected EditText etPurposeFreeText;
    @BindView(R.id.tvInvoiceAdress)
    protected TextView tvInvoiceAddress;
    @BindView(R.id.scrollView)
    protected ScrollView scrollView;
    /**
     * cardSession comes from the command 5 reply and is sent with command 6 and with the purchase;
     * number is the stage 1 input and code is the stage 2 input.
     */
    private String cardSession, number, code;

    /**
     * The server step in progress: 5, 6 or 10, or -1 after a rollback from stage 1.
     * getOrderRequest0 throws for any other value, so reload() must not run while it is -1.
     */
    private int command;

    /**
     * Built from the command 6 reply and passed to the stage 3 fragment as its argument list.
     */
    private InvoiceCompanyDepartment[] companiesDepartments;

    /**
     * Chosen department; its id is sent with command 10 and its freeText becomes currentFreeText.
     */
    private InvoiceCompanyDepartment selectedCompanyDepartment;

    /**
     * Chosen purpose; the id "FREE_TEXT" makes the purchase send the typed text instead of the
     * purpose id.
     */
    private InvoiceCompanyPurpose selectedCompanyPurpose;

    /**
     * Purchase progress dialog; it is dismissed on cancel, on a failed purchase, on rollback from
     * command 10 and after a successful reply.
     */
    private Dialog progressDialog;

    private boolean login_required;

    /**
     * Click handler of the purchase button; it checks the free text and then starts the command 10
     * request.
     */
    protected class PurchaseListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View v) {

            // The length check only runs for the free-text purpose and only when the department
            // supplied FreeText rules; otherwise the purchase goes ahead without it.
            if(selectedCompanyPurpose != null && "FREE_TEXT".equals(selectedCompanyPurpose.id))
            {
                if(currentFreeText != null && !currentFreeText.isValid())
                {
                    showDialog(KlarnaInvoiceCompanyActivity.this, currentFreeText.getLengthErrorMessage(KlarnaInvoiceCompanyActivity.this));
                    return;
                }
            }

            // Disabling the button and setting notCancelable before the request stops a second
            // tap, the back key and the toolbar arrow while the purchase runs. The load error
            // path, onCancelOngoingCall or handleErrorAndBackpress turn them back on.
            v.setEnabled(false);
            notCancelable = true;
            // No dialog is opened once the activity is finishing, but the purchase request below
            // is still started.
            if(!isFinishing()) {
                        hideProgressDialog();
                        startLoadingAnimation();
                        String progresMessage = getString(R.string.tr_16_586);
                        // The registration flow shows its own progress text instead of the
                        // purchase text.
                        if (getIntent().getBooleanExtra("key_register_payment", false)) {
                            progresMessage = getString(R.string.tr_16_587);
                        }
                        progressDialog = startProgressDialog0(KlarnaInvoiceCompanyActivity.this, progresMessage, null, false);
            }
            // Command 10 makes load() call purchase() instead of the inherited load.
            command = 10;
            reload();
        }
    }

    /**
     * Stops only the loading animation; the purchase dialog in progressDialog is dismissed
     * elsewhere.
     */
    private void hideProgressDialog()
    {
            stopLoadingAnimation();
    }

    @Override
    public void onCancelOngoingCall() {
        super.onCancelOngoingCall();
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        hidePurchaseProgressDialog();
        notCancelable = false;
        purchaseButton.setEnabled(true);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.klarna_invoice_company_layout);
        ButterKnife.bind(this);
        closeOnPress = true;

        // Saved state wins over the intent, so a recreated activity keeps the value it last saved.
        if(savedInstanceState != null)
        {
            login_required = savedInstanceState.getBoolean(KEY_LOGIN_REQUIRED, false);
        }else{
            login_required = getIntent().getBooleanExtra(KEY_LOGIN_REQUIRED, false);
        }
        onTicketPreviewCreated(savedInstanceState);
    }

    /**
     * Fills the header from the region and the PaymentMethod in the "key_pm" extra, wires the
     * listeners, and then either starts at stage 1 or restores the saved step data. The extra is
     * dereferenced without a null check, so the launcher must supply it.
     */
    public void onTicketPreviewCreated(Bundle savedInstanceState) {

        Intent intent = getIntent();
        PaymentMethod pm = (PaymentMethod) intent.getSerializableExtra("key_pm");
        boolean register = intent.getBooleanExtra("key_register_payment", false);

        Region region = getRegion();

        TextView tvRegion = (TextView) findViewById(R.id.tvRegionHeadline);
        TextView tvCode = (TextView) findViewById(R.id.tvCode);
        View tvExpires = findViewById(R.id.tvExpires);

        FallbackImageView fallbackImageView = (FallbackImageView) findViewById(R.id.fallbackImageView1);
        fallbackImageView.setRegion(region.regionId);

        FallbackImageView fivLogo = (FallbackImageView) findViewById(R.id.imageView);
        tvRegion.setText(region.name);

        fivLogo.setResource(region.regionId, pm.getResourceName(), pm.getIconResourceID());
        setToolbarTitle(pm.name);


        // When registering a payment method there is no ticket, so the ticket header is hidden and
        // the button gets the registration label.
        if(!register)
        {
            if(purchaseTicketPreview != null)
                setNonSelectableTicketHeaderData(getRootView(), purchaseTicketPreview, ticketType, getIntent().getIntExtra("key_maxtickets", 1));
        }else{
            findViewById(R.id.ticketHeader).setVisibility(View.GONE);
            purchaseButton.setText(getString(R.string.tr_16_141));
        }

        // Builds "info text + space + read-more text" and turns only the read-more part into a
        // link. For example, with an info text of 14 characters the span covers positions 15 to 15
        // plus the length of the read-more text.
        if(pm.hasReadMoreUrl())
        {
            String infoText = getString(R.string.tr_16_580);
            String readMoreText  = getString(R.string.tr_16_790);

            String all =  infoText + " " + readMoreText;

            SpannableString text = new SpannableString(all);
            URLSpan page = new URLSpan(pm.getReadMoreUrl());
            // The +1 skips the space inserted between the two strings.
            int length = infoText.length() + 1;
            text.setSpan(page, length, length + readMoreText.length(), 0);
            // Applies the info view's default text colour to the same range as the link.
            text.setSpan(new ForegroundColorSpan(textViewInfo.getTextColors().getDefaultColor()) ,length, length +  readMoreText.length(), 0);
            // Without LinkMovementMethod the URLSpan would be drawn but taps would not open it.
            textViewInfo.setMovementMethod(LinkMovementMethod.getInstance());
            textViewInfo.setText(text);
        }

        purchaseButton.setOnClickListener(new PurchaseListener());


        tvCode.setText(pm.name);
        tvExpires.setVisibility(View.GONE);

        // The toolbar arrow is ignored while a purchase is running, like the back key in
        // onBackPressed.
        setToolbarNavigationOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if(notCancelable)
                    return;
                cleanUp();
                finish();
            }
        });

        // Keeps currentFreeText in step with the field, so the PurchaseListener check and the
        // command 10 request see what the user typed.
        etPurposeFreeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(currentFreeText != null)
                    currentFreeText.setText(s.toString());
            }
        });


        // A fresh start shows stage 1. After recreation the step data and the button and label
        // state are read back instead, and the stage fragments are not created again here.
        if(savedInstanceState == null) {
            enableStage1();
        }else{
            purchaseButton.setEnabled(savedInstanceState.getBoolean(KEY_ENABLED, true));
            this.cardSession = savedInstanceState.getString(KEY_CARDSESSION);
            this.number = savedInstanceState.getString(KEY_NUMBER);
            this.code = savedInstanceState.getString(KEY_ACTIVATION_CODE);
            // Restoring command keeps handleErrorAndBackpress and the next reply handled for the
            // same step as before recreation.
            this.command = savedInstanceState.getInt(KEY_COMMAND);
            this.selectedCompanyPurpose = (InvoiceCompanyPurpose) savedInstanceState.getSerializable(KEY_PURPOSE);
            this.selectedCompanyDepartment = (InvoiceCompanyDepartment) savedInstanceState.getSerializable(KEY_COMPANY);
            // currentFreeText is not saved on its own; it is taken back from the restored
            // department, whose freeText it referred to.
            if(this.selectedCompanyDepartment != null)
                currentFreeText = this.selectedCompanyDepartment.freeText;
            boolean isVisible = savedInstanceState.getBoolean(KEY_VISIBLE, false);
            this.purchaseButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            String stage = savedInstanceState.getString(KEY_STAGE);
            this.tvStage.setText(stage);
        }

        setupUserAccount();
    }

    /**
     * Opens account registration with request code 55, which onActivityResult handles.
     */
    private void startAccountActivity() {
        Intent intent = new Intent(this, AccountActivity.class);

        intent.putExtra("key_region", getRegion());
        intent.putExtra("key_region_id", getRegionID());

        intent.putExtra("key_is_user_registration", true);
        intent.putExtra("key_show_continue", true);
        intent.putExtra(KEY_LOGIN_REQUIRED, login_required);
        startActivityForResultOverride(intent, 55);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 55 is the code used in startAccountActivity.
        if(requestCode == 55)
        {
            final UserSession us;
            boolean abortPayment = false;
            if(data != null) {
                us = (UserSession) data.getSerializableExtra("key_user_session");
                abortPayment = data.getBooleanExtra("key_message", false);
            }
            else
                us = null;

            // Only the combination of no session and an abort flag leaves the payment and
            // navigates up to the starting activity, clearing the activities above it. Otherwise
            // the returned session, which may be null, is stored in the intent and the account
            // area is rebuilt.
            if(us == null && abortPayment)
            {
                Intent intent = SplashActivity.getStartingActivity(this, getRegion());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                NavUtils.navigateUpTo(this, intent);
            }else {
                getIntent().putExtra("key_user_session", us);
                setupUserAccount();
            }
        }
    }

    /**
     * Hides the terms button, reads the user session on a worker thread through
     * startThreadWithRunnable, then posts the account view update to the UI thread. Both click
     * handlers open AccountActivity.
     */
    private void setupUserAccount() {

        findViewById(R.id.btnTerms).setVisibility(View.GONE);

        startThreadWithRunnable(() -> {
            final UserSession us = AccountActivity.getUserSession();
            stopLoadingAnimation();

            runOnUiThread(() -> AbstractPaymentActivity.setUserSessionData(getRootView(), us, login_required, region,
                    v -> startAccountActivity(), v -> startAccountActivity()));

        }, false);

}

    /**
     * Opens the read-more URL of the payment method in the in-app web view; the read-more button
     * of the error dialog in load calls it.
     */
    public void onReadMore() {
        PaymentMethod pm = (PaymentMethod) getIntent().getSerializableExtra("key_pm");
        Intent intent = new Intent(this, InternalWebViewActivity.class);
        intent.putExtra("key_region", getRegion());
        intent.putExtra("key_region_id", getRegionID());
        intent.putExtra("extra_label", pm.name);
        intent.putExtra("extra_url", pm.getReadMoreUrl());
        intent.putExtra("extra_without_menu", true);
        startActivityOverride(intent);
    }

    @OnClick(R.id.btnTerms)
    protected void onTermsClick(View view)
    {
        showTerms();
    }

    /**
     * FetchResourceTask callback: a String result, produced by showTerms' decoder, is shown in a
     * dialog, and any other type is ignored.
     */
    @Override
    public void onSuccess(Object obj) {
        stopLoadingAnimation();
        if(obj instanceof String)
            showDialog(this, getString(R.string.tr_16_381), (String)obj);
    }
    @Override
    public void onError(Exception e) {
        stopLoadingAnimation();
        showLoadError(DialogMessages.getErrorMessage(e));
    }

    /**
     * Downloads "journeyterms.txt" for the current region; process turns the bytes into a String
     * that then reaches onSuccess.
     */
    private void showTerms() {
        startLoadingAnimation();
        new FetchResourceTask(getRegionID(), this, new FetchResourceTask.IOnPreProcess() {

            @Override
            public Object process(byte[] bytes) throws Exception {
                return ByteArrayInput.getString(bytes);
            }

        }).execute("journeyterms.txt");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CARDSESSION, this.cardSession);
        outState.putBoolean(KEY_LOGIN_REQUIRED, login_required);

        outState.putSerializable(KEY_COMPANY, selectedCompanyDepartment);
        outState.putSerializable(KEY_PURPOSE, selectedCompanyPurpose);
        outState.putInt(KEY_COMMAND, this.command);

        outState.putString(KEY_ACTIVATION_CODE, this.code);
        outState.putString(KEY_NUMBER, this.number);

        outState.putBoolean(KEY_VISIBLE, this.purchaseButton.getVisibility() == View.VISIBLE);
        outState.putBoolean(KEY_ENABLED, this.purchaseButton.isEnabled());
        outState.putString(KEY_STAGE, this.tvStage.getText().toString());
    }

    @Override
    public void onBackPressed() {
        if(notCancelable)
            return;

        FragmentManager fm = getSupportFragmentManager();
        if(fm.getBackStackEntryCount() > 0)
        {
            fm.popBackStack();

            handleErrorAndBackpress();
            purchaseButton.setVisibility(View.GONE);
        }else
            super.onBackPressed();
    }@Override
    protected void onPause() {
        // Hides the keyboard that onPurposeSelected may have forced open for the free-text field.
        hideProgressDialog();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(imm != null)
            imm.hideSoftInputFromWindow(etPurposeFreeText.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    protected byte[] load() throws Exception {
        if(command == 10)
        {
            try{
                return purchase(cardSession, null, null, null);
            }catch(Exception e)
            {
                // A cancellation skips this reset, because onCancelOngoingCall handles that case.
                // Other failures re-enable the purchase UI on the UI thread, and in both cases the
                // exception is rethrown.
                if(!(e instanceof XCancelledException))
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            hidePurchaseProgressDialog();
                            notCancelable = false;
                            purchaseButton.setEnabled(true);
                        }
                    });
                }
                throw e;
            }
        }else {
            try{
                return super.load();
            }catch(Exception e)
            {
                // Only an HttpException with code 2122 gets its own dialog and a null return;
                // every other error is rethrown unchanged.
                if(e instanceof HttpException)
                {
                    stopLoadingAnimation();

                        if(((HttpException) e).code == 2122)
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog is built later on the UI thread, so the activity
                                    // may already be gone.
                                    if(isActivityDestoyedOrFinishing())
                                        return;

                                    AlertDialog.Builder builder = new AlertDialog.Builder(KlarnaInvoiceCompanyActivity.this);
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(DialogMessages.getErrorMessage(e));
                                    PaymentMethod pm = (PaymentMethod) getIntent().getSerializableExtra("key_pm");

                                    // The read-more button and hint appear only when the payment
                                    // method has a URL; both buttons end by rolling the stage
                                    // back.
                                    if(pm.hasReadMoreUrl())
                                    {
                                        sb.append("\n\n");
                                        sb.append(getString(R.string.tr_16_791));

                                        builder.setPositiveButton(R.string.tr_16_790, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                onReadMore();
                                                handleErrorAndBackpress();
                                            }
                                        });
                                    }

                                    builder.setMessage(sb.toString());
                                    builder.setNegativeButton(R.string.tr_0_0, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            handleErrorAndBackpress();
                                        }
                                    });
                                    builder.show();
                                }
                            });
                            // Returns null rather than rethrowing, so this error does not also
                            // reach the generic error path.
                            return null;
                        }
                }
                throw e;
            }
        }
    }@Override
    protected ProtocolBufferOutput getOrderRequest0() {
        ProtocolBufferOutput req = super.getOrderRequest0();

        // 5 requests an activation code, 6 confirms it, 10 makes the purchase
        switch(command)
        {
            case 5: {
                req.write(1, command);
                req.write(8, number);
            }
            break;
            case 6: {
                req.write(1, command);
                req.write(6, cardSession);
                req.write(7, code);
            }
            break;
            case 10: {
                if(this.selectedCompanyDepartment != null)
                    req.write(16, this.selectedCompanyDepartment.id);
                if(this.selectedCompanyPurpose != null)
                {
                    if("FREE_TEXT".equals(this.selectedCompanyPurpose.id)) {
                        // The free text comes from currentFreeText when the department has rules,
                        // and straight from the edit field otherwise.
                        req.write(19, currentFreeText != null ? currentFreeText.getText() : etPurposeFreeText.getText().toString());
                    }else{
                        req.write(17, this.selectedCompanyPurpose.id);
                    }
                }
            }
            break;
            default:throw new IllegalArgumentException("Invalid command=" + command);
        }
        // The ticket session is added for every command whenever one exists.
        if(this.ticketPreview.session != null)
            req.write(2, this.ticketPreview.session);

        return req;
    }@Override
    protected void readOrderReply(ProtocolBufferInput orderReply) throws Exception {
        switch(command)
        {
            case 5: {
                this.cardSession = orderReply.getString(6);
                enableStage2();
                //reply contains cardsession associated with activation.
                //Here we set stage to 2 and user needs to enter activation code
            }
            break;
            case 6:
            {
                ProtocolBufferInput[] res = orderReply.getProtocolBufferInputArray(33);
                // A reply without field 33 fails the step. An empty list still opens stage 3, with
                // no departments to choose from.
                if(res == null)
                    throw new Exception("No company departments returned!");

                companiesDepartments = new InvoiceCompanyDepartment[res.length];
                for (int i = 0; i < res.length; i++) {
                    InvoiceCompanyDepartment company = new InvoiceCompanyDepartment(res[i]);
                    companiesDepartments[i] = company;
                }
                enableStage3();
            }
            break;
            case 10:
            {

                if(this.cardSession != null)    //Remember the card session for later purchases
                {
                    PaymentMethod pm = (PaymentMethod) getIntent().getSerializableExtra("key_pm");
                    PaymentActivity.addRecentCardSession(new CardSession(this.cardSession, pm.id));
                }
                // The dialog is closed before the purchased ticket is shown.
                if(progressDialog != null)
                    progressDialog.dismiss();

                TicketPurchaseHelper.showPurchasedTicket(this, getRegion(), this.ticketPreview.session, getIntent().getBooleanExtra("key_register_payment", false));
            }
            break;
        }
    }

    /**
     * Stage 1 replaces its container without adding to the back stack, so it is the base that back
     * falls through from.
     */
    private void enableStage1()
    {
        RequestCodeFragment request = new RequestCodeFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        XAnimationUtils.setEnterRightAnimation(ft);
        ft.replace(R.id.stageOneContainer, request, STAGE_1_TAG);
        TransactionCommitHelper.commit(getSupportFragmentManager(), ft);

        // The label reads the stage word followed by "1/3"; stages 2 and 3 use "2/3" and "3/3".
        tvStage.setText(getString(R.string.tr_16_588) + " 1/3");
    }

    @Override
    public void onRequestCode(String number) {
        this.number = number;
        if(number != null)
        {
            notCancelable = false;
            this.command = 5;
            reload();
        }
    }

    @Override
    public void onRequestCodeAnimationEnd(Runnable callback) {
        animateDown(callback);
    }
    /**
     * Posting to the ScrollView defers the scroll until pending layout has run; the callback is
     * posted again so it runs after the scroll.
     */
    private void animateDown(final Runnable runAfter) {
        scrollView.post(new Runnable() {

            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                if(runAfter != null)
                    scrollView.post(runAfter);
            }
        });
    }

    /**
     * Stage 2 is added to the back stack, so back removes it and onBackPressed rolls command back.
     */
    private void enableStage2()
    {
        CodeConfimationFragment request = new CodeConfimationFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        XAnimationUtils.setEnterRightAnimation(ft);
        ft.replace(R.id.stageTwoContainer, request, STAGE_2_TAG);
        ft.addToBackStack(null);
        TransactionCommitHelper.commit(getSupportFragmentManager(), ft);
        tvStage.setText(getString(R.string.tr_16_588) + " 2/3");
    }

    @Override
    public void confirmCode(String code) {
        this.code = code;
        if(code != null)
        {
            this.command= 6;
            reload();
        }
    }

    @Override
    public void onConfirmCodeAnimationEnd(Runnable callback) {
        animateDown(callback);
    }

    @Override
    public void onSelectCompany(TextCheckboxData[] data)
    {
        // Non-cancelable, so the user must pick an item; commitAllowingStateLoss lets it be added
        // even after state has been saved.
        SingleChoiseDialogFragment f = new SingleChoiseDialogFragment(getString(R.string.tr_16_459), null, data, REQUEST_COMPANY);
        f.setCancelable(false);
        getSupportFragmentManager().beginTransaction().add(f, "company_dialog").commitAllowingStateLoss();
    }

    @Override
    public void onSelectDepartment(TextCheckboxData[] data)
    {
        SingleChoiseDialogFragment f = new SingleChoiseDialogFragment(getString(R.string.tr_16_585), null, data, REQUEST_DEPARTMENT);
        f.setCancelable(false);
        getSupportFragmentManager().beginTransaction().add(f, "choose_dep_dialog").commitAllowingStateLoss();
    }

    @Override
    public void onSelectPurpose(TextCheckboxData[] data)
    {
        SingleChoiseDialogFragment f = new SingleChoiseDialogFragment(getString(R.string.tr_16_460), null, data, REQUEST_PURPOSE);
        f.setCancelable(false);
        getSupportFragmentManager().beginTransaction().add(f, "choose_purpose_dialog").commitAllowingStateLoss();
    }

    @Override
    public void onResult(int requestCode, int itemIndex, Intent data) {
        Fragment f = getSupportFragmentManager().findFragmentByTag(STAGE_3_TAG);
        if(f instanceof InvoiceSelectionFragment)
        {
            TextCheckboxData res = (TextCheckboxData) data.getSerializableExtra("key_result");
            if(requestCode == REQUEST_COMPANY)
                ((InvoiceSelectionFragment)f).onCompanySelected(res);
            else if(requestCode == REQUEST_DEPARTMENT)
                ((InvoiceSelectionFragment)f).onDepartmentSelected(res);
            else if(requestCode == REQUEST_PURPOSE)
                ((InvoiceSelectionFragment)f).onPurposeSelected(res);
        }
    }

    /**
     * Hands the parsed departments and the registration flag to the stage 3 fragment as arguments,
     * and adds it to the back stack.
     */
    private void enableStage3()
    {
        Bundle data = new Bundle();
        data.putSerializable("key_companies", companiesDepartments);
        data.putBoolean("key_register", getIntent().getBooleanExtra("key_register_payment", false));

        InvoiceSelectionFragment request = new InvoiceSelectionFragment();
        request.setArguments(data);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        XAnimationUtils.setEnterRightAnimation(ft);
        ft.replace(R.id.stageThreeContainer, request, STAGE_3_TAG);
        TransactionCommitHelper.commit(getSupportFragmentManager(), ft);
        tvStage.setText(getString(R.string.tr_16_588) + " 3/3");
    }

    @Override
    public void onCompanySelected(InvoiceCompany selectedCompany, String address)
    {
        String a = getString(R.string.tr_16_466) + ":\n" + address;
        tvInvoiceAddress.setText(a);
        tvInvoiceAddress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDepartmentSelected(InvoiceCompanyDepartment selectedCompanyDepartment)
    {
        this.selectedCompanyDepartment = selectedCompanyDepartment;
        if(selectedCompanyDepartment != null) {
            if(selectedCompanyDepartment.invoiceAddr != null)
            {
                String a = getString(R.string.tr_16_466) + ":\n" + selectedCompanyDepartment.invoiceAddr;
                tvInvoiceAddress.setText(a);
                tvInvoiceAddress.setVisibility(View.VISIBLE);
            }
            if(getIntent().getBooleanExtra("key_register_payment", false))
            {
                purchaseButton.setVisibility(View.VISIBLE);
                purchaseButton.setEnabled(true);
                animateDown(null);
            }
            // Switches the free-text rules to the new department. Setting the field's text fires
            // the TextWatcher, which writes the same text back into this object.
            currentFreeText = selectedCompanyDepartment.freeText;
            if(currentFreeText != null)
            {
                etPurposeFreeText.setText(currentFreeText.getText());
            }
        }else {
            purchaseButton.setEnabled(false);
        }
    }

    @Override
    public void onPurposeSelected(InvoiceCompanyPurpose selectedCompanyPurpose)
    {
        this.selectedCompanyPurpose = selectedCompanyPurpose;

        if(selectedCompanyPurpose != null) {
            if(selectedCompanyPurpose.id.equals("FREE_TEXT"))
            {
                tilPurposeFreeText.setVisibility(View.VISIBLE);
                tilPurposeFreeText.setHint(this.selectedCompanyPurpose.name);
                purchaseButton.setEnabled(true);
                purchaseButton.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if(imm != null)
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

                // Waits the platform's medium animation time, then scrolls down and focuses the
                // field.
                etPurposeFreeText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateDown(new Runnable() {
                            @Override
                            public void run() {
                                int len = etPurposeFreeText.getText().length();
                                etPurposeFreeText.requestFocus();
                                // Puts the cursor after any prefilled text; with 12 characters
                                // already present the selection is set to 12.
                                etPurposeFreeText.setSelection(len);
                            }
                        });
                    }
                }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
            }else
            {
                etPurposeFreeText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if(imm != null)
                            imm.hideSoftInputFromWindow(etPurposeFreeText.getWindowToken(), 0);
                    }
                }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
                tilPurposeFreeText.setVisibility(View.GONE);
                purchaseButton.setVisibility(View.VISIBLE);
                purchaseButton.setEnabled(true);
                animateDown(null);
            }
        }else {
            if(!getIntent().getBooleanExtra("key_register_payment", false))
            {
                purchaseButton.setEnabled(false);
                purchaseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Text and length rules of the selected department's free-text purpose; the TextWatcher,
     * PurchaseListener and getOrderRequest0 all use this one object.
     */
    private FreeText currentFreeText;

    @Override
    public void onInvoiceSelectionAnimationEnd() {
        animateDown(null);
    }

    @Override
    protected void showLoadError(final String msg)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                if(isActivityDestoyedOrFinishing())
                    return;
                SimpleNotificationDialogFragment f = new SimpleNotificationDialogFragment(msg, REQUEST_ERROR_ACCEPT);
                getSupportFragmentManager().beginTransaction().add(f, "error_dialog").commitAllowingStateLoss();
            }
        });
    }

    /**
     * Moves command back one step: 5 re-enables the stage 1 fragment and sets -1, 6 re-enables the
     * stage 2 fragment and sets 5, and 10 sets 6 and restores the purchase button and dialog. For
     * example, back at stage 3 after codes were confirmed (command 6) pops stage 3, leaves command
     * 5 and shows "2/3". Any other value changes nothing.
     */
    private void handleErrorAndBackpress() {
        if(command == 5)
        {
            ((RequestCodeFragment)getSupportFragmentManager().findFragmentByTag(STAGE_1_TAG)).enable();
            tvStage.setText(getString(R.string.tr_16_588) + " 1/3");
            notCancelable = false;
            command = -1;
        }else if(command == 6)
        {
            ((CodeConfimationFragment)getSupportFragmentManager().findFragmentByTag(STAGE_2_TAG)).enable();
            command = 5;
            notCancelable = false;
            tvStage.setText(getString(R.string.tr_16_588) + " 2/3");
        }
        else if(command == 10) {
            command = 6;
            tvStage.setText(getString(R.string.tr_16_588) + " 3/3");
            purchaseButton.setEnabled(true);
            notCancelable = false;
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    };

    @Override
    public void onAccept(int requestCode)
    {
        if(requestCode == REQUEST_ERROR_ACCEPT) {
            handleErrorAndBackpress();
        }
    }

}
