/*
 * Checks the user's favourite novels for new chapters in a background job, schedules the next
 * automatic check with AlarmManager, and reports progress and results through one notification id.
 * The static start methods enqueue work with extras that mark a run as manual or routine, or limit
 * it to one favourite or one category. onHandleWork reads those extras, groups the chosen
 * favourites by host and checks them one host at a time in turn through PluginsHelper, recording
 * updates in the database and optionally queueing new chapters for download. Alarm timing is kept
 * in a private SharedPreferences file under last_check and next_check_v2, which scheduleAlarm,
 * cancelIfDisabled and onHandleWork all read and write. A static cancel flag guarded by lock lets
 * a stop request end the loop; onJobCreate resets it and registers for the stop event before work,
 * and onJobDestroy posts the result that showResult built.
 */
package tw.mivetra.easyreader.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.dao.ChaptersCacheFile;
import tw.mivetra.easyreader.dao.ContentCacheData;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.dao.LoadChaptersResult;
import tw.mivetra.easyreader.dao.LoadContentResult;
import tw.mivetra.easyreader.dao.TypeAdapterContentCacheFile;
import tw.mivetra.easyreader.dao.TypeAdapterLoadContentResult;
import tw.mivetra.easyreader.data.DLQueue;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.receiver.CheckNovelUpdateServiceReceiver;
import tw.mivetra.easyreader.receiver.MyServiceReceiver;
import tw.mivetra.easyreader.sync.SyncAgent;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class CheckNovelUpdateService extends MyJobService {

    private static final Logger log = LoggerFactory.getLogger(CheckNovelUpdateService.class.getSimpleName());

    /**
     * Guards cancelRequested. Both are static so that a stop request made through
     * setCancelRequested reaches the loop of whichever service instance is running.
     */
    private static final Object lock = new Object();
    /**
     * Set by a stop request and polled once per favourite by the check loop; it stays set until
     * onJobCreate clears it for the next run.
     */
    private static boolean cancelRequested = false;
    /**
     * Serves as the job id passed to enqueueWork and as the id of every notification this service
     * posts, so the foreground, progress and result notifications replace one another.
     */
    private static final int NOTIFY_ID = 27543;

    /**
     * Final result notification, built by showResult and posted by onJobDestroy; when it is null
     * nothing is shown after the run.
     */
    private NotificationCompat.Builder builder = null;
    private boolean hasNotification = false;

    /**
     * Moves a schedule stored under the older next_check key to next_check_v2 and cancels the
     * alarm tied to the service intent. scheduleAlarm calls it before reading next_check_v2, so a
     * moved value takes part in that call's delay calculation. When next_check is absent or 0,
     * nothing changes.
     */
    private static void migrateLegacyAlarm(Context context) {
        AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences p = context.getSharedPreferences("tw.mivetra.easyreader.CheckNovelUpdateService", Context.MODE_PRIVATE);
        long next = p.getLong("next_check", 0);
        if (next > 0) {
            // AlarmManager.cancel only removes an alarm whose PendingIntent matches this one in
            // intent and request code (8).
            alm.cancel(PendingIntent.getService(context, 8, new Intent(context, CheckNovelUpdateService.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
            SharedPreferences.Editor e = p.edit();
            e.remove("next_check");
            e.putLong("next_check_v2", next);
            e.apply();
        }
    }

    /**
     * Returns true and tears down automatic checking, but only for a routine run while the
     * interval preference is 0. It cancels the alarm using the same request code 0 and intent as
     * scheduleAlarm, so the pending alarm is matched, and it removes both timing keys so the next
     * scheduleAlarm starts from scratch. onHandleWork calls it before starting and again before
     * each favourite, so turning the preference off mid-run stops the loop.
     */
    private boolean cancelIfDisabled(boolean routine) {
        // Non-routine runs pass false here and are never stopped by the preference.
        if (!routine) return false;
        int interval = PrefsHelper.getInstance(this).check_novel_update_interval();
        if (interval != 0) return false;
        AlarmManager alm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alm.cancel(PendingIntent.getBroadcast(this, 0, MyServiceReceiver.createCheckUpdateIntent(this), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        SharedPreferences p = getSharedPreferences("tw.mivetra.easyreader.CheckNovelUpdateService", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = p.edit();
        edit.remove("last_check");
        edit.remove("next_check_v2");
        edit.apply();
        return true;
    }

    /**
     * Common base for the foreground, progress and result notifications. ongoing decides whether
     * the user can swipe it away, and hasStopAction adds a button that broadcasts the stop
     * request.
     */
    private NotificationCompat.Builder buildNotification(String title, int icon, boolean ongoing, boolean hasStopAction) {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int main_color = AppUtils.getAppTheme(this);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, NovelApp.getNotificationChannelId());
        nb.setTicker(title);
        nb.setSmallIcon(icon);
        nb.setContentIntent(contentIntent);
        nb.setOngoing(ongoing);
        nb.setAutoCancel(false);
        // A result of -1 leaves the notification colour unset.
        int colorId = UiUtils.getNotificationColor(this, main_color);
        if (colorId != -1) {
            nb.setColor(colorId);
        }
        if (hasStopAction) {
            // Request code 1 keeps this broadcast PendingIntent distinct from the alarm's, which
            // uses request code 0; FLAG_UPDATE_CURRENT refreshes its extras on each build.
            PendingIntent stopIntent = PendingIntent.getBroadcast(this, 1, CheckNovelUpdateServiceReceiver.createStopCheckUpdateIntent(this), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            nb.addAction(0, getString(R.string.menu_stop_check_update), stopIntent);
        }
        return nb;
    }

    /**
     * Requests a settings sync unless the check was manual and there are fewer than 10 favourites.
     * For example, a manual check with 4 favourites skips the sync, while a routine check with 4
     * or a manual check with 10 requests it.
     */
    private void syncAfterCheck(boolean manual) {
        int total = MyDatabase.getInstance(this).favoriteDao().getAllFavorites().size();
        if (!manual || total >= 10) {
            SyncAgent.getInstance(this).requestSyncSettings();
        }
    }

    /**
     * Reads the flag under lock so that a value written by setCancelRequested on another thread is
     * seen by the loop.
     */
    private static boolean isCancelRequested() {
        synchronized (lock) {
            return cancelRequested;
        }
    }

    /**
     * Only builds the final notification into the builder field. onJobDestroy posts it. Nothing is
     * shown for a non-manual run without updates.
     */
    private void showResult(String text, boolean hasUpdate, boolean fail, boolean manually) {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // When neither flag holds, the builder field stays as onJobCreate reset it. A manual run
        // reaches this block for every outcome, including no network and no favourites.
        if (manually || hasUpdate) {
            String title;
            int icon;
            // fail swaps in the failure title and the system warning icon; the text passed in
            // still becomes the body.
            if (fail) {
                title = getString(R.string.msg_fail_to_checking_novel_update);
                icon = android.R.drawable.stat_sys_warning;
            } else {
                title = this.getString(R.string.msg_checking_novel_update_compelte);
                icon = UiUtils.getNotificationIcon(this);
            }
            builder = buildNotification(title, icon, false, false);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setWhen(TimeUtils.now());
            builder.setContentIntent(contentIntent);
            builder.setOngoing(false);
            // Unlike the progress notification, the result is dismissible and clears when tapped,
            // and setProgress(0, 0, false) hides the progress bar.
            builder.setAutoCancel(true);
            builder.setProgress(0, 0, false);
        }
    }

    /**
     * Schedules a single retry for non-manual runs after the network was found unavailable. It
     * does nothing when the preference is 0 or 999, for which scheduleAlarm would set no alarm
     * anyway.
     */
    private void scheduleRetry(boolean manual) {
        if (manual) return;
        int interval = PrefsHelper.getInstance(this).check_novel_update_interval();
        if (interval == 0 || interval == 999) return;
        // A duration other than -1 bypasses the interval-based delay in scheduleAlarm: 10 * 60 *
        // 1000 = 600000 ms, so the alarm fires ten minutes from now.
        scheduleAlarm(this, 10 * 60 * 1000, -1, false);
    }

    // ========== Static factory methods and utilities ==========

    public static void startRoutineCheck(Context context) {
        // A routine run carries only EXTRA_ROUTINE, so onHandleWork applies the disable and 999
        // throttle checks to it.
        Intent intent = new Intent();
        intent.putExtra("tw.mivetra.easyreader.EXTRA_ROUTINE", true);
        enqueueWork(context, CheckNovelUpdateService.class, NOTIFY_ID, intent);
    }

    /**
     * Recomputes the alarm from the stored timing keys only when no check is running, because a
     * running full check reschedules itself when it ends.
     */
    public static void scheduleIfNotRunning(Context context) {
        if (isRunning(context, CheckNovelUpdateService.class)) {
            return;
        }
        scheduleAlarm(context, -1, -1, false);
    }

    /**
     * The interval argument makes scheduleAlarm discard last_check when it is 0 or 999; any other
     * value only matters in the branch where more than a full interval has passed.
     */
    public static void scheduleCheck(Context context, int interval) {
        scheduleAlarm(context, -1, interval, false);
    }

    /**
     * Returns false without enqueueing while a check is running, so the caller learns the request
     * was refused; favId selects the single favourite to check.
     */
    public static boolean startManualCheck(Context context, int favId) {
        if (isRunning(context, CheckNovelUpdateService.class)) return false;
        Intent intent = new Intent();
        intent.putExtra("tw.mivetra.easyreader.MANUAL", true);
        intent.putExtra("tw.mivetra.easyreader.EXTRA_FAV_ID", favId);
        enqueueWork(context, CheckNovelUpdateService.class, NOTIFY_ID, intent);
        return true;
    }

    /**
     * Works like startManualCheck but selects the favourites of one category; onHandleWork maps
     * one particular category id to the uncategorized favourites.
     */
    public static boolean startManualCheckForCat(Context context, String catId) {
        if (isRunning(context, CheckNovelUpdateService.class)) return false;
        Intent intent = new Intent();
        intent.putExtra("tw.mivetra.easyreader.MANUAL", true);
        intent.putExtra("tw.mivetra.easyreader.EXTRA_FAV_CAT_ID", catId);
        enqueueWork(context, CheckNovelUpdateService.class, NOTIFY_ID, intent);
        return true;
    }

    /**
     * Manual starts are refused while a check runs, but routine starts are enqueued even then.
     */
    public static boolean startCheck(Context context, boolean manually) {
        if (manually && isRunning(context, CheckNovelUpdateService.class)) {
            return false;
        }
        Intent intent = new Intent();
        intent.putExtra("tw.mivetra.easyreader.MANUAL", manually);
        // Exactly one of MANUAL and EXTRA_ROUTINE is true, so a run started here is either manual
        // or routine.
        intent.putExtra("tw.mivetra.easyreader.EXTRA_ROUTINE", !manually);
        enqueueWork(context, CheckNovelUpdateService.class, NOTIFY_ID, intent);
        return true;
    }

    /**
     * Cancels any pending check alarm and, unless automatic checking is disabled, sets a new alarm
     * and stores its trigger time in next_check_v2. A duration other than -1 gives an explicit
     * delay. Otherwise the delay comes from the interval preference and the stored last_check and
     * next_check_v2 times, capped at one full interval. sync asks for a 30 s delay unless the
     * stored schedule is still current. The whole body runs under MyJobService.LOCK, so concurrent
     * callers cannot interleave their reads and writes of the timing keys.
     */
    private static void scheduleAlarm(Context context, long duration, int interval, boolean sync) {
        synchronized (MyJobService.LOCK) {
            PrefsHelper prefs = PrefsHelper.getInstance(context);
            SharedPreferences p = context.getSharedPreferences("tw.mivetra.easyreader.CheckNovelUpdateService", Context.MODE_PRIVATE);
            migrateLegacyAlarm(context);
            long now = TimeUtils.now();
            long last = p.getLong("last_check", 0);
            long next = p.getLong("next_check_v2", 0);
            int intervalPref = prefs.check_novel_update_interval();
            boolean hasDuration = duration != -1;
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, MyServiceReceiver.createCheckUpdateIntent(context), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The alarm is cancelled before any decision, so the disabled branch below returns
            // with no alarm pending.
            am.cancel(pending);
            // min is the fallback and shortest computed delay, 30 s; max is the 60 s delivery
            // window used with setWindow on older releases.
            long min = 30000;
            long max = 60000;
            // An explicit interval of 0 or 999 discards the stored last check, so when an alarm is
            // set below, now is written as the new last_check.
            if (last > 0 && (interval == 0 || interval == 999)) {
                last = 0;
            }
            // With the preference at 0 or 999 no alarm is set. Only 0 also clears last_check. 999
            // keeps it, because onHandleWork uses it to throttle routine runs to one per half hour.
            if (intervalPref == 0 || intervalPref == 999) {
                SharedPreferences.Editor e = p.edit();
                if (intervalPref == 0) e.remove("last_check");
                e.remove("next_check_v2");
                e.apply();
                log.debug("Auto check is disabled.");
                return;
            } else {
                long mill;
                long waitFor;
                // With an explicit duration the calculation below is skipped, and the alarm fires
                // exactly duration ms from now, even if that is longer than the interval.
                if (hasDuration) {
                    mill = -1;
                    waitFor = duration;
                } else {
                    // waitFor starts as one full configured interval, for example 3600000 ms for
                    // preference 2. mill is the interval argument converted the same way and is -1
                    // when the caller passed -1.
                    waitFor = intervalMillis(intervalPref);
                    mill = intervalMillis(interval);
                }
                if (!hasDuration) {
                    // delay until the next check, never longer than the configured interval
                    long delay = min;
                    if (!sync) {
                        long diff;
                        // The stored trigger is in the past or absent. With nothing stored the
                        // alarm waits a full interval. If a check ran at or after the missed
                        // trigger, the next check is due one interval after it: with a 1 h
                        // interval, last = next + 5 s and now = next + 10 min give diff = 50 min 5
                        // s. In any other case, or when that time has also passed, delay keeps the
                        // 30 s minimum.
                        if (now > next) {
                            if (next <= 0) {
                                delay = waitFor;
                            } else if (last >= next) {
                                diff = last + waitFor - now;
                                if (diff >= 0) {
                                    delay = diff;
                                }
                            }
                        } else {
                            // The stored trigger is still ahead. A trigger less than 30 s away is
                            // pushed to 30 s; with no recorded last check a full interval is used;
                            // otherwise the rest of the interval since the last check is used.
                            // With a 1 h interval, a last check 20 min ago and next 40 min ahead
                            // give 60 − 20 = 40 min.
                            diff = next - now;
                            if (diff < min) {
                                diff = min;
                            } else if (last == 0) {
                                diff = waitFor;
                            } else {
                                long elapsed = now - last;
                                if (elapsed > 0) {
                                    diff = waitFor - elapsed;
                                }
                            }
                            // A negative diff means more than a full interval has passed since the
                            // last check. delay then stays at 30 s, unless the interval argument
                            // is longer than the configured one, in which case it becomes one full
                            // configured interval.
                            if (diff < 0) {
                                if (mill != -1 && mill > waitFor) {
                                    delay = waitFor;
                                }
                            } else {
                                delay = diff;
                            }
                        }
                    } else if (last != 0 && now <= next && (now <= last || now - last < waitFor)
                            || now <= next && (now <= last || now - last < waitFor)) {
                        // For sync the check is due in 30 s, except when the stored trigger has
                        // not been reached and the last check is either in the future or less than
                        // one interval old; then a full interval is used.
                        delay = waitFor;
                    }
                    // Caps the result at one full interval; a computed delay larger than waitFor
                    // is dropped and waitFor itself is used.
                    if (delay <= waitFor) {
                        waitFor = delay;
                    }
                }
                long triggerAt = waitFor + now;
                log.debug("Schedule to check on {}", TimeUtils.formatDateTime(triggerAt));
                // From API 23 the exact alarm may fire even in low-power idle modes; older
                // releases accept delivery anywhere in a 60 s window after triggerAt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
                } else {
                    am.setWindow(AlarmManager.RTC_WAKEUP, triggerAt, max, pending);
                }
                SharedPreferences.Editor editor = p.edit();
                // last_check is written here only when nothing was recorded or it was discarded
                // above, so an existing last check keeps anchoring later calculations;
                // onHandleWork updates it after a full check.
                if (last == 0) {
                    editor.putLong("last_check", now);
                }
                // next_check_v2 holds the trigger time of the alarm just set, which the next call
                // compares with now.
                editor.putLong("next_check_v2", triggerAt);
                editor.apply();
            }
        }
    }

    /**
     * The flag is polled by the check loop through isCancelRequested(). While the service runs,
     * the bus event also removes its notification. Otherwise the notification is cancelled here
     * directly. onJobCreate resets the flag to false.
     */
    public static void setCancelRequested(Context context, boolean cancel) {
        synchronized (lock) {
            cancelRequested = cancel;
            if (cancel) {
                if (isRunning(context, CheckNovelUpdateService.class)) {
                    CheckNovelUpdateCmd data = new CheckNovelUpdateCmd();
                    BusHelper.getInstance().post(data);
                } else {
                    NotificationManagerCompat.from(context).cancel(NOTIFY_ID);
                }
            }
        }
    }

    /**
     * Writes every line of an unparsable chapters cache file to the debug log; a read error is
     * logged, and the reader is closed in every case.
     */
    private void logContent(FileObj fo) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(fo.getReader());
            String line;
            while ((line = reader.readLine()) != null) {
                log.debug("content: {}", line);
            }
        } catch (Exception e) {
            log.error("showContent:", e);
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Queues chapters from fromIndex to the end of a chapter list for download and starts
     * DownloadWork. The list comes from the last data file named by the chapters cache file, and
     * the host and novel fields come from that cache file. It returns after only logging when the
     * file is missing or unparsable, when the list is empty, or when fromIndex is not below the
     * list size. Exceptions are logged, not thrown, so one favourite cannot abort the whole check.
     */
    private void downloadNewChapters(Context context, int fromIndex, FileObj chapterfile) {
        if (!chapterfile.exists()) {
            log.warn("Has update, but chapter file doesn't exist. {}", chapterfile.getAbsolutePath());
            return;
        }

        BufferedReader reader = null;
        List<Chapter> chapters = null;
        try {
            ChaptersCacheFile ccf = IOUtils.readChaptersCacheFile(chapterfile);
            if (ccf == null) {
                // cache file can't be parsed, log its content
                log.warn("Has update but can't parse cacheFile. {}", chapterfile.getAbsolutePath());
                logContent(chapterfile);
                return;
            }

            // datafile_count − 1 selects the last data file; with datafile_count 3, index 2 is
            // resolved.
            FileObj fo = new FileObj(this, IOUtils.resolveDataFile(chapterfile.getParent(), ccf.base_datafile, ccf.datafile_count - 1));
            // read the last chapter data file
            reader = new BufferedReader(fo.getReader());
            chapters = new GsonBuilder().create().fromJson(reader,
                    new TypeToken<List<Chapter>>(){}.getType());
            // The reader is closed and nulled right after parsing, so the finally block does not
            // close it again.
            IOUtils.closeQuietly(reader);
            reader = null;

            if (chapters == null || chapters.isEmpty()) {
                log.warn("Try to do auto-download, but chapters is null or empty");
                return;
            }

            int count = chapters.size();
            // Example: with 50 entries and fromIndex 48, entries 48 and 49 are queued; a fromIndex
            // of 50 or more queues nothing.
            if (fromIndex >= count) {
                log.warn("Has update, but chapter new {} <- {}", count, fromIndex);
                return;
            }

            log.debug("Downloading {} chapters", count - fromIndex);

            // enqueue these chapters
            List<DLQueue> list = new ArrayList<>();

            for (int i = fromIndex; i < count; i++) {
                Chapter c = chapters.get(i);
                // Entries without a url cannot be downloaded and are skipped, so the queue can
                // hold fewer than count − fromIndex items.
                if (c.url == null) {
                    continue;
                }
                DLQueue q = new DLQueue();
                q.host = ccf.host;
                q.novelName = ccf.novelname;
                q.novelUrl = ccf.novelurl;
                q.chapterName = c.name;
                q.chapterUrl = c.url;
                list.add(q);
            }

            // DownloadWork is started only when at least one chapter was inserted.
            if (!list.isEmpty()) {
                MyDatabase.getInstance(context).dlQueueDao().insertAll(list);
                tw.mivetra.easyreader.work.DownloadWork.start(this);
            }
        } catch (Exception e) {
            log.warn("Try to do auto-download, but got exception", e);
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Queues chapters the same way as downloadNewChapters, but chapterfile is itself a JSON
     * chapter list rather than a cache file. It is parsed directly, and the host, name and url of
     * each queued chapter come from the arguments. onHandleWork uses it for the child chapter list
     * of a novel's latest chapter.
     */
    private void downloadChaptersFor(Context context, String host, String novelname, String novelurl,
            int fromIndex, FileObj chapterfile) {
        if (!chapterfile.exists()) {
            log.warn("Has update, but chapter file doesn't exist. {}", chapterfile.getAbsolutePath());
            return;
        }

        BufferedReader reader = null;
        List<Chapter> chapters = null;
        try {
            reader = new BufferedReader(chapterfile.getReader());
            chapters = new GsonBuilder().create().fromJson(reader,
                    new TypeToken<List<Chapter>>(){}.getType());
            IOUtils.closeQuietly(reader);
            reader = null;

            if (chapters == null || chapters.isEmpty()) {
                log.warn("Try to do auto-download, but chapters is null or empty");
                return;
            }

            int count = chapters.size();
            if (fromIndex >= count) {
                log.warn("Has update, but chapter new {} <- {}", count, fromIndex);
                return;
            }

            log.debug("Downloading {} chapters", count - fromIndex);

            // enqueue these chapters
            List<DLQueue> list = new ArrayList<>();

            for (int i = fromIndex; i < count; i++) {
                Chapter c = chapters.get(i);
                if (c.url == null) {
                    continue;
                }
                DLQueue q = new DLQueue();
                q.host = host;
                q.novelName = novelname;
                q.novelUrl = novelurl;
                q.chapterName = c.name;
                q.chapterUrl = c.url;
                list.add(q);
            }

            if (!list.isEmpty()) {
                MyDatabase.getInstance(context).dlQueueDao().insertAll(list);
                tw.mivetra.easyreader.work.DownloadWork.start(this);
            }
        } catch (Exception e) {
            log.warn("Try to do auto-download, but got exception", e);
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    public static void scheduleCheckNow(Context context) {
        scheduleAlarm(context, -1, -1, true);
    }

    public static void cancelNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(NOTIFY_ID);
    }

    // ========== MyJobService overrides ==========

    @Override
    protected void startForegroundNotification() {
        // hasNotification becomes true only if startForeground succeeded. onEvent and onJobDestroy
        // call stopForeground only in that case.
        NotificationCompat.Builder nb = buildNotification(getString(R.string.msg_checking_novel_update),
                android.R.drawable.stat_notify_sync_noanim, true, true);
        nb.setContentTitle(getString(R.string.msg_checking_novel_update));
        // An indeterminate bar is shown until the loop posts real progress under the same id.
        nb.setProgress(0, 0, true);
        try {
            // Any exception from startForeground is caught and logged rather than ending the job.
            startForeground(NOTIFY_ID, nb.build());
            hasNotification = true;
        } catch (Exception e) {
            log.error("start foreground:", e);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The extras decide the scope: MANUAL and EXTRA_ROUTINE as set by the start methods, plus
        // an optional category id or favourite id, where -1 means no single favourite.
        boolean manually = intent.getBooleanExtra("tw.mivetra.easyreader.MANUAL", false);
        boolean routine = intent.getBooleanExtra("tw.mivetra.easyreader.EXTRA_ROUTINE", false);
        String favCatId = intent.getStringExtra("tw.mivetra.easyreader.EXTRA_FAV_CAT_ID");
        int favId = intent.getIntExtra("tw.mivetra.easyreader.EXTRA_FAV_ID", -1);

        PrefsHelper prefs = PrefsHelper.getInstance(this);
        // The preference value is passed to isNetworkAvailable; a manual run replaces it with
        // false below.
        boolean allowedByPref = prefs.is_check_novel_update_on_wifi();

        // A disabled routine run ends here, before any notification is built; cancelIfDisabled has
        // already removed the alarm and the timing keys.
        if (!manually && cancelIfDisabled(routine)) {
            return;
        }

        NotificationManagerCompat nm = NotificationManagerCompat.from(this);
        String title = getString(R.string.msg_checking_novel_update);
        // localBuilder is the progress notification that the loop keeps updating; the builder
        // field holds only the final result.
        NotificationCompat.Builder localBuilder = buildNotification(title,
                android.R.drawable.stat_notify_sync_noanim, true, true);
        localBuilder.setContentTitle(title);
        localBuilder.setProgress(0, 0, true);

        if (manually) {
            allowedByPref = false;
        }
        // Without a usable network, a routine run schedules a retry and ends without a result,
        // while a manual run also prepares a failure result for onJobDestroy. This return comes
        // before the try block, so the rescheduling in its finally is not reached.
        if (!ToolUtils.isNetworkAvailable(this, allowedByPref)) {
            log.warn("No available networks. manually: {}", manually);
            scheduleRetry(manually);
            if (manually) {
                showResult(getString(R.string.msg_no_avail_network), false, true, true);
            }
            return;
        }

        final long HALF_HOUR = 30 * 60 * 1000L;
        // With the preference at 999 no alarm is set, and routine runs are throttled here instead.
        // They are skipped if the last check was less than 30 minutes ago, for example last at t
        // and now at t + 20 min. A missing last_check reads as 0 and never causes a skip.
        if (routine && PrefsHelper.getInstance(this).check_novel_update_interval() == 999) {
            SharedPreferences p = this.getSharedPreferences("tw.mivetra.easyreader.CheckNovelUpdateService",
                    Context.MODE_PRIVATE);
            long now = TimeUtils.now();
            long last = p.getLong("last_check", 0);
            if (now - last < HALF_HOUR) {
                log.warn("Open app to check novel update too frequently. skip it. last check: {}", TimeUtils.formatTimestamp(last));
                return;
            }
        }

        // a check of all favorites reschedules the alarm when done, unless the network went away
        boolean fullCheck = false;
        boolean networkLost = false;
        try {
            List<Favorite> favList = null;
            Map<String, ArrayList<Favorite>> hosts = new HashMap<>();
            // A favourite id takes priority. Otherwise a missing category selects every favourite,
            // which is the only case that counts as a full check. A favourite id that finds
            // nothing leaves an empty list.
            if (favId != -1) {
                favList = new ArrayList<>(1);
                Favorite f = MyDatabase.getInstance(this).favoriteDao().findFavoriteById(favId);
                if (f != null) {
                    favList.add(f);
                }
            } else {
                if (favCatId == null) {
                    fullCheck = true;
                    favList = MyDatabase.getInstance(this).favoriteDao().getAllFavorites();
                } else {
                    // This category id is matched literally and selects the favourites whose
                    // category is missing or not among the existing ones.
                    if (favCatId.equals("19790320")) {
                        favList = getUncategorized();
                    } else {
                        favList = MyDatabase.getInstance(this).favoriteDao().getFavoritesByCatId(favCatId);
                    }
                }
            }
            if (favList != null && !favList.isEmpty()) {
                // Favourites are grouped by host so that the loop can take them from each host in
                // turn; a null host becomes its own group in the HashMap.
                for (Favorite f : favList) {
                    ArrayList<Favorite> hostList = hosts.get(f.host);
                    if (hostList == null) {
                        hostList = new ArrayList<>();
                        hosts.put(f.host, hostList);
                    }
                    hostList.add(f);
                }
            }

            // count is the total number of favourites to check and bounds the loop below.
            int count = 0;
            for (String k : hosts.keySet()) {
                ArrayList<Favorite> v = hosts.get(k);
                if (v == null) {
                    continue;
                }
                count += v.size();
            }

            log.debug("Total Favs: {}, isManual: {}", count, manually);

            String text;
            int updated = 0;
            // With nothing to check, the result text is the no-favourites message.
            if (count <= 0) {
                text = getString(R.string.msg_no_fav_novels);
            } else {
                String downloadFolder = PrefsHelper.getInstance(this).dLFolder();
                // Reused for every forum favourite: ten cache file candidates (five name variants
                // in each of two content directories) and the matching temp files, which carry a
                // trailing underscore.
                FileObj[] cacheFiles = new FileObj[10];
                FileObj[] tempFiles = new FileObj[10];
                String[] keys = hosts.keySet().toArray(new String[0]);
                // Per-host count of errors whose message contains one particular text. Reaching 3
                // skips the host's remaining favourites, and a normal answer from the host resets
                // the count to 0.
                Map<String, Integer> wait_hosts = new HashMap<>(keys.length);
                for (String k : keys) {
                    wait_hosts.put(k, 0);
                }
                ArrayList<Favorite> favorites = null;
                int hindex = 0;
                int checked = 0;
                int index;
                // Each pass uses up one favourite, even one that is skipped, so checked reaches
                // count and the loop ends. It stops earlier on network loss, on disabling or on a
                // stop request.
                while (checked < count) {
                    // Losing the network mid-run schedules a retry and sets networkLost, which
                    // keeps the finally block from rescheduling over that retry.
                    if (!ToolUtils.isNetworkAvailable(this, allowedByPref)) {
                        log.warn("No available networks. manually: {}", manually);
                        scheduleRetry(manually);
                        networkLost = true;
                        break;
                    }
                    if (!manually && cancelIfDisabled(routine)) {
                        break;
                    }
                    if (isCancelRequested()) {
                        break;
                    }

                    // take favorites host by host in turn
                    favorites = hosts.get(keys[hindex]);
                    index = hindex;

                    // Starting from hindex, walks the hosts cyclically to the first one with
                    // favourites left and stops after a full circle. With keys [A, B], A holding
                    // a1 and a2 and B holding b1, successive passes take a1, b1, a2.
                    while (favorites.isEmpty()) {
                        index += 1;
                        if (index >= keys.length) {
                            index = 0;
                        }

                        if (hindex == index) {
                            break;
                        }

                        favorites = hosts.get(keys[index]);
                    }

                    // Reached only when every host list is empty; counting the pass keeps the loop
                    // finite.
                    if (favorites.isEmpty()) {
                        hindex = index;
                        checked++;
                        continue;
                    }

                    // The next pass starts at the host after the one just used, so consecutive
                    // checks go to different hosts whenever more than one has favourites left.
                    hindex = index + 1;
                    if (hindex >= keys.length) {
                        hindex = 0;
                    }

                    // The favourite is removed from its host list before any skip, so each
                    // favourite is visited at most once per run.
                    Favorite fav = favorites.remove(0);
                    log.debug("{}-{}: Check {}/{} [ {} ]", index, ++checked, fav.name, fav.host, fav.url);
                    String msg = "(" + checked + "/" + count + ") " + fav.name;
                    // The short text goes in the collapsed notification, and the BigTextStyle
                    // shows progress, name and site name on separate lines.
                    Spanned msg2 = ToolUtils.fromHtml(checked + "/" + count + "<br/>" + fav.name + "<br/>"
                            + PluginsHelper.getInstance(this).getNovelSiteName(fav.host));
                    localBuilder.setContentText(msg);
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(msg2);
                    localBuilder.setStyle(bigTextStyle);
                    // Progress is shown as checked out of count and posted under NOTIFY_ID,
                    // replacing the foreground notification.
                    localBuilder.setProgress(count, checked, false);
                    nm.notify(CheckNovelUpdateService.NOTIFY_ID, localBuilder.build());

                    // Skips taken before the try block do not update checkTimestamp, and each
                    // sleeps 25 ms before moving on.
                    if (fav.host == null || !PluginsHelper.getInstance(this).isSupported(fav.host)) {
                        log.warn("{} is not supported.", PluginsHelper.getInstance(this).getNovelSiteName(fav.host));
                        SystemClock.sleep(25);
                        continue;
                    }

                    long now = TimeUtils.now();
                    long checkTimestamp = fav.checkTimestamp;
                    // A favourite checked less than 300000 ms (5 minutes) ago is skipped, for
                    // example one whose checkTimestamp is 2 minutes old; a timestamp in the future
                    // does not cause a skip.
                    if (now > checkTimestamp && now - checkTimestamp < 300000L) {
                        log.debug("Check too frequently, skip it.");
                        SystemClock.sleep(25);
                        continue;
                    }

                    // Uses the count recorded for this host; three counted errors skip the host
                    // for the rest of the run.
                    int timeoutCount = wait_hosts.get(fav.host);
                    if (timeoutCount >= 3) {
                        log.debug("Timeout too many times, skip it.");
                        SystemClock.sleep(25);
                        continue;
                    }

                    boolean failed = false;
                    try {
                        // When novelDir is null, continue leaves the try block, but the finally
                        // still runs and, since failed is false, it can stamp checkTimestamp.
                        String novelDir = IOUtils.ensureChapterPath(this, downloadFolder, fav.host, fav.name, fav.url, true);
                        if (novelDir == null) {
                            continue;
                        }
                        File novelFolder = new File(novelDir);
                        FileObj chapterfile = new FileObj(this, new File(novelFolder, "chapters"));
                        ChaptersCacheFile ccf = null;
                        int chapters_count = 0;
                        // chapters_count, the number of chapters already cached, stays 0 when no
                        // cache file exists or it cannot be parsed; the plugin receives it to
                        // compare with the site.
                        if (chapterfile.exists()) {
                            ccf = IOUtils.readChaptersCacheFile(chapterfile);
                            if (ccf != null) {
                                chapters_count = ccf.chapters_count;
                            }
                        }

                        String chapters = PluginsHelper.getInstance(this).getChapters(fav.host, fav.name, fav.url,
                                chapterfile.getAbsolutePath(), chapters_count);
                        Gson gson = new GsonBuilder().create();
                        // The result flags are tested in the order err, verify, unexpected,
                        // hasupdate, and only the first true one is acted on.
                        LoadChaptersResult result = gson.fromJson(chapters, LoadChaptersResult.class);
                        if (result.err) {
                            failed = true;
                            log.error("Got err: [ {} ]", result.errmsg);
                            String errmsg = result.errmsg;
                            // Only errors whose message contains this text raise the host's count;
                            // other errors mark the favourite failed without counting.
                            if (errmsg != null && errmsg.contains("\u9023\u7dda\u903e\u6642")) {
                                timeoutCount++;
                                wait_hosts.put(fav.host, timeoutCount);
                            }
                        } else if (result.verify) {
                            failed = true;
                            log.error("Need Verify");
                        } else if (result.unexpected) {
                            failed = true;
                            log.error("Unexpected error");
                        } else if (result.hasupdate) {
                            wait_hosts.put(fav.host, 0);
                            updated++;
                            fav.updated = 1;
                            MyDatabase.getInstance(this).favoriteDao().updateFavorite(fav);
                            log.debug("Found update ! Chapter count: {} -> {}", chapters_count, result.chaptersCount);
                            // Chapters are queued only when the auto-download preference is on and
                            // the plugin says this novel can be downloaded.
                            if (PrefsHelper.getInstance(this).isAutoDownloadNewChapters()) {
                                log.debug("Auto download new chaters enabled. Prepare to download chapters");
                                if (PluginsHelper.getInstance(this).canDownload(fav.host, fav.url)) {
                                    // For forum sites with the forum download preference on, the
                                    // start index moves back by one, so the last cached chapter is
                                    // queued again together with the new ones; chapters_count 12
                                    // starts at index 11.
                                    if (PluginsHelper.getInstance(this).isForumSite(fav.host)
                                            && (PrefsUtils.isFavForumUpdateDl(this) && chapters_count > 0)) {
                                        chapters_count--;
                                    }
                                    downloadNewChapters(this, chapters_count, chapterfile);
                                } else {
                                    log.debug("{} is not supported to download.",
                                            PluginsHelper.getInstance(this).getNovelSiteName(fav.host));
                                }
                            }
                        } else {
                            // A plain no-update answer resets the host's error count and, when a
                            // cache exists, can lead to a deeper check of child chapters or forum
                            // floors.
                            wait_hosts.put(fav.host, 0);
                            // Without a cached count or cache file there is nothing to compare
                            // beyond the plugin's own answer.
                            if (chapters_count <= 0 || ccf == null) {
                                // nothing cached yet, nothing more to compare
                            } else if (PluginsHelper.getInstance(this).hasChildChapters(fav.host)) {
                                // the latest chapter holds its own list of chapters, check that list
                                BufferedReader reader = null;
                                try {
                                    FileObj datafile = new FileObj(this, IOUtils.resolveDataFile(chapterfile.getParent(),
                                            ccf.base_datafile, ccf.datafile_count - 1));
                                    reader = new BufferedReader(datafile.getReader());
                                    Gson childGson = new GsonBuilder().create();
                                    List<Chapter> list = childGson.fromJson(reader,
                                            new TypeToken<List<Chapter>>(){}.getType());
                                    IOUtils.closeQuietly(reader);
                                    reader = null;
                                    if (list == null || list.isEmpty()) {
                                        failed = true;
                                        log.warn("Chapters is null or empty");
                                    } else {
                                        Chapter latest = null;
                                        // Scans backwards for the last entry that has a url;
                                        // entries without one are passed over.
                                        for (int i = list.size() - 1; i >= 0; i--) {
                                            Chapter c = list.get(i);
                                            if (c.url != null) {
                                                latest = c;
                                                break;
                                            }
                                        }
                                        if (latest == null) {
                                            failed = true;
                                            log.warn("Failed to find the latest chapter");
                                        } else {
                                            // The child list of that chapter lives in its own
                                            // chapters file in the novel folder; its current size,
                                            // 0 when missing or empty, tells the plugin how many
                                            // child chapters are already known.
                                            FileObj childfile = new FileObj(this,
                                                    IOUtils.getChaptersFile(novelFolder, latest.url, false));
                                            int size = 0;
                                            if (childfile.exists()) {
                                                reader = new BufferedReader(childfile.getReader());
                                                List<Chapter> childChapters = childGson.fromJson(reader,
                                                        new TypeToken<List<Chapter>>(){}.getType());
                                                if (childChapters != null && !childChapters.isEmpty()) {
                                                    size = childChapters.size();
                                                }
                                            }
                                            // The child result uses the same flag order and error
                                            // counting as the top-level check, and new child
                                            // chapters are queued starting at index size.
                                            LoadChaptersResult childResult = childGson.fromJson(
                                                    PluginsHelper.getInstance(this).getChildChapters(fav.host, fav.url,
                                                            latest.url, childfile.getAbsolutePath(), size),
                                                    LoadChaptersResult.class);
                                            if (childResult.err) {
                                                failed = true;
                                                log.error("Got err: [ {} ]", childResult.errmsg);
                                                String errmsg = childResult.errmsg;
                                                if (errmsg != null && errmsg.contains("\u9023\u7dda\u903e\u6642")) {
                                                    timeoutCount++;
                                                    wait_hosts.put(fav.host, timeoutCount);
                                                }
                                            } else if (childResult.verify) {
                                                failed = true;
                                                log.error("Need Verify");
                                            } else if (childResult.unexpected) {
                                                failed = true;
                                                log.error("Unexpected error");
                                            } else if (!childResult.hasupdate) {
                                                log.debug("No update. Chapter count: {}", size);
                                            } else {
                                                wait_hosts.put(fav.host, 0);
                                                updated++;
                                                fav.updated = 1;
                                                MyDatabase.getInstance(this).favoriteDao().updateFavorite(fav);
                                                log.debug("Found update ! Chapter count: {} -> {}", size,
                                                        childResult.chaptersCount);
                                                if (PrefsHelper.getInstance(this).isAutoDownloadNewChapters()) {
                                                    log.debug("Auto download new chaters enabled. Prepare to download chapters");
                                                    if (PluginsHelper.getInstance(this).canDownload(fav.host, fav.url)) {
                                                        downloadChaptersFor(this, fav.host, fav.name, fav.url, size,
                                                                childfile);
                                                    } else {
                                                        log.debug("{} is not supported to download.",
                                                                PluginsHelper.getInstance(this).getNovelSiteName(fav.host));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } finally {
                                    IOUtils.closeQuietly(reader);
                                }
                            } else if (PluginsHelper.getInstance(this).isForumSite(fav.host)) {
                                // Floor checks run only with the forum check preference on;
                                // otherwise the favourite is treated as having no update.
                                if (PrefsUtils.isFavCheckForum(this)) {
                                    // compare the floor count of the cached latest chapter
                                    BufferedReader reader = null;
                                    try {
                                        FileObj datafile = new FileObj(this, IOUtils.resolveDataFile(chapterfile.getParent(),
                                                ccf.base_datafile, ccf.datafile_count - 1));
                                        reader = new BufferedReader(datafile.getReader());
                                        List<Chapter> list = new GsonBuilder().create().fromJson(reader,
                                                new TypeToken<List<Chapter>>(){}.getType());
                                        IOUtils.closeQuietly(reader);
                                        reader = null;
                                        if (list == null || list.isEmpty()) {
                                            failed = true;
                                            log.warn("Chapters is null or empty");
                                        } else {
                                            Chapter latest = null;
                                            for (int i = list.size() - 1; i >= 0; i--) {
                                                Chapter c = list.get(i);
                                                if (c.url != null) {
                                                    latest = c;
                                                    break;
                                                }
                                            }
                                            if (latest == null) {
                                                failed = true;
                                                log.warn("Failed to find the latest chapter");
                                            } else {
                                                // A null contents path counts as a failure;
                                                // contentDir2 is a second directory searched for
                                                // cached content.
                                                String contentDir = IOUtils.ensureContentsPath(this, novelDir, true, true);
                                                String contentDir2 = IOUtils.getContentsPath(novelDir, false);
                                                if (contentDir == null) {
                                                    failed = true;
                                                    log.error("Failed to create DL dir");
                                                } else {
                                                    // Five candidate cache names: the chapter url keyed
                                                    // with each combination of the two toCacheKey flags,
                                                    // plus the plugin's content url keyed with both
                                                    // flags false.
                                                    String name1 = IOUtils.toCacheKey(latest.url, false, false);
                                                    String name2 = IOUtils.toCacheKey(latest.url, true, false);
                                                    String name3 = IOUtils.toCacheKey(latest.url, false, true);
                                                    String name4 = IOUtils.toCacheKey(latest.url, true, true);
                                                    String name5 = IOUtils.toCacheKey(PluginsHelper.getInstance(this)
                                                            .getContentURL(fav.host, latest.url), false, false);
                                                    cacheFiles[0] = new FileObj(this, new File(contentDir, name1));
                                                    cacheFiles[1] = new FileObj(this, new File(contentDir, name2));
                                                    cacheFiles[2] = new FileObj(this, new File(contentDir, name3));
                                                    cacheFiles[3] = new FileObj(this, new File(contentDir, name4));
                                                    cacheFiles[4] = new FileObj(this, new File(contentDir, name5));
                                                    cacheFiles[5] = new FileObj(this, new File(contentDir2, name1));
                                                    cacheFiles[6] = new FileObj(this, new File(contentDir2, name2));
                                                    cacheFiles[7] = new FileObj(this, new File(contentDir2, name3));
                                                    cacheFiles[8] = new FileObj(this, new File(contentDir2, name4));
                                                    cacheFiles[9] = new FileObj(this, new File(contentDir2, name5));
                                                    tempFiles[0] = new FileObj(this, new File(contentDir, name1 + "_"));
                                                    tempFiles[1] = new FileObj(this, new File(contentDir, name2 + "_"));
                                                    tempFiles[2] = new FileObj(this, new File(contentDir, name3 + "_"));
                                                    tempFiles[3] = new FileObj(this, new File(contentDir, name4 + "_"));
                                                    tempFiles[4] = new FileObj(this, new File(contentDir, name5 + "_"));
                                                    tempFiles[5] = new FileObj(this, new File(contentDir2, name1 + "_"));
                                                    tempFiles[6] = new FileObj(this, new File(contentDir2, name2 + "_"));
                                                    tempFiles[7] = new FileObj(this, new File(contentDir2, name3 + "_"));
                                                    tempFiles[8] = new FileObj(this, new File(contentDir2, name4 + "_"));
                                                    tempFiles[9] = new FileObj(this, new File(contentDir2, name5 + "_"));

                                                    // keep the first existing cache file, remove the other variants
                                                    FileObj contentfile = null;
                                                    // The first existing candidate becomes the content
                                                    // file, and every later candidate that is a
                                                    // different file is deleted together with its temp
                                                    // file. Temp files of earlier, missing candidates
                                                    // are deleted as the loop passes them. If only
                                                    // cacheFiles[3] exists, tempFiles[0] to [2] are
                                                    // deleted, [3] is kept, and [4] to [9] are removed.
                                                    for (int i = 0; i < 10; i++) {
                                                        if (!cacheFiles[i].exists()) {
                                                            tempFiles[i].delete();
                                                            continue;
                                                        }
                                                        contentfile = cacheFiles[i];
                                                        for (int j = i + 1; j < 10; j++) {
                                                            // equals keeps the kept file from being deleted when
                                                            // two candidates resolve to the same path.
                                                            if (!cacheFiles[j].equals(cacheFiles[i])) {
                                                                cacheFiles[j].delete();
                                                                tempFiles[j].delete();
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    // When no candidate exists, cacheFiles[1] is used so
                                                    // that the existence test below takes the no-cache
                                                    // path.
                                                    if (contentfile == null) {
                                                        contentfile = cacheFiles[1];
                                                    }

                                                    if (!contentfile.exists()) {
                                                        log.debug("No content cache, skip check floor");
                                                    } else {
                                                        reader = new BufferedReader(contentfile.getReader());
                                                        GsonBuilder cacheGsonBuilder = new GsonBuilder();
                                                        cacheGsonBuilder.registerTypeAdapter(ContentCacheData.class,
                                                                new TypeAdapterContentCacheFile());
                                                        ContentCacheData data = cacheGsonBuilder.create().fromJson(reader,
                                                                ContentCacheData.class);
                                                        IOUtils.closeQuietly(reader);
                                                        reader = null;
                                                        // An unparsable content cache file is deleted and
                                                        // the favourite counts as failed.
                                                        if (data == null) {
                                                            contentfile.delete();
                                                            failed = true;
                                                            log.error("Failed to get content cache data");
                                                        } else {
                                                            int floor_count = data.floor_count;
                                                            // A floor count of -1 is logged and skipped without
                                                            // marking a failure.
                                                            if (floor_count == -1) {
                                                                log.warn("Unable to get floor count, skip it");
                                                            } else {
                                                                // The plugin receives the content file path and the
                                                                // cached floor count, and its answer says whether
                                                                // there is an update.
                                                                String contentAndCheckIfUpdate = PluginsHelper.getInstance(this)
                                                                        .getContentAndCheckIfUpdate(fav.host, fav.url,
                                                                                latest.url, contentfile.getAbsolutePath(),
                                                                                PrefsHelper.getInstance(this).cache_imgs(),
                                                                                true, floor_count);
                                                                if (contentAndCheckIfUpdate == null) {
                                                                    failed = true;
                                                                    log.error("Unexpected error, content response is null");
                                                                } else {
                                                                    GsonBuilder resultGsonBuilder = new GsonBuilder();
                                                                    resultGsonBuilder.registerTypeAdapter(LoadContentResult.class,
                                                                            new TypeAdapterLoadContentResult());
                                                                    LoadContentResult contentResult = resultGsonBuilder.create()
                                                                            .fromJson(contentAndCheckIfUpdate,
                                                                                    LoadContentResult.class);
                                                                    // Uses the same flag order as the chapter results; a
                                                                    // floor update counts toward updated but queues no
                                                                    // downloads.
                                                                    if (contentResult.err) {
                                                                        failed = true;
                                                                        log.error("Got err: {}", contentResult.errmsg);
                                                                    } else if (contentResult.verify) {
                                                                        failed = true;
                                                                        log.error("need verify");
                                                                    } else if (contentResult.unexpected) {
                                                                        failed = true;
                                                                        log.error("Unexpected error");
                                                                    } else if (contentResult.hasupdate) {
                                                                        updated++;
                                                                        fav.updated = 1;
                                                                        MyDatabase.getInstance(this).favoriteDao()
                                                                                .updateFavorite(fav);
                                                                        log.debug("Found update");
                                                                    } else {
                                                                        log.debug("No update. Current floor count: {}",
                                                                                floor_count);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } finally {
                                        IOUtils.closeQuietly(reader);
                                    }
                                } else {
                                    log.debug("Check forum disabled. No update. Chapter count: {}", chapters_count);
                                }
                            } else {
                                log.debug("No update. Chapter count: {}", chapters_count);
                            }
                        }
                    } catch (Exception e) {
                        // An exception for one favourite is logged and marks it failed, and the
                        // loop moves on to the next favourite.
                        failed = true;
                        log.error("Got Exception: ", e);
                    } finally {
                        // checkTimestamp, which drives the 5-minute skip above, is stamped only
                        // for favourites not flagged as updated and not failed.
                        if (!fav.isUpdated() && !failed) {
                            fav.checkTimestamp = TimeUtils.currentTimeMillis();
                            MyDatabase.getInstance(this).favoriteDao().updateFavorite(fav);
                        }
                    }
                }
                // The result text is updated over count, for example 3/12 when 3 of 12 favourites
                // had updates; count stays the total even if the loop stopped early.
                text = updated + "/" + count;
            }

            log.debug("Check finished. update: {}, isManual: {}", updated, manually);
            // Also runs after a stop request or disabling, so a run stopped early still reports
            // what it found up to that point.
            showResult(text, updated > 0, false, manually);
            syncAfterCheck(manually);
        } finally {
            // Only a full check that did not lose the network refreshes last_check and
            // reschedules, and this also happens if the check threw. With the preference at 0,
            // last_check is not written, and scheduleAlarm removes the timing keys instead.
            if (fullCheck && !networkLost) {
                if (PrefsHelper.getInstance(this).check_novel_update_interval() != 0) {
                    getSharedPreferences("tw.mivetra.easyreader.CheckNovelUpdateService", Context.MODE_PRIVATE).edit()
                            .putLong("last_check", TimeUtils.now()).apply();
                }
                scheduleAlarm(this, -1, -1, false);
            }
        }
    }

    /**
     * Handles the stop event. If startForeground had failed, only the notification is cancelled.
     * The check loop is not interrupted here and ends at its next poll of the flag.
     */
    @Subscribe
    public void onEvent(CheckNovelUpdateCmd data) {
        if (hasNotification) {
            stopForeground(true);
        }
        NotificationManagerCompat nm = NotificationManagerCompat.from(this);
        nm.cancel(NOTIFY_ID);
        log.debug("click stop check novel update");
    }

    @Override
    protected void onJobDestroy() {
        // Pairs with the register call in onJobCreate.
        BusHelper.getInstance().unregister(this);
        if (this.hasNotification) {
            stopForeground(true);
        }
        // The result is posted after stopForeground(true), which removes the foreground
        // notification with the same id.
        if (this.builder != null) {
            NotificationManagerCompat nm = NotificationManagerCompat.from(this);
            nm.notify(CheckNovelUpdateService.NOTIFY_ID, builder.build());
        }
    }

    /**
     * Resets per-run state. This covers the shared cancel flag and the result builder, so a stale
     * result is not posted. It also registers for the stop event, which onJobDestroy unregisters.
     */
    @Override
    protected void onJobCreate() {
        NotificationManagerCompat nm = NotificationManagerCompat.from(this);
        // Clears a result notification left from an earlier run before the new one starts.
        nm.cancel(NOTIFY_ID);
        setCancelRequested(this, false);
        BusHelper.getInstance().register(this);
        this.builder = null;
    }

    @Override
    protected boolean isRedundantStart(Intent intent, int startId) {
        // A start counts as redundant only when it is not the first start id and a check is
        // already running.
        boolean redundant = false;
        redundant = startId > 1 && isRunning(this, CheckNovelUpdateService.class);
        if (redundant) {
            boolean manually = intent.getBooleanExtra("tw.mivetra.easyreader.MANUAL", false);
            boolean routine = intent.getBooleanExtra("tw.mivetra.easyreader.EXTRA_ROUTINE", false);
            String favCatId = intent.getStringExtra("tw.mivetra.easyreader.EXTRA_FAV_CAT_ID");
            int favId = intent.getIntExtra("tw.mivetra.easyreader.EXTRA_FAV_ID", -1);
        }
        return redundant;
    }

    /**
     * Maps the interval preference to milliseconds: 1 to 30 min, 2 to 1 h, 3 to 3 h, 4 to 6 h, 5
     * to 12 h, 6 to 24 h. Any other value, including 0, 999 and -1, gives -1, which scheduleAlarm
     * reads as no interval.
     */
    private static long intervalMillis(int interval) {
        long mill;
        switch (interval) {
            case 1:
                mill = 1800000L;
                break;
            case 2:
                mill = 3600000L;
                break;
            case 3:
                mill = 10800000L;
                break;
            case 4:
                mill = 21600000L;
                break;
            case 5:
                mill = 43200000L;
                break;
            case 6:
                mill = 86400000L;
                break;
            default:
                mill = -1L;
                break;
        }
        return mill;
    }

    @Override
    protected boolean isPersistent() {
        return true;
    }

    /** The favourites whose category is none of the present ones. */
    private List<Favorite> getUncategorized() {
        // Collects the ids of all existing categories, so each favourite needs only one set
        // lookup.
        java.util.Set<String> cats = new java.util.HashSet<>();
        for (tw.mivetra.easyreader.data.FavCat c : MyDatabase.getInstance(this).favCatDao().getCats()) {
            cats.add(c.catId);
        }
        List<Favorite> list = new ArrayList<>();
        for (Favorite f : MyDatabase.getInstance(this).favoriteDao().getAllFavorites()) {
            // A null category id also counts as uncategorized.
            if (f.catId == null || !cats.contains(f.catId)) {
                list.add(f);
            }
        }
        return list;
    }

    // ========== Inner classes ==========
    private static class CheckNovelUpdateCmd {
    }


}
