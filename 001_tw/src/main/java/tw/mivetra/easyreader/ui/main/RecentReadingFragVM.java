/*
 * Backs the recent-reading list screen. It builds a LiveData list from the local database: either
 * all recent readings, started by a refresh trigger, or a search driven by a query string. It also
 * tracks action-mode selection through per-kind counters that the menu getters at the end read.
 * Each bulk action takes the checked items, may finish action mode, then runs its database work on
 * NovelApp's executor and reports back through single-shot events, toasts or snackbars. onInit
 * must run before getResults, because getResults attaches the resultSource that onInit builds.
 */
package tw.mivetra.easyreader.ui.main;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.DLNovel;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.RecentReading;
import tw.mivetra.easyreader.data.RecentReadingData;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.share.viewmodel.ActionModeViewModel;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.work.ArchiveWork;

public class RecentReadingFragVM extends ActionModeViewModel<RecentReadingData> {

    /**
     * Read once in onInit from saved state. It picks the query-driven search or the
     * refresh-trigger list, and decides whether getResults shows the loading panel.
     */
    private boolean searchMode;
    private final SyncHelper syncHelper;
    /**
     * Created lazily by getResults. onResultsLoaded pushes each loaded list into it and getItems
     * reads it back, so getItems depends on getResults having run first.
     */
    private MediatorLiveData<List<RecentReadingData>> results;

    private final MutableLiveData loading = new MutableLiveData<>(false);
    private final MutableLiveData empty = new MutableLiveData<>(false);
    private final MutableLiveData emptyMessage = new MutableLiveData<>(null);
    private final MutableLiveData<String> searchQuery = new MutableLiveData<>(null);
    private final MutableLiveData listEnabled = new MutableLiveData<>(false);

    /**
     * Built in onInit by switchMap over searchQuery or refreshTrigger. When the switch function
     * returns null, the mapped LiveData has no source and emits nothing until the trigger changes
     * again.
     */
    private LiveData<List<RecentReadingData>> resultSource;
    /**
     * Starts false, which gives no database source. finishLoadingDelayed posts true, and that
     * makes loadRecentReadings start observing the DAO.
     */
    private final MutableLiveData<Boolean> refreshTrigger = new MutableLiveData<>(false);

    /**
     * Each event is delivered once per set or post. The edit and view events carry the clicked
     * item, archiveEvent the archive list, scrollToEvent an index and deletedEvent null.
     */
    private final SingleLiveEvent editEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent viewEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent archiveEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent deletedEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent scrollToEvent = new SingleLiveEvent<>();

    /**
     * Keyed by getItemKey, which is the url. A key maps to true once markSeenOnce has returned
     * true for it.
     */
    private final HashMap seenKeys = new HashMap<>();

    // action mode menu items
    private int localCount = 0;
    /**
     * Each selected item adds to exactly one of localCount, favedCount and otherCount. The
     * remaining four counters only ever count faved items.
     */
    private int favedCount = 0;
    private int otherCount = 0;
    private int withChapterCount = 0;
    private int subscribedCount = 0;
    private int ongoingCount = 0;
    private int completedCount = 0;

    /**
     * Set only by scrollToItem. Outside action mode, deleteSelectedItems and addSelectedToCategory
     * act on this single item.
     */
    private RecentReadingData selectedData;
    private final PrefsHelper prefs;
    private final MyDatabase localDatabase;
    private final MyDatabase downloadDatabase;

    public RecentReadingFragVM(Application app, MyDatabase localDatabase,
                               MyDatabase downloadDatabase, SyncHelper syncHelper, PrefsHelper prefs) {
        super(app);
        this.localDatabase = localDatabase;
        this.downloadDatabase = downloadDatabase;
        this.prefs = prefs;
        this.syncHelper = syncHelper;
    }

