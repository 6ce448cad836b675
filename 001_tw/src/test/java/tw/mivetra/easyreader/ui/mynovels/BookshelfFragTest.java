/*
 * Robolectric tests for the local bookshelf. The first test checks at the DAO level that clearing
 * a folder removes its rows and its sub-folders' rows but keeps a sibling folder whose path merely
 * extends the name. The second test feeds the bookshelf view model a picked EPUB and a picked
 * folder, as the pickers would. It then opens every entry and checks the activity chosen by type
 * and size. It also opens the sub-folder's screen and checks that an online TXT URL is refused by
 * the plug-in support check without writing anything.
 */
package tw.mivetra.easyreader.ui.mynovels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.easyreader.ui.novel.WebEngine.await;

import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.siteserver.SiteServer;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.LocalNovel;
import tw.mivetra.easyreader.data.LocalNovelDao;
import tw.mivetra.easyreader.data.LocalNovelLog;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.main.MainActivity;
import tw.mivetra.easyreader.ui.novel.EPubActivity;
import tw.mivetra.easyreader.ui.novel.PagedTxtNovelActivity;
import tw.mivetra.easyreader.ui.novel.TxtNovelActivity;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PrefsHelper;

/**
 * Job 12: the bookshelf page of My novels takes a picked file and a picked folder (with its
 * sub-folder) as the pickers' results hand them to its view model, opens each in its reader (by type
 * and size) or folder screen; a plain TXT URL stops at the plug-in's support check.
 */
@RunWith(RobolectricTestRunner.class)
public class BookshelfFragTest {

