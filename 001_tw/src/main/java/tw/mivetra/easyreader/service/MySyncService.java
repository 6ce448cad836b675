/*
 * Runs cloud synchronisation for five kinds of local data: favorite categories, favorites,
 * bookmarks, read logs and sites. It is an IntentService that handles one integer command per
 * intent. Commands come from the static start methods, from alarms and from the service itself,
 * and each picks a single-type sync, a scheduled pass, a full sync, a cloud reset, an unlink or a
 * reschedule. Each per-type method matches local rows, flagged by their deleted and dirty columns,
 * against cloud listings from SyncHelper, pushes local changes, pulls remote ones and stores a
 * per-type sync time through PrefsUtils. Static flags record whether a batch of commands is
 * running or syncing, a shared partial wake lock is held meanwhile, and two preference files hold
 * the five-minute throttle time and the alarm schedule that scheduleCheck turns into the next
 * exact alarm.
 */
package tw.mivetra.easyreader.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Bookmark;
import tw.mivetra.easyreader.dao.FavCat;
import tw.mivetra.easyreader.dao.Favorite;
import tw.mivetra.easyreader.dao.NovelSite;
import tw.mivetra.easyreader.dao.ReadLog;
import tw.mivetra.easyreader.helper.SyncHelper;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.provider.MyDatabase;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.DBUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.weaklib.net.NetHelper;

/**
 * Intents are queued and handled one at a time on a single worker thread, so the per-instance
 * fields below are touched by one command at a time; onDestroy runs after the queue is empty.
 */
public class MySyncService extends IntentService {

    private static final Logger logger = LoggerFactory.getLogger(MySyncService.class.getSimpleName());

    /**
     * Static so it survives between commands: the first intent of a batch sees false, takes the
     * wake lock and posts the start event; onDestroy clears it so the next batch does the same.
     */
    private static volatile boolean running = false;
    /**
     * Raised only around the scheduled (71) and full (81) passes; getLastSyncLabel reads it from
     * other threads without the service, which is why it is volatile.
     */
    private static volatile boolean syncing = false;
    /**
     * Created lazily by setWakeLock and shared by all instances; it is not reference counted, so a
     * single release drops it no matter how many acquire calls came before.
     */
    private static volatile PowerManager.WakeLock wakeLock = null;

    /**
     * Set only by the reset command; it makes onDestroy post a result with fullsync=true and
     * resultMsg so the receiver can report how the reset went. Parameters named fullsync in the
     * per-type methods shadow this field.
     */
    private boolean fullsync = false;
    /**
     * Message carried by that result: it starts as the reset-done string and is replaced by the
     * error text on every failure path of resetCloudData.
     */
    private String resultMsg = null;
    /**
     * Guard for syncDirtyRecords: once set on this instance, later dirty checks handled by the
     * same instance return at once.
     */
    private boolean dirtyChecking = false;

    /**
     * Column positions matter: readFavCat reads 0-3 into a FavCat, and syncFavCats reads 4 as the
     * deleted flag, 5 as the dirty flag and 2 (cloudId) to spot rows never uploaded.
     */
    private interface FavCatQuery {
        String[] PROJECTION = {
                "cat_id",
                "name",
                "cloudId",
                "timestamp",
                "favcat_deleted",
                "favcat_dirty"
        };
    }

    /**
     * Positions 0-14 feed readFavorite, with 12 as cloudId; syncFavs reads 15 as the deleted flag,
     * 16 as the dirty flag and 12 again to find favorites with no cloud file yet.
     */
    private interface FavsQuery {
        String[] PROJECTION = {
                "_id",
                "host",
                "name",
                "url",
                "lastchaptername",
                "lastchapterurl",
                "tag",
                "cat_id",
                "updated",
                "subscribed",
                "completed",
                "clickcount",
                "cloudId",
                "added_time",
                "timestamp",
                "fav_deleted",
                "fav_dirty"
        };
    }

    /**
     * Positions 0-9 and 11 feed readBookmark; syncBookmarks reads 10 as the deleted flag, 12 as
     * the dirty flag and 9 (cloudId) to find bookmarks never uploaded.
     */
    private interface BookmarksQuery {
        String[] PROJECTION = {
                "markId",
                "desc",
                "url",
                "chaptername",
                "chapterurl",
                "scrolly",
                "contentheight",
                "contentlen",
                "percent",
                "cloudId",
                "bookmark_deleted",
                "timestamp",
                "bookmark_dirty"
        };
    }

    /**
     * readReadLog reads 0-5 and 7 (timestamp); syncReadLogs reads 6 as the deleted flag, 8 as the
     * dirty flag and 5 (cloudId) to test for a missing cloud file.
     */
    private interface ReadLogsQuery {
        String[] PROJECTION = {
                "url",
                "chapterurl",
                "scrolly",
                "contentheight",
                "contentlen",
                "cloudId",
                "readlog_deleted",
                "timestamp",
                "readlog_dirty"
        };
    }

    /**
     * readSite reads 0-5; syncSites reads 6 as the deleted flag, 7 as the dirty flag and 5
     * (cloudId) to test for a missing cloud file.
     */
    private interface SitesQuery {
        String[] PROJECTION = {
                "_id",
                "host",
                "name",
                "url",
                "file",
                "cloudId",
                "site_deleted",
                "site_dirty"
        };
    }

    /**
     * IntentService uses the given string as the name of its worker thread.
     */
    public MySyncService() {
        super("MySyncService");
    }

    /**
     * Dispatches one command taken from the EXTRA_CMD extra. A null intent or a missing extra
     * (read as -1) returns before any state changes, so no start event is posted and no wake lock
     * is taken for it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        int cmd = intent.getIntExtra("tw.mivetra.easyreader.services.EXTRA_CMD", -1);
        if (cmd == -1) {
            return;
        }

        // This preference file holds last_check and next_check for the alarm schedule; the
        // throttle time last_sync sits in a separate file that syncOnce and saveLastSync use.
        final SharedPreferences pref = getSharedPreferences("tw.mivetra.easyreader.SyncService", MODE_PRIVATE);

        SyncHelper.SyncServiceResult broadcast = new SyncHelper.SyncServiceResult();
        // The old value is read before it is set, so only the first intent after running was
        // cleared acquires the wake lock and posts syncing=true; later queued intents skip this
        // until onDestroy resets the flag.
        boolean started = running;
        running = true;

        if (!started) {
            setWakeLock(true);
            broadcast.syncing = true;
            BusHelper.getDefault().post(broadcast);
        }

        switch (cmd) {

        // Commands 1-5 each sync one type with force=true, so they first go through syncOnce and
        // its five-minute throttle; they pass a null client, which makes each method fetch and
        // check a client itself.
        case 1:
            syncFavCatsWithoutClient(true, false);
            break;

        case 2:
            syncFavsWithoutClient(true, false);
            break;

        case 3:
            syncReadLogsWithoutClient(true, false);
            break;

        case 4:
            syncSitesWithoutClient(true, false);
            break;

        case 5:
            syncBookmarksWithoutClient(true, false);
            break;

        // Checks the client once and runs the general sync once, then syncs favorites and read
        // logs. Those two calls pass a null client and force=false, so each fetches and checks its
        // own client again but skips syncOnce.
        case 6: {
            final SyncHelper helper = SyncHelper.getInstance(this);
            final SyncHelper.SyncClient client = helper.getClient();
            final SyncHelper.SyncResult r = helper.checkClient(client);
            if (r.hasErr()) {
                logger.warn("{}: failed to check client - {}", "FAVS_READLOGS", r.getErrMsg());
                // A failed client check rearms the alarm through scheduleCheck(false), which
                // retries five minutes out when the stored check time has already passed and
                // otherwise keeps the pending one.
                scheduleCheck(false);
            } else {
                final SyncHelper.SyncResult r2 = syncOnce("FAVS_READLOGS", client, true);
                if (r2.isOk()) {
                    syncFavsWithoutClient(false, false);
                    syncReadLogsWithoutClient(false, false);
                }
            }
            break;
        }

        case 71: { // scheduled sync
            // The flag is raised before the event is posted, so a receiver that calls
            // getLastSyncLabel on this event gets the syncing label.
            syncing = true;
            BusHelper.getDefault().post(new SyncHelper.SyncServiceResult());
            final SyncHelper helper = SyncHelper.getInstance(this);
            final SyncHelper.SyncClient client = helper.getClient();
            final SyncHelper.SyncResult r = helper.checkClient(client);
            if (r.isOk()) {
                // sched=true makes syncOnce rearm the alarm itself when the general sync fails, so
                // this branch needs no else.
                final SyncHelper.SyncResult r2 = syncOnce("SCHEDULE_SYNC", client, true);
                if (r2.isOk()) {
                    // Every type runs with the one checked client, force=false (syncOnce has
                    // already run) and fullsync=false, so only dirty rows and changed cloud
                    // folders are processed.
                    syncFavCats(client, false, false);
                    syncFavs(client, false, false);
                    syncBookmarks(client, false, false);
                    syncReadLogs(client, false, false);
                    syncSites(client, false, false);

                    // Two separate times are saved: last_sync restarts the five-minute throttle,
                    // and last_check is the base from which scheduleCheck(true) adds the user's
                    // interval for the next alarm.
                    saveLastSync(System.currentTimeMillis());

                    pref.edit().putLong("last_check", System.currentTimeMillis()).apply();

                    scheduleCheck(true);
                }
            } else {
                logger.warn("{}: failed to check client - {}", "SCHEDULE_SYNC", r.getErrMsg());
                scheduleCheck(false);
            }

            // Cleared on both the success and failure branches so the label stops showing the
            // syncing text.
            syncing = false;
            break;
        }

        case 81: { // full sync
            syncing = true;
            BusHelper.getDefault().post(new SyncHelper.SyncServiceResult());
            // The pending alarm is cancelled first so a scheduled pass cannot fire in the middle
            // of the full sync; scheduleCheck(true) arms a new one from the fresh last_check
            // afterwards.
            cancelScheduledCheck();
            syncAll();
            // Written whatever syncAll achieved, because syncAll reports no outcome back to this
            // switch.
            pref.edit().putLong("last_check", System.currentTimeMillis()).apply();
            scheduleCheck(true);
            syncing = false;
            break;
        }

        case 82: { // reset cloud data
            // Marks the run so onDestroy posts fullsync=true together with resultMsg;
            // resetCloudData overwrites the message whenever it fails.
            fullsync = true;
            resultMsg = getString(R.string.msg_sync_reset_done);
            cancelScheduledCheck();
            // Local sync status is reset only when the cloud reset succeeded, or when the account
            // is not linked and resetCloudData had nothing to do.
            if (resetCloudData()) {
                PrefsUtils.resetSyncStatus(this);
                pref.edit().putLong("last_check", System.currentTimeMillis()).apply();
            }
            scheduleCheck(true);
            break;
        }

        // Both commands only rearm the alarm; 92 is also what onTaskRemoved, checkSchedule and
        // startRecheck send.
        case 91:
        case 92: {
            scheduleCheck(true);
            break;
        }

        case 93: // check dirty rows then sync
            syncDirtyRecords();
            break;

        // Decides at start-up between queuing a scheduled pass now (71) and only rearming the
        // alarm (92).
        case 94:
            checkSchedule();
            break;

        case 100: { // unlink
            // The alarm is rearmed right after unlinking; if the helper then reports the account
            // as not linked, scheduleCheck cancels the alarm and removes both stored check times
            // instead of arming a new one.
            final SyncHelper helper = SyncHelper.getInstance(this);
            helper.unlink();
            scheduleCheck(true);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Runs when the app's task is removed. It releases the wake lock and asks for the service to
     * be started again five seconds later with command 92, which only rearms the sync alarm.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        setWakeLock(false);
        logger.info("Service is forced stopped. Restart it.");
        long time = System.currentTimeMillis();
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, MySyncService.class);
        intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 92);
        // Extras take no part in PendingIntent matching, so this PendingIntent matches the one
        // scheduleCheck builds (same service class, request code 0); the cancel below therefore
        // also clears an alarm set there.
        PendingIntent pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        // cancel the last set alarm
        am.cancel(pi);

        // setExact exists from KITKAT on, where plain set may be batched by the system; on older
        // versions set already fires at the given time. Either way the alarm wakes the device at
        // now + 5,000 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, time + 5000, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, time + 5000, pi);
        }

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called once the intent queue is drained. It clears running so the next command starts a new
     * batch (wake lock plus start event), releases the wake lock and posts the end event.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        setWakeLock(false);

        // Only after a reset command does the event explicitly carry syncing=false, fullsync=true
        // and the result message; otherwise it is posted as constructed.
        SyncHelper.SyncServiceResult broadcast = new SyncHelper.SyncServiceResult();
        // notify the receiver
        if (fullsync) {
            broadcast.syncing = false;
            broadcast.fullsync = true;
            broadcast.msg = resultMsg;
        }
        BusHelper.getDefault().post(broadcast);
    }

    /**
     * Full sync path. It needs a linked account and a passing client check, then runs the general
     * sync without the five-minute throttle and, on success, runs every type with fullsync=true so
     * each reconciles all local rows and marks itself fully synced. Errors are only logged;
     * nothing is returned to the caller.
     */
    private void syncAll() {

        // is the user logged in
        final SyncHelper helper = SyncHelper.getInstance(this);
        if (!helper.isLinked()) {
            return;
        }

        final SyncHelper.SyncClient client = helper.getClient();

        // check the client.
        final SyncHelper.SyncResult r = helper.checkClient(client);
        if (!r.isOk()) {
            logger.warn("failed to sync - {} need auth  {}", r.getErrMsg(), r.needAuth());

        } else {

            // do the real syncing
            final SyncHelper.SyncResult r2 = helper.sync(client);
            // The general sync above is called directly rather than through syncOnce, so the
            // five-minute throttle does not apply. A needAuth result is only logged and the
            // per-type syncs are skipped.
            if (r2.needAuth()) {
                logger.warn("failed to sync: need auth.");
            } else if (r2.isOk()) {
                logger.info("sync successfully");

                long time = System.currentTimeMillis();

                saveLastSync(time);

                // force=false because the general sync has just run; fullsync=true makes each type
                // list the cloud whether or not its folder timestamp changed.
                syncFavCats(client, false, true);
                syncFavs(client, false, true);
                syncBookmarks(client, false, true);
                syncReadLogs(client, false, true);
                syncSites(client, false, true);
            } else {
                logger.warn("failed to sync: {}", r2.getErrMsg());
            }
        }
    }

    /**
     * General sync step shared by every entry point. It fails at once when offline, returns an
     * empty result within five minutes of the last success, and otherwise calls helper.sync and
     * saves the start time on success. With sched set, a failure also rearms the alarm through
     * scheduleCheck(false).
     */
    private SyncHelper.SyncResult syncOnce(final String src, final SyncHelper.SyncClient client, boolean sched) {
        final SyncHelper.SyncResult result = new SyncHelper.SyncResult();

        // offline
        if (!NetHelper.connected(this)) {
            result.setHasErr(true);
            result.setErrMsg(getString(R.string.msg_no_avail_network));
            logger.warn("{}: failed to sync - {}", src, result.getErrMsg());
            return result;
        }

        final SharedPreferences pref = getSharedPreferences("tw.mivetra.easyreader.SYNC", MODE_PRIVATE);
        long time = System.currentTimeMillis();
        // Worked case: last_sync 1,000,000 and now 1,200,000 gives a gap of 200,000, below
        // 300,000, so the call returns without syncing; at 1,300,000 the gap is exactly 300,000
        // and the sync runs. A missing value reads as 0 and never throttles.
        long lastSync = pref.getLong("last_sync", 0);

        // don't sync within 5 mins after the last sync
        if ((time - lastSync) < 300_000) {
            logger.info("{}: skip sync", src);
            // No error is set on the returned result, so callers that test hasErr() carry on with
            // their type-specific sync while the general sync is skipped.
            return result;
        }

        final SyncHelper helper = SyncHelper.getInstance(this);

        // do the real syncing
        final SyncHelper.SyncResult r = helper.sync(client);
        if (r.isOk()) {
            logger.info("{}: sync successfully", src);
            // The time saved is the one read before helper.sync, so the next five-minute window is
            // measured from the start of this sync.
            saveLastSync(time);
        } else {
            logger.warn("{}: failed to sync - {}", src, r.getErrMsg());

            // failed to sync, schedule next check
            if (sched) {
                scheduleCheck(false);
            }
        }

        return r;
    }

