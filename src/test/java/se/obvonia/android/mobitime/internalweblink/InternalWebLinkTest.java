package se.obvonia.android.mobitime.internalweblink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.internalweblink.Activities.InternalWebViewActivity;
import se.obvonia.standin.Host;
import se.obvonia.standin.StandInApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class InternalWebLinkTest {

    @Test
    public void aRegionsInternalWebLinkOpensInTheAppUnderItsLabel() {
        ActivityX.saveToPreferences(RuntimeEnvironment.getApplication(), "pref_file_main", "key_region", 2);

        Activity web = Host.drawer(Host.launch(SplashActivity.class), "Travel info");

        assertTrue(web instanceof InternalWebViewActivity);
        assertEquals("Travel info", ((ActivityX) web).getSupportActionBar().getTitle());
        assertEquals("https://d0.mobitime.test/info", shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
    }
}
