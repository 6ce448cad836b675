/*
 * Stateless static helpers over a Context. Package-info lookups fall back to "" or 0 when the
 * package manager cannot find the app, openUrl starts a VIEW intent and reports whether any
 * activity took it, and the toast and dialog helpers show short toasts and an OK dialog.
 */
package tw.mivetra.weaklib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/** The app's small helpers: its version, links, toasts and messages, the system brightness. */
public class Utils {

    /** The version name, "" when unknown. */
    public static String getVersionName(Context context) {
        PackageInfo pi = packageInfo(context);
        // Null only when getPackageInfo threw NameNotFoundException for the app's own package.
        return pi == null ? "" : pi.versionName;
    }

    /** The version code, 0 when unknown. */
    public static int getVersionCode(Context context) {
        PackageInfo pi = packageInfo(context);
        return pi == null ? 0 : pi.versionCode;
    }

    /** Opens the link with the app that takes it; false when none does. */
    public static boolean openUrl(Context context, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed because the context may not be an Activity, and starting an activity from
            // such a context requires a new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Same as openUrl.
     */
    public static boolean openLink(Context context, String url) {
        return openUrl(context, url);
    }

    public static Toast showToast(Context context, int resId) {
        return showToast(context, context.getString(resId));
    }

    public static Toast showToast(Context context, String text) {
        // Returned so the caller can cancel the toast early.
        Toast t = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        t.show();
        return t;
    }

    /**
     * Aliases of showToast.
     */
    public static Toast toast(Context context, int resId) {
        return showToast(context, resId);
    }

    public static Toast toast(Context context, String text) {
        return showToast(context, text);
    }

    /** A message dialog with an OK button. */
    public static void showMessage(Activity activity, String msg) {
        // A dialog on a closing activity is skipped.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * The activity must be non-null here, because getString runs before the null check in the
     * other overload.
     */
    public static void showMessage(Activity activity, int resId) {
        showMessage(activity, activity.getString(resId));
    }

    /** The system's screen brightness, 0-255. */
    public static int getSystemBrightness(Context context) {
        // 128 is returned when the setting is absent.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
