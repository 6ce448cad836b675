/*
 * Exposes the download queue to the manager screen and runs queue actions. onInit builds
 * queryResult as a switchMap over refreshTrigger. getItems wraps that in a MediatorLiveData and
 * starts a delayed background refresh that sets the trigger to true, which makes loadItems choose
 * a DAO query. Item actions run on NovelApp's executor, and resume and retry post changedEvent
 * when rows were affected. Single-shot events carry item taps and menu choices between the list,
 * the bottom sheet and the screen.
 */
package tw.mivetra.easyreader.ui.main;

import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.List;

import kotlin.jvm.functions.Function1;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.data.DLQueueDao;
import tw.mivetra.easyreader.data.DLQueueData;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class DLMgrViewModel extends BaseViewModel {

    /**
     * These values come from the construction Bundle. A null novelUrl means the whole queue in
     * groups; otherwise only one novel is shown.
     */
    private final boolean fromActivity;
    private final DLQueueDao queueDao;
    private final String novelName;
    private final String novelUrl;
    private final MutableLiveData isLoading = new MutableLiveData<>(false);
    private final MutableLiveData isEmpty = new MutableLiveData<>(false);
    private final SingleLiveEvent activeItemEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent selectedItemEvent = new SingleLiveEvent<>();
    /**
     * The trigger starts as false, so the switchMap has no source and no query runs until
     * triggerRefresh posts true.
     */
    private final MutableLiveData refreshTrigger = new MutableLiveData<>(false);
    private final SingleLiveEvent changedEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent actionEvent = new SingleLiveEvent<>();
    private LiveData queryResult;
    private MediatorLiveData combinedResult;
    /**
     * Holds the entry a menu action applies to; publishAction stores it just before the action id
     * is emitted.
     */
    private DLQueueData pendingData;

    public DLMgrViewModel(Application application, Bundle args) {
        super(application);
        queueDao = MyDatabase.getInstance(application).dlQueueDao();
        novelName = args.getString("ARGUMENT_NOVEL_NAME");
        novelUrl = args.getString("ARGUMENT_NOVEL_URL");
        fromActivity = args.getBoolean("ARGUMENT_FROM_ACTIVITY", false);
    }

    /**
     * isEmpty follows each result here; getItems resets it to false before each load.
     */
    private void applyItems(List result) {
        combinedResult.setValue(result);
        isLoading.setValue(false);
        isEmpty.setValue(result == null || result.isEmpty());
    }

    private void triggerRefresh() {
        // Send to UI thread after a brief delay.
        SystemClock.sleep(350L);
        refreshTrigger.postValue(true);
    }

    private LiveData loadItems(Boolean refresh) {
        // switchMap treats a returned null as "no source", so a false trigger leaves the result
        // without a value.
        if (!refresh) return null;
        LiveData result;
        // With no novel URL, the grouped view from observeGroups is used; otherwise only the rows
        // for that URL are observed.
        if (novelUrl == null) {
            result = queueDao.observeGroups();
        } else {
            result = queueDao.observeByNovelUrl(novelUrl);
        }
        return result;
    }

    // ---------- Item menu actions (executed IO) ----------

    private void pauseItem(DLQueueData selectedData) {
        // Entries not marked done are handled by site id. Otherwise the target is the entry's
        // host, or the screen's novelUrl when the entry or its host is null; the three methods
        // below make the same choice. Unlike resume and retry, pause and remove post no
        // changedEvent.
        if (selectedData != null && !selectedData.isDone()) {
            queueDao.countPaused(selectedData.getSiteId());
        } else {
            String url;
            if (selectedData != null && selectedData.getHost() != null) {
                url = selectedData.getHost();
            } else {
                url = novelUrl;
            }
            queueDao.countPendingForNovel(url);
        }
    }

    private void removeItem(DLQueueData selectedData) {
        if (selectedData != null && !selectedData.isDone()) {
            queueDao.deleteQueueIds(selectedData.getSiteId());
        } else {
            String url;
            if (selectedData != null && selectedData.getHost() != null) {
                url = selectedData.getHost();
            } else {
                url = novelUrl;
            }
            queueDao.countFailedForNovel(url);
        }
    }

    private void resumeItem(DLQueueData selectedData) {
        if (selectedData != null && !selectedData.isDone()) {
            int cnt = queueDao.countQueued(selectedData.getSiteId());
            if (cnt > 0) {
                // postValue is used because this runs on the executor thread. The event is posted
                // only when the count is above zero.
                changedEvent.postValue(null);
            }
        } else {
            String url;
            if (selectedData != null && selectedData.getHost() != null) {
                url = selectedData.getHost();
            } else {
                url = novelUrl;
            }
            int cnt = queueDao.countPausedForNovel(url);
            if (cnt > 0) {
                // post the event so all livedatas will be notified the change
                changedEvent.postValue(null);
            }
        }
    }

    private void retryItem(DLQueueData selectedData) {
        if (selectedData != null && !selectedData.isDone()) {
            int cnt = queueDao.countQueued(selectedData.getSiteId());
            if (cnt > 0) {
                changedEvent.postValue(null);
            }
        } else {
            String url;
            if (selectedData != null && selectedData.getHost() != null) {
                url = selectedData.getHost();
            } else {
                url = novelUrl;
            }
            int cnt = queueDao.countForNovel(url);
            if (cnt > 0) {
                changedEvent.postValue(null);
            }
        }
    }

    public LiveData<List<DLQueueData>> getItems() {
        // The mediator is built once, and later calls return the same instance. queryResult must
        // already exist here, so onInit has to run before getItems.
        if (combinedResult == null) {
            combinedResult = new MediatorLiveData();
            combinedResult.addSource(queryResult, result -> {
                applyItems((List) result);
            });
            isEmpty.setValue(false);
            isLoading.setValue(true);
            // The wait and the trigger post happen off the main thread. applyItems then clears the
            // loading flag when the first query result arrives.
            NovelApp.getExecutor().execute(() -> triggerRefresh());
        }
        return combinedResult;
    }

    void publishAction(int item, DLQueueData data) {
        // pendingData is set before the event fires, so an observer of getActionEvent can read it
        // through getPendingData. setValue requires the main thread.
        pendingData = data;
        actionEvent.setValue(item);
    }

    @Override
    protected void onInit() {
        super.onInit();
        queryResult = Transformations.switchMap(refreshTrigger, (Function1) input -> loadItems((Boolean) input));
    }

    public void publishActiveItem(DLQueueData data) {
        // Only entries with isDone are published as active; all others are ignored.
        if (!data.isDone()) return;
        activeItemEvent.setValue(data);
    }

    /* package */ LiveData<DLQueueData> getActiveItemEvent() {
        return activeItemEvent;
    }

    /* package */ LiveData<Void> getChangedEvent() {
        return changedEvent;
    }

    public LiveData getEmptyState() {
        return isEmpty;
    }

    public LiveData getLoadingState() {
        return isLoading;
    }

    /* package */ boolean isFromActivity() {
        return fromActivity;
    }

    /* package */ void retryItemAsync(DLQueueData data) {
        // Each async wrapper moves the DAO work onto NovelApp's executor, so the database calls
        // stay off the calling thread.
        NovelApp.getExecutor().execute(() -> retryItem(data));
    }

    /* package */ void pauseItemAsync(DLQueueData data) {
        NovelApp.getExecutor().execute(() -> pauseItem(data));
    }

    /* package */ void removeItemAsync(DLQueueData data) {
        NovelApp.getExecutor().execute(() -> removeItem(data));
    }

    /* package */ void resumeItemAsync(DLQueueData data) {
        NovelApp.getExecutor().execute(() -> resumeItem(data));
    }

    public void publishSelectedItem(DLQueueData data) {
        selectedItemEvent.setValue(data);
    }

    /* package */ LiveData<Integer> getActionEvent() {
        return actionEvent;
    }

    /* package */ LiveData<DLQueueData> getSelectedItemEvent() {
        return selectedItemEvent;
    }

    /* package */ DLQueueData getPendingData() {
        return pendingData;
    }
}
