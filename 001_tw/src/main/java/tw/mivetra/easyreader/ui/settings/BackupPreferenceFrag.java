/*
 * Backs the backup and import preference screen. Each of four preferences maps to an action number
 * from 1 to 4, and the storage-permission check must pass before the matching document or folder
 * picker opens. Picker results come back through ActivityResult launchers, each tied to a fixed
 * request code, and go to BackupPefsViewModel. The ViewModel posts a Bundle back: codes 1000 and
 * 1001 lead to BkpTaskFragment, and 1002 and 1003 to BkpSettingsTaskFragment. Task results, chosen
 * files, messages and permission events also arrive as ViewModel streams observed against the view
 * lifecycle.
 */
package tw.mivetra.easyreader.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.tasks.BkpSettingsTaskFragment;
import tw.mivetra.easyreader.tasks.BkpTaskFragment;
import tw.mivetra.easyreader.ui.dialog.PermissionDialog;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.FileManangerUtil;
import tw.mivetra.easyreader.util.PermissionUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;
import tw.mivetra.easyreader.viewmodel.event.BkpTaskResultEvent;
import tw.mivetra.easyreader.viewmodel.event.FileChooseEvent;
import tw.mivetra.easyreader.viewmodel.event.PermissionEvent;

/**
 * Preference screen for backup/restore/import/export.
 */
public class BackupPreferenceFrag extends PreferenceFragmentCompat {

    // ─── ActivityResultLaunchers ──────────────────────────────────────────────

