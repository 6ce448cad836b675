/*
 * Handles the folder picker result: it resolves the picked tree to a filesystem path, keeps read
 * and write access to it, and saves it as the download folder only if a probe file in it reports
 * that it exists. Failures are reported through messageEvent, which FolderPrefFragment shows as
 * toasts.
 */
package tw.mivetra.easyreader.ui.settings.folder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;

import java.io.File;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.ui.base.BaseViewModelOld;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class FolderPrefsViewModel extends BaseViewModelOld {

	private final SingleLiveEvent<String> messageEvent = new SingleLiveEvent<>();

	public FolderPrefsViewModel(Context context) {
		super(context);
	}

	public void handleFolderResult(Intent data) {

		Uri uri = data.getData();
		DocumentFile pickedDir = DocumentFile.fromTreeUri(getContext(), uri);

		String ppath = FileUtils.getPathFromUri(getContext(), pickedDir.getUri(), true, false);
		if(ppath == null) {
			messageEvent.setValue(getString(R.string.toast_msg_unexpected_error));
			return;
		}

		getContext().getContentResolver().takePersistableUriPermission(uri,
				Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		// an existing .nomedia is kept; a temporary probe file is removed again
		File nomediaFile = new File(ppath, ".nomedia");
		boolean isTempFile;
		// When .nomedia already exists, .nomedia.1 serves as the probe so the real file is left
		// untouched.
		if (nomediaFile.exists()) {
			nomediaFile = new File(ppath, ".nomedia.1");
			isTempFile = true;
		} else {
			isTempFile = false;
		}

		FileObj nomedia = new FileObj(getContext(), nomediaFile, false, true);
		// The path is saved only when the probe reports it exists. Otherwise the not-accessible
		// message is posted and the stored folder is not changed.
		if (nomedia.exists()) {
			PrefsHelper.getInstance(getContext()).setDownloadFolder(ppath);
		} else {
			messageEvent.setValue(getString(R.string.msg_dl_folder_not_accessible));
		}

		// Runs whether or not the check passed, so a failed probe is cleaned up too. A .nomedia
		// created as the probe stays in the folder.
		if (isTempFile) {
			nomedia.delete();
		}
	}

	public void postMessage(String message) {
		messageEvent.setValue(message);
	}

	public LiveData<String> getMessageEvent() {
		return messageEvent;
	}
}
