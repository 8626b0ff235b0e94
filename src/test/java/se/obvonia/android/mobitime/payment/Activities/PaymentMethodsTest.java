package se.obvonia.android.mobitime.payment.Activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.obvonia.android.mobitime.payment.Activities.PaymentActivityTest.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.payment.invoiceCompany.Activities.KlarnaInvoiceCompanyActivity;
import se.obvonia.android.mobitime.payment.klarnapayments.JSInterface.KlarnaJSInterface;
import se.obvonia.android.mobitime.payment.klarnapayments.KlarnaPaymentsPaymentActivity;
import se.obvonia.android.mobitime.payment.nets.NetsPaymentActivity;
import se.obvonia.standin.Host;
import se.obvonia.standin.Payments;
import se.obvonia.standin.StandInApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class PaymentMethodsTest {

    @Test
    public void cardPaymentReturningFromTheNetsTerminalEndsNotPaid() {
        Activity payment = open("A", price("VU", 1));
        Activity terms = click(payment, "Kort");
        terms.findViewById(R.id.acceptButton).performClick();
        Activity nets = returnTo(payment, terms);
        assertTrue(nets instanceof NetsPaymentActivity);
        WebView web = nets.findViewById(R.id.webView);
        String terminal = shadowOf(web).getLastLoadedUrl();
        assertTrue(terminal, terminal.contains("/cgi/mtws/in/nets2?"));
        shadowOf(web).getWebViewClient().onPageStarted(web, terminal, null);
        Host.follow(nets);
        assertTrue(dialogMessage(), dialogMessage().contains("The order is not paid"));
    }

    @Test
    public void swishPaymentOfAnUnpaidOrderEndsNotPaidWhenTheSwishAppReturns() {
        PackageInfo swishApp = new PackageInfo();
        swishApp.packageName = "se.bankgirot.swish";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(swishApp);
        Activity swish = click(open("A", price("VU", 1)), "Swish");
        assertTrue(swish instanceof SwishActivity);
        swish.findViewById(R.id.btnPurchase).performClick();
        Host.follow(swish);
        Payments.Order order = StandInApplication.server.payments.getOrders().get(0);

        Intent callback = new Intent(swish.getIntent()).setData(Uri.parse("se.obvonia.android.mobitime.r.ac://deeplink/swish/callback?session="
                + order.session + "&cs=cs-" + order.session + "&order=" + order.ordernr));
        swish = Robolectric.buildActivity(SwishActivity.class, callback).setup().get();
        Host.follow(swish);
        assertTrue(dialogMessage(), dialogMessage().contains("The order is not paid"));
    }

    @Test
    public void klarnaPaymentApprovedByTheWidgetEndsNotPaid() {
        Activity klarna = click(open("A", price("VU", 1)), "Klarna");
        assertTrue(klarna instanceof KlarnaPaymentsPaymentActivity);
        WebView web = klarna.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("/cgi/klarna.payments?session="));
        ((KlarnaJSInterface) shadowOf(web).getJavascriptInterface("Android"))
                .klarnaCallback("{\"response\": {\"authorization_token\": \"kp-1001\", \"approved\": true}}");
        Host.follow(klarna);
        assertTrue(dialogMessage(), dialogMessage().contains("The order is not paid"));
    }

    @Test
    public void companyInvoiceOpensTheDepartmentsOfAConfirmedNumberAndEndsNotPaid() {
        FragmentActivity invoice = confirmedCompanyInvoice();

        choose(invoice, "choose_dep_dialog", "Kontor");
        choose(invoice, "choose_purpose_dialog", "Kundbesök");
        assertTrue(Host.texts(invoice.findViewById(R.id.tvInvoiceAdress)).toString().contains("Box 2, 111 11 Stockholm"));
        invoice.findViewById(R.id.btnPurchase).performClick();
        Host.follow(invoice);
        DialogFragment error = (DialogFragment) invoice.getSupportFragmentManager().findFragmentByTag("error_dialog");
        assertTrue(Host.texts(error.getDialog().getWindow().getDecorView()).toString().contains("The order is not paid"));
    }

    @Test
    public void companyInvoiceTurnedBeforeADepartmentIsChosenStillLetsOneBeChosen() {
        FragmentActivity invoice = rotate(confirmedCompanyInvoice());
        assertTrue(invoice instanceof KlarnaInvoiceCompanyActivity);
        choose(invoice, "choose_dep_dialog", "Kontor");
        choose(invoice, "choose_purpose_dialog", "Kundbesök");
        assertTrue(Host.texts(invoice.findViewById(R.id.tvInvoiceAdress)).toString().contains("Box 2, 111 11 Stockholm"));
        assertTrue(invoice.findViewById(R.id.btnPurchase).isShown());
    }

    // The company invoice screen once its phone number is confirmed with the code sent to it
    private static FragmentActivity confirmedCompanyInvoice() {
        Activity payment = open("A", price("VU", 1));
        Activity terms = click(payment, "Faktura företag");
        terms.findViewById(R.id.acceptButton).performClick();
        FragmentActivity invoice = (FragmentActivity) returnTo(payment, terms);
        assertTrue(invoice instanceof KlarnaInvoiceCompanyActivity);
        enter(invoice, R.id.stageOneContainer, "0701234567");
        enter(invoice, R.id.stageTwoContainer, StandInApplication.server.invoiceCompanies.sentCode("46701234567"));
        return invoice;
    }

    private static FragmentActivity rotate(FragmentActivity screen) {
        List<Activity> created = new ArrayList<>();
        ActivityLifecycleCallback onCreate = (activity, stage) -> {
            if (stage == Stage.CREATED) {
                created.add(activity);
            }
        };
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(onCreate);
        try {
            screen.recreate();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ActivityLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(onCreate);
        }
        return (FragmentActivity) Host.follow(created.get(0));
    }

    private static void enter(FragmentActivity screen, int stage, String text) {
        View form = screen.findViewById(stage);
        ((EditText) form.findViewById(R.id.editText1)).setText(text);
        form.findViewById(R.id.button1).performClick();
        Host.follow(screen);
    }

    private static void choose(FragmentActivity screen, String dialog, String text) {
        Host.follow(screen);
        DialogFragment choice = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(dialog);
        View row = find(choice.getDialog().getWindow().getDecorView(), text);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        Host.follow(screen);
    }
}
