/*
 * Builds the app settings page and wires its four entries: the version entry starts an update
 * check, the changelog entry asks the view model for a changelog dialog, the privacy entry opens a
 * web page, and the launcher icon entry opens an icon picker. The view model reports back through
 * toast, dialog and loading LiveData observed for the view's lifetime. Answers from the confirm
 * and icon dialogs come back over the event bus to BusEventListener. Picking a new icon stores its
 * index, refreshes the summary and enables the matching launcher alias.
 */
package tw.mivetra.easyreader.ui.settings.app;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.service.CheckAppUpdateService;
import tw.mivetra.easyreader.ui.settings.BasePrefFragment;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.viewmodel.ViewModelProviderFactory;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

/**
 * App settings: version (check for an app update), changelog, privacy policy and the launcher
 * icon (chosen in {@link IconSelectorDialog}, applied by enabling one launcher alias).
 */
public class AppPrefFragment extends BasePrefFragment {

    /**
     * Event tags compared with ConfirmDialog.Result.getEvent in BusEventListener to tell a
     * changelog answer from an update answer.
     */
    static final String CONFIRM_CHANGELOG = "AppPrefFragment.CHANGELOG";
    static final String CONFIRM_APP_UPDATE = "AppPrefFragment.APP_UPDATE";

    /**
     * Launcher alias names; the stored launcher icon index picks both the entry here and the
     * summary text in R.array.pref_app_launcher_icon_options, so both lists must keep the same
     * order.
     */
    private static final String[] LAUNCHERS = {
            "tw.mivetra.easyreader.SplashActivityRound",
            "tw.mivetra.easyreader.SplashActivityRoundCN",
            "tw.mivetra.easyreader.SplashActivityRect",
            "tw.mivetra.easyreader.SplashActivityRectCN",
            "tw.mivetra.easyreader.SplashActivityOLD"
    };

    /**
     * The progress dialog on screen, or null; only showProgress sets or clears it.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_app, rootKey);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.prefs_app_title);
    }

    /**
     * ViewModelProvider keeps one instance per fragment, so only the first call's freshly built
     * view model is stored, and later calls, such as those in the click listeners, return that
     * same one.
     */
    private AppPrefsViewModel getViewModel() {
        AppPrefsViewModel vm = new AppPrefsViewModel(requireActivity().getApplication());
        return new ViewModelProvider(this, new ViewModelProviderFactory<>(this, null, vm)).get(AppPrefsViewModel.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Confirm and icon dialog results reach BusEventListener over the event bus, hooked to the
        // view's lifecycle by BusEventObserver at ON_RESUME.
        getViewLifecycleOwner().getLifecycle().addObserver(
                new BusEventObserver(Lifecycle.Event.ON_RESUME, new BusEventListener()));

        AppPrefsViewModel vm = getViewModel();
        // These observers follow the view lifecycle, so they stop when the view is destroyed and
        // are added again with each new view.
        vm.getToastMessage().observe(getViewLifecycleOwner(), msg -> UiUtils.showToastText(getContext(), msg));
        vm.getDialogEvent().observe(getViewLifecycleOwner(),
                b -> ConfirmDialog.newInstance((Bundle) b).show(getParentFragmentManager(), null));
        // A null value counts as not loading.
        vm.getLoading().observe(getViewLifecycleOwner(), loading -> showProgress(Boolean.TRUE.equals(loading)));

        Preference pref = findPreference("prefs_app_version");
        if (pref != null) {
            pref.setSummary(getString(R.string.prefs_app_version_summary, AppUtils.getVersionName(getContext())));
            pref.setOnPreferenceClickListener(p -> {
                getViewModel().startCheckForUpdate();
                return true;
            });
        }
        pref = findPreference("pref_app_changelog");
        if (pref != null) {
            pref.setOnPreferenceClickListener(p -> {
                getViewModel().showChangelogDialog();
                return true;
            });
        }
        pref = findPreference("pref_app_privacy");
        if (pref != null) {
            pref.setOnPreferenceClickListener(p -> {
                openUrl("https://privacy.example/p/policy.html");
                return true;
            });
        }
        pref = findPreference("pref_app_launcher_icon");
        if (pref != null) {
            updateLauncherSummary(pref);
            pref.setOnPreferenceClickListener(p -> {
                // The picker is built with the stored icon index so the current choice is shown.
                IconSelectorDialog.newInstance(new IconSelectorDialog.Builder(
                        PrefsUtils.getLauncherIcon(getContext())).build()).show(getParentFragmentManager(), null);
                return true;
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Closes a progress dialog still showing so it does not stay on screen after the view is
        // gone.
        showProgress(false);
        super.onDestroyView();
    }

    private void updateLauncherSummary(Preference pref) {
        String[] opts = getResources().getStringArray(R.array.pref_app_launcher_icon_options);
        pref.setSummary(opts[PrefsUtils.getLauncherIcon(getContext())]);
    }

    private void showProgress(boolean show) {
        // An earlier dialog is always closed first, so repeated true values never stack dialogs
        // and a false value just closes it.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (show) {
            // Indeterminate and not cancelable: the user cannot dismiss it, only a later
            // showProgress call can.
            progressDialog = ProgressDialog.show(requireContext(), null,
                    getString(R.string.msg_checking_app_update), true, false);
        }
    }

    private void openUrl(String url) {
        // When ToolUtils.openUrl reports false, a toast is shown instead of opening the page.
        if (!ToolUtils.openUrl(getContext(), url)) {
            UiUtils.showToast(getContext(), R.string.toast_msg_activity_not_found);
        }
    }

    /**
     * Enables the launcher alias at index key and disables the others.
     */
    private void applyLauncherIcon(int key) {
        Context ctx = requireContext();
        PackageManager pm = ctx.getPackageManager();
        // Only LAUNCHERS[key] ends up enabled: with key 2 the Rect alias is enabled and the other
        // four are disabled. DONT_KILL_APP keeps the process running while the components change.
        for (int i = 0; i < LAUNCHERS.length; i++) {
            pm.setComponentEnabledSetting(new ComponentName(ctx, LAUNCHERS[i]),
                    i == key ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
        ConfirmDialog.withMessage(getString(R.string.msg_reboot_to_update_launcher)).show(getParentFragmentManager(), null);
    }

    private class BusEventListener {

        @Subscribe
        public void onEvent(ConfirmDialog.Result result) {
            // Only a positive answer acts; other answers are dropped for both tags.
            if (!result.isPositive()) {
                return;
            }
            if (CONFIRM_CHANGELOG.equals(result.getEvent())) {
                Bundle data = result.getUserObj();
                // The changelog URL travels in the result's user bundle under this key.
                openUrl(data.getString("tw.mivetra.easyreader.args.BUNDLE_URL"));
            } else if (CONFIRM_APP_UPDATE.equals(result.getEvent())) {
                CheckAppUpdateService.openInMarket(getContext());
            }
        }

        @Subscribe
        public void onEvent(IconSelectorDialog.Result result) {
            int index = result.getPosition();
            // A negative position means nothing was picked and the current index means no change,
            // so neither touches the stored value or the launcher aliases.
            if (index < 0 || index == PrefsUtils.getLauncherIcon(getContext())) {
                return;
            }
            // Stored before the summary update, which reads the index back from PrefsUtils.
            PrefsUtils.setLauncherIcon(getContext(), index);
            Preference pref = findPreference("pref_app_launcher_icon");
            if (pref != null) {
                updateLauncherSummary(pref);
            }
            applyLauncherIcon(index);
        }
    }
}
