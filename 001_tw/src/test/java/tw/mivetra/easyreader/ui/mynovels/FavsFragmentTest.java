/*
 * These Robolectric tests drive the favourites page of the main screen's "my novels" tab, which is
 * page 2, through its fragment and view model. Each test seeds the database off the main thread,
 * opens the page and answers the dialogs it shows with the helpers in Lists. It then polls the
 * view model's merged list, or the database, until it reads as expected. The list is flattened to
 * one string with categories in brackets, so a single comparison checks both order and grouping.
 */
package tw.mivetra.easyreader.ui.mynovels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.easyreader.ui.mynovels.Lists.*;
import static tw.mivetra.easyreader.work.DownloadWorkTest.off;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;
import java.util.stream.Collectors;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavCat;
import tw.mivetra.easyreader.data.FavNote;
import tw.mivetra.easyreader.data.FavObj;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.service.GetNovelCoverService;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.util.PrefsHelper;

/** Job 13: favourites in categories: add a category, move a novel into it, rename, sort, open it, delete it. */
@RunWith(RobolectricTestRunner.class)
public class FavsFragmentTest {

    @Before
    public void resetPrefs() { // the prefs helper outlives a test: sort by title ascending, categories open in place
        PrefsHelper prefs = PrefsHelper.getInstance(RuntimeEnvironment.getApplication());
        prefs.setFavSort(0, 0);
        // commit() writes before it returns, unlike apply(), so the page opened next already reads
        // the in-place open method.
        prefs.getDefaultPrefs().edit().putString("pref_fav_cat_open_method", "0").commit();
    }

    @After
    public void close() {
        // Each screen opened through Lists is destroyed, so a later test's dialogs see no stale
        // screen.
        closeAll();
    }

    /**
     * A null list gives null rather than "", so a wait on it keeps going until the LiveData holds
     * a value. For example, a category "Serial" and a novel "Alpha" give "[Serial],Alpha". Every
     * item that is not a FavCat is cast to FavNote.
     */
    static String names(List<FavObj> items) {
        return items == null ? null : items.stream().map(o -> o instanceof FavCat ? "[" + ((FavCat) o).name + "]"
                : ((FavNote) o).name).collect(Collectors.joining(","));
    }

    /** The list as shown once it reads as expected (or the last one after the wait). */
    static String names(FavsFragVM vm, String expected) throws InterruptedException {
        // The result of the wait is dropped and the list is read again, so after a timeout the
        // assertion shows the actual list, not the expected one.
        await(() -> expected.equals(names(vm.getMergedItems().getValue())));
        return names(vm.getMergedItems().getValue());
    }

