/*
 * Backs a notes list screen that runs in either browse mode or search mode, chosen by saved-state
 * arguments in onInit. In each mode a switchMap over reloadTrigger or searchQuery yields a DAO
 * query, and getResultList wraps that query in a mediator that feeds applyResults. applyResults
 * then updates loading, empty and the list together. Clicks, long clicks and dialog requests go
 * out through single-shot events, and selectedNote carries the chosen row from the dialog request
 * to the later confirm call. Deletes and category copies run on the disk executor and pass a sync
 * flag built from the sync-item preferences to the DAOs.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.DLNovel;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.ReadNoteData;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.share.viewmodel.ActionModeViewModel;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

/**
 * Multi-selection comes from ActionModeViewModel, which reads the rows through getItems and keys
 * them through getItemKey.
 */
public class NotesFragVM extends ActionModeViewModel<ReadNoteData> {

    // ===== Live data =====
    private final MutableLiveData loading = new MutableLiveData(Boolean.FALSE);
    private final MutableLiveData empty = new MutableLiveData(Boolean.FALSE);
    private final MutableLiveData emptyMessage = new MutableLiveData<>();
    private final MutableLiveData settingFlag = new MutableLiveData(Boolean.FALSE);
    private final MutableLiveData sortInfo = new MutableLiveData(null);

    // Browse mode
    private final MutableLiveData reloadTrigger = new MutableLiveData(Boolean.FALSE);

    // Search mode
    private final MutableLiveData searchQuery = new MutableLiveData<>();

    // UI events
    private final SingleLiveEvent clickEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent detailEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent intentEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent updatedEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent editDialogEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent deleteDialogEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent positionEvent = new SingleLiveEvent<>();

    // Repositories / services
    private final MyDatabase notesDb;
    private final MyDatabase novelsDb;
    private final SyncHelper syncHelper;
    private final PrefsHelper prefs;

    // ===== Internal state =====
    private MediatorLiveData resultList;
    /**
     * Set in onInit from a switchMap over searchQuery or reloadTrigger, so onInit must run before
     * getResultList.
     */
    private LiveData sourceData;

    private int myNovelsIndex;
    private boolean searchMode;
    /**
     * Written by selectAt, showEditDialog and showDeleteDialog, and read by confirmDelete and
     * moveToCategory outside action mode.
     */
    private ReadNoteData selectedNote;

    public NotesFragVM(Application application, MyDatabase notesDb, MyDatabase novelsDb, SyncHelper syncHelper, PrefsHelper prefs) {
        super(application);
        this.notesDb = notesDb;
        this.novelsDb = novelsDb;
        this.syncHelper = syncHelper;
        this.prefs = prefs;
    }

    // ===== Live data accessors =====
    public LiveData getEmptyState() {
        return empty;
    }

    public LiveData getLoading() {
        return loading;
    }

    public LiveData getEmptyMessage() {
        return emptyMessage;
    }

    public LiveData getSettingFlag() {
        return settingFlag;
    }

    public LiveData getSortInfo() {
        return sortInfo;
    }

    public LiveData getSearchQuery() {
        return searchQuery;
    }

    public LiveData<ReadNoteData> getClickEvent() {
        return clickEvent;
    }

    public LiveData<Intent> getIntentEvent() {
        return intentEvent;
    }

    LiveData<Void> getUpdatedEvent() {
        return updatedEvent;
    }

    LiveData<ReadNoteData> getDetailEvent() {
        return detailEvent;
    }

    LiveData<Integer> getPositionEvent() {
        return positionEvent;
    }

    LiveData<Void> getEditDialogEvent() {
        return editDialogEvent;
    }

    LiveData<Void> getDeleteDialogEvent() {
        return deleteDialogEvent;
    }

    ReadNoteData getSelectedNote() {
        return selectedNote;
    }

    public LiveData<List<ReadNoteData>> getResultList() {
        if (resultList == null) {
            resultList = new MediatorLiveData();
            // Each list emitted by the current DAO query goes through applyResults, so loading,
            // empty and the list change together.
            resultList.addSource(sourceData, result -> applyResults((List<ReadNoteData>) result));
            // Only browse mode starts a load here; search mode waits until setSearchQuery supplies
            // text.
            if (!searchMode) {
                loading.setValue(true);
                NovelApp.getBackgroundExecutor().execute(this::loadAfterDelay);
            }
        }
        return resultList;
    }

