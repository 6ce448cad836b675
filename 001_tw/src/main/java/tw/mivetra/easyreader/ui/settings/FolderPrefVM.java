/*
 * Handles the folder returned by a document-tree picker. It resolves the folder to a file-system
 * path and takes persistent read and write permission. It then checks access by probing a .nomedia
 * file, or ".nomedia.1" when that already exists. The path is saved as the download folder if the
 * probe reports the file exists; otherwise a toast is shown.
 */
package tw.mivetra.easyreader.ui.settings;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.PrefsHelper;

public class FolderPrefVM extends BaseViewModel {

    public FolderPrefVM(@NonNull Application application) {
        super(application);
    }

    /**
     * The intent must carry the tree URI. If no path can be resolved, a toast is shown and no
     * permission is taken.
     */
    public void onFolderSelected(Intent data) {
        Uri uri = data.getData();

        DocumentFile treeFile = DocumentFile.fromTreeUri(getApplication(), uri);

        String path = FileUtils.getFullPathFromUri(getApplication(), treeFile.getUri(), true, false);
        if (null == path) {
            showToast(getString(R.string.toast_msg_unexpected_error));
            return;
        }

        getApplication().getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // test write access with a file; a temporary one when .nomedia already exists
        File test = new File(path, ".nomedia");
        int exists = 0;
        if (test.exists()) {
            exists = 1;
            test = new File(path, ".nomedia.1");
        }
        FileObj testObj = new FileObj(getApplication(), test, false, true);

        boolean accessible = testObj.exists();
        if (accessible) {
            PrefsHelper prefs = PrefsHelper.getInstance(getApplication());
            prefs.setDownloadFolder(path);
        } else {
            showToast(getString(R.string.msg_dl_folder_not_accessible));
        }

        // Only the temporary ".nomedia.1" probe is deleted; an existing or newly made .nomedia
        // stays.
        if (exists == 1) {
            testObj.delete();
        }
    }
}