    /**
     * Already-faved items are skipped. Selecting three items with one faved builds two Favorite
     * rows, and if none remain, no insert task is queued. It is called from an executor task and
     * queues a further task for the insert.
     */
    private void addToFavorites(List<RecentReadingData> checkedItems, String catId, boolean recentSyncable) {
        List<Favorite> favorites = new ArrayList<>();

        for (RecentReadingData data : checkedItems) {
            if (data.isFaved()) continue;

            Favorite f = new Favorite();

            f.host = data.host;
            f.name = data.name;
            f.url = data.url;
            f.catId = catId;

            favorites.add(f);
        }

        // save the favorites
        if (!favorites.isEmpty()) {
            NovelApp.getExecutor().execute(() -> {
                insertFavorites(recentSyncable, favorites);
            });
        }
    }

    /**
     * Each checked item becomes an ArchiveData of host, name and url, in selection order.
     * postValue is used because this runs on an executor thread.
     */
    private void archiveSelected(List<RecentReadingData> checkedItems) {
        List<ArchiveWork.ArchiveData> list = new ArrayList<>(
                checkedItems.size());

        RecentReading rr;
        ArchiveWork.ArchiveData ad;

        for (Iterator<RecentReadingData> itr = checkedItems
                .iterator(); itr.hasNext(); ) {
            rr = itr.next();
            ad = new ArchiveWork.ArchiveData(rr.host, rr.name, rr.url);
            list.add(ad);
        }

        archiveEvent.postValue(list);
    }

    /**
     * In action mode the selection keeps only the items the new list still holds; then the
     * per-kind counts are zeroed and those items counted again, so no total of the old list stays.
     */
    private void onResultsLoaded(List<RecentReadingData> list) {
        // Loading is switched off before the list is published. Empty is true both for an empty
        // list and for null.
        loading.setValue(false);
        results.setValue(list);
        empty.setValue(list == null || list.isEmpty());

        if (isActionMode()) {
            onItemsLoaded(list);
            resetCounts();
            for (RecentReadingData d : getCheckedItems()) onItemSelected(d);
        }
    }

    /**
     * Runs on an executor thread. The sleep blocks that worker for 350 ms so the loading panel
     * stays visible, and postValue is needed because this is off the main thread.
     */
    private void finishLoadingDelayed() {
        // just show loading panel a little time
        SystemClock.sleep(350);
        refreshTrigger.postValue(true);
    }

    /**
     * A null, empty or whitespace-only query such as "  " returns null, so no DAO source stays
     * attached, and results is cleared to null directly. A non-blank query goes to the DAO as
     * given, without trimming.
     */
    private LiveData searchRecentReadings(String query) {
        LiveData<List<RecentReadingData>> result = null;

        if (query != null && query.trim().length() != 0) {
            result = localDatabase.recentReadingDao().observeSearch(query);
        } else if (results != null) {
            results.setValue(null);
        }

        return result;
    }

    /**
     * The initial false value of refreshTrigger lands here. It returns no source and clears
     * results; only the true posted by finishLoadingDelayed starts observing the recents.
     */
    private LiveData loadRecentReadings(Boolean refresh) {
        LiveData result = null;

        if (refresh) {
            result = localDatabase.recentReadingDao().observeRecents();
        } else {
            results.setValue(null);
        }

        return result;
    }

    /**
     * Collects the favId of every checked item without filtering. faved true calls markCompleted
     * and false calls markNotCompleted, both with the sync flag from hasSyncedId11.
     */
    private void setFavoritesMarked(List<RecentReadingData> checkedItems, boolean faved) {
        boolean syncable = syncHelper.hasSyncedId11(prefs.getSyncItems());
        List<Integer> ids = new ArrayList<>(checkedItems.size());

        RecentReadingData item;
        for (Iterator<RecentReadingData> iter = checkedItems.iterator(); iter.hasNext(); ) {
            item = iter.next();
            ids.add(item.favId);
        }

        if (faved) {
            localDatabase.favoriteDao().markCompleted(syncable, ids);
        } else {
            localDatabase.favoriteDao().markNotCompleted(syncable, ids);
        }
    }