    public boolean matchesMyNovelsIndex(int myNovelsIndex) {
        return this.myNovelsIndex == myNovelsIndex;
    }

    public boolean isBrowseMode() {
        return !searchMode;
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Both arguments must be in the saved state, because unboxing a missing value into the
        // primitive fields throws NullPointerException.
        searchMode = (Boolean) getSavedStateHandle().get("ARGUMENT_IS_SEARCH");
        myNovelsIndex = (Integer) getSavedStateHandle().get("ARGUMENT_MY_NOVELS_IDX");

        settingFlag.setValue(prefs.isShowCover());

        if (searchMode) {
            emptyMessage.setValue(getString(R.string.frag_notes_label_no_related_notes));
            // Each new query swaps the DAO source; a blank query yields no source, so nothing is
            // emitted.
            sourceData = Transformations.switchMap(searchQuery, s -> searchNotes((String) s));
        } else {
            emptyMessage.setValue(getString(R.string.frag_notes_label_empty_notes));
            sourceData = Transformations.switchMap(reloadTrigger, b -> loadNotes((Boolean) b));
        }

        // This runs last so the sort label matches the same preferences the queries use.
        updateSortInfo();
    }

    // ===== Setters =====
    public void postIntent(Intent intent) {
        intentEvent.setValue(intent);
    }

    public void setSearchQuery(String query) {
        searchQuery.setValue(query);
    }

    // ===== UI refresh helpers =====
    public void refreshSettingFlag() {
        Boolean currentFlag = (Boolean) settingFlag.getValue();
        boolean latestFlag = prefs.isShowCover();
        // The flag is set only when it is unset or differs from the preference, which keeps
        // observers from being notified with an unchanged value.
        if (currentFlag == null || latestFlag != currentFlag) {
            settingFlag.setValue(latestFlag);
        }
    }

    void refresh() {
        updateSortInfo();

        // Setting false makes loadNotes clear the list and show no empty state. After the 350 ms
        // delay, true re-runs the sorted query with the current sort preferences.
        reloadTrigger.setValue(false);
        loading.setValue(true);

        NovelApp.getBackgroundExecutor().execute(this::refreshAfterDelay);
    }

    // ===== Actions =====
    public void showDetail(ReadNoteData note) {
        // In action mode a tap toggles selection, so the detail view is not opened.
        if (isActionMode()) {
            return;
        }
        detailEvent.setValue(note);
    }

    public void handleClick(ReadNoteData note) {
        if (isActionMode()) {
            toggleSelection(note);
        } else {
            clickEvent.setValue(note);
        }
    }

    public boolean onItemLongClick(ReadNoteData item) {
        // A long click always toggles selection and returns true to mark the click as handled.
        toggleSelection(item);
        return true;
    }

    void selectAt(int pos, ReadNoteData note) {
        selectedNote = note;
        positionEvent.setValue(pos);
    }

    void showEditDialog(ReadNoteData note) {
        selectedNote = note;
        editDialogEvent.sendEmpty();
    }

    void showDeleteDialog(ReadNoteData note) {
        selectedNote = note;
        deleteDialogEvent.sendEmpty();
    }

    public void removeAllSelected() {
        List<ReadNoteData> items = getCheckedItems();
        NovelApp.getDiskExecutor().execute(() -> removeNotes(items));
    }

    public void confirmDelete() {
        if (isActionMode()) {
            List<ReadNoteData> items = getCheckedItems();
            // The checked items are read first, and the selection is then cleared only if the
            // preference asks for it.
            if (prefs.isUnselectedAfterOp()) {
                clearSelection();
            }
            NovelApp.getDiskExecutor().execute(() -> deleteSelectedNotes(items));
        } else {
            // Outside action mode the target is the note stored earlier by showDeleteDialog or one
            // of its siblings; if none is stored, nothing happens.
            ReadNoteData note = selectedNote;
            if (note == null) {
                return;
            }
            NovelApp.getDiskExecutor().execute(() -> deleteNote(note));
        }
    }

