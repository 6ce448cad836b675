/*
 * Adds PendingIntent.FLAG_IMMUTABLE to the given flags on API 23 and later, otherwise returns them
 * unchanged.
 */
package tw.mivetra.easyreader.util;

import android.app.PendingIntent;
import android.os.Build;

public abstract class MyCompatUtil {
    public static int withTranslucentStatus(int flag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }

        return flag;
    }
}
