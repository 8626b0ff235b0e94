package se.obvonia.android.mobitime.payment.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.evernote.android.state.State;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import se.obvonia.android.dialogfragments.SingleChoiseDialogFragment;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.TicketPurchaseHelper;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Models.TicketType;
import se.obvonia.android.mobitime.Useraccount.AccountActivity;
import se.obvonia.android.mobitime.journey.JourneyPriceCart;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.payment.Fragments.PaymentBaseFragment;
import se.obvonia.android.mobitime.payment.Fragments.PaymentMethodsFragment;
import se.obvonia.android.mobitime.payment.Fragments.PaymentTermsFragment;
import se.obvonia.android.mobitime.payment.Fragments.RPMFragment;
import se.obvonia.android.mobitime.TicketWizards.Fragments.TicketTypeFragment;
import se.obvonia.android.mobitime.payment.Models.CardSession;
import se.obvonia.android.mobitime.payment.Models.PaymentMethod;
import se.obvonia.android.mobitime.payment.Models.RegisteredPaymentMethod;
import se.obvonia.android.mobitime.payment.Models.StoreInformation;
import se.obvonia.android.mobitime.payment.Models.TicketTypeSelectionItem;
import se.obvonia.android.mobitime.payment.PriceSelectionFragment;
import se.obvonia.android.mobitime.payment.Tasks.FetchPaymentMethodsTask2;
import se.obvonia.android.mobitime.payment.invoiceCompany.Activities.KlarnaInvoiceCompanyActivity;
import se.obvonia.android.mobitime.payment.invoiceCompany.Models.FreeText;
import se.obvonia.android.mobitime.payment.invoiceCompany.Models.InvoiceCompanyPurpose;
import se.obvonia.android.mobitime.payment.invoiceCompany.Models.InvoiceCompanyRegisteredPaymentMethod;
import se.obvonia.android.mobitime.payment.klarnapayments.KlarnaPaymentsPaymentActivity;
import se.obvonia.android.mobitime.payment.nets.NetsPaymentActivity;
import se.obvonia.android.mobitime.payment.voucher.VoucherPaymentActivity;
import se.obvonia.android.mobitime.tasks.FetchResourceTask;
import se.obvonia.android.mobitime.util.XAnimationUtils;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.customui.listdata.TextCheckboxData;
import se.obvonia.customui.listrows.RowType;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;

/**
 * Shows the ticket about to be bought, lets the traveller change its ticket type and prices and pick
 * a payment method (new or registered), and hands the purchase on to the activity of that method.
 */
