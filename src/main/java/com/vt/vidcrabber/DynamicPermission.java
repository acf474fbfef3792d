/*
 * Checks Android runtime permissions and asks the system for any that are not yet granted, passing
 * a request code so the caller can match the answer. Two overloads differ only in whether the
 * Activity or a Fragment makes the request, and a third method only checks one permission. The
 * public arrays pair permission groups with request codes for these calls.
 */
package com.vt.vidcrabber;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class DynamicPermission {
    public static int REQUEST_LOCATION_PERMISSION = 114;
    public static String[] LOCATION_PERMISSION = new String[]{
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };


    public static final int REQUEST_EXTERNAL_STORAGE = 115;
    public static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };


    public static final int REQUEST_MAKE_CALL_PHONE = 116;
    public static String[] PERMISSIONS_CALL_PHONE = {
            "android.permission.CALL_PHONE"
    };


    /**
     * Returns true when every listed permission is already granted or the device is below API 23.
     * Otherwise it requests only the missing ones through the Activity and returns false, and the
     * user's answer arrives later in the Activity's permission result callback with requestCode.
     */
    public static Boolean checkDynamicPermission(Activity activity, String[] permission, int requestCode) {
        Boolean GrantedPermissions = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<String>();
            for (String permissionStr : permission) {

                if (ContextCompat.checkSelfPermission(activity, permissionStr) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(permissionStr);
                }
            }
            if (!permissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(activity, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), requestCode);
                GrantedPermissions = false;
            }

        }
        return GrantedPermissions;
    }

    public static Boolean checkDynamicPermission(Activity activity, Fragment mFragment, String[] permission, int requestCode) {
        Boolean GrantedPermissions = true;

        //  Since Android 6.0 (API 23), permissions must be requested at runtime
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<String>();
            for (String permissionStr : permission) {

                if (ContextCompat.checkSelfPermission(activity, permissionStr) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(permissionStr);
                }
            }
            if (!permissionsNeeded.isEmpty()) {
                // Requesting through the Fragment sends the result to the Fragment's own callback
                // instead of the Activity's; the Activity is used only for the granted check.
                mFragment.requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), requestCode);
                GrantedPermissions = false;
            }

        }
        return GrantedPermissions;
    }

    public static Boolean hasPermission(String permission, Context context) {
        Boolean GrantedPermission = true;
        // The first condition is implied by the second, so only API 23 and above is checked; below
        // that the method returns true.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            GrantedPermission = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return GrantedPermission;
    }


}
