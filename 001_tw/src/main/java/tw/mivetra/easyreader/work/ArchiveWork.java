package tw.mivetra.easyreader.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;

/**
 * Packs the download folder of each given novel into "&lt;folder name&gt;.archive" (a zip whose
 * entries start with the folder name) beside it in the download folder, then removes the folder
 * and the novel's row in My downloads. UnArchiveWork does the reverse.
 */
public class ArchiveWork extends Worker {

    public static final String TAG = "tw.mivetra.easyreader.work.ArchiveWork";
    public static final String KEY_ERR_COUNT = "tw.mivetra.easyreader.args.EXTRA_WORK_ERR_COUNT";
    private static final String KEY_HOSTS = "hosts";
    private static final String KEY_NAMES = "names";
    private static final String KEY_URLS = "urls";

    /** One novel to archive. */
    public static class ArchiveData {
        public final String host;
        public final String name;
        public final String url;

        public ArchiveData(String host, String name, String url) {
            this.host = host;
            this.name = name;
            this.url = url;
        }
    }

    public ArchiveWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void start(Context ctx, ArchiveData data) {
        enqueue(ctx, Collections.singletonList(data));
    }

    public static void archive(Context ctx, ArchiveData data) {
        enqueue(ctx, Collections.singletonList(data));
    }

    public static void archiveAll(Context ctx, List<ArchiveData> list) {
        enqueue(ctx, list);
    }

    public static void enqueue(Context ctx, List<ArchiveData> list) {
        String[] hosts = new String[list.size()], names = new String[list.size()], urls = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            hosts[i] = list.get(i).host;
            names[i] = list.get(i).name;
            urls[i] = list.get(i).url;
        }
        Data input = new Data.Builder().putStringArray(KEY_HOSTS, hosts).putStringArray(KEY_NAMES, names)
                .putStringArray(KEY_URLS, urls).build();
        WorkManager.getInstance(ctx).enqueue(new OneTimeWorkRequest.Builder(ArchiveWork.class).addTag(TAG).setInputData(input).build());
    }

    /**
     * The archive works not finished yet.
     */
    public static LiveData<List<WorkInfo>> getWorkInfos(Context ctx) {
        return getRunningWorks(ctx);
    }

    public static LiveData<List<WorkInfo>> getRunningWorks(Context ctx) {
        return WorkManager.getInstance(ctx).getWorkInfosLiveData(WorkQuery.Builder.fromTags(Collections.singletonList(TAG))
                .addStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)).build());
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        String root = PrefsHelper.getInstance(ctx).getDownloadFolder();
        String[] hosts = getInputData().getStringArray(KEY_HOSTS);
        String[] names = getInputData().getStringArray(KEY_NAMES);
        String[] urls = getInputData().getStringArray(KEY_URLS);
        int errs = 0;
        for (int i = 0; urls != null && i < urls.length; i++) {
            String dir = IOUtils.ensureChapterPath(ctx, root, hosts[i], names[i], urls[i], false);
            if (dir == null || !new File(dir).isDirectory() || archive(ctx, new File(dir)) != null) {
                errs++;
                continue;
            }
            ClearCacheWork.delete(new File(dir));
            MyDatabase.getInstance(ctx).dlNovelDao().deleteNames(dir);
        }
        Data out = new Data.Builder().putInt(KEY_ERR_COUNT, errs).build();
        return errs == 0 ? Result.success(out) : Result.failure(out);
    }

    /**
     * Writes folder into "&lt;name&gt;.archive" beside it; null on success, else the message.
     */
    static String archive(Context ctx, File folder) {
        File archive = new File(folder.getParentFile(), folder.getName() + ".archive");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive))) {
            add(zos, folder, folder.getName() + "/");
            return null;
        } catch (IOException e) {
            archive.delete();
            return ctx.getString(R.string.msg_unexpected_error2) + " - " + e;
        }
    }

    private static void add(ZipOutputStream zos, File dir, String prefix) throws IOException {
        zos.putNextEntry(new ZipEntry(prefix));
        zos.closeEntry();
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                add(zos, f, prefix + f.getName() + "/");
                continue;
            }
            zos.putNextEntry(new ZipEntry(prefix + f.getName()));
            try (InputStream in = new FileInputStream(f)) {
                copy(in, zos);
            }
            zos.closeEntry();
        }
    }

    /** Copies without closing either stream. */
    static void copy(InputStream in, java.io.OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}
