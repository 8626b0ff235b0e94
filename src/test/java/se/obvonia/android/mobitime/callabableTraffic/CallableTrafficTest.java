package se.obvonia.android.mobitime.callabableTraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.Useraccount.AccountActivity;
import se.obvonia.android.mobitime.Useraccount.Fragments.UserAccountRegisterFragment;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.callabableTraffic.Activities.MyBookedJourneysActivity;
import se.obvonia.android.mobitime.callabableTraffic.Fragments.MyAccountFragment;
import se.obvonia.android.mobitime.deeplink.DeeplinkActivity;
import se.obvonia.android.mobitime.journey.Activities.JourneyDetailsActivity;
import se.obvonia.standin.Host;
import se.obvonia.standin.Rtms;
import se.obvonia.standin.StandInApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class CallableTrafficTest {

    private static final String PHONE = "0709876543";
    private static final String DEEPLINK = "se.obvonia.android.mobitime.r.ac://deeplink/app/se.obvonia.android.mobitime.r.ac/deeplink/";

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

    // Journey 1 of the trips from Sjukhuset to Birsta at noon tomorrow, whose leg on line 91 must be called for
    private static Activity journey() {
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 1);
        Activity screen = Host.launch(SplashActivity.class);
        screen.startActivity(new Intent(screen, DeeplinkActivity.class).setData(Uri.parse(DEEPLINK + "journey/1?region=1&from=104&to=107&date="
                + LocalDate.now().plusDays(1) + "&time=12:00&b=1&a=9")));
        Host.follow(screen);
        return (Activity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).stream()
                .filter(JourneyDetailsActivity.class::isInstance).findFirst().get();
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
}
