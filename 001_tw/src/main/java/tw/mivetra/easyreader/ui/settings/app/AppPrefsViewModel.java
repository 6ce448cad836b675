/*
 * Drives the update check and changelog prompt on the app settings screen. startCheckForUpdate
 * raises the loading flag on the calling thread. checkForUpdate then runs on the shared executor,
 * tries each configured update source in turn, and ends with either a confirm dialog or a toast.
 * Dialog requests reach the UI through the single-shot dialogEvent, and loading tells whether a
 * check is still running.
 */
package tw.mivetra.easyreader.ui.settings.app;

import android.app.Application;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.AppVer;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.net.MyRequest;
import tw.mivetra.easyreader.util.net.NetResponse;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class AppPrefsViewModel extends BaseViewModel {

    private final MutableLiveData loading;
    private final SingleLiveEvent dialogEvent;

    public AppPrefsViewModel(@NonNull Application application) {
        super(application);

        dialogEvent = new SingleLiveEvent<>();
        loading = new MutableLiveData<>(Boolean.FALSE);
    }

    void startCheckForUpdate() {
        // setValue must run on the main thread, so this is called from the UI side; the background
        // part below switches to postValue.
        loading.setValue(Boolean.TRUE);
        runCheckForUpdateAsync();
    }

    void showChangelogDialog() {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(AppPrefFragment.CONFIRM_CHANGELOG);
        builder.setMessage(getString(R.string.app_pref_confirm_msg_leave_app_to_changelog));
        Bundle data = new Bundle();
        // The target address travels in the dialog's data bundle under this key, so whoever
        // handles CONFIRM_CHANGELOG must read it back with the same key.
        data.putString("tw.mivetra.easyreader.args.BUNDLE_URL", "https://goo.gl/Uvxr4F");
        builder.setData(data);
        dialogEvent.setValue(builder.build());
    }

    private void runCheckForUpdateAsync() {
        NovelApp.getExecutor().execute(this::checkForUpdate);
    }

    private void checkForUpdate() {
        Resources res = getApplication().getResources();
        List<String> srcs = new ArrayList<>(Arrays.asList(res.getStringArray(R.array.app_update_sources)));

        String data = null;
        // Sources are tried in resource-array order, and the first successful response ends the
        // loop. Both a non-success response and an IOException move on to the next source, so data
        // stays null only when every source fails.
        for (String url : srcs) {
            try {
                MyRequest request = new MyRequest.Builder().setUrl(PluginsHelper.makerUrl(url)).build();
                NetResponse response = NetResponse.execute2(request, 30);
                if (!response.isSuccessful()) continue;
                data = response.getText();
                break;
            } catch (IOException e) {
                // try the next source
            }
        }

        // Cleared before parsing so the spinner stops whatever the outcome turns out to be.
        loading.postValue(Boolean.FALSE);

        if (data != null) {
            try {
                AppVer ver = JsonUtils.get(data, AppVer.class);
                int currentVer = AppUtils.getVersionCode(getApplication());
                // Only a strictly higher version code offers an update; for example, remote 42
                // against installed 42 reports already newest.
                if (ver.version_code > currentVer) {
                    ConfirmDialog.Builder builder = new ConfirmDialog.Builder(AppPrefFragment.CONFIRM_APP_UPDATE);
                    builder.setMessage(getFormattedString(R.string.app_pref_confirm_msg_find_app_update, ver.version));
                    dialogEvent.postValue(builder.build());
                } else {
                    showToast(getString(R.string.app_pref_toast_msg_already_newest_version));
                }

                // Returning here skips the failure toast, so the code below runs only when no
                // source answered or the body was not valid JSON.
                return;
            } catch (JsonSyntaxException e) {
                // falls through to the failure message
            }
        }

        showToast(getString(R.string.app_pref_toast_msg_failed_to_check_app_update));

    }

    LiveData getLoading() {
        return loading;
    }

    LiveData getDialogEvent() {
        return dialogEvent;
    }
}