public class PaymentActivity extends AbstractPaymentActivity
        implements PaymentBaseFragment.IBasePaymentFragmentListener, PaymentMethodsFragment.IPMF2Listener,
        RPMFragment.IRPMFragment2Listener, PriceSelectionFragment.IOnPriceSelectionDone,
        TicketTypeFragment.IOnItemSelected, SingleChoiseDialogFragment.IOnResult
{
    public static final String KEY_PRICE_SELECTIONS = "key_price_selections";
    public static final String KEY_TICKET_TYPE = "key_ticket_type";
    public static final String KEY_DONT_ALLOW_PRICE_CHANGE = "key_dont_allow_pricechange";
    public static final String KEY_LOGIN_REQUIRED = "key_login_required";

    // Request fields of the selected prices, stored card sessions and selected ticket type
    private static final int REQ_PRICE_SELECTIONS = 25;
    private static final int REQ_CARD_SESSION = 6;
    private static final int REQ_TICKET_TYPE_ID = 51;

    private static final int REQUEST_ACCOUNT = 55;
    private static final int REQUEST_PAYMENT = 5;
    private static final int REQUEST_TICKET_TYPE = 1;

    @State
    public boolean hasForcedUserAccount;

    private StoreInformation storeInformation;
    private ArrayList<RegionJourneyTicketCode> priceSelections;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout);
        ButterKnife.bind(this);
        closeOnPress = true;
        setToolbarTitle(getString(isRegister() ? R.string.tr_16_141 : R.string.tr_16_21));

        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        List<RegionJourneyTicketCode> selections = state != null ? (List<RegionJourneyTicketCode>) state.getSerializable(KEY_PRICE_SELECTIONS) : null;
        priceSelections = selections != null ? new ArrayList<>(selections) : new ArrayList<RegionJourneyTicketCode>();

        if (savedInstanceState != null)
        {
            storeInformation = (StoreInformation) savedInstanceState.getSerializable(PaymentBaseFragment.KEY_STORE_INFORMATION);
        }

        if (storeInformation == null)
        {
            createLoader();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable(PaymentBaseFragment.KEY_STORE_INFORMATION, storeInformation);
        outState.putSerializable(KEY_PRICE_SELECTIONS, priceSelections);
    }

    private boolean isRegister()
    {
        return getIntent().getBooleanExtra(KEY_REGISTER_PAYMENT, false);
    }

    @Override
    protected ProtocolBufferOutput getOrderRequest()
    {
        ProtocolBufferOutput output = super.getOrderRequest();
        output.write(1, 1L);
        writeSelections(output);

        for (CardSession cardSession : CardSession.getCardSessions(MobiTimeDBOpenHelper.getInstance()))
        {
            output.writeIfNotNull(REQ_CARD_SESSION, cardSession.cardSession);
        }
        return output;
    }

    private void writeSelections(ProtocolBufferOutput output)
    {
        JourneyPriceCart.writeToPB(REQ_PRICE_SELECTIONS, output, priceSelections, null);

        if (storeInformation != null && storeInformation.selectedTicketType != null)
        {
            output.writeIfNotNull(REQ_TICKET_TYPE_ID, storeInformation.selectedTicketType.ticketTypeId);
        }
    }

    /**
     * The request the payment method activity orders the ticket with: the one this activity was started
     * with, plus the prices and ticket type chosen here.
     */
    private ProtocolBufferOutput getSelectionRequest()
    {
        ProtocolBufferOutput original = (ProtocolBufferOutput) getIntent().getSerializableExtra(KEY_REQUEST);
        ProtocolBufferOutput request = original != null ? new ProtocolBufferOutput(original) : new ProtocolBufferOutput();
        writeSelections(request);
        return request;
    }

    @Override
    protected void readOrderReply(ProtocolBufferInput input) throws Exception
    {
        UserSession userSession = (UserSession) getIntent().getSerializableExtra(AccountActivity.KEY_USERSESSION);
        TicketType selectedTicketType = storeInformation != null ? storeInformation.selectedTicketType : null;
        storeInformation = new StoreInformation(input, isRegister(), userSession);
        storeInformation.setSelectedTicketType(selectedTicketType);
        purchaseTicketPreview = storeInformation.preview;

        if (storeInformation.forceTicketSelection && selectedTicketType == null && storeInformation.ticketTypeHasChoices())
        {
            showTicketTypes(false);
        }
        else
        {
            showPaymentMethods();
        }

        boolean loggedIn = storeInformation.userSession != null && storeInformation.userSession.isLoggedIn();
        if (storeInformation.login_required && !loggedIn && !hasForcedUserAccount && hasUserAccount(getRegion()))
        {
            hasForcedUserAccount = true;
            startAccountActivity(true);
        }
    }

    private Bundle getFragmentArguments()
    {
        Bundle args = new Bundle();
        args.putSerializable(PaymentBaseFragment.KEY_STORE_INFORMATION, storeInformation);
        args.putInt("key_region_id", getRegionID());
        args.putSerializable("key_region", getRegion());
        args.putBoolean(KEY_DONT_ALLOW_PRICE_CHANGE, getIntent().getBooleanExtra(KEY_DONT_ALLOW_PRICE_CHANGE, false));
        return args;
    }

    private void showPaymentMethods()
    {
        FragmentManager fm = getSupportFragmentManager();
        if (!fm.isStateSaved())
        {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        PaymentMethodsFragment fragment = new PaymentMethodsFragment();
        fragment.setArguments(getFragmentArguments());
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, fragment);
        TransactionCommitHelper.commit(fm, ft);
    }

    private void showPage(Fragment fragment, String tag)
    {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        XAnimationUtils.setEnterRightAnimation(ft);
        ft.replace(R.id.container, fragment, tag);
        ft.addToBackStack(null);
        TransactionCommitHelper.commit(fm, ft);
    }

    /**
     * The ticket types to choose between: a single type offers its children instead.
     */
    private TicketType[] getSelectableTicketTypes()
    {
        TicketType[] ticketTypes = storeInformation.ticketTypes;
        while (ticketTypes != null && ticketTypes.length == 1 && ticketTypes[0].childs != null && ticketTypes[0].childs.length > 0)
        {
            ticketTypes = ticketTypes[0].childs;
        }
        return ticketTypes;
    }

    private void showTicketTypes(boolean cancelable)
    {
        TicketType[] ticketTypes = getSelectableTicketTypes();
        if (ticketTypes == null)
            return;

        TicketTypeSelectionItem[] items = new TicketTypeSelectionItem[ticketTypes.length];
        int selectedIndex = 0;
        for (int i = 0; i < ticketTypes.length; i++)
        {
            TicketType ticketType = ticketTypes[i];
            items[i] = new TicketTypeSelectionItem();
            items[i].name = ticketType.name;
            items[i].shortInfo = ticketType.shortInfo;
            if (ticketType.prices != null && ticketType.prices.length > 0)
            {
                items[i].price = ticketType.prices[0].toStringInverse();
            }
            if (ticketType == storeInformation.selectedTicketType)
            {
                selectedIndex = i;
            }
        }

        Bundle args = getFragmentArguments();
        args.putParcelableArray(TicketTypeFragment.KEY_ITEMS, items);
        args.putInt(TicketTypeFragment.KEY_INDEX, selectedIndex);
        args.putString(TicketTypeFragment.KEY_TITLE, getString(R.string.tr_16_128));
        args.putInt(TicketTypeFragment.KEY_REQUEST_ID, REQUEST_TICKET_TYPE);
        args.putBoolean(TicketTypeFragment.KEY_SHOW_CANCEL_BUTTON, cancelable);

        TicketTypeFragment fragment = new TicketTypeFragment();
        fragment.setArguments(args);
        if (cancelable)
        {
            showPage(fragment, TicketTypeFragment.TAG);
        }
        else
        {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, fragment, TicketTypeFragment.TAG);
            TransactionCommitHelper.commit(fm, ft);
        }
    }

    @Override
    public void onItemSelected(int requestId, int position)
    {
        if (requestId != REQUEST_TICKET_TYPE)
            return;

        if (position == TicketTypeFragment.BUTTON_CANCEL_ID)
        {
            getSupportFragmentManager().popBackStack();
            return;
        }

        storeInformation.setSelectedTicketType(getSelectableTicketTypes()[position]);
        refreshPaymentMethods();
    }

    /**
     * Fetches preview, prices and payment methods again for the prices and ticket type now chosen.
     */
    private void refreshPaymentMethods()
    {
        startLoadingAnimation();
        new FetchPaymentMethodsTask2(isRegister(), new FetchPaymentMethodsTask2.OnDataDownloaded()
        {
            @Override
            public void onDownloaded(FetchPaymentMethodsTask2.PaymentMethodData data)
            {
                stopLoadingAnimation();
                if (isActivityDestoyedOrFinishing())
                    return;

                storeInformation.session = data.session;
                storeInformation.ordernr = data.ordernr;
                storeInformation.preview = data.preview;
                storeInformation.number = data.number;
                storeInformation.paymentMethodList = data.methods;
                storeInformation.registeredPaymentMethodList = data.registeredMethods;
                storeInformation.lastUsedRpm = data.lastUsedRpm;
                storeInformation.prices = data.list;
                storeInformation.max_tickets = data.max_tickets;
                ticketPreview.session = data.session;
                ticketPreview.ordernr = data.ordernr;
                purchaseTicketPreview = data.preview;

                showPaymentMethods();
            }

            @Override
            public void onError(Exception exception)
            {
                stopLoadingAnimation();
                if (!isActivityDestoyedOrFinishing())
                    showLoadError(exception);
            }
        }).execute(getOrderRequest());
    }

    @Override
    public void onChangeTicketType()
    {
        showTicketTypes(true);
    }

    @Override
    public void onChangePrice()
    {
        Bundle args = getFragmentArguments();
        args.putSerializable(PriceSelectionFragment.KEY_PRICES, storeInformation.prices);
        args.putSerializable(PriceSelectionFragment.KEY_SELECTED, priceSelections);
        args.putInt(PriceSelectionFragment.KEY_MAX_TICKETS, storeInformation.max_tickets);

        PriceSelectionFragment fragment = new PriceSelectionFragment();
        fragment.setArguments(args);
        showPage(fragment, PriceSelectionFragment.TAG);
    }

    @Override
    public void onPriceSelectionDone(JourneyPriceCart cart)
    {
        priceSelections = new ArrayList<>();
        cart.addToList(getRegionID(), getIntent().getIntExtra(KEY_TICKET_TYPE, 0), priceSelections);
        refreshPaymentMethods();
    }

    @Override
    public void onShowMessage(String str)
    {
        showDialog(this, str);
    }

    @Override
    public void onShowTerms()
    {
        startLoadingAnimation();
        new FetchResourceTask(getRegionID(), new FetchResourceTask.IOnDownloaded()
        {
            @Override
            public void onError(Exception e)
            {
                stopLoadingAnimation();
                showLoadError(e);
            }

            @Override
            public void onSuccess(Object obj)
            {
                stopLoadingAnimation();
                showDialog(PaymentActivity.this, getString(R.string.tr_16_380), (String) obj);
            }
        }, new FetchResourceTask.IOnPreProcess()
        {
            @Override
            public Object process(byte[] bytes) throws Exception
            {
                return ByteArrayInput.getString(bytes);
            }
        }).execute(PaymentTermsFragment.RESOURCE);
    }

    @Override
    public void onShowMyAccount()
    {
        startAccountActivity(storeInformation != null && storeInformation.login_required);
    }

    @Override
    public void onRegisterAccount()
    {
        startAccountActivity(storeInformation != null && storeInformation.login_required);
    }

    private void startAccountActivity(boolean loginRequired)
    {
        Intent intent = new Intent(this, AccountActivity.class);
        intent.putExtra("key_region", getRegion());
        intent.putExtra("key_region_id", getRegionID());
        intent.putExtra(AccountActivity.KEY_USER_REGISTRATION, true);
        intent.putExtra(AccountActivity.KEY_SHOW_CONTINUE, true);
        intent.putExtra(AccountActivity.KEY_LOGIN_REQUIRED, loginRequired);
        startActivityForResultOverride(intent, REQUEST_ACCOUNT);
    }

    @Override
    public void onPaymentMethodSelected(PaymentMethod pm)
    {
        if (pm instanceof RegisteredPaymentMethod)
        {
            Bundle args = getFragmentArguments();
            args.putSerializable(RPMFragment.KEY_RPM, pm);
            RPMFragment fragment = new RPMFragment();
            fragment.setArguments(args);
            showPage(fragment, RPMFragment.TAG);
        }
        else if (pm.hasTerms)
        {
            Intent intent = new Intent(this, PaymentTermsActivity.class);
            intent.putExtra("key_region", getRegion());
            intent.putExtra("key_region_id", getRegionID());
            intent.putExtra(KEY_PAYMENT_METHOD, pm);
            startActivityForResultOverride(intent, REQUEST_ACCEPT);
        }
        else
        {
            startPaymentMethod(pm, null);
        }
    }

    @Override
    public void onPaymentMethodDeleted(final RegisteredPaymentMethod registeredPaymentMethod)
    {
        startThreadWithRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                MobiTimeDBOpenHelper.getInstance().Delete(new CardSession(registeredPaymentMethod.cardSession));
            }
        }, false);
    }

    @Override
    public void onChangePaymentMethod()
    {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onShowPurposes(InvoiceCompanyRegisteredPaymentMethod icrpm, InvoiceCompanyPurpose selectedPurpose)
    {
        InvoiceCompanyPurpose[] purposes = icrpm.invoiceCompanyDepartment.purposeList;
        TextCheckboxData[] data = new TextCheckboxData[purposes.length];
        for (int i = 0; i < purposes.length; i++)
        {
            data[i] = new TextCheckboxData(RowType.ROW_CHECKBOX, purposes[i].name, null, XPaint.textSize,
                    purposes[i].equals(selectedPurpose), purposes[i]);
        }

        SingleChoiseDialogFragment f = new SingleChoiseDialogFragment(getString(R.string.tr_16_460), null, data,
                KlarnaInvoiceCompanyActivity.REQUEST_PURPOSE);
        getSupportFragmentManager().beginTransaction().add(f, "choose_purpose_dialog").commitAllowingStateLoss();
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data)
    {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(RPMFragment.TAG);
        if (requestCode == KlarnaInvoiceCompanyActivity.REQUEST_PURPOSE && data != null && fragment instanceof RPMFragment)
        {
            TextCheckboxData result = (TextCheckboxData) data.getSerializableExtra("key_result");
            if (result != null)
            {
                ((RPMFragment) fragment).onPurposeSelected((InvoiceCompanyPurpose) result.tag);
            }
        }
    }

    @Override
    public void onPurchase(RegisteredPaymentMethod rpm, String password, InvoiceCompanyPurpose purpose, FreeText freeText)
    {
        Bundle extras = new Bundle();
        if (password != null && password.length() > 0)
        {
            extras.putString(KEY_SECURITY_CODE, password);
        }
        if (purpose != null)
        {
            if (InvoiceCompanyPurpose.ID_FREE_TEXT.equals(purpose.id))
            {
                if (freeText != null)
                    extras.putString(KEY_INVOICE_COMPANY_PURPOSE_FREE_TEXT, freeText.getText());
            }
            else
            {
                extras.putString(KEY_INVOICE_COMPANY_PURPOSE_ID, purpose.id);
            }
        }
        startPaymentMethod(rpm, extras);
    }

    /**
     * The activity that pays with the given method; registered methods whose own activity only
     * registers new ones are paid with their card session directly.
     */
    private static Class<?> getPaymentActivityClass(PaymentMethod pm)
    {
        boolean registered = pm instanceof RegisteredPaymentMethod;
        switch (pm.type)
        {
            case PaymentMethod.TYPE_NETS:
                return NetsPaymentActivity.class;
            case PaymentMethod.TYPE_KLARNA_PAYMENTS:
                return KlarnaPaymentsPaymentActivity.class;
            case PaymentMethod.TYPE_SWISH:
                return SwishActivity.class;
            case PaymentMethod.TYPE_KLARNA_INVOICE_COMPANY:
                return registered ? PurchaseCardSessionPaymentActivity.class : KlarnaInvoiceCompanyActivity.class;
            case PaymentMethod.TYPE_VOUCHER:
                return registered ? PurchaseCardSessionPaymentActivity.class : VoucherPaymentActivity.class;
            default:
                return registered ? PurchaseCardSessionPaymentActivity.class : null;
        }
    }

    private void startPaymentMethod(PaymentMethod pm, Bundle extras)
    {
        Class<?> activityClass = getPaymentActivityClass(pm);
        if (activityClass == null)
        {
            showDialog(this, getString(R.string.tr_16_891));
            onPaymentMethodCanceled();
            return;
        }

        Intent intent = new Intent(this, activityClass);
        intent.putExtras(getIntent());
        if (extras != null)
        {
            intent.putExtras(extras);
        }
        intent.putExtra("key_region", getRegion());
        intent.putExtra("key_region_id", getRegionID());
        intent.putExtra(KEY_PAYMENT_METHOD, pm);
        intent.putExtra(KEY_PAYMENT_METHOD_ID, pm.id);
        intent.putExtra(KEY_REQUEST, getSelectionRequest());
        intent.putExtra(KEY_PURCHASE_PREVIEW, storeInformation.preview);
        intent.putExtra(KEY_SELECTED_TICKET_TYPE, storeInformation.selectedTicketType != null ? storeInformation.selectedTicketType : getFirstTicketType());
        intent.putExtra(KEY_MAX_TICKETS, storeInformation.max_tickets);
        intent.putExtra(KEY_LOGIN_REQUIRED, storeInformation.login_required);
        intent.putExtra(KEY_REGISTER_PAYMENT, isRegister());
        startActivityForResultOverride(intent, REQUEST_PAYMENT);
    }

    private TicketType getFirstTicketType()
    {
        TicketType[] ticketTypes = storeInformation.ticketTypes;
        return ticketTypes != null && ticketTypes.length > 0 ? ticketTypes[0] : null;
    }

    private void onPaymentMethodCanceled()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(RPMFragment.TAG);
        if (fragment instanceof RPMFragment)
        {
            ((RPMFragment) fragment).onPurchaseError();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ACCOUNT)
        {
            UserSession userSession = data != null ? (UserSession) data.getSerializableExtra(AccountActivity.KEY_USERSESSION) : null;
            boolean abortPayment = data != null && data.getBooleanExtra(AccountActivity.KEY_MESSAGE, false);
            if (userSession == null && abortPayment)
            {
                cleanUp();
                setResult(RESULT_CANCELED);
                finish();
            }
            else
            {
                getIntent().putExtra(AccountActivity.KEY_USERSESSION, userSession);
                reload();
            }
        }
        else if (requestCode == REQUEST_ACCEPT)
        {
            if (resultCode == RESULT_OK && data != null)
            {
                startPaymentMethod((PaymentMethod) data.getSerializableExtra(KEY_PAYMENT_METHOD), null);
            }
        }
        else if (requestCode == REQUEST_PAYMENT)
        {
            if (resultCode == TicketPurchaseHelper.RESULT_METHOD_REGISTERD)
            {
                setResult(resultCode, data);
                finish();
            }
            else
            {
                onPaymentMethodCanceled();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            getSupportFragmentManager().popBackStack();
            return;
        }
        super.onBackPressed();
    }

    public static void addRecentCardSession(final CardSession cardSession)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                syncAddRecentCardSession(cardSession);
            }
        }).start();
    }

    /**
     * Remembers the card session of a payment method, most recently used first.
     */
    public static void syncAddRecentCardSession(CardSession cardSession)
    {
        if (cardSession == null || cardSession.cardSession == null)
            return;
        try
        {
            MobiTimeDBOpenHelper.getInstance().Create(cardSession);
        }
        catch (Exception e)
        {
            logger.log(e);
        }
    }

    public static String getTicketMustBeActivatedBeforeText(Context context, long realLastActivation, long expireDuration, boolean activatedInVehicle)
    {
        return getTicketMustBeActivatedBeforeText(context, realLastActivation, expireDuration, activatedInVehicle, TimeZone.getDefault());
    }

    /**
     * A ticket activated in the vehicle must be activated its valid period before the last activation,
     * so that it is valid for all of it.
     */
    public static String getTicketMustBeActivatedBeforeText(Context context, long realLastActivation, long expireDuration, boolean activatedInVehicle, TimeZone timeZone)
    {
        long lastActivation = activatedInVehicle ? realLastActivation - expireDuration : realLastActivation;
        return String.format(context.getString(R.string.tr_16_750), StringUtils.dateToText(lastActivation, 1420, timeZone));
    }
}
