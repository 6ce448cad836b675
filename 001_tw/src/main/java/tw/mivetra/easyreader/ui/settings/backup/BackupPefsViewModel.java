/*
 * Turns the results of the system document pickers into Bundles for a backup import or export, and
 * publishes each one on one of two LiveData events chosen by an isImport flag. handleTreeUriResult
 * resolves a picked folder to a filesystem path and passes it to postImport. handleSingleUriResult
 * passes a picked file's URI string to postExport. Errors and free text go out through
 * messageEvent, while taskResultEvent and requestCode are only held here for other code to read or
 * set.
 */
package tw.mivetra.easyreader.ui.settings.backup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.base.BaseViewModelOld;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.event.BkpTaskResultEvent;

public class BackupPefsViewModel extends BaseViewModelOld {

	private final SingleLiveEvent<Bundle> exportEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent<Bundle> importEvent = new SingleLiveEvent<>();

	/**
	 * Only exposed through getTaskResultEvent; nothing in this class posts to it.
	 */
	private final BkpTaskResultEvent taskResultEvent = new BkpTaskResultEvent();

	private final SingleLiveEvent<String> messageEvent = new SingleLiveEvent<>();
	/**
	 * Starts at -1. The handle and post methods take their own requestCode argument and never read
	 * this field.
	 */
	private int requestCode = -1;

	public LiveData<String> getMessageEvent() {
		return messageEvent;
	}

	public BackupPefsViewModel(Context context) {
		super(context);
	}

	public int getRequestCode() {
		return requestCode;
	}

	public LiveData<Bundle> getImportEvent() {
		return importEvent;
	}

	public LiveData<Bundle> getExportEvent() {
		return exportEvent;
	}

	public BkpTaskResultEvent getTaskResultEvent() {
		return taskResultEvent;
	}

	/**
	 * A null Intent returns without any message. A path that cannot be resolved posts the
	 * unexpected-error text and stops before any permission is taken. Otherwise access is
	 * persisted and the path is sent through postImport.
	 */
	public void handleTreeUriResult(int requestCode, Intent data, boolean isImport) {
		// The result data contains a URI for the document or directory that the user selected.
		if (data == null) {
			return;
		}

		Uri uri = data.getData();

		DocumentFile contentFile = DocumentFile.fromTreeUri(getContext(), uri);

		String ppath = FileUtils.getPathFromUri(getContext(), contentFile.getUri(), true, false);
		if (ppath == null) {
			messageEvent.setValue(getString(R.string.toast_msg_unexpected_error));
			return;
		}

		// Persisting read and write access keeps the picked tree usable after the app restarts. It
		// runs only once a path has been found.
		getContext().getContentResolver().takePersistableUriPermission(uri,
				Intent.FLAG_GRANT_READ_URI_PERMISSION |
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		postImport(requestCode, ppath, isImport);
	}

	/**
	 * Packs the request code and path into a Bundle and routes it by isImport: true goes to
	 * importEvent, false to exportEvent.
	 */
	public void postExport(int requestCode, String path, boolean isImport) {
		Bundle data = new Bundle();
		data.putInt("tw.mivetra.easyreader.extras.REQUST_CODE", requestCode);
		data.putString("tw.mivetra.easyreader.extras.EXTRA_PATH", path);
		data.putBoolean("tw.mivetra.easyreader.extras.EXTRA_IS_IMPORT", true);
		if (isImport) {
			importEvent.setValue(data);
		} else {
			exportEvent.setValue(data);
		}
	}

	public void handleSingleUriResult(int requestCode, Intent data, boolean isImport) {
		// The result data contains a URI for the document or directory that the user selected.
		if (data == null) {
			return;
		}

		Uri uri = data.getData();
		DocumentFile contentFile = DocumentFile.fromSingleUri(getContext(), uri);

		// Unlike the tree handler, this sends the content URI string itself, not a filesystem
		// path, and takes no persistable permission.
		postExport(requestCode, contentFile.getUri().toString(), isImport);
	}

	public void postImport(int requestCode, String path, boolean isImport) {
		Bundle data = new Bundle();
		data.putInt("tw.mivetra.easyreader.extras.REQUST_CODE", requestCode);
		data.putString("tw.mivetra.easyreader.extras.EXTRA_PATH", path);
		data.putBoolean("tw.mivetra.easyreader.extras.EXTRA_IS_IMPORT", false);
		if (isImport) {
			importEvent.setValue(data);
		} else {
			exportEvent.setValue(data);
		}
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	public void postMessage(String msg) {
		messageEvent.setValue(msg);
	}
}
