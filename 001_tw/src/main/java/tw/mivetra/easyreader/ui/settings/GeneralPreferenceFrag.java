/*
 * Builds the general settings screen from the pref_general XML, attaches summary providers and
 * click or change handlers to each preference that is found, and keeps dependent rows enabled and
 * summarized in step with the stored values. Cache clearing and confirmations run through
 * GeneralPrefsViewModel: the fragment asks the model to act, the model emits dialog, toast, usage
 * and task events, and the observers set up in observeViewModel turn them into dialogs, summaries
 * and CacheTaskFragmentNew launches. Before a download-folder clear, storage permission is
 * checked, and the chosen operation is parked in the view model so the permission callback can
 * resume it. A SharedPreferences listener is registered only between onResume and onPause, so
 * dependent summaries and enabled states follow stored changes while the screen is in the
 * foreground.
 */
package tw.mivetra.easyreader.ui.settings;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.Formatter;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.tasks.CacheTaskFragmentNew;
import tw.mivetra.easyreader.ui.BrightnessSettingsDialog;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialogNew;
import tw.mivetra.easyreader.ui.dialog.MsgDialog;
import tw.mivetra.easyreader.ui.dialog.PermissionDialog;
import tw.mivetra.easyreader.ui.dialog.TimePickerDialogFrag;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PermissionUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;
import tw.mivetra.easyreader.viewmodel.event.ClearCacheEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmDialogEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;
import tw.mivetra.easyreader.viewmodel.event.PermissionEvent;