    /**
     * Items whose chapter path resolves to null are skipped. For each remaining item, the file
     * name is the key: those names are deleted through the local dlNovel DAO and matching DLNovel
     * records are added to the download database. deletedEvent fires only when at least one path
     * was found.
     */
    private void deleteDownloadedNovels(List<RecentReadingData> checkedItems) {
        List<DLNovel> dlNovels = new ArrayList<>(checkedItems.size());
        List<String> filenames = new ArrayList<>(checkedItems.size());

        RecentReading item;
        DLNovel dl;
        String path;
        String rootDir = prefs.getDownloadDir();

        for (Iterator<RecentReadingData> iter = checkedItems.iterator(); iter.hasNext(); ) {
            item = iter.next();
            path = IOUtils.getChapterPath(getApplication(), rootDir, item.host, item.name, item.url);
            if (path == null) continue;

            dl = new DLNovel();
            // Only the last segment of the chapter path is kept. That segment is both the DLNovel
            // path and the name used for the delete.
            dl.path = new File(path).getName();
            dl.host = item.host;
            dl.name = item.name;
            dl.url = item.url;

            dlNovels.add(dl);
            filenames.add(dl.path);
        }

        if (!filenames.isEmpty()) {
            localDatabase.dlNovelDao().deleteNameList(filenames);
            downloadDatabase.dlNovelDao().addNovels(dlNovels);
            deletedEvent.postValue(null);
        }
    }

    /**
     * Every checked item's favorite is marked deleted. Its file is handled only if the
     * delete-downloads-with-favorite preference is on and at least one chapter path exists.
     */
    private void deleteFavoritesWithFiles(List<RecentReadingData> checkedItems, boolean favSyncable) {
        List<DLNovel> dlNovels = new ArrayList<>(checkedItems.size());
        List<String> filenames = new ArrayList<>(checkedItems.size());
        List<Integer> ids = new ArrayList<>(checkedItems.size());

        RecentReadingData item;
        String path;
        DLNovel dl;
        String rootDir = prefs.getDownloadDir();

        for (Iterator<RecentReadingData> iter = checkedItems.iterator(); iter.hasNext(); ) {
            item = iter.next();
            // The favId is collected before the path check, so an item with no chapter path still
            // has its favorite deleted.
            ids.add(item.favId);

            path = IOUtils.getChapterPath(getApplication(), rootDir, item.host, item.name, item.url);
            if (path == null) continue;

            dl = new DLNovel();
            dl.path = new File(path).getName();
            dl.host = item.host;
            dl.name = item.name;
            dl.url = item.url;

            dlNovels.add(dl);
            filenames.add(dl.path);
        }

        // delete the favorite
        localDatabase.favoriteDao().setDeletedByIds(favSyncable, ids);

        // delete the files
        if (prefs.isDeleteDownloadsWithFavorite() && !filenames.isEmpty()) {
            localDatabase.dlNovelDao().deleteNameList(filenames);
            downloadDatabase.dlNovelDao().addNovels(dlNovels);
            deletedEvent.postValue(null);
        }
    }

    /**
     * Single-item form of deleteFavoritesWithFiles. The favorite is marked deleted first, so a
     * null chapter path returns with only that change made.
     */
    private void deleteFavoriteItem(boolean favSyncable, RecentReadingData data) {
        localDatabase.favoriteDao().setDeletedById(favSyncable, data.favId);

        if (prefs.isDeleteDownloadsWithFavorite()) {
            String rootDir = prefs.getDownloadDir();
            String path = IOUtils.getChapterPath(getApplication(), rootDir, data.host, data.name, data.url);
            if (path == null) return;

            String filename = new File(path).getName();
            localDatabase.dlNovelDao().deleteNames(filename);
            downloadDatabase.dlNovelDao().addNovelNow(data.name, data.url, data.host, filename, null);
            deletedEvent.postValue(null);
        }
    }

