/*
 * Runs a once-a-day backup into a "___backup___" folder under the download folder. The next due
 * time lives in private preferences under next_check_v2, and a wake-up alarm fires
 * MyServiceReceiver's auto-backup broadcast at that time. onHandleWork first moves any legacy
 * alarm key, then compares the stored time with the clock and either runs the backup or marks it
 * as not yet due. It records that decision in backupReady for onJobStopped. onJobStopped then
 * either re-registers the stored alarm if its PendingIntent is gone, or schedules the next run for
 * 00:15 of the following day.
 */
package tw.mivetra.easyreader.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.helper.BackupHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.receiver.MyServiceReceiver;
import tw.mivetra.easyreader.util.TimeUtils;

/**
 * 自動每天一次自備份
 *
 */
public class AutoBackupService extends MyJobService {

    private static final String TAG = AutoBackupService.class.getSimpleName();

    /**
     * Carries the decision from onHandleWork to onJobStopped; it is false only when the stored
     * time is still in the future.
     */
    private boolean backupReady;

    /**
     * Takes the day after time and sets the clock to 00:15:00, keeping the milliseconds of time.
     * For example, 23:50 on day D gives 00:15 on D+1, and 00:05 on D also gives D+1, not D.
     */
    private void scheduleNextBackup(long time) {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = getBackupPendingIntent(true);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 15);
        cal.set(Calendar.SECOND, 0);

        long now = TimeUtils.currentTimeMillis();
        // A stale time from an earlier day lands at or before now, so the method restarts from
        // now. The recursion ends after one step because 00:15 on the day after now is always
        // later than now.
        if (cal.getTimeInMillis() <= now) {
            scheduleNextBackup(now);
            return;
        }

        // This is stored before the alarm is set. onHandleWork compares it with the clock, and
        // onJobStopped re-arms from it.
        SharedPreferences prefs = getSharedPreferences("tw.mivetra.easyreader.AutoBackupService", MODE_PRIVATE);
        prefs.edit().putLong("next_check_v2", cal.getTimeInMillis()).apply();

        // From API 23, setExactAndAllowWhileIdle also fires in Doze. Older devices get a
        // one-minute window that starts at the target.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    cal.getTimeInMillis(),
                    intent
            );
        } else {
            alarmMgr.setWindow(
                    AlarmManager.RTC_WAKEUP,
                    cal.getTimeInMillis(),
                    60000L,
                    intent
            );
        }

        Log.d(TAG, "Schedule Next auto task: " + TimeUtils.formatTime(cal.getTimeInMillis()));
    }

    /**
     * Every failure, including no download folder or no backup folder, returns quietly. No backup
     * is written, and the schedule still moves on in onJobStopped.
     */
    private void runAutoBackup() {
        Log.d(TAG, "running autobackup now. " + TimeUtils.formatTime(TimeUtils.currentTimeMillis()));

        try {
            String folder = PrefsHelper.getInstance(this).dLFolder();
            if (TextUtils.isEmpty(folder)) {
                return;
            }

            File base = new File(folder);
            if (!base.exists()) {
                return;
            }

            FileObj backup = new FileObj(this, new File(base, "___backup___"), true, true);
            if (!backup.exists()) {
                return;
            }

            // Only one file is removed per run. With three .bkp files the folder holds three again
            // after the export, and with five it still holds five. Which file goes depends on
            // FileObj's sort order.
            FileObj[] files = backup.listFiles(f -> !f.isDirectory() && f.getName().endsWith(".bkp"));
            if (files != null && files.length >= 3) {
                Arrays.sort(files);
                files[0].delete();
            }

            // The er_<timestamp>.bkp name ends in .bkp, so the filter above counts it on later
            // runs.
            BackupHelper.autoExportToFile(this,
                    new File(backup.getFile(), "er_" + TimeUtils.fileTimestamp() + ".bkp"));
        } catch (Exception e) {
            // ignore
        }
    }

    private void migrateLegacyAlarm() {
        // Move an alarm stored under the old key to the new key and cancel the old service alarm
        SharedPreferences prefs = getSharedPreferences("tw.mivetra.easyreader.AutoBackupService", MODE_PRIVATE);
        long oldTime = prefs.getLong("next_check", 0);
        // Any value above 0 counts as a stored legacy alarm. Its time carries over unchanged, so
        // onHandleWork judges it like a next_check_v2 value.
        if (oldTime > 0) {
            Intent intent = new Intent(this, getClass());
            // cancel matches on an equivalent service intent and request code 0, which is how the
            // legacy alarm was built.
            PendingIntent oldPi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(oldPi);

            SharedPreferences.Editor ed = prefs.edit();
            ed.remove("next_check");
            ed.putLong("next_check_v2", oldTime);
            ed.apply();
        }
    }

    /**
     * Both calls resolve the same broadcast with request code 0. With create, a new alarm replaces
     * the earlier one. Without it, the result is null when none is registered, which onJobStopped
     * uses as an "alarm gone" check.
     */
    private PendingIntent getBackupPendingIntent(boolean create) {
        return PendingIntent.getBroadcast(this, 0, MyServiceReceiver.createAutoBackupIntent(this),
                (create ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE) | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void enqueue(Context context) {
        Intent intent = new Intent();
        // The intent is empty because all state lives in preferences; 9782 is the job id passed to
        // enqueueWork.
        enqueueWork(context, AutoBackupService.class, 9782, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Migration comes before the read below, so a legacy time is honoured in this same run.
        migrateLegacyAlarm();

        // Stays true when nothing is scheduled yet (time 0), so onJobStopped sets up the first 00:15
        // alarm.
        backupReady = true;

        SharedPreferences prefs = getSharedPreferences("tw.mivetra.easyreader.AutoBackupService", MODE_PRIVATE);
        long time = prefs.getLong("next_check_v2", 0);
        if (time == 0) {
            return;
        } else if (time > TimeUtils.currentTimeMillis()) {
            backupReady = false;
            return;
        }

        // When the stored time is at or before now, the backup runs, and onJobStopped then
        // schedules from the current clock.
        runAutoBackup();
    }

    /**
     * 未到備份時間時重新設定既有的排程，否則排在明天的00:15
     */
    @Override
    protected void onJobStopped() {
        if (!backupReady) {
            SharedPreferences prefs = getSharedPreferences("tw.mivetra.easyreader.AutoBackupService", MODE_PRIVATE);
            long time = prefs.getLong("next_check_v2", 0);

            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            // The alarm is rebuilt at the stored time only when the no-create lookup finds no
            // PendingIntent. Otherwise the existing alarm is left as it is, and only the log line
            // runs.
            if (getBackupPendingIntent(false) == null) {
                PendingIntent intent = getBackupPendingIntent(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmMgr.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            time,
                            intent
                    );
                } else {
                    alarmMgr.setWindow(
                            AlarmManager.RTC_WAKEUP,
                            time,
                            60000L,
                            intent
                    );
                }
            }

            Log.d(TAG, "Schedule Next auto task: " + TimeUtils.formatTime(time));
            return;
        }

        scheduleNextBackup(TimeUtils.currentTimeMillis());
    }
}
