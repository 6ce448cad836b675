package tw.mivetra.easyreader.ui.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;

import java.io.File;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.ui.base.BaseViewModel;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.event.FileChooseEvent;
import tw.mivetra.easyreader.viewmodel.event.PermissionEvent;

public class FolderPrefsViewModel extends BaseViewModel {

	/**
	 * Shared error channel. handleFolderResult and postError both set it, and the fragment shows
	 * each value as a toast.
	 */
	private final SingleLiveEvent<String> errorEvent = new SingleLiveEvent<>();
	private FileChooseEvent fileChooseEvent = new FileChooseEvent();
    private final PermissionEvent permissionEvent = new PermissionEvent();
    
    public FolderPrefsViewModel(Context context) {
		super(context);
	}

	public FileChooseEvent getFileChooseEvent() {
		return fileChooseEvent;
	}

	public PermissionEvent getPermissionEvent() {
        return permissionEvent;
    }

    /**
     * data must be non-null. The fragment calls this only for RESULT_OK results.
     */
    public void handleFolderResult(Intent data) {
		Uri uri = data.getData();
		DocumentFile folder = DocumentFile.fromTreeUri(getContext(), uri);
		String uriPath = FileUtils.getPathFromUri(getContext(), folder.getUri(), true, false);
		
		// When the URI cannot be resolved to a path, the method reports the error and returns
		// before any permission is taken or any path is stored.
		if (uriPath == null) {
			errorEvent.setValue(getString(R.string.toast_msg_unexpected_error));
			return;
		}

		final ContentResolver resolver = getContext().getContentResolver();

		final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Persisting the grant keeps access to the tree URI across app restarts.
        resolver.takePersistableUriPermission(uri, takeFlags);

        // probe write access with a test file; use a temporary one if .nomedia already exists
        File folderFile = new File(uriPath, ".nomedia");
		boolean noMediaExists = folderFile.exists();
		if (noMediaExists) {
			folderFile = new File(uriPath, ".nomedia.1");
		}

		// The folder is stored only if the probe file exists after FileObj is built. Otherwise the
		// inaccessible-folder message is posted.
		FileObj fileObj = new FileObj(getContext(), folderFile, false, true);
		if (fileObj.exists()) {
			PrefsHelper.getInstance(getContext()).dLFolder(uriPath);
		} else {
			errorEvent.setValue(getString(R.string.msg_dl_folder_not_accessible));
		}

		// Only the .nomedia.1 probe is deleted. When .nomedia was absent, the probe is .nomedia
		// itself and is left in place.
		if (noMediaExists) {
			fileObj.delete();
		}
	}
    
    public void postError(String msg) {
    	errorEvent.setValue(msg);
    }
    
    public LiveData<String> getErrorMessage() {
		return errorEvent;
	}
}
