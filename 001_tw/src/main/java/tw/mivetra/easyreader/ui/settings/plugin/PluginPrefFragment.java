/*
 * Settings screen for plugins. Clicks on the reset, version, import and manual-download
 * preferences become requests to PluginPrefsViewModel. The view model answers through observed
 * events, which this fragment turns into confirm or choice dialogs, toasts, a
 * PluginTaskFragmentNew task or the PluginsUpdateActivity screen. Dialog answers return over the
 * Otto bus to BusEventListener, which matches them by event tag and calls back into the view
 * model. Task results refresh the version summary or report errors, and importing needs the
 * storage permission and a file pick before the import task is built.
 */
package tw.mivetra.easyreader.ui.settings.plugin;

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
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.tasks.PluginTaskFragmentNew;
import tw.mivetra.easyreader.ui.PluginsUpdateActivity;
import tw.mivetra.easyreader.ui.settings.BasePrefFragment;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.dialog.PermissionDialog;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.FileManangerUtil;
import tw.mivetra.easyreader.util.FirebaseUtils;
import tw.mivetra.easyreader.util.PermissionUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;
import tw.mivetra.easyreader.util.observer.SharedPreferencesObserver;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;
import tw.mivetra.easyreader.viewmodel.event.PluginTaskResultEvent;

public class PluginPrefFragment extends BasePrefFragment {
    private static final String TAG = PluginPrefFragment.class.getSimpleName();

    /**
     * Tag given to the manual-download choice dialog by the view model, so BusEventListener can
     * tell that dialog's bus result apart from other choice dialogs.
     */
    static final String EVENT_MANUAL_DOWNLOAD = TAG + "EV_MANUAL_DL";

    /**
     * Tag given to the reset confirm dialog by the view model; BusEventListener only acts on
     * confirm results carrying this tag.
     */
    static final String EVENT_RESET = TAG + "EV_RESET";

