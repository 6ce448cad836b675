/*
 * Each archive to unpack travels in the work input as two string arrays that share an index.
 * doWork opens each uri through the content resolver, unzips it into the download folder,
 * registers the extracted novel folder and then deletes the source, counting the archives that
 * yield no folder. The error count is returned in the output data, and the result is failure when
 * that count is above zero.
 */
package tw.mivetra.easyreader.work;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.util.PrefsHelper;

/**
 * Unpacks ".archive" files (made by ArchiveWork) into the download folder, adds each novel back
 * to My downloads from the "chapters" file of its folder, and deletes the archive.
 */
public class UnArchiveWork extends Worker {

    /**
     * Added to every request, so observers can find these jobs by tag.
     */
    public static final String TAG = "tw.mivetra.easyreader.work.UnArchiveWork";
    /**
     * Output key holding the number of archives that could not be unpacked.
     */
    public static final String KEY_ERR_COUNT = "tw.mivetra.easyreader.args.EXTRA_WORK_ERR_COUNT";
    private static final String KEY_NAMES = "names";
    private static final String KEY_URIS = "uris";

    /** One archive: its file name and where to read it. */
    public static class UnArchiveData {
        public final String name;
        public final Uri uri;

        public UnArchiveData(String name, Uri uri) {
            this.name = name;
            this.uri = uri;
        }
    }

    public UnArchiveWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueue(Context ctx, List<UnArchiveData> list) {
        // Data holds strings but not Uri objects, so each uri is stored as its string and parsed
        // back in doWork.
        String[] names = new String[list.size()], uris = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            names[i] = list.get(i).name;
            uris[i] = list.get(i).uri.toString();
        }
        Data input = new Data.Builder().putStringArray(KEY_NAMES, names).putStringArray(KEY_URIS, uris).build();
        WorkManager.getInstance(ctx).enqueue(new OneTimeWorkRequest.Builder(UnArchiveWork.class).addTag(TAG).setInputData(input).build());
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        File root = new File(PrefsHelper.getInstance(ctx).getDownloadFolder());
        String[] uris = getInputData().getStringArray(KEY_URIS);
        int errs = 0;
        // A missing array means no loop runs, and the job succeeds with a count of 0.
        for (int i = 0; uris != null && i < uris.length; i++) {
            Uri uri = Uri.parse(uris[i]);
            File folder;
            // The stream is closed when the block ends, whether unzip returns or throws.
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                folder = unzip(in, root);
            } catch (IOException | RuntimeException e) {
                folder = null;
            }
            if (folder == null) {
                errs++;
                continue;
            }
            addToDownloads(ctx, folder);
            // A file uri is deleted through java.io.File; any other scheme goes through
            // DocumentFile.
            if ("file".equals(uri.getScheme())) {
                new File(uri.getPath()).delete();
            } else {
                DocumentFile df = DocumentFile.fromSingleUri(ctx, uri);
                if (df != null) df.delete();
            }
        }
        Data out = new Data.Builder().putInt(KEY_ERR_COUNT, errs).build();
        // The output data is attached on both success and failure, so the count is always
        // readable.
        return errs == 0 ? Result.success(out) : Result.failure(out);
    }

    /**
     * Extracts the zip into root, skipping entries that would land outside it; returns the novel
     * folder (the first path part of the entries) or null if nothing was extracted.
     */
    static File unzip(InputStream in, File root) throws IOException {
        // The trailing separator keeps a sibling such as "/sd/dl2" from passing the check for root
        // "/sd/dl".
        String prefix = root.getCanonicalPath() + File.separator;
        File top = null;
        try (ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                File target = new File(root, e.getName());
                // An entry such as "../x/a" under root "/sd/dl" resolves to "/sd/x/a", which lacks
                // the prefix, so it is skipped.
                if (!target.getCanonicalPath().startsWith(prefix)) {
                    continue;
                }
                // For "NovelA/contents/1" this gives "NovelA".
                String first = e.getName().split("/")[0];
                // Only the first accepted entry decides the folder returned.
                if (top == null) top = new File(root, first);
                if (e.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created here because an archive may list files without
                // separate folder entries.
                target.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(target)) {
                    ArchiveWork.copy(zis, os);
                }
            }
        }
        // If the first entry was a top-level file, top is not a folder and null is returned, so
        // doWork counts an error.
        return top != null && top.isDirectory() ? top : null;
    }

    /**
     * The folder's "chapters" file names the novel (novelname, novelurl, host); without it the
     * novel is not listed.
     */
    private static void addToDownloads(Context ctx, File folder) {
        File chapters = new File(folder, "chapters");
        try (Reader r = new InputStreamReader(new java.io.FileInputStream(chapters), "UTF-8")) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
            // A missing key makes get return null, and the exception is caught below; the archive
            // is then still deleted and counted as a success, just not listed.
            String name = o.get("novelname").getAsString();
            String url = o.get("novelurl").getAsString();
            String host = o.get("host").getAsString();
            // deleteNames is called with the folder path before addNovelNow, so unpacking the same
            // folder again passes through that removal first.
            MyDatabase.getInstance(ctx).dlNovelDao().deleteNames(folder.getAbsolutePath());
            MyDatabase.getInstance(ctx).dlNovelDao().addNovelNow(name, url, host, folder.getAbsolutePath(), null);
        } catch (IOException | RuntimeException e) {
            // not listed
        }
    }
}
