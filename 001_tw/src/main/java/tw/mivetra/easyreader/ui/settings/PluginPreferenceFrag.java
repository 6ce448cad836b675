/*
 * Runs the plugin settings screen: it inflates the plugin preferences, sends four preference
 * clicks to PluginPrefsViewModel, and turns that model's events into dialogs, toasts, a zip file
 * picker, plugin tasks and the update screen. Control goes out and comes back: a click calls the
 * view model, the view model posts an event, and an observer here shows UI whose outcome (a
 * confirm answer, an option choice, a picked file or a task result) is handed back to the view
 * model. Observers are attached in onViewCreated against the view lifecycle, and the auto-check
 * preference listener is registered only between onResume and onPause.
 */
package tw.mivetra.easyreader.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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
import androidx.preference.PreferenceManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.models.event.OptionDialogEvent;
import tw.mivetra.easyreader.tasks.PluginTaskFragmentNew;
import tw.mivetra.easyreader.ui.PluginsUpdateActivity;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialogNew;
import tw.mivetra.easyreader.ui.dialog.OptionsDialog;
import tw.mivetra.easyreader.ui.dialog.PermissionDialog;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.FileManangerUtil;
import tw.mivetra.easyreader.util.FirebaseUtils;
import tw.mivetra.easyreader.util.PermissionUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;
import tw.mivetra.easyreader.viewmodel.event.ConfirmDialogEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;
import tw.mivetra.easyreader.viewmodel.event.FileChooseEvent;
import tw.mivetra.easyreader.viewmodel.event.OptionsResultEvent;
import tw.mivetra.easyreader.viewmodel.event.PermissionEvent;
import tw.mivetra.easyreader.viewmodel.event.PluginTaskResultEvent;

