/*
 * Builds the plug-in settings screen and hands each preference click to PluginPrefsViewModel,
 * whose LiveData outputs come back here as toasts, confirm and choice dialogs, a progress dialog,
 * a refreshed version summary or a start of the plug-in update screen. Answers to those dialogs
 * return over the event bus to BusEventListener, which matches them by the event names in the
 * constants. A zip import goes through an activity-result launcher that passes the chosen uri, as
 * a string, to the view model.
 */
package tw.mivetra.easyreader.ui.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.PluginsUpdateActivity;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.viewmodel.ViewModelProviderFactory;
import tw.mivetra.easyreader.util.FileManangerUtil;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

/**
 * Plug-in settings: version (check for an update), import of a plug-in zip, manual download pages
 * and reset. The work is done by {@link PluginPrefsViewModel}; dialog answers come over the bus.
 */
public class PluginPrefFragment extends BasePrefFragment {

    static final String DIALOG_APP_TOO_OLD = "PluginPrefFragment.APP_TOO_OLD";
    static final String DIALOG_DOWNLOAD_OPTIONS = "PluginPrefFragment.DOWNLOAD_OPTIONS";
    /**
     * Results whose event name matches none of these are ignored by BusEventListener.
     */
    static final String DIALOG_RESET_PLUGINS = "PluginPrefFragment.RESET_PLUGINS";

    /**
     * At most one progress dialog is held; showProgress dismisses the old one before showing a new
     * one.
     */
    private ProgressDialog progressDialog;

    /**
     * The launcher is registered as a field, since registration has to happen before the fragment
     * reaches STARTED.
     */
    private final ActivityResultLauncher<Intent> importLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onImportResult);

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_plugins, rootKey);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.title_pref_plugin);
    }

    private PluginPrefsViewModel getViewModel() {
        // ViewModelProvider returns the instance already kept for this fragment, so the object
        // built here only matters when none exists yet.
        PluginPrefsViewModel vm = new PluginPrefsViewModel(requireActivity().getApplication(),
                PrefsHelper.getInstance(getContext()), PluginsHelper.getInstance(getContext()));
        return new ViewModelProvider(this, new ViewModelProviderFactory<>(this, null, vm)).get(PluginPrefsViewModel.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bus listener is bound to the view's lifecycle from ON_RESUME rather than to the
        // fragment's.
        getViewLifecycleOwner().getLifecycle().addObserver(
                new BusEventObserver(Lifecycle.Event.ON_RESUME, new BusEventListener()));

        PluginPrefsViewModel vm = getViewModel();
        // Each observer uses the view lifecycle owner, so it stops with the view.
        vm.getToastMessage().observe(getViewLifecycleOwner(), msg -> UiUtils.showToastText(getContext(), msg));
        vm.getConfirmEvent().observe(getViewLifecycleOwner(),
                b -> ConfirmDialog.newInstance((Bundle) b).show(getParentFragmentManager(), null));
        vm.getChoiceEvent().observe(getViewLifecycleOwner(),
                b -> ChoiceDialog.newInstance((Bundle) b).show(getParentFragmentManager(), null));
        // A null message only dismisses the current progress dialog.
        vm.getProgressMessage().observe(getViewLifecycleOwner(), msg -> showProgress((String) msg));
        vm.getDoneEvent().observe(getViewLifecycleOwner(), v -> updateVersionSummary());
        vm.getUpdateAvailableEvent().observe(getViewLifecycleOwner(), json -> {
            Intent intent = new Intent(getContext(), PluginsUpdateActivity.class);
            // The update data goes to the update screen as a JSON string extra.
            intent.putExtra(PluginsUpdateActivity.EXTRA_PLUGINS_UPDATE, (String) json);
            startActivity(intent);
        });

        // Each preference is found by key; a key missing from the XML simply gets no click
        // handler.
        Preference pref = findPreference("prefs_plugins_version");
        if (pref != null) {
            pref.setOnPreferenceClickListener(p -> {
                getViewModel().checkPluginsUpdate();
                return true;
            });
        }
        pref = findPreference("prefs_plugins_import");
        if (pref != null) {
            pref.setOnPreferenceClickListener(p -> {
                // The picked zip comes back in onImportResult.
                importLauncher.launch(FileManangerUtil.createZipIntent(this, 0));
                return true;
            });
        }
        pref = findPreference("prefs_plugins_manual_download");
        if (pref != null) {
            pref.setOnPreferenceClickListener(p -> {
                getViewModel().showChoiceDialog();
                return true;
            });
        }
        pref = findPreference("prefs_plugins_reset");
        if (pref != null) {
            pref.setOnPreferenceClickListener(p -> {
                getViewModel().confirmReset();
                return true;
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summary is refreshed on every resume as well as after each done event.
        updateVersionSummary();
    }

    @Override
    public void onDestroyView() {
        // The progress dialog is dismissed before the view goes away, so it does not outlive it.
        showProgress(null);
        super.onDestroyView();
    }

    private void updateVersionSummary() {
        Preference version = findPreference("prefs_plugins_version");
        if (version != null) {
            version.setSummary(getString(R.string.prefs_plugins_version_summary,
                    PluginsHelper.getInstance(getContext()).getVersion().msg));
        }
    }

    private void showProgress(String msg) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (msg != null) {
            // The dialog is indeterminate and cannot be cancelled by the user.
            progressDialog = ProgressDialog.show(requireContext(), null, msg, true, false);
        }
    }

    private void onImportResult(ActivityResult result) {
        // A cancelled pick, or one without a uri, is ignored.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null
                && result.getData().getData() != null) {
            getViewModel().updatePlugins(result.getData().getData().toString());
        }
    }

    private class BusEventListener {

        @Subscribe
        public void onEvent(ConfirmDialog.Result result) {
            // Plug-ins are reset only on a positive answer.
            if (DIALOG_RESET_PLUGINS.equals(result.getEvent()) && result.isPositive()) {
                getViewModel().resetPluginsWithProgress();
            }
        }

        @Subscribe
        public void onEvent(ChoiceDialog.Result result) {
            if (DIALOG_DOWNLOAD_OPTIONS.equals(result.getEvent())) {
                // The choice index selects the url at the same position in the array; when no app
                // can open it, a toast says so.
                String[] urls = getResources().getStringArray(R.array.pref_plugins_download_values);
                if (!ToolUtils.openUrl(getContext(), urls[result.getChoice()])) {
                    UiUtils.showToast(getContext(), R.string.toast_msg_activity_not_found);
                }
            }
        }
    }
}
