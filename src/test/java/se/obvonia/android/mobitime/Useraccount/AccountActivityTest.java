package se.obvonia.android.mobitime.Useraccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.Useraccount.Fragments.LoginFragment;
import se.obvonia.android.mobitime.Useraccount.Fragments.SignupAttributeFragment;
import se.obvonia.android.mobitime.Useraccount.Fragments.UserAccountRegisterFragment;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountException;
import se.obvonia.android.mobitime.Useraccount.Requests.UserAccountRequests;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.standin.Host;
import se.obvonia.standin.StandInApplication;
import se.obvonia.standin.UserAccounts;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class AccountActivityTest {

    private static final String ANNA_PHONE = "0701234567";
    private static final String ANNA_EMAIL = "anna.lind@example.se";

    @Test
    public void signUpVerifiesThePhoneNumberAndTheEmailAddressOfTheNewAccount() {
        Activity screen = click(openAccount(), R.id.btnSignup);
        screen = click(screen, R.id.btnContinue);
        screen = verify(screen, send(screen, "0709876543"));
        assertTrue(page(screen) instanceof SignupAttributeFragment);
        assertTrue(texts(screen).contains(s(R.string.tr_16_804)));

        screen = click(screen, R.id.btnContinue);
        screen = verify(screen, send(screen, "nils@example.se"));
        screen = click(screen, R.id.btnContinue);

        assertTrue(page(screen) instanceof UserAccountRegisterFragment);
        assertEquals(Arrays.asList("0709876543", s(R.string.tr_16_804), "nils@example.se", s(R.string.tr_16_804)), texts(screen).subList(1, 5));
        assertTrue(AccountActivity.getUserSession().isLoggedIn());
    }

    @Test
    public void logInWithAVerifiedNumberShowsTheAccount() {
        Activity screen = logIn();

        assertTrue(page(screen) instanceof UserAccountRegisterFragment);
        assertEquals(Arrays.asList(ANNA_PHONE, s(R.string.tr_16_804), ANNA_EMAIL, s(R.string.tr_16_804), s(R.string.tr_16_642)), texts(screen).subList(1, 6));
    }

    @Test
    public void theSessionIsKeptAcrossARestartUntilLoggedOut() throws Exception {
        logIn();
        UserSession session = AccountActivity.getUserSession();

        Activity screen = Host.launch(SplashActivity.class);
        assertEquals(Arrays.asList(s(R.string.tr_16_639) + ": " + ANNA_PHONE, s(R.string.tr_34_1) + ": " + ANNA_EMAIL),
                Host.texts(screen.findViewById(R.id.loginlayout)));
        screen = click(screen, R.id.loginlayout);
        assertTrue(page(screen) instanceof UserAccountRegisterFragment);

        screen.findViewById(R.id.btnLogout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        screen = Host.follow(screen);

        assertTrue(page(screen) instanceof LoginFragment);
        assertFalse(AccountActivity.getUserSession().isLoggedIn());
        try {
            UserAccountRequests.getUserAccount(session, 1);
            throw new AssertionError("The server still knows the session");
        } catch (UserAccountException e) {
            assertEquals(0xBC0, e.code);
        }
    }

    @Test
    public void aMalformedOrEmptyFieldGetsTheInputPatternMessageAndSendsNothing() {
        Activity screen = openAccount();
        TextInputLayout field = screen.findViewById(R.id.tillayout);

        enter(screen, "07012");
        screen.findViewById(R.id.btn_login).performClick();
        assertEquals(s(R.string.tr_16_42), field.getError().toString());

        screen.findViewById(R.id.changeAttribute).performClick();
        enter(screen, "anna.lind@example");
        screen.findViewById(R.id.btn_login).performClick();
        assertEquals(s(R.string.tr_16_784), field.getError().toString());

        enter(screen, "");
        screen.findViewById(R.id.btn_login).performClick();
        Host.follow(screen);
        assertNull(field.getError());
        assertNull(UserAccounts.inbox("07012"));
        assertNull(UserAccounts.inbox("anna.lind@example"));
    }

    @Test
    public void aWrongCodeGetsTheServersMessageAndNoSession() {
        Activity screen = openAccount();
        String link = UserAccounts.inbox(send(screen, ANNA_PHONE, R.id.btn_login));

        open(screen, link.replaceAll("token=\\d+", "token=000000x"));

        assertEquals("Wrong verification code.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(AccountActivity.getUserSession().isLoggedIn());
    }

    @Test
    public void signingUpWithANumberOfAnotherAccountOffersToLogInWithIt() {
        Activity screen = click(click(openAccount(), R.id.btnSignup), R.id.btnContinue);
        send(screen, ANNA_PHONE);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ANNA_PHONE + " already belongs to an account.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        screen = Host.follow(screen);

        assertTrue(page(screen) instanceof LoginFragment);
        assertEquals(ANNA_PHONE, ((EditText) screen.findViewById(R.id.etValue)).getText().toString());
        assertNull(UserAccounts.inbox(ANNA_PHONE));
    }

    private static Activity logIn() {
        Activity screen = openAccount();
        return verify(screen, send(screen, ANNA_PHONE, R.id.btn_login));
    }

    /** The account screen as the drawer's user layout opens it in the first region. */
    private static Activity openAccount() {
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 1);
        return click(Host.launch(SplashActivity.class), R.id.loginlayout);
    }

    private static String send(Activity screen, String value) {
        enter(screen, value);
        screen.findViewById(R.id.imageState).performClick();
        Host.follow(screen);
        return value;
    }

    private static String send(Activity screen, String value, int button) {
        enter(screen, value);
        click(screen, button);
        return value;
    }

    /** Follows the link that the server sent to the address, as the phone or mail app opens it. */
    private static Activity verify(Activity screen, String address) {
        return open(screen, UserAccounts.inbox(address));
    }

    private static Activity open(Activity screen, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setComponent(intent.resolveActivity(screen.getPackageManager()));
        screen.startActivity(intent);
        return Host.follow(screen);
    }

    private static void enter(Activity screen, String value) {
        ((EditText) screen.findViewById(R.id.etValue)).setText(value);
    }

    private static Activity click(Activity screen, int id) {
        View view = screen.findViewById(id);
        view.performClick();
        return Host.follow(screen);
    }

    private static Fragment page(Activity screen) {
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static List<String> texts(Activity screen) {
        return Host.texts(page(screen).getView());
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