    /**
     * Registered as a field initializer so registration happens before the fragment reaches
     * STARTED, as the Activity Result API requires; the callback runs after the file picker
     * returns.
     */
    private final ActivityResultLauncher<Intent> importLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onImportResult
    );

    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::onPermissionResult
    );

    /**
     * Reads the installed plugin version from PluginsHelper on each call, so it is rerun on resume
     * and after every successful import or reset task to keep the summary current.
     */
    private void updatePluginVersionSummary() {
        Preference version = findPreference("prefs_plugins_version");
        if (version != null) {
            version.setSummary(
                    getString(R.string.prefs_plugins_version_summary,
                            PluginsHelper.getInstance(getActivity()).getVersion().msg)
            );
        }
    }

    private void bindPreferences() {
        // Observing uses the view lifecycle owner, which only exists once the view is created, so
        // this method must run from onViewCreated or later.
        observeViewModel();

        Preference reset = findPreference("prefs_plugins_reset");
        if (reset != null) {
            reset.setOnPreferenceClickListener(this::onResetClicked);
        }

        Preference version = findPreference("prefs_plugins_version");
        if (version != null) {
            version.setOnPreferenceClickListener(this::onVersionClicked);
        }

        Preference importPref = findPreference("prefs_plugins_import");
        if (importPref != null) {
            importPref.setOnPreferenceClickListener(this::onImportClicked);
        }

        Preference manual = findPreference("prefs_plugins_manual_download");
        if (manual != null) {
            manual.setOnPreferenceClickListener(this::onManualDownloadClicked);
        }
    }

    /**
     * Only asks the view model for a confirm dialog; the reset task itself starts later, when a
     * positive answer comes back through BusEventListener.
     */
    private boolean onResetClicked(Preference pref) {
        getViewModel().requestResetConfirm();
        return true;
    }

    /**
     * Starts a check-update task (request code 3), whose result is later passed to checkUpdate
     * from onTaskResult.
     */
    private boolean onVersionClicked(Preference pref) {
        getViewModel().requestUpdate();
        return true;
    }

    private boolean onImportClicked(Preference pref) {
        checkPermissionAndOpenFilePicker();
        return true;
    }

    private boolean onManualDownloadClicked(Preference pref) {
        getViewModel().requestManualDownload();
        return true;
    }

    /**
     * Cancelled picks are dropped; only RESULT_OK intents reach the view model, which reads the
     * chosen file URI from them.
     */
    private void onImportResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }

        getViewModel().handleImportIntent(result.getData());
    }

    /**
     * On refusal the branch follows PermissionUtils.isPermissionDenied: when it is true a toast
     * reports the missing permission, otherwise a dialog holding the app settings intent is shown
     * and its answer arrives in BusEventListener.
     */
    private void onPermissionResult(Boolean granted) {
        if (granted) {
            openFilePicker();
        }
        else{
            if (PermissionUtils.isPermissionDenied(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                getViewModel().showMessage(getString(R.string.msg_permission_not_fullfilled));
            }
            else {
                PermissionDialog.newInstance(AppUtils.getAppSettingsIntent(requireContext())).show(getParentFragmentManager());
            }
        }
    }

    /**
     * Receives keys from the SharedPreferencesObserver registered in onViewCreated; only the
     * auto-check key acts, reading the stored value back through PrefsHelper to subscribe to or
     * unsubscribe from Firebase update messages.
     */
    private void onSharedPreferenceChanged(String key) {
        if (key.equals("prefs_plugins_auto_check")) {
            if (PrefsHelper.getInstance(getContext()).isAutoCheckEnabled()) {
                FirebaseUtils.getInstance(getContext()).subscribeUpdates();
            } else {
                FirebaseUtils.getInstance(getContext()).unsubscribeUpdates();
            }
        }
    }

    private void onTaskResult(PluginTaskResultEvent.Result data) {
        if (data == null) {
            return;
        }

        // An error result shows its message and skips all per-type handling.
        if (data.error) {
            getViewModel().showMessage(data.message);
            return;
        }

        // type: 1 = reset, 2 = import, 3 = check update
        switch (data.type) {
            // For a check task, message holds the update JSON rather than user text, and
            // checkUpdate parses it. Import and reset both refresh the version summary; any other
            // type does nothing.
            case PluginTaskFragmentNew.TASK_TYPE_CHECK:
                getViewModel().checkUpdate(data.message);
                break;

            case PluginTaskFragmentNew.TASK_TYPE_IMPORT:
                updatePluginVersionSummary();
                getViewModel().showMessage(getString(R.string.msg_plugins_update_done));
                break;

            case PluginTaskFragmentNew.TASK_TYPE_RESET:
                updatePluginVersionSummary();
                getViewModel().showMessage(getString(R.string.msg_reset_plugins_done));
                break;
        }

    }

    /**
     * Opens the update screen with the JSON that checkUpdate forwarded, passed as the extra value;
     * a null value is ignored.
     */
    private void openPluginsUpdate(String url) {
        if (url == null) {
            return;
        }
        Intent intent = new Intent(getContext(), PluginsUpdateActivity.class);
        intent.putExtra("tw.mivetra.easyreader.extras.PLUGINS_UPDATE", url);
        startActivity(intent);
    }

    private void showMessage(String msg) {
        if (msg == null) {
            return;
        }

        UiUtils.showToast(getContext(), msg);
    }

    private void showConfirmDialog(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        ConfirmDialog.newInstance(bundle).show(getParentFragmentManager());
    }

    private void showChoiceDialog(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        ChoiceDialog.newInstance(bundle)
                .show(getParentFragmentManager());
    }

    /**
     * Hands the bundle with its request code and optional file URL to PluginTaskFragmentNew on the
     * parent fragment manager, which runs the task.
     */
    private void startPluginTask(Bundle bundle) {
        if(bundle == null) {
            return;
        }
        PluginTaskFragmentNew.create(getParentFragmentManager(), bundle);
    }

    /**
     * ViewModelProvider keeps one instance per class in this fragment's store, so after the first
     * call get returns the stored view model and the newly built one is not used; every caller
     * therefore shares the same events.
     */
    private PluginPrefsViewModel getViewModel() {
        PluginPrefsViewModel vm = new PluginPrefsViewModel(requireContext());
        return new ViewModelProvider(this, new ViewModelProviderFactory(vm)).get(PluginPrefsViewModel.class);
    }

    /**
     * Observers are tied to the view lifecycle, so they are dropped when the view is destroyed and
     * added again when bindPreferences runs for a new view.
     */
    private void observeViewModel() {
        PluginPrefsViewModel vm = getViewModel();

        vm.getConfirmDialogEvent().observe(getViewLifecycleOwner(), this::showConfirmDialog);
        vm.getChoiceDialogEvent().observe(getViewLifecycleOwner(), this::showChoiceDialog);
        vm.getTaskBundleEvent().observe(getViewLifecycleOwner(), this::startPluginTask);
        vm.getTaskResultEvent().observe(getViewLifecycleOwner(), this::onTaskResult);
        vm.getUpdateActivityEvent().observe(getViewLifecycleOwner(), this::openPluginsUpdate);
        vm.getMessageEvent().observe(getViewLifecycleOwner(), this::showMessage);
    }

    private void openFilePicker() {
        Intent intent = FileManangerUtil.createFilePickerIntent();
        importLauncher.launch(intent);
    }

    /**
     * Opens the picker at once when WRITE_EXTERNAL_STORAGE is already held; otherwise requests it
     * and continues in onPermissionResult.
     */
    private void checkPermissionAndOpenFilePicker() {
        if (PermissionUtils.checkPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openFilePicker();
        } else {
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_plugins, rootKey);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.title_pref_plugin);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the summary each time the screen returns to the foreground, for example on
        // coming back from another screen.
        updatePluginVersionSummary();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The Otto listener is handed to a BusEventObserver for ON_RESUME on the view lifecycle;
        // dialog answers only reach this fragment through it.
        getViewLifecycleOwner().getLifecycle().addObserver(new BusEventObserver<>(
                Lifecycle.Event.ON_RESUME, new BusEventListener()));
        getViewLifecycleOwner().getLifecycle().addObserver(new SharedPreferencesObserver(PreferenceManager.getDefaultSharedPreferences(requireContext()), this::onSharedPreferenceChanged));

        // Preferences are wired after both observers are attached.
        bindPreferences();
    }

    private class BusEventListener {

        @Subscribe
        public void onEvent(ChoiceDialog.Result data) {
            if (EVENT_MANUAL_DOWNLOAD.equals(data.getEvent())) {
                // The dialog lists pref_plugins_download_options, while the picked position
                // indexes pref_plugins_download_values, so both arrays must keep the same length
                // and order; the value is opened with ToolUtils.openUrl only when
                // isActivityAvailable reports a handler.
                String[] options = getResources().getStringArray(R.array.pref_plugins_download_values);
                String activity = options[data.getPosition()];
                if(!ToolUtils.isActivityAvailable(getContext(), activity)){
                    getViewModel().showMessage(getString(R.string.toast_msg_activity_not_found));
                }
                else {
                    ToolUtils.openUrl(getContext(), activity);
                }
            }
        }

        @Subscribe
        public void onEvent(ConfirmDialog.Result data) {
            if (EVENT_RESET.equals(data.getEvent())) {
                // Negative answers are ignored; only a confirmed dialog starts the reset task with
                // request code 1.
                if (data.isPositive()) {
                    getViewModel().startReset();
                }
            }
        }

        @Subscribe
        public void onEvent(PermissionDialog.Result data) {
            // A denied result from the settings dialog gives the missing-permission toast;
            // otherwise a toast is shown only when hasSettingsPage reports false.
            if(data.isDenied()) {
                getViewModel().showMessage(getString(R.string.msg_permission_not_fullfilled));
            }
            else if(!AppUtils.hasSettingsPage(getContext())) {
                getViewModel().showMessage(getString(R.string.toast_msg_failed_to_open_setting_page));
            }
        }
    }
}