    /**
     * Only faved items that have a last chapter name are cleared. The toast reports ids.size():
     * with five selected and two qualifying, it shows 2.
     */
    private void removeLastReadLogs(List<RecentReadingData> checkedItems, Context context) {
        boolean favSyncable = syncHelper.hasSyncedId11(prefs.getSyncItems());

        RecentReadingData item;
        List<Integer> ids = new ArrayList<>(checkedItems.size());

        for (Iterator<RecentReadingData> iter = checkedItems.iterator(); iter.hasNext(); ) {
            item = iter.next();
            if (!item.isFaved() || item.getLastChapterName(context) == null) continue;
            ids.add(item.favId);
        }

        localDatabase.favoriteDao().clearLastChapters(favSyncable, ids);
        showToast(getFormattedString(R.string.msg_remove_selected_items_lastreadlogs_done, ids.size()));
    }

    /**
     * Urls are split by ToolUtils.isSyncableUrl. Syncable urls are deleted with the flag from
     * hasSyncedId13, while the other deletes here use no flag. The toast counts every checked
     * item, not only those that had logs.
     */
    private void removeReadLogs(List<RecentReadingData> checkedItems) {
        List<String> urls = new ArrayList<>(checkedItems.size());
        List<String> mArchLikeUrls = new ArrayList<>(checkedItems.size());
        String url;

        for (Iterator<RecentReadingData> iter = checkedItems.iterator(); iter.hasNext(); ) {
            url = iter.next().url;

            if (ToolUtils.isSyncableUrl(url)) {
                mArchLikeUrls.add(url);
            } else {
                urls.add(url);
            }
        }

        // delete the reading logs
        localDatabase.readLogDao().deleteByUrls(urls);

        boolean favSyncable = syncHelper.hasSyncedId13(prefs.getSyncItems());
        localDatabase.readLogDao().deleteByUrls(favSyncable, mArchLikeUrls);

        showToast(getFormattedString(R.string.frag_recent_reading_toast_msg_remove_selected_items_read_logs_done, checkedItems.size()));
    }

    /**
     * Deletes by the recent-reading row id rather than favId, and reports through a snackbar
     * instead of a toast.
     */
    private void removeRecentReadings(List<RecentReadingData> checkedItems) {
        List<Integer> ids = new ArrayList<>(checkedItems.size());

        for (Iterator<RecentReadingData> iter = checkedItems.iterator(); iter.hasNext(); ) {
            ids.add(iter.next().id);
        }

        // delete the recent readings
        localDatabase.recentReadingDao().deleteRecents(ids);
        showSnackbar(getFormattedString(R.string.frag_recent_reading_snack_bar_msg_remove_selected_items_recent_readings_done, checkedItems.size()));
    }

    /**
     * Subscribes or unsubscribes every checked item's favId in one DAO call, using the
     * hasSyncedId11 sync flag.
     */
    private void updateFavoriteFlags(List<RecentReadingData> checkedItems, boolean isSubscribed) {
        boolean syncable = syncHelper.hasSyncedId11(prefs.getSyncItems());

        List<Integer> ids = new ArrayList<>(checkedItems.size());
        RecentReadingData item;

        for (Iterator<RecentReadingData> iter = checkedItems
                .iterator(); iter.hasNext(); ) {
            item = iter.next();
            ids.add(item.favId);
        }

        if (isSubscribed) {
            localDatabase.favoriteDao().subscribe(syncable, ids);
        } else {
            localDatabase.favoriteDao().unsubscribe(syncable, ids);
        }
    }

    /**
     * Zeroes all seven selection counters. onResultsLoaded and selectItem call it before counts
     * are rebuilt.
     */
    private void resetCounts() {
        localCount = 0;
        favedCount = 0;
        otherCount = 0;
        withChapterCount = 0;
        subscribedCount = 0;
        ongoingCount = 0;
        completedCount = 0;
    }

