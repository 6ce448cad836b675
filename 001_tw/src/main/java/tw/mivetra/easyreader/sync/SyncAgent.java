/*
 * Sends sync commands to an external sync plugin app, chosen by index from parallel tables of
 * package, activity and service names plus minimum versions. A single instance holds the
 * application context. Most request methods first check that an account and a plugin index are
 * saved, and some also check a per-item preference. They then build an Intent carrying a numeric
 * command code and pass it to sendSyncCommand. That helper drops the command when the installed
 * plugin is below its minimum version; otherwise it broadcasts to the selected package under the
 * sync permission. Failures to reach the plugin are swallowed, and callers get nothing back.
 */
package tw.mivetra.easyreader.sync;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class SyncAgent {

    /**
     * Entry i of minVersions, packageNames, activityNames and serviceNames describes the same
     * plugin, so the four arrays must keep the same length and order; getPackageCount counts
     * packageNames alone.
     */
    private static final int[] minVersions = {
        4
    };

    private static final String[] packageNames = {
        "tw.mivetra.easyreader.sync.syncagentgoogledrive" // 0
    };

    private static final String[] activityNames = {
        "tw.mivetra.easyreader.sync.syncagentgoogledrive.MainActivity" // 0
    };

    private static final String[] serviceNames = {
        "tw.mivetra.easyreader.sync.syncagentgoogledrive.MySyncAgentService"
    };

    /**
     * There is no bounds check: an index outside 0..count-1, including the -1 used for no plugin,
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String getPackageName(int index) {
        return packageNames[index];
    }

    public static int getPackageCount() {
        return packageNames.length;
    }

    public static String getActivityName(int index) {
        return activityNames[index];
    }

    /**
     * Being volatile, together with the two null checks in getInstance, ensures only one instance
     * is built even if threads race. Storing the application context keeps the instance from
     * holding on to an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile SyncAgent instance;

    private Context context;

    /**
     * The context argument is used only on the first call; later calls return the existing
     * instance whatever context they pass.
     */
    public static SyncAgent getInstance(Context context) {

        if (instance == null) {
            synchronized (SyncAgent.class) {
                if (instance == null) {
                    instance = new SyncAgent(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    private SyncAgent(Context context) {
        this.context = context;
    }

    private Context getContext() {
        return context;
    }

    /**
     * Drops the command when the plugin is too old, passing false so no notification is shown from
     * here. The broadcast goes only to the selected plugin package and reaches only receivers that
     * hold the sync permission. Any exception, such as one from a bad index, is ignored.
     */
    private void sendSyncCommand(Intent data) {

        if (isPluginTooOld(false)) {
            Log.d("SyncAgent", "Sync Plugins is too old. Skip it");

            return;
        }

        int index = PrefsUtils.getSyncAgentIndex(getContext());

        try {
            data.setPackage(getPackageName(index));
            getContext().sendBroadcast(data, "tw.mivetra.easyreader.permission.Sync");
        } catch (Exception e) {
            // NO OP
        }
    }

    public boolean isSyncConfigured() {
        String email = PrefsUtils.getSyncAccount(getContext());
        int index = PrefsUtils.getSyncAgentIndex(getContext());
        // Both a non-empty account and a plugin index other than -1 are required.
        return !TextUtils.isEmpty(email) && index != -1;
    }

    /**
     * Sync that is not configured never counts as too old. Otherwise the installed version of the
     * selected plugin is compared with minVersions: for index 0, version 3 is below 4 and returns
     * true, while 4 or above returns false. When notify is set, a too-old result also posts a
     * warning under id 5482 that opens the plugin's store page.
     */
    public boolean isPluginTooOld(boolean notify) {
        if (!isSyncConfigured()) {
            return false;
        }

        Context cxt = getContext();

        int index = PrefsUtils.getSyncAgentIndex(getContext());
        int pluginVer = minVersions[index];
        int ver = ToolUtils.getVersionCode(getContext(), getPackageName(index));
        boolean tooOld = ver < pluginVer;

        if (tooOld && notify) {

            NotificationManagerCompat compat = NotificationManagerCompat.from(cxt);
            // Cancelling first replaces any earlier warning; clearNotification removes the same
            // id.
            compat.cancel(5482);

            String url = "https://play.google.com/store/apps/details?id=" + getPackageName(index);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_CANCEL_CURRENT discards any existing PendingIntent for this request before
            // creating the new one.
            PendingIntent pi = PendingIntent.getActivity(cxt, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String title = cxt.getString(R.string.msg_sync_pkg_too_old);
            String ticker = cxt.getString(R.string.msg_sync_pkg_too_old);
            String des = cxt.getString(R.string.msg_sync_pkg_too_old_content);

            int theme = AppUtils.getAppTheme(cxt);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(cxt, NovelApp.getSyncChannelId());
            builder.setContentTitle(title);
            builder.setTicker(ticker);
            builder.setContentText(des);
            builder.setSmallIcon(android.R.drawable.stat_sys_warning);
            builder.setAutoCancel(true);
            builder.setOngoing(false);

            NotificationCompat.BigTextStyle big = new NotificationCompat.BigTextStyle();
            big.bigText(des);
            builder.setStyle(big);

            builder.setContentIntent(pi);

            Notification n;

            int c = UiUtils.getNotificationColor(cxt, theme);
            if (c != -1) builder.setColor(c);

            n = builder.build();

            compat.notify(5482, n);
        }

        return tooOld;
    }

    /**
     * Unlike the other requests, this one also passes the saved sync option as an extra.
     */
    public void requestFullSync() {

        if (!isSyncConfigured()) {
            return ;
        }

        Intent data = new Intent();
        data.putExtra("tw.mivetra.easyreader.sync.sync_cmd", 1010);
        data.putExtra("tw.mivetra.easyreader.sync.sync_option", PrefsUtils.getSyncOption(getContext()));
        sendSyncCommand(data);
    }

    public void requestSyncCheck() {

        if (!isSyncConfigured()) {
            return ;
        }

        Intent data = new Intent();
        data.putExtra("tw.mivetra.easyreader.sync.sync_cmd", 1007);
        sendSyncCommand(data);
    }

    public void requestSyncStop() {

        if (!isSyncConfigured()) {
            return ;
        }

        Intent data = new Intent();
        data.putExtra("tw.mivetra.easyreader.sync.sync_cmd", 1006);
        sendSyncCommand(data);
    }

    /**
     * toastReady sends code 9998 instead of 1008 and forces items-only mode. In that mode the
     * enabled item keys are sent as a comma list with a trailing comma: with items 11 and 13
     * enabled the list is 11,13, and with none enabled it is an empty string.
     */
    public void requestSyncWithOptions(boolean isFullSync, boolean syncItemsOnly, boolean toastReady) {

        if (!isSyncConfigured()) {
            return ;
        }

        Intent data = new Intent();
        if (toastReady) {
            data.putExtra("tw.mivetra.easyreader.sync.sync_cmd", 9998);
        } else {
            data.putExtra("tw.mivetra.easyreader.sync.sync_cmd", 1008);
        }

        data.putExtra("tw.mivetra.easyreader.sync.sync_extra_full", isFullSync);

        syncItemsOnly = syncItemsOnly || toastReady;
        data.putExtra("tw.mivetra.easyreader.sync.sync_update_items", syncItemsOnly);

        if (syncItemsOnly) {
            StringBuilder sb = new StringBuilder();
            // sync item keys 11..14
            for (int i = 11; i <= 14; i++) {
                if (PrefsUtils.isSyncItemEnabled(getContext(), i)) {
                    sb.append(i).append(",");
                }
            }

            data.putExtra("tw.mivetra.easyreader.sync.sync_items", sb.toString());
        }

        sendSyncCommand(data);
    }

    public void requestSyncReload() {

        if (!isSyncConfigured()) {
            return ;
        }

        Intent data = new Intent();
        data.putExtra("tw.mivetra.easyreader.sync.sync_cmd", 1009);
        sendSyncCommand(data);
    }

    /**
     * Returns at once when sync is already configured. Otherwise it sends code 1009 to every known
     * plugin, first by starting its service through an explicit component and then by a broadcast
     * to its package, ignoring each failure.
     */
    public void wakeSyncPlugins() {
        if (isSyncConfigured()) {
            return;
        }

        int n = getPackageCount();

        // try service first
        for (int i = 0; i < n; i++) {
            Intent data = new Intent();
            data.putExtra("tw.mivetra.easyreader.sync.sync_cmd", 1009);
            data.setComponent(new ComponentName(packageNames[i], serviceNames[i]));
            try {
                getContext().startService(data);
            } catch (Exception e) {
                // NO OP
            }
        }

        // then broadcast
        for (int i = 0; i < n; i++) {
            Intent data = new Intent();
            data.putExtra("tw.mivetra.easyreader.sync.sync_cmd", 1009);
            data.setPackage(packageNames[i]);
            try {
                getContext().sendBroadcast(data, "tw.mivetra.easyreader.permission.Sync");
            } catch (Exception e) {
                // NO OP
            }
        }
    }

    /**
     * Sends code 1009 to one plugin by broadcast and skips index -1. Unlike wakeSyncPlugins, it
     * does not check whether sync is configured and does not try the service; an out-of-range
     * index is caught and ignored.
     */
    public void wakeSyncPlugin(int index) {
        if (index == -1) {
            return;
        }

        try {
            Intent data = new Intent();
            data.putExtra("tw.mivetra.easyreader.sync.sync_cmd", 1009);
            data.setPackage(packageNames[index]);
            getContext().sendBroadcast(data, "tw.mivetra.easyreader.permission.Sync");
        } catch (Exception e) {
            // NO OP
        }
    }

    /**
     * Sends only when sync is configured and history sync is enabled; the settings, favorites and
     * novels requests below follow the same pattern with their own codes.
     */
    public void requestSyncHistory() {

        if (!isSyncConfigured()) {
            return ;
        }

        if (!PrefsUtils.isSyncHistoryEnabled(getContext())) {
            return ;
        }

        Intent data = new Intent();
        data.putExtra("tw.mivetra.easyreader.sync.sync_cmd", 1003);
        sendSyncCommand(data);
    }

    public void requestSyncSettings() {

        if (!isSyncConfigured()) {
            return ;
        }

        if (!PrefsUtils.isSyncSettingsEnabled(getContext())) {
            return ;
        }

        Intent data = new Intent();
        data.putExtra("tw.mivetra.easyreader.sync.sync_cmd", 1002);
        sendSyncCommand(data);
    }

    /**
     * Picks one command from two preferences: 1005 when favorites sync is on, 1002 when it is off,
     * and nothing when settings sync is off, because that check runs last and overrides the first.
     * For example, favorites off with settings on sends 1002, and settings off sends nothing
     * whatever favorites says.
     */
    public void requestSyncByPreference() {

        if (!isSyncConfigured()) {
            return ;
        }
        int cmd = 1005;

        if (!PrefsUtils.isSyncFavoritesEnabled(getContext())) {
            cmd = 1002;
        }
        if (!PrefsUtils.isSyncSettingsEnabled(getContext())) {
            cmd = 0;
        }
        if (cmd == 0) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("tw.mivetra.easyreader.sync.sync_cmd", cmd);
        sendSyncCommand(data);
    }

    /** Forgets the linked cloud and its account (after sign-out or revoke). */
    public void unlink() {
        PrefsUtils.clearSyncCloud(getContext());
    }

    /** Takes away the "plug-in too old" notification. */
    public void clearNotification() {
        NotificationManagerCompat.from(getContext()).cancel(5482);
    }

    public void clearSyncState() {
        PrefsUtils.clearSyncState(getContext());
    }

    public void requestSyncFavorites() {

        if (!isSyncConfigured()) {
            return ;
        }

        if (!PrefsUtils.isSyncFavoritesEnabled(getContext())) {
            return ;
        }

        Intent data = new Intent();
        data.putExtra("tw.mivetra.easyreader.sync.sync_cmd", 1004);
        sendSyncCommand(data);
    }

    public void requestSyncNovels() {

        if (!isSyncConfigured()) {
            return ;
        }

        if (!PrefsUtils.isSyncNovelsEnabled(getContext())) {
            return ;
        }

        Intent data = new Intent();
        data.putExtra("tw.mivetra.easyreader.sync.sync_cmd", 1001);
        sendSyncCommand(data);
    }

    /**
     * A time of 0 is shown as unknown; any other value is formatted as a date and time by
     * TimeUtils.
     */
    public String formatLastSyncTime(long time) {
        String s;

        if (time == 0) {
            s = getContext().getString(R.string.label_last_sync_time, getContext().getString(R.string.label_unknown));
        } else {
            s = getContext().getString(R.string.label_last_sync_time, TimeUtils.formatDateTime(getContext(), time));
        }

        return s;
    }
}
