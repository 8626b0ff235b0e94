/*
 * Wipes the app's local data and restarts the app. On creation it shows a plain layout and, on
 * background threads, kills the app's other running processes, deletes every entry of the app data
 * directory except lib, and then launches SplashActivity in a fresh task. Back presses are ignored
 * while this runs, and the region passed in through getIntent is used only for theming.
 */
package se.obvonia.android.mobitime.GDPR.Activities;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import butterknife.ButterKnife;

import java.io.File;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityXBase;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class DeletePersonalInformationActivity extends ActivityXBase {

    /**
     * Builds the launch intent; the region goes in both as its id and as the whole object, under
     * the same extra keys PersonalInformationActivity.getIntent writes.
     */
    public static Intent getIntent(Context context, Region region) {
        Intent intent = new Intent(context, DeletePersonalInformationActivity.class);
        intent.putExtra("key_region_id", region.regionId);
        intent.putExtra("key_region", region);
        return intent;
    }

    /**
     * Empty and without the super call, which is why the lint check is suppressed; back presses
     * and the home button, which routes here through onOptionsItemSelected, therefore do nothing.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onThemeChange(getRegion());
        setContentView(R.layout.fragment_layout);
        ButterKnife.bind(this);
        // The wipe starts as soon as the screen is created; confirmation is asked earlier, in
        // PersonalInformationActivity.onShowDeleteDialog.
        delete();
    }

    //region Lifecycle

    @Override
    protected void onResume() {
        super.onResume();
    }

    //endregion

    //region Options Menu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //endregion

    //region Logic

    private void delete() {
        // Shows the loading animation, then queues the reset off the UI thread; an exception
        // thrown while scheduling it is only printed.
        Async.startLoadingAnimation(this);
        Async.startWithRunnable(() -> {
            try{
                clearApplicationDataAndReset(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs on its own background task in this order: kill sibling processes, delete data, then
     * start SplashActivity on the UI thread. If this activity's own component cannot be looked up,
     * it returns before anything is deleted.
     */
    public void clearApplicationDataAndReset(final Context context) {
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    killProcessesAround();
                } catch (PackageManager.NameNotFoundException e) {
                    return;
                }
                clearData(context);
                Async.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, SplashActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes every activity of the existing
                        // task, so the app starts over from SplashActivity; the should_kill extra
                        // is passed along to it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("should_kill", true);
                        context.startActivity(intent);
                    }
                });
            }
        });
    }

    /**
     * Kills each running process whose name starts with the app's process name, except the process
     * hosting this activity. For example, with an app process named com.example.app, a process
     * named com.example.app:sync is killed.
     */
    private void killProcessesAround() throws PackageManager.NameNotFoundException {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        String pkgName = getApplicationInfo().processName;
        String activityName = getPackageManager().getActivityInfo(getComponentName(), 0).processName;
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (!info.processName.startsWith(pkgName)) {
                continue;
            }
            if (info.processName.equals(activityName)) {
                continue;
            }
            android.os.Process.killProcess(info.pid);
        }
    }

    /**
     * The parent of the cache directory is the app's private data directory. Each entry in it
     * except lib, such as the databases and shared_prefs folders, is handed to deleteFile.
     */
    private void clearData(Context context) {
        File cache = context.getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteFile(new File(appDir, s));
                }
            }
        }
    }

    /**
     * Recursively deletes the plain files below the given path. It returns true only if every file
     * delete succeeded, so one failure anywhere makes the result false; a null file counts as
     * success.
     */
    private boolean deleteFile(File file) {
        boolean result = true;
        if (file != null) {
            if (file.isDirectory()) {
                String[] children = file.list();
                for (String child : children) {
                    boolean success = deleteFile(new File(file, child));
                    if (success && result) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            } else {
                result = file.delete();
            }
        }
        return result;
    }

    //endregion
}