    /**
     * Returns false whenever item animation is off or the item is not selected. Otherwise it
     * returns true the first time a url is seen and false after: a selected item returns true on
     * its first call and false on its second.
     */
    public boolean markSeenOnce(RecentReadingData data) {
        boolean result = false;

        if (prefs.isItemAnimationEnabled()) {
            String itemId = getItemKey(data);
            if (!isSelected(data)) return false;
            Boolean val = (Boolean) seenKeys.get(itemId);

            result = val == null || !val;
            if (result) seenKeys.put(itemId, true);
        }

        return result;
    }

    /**
     * Counts are zeroed only when this click starts action mode; inside action mode, toggleSelection
     * adjusts them.
     */
    public boolean selectItem(RecentReadingData data) {
        if (!isActionMode()) resetCounts();
        toggleSelection(data);
        return true;
    }

    /**
     * Must stay the exact mirror of onItemDeselected, or the menu counts drift. Local wins over faved,
     * and every faved item lands in exactly one of completedCount or ongoingCount. Example:
     * selecting one faved, subscribed, completed item with a last chapter gives favedCount 1,
     * subscribedCount 1, completedCount 1 and withChapterCount 1.
     */
    @Override
    protected void onItemSelected(RecentReadingData data) {
        if (data.isLocal()) {
            ++localCount;
        } else if (data.isFaved()) {
            ++favedCount;

            if (data.isSubscribed()) {
                ++subscribedCount;
            }

            if (data.isCompleted()) {
                ++completedCount;
            } else {
                ++ongoingCount;
            }

            if (data.getLastChapterName(getApplication()) != null) {
                ++withChapterCount;
            }

        } else {
            ++otherCount;
        }
    }

    /**
     * Reruns the same checks as onItemSelected at removal time. If an item's flags or last chapter
     * changed in between, the wrong counter is decremented.
     */
    @Override
    protected void onItemDeselected(RecentReadingData data) {
        if (data.isLocal()) {
            --localCount;
        } else if (data.isFaved()) {
            --favedCount;

            if (data.isSubscribed()) {
                --subscribedCount;
            }

            if (data.isCompleted()) {
                --completedCount;
            } else {
                --ongoingCount;
            }

            if (data.getLastChapterName(getApplication()) != null) {
                --withChapterCount;
            }

        } else {
            --otherCount;
        }
    }

    /**
     * The checked list is taken before action mode may finish, and that list is what the
     * background task receives.
     */
    void setSelectedFavorites(boolean faved) {
        List<RecentReadingData> checkedItems = getCheckedItems();
        if (prefs.isFinishActionModeAfterAction()) finishActionMode();

        NovelApp.getExecutor().execute(() -> {
            setFavoritesMarked(checkedItems, faved);
        });
    }

    void deleteDownloads() {
        List<RecentReadingData> checkedItems = getCheckedItems();
        if (prefs.isFinishActionModeAfterAction()) finishActionMode();

        NovelApp.getExecutor().execute(() -> {
            deleteDownloadedNovels(checkedItems);
        });
    }

    /**
     * The sync flag is read on the calling thread. In action mode this acts on the checked items;
     * otherwise it acts on selectedData and returns quietly when that is null.
     */
    void deleteSelectedItems() {
        boolean favSyncable = syncHelper.hasSyncedId11(prefs.getSyncItems());

        if (isActionMode()) {
            List<RecentReadingData> checkedItems = getCheckedItems();
            if (prefs.isFinishActionModeAfterAction()) finishActionMode();

            NovelApp.getExecutor().execute(() -> {
                deleteFavoritesWithFiles(checkedItems, favSyncable);
            });

        } else {
            if (selectedData == null) return;
            RecentReadingData data = selectedData;

            NovelApp.getExecutor().execute(() -> {
                deleteFavoriteItem(favSyncable, data);
            });
        }
    }

    void requestRemoveLastReadLogs() {
        Context context = getApplication();
        List<RecentReadingData> checkedItems = getCheckedItems();
        if (prefs.isFinishActionModeAfterAction()) finishActionMode();

        NovelApp.getExecutor().execute(() -> {
            removeLastReadLogs(checkedItems, context);
        });
    }

