package se.obvonia.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;

/**
 * The app as tests and the launcher run it (@Config(application = StandInApplication.class)): starts a stand-in
 * server, gives the device its ANDROID_ID, and points the "basehost" app property at it before MobiTimeApplication reads its settings, so that the
 * app's own XConnector reaches the server through its settings alone; stops the server after the test.
 * Its user has seen the introduction (IntroductionActivity) that a first start shows, unless a test clears "introduction_store".
 */
public class StandInApplication extends MobiTimeApplication implements TestLifecycleApplication {

    public static StandInServer server;

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        resetStatic(MobiTimeDBOpenHelper.class, "instance");
        server = StandInServer.start();
        getSharedPreferences("introduction_store", MODE_PRIVATE).edit().putInt("introduction_key_show", 1).commit();
        addProperty(this, AppProperties.PROPERTY_BASEHOST, server.getBaseHost());
        addPlayServicesVersion();
        super.onCreate();
    }

    // What the manifest merger adds from play-services-basement's manifest, and this build's aapt does not merge
    private void addPlayServicesVersion() {
        ApplicationInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putInt("com.google.android.gms.version", getResources().getInteger(R.integer.google_play_services_version));
    }

    // What a new process starts without: the database helper that an earlier test's app opened
    private static void resetStatic(Class<?> owner, String field) {
        try {
            Field instance = owner.getDeclaredField(field);
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        server.stop();
    }
}
