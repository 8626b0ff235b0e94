/*
 * Decides which screen the app opens on at launch, then finishes itself. When it is the task root,
 * it may first offer the overlay-permission settings screen, at most once per 30 days. It then
 * loads app properties and regions on background threads and waits out a short splash delay. It
 * checks GDPR agreements and, on the UI thread, picks the stored region, the built-in default or a
 * -1 placeholder. It builds the start intent from the region's feature bits and a stored starting
 * point, sending it through a personal-information screen first when agreements are pending. The
 * static helpers read and write that starting point and build start intents for other activities.
 */
package se.obvonia.android.mobitime;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Vector;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.RunSafe;
import se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity;
import se.obvonia.android.mobitime.GDPR.GDPRResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.UrbanTickets.Activities.BuyUrbanTicketActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Activities.SwitchRegionActivity;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.TicketBlobbService.TicketBlobbService;

public class SplashActivity extends AppCompatActivity
{
    /**
     * Preferences file and key that hold the feature value of the last start screen;
     * getStartingPoint reads it and updateSharedPrefsInt writes it.
     */
    public static final String BACKPRESS_STORE = "backpress_store";
    public static final String BACKPRESS_KEY = "backpress_key";
    /**
     * Intent extra that, when true, makes startLoad kill the app's other processes before loading.
     */
    public static final String SHOULD_KILL = "should_kill";

    /**
     * Carries the planner feature chosen by getPlannerStartingFeature to PlanTripActivity.
     */
    public static final String EXTRA_REQUEST_STARTINGPOINT = "extra_request_startingpoint";
    private boolean shouldKill;

    private static final String KEY_LAST_OVERLAY_CHECK = "key_last_overlay_check";

    /**
     * 30*24*60*60*1000 is 2,592,000,000, which is beyond int range, so the L on the first factor
     * keeps the whole product in long arithmetic.
     */
    private static final long DURATION_BETWEEN_CHECKS = 30L * 24 * 60 * 60 * 1000; // 30 days

    /**
     * Written on a background thread inside continueLoad.
     */
    private List<Region> regions;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        shouldKill = getIntent().getBooleanExtra(SHOULD_KILL, false);

