/*
 * Parses the update JSON once in the constructor into an HTML message with the version and
 * changelog. The update button is enabled only when the JSON parses and a network is connected.
 * onUpdateClick disables the button and runs runUpdate on the network executor. runUpdate drops
 * the listed json files, downloads the zip into the cache and hands each entry to PluginsHelper as
 * a jar or a json file; on success it rebuilds the PluginsHelper instance. Results come back
 * through postValue because the work runs off the main thread, and a failure re-enables the button
 * for another try.
 */
package tw.mivetra.easyreader.ui;

import android.app.Application;
import android.view.View;

import androidx.core.text.HtmlCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.PluginsUpdate;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.net.MyRequest;
import tw.mivetra.easyreader.util.net.NetResponse;

/**
 * Shows the plug-in update described by the PLUGINS_UPDATE JSON and, on a tap of the button,
 * downloads its zip and puts the jar and json files in place.
 */
public class PluginsUpdateFragVM extends BaseViewModel {

    private final PluginsUpdate update;
    private final MutableLiveData<Boolean> networkAvailable = new MutableLiveData<>(Boolean.FALSE);
    private final MutableLiveData<CharSequence> updateMessage = new MutableLiveData<>();

    public PluginsUpdateFragVM(Application application, String json) {
        super(application);
        update = json == null ? null : JsonUtils.getPluginsUpdate(json);
        // networkAvailable stays false here, so no update can be started from an unparsable or
        // missing description.
        if (update == null) {
            updateMessage.setValue(getString(R.string.msg_fail_to_update_plugins));
            return;
        }
        String msg = getString(R.string.msg_plugins_version, update.version);
        if (update.changelog != null) {
            // The changelog follows the version line after two HTML breaks and is rendered as HTML
            // together with it.
            msg += "<br/><br/>" + update.changelog;
        }
        updateMessage.setValue(HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_LEGACY));
        networkAvailable.setValue(ToolUtils.isNetworkConnected(application, false));
    }

    public LiveData<Boolean> getNetworkAvailable() {
        return networkAvailable;
    }

    public LiveData<CharSequence> getUpdateMessage() {
        return updateMessage;
    }

    public void onUpdateClick(View view) {
        // The button is disabled before the work starts, so a second tap cannot begin another
        // download into the same cache file.
        networkAvailable.setValue(Boolean.FALSE);
        updateMessage.setValue(getString(R.string.msg_plugins_updating));
        NovelApp.networkExecutor().execute(() -> {
            String err = runUpdate();
            if (err == null) {
                updateMessage.postValue(getString(R.string.msg_plugins_update_done));
                showToast(R.string.msg_plugins_update_done);
            } else {
                updateMessage.postValue(err);
                networkAvailable.postValue(Boolean.TRUE);
            }
        });
    }

    /**
     * Returns null when the update is in place, else the message to show.
     */
    private String runUpdate() {
        Application ctx = getApplication();
        File zip = new File(ctx.getCacheDir(), "plugins_update.zip");
        InputStream in = null;
        try {
            if (!update.dropjsons.isEmpty()) {
                PluginsHelper.dropJsons(ctx, update.dropjsons);
            }
            NetResponse.download(ctx, new MyRequest.Builder().setUrl(update.updatefile).build(), zip);
            in = new FileInputStream(zip);
            ZipInputStream zin = new ZipInputStream(in);
            ZipEntry entry;
            String errmsg = null;
            // Entries are read until the first one whose handler returns a message; the entries
            // after it are left unread and that message is returned.
            while (errmsg == null && (entry = zin.getNextEntry()) != null) {
                try {
                    if (entry.getName().endsWith(".jar")) {
                        errmsg = PluginsHelper.updateJar(ctx, zin);
                    } else {
                        errmsg = PluginsHelper.updateJson(ctx, entry.getName(), zin);
                    }
                } finally {
                    // Each entry is closed in finally so the stream moves on to the next entry's
                    // header before the loop asks for it.
                    zin.closeEntry();
                }
            }
            if (errmsg != null) {
                return errmsg;
            }
            // The singleton is reset and then fetched again so it reloads from the newly written
            // jar and json files.
            PluginsHelper.reset();
            PluginsHelper.getInstance(ctx);
            return null;
        } catch (IOException e) {
            return getString(R.string.msg_fail_to_update_plugins) + " - " + e;
        } finally {
            // Closing the file stream here, together with deleting the zip in the same finally,
            // leaves no open handle or downloaded file behind on any path.
            IOUtils.closeInputStream(in);
            zip.delete();
        }
    }
}