public class GeneralPreferenceFrag extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Created in a field initializer because the Activity Result API requires registration before
     * the fragment is started; the callback receives only the granted flag, not the clear
     * operation that triggered the request.
     */
    private final ActivityResultLauncher<String> requestStoragePermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onStoragePermissionResult);

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_general, rootKey);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs here rather than in onCreatePreferences because observeViewModel needs
        // getViewLifecycleOwner, which exists only once the view has been created.
        initPreferences();
    }

    private void initPreferences() {

        // Attaches the event observers first; the usage loads started further down report back
        // through them.
        observeViewModel();

        Preference pref = findPreference("prefs_general_default_page");
        if (pref != null) {
            pref.setSummaryProvider(this::defaultPageSummary);
        }

        pref = findPreference("prefs_general_app_theme");
        if (pref != null) {
            pref.setOnPreferenceChangeListener(this::onAppThemeChanged);
            pref.setSummaryProvider(this::appThemeSummary);
            // Theme choice and the switch-time row are disabled while automatic mode switching is
            // on; onSharedPreferenceChanged re-evaluates both when that setting changes.
            pref.setEnabled(!PrefsUtils.isAutoSwitchModeGeneral(getContext()));
        }

        pref = findPreference("pref_general_switch_mode_time");
        if (pref != null) {
            pref.setOnPreferenceClickListener(this::onSwitchModeTimeClick);
            pref.setEnabled(!PrefsUtils.isAutoSwitchModeGeneral(getContext()));
            updateSwitchModeSummary(pref);
        }

        pref = findPreference("pref_general_language");
        if (pref != null) {
            pref.setOnPreferenceChangeListener(this::onLanguageChanged);
            pref.setSummaryProvider(this::languageSummary);
        }

        pref = findPreference("prefs_general_brightness");
        if (pref != null) {
            // Shows a fixed label when system brightness is in use, otherwise the stored numeric
            // level; onSharedPreferenceChanged repeats the same choice when either brightness key
            // changes.
            if (PrefsHelper.getInstance(getContext()).brightness_system()) {
                pref.setSummary(getString(R.string.label_use_system_settings));
            } else {
                pref.setSummary(Integer.toString(PrefsHelper.getInstance(getContext()).brightness()));
            }
            pref.setOnPreferenceClickListener(this::onBrightnessClick);
        }

        pref = findPreference("pref_general_search_result_by_date");
        if (pref != null) {
            pref.setSummaryProvider(this::searchResultByDateSummary);
        }

        pref = findPreference("prefs_general_read_direction");
        if (pref != null) {
            pref.setSummaryProvider(this::readDirectionSummary);
        }

        pref = findPreference("pref_general_menu_text_size");
        if (pref != null) {
            pref.setOnPreferenceChangeListener(this::onMenuTextSizeChanged);
            pref.setSummaryProvider(this::menuTextSizeSummary);
        }

        pref = findPreference("pref_general_list_text_size");
        if (pref != null) {
            pref.setOnPreferenceChangeListener(this::onListTextSizeChanged);
            pref.setSummaryProvider(this::listTextSizeSummary);
        }

        pref = findPreference("prefs_general_get_cover");
        if (pref != null) {
            pref.setEnabled(PrefsUtils.isShowCover(getContext()));
        }

        pref = findPreference("pref_general_battery");
        if (pref != null) {
            // The battery optimization entry is wired only from Android M; on older releases it is
            // hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pref.setOnPreferenceClickListener(this::onBatteryOptimizationClick);
            } else {
                pref.setVisible(false);
            }
        }

        pref = findPreference("prefs_general_clearcache");
        if (pref != null) {
            // update disk usage
            getViewModel().loadDlFolderUsage();
            // The change listener returns false, so the picked list entry only serves as an
            // operation code and is never stored.
            pref.setOnPreferenceChangeListener(this::onClearCacheChanged);
        }

        pref = findPreference("prefs_general_bookshelf_clearcache");
        if (pref != null) {
            // update disk usage
            getViewModel().loadBookshelfUsage();
            // A click leads to a confirmation dialog first; clearing starts only after
            // handleConfirmResult sees request code 13008 confirmed.
            pref.setOnPreferenceClickListener(this::onBookshelfClearCacheClick);
        }
    }

    /**
     * A ViewModelProvider scoped to this fragment returns the stored model when one already
     * exists, so state such as the pending clear operation and the scanning flags persists across
     * the many calls to this method.
     */
    private GeneralPrefsViewModel getViewModel() {
        GeneralPrefsViewModel viewModel = new GeneralPrefsViewModel(getContext());
        return new ViewModelProvider(this,
                new ViewModelProviderFactory(viewModel)).get(GeneralPrefsViewModel.class);
    }

    private void observeViewModel() {

        GeneralPrefsViewModel viewModel = getViewModel();

        viewModel.getConfirmDialogEvent()
                .observe(getViewLifecycleOwner(), this::showConfirmDialog);

        viewModel.getConfirmResultEvent()
                .observe(getViewLifecycleOwner(), result -> {
                    handleConfirmResult((ConfirmResultEvent.Result) result);
                });

        viewModel.getToastEvent()
                .observe(getViewLifecycleOwner(), this::showToast);

        viewModel.getBookshelfUsage()
                .observe(getViewLifecycleOwner(), this::bindBookshelfCacheUsage);

        viewModel.getDlFolderUsage()
                .observe(getViewLifecycleOwner(), this::bindClearCacheUsage);

        viewModel.getCacheTaskEvent()
                .observe(getViewLifecycleOwner(), this::startCacheTask);

        viewModel.getClearCacheEvent()
                .observe(getViewLifecycleOwner(), (Observer<ClearCacheEvent.Result>) this::handleClearCacheResult);

        viewModel.getPermissionEvent()
                .observe(getViewLifecycleOwner(), (Observer<PermissionEvent.Result>) this::handlePermissionResult);
    }

    private void showToast(String msg) {
        if (msg == null) return;
        UiUtils.showToast(getContext(), msg);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed and removed in onPause, so onSharedPreferenceChanged does
        // not touch preferences when the fragment is not in the foreground.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        pref.registerOnSharedPreferenceChangeListener(this);

        getActivity().setTitle(R.string.prefs_general_title);
    }

    @Override
    public void onPause() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        pref.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the keys listed here update other rows; any other key falls through with no effect.
        switch (key) {
            case "pref_day_switch":
            case "pref_night_switch":
                updateSwitchModeSummary(findPreference("pref_general_switch_mode_time"));
                break;
            case "prefs_general_read_direction":
                // A read-direction change is applied to the activity's orientation at once, not
                // only stored.
                UiUtils.setOrientationMode(getActivity(), PrefsHelper.getInstance(getContext()).read_dir());
                break;
            case "pref_general_auto_switch_mode":
                // pref is declared in this case, but switch cases share one block scope, so the
                // later cases assign it without redeclaring it.
                Preference pref = findPreference("prefs_general_app_theme");
                if (pref != null) {
                    pref.setEnabled(!PrefsUtils.isAutoSwitchModeGeneral(getActivity()));
                }
                pref = findPreference("pref_general_switch_mode_time");
                if (pref != null) {
                    pref.setEnabled(!PrefsUtils.isAutoSwitchModeGeneral(getActivity()));
                }
                break;
            case "prefs_general_show_cover":
                pref = findPreference("prefs_general_get_cover");
                if (pref != null) {
                    pref.setEnabled(PrefsUtils.isShowCover(getContext()));
                }
                break;
            case "prefs_general_brightness":
            case "prefs_general_brightness_auto":
                pref = findPreference("prefs_general_brightness");
                if (pref != null) {
                    if (PrefsHelper.getInstance(getContext()).brightness_system()) {
                        // Uses the resource-id overload, while initPreferences resolves the string
                        // first; both show the same label.
                        pref.setSummary(R.string.label_use_system_settings);
                    } else {
                        pref.setSummary(Integer.toString(PrefsHelper.getInstance(getContext()).brightness()));
                    }
                }
                break;
        }
    }

    private CharSequence defaultPageSummary(Preference pref) {
        String[] ary = getResources().getStringArray(R.array.prefs_general_default_page_options);
        int index = PrefsHelper.getInstance(getContext()).default_page();
        // Indices past the end fall back to the first entry, e.g. a stored 4 against a three-entry
        // array shows entry 0.
        if (index >= ary.length) {
            index = 0;
        }
        return ary[index];
    }

    private boolean onClearCacheChanged(Preference pref, Object value) {
        // The list value arrives as a string and is parsed as the clear operation; the view model
        // accepts 0 to 5 and ignores any other value.
        int op = Integer.parseInt(value.toString());
        requestClearCache(op);
        // Returning false keeps the preference from persisting the selection, so the list never
        // holds a chosen operation.
        return false;
    }

    private void handlePermissionResult(PermissionEvent.Result result) {
        if (result == null) return;
        if(result.granted) {
            getViewModel().postToast(getString(R.string.msg_permission_not_fullfilled));
        } else {
            // When not granted, tries to open the app's system settings page and shows a toast
            // only if that attempt fails.
            if (!AppUtils.tryOpenAppSettings(getContext())) {
                getViewModel().postToast(getString(R.string.toast_msg_failed_to_open_setting_page));
            }
        }
    }

    private void onStoragePermissionResult(Boolean granted) {
        if (granted) {
            // The callback carries no operation, so the one saved by requestClearCache is read
            // back from the view model.
            clearCacheByType(getViewModel().getPendingClearOp());
        } else {
            // A denial with no rationale to show is treated as permanent and only produces a
            // toast; otherwise PermissionDialog is shown with the message built by AppUtils.
            boolean isPermanentlyDenied = !PermissionUtils.shouldShowRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (isPermanentlyDenied) {
                getViewModel().postToast(getString(R.string.msg_permission_not_fullfilled));
            } else {
                String msg = AppUtils.buildPermissionMessage(getContext(), false);
                PermissionDialog.newInstance(msg).showIfAbsent(getParentFragmentManager());
            }
        }
    }

    private void requestClearCache(int op) {
        // Saved before the permission check so onStoragePermissionResult can resume the same
        // operation after the system prompt.
        getViewModel().setPendingClearOp(op);
        Context context = getContext();
        if (PermissionUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            clearCacheByType(op);
        } else {
            requestStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void clearCacheByType(int op) {
        getViewModel().startClearCache(op);
    }

    private void handleClearCacheResult(@Nullable ClearCacheEvent.Result result) {
        if (result == null) return;
        // Every result shows its message first. Code 13008 is the task type the view model uses
        // for bookshelf clearing and 13009 the one for download-folder clearing, so the matching
        // usage summary is recomputed; any other code only toasts.
        getViewModel().postToast(result.message);
        switch (result.resultCode) {
            case 13008:
                getViewModel().loadBookshelfUsage();
                break;
            case 13009:
                getViewModel().loadDlFolderUsage();
                break;
        }
    }

    private boolean onBookshelfClearCacheClick(Preference pref) {
        confirmClearBookshelfCache();
        return true;
    }

    private void confirmClearBookshelfCache() {
        // The view model answers with a confirmation event carrying request code 13008, which
        // showConfirmDialog displays; nothing is deleted here.
        getViewModel().requestClearBookshelfCache();
    }

    private void showConfirmDialog(ConfirmDialogEvent event) {
        ConfirmDialogNew.newInstanceFull(
                event.message, event.extras, event.positiveButton,
                event.neutralButton, event.negativeButton, event.requestCode).showIfAbsent(getParentFragmentManager());
    }

    private void handleConfirmResult(@Nullable ConfirmResultEvent.Result result) {
        if (result == null) return;
        // 13008 pairs with requestClearBookshelfCache and 13021 with requestLeaveApp in the view
        // model; unconfirmed results and other codes do nothing.
        switch (result.requestCode) {
            case 13008:
                if (result.confirmed) {
                    getViewModel().startClearBookshelfCache();
                }
                break;
            case 13021:
                if (result.confirmed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From Android O the app info screen is opened; on M through N_MR1 the system
                    // battery optimization list is opened instead, with a message dialog if no
                    // activity can handle the intent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // open app info
                        if (!AppUtils.tryOpenAppSettings(getContext())) {
                            String msg = getString(R.string.toast_msg_failed_to_open_details, getString(R.string.app_name));
                            UiUtils.showToast(getContext(), msg);
                        }
                    } else {
                        try {
                            Intent i = new Intent();
                            i.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            String msg = getString(R.string.msg_failed_to_open_battery_settings);
                            new MsgDialog().show(getParentFragmentManager(), msg);
                        }
                    }
                }
                break;
        }
    }

    private void startCacheTask(@Nullable Bundle args) {
        if (args == null) return;
        // Hands the view model's bundle, with the task type, operation, done message and dialog
        // flag, to CacheTaskFragmentNew.
        CacheTaskFragmentNew.create(getParentFragmentManager(), args);
    }

    private void bindClearCacheUsage(GeneralPrefsViewModel.DiskUsageResult usage) {
        if (usage == null) return;
        Preference pref = findPreference("prefs_general_clearcache");
        if (pref != null) {
            setDiskUsageSummary(pref, usage);
        }
    }

    private void bindBookshelfCacheUsage(GeneralPrefsViewModel.DiskUsageResult usage) {
        if (usage == null) return;
        Preference pref = findPreference("prefs_general_bookshelf_clearcache");
        if (pref != null) {
            setDiskUsageSummary(pref, usage);
        }
    }

    private void setDiskUsageSummary(Preference pref, GeneralPrefsViewModel.DiskUsageResult usage) {
        // While a scan runs, the first summary string is shown. Afterwards, sizes strictly above 1
        // MiB print as MB and sizes above 1 KiB print as KB, both with two decimals: 3,145,728
        // bytes gives 3.00 MB, exactly 1,048,576 gives 1024.00 KB, and 1,024 gives 1024 Bytes.
        if (usage.calculating) {
            pref.setSummary(R.string.prefs_general_clearcache_summary_1);
        } else {
            // A Formatter built without arguments uses the default locale, so the decimal
            // separator follows it; each call creates one and closes it below.
            Formatter f = new Formatter();
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.prefs_general_clearcache_summary_2)).append(": ");
            if (usage.sizeBytes > 1024 * 1024) {
                f.format("%.2f", (float) usage.sizeBytes / (1024f * 1024f));
                sb.append(f.toString()).append(" MB");
            } else if (usage.sizeBytes > 1024) {
                f.format("%.2f", (float) usage.sizeBytes / 1024f);
                sb.append(f.toString()).append(" KB");
            } else {
                sb.append(usage.sizeBytes).append(" Bytes");
            }
            f.close();
            pref.setSummary(sb.toString());
        }
    }

    private boolean onMenuTextSizeChanged(Preference pref, Object defValue) {
        // The argument is the newly chosen value. The restart notice appears only when it differs
        // from the stored size and the fragment is still attached, and returning true lets the new
        // value be saved.
        if (PrefsUtils.getMenuTextSize(getContext()) != Integer.parseInt(defValue.toString())) {
            if (isAdded()) {
                String msg = getString(R.string.msg_reboot_to_take_menu_text_size);
                new MsgDialog().show(getParentFragmentManager(), msg);
            }
        }
        return true;
    }

    private CharSequence menuTextSizeSummary(Preference pref) {
        String[] ary = getResources().getStringArray(R.array.pref_general_menu_text_size_options);
        int index = PrefsUtils.getMenuTextSize(getContext());
        // The stored size is used directly as the array index, so it has to fall within the
        // options array.
        return ary[index];
    }

    private void updateSwitchModeSummary(Preference pref) {
        if (pref == null) return;
        // The label is formatted with the day switch value first and the night switch value
        // second.
        pref.setSummary(getString(R.string.label_switch_mode_time,
                PrefsUtils.getDaySwitch(getActivity()),
                PrefsUtils.getNightSwitch(getActivity())));
    }

    private boolean onListTextSizeChanged(Preference pref, Object defValue) {
        if (PrefsUtils.getListTextSize(getContext()) != Integer.parseInt(defValue.toString())) {
            if (isAdded()) {
                String msg = getString(R.string.msg_reboot_to_take_menu_text_size);
                new MsgDialog().show(getParentFragmentManager(), msg);
            }
        }
        return true;
    }

    private CharSequence listTextSizeSummary(Preference pref) {
        String[] ary = getResources().getStringArray(R.array.pref_general_list_text_size_options);
        int index = PrefsUtils.getListTextSize(getContext());
        return ary[index];
    }

    private boolean onBatteryOptimizationClick(Preference pref) {
        // Only asks the view model for a confirmation with request code 13021; the settings screen
        // opens from handleConfirmResult once the user confirms.
        getViewModel().requestLeaveApp();
        return true;
    }

    private CharSequence searchResultByDateSummary(Preference pref) {
        String[] ary = getResources().getStringArray(R.array.pref_general_search_result_by_date_options);
        int index = PrefsUtils.getSearchResultByDate(getContext());
        return ary[index];
    }

    private CharSequence readDirectionSummary(Preference pref) {
        String[] ary = getResources().getStringArray(R.array.prefs_general_read_direction_options);
        int index = PrefsHelper.getInstance(getContext()).read_dir();
        // A stored 999 maps to the first option and every other value shifts up by one, e.g. 0
        // shows the second entry and 1 the third.
        if (index == 999) {
            index = 0;
        } else {
            index++;
        }
        return ary[index];
    }

    private boolean onBrightnessClick(Preference pref) {
        // isAdded guards the dialog, because getParentFragmentManager throws when the fragment is
        // not attached.
        if (isAdded()) {
            new BrightnessSettingsDialog().show(getParentFragmentManager(), null);
        }
        return true;
    }

    private CharSequence languageSummary(Preference pref) {
        String[] ar = getResources().getStringArray(R.array.pref_general_language_options);
        int index = PrefsUtils.getGeneralLanguage(getContext());
        return ar[index];
    }

    private boolean onLanguageChanged(Preference pref, Object defValue) {
        // Same compare-then-notify pattern as the text size handlers, with the language restart
        // message; returning true saves the choice.
        if (PrefsUtils.getGeneralLanguage(getContext()) != Integer.parseInt(defValue.toString())) {
            if (isAdded()) {
                String msg = getString(R.string.msg_reboot_to_take_language);
                new MsgDialog().show(getParentFragmentManager(), msg);
            }
        }
        return true;
    }

    private boolean onSwitchModeTimeClick(Preference pref) {
        if (isAdded()) {
            new TimePickerDialogFrag().show(getParentFragmentManager(), null);
        }
        return true;
    }

    private CharSequence appThemeSummary(Preference pref) {
        String[] ar = getResources().getStringArray(R.array.prefs_general_app_theme_options);
        int index = PrefsHelper.getInstance(getContext()).app_theme();
        return ar[index];
    }

    private boolean onAppThemeChanged(Preference pref, Object defValue) {
        // Compares the stored theme with the newly chosen one and shows the theme restart notice
        // only on a real change.
        if (PrefsHelper.getInstance(getContext()).app_theme() != Integer.parseInt(defValue.toString())) {
            if (isAdded()) {
                String msg = getString(R.string.msg_reboot_to_take_theme);
                new MsgDialog().show(getParentFragmentManager(), msg);
            }
        }
        return true;
    }
}
