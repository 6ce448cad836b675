/*
 * Base view model that loads a novel's page texts off the main thread. startLoad refuses to start
 * while a load is running, marks loading, and runs the subclass's fetchPages on the IO executor.
 * When done, the background step posts a finish event and clears the loading state. publishResult
 * separately posts content results for observers and keeps the latest result whose loadContent
 * flag is set.
 */
package tw.mivetra.easyreader.ui.novel;

import android.app.Application;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.dao.NovelContentDataResult;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public abstract class BaseNovelContentFragVM<N extends NovelContentDataResult> extends BaseViewModel {

    private final MutableLiveData<Boolean> loadingState = new MutableLiveData<>(false);
    private final MutableLiveData<NovelContentDataResult> resultData = new MutableLiveData<>();
    private final SingleLiveEvent messageEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Boolean> finishEvent = new SingleLiveEvent<>();

    protected final MyDatabase database;
    protected final PrefsHelper prefs;
    protected final PluginsHelper plugins;

    private NovelContentDataResult content = null;
    /**
     * volatile because these are written on the IO thread and read from the main thread.
     */
    private volatile String[] pageTexts = null;
    private volatile boolean running = false;

    public BaseNovelContentFragVM(@NonNull Application app, MyDatabase db, PrefsHelper prefs, PluginsHelper plugins) {
        super(app);

        this.database = db;
        this.prefs = prefs;
        this.plugins = plugins;
    }

    /**
     * called in the worker thread, avoid use the shared variables from the vm
     */
    protected abstract String[] fetchPages();

    void publishResult(NovelContentDataResult result) {
        resultData.postValue(result);
        // Only results flagged loadContent replace the stored content.
        if (result.loadContent) {
            setContent(result);
        }
    }

    private void loadInBackground(boolean restoreScrollPos) {
        long start = System.currentTimeMillis();
        setPageTexts(fetchPages());
        // slow down.
        long diff = System.currentTimeMillis() - start;
        // Makes each load take at least one second. For example, a 300 ms fetch then sleeps 700
        // ms; a fetch over 1000 ms does not sleep.
        if (diff <= 1000) {
            SystemClock.sleep(1000 - diff);
        }
        // The finish value is restoreScrollPos when pages exist, or null when fetchPages returned
        // null.
        finishEvent.postValue(hasPageTexts() ? restoreScrollPos : null);
        loadingState.postValue(false);
        // Cleared last, so a new startLoad is accepted only after the finish and loading updates
        // are posted.
        running = false;
    }

    boolean startLoad(boolean restoreScrollPos) {
        // Returns false without doing anything while a load is in progress.
        if (running) { return false; }
        running = true;
        this.loadingState.setValue(true);

        NovelApp.getIoExecutor().execute(() -> loadInBackground(restoreScrollPos));
        return true;
    }

    public LiveData<Boolean> getLoadingState() {
        return loadingState;
    }

    void setLoading(boolean value) {
        this.loadingState.setValue(value);
    }

    @SuppressWarnings("unchecked") LiveData<N> getResultData() {
        // Casts through LiveData<?> because the stored LiveData has the base result type.
        return (LiveData<N>) (LiveData<?>) resultData;
    }

    LiveData getMessageEvent() {
        return messageEvent;
    }

    LiveData<Boolean> getFinishEvent() {
        return finishEvent;
    }

    boolean hasContent() {
        return this.content != null;
    }

    @SuppressWarnings("unchecked") N getContent() {
        return (N) this.content;
    }

    void setContent(NovelContentDataResult content) {
        this.content = content;
    }

    boolean hasPageTexts() {
        return this.pageTexts != null;
    }

    void setPageTexts(String[] texts) {
        this.pageTexts = texts;
    }

    String[] getPageTexts() {
        return pageTexts;
    }

    void clearMessage() {
        // Sends an empty message event.
        messageEvent.sendEmpty();
    }
}
