/*
 * Checks whether the user is logged in to a site. checkLogin marks loading and runs the plugin
 * check on the network executor. The JSON answer is parsed into a CheckLoggedInResult and posted
 * once through loginResult.
 */
package tw.mivetra.easyreader.ui.sites;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.dao.CheckLoggedInResult;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.IAdActVM;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class SiteActVM extends IAdActVM {

    private final PluginsHelper plugins;
    private final MutableLiveData loading = new MutableLiveData(false);
    private final SingleLiveEvent loginResult = new SingleLiveEvent();

    public SiteActVM(Application app, PluginsHelper plugins) {
        super(app);
        this.plugins = plugins;
    }

    /**
     * Runs on a network thread, so it uses postValue. Loading is cleared before parsing, so it
     * ends even if parsing fails.
     */
    private void checkLoggedIn(String siteId) {
        String s = plugins.checkLoggedIn(siteId);
        loading.postValue(false);
        Gson gson = (new GsonBuilder()).create();
        CheckLoggedInResult result = gson.fromJson(s,CheckLoggedInResult.class);
        loginResult.postValue(result);
    }

    void checkLogin(String siteId) {
        // A second call while a check runs is ignored. It must run on the main thread because of
        // setValue.
        if (Boolean.TRUE.equals(loading.getValue())) {
            return;
        }
        loading.setValue(true);
        NovelApp.networkExecutor().execute(()-> checkLoggedIn(siteId));
    }

    LiveData<CheckLoggedInResult> getLoginResult() {
        return loginResult;
    }

    LiveData getLoading() {
        return loading;
    }
}
