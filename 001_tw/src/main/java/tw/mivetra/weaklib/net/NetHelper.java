/*
 * Reads the active network from ConnectivityManager; either check is false when no service or no
 * network is present, and isWifi also requires a Wi-Fi connection.
 */
package tw.mivetra.weaklib.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetHelper {

    public static boolean connected(Context context) {
        NetworkInfo ni = activeNetwork(context);
        return ni != null && ni.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo ni = activeNetwork(context);
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
