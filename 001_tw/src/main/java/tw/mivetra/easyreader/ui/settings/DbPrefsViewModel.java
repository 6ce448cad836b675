/*
 * Runs database clean-up for the database settings screen and asks the sync agent to sync when
 * tracked tables change. onLoad fetches observable row counts from the DAOs, and getCombinedCounts
 * joins them in a MediatorLiveData whose callbacks post delayed Handler messages. handleMessage
 * turns each message into a history or favourites sync request. Clear calls run their deletes on
 * NovelApp's executor and post a toast at once. Bookshelf and clear-all clears first raise a
 * confirmation event keyed by the request-code constants.
 */
package tw.mivetra.easyreader.ui.settings;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.sync.SyncAgent;
import tw.mivetra.easyreader.ui.base.BaseViewModel;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmDialogEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;

/**
 * Thin ViewModel for DbPreferenceFrag.
 */
public class DbPrefsViewModel extends BaseViewModel {

    private final SingleLiveEvent<ConfirmDialogEvent> confirmDialogEvent = new SingleLiveEvent<>();
    private final ConfirmResultEvent                  confirmResultEvent = new ConfirmResultEvent();
    private final SingleLiveEvent<String>             messageEvent       = new SingleLiveEvent<>();
    /** Debounces the sync requests triggered by database changes. */
    private final Handler                             handler            = new Handler(this::handleMessage);

    /**
     * These fields stay null until onLoad runs, and getCombinedCounts reads them, so onLoad must
     * come first.
     */
    private LiveData<Integer> favoriteCount;
    private LiveData<Integer> chapterCount;
    private LiveData<Integer> bookmarkCount;
    private LiveData<Integer> favCatCount;
    private LiveData<Integer> readLogCount;

    /**
     * Created lazily on the first getCombinedCounts call, so the sources are added only once.
     */
    private MediatorLiveData<Integer> combinedCounts;


    public DbPrefsViewModel(Context context) {
        super(context);
    }

    public LiveData<ConfirmDialogEvent> getConfirmDialogEvent() { return confirmDialogEvent; }

    public LiveData<String>           getMessageEvent()      { return messageEvent; }

    @Override
    public void onLoad() {
        favoriteCount = MyDatabase.getInstance(getContext()).favoriteDao().observeCount();
        favCatCount = MyDatabase.getInstance(getContext()).favCatDao().observeCount();
        bookmarkCount = MyDatabase.getInstance(getContext()).bookmarkDao().observeCount();
        readLogCount = MyDatabase.getInstance(getContext()).readLogDao().observeCount();
    }
    private boolean handleMessage(Message msg) {

        // Each what value comes from one count callback: 1 for bookmarks, 2 for favourites or
        // favourite categories, 3 for chapters and 4 for read logs. Returning false for any other
        // value passes the message on to the Handler's own handling.
        switch (msg.what) {
            case 1:
                SyncAgent.getInstance(getContext()).requestSyncHistory();
                break;

            case 2:
                SyncAgent.getInstance(getContext()).requestSyncFavorites();
                break;

            case 3:
                SyncAgent.getInstance(getContext()).requestSyncHistory();
                break;

            case 4:
                SyncAgent.getInstance(getContext()).requestSyncHistory();
                break;

            default:
                return false;
        }

        return true;
    }

    private void onBookmarkCountChanged(Integer integer) {
        // Null and zero counts are skipped, so emptying a table triggers no sync.
        if (integer == null || integer == 0) {
            return;
        }

        // Removing the pending message first restarts the 500 ms wait. For example, changes at 0,
        // 200 and 400 ms send one sync request at about 900 ms.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 500L);
    }