    void requestRemoveReadLogs() {
        List<RecentReadingData> checkedItems = getCheckedItems();
        if (prefs.isFinishActionModeAfterAction()) finishActionMode();

        NovelApp.getExecutor().execute(() -> {
            removeReadLogs(checkedItems);
        });
    }

    /**
     * Action mode is finished here every time, unlike the other actions, which consult
     * isFinishActionModeAfterAction.
     */
    void requestRemoveRecentReadings() {
        List<RecentReadingData> checkedItems = getCheckedItems();
        finishActionMode();

        NovelApp.getExecutor().execute(() -> {
            removeRecentReadings(checkedItems);
        });
    }

    void addSelectedToCategory(String catId) {
        // this category id stands for no category
        if ("19790320".equals(catId)) catId = null;
        // The same hasSyncedId11 flag is passed for both the batch insert and the single insert.
        boolean recentSyncable = syncHelper.hasSyncedId11(prefs.getSyncItems());

        if (isActionMode()) {
            List<RecentReadingData> checkedItems = getCheckedItems();
            if (prefs.isFinishActionModeAfterAction()) finishActionMode();

            // catId is reassigned above, so the lambda needs this effectively final copy;
            // finalCatId1 serves the same purpose below.
            String finalCatId = catId;
            NovelApp.getExecutor().execute(() -> {
                addToFavorites(checkedItems, finalCatId, recentSyncable);
            });

        } else {
            if (selectedData == null) return;
            RecentReadingData data = selectedData;

            String finalCatId1 = catId;
            NovelApp.getExecutor().execute(() -> {
                insertFavorite(recentSyncable, data, finalCatId1);
            });
        }
    }

    void archiveSelectedItems() {
        List<RecentReadingData> checkedItems = getCheckedItems();
        if (prefs.isFinishActionModeAfterAction()) finishActionMode();

        NovelApp.getExecutor().execute(() -> {
            archiveSelected(checkedItems);
        });
    }

    /**
     * Also records the item as selectedData, making it the target of later delete or
     * add-to-category calls made outside action mode.
     */
    void scrollToItem(int index, RecentReadingData data) {
        selectedData = data;
        scrollToEvent.setValue(index);
    }

    /**
     * In action mode a tap toggles selection; otherwise it emits a view event for the item.
     */
    public void onItemClick(RecentReadingData item) {
        if (isActionMode()) {
            toggleSelection(item);
        } else {
            viewEvent.setValue(item);
        }
    }

    /**
     * Long clicks are ignored in action mode and otherwise emit an edit event.
     */
    public void onItemLongClick(RecentReadingData item) {
        if (isActionMode()) return;
        editEvent.setValue(item);
    }

    void updateSelectedFavoriteFlags(boolean isSubscribed) {
        List<RecentReadingData> checkedItems = getCheckedItems();
        if (prefs.isFinishActionModeAfterAction()) finishActionMode();

        NovelApp.getExecutor().execute(() -> {
            updateFavoriteFlags(checkedItems, isSubscribed);
        });
    }

    @Override
    protected void onInit() {
        super.onInit();

        // When the key is absent, searchMode stays false and the screen shows the normal recent
        // list.
        if (getSavedStateHandle().contains("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH")) {
            searchMode = (Boolean) getSavedStateHandle().get("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH");
        }

        // init list_enabled value
        listEnabled.setValue(prefs.isListEnabled());

        // Search mode maps each query change to a search. The normal list maps the refresh
        // trigger, which first yields nothing and then the recents once true is posted.
        if(searchMode) {
            emptyMessage.setValue(getString(R.string.frag_recent_reading_textview_msg_no_recent_readings_related));
            resultSource = Transformations.switchMap(searchQuery, this::searchRecentReadings);
        } else {
            emptyMessage.setValue(getString(R.string.frag_recent_reading_textview_msg_no_recent_readings));
            resultSource = Transformations.switchMap(refreshTrigger, this::loadRecentReadings);
        }
    }