    @Test
    public void categoriesAndSorting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyDatabase db = MyDatabase.getInstance(app);
        off(() -> {
            db.favoriteDao().addFavorite(false, "www.xbiquge.la", "Alpha", "https://www.xbiquge.la/10/1/", "A", null);
            // Both novels have no category, so they sit under the "[Uncategorized]" header, in
            // ascending title order from the reset prefs.
            return db.favoriteDao().addFavorite(false, "www.xbiquge.la", "Beta", "https://www.xbiquge.la/10/2/", "B", null);
        });
        FavsFragment f = myNovelsPage(2, FavsFragment.class);
        FavsFragVM vm = new ViewModelProvider(f).get(FavsFragVM.class);
        assertEquals("[Uncategorized],Alpha,Beta", names(vm, "[Uncategorized],Alpha,Beta"));

        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort)); // by title (0), then descending (1)
        choose(0);
        choose(1);
        // The descending title sort swaps the two novels, while the header stays first.
        assertEquals("[Uncategorized],Beta,Alpha", names(vm, "[Uncategorized],Beta,Alpha"));

        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new));
        typeOk("Serial");
        // The read gives null while no category exists, which keeps awaitDb polling until the new
        // row lands.
        FavCat cat = awaitDb(() -> db.favCatDao().getCats().isEmpty() ? null : db.favCatDao().getCats().get(0));
        assertEquals("Serial", cat.name);

        // Category rows report isCat() as true and are skipped, so only Alpha's note can match.
        FavNote alpha = (FavNote) vm.getMergedItems().getValue().stream().filter(o -> !o.isCat() && ((FavNote) o).name.equals("Alpha")).findFirst().get();
        vm.selectNote(alpha);
        // No action mode is passed; the item id alone picks "add to category", whose list is where
        // tapText finds "Serial".
        f.onOtherActionItemClicked(null, new RoboMenuItem(R.id.menu_add_to_fav_cat));
        tapText("Serial");
        // The read gives catId, which stays null until the move is written, so the wait lasts
        // until then.
        assertEquals(cat.catId, awaitDb(() -> db.favoriteDao().getFavoriteByUrl(alpha.url).catId));

        vm.selectItem(1, cat); // the sheet's "edit" on a category
        typeOk("Done");
        // cat still holds the old name in memory, but only its catId is used later, so the stale
        // name does not matter.
        assertEquals("Done", awaitDb(() -> "Done".equals(db.favCatDao().getCats().get(0).name) ? "Done" : null));

        // Value "1" makes onCatClick start a separate screen instead of expanding the category in
        // place.
        PrefsHelper.getInstance(app).getDefaultPrefs().edit().putString("pref_fav_cat_open_method", "1").commit();
        vm.onCatClick(cat); // categories open on their own page
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(FavsActivity.class.getName(), open.getComponent().getClassName());
        FavsActivity page = Lists.open(FavsActivity.class, open);
        FavsFragVM inCat = new ViewModelProvider(shown(page, FavsFragment.class)).get(FavsFragVM.class);
        // This view model belongs to the new screen's fragment and lists only that category's
        // novels.
        assertEquals("Alpha", names(inCat, "Alpha"));

        vm.selectItem(2, cat); // the sheet's "remove": the category goes, its novels become uncategorized
        ok();
        // The result is dropped; the call only waits until the category table is empty.
        awaitDb(() -> db.favCatDao().getCats().isEmpty());
        // The comparison yields Boolean.FALSE until the novel's catId is cleared, and await treats
        // false like null.
        assertTrue(awaitDb(() -> db.favoriteDao().getFavoriteByUrl(alpha.url).catId == null));
    }

    @Test
    public void sortByAddedAndOpenCategoryInPlace() throws Exception {
        MyDatabase db = MyDatabase.getInstance(RuntimeEnvironment.getApplication());
        FavCat cat = new FavCat();
        cat.catId = "c1"; cat.name = "Serial";
        off(() -> {
            db.favCatDao().insertCat(cat);
            db.favoriteDao().addFavorite(false, "www.xbiquge.la", "Beta", "https://www.xbiquge.la/10/2/", "Amy", null);
            // The sleep gives Beta and Alpha different added times, with Beta older, which the
            // date-added sort below depends on.
            Thread.sleep(5);
            db.favoriteDao().addFavorite(false, "www.xbiquge.la", "Alpha", "https://www.xbiquge.la/10/1/", "Zed", null);
            return db.favoriteDao().addFavorite(false, "www.xbiquge.la", "Gamma", "https://www.xbiquge.la/10/3/", "Kim", "c1");
        });
        FavsFragment f = myNovelsPage(2, FavsFragment.class);
        FavsFragVM vm = new ViewModelProvider(f).get(FavsFragVM.class);
        // The collapsed "Serial" category hides Gamma. Uncategorized novels follow its header,
        // sorted by title.
        assertEquals("[Serial],[Uncategorized],Alpha,Beta", names(vm, "[Serial],[Uncategorized],Alpha,Beta"));

        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort)); // by date added (3), oldest first (0)
        choose(3);
        choose(0);
        // Oldest first puts Beta, added 5 ms earlier, before Alpha, even though Alpha is first by
        // title.
        assertEquals("[Serial],[Uncategorized],Beta,Alpha", names(vm, "[Serial],[Uncategorized],Beta,Alpha"));

        vm.onCatClick((FavCat) vm.getMergedItems().getValue().get(0)); // opens under its row, on this page
        // Gamma now appears directly under its own header, ahead of the "Uncategorized" group.
        assertEquals("[Serial],Gamma,[Uncategorized],Beta,Alpha", names(vm, "[Serial],Gamma,[Uncategorized],Beta,Alpha"));
    }

    /** The rows' titles (tv_name) on screen. */
    static String titles(View v) {
        // A tv_name view yields its text followed by ";" and its children are not searched. Other
        // views add only what their children yield, depth-first, so "Alpha;" means exactly one row
        // on screen.
        if (v.getId() == R.id.tv_name) return ((TextView) v).getText() + ";";
        String s = "";
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += titles(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** Job 18: the favourites' search finds a novel by part of its name or author, or by the alias set in the note editor, and shows its title. */
    @Test
    public void searchShowsNameOrAlias() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyDatabase db = MyDatabase.getInstance(app);
        off(() -> {
            int a = (int) db.favoriteDao().addFavorite(false, "www.xbiquge.la", "Alpha", "https://www.xbiquge.la/10/1/", null, null);
            int b = (int) db.favoriteDao().addFavorite(false, "www.xbiquge.la", "Beta", "https://www.xbiquge.la/10/2/", null, null);
            // Alpha gets "" and "Amy", so it is found by author, while its title stays its name.
            db.favoriteDao().updateFavoriteInfo(false, a, "", "Amy", null); // the note editor saves a title left as the name as ""
            // Beta gets the alias "Gold", which the search should both match and show as its
            // title.
            db.favoriteDao().updateFavoriteInfo(false, b, "Gold", null, null);
            return null;
        });
        FavsFragment f = myNovelsPage(2, FavsFragment.class);
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter));
        SearchActivity search = Lists.open(SearchActivity.class, shadowOf(app).getNextStartedActivity());
        // The search screen's query box is the action view of its first menu item.
        SearchView sv = (SearchView) shadowOf(search).getOptionsMenu().getItem(0).getActionView();
        View screen = search.getWindow().getDecorView();
        // Each pair is a query and the titles expected. "lph" matches Alpha's name and "Am" its
        // author. "ol" matches only Beta's alias and shows "Gold", not "Beta".
        for (String[] k : new String[][]{{"lph", "Alpha;"}, {"Am", "Alpha;"}, {"ol", "Gold;"}}) {
            sv.setQuery(k[0], true);
            await(() -> k[1].equals(titles(screen)));
            // The query is the assertion message, so a failure names the search that went wrong.
            assertEquals(k[0], k[1], titles(screen));
        }
    }

    @Test
    public void fetchedCoverRedrawsItsRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyDatabase db = MyDatabase.getInstance(app);
        off(() -> {
            // not read yet (no last chapter url), on a site whose chapters have pages
            db.favoriteDao().addFavorite(false, "www.nbiquku.com", "Alpha", "https://www.nbiquku.com/1/", null, null);
            return null;
        });
        FavsFragment f = myNovelsPage(2, FavsFragment.class);
        RecyclerView list = f.requireView().findViewById(R.id.recycler_view);
        // More than one item means the "Uncategorized" header plus the novel's row.
        await(() -> list.getAdapter().getItemCount() > 1 ? Boolean.TRUE : null);
        // An array lets the anonymous observer write the position; -1 remains if no change is
        // reported.
        int[] changed = {-1};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                changed[0] = start;
            }
        });
        BusHelper.getInstance().post(new GetNovelCoverService.Result("https://www.nbiquku.com/1/"));
        // Bus events are delivered on the main looper, so it is run before checking.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, changed[0]); // the row under the "Uncategorized" header
    }
}
