/*
 * Checks the database screen's option that clears read logs except each favourite's last chapter.
 * Three logs are seeded on a worker thread, two for a favourite left at chapter 2 and one for
 * another novel. The test then opens DbPreferenceFrag in SettingsActivity and fires the
 * preference's change listener with the value "4". It polls the log count on fresh worker threads
 * until only the favourite's chapter 2 log remains.
 */
package tw.mivetra.easyreader.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;
import androidx.sqlite.db.SimpleSQLiteQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;

/** Job 32 (database maintenance): "clear read logs but favourites' last" keeps only the log of
 * the chapter each favourite was left at. */
@RunWith(RobolectricTestRunner.class)
public class DbPreferenceFragTest {

    @Test
    public void clearingReadLogsButFavouritesLastKeepsOnlyTheirLastChapter() throws Exception {
        MyDatabase db = MyDatabase.getInstance(RuntimeEnvironment.getApplication());
        String fav = "http://site.test/n/5", other = "http://site.test/n/6";
        SimpleSQLiteQuery count = new SimpleSQLiteQuery("SELECT count(*) FROM tbl_readlogs");
        // Room does not allow queries on the main thread by default, so seeding runs on a worker
        // and get() waits for it to finish.
        Executors.newSingleThreadExecutor().submit(() -> {
            Favorite f = new Favorite();
            f.url = fav;
            // The favourite's last chapter is chapter 2, so of its two logs only the chapter 2 one
            // may survive, along with nothing from the other novel.
            f.lastChapterUrl = fav + "/2";
            db.favoriteDao().saveFavorite(f);
            db.readLogDao().saveLog(false, fav, fav + "/1", 1, 2, 3);
            db.readLogDao().saveLog(false, fav, fav + "/2", 1, 2, 3);
            db.readLogDao().saveLog(false, other, other + "/2", 1, 2, 3);
        }).get();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(SettingsActivity.EXTRA_FRAGMENT, DbPreferenceFrag.class.getName());
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Calling the change listener runs the screen's handling without showing the list dialog.
        f.findPreference("prefs_db_clear_readlogs").callChangeListener("4");

        // Starts at the seeded count of 3 so the loop runs; it checks every 100 ms for up to 50
        // rounds.
        int left = 3;
        for (int i = 0; i < 50 && left != 1; i++) { // the screen clears on the app's executor
            Thread.sleep(100);
            left = Executors.newSingleThreadExecutor().submit(() -> db.readLogDao().rawCount(count)).get();
        }
        assertEquals(1, left);
        // The surviving log must be the favourite's chapter 2, not chapter 1 or the other novel's.
        assertEquals(fav + "/2", Executors.newSingleThreadExecutor().submit(() -> db.readLogDao().findChapterUrl(fav)).get());
    }
}
