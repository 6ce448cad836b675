/*
 * Holds the event streams behind the reading settings screen and checks picked font files.
 * showFontSelectorDialog posts the option list, handleFontPicked checks a picked document and
 * saves its path, and user-facing messages go out through toastMessage. The fragment observes
 * these streams: option dialogs and toast text use SingleLiveEvent, while file, option and
 * permission events use their own event classes.
 */
package tw.mivetra.easyreader.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.models.event.OptionDialogEvent;
import tw.mivetra.easyreader.ui.base.BaseViewModel;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.event.FileChooseEvent;
import tw.mivetra.easyreader.viewmodel.event.OptionsResultEvent;
import tw.mivetra.easyreader.viewmodel.event.PermissionEvent;

public class ReadingPrefsViewModel extends BaseViewModel {

    public ReadingPrefsViewModel(Context app) {
        super(app);
    }

    // ===== LiveData / SingleLiveEvent =====
    private FileChooseEvent fileChooseEvent = new FileChooseEvent();
    private SingleLiveEvent<OptionDialogEvent> optionDialogEvent = new SingleLiveEvent<>();
    private OptionsResultEvent optionsResultEvent = new OptionsResultEvent();
    private final SingleLiveEvent<String> toastMessage = new SingleLiveEvent<>();
    private final PermissionEvent permissionEvent = new PermissionEvent();

    // ===== Getter for LiveData / Event =====
    public FileChooseEvent getFileChooseEvent() { return fileChooseEvent; }
    public OptionsResultEvent getOptionsResultEvent() { return optionsResultEvent; }
    public PermissionEvent getPermissionEvent() { return permissionEvent; }
    public LiveData<OptionDialogEvent> getOptionDialogEvent() { return optionDialogEvent; }
    public LiveData<String> getToastMessage() { return toastMessage; }

    // ===== 使用者操作 =====
    public void showFontSelectorDialog() {
        String[] items = getStringArray2(R.array.prefs_readings_font_selector_options);
        // The items come from the same array the fragment uses for the font summary, whose second
        // entry is the label shown for the system default.
        optionDialogEvent.setValue(new OptionDialogEvent(items, 0));
    }

    // ===== 處理檔案選取結果 =====
    public void handleFontPicked(Intent intent) {
        Uri treeUri = intent.getData();
        // The data URI is resolved to a file path. A null path means it could not be resolved;
        // that is reported as an unexpected error and nothing is saved.
        DocumentFile doc = DocumentFile.fromSingleUri(getContext(), treeUri);
        String path = FileUtils.getPathFromUri(getContext(), doc.getUri(), false, false);
        if (path == null) {
            toastMessage.setValue(getString(R.string.toast_msg_unexpected_error));
            return;
        }

        // The check ignores case, so "font.TTF" is accepted.
        if (!path.regionMatches(true, path.length() - 4, ".ttf", 0, 4)) {
            toastMessage.setValue(getString(R.string.msg_not_ttf_file));
            return;
        }

        // Read access to the URI is persisted before the path is saved, so the chosen font stays
        // readable after the app restarts.
        getContext().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PrefsHelper.getInstance(getContext()).display_font(path);
    }

    public void showToast(int unexpectedError) {
        // Turns a string resource into text and sends it through the same toast stream that
        // emitMessage uses.
        emitMessage(getString(unexpectedError));
    }

    public void emitMessage(String s) {
        toastMessage.setValue(s);
    }
}
