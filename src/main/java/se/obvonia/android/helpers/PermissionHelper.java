package se.obvonia.android.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class PermissionHelper {

    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public static final int LOCATION_PERMISSION_REQUEST = 10005;

    public static boolean canAccessLocation(Context context){
        boolean hasPermission = false;
        for(String permission : LOCATION_PERMISSIONS){
            hasPermission |= hasPermission(context, permission);
        }
        return hasPermission;
    }

    public static boolean hasPermission(Context context, String permission){
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void showToast(Context context, String toastMsg){
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, toastMsg, duration);
        toast.show();
    }

    public interface IOnLocationPermissionGranted {
        void onLocationPermissionGranted();
    }

    public interface IOnCameraGranted{
        void onCameraGranted();
    }

    public interface IOnAllowAlertWindowView{
        void onAllowAlertWindowView();
    }

}