    private void onFavCatCountChanged(Integer integer) {
        if (integer == null || integer == 0) {
            return;
        }

        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 500L);
    }

    private void onFavoriteCountChanged(Integer integer) {
        if (integer == null || integer == 0) {
            return;
        }

        // This uses the same message code as onFavCatCountChanged, so changes from either source
        // collapse into one pending sync.
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 500L);
    }

    private void onChapterCountChanged(Integer integer) {
        if (integer == null || integer == 0) {
            return;
        }

        handler.removeMessages(3);
        handler.sendEmptyMessageDelayed(3, 500L);
    }

    private void onReadLogCountChanged(Integer integer) {
        if (integer == null || integer == 0) {
            return;
        }

        handler.removeMessages(4);
        handler.sendEmptyMessageDelayed(4, 500L);
    }

    public LiveData<Integer> getCombinedCounts() {
        // Reads the count fields assigned in onLoad, and each source gets its own callback so each
        // table posts its own message code.
        if(combinedCounts == null) {
            combinedCounts = new MediatorLiveData<>();
            combinedCounts.addSource(bookmarkCount, this::onBookmarkCountChanged);
            combinedCounts.addSource(favCatCount, this::onFavCatCountChanged);
            combinedCounts.addSource(favoriteCount, this::onFavoriteCountChanged);
            combinedCounts.addSource(readLogCount, this::onReadLogCountChanged);
        }

        return combinedCounts;
    }
    // ─── Clear operations ─────────────────────────────────────────────────────

    public void clearBookmarks(int type) {
        switch (type) {
            case 0:
                // The toast is posted as soon as the task is queued, before the delete finishes;
                // type values other than 0 and 1 do nothing.
                NovelApp.getExecutor().execute(this::clearNonFavBookmarks);
                messageEvent.setValue(getString(R.string.msg_clear_all_non_fav_bookmarks_done));
                break;
            case 1:
                NovelApp.getExecutor().execute(this::clearBookmarks);
                messageEvent.setValue(getString(R.string.msg_clear_all_bookmarks_done));
                break;
        }
    }

    public void requestClearBookshelf() {
        confirmDialogEvent.setValue(
                new ConfirmDialogEvent(REQUEST_CODE_CLEAR_BOOKSHELF, getString(R.string.msg_clear_bookshelf_novels)));
    }

    public void clearBookshelf() {
        NovelApp.getExecutor().execute(this::clearBookshelfNovels);
        // Reached only after the user confirms the dialog raised by requestClearBookshelf.
        messageEvent.setValue(getString(R.string.msg_clear_all_bookshelf_novels_done));
    }

    public void requestClearAll() {
        confirmDialogEvent.setValue(
                new ConfirmDialogEvent(REQUEST_CODE_CLEAR_ALL, getString(R.string.msg_clear_db_all)));
    }

    public void clearAll() {
        NovelApp.getExecutor().execute(this::clearAllData);
        messageEvent.setValue(getString(R.string.msg_clear_all_db_done));
    }

    public void clearReadLogs(int type) {
        switch (type) {
            case 0:
                // Types not listed here delete nothing and post no message.
                NovelApp.getExecutor().execute(this::clearBookshelfReadLogs);
                messageEvent.setValue(getString(R.string.msg_clear_all_bookshelf_readlogs_done));
                break;
            case 1:
                NovelApp.getExecutor().execute(this::clearReadLogs);
                messageEvent.setValue(getString(R.string.msg_clear_all_readlogs_done));
                break;
            case 2:
                NovelApp.getExecutor().execute(this::clearReadLogsButFavs);
                messageEvent.setValue(getString(R.string.msg_clear_all_readlogs_but_favs_done));
                break;
            case 4:
                NovelApp.getExecutor().execute(this::clearReadLogsButFavsLast);
                messageEvent.setValue(getString(R.string.msg_clear_all_readlogs_but_favs_last_done));
                break;
        }
    }

    public ConfirmResultEvent getConfirmResultEvent() { return confirmResultEvent; }

    /**
     * These codes tie each confirmation dialog to its action in DbPreferenceFrag.onConfirmResult,
     * so they must stay distinct.
     */
    public static final int      REQUEST_CODE_CLEAR_BOOKSHELF  = 13003;
    public static final int      REQUEST_CODE_CLEAR_ALL        = 13010;
    private void clearAllData() {
        // Runs on the executor thread; the DAO calls are made one after another, so if one throws,
        // the later calls are skipped and the earlier tables are already cleared.
        MyDatabase.getInstance(getContext()).dlNovelDao().deleteAll();
        MyDatabase.getInstance(getContext()).dlQueueDao().deleteAll();
        MyDatabase.getInstance(getContext()).localNovelDao().deleteAllNovels();
        MyDatabase.getInstance(getContext()).localReadLogDao().deleteAll();
        MyDatabase.getInstance(getContext()).readLogDao().clearAll(true);
        MyDatabase.getInstance(getContext()).bookmarkDao().deleteAll(true);
        MyDatabase.getInstance(getContext()).favCatDao().deleteAll(true);
        MyDatabase.getInstance(getContext()).favoriteDao().deleteAll(true);
    }

    private void clearBookshelfNovels() {
        MyDatabase.getInstance(getContext()).localNovelDao().deleteAllNovels();
    }

    private void clearReadLogsButFavsLast() {
        MyDatabase.getInstance(getContext()).readLogDao().deleteAllButFavoritesLast();
    }

    private void clearReadLogsButFavs() {
        MyDatabase.getInstance(getContext()).readLogDao().deleteAll();
    }

    private void clearReadLogs() {
        MyDatabase.getInstance(getContext()).localReadLogDao().deleteAll();
        // Clears both the local read-log table and the read-log table, unlike
        // clearBookshelfReadLogs, which clears only the local one.
        MyDatabase.getInstance(getContext()).readLogDao().clearAll(true);
    }

    private void clearBookshelfReadLogs() {
        MyDatabase.getInstance(getContext()).localReadLogDao().deleteAll();
    }

    private void clearBookmarks() {
        MyDatabase.getInstance(getContext()).bookmarkDao().deleteAll(true);
    }

    private void clearNonFavBookmarks() {
        MyDatabase.getInstance(getContext()).bookmarkDao().deleteNonFavorites(true);
    }





}
