/*
 * Holds the state behind the notes list and runs one of two loading modes chosen by the search
 * argument. In search mode each searchQuery value is switched to a database search. In list mode
 * reloadTrigger is switched: false clears the list, and true queries all notes in the saved sort
 * order. Whichever source is in use feeds notesData through applyNotes, which also updates the
 * loading and empty flags and the inherited selection items. Database writes run on the database
 * executor, and reload delays run on the background executor. Dialogs, edit requests and intents
 * leave through one-shot SingleLiveEvents that the fragment consumes. onInit must run before
 * getNotes, because getNotes attaches sourceNotes, which onInit assigns.
 */
package tw.mivetra.easyreader.ui.mynovels.note;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.ReadNoteWithAlias;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.viewmodel.ActionModeViewModel;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class ListNotesFragmentViewModel extends ActionModeViewModel<ReadNoteWithAlias> {

    private final boolean isSearch;

    private final MutableLiveData<Boolean> isLoading;

    private final MutableLiveData<Boolean> isEmpty;

    private final MutableLiveData<String> emptyMessage;

    /**
     * Last known favorites-only preference; refreshPrefFlag writes to it only when the stored
     * preference differs.
     */
    private final MutableLiveData<Boolean> prefFlag;

    private final MutableLiveData<String> sortingLabel;

    /**
     * Reload switch used in list mode: false clears the list and true runs the query again.
     */
    private final MutableLiveData<Boolean> reloadTrigger;

    private final MutableLiveData<String> searchQuery;

    private final SingleLiveEvent<ReadNoteWithAlias> editNoteEvent;

    private final SingleLiveEvent<Intent> intentEvent;

    private final SingleLiveEvent<Bundle> confirmDialogEvent;

    private final SingleLiveEvent<Bundle> choiceDialogEvent;

    /**
     * Created on the first call to getNotes and reused after that; it is null until then.
     */
    private MediatorLiveData<List<ReadNoteWithAlias>> notesData;

    private LiveData<List<ReadNoteWithAlias>> sourceNotes;

    private final int myNovelsIdx;

    public ListNotesFragmentViewModel(Context context, Bundle args) {
        super(context);
        isLoading = new MutableLiveData<>(false);
        isEmpty = new MutableLiveData<>(false);
        emptyMessage = new MutableLiveData<>();
        prefFlag = new MutableLiveData<>(false);
        sortingLabel = new MutableLiveData<>(null);
        reloadTrigger = new MutableLiveData<>(false);
        searchQuery = new MutableLiveData<>();
        editNoteEvent = new SingleLiveEvent<>();
        intentEvent = new SingleLiveEvent<>();
        confirmDialogEvent = new SingleLiveEvent<>();
        choiceDialogEvent = new SingleLiveEvent<>();
        isSearch = args.getBoolean("ARGUMENT_IS_SEARCH");
        myNovelsIdx = args.getInt("ARGUMENT_MY_NOVELS_IDX");
    }

    /**
     * Notes that already have a bookmark are skipped, so only new favorites are inserted.
     */
    private void saveFavorites(List<ReadNoteWithAlias> items) {
        List<Favorite> favorites = new ArrayList<>(items.size());
        for (ReadNoteWithAlias item : items) {
            if (item.hasBookmark()) {
                continue;
            }
            Favorite favorite = new Favorite();
            favorite.host = item.host;
            favorite.name = item.name;
            favorite.url = item.url;
            favorites.add(favorite);
        }
        MyDatabase.getInstance(getContext()).favoriteDao().insertAll(getContext(), favorites);
    }

    private void insertNote(ReadNoteWithAlias note) {
        MyDatabase.getInstance(getContext()).favoriteDao().insert(getContext(), note.host, note.name, note.url, null);
    }

    /**
     * Clears loading before it publishes, then reports the list as empty for both null and
     * zero-length results.
     */
    private void applyNotes(List<ReadNoteWithAlias> notes) {
        isLoading.setValue(false);
        notesData.setValue(notes);
        isEmpty.setValue(notes == null || notes.isEmpty());
        updateItems(notes);
    }

    // Short delay before triggering the initial load
    private void postponeLoadingDone() {
        // Runs on the background executor, so the trigger is set with postValue rather than
        // setValue.
        SystemClock.sleep(350);
        reloadTrigger.postValue(true);
    }

    private LiveData<List<ReadNoteWithAlias>> searchNotes(String query) {
        // A blank or whitespace-only query clears the list and returns no source, so no search
        // runs and the no-results state is not shown.
        if (query == null || query.trim().length() == 0) {
            isEmpty.setValue(false);
            notesData.setValue(null);
            return null;
        }
        int sorting = PrefsUtils.getSortingOrder(getContext());
        return MyDatabase.getInstance(getContext()).getNoteDao().querySearch(query, sorting);
    }

    private LiveData<List<ReadNoteWithAlias>> loadAllNotes(Boolean isFavOnly) {
        // The parameter is the reloadTrigger value. False clears the list without marking it empty
        // and returns no source; only true queries notes.
        if (!isFavOnly) {
            isEmpty.setValue(false);
            notesData.setValue(null);
            return null;
        }
        int sorting = PrefsUtils.getSortingOrder(getContext());
        return MyDatabase.getInstance(getContext()).getNoteDao().queryAll(sorting);
    }

    private void removeNote(ReadNoteWithAlias item) {
        MyDatabase.getInstance(getContext()).favoriteDao().deleteByPath(getContext(), item.url);
    }

    /**
     * The snackbar count is the number of notes passed in; deleting 3 selected notes formats the
     * message with 3.
     */
    private void deleteNotesByIds(List<ReadNoteWithAlias> items) {
        List<Long> ids = new ArrayList<>(items.size());
        for (ReadNoteWithAlias item : items) {
            ids.add(item.id);
        }
        MyDatabase.getInstance(getContext()).getNoteDao().deleteByIds(getContext(), ids);
        showMessage(getFormattedString(R.string.list_notes_snackbar_msg_remove_selected_notes_done, items.size()));
        refreshData();
    }

    /**
     * Only bookmarked notes contribute a url, so plain notes in the selection are ignored.
     */
    private void removeFavorites(List<ReadNoteWithAlias> items) {
        List<String> paths = new ArrayList<>();
        for (ReadNoteWithAlias item : items) {
            if (!item.hasBookmark()) {
                continue;
            }
            paths.add(item.url);
        }
        MyDatabase.getInstance(getContext()).favoriteDao().deleteByPaths(getContext(), paths);
    }

    private void postponeRefreshDone() {
        SystemClock.sleep(350);
        reloadTrigger.postValue(true);
    }

    private void updateSortingLabel() {
        int sorting = PrefsUtils.getSortingOrder(getContext());
        // The stored sorting order indexes the options array directly; order 1 picks the second
        // label. The stored value must therefore lie within the array.
        String[] options = getContext().getResources().getStringArray(R.array.sorting_order_options);
        sortingLabel.setValue(getFormattedString(R.string.list_notes_label_sorting_order, options[sorting]));
    }

    public void refreshPrefFlag() {
        Boolean favFlag = prefFlag.getValue();
        boolean favPref = PrefsUtils.isFavoritesOnly(getContext());
        // A null current value counts as a change, so the first call always sets the flag.
        if (favFlag != null && favPref == favFlag) {
            return;
        }
        prefFlag.setValue(favPref);
    }

    @Override
    public String getItemKey(ReadNoteWithAlias item) {
        return Long.toString(item.id);
    }

    @Override
    protected void onInit() {
        super.onInit();

        prefFlag.setValue(PrefsUtils.isFavoritesOnly(getContext()));

        if (isSearch) {
            emptyMessage.setValue(getString(R.string.list_notes_label_no_related_notes));
            // switchMap reruns the search each time the query changes and drops the previous
            // query's LiveData.
            sourceNotes = Transformations.switchMap(searchQuery, this::searchNotes);
        } else {
            emptyMessage.setValue(getString(R.string.list_notes_label_empty_notes));
            sourceNotes = Transformations.switchMap(reloadTrigger, this::loadAllNotes);
        }

        updateSortingLabel();
    }

    void reloadSorted() {
        updateSortingLabel();
        // Setting false first clears the list through loadAllNotes. The delayed true then
        // re-queries with the newly saved order.
        reloadTrigger.setValue(false);
        isLoading.setValue(true);
        NovelApp.getBackgroundExecutor().execute(this::postponeRefreshDone);
    }

    public void addSelectedToFavorites() {
        // The selection is captured on the calling thread before the background write runs.
        List<ReadNoteWithAlias> selected = getSelectedItems();
        NovelApp.getDatabaseExecutor().execute(() -> saveFavorites(selected));
        refreshData();
    }

    public void confirmRemoveSelected() {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(ListNotesFragment.removeNotesEvent);
        String msg = getFormattedString(R.string.list_notes_confirm_msg_remove_selected_notes, getSelectedCount());
        builder.setMessage(msg);
        confirmDialogEvent.setValue(builder.build());
    }

    public LiveData<List<ReadNoteWithAlias>> getNotes() {
        // Only the first call wires the source. In list mode that call also shows loading and
        // schedules the delayed trigger that starts the first query.
        if (notesData == null) {
            notesData = new MediatorLiveData<>();
            notesData.addSource(sourceNotes, this::applyNotes);

            if (!isSearch) {
                isLoading.setValue(true);
                NovelApp.getBackgroundExecutor().execute(this::postponeLoadingDone);
            }
        }
        return notesData;
    }

    public LiveData<Boolean> getLoading() {
        return isLoading;
    }

    public LiveData<Boolean> getEmpty() {
        return isEmpty;
    }

    public LiveData<String> getEmptyMessage() {
        return emptyMessage;
    }

    public LiveData<String> getSortingLabel() {
        return sortingLabel;
    }

    public LiveData<String> getSearchQuery() {
        return searchQuery;
    }

    public LiveData<Boolean> getPrefFlag() {
        return prefFlag;
    }

    /**
     * Returns false for an empty selection, so the action menu then offers removing favorites.
     */
    public boolean hasNonFavoriteSelected() {
        for (ReadNoteWithAlias item : getSelectedItems()) {
            if (!item.hasBookmark()) {
                return true;
            }
        }
        return false;
    }

    public boolean isMyNovelsIdx(int idx) {
        return myNovelsIdx == idx;
    }

    public boolean canShowOptionsMenu() {
        return !isSearch;
    }

    public SingleLiveEvent<ReadNoteWithAlias> getEditNoteEvent() {
        return editNoteEvent;
    }

    public void onNoteClick(ReadNoteWithAlias note) {
        // In action mode a tap changes the selection instead of opening the editor.
        if (isActionMode()) {
            toggleSelection(note);
            return;
        }

        editNoteEvent.setValue(note);
    }

    public boolean onNoteLongClick(ReadNoteWithAlias note) {
        toggleSelection(note);
        return true;
    }

    public SingleLiveEvent<Intent> getIntentEvent() {
        return intentEvent;
    }

    public void postIntent(Intent intent) {
        intentEvent.setValue(intent);
    }

    public void saveNote(ReadNoteWithAlias note) {
        NovelApp.getDatabaseExecutor().execute(() -> insertNote(note));
    }

    public void removeNoteAsync(ReadNoteWithAlias note) {
        NovelApp.getDatabaseExecutor().execute(() -> removeNote(note));
    }

    @Override
    protected List<ReadNoteWithAlias> getCurrentItems() {
        // Null before getNotes has run, and whenever the list has been cleared.
        return notesData.getValue();
    }

    public void deleteSelectedNotes() {
        List<ReadNoteWithAlias> selected = getSelectedItems();
        NovelApp.getDatabaseExecutor().execute(() -> deleteNotesByIds(selected));
    }

    public void unfavoriteSelected() {
        List<ReadNoteWithAlias> selected = getSelectedItems();
        NovelApp.getDatabaseExecutor().execute(() -> removeFavorites(selected));
        refreshData();
    }

    void showSortDialog() {
        int selected = PrefsUtils.getSortingOrder(getContext());
        String[] options = getContext().getResources().getStringArray(R.array.sorting_order_options);

        ChoiceDialog.Builder builder = new ChoiceDialog.Builder(ListNotesFragment.sortEvent, options);

        builder.setSelected(selected);

        choiceDialogEvent.setValue(builder.build());
    }

    public SingleLiveEvent<Bundle> getChoiceDialogEvent() {
        return choiceDialogEvent;
    }

    public SingleLiveEvent<Bundle> getConfirmDialogEvent() {
        return confirmDialogEvent;
    }

    /**
     * In search mode each new value starts a new database search through switchMap.
     */
    public void setSearchQuery(String query) {
        searchQuery.setValue(query);
    }
}
