/*
 * A Robolectric test walks one downloaded novel through the downloads page, which is tab page 3.
 * It first writes on disk a novel folder with a chapters index and two chapter files. A re-import
 * then lists the novel, and it is made a favourite. Next it is archived from the favourites page
 * and imported back from the archive file through a faked file-pick result. Finally it is removed
 * in action mode. After each step the test polls the list, flattened by rows(), until it reads as
 * expected.
 */
package tw.mivetra.easyreader.ui.mynovels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.easyreader.ui.mynovels.Lists.await;
import static tw.mivetra.easyreader.ui.mynovels.Lists.awaitDb;
import static tw.mivetra.easyreader.ui.mynovels.Lists.dialog;
import static tw.mivetra.easyreader.ui.mynovels.Lists.find;
import static tw.mivetra.easyreader.ui.mynovels.Lists.myNovelsPage;
import static tw.mivetra.easyreader.ui.mynovels.Lists.ok;
import static tw.mivetra.easyreader.ui.mynovels.Lists.tapText;
import static tw.mivetra.easyreader.work.DownloadWorkTest.off;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.lifecycle.ViewModelProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.DLNovelData;
import tw.mivetra.easyreader.data.FavNote;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;

/** Job 9: a downloaded novel listed with its counts, made a favourite, archived from the favourites, imported back from its .archive, removed. */
@RunWith(RobolectricTestRunner.class)
public class MyDownloadFragTest {

    /** The list's rows as "name downloaded/total" once it reads as expected. */
    static String rows(MyDownloadFragVM vm, String expected) throws InterruptedException {
        // The list is read again after the wait, so a timeout reports the actual rows.
        await(() -> expected.equals(rows(vm)));
        return rows(vm);
    }

    static String rows(MyDownloadFragVM vm) {
        // A null list counts as empty, giving "", which is also what the test waits for after
        // archiving and removing.
        List<?> l = vm.getNovelList().getValue();
        StringBuilder sb = new StringBuilder();
        // Rows are joined with no separator; a novel "Sky" with 2 of 4 chapters downloaded gives
        // "Sky 2/4".
        for (Object o : l == null ? List.of() : l) sb.append(((DLNovelData) o).name).append(' ').append(((DLNovelData) o).downloadedCount).append('/').append(((DLNovelData) o).totalCount);
        return sb.toString();
    }

    @Test
    public void listedArchivedUnarchivedRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyDatabase db = MyDatabase.getInstance(app);
        File root = new File(app.getFilesDir(), "dl");
        // The download folder is pointed under the app's files directory, so the scan finds the
        // folder built below.
        PrefsHelper.getInstance(app).setDownloadFolder(root.getAbsolutePath());
        String host = "www.xbiquge.la", url = "https://www.xbiquge.la/10/10481/";
        File dir = new File(IOUtils.ensureChapterPath(app, root.getPath(), host, "Sky", url, true));
        // The index declares chapters_count 4, which becomes the row's total.
        Files.write(new File(dir, "chapters").toPath(), ("{\"novelname\":\"Sky\",\"novelurl\":\"" + url + "\",\"host\":\"" + host
                + "\",\"chapters_count\":4}").getBytes(StandardCharsets.UTF_8));
        File dl = new File(IOUtils.ensureContentsPath(app, dir.getPath(), true, true));
        // Two files in the contents folder give a downloaded count of 2.
        for (String c : new String[]{"c1", "c2"}) Files.write(new File(dl, c).toPath(), c.getBytes(StandardCharsets.UTF_8));

        MyDownloadFrag f = myNovelsPage(3, MyDownloadFrag.class);
        MyDownloadFragVM vm = new ViewModelProvider(f).get(MyDownloadFragVM.class);
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_re_import)); // scan the download folder
        assertEquals("Sky 2/4", rows(vm, "Sky 2/4"));

        vm.onNovelMenu((DLNovelData) vm.getNovelList().getValue().get(0));
        tapText(app.getString(R.string.dialog_bs_my_download_menu_add_to_fav));
        // The result is dropped; the call only waits until the favourite row for this url exists.
        awaitDb(() -> db.favoriteDao().getFavoriteByUrl(url));
        // A second main screen is opened on the favourites page, and its view model is used for
        // the archive step.
        FavsFragVM favs = new ViewModelProvider(myNovelsPage(2, FavsFragment.class)).get(FavsFragVM.class);
        // The first FavNote is taken, which skips the "Uncategorized" header.
        FavNote fav = await(() -> favs.getMergedItems().getValue() == null ? null : (FavNote) favs.getMergedItems().getValue()
                .stream().filter(o -> o instanceof FavNote).findFirst().orElse(null));
        favs.selectItem(5, fav); // the favourite's sheet: archive
        // The archive is expected in the download root, named after the novel's folder plus
        // ".archive".
        File archive = new File(root, dir.getName() + ".archive");
        assertTrue(await(archive::isFile));
        // Archiving also empties the downloads list, as seen through the first screen's view
        // model.
        assertEquals("", rows(vm, ""));

        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_import)); // pick the .archive
        Intent pick = shadowOf(f.requireActivity()).getNextStartedActivityForResult().intent;
        // The archive file is returned as the picker's result, standing for the user choosing it.
        shadowOf(f.requireActivity()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(archive)));
        assertEquals("Sky 2/4", rows(vm, "Sky 2/4"));
        // The import restores the chapter files into the same contents folder as before.
        assertTrue(new File(dl, "c2").isFile());

        vm.onNovelLongPress((DLNovelData) vm.getNovelList().getValue().get(0));
        // The long press starts action mode with one novel selected, so the bar's title reads "1".
        assertEquals("1", ((ActionBarContextView) f.requireActivity().findViewById(R.id.action_mode_bar)).getTitle().toString());
        f.onOtherActionItemClicked(null, new RoboMenuItem(R.id.menu_remove));
        // The confirmation text is formatted with the count of selected novels, here 1.
        assertNotNull(find(dialog().getWindow().getDecorView(), TextView.class, app.getString(R.string.frag_my_download_confirm_msg_remove_selected_dl_novels, 1)));
        ok();
        assertEquals("", rows(vm, ""));
    }
}