public class PluginPreferenceFrag extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // This must run before any findPreference call, because every preference looked up later
        // comes from this XML; a key that is not in it makes findPreference return null, and each
        // lookup here checks for that.
        setPreferencesFromResource(R.xml.pref_plugins, rootKey);
    }

    // 顯示版本號
    private void updateVersionSummary() {
        // The version text is read from PluginsHelper on each call, so calling this after a reset
        // or import shows the version now installed; it also runs on every onResume.
        Preference pref = findPreference("prefs_plugins_version");
        if (pref != null)
            pref.setSummary(getString(R.string.prefs_plugins_version_summary, PluginsHelper.getInstance(getActivity()).getVersion().msg));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens here rather than in onCreatePreferences because observeViewModel needs
        // getViewLifecycleOwner, which exists only once the view has been created, so each new
        // view gets its own observers.
        bindPreferences(); // 綁定 UI 點擊
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is registered only while the fragment is resumed and is removed in onPause,
        // so a change to the auto-check preference made while this screen is hidden never reaches
        // onSharedPreferenceChanged.
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
        updateVersionSummary();
        getActivity().setTitle(R.string.prefs_plugins_title);
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    // 綁定 Preference 點擊行為
    private void bindPreferences() {

        observeViewModel();

        // 重設為預設插件
        Preference reset = findPreference("prefs_plugins_reset");
        if (reset != null) {
            reset.setOnPreferenceClickListener(this::onResetClick);
        }

        // 查看插件版本
        Preference version = findPreference("prefs_plugins_version");
        if (version != null) {
            version.setOnPreferenceClickListener(this::onVersionClick);
        }

        // 從檔案匯入
        Preference importFile = findPreference("prefs_plugins_import");
        if (importFile != null) {
            importFile.setOnPreferenceClickListener(this::onImportClick);
        }

        // 手動下載插件
        Preference manualDownload = findPreference("prefs_plugins_manual_download");
        if (manualDownload != null) {
            manualDownload.setOnPreferenceClickListener(this::onManualDownloadClick);
        }

    }

    // === Click Handlers ===

    private boolean onResetClick(Preference pref) {
        getViewModel().resetPlugins();
        // Returning true marks the click as handled, so the preference framework takes no further
        // default action; the other click handlers below do the same.
        return true;
    }

    private boolean onVersionClick(Preference pref) {
        getViewModel().checkPluginsVersion();
        return true;
    }

    private boolean onImportClick(Preference pref) {
        // Import depends on the storage permission: with it the zip picker opens at once, and
        // without it the permission request's callback decides what happens next.
        checkPermissionAndPick();
        return true;
    }

    private boolean onManualDownloadClick(Preference pref) {
        getViewModel().showDownloadOptions();
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the auto-check key is acted on. The new value is read back through PrefsHelper and
        // mirrored into FirebaseUtils, so switching it on enables the plugin auto check and
        // switching it off disables it.
        if (key.equals("prefs_plugins_auto_check")) {
            PrefsHelper pref = PrefsHelper.getInstance(getContext());
            if (pref.pluginsAutoCheck()) {
                FirebaseUtils.getInstance(getContext()).enablePluginsAutoCheck();
            } else {
                FirebaseUtils.getInstance(getContext()).disablePluginsAutoCheck();
            }
        }
    }

    /**
     * Both launchers are field initializers, so they are registered while the fragment is being
     * constructed, since the Activity Result API needs registration before the fragment is
     * started; their callbacks lead to handleActivityResult and handlePermissionResult.
     */
    private ActivityResultLauncher<Intent> startActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleActivityResult(result)
    );

    private ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> handlePermissionResult(granted)
    );

    private void handleActivityResult(ActivityResult result) {
        // A cancelled picker returns a code other than RESULT_OK and is ignored; only an OK result
        // hands its intent to the view model, which decides what to import.
        if (result.getResultCode() == Activity.RESULT_OK) {
            // 通知 ViewModel 處理檔案
            getViewModel().onFilePicked(result.getData());

        }
    }

    private void handlePermissionResult(Boolean isGranted) {
        if (isGranted) {
            // Once the permission is granted, the picker opens straight away, so the user does not
            // need to tap import again.
            openFilePicker(); // 重新執行動作
        } else {
            // When the system would still show a rationale, a short toast is enough. When it would
            // not, a PermissionDialog explains how to grant storage access instead, and
            // showIfAbsent keeps a second copy from stacking on top.
            boolean b = PermissionUtils.shouldShowRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (b) {
                getViewModel().emitMessage(getString(R.string.msg_permission_not_fullfilled));
            } else {
                PermissionDialog.newInstance(AppUtils.getStoragePermissionMessage(getContext(), false))
                        .showIfAbsent(getParentFragmentManager());
            }

        }
    }

    private void handleFileChosen(FileChooseEvent.Result result) {
        if (result == null) return;
        // A null result is ignored; otherwise the chosen path goes straight to importPlugins.
        getViewModel().importPlugins(result.path);
    }

    private void launchPluginTask(Bundle args) {
        if (args == null) { return; }
        // The task arguments come from the view model, and a null bundle starts no task.
        PluginTaskFragmentNew.create(getParentFragmentManager(), args);
    }

    private void handleTaskResult(PluginTaskResultEvent.Result result) {
        if (result == null) return;

        // A successful result only shows its message. A failed one is split by resultCode: reset
        // and import refresh the version summary and then show their done message, check passes
        // the message to handleTaskError, and any other code is dropped.
        if (result.success) {
            getViewModel().emitMessage(result.message);
        } else {
            switch (result.resultCode) {
                case PluginTaskFragmentNew.TASK_TYPE_RESET:
                    // 重置完成後更新版本號摘要
                    updateVersionSummary();
                    getViewModel().emitMessage(getString(R.string.msg_reset_plugins_done));
                    break;

                case PluginTaskFragmentNew.TASK_TYPE_IMPORT:
                    updateVersionSummary();
                    getViewModel().emitMessage(getString(R.string.msg_plugins_update_done));
                    break;

                case PluginTaskFragmentNew.TASK_TYPE_CHECK:
                    getViewModel().handleTaskError(result.message);
                    break;
            }
        }
    }

    private void observeViewModel() {
        // getViewModel hands back the same stored instance on every call, so these observers and
        // the click handlers all talk to one model. Every observer is tied to the view lifecycle,
        // so it stops when the view is destroyed and is not doubled when the view is recreated.
        PluginPrefsViewModel model = getViewModel();

        // 確認對話框事件
        model.getConfirmDialogEvent().observe(getViewLifecycleOwner(), event -> showConfirmDialog(event));
        model.getConfirmResultEvent().observe(getViewLifecycleOwner(), result -> handleConfirmResult(result));

        // 選項對話框事件
        model.getOptionDialogEvent().observe(getViewLifecycleOwner(), event -> showOptionDialog(event));
        model.getOptionsResultEvent().observe(getViewLifecycleOwner(), result -> handleOptionsResult(result));

        // 檔案選取
        model.getFileChooseEvent().observe(getViewLifecycleOwner(), result -> handleFileChosen(result));

        // 啟動插件任務
        model.getPluginTaskEvent().observe(getViewLifecycleOwner(), args -> launchPluginTask(args));

        // 任務執行結果
        model.getPluginTaskResultEvent().observe(getViewLifecycleOwner(), result -> handleTaskResult(result));

        // 跳轉插件更新頁面
        model.getPluginsUpdateEvent().observe(getViewLifecycleOwner(), v -> openUpdateActivity(v));

        // 顯示 Toast
        model.getToastMessage().observe(getViewLifecycleOwner(), msg -> showToast(msg));

        // 權限事件
        model.getPermissionEvent().observe(getViewLifecycleOwner(), result -> handlePermissionEvent(result));
    }

    private void showToast(String msg) {
        if (msg == null) return;
        UiUtils.showToast(getContext(), msg);
    }

    private void openFilePicker() {
        // createZipIntent may return null; in that case nothing is launched and the import click
        // has no visible effect.
        Intent intent = FileManangerUtil.createZipIntent(this, 0);
        if (intent != null) {
            startActivityLauncher.launch(intent);
        }
    }

    private void checkPermissionAndPick() {
        // 檢查寫入權限
        if (PermissionUtils.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openFilePicker();
        } else {
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void openUpdateActivity(String fakeIt) {
        // The event value is only checked for null and then passed unchanged as the PLUGINS_UPDATE
        // extra to PluginsUpdateActivity.
        if (fakeIt == null) { return; }
        Intent intent = new Intent(getContext(), PluginsUpdateActivity.class);
        intent.putExtra("tw.mivetra.easyreader.PLUGINS_UPDATE", fakeIt);
        startActivity(intent);
    }


    private void handlePermissionEvent(PermissionEvent.Result result) {
        if (result == null) { return; }
        // A granted result still posts the permission-not-fulfilled message. A result that is not
        // granted tries to open the app's system settings page and reports an error only if that
        // page cannot be opened.
        if (result.granted) {
            getViewModel().emitMessage(getString(R.string.msg_permission_not_fullfilled));
        } else {
            if (!AppUtils.openAppSettings(getContext())) {
                // 若還是找不到設定頁面
                getViewModel().emitMessage(getString(R.string.toast_msg_failed_to_open_setting_page));
            }
        }
    }

    private void showConfirmDialog(ConfirmDialogEvent event) {
        if (event == null) { return; }
        // The request code goes with the dialog so that its answer can be matched in
        // handleConfirmResult.
        ConfirmDialogNew.newInstanceWithRequestCode(event.message, event.requestCode)
                .showIfAbsent(getParentFragmentManager());
    }

    private void handleConfirmResult(ConfirmResultEvent.Result result) {
        if (result == null) return;
        // Only a confirmed answer to request code 13011 calls onUpdateConfirmed; a declined dialog
        // or any other request code is ignored.
        if (result.confirmed && result.requestCode == 13011) {
            // 確定更新才執行
            getViewModel().onUpdateConfirmed();
        }
    }

    private void showOptionDialog(OptionDialogEvent event) {
        if (event == null) { return; }
        OptionsDialog.newInstanceWithRequest(event.items, event.checkedIndex, event.resultIndex)
                .showIfAbsent(getParentFragmentManager());
    }

    private void handleOptionsResult(OptionsResultEvent.Result result) {
        if (result == null) { return; }

        // For request code 1007 the selected position indexes pref_plugins_download_values, so
        // option n opens the n-th URL in that array, and selectedOption must be a valid index into
        // it. When openUrl returns false, the activity-not-found message is posted.
        if (result.requestCode == 1007) {
            String url = getResources().getStringArray(R.array.pref_plugins_download_values)[result.selectedOption];
            boolean launched = ToolUtils.openUrl(getContext(), url);
            if (!launched) {
                getViewModel().emitMessage(getString(R.string.toast_msg_activity_not_found));
            }
        }
    }

    private PluginPrefsViewModel getViewModel() {
        // A new PluginPrefsViewModel is built on every call, but ViewModelProvider consults the
        // factory only when this fragment's store has no PluginPrefsViewModel yet. After that it
        // returns the stored instance, so model state outlives configuration changes.
        PluginPrefsViewModel model = new PluginPrefsViewModel(getContext());
        ViewModelProvider.Factory factory = new ViewModelProviderFactory(model);
        return new ViewModelProvider(this, factory).get(PluginPrefsViewModel.class);
    }
}
