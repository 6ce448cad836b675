/*
 * Backs the reading settings screen. showFontSelector turns the font option strings into
 * ChoiceDialog arguments and pushes them through dialogEvent for the view to observe. importFont
 * checks a picked document and stores its resolved path as the reading font in PrefsHelper.
 */
package tw.mivetra.easyreader.ui.settings.reading;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class ReadingPrefsViewModel extends BaseViewModel {
	private final SingleLiveEvent dialogEvent = new SingleLiveEvent();

	public ReadingPrefsViewModel(@NonNull Application application) {
		super(application);
	}

	public void showFontSelector(String font) {
		String[] selectors = getApplication().getResources().getStringArray(R.array.prefs_readings_font_selector_options);
		// The font argument becomes the builder's request key, so the posted ChoiceDialog.Result
		// reports it as its event.
		ChoiceDialog.Builder builder = new ChoiceDialog.Builder(font, selectors);
		dialogEvent.setValue(builder.build());
	}

	/**
	 * 導入字型
	 *
	 * @param intent 包含導入檔案 Uri 的 Intent
	 */
	public void importFont(Intent intent) {
		Uri uri = intent.getData();
		DocumentFile file = DocumentFile.fromSingleUri(getApplication(), uri);
		String path = FileUtils.getFullPathFromUri(getApplication(), file.getUri(), false, false);
		if (path == null) {
			showToast(getString(R.string.toast_msg_unexpected_error));
			return;
		}

		// Only paths ending exactly in lowercase .ttf pass, because endsWith is case-sensitive.
		if (!path.endsWith(".ttf")) {
			showToast(getString(R.string.msg_not_ttf_file));
			return;
		}

		// The read grant is made persistent only after both checks pass, so the Uri's read access
		// survives app restarts only for accepted fonts.
		getApplication().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		PrefsHelper.getInstance(getApplication()).setReadingsFont(path);
	}

	public LiveData getDialogEvent() {
		return dialogEvent;
	}
}