        // When something already sits beneath this activity in the task, the splash closes at once
        // and loads nothing.
        if (!isTaskRoot())
            finish();
        else
            try
            {
                // Both outcomes pass through the catch: the else throws on purpose so the catch
                // calls startLoad, and any error while checking or showing the dialog also ends in
                // startLoad. On the dialog path, startLoad runs only through the Runnable, while
                // opening settings continues through onActivityResult.
                if (!MobiTimeApplication.canDrawOverlays(this) && shouldAskIfCanDrawOverlays())
                {
                    askIfCanDrawOverlays(this, REQUEST_DRAW_OVERLAY, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            startLoad();
                        }
                    });
                }
                else
                    throw new Exception("Start load");
            }
            catch (Throwable t)
            {
                startLoad();
            }
    }

    /**
     * Returns true at most once per 30-day window and records the time before returning, so each
     * true answer counts as a check even if no dialog follows. With nothing stored, the default 0
     * makes the first call true.
     */
    public static boolean shouldAskIfCanDrawOverlays()
    {
        long lastTimeChecked = ActivityX.<Long>readFromPrefs(KEY_LAST_OVERLAY_CHECK, 0L);

        long currentTime = System.currentTimeMillis();
        if (lastTimeChecked + DURATION_BETWEEN_CHECKS <= currentTime)
        {
            ActivityX.saveToPrefs(KEY_LAST_OVERLAY_CHECK, currentTime);
            return true;
        }
        else
            return false;
    }

    /**
     * Matched in onActivityResult to resume start-up after the settings screen closes.
     */
    public static final int REQUEST_DRAW_OVERLAY = 24;

    public static void askIfCanDrawOverlays(final Activity act, final int requestCode)
    {
        askIfCanDrawOverlays(act, requestCode, null);
    }

    /**
     * The positive button opens this package's overlay-permission settings for a result. If that
     * screen cannot be started, the negative callback runs instead, so start-up still continues.
     */
    public static void askIfCanDrawOverlays(final Activity act, final int requestCode, final Runnable onNegativeClick)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.Dialog_Theme);
        builder.setMessage(R.string.tr_16_772);
        builder.setPositiveButton(R.string.tr_0_0, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
                try
                {
                    act.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                          Uri.parse("package:" + act.getPackageName())),
                                               requestCode);
                }
                catch (Exception e)
                {
                    if (onNegativeClick != null)
                        onNegativeClick.run();
                }
            }
        });
        builder.setNegativeButton(R.string.tr_0_5, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
                if (onNegativeClick != null)
                    onNegativeClick.run();
            }
        });
        // Back or an outside tap cannot dismiss the dialog, because that would run neither button
        // and start-up would stall.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the button only once the dialog is shown, so this must follow show().
        RunSafe.setDebugContentDescription(R.string.runsafe_cancel, dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
    }

    /**
     * Only this path, taken after the settings screen returns, also starts TicketBlobbService
     * before loading.
     */
    private void onStartUp()
    {
        startService(new Intent(this, TicketBlobbService.class));
        startLoad();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Continues the same way whatever the result code, whether or not permission was granted.
        if (requestCode == REQUEST_DRAW_OVERLAY)
            onStartUp();
    }

    public static int getStartingPoint(Context context, int defaultValue)
    {
        return ActivityX.<Integer>readSharedPrefsInt(context, BACKPRESS_STORE, BACKPRESS_KEY, defaultValue);
    }

    public static int getStartingPoint(Context context)
    {
        return ActivityX.<Integer>readSharedPrefsInt(context, BACKPRESS_STORE, BACKPRESS_KEY);
    }

    public static void updateStartingPoint(final int value)
    {
        updateSharedPrefsInt(MobiTimeApplication.instance.getApplicationContext(), BACKPRESS_STORE, BACKPRESS_KEY, value);
    }

    /**
     * commit writes synchronously, so a getStartingPoint call right after sees the new value.
     */
    public static void updateSharedPrefsInt(Context context, String store, String key, int value)
    {
        SharedPreferences.Editor prefEditor = context.getSharedPreferences(store, MODE_PRIVATE).edit();
        prefEditor.putInt(key, value);
        prefEditor.commit();
    }

    /**
     * Runs off the UI thread; the start time is taken after the optional process kill, so that
     * work is not counted against the splash delay.
     */
    protected void startLoad()
    {
        Async.startWithRunnable(() -> {
            if (shouldKill)
                killProcessesAround();

            final long startTime = System.currentTimeMillis();
            final AppProperties appProperties = loadAppProperties();
            continueLoad(startTime, appProperties.popupLinkMessage);
        });
    }

    /**
     * A load failure is only logged; the shared instance is returned anyway, in whatever state
     * load left it.
     */
    private AppProperties loadAppProperties()
    {
        AppProperties appProperties = AppProperties.instance();
        try
        {
            appProperties.load();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return appProperties;
    }

    private void continueLoad(long startTime, PopupLinkMessage popupLinkMessage)
    {
        Async.startWithRunnable(() -> {
            final List<Region> regions = Region.getRegions(MobiTimeDBOpenHelper.getInstance());
            this.regions = regions;

            long sinceStart = System.currentTimeMillis() - startTime;

            // Example with SPLASH_DELAY 200: a 50 ms load waits 150 ms more; a 300 ms load gives
            // |200-300| = 100 and still waits 100 ms; a 500 ms load gives 300, which is capped to
            // 200.
            long timeToWait = Math.abs(SPLASH_DELAY - sinceStart);
            if (timeToWait > SPLASH_DELAY)
                timeToWait = SPLASH_DELAY;

            try
            {
                Thread.sleep(timeToWait);
            }
            catch (final InterruptedException e)
            {
            }
            GDPRResourceAgreement gdrpAgreements = GDPRResourceAgreement.instanceAndLoadAgreements();
            Vector<ResourceAgreement> agreementNeeded = gdrpAgreements.agreementNeeded(false);
            // A non-null agreementNeeded yields an empty update list; getUpdateNeeded is consulted
            // only when no agreement is needed.
            Vector<ResourceAgreement> updateNeeded   = (agreementNeeded == null ? gdrpAgreements.getUpdateNeeded() : new Vector<>());

            Async.runOnUiThread(() -> {
                // Region fallback chain: the stored id, then the id in the regionid string
                // resource, then a -1 placeholder. The placeholder clears the recent ticket code
                // and stores -1, so getStartActivityForRegion routes to SwitchRegionActivity.
                final int regionId = ActivityX.<Integer>readSharedPrefsInt(SplashActivity.this, "pref_file_main", "key_region", -1);
                Region region = findRegion(regions, regionId);
                if (region == null)
                {
                    int regionIdInt = Integer.parseInt(MobiTimeApplication.instance.getApplicationContext().getString(R.string.regionid));
                    region = SplashActivity.findRegion(regions, regionIdInt);
                    if (region == null)
                    {
                        region = new Region(-1);
                        ActivityX.saveToPreferences(SplashActivity.this, "recent_cache_store", "recent_ticketCode", null);
                        ActivityX.<Integer>saveToPreferences(SplashActivity.this, "pref_file_main", "key_region", -1);
                    }
                }

                Intent intent = getStartActivityForRegion(region);
                intent.putExtra("key_popup_link_message", popupLinkMessage);
                // Both agreement screens are skipped when the region's id is -1. Otherwise the
                // start intent is handed on to the personal-information screen, and the popup
                // extra is set again on the intent getIntent returns.
                if (agreementNeeded != null && region.id != -1)
                {
                    intent = PersonalInformationActivity.getIntent(SplashActivity.this, gdrpAgreements, agreementNeeded, region, intent,
                                                   PersonalInformationActivity.PI_STATE.KNOWN_NO_AGREEMENT, false);
                    intent.putExtra("key_popup_link_message", popupLinkMessage);
                    startActivity(intent);
                    SplashActivity.this.finish();
                }
                else if (updateNeeded != null && region.id != -1)
                {
                    intent = PersonalInformationActivity.getIntent(SplashActivity.this, gdrpAgreements, updateNeeded, region, intent,
                                    PersonalInformationActivity.PI_STATE.KNOWN_UPDATE_AGREEMENT, false);
                    intent.putExtra("key_popup_link_message", popupLinkMessage);
                    startActivity(intent);
                    SplashActivity.this.finish();
                }
                else
                {
                    startActivity(intent);
                    LogUtils.d("Finishing splashActivity");
                    SplashActivity.this.finish();
                }
            });
        });
    }

    /**
     * Matches on regionId and skips null entries; returns null for a null list or when nothing
     * matches.
     */
    public static Region findRegion(final List<Region> regions, int id)
    {
        if (regions != null)
            for (final Region reg : regions)
            {
                if (reg != null)
                    if (reg.regionId == id)
                        return reg;
            }
        return null;
    }

    /**
     * Returns the first of 8196, 512 and 1 that regionHasFeature accepts for features, checked in
     * that order, or 0 when none does.
     */
    public static int getPlannerStartingFeature(int features)
    {
        if (ActivityX.regionHasFeature(features, 8196))
            return 8196;
        else if (ActivityX.regionHasFeature(features, 512))
            return 512;
        else if (ActivityX.regionHasFeature(features, 1))
            return 1;

        return 0;
    }

    public Intent getStartActivityForRegion(Region region)
    {
        return getStartActivityForRegion(this, region);
    }

    /**
     * A stored starting point replaces the region's features only when the two share a bit.
     * Example: features 8192|2048 = 10240 with starting point 2048 gives 2048, so
     * TicketWizardActivity opens; with starting point 0 the AND is 0, the full features stay, and
     * 8192, checked first, picks the planner. The chosen value is saved back as the new starting
     * point.
     */
    public static Intent getStartActivityForRegion(Activity act, Region region)
    {
        int regionFeatures = region.features;
        int startingPoint = getStartingPoint(act);

        Intent intent;
        if (region.regionId != -1)
        {
            int features = regionFeatures;
            if ((regionFeatures & startingPoint) != 0)
                features = startingPoint;

            if (ActivityX.regionHasFeature(features, 8192) )
            {
                intent = new Intent(act, PlanTripActivity.class);

                int feature = getPlannerStartingFeature(features);
                intent.putExtra(EXTRA_REQUEST_STARTINGPOINT, feature);
                updateSharedPrefsInt(act, BACKPRESS_STORE, BACKPRESS_KEY, feature);
            }
            else if (ActivityX.regionHasFeature(features, 2048))
            {
                intent = new Intent(act, TicketWizardActivity.class);
                updateSharedPrefsInt(act, BACKPRESS_STORE, BACKPRESS_KEY, 2048);
            }
            else
            {
                intent = new Intent(act, PlanTripActivity.class);

                int feature = getPlannerStartingFeature(features);
                intent.putExtra(EXTRA_REQUEST_STARTINGPOINT, feature);
                updateSharedPrefsInt(act, BACKPRESS_STORE, BACKPRESS_KEY, feature);
            }

            intent.putExtra("key_region_id", region.regionId);
            intent.putExtra("key_region", region);

            intent.putExtra("key_is_root", true);
        }
        else
        {
            intent = new Intent(act, SwitchRegionActivity.class);
            intent.putExtra("key_reload", false);
            intent.putExtra("key_from_splash", true);

            intent.putExtra("key_region_id", region.regionId);
            intent.putExtra("key_region", region);
        }
        return intent;
    }

    /**
     * Same selection as getStartActivityForRegion but without saving the starting point, setting
     * key_is_root or handling regionId -1. The startingPoint > 0 guard matters: -1 has every bit
     * set, so it would otherwise pass the AND and replace the features. For 0x800 (2048), a stored
     * branch other than "ticketwizard" opens BuyUrbanTicketActivity.
     */
    public static Intent getStartingActivity(Activity act, Region region)
    {
        int regionFeatures = region.features;
        int startingPoint = getStartingPoint(act);

        int features = regionFeatures;
        if (startingPoint > 0 && (regionFeatures & startingPoint) != 0)
            features = startingPoint;

        final Intent intent;

        if ((features & 0x800) != 0)
        {
            String urbanTicketBranch = ActivityX.<String>readFromPrefs("key_urban_ticket_branch", "ticketwizard");
            intent = ("ticketwizard".equals(urbanTicketBranch)) ? new Intent(act, TicketWizardActivity.class) : new Intent(act, BuyUrbanTicketActivity.class);
        }
        else
        {
            intent = new Intent(act, PlanTripActivity.class);
            final int feature = getPlannerStartingFeature(features);
            intent.putExtra(EXTRA_REQUEST_STARTINGPOINT, feature);
        }

        intent.putExtra("key_region_id", region.regionId);
        intent.putExtra("key_region", region);
        return intent;
    }

    /**
     * Kills every running process whose name starts with the application's process name, except
     * the one hosting this activity, so suffixed processes such as "app:sync" are stopped while
     * this one survives.
     */
    private void killProcessesAround()
    {
        try
        {
            final ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

            final String applicationProcessName = getApplicationInfo().processName;
            final String activityProcessName = getPackageManager().getActivityInfo(getComponentName(), 0).processName;

            for (final ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses())
            {
                if (process.processName.startsWith(applicationProcessName) && !process.processName.equals(activityProcessName))
                    android.os.Process.killProcess(process.pid);
            }
        }
        catch (NullPointerException | PackageManager.NameNotFoundException e)
        {
            // A null process list or process name ends the loop early and is only logged.
            e.printStackTrace();
        }
    }

    /**
     * Minimum splash time in milliseconds, used by continueLoad's wait calculation.
     */
    private static final long SPLASH_DELAY = 200L;
}
