/*
 * Sends commands to an external sync plugin app as broadcasts addressed to its package and
 * restricted to the sync permission. The plugin tables are parallel arrays indexed by the agent
 * index stored in preferences. Most request methods first check isSyncConfigured, build an intent
 * with a numeric command extra, and hand it to sendSyncIntent. sendSyncIntent drops the intent
 * when isPluginTooOld finds the installed plugin below its minimum version. broadcastSyncToAll and
 * sendSyncToAgent skip those checks and address agents directly.
 */
package tw.mivetra.easyreader.util;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;

public class SyncAgent {

	/**
	 * Entry i of each of these parallel arrays describes agent i, so the arrays must keep the same
	 * length. minPluginVersions[i] is the lowest version code accepted for packageNames[i].
	 */
	private static final int[] minPluginVersions = { 4  /* googledrive*/
	};

	private static final String[] packageNames = {  "tw.mivetra.easyreader.sync.syncagentgoogledrive",
	};

	private static final String[] activityNames = {  "tw.mivetra.easyreader.sync.syncagentgoogledrive.MainActivity",
	};

	private static final String[] serviceNames = { "tw.mivetra.easyreader.sync.syncagentgoogledrive.MySyncAgentService",
	};

	/**
	 * The count comes from packageNames alone, so the agent loops assume the other arrays are at
	 * least this long.
	 */
	public static int getAgentCount() {
		return packageNames.length;
	}

	/**
	 * The index is not checked here: -1 or a value past the end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getPackageName(final int index) {
		String pkg = packageNames[index];
		return pkg;
	}

	public static String getActivityName(final int index) {
		return activityNames[index];
	}

	public static void resetSyncPrefs(Context context) {
		PrefsUtils.resetSyncPrefs(context);
	}

	// asks the configured agent to sync
	public static void requestSync(final Context context) {
		if (!isSyncConfigured(context)) {
			return;
		}

		final Intent intent = new Intent();
		intent.putExtra(  "tw.mivetra.easyreader.sync.sync_cmd", 1007);
		sendSyncIntent(context, intent);
	}

	public static String getLastSyncText(final Context context, final long updtime) {
		// A zero timestamp is treated as never synced and puts the unknown label into the same
		// last-sync string; any other value is formatted as a date and time.
		if (updtime == 0) {
			return context.getString(R.string.label_last_sync_time, context.getString(R.string.label_unknown));
		}
		return context.getString(R.string.label_last_sync_time, TimeUtils.formatDateTime(context, updtime));
	}

	public static boolean isSyncConfigured(final Context context) {
		String acc = PrefsUtils.getSyncAccount(context);
		int nth = PrefsUtils.getSyncAgentIndex(context);
		// Both parts are required, a non-empty account and an index other than -1, so the methods
		// guarded by this check never look up index -1.
		return !TextUtils.isEmpty(acc) && nth != -1;
	}

	// the enabled sync items (11..14) are sent as a comma-separated list
	public static void sendSyncRequest(final Context context,
			final boolean resync,
			final boolean sync,
			final boolean curronly) {
		if (!isSyncConfigured(context)) {
			return;
		}
		final Intent intent = new Intent();
		// curronly selects command 9998 instead of 1008, and it also forces the item list to be
		// sent even when sync is false.
		if (curronly) {
			intent.putExtra(  "tw.mivetra.easyreader.sync.sync_cmd", 9998);
		} else {
			intent.putExtra(  "tw.mivetra.easyreader.sync.sync_cmd", 1008);
		}
		intent.putExtra(  "tw.mivetra.easyreader.sync.sync_extra_full", resync);
		intent.putExtra(  "tw.mivetra.easyreader.sync.sync_update_items", sync || curronly );

		if (sync || curronly) {
			StringBuilder items = new StringBuilder();
			// For example, with items 11 and 13 enabled the extra is "11,13,", trailing comma
			// included; disabled items are simply left out.
			for (int i = 11; i <=14; i++) {
				if (PrefsUtils.isSyncItemEnabled(context, i)) {
					items.append(Integer.toString(i)).append(",");
				}
			}
			intent.putExtra(  "tw.mivetra.easyreader.sync.sync_items",items.toString());
		}

		sendSyncIntent(context, intent);
	}

	public static void requestSyncWithOption(final Context context) {
		if (!isSyncConfigured(context)) {
			return;
		}
		final Intent intent = new Intent();
		intent.putExtra(  "tw.mivetra.easyreader.sync.sync_cmd", 1010);
		// The option is read from preferences at send time, so the plugin receives the current
		// setting.
		intent.putExtra(  "tw.mivetra.easyreader.sync.sync_option", PrefsUtils.getSyncOption(context));
		sendSyncIntent(context, intent);
	}

	public static void requestSyncNow(final Context context) {
		if (!isSyncConfigured(context)) {
			return;
		}
		final Intent intent = new Intent();
		intent.putExtra(  "tw.mivetra.easyreader.sync.sync_cmd", 1009);
		sendSyncIntent(context, intent);
	}

	/*
	 Sends the sync-now command to every agent, first by starting its service
	 and then by a broadcast.
	 */
	public static void broadcastSyncToAll(final Context context) {
		int count = getAgentCount();
		Intent intent;

		for(int i = 0; i < count ; i++) {
			intent = new Intent();
			intent.putExtra(  "tw.mivetra.easyreader.sync.sync_cmd", 1009);
			ComponentName cn = new ComponentName(packageNames[i], serviceNames[i]);
			intent.setComponent(cn);

			// A failure to start one agent's service is swallowed, so the remaining agents are
			// still tried and the broadcast loop still runs.
			try {
				context.startService(intent);
			} catch (Exception e) {
			}
		}

		for(int i = 0; i < count ; i++) {
			intent = new Intent();
			intent.putExtra(  "tw.mivetra.easyreader.sync.sync_cmd", 1009);
			intent.setPackage(packageNames[i]);
			try {
				// Each broadcast is limited to one package and to receivers holding the sync
				// permission.
				context.sendBroadcast(intent,  "tw.mivetra.easyreader.permission.Sync");
			} catch (Exception e) {

			}
		}
	}

