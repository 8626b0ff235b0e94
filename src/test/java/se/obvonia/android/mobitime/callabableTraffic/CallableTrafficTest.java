package se.obvonia.android.mobitime.callabableTraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.Useraccount.AccountActivity;
import se.obvonia.android.mobitime.Useraccount.Fragments.UserAccountRegisterFragment;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.callabableTraffic.Activities.InternalCallableTrafic2Activity;
import se.obvonia.android.mobitime.callabableTraffic.Activities.MyBookedJourneysActivity;
import se.obvonia.android.mobitime.callabableTraffic.Fragments.MyAccountFragment;
import se.obvonia.android.mobitime.journey.Activities.JourneyDetailsActivity;
import se.obvonia.android.mobitime.journey.JourneyPlannerTest;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivityTest;
import se.obvonia.customui.headerlistview.HeaderListView;
import se.obvonia.standin.Host;
import se.obvonia.standin.Rtms;
import se.obvonia.standin.StandInApplication;
import se.obvonia.standin.UserAccounts;
import se.obvonia.util.IOUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class CallableTrafficTest {

    private static final String PHONE = "0709876543";
    private static final String ANNA = "0701234567";

    @Test
    public void bookOnTheWebPageAndTheBookingIsInMyBookings() throws Exception {
        logIn();
        Activity journey = journey("Hamnen", "Norrmalm");
        journey.findViewById(R.id.btnBook).performClick();
        Activity methods = Host.follow(journey);
        Activity web = click(methods, "Book on the web");
        submit(web.findViewById(R.id.webView1), "phone=" + ANNA + "&tc=2");
        Host.follow(web);
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        List<String> rows = myBookings(methods);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches("Mittkusten \\S+ \\d\\d:\\d\\d Hamnen \\d\\d:\\d\\d Norrmalm"));
    }

    @Test
    public void bookAndPayInTheAppAndTheBookingHoldsOnceItsTicketIsPaid() {
        logIn();
        Activity journey = journey("Esplanaden", "Skönsberg");
        journey.findViewById(R.id.btnBook).performClick();
        Activity booking = click(Host.follow(journey), "Book and pay in the app");
        booking.findViewById(R.id.btnCompleteBooking).performClick();
        Activity voucher = PaymentActivityTest.click(Host.follow(booking), "Värdebevis");
        ((EditText) voucher.findViewById(R.id.etCode)).setText("GIFT-1234");
        voucher.findViewById(R.id.btnPurchase).performClick();
        assertSame(voucher, Host.follow(voucher));
        assertTrue(PaymentActivityTest.dialogMessage(), PaymentActivityTest.dialogMessage().contains("The order is not paid"));
        assertEquals(Arrays.asList(s(R.string.my_bookings_empty)), myBookings(booking));

        StandInApplication.server.payments.setPaid(StandInApplication.server.payments.getOrders().get(0).session);
        voucher.findViewById(R.id.btnPurchase).performClick();
        Activity done = Host.follow(voucher);
        assertTrue(done instanceof InternalCallableTrafic2Activity);
        assertTrue(Host.texts(done.findViewById(R.id.container)).stream().anyMatch(text -> text.endsWith(": 100001")));
        assertEquals(1, shown(s(R.string.tr_16_779)));
        done.recreate();
        Host.follow(done);
        assertEquals("turning the screen does not complete the booking again", 1, shown(s(R.string.tr_16_779)));
        List<String> rows = myBookings(booking);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches("Mittkusten \\S+ \\d\\d:\\d\\d Esplanaden \\d\\d:\\d\\d Skönsberg"));
    }

    @Test
    public void bookACallableJourneyWithoutAnAccountRegistersOneAndTheBookingIsInMyBookings() {
        Activity screen = book(null);
        assertTrue(Host.texts(screen.findViewById(R.id.container)).stream().anyMatch(text -> text.endsWith(": 100001")));
        List<String> rows = myBookings(screen);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches("Mittkusten \\S+ \\d\\d:\\d\\d Sjukhuset \\d\\d:\\d\\d Birsta"));
    }

    @Test
    public void cancelABookingAndItIsGoneFromMyBookings() {
        Activity screen = book(null);
        screen.findViewById(R.id.btnCancelOrder).performClick();
        answerYes(screen);
        assertTrue(Host.texts(screen.findViewById(R.id.container)).contains(s(R.string.tr_16_669)));
        assertEquals(Arrays.asList(s(R.string.my_bookings_empty)), myBookings(screen));
    }

    @Test
    public void aWrongActivationCodeRegistersNothing() {
        Activity account = book("0000");
        assertFalse(account.isFinishing());
        assertEquals("Wrong activation code.", ((TextInputLayout) account.findViewById(R.id.textInputLayout3)).getError().toString());
    }

    @Test
    public void aPhoneRegistrationToBookKeepsTheAccountLoggedIn() {
        book(null);
        Activity account = Host.launch(SplashActivity.class);
        account.findViewById(R.id.loginlayout).performClick();
        assertTrue(page(Host.follow(account)) instanceof UserAccountRegisterFragment);
        assertTrue(AccountActivity.getUserSession().isLoggedIn());
    }

    @Test
    public void theShowOrderButtonOpensTheAccount() {
        Activity screen = register(null);
        assertTrue(Host.texts(screen.findViewById(R.id.customerContainer)).contains(s(R.string.tr_16_640) + ": Bo Ek"));
        screen.findViewById(R.id.btnShowOrder).performClick();
        assertTrue(page(Host.follow(screen)) instanceof MyAccountFragment);
    }

    // Books the callable leg of the journey, registering the phone number with the code sent to it (or the code given)
    private static Activity book(String code) {
        Activity screen = register(code);
        if (code == null) {
            screen.findViewById(R.id.btnCompleteBooking).performClick();
            screen = Host.follow(screen);
        }
        return screen;
    }

    // The booking screen once the phone number is registered with the code sent to it, or the account screen given a code
    private static Activity register(String code) {
        Activity journey = journey();
        journey.findViewById(R.id.btnBook).performClick();
        Activity screen = click(Host.follow(journey), "Book in the app");
        assertFalse(screen.findViewById(R.id.btnCompleteBooking).isEnabled());
        screen.findViewById(R.id.btnLoginLogout).performClick();
        Activity account = Host.follow(screen);
        ((EditText) account.findViewById(R.id.etName)).setText("Bo Ek");
        ((EditText) account.findViewById(R.id.etPhone)).setText(PHONE);
        account.findViewById(R.id.btnReguestCode).performClick();
        Host.follow(account);
        ((EditText) account.findViewById(R.id.etActivationCode)).setText(code != null ? code : Rtms.inbox(PHONE));
        account.findViewById(R.id.btnRegister).performClick();
        Host.follow(account);
        if (code != null) {
            return account;
        }
        assertTrue(account.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        shadowOf(screen).receiveResult(account.getIntent(), shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        return Host.follow(screen);
    }

    // How many times a progress dialog has shown this message
    private static long shown(String message) {
        return ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof ProgressDialog && message.equals(String.valueOf(shadowOf((ProgressDialog) dialog).getMessage())))
                .count();
    }

    // My bookings as the booking screen opens them
    private static List<String> myBookings(Activity booking) {
        Intent intent = new Intent(booking, MyBookedJourneysActivity.class).putExtras(booking.getIntent());
        Activity screen = Host.follow(Robolectric.buildActivity(MyBookedJourneysActivity.class, intent).setup().get());
        List<String> rows = Host.rows(screen.findViewById(R.id.rvBookedJourneys));
        rows.addAll(Host.texts(screen.findViewById(R.id.tvEmpty)));
        return rows;
    }

    private static void answerYes(Activity screen) {
        Host.follow(screen);
        DialogFragment question = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("question");
        question.getDialog().findViewById(R.id.btnPositive).performClick();
        Host.follow(screen);
    }

    private static Fragment page(Activity screen) {
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    // Logs in with the link that the server sends to Anna's number, from the drawer's account
    private static void logIn() {
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 1);
        Activity screen = Host.launch(SplashActivity.class);
        screen.findViewById(R.id.loginlayout).performClick();
        Activity account = Host.follow(screen);
        ((EditText) account.findViewById(R.id.etValue)).setText(ANNA);
        account.findViewById(R.id.btn_login).performClick();
        Host.follow(account);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(UserAccounts.inbox(ANNA)));
        account.startActivity(link.setComponent(link.resolveActivity(account.getPackageManager())));
        Host.follow(account);
    }

    // The first trip from Sjukhuset to Birsta, whose leg on line 91 must be called for
    private static Activity journey() {
        return journey("Sjukhuset", "Birsta");
    }

    // The first trip that the planner lists between the stops found by typing the start of their names
    private static Activity journey(String from, String to) {
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 1);
        Activity screen = Host.launch(SplashActivity.class);
        JourneyPlannerTest.choose(screen, R.id.etSearchFrom, from.substring(0, 4).toLowerCase(), from);
        JourneyPlannerTest.choose(screen, R.id.etSearchTo, to.substring(0, 4).toLowerCase(), to);
        screen.findViewById(R.id.btnSearchNow).performClick();
        Activity trips = Host.follow(screen);
        ListView list = ((HeaderListView) trips.findViewById(R.id.headerListViews)).getListView();
        List<String> rows = Host.rows(list);
        int index = 0;
        while (!rows.get(index).matches("\\d.*")) {
            index++;
        }
        list.performItemClick(null, index, index);
        Activity journey = Host.follow(trips);
        assertTrue(journey instanceof JourneyDetailsActivity);
        return journey;
    }

    private static Activity click(Activity screen, String row) {
        ListView list = screen.findViewById(android.R.id.list);
        List<String> rows = Host.rows(list);
        int index = 0;
        while (!rows.get(index).startsWith(row)) {
            index++;
        }
        list.performItemClick(null, index, index);
        return Host.follow(screen);
    }

    // The WebView's part: loads its page from the stand-in, posts the page's form with the fields typed in as a browser
    // does, and tells the WebView's client that the page it posted to has started
    private static void submit(WebView view, String typed) throws IOException {
        URL page = new URL(shadowOf(view).getLastLoadedUrl());
        String form = new String(IOUtils.readByteArray(page.openStream()), StandardCharsets.UTF_8);
        StringBuilder fields = new StringBuilder(typed);
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\">").matcher(form);
        while (hidden.find()) {
            fields.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
        }
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\">").matcher(form);
        assertTrue(form, action.find());
        URL target = new URL(page, action.group(1));
        HttpURLConnection submit = (HttpURLConnection) target.openConnection();
        submit.setDoOutput(true);
        submit.getOutputStream().write(fields.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, submit.getResponseCode());
        shadowOf(view).getWebViewClient().onPageStarted(view, target.toString(), null);
    }
}
