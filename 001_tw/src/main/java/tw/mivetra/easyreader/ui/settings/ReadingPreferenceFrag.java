/*
 * Runs the reading settings screen: it inflates the reading preferences, gives most of them
 * summary providers that turn stored indexes into labels from string arrays, and handles the font
 * choice through ReadingPrefsViewModel. Font selection goes from a click, to an option dialog
 * posted by the view model, to an option result handled here. That result leads either to the
 * storage permission and a file picker whose result the view model checks, or to clearing the
 * stored font, and each path ends by refreshing the font summary. Observers are attached in
 * onViewCreated with the view lifecycle owner, and the activity-result launchers are registered as
 * fields during construction.
 */
package tw.mivetra.easyreader.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.models.event.OptionDialogEvent;
import tw.mivetra.easyreader.ui.dialog.OptionsDialog;
import tw.mivetra.easyreader.ui.dialog.PermissionDialog;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.FileManangerUtil;
import tw.mivetra.easyreader.util.PermissionUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;
import tw.mivetra.easyreader.viewmodel.event.FileChooseEvent;
import tw.mivetra.easyreader.viewmodel.event.OptionsResultEvent;
import tw.mivetra.easyreader.viewmodel.event.PermissionEvent;

public class ReadingPreferenceFrag extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_reading, rootKey);
        Preference chk = findPreference("pref_readings_display_cut_off");
        if (chk != null) {
            // The display-cutout option is visible only on devices that UiUtils reports as
            // supporting a display cutout.
            chk.setVisible(UiUtils.isDisplayCutoutSupported(getActivity()));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding waits until the view exists because observeViewModel needs
        // getViewLifecycleOwner, which is not available earlier.
        bindPreferences(); // 綁定 UI 點擊
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.prefs_readings_title);
    }

    private void bindPreferences() {

        observeViewModel();

        // 閱讀模式
        Preference readingDisplay = findPreference("prefs_readings_display");
        if (readingDisplay != null) {
            // The preference framework calls a summary provider whenever it shows the summary, so
            // each provider reads the current stored value rather than a copy taken here.
            readingDisplay.setSummaryProvider(pref -> displaySummary(pref));
            // The display mode can be changed only while web_default_display is off. The enabled
            // state is set once, here, and is not checked again while the screen stays open.
            readingDisplay.setEnabled(!PrefsHelper.getInstance(getContext()).web_default_display());
        }

        // 空白
        Preference readingSpaces = findPreference("pref_readings_spaces");
        if (readingSpaces != null) {
            readingSpaces.setSummaryProvider(pref -> spacesSummary(pref));
        }

        // 書架項數
        Preference bookshelfLineNumber = findPreference("pref_readings_bookshelf_line_number");
        if (bookshelfLineNumber != null) {
            bookshelfLineNumber.setSummaryProvider(pref -> bookshelfLineNumberSummary(pref));
        }

        // 閱讀模式字型選取
        Preference readingFontSelector = findPreference("prefs_readings_font_selector");
        if (readingFontSelector != null) {
            // The font selector has a fixed summary set by updateFontSummary instead of a
            // provider, so every path that changes the font has to call updateFontSummary again.
            updateFontSummary(readingFontSelector);
            readingFontSelector.setOnPreferenceClickListener(this::onFontSelectorClick);
        }

        // 背景
        Preference imageBg = findPreference("pref_readings_image_bg");
        if (imageBg != null) {
            imageBg.setSummaryProvider(pref -> imageBgSummary(pref));
        }

        // 顯示閱讀紀錄
        Preference showReadlog = findPreference("pref_readings_show_readlog_2");
        if (showReadlog != null) {
            showReadlog.setSummaryProvider(pref -> readlogSummary(pref));
        }

        // 禁止休眠
        Preference stayOn = findPreference("pref_readings_screen_timeout");
        if (stayOn != null) {
            stayOn.setSummaryProvider(pref -> screenTimeoutSummary(pref));
        }

        // 分頁模式
        Preference pagedChapter = findPreference("pref_readings_paged_chapter");
        if (pagedChapter != null) {
            pagedChapter.setSummaryProvider(pref -> pagedChapterSummary(pref));
        }

        // 章節位置
        Preference chapterPos = findPreference("prefs_readings_chapter_pos");
        if (chapterPos != null) {
            chapterPos.setSummaryProvider(pref -> chapterPosSummary(pref));
        }

        // 閱讀背景通知
        Preference notification = findPreference("prefs_readings_notification");
        if (notification != null) {
            notification.setSummaryProvider(pref -> notificationSummary(pref));
        }
    }

    private CharSequence chapterPosSummary(Preference pref) {
        String[] sum = getResources().getStringArray(R.array.prefs_readings_chapter_pos_options);
        // The stored value is used directly as the array index, so it must fall within the options
        // array; the bookshelf, background and paged-chapter summaries below index their arrays
        // the same way.
        int i = PrefsUtils.getReadingsChapterPos(getContext());
        return sum[i];
    }

    private CharSequence notificationSummary(Preference pref) {
        String[] sum = getResources().getStringArray(R.array.prefs_readings_notification_options);
        int i = PrefsHelper.getInstance(getContext()).reading_notification();
        return sum[i];
    }
    private CharSequence displaySummary(Preference pref) {
        String[] sum = getResources().getStringArray(R.array.prefs_readings_display_options);
        boolean b = PrefsHelper.getInstance(getContext()).content_big5();
        // When content_big5 is true the first display option is shown; when it is false, the
        // second.
        return b ? sum[0] : sum[1];
    }

    private CharSequence spacesSummary(Preference pref) {
        String[] sum = getResources().getStringArray(R.array.pref_readings_spaces_options);
        // The stored spaces value is shifted up by one before indexing: -1 shows the first option,
        // 0 the second, and 2 the fourth.
        int i = 1 + PrefsUtils.getReadingsSpaces(getContext());
        return sum[i];
    }

    private CharSequence bookshelfLineNumberSummary(Preference pref) {
        String[] sum = getResources().getStringArray(R.array.pref_readings_bookshelf_line_number_options);
        int i = PrefsUtils.getBookshelfLineNumber(getContext());
        return sum[i];
    }

    private boolean onFontSelectorClick(Preference preference) {
        getViewModel().showFontSelectorDialog();
        return true;
    }

    private CharSequence imageBgSummary(Preference pref) {
        String[] sum = getResources().getStringArray(R.array.pref_readings_image_bg_options);
        int i = PrefsUtils.getImageBg(getContext());
        return sum[i];
    }

    private CharSequence readlogSummary(Preference pref) {
        String[] sum = getResources().getStringArray(R.array.pref_readings_show_readlog_options);
        int i = PrefsUtils.getReadlogMode(getContext());
        // The chosen mode label is inserted into the summary format string rather than shown on
        // its own.
        return getString(R.string.pref_readings_show_readlog_summary, sum[i]);
    }

    private CharSequence screenTimeoutSummary(Preference pref) {
        String[] sum = getResources().getStringArray(R.array.pref_readings_screen_timeout_options);
        // Values other than 998 and 999 are shifted up by one so the first entry stays reserved: a
        // stored 0 shows entry 1 and a stored 5 shows entry 6, while 999 always shows the last
        // entry, whatever the array length.
        int i = PrefsUtils.getScreenTimeoutValue(getContext());
        // 998 為系統預設，999 為恆亮
        if (i == 998) { i = 0; } else if (i == 999) { i = sum.length - 1; } else { i++; }
        return sum[i];
    }

    private CharSequence pagedChapterSummary(Preference pref) {
        String[] sum = getResources().getStringArray(R.array.pref_readings_paged_chapter_options);
        int i = PrefsUtils.getReadingsPagedChapter(getContext());
        return sum[i];
    }

    /**
     * Both launchers are registered as field initializers, during construction, which the Activity
     * Result API needs before the fragment starts.
     */
    private final ActivityResultLauncher<Intent> startActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleFilePicked(result)
    );

    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> handlePermissionResult(granted)
    );

    private void handleFilePicked(ActivityResult result) {
        // On an OK result the view model checks and stores the font path first, and the summary is
        // then refreshed from PrefsHelper. If the file is rejected, the earlier value stays and
        // the refresh shows it again.
        if (result.getResultCode() == Activity.RESULT_OK) {
            getViewModel().handleFontPicked(result.getData());
            Preference pref = findPreference("prefs_readings_font_selector");
            updateFontSummary(pref);
        }
    }

    private void handlePermissionResult(Boolean granted) {
        if (granted) {
            openFilePicker();
        } else {
            // A denial that still earns a rationale gets only a toast; otherwise a
            // PermissionDialog explains how to grant storage access, and showIfAbsent prevents
            // duplicates.
            boolean denied = PermissionUtils.shouldShowRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (denied) {
                getViewModel().showToast(R.string.msg_permission_not_fullfilled);
            } else {
                PermissionDialog.newInstance(AppUtils.getStoragePermissionMessage(getContext(), false))
                        .showIfAbsent(getParentFragmentManager());
            }
        }
    }

    private void handleFileChosen(FileChooseEvent.Result result) {
        // Null, missing and blank paths are ignored, so an empty choice never overwrites the
        // stored font.
        if (result == null || result.path == null || result.path.trim().length() == 0) { return; }
        PrefsHelper.getInstance(getActivity()).display_font(result.path);
        Preference pref = findPreference("prefs_readings_font_selector");
        updateFontSummary(pref);
    }

    private void showOptionDialog(OptionDialogEvent event) {
        if (event == null) { return; }
        OptionsDialog.newInstanceWithRequest(event.items, event.checkedIndex, event.resultIndex)
                .showIfAbsent(getParentFragmentManager());
    }

    private void handleOptionsResult(OptionsResultEvent.Result result) {
        if (result == null) return;
        // Font option results carry request code 0. Position 0 starts the permission check and
        // file picker; position 1 saves null as the font, after which updateFontSummary falls back
        // to the generic summary text. Any other position does nothing.
        if (result.requestCode == 0) {
            switch (result.selectedOption) {
                case 0: // Select font from file
                    checkPermissionAndPick();
                    break;
                case 1: // System default
                    PrefsHelper.getInstance(getContext()).display_font(null);
                    Preference pref = findPreference("prefs_readings_font_selector");
                    updateFontSummary(pref);
                    break;
            }
        }
    }

    private void openFilePicker() {
        // createApplicationIntent may return null, and then no picker opens.
        Intent intent = FileManangerUtil.createApplicationIntent(this, 0);
        if (intent != null) {
            startActivityLauncher.launch(intent);
        }
    }

    private void checkPermissionAndPick() {
        // With the storage permission the picker opens directly; without it,
        // handlePermissionResult opens the picker once the permission is granted.
        if (PermissionUtils.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openFilePicker();
        } else {
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void showToast(String msg) {
        if (msg == null) { return; }
        UiUtils.showToast(getContext(), msg);
    }

    private void handlePermissionEvent(PermissionEvent.Result result) {
        if (result == null) { return; }
        if (result.granted) {
            // A granted result still shows the permission-not-fulfilled toast. Otherwise the app
            // settings page is tried, and a toast appears only if it cannot be opened.
            getViewModel().showToast(R.string.msg_permission_not_fullfilled);
        } else {
            if (!AppUtils.openAppSettings(getContext())) {
                // 若還是找不到設定頁面
                getViewModel().showToast(R.string.toast_msg_failed_to_open_setting_page);
            }
        }
    }

    private ReadingPrefsViewModel getViewModel() {
        // A fresh ReadingPrefsViewModel is built here each time, but ViewModelProvider uses the
        // factory only when the fragment's store is empty, so every call returns the same stored
        // model.
        ReadingPrefsViewModel vm = new ReadingPrefsViewModel(getContext());
        ViewModelProvider.Factory factory = new ViewModelProviderFactory(vm);
        return new ViewModelProvider(this, factory).get(ReadingPrefsViewModel.class);
    }

    private void updateFontSummary(Preference pref) {
        if (pref == null) { return; }
        PrefsHelper prefs = PrefsHelper.getInstance(getContext());
        String s = prefs.display_font();
        // A null or blank stored font shows the generic selector summary. The literal
        // system-default, in any letter case, shows the second selector option. Any other value is
        // shown as the stored path itself.
        if (s == null || s.trim().length() == 0) {
            s = getString(R.string.prefs_readings_font_selector_summary);
        } else if (s.equalsIgnoreCase("system-default")) {
            String[] sum = getResources().getStringArray(R.array.prefs_readings_font_selector_options);
            s = sum[1];
        }
        pref.setSummary(s);
    }


    private void observeViewModel() {
        // Every observer uses the view lifecycle owner, so the observers are removed with the view
        // and added once for each new view.
        ReadingPrefsViewModel model = getViewModel();

        // 檔案選取
        model.getFileChooseEvent().observe(getViewLifecycleOwner(), result -> handleFileChosen((FileChooseEvent.Result) result));

        // 選項對話框
        model.getOptionDialogEvent().observe(getViewLifecycleOwner(), event -> showOptionDialog(event));

        // 選項結果
        model.getOptionsResultEvent().observe(getViewLifecycleOwner(), result -> handleOptionsResult((OptionsResultEvent.Result) result));

        // Toast 訊息
        model.getToastMessage().observe(getViewLifecycleOwner(), msg -> showToast(msg));

        // 權限事件
        model.getPermissionEvent().observe(getViewLifecycleOwner(), result -> handlePermissionEvent((PermissionEvent.Result) result));
    }
}