    private final ActivityResultLauncher<Intent> importFileLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onImportFileResult);

    /**
     * Launchers are created in field initializers because registerForActivityResult must be called
     * before the fragment is created; each launcher fixes which result handler, and so which
     * request code, a picker result gets.
     */
    private final ActivityResultLauncher<Intent> importTreeLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onImportTreeResult);

    private final ActivityResultLauncher<Intent> exportFileLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onExportFileResult);

    private final ActivityResultLauncher<Intent> exportTreeLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onExportTreeResult);

    /**
     * Its callback reads the action back from the ViewModel, so the choice survives the fragment
     * being recreated while the system prompt is showing.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    this::onPermissionResult);

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_backup, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding waits for onViewCreated because the observers use getViewLifecycleOwner, which
        // exists only once a view has been created.
        bindPreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.prefs_backup_and_import_title);

    }

    // ─── Preference click handlers ────────────────────────────────────────────

    private boolean onImportClick(Preference p) {
        // These action numbers must match the cases in dispatchBackupAction: 1 opens the
        // import-file picker, 2 the import-tree picker, and 3 and 4 the export folder picker.
        requestBackupAction(1);
        return true;
    }

    private boolean onExportClick(Preference p) {
        requestBackupAction(3);
        return true;
    }

    private boolean onImportPrefsClick(Preference p) {
        requestBackupAction(2);
        return true;
    }

    private boolean onExportPrefsClick(Preference p) {
        requestBackupAction(4);
        return true;
    }

    // ─── File/tree picker results ─────────────────────────────────────────────

    private void onImportFileResult(ActivityResult result) {
        // A cancelled picker returns silently; only RESULT_OK reaches the ViewModel, whose own
        // null check covers an OK result that carries no Intent.
        if (result.getResultCode() != Activity.RESULT_OK) return;
        getViewModel().handleImportResult(1000,
                result.getData(), /*isBkpRestore=*/true);
    }

    private void onImportTreeResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) return;
        getViewModel().handleImportResult(1002,
                result.getData(), /*isBkpRestore=*/false);
    }

    private void onExportFileResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) return;
        getViewModel().handleExportResult(1001,
                result.getData(), /*isBkpBackup=*/true);
    }

    private void onExportTreeResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) return;
        getViewModel().handleExportResult(1003,
                result.getData(), /*isBkpBackup=*/false);
    }

    // ─── Permission result ────────────────────────────────────────────────────

    private void onPermissionResult(boolean granted) {
        if (granted) {
            dispatchBackupAction(getViewModel().getPendingRequestCode());
        } else if (PermissionUtils.shouldShowRationale(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            getViewModel().postMessage(getString(R.string.msg_permission_not_fullfilled));
        } else {
            PermissionDialog.newInstance(AppUtils.getPermissionMessage(getContext(), false))
                    .showIfAbsent(getParentFragmentManager());
        }
    }

    // ─── Backup action dispatch ───────────────────────────────────────────────

    /** Remembers the action, then runs it once the storage permission is granted. */
    private void requestBackupAction(int action) {
        // The action is stored before the check so onPermissionResult can recover it; if the
        // permission is already held, the action runs at once and the stored value is not read.
        getViewModel().setPendingRequestCode(action);
        if (PermissionUtils.hasPermission(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            dispatchBackupAction(action);
        } else {
            permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
        }
    }

    private void dispatchBackupAction(int action) {
        // Any code outside 1 to 4, including the initial -1, falls through without opening a
        // picker.
        switch (action) {
            case 1:
                launchImportFilePicker();
                break;

            case 2:
                launchImportTreePicker();
                break;

            case 3:
                // Both export actions open the same folder picker; only the request code differs,
                // and it decides the launcher, result handler and task fragment used later.
                launchExportPicker(1001);
                break;

            case 4:
                launchExportPicker(1003);
                break;
        }
    }

    private void launchImportFilePicker() {
        Intent i = FileManangerUtil.createBackupFileIntent(this,
                1000);
        // When FileManangerUtil returns null, nothing is launched and the user gets no feedback.
        if (i != null) importFileLauncher.launch(i);
    }

    private void launchImportTreePicker() {
        Intent i = FileManangerUtil.createConfigFileIntent(this,
                1002);
        if (i != null) importTreeLauncher.launch(i);
    }

    private void launchExportPicker(int requestCode) {
        Intent i = FileManangerUtil.createDownloadTreeIntent(this, requestCode);
        if (i == null) return;

        // A request code other than 1001 or 1003 launches nothing, even though an Intent was
        // built.
        if (requestCode == 1001) {
            exportFileLauncher.launch(i);
        } else if (requestCode == 1003) {
            exportTreeLauncher.launch(i);
        }
    }

    // ─── Tasks ────────────────────────────────────────────────────────────────

    /** Starts BkpTaskFragment with the Bundle posted by the ViewModel. */
    private void startBackupTask(Bundle extras) {
        if (extras == null) return;
        BkpTaskFragment.create(getParentFragmentManager(), extras);
    }

    /** Starts BkpSettingsTaskFragment with the Bundle posted by the ViewModel. */
    private void startSettingsTask(Bundle extras) {
        if (extras == null) return;
        BkpSettingsTaskFragment.create(getParentFragmentManager(), extras);
    }

    // ─── LiveData observers ───────────────────────────────────────────────────

    private void observeViewModel() {
        BackupPefsViewModel vm = getViewModel();

        // Every observer uses the view lifecycle owner, so it is removed when the view is
        // destroyed and not doubled when the view is recreated from the back stack.
        vm.getTaskEvent().observe(getViewLifecycleOwner(), this::startBackupTask);
        vm.getSettingsEvent().observe(getViewLifecycleOwner(), this::startSettingsTask);
        vm.getTaskResultEvent().observe(getViewLifecycleOwner(), (Observer<BkpTaskResultEvent.Result>) this::onTaskResult);
        vm.getFileChooseEvent().observe(getViewLifecycleOwner(), (Observer<FileChooseEvent.Result>) this::onFileChooseResult);
        vm.getMessageEvent().observe(getViewLifecycleOwner(), this::showMessage);
        vm.getPermissionEvent().observe(getViewLifecycleOwner(), (Observer<PermissionEvent.Result>) this::onPermissionEvent);
    }

    private void onTaskResult(BkpTaskResultEvent.Result result) {
        if (result == null) return;
        // A successful result shows the task's own message unchanged; otherwise the message is
        // wrapped in the export or import string chosen by request code, and codes outside
        // 1000–1003 show nothing.
        if (result.success) {
            getViewModel().postMessage(result.message);
            return;
        }
        switch (result.resultCode) {
            case 1003:
            case 1001:
                getViewModel().postMessage(getString(R.string.msg_export_done, result.message));
                break;
            case 1002:
            case 1000:
                getViewModel().postMessage(getString(R.string.msg_import_done, result.message));
                break;
        }
    }

    private void onFileChooseResult(FileChooseEvent.Result result) {
        // Null, empty or whitespace-only paths are dropped before any task is posted.
        if (result == null || result.path == null || result.path.trim().length() == 0) return;
        switch (result.requestCode) {
            case 1002:
            case 1000:
                // The flag is true only for 1000, so a 1002 import goes to the settings task;
                // likewise 1001 selects the backup task for export and 1003 the settings task.
                getViewModel().postImportTask(result.requestCode, result.path,
                        result.requestCode == 1000);
                break;
            case 1003:
            case 1001:
                getViewModel().postExportTask(result.requestCode, result.path,
                        result.requestCode == 1001);
                break;
        }
    }

    private void showMessage(String msg) {
        if (msg == null) return;
        UiUtils.showToast(getContext(), msg);
    }

    private void onPermissionEvent(PermissionEvent.Result result) {
        if (result == null) return;
        if (result.granted) {
            getViewModel().postMessage(getString(R.string.msg_permission_not_fullfilled));
        } else if (!AppUtils.openAppSettings(getContext())) {
            getViewModel().postMessage(getString(R.string.toast_msg_failed_to_open_setting_page));
        }
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private BackupPefsViewModel getViewModel() {
        // A new BackupPefsViewModel is built on every call, but ViewModelProvider returns the
        // instance already stored for this fragment when there is one, so state such as
        // pendingRequestCode carries across calls.
        return new ViewModelProvider(this,
                new ViewModelProviderFactory(new BackupPefsViewModel(getContext())))
                .get(BackupPefsViewModel.class);
    }

    private void bindPreferences() {
        observeViewModel();

        // Preferences missing from pref_backup are skipped by the null checks instead of throwing.
        Preference pref = findPreference("prefs_import");
        if (pref != null) pref.setOnPreferenceClickListener(this::onImportClick);

        pref = findPreference("prefs_export");
        if (pref != null) pref.setOnPreferenceClickListener(this::onExportClick);

        pref = findPreference("prefs_import_prefs");
        if (pref != null) pref.setOnPreferenceClickListener(this::onImportPrefsClick);

        pref = findPreference("prefs_export_prefs");
        if (pref != null) pref.setOnPreferenceClickListener(this::onExportPrefsClick);
    }
}