	public static void sendSyncToAgent(final Context context , final int agent) {
		// -1 means no agent has been chosen. Other indexes are used unchecked, but an out-of-range
		// one throws inside the try and is ignored.
		if (agent == -1) {
			return;
		}
		try {
			final Intent intent = new Intent();
			intent.putExtra(  "tw.mivetra.easyreader.sync.sync_cmd", 1009);
			intent.setPackage(packageNames[agent]);
			context.sendBroadcast(intent,  "tw.mivetra.easyreader.permission.Sync");
		} catch (Exception e) {

		}
	}

	public static void requestSyncCmd1006(final Context context) {
		if (!isSyncConfigured(context)) {
			return;
		}

		final Intent intent = new Intent();
		intent.putExtra(  "tw.mivetra.easyreader.sync.sync_cmd", 1006);
		sendSyncIntent(context, intent);
	}

	public static void requestSyncIfEnabledA(final Context context) {
		if (!isSyncConfigured(context)) {
			return;
		}

		// Beyond configuration, this also needs its own preference flag; the B, C and D variants
		// follow the same pattern for 1002, 1003 and 1004.
		if (!PrefsUtils.isSyncCmd1001Enabled(context)) {
			return;
		}

		final Intent intent = new Intent();
		intent.putExtra(  "tw.mivetra.easyreader.sync.sync_cmd", 1001);
		sendSyncIntent(context, intent);
	}

	public static void requestSyncIfEnabledB(final Context context) {
		if (!isSyncConfigured(context)) {
			return;
		}

		if (!PrefsUtils.isSyncCmd1002Enabled(context)) {
			return;
		}

		final Intent intent = new Intent();
		intent.putExtra(  "tw.mivetra.easyreader.sync.sync_cmd", 1002);
		sendSyncIntent(context, intent);
	}

	public static void requestSyncIfEnabledC(final Context context) {
		if (!isSyncConfigured(context)) {
			return;
		}

		if (!PrefsUtils.isSyncCmd1003Enabled(context)) {
			return;
		}

		final Intent intent = new Intent();
		intent.putExtra(  "tw.mivetra.easyreader.sync.sync_cmd", 1003);
		sendSyncIntent(context, intent);
	}

