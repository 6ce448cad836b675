/*
 * View model behind a chapter list. It exposes loading, busy, error, pagination, title and
 * display-setting state as LiveData, and routes item clicks either to multi-select or to a single
 * selection plus an action event. A search stores the list and query, runs the subclass's
 * filterChapters on the background executor, and hands the hit positions back on the main thread.
 * Results from an older search are dropped there. positionEvent then carries an index into those
 * hits, which moveSelection steps through with wraparound.
 */
package tw.mivetra.easyreader.ui.novel;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.ui.share.viewmodel.ActionModeViewModel;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public abstract class BaseChaptersFragVM<T> extends ActionModeViewModel<T> {

    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(true);
    private final MutableLiveData<Boolean> busy = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> hasError = new MutableLiveData<>(false);
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>(null);
    private final MutableLiveData<Boolean> chapterNumberVisible = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> chapterDateVisible = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> hasMore = new MutableLiveData<>(true);
    /**
     * Keyed by getItemKey; values are always true. markSelected changes the current map and sets
     * it again so observers are notified.
     */
    private final MutableLiveData<Map<String, Boolean>> selectedChapters = new MutableLiveData<>(new HashMap<>());
    private final MutableLiveData<String> title = new MutableLiveData<>();
    /**
     * Index into positions of the current hit, or -1 when there are no hits or the search was
     * cleared.
     */
    private final SingleLiveEvent<Integer> positionEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Object> actionEvent = new SingleLiveEvent<>();
    /**
     * List positions of matches, in the order filterChapters produced them; written only on the
     * main thread.
     */
    private final List<Integer> positions = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<?> searchList;
    private String searchQuery;
    private boolean actionModeActive = false;

    protected final MyDatabase database;
    protected final PrefsHelper prefs;

    public BaseChaptersFragVM(@NonNull Application app, MyDatabase db, PrefsHelper prefs) {
        super(app);
        database = db;
        this.prefs = prefs;
    }

    /**
     * Subclass hook; returning true consumes a normal click before selection and the action event.
     */
    protected boolean tryHandleItem(Object chapter) {
        return false;
    }

    public final void onItemClicked(Object chapter) {
        // Clicks are ignored while setActionMode(true) is in effect. This flag is separate from
        // isActionMode().
        if (actionModeActive) { return; }
        // In multi-select a click toggles the item. Otherwise the item becomes the only selection
        // (reset true clears the others), then actionEvent fires with it.
        if (isActionMode()) { toggleSelection((T) chapter); } else {
            if (tryHandleItem(chapter)) { return; }
            if (!isSelected((T) chapter)) {
                markSelected(chapter,true);
            }
            actionEvent.setValue(chapter);
        }
    }

    protected boolean tryHandleLongItem(Object chapter) {
        return false;
    }

    public final boolean onItemLongClicked(Object chapter) {
        // A long click is always reported as consumed, even when it is ignored.
        if (actionModeActive) { return true; }
        if (!tryHandleLongItem(chapter)) {
            toggleSelection((T) chapter);
        }
        return true;
    }

    protected final void setLoading(boolean value) {
        loading.setValue(value);
    }

    public LiveData getLoading() {
        return loading;
    }

    protected final void setBusy(boolean value) {
        this.busy.setValue(value);
        // Starting busy work clears any previous error.
        if (value) { setError(null); }
    }

    public LiveData getBusy() {
        return busy;
    }

    private void runSearch(List<?> list, String query) {
        List<Integer> found = new ArrayList<>();
        filterChapters(list,query,found);
        // runSearch runs on the background executor, so positions is updated on the main thread.
        mainHandler.post(() -> {
            // Drops stale results: the list is compared by identity and the query by equals
            // against the latest search.
            if (list != searchList || !query.equals(searchQuery)) { return; }
            positions.clear();
            positions.addAll(found);
            // A non-empty result selects the first hit, index 0.
            if (positions.isEmpty()) {
                positionEvent.setValue(-1);
            } else {
                positionEvent.setValue(0);
            }
        });
    }

    void searchChapters(List<?> list, String terms) {
        // Old hits are cleared at once so they cannot be stepped through while the new search
        // runs.
        positions.clear();
        searchList = list;
        searchQuery = terms;
        // Null or blank terms end the search without running it and report "no hits" (-1).
        if (terms == null || terms.trim().length() == 0) {
            searchQuery = null;
            positionEvent.setValue(-1);
        } else {
            NovelApp.getBackgroundExecutor().execute(() -> runSearch(list,terms));
        }
    }

    protected abstract void filterChapters(List<?> list, String terms, List<Integer> filtered);

    int getPositionCount() {
        return positions.size();
    }

    int getPositionAt(int position) {
        return positions.get(position);
    }

    /**
     * Wraps around both ends. For example, with 3 hits, next from index 2 gives 3, which wraps to
     * 0; previous from 0 gives -1, which wraps to 2. With no value yet, next gives 0.
     */
    void moveSelection(boolean next) {
        if (positions.isEmpty()) { return; }
        Integer selected = positionEvent.getValue();
        int pos = selected != null ? selected : -1;
        pos = next ? pos + 1 : pos - 1;
        if (pos < 0) {
            pos = positions.size() - 1;
        } else if (pos >= positions.size()){
            pos = 0;
        }
        positionEvent.setValue(pos);
    }

    LiveData<Integer> getPositionEvent() {
        return positionEvent;
    }

    LiveData getActionEvent() {
        return actionEvent;
    }

    public LiveData getErrorMessage() {
        return errorMessage;
    }

    public LiveData getSelectedChapters() {
        return selectedChapters;
    }

    /**
     * With reset true, previously selected keys are removed before this one is added.
     */
    protected void markSelected(Object chapter, boolean reset) {
        Map<String, Boolean> selected = selectedChapters.getValue();
        if (null == selected) { selected = new HashMap<>(); }
        if (reset) { selected.clear(); }
        selected.put(getItemKey((T) chapter), true);
        this.selectedChapters.setValue(selected);
    }

    public LiveData getHasMore() {
        return hasMore;
    }

    public LiveData getHasError() {
        return hasError;
    }

    /**
     * setValue is only allowed on the main thread, so other threads use postValue. A null msg
     * clears the error flag.
     */
    protected final void setError(String msg) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hasError.setValue(msg != null);
            errorMessage.setValue(msg);
        } else {
            hasError.postValue(msg != null);
            errorMessage.postValue(msg);
        }
    }

    protected final void setHasMore(boolean moreData) {
        this.hasMore.setValue(moreData);
    }

    void reloadPrefs() {
        this.chapterNumberVisible.setValue(prefs.isShowReadlogOneOrThree());
        this.chapterDateVisible.setValue(prefs.isShowReadlogSecondOrThird());
    }

    public LiveData getChapterDateVisible() {
        return chapterDateVisible;
    }

    public LiveData getChapterNumberVisible() {
        return chapterNumberVisible;
    }

    /**
     * Turning the flag off also resets loading to true.
     */
    protected final void setActionMode(boolean active) {
        this.actionModeActive = active;
        if (!actionModeActive) { // reset loading
            this.setLoading(true);
        }
    }

    /**
     * Returns the click-blocking flag set by setActionMode, not the loading LiveData.
     */
    boolean isLoading() {
        return actionModeActive;
    }

    public LiveData getTitle() {
        return this.title;
    }

    void setTitle(String title) {
        this.title.setValue(title);
    }

    @Override
    protected void onSelectionCleared() {
        // Replaces the map with a new empty one instead of clearing the shared instance.
        selectedChapters.setValue(new HashMap<>());
    }

    @Override
    protected void onInit() {
        super.onInit();

        // Initial visibility comes from preferences; reloadPrefs repeats this after a pause.
        chapterNumberVisible.setValue(prefs.isShowReadlogOneOrThree());
        chapterDateVisible.setValue(prefs.isShowReadlogSecondOrThird());
    }

}