    public void moveToCategory(String cat) {
        if (isActionMode()) {
            List<ReadNoteData> items = getCheckedItems();
            if (prefs.isUnselectedAfterOp()) {
                clearSelection();
            }
            // the default category is stored without a category id
            final String categoryId = "19790320".equals(cat) ? null : cat;
            NovelApp.getDiskExecutor().execute(() -> copyListToCategory(items, categoryId));
        } else {
            ReadNoteData note = selectedNote;
            if (note == null) {
                return;
            }
            // Same category-id mapping as the action-mode branch, applied to the single stored
            // note.
            final String categoryId = "19790320".equals(cat) ? null : cat;
            NovelApp.getDiskExecutor().execute(() -> copyNoteToCategory(note, categoryId));
        }
    }

    // ===== Results =====
    private void applyResults(List<ReadNoteData> results) {
        loading.setValue(Boolean.FALSE);
        resultList.setValue(results);
        // A null list and an empty list both count as empty, so the empty-state view shows for
        // either.
        empty.setValue(results == null || results.isEmpty());
        onItemsLoaded(results);
    }

    // ===== Refresh timing =====
    private void refreshAfterDelay() {
        // Runs on the background executor, so it sleeps off the main thread and uses postValue to
        // reach the main thread.
        SystemClock.sleep(350L);
        reloadTrigger.postValue(true);
    }

    // ===== Loading / deleting notes =====
    private void loadAfterDelay() {
        SystemClock.sleep(350L);
        reloadTrigger.postValue(true);
    }

    private LiveData searchNotes(String query) {
        // A null query or one that is only whitespace, such as "  ", counts as blank. It clears
        // the list and hides the empty state instead of querying.
        if (query == null || query.trim()
                .length() == 0) {
            empty.setValue(Boolean.FALSE);
            resultList.setValue(null);

            return null;
        }

        int sort = prefs.getNotesSort();
        int sortDirection = prefs.getNotesSortOrder();
        return notesDb.readNoteDao().searchNotes(query, sort, sortDirection);
    }

    private LiveData loadNotes(Boolean force) {
        // False is the reset state that refresh sets; only true queries the DAO.
        if (!force) {
            empty.setValue(Boolean.FALSE);
            resultList.setValue(null);
            return null;
        }

        int sort = prefs.getNotesSort();
        int sortDirection = prefs.getNotesSortOrder();
        return notesDb.readNoteDao().getSortedNotes(sort, sortDirection);
    }

    private void removeNotes(List<ReadNoteData> items) {
        // Runs on the disk executor. Each checked note's noteId is collected, and all of them are
        // marked deleted in one DAO call.
        List<Long> ids = new ArrayList(items.size());
        for (ReadNoteData item : items) {
            ids.add(item.noteId);
        }

        Set syncOption = prefs.getSyncItems();
        boolean syncNow = syncHelper.hasSyncedId15(syncOption);
        notesDb.readNoteDao()
                .setNotesDeleted(syncNow, ids);

        // The snackbar count is the number of checked items, for example "3" when three rows were
        // selected.
        String msg = getString(R.string.frag_notes_snack_bar_msg_remove_selected_notes_done, items.size());
        showSnackbar(msg);

        // Selection is cleared after removal whatever the isUnselectedAfterOp pref says (on the
        // main thread: this runs on the disk executor).
        NovelApp.mainExecutor().execute(this::clearSelection);
    }

    private void deleteSelectedNotes(List<ReadNoteData> items) {
        // Only items whose isDeleted() returns true add their favId to the favorite deletion.
        List<Integer> ids = new ArrayList<>();
        for (ReadNoteData item : items) {
            if (item.isDeleted()) {
                ids.add(item.favId);
            }
        }

        Set syncOption = prefs.getSyncItems();
        boolean syncNow = syncHelper.hasSyncedId11(syncOption);
        notesDb.favoriteDao()
                .setDeletedByIds(syncNow, ids);

        // Cache cleanup needs both the preference and a download folder. Each resolved chapter
        // path contributes its last segment, so "/dl/site/book.txt" gives "book.txt". Items whose
        // path resolves to null are skipped.
        if (prefs.isFavClearCache()) {
            String folder = prefs.getDownloadFolder();
            if (folder != null) {
                List<DLNovel> dlIds = new ArrayList<>();
                List<String> names = new ArrayList<>();

                for (ReadNoteData item : items) {
                    String chapterName = IOUtils.getChapterPath(getApplication(), folder, item.host, item.name, item.url);
                    if (chapterName == null) {
                        continue;
                    }

                    File file = new File(chapterName);

                    DLNovel id = new DLNovel();
                    id.path = file.getName();
                    id.host = item.host;
                    id.name = item.name;
                    id.url = item.url;

                    dlIds.add(id);
                    names.add(id.path);
                }
                // The download tables change and updatedEvent fires only when at least one path
                // resolved. postValue is used because this runs off the main thread.
                if (!dlIds.isEmpty()) {
                    notesDb.dlNovelDao()
                            .deleteNameList(names);
                    novelsDb.dlNovelDao()
                            .addNovels(dlIds);

                    updatedEvent.postValue(null);
                }
            }
        }
    }

