/*
 * Runs the restore that RestoreActivity's button starts for one named backup uri. The status text
 * starts as a restore or unarchive prompt and is replaced by progress, success or error messages.
 * enabled turns false on the click and goes back to true only when a restore fails, so a started
 * or finished job cannot be started again from the button. A .zip is handed to a background work
 * request, while .bkp and .cfg files are copied to the cache and imported on the disk executor.
 */
package tw.mivetra.easyreader.ui.deeplink;

import android.app.Application;
import android.net.Uri;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.SettingKeyValue;
import tw.mivetra.easyreader.helper.BackupHelper;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.work.UnArchiveWork;

/**
 * Restores the file a backup link opened: a .bkp database backup, a .cfg settings file, or a
 * .zip archive of downloaded novels (unpacked by {@link UnArchiveWork}).
 */
public class RestoreActVM extends BaseViewModel {

    private final String name;
    private final String path;
    private final MutableLiveData<String> status = new MutableLiveData<>();
    private final MutableLiveData<Boolean> enabled = new MutableLiveData<>(Boolean.TRUE);

    public RestoreActVM(Application application, String name, String path) {
        super(application);
        this.name = name;
        this.path = path;
        // setValue sets the first prompt here; the restore thread below uses postValue instead.
        status.setValue(isArchive() ? getString(R.string.label_unarchive_file, name)
                : getString(R.string.label_restore_file, name));
    }

    private boolean isArchive() {
        // A null name counts as not an archive and takes the restore path.
        return name != null && name.toLowerCase(Locale.US).endsWith(".zip");
    }

    public LiveData<String> getStatus() {
        return status;
    }

    public LiveData<Boolean> getEnabled() {
        return enabled;
    }

    public void onRestoreClick(View view) {
        enabled.setValue(Boolean.FALSE);
        if (isArchive()) {
            UnArchiveWork.enqueue(getApplication(), Collections.singletonList(
                    new UnArchiveWork.UnArchiveData(name, Uri.parse(path))));
            status.setValue(getString(R.string.msg_unarchive_started, name));
            return;
        }
        // The import runs off the main thread, so every status change from there uses postValue.
        NovelApp.diskExecutor().execute(this::restore);
    }

    private void restore() {
        Application ctx = getApplication();
        // Only the last component of the name is kept, so a name like a/b.cfg becomes b.cfg in the
        // cache directory.
        File tmp = new File(ctx.getCacheDir(), new File(name).getName());
        try {
            IOUtils.copyStream(new FileOutputStream(tmp), ctx.getContentResolver().openInputStream(Uri.parse(path)));
            String lower = name.toLowerCase(Locale.US);
            if (lower.endsWith(".bkp")) {
                BackupHelper.importFromFile(ctx, tmp);
            } else if (lower.endsWith(".cfg")) {
                try (Reader reader = new FileReader(tmp)) {
                    List<SettingKeyValue> kvs = new Gson().fromJson(reader,
                            new TypeToken<List<SettingKeyValue>>() {}.getType());
                    PrefsUtils.importSettings(ctx, kvs);
                }
            } else {
                // Any name that is not .bkp or .cfg fails here; the finally block still deletes
                // the copy.
                fail(getString(R.string.msg_fail_to_import_invalid_file));
                return;
            }
            String msg = getString(R.string.msg_import_done, name);
            status.postValue(msg);
            showToast(msg);
        } catch (IOException | JsonSyntaxException e) {
            // The user sees the generic failure text followed by the exception message on a new
            // line.
            fail(getString(R.string.msg_fail_to_import) + "\n" + e.getMessage());
        } finally {
            tmp.delete();
        }
    }

    /**
     * Re-enabling the button lets the user try again after any failure.
     */
    private void fail(String msg) {
        status.postValue(msg);
        enabled.postValue(Boolean.TRUE);
    }
}
