package se.obvonia.android.mobitime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.standin.Host;
import se.obvonia.standin.StandInApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class PopupLinkMessageTest {

    @Test
    public void theProgramInfosMessageIsShownOnceWithItsLinks() {
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 1);
        Activity screen = Host.launch(SplashActivity.class);
        View popup = popup(screen).getView();
        assertEquals(Arrays.asList("New fares from 1 January.", "Fares"), Host.texts(popup));

        ((ViewGroup) popup.findViewById(R.id.buttonGroup)).getChildAt(0).performClick();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://d0.mobitime.test/fares", link.getDataString());

        Activity next = Host.drawer(screen, RuntimeEnvironment.getApplication().getString(R.string.tr_16_201));
        assertNull(popup(next));
    }

    private static DialogFragment popup(Activity screen) {
        return (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(ActivityX.KEY_POPUP_LINK_MESSAGE);
    }
}
