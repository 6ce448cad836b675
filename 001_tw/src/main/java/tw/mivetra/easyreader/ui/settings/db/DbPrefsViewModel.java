/*
 * Runs the database maintenance actions of the settings screen. Each run* method maps the user's
 * dialog choice to a clearing routine and queues it on the shared database executor, so no
 * deletion runs on the calling thread. Each routine deletes through DAOs of the injected
 * MyDatabase and then shows a completion toast. For synced tables, a routine first asks SyncHelper
 * whether the matching entry is among the sync items stored in PrefsHelper, and passes that flag
 * into the DAO delete call.
 */
package tw.mivetra.easyreader.ui.settings.db;

import android.app.Application;

import java.util.Set;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.PrefsHelper;

public class DbPrefsViewModel extends BaseViewModel {

    private final MyDatabase database;
    private final PrefsHelper prefs;
    private final SyncHelper sync;

    public DbPrefsViewModel(Application application, MyDatabase database, PrefsHelper prefs, SyncHelper sync) {
        super(application);

        this.database = database;
        this.prefs = prefs;
        this.sync = sync;
    }

    @Override
    protected void onCleared() {
        super.onCleared();

    }

    /**
     * Called on executor threads once a clear has finished; it reports through showToast inherited
     * from BaseViewModel.
     */
    void postMessage(String msg) { showToast(msg); }

    void runClearReadLogs(int choice) {
        // choice is the index picked in the dialog; any value other than 0, 1 or 2 queues nothing
        // and shows no toast.
        switch (choice) {
            case 0:
                NovelApp.getDbExecutor().execute(this::clearBookshelfReadLogs);
                break;

            case 1:
                NovelApp.getDbExecutor().execute(this::clearAllReadLogs);
                break;

            case 2:
                NovelApp.getDbExecutor().execute(this::clearReadLogsExceptFavs);
                break;

            default:
                break;
        }
    }

    void runClearBookmarks(int choice) {
        // Only choices 0 and 1 are handled; any other value is ignored without feedback.
        switch (choice) {
            case 0:
                NovelApp.getDbExecutor().execute(this::clearNonFavBookmarks);
                break;

            case 1:
                NovelApp.getDbExecutor().execute(this::clearAllBookmarks);
                break;

            default:
                break;
        }
    }

    void runClearBookshelfNovels() {
        NovelApp.getDbExecutor().execute(this::clearBookshelfNovels);
    }

    void runClearAllDatabase() {
        NovelApp.getDbExecutor().execute(this::clearAllDatabase);
    }

    void runClearNotes() {
        NovelApp.getDbExecutor().execute(this::clearNotes);
    }

    private void clearBookshelfReadLogs() {
        database.localReadLogDao().deleteAll();
        postMessage(getString(R.string.msg_clear_all_bookshelf_readlogs_done));
    }

    private void clearAllReadLogs() {
        database.localReadLogDao().deleteAll();
        // Sync items are read fresh on each run, so the flag reflects the current preferences;
        // clearAll receives that boolean and decides how to delete.
        boolean synced = sync.hasSyncedId13(prefs.getSyncItems());
        database.readLogDao().clearAll(synced);
        postMessage(getString(R.string.msg_clear_all_readlogs_done));
    }

    private void clearReadLogsExceptFavs() {
        database.readLogDao().deleteAll();
        postMessage(getString(R.string.msg_clear_all_readlogs_but_favs_done));
    }

    private void clearAllBookmarks() {
        boolean synced = sync.hasSyncedId12(prefs.getSyncItems());

        database.bookmarkDao().deleteAll(synced);
        postMessage(getString(R.string.msg_clear_all_bookmarks_done));
    }

    private void clearNonFavBookmarks() {
        boolean synced = sync.hasSyncedId12(prefs.getSyncItems());
        database.bookmarkDao().deleteNonFavorites(synced);
        postMessage(getString(R.string.msg_clear_all_non_fav_bookmarks_done));
    }

    private void clearBookshelfNovels() {
        database.localNovelDao().deleteAllNovels();
        postMessage(getString(R.string.msg_clear_all_bookshelf_novels_done));
    }

    /**
     * Performs every other clearing step plus recent reading and search history, one after
     * another, with no enclosing transaction in this method. If a step throws, the earlier
     * deletions stay and the toast is not shown.
     */
    private void clearAllDatabase() {
        database.recentReadingDao().clearAll();
        // SearchRecentSuggestions.clearHistory removes the saved queries of the suggestion
        // provider named by this authority; they live outside MyDatabase.
        new android.provider.SearchRecentSuggestions(getApplication(), tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider.AUTHORITY, tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider.MODE).clearHistory();
        database.localNovelDao().deleteAllNovels();
        // Read once and reused for every flag below, so all tables are judged against the same
        // snapshot of sync items.
        Set<String> items = prefs.getSyncItems();
        database.localReadLogDao().deleteAll();
        database.readLogDao().clearAll(sync.hasSyncedId13(items));
        database.bookmarkDao().deleteAll(sync.hasSyncedId12(items));
        // Favorites and favorite categories are both keyed to the same sync check, hasSyncedId11.
        database.favoriteDao().deleteAll(sync.hasSyncedId11(items));
        database.favCatDao().deleteAll(sync.hasSyncedId11(items));
        database.readNoteDao().deleteAll(sync.hasSyncedId15(items));
        database.favSiteDao().deleteAll(sync.hasSyncedId14(items));
        postMessage(getString(R.string.msg_clear_all_db_done));
    }

    private void clearNotes() {
        database.readNoteDao().deleteAll(sync.hasSyncedId15(prefs.getSyncItems()));
        postMessage(getString(R.string.msg_clear_notes_done));
    }
}
