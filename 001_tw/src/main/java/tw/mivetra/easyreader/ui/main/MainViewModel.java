/*
 * Holds the main screen's state and the signals it observes: a download count, a selected item, a
 * refreshing flag, and several one-shot events and LiveData values. onLoad sets up the favorites
 * count, the app-version check and the click listener, restores a saved default page if there is
 * one, and then calls refresh(false). refresh recomputes the plugin-outdated and plugins-test
 * values and, unless it was called from the menu, checks the download folder. The constructor
 * reads the default page from the state bundle, onRestoreState writes it back, and getDefaultPage
 * falls back to the stored preference. The newVersionEvent, novelCount and clickListener getters
 * return null until onLoad has run.
 */
package tw.mivetra.easyreader.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableInt;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.sync.SyncAgent;
import tw.mivetra.easyreader.ui.base.BaseViewModel;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;
import tw.mivetra.easyreader.viewmodel.event.NotiResultEvent;
import tw.mivetra.easyreader.viewmodel.event.OptionsResultEvent;

public class MainViewModel extends BaseViewModel {

    /**
     * The bundle key is built from the class's simple name, giving "MainViewModel_default_item";
     * the constructor reads it and onRestoreState writes it.
     */
    private final static String defaultItemKey = MainViewModel.class.getSimpleName() + "_default_item";

    private final ObservableInt downloadCount = new ObservableInt();
    private final ObservableInt selectedItem = new ObservableInt();
    private final ObservableBoolean refreshing = new ObservableBoolean();
    private final SingleLiveEvent<Void> clickEvent = new SingleLiveEvent<>();
    private final OptionsResultEvent optionsResult = new OptionsResultEvent();
    private final ConfirmResultEvent confirmResult = new ConfirmResultEvent();
    private final MutableLiveData<Boolean> pluginOutdated = new MutableLiveData<>();
    private final MutableLiveData<Boolean> pluginsTest = new MutableLiveData<>();
    private final SingleLiveEvent<Void> downloadFolderEvent = new SingleLiveEvent<>();
    private final NotiResultEvent notiResult = new NotiResultEvent();

    private SingleLiveEvent<Boolean> newVersionEvent;
    private SingleLiveEvent<Integer> defaultPage;
    private View.OnClickListener clickListener;
    private LiveData<Integer> novelCount;

    /**
     * -1 means no page was saved; because getInt also defaults to -1, a bundle without the key
     * keeps that meaning.
     */
    private int savedPage = -1;

    public MainViewModel(Context context, Bundle state) {
        super(context);

        if (state != null) {
            savedPage = state.getInt(defaultItemKey, -1);
        }
    }

    /**
     * Ignores the clicked view and fires clickEvent with no payload; getClickListener returns this
     * only after onLoad has assigned it.
     */
    private void onClick(View v) {
        clickEvent.sendEmpty();
    }

    @Override
    public void onLoad() {
        SyncAgent.getInstance(getContext()).isPluginTooOld(true);

        // getNovelCount returns this favorites-count LiveData, and returns null before onLoad
        // runs.
        novelCount = MyDatabase.getInstance(getContext()).favoriteDao().loadCount();
        checkAppVersion();
        clickListener = this::onClick;
        // Only a page restored from the bundle is set here; otherwise defaultPage stays null and
        // getDefaultPage later fills it from the stored preference.
        if (savedPage != -1) {
            // restore the page saved in the state bundle
            defaultPage = new SingleLiveEvent<>();
            defaultPage.setValue(savedPage);
        }
        // Passing false makes the first load also run the download-folder check, which
        // menu-triggered refreshes skip.
        refresh(false);
    }

    @Override
    public void onRestoreState(Bundle out) {
        super.onRestoreState(out);

        // If the event holds no value, nothing is written, so the next constructor falls back to
        // its -1 default.
        Integer tab = defaultPage.getValue();
        if (tab == null) return;
        out.putInt(defaultItemKey, tab);
    }

    /**
     * Emits true when the installed version code is newer than the stored one, e.g. installed 120
     * against stored 118 gives true, while an equal or older code gives false. A new event is
     * created on each call, and showlog first receives the version name and code.
     */
    private void checkAppVersion() {
        int version = AppUtils.getVersionCode(getContext());
        int code = PrefsHelper.getInstance(getContext()).version_code();
        PrefsHelper.getInstance(getContext())
                .showlog(AppUtils.getVersionName(getContext()),
                        version);
        newVersionEvent = new SingleLiveEvent<>();
        newVersionEvent.setValue(version > code);
    }

