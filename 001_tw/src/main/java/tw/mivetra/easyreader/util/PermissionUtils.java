/*
 * Checks runtime permissions and treats a permission as granted when the running API level is
 * below the level where it first applies. A static table maps permission names to that first
 * level. isPermissionApplicable reads the table, and hasPermissions needs every applicable
 * permission to be granted. Storage access counts as granted from API 30 and notifications below
 * API 33. The rationale helpers report whether any listed permission should have its rationale
 * shown.
 */
package tw.mivetra.easyreader.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.collection.SimpleArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public abstract class PermissionUtils {

    /**
     * Maps a permission name to the lowest API level where it applies; a permission missing from
     * the map applies on every level. The initial capacity of 13 equals the number of entries the
     * static block adds.
     */
    private static final SimpleArrayMap<String, Integer> minSdkByPermission =
            new SimpleArrayMap<>(13);

    static {
        minSdkByPermission.put("com.android.voicemail.permission.ADD_VOICEMAIL",
                Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        minSdkByPermission.put(Manifest.permission.READ_CALL_LOG,
                Build.VERSION_CODES.JELLY_BEAN);
        minSdkByPermission.put(Manifest.permission.READ_EXTERNAL_STORAGE,
                Build.VERSION_CODES.JELLY_BEAN);
        minSdkByPermission.put(Manifest.permission.WRITE_CALL_LOG,
                Build.VERSION_CODES.JELLY_BEAN);
        minSdkByPermission.put(Manifest.permission.BODY_SENSORS,
                Build.VERSION_CODES.KITKAT_WATCH);
        minSdkByPermission.put(Manifest.permission.SYSTEM_ALERT_WINDOW,
                Build.VERSION_CODES.M);
        minSdkByPermission.put(Manifest.permission.WRITE_SETTINGS,
                Build.VERSION_CODES.M);
        minSdkByPermission.put(Manifest.permission.READ_PHONE_NUMBERS,
                Build.VERSION_CODES.O);
        minSdkByPermission.put(Manifest.permission.ANSWER_PHONE_CALLS,
                Build.VERSION_CODES.O);
        minSdkByPermission.put(Manifest.permission.ACCEPT_HANDOVER,
                Build.VERSION_CODES.P);
        minSdkByPermission.put(Manifest.permission.ACTIVITY_RECOGNITION,
                Build.VERSION_CODES.Q);
        minSdkByPermission.put(Manifest.permission.ACCESS_MEDIA_LOCATION,
                Build.VERSION_CODES.Q);
        minSdkByPermission.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Build.VERSION_CODES.Q);
    }

    /**
     * Any RuntimeException from checkSelfPermission is swallowed, so the result is false instead
     * of an exception.
     */
    private static boolean isPermissionGranted(Context context, String permission) {
        boolean granted = false;
        try {
            granted = (ContextCompat.checkSelfPermission(context,
                    permission) == PackageManager.PERMISSION_GRANTED);
        } catch (RuntimeException e) {
        }
        return granted;
    }

    /**
     * Example: ACCESS_BACKGROUND_LOCATION maps to Q (29), so on API 28 it is not applicable and
     * hasPermissions skips it; on API 29 it must actually be granted.
     */
    private static boolean isPermissionApplicable(String permission) {
        Integer minSdk = minSdkByPermission.get(permission);
        return (minSdk == null || Build.VERSION.SDK_INT >= minSdk.intValue());
    }

    /**
     * An empty argument list returns true. The loop stops at the first permission that is
     * applicable but not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (isPermissionApplicable(permission) && !isPermissionGranted(
                    context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermission(Context context, String permission) {
        return hasPermissions(context, permission);
    }

    /**
     * Below API 30, WRITE_EXTERNAL_STORAGE is not in the table, so it is always applicable and
     * must be granted.
     */
    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }

        return hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns true as soon as any permission needs a rationale, and false for an empty list.
     */
    public static boolean shouldShowRationale(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same as shouldShowRationale, but asks the fragment instead of an activity.
     */
    public static boolean shouldShowRationaleForFragment(Fragment frag, String... permissions) {
        for (String permission : permissions) {
            if (frag.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Below API 33 no check is made. On newer levels, a RuntimeException from the check counts as
     * not granted.
     */
    public static boolean canPostNotifications(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }

        try {
            return ContextCompat.checkSelfPermission(context, Manifest.permission
                    .POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;

        } catch (RuntimeException e) {
            return false;
        }
    }

}
