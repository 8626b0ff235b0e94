package se.obvonia.android.mobitime.payment.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.mobitime.patternticket.Details.Activities.TicketDetailsActivity;
import se.obvonia.android.mobitime.payment.Fragments.RefundTicketFragment;
import se.obvonia.android.mobitime.payment.nets.NetsPaymentActivity;
import se.obvonia.standin.Host;
import se.obvonia.standin.Payments;
import se.obvonia.standin.StandInApplication;
import se.obvonia.util.ProtocolBufferOutput;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class PaymentActivityTest {

    private static final String TERMS = "Tickets are paid in advance. A ticket that has not been activated may be refunded to the payment it was bought with.";

    @Test
    public void paymentScreenListsTheMethodsAndTheTotalOfTheChosenPrices() {
        Activity screen = open("A", price("VU", 2), price("UN", 1));

        assertTrue(screen instanceof PaymentActivity);
        List<String> texts = Host.texts(screen.findViewById(R.id.container));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Zon A", "Kort", "Swish", "Värdebevis", "Klarna", "Faktura företag")));
        assertTrue(texts.toString(), texts.contains("83.00 SEK 2 Vuxen, 1 Ungdom"));
    }

    @Test
    public void cardPaymentStartsOnlyOnceItsTermsAreAccepted() {
        Activity payment = open("A");
        Activity terms = click(payment, "Kort");
        assertTrue(terms instanceof PaymentTermsActivity);
        assertTrue(Host.texts(terms.findViewById(R.id.container)).contains(TERMS));

        terms.onBackPressed();
        assertSame(payment, returnTo(payment, terms));

        terms = click(payment, "Kort");
        terms.findViewById(R.id.acceptButton).performClick();
        assertTrue(returnTo(payment, terms) instanceof NetsPaymentActivity);
    }

    @Test
    public void thirtyDayTicketBoughtToBeActivatedLaterIsPaidByVoucherAndRefundedFromItsDetails() {
        Activity voucher = buyThirtyDayTicketWithAVoucher();
        assertTrue(dialogMessage(), dialogMessage().contains("The order is not paid"));

        Payments.Order order = StandInApplication.server.payments.getOrders().get(0);
        assertEquals("650.00 SEK 1 Adult", order.price.toStringInverse());
        StandInApplication.server.payments.setPaid(order.session);
        voucher.findViewById(R.id.btnPurchase).performClick();
        Activity ticket = Host.follow(voucher);
        assertTrue(ticket instanceof TicketActivity);
        assertEquals(order.session, ticket.getIntent().getStringExtra("key_session"));
        assertEquals(1, StandInApplication.server.payments.getPaidOrders().size());

        shadowOf(ticket).clickMenuItem(R.id.menu_help);
        Activity host = Host.follow(ticket);
        assertTrue(host instanceof TicketDetailsActivity);
        assertTrue(Host.texts(host.findViewById(R.id.container)).contains("Company ID: 556123-4567"));
        assertTrue(host.findViewById(R.id.btnRefundTicket).isShown());
        host.findViewById(R.id.btnRefundTicket).performClick();
        Host.follow(host);
        RefundTicketFragment refund = (RefundTicketFragment) ((FragmentActivity) host).getSupportFragmentManager().findFragmentByTag(RefundTicketFragment.TAG);
        assertEquals("30-day ticket (1 Adult) is refunded with 650.00 SEK to the payment it was bought with.",
                ((TextView) refund.getView().findViewById(R.id.tvText)).getText().toString());
        refund.getView().findViewById(R.id.btnRefundTicket).performClick();
        Host.follow(host);
        assertEquals(0, StandInApplication.server.payments.getPaidOrders().size());
        assertEquals(2, AppProperties.instance().getPatternTicketPreview(order.session).flags & 2);
    }

    @Test
    public void ticketTheServerDoesNotSellIsRefusedWithItsMessage() {
        FragmentActivity payment = (FragmentActivity) open("Z");
        DialogFragment dialog = (DialogFragment) payment.getSupportFragmentManager().findFragmentByTag("simple_message_dialog");
        assertTrue(Host.texts(dialog.getDialog().getWindow().getDecorView()).contains("No such ticket in the region"));
        assertTrue(StandInApplication.server.payments.getOrders().isEmpty());
    }

    public static Activity click(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        return Host.follow(screen);
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Hands the result of a finished screen back to the one that started it
    static Activity returnTo(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        return Host.follow(caller);
    }

    public static String dialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    // The drawer's tickets from the app's start: the 30-day ticket for an adult, bought to be activated later as its
    // buy settings say, with a voucher that billing has not paid yet
    public static Activity buyThirtyDayTicketWithAVoucher() {
        Activity wizard = Host.drawer(launchRegion(), RuntimeEnvironment.getApplication().getString(R.string.tr_16_23));
        click(wizard, "30-day ticket");
        Activity voucher = click(click(wizard, "Adult"), "Värdebevis");
        ((EditText) voucher.findViewById(R.id.etCode)).setText("GIFT-1234");
        voucher.findViewById(R.id.btnPurchase).performClick();
        assertSame(voucher, Host.follow(voucher));
        return voucher;
    }

    // The extras TicketWizardActivity.buyTicket opens the payment screen with, for a ticket to be activated later
    static Activity open(String area, RegionJourneyTicketCode... prices) {
        ActivityX start = (ActivityX) launchRegion();
        ProtocolBufferOutput request = new ProtocolBufferOutput();
        request.write(35, area);
        request.write(49, 1);
        request.write(5, 1);
        request.write(22, 4L);
        request.write(43, true);
        Intent intent = new Intent(start, PaymentActivity.class);
        intent.putExtra("key_ticket_type", 1);
        intent.putExtra("key_request", request);
        intent.putExtra("key_intent_class_name", start.getClass().getName());
        intent.putExtra("key_region_id", 1);
        intent.putExtra("key_region", start.getRegion());
        intent.putExtra("key_price_selections", new ArrayList<>(Arrays.asList(prices)));
        return Host.follow(Robolectric.buildActivity(PaymentActivity.class, intent).setup().get());
    }

    static RegionJourneyTicketCode price(String code, int count) {
        return new RegionJourneyTicketCode(1, count, 0, code, 1);
    }

    private static Activity launchRegion() {
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 1);
        return Host.launch(SplashActivity.class);
    }
}