    private void deleteNote(ReadNoteData item) {
        // If no favorite exists for the note's favId, the method returns before marking anything
        // deleted or touching the cache.
        Favorite favorite = notesDb.favoriteDao()
                .findFavoriteById(item.favId);
        if (favorite == null) {
            return;
        }

        Set syncOption = prefs.getSyncItems();
        boolean syncNow = syncHelper.hasSyncedId11(syncOption);
        notesDb.favoriteDao()
                .setDeletedById(syncNow, item.favId);

        if (prefs.isFavClearCache()) {
            String folder = prefs.getDownloadFolder();
            if (folder != null) {
                // The path is built from the stored favorite's host, name and url, not from the
                // note's own fields.
                String chapterName = IOUtils.getChapterPath(getApplication(), folder, favorite.host, favorite.name, favorite.url);
                if (chapterName == null) {
                    return;
                }

                File file = new File(chapterName);
                String fileName = file.getName();

                notesDb.dlNovelDao()
                        .deleteNames(fileName);
                // The file name is removed from the notes database's download table and re-added
                // in the novels database under the favorite's details.
                novelsDb.dlNovelDao()
                        .addNovelNow(favorite.name, favorite.url, favorite.host, fileName, null);

                updatedEvent.postValue(null);
            }
        }
    }

    private void copyListToCategory(List<ReadNoteData> items, String catId) {
        List<Favorite> favs = new ArrayList<>(items.size());
        // Deleted items are skipped, and each remaining item becomes a new Favorite in the target
        // category. A null catId means the default category.
        for (ReadNoteData item : items) {
            if (item.isDeleted()) {
                continue;
            }

            Favorite fav = new Favorite();
            fav.host = item.host;
            fav.name = item.name;
            fav.url = item.url;
            fav.catId = catId;
            favs.add(fav);
        }

        Set syncOption;
        boolean syncNow;
        syncOption = prefs.getSyncItems();
        syncNow = syncHelper.hasSyncedId11(syncOption);

        notesDb.favoriteDao()
                .restoreFavorites(syncNow, favs);
    }

    private void copyNoteToCategory(ReadNoteData item, String catId) {
        Set syncOption = prefs.getSyncItems();
        boolean syncNow = syncHelper.hasSyncedId11(syncOption);

        // A single note goes through addFavorite, not through the batch restoreFavorites call used
        // for lists.
        notesDb.favoriteDao()
                .addFavorite(syncNow, item.host, item.name, item.url, null, catId);
    }

    @Override
    protected List getItems() {
        // The base class reads the rows from here. The value is null before the first load and
        // after a reset or a blank search.
        return (List) resultList.getValue();
    }

    @Override
    public String getItemKey(ReadNoteData item) {
        // Keys are the note id as a decimal string, so noteId 42 gives "42".
        return item == null ? null : Long.toString(item.noteId); // a row's binding asks before its item is set
    }

    public boolean hasNotDeleted() {
        // Returns true as soon as any checked item is not deleted; an empty selection returns
        // false.
        List<ReadNoteData> items = getCheckedItems();
        for (ReadNoteData item : items) {
            if (!item.isDeleted()) {
                return true;
            }
        }
        return false;
    }

    private void updateSortInfo() {
        // Both preference values are used as indexes into the two string arrays and must be in
        // range. For example, sort 2 and order 1 pick the third sorting label and the second order
        // label.
        int sortIdx = prefs.getNotesSort();
        int sortOrder = prefs.getNotesSortOrder();

        String[] sortArray = getApplication().getResources()
                .getStringArray(R.array.frag_notes_options_sorting);
        String[] sortOrderArray = getApplication().getResources()
                .getStringArray(R.array.label_options_sorting_order);
        sortInfo.setValue(getString(R.string.label_sort_order_info, sortArray[sortIdx], sortOrderArray[sortOrder]));
    }
}
