/*
 * Holds main-activity state that its bottom sheet also reads: a saved selected index, the
 * download-queue groups from the database DAO, menu and dismiss events, and two plain flags for
 * paused and syncing. The input methods write those fields, and the output methods hand them back
 * as LiveData or booleans.
 */
package tw.mivetra.easyreader.ui.main;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.IAdActVM;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class MainActVM extends IAdActVM {
    // mutable
    private MutableLiveData selectedItem;

    private final SingleLiveEvent dismissEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent menuEvent = new SingleLiveEvent<>();
    /**
     * Plain fields rather than LiveData, so setting them notifies nobody; readers such as
     * MainBSDialog poll them when building their menu.
     */
    private boolean paused = false;
    private boolean syncing = false;

    // livedata
    private LiveData downloadQueue;

    private final MyDatabase database;
    private final PrefsHelper prefs;
    private final SyncHelper syncHelper;

    public MainActVM(Application application, MyDatabase database, PrefsHelper prefs,
                     SyncHelper syncHelper) {
        super(application);
        this.database = database;
        this.prefs = prefs;
        this.syncHelper = syncHelper;
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Both LiveData fields are null until onInit() runs, and the getters return whatever is set
        // at that point.
        selectedItem = getSavedStateHandle().getLiveData(MainActivity.LIVE_DATA_KEY);
        downloadQueue = database.dlQueueDao().observeGroups();
    }

    //------------------------------------------------
    // Inputs


    void postMenuEvent(int data) {
        // Uses setValue, so it must run on the main thread; MainBSDialog posts the chosen item id
        // here.
        menuEvent.setValue(data);
    }

    void setSelectedItem(int index) {
        selectedItem.setValue(index);
    }

    void setPaused(boolean paused) {
        this.paused = paused;
    }

    void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public void consumeDismiss() {
        dismissEvent.sendEmpty();
    }

    //------------------------------------------------
    // Outputs

    LiveData getMenuEvents() {
        return menuEvent;
    }

    LiveData getDismissEvents() {
        return dismissEvent;
    }

    LiveData getSelectedItem() {
        return selectedItem;
    }

    LiveData getDownloadQueue() {
        return downloadQueue;
    }

    boolean isPaused() {
        return paused;
    }

    boolean isSyncing() {
        return syncing;
    }
}