    /**
     * Marks the plugin as outdated when the app's version code is below the plugin helper's
     * minimum, e.g. 120 against a minimum of 125 gives true.
     */
    private void checkMinPluginVersion() {
        int ver = AppUtils.getVersionCode(getContext());
        int minVersion = PluginsHelper.getInstance(getContext()).minAppVerCode();
        pluginOutdated.setValue(ver < minVersion);
    }

    // warns when the download folder lies inside the app's private data directory
    private void checkDownloadFolder() {
        // With no download folder set there is nothing to check.
        String url = PrefsHelper.getInstance(getContext()).dLFolder();
        if (url == null) return;

        // This is a plain substring test on the path; the event fires only when
        // PrefsUtils.showDLFolderWarning also returns true.
        if (url.contains("/Android/data/tw.mivetra.easyreader/")) {
            if (PrefsUtils.showDLFolderWarning(getContext())) {
                downloadFolderEvent.sendEmpty();
            }
        }
    }

    private void loadPluginsTest() {
        pluginsTest.setValue(PrefsHelper.getInstance(getContext()).pluginsTest());
    }

    public ObservableInt getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(int downloadCount) {
        this.downloadCount.set(downloadCount);
    }

    /**
     * With menu set to true the download-folder check is skipped; both plugin values are
     * recomputed in either case.
     */
    public void refresh(boolean menu) {
        checkMinPluginVersion();

        if (!menu) {
            checkDownloadFolder();
        }

        loadPluginsTest();
    }

    public MutableLiveData<Boolean> getPluginOutdated() {
        return pluginOutdated;
    }

    public MutableLiveData<Boolean> getPluginsTest() {
        // Rereads the preference on every call and updates the LiveData only when it is unset or
        // holds a different value, so observers are not notified again with an unchanged value.
        boolean test = PrefsHelper.getInstance(getContext()).pluginsTest();

        if (pluginsTest.getValue() == null || pluginsTest.getValue() != test) {
            pluginsTest.setValue(test);
        }

        return pluginsTest;
    }

    public SingleLiveEvent<Boolean> getNewVersionEvent() {
        return newVersionEvent;
    }

    public SingleLiveEvent<Void> getClickEvent() {
        return clickEvent;
    }

    public LiveData<Integer> getNovelCount() {
        return novelCount;
    }

    public ObservableInt getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(int id) {
        this.selectedItem.set(id);
    }

    public ObservableBoolean getRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean val) {
        this.refreshing.set(val);
    }

    public NotiResultEvent getNotiResult() {
        return notiResult;
    }

    public OptionsResultEvent getOptionsResult() {
        return optionsResult;
    }

    public ConfirmResultEvent getConfirmResult() {
        return confirmResult;
    }

    public LiveData<Void> getDownloadFolderEvent() {
        return downloadFolderEvent;
    }

    /**
     * Built lazily from the default_page preference when onLoad restored nothing. Values 0 to 3
     * map to the recent, novels, download-manager and sites toolbar ids, e.g. 2 gives
     * R.id.tool_btn_dl_mgr; any other value leaves the event empty.
     */
    public SingleLiveEvent<Integer> getDefaultPage() {
        if (defaultPage == null) {
            defaultPage = new SingleLiveEvent<>();
            int page = PrefsHelper.getInstance(getContext()).default_page();
            switch (page) {
                case 0:
                    defaultPage.setValue(R.id.tool_btn_recent);
                    break;
                case 1:
                    defaultPage.setValue(R.id.tool_btn_novels);
                    break;
                case 2:
                    defaultPage.setValue(R.id.tool_btn_dl_mgr);
                    break;
                case 3:
                    defaultPage.setValue(R.id.tool_btn_mysites);
                    break;
            }
        }

        return defaultPage;
    }

    public void setDefaultPage(int defaultPage) {
        // Requires defaultPage to exist already, created by onLoad or getDefaultPage; an equal
        // value is skipped so observers are not fired a second time.
        if (this.defaultPage.getValue() != null && this.defaultPage.getValue() == defaultPage) return;
        this.defaultPage.setValue(defaultPage);
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }
}
