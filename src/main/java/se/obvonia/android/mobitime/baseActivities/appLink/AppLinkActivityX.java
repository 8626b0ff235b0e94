/*
 * Resolves the current region before handing an incoming intent to handleIntent. onCreate reads
 * the saved region, falls back to the region id resource, and goes to the splash screen if neither
 * gives one; otherwise it may first ask for permission to draw overlays, with request code 24,
 * before calling handleRegions. handleRegions loads app properties when this activity is the task
 * root, reads the region list on a worker thread, and then on the UI thread picks the matching
 * region, applies it through setNewRegion and passes the launching intent to handleIntent.
 * Subclasses override handleIntent to act on the link.
 */
package se.obvonia.android.mobitime.baseActivities.appLink;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.TicketBlobbService.TicketBlobbService;

public class AppLinkActivityX extends ActivityX {
    protected int currentRegion;
    protected List<Region> regions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means no region has been saved.
        currentRegion = readSharedPrefsInt(this, "pref_file_main", "key_region", -1);

        if (currentRegion == -1) {
            try {
                String regionIdStr =
                        MobiTimeApplication.instance.getApplicationContext().getString(R.string.regionid);
                currentRegion = Integer.parseInt(regionIdStr);
            } catch (Exception ex) {
            }
            if (currentRegion == -1) {
                navigateSplash();
                return;
            }
        }
        try {
            if (MobiTimeApplication.canDrawOverlays(this) || !SplashActivity.shouldAskIfCanDrawOverlays())
                throw new Exception("Start load");
            SplashActivity.askIfCanDrawOverlays(this, 24, new Runnable() {
                @Override
                public void run() {
                    handleRegions();
                }
            });
        } catch (Throwable t) {
            handleRegions();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent that arrives before any region was resolved goes to splash; otherwise it is
        // handled directly, without reloading regions.
        if (currentRegion == -1) {
            navigateSplash();
            return;
        }
        handleIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 24 is the overlay question asked in onCreate; whatever the result code, the
        // service setup and region loading both start.
        if (requestCode == 24) {
            createTicketBlobbService();
            handleRegions();
        }
    }

    private void handleRegions() {
        startThreadWithRunnable(new Runnable() {
            @Override
            public void run() {
                if (isTaskRoot()) {
                    AppProperties properties = AppProperties.instance();
                    try {
                        properties.load();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                MobiTimeDBOpenHelper helper = MobiTimeDBOpenHelper.getInstance();
                regions = Region.getRegions(helper);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Region region = findRegion(regions, currentRegion);
                        if (region == null)
                            region = new Region(-1);
                        setNewRegion(region);
                        handleIntent(getIntent());
                    }
                });
            }
        }, true);
    }

    protected void setNewRegion(final Region region) {
        // Only a task-root activity stores the region in preferences, but the region is applied to
        // the UI in every case.
        if (isTaskRoot() && region != null)
            saveToPreferences(MobiTimeApplication.instance.getBaseContext(), "pref_file_main", "key_region",
                    region.regionId);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppLinkActivityX.this.updateRegion(region);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void handleIntent(Intent intent) {

    }

    @Override
    protected void createTicketBlobbService() {
        // Without overlay permission, neither the service start nor the base setup runs.
        if (!MobiTimeApplication.canDrawOverlays(this))
            return;
        if (isTaskRoot()) {
            Intent startIntent = new Intent(this, TicketBlobbService.class);
            startService(startIntent);
        }
        super.createTicketBlobbService();
    }
}