    /**
     * Built lazily, once, and relies on onInit having set resultSource first. Only the normal
     * list shows the loading panel; search mode waits for a query instead.
     */
    LiveData<List<RecentReadingData>> getResults() {
        if (results == null) {
            results = new MediatorLiveData<>();
            results.addSource(resultSource, this::onResultsLoaded);

            if (!searchMode) {
                loading.setValue(true);
                empty.setValue(false);
                // Loading is set true here. About 350 ms later, finishLoadingDelayed posts true to
                // refreshTrigger, which makes the recents start loading.
                NovelApp.getExecutor().execute(this::finishLoadingDelayed);
            }
        }

        return results;
    }

    /**
     * Batch insert used by addToFavorites, through the favorite DAO's restoreFavorites.
     */
    private void insertFavorites(boolean syncable, List<Favorite> favorites) {
        localDatabase.favoriteDao().restoreFavorites(syncable, favorites);
    }

    /**
     * Single insert used outside action mode. Unlike the batch path, it also passes the item's
     * favAuthor.
     */
    private void insertFavorite(boolean syncable, RecentReadingData data, String catId) {
        localDatabase.favoriteDao().addFavorite(syncable, data.host, data.name, data.url, data.favAuthor, catId);
    }

    /**
     * Runs on the executor, queued by clearAllRecentReadings.
     */
    private void clearRecentReadingsNow() {
        localDatabase.recentReadingDao().clearAll();
    }

    /**
     * True while at least one local item is selected. Local items also make isFavedOnly false.
     */
    boolean hasLocalItems() {
        return localCount > 0;
    }

    boolean isSearchMode() {
        return searchMode;
    }

    void clearAllRecentReadings() {
        NovelApp.getExecutor().execute(this::clearRecentReadingsNow);
    }

    void setSearchQuery(String query) {
        searchQuery.setValue(query);
    }

    void setListEnabled(boolean enabled) {
        listEnabled.setValue(enabled);
    }

    LiveData<List<ArchiveWork.ArchiveData>> getArchiveEvent() {
        return archiveEvent;
    }

    RecentReadingData getSelectedData() {
        return selectedData;
    }

    LiveData<Integer> getScrollToEvent() {
        return scrollToEvent;
    }

    LiveData<RecentReadingData> getViewEvent() {
        return viewEvent;
    }

    LiveData<RecentReadingData> getEditEvent() {
        return editEvent;
    }

    @Override
    public String getItemKey(RecentReadingData item) {
        // a row's binding asks before its item is set
        return item == null ? null : item.url;
    }

    LiveData<Void> getDeletedEvent() {
        return deletedEvent;
    }

    @Override
    protected List<RecentReadingData> getItems() {
        return results.getValue();
    }

    public LiveData getEmptyMessage() {
        return emptyMessage;
    }

    public LiveData getSearchQuery() {
        return searchQuery;
    }

    public LiveData getListEnabled() {
        return listEnabled;
    }

    public LiveData getLoading() {
        return loading;
    }

    public LiveData getEmpty() {
        return empty;
    }

    /**
     * Each menu check needs a faved-only selection. With one local and two faved items selected,
     * localCount is 1, so this is false even when withChapterCount is 2.
     */
    boolean hasWithChapter() {
        return isFavedOnly() && withChapterCount > 0;
    }

    boolean hasCompleted() {
        return isFavedOnly() && completedCount > 0;
    }

    boolean hasOngoing() {
        return isFavedOnly() && ongoingCount > 0;
    }

    /**
     * True only when the selection holds faved items and no local or other items. For example, a
     * selection of three faved items gives favedCount 3 with localCount and otherCount 0, so it
     * returns true.
     */
    boolean isFavedOnly() {
        return !hasLocalItems() && otherCount <= 0 && favedCount > 0;
    }

    boolean hasSubscribed() {
        return isFavedOnly() && subscribedCount > 0;
    }

}
