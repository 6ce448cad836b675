/*
 * Builds a download folder that holds one novel with 100 bytes of chapter cache and 40 bytes of
 * downloaded chapter, and measures its usage through GeneralPrefsViewModel. It then runs
 * ClearCacheWork directly and measures again. The second figure must be exactly 100 bytes lower,
 * and the downloaded file must still exist.
 */
package tw.mivetra.easyreader.ui.settings.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import tw.mivetra.easyreader.ui.settings.PluginPrefsViewModelTest;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.work.ClearCacheWork;
import tw.mivetra.easyreader.work.DownloadWorkTest;

/** Job 32: clearing the chapter caches shrinks the download folder's usage by their size; downloads stay. */
@RunWith(RobolectricTestRunner.class)
public class GeneralPrefsViewModelTest {

    /**
     * Starts a fresh measurement and waits for a result that is no longer calculating. Returning
     * null while calculating keeps await waiting, so a stale or partial figure is never returned.
     */
    private static long usage(GeneralPrefsViewModel vm) throws Exception {
        vm.refreshExternalUsage(null);
        return PluginPrefsViewModelTest.await(() -> {
            GeneralPrefsViewModel.DiskUsageResult r = (GeneralPrefsViewModel.DiskUsageResult) vm.getExternalUsage().getValue();
            return r.calculating ? null : r.bytes;
        });
    }

    @Test
    public void clearingCachesLeavesTheDownloadedChapters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The novel folder sits inside "dl", and that parent is made the download folder, so both
        // subfolders count toward the usage.
        File novel = new File(app.getFilesDir(), "dl/N1_1_www.nbiquku.com");
        new File(novel, "contents").mkdirs();
        new File(novel, "dl_contents").mkdirs();
        // 100 bytes under "contents": the part the clearing is expected to remove.
        Files.write(new File(novel, "contents/c1").toPath(), new byte[100]);
        File kept = new File(novel, "dl_contents/d1");
        Files.write(kept.toPath(), new byte[40]);
        PrefsHelper.getInstance(app).setDownloadFolder(novel.getParent());
        GeneralPrefsViewModel vm = new GeneralPrefsViewModel(app);
        long before = usage(vm);

        // The worker's doWork is called directly with empty input data, through the
        // DownloadWorkTest helpers, so no WorkManager scheduling is involved.
        DownloadWorkTest.off(() -> new ClearCacheWork(app, DownloadWorkTest.params(Data.EMPTY)).doWork());

        // Whatever else the folder holds, only the 100 cache bytes may go: for example, 140 before
        // gives 40 after.
        assertEquals(before - 100, usage(vm));
        assertTrue(kept.isFile());
    }
}
