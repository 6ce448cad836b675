package tw.mivetra.easyreader.ui.migrate;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PrefsHelper;

/**
 * Moves everything in the old download folder (outside the app's storage) into the app directory.
 * The old folder is remembered when the work is queued, because the splash screen points the
 * download folder at the app directory right after queueing it. Progress: KEY_PROCESSED of
 * KEY_TOTAL top-level entries, KEY_CURRENT_NAME; a failed run reports KEY_FAILED_COUNT.
 */
public class MigrateWork extends Worker {

    public static final String UNIQUE_WORK_NAME = "tw.mivetra.easyreader.ui.migrate.MigrateWork";
    public static final String KEY_PROCESSED = "tw.mivetra.easyreader.args.EXTRA_PROCESSED";
    public static final String KEY_TOTAL = "tw.mivetra.easyreader.args.EXTRA_TOTAL";
    public static final String KEY_CURRENT_NAME = "tw.mivetra.easyreader.args.EXTRA_CURRENT_NAME";
    public static final String KEY_FAILED_COUNT = "tw.mivetra.easyreader.args.EXTRA_FAILED_COUNT";
    private static final String PREFS = "tw.mivetra.easyreader.MigrateWork";
    private static final String PREF_FROM = "from";

    public MigrateWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueue(Context ctx) {
        String from = PrefsHelper.getInstance(ctx).getDownloadFolder();
        String to = AppUtils.getAppDirectory(ctx);
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (from != null && !from.equals(to)) {
            p.edit().putString(PREF_FROM, from).apply();
        }
        WorkManager.getInstance(ctx).enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(MigrateWork.class).build());
    }

    public static void start(Context ctx) {
        enqueue(ctx);
    }

    public static void cancel(Context ctx) {
        WorkManager.getInstance(ctx).cancelUniqueWork(UNIQUE_WORK_NAME);
    }

    public static boolean isRunning(Context ctx) {
        try {
            List<WorkInfo> list = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(UNIQUE_WORK_NAME).get();
            for (WorkInfo info : list) {
                if (!info.getState().isFinished()) {
                    return true;
                }
            }
        } catch (Exception e) {
            // treated as not running
        }
        return false;
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String from = p.getString(PREF_FROM, null);
        String to = AppUtils.getAppDirectory(ctx);
        File[] files = from == null || to == null ? null : new File(from).listFiles();
        if (files == null) {
            return Result.success();
        }
        int failed = 0;
        for (int i = 0; i < files.length && !isStopped(); i++) {
            setProgressAsync(new Data.Builder().putInt(KEY_PROCESSED, i).putInt(KEY_TOTAL, files.length)
                    .putString(KEY_CURRENT_NAME, files[i].getName()).build());
            if (!move(files[i], new File(to, files[i].getName()))) {
                failed++;
            }
        }
        if (isStopped()) {
            return Result.failure();
        }
        if (failed > 0) {
            return Result.failure(new Data.Builder().putInt(KEY_FAILED_COUNT, failed).build());
        }
        p.edit().remove(PREF_FROM).apply();
        // the migrate screen's path leaves the folder setting to the work (the splash sets it on queueing)
        PrefsHelper.getInstance(ctx).setDownloadFolder(to);
        return Result.success();
    }

    /**
     * Renames when it can, else copies and deletes the source. An existing target folder is
     * merged into; an existing target file is replaced.
     */
    static boolean move(File src, File dst) {
        if (!dst.exists() && src.renameTo(dst)) {
            return true;
        }
        if (src.isDirectory()) {
            dst.mkdirs();
            boolean ok = true;
            File[] children = src.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                ok &= move(children[i], new File(dst, children[i].getName()));
            }
            return ok && src.delete();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            return false;
        }
        return src.delete();
    }
}
