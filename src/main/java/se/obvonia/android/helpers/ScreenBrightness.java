/*
 * Snapshots the system brightness and brightness mode, raises the screen to full manual
 * brightness, and later writes the snapshot back, provided the app can write system settings.
 * getCurrentBrightnessSettings creates the UserSettings snapshot that tryTurnTheLightsOn and
 * tryTurnTheLightsOff both take. askPermissionIfNeeded shows a dialog leading to the system
 * permission screen, unless a refusal is stored in the global PbDB preference that
 * userRefusedPermission caches in a static field.
 */
package se.obvonia.android.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import java.io.Serializable;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;

public class ScreenBrightness {

    /**
     * Three states: null means the value has not yet been read from PbDB. setUserRefusedPermission
     * resets it to null so the next read picks up the stored value.
     */
    private static Boolean userRefusedPermission;

    private static boolean userRefusedPermission() {
        if (userRefusedPermission == null) {
            userRefusedPermission = new PbDB(MobiTimeApplication.instance, PbDB.NAME.GLOBAL).getBoolean("key_code_write_settings_permission", false);
        }
        return userRefusedPermission;
    }

    public static void setUserRefusedPermission(boolean value) {
        PbDB pbDB = new PbDB(MobiTimeApplication.instance, PbDB.NAME.GLOBAL);
        pbDB.putBoolean("key_code_write_settings_permission", value);
        pbDB.commit();
        userRefusedPermission = null;
    }

    public static void askPermissionIfNeeded(final Activity context) {
        // If the permission is already granted, nothing is shown. A stored refusal also suppresses
        // the dialog.
        if (!Settings.System.canWrite(context)) {
            if (userRefusedPermission()) {
                return;
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.Dialog_Theme);
            alert.setMessage(R.string.tr_16_835);
            alert.setPositiveButton(R.string.tr_0_0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        // 3713 is the request code the activity receives back in onActivityResult.
                        context.startActivityForResult(intent, 3713);
                    } catch (Exception e) {
                        LogUtils.print_stacktrace(e);
                    }
                }
            });
            // Declining only dismisses the dialog. No refusal is recorded, so the dialog appears
            // again on the next call unless setUserRefusedPermission(true) has been called.
            alert.setNegativeButton(R.string.tr_0_5, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setCancelable(false);
            AlertDialog dialog = alert.create();
            dialog.show();
            // Must come after show(), because AlertDialog.getButton returns null until the dialog
            // has been created.
            RunSafe.setDebugContentDescription(R.string.runsafe_cancel, dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        }
    }

    public static void tryTurnTheLightsOn(final Activity context, UserSettings previousSettings) {
        // A null snapshot, as returned when a setting was missing, turns both try methods into
        // no-ops.
        if (previousSettings == null) {
            return;
        }
        if (Settings.System.canWrite(context)) {
            turnTheLightsOn(
                    context.getWindow(),
                    context.getContentResolver(),
                    previousSettings.brightness
            );
        }
    }

    public static void tryTurnTheLightsOff(final Activity context, UserSettings previousSettings) {
        if (previousSettings == null) {
            return;
        }
        if (Settings.System.canWrite(context)) {
            turnTheLightsOff(
                    context.getWindow(),
                    context.getContentResolver(),
                    previousSettings
            );
        }
    }

    /**
     * A saved brightness above 190 is kept as is; anything else is raised to 255. For example,
     * saved 100 becomes 255 and saved 200 stays 200. The mode is set to manual so the written
     * value applies.
     */
    private static void turnTheLightsOn(Window window, ContentResolver cr, int currentBrightness) {
        if(areLightsOn(currentBrightness)) {
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, currentBrightness);
        } else {
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 255);
        }
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

        WindowManager.LayoutParams layoutpars = window.getAttributes();
        // Always 1.0, so the window runs at full brightness whatever value was written to the
        // system setting above.
        float brightness = (float)255 / 255;
        layoutpars.screenBrightness = brightness;
        window.setAttributes(layoutpars);
    }

    /**
     * Writes back the saved brightness and mode and sets the window to the matching fraction, for
     * example 128 gives about 0.5. A saved brightness of 0 or less changes nothing.
     */
    private static void turnTheLightsOff(Window window, ContentResolver cr, UserSettings previousSettings) {
        int currentBrightness = previousSettings.brightness;
        int currentBrightnessMode = previousSettings.autoSetting;

        if(shouldTurnLightsOff(currentBrightness)) {
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, currentBrightness);
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, currentBrightnessMode);

            WindowManager.LayoutParams layoutpars = window.getAttributes();
            float brightness = currentBrightness / (float)255;
            layoutpars.screenBrightness = brightness;
            window.setAttributes(layoutpars);

        }
    }

    /**
     * Returns null if either setting cannot be read.
     */
    public static UserSettings getCurrentBrightnessSettings(Context context) {
        ContentResolver cr = context.getContentResolver();
        UserSettings sc = null;
        try {
            int currentBrightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
            int currentBrightnessMode = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE);

            sc = new UserSettings(currentBrightness, currentBrightnessMode);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return sc;
    }

    public static class UserSettings implements Serializable {
        public int brightness;
        public int autoSetting;

        UserSettings(int brightness, int autoSetting) {
            this.autoSetting = autoSetting;
            this.brightness = brightness;
        }
    }

    /**
     * Threshold on the 0-255 brightness scale above which the user's own level is kept.
     */
    private static boolean areLightsOn(int currentBrightness) {
        return currentBrightness > 190;
    }

    private static boolean shouldTurnLightsOff(int currentBrightness) {
        return currentBrightness > 0;
    }
}