    /**
     * Decides whether an alarm was missed. If the stored next_check has passed, a scheduled pass
     * (71) is queued; otherwise only the alarm is rearmed (92). Nothing happens when unlinked,
     * offline or with sync frequency 0.
     */
    private void checkSchedule() {
        // if offline, do nothing
        if (!SyncHelper.getInstance(this).isLinked() || !NetHelper.connected(this)) {
            return;
        }

        final SharedPreferences pref = getSharedPreferences("tw.mivetra.easyreader.SyncService", MODE_PRIVATE);
        long time = System.currentTimeMillis();
        // A missing next_check reads as 0, so any current time is past it and a scheduled pass is
        // queued straight away.
        long nextCheck = pref.getLong("next_check", 0);
        int frequency = PrefsUtils.getSyncFrequency(this);
        if (frequency == 0) { // sync is disabled
            return;
        }

        // if current time has passed the next check time, it's time to sync
        final Intent intent = new Intent(this, MySyncService.class);
        if (time > nextCheck) {
            intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 71);
        } else {
            intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 92);
        }

        // Calling startService from onHandleIntent queues the new command behind the current one
        // on the same worker thread.
        startService(intent);
    }

    /**
     * Cancels any pending alarm and, if the account is linked and frequency is nonzero, arms an
     * exact alarm for command 71 and stores its time in next_check. success=true aims one interval
     * after last_check; success=false retries five minutes out when the stored check time has
     * passed and otherwise keeps it.
     */
    private void scheduleCheck(boolean success) {
        final SharedPreferences pref = getSharedPreferences("tw.mivetra.easyreader.SyncService", MODE_PRIVATE);
        long time = System.currentTimeMillis();
        long lastCheck = pref.getLong("last_check", 0);
        long nextCheck = pref.getLong("next_check", 0);
        int frequency = PrefsUtils.getSyncFrequency(this);
        // Frequency levels 1-6 map to 30 minutes up to 24 hours through getIntervalMillis; level 0
        // leaves before d is used.
        long d = getIntervalMillis(frequency);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, MySyncService.class);
        intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 71);
        // Built with the same component and request code as in onTaskRemoved and
        // cancelScheduledCheck, so am.cancel finds the alarm set by any of them; FLAG_ONE_SHOT
        // lets the PendingIntent be sent once.
        PendingIntent pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        // cancel the last set alarm
        am.cancel(pi);

        SyncHelper helper = SyncHelper.getInstance(this);

        // if not linked or sync is disabled, do nothing
        if (!helper.isLinked() || frequency == 0) {
            SharedPreferences.Editor editor = pref.edit();

            // Unlinking also forgets last_check, so getLastSyncLabel shows unknown; switching sync
            // off keeps last_check and drops only next_check.
            if (!helper.isLinked()) {
                editor.remove("last_check");
            }

            editor.remove("next_check");
            editor.apply();
            logger.info("sync auto is cancelled.");
            return;
        }

        // A missing last_check counts as now, so the first schedule after linking lands one
        // interval ahead.
        lastCheck = lastCheck == 0 ? time : lastCheck;

        // The times are compared after dropping milliseconds, so two values within the same second
        // count as equal.
        final int iNextCheck = (int) (nextCheck / 1000);
        final int iTime = (int) (time / 1000);
        final int iLastCheck = (int) (lastCheck / 1000);

        long scheduled;

        // Worked case with frequency 2 (d = 3,600,000), now = 10,000,000 and next_check =
        // 9,999,000 (alarm just fired). If last_check = now, scheduled = 13,600,000 is past
        // next_check, which has passed, and last_check ≥ next_check, so the alarm goes to now + d
        // = 13,600,000. If last_check = 8,000,000, scheduled = 11,600,000 also passes that test,
        // but last_check < next_check, so the retry is now + 300,000 = 10,300,000. A future
        // next_check earlier than last_check + d is kept, so the alarm takes the earlier of the
        // two.
        if (success) {
            scheduled = d + lastCheck;
            if ((int) (scheduled / 1000) >= iNextCheck && nextCheck != 0) {
                if (iNextCheck <= iTime) {
                    scheduled = iLastCheck >= iNextCheck ? d + time : 300_000 + time;
                } else {
                    scheduled = nextCheck;
                }
            }
        } else if (iNextCheck <= iTime) {
            scheduled = 300_000 + time;
        } else {
            scheduled = nextCheck;
        }

        logger.info("schedule to check on {}", TimeUtils.format(scheduled));
        // RTC_WAKEUP uses wall-clock time and wakes the device, so the scheduled pass runs even
        // while the device sleeps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, scheduled, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, scheduled, pi);
        }

        final SharedPreferences.Editor editor = pref.edit();
        // The stored value is what checkSchedule compares with at start-up and what the next
        // scheduleCheck call treats as the pending alarm time.
        editor.putLong("next_check", scheduled);
        editor.apply();
    }

    /**
     * Clears the pending alarm but leaves next_check as it was; the full-sync and reset commands
     * call scheduleCheck afterwards, which stores a new value.
     */
    private void cancelScheduledCheck() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, MySyncService.class);
        intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 71);
        PendingIntent pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        // cancel the last set alarm
        am.cancel(pi);
    }

    /**
     * Writes the throttle time read by syncOnce; the caller supplies it, for example the start
     * time of the sync in syncOnce or the time right after a successful general sync.
     */
    private void saveLastSync(long time) {
        getSharedPreferences("tw.mivetra.easyreader.SYNC", MODE_PRIVATE)
                .edit()
                .putLong("last_sync", time)
                .apply();
    }

    /**
     * Syncs favorite categories against one cloud folder whose files are keyed by cat_id. It
     * purges settled deletions, reads the folder timestamp and, if that changed or fullsync is
     * set, lists every cloud file. If a full sync was done before and the cloud changed, it
     * reconciles all uploaded rows; then it pushes dirty rows (all rows on a full sync), inserts
     * cloud entries that no pass matched and records a sync time. force runs syncOnce first; a
     * null client is fetched and checked here.
     */
    private void syncFavCats(SyncHelper.SyncClient client, boolean force, boolean fullsync) {

        final SyncHelper helper = SyncHelper.getInstance(this);
        if (!helper.isLinked()) {
            return;
        }

        // Checks the user's sync setting for this type; when it is off the method returns before
        // logging anything.
        if (!PrefsUtils.isSyncEnabled(this, 0)) { // the user disabled
            return;
        }

        final long start = System.currentTimeMillis();
        logger.info("{}: begin to sync {} ", "FAV_CATS", TimeUtils.format(start));

        try {

            // Callers that already checked a client pass it in; a null client comes from the
            // single-type commands, and a failed check here rearms the alarm with a retry.
            if (client == null) {
                client = helper.getClient();
                // check the client.
                final SyncHelper.SyncResult r = helper.checkClient(client);
                if (!r.isOk()) {
                    logger.warn("{}: failed to check client - {}", "FAV_CATS", r.getErrMsg());
                    scheduleCheck(false);
                    return;
                }
            }

            // Unlike the other types, this call passes sched=false, so a failed general sync here
            // does not rearm the alarm.
            if (force) {
                final SyncHelper.SyncResult r2 = syncOnce("FAV_CATS", client, false);
                if (r2.hasErr()) {
                    return;
                }
            }

            // Until a full sync of this type has completed, unmatched rows are uploaded rather
            // than deleted for being absent from the cloud.
            final boolean fullsync_done = PrefsUtils.isFavCatsFullSynced(this);
            int ccount = 0, count = 0;
            boolean changed = false;
            final ContentResolver resolver = getContentResolver();
            // cv is one reused buffer; each entry queued in cvs is a copy, so later clear() and
            // put calls do not alter what was queued.
            final ArrayList<ContentValues> cvs = new ArrayList<>();
            final ContentValues cv = new ContentValues();
            // deletedIds gathers cat_ids to delete in one batch after a cursor closes;
            // hasResultIdxs records which cloud indices matched a local row, so the last stage
            // inserts only the others.
            final ArrayList<String> deletedIds = new ArrayList<>(128);
            final SparseBooleanArray hasResultIdxs = new SparseBooleanArray(128);
            final FavCat favcat = new FavCat();
            // set when the cloud folder content has been modified
            boolean touchFolder = false;

            // Delete all logically deleted rows
            resolver.delete(MyContract.FavCategories.CONTENT_URI, "favcat_deleted=1 AND favcat_dirty=0", null);

            // Rows deleted locally and no longer dirty were purged just before this, since they
            // have nothing left to send. The folder holding one file per category is located next,
            // and an error ends the run before local data changes further.
            SyncHelper.SyncFolderResult r3;
            r3 = helper.favCatFolder(client);
            if (r3.hasErr()) {
                logger.warn("{}: failed to get top folder: {}", "FAV_CATS", r3.getErrMsg());
                return;
            }

            String cTopId = r3.cloudId;

            // Taken before any cloud write, so it predates every change this run makes; it becomes
            // the folder's touch time if the run modifies the cloud.
            long newSyncTs = System.currentTimeMillis();
            long cTimestamp = helper.folderTimestamp(client, cTopId);
            // Worked case: a stored time of 5,000 and a folder time of 7,000 means another writer
            // touched the folder since, so hasChanges is true; 5,000 against 5,000 means no
            // change. A folder time of 0 is always treated as changed.
            long lastSyncTs = PrefsUtils.getFavCatsSyncTime(this);
            // something changed in the folder since the last sync
            boolean hasChanges = cTimestamp > lastSyncTs || cTimestamp == 0;
            SyncHelper.SyncQueryResult r4 = null;

            // The listing is fetched only when needed; otherwise r4 stays null and ccount stays 0,
            // which keeps every later matching branch off.
            if (hasChanges || fullsync) {
                r4 = helper.favCatQueryAll(client, r3.cloudId);
                if (r4.isOk()) {
                    ccount = r4.getCount();
                } else {
                    logger.warn("{}: failed to query all - {}", "FAV_CATS", r4.getErrMsg());
                    return;
                }
            }

            if (fullsync || fullsync_done || hasChanges || isVerboseLog()) {
                logger.info("{}: already fullsync {}, sync all {}, hasChanges {}, count {}",
                        "FAV_CATS", fullsync_done, fullsync, hasChanges, ccount);
            }

            // fullsync done before and the cloud has changes
            if (fullsync_done && hasChanges) {
                // Labelled block so the empty-cloud case can break past the row-by-row
                // reconciliation.
                c3:
                {
                    // An empty listing after a change means every category was removed remotely,
                    // so all local rows that were ever uploaded (cloudId set) are deleted; rows
                    // never uploaded stay.
                    if (ccount == 0) {
                        // cloud has none rows, delete all which have cloudId from local db
                        final String w = "cloudId NOT NULL";
                        resolver.delete(MyContract.FavCategories.CONTENT_URI, w, null);
                        changed = true;
                        if (isVerboseLog()) {
                            logger.info("{}: sync delete all with cloudId from db", "FAV_CATS");
                        }
                        break c3;
                    }

                    // order by cat_id for presuming the cursor has the same sequence as query-all
                    final String w = "cloudId NOT NULL";
                    final String o = "cat_id";
                    // Only rows uploaded before are read here; each is either matched to a cloud
                    // file or taken as removed remotely.
                    Cursor c = resolver.query(MyContract.FavCategories.CONTENT_URI, FavCatQuery.PROJECTION, w, null, o);
                    if (c != null) {
                        // The return value is unused; the call only makes the cursor count its
                        // rows before iteration starts.
                        c.getCount();
                        count = 0;

                        try {

                            // The loop also stops if the account is unlinked during the sync,
                            // leaving the remaining rows for a later run.
                            while (c.moveToNext() && helper.isLinked() && !c.isClosed()) {
                                boolean favcat_changed = false;

                                readFavCat(favcat, c);

                                boolean del = c.getInt(4) == 1;
                                boolean dirty_del = c.getInt(5) == 1;

                                // see if cloud has the same cat_id
                                int j = helper.hasResult(r4, favcat.cat_id, count);
                                // A matched row is reconciled below; with no match, the category
                                // was uploaded once but is gone from the changed cloud folder, so
                                // the else branch queues it for deletion.
                                if (j >= 0) {
                                    count = j;
                                    // Marked before any cloud call that may fail, so a row skipped
                                    // by continue still counts as matched and its cloud file is
                                    // not inserted again in the last stage.
                                    hasResultIdxs.put(j, true);
                                    String file_id = r4.getId(j);

                                    // file ids are different, delete the old file
                                    if (!SyncHelper.sameCloudId(favcat.cloudId, file_id)) {
                                        // The row names a different cloud file than the one listed
                                        // under its key, so that stale file is removed and the row
                                        // adopts the listed id; if the removal fails the row is
                                        // skipped until the next run.
                                        if (!helper.favCatFileDel(client, favcat.cloudId).isOk()) {
                                            continue;
                                        }

                                        touchFolder = true;
                                        favcat.cloudId = null;
                                        favcat_changed = true;
                                    }

                                    // A locally deleted category removes the listed cloud file.
                                    // The row itself is queued for deletion only when dirty; a
                                    // clean deleted row is removed by the purge at the end.
                                    if (del) {
                                        // del the file from cloud
                                        SyncHelper.SyncFileResult r5 = helper.favCatFileDel(client, file_id);

                                        if (!r5.isOk()) {
                                            logger.warn("{}: sync failed to delete from cloud: {}({}) - {}",
                                                    "FAV_CATS", favcat.name, favcat.cat_id, r5.getErrMsg());
                                            continue;
                                        }

                                        touchFolder = true;

                                        // delete its db row
                                        if (dirty_del) {
                                            deletedIds.add(favcat.cat_id);
                                        }

                                        if (isVerboseLog()) {
                                            logger.info("{}: sync delete from cloud: {}({})", "FAV_CATS", favcat.name, favcat.cat_id);
                                        }

                                    } else {
                                        // no pending deleted, check timestamp before updating
                                        FavCat r5 = helper.favCatGet(r4, j);

                                        // Cloud wins when it is at least as new: a newer copy
                                        // replaces the local fields, and equal times only refresh
                                        // cloudId and the dirty flag when needed. Worked case:
                                        // local 100 and cloud 120 copies the cloud into the row;
                                        // local 120 and cloud 100, or an unreadable cloud entry,
                                        // uploads the local one.
                                        if (r5 != null && favcat.timestamp <= r5.timestamp) {
                                            if (r5.timestamp > favcat.timestamp) {
                                                // cloud is newer, update db
                                                r5.cat_id = favcat.cat_id; // align to db cat_id
                                                // toCv fills the shared buffer with the cloud
                                                // fields; the copy queued here is applied by
                                                // updateFavCats after the cursor closes.
                                                r5.toCv(cv);
                                                cvs.add(new ContentValues(cv));

                                                // Only a name change counts for notifyChange; a
                                                // newer cloud copy with the same name is written
                                                // without a change notification.
                                                changed = changed || !r5.name.equals(favcat.name);

                                                if (isVerboseLog()) {
                                                    logger.info("{}: sync update to db: {}({})", "FAV_CATS", r5.name, favcat.cat_id);
                                                }
                                            } else if (favcat_changed || dirty_del) {
                                                // Equal timestamps leave no content to move, but the
                                                // row must record the listed cloudId and drop its
                                                // dirty flag so it is not sent again.
                                                cv.clear();
                                                cv.put("cat_id", favcat.cat_id);
                                                cv.put("cloudId", file_id);
                                                cv.put("favcat_dirty", 0);
                                                cvs.add(new ContentValues(cv));

                                                if (favcat_changed && isVerboseLog()) {
                                                    logger.info("{}: sync update cloudId to db: {}({})", "FAV_CATS", favcat.name, favcat.cat_id);
                                                }
                                            }

                                        } else {
                                            // The local copy is newer, or the cloud entry could
                                            // not be read, so the listed file is overwritten with
                                            // the local category.
                                            SyncHelper.SyncFileResult r6 = helper.favCatFile(client, file_id, favcat);

                                            if (!r6.isOk()) {
                                                logger.warn("{}: sync failed to update to cloud: {}({}) - {}",
                                                        "FAV_CATS", favcat.name, favcat.cat_id, r6.getErrMsg());
                                                continue;
                                            }

                                            touchFolder = true;

                                            // After the upload, the row stores the listed id (if
                                            // it adopted it above) and its dirty flag is cleared;
                                            // a clean row with the same id needs no update.
                                            if (favcat_changed || dirty_del) {
                                                cv.clear();
                                                cv.put("cat_id", favcat.cat_id);
                                                cv.put("cloudId", file_id);
                                                cv.put("favcat_dirty", 0);
                                                cvs.add(new ContentValues(cv));

                                                if (favcat_changed && isVerboseLog()) {
                                                    logger.info("{}: sync update cloudId to db: {}({})", "FAV_CATS", favcat.name, favcat.cat_id);
                                                }
                                            }

                                            if (isVerboseLog()) {
                                                logger.info("{}: sync update to cloud: {}({})", "FAV_CATS", favcat.name, favcat.cat_id);
                                            }
                                        }
                                    }

                                } else {

                                    // add to del list
                                    deletedIds.add(favcat.cat_id);

                                    if (isVerboseLog()) {
                                        logger.info("{}: sync delete from db: {}({})", "FAV_CATS", favcat.name, favcat.cat_id);
                                    }
                                }

                            } // while
                        } finally {
                            DBUtils.close(c);
                        }

                        // Deletions and updates run in one batch each after the cursor closes; a
                        // deletion removes categories from the list, so it always counts as a
                        // change.
                        if (!deletedIds.isEmpty()) {
                            MyDatabase.getInstance(this).deleteFavCats("cat_id=?", deletedIds);
                            changed = true;
                        }

                        if (!cvs.isEmpty()) {
                            MyDatabase.getInstance(this).updateFavCats(cvs);
                        }
                    }
                } // c3
            }

            Cursor c;
            // Second pass: normally only dirty rows, but every row on a full sync, which also
            // forces hasChanges so that unmatched cloud entries are inserted at the end.
            if (fullsync) {
                c = resolver.query(MyContract.FavCategories.CONTENT_URI, FavCatQuery.PROJECTION, null, null, "cat_id");
                hasChanges = true;
            } else {
                c = resolver.query(MyContract.FavCategories.CONTENT_URI, FavCatQuery.PROJECTION, "favcat_dirty=1", null, "cat_id");
            }

            if (c != null) {
                c.getCount();

                deletedIds.clear();
                cvs.clear();

                // The match hint restarts because this cursor is a different set of rows from the
                // first pass.
                count = 0;

                try {

                    while (c.moveToNext() && helper.isLinked() && !c.isClosed()) {
                        boolean favcat_changed = false;

                        readFavCat(favcat, c);

                        boolean del = c.getInt(4) == 1;
                        // In this pass a row with no cloudId also counts as needing upload, which
                        // covers categories added locally and never sent.
                        boolean dirty_del = c.getInt(5) == 1 || c.getString(2) == null;

                        // Matching needs a listing from this run; without one every row goes to
                        // the unmatched handling below.
                        if (ccount > 0) {
                            // see if cloud has the same cat_id
                            int j = helper.hasResult(r4, favcat.cat_id, count);
                            if (j >= 0) {
                                count = j;
                                hasResultIdxs.put(j, true);
                                String file_id = r4.getId(j);

                                // file ids are different, delete the old file
                                if (!SyncHelper.sameCloudId(favcat.cloudId, file_id)) {
                                    if (!helper.favCatFileDel(client, favcat.cloudId).isOk()) {
                                        continue;
                                    }

                                    favcat.cloudId = null; // will update
                                    favcat_changed = true;
                                }

                                if (del) {
                                    SyncHelper.SyncFileResult r5 = helper.favCatFileDel(client, file_id);

                                    if (!r5.isOk()) {
                                        logger.warn("{}: failed to delete from cloud: {}({}) - {}",
                                                "FAV_CATS", favcat.name, favcat.cat_id, r5.getErrMsg());
                                        continue;
                                    }

                                    touchFolder = true;

                                    // delete its db row
                                    if (dirty_del) {
                                        deletedIds.add(favcat.cat_id);
                                    }

                                    if (isVerboseLog()) {
                                        logger.info("{}: delete from cloud: {}({})", "FAV_CATS", favcat.name, favcat.cat_id);
                                    }

                                } else {
                                    // no deleted, check timestamp before updating
                                    FavCat r5 = helper.favCatGet(r4, j);
                                    // Same rule as in the first pass: a cloud copy at least as new
                                    // wins or only refreshes cloudId and the dirty flag, and
                                    // otherwise the local row is uploaded over the listed file.
                                    if (r5 != null && favcat.timestamp <= r5.timestamp) {
                                        if (r5.timestamp > favcat.timestamp) {
                                            r5.cat_id = favcat.cat_id; // align to db cat_id
                                            r5.toCv(cv);
                                            cvs.add(new ContentValues(cv));

                                            changed = changed || !r5.name.equals(favcat.name);
                                            if (isVerboseLog()) {
                                                logger.info("{}: update to db: {}({})", "FAV_CATS", r5.name, favcat.cat_id);
                                            }
                                        } else if (favcat_changed || dirty_del) {
                                            cv.clear();
                                            cv.put("cat_id", favcat.cat_id);
                                            cv.put("cloudId", file_id);
                                            cv.put("favcat_dirty", 0);
                                            cvs.add(new ContentValues(cv));

                                            if (favcat_changed && isVerboseLog()) {
                                                logger.info("{}: update cloudId to db: {}({})", "FAV_CATS", favcat.name, favcat.cat_id);
                                            }
                                        }

                                    } else {
                                        SyncHelper.SyncFileResult r6 = helper.favCatFile(client, file_id, favcat);
                                        if (!r6.isOk()) {
                                            logger.warn("{}: failed to update to cloud: {}({}) - {}",
                                                    "FAV_CATS", favcat.name, favcat.cat_id, r6.getErrMsg());
                                            continue;
                                        }

                                        touchFolder = true;

                                        if (favcat_changed || dirty_del) {
                                            cv.clear();
                                            cv.put("cat_id", favcat.cat_id);
                                            cv.put("cloudId", file_id);
                                            cv.put("favcat_dirty", 0);
                                            cvs.add(new ContentValues(cv));

                                            if (favcat_changed && isVerboseLog()) {
                                                logger.info("{}: update cloudId to db: {}({})", "FAV_CATS", favcat.name, favcat.cat_id);
                                            }
                                        }

                                        if (isVerboseLog()) {
                                            logger.info("{}: update to cloud: {}({})", "FAV_CATS", favcat.name, favcat.cat_id);
                                        }
                                    }
                                }

                                // Every matched row ends here, so the rules below apply only to
                                // rows with no cloud file under their key, or to every row when
                                // nothing was listed.
                                continue;
                            }
                        }

                        // An unmatched deleted row removes the file named by its own cloudId and
                        // is then deleted whatever its dirty flag; if the removal fails the row
                        // stays for a later try.
                        if (del) {
                            SyncHelper.SyncFileResult r5 = helper.favCatFileDel(client, favcat.cloudId);
                            if (!r5.isOk()) {
                                logger.warn("{}: failed to delete from cloud: {}({}) - {}",
                                        "FAV_CATS", favcat.name, favcat.cat_id, r5.getErrMsg());
                                continue;
                            }

                            touchFolder = true;

                            deletedIds.add(favcat.cat_id);

                            if (isVerboseLog()) {
                                logger.info("{}: delete from cloud: {}({})", "FAV_CATS", favcat.name, favcat.cat_id);
                            }

                            continue;
                        }

                        //
                        // db has, cloud no
                        //
                        if (hasChanges && fullsync_done && !TextUtils.isEmpty(favcat.cloudId)) {
                            // After an earlier full sync, a row that was uploaded but is missing
                            // from a changed listing is taken as removed remotely and deleted
                            // locally.
                            deletedIds.add(favcat.cat_id);

                            if (isVerboseLog()) {
                                logger.info("{}: delete from db: {}({})", "FAV_CATS", favcat.name, favcat.cat_id);
                            }

                        } else if (!fullsync_done || dirty_del) { // local db has it, add it to the cloud

                            // Until a full sync has completed, or for a dirty or never-uploaded
                            // row, the category is written to the cloud with no file id;
                            // r5.created tells whether it was added or updated, and the returned
                            // id is stored with the dirty flag cleared.
                            SyncHelper.SyncFileResult r5 = helper.favCatFile(client, favcat);
                            if (!r5.isOk()) {
                                logger.warn("{}: failed to {} to cloud: {}({}) - {}",
                                        "FAV_CATS", r5.created ? "add" : "update", favcat.name, favcat.cat_id, r5.getErrMsg());
                            } else {
                                cv.clear();
                                cv.put("cat_id", favcat.cat_id);
                                cv.put("cloudId", r5.cloudId);
                                cv.put("favcat_dirty", 0);
                                cvs.add(new ContentValues(cv));

                                if (isVerboseLog()) {
                                    logger.info("{}: {} to cloud: {}({})", "FAV_CATS", r5.created ? "add" : "update", favcat.name, favcat.cat_id);
                                }

                                touchFolder = true;
                            }
                        }

                    } // while
                } finally {
                    DBUtils.close(c);
                }

                if (!deletedIds.isEmpty()) {
                    MyDatabase.getInstance(this).deleteFavCats("cat_id=?", deletedIds);
                    changed = true;
                }

                if (!cvs.isEmpty()) {
                    MyDatabase.getInstance(this).updateFavCats(cvs);
                }
            }

            //
            // no local, but cloud has
            //
            if (hasChanges && ccount > 0) {
                // Every cloud index left unmarked by both passes has no local row, so it is
                // inserted; this runs only with a listing and a changed cloud, which a full sync
                // always forces.
                deletedIds.clear();
                cvs.clear();

                for (int j = 0; j < ccount && helper.isLinked(); ++j) {

                    if (hasResultIdxs.get(j)) {
                        continue;
                    }

                    FavCat r5 = helper.favCatGet(r4, j);
                    if (r5 != null) {
                        r5.toCv(cv);
                        cvs.add(new ContentValues(cv));

                        if (isVerboseLog()) {
                            logger.info("{}: add to db: {}({})", "FAV_CATS", r5.name, r5.cat_id);
                        }
                    }
                }

                if (!cvs.isEmpty()) {
                    MyDatabase.getInstance(this).insertFavCats(cvs);
                    changed = true;
                }
            }

            // Called even when no listing was fetched and r4 is still null.
            helper.queryRelease(r4);

            // Delete all logically deleted rows
            resolver.delete(MyContract.FavCategories.CONTENT_URI, "favcat_deleted=1 AND favcat_dirty=0", null);

            // Observers of the categories URI are notified only when rows were deleted, inserted
            // or renamed.
            if (changed) {
                resolver.notifyChange(MyContract.FavCategories.CONTENT_URI, null);
            }

            // When this run wrote nothing to the cloud and the folder time is known, that time is
            // stored (only if it moved), so the next run compares against it. Otherwise the folder
            // is touched with newSyncTs, and that time is stored if the touch succeeds, so this
            // run's own writes do not look like remote changes next time.
            if (!touchFolder && cTimestamp != 0) {
                if (hasChanges) {
                    PrefsUtils.setFavCatsSyncTime(this, cTimestamp);
                }
            } else if (helper.touchFolder(client, cTopId, newSyncTs)) {
                PrefsUtils.setFavCatsSyncTime(this, newSyncTs);
            }

            // record last full sync
            if (fullsync) {
                // Once set, later runs treat absence from a changed cloud folder as a remote
                // deletion instead of uploading the row again.
                PrefsUtils.setFavCatsFullSynced(this, true);
            }

        } finally {
            // The finally block logs the end time even after the early returns above.
            final long end = System.currentTimeMillis();
            logger.info("{}: sync finished {}", "FAV_CATS", TimeUtils.format(end));
        }
    }

    /**
     * Entry for commands that have no client yet; the boolean is passed on as force, so these
     * calls run syncOnce first.
     */
    private void syncFavCatsWithoutClient(boolean auth, boolean fullsync) {
        syncFavCats(null, auth, fullsync);
    }

    /**
     * Applies the same stages as syncFavCats to favorites, which are keyed in the cloud by the
     * encoded novel url and identified locally by _id. Its syncOnce call passes sched=true, any
     * newer cloud copy counts as a change for notifyChange, and queued deletions, updates and
     * inserts are written whenever a list grows past 100 entries.
     */
    private void syncFavs(SyncHelper.SyncClient client, boolean force, boolean fullsync) {

        final SyncHelper helper = SyncHelper.getInstance(this);
        if (!helper.isLinked()) {
            return;
        }

        if (!PrefsUtils.isSyncEnabled(this, 1)) {
            return;
        }

        final long start = System.currentTimeMillis();
        logger.info("{}: begin to sync {}", "FAVS", TimeUtils.format(start));

        try {

            if (client == null) {
                client = helper.getClient();
                // check the client.
                final SyncHelper.SyncResult r = helper.checkClient(client);
                if (r.hasErr()) {
                    logger.warn("{}: failed to check client - {}", "FAVS", r.getErrMsg());
                    scheduleCheck(false);
                    return;
                }
            }

            if (force) {
                // sched=true: a failed general sync here also rearms the alarm with a retry.
                final SyncHelper.SyncResult r2 = syncOnce("FAVS", client, true);
                if (r2.hasErr()) {
                    return;
                }
            }

            final ContentResolver resolver = getContentResolver();
            final ArrayList<ContentValues> cvs = new ArrayList<>();
            final ContentValues cv = new ContentValues();
            final SparseBooleanArray hasResultIdxs = new SparseBooleanArray(128);
            final ArrayList<String> deletedIds = new ArrayList<>(128);
            boolean changed = false;
            final boolean fullsync_done = PrefsUtils.isFavsFullSynced(this);
            final Favorite fav = new Favorite();
            // set when the cloud folder content has been modified
            boolean touchFolder = false;
            int ccount = 0, count = 0;

            // Delete all logically deleted rows
            resolver.delete(MyContract.Favorites.CONTENT_URI, "fav_deleted=1 AND fav_dirty=0", null);

            SyncHelper.SyncFolderResult r3;
            r3 = helper.favFolder(client);
            if (r3.hasErr()) {
                logger.warn("{}: failed to get top folder: {}", "FAVS", r3.getErrMsg());
                return;
            }

            String cTopId = r3.cloudId;

            long newSyncTs = System.currentTimeMillis();
            long cTimestamp = helper.folderTimestamp(client, cTopId);
            long lastSyncTs = PrefsUtils.getFavsSyncTime(this);
            // something changed in the folder since the last sync
            boolean hasChanges = cTimestamp > lastSyncTs || cTimestamp == 0;

            SyncHelper.SyncQueryResult r4 = null;
            if (hasChanges || fullsync) {
                r4 = helper.favQueryAll(client, r3.cloudId);
                if (r4.isOk()) {
                    ccount = r4.getCount();
                } else {
                    logger.warn("{}: failed to query all - {}", "FAVS", r4.getErrMsg());
                    return;
                }
            }

            if (fullsync || fullsync_done || hasChanges || isVerboseLog()) {
                logger.info("{}: already fullsync {}, sync all {}, hasChanges {}, count {}",
                        "FAVS", fullsync_done, fullsync, hasChanges, ccount);
            }

            // Every uploaded favorite is reconciled only when a full sync was done before and the
            // folder changed since the stored time; before the first full sync this stage is
            // skipped.
            if (fullsync_done && hasChanges) {
                c3:
                {
                    // An empty listing after a change means all favorites were removed remotely,
                    // so every uploaded one is deleted locally.
                    if (ccount == 0) {
                        // cloud has none rows, delete all which have cloudId from local db
                        final String w = "cloudId NOT NULL";
                        resolver.delete(MyContract.Favorites.CONTENT_URI, w, null);
                        changed = true;
                        if (isVerboseLog()) {
                            logger.info("{}: sync delete all with cloudId from db", "FAVS");
                        }
                        break c3;
                    }

                    // order by url for presuming the cursor has the same sequence as query-all
                    final String w = "cloudId NOT NULL";
                    final String o = "url";
                    Cursor c = resolver.query(MyContract.Favorites.CONTENT_URI, FavsQuery.PROJECTION, w, null, o);
                    if (c != null) {
                        c.getCount();

                        try {

                            count = 0;

                            while (c.moveToNext() && helper.isLinked() && !c.isClosed()) {
                                boolean updated_cloudId = false;

                                readFavorite(fav, c);

                                boolean del = c.getInt(15) == 1;
                                boolean dirty_del = c.getInt(16) == 1;

                                // see if cloud has the same url
                                int j = helper.hasResult(r4, SyncHelper.encode(fav.url), count);
                                // Cloud entries are named by the encoded url, so fav.url is
                                // encoded the same way before the lookup; the matched index is
                                // marked and carried into the next lookup.
                                if (j >= 0) {
                                    count = j;
                                    hasResultIdxs.put(j, true);
                                    String file_id2 = r4.getId(j);

                                    // file ids are different, delete the old file
                                    if (!SyncHelper.sameCloudId(fav.cloudId, file_id2)) {
                                        if (!helper.favFileDel(client, fav.cloudId).isOk()) {
                                            continue;
                                        }

                                        touchFolder = true;
                                        updated_cloudId = true;
                                        fav.cloudId = null;
                                    }

                                    if (del) {
                                        SyncHelper.SyncFileResult r5 = helper.favFileDel(client, file_id2);
                                        if (!r5.isOk()) {
                                            logger.warn("{}: sync failed to delete from cloud: {}({}) - {}",
                                                    "FAVS", fav.name, fav.url, r5.getErrMsg());
                                            continue;
                                        }

                                        touchFolder = true;

                                        // delete its db row
                                        if (dirty_del) {
                                            // Rows are deleted by _id, so the int key is queued as
                                            // a string for the "_id=?" batch delete.
                                            deletedIds.add(Integer.toString(fav._id));
                                        }

                                        if (isVerboseLog()) {
                                            logger.info("{}: sync delete from cloud: {}({})", "FAVS", fav.name, fav.url);
                                        }

                                    } else {
                                        // no deleted, check timestamp before updating
                                        Favorite r5 = helper.favGet(r4, j);
                                        if (r5 != null && fav.timestamp <= r5.timestamp) {
                                            if (r5.timestamp > fav.timestamp) {
                                                // cloud is newer, update db
                                                r5._id = fav._id;
                                                // The cloud favorite takes the local _id so the
                                                // queued update targets this row; any newer cloud
                                                // copy counts as a change.
                                                r5.toCv(cv);
                                                cvs.add(new ContentValues(cv));

                                                changed = true;

                                                if (isVerboseLog()) {
                                                    logger.info("{}: sync update to db: {}({})", "FAVS", fav.name, fav.url);
                                                }
                                            } else if (updated_cloudId || dirty_del) {
                                                cv.clear();
                                                cv.put("_id", fav._id);
                                                cv.put("cloudId", file_id2);
                                                cv.put("fav_dirty", 0);
                                                cvs.add(new ContentValues(cv));

                                                if (updated_cloudId && isVerboseLog()) {
                                                    logger.info("{}: sync update cloudId to db: {}({})", "FAVS", fav.name, fav.url);
                                                }
                                            }

                                        } else {
                                            // The local favorite is newer, or the cloud entry
                                            // could not be read, so the listed file is
                                            // overwritten.
                                            SyncHelper.SyncFileResult r6 = helper.favFile(client, file_id2, fav);

                                            if (!r6.isOk()) {
                                                logger.warn("{}: sync failed to update to cloud: {}({}) - {}",
                                                        "FAVS", fav.name, fav.url, r6.getErrMsg());
                                                continue;
                                            }

                                            touchFolder = true;

                                            if (updated_cloudId || dirty_del) {
                                                cv.clear();
                                                cv.put("_id", Integer.toString(fav._id));
                                                cv.put("cloudId", file_id2);
                                                cv.put("fav_dirty", 0);
                                                cvs.add(new ContentValues(cv));

                                                if (updated_cloudId && isVerboseLog()) {
                                                    logger.info("{}: sync update cloudId to db: {}({})", "FAVS", fav.name, fav.url);
                                                }
                                            }

                                            if (isVerboseLog()) {
                                                logger.info("{}: sync update to cloud: {}({})", "FAVS", fav.name, fav.url);
                                            }
                                        }
                                    }

                                    // Matched rows stop here; rows that reach the lines below had
                                    // no cloud file in a changed folder and are deleted as removed
                                    // remotely.
                                    continue;
                                }

                                deletedIds.add(Integer.toString(fav._id));

                                if (isVerboseLog()) {
                                    logger.info("{}: sync delete from db: {}({})", "FAVS", fav.name, fav.url);
                                }

                                // Batch write: with 100 queued ids nothing happens, and the 101st
                                // triggers deleteFavs and empties the list. Only unmatched rows
                                // reach this point, since matched ones continue above; whatever is
                                // left is written after the loop.
                                if (!deletedIds.isEmpty() && deletedIds.size() > 100) {
                                    MyDatabase.getInstance(this).deleteFavs("_id=?", deletedIds);
                                    deletedIds.clear();
                                    changed = true;
                                }

                                if (!cvs.isEmpty() && cvs.size() > 100) {
                                    MyDatabase.getInstance(this).updateFavs(cvs);
                                    cvs.clear();
                                }

                            } // while
                        } finally {
                            DBUtils.close(c);
                        }

                        if (!deletedIds.isEmpty()) {
                            MyDatabase.getInstance(this).deleteFavs("_id=?", deletedIds);
                            changed = true;
                        }

                        if (!cvs.isEmpty()) {
                            MyDatabase.getInstance(this).updateFavs(cvs);
                        }
                    }
                } // c3
            }

            Cursor c;
            // As for categories: dirty rows only, or every row with hasChanges forced on for a
            // full sync.
            if (fullsync) {
                c = resolver.query(MyContract.Favorites.CONTENT_URI, FavsQuery.PROJECTION, null, null, "url");
                hasChanges = true;
            } else {
                c = resolver.query(MyContract.Favorites.CONTENT_URI, FavsQuery.PROJECTION, "fav_dirty=1", null, "url");
            }

            if (c != null) {
                c.getCount();

                deletedIds.clear();
                cvs.clear();

                count = 0;

                try {

                    while (c.moveToNext() && !c.isClosed() && helper.isLinked()) {
                        boolean updated_cloudId = false;

                        readFavorite(fav, c);

                        boolean del = c.getInt(15) == 1;
                        // A null cloudId marks a favorite never uploaded, which counts as needing
                        // upload.
                        boolean dirty_del = c.getInt(16) == 1 || c.getString(12) == null;

                        // Matching needs a listing from this run; without one every dirty favorite
                        // takes the unmatched path below.
                        if (ccount > 0) {
                            // see if cloud has the same url
                            int j = helper.hasResult(r4, SyncHelper.encode(fav.url), count);
                            if (j >= 0) {
                                count = j;
                                hasResultIdxs.put(j, true);
                                String file_id2 = r4.getId(j);

                                // file ids are different, delete the old file
                                if (!SyncHelper.sameCloudId(fav.cloudId, file_id2)) {
                                    if (!helper.favFileDel(client, fav.cloudId).isOk()) {
                                        continue;
                                    }

                                    touchFolder = true;
                                    updated_cloudId = true;
                                    fav.cloudId = null;
                                }

                                if (del) {
                                    SyncHelper.SyncFileResult r5 = helper.favFileDel(client, file_id2);
                                    if (!r5.isOk()) {
                                        logger.warn("{}: failed to delete from cloud: {}({}) - {}",
                                                "FAVS", fav.name, fav.url, r5.getErrMsg());
                                        continue;
                                    }

                                    touchFolder = true;

                                    // delete its db row
                                    if (dirty_del) {
                                        deletedIds.add(Integer.toString(fav._id));
                                    }

                                    if (isVerboseLog()) {
                                        logger.info("{}: delete from cloud: {}({})", "FAVS", fav.name, fav.url);
                                    }

                                } else {
                                    // no deleted, check timestamp before updating
                                    Favorite r5 = helper.favGet(r4, j);
                                    if (r5 != null && fav.timestamp <= r5.timestamp) {
                                        if (r5.timestamp > fav.timestamp) {
                                            r5._id = fav._id;
                                            r5.toCv(cv);
                                            cvs.add(new ContentValues(cv));

                                            changed = true;

                                            if (isVerboseLog()) {
                                                logger.info("{}: update to db: {}({})", "FAVS", fav.name, fav.url);
                                            }
                                        } else if (updated_cloudId || dirty_del) {
                                            cv.clear();
                                            cv.put("_id", fav._id);
                                            cv.put("cloudId", file_id2);
                                            cv.put("fav_dirty", 0);
                                            cvs.add(new ContentValues(cv));

                                            if (updated_cloudId && isVerboseLog()) {
                                                logger.info("{}: update cloudId to db: {}({})", "FAVS", fav.name, fav.url);
                                            }
                                        }

                                    } else {
                                        SyncHelper.SyncFileResult r6 = helper.favFile(client, file_id2, fav);

                                        if (!r6.isOk()) {
                                            logger.warn("{}: failed to update to cloud: {}({}) - {}",
                                                    "FAVS", fav.name, fav.url, r6.getErrMsg());
                                            continue;
                                        }

                                        touchFolder = true;

                                        if (updated_cloudId || dirty_del) {
                                            cv.clear();
                                            cv.put("_id", Integer.toString(fav._id));
                                            cv.put("cloudId", file_id2);
                                            cv.put("fav_dirty", 0);
                                            cvs.add(new ContentValues(cv));

                                            if (updated_cloudId && isVerboseLog()) {
                                                logger.info("{}: update cloudId to db: {}({})", "FAVS", fav.name, fav.url);
                                            }
                                        }

                                        if (isVerboseLog()) {
                                            logger.info("{}: update to cloud: {}({})", "FAVS", fav.name, fav.url);
                                        }
                                    }
                                }

                                continue;
                            }
                        }

                        // An unmatched deleted favorite removes its own cloud file and is deleted
                        // locally; if the removal fails the row stays deleted and dirty for the
                        // next run.
                        if (del) {
                            SyncHelper.SyncFileResult r5 = helper.favFileDel(client, fav.cloudId);
                            if (!r5.isOk()) {
                                logger.warn("{}: failed to delete from cloud: {}({}) - {}",
                                        "FAVS", fav.name, fav.url, r5.getErrMsg());
                                continue;
                            }

                            touchFolder = true;

                            deletedIds.add(Integer.toString(fav._id));

                            if (isVerboseLog()) {
                                logger.info("{}: delete from cloud: {}({})", "FAVS", fav.name, fav.url);
                            }

                            continue;
                        }

                        //
                        // db has, cloud no
                        //
                        if (hasChanges && fullsync_done && !TextUtils.isEmpty(fav.cloudId)) {

                            // After an earlier full sync, an uploaded favorite absent from a
                            // changed listing was removed elsewhere; continue skips the upload
                            // branch for it.
                            deletedIds.add(Integer.toString(fav._id));

                            if (isVerboseLog()) {
                                logger.info("{}: delete from db: {}({})", "FAVS", fav.name, fav.url);
                            }

                            continue;
                        }

                        // Upload path, taken until a full sync has completed or for dirty and
                        // never-uploaded rows; favFile with no file id reports through created
                        // whether it added or updated.
                        if (!fullsync_done || dirty_del) {
                            // add it to the cloud
                            SyncHelper.SyncFileResult r5 = helper.favFile(client, fav);
                            if (!r5.isOk()) {
                                logger.warn("{}: failed to {} to cloud: {}({}) - {}",
                                        "FAVS", r5.created ? "add" : "update", fav.name, fav.url, r5.getErrMsg());
                            } else {
                                touchFolder = true;

                                cv.clear();
                                cv.put("_id", Integer.toString(fav._id));
                                cv.put("cloudId", r5.cloudId);
                                cv.put("fav_dirty", 0);
                                cvs.add(new ContentValues(cv));

                                if (isVerboseLog()) {
                                    logger.info("{}: {} to cloud: {}({})", "FAVS", r5.created ? "add" : "update", fav.name, fav.url);
                                }
                            }
                        }

                        // The same 101-entry batch write, reached here by every unmatched row,
                        // including those whose upload only logged a failure.
                        if (!deletedIds.isEmpty() && deletedIds.size() > 100) {
                            MyDatabase.getInstance(this).deleteFavs("_id=?", deletedIds);
                            deletedIds.clear();
                            changed = true;
                        }

                        if (!cvs.isEmpty() && cvs.size() > 100) {
                            MyDatabase.getInstance(this).updateFavs(cvs);
                            cvs.clear();
                        }

                    } // while
                } finally {
                    DBUtils.close(c);
                }

                if (!deletedIds.isEmpty()) {
                    MyDatabase.getInstance(this).deleteFavs("_id=?", deletedIds);
                    changed = true;
                }

                if (!cvs.isEmpty()) {
                    MyDatabase.getInstance(this).updateFavs(cvs);
                }
            }

            // db no, cloud has
            if (hasChanges && ccount > 0) {
                // Inserts each cloud favorite that no pass matched, 101 at a time, and writes the
                // remainder after the loop.
                deletedIds.clear();
                cvs.clear();

                for (int j = 0; j < ccount && helper.isLinked(); ++j) {
                    if (hasResultIdxs.get(j)) {
                        continue;
                    }

                    Favorite r5 = helper.favGet(r4, j);
                    if (r5 != null) {
                        r5.toCv(cv);
                        cvs.add(new ContentValues(cv));

                        if (isVerboseLog()) {
                            logger.info("{}: {} add to db: {}({})", "FAVS", j, r5.name, r5.url);
                        }

                        if (!cvs.isEmpty() && cvs.size() > 100) {
                            MyDatabase.getInstance(this).insertFavs(cvs);
                            cvs.clear();
                            changed = true;
                        }

                    }
                }

                if (!cvs.isEmpty()) {
                    MyDatabase.getInstance(this).insertFavs(cvs);
                    changed = true;
                }
            }

            helper.queryRelease(r4);

            // Delete all logically deleted rows
            resolver.delete(MyContract.Favorites.CONTENT_URI, "fav_deleted=1 AND fav_dirty=0", null);

            if (changed) {
                resolver.notifyChange(MyContract.Favorites.CONTENT_URI, null);
            }

            // Same sync-time bookkeeping as for categories, stored under the favorites key.
            if (!touchFolder && cTimestamp != 0) {
                if (hasChanges) {
                    PrefsUtils.setFavsSyncTime(this, cTimestamp);
                }
            } else if (helper.touchFolder(client, cTopId, newSyncTs)) {
                PrefsUtils.setFavsSyncTime(this, newSyncTs);
            }

            // record last full sync
            if (fullsync) {
                // Reached only when no early return happened, so a failed folder lookup or listing
                // leaves the type not fully synced.
                PrefsUtils.setFavsFullSynced(this, true);
            }

        } finally {
            final long end = System.currentTimeMillis();
            logger.info("{}: sync finished {}", "FAVS", TimeUtils.format(end));
        }
    }

    private void syncFavsWithoutClient(boolean auth, boolean fullsync) {
        syncFavs(null, auth, fullsync);
    }

    /**
     * Syncs bookmarks, stored two levels deep in the cloud: the top folder holds one folder per
     * novel, named by the encoded novel url, and each holds files keyed by markId. The folder list
     * (r2) is fetched when the top folder changed or on a full sync, and each novel folder is
     * listed only when its own time is newer than the stored sync time. A bookmark that already
     * has a matching cloud file is never uploaded again; only its cloudId and dirty flag are
     * refreshed. Novels whose cloud files were deleted go into dirtyList so that empty novel
     * folders can be removed at the end.
     */
    private void syncBookmarks(SyncHelper.SyncClient client, boolean force, boolean fullsync) {

        final SyncHelper helper = SyncHelper.getInstance(this);
        if (!helper.isLinked()) {
            return;
        }

        if (!PrefsUtils.isSyncEnabled(this, 2)) {
            return;
        }

        final long start = System.currentTimeMillis();
        logger.info("{}: begin to sync {}", "BOOKMARKS", TimeUtils.format(start));

        try {

            if (client == null) {
                client = helper.getClient();

                // check the client.
                final SyncHelper.SyncResult r = helper.checkClient(client);
                if (!r.isOk()) {
                    logger.warn("{}: failed to check client - {}", "BOOKMARKS", r.getErrMsg());
                    scheduleCheck(false);
                    return;
                }
            }

            if (force) {
                final SyncHelper.SyncResult r2 = syncOnce("BOOKMARKS", client, true);
                if (r2.hasErr()) {
                    return;
                }
            }

            final ContentResolver resolver = getContentResolver();
            final ArrayList<ContentValues> cvs = new ArrayList<>();
            final ContentValues cv = new ContentValues();
            // deletedUrls holds novel urls read from a cursor, deletedRows holds markIds to
            // delete, dirtyList holds urls whose cloud files were removed, and dirs holds novel
            // folders already reconciled, which the final pass treats differently.
            final ArrayList<String> deletedUrls = new ArrayList<>(128);
            final ArrayList<String> deletedRows = new ArrayList<>(128);
            final ArrayList<String> dirtyList = new ArrayList<>(128);
            final HashMap<String, Boolean> dirs = new HashMap<>(128);
            int ccount = 0, count;
            boolean changed = false;
            String url;
            final SparseBooleanArray hasResultIdxs = new SparseBooleanArray(128);
            final boolean fullsync_done = PrefsUtils.isBookmarksFullSynced(this);
            Bookmark mark = new Bookmark();
            // set when the cloud folder content has been modified
            boolean touchFolder = false;
            // set when cloud files have been deleted
            boolean cloudDeleted = false;

            SyncHelper.SyncFolderResult r3;
            r3 = helper.bookmarkFolder(client);
            if (r3.hasErr()) {
                logger.warn("{}: failed to get top folder: {}", "BOOKMARKS", r3.getErrMsg());
                return;
            }

            String cTopId = r3.cloudId;

            long newSyncTs = System.currentTimeMillis();
            long cTimestamp = helper.folderTimestamp(client, cTopId);
            long lastSyncTs = PrefsUtils.getBookmarksSyncTime(this);
            // something changed in the folder since the last sync
            boolean hasChanges = cTimestamp > lastSyncTs || cTimestamp == 0;

            SyncHelper.SyncQueryResult r2 = null;

            if (fullsync || hasChanges) {
                // Lists the novel folders, not the bookmarks; ccount is the number of novel
                // folders in the cloud.
                r2 = helper.bookmarkQueryDirs(client, cTopId);
                if (r2.isOk()) {
                    ccount = r2.getCount();
                } else {
                    logger.warn("{}: failed to query all dirs - {}", "BOOKMARKS", r2.getErrMsg());
                    return;
                }
            }

            if (hasChanges || isVerboseLog()) {
                logger.info("{}: hasChanges {}, novels count {}", "BOOKMARKS", hasChanges, ccount);
            }

            // As for the flat types, uploaded bookmarks are reconciled only after an earlier full
            // sync and a change in the top folder.
            if (fullsync_done && hasChanges) {
                c3:
                {
                    // No novel folders remain after a change, so every uploaded bookmark is
                    // deleted locally.
                    if (ccount == 0) {
                        // cloud has none rows, delete all which have cloudId from local db
                        final String w = "cloudId NOT NULL";
                        resolver.delete(MyContract.Bookmarks.CONTENT_URI, w, null);
                        changed = true;

                        if (isVerboseLog()) {
                            logger.info("{}: sync delete all with cloudId from db", "BOOKMARKS");
                        }
                        break c3;
                    }

                    // order by novel url for presuming the cursor has the same sequence as query-all
                    final String w = "cloudId NOT NULL";
                    final String o = "url";
                    // urlsUri yields url values of uploaded bookmarks; they are collected into a
                    // list first, so the cursor closes before the per-novel cloud calls.
                    final Cursor c = resolver.query(MyContract.Bookmarks.urlsUri(), new String[]{"url"}, w, null, o);
                    if (c != null) {
                        c.getCount();

                        deletedUrls.clear();

                        try {

                            while (c.moveToNext() && helper.isLinked() && !c.isClosed()) {
                                url = c.getString(0);
                                deletedUrls.add(url);
                            }
                        } finally {
                            DBUtils.close(c);
                        }

                        if (!deletedUrls.isEmpty()) {
                            // k carries the previous matched folder index into the next lookup, as
                            // count does for the flat types.
                            int k = 0;

                            for (String url2 : deletedUrls) {
                                if (!helper.isLinked()) {
                                    break;
                                }

                                boolean folder_changed_del = false;
                                // open the cloud folder of the novel
                                final String parent = SyncHelper.encode(url2);
                                String folder_id = null;

                                if (ccount > 0) {
                                    int j = helper.hasResult(r2, parent, k);
                                    if (j >= 0) {
                                        k = j;
                                        folder_id = r2.getId(j);

                                        if (isVerboseLog()) {
                                            logger.info("{}: sync get folder: {}", "BOOKMARKS", url2);
                                        }
                                    }
                                }

                                // No cloud folder exists for this novel, so all its uploaded
                                // bookmarks were removed elsewhere and are deleted locally.
                                if (folder_id == null) {
                                    final String w3 = "url=? AND cloudId NOT NULL";
                                    resolver.delete(MyContract.Bookmarks.CONTENT_URI, w3, new String[]{url2});
                                    changed = true;

                                    if (isVerboseLog()) {
                                        logger.info("{}: sync delete all {} with cloudId from db", "BOOKMARKS", url2);
                                    }
                                    continue;
                                }

                                SyncHelper.SyncQueryResult folderQuery = null;

                                long folder_ts = helper.folderTimestamp(client, folder_id);

                                // A novel folder untouched since the stored sync time is skipped
                                // here and left out of dirs; a zero or newer folder time makes it
                                // listed and reconciled.
                                int count2 = 0;
                                // no changes
                                if (folder_ts != 0 && folder_ts <= lastSyncTs) {
                                    if (isVerboseLog()) {
                                        logger.info("{}: sync no update {}", "BOOKMARKS", url2);
                                    }

                                } else {

                                    // A failed folder listing skips this novel without touching
                                    // its rows.
                                    folderQuery = helper.bookmarkQueryAll(client, folder_id);
                                    if (!folderQuery.isOk()) {
                                        logger.warn("{}: failed to sync query all - {}({})",
                                                "BOOKMARKS", folderQuery.getErrMsg(), folder_id);
                                        continue;
                                    }

                                    count2 = folderQuery.getCount();
                                    folder_changed_del = true;
                                }

                                if (folder_changed_del || isVerboseLog()) {
                                    logger.info("{}: sync hasChanges {} count {}: {}", "BOOKMARKS", folder_changed_del, count2, url2);
                                }

                                // count of cloud files changed in this folder
                                int total = 0;

                                if (folder_changed_del) {
                                    boolean folderTouched = false;

                                    final String w2 = "url=? AND cloudId NOT NULL";
                                    final String o2 = "markId";
                                    // Only this novel's uploaded bookmarks, ordered by markId.
                                    final Cursor c2 = resolver.query(MyContract.Bookmarks.CONTENT_URI, BookmarksQuery.PROJECTION, w2, new String[]{url2}, o2);
                                    if (c2 != null) {
                                        c2.getCount();
                                        int j = 0;

                                        deletedRows.clear();
                                        cvs.clear();

                                        // Cleared for each novel because each folder listing has
                                        // its own index range.
                                        hasResultIdxs.clear();

                                        try {

                                            while (c2.moveToNext() && helper.isLinked() && !c2.isClosed()) {
                                                boolean updated_cloudId = false;

                                                // Queued writes are flushed at the top of each
                                                // iteration once a list holds more than 100 entries;
                                                // whatever remains is written after the loop.
                                                if (!deletedRows.isEmpty() && deletedRows.size() > 100) {
                                                    MyDatabase.getInstance(this).deleteBookmarks("markId=?", deletedRows);
                                                    deletedRows.clear();
                                                    changed = true;
                                                }

                                                if (!cvs.isEmpty() && cvs.size() > 100) {
                                                    MyDatabase.getInstance(this).updateBookmarks(cvs);
                                                    cvs.clear();
                                                }

                                                readBookmark(mark, c2);

                                                boolean del = c2.getInt(10) == 1;
                                                boolean dirty_del = c2.getInt(12) == 1;

                                                // Files in a novel folder are keyed by the markId as
                                                // a decimal string; with an empty listing every row
                                                // falls through to deletion.
                                                if (count2 > 0) {
                                                    // see if cloud has the same markId
                                                    int i = helper.hasResult(folderQuery, Long.toString(mark.markId), j);
                                                    if (i >= 0) {
                                                        j = i;
                                                        hasResultIdxs.put(i, true);
                                                        String file_id2 = folderQuery.getId(i);

                                                        // file ids are different, delete the old file
                                                        if (!SyncHelper.sameCloudId(mark.cloudId, file_id2)) {
                                                            if (!helper.bookmarkFileDel(client, mark.cloudId).isOk()) {
                                                                continue;
                                                            }

                                                            // total counts cloud files removed for this novel,
                                                            // and cloudDeleted makes the final pass check
                                                            // reconciled folders for emptiness.
                                                            total++;
                                                            touchFolder = true;
                                                            folderTouched = true;
                                                            cloudDeleted = true;
                                                            updated_cloudId = true;
                                                            mark.cloudId = null;
                                                        }

                                                        if (del) {
                                                            // delete the file from cloud
                                                            SyncHelper.SyncFileResult r5 = helper.bookmarkFileDel(client, file_id2);
                                                            if (!r5.isOk()) {
                                                                logger.warn("{}: sync failed to delete from cloud: {}({}) - {}",
                                                                        "BOOKMARKS", mark.markId, mark.chapterurl, r5.getErrMsg());
                                                                continue;
                                                            }

                                                            total++;
                                                            touchFolder = true;
                                                            folderTouched = true;
                                                            cloudDeleted = true;

                                                            // delete its db row
                                                            if (dirty_del) {
                                                                deletedRows.add(Long.toString(mark.markId));
                                                            }

                                                            if (isVerboseLog()) {
                                                                logger.info("{}: sync delete from cloud: {}({})",
                                                                        "BOOKMARKS", mark.markId, mark.chapterurl);
                                                            }

                                                        } else if (updated_cloudId || dirty_del) {
                                                            // A matched bookmark that is not deleted is neither
                                                            // compared nor uploaded; only its cloudId and dirty
                                                            // flag are made to match the listed file.
                                                            cv.clear();
                                                            cv.put("markId", mark.markId);
                                                            cv.put("cloudId", file_id2);
                                                            cv.put("bookmark_dirty", 0);
                                                            cvs.add(new ContentValues(cv));

                                                            if (isVerboseLog()) {
                                                                logger.info("{}: sync update cloudId to db: {}({})", "BOOKMARKS", mark.markId, mark.chapterurl);
                                                            }
                                                        }

                                                        continue;
                                                    }
                                                }

                                                // No file with this markId in a changed folder, so
                                                // the bookmark was removed elsewhere and the row is
                                                // deleted.
                                                deletedRows.add(Long.toString(mark.markId));

                                                if (isVerboseLog()) {
                                                    logger.info("{}: sync delete from db: {}({})", "BOOKMARKS", mark.markId, mark.chapterurl);
                                                }

                                            } // while
                                        } finally {
                                            DBUtils.close(c2);
                                        }

                                        if (!deletedRows.isEmpty()) {
                                            MyDatabase.getInstance(this).deleteBookmarks("markId=?", deletedRows);
                                            changed = true;
                                        }

                                        if (!cvs.isEmpty()) {
                                            MyDatabase.getInstance(this).updateBookmarks(cvs);
                                        }
                                    }

                                    // Recording the folder makes the final pass treat it as
                                    // reconciled rather than list it again.
                                    if (!dirs.containsKey(folder_id)) {
                                        dirs.put(folder_id, true);
                                    }

                                    // Cloud bookmarks that no local row of this novel matched are
                                    // inserted.
                                    if (count2 > 0) {
                                        cvs.clear();

                                        // cloud has, db no
                                        for (int i = 0; i < count2 && helper.isLinked(); ++i) {
                                            if (hasResultIdxs.get(i)) {
                                                continue;
                                            }

                                            mark = helper.bookmarkGet(folderQuery, i);
                                            if (mark != null) {

                                                mark.toCv(cv);
                                                cvs.add(new ContentValues(cv));

                                                if (isVerboseLog()) {
                                                    logger.info("{}: add to db: {}({})", "BOOKMARKS", mark.markId, mark.chapterurl);
                                                }

                                                if (!cvs.isEmpty() && cvs.size() > 100) {
                                                    MyDatabase.getInstance(this).insertBookmarks(cvs);
                                                    cvs.clear();
                                                    changed = true;
                                                }
                                            }
                                        }

                                        if (!cvs.isEmpty()) {
                                            MyDatabase.getInstance(this).insertBookmarks(cvs);
                                            changed = true;
                                        }
                                    }

                                    helper.queryRelease(folderQuery);

                                    // The folder gets a fresh time when this run changed it or its
                                    // time was unknown, so the next run can skip it while it stays
                                    // unchanged.
                                    if (folderTouched || folder_ts == 0) {
                                        helper.touchFolder(client, folder_id, newSyncTs);
                                    }
                                }

                                // Novels that lost cloud files are revisited at the end so their
                                // folder can be deleted if nothing is left.
                                if (total > 0 && !dirtyList.contains(url2)) {
                                    dirtyList.add(url2);
                                }
                            } // for
                        }
                    }
                } // c3
            } // hasChanges

            Cursor c;
            // Second pass over novels: every url on a full sync, which forces hasChanges, else
            // only novels with dirty bookmarks.
            if (fullsync) {
                c = resolver.query(MyContract.Bookmarks.urlsUri(), new String[]{"url"}, null, null, "url");
                hasChanges = true;
            } else {
                c = resolver.query(MyContract.Bookmarks.urlsUri(), new String[]{"url"}, "bookmark_dirty=1", null, "url");
            }

            if (c != null) {
                c.getCount();
                deletedUrls.clear();

                try {

                    while (c.moveToNext() && helper.isLinked() && !c.isClosed()) {
                        url = c.getString(0);
                        deletedUrls.add(url);
                    }
                } finally {
                    DBUtils.close(c);
                }

                for (String url2 : deletedUrls) {
                    if (!helper.isLinked()) {
                        break;
                    }

                    boolean folder_changed_del = false;
                    String folder_id = null;

                    // Per-novel buffers are cleared so nothing queued for the previous novel is
                    // written under this one.
                    deletedRows.clear();
                    cvs.clear();
                    hasResultIdxs.clear();

                    // open the cloud folder of the novel
                    final String parent = SyncHelper.encode(url2);

                    if (ccount > 0) {
                        // The lookup starts at index 0 for each novel, unlike the first pass,
                        // which carries k forward.
                        int j = helper.hasResult(r2, parent, 0);
                        if (j >= 0) {
                            folder_id = r2.getId(j);

                            if (isVerboseLog()) {
                                logger.info("{}: get folder: {}", "BOOKMARKS", url2);
                            }
                        }
                    }

                    long folder_ts = 0;
                    SyncHelper.SyncQueryResult folderQuery = null;
                    int count2 = 0;

                    // The folder is listed only if the top folder changed (or on a full sync) and
                    // its own time is zero, newer than the stored sync time, or a full sync is
                    // running.
                    if (folder_id != null && hasChanges) {
                        folder_ts = helper.folderTimestamp(client, folder_id);

                        if (fullsync || folder_ts == 0 || folder_ts > lastSyncTs) {

                            folderQuery = helper.bookmarkQueryAll(client, folder_id);
                            if (!folderQuery.isOk()) {
                                logger.warn("{}: failed to query all - {}({})", "BOOKMARKS", folderQuery.getErrMsg(), url2);
                                continue;
                            }

                            count2 = folderQuery.getCount();
                            // On a full sync this value is overridden to true below, where every
                            // bookmark of the novel is queried.
                            folder_changed_del = !fullsync;
                        }
                    }

                    if (folder_changed_del || isVerboseLog()) {
                        logger.info("{}: hasChanges {} count {}: {}", "BOOKMARKS", folder_changed_del, count2, url2);
                    }

                    final String w2;
                    final String o2;
                    final Cursor c2;

                    // A full sync handles every bookmark of the novel and treats the folder as
                    // changed; otherwise only dirty bookmarks are read, and folder_changed_del is
                    // true only if the folder was listed.
                    if (fullsync) {
                        w2 = "url=?";
                        o2 = "markId";
                        c2 = resolver.query(MyContract.Bookmarks.CONTENT_URI, BookmarksQuery.PROJECTION, w2, new String[]{url2}, o2);
                        folder_changed_del = true;
                    } else {
                        w2 = "url=? AND bookmark_dirty=1";
                        o2 = "markId";
                        c2 = resolver.query(MyContract.Bookmarks.CONTENT_URI, BookmarksQuery.PROJECTION, w2, new String[]{url2}, o2);
                    }

                    // count of cloud files changed in this folder
                    int total = 0;
                    boolean folderTouched = false;

                    if (c2 != null) {
                        c2.getCount();
                        int j = 0;

                        try {

                            while (c2.moveToNext() && helper.isLinked() && !c2.isClosed()) {
                                boolean updated_cloudId = false;

                                if (!deletedRows.isEmpty() && deletedRows.size() > 100) {
                                    MyDatabase.getInstance(this).deleteBookmarks("markId=?", deletedRows);
                                    deletedRows.clear();
                                    changed = true;
                                }

                                if (!cvs.isEmpty() && cvs.size() > 100) {
                                    MyDatabase.getInstance(this).updateBookmarks(cvs);
                                    cvs.clear();
                                }

                                readBookmark(mark, c2);

                                boolean del = c2.getInt(10) == 1;
                                // A null cloudId (column 9) also marks a bookmark that still needs
                                // uploading.
                                boolean dirty_del = c2.getInt(12) == 1 || c2.getString(9) == null;

                                if (count2 > 0) {
                                    // see if cloud has the same markId
                                    int i = helper.hasResult(folderQuery, Long.toString(mark.markId), j);
                                    if (i >= 0) {
                                        j = i;
                                        hasResultIdxs.put(i, true);
                                        String file_id2 = folderQuery.getId(i);

                                        // file ids are different, delete the old file
                                        if (!SyncHelper.sameCloudId(mark.cloudId, file_id2)) {
                                            if (!helper.bookmarkFileDel(client, mark.cloudId).isOk()) {
                                                continue;
                                            }

                                            total++;
                                            folderTouched = true;
                                            touchFolder = true;
                                            cloudDeleted = true;
                                            updated_cloudId = true;
                                            mark.cloudId = null;
                                        }

                                        if (del) {
                                            // delete the file from cloud
                                            SyncHelper.SyncFileResult r5 = helper.bookmarkFileDel(client, file_id2);
                                            if (!r5.isOk()) {
                                                logger.warn("{}: failed to delete from cloud: {}({}) - {}",
                                                        "BOOKMARKS", mark.markId, mark.chapterurl, r5.getErrMsg());
                                                continue;
                                            }

                                            total++;
                                            folderTouched = true;
                                            touchFolder = true;
                                            cloudDeleted = true;

                                            // delete its db row
                                            if (dirty_del) {
                                                deletedRows.add(Long.toString(mark.markId));
                                            }

                                            if (isVerboseLog()) {
                                                logger.info("{}: delete from cloud: {}({})", "BOOKMARKS", mark.markId, mark.chapterurl);
                                            }

                                        } else if (updated_cloudId || dirty_del) {
                                            cv.clear();
                                            cv.put("markId", mark.markId);
                                            cv.put("cloudId", file_id2);
                                            cv.put("bookmark_dirty", 0);
                                            cvs.add(new ContentValues(cv));

                                            if (isVerboseLog()) {
                                                logger.info("{}: update cloudId to db: {}({})", "BOOKMARKS", mark.markId, mark.chapterurl);
                                            }
                                        }

                                        continue;
                                    }
                                }

                                // An unmatched deleted bookmark removes its own file; its row is
                                // queued for deletion only when that succeeds, otherwise it stays
                                // for the next run.
                                if (del) {
                                    // delete the file from cloud
                                    SyncHelper.SyncFileResult r5 = helper.bookmarkFileDel(client, mark.cloudId);
                                    if (!r5.isOk()) {
                                        logger.warn("{}: failed to delete from cloud: {}({}) - {}",
                                                "BOOKMARKS", mark.markId, mark.chapterurl, r5.getErrMsg());
                                    } else {
                                        total++;
                                        folderTouched = true;
                                        touchFolder = true;
                                        cloudDeleted = true;

                                        // delete its db row
                                        deletedRows.add(Long.toString(mark.markId));

                                        if (isVerboseLog()) {
                                            logger.info("{}: delete from cloud: {}({})", "BOOKMARKS", mark.markId, mark.chapterurl);
                                        }
                                    }

                                } else if (folder_changed_del && fullsync_done && !TextUtils.isEmpty(mark.cloudId)) {
                                    // db has, cloud no
                                    deletedRows.add(Long.toString(mark.markId));

                                    if (isVerboseLog()) {
                                        logger.info("{}: delete from db: {}({})", "BOOKMARKS", mark.markId, mark.chapterurl);
                                    }

                                } else if (!fullsync_done || dirty_del) {
                                    // new or un-synced record, create the folder if needed
                                    if (folder_id == null) {

                                        // The novel has no cloud folder yet, so one is created
                                        // under the top folder (create flag true) before the first
                                        // upload; its id is reused for the novel's remaining rows.
                                        SyncHelper.SyncFolderResult r5 = helper.bookmarkFolder(client, cTopId, parent, true);
                                        if (!r5.isOk()) {
                                            logger.warn("{}: failed to get folder: {}", "BOOKMARKS", url2);
                                            continue;
                                        }

                                        touchFolder = true;

                                        if (isVerboseLog() && r5.isCreated()) {
                                            logger.info("{}: create folder: {}", "BOOKMARKS", url2);
                                        }

                                        folder_id = r5.cloudId;
                                        folderTouched = true;
                                    }

                                    // Uploaded with no file id into the novel folder; r5.created
                                    // tells whether it was added or updated, and the returned id
                                    // is stored with the dirty flag cleared.
                                    SyncHelper.SyncFileResult r5 = helper.bookmarkFile(client, null, mark, folder_id);
                                    if (!r5.isOk()) {
                                        logger.warn("{}: failed to {} to cloud: {}({}) - {}", "BOOKMARKS",
                                                r5.created ? "add" : "update", mark.markId, mark.chapterurl, r5.getErrMsg());

                                        continue;
                                    }

                                    // added to cloud
                                    touchFolder = true;

                                    cv.clear();
                                    cv.put("markId", mark.markId);
                                    cv.put("cloudId", r5.cloudId);
                                    cv.put("bookmark_dirty", 0);
                                    cvs.add(new ContentValues(cv));

                                    if (isVerboseLog()) {
                                        logger.info("{}: {} to cloud: {}({})", "BOOKMARKS", r5.created ? "add" : "update", mark.markId, mark.chapterurl);
                                    }

                                    folderTouched = true;
                                }

                            } // while
                        } finally {
                            DBUtils.close(c2);
                        }

                        if (!deletedRows.isEmpty()) {
                            MyDatabase.getInstance(this).deleteBookmarks("markId=?", deletedRows);
                            changed = true;
                        }

                        if (!cvs.isEmpty()) {
                            MyDatabase.getInstance(this).updateBookmarks(cvs);
                        }
                    } // if

                    // local without folder id
                    if (folder_id == null) {
                        // Still no folder after the loop, because none was listed or created: if
                        // the top folder changed, the novel's uploaded bookmarks were removed
                        // elsewhere and are deleted locally.
                        if (hasChanges) {
                            // remove local all with cloudId rows
                            resolver.delete(MyContract.Bookmarks.CONTENT_URI, "url=? AND cloudId NOT NULL", new String[]{url2});
                            changed = true;

                            if (isVerboseLog()) {
                                logger.info("{}: delete all {} with cloudId from db", "BOOKMARKS", url2);
                            }
                        }

                    } else {
                        if (!dirs.containsKey(folder_id)) {
                            dirs.put(folder_id, true);
                        }

                        // Cloud-only bookmarks are inserted only when this folder was listed as
                        // changed in this pass.
                        if (folder_changed_del && count2 > 0) {
                            cvs.clear();

                            // cloud has, db no
                            for (int i = 0; i < count2 && helper.isLinked(); ++i) {
                                if (hasResultIdxs.get(i)) {
                                    continue;
                                }

                                mark = helper.bookmarkGet(folderQuery, i);
                                if (mark != null) {

                                    mark.toCv(cv);
                                    cvs.add(new ContentValues(cv));

                                    if (isVerboseLog()) {
                                        logger.info("{}: add to db: {}({})", "BOOKMARKS", mark.markId, mark.chapterurl);
                                    }

                                    if (!cvs.isEmpty() && cvs.size() > 100) {
                                        MyDatabase.getInstance(this).insertBookmarks(cvs);
                                        cvs.clear();
                                        changed = true;
                                    }
                                }
                            }

                            if (!cvs.isEmpty()) {
                                MyDatabase.getInstance(this).insertBookmarks(cvs);
                                changed = true;
                            }
                        }

                        helper.queryRelease(folderQuery);
                    }

                    if (folderTouched || folder_ts == 0) {
                        helper.touchFolder(client, folder_id, newSyncTs);
                    }

                    if (total > 0 && !dirtyList.contains(url2)) {
                        dirtyList.add(url2);
                    }

                } // for
            }

            // folders which the above stages didn't visit
            if ((hasChanges || cloudDeleted) && ccount > 0) {
                // Final pass over every cloud novel folder. A reconciled folder is listed when
                // this run deleted any bookmark file and is removed if empty; an unvisited folder,
                // when the top folder changed, has all its bookmarks inserted unless its time
                // shows no update and this is not a full sync.
                cvs.clear();
                count = 0;

                for (int i = 0; i < ccount && helper.isLinked(); ++i) {
                    String folder_id = r2.getId(i);

                    // dirs holds the folders reconciled earlier in this run; they are not inserted
                    // from again, only checked for emptiness.
                    if (dirs.containsKey(folder_id)) {
                        // delete the folder if it has become empty
                        if (cloudDeleted) {
                            // An empty listing means the novel's last cloud bookmark is gone, so
                            // the folder itself is deleted.
                            SyncHelper.SyncQueryResult listQuery = helper.bookmarkListAll(client, folder_id);
                            if (listQuery.isOk()) {
                                if (listQuery.getCount() == 0) {
                                    SyncHelper.SyncFolderResult r4 = helper.bookmarkFolderDel(client, folder_id);
                                    if (r4.isOk()) {
                                        touchFolder = true;
                                        if (isVerboseLog()) {
                                            logger.info("{}: delete folder from cloud", "BOOKMARKS");
                                        }
                                    } else {
                                        logger.warn("{}: failed to delete folder from cloud - {}",
                                                "BOOKMARKS", r4.getErrMsg());
                                    }
                                }

                                helper.queryRelease(listQuery);
                            }
                        }

                    } else if (hasChanges) {

                        // examine timestamp
                        long folder_ts = helper.folderTimestamp(client, folder_id);

                        SyncHelper.SyncQueryResult folderQuery = null;
                        int ccount2 = 0;

                        // Skipped only when this is not a full sync and the folder time is known
                        // and not newer than the stored sync time.
                        if (!fullsync && folder_ts != 0 && folder_ts <= lastSyncTs) {
                            if (isVerboseLog()) {
                                logger.info("{}: {} all no update {}", "BOOKMARKS", i, folder_id);
                            }
                        } else {
                            folderQuery = helper.bookmarkQueryAll(client, folder_id);
                            if (!folderQuery.isOk()) {
                                logger.warn("{}: failed to {} all query all - {}({})",
                                        "BOOKMARKS", i, folderQuery.getErrMsg(), folder_id);
                                continue;
                            }

                            ccount2 = folderQuery.getCount();
                        }

                        // count adds up the entries of every unvisited folder for the summary log.
                        count += ccount2;

                        if (ccount2 > 0 || isVerboseLog()) {
                            logger.info("{}: {} all ccount {}", "BOOKMARKS", i, ccount2);
                        }

                        // No local row matched anything in an unvisited folder, so every entry is
                        // inserted without matching.
                        for (int j = 0; j < ccount2 && helper.isLinked(); ++j) {

                            final Bookmark r4 = helper.bookmarkGet(folderQuery, j);
                            if (r4 == null) {
                                continue;
                            }

                            r4.toCv(cv);
                            cvs.add(new ContentValues(cv));

                            if (isVerboseLog()) {
                                logger.info("{}: all add to db: {}({})", "BOOKMARKS", r4.markId, r4.chapterurl);
                            }

                            if (!cvs.isEmpty() && cvs.size() > 100) {
                                MyDatabase.getInstance(this).insertBookmarks(cvs);
                                cvs.clear();
                                changed = true;
                            }
                        }

                        if (!cvs.isEmpty() && cvs.size() > 100) {
                            MyDatabase.getInstance(this).insertBookmarks(cvs);
                            cvs.clear();
                            changed = true;
                        }

                        helper.queryRelease(folderQuery);
                    }

                } // for

                if (!cvs.isEmpty()) {
                    MyDatabase.getInstance(this).insertBookmarks(cvs);
                    changed = true;
                }

                if (count > 0 || isVerboseLog()) {
                    logger.info("{}: all total count {}", "BOOKMARKS", count);
                }
            }

            // Releases the novel folder listing; r2 is still null when no listing was fetched.
            helper.queryRelease(r2);

            // delete logically deleted rows which have no new changes
            resolver.delete(MyContract.Bookmarks.CONTENT_URI, "bookmark_deleted=1 AND bookmark_dirty=0", null);

            if (changed) {
                resolver.notifyChange(MyContract.Bookmarks.CONTENT_URI, null);
            }

            // delete the cloud folders of novels which have no more bookmarks
            if (!dirtyList.isEmpty()) {
                // For each novel that lost cloud files, the folder is kept while any local row for
                // that url remains in rowsUri; otherwise it is looked up, listed and deleted if
                // empty.
                for (String s2 : dirtyList) {

                    c = resolver.query(MyContract.Bookmarks.rowsUri(), new String[]{"url"}, "url=?", new String[]{s2}, null);

                    try {

                        if (c != null) {
                            c.getCount();

                            // continue inside the try still runs the finally block, so the cursor
                            // is closed.
                            if (c.moveToNext()) {
                                continue;
                            }
                        }

                        // false makes this a lookup of an existing novel folder, without creating
                        // one.
                        SyncHelper.SyncFolderResult r5 = helper.bookmarkFolder(
                                client, cTopId, SyncHelper.encode(s2), false);

                        if (r5.isOk()) {
                            SyncHelper.SyncQueryResult r6 = helper.bookmarkQueryAll(client, r5.cloudId);
                            if (r6.isOk() && r6.getCount() == 0) {
                                SyncHelper.SyncFolderResult r4 = helper.bookmarkFolderDel(client, r5.cloudId);
                                if (r4.isOk()) {
                                    touchFolder = true;
                                    if (isVerboseLog()) {
                                        logger.info("{}: delete folder from cloud", "BOOKMARKS");
                                    }
                                } else {
                                    logger.warn("{}: failed to delete folder from cloud - {}",
                                            "BOOKMARKS", r4.getErrMsg());
                                }
                            }
                        }

                    } finally {
                        DBUtils.close(c);
                    }
                }
            }

            // Same top-folder bookkeeping as for the flat types: store the folder time if nothing
            // was written, else touch the folder and store newSyncTs.
            if (!touchFolder && cTimestamp != 0) {
                if (hasChanges) {
                    PrefsUtils.setBookmarksSyncTime(this, cTimestamp);
                }
            } else if (helper.touchFolder(client, cTopId, newSyncTs)) {
                PrefsUtils.setBookmarksSyncTime(this, newSyncTs);
            }

            // record last full sync
            if (fullsync) {
                PrefsUtils.setBookmarksFullSynced(this, true);
            }

        } finally {
            final long end = System.currentTimeMillis();
            logger.info("{}: sync finished {}", "BOOKMARKS", TimeUtils.format(end));
        }
    }

    private void syncBookmarksWithoutClient(boolean auth, boolean fullsync) {
        syncBookmarks(null, auth, fullsync);
    }

    /**
     * Syncs read logs with the same two-level layout as bookmarks: one cloud folder per novel url
     * and, inside it, one file per chapter keyed by the encoded chapter url, with local rows
     * identified by chapterurl. Unlike bookmarks, matched rows are compared by timestamp and the
     * newer side wins, a stale file reported notFound is not counted in total, and unvisited empty
     * novel folders are deleted in the final pass.
     */
    private void syncReadLogs(SyncHelper.SyncClient client, boolean force, boolean fullsync) {

        final SyncHelper helper = SyncHelper.getInstance(this);
        if (!helper.isLinked()) {
            return;
        }

        if (!PrefsUtils.isSyncEnabled(this, 3)) {
            return;
        }

        final long start = System.currentTimeMillis();
        logger.info("{}: begin to sync {}", "READLOGS", TimeUtils.format(start));

        try {

            if (client == null) {
                client = helper.getClient();
                // check the client.
                final SyncHelper.SyncResult r = helper.checkClient(client);
                if (!r.isOk()) {
                    logger.warn("{}: failed to check client - {}", "READLOGS", r.getErrMsg());
                    scheduleCheck(false);
                    return;
                }
            }

            if (force) {
                final SyncHelper.SyncResult r2 = syncOnce("READLOGS", client, true);
                if (r2.hasErr()) {
                    return;
                }
            }

            final ContentResolver resolver = getContentResolver();
            final ArrayList<ContentValues> cvs = new ArrayList<>();
            final ContentValues cv = new ContentValues();
            final ArrayList<String> deletedUrls = new ArrayList<>(128);
            final ArrayList<String> deletedRows = new ArrayList<>(128);
            final ArrayList<String> dirtyList = new ArrayList<>(128);
            final HashMap<String, Boolean> dirs = new HashMap<>(128);
            int ccount = 0, count;
            String url;
            final SparseBooleanArray hasResultIdxs = new SparseBooleanArray(128);
            final boolean fullsync_done = PrefsUtils.isReadLogsFullSynced(this);
            ReadLog log = new ReadLog();
            // set when the cloud folder content has been modified
            boolean touchFolder = false;
            long newSyncTs = System.currentTimeMillis();

            SyncHelper.SyncFolderResult r3;
            r3 = helper.readlogFolder(client);
            if (r3.hasErr()) {
                logger.warn("{}: failed to get top folder: {}", "READLOGS", r3.getErrMsg());
                return;
            }

            String cTopId = r3.cloudId;

            long lastSyncTs = PrefsUtils.getReadLogsSyncTime(this);
            long cTimestamp = helper.folderTimestamp(client, cTopId);
            // something changed in the folder since the last sync
            boolean hasChanges = cTimestamp > lastSyncTs || cTimestamp == 0;

            SyncHelper.SyncQueryResult r2 = null;
            if (fullsync || hasChanges) {
                r2 = helper.readlogQueryDirs(client, cTopId);
                if (r2.isOk()) {
                    ccount = r2.getCount();
                } else {
                    logger.warn("{}: failed to query all dirs - {}", "READLOGS", r2.getErrMsg());
                    return;
                }
            }

            if (hasChanges || isVerboseLog()) {
                logger.info("{}: hasChanges {}, novels count {}", "READLOGS", hasChanges, ccount);
            }

            // Same gate as for bookmarks: uploaded logs are reconciled only after an earlier full
            // sync and a change in the top folder.
            if (fullsync_done && hasChanges) {
                c3:
                {
                    if (ccount == 0) {
                        // cloud has none rows, delete all which have cloudId from local db
                        final String w = "cloudId NOT NULL";
                        resolver.delete(MyContract.ReadLogs.CONTENT_URI, w, null);
                        if (isVerboseLog()) {
                            logger.info("{}: sync delete all with cloudId from db", "READLOGS");
                        }
                        break c3;
                    }

                    // order by novel url for presuming the cursor has the same sequence as query-all
                    final String w = "cloudId NOT NULL";
                    final String o = "url";
                    final Cursor c = resolver.query(MyContract.ReadLogs.urlsUri(), new String[]{"url"}, w, null, o);
                    if (c != null) {
                        c.getCount();

                        try {
                            while (c.moveToNext() && helper.isLinked() && !c.isClosed()) {
                                url = c.getString(0);
                                deletedUrls.add(url);
                            }
                        } finally {
                            DBUtils.close(c);
                        }

                        if (!deletedUrls.isEmpty()) {
                            // k carries the previous matched folder index from one novel to the
                            // next.
                            int k = 0;

                            for (String url2 : deletedUrls) {
                                if (!helper.isLinked()) {
                                    break;
                                }

                                boolean folder_changed_del = false;
                                // open the cloud folder of the novel
                                final String parent = SyncHelper.encode(url2);
                                String folder_id = null;

                                if (ccount > 0) {
                                    int j = helper.hasResult(r2, parent, k);
                                    if (j >= 0) {
                                        k = j;
                                        folder_id = r2.getId(j);

                                        if (isVerboseLog()) {
                                            logger.info("{}: sync get folder: {}", "READLOGS", url2);
                                        }
                                    }
                                }

                                if (folder_id == null) {
                                    final String w3 = "url=? AND cloudId NOT NULL";
                                    resolver.delete(MyContract.ReadLogs.CONTENT_URI, w3, new String[]{url2});
                                    if (isVerboseLog()) {
                                        logger.info("{}: sync delete all with cloudId from db {}", "READLOGS", url2);
                                    }
                                    continue;
                                }

                                SyncHelper.SyncQueryResult folderQuery = null;

                                long folder_ts = helper.folderTimestamp(client, folder_id);

                                int count2 = 0;
                                // no changes
                                if (folder_ts != 0 && folder_ts <= lastSyncTs) {
                                    if (isVerboseLog()) {
                                        logger.info("{}: sync no update {}", "READLOGS", url2);
                                    }
                                } else {

                                    // Lists the changed folder; a failed listing skips this novel
                                    // and leaves its rows untouched.
                                    folderQuery = helper.readlogQueryAll(client, folder_id);
                                    if (!folderQuery.isOk()) {
                                        logger.warn("{}: failed to sync query all - {}({})", "READLOGS", folderQuery.getErrMsg(), folder_id);
                                        continue;
                                    }

                                    count2 = folderQuery.getCount();
                                    folder_changed_del = true;
                                }

                                if (folder_changed_del || isVerboseLog()) {
                                    logger.info("{}: sync hasChange {} count {}: {}", "READLOGS", folder_changed_del, count2, url2);
                                }

                                // count of cloud files changed in this folder
                                int total = 0;
                                boolean folderTouched = false;

                                // Only a listed folder is reconciled row by row; an unchanged one
                                // is left as it is and kept out of dirs.
                                if (folder_changed_del) {
                                    final String w2 = "url=? AND cloudId NOT NULL";
                                    final String o2 = "chapterurl";
                                    final Cursor c2 = resolver.query(MyContract.ReadLogs.CONTENT_URI, ReadLogsQuery.PROJECTION, w2, new String[]{url2}, o2);
                                    if (c2 != null) {
                                        c2.getCount();
                                        int j = 0;

                                        hasResultIdxs.clear();
                                        deletedRows.clear();
                                        cvs.clear();

                                        try {

                                            while (c2.moveToNext() && helper.isLinked() && !c2.isClosed()) {
                                                boolean updated_cloudId = false;

                                                if (!deletedRows.isEmpty() && deletedRows.size() > 100) {
                                                    MyDatabase.getInstance(this).deleteReadLogs("chapterurl=?", deletedRows);
                                                    deletedRows.clear();
                                                }

                                                if (!cvs.isEmpty() && cvs.size() > 100) {
                                                    MyDatabase.getInstance(this).updateReadLogs(cvs);
                                                    cvs.clear();
                                                }

                                                readReadLog(log, c2);
                                                // Chapter files are named by the encoded chapter
                                                // url, so the key is computed once per row.
                                                String url3 = SyncHelper.encode(log.chapterurl);

                                                boolean del = c2.getInt(6) == 1;
                                                boolean dirty_del = c2.getInt(8) == 1 || c2.getString(5) == null;

                                                if (count2 > 0) {
                                                    // see if cloud has the same chapter
                                                    int i = helper.hasResult(folderQuery, url3, j);
                                                    if (i >= 0) {
                                                        j = i;
                                                        hasResultIdxs.put(i, true);
                                                        String file_id2 = folderQuery.getId(i);

                                                        // file ids are different, delete the old file
                                                        if (!SyncHelper.sameCloudId(log.cloudId, file_id2)) {
                                                            SyncHelper.SyncFileResult r5 = helper.readlogFileDel(client, log.cloudId);
                                                            if (!r5.isOk()) {
                                                                continue;
                                                            }

                                                            // notFound means the stale file was already gone;
                                                            // the row still adopts the listed id, but total is
                                                            // not raised for it.
                                                            if (!r5.notFound) {
                                                                total++;
                                                            }
                                                            touchFolder = true;
                                                            folderTouched = true;
                                                            updated_cloudId = true;
                                                            log.cloudId = null;
                                                        }

                                                        if (del) {
                                                            // delete the file from cloud
                                                            SyncHelper.SyncFileResult r5 = helper.readlogFileDel(client, file_id2);
                                                            if (!r5.isOk()) {
                                                                logger.warn("{}: sync failed to delete from cloud: {} - {}",
                                                                        "READLOGS", log.chapterurl, r5.getErrMsg());
                                                                continue;
                                                            }

                                                            total++;
                                                            touchFolder = true;
                                                            folderTouched = true;

                                                            // delete its db row
                                                            if (dirty_del) {
                                                                deletedRows.add(log.chapterurl);
                                                            }

                                                            if (isVerboseLog()) {
                                                                logger.info("{}: sync delete from cloud: {}",
                                                                        "READLOGS", log.chapterurl);
                                                            }

                                                        } else {

                                                            // A newer cloud log replaces the local row and equal
                                                            // times only fix cloudId and the dirty flag;
                                                            // otherwise the local log is written to the listed
                                                            // file in this novel folder.
                                                            ReadLog r4 = helper.readlogGet(folderQuery, i);
                                                            if (r4 != null && log.timestamp <= r4.timestamp) {
                                                                if (r4.timestamp > log.timestamp) {
                                                                    // cloud is newer, update db
                                                                    r4.toCv(cv);
                                                                    cvs.add(new ContentValues(cv));

                                                                    if (isVerboseLog()) {
                                                                        logger.info("{}: sync update to db: {}",
                                                                                "READLOGS", r4.chapterurl);
                                                                    }
                                                                } else if (updated_cloudId || dirty_del) {
                                                                    cv.clear();
                                                                    cv.put("chapterurl", log.chapterurl);
                                                                    cv.put("cloudId", file_id2);
                                                                    cv.put("readlog_dirty", 0);
                                                                    cvs.add(new ContentValues(cv));

                                                                    if (updated_cloudId && isVerboseLog()) {
                                                                        logger.info("{}: sync update cloudId to db: {}",
                                                                                "READLOGS", log.chapterurl);
                                                                    }
                                                                }

                                                            } else {
                                                                // The local log is newer, or the cloud entry could
                                                                // not be read, so the listed file in this novel
                                                                // folder is overwritten.
                                                                SyncHelper.SyncFileResult r5 = helper.readlogFile(client, file_id2, log, folder_id);
                                                                if (!r5.isOk()) {
                                                                    logger.warn("{}: sync failed to update to cloud: {} - {}",
                                                                            "READLOGS", log.chapterurl, r5.getErrMsg());
                                                                    continue;
                                                                }

                                                                touchFolder = true;
                                                                folderTouched = true;

                                                                if (updated_cloudId || dirty_del) {
                                                                    cv.clear();
                                                                    cv.put("chapterurl", log.chapterurl);
                                                                    cv.put("cloudId", file_id2);
                                                                    cv.put("readlog_dirty", 0);
                                                                    cvs.add(new ContentValues(cv));

                                                                    if (updated_cloudId && isVerboseLog()) {
                                                                        logger.info("{}: sync update cloudId to db: {}",
                                                                                "READLOGS", log.chapterurl);
                                                                    }
                                                                }

                                                                if (isVerboseLog()) {
                                                                    logger.info("{}: sync update to cloud: {}",
                                                                            "READLOGS", log.chapterurl);
                                                                }
                                                            }
                                                        }

                                                        continue;
                                                    }
                                                }

                                                // A chapter with no file in a changed folder was
                                                // removed elsewhere; read-log rows are deleted by
                                                // chapterurl.
                                                deletedRows.add(log.chapterurl);

                                                if (isVerboseLog()) {
                                                    logger.info("{}: sync delete from db: {}",
                                                            "READLOGS", log.chapterurl);
                                                }

                                            } // while
                                        } finally {
                                            DBUtils.close(c2);
                                        }

                                        if (!deletedRows.isEmpty()) {
                                            MyDatabase.getInstance(this).deleteReadLogs("chapterurl=?", deletedRows);
                                        }

                                        if (!cvs.isEmpty()) {
                                            MyDatabase.getInstance(this).updateReadLogs(cvs);
                                        }
                                    }

                                    // Recording the folder makes the final pass skip it.
                                    if (!dirs.containsKey(folder_id)) {
                                        dirs.put(folder_id, true);
                                    }

                                    if (count2 > 0) {
                                        cvs.clear();

                                        // cloud has, db no
                                        for (int i = 0; i < count2 && helper.isLinked(); ++i) {
                                            if (hasResultIdxs.get(i)) {
                                                continue;
                                            }

                                            log = helper.readlogGet(folderQuery, i);
                                            if (log != null) {

                                                log.toCv(cv);
                                                cvs.add(new ContentValues(cv));

                                                if (isVerboseLog()) {
                                                    logger.info("{}: add to db: {}", "READLOGS", log.chapterurl);
                                                }

                                                if (!cvs.isEmpty() && cvs.size() > 100) {
                                                    MyDatabase.getInstance(this).insertReadLogs(cvs);
                                                    cvs.clear();
                                                }
                                            }
                                        }

                                        if (!cvs.isEmpty()) {
                                            MyDatabase.getInstance(this).insertReadLogs(cvs);
                                        }
                                    }

                                    helper.queryRelease(folderQuery);
                                }

                                if (folderTouched || folder_ts == 0) {
                                    helper.touchFolder(client, folder_id, newSyncTs);
                                }

                                if (total > 0 && !dirtyList.contains(url2)) {
                                    dirtyList.add(url2);
                                }

                            } // for
                        }
                    }
                } // c3
            } // hasChanges

            Cursor c;
            if (fullsync) {
                c = resolver.query(MyContract.ReadLogs.urlsUri(), new String[]{"url"}, null, null, "url");
                hasChanges = true;
            } else {
                c = resolver.query(MyContract.ReadLogs.urlsUri(), new String[]{"url"}, "readlog_dirty=1", null, "url");
            }

            if (c != null) {
                c.getCount();
                deletedUrls.clear();
                try {

                    while (c.moveToNext() && helper.isLinked() && !c.isClosed()) {
                        url = c.getString(0);
                        deletedUrls.add(url);
                    }
                } finally {
                    DBUtils.close(c);
                }

                // Unlike the bookmark second pass, this one carries k from novel to novel.
                int k = 0;

                for (String url2 : deletedUrls) {
                    if (!helper.isLinked()) {
                        break;
                    }

                    boolean folder_changed_del = false;
                    String folder_id = null;

                    // Per-novel buffers are cleared so nothing queued for the previous novel is
                    // written under this one.
                    hasResultIdxs.clear();
                    deletedRows.clear();
                    cvs.clear();

                    // open the cloud folder of the novel
                    final String parent = SyncHelper.encode(url2);

                    if (ccount > 0) {
                        int j = helper.hasResult(r2, parent, k);
                        if (j >= 0) {
                            k = j;
                            folder_id = r2.getId(j);

                            if (isVerboseLog()) {
                                logger.info("{}: get folder: {}", "READLOGS", url2);
                            }
                        }
                    }

                    SyncHelper.SyncQueryResult folderQuery = null;
                    long folder_ts = 0;
                    int count2 = 0;

                    if (folder_id != null && hasChanges) {
                        folder_ts = helper.folderTimestamp(client, folder_id);

                        // Listed on a full sync, when the folder time is unknown (0), or when it
                        // is newer than the stored sync time.
                        if (fullsync || folder_ts == 0 || folder_ts > lastSyncTs) {

                            folderQuery = helper.readlogQueryAll(client, folder_id);
                            if (!folderQuery.isOk()) {
                                logger.warn("{}: failed to query all - {}({})", "READLOGS", folderQuery.getErrMsg(), url2);
                                continue;
                            }

                            count2 = folderQuery.getCount();
                            folder_changed_del = !fullsync;
                        }
                    }

                    if (folder_changed_del || isVerboseLog()) {
                        logger.info("{}: hasChanges {} count {}: {}", "READLOGS", folder_changed_del, count2, url2);
                    }

                    final String w2;
                    final String o2;
                    final Cursor c2;

                    if (fullsync) {
                        folder_changed_del = true;
                        w2 = "url=?";
                        o2 = "chapterurl";
                        c2 = resolver.query(MyContract.ReadLogs.CONTENT_URI, ReadLogsQuery.PROJECTION, w2, new String[]{url2}, o2);
                    } else {
                        w2 = "url=? AND readlog_dirty=1";
                        o2 = "chapterurl";
                        c2 = resolver.query(MyContract.ReadLogs.CONTENT_URI, ReadLogsQuery.PROJECTION, w2, new String[]{url2}, o2);
                    }

                    // count of cloud files changed in this folder
                    int total = 0;
                    boolean folderTouched = false;

                    if (c2 != null) {
                        c2.getCount();
                        int j = 0;

                        try {

                            while (c2.moveToNext() && helper.isLinked() && !c2.isClosed()) {
                                boolean updated_cloudId = false;

                                if (!deletedRows.isEmpty() && deletedRows.size() > 100) {
                                    MyDatabase.getInstance(this).deleteReadLogs("chapterurl=?", deletedRows);
                                    deletedRows.clear();
                                }

                                if (!cvs.isEmpty() && cvs.size() > 100) {
                                    MyDatabase.getInstance(this).updateReadLogs(cvs);
                                    cvs.clear();
                                }

                                readReadLog(log, c2);
                                String url3 = SyncHelper.encode(log.chapterurl);

                                boolean del = c2.getInt(6) == 1;
                                boolean dirty_del = c2.getInt(8) == 1;

                                if (count2 > 0) {
                                    // see if cloud has the same chapter
                                    int i = helper.hasResult(folderQuery, url3, j);
                                    if (i >= 0) {
                                        j = i;
                                        hasResultIdxs.put(i, true);
                                        String file_id2 = folderQuery.getId(i);

                                        // file ids are different, delete the old file
                                        if (!SyncHelper.sameCloudId(log.cloudId, file_id2)) {
                                            SyncHelper.SyncFileResult r5 = helper.readlogFileDel(client, log.cloudId);
                                            if (!r5.isOk()) {
                                                continue;
                                            }

                                            if (!r5.notFound) {
                                                total++;
                                            }
                                            folderTouched = true;
                                            touchFolder = true;
                                            updated_cloudId = true;
                                            log.cloudId = null;
                                        }

                                        if (del) {
                                            // delete the file from cloud
                                            SyncHelper.SyncFileResult r5 = helper.readlogFileDel(client, file_id2);
                                            if (!r5.isOk()) {
                                                logger.warn("{}: failed to delete from cloud: {} - {}",
                                                        "READLOGS", log.chapterurl, r5.getErrMsg());
                                                continue;
                                            }

                                            folderTouched = true;
                                            touchFolder = true;
                                            total++;

                                            // delete its db row
                                            if (dirty_del) {
                                                deletedRows.add(log.chapterurl);
                                            }

                                            if (isVerboseLog()) {
                                                logger.info("{}: delete from cloud: {}",
                                                        "READLOGS", log.chapterurl);
                                            }

                                        } else {
                                            // Same timestamp rule as in the first pass.
                                            ReadLog r4 = helper.readlogGet(folderQuery, i);
                                            if (r4 != null && log.timestamp <= r4.timestamp) {
                                                if (r4.timestamp > log.timestamp) {
                                                    // cloud is newer, update db
                                                    r4.toCv(cv);
                                                    cvs.add(new ContentValues(cv));

                                                    if (isVerboseLog()) {
                                                        logger.info("{}: update to db: {}",
                                                                "READLOGS", r4.chapterurl);
                                                    }
                                                } else if (updated_cloudId || dirty_del) {
                                                    cv.clear();
                                                    cv.put("chapterurl", log.chapterurl);
                                                    cv.put("cloudId", file_id2);
                                                    cv.put("readlog_dirty", 0);
                                                    cvs.add(new ContentValues(cv));

                                                    if (updated_cloudId && isVerboseLog()) {
                                                        logger.info("{}: update cloudId to db: {}",
                                                                "READLOGS", log.chapterurl);
                                                    }
                                                }

                                            } else {
                                                // local db is newer, update to cloud
                                                SyncHelper.SyncFileResult r5 = helper.readlogFile(client, file_id2, log, folder_id);
                                                if (!r5.isOk()) {
                                                    logger.warn("{}: failed to update to cloud: {} - {}",
                                                            "READLOGS", log.chapterurl, r5.getErrMsg());
                                                    continue;
                                                }

                                                folderTouched = true;
                                                touchFolder = true;

                                                if (updated_cloudId || dirty_del) {
                                                    cv.clear();
                                                    cv.put("chapterurl", log.chapterurl);
                                                    cv.put("cloudId", file_id2);
                                                    cv.put("readlog_dirty", 0);
                                                    cvs.add(new ContentValues(cv));

                                                    if (updated_cloudId && isVerboseLog()) {
                                                        logger.info("{}: update cloudId to db: {}",
                                                                "READLOGS", log.chapterurl);
                                                    }
                                                }

                                                if (isVerboseLog()) {
                                                    logger.info("{}: update to cloud: {}",
                                                            "READLOGS", log.chapterurl);
                                                }
                                            }
                                        }

                                        continue;
                                    }
                                }

                                // An unmatched deleted log removes its own file and the row is
                                // deleted, then continue skips the rules below; on failure the row
                                // remains.
                                if (del) {
                                    // delete the file from cloud
                                    SyncHelper.SyncFileResult r5 = helper.readlogFileDel(client, log.cloudId);
                                    if (!r5.isOk()) {
                                        logger.warn("{}: failed to delete from cloud: {} - {}",
                                                "READLOGS", log.chapterurl, r5.getErrMsg());
                                    } else {
                                        if (!r5.notFound) {
                                            total++;
                                        }
                                        folderTouched = true;
                                        touchFolder = true;

                                        // delete its db row
                                        deletedRows.add(log.chapterurl);

                                        if (isVerboseLog()) {
                                            logger.info("{}: delete from cloud: {}",
                                                    "READLOGS", log.chapterurl);
                                        }
                                    }

                                    continue;
                                }

                                // db has, cloud no
                                if (folder_changed_del && fullsync_done && !TextUtils.isEmpty(log.cloudId)) {
                                    // After an earlier full sync, an uploaded log missing from a
                                    // changed folder is deleted locally.
                                    deletedRows.add(log.chapterurl);

                                    if (isVerboseLog()) {
                                        logger.info("{}: delete from db: {}",
                                                "READLOGS", log.chapterurl);
                                    }

                                } else if (!fullsync_done || dirty_del) {
                                    // new or un-synced record, create the folder if needed
                                    if (folder_id == null) {

                                        // Creates the novel folder under the top folder when none
                                        // exists yet, so the log can be uploaded into it.
                                        SyncHelper.SyncFolderResult r5 = helper.readlogFolder(client, cTopId, parent, true);
                                        if (!r5.isOk()) {
                                            logger.warn("{}: failed to get folder: {}", "READLOGS", url2);
                                            continue;
                                        }

                                        touchFolder = true;

                                        if (isVerboseLog() && r5.isCreated()) {
                                            logger.info("{}: create folder: {}", "READLOGS", url2);
                                        }

                                        folder_id = r5.cloudId;
                                        folderTouched = true;
                                    }

                                    // Uploaded with no file id into the novel folder; the returned
                                    // id is stored with the dirty flag cleared.
                                    SyncHelper.SyncFileResult r5 = helper.readlogFile(client, null, log, folder_id);
                                    if (!r5.isOk()) {
                                        logger.warn("{}: failed to {} to cloud: {} - {}", "READLOGS",
                                                r5.created ? "add" : "update", log.chapterurl, r5.getErrMsg());

                                        continue;
                                    }

                                    // added to cloud
                                    touchFolder = true;

                                    cv.clear();
                                    cv.put("chapterurl", log.chapterurl);
                                    cv.put("cloudId", r5.cloudId);
                                    cv.put("readlog_dirty", 0);
                                    cvs.add(new ContentValues(cv));

                                    if (isVerboseLog()) {
                                        logger.info("{}: {} to cloud: {}", "READLOGS",
                                                r5.created ? "add" : "update", log.chapterurl);
                                    }

                                    folderTouched = true;
                                }
                            } // while
                        } finally {
                            DBUtils.close(c2);
                        }

                        if (!deletedRows.isEmpty()) {
                            MyDatabase.getInstance(this).deleteReadLogs("chapterurl=?", deletedRows);
                        }

                        if (!cvs.isEmpty()) {
                            MyDatabase.getInstance(this).updateReadLogs(cvs);
                        }
                    } // if

                    // local without folder id, remove all synced rows
                    if (folder_id == null) {
                        // Only when the top folder changed are the novel's uploaded logs taken as
                        // removed remotely.
                        if (hasChanges) {
                            resolver.delete(MyContract.ReadLogs.CONTENT_URI, "url=? AND cloudId NOT NULL", new String[]{url2});
                            if (isVerboseLog()) {
                                logger.info("{}: delete all {} with cloudId from db", "READLOGS", url2);
                            }
                        }
                    } else {
                        if (!dirs.containsKey(folder_id)) {
                            dirs.put(folder_id, true);
                        }

                        if (folder_changed_del && count2 > 0) {
                            cvs.clear();

                            // cloud has, db no
                            for (int i = 0; i < count2 && helper.isLinked(); ++i) {
                                if (hasResultIdxs.get(i)) {
                                    continue;
                                }

                                log = helper.readlogGet(folderQuery, i);
                                if (log != null) {

                                    log.toCv(cv);
                                    cvs.add(new ContentValues(cv));

                                    if (isVerboseLog()) {
                                        logger.info("{}: add to db: {}", "READLOGS", log.chapterurl);
                                    }

                                    if (!cvs.isEmpty() && cvs.size() > 100) {
                                        MyDatabase.getInstance(this).insertReadLogs(cvs);
                                        cvs.clear();
                                    }
                                }
                            }

                            if (!cvs.isEmpty()) {
                                MyDatabase.getInstance(this).insertReadLogs(cvs);
                            }
                        }

                        helper.queryRelease(folderQuery);
                    }

                    if (folderTouched || folder_ts == 0) {
                        helper.touchFolder(client, folder_id, newSyncTs);
                    }

                    if (total > 0 && !dirtyList.contains(url2)) {
                        dirtyList.add(url2);
                    }

                } // for

            }

            // cloud folders which have no local rows
            if (hasChanges && ccount > 0) {

                // Final pass over cloud novel folders not reconciled above: a changed or
                // unknown-time folder is listed, an empty one is deleted from the cloud, and every
                // entry of a non-empty one is inserted locally.
                cvs.clear();
                count = 0;

                for (int i = 0; i < ccount && helper.isLinked(); ++i) {
                    String folder_id = r2.getId(i);

                    // already synced above
                    if (dirs.containsKey(folder_id)) {
                        continue;
                    }

                    long folder_ts = helper.folderTimestamp(client, folder_id);

                    SyncHelper.SyncQueryResult folderQuery = null;
                    int ccount2 = 0;
                    if (!fullsync && folder_ts != 0 && folder_ts <= lastSyncTs) {
                        if (isVerboseLog()) {
                            logger.info("{}: {} all no update {}", "READLOGS", i, folder_id);
                        }
                    } else {
                        folderQuery = helper.readlogQueryAll(client, folder_id);
                        if (!folderQuery.isOk()) {
                            logger.warn("{}: failed to {} all query all - {}({})",
                                    "READLOGS", i, folderQuery.getErrMsg(), folder_id);
                            continue;
                        }

                        ccount2 = folderQuery.getCount();

                        // An unvisited folder with no files is removed from the cloud.
                        if (ccount2 == 0) {
                            SyncHelper.SyncFolderResult r4 = helper.readlogFolderDel(client, folder_id);
                            if (r4.isOk()) {
                                touchFolder = true;
                                if (isVerboseLog()) {
                                    logger.info("{}: delete folder from cloud", "READLOGS");
                                }
                            } else {
                                logger.warn("{}: failed to delete folder from cloud - {}",
                                        "READLOGS", r4.getErrMsg());
                            }
                        }
                    }

                    count += ccount2;

                    if (ccount2 > 0 || isVerboseLog()) {
                        logger.info("{}: {} all ccount {}", "READLOGS", i, ccount2);
                    }

                    // No local row matched this folder, so all of its entries are inserted.
                    for (int j = 0; j < ccount2 && helper.isLinked(); ++j) {

                        final ReadLog r4 = helper.readlogGet(folderQuery, j);
                        if (r4 == null) {
                            continue;
                        }

                        r4.toCv(cv);
                        cvs.add(new ContentValues(cv));

                        if (isVerboseLog()) {
                            logger.info("{}: all add to db: {}", "READLOGS", r4.chapterurl);
                        }

                        if (!cvs.isEmpty() && cvs.size() > 100) {
                            MyDatabase.getInstance(this).insertReadLogs(cvs);
                            cvs.clear();
                        }
                    }

                    if (!cvs.isEmpty() && cvs.size() > 100) {
                        MyDatabase.getInstance(this).insertReadLogs(cvs);
                        cvs.clear();
                    }

                    helper.queryRelease(folderQuery);

                } // for

                if (!cvs.isEmpty()) {
                    MyDatabase.getInstance(this).insertReadLogs(cvs);
                }

                if (count > 0 || isVerboseLog()) {
                    logger.info("{}: all total count {}", "READLOGS", count);
                }
            }

            helper.queryRelease(r2);

            // delete logically deleted rows which have no new changes
            resolver.delete(MyContract.ReadLogs.CONTENT_URI, "readlog_deleted=1 AND readlog_dirty=0", null);

            // delete the cloud folders of novels which have no more read logs
            if (!dirtyList.isEmpty()) {
                // Same empty-folder cleanup as for bookmarks: the folder is kept while any local
                // log of the novel remains, otherwise it is looked up without creating it and
                // deleted if its listing is empty.
                for (String s2 : dirtyList) {
                    c = resolver.query(MyContract.ReadLogs.rowsUri(), new String[]{"url"}, "url=?", new String[]{s2}, null);

                    try {
                        if (c != null) {
                            c.getCount();

                            if (c.moveToNext()) {
                                continue;
                            }
                        }

                        SyncHelper.SyncFolderResult r5 = helper.readlogFolder(client, cTopId, SyncHelper.encode(s2), false);

                        if (r5.isOk()) {
                            SyncHelper.SyncQueryResult r6 = helper.readlogQueryAll(client, r5.cloudId);

                            if (r6.isOk() && r6.getCount() == 0) {
                                SyncHelper.SyncFolderResult r7 = helper.readlogFolderDel(client, r5.cloudId);
                                if (r7.isOk()) {
                                    touchFolder = true;
                                    if (isVerboseLog()) {
                                        logger.info("{}: delete folder from cloud", "READLOGS");
                                    }
                                } else {
                                    logger.warn("{}: failed to delete folder from cloud - {}",
                                            "READLOGS", r7.getErrMsg());
                                }
                            }
                        }

                    } finally {
                        DBUtils.close(c);
                    }
                }
            }

            // Same top-folder bookkeeping as the other types, stored under the read-log key.
            if (!touchFolder && cTimestamp != 0) {
                if (hasChanges) {
                    PrefsUtils.setReadLogsSyncTime(this, cTimestamp);
                }
            } else if (helper.touchFolder(client, cTopId, newSyncTs)) {
                PrefsUtils.setReadLogsSyncTime(this, newSyncTs);
            }

            // record last full sync
            if (fullsync) {
                PrefsUtils.setReadLogsFullSynced(this, true);
            }

        } finally {
            final long end = System.currentTimeMillis();
            logger.info("{}: sync finished {}", "READLOGS", TimeUtils.format(end));
        }
    }

    private void syncReadLogsWithoutClient(boolean auth, boolean fullsync) {
        syncReadLogs(null, auth, fullsync);
    }

    /**
     * Syncs the site list against one flat cloud folder keyed by host, in the same stages as
     * favorite categories. Matched sites are not compared by timestamp: a matched row only has its
     * cloudId and dirty flag updated. Update values carry host as their key, while deletions go by
     * _id.
     */
    private void syncSites(SyncHelper.SyncClient client, boolean force, boolean fullsync) {

        final SyncHelper helper = SyncHelper.getInstance(this);
        if (!helper.isLinked()) {
            return;
        }

        if (!PrefsUtils.isSyncEnabled(this, 4)) {
            return;
        }

        final long start = System.currentTimeMillis();
        logger.info("{}: begin to sync {}", "SITES", TimeUtils.format(start));

        try {

            if (client == null) {
                client = helper.getClient();
                // check the client.
                final SyncHelper.SyncResult r = helper.checkClient(client);
                if (!r.isOk()) {
                    logger.warn("{}: failed to check client - {}", "SITES", r.getErrMsg());
                    scheduleCheck(false);
                    return;
                }
            }

            if (force) {
                final SyncHelper.SyncResult r2 = syncOnce("SITES", client, true);
                if (r2.hasErr()) {
                    return;
                }
            }

            final ContentResolver resolver = getContentResolver();
            final ArrayList<ContentValues> cvs = new ArrayList<>();
            final ContentValues cv = new ContentValues();
            final SparseBooleanArray hasResultIdxs = new SparseBooleanArray(128);
            final ArrayList<String> deletedIds = new ArrayList<>(12);
            final boolean fullsync_done = PrefsUtils.isSitesFullSynced(this);
            int ccount = 0, count = 0;
            boolean changed = false;
            // set when the cloud folder content has been modified
            boolean touchFolder = false;
            // One NovelSite is reused for each cursor row through readSite.
            final NovelSite mark = new NovelSite();

            // Delete all logically deleted rows
            resolver.delete(MyContract.Sites.CONTENT_URI, "site_deleted=1 AND site_dirty=0", null);

            SyncHelper.SyncFolderResult r3;
            r3 = helper.siteFolder(client);
            if (r3.hasErr()) {
                logger.warn("{}: failed to get top folder: {}", "SITES", r3.getErrMsg());
                return;
            }

            String cTopId = r3.cloudId;

            long newSyncTs = System.currentTimeMillis();
            long cTimestamp = helper.folderTimestamp(client, cTopId);
            long lastSyncTs = PrefsUtils.getSitesSyncTime(this);
            // something changed in the folder since the last sync
            boolean hasChanges = cTimestamp > lastSyncTs || cTimestamp == 0;

            SyncHelper.SyncQueryResult r4 = null;

            if (hasChanges || fullsync) {
                r4 = helper.siteQueryAll(client, cTopId);
                if (r4.isOk()) {
                    ccount = r4.getCount();
                } else {
                    logger.warn("{}: failed to query all - {}", "SITES", r4.getErrMsg());
                    return;
                }
            }

            if (fullsync || fullsync_done || hasChanges || isVerboseLog()) {
                logger.info("{}: already fullsync {}, sync all {}, hasChanges {}, count {}",
                        "SITES", fullsync_done, fullsync, hasChanges, ccount);
            }

            // Uploaded sites are reconciled only after an earlier full sync and a change in the
            // folder.
            if (fullsync_done && hasChanges) {
                c3:
                {
                    if (ccount == 0) {
                        // cloud has none rows, delete all which have cloudId from local db
                        final String w = "cloudId NOT NULL";
                        resolver.delete(MyContract.Sites.CONTENT_URI, w, null);
                        changed = true;
                        if (isVerboseLog()) {
                            logger.info("{}: sync delete all with cloudId from db", "SITES");
                        }
                        break c3;
                    }

                    // order by host for presuming the cursor has the same sequence as query-all
                    final String w = "cloudId NOT NULL";
                    final String o = "host";
                    Cursor c = resolver.query(MyContract.Sites.CONTENT_URI, SitesQuery.PROJECTION, w, null, o);
                    if (c != null) {
                        c.getCount();

                        try {

                            count = 0;

                            while (c.moveToNext() && helper.isLinked() && !c.isClosed()) {
                                boolean changed2 = false;
                                readSite(mark, c);

                                boolean del = c.getInt(6) == 1;
                                boolean dirty_del = c.getInt(7) == 1;

                                // see if cloud has the same host
                                int j = helper.hasResult(r4, mark.host, count);
                                // Host is the lookup key here, passed as stored rather than
                                // encoded.
                                if (j >= 0) {
                                    count = j;
                                    hasResultIdxs.put(j, true);
                                    String file_id2 = r4.getId(j);

                                    // file ids are different, delete the old file
                                    if (!SyncHelper.sameCloudId(mark.cloudId, file_id2)) {
                                        if (!helper.siteFileDel(client, mark.cloudId).isOk()) {
                                            continue;
                                        }

                                        touchFolder = true;
                                        mark.cloudId = null;
                                        changed2 = true;
                                    }

                                    if (del) {
                                        // delete the file from cloud
                                        SyncHelper.SyncFileResult r5 = helper.siteFileDel(client, file_id2);
                                        if (!r5.isOk()) {
                                            logger.warn("{}: sync failed to delete from cloud: {}({}) - {}",
                                                    "SITES", mark.name, mark.url, r5.getErrMsg());
                                            continue;
                                        }

                                        touchFolder = true;

                                        // delete its db row
                                        if (dirty_del) {
                                            deletedIds.add(Integer.toString(mark._id));
                                        }

                                        if (isVerboseLog()) {
                                            logger.info("{}: sync delete from cloud: {}({})", "SITES", mark.name, mark.url);
                                        }

                                    } else if (changed2 || dirty_del) {
                                        // The queued values carry host as their only identifying
                                        // column, while the deletions above use _id.
                                        cv.clear();
                                        cv.put("host", mark.host);
                                        cv.put("cloudId", file_id2);
                                        cv.put("site_dirty", 0);
                                        cvs.add(new ContentValues(cv));

                                        if (isVerboseLog()) {
                                            logger.info("{}: sync update cloudId to db: {}({})", "SITES", mark.name, mark.url);
                                        }
                                    }

                                } else {

                                    // add to del list
                                    deletedIds.add(Integer.toString(mark._id));

                                    if (isVerboseLog()) {
                                        logger.info("{}: sync delete from db: {}({})", "SITES", mark.name, mark.url);
                                    }
                                }

                            } // while
                        } finally {
                            DBUtils.close(c);
                        }

                        if (!deletedIds.isEmpty()) {
                            MyDatabase.getInstance(this).deleteSites("_id=?", deletedIds);
                            changed = true;
                        }

                        if (!cvs.isEmpty()) {
                            MyDatabase.getInstance(this).updateSites(cvs);
                        }
                    }
                } // c3
            }

            Cursor c;
            if (fullsync) {
                c = resolver.query(MyContract.Sites.CONTENT_URI, SitesQuery.PROJECTION, null, null, "host");
                hasChanges = true;
            } else {
                c = resolver.query(MyContract.Sites.CONTENT_URI, SitesQuery.PROJECTION, "site_dirty=1", null, "host");
            }

            if (c != null) {
                deletedIds.clear();
                cvs.clear();

                c.getCount();
                count = 0;

                try {

                    while (c.moveToNext() && helper.isLinked() && !c.isClosed()) {
                        boolean changed2 = false;
                        readSite(mark, c);

                        boolean del = c.getInt(6) == 1;
                        boolean dirty_del = c.getInt(7) == 1 || c.getString(5) == null;

                        // Unlike the other types, the second pass matches only when hasChanges is
                        // set as well as when a listing exists.
                        if (hasChanges && ccount > 0) {
                            // see if cloud has the same host
                            int j = helper.hasResult(r4, mark.host, count);
                            if (j >= 0) {
                                count = j;
                                hasResultIdxs.put(j, true);
                                String file_id2 = r4.getId(j);

                                // file ids are different, delete the old file
                                if (!SyncHelper.sameCloudId(mark.cloudId, file_id2)) {
                                    if (!helper.siteFileDel(client, mark.cloudId).isOk()) {
                                        continue;
                                    }

                                    touchFolder = true;
                                    mark.cloudId = null;
                                    changed2 = true;
                                }

                                if (del) {
                                    // delete the file from cloud
                                    SyncHelper.SyncFileResult r5 = helper.siteFileDel(client, file_id2);
                                    if (!r5.isOk()) {
                                        logger.warn("{}: failed to delete from cloud: {}({}) - {}",
                                                "SITES", mark.name, mark.url, r5.getErrMsg());
                                        continue;
                                    }

                                    touchFolder = true;

                                    // delete its db row
                                    if (dirty_del) {
                                        deletedIds.add(Integer.toString(mark._id));
                                    }

                                    if (isVerboseLog()) {
                                        logger.info("{}: delete from cloud: {}({})", "SITES", mark.name, mark.url);
                                    }

                                } else if (changed2 || dirty_del) {
                                    cv.clear();
                                    cv.put("host", mark.host);
                                    cv.put("cloudId", file_id2);
                                    cv.put("site_dirty", 0);
                                    cvs.add(new ContentValues(cv));

                                    if (isVerboseLog()) {
                                        logger.info("{}: update cloudId to db: {}({})", "SITES", mark.name, mark.url);
                                    }
                                }

                                continue;
                            }
                        }

                        // An unmatched deleted site removes the file named by its own cloudId and
                        // is deleted locally; on failure the row stays for a later run.
                        if (del) {
                            // delete the file from cloud
                            SyncHelper.SyncFileResult r5 = helper.siteFileDel(client, mark.cloudId);
                            if (!r5.isOk()) {
                                logger.warn("{}: failed to delete from cloud: {}({}) - {}",
                                        "SITES", mark.name, mark.url, r5.getErrMsg());

                                continue;
                            }

                            touchFolder = true;

                            // delete its db row
                            deletedIds.add(Integer.toString(mark._id));

                            if (isVerboseLog()) {
                                logger.info("{}: delete from cloud: {}({})", "SITES", mark.name, mark.url);
                            }

                            continue;
                        }

                        // cloud has none this item
                        if (fullsync_done && hasChanges && !TextUtils.isEmpty(mark.cloudId)) {

                            // After an earlier full sync, an uploaded site missing from a changed
                            // listing is deleted locally.
                            deletedIds.add(Integer.toString(mark._id));

                            if (isVerboseLog()) {
                                logger.info("{}: delete from db: {}({})", "SITES", mark.name, mark.url);
                            }

                            continue;
                        }

                        // db has, cloud has no, add it to cloud
                        if (!fullsync_done || dirty_del) {

                            // Upload path for sites not yet fully synced or dirty; siteFile
                            // reports through created whether it added or updated, and the
                            // returned id is stored with the dirty flag cleared.
                            SyncHelper.SyncFileResult r5 = helper.siteFile(client, mark);
                            if (!r5.isOk()) {
                                logger.warn("{}: failed to {} to cloud: {}({}) - {}",
                                        "SITES", r5.created ? "add" : "update", mark.name, mark.url, r5.getErrMsg());
                            } else {

                                cv.clear();
                                cv.put("host", mark.host);
                                cv.put("cloudId", r5.cloudId);
                                cv.put("site_dirty", 0);
                                cvs.add(new ContentValues(cv));

                                if (isVerboseLog()) {
                                    logger.info("{}: {} to cloud: {}({})", "SITES", r5.created ? "add" : "update", mark.name, mark.url);
                                }

                                touchFolder = true;
                            }
                        }

                    } // while
                } finally {
                    DBUtils.close(c);
                }

                if (!deletedIds.isEmpty()) {
                    MyDatabase.getInstance(this).deleteSites("_id=?", deletedIds);
                    changed = true;
                }

                if (!cvs.isEmpty()) {
                    MyDatabase.getInstance(this).updateSites(cvs);
                }
            }

            // db no, cloud has
            if (hasChanges && ccount > 0) {
                // Cloud sites that no pass matched are inserted; this toCv overload returns the
                // values instead of filling the shared buffer.
                deletedIds.clear();
                cvs.clear();

                for (int j = 0; j < ccount && helper.isLinked(); ++j) {
                    if (hasResultIdxs.get(j)) {
                        continue;
                    }

                    NovelSite r5 = helper.siteGet(r4, j);
                    if (r5 != null) {
                        cvs.add(r5.toCv());

                        if (isVerboseLog()) {
                            logger.info("{}: add to db: {}({})", "SITES", r5.name, r5.url);
                        }
                    }
                }

                if (!cvs.isEmpty()) {
                    MyDatabase.getInstance(this).insertSites(cvs);
                    changed = true;
                }
            }

            helper.queryRelease(r4);

            // Delete all logically deleted rows
            resolver.delete(MyContract.Sites.CONTENT_URI, "site_deleted=1 AND site_dirty=0", null);

            if (changed) {
                resolver.notifyChange(MyContract.Sites.CONTENT_URI, null);
            }

            // Same top-folder bookkeeping as the other types, stored under the sites key.
            if (!touchFolder && cTimestamp != 0) {
                if (hasChanges) {
                    PrefsUtils.setSitesSyncTime(this, cTimestamp);
                }
            } else if (helper.touchFolder(client, cTopId, newSyncTs)) {
                PrefsUtils.setSitesSyncTime(this, newSyncTs);
            }

            // record last full sync
            if (fullsync) {
                PrefsUtils.setSitesFullSynced(this, true);
            }

        } finally {
            final long end = System.currentTimeMillis();
            logger.info("{}: sync finished {}", "SITES", TimeUtils.format(end));
        }
    }

    private void syncSitesWithoutClient(boolean auth, boolean fullsync) {
        syncSites(null, auth, fullsync);
    }

    /**
     * Copies the first four FavCatQuery columns into the reused FavCat; the deleted and dirty
     * flags are read by the caller.
     */
    private void readFavCat(FavCat cat, Cursor c) {
        cat.cat_id = c.getString(0);
        cat.name = c.getString(1);
        cat.cloudId = c.getString(2);
        cat.timestamp = c.getLong(3);
    }

    /**
     * Maps FavsQuery columns 0-14 into the reused Favorite, reading int flags as true when equal
     * to 1; cloudId (column 12) is read last but its index matches the projection.
     */
    private void readFavorite(Favorite fav, Cursor c) {
        fav._id = c.getInt(0);
        fav.host = c.getString(1);
        fav.name = c.getString(2);
        fav.url = c.getString(3);
        fav.lastchaptername = c.getString(4);
        fav.lastchapterurl = c.getString(5);
        fav.tag = c.getString(6);
        fav.cat_id = c.getString(7);
        fav.updated = c.getInt(8) == 1;
        fav.subscribed = c.getInt(9) == 1;
        fav.completed = c.getInt(10) == 1;
        fav.click_count = c.getInt(11);
        fav.added_time = c.getLong(13);
        fav.timestamp = c.getLong(14);
        fav.cloudId = c.getString(12);
    }

    /**
     * Reads SitesQuery columns 0-5 into the reused NovelSite; the deleted and dirty flags stay
     * with the caller.
     */
    private void readSite(NovelSite s, Cursor c) {
        s._id = c.getInt(0);
        s.host = c.getString(1);
        s.name = c.getString(2);
        s.url = c.getString(3);
        s.file = c.getString(4);
        s.cloudId = c.getString(5);
    }

    /**
     * Reads BookmarksQuery columns 0-9 and 11 (timestamp); columns 10 and 12 are the deleted and
     * dirty flags that the caller reads.
     */
    private void readBookmark(Bookmark result, Cursor c) {
        result.markId = c.getLong(0);
        result.desc = c.getString(1);
        result.url = c.getString(2);
        result.chaptername = c.getString(3);
        result.chapterurl = c.getString(4);
        result.scrolly = c.getInt(5);
        result.contentheight = c.getInt(6);
        result.contentlen = c.getInt(7);
        result.percent = c.getInt(8);
        result.cloudId = c.getString(9);
        result.timestamp = c.getLong(11);
    }

    /**
     * Reads ReadLogsQuery columns 0-5 and 7 (timestamp); columns 6 and 8 are the deleted and dirty
     * flags that the caller reads.
     */
    private void readReadLog(ReadLog log, Cursor c) {
        log.url = c.getString(0);
        log.chapterurl = c.getString(1);
        log.scrolly = c.getInt(2);
        log.contentheight = c.getInt(3);
        log.contentlen = c.getInt(4);
        log.cloudId = c.getString(5);
        log.timestamp = c.getLong(7);
    }

    /**
     * Maps the stored sync frequency level to an alarm interval: 1 gives 1,800,000 ms (30
     * minutes), 2 one hour, and 3-6 give 3, 6, 12 and 24 hours. Any other level returns -1;
     * scheduleCheck returns for level 0 before it uses the value.
     */
    private long getIntervalMillis(int level) {
        switch (level) {
            case 1:
                return 1800_000;

            case 2:
                return 3600_000;

            case 3:
                return 3600_000 * 3;

            case 4:
                return 3600_000 * 6;

            case 5:
                return 3600_000 * 12;

            case 6:
                // 3,600,000 × 24 = 86,400,000, which fits in an int, so the int product is exact
                // before it widens to long.
                return 3600_000 * 24;
        }

        return -1;
    }

    /**
     * Lazily builds one partial wake lock, which keeps the CPU running while the screen may turn
     * off, then acquires or releases it; the isHeld checks make repeated calls in either direction
     * do nothing extra.
     */
    private void setWakeLock(boolean enable) {
        if (wakeLock == null) {
            final PowerManager m = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = m.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncService");
            wakeLock.setReferenceCounted(false);
        }

        if (wakeLock != null) {
            if (enable) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            } else {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * Read from preferences on every call, so a change takes effect during a running sync.
     */
    private boolean isVerboseLog() {
        return PrefsUtils.isSyncLogVerbose(this);
    }

    /**
     * Clears all cloud data after a client check and a general sync; any failure returns false and
     * leaves the error text in resultMsg. An unlinked account counts as success with nothing to
     * reset.
     */
    private boolean resetCloudData() {
        boolean ok = true;
        // is the user logged in
        final SyncHelper helper = SyncHelper.getInstance(this);
        if (!helper.isLinked()) {
            return ok;
        }

        final SyncHelper.SyncClient client = helper.getClient();

        final SyncHelper.SyncResult r2 = helper.checkClient(client);
        if (!r2.isOk()) {
            logger.warn("{}: failed to check client - {}", "RESETALL", r2.getErrMsg());
            resultMsg = r2.getErrMsg();
            ok = false;

        } else {
            // sched=false: a failure here is reported through resultMsg, and the reset command
            // rearms the alarm itself.
            final SyncHelper.SyncResult r3 = syncOnce("RESETALL", client, false);
            if (r3.hasErr()) {
                resultMsg = r3.getErrMsg();
                ok = false;

            } else {

                final SyncHelper.SyncResetResult r4 = helper.reset(client);
                if (r4.hasErr()) {
                    logger.warn("{}: failed to reset all cloud data - {}", "RESETALL", r4.getErrMsg());
                    resultMsg = r4.getErrMsg();
                    ok = false;

                } else {
                    logger.info("{}: reset all cloud data.", "RESETALL");
                }
            }
        }

        return ok;

    }

    /**
     * Like most start methods, does nothing when the account is not linked; otherwise it queues
     * command 1, which syncs favorite categories with force on.
     */
    public static void startFavCatsSync(Context context) {
        if (!SyncHelper.getInstance(context).isLinked()) {
            return;
        }

        final Intent intent = new Intent(context, MySyncService.class);
        intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 1);
        context.startService(intent);
    }

    public static void startFavsSync(Context context) {
        if (!SyncHelper.getInstance(context).isLinked()) {
            return;
        }

        final Intent intent = new Intent(context, MySyncService.class);
        intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 2);
        context.startService(intent);
    }

    /**
     * Command 6 runs one general sync, then syncs favorites and read logs.
     */
    public static void startFavsReadLogsSync(Context context) {
        if (!SyncHelper.getInstance(context).isLinked()) {
            return;
        }

        final Intent intent = new Intent(context, MySyncService.class);
        intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 6);
        context.startService(intent);
    }

    public static void startBookmarksSync(Context context) {
        if (!SyncHelper.getInstance(context).isLinked()) {
            return;
        }

        final Intent intent = new Intent(context, MySyncService.class);
        intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 5);
        context.startService(intent);
    }

    public static void startReadLogsSync(Context context) {
        if (!SyncHelper.getInstance(context).isLinked()) {
            return;
        }

        final Intent intent = new Intent(context, MySyncService.class);
        intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 3);
        context.startService(intent);
    }

    public static void startSitesSync(Context context) {
        if (!SyncHelper.getInstance(context).isLinked()) {
            return;
        }

        final Intent intent = new Intent(context, MySyncService.class);
        intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 4);
        context.startService(intent);
    }

    /**
     * Command 81 cancels the alarm, runs syncAll with fullsync=true for every type, then rearms
     * the alarm.
     */
    public static void startFullSync(Context context) {
        if (!SyncHelper.getInstance(context).isLinked()) {
            return;
        }

        final Intent intent = new Intent(context, MySyncService.class);
        intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 81);
        context.startService(intent);
    }

    /**
     * Command 82 resets the cloud data; onDestroy then reports the outcome through the fullsync
     * event.
     */
    public static void startResetSync(Context context) {
        if (!SyncHelper.getInstance(context).isLinked()) {
            return;
        }

        final Intent intent = new Intent(context, MySyncService.class);
        intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 82);
        context.startService(intent);
    }

    /**
     * Sent even when the account is not linked, so the service can still unlink and clear the
     * schedule.
     */
    public static void startUnlink(Context context) {
        final Intent intent = new Intent(context, MySyncService.class);
        intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 100);
        context.startService(intent);
    }

    public static void startRecheck(Context context) {
        if (!SyncHelper.getInstance(context).isLinked()) {
            return;
        }

        final Intent intent = new Intent(context, MySyncService.class);
        intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 92);
        context.startService(intent);
    }

    /**
     * Command 94 runs checkSchedule, which does its own link, network and frequency checks.
     */
    public static void startScheduleCheck(Context context) {
        final Intent intent = new Intent(context, MySyncService.class);
        intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 94);
        context.startService(intent);
    }

    /**
     * Command 93 runs syncDirtyRecords, which does its own link and network checks.
     */
    public static void startDirtySync(Context context) {
        final Intent intent = new Intent(context, MySyncService.class);
        intent.putExtra("tw.mivetra.easyreader.services.EXTRA_CMD", 93);
        context.startService(intent);
    }

    /**
     * Builds the last-sync label from static state, so it works without the service: the syncing
     * text while a scheduled or full pass runs, unknown when last_check is missing (0), and
     * otherwise the formatted last_check time.
     */
    public static String getLastSyncLabel(Context context) {
        final SharedPreferences pref = context.getSharedPreferences("tw.mivetra.easyreader.SyncService", MODE_PRIVATE);
        long lastCheck = pref.getLong("last_check", 0);

        String label;
        if (syncing) {
            label = context.getString(R.string.label_last_sync_time_syncing);
        } else if (lastCheck == 0) {
            label = context.getString(R.string.label_last_sync_time, context.getString(R.string.label_unknown));
        } else {
            label = context.getString(R.string.label_last_sync_time, AppUtils.formatTime(lastCheck));
        }

        return label;
    }

    // synchronize dirty records
    private void syncDirtyRecords() {
        // Counts the rows flagged dirty in each of the five tables and, if any are pending, runs
        // one general sync and then syncs only the types that have dirty rows, all with the same
        // client and force=false. It ends by rearming the alarm unless it returned early.
        if (!SyncHelper.getInstance(this).isLinked() || !NetHelper.connected(this) || dirtyChecking) {
            return;
        }

        dirtyChecking = true;

        int cnt1, cnt2, cnt3, cnt4;

        Cursor c;

        final ContentResolver resolver = getContentResolver();

        cnt1 = 0;
        // With count(*) as the projection the query returns one row holding the number of dirty
        // categories; a null cursor or an empty result leaves the count at 0.
        c = resolver.query(MyContract.FavCategories.CONTENT_URI, new String[]{"count(*)"}, "favcat_dirty=1", null, null);
        if (c != null) {
            c.getCount();

            try {
                if (c.moveToNext()) {
                    cnt1 = c.getInt(0);
                }
            } finally {
                DBUtils.close(c);
            }
        }

        cnt2 = 0;
        c = resolver.query(MyContract.Favorites.CONTENT_URI, new String[]{"count(*)"}, "fav_dirty=1", null, null);
        if (c != null) {
            c.getCount();

            try {
                if (c.moveToNext()) {
                    cnt2 = c.getInt(0);
                }
            } finally {
                DBUtils.close(c);
            }
        }

        cnt3 = 0;
        c = resolver.query(MyContract.Bookmarks.CONTENT_URI, new String[]{"count(*)"}, "bookmark_dirty=1", null, null);
        if (c != null) {
            c.getCount();

            try {
                if (c.moveToNext()) {
                    cnt3 = c.getInt(0);
                }
            } finally {
                DBUtils.close(c);
            }
        }

        cnt4 = 0;
        c = resolver.query(MyContract.ReadLogs.CONTENT_URI, new String[]{"count(*)"}, "readlog_dirty=1", null, null);
        if (c != null) {
            c.getCount();

            try {
                if (c.moveToNext()) {
                    cnt4 = c.getInt(0);
                }
            } finally {
                DBUtils.close(c);
            }
        }

        int cnt5 = 0;
        c = resolver.query(MyContract.Sites.CONTENT_URI, new String[]{"count(*)"}, "site_dirty=1", null, null);
        if (c != null) {
            c.getCount();

            try {
                if (c.moveToNext()) {
                    cnt5 = c.getInt(0);
                }
            } finally {
                DBUtils.close(c);
            }
        }

        if (cnt1 > 0 || cnt2 > 0 || cnt3 > 0 || cnt4 > 0 || cnt5 > 0) {

            final SyncHelper helper = SyncHelper.getInstance(this);
            final SyncHelper.SyncClient client = helper.getClient();

            final SyncHelper.SyncResult r2 = helper.checkClient(client);
            if (r2.isOk()) {
                // sched=true lets a failed general sync rearm the alarm with a retry.
                final SyncHelper.SyncResult r3 = syncOnce("CheckConnection", client, true);
                if (r3.isOk()) {
                    if (cnt1 > 0) {
                        syncFavCats(client, false, false);
                    }

                    if (cnt2 > 0) {
                        syncFavs(client, false, false);
                    }

                    if (cnt3 > 0) {
                        syncBookmarks(client, false, false);
                    }

                    if (cnt4 > 0) {
                        syncReadLogs(client, false, false);
                    }

                    if (cnt5 > 0) {
                        syncSites(client, false, false);
                    }
                }
            }
        }

        // Reached whether or not anything was dirty, so each dirty check also keeps the alarm
        // armed.
        scheduleCheck(true);
    }
}
