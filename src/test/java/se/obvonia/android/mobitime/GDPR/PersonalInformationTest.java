package se.obvonia.android.mobitime.GDPR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity;
import se.obvonia.android.mobitime.GDPR.Models.Agreement;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.net.XConnector;
import se.obvonia.standin.Host;
import se.obvonia.standin.PersonalData;
import se.obvonia.standin.StandInApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class PersonalInformationTest {

    private PersonalData server;

    @Before
    public void publishPolicyAndSaveRegion() {
        server = StandInApplication.server.personalData;
        server.putPolicy(1, "gdpr.txt", "We keep your tickets.");
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 1);
    }

    @Test
    public void startAsksForTheAgreementGoesOnOnceAgreedAndAsksAgainWhenThePolicyChanges() {
        Activity screen = Host.launch(SplashActivity.class);
        assertState(PersonalInformationActivity.PI_STATE.KNOWN_NO_AGREEMENT, screen);
        RecyclerView policies = screen.findViewById(R.id.regionPolicies);
        assertEquals(Arrays.asList("Mittkusten - " + s(R.string.tr_16_842)), Host.rows(policies));
        assertFalse(screen.findViewById(R.id.btnContinue).isEnabled());

        policies.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        policies.layout(0, 0, 480, 800);
        policies.findViewHolderForAdapterPosition(0).itemView.performClick();
        screen = Host.follow(screen);
        assertEquals("We keep your tickets.", ((TextView) screen.findViewById(R.id.infoText)).getText().toString());
        screen.onBackPressed();

        tap(screen, R.id.tvCheckbox);
        tap(screen, R.id.btnContinue);
        screen = Host.follow(screen);
        assertTrue(screen instanceof PlanTripActivity);
        assertEquals(1, ((ActivityX) screen).getRegionID());

        server.putPolicy(1, "gdpr.txt", "We keep your tickets and journeys.");
        screen = Host.launch(SplashActivity.class);
        assertState(PersonalInformationActivity.PI_STATE.KNOWN_UPDATE_AGREEMENT, screen);
        tap(screen, R.id.btnContinue);
        assertTrue(Host.follow(screen) instanceof PlanTripActivity);
        assertTrue(Host.launch(SplashActivity.class) instanceof PlanTripActivity);
    }

    @Test
    public void requestingMyDataSendsItToAValidAddressOnly() {
        Activity screen = openPersonalData();
        assertState(PersonalInformationActivity.PI_STATE.KNOWN, screen);
        tap(screen, R.id.btnContinue);
        screen = Host.follow(screen);

        EditText email = screen.findViewById(R.id.etEmail);
        email.setText("anna.example");
        assertFalse(screen.findViewById(R.id.btnGetData).isEnabled());
        tap(screen, R.id.btnGetData);
        assertEquals(s(R.string.tr_16_784), ((TextInputLayout) screen.findViewById(R.id.tillayout)).getError().toString());

        email.setText("anna@example.com");
        tap(screen, R.id.btnGetData);
        screen = Host.follow(screen);

        assertEquals(1, server.outbox.size());
        assertEquals("anna@example.com", server.outbox.get(0).to);
        assertTrue(server.outbox.get(0).text.contains("Agreed to 1/0/gdpr.txt"));
        assertTrue(((TextView) screen.findViewById(R.id.history)).getText().toString().contains("Personal data sent to anna@example.com"));
    }

    @Test
    public void deletingMyDataLeavesNothingAndTheAppStartsAfresh() {
        Activity screen = openPersonalData();
        tap(screen, R.id.tvDelete);
        screen = Host.follow(screen);
        tap(screen, R.id.subText);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen = Host.follow(screen);

        assertFalse(server.holds(XConnector.getExtraParam("uuid")));
        assertState(PersonalInformationActivity.PI_STATE.KNOWN_NO_AGREEMENT, screen);
    }

    @Test
    public void agreementsAreNeededOnlyWhenRequiredAndUpdatesOnlyForChangedAgreedOnes() {
        ResourceAgreement open = agreement(1, new byte[] {1}, null);
        ResourceAgreement current = agreement(2, new byte[] {2}, new byte[] {2});
        ResourceAgreement changed = agreement(3, new byte[] {3}, new byte[] {4});

        GDPRResourceAgreement optional = new GDPRResourceAgreement(new Vector<>(Arrays.asList(open, current, changed)), false);
        assertNull(optional.agreementNeeded(false));
        assertEquals(Arrays.asList(open), optional.agreementNeeded(true));
        assertEquals(Arrays.asList(changed), optional.getUpdateNeeded());

        GDPRResourceAgreement required = new GDPRResourceAgreement(new Vector<>(Arrays.asList(current)), true);
        assertNull(required.agreementNeeded(false));
        assertNull(required.getUpdateNeeded());
    }

    private static ResourceAgreement agreement(int region, byte[] checksum, byte[] agreed) {
        ResourceAgreement resourceAgreement = new ResourceAgreement(new ResourceIdentifier(region, 0, "gdpr.txt"), checksum, "Region " + region);
        if (agreed != null) {
            resourceAgreement.agreement = new Agreement();
            resourceAgreement.agreement.checksum = agreed;
        }
        return resourceAgreement;
    }

    // Agrees at the start, then opens Personal data among the drawer's tools
    private static Activity openPersonalData() {
        Activity screen = Host.launch(SplashActivity.class);
        tap(screen, R.id.tvCheckbox);
        tap(screen, R.id.btnContinue);
        screen = Host.drawer(Host.follow(screen), s(R.string.tr_16_596));
        ListView tools = screen.findViewById(android.R.id.list);
        List<String> rows = Host.rows(tools);
        tools.performItemClick(null, rows.indexOf(s(R.string.tr_16_841)), 0);
        return Host.follow(screen);
    }

    private static void assertState(PersonalInformationActivity.PI_STATE state, Activity screen) {
        assertTrue(screen instanceof PersonalInformationActivity);
        assertEquals(state, ((PersonalInformationActivity) screen).state);
    }

    // A user's tap, a while after the last one
    private static void tap(Activity screen, int id) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(id).performClick();
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
