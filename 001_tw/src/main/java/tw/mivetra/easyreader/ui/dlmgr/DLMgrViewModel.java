/*
 * Backs the download manager list. It reads the download queue from the DAO as LiveData, exposes
 * it through a lazily created MediatorLiveData, and runs user actions as DAO calls on the IO
 * executor. onLoad must run before a source is attached, because it sets dao and dbQueue, and
 * observeQueue adds dbQueue. With no filter, the grouped queue appears after a 350 ms loading
 * delay. With a filter, only rows for that novel URL are observed, and bulk actions default to
 * that URL. Taps on rows and more buttons are routed into separate SingleLiveEvent streams by item
 * state and mode.
 */
package tw.mivetra.easyreader.ui.dlmgr;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.data.DLQueueDao;
import tw.mivetra.easyreader.data.DLQueueData;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.service.DownloadService;
import tw.mivetra.easyreader.ui.base.BaseViewModel;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class DLMgrViewModel extends BaseViewModel {

    private DLQueueDao dao;
    /**
     * The novel URL the queue is scoped to. Null selects the grouped view. It is also the fallback
     * site for every bulk action.
     */
    private String filter;
    private boolean secondaryMode; // when set, item clicks go to the secondary click event

    public final ObservableBoolean loading = new ObservableBoolean(false);
    public final ObservableBoolean empty = new ObservableBoolean(false);

    private LiveData<List<DLQueueData>> dbQueue;
    private MediatorLiveData<List<DLQueueData>> queueSource;

    private SingleLiveEvent<DLQueueData> clickEvent = new SingleLiveEvent<>();
    private SingleLiveEvent<DLQueueData> secondaryClickEvent = new SingleLiveEvent<>();
    private SingleLiveEvent<MoreEvent> moreActiveEvent = new SingleLiveEvent<>(); // active item
    private SingleLiveEvent<MoreEvent> moreIdleEvent = new SingleLiveEvent<>(); // idle item

    public DLMgrViewModel(Context context, String filter, boolean secondaryMode) {
        super(context);
        this.filter = filter;
        this.secondaryMode = secondaryMode;
    }

    /**
     * Runs on the main executor after the delay, clearing loading first and then attaching the
     * database source.
     */
    private void finishLoading() {
        loading.set(false);
        observeQueue();
    }

    private void removeItemFromDb(DLQueueData d) {
        dao.deleteQueueIds(d.getSiteId());
    }

    private void removeAllFromDb(String site) {
        dao.deleteByUrl(site);
    }

    private void pauseItemInDb(DLQueueData d) {
        dao.countPaused(d.getSiteId());
    }

    private void resumeAllInDb(String site) {
        // The rows are updated before DownloadService is started, so the update has finished when
        // the service starts. Resuming one item and retrying failed items follow the same order.
        dao.resumeByUrl(site);
        DownloadService.start(getContext());
    }

    private void resumeItemInDb(DLQueueData d) {
        dao.countQueued(d.getSiteId());
        DownloadService.start(getContext());
    }

    private void retryFailedInDb(String site) {
        dao.retryByUrl(site);
        DownloadService.start(getContext());
    }

    private void observeQueue() {
        // Skips attaching until getQueue has created the mediator.
        if (queueSource == null) {
            return;
        }

        queueSource.addSource(dbQueue, list -> onQueueChanged(list));
    }

    private void onQueueChanged(List<DLQueueData> list) {
        // Null lists are ignored, leaving both the mediator and the empty flag unchanged.
        if (list == null) {
            return;
        }
        queueSource.o(list);
        empty.set(list.isEmpty());
    }

    @Override
    public void onLoad() {
        // dao and dbQueue are set only here, and every later database action and observeQueue
        // depend on them.
        dao = MyDatabase.getInstance(getContext()).dlQueueDao();
        if (filter == null) {
            dbQueue = dao.observeGroups();
        } else {
            dbQueue = dao.observeByNovelUrl(filter);
        }
    }

    public SingleLiveEvent<DLQueueData> getClickEvent() {
        return clickEvent;
    }

    public SingleLiveEvent<DLQueueData> getSecondaryClickEvent() {
        return secondaryClickEvent;
    }

    public SingleLiveEvent<MoreEvent> getMoreActiveEvent() {
        return moreActiveEvent;
    }

    public SingleLiveEvent<MoreEvent> getMoreIdleEvent() {
        return moreIdleEvent;
    }

    private void clearCompletedInDb(String site) {
        dao.deleteDoneByUrl(site);
    }

    // this can bring up insert db data changes
    public LiveData<List<DLQueueData>> getQueue() {

        // The mediator is created once, so later calls return it without starting the loading
        // delay again.
        if (queueSource == null) {

            queueSource = new MediatorLiveData<>();

            if(filter == null) {
                // wait a little mock the loading process
                empty.set(false);
                loading.set(true);
                NovelApp.ioExecutor().execute(() -> {
                    SystemClock.sleep(350);
                    NovelApp.mainExecutor().execute(() -> finishLoading());
                });
            } else {
                observeQueue();
            }

        }

        return queueSource;
    }

    public void removeItem(DLQueueData d) {
        // Each action runs its DAO call on NovelApp.ioExecutor instead of the calling thread.
        NovelApp.ioExecutor().execute(() -> removeItemFromDb(d));
    }

    public void removeAll(String site) {
        if (site == null) {
            site = filter;
        }
        // The lambda needs an effectively final copy because site may be reassigned above.
        String finalSite = site;
        NovelApp.ioExecutor().execute(() -> removeAllFromDb(finalSite));
    }

    public void pauseItem(DLQueueData d) {
        NovelApp.ioExecutor().execute(() -> pauseItemInDb(d));
    }

    public void resumeAll(String site) {
        if (site == null) {
            site = filter;
        }
        String finalSite = site;
        NovelApp.ioExecutor().execute(() -> resumeAllInDb(finalSite));
    }

    public void resumeItem(DLQueueData d) {
        NovelApp.ioExecutor().execute(() -> resumeItemInDb(d));
    }

    public void retryFailed(String site) {
        if (site == null) {
            site = filter;
        }
        String finalSite = site;
        NovelApp.ioExecutor().execute(() -> retryFailedInDb(finalSite));
    }

    public void clearCompleted(String site) {
        if (site == null) {
            site = filter;
        }
        String finalSite = site;
        NovelApp.ioExecutor().execute(() -> clearCompletedInDb(finalSite));
    }

    public void onItemClick(DLQueueData d) {
        // Inactive items ignore clicks. Active ones go to secondaryClickEvent when secondaryMode
        // is set, and to clickEvent otherwise.
        if (!d.isActive()) {
            return;
        }

        if (secondaryMode) {
            secondaryClickEvent.o(d);
        } else {
            clickEvent.o(d);
        }
    }

    /**
     * send a more clicked event to view
     */
    public void onMoreClick(View v, DLQueueData d) {
        MoreEvent e = new MoreEvent(v, d);

        // Active items publish on moreActiveEvent and all others on moreIdleEvent, each event
        // carrying the tapped view and its row.
        if (d.isActive()) {
            moreActiveEvent.o(e);
        } else {
            moreIdleEvent.o(e);
        }
    }

    public static class MoreEvent {
        public View view;
        public DLQueueData data;

        MoreEvent(View v, DLQueueData d) {
            this.view = v;
            this.data = d;
        }
    }
}
