/*
 * Builds a downloaded novel by hand: a chapters JSON, one content page and a row in the
 * downloaded-novels table. It then runs ArchiveWork with parallel host, name and URL arrays, and
 * UnArchiveWork with the archive's file name and file URI. Archiving must replace the folder with
 * a ".archive" file under the download root and drop the table row. Unarchiving must bring back
 * the page bytes and the row, and delete the archive.
 */
package tw.mivetra.easyreader.work;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.mivetra.easyreader.work.DownloadWorkTest.off;
import static tw.mivetra.easyreader.work.DownloadWorkTest.params;

import android.content.Context;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import tw.mivetra.easyreader.data.DLNovelDao;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;

/** A downloaded novel packed into its .archive and unpacked again is the same folder, listed again. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveWorkTest {

    @Test
    public void archiveThenUnarchive() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File root = new File(ctx.getFilesDir(), "dl");
        // The archive is expected under this same root, so the download-folder preference points
        // at it.
        PrefsHelper.getInstance(ctx).setDownloadFolder(root.getAbsolutePath());
        String host = "www.nbiquku.com", name = "N1", url = "https://www.nbiquku.com/493111/";
        // The last argument true makes the chapter folder exist before files are written into it.
        File dir = new File(IOUtils.ensureChapterPath(ctx, root.getPath(), host, name, url, true));
        // Minimal chapters file: only the novel's name, URL and host.
        byte[] chapters = ("{\"novelname\":\"" + name + "\",\"novelurl\":\"" + url + "\",\"host\":\"" + host + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        Files.write(new File(dir, "chapters").toPath(), chapters);
        File page = new File(IOUtils.ensureContentsPath(ctx, dir.getPath(), true, true), "c1");
        Files.write(page.toPath(), "第一章".getBytes(StandardCharsets.UTF_8));
        DLNovelDao dao = MyDatabase.getInstance(ctx).dlNovelDao();
        // Room writes run through off, on another thread.
        off(() -> {
            dao.addNovelNow(name, url, host, dir.getAbsolutePath(), null);
            return null;
        });

        // The three arrays are read index by index; here each holds one novel.
        Data in = new Data.Builder().putStringArray("hosts", new String[]{host}).putStringArray("names", new String[]{name})
                .putStringArray("urls", new String[]{url}).build();
        // Result equality includes its output data, so this asserts success with an error count of
        // 0.
        assertEquals(ListenableWorker.Result.success(new Data.Builder().putInt(ArchiveWork.KEY_ERR_COUNT, 0).build()),
                off(() -> new ArchiveWork(ctx, params(in)).doWork()));
        File archive = new File(root, dir.getName() + ".archive");
        assertTrue(archive.isFile());
        assertFalse(dir.exists());
        // Archiving also removes the novel's row, leaving the table empty.
        assertEquals(0, off(dao::getAll).size());

        // UnArchiveWork takes the archive's file name and a file URI to read it from.
        Data back = new Data.Builder().putStringArray("names", new String[]{archive.getName()})
                .putStringArray("uris", new String[]{Uri.fromFile(archive).toString()}).build();
        off(() -> new UnArchiveWork(ctx, params(back)).doWork());
        // The page path is reused: unpacking must put the content back at the same place.
        assertArrayEquals("第一章".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(page.toPath()));
        assertFalse(archive.exists());
        // countByName is looked up by the folder's absolute path, as stored by addNovelNow.
        assertTrue(off(() -> dao.countByName(dir.getAbsolutePath())) != 0);
    }
}