    /**
     * Creates missing parent folders and writes a short UTF-8 chapter text; callers may overwrite
     * it afterwards.
     */
    private static File file(File dir, String name) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "第一章\n故事開始。\n".getBytes("UTF-8"));
        return f;
    }

    /**
     * Idles the looper so the view model's start request reaches the activity.
     * getNextStartedActivity consumes the intent, so each call returns the latest one.
     */
    private static Intent opened(MainActivity main, LocalNovelLog item, BookshelfFragVM vm) {
        vm.openNovel(item);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    private static LocalNovel row(String folder, String path) {
        LocalNovel n = new LocalNovel();
        n.folder = folder;
        n.path = path;
        // The name is the path's last segment, as the bookshelf shows it.
        n.name = new File(path).getName();
        return n;
    }

    /** Removing (or rescanning) a folder clears its rows and its sub-folders', not a sibling's of the same prefix. */
    @Test
    public void clearingAFolderKeepsASiblingWithTheSamePrefix() throws Exception {
        LocalNovelDao dao = MyDatabase.getInstance(RuntimeEnvironment.getApplication()).localNovelDao();
        // The DAO calls run on a worker thread, and get() rethrows any failed assertion wrapped in
        // an ExecutionException, so the test fails.
        Executors.newSingleThreadExecutor().submit(() -> {
            dao.insertNovels(row("/n/小說", "/n/小說/a.txt"), row("/n/小說/sub", "/n/小說/sub/b.txt"), row("/n/小說2", "/n/小說2/c.txt"));
            // "/n/小說2" starts with the removed folder's path but is a different folder, so its row
            // must survive.
            dao.deleteEntriesArray(false, "/n/小說");
            assertNull(dao.getNovelByPath("/n/小說/a.txt"));
            assertNull(dao.getNovelByPath("/n/小說/sub/b.txt"));
            assertNotNull(dao.getNovelByPath("/n/小說2/c.txt"));
        }).get();
    }

    @Test
    public void importFileAndFolderOpenEachUrlStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PluginsHelper.loadJar(app, false);
        // The download folder is checked at the end to be sure the refused URL wrote nothing.
        PrefsHelper.getInstance(app).setDownloadFolder(AppUtils.getAppDirectory(app));
        File books = new File(app.getExternalFilesDir(null), "Books");
        File picked = file(books, "picked.epub");
        // the size rule: up to 100000 bytes the plain reader, above it the paged one
        Files.write(file(books, "a.txt").toPath(), new byte[100000]);
        // One byte over the limit, so this file must open in the paged reader.
        Files.write(file(books, "big.txt").toPath(), new byte[100001]);
        // A file one level down, so the folder scan yields a "sub" folder entry.
        file(books, "sub/b.txt");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tool_btn_novels).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Tab fragments are tagged "tab" plus their button id.
        Fragment novels = main.getSupportFragmentManager().findFragmentByTag("tab" + R.id.tool_btn_novels);
        ((TabLayout) novels.getView().findViewById(R.id.tab_layout)).getTabAt(4).select();
        // Tab index 4 of My novels holds the bookshelf page.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        BookshelfFrag shelf = null;
        // BookshelfFrag is a child fragment of the My novels page, so it is searched in the child
        // fragment manager.
        for (Fragment f : novels.getChildFragmentManager().getFragments()) {
            if (f instanceof BookshelfFrag) shelf = (BookshelfFrag) f;
        }
        BookshelfFragVM vm = new ViewModelProvider(shelf).get(BookshelfFragVM.class);

        // the file picker's row for one picked file
        LocalNovel ln = new LocalNovel();
        // The folder value is not asserted on, so any string serves here.
        ln.folder = "x";
        ln.path = picked.getPath();
        ln.name = picked.getName();
        vm.importNovels(Collections.singletonList(ln));
        // the folder picker's path, scanned with its sub-folders
        await(() -> vm.getNovels().getValue() != null && !vm.getNovels().getValue().isEmpty() ? true : null);
        vm.importTxt(books.getPath());
        // Waits until at least four entries exist and importing is no longer true, then copies the
        // list so later LiveData updates cannot change it.
        List<LocalNovelLog> list = await(() -> vm.getNovels().getValue() != null && vm.getNovels().getValue().size() >= 4
                && !Boolean.TRUE.equals(vm.getImporting().getValue()) ? new ArrayList<LocalNovelLog>(vm.getNovels().getValue()) : null);
        List<String> names = new ArrayList<>();
        for (LocalNovelLog log : list) names.add(log.name);
        Collections.sort(names);
        // Sorted because the shown order is not asserted. The sub-folder is one entry, and b.txt
        // is not listed at the top level.
        assertEquals(List.of("a.txt", "big.txt", "picked.epub", "sub"), names);

        Intent sub = null;
        for (LocalNovelLog log : list) {
            Intent intent = opened(main, log, vm);
            String cls = intent.getComponent().getClassName();
            if (log.isDir()) sub = intent;
            // For example, a.txt at 100000 bytes expects TxtNovelActivity and big.txt at 100001
            // expects PagedTxtNovelActivity; folders expect BookshelfActivity.
            String want = log.isDir() ? BookshelfActivity.class.getName()
                    : log.name.endsWith(".epub") ? EPubActivity.class.getName()
                    : log.name.equals("big.txt") ? PagedTxtNovelActivity.class.getName() : TxtNovelActivity.class.getName();
            // The entry's name is the failure message, so a mismatch shows which file was routed
            // wrongly.
            assertEquals(log.name, want, cls);
        }

        // the sub-folder's own screen lists what the folder scan found in it
        BookshelfActivity folder = Robolectric.buildActivity(BookshelfActivity.class, sub).setup().get();
        // The sub-folder screen has its own view model, taken from the fragment in
        // fragment_container.
        BookshelfFragVM subVm = new ViewModelProvider(folder.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).get(BookshelfFragVM.class);
        List<?> inSub = await(() -> subVm.getNovels().getValue() == null || subVm.getNovels().getValue().isEmpty() ? null : subVm.getNovels().getValue());
        assertEquals("b.txt", ((LocalNovelLog) inSub.get(0)).name);

        SiteServer server = SiteServer.start(0);
        try {
            // A plain TXT URL on the stub server, which the loaded plug-ins do not support.
            vm.requestImportOnline(server.getBaseUrl() + "/txt/1.txt");
            // Waits for importing to become false, which marks the request as finished.
            await(() -> Boolean.FALSE.equals(vm.getImporting().getValue()) ? true : null);
            assertEquals(app.getString(R.string.frag_bookshelf_toast_msg_site_not_support), ShadowToast.getTextOfLatestToast());
            // Passes if the txt folder is missing or empty.
            assertFalse(new File(PrefsHelper.getInstance(app).getDownloadFolder(), "txt").exists()
                    && new File(PrefsHelper.getInstance(app).getDownloadFolder(), "txt").list().length > 0);
        } finally {
            server.stop();
        }
    }
}