	public static void requestSyncIfEnabledD(final Context context) {
		if (!isSyncConfigured(context)) {
			return;
		}

		if (!PrefsUtils.isSyncCmd1004Enabled(context)) {
			return;
		}

		final Intent intent = new Intent();
		intent.putExtra(  "tw.mivetra.easyreader.sync.sync_cmd", 1004);
		sendSyncIntent(context, intent);
	}

	public static void requestSyncAuto(final Context context) {
		if (!isSyncConfigured(context)) {
			return;
		}

		int cmd = 0;

		// Worked cases: with 1004 and 1002 both enabled the result is 1005; with 1004 off and 1002
		// on it is 1002; with 1002 off nothing is sent, whatever 1004 is.
		if (PrefsUtils.isSyncCmd1004Enabled(context)) {
			cmd = 1005;
		} else {
			cmd = 1002;
		}

		if (!PrefsUtils.isSyncCmd1002Enabled(context)) {
			cmd = 0;
		}

		if (cmd == 0) {
			return;
		}

		final Intent intent = new Intent();
		intent.putExtra(  "tw.mivetra.easyreader.sync.sync_cmd", cmd);
		sendSyncIntent(context, intent);
	}

	private static void sendSyncIntent(final Context context, final Intent intent) {
		// The version is checked with notice false, so an outdated plugin only logs here and never
		// posts the warning.
		if (isPluginTooOld(context, false)) {
			Log.d("SyncAgent" , "Sync Plugins is too old. Skip it");
			return;
		}

		// The index is re-read from preferences on each call; every caller has already confirmed
		// sync is configured, so the index is not -1.
		final int nth = PrefsUtils.getSyncAgentIndex(context);

		try {
			intent.setPackage(getPackageName(nth));
			// Any exception from addressing or sending is swallowed, so a failed send returns
			// quietly.
			context.sendBroadcast(intent,  "tw.mivetra.easyreader.permission.Sync");
		} catch (Exception e) {

		}
	}

	public static boolean isPluginTooOld(final Context context , final boolean notice) {
		if (!isSyncConfigured(context)) {
			return false;
		}

		final int nth = PrefsUtils.getSyncAgentIndex(context);
		// The plugin is too old when its installed version code, as reported by
		// ToolUtils.getVersionCode, is below the minimum; with minimum 4, installed 3 gives true
		// and installed 4 gives false.
		final boolean tooOld = (minPluginVersions[nth] > ToolUtils.getVersionCode(context, SyncAgent.getPackageName(nth)));
		if (tooOld && notice) {
			final NotificationManagerCompat nm = NotificationManagerCompat.from(context);
			// Cancelling id 5482 before notifying under the same id means repeated checks leave a
			// single warning.
			nm.cancel(5482);
			final String pkg =  "https://play.google.com/store/apps/details?id=" + SyncAgent.getPackageName(nth);
			// Tapping the warning opens a view intent built from the plugin's package name;
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same request.
			final PendingIntent pi = PendingIntent.getActivity(context, 0,
					new Intent(Intent.ACTION_VIEW, Uri.parse(pkg)),
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
					);
			final String ticker = context.getString(R.string.msg_sync_pkg_too_old);
			final String title = context.getString(R.string.msg_sync_pkg_too_old);
			final String content = context.getString(R.string.msg_sync_pkg_too_old_content);
			final int icon = AppUtils.getAppIconRes(context);;
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NovelApp.getNotificationChannelId());
			builder.setTicker(ticker)
			.setContentTitle(title)
			.setContentText(content)
			.setSmallIcon(android.R.drawable.stat_sys_warning)
			.setAutoCancel(true)
			.setOngoing(false)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(content))
			.setContentIntent(pi)
			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));

			// The accent color is applied only when one is derived from the icon; -1 is treated as
			// no color.
			int colr = UiUtils.getColorFromIcon(context, icon);
			if (colr != -1) {
				builder.setColor(colr);
			}

			nm.notify(5482, builder.build());
		}

		return tooOld;
	}
}
