/*
 * Drives the sync settings screen: preference clicks are forwarded to SyncPrefsViewModel, and the
 * view model answers through LiveData events that this fragment observes to show option and
 * confirm dialogs, toasts and summaries. The user's answers to those dialogs come back as
 * request-coded results. Linking, sign-out and revoke launch an activity in a separate sync
 * package chosen by cloud index, and each returned intent goes back to the view model before the
 * screen state is refreshed. Preferences are bound in onViewCreated, and shared-preference changes
 * are listened to only between onResume and onPause.
 */
package tw.mivetra.easyreader.ui.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.models.event.OptionDialogEvent;
import tw.mivetra.easyreader.sync.SyncAgent;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialogNew;
import tw.mivetra.easyreader.ui.dialog.MsgDialog;
import tw.mivetra.easyreader.ui.dialog.OptionsDialog;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;
import tw.mivetra.easyreader.viewmodel.event.ConfirmDialogEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;
import tw.mivetra.easyreader.viewmodel.event.OptionsResultEvent;
import tw.mivetra.easyreader.viewmodel.event.SyncResultEvent;

public class SyncPreferenceFrag extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The launchers are created in field initializers because the AndroidX result API requires
     * registration before the fragment is started. Each lambda runs when the launched sync
     * activity returns.
     */
    private ActivityResultLauncher<Intent> accountLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onAccountResult(result));
    private ActivityResultLauncher<Intent> signOutLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onSignOutResult(result));
    private ActivityResultLauncher<Intent> revokeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onRevokeResult(result));

    /**
     * Each preference lookup is null-checked, and a missing item is skipped. The view model
     * observers are attached first, and updateSyncState runs last so that enabled states and
     * summaries match the current link.
     */
    private void bindPreferences() {
        observeViewModel();

        Preference pref = findPreference("pref_sync_link");
        if (pref != null) {
            pref.setOnPreferenceClickListener(p -> onSyncLinkClicked(p));
        }

        pref = findPreference("prefs_sync_manual");
        if (pref != null) {
            pref.setOnPreferenceClickListener(p -> onManualSyncClicked(p));
            // While linked, the manual sync summary starts from the stored last sync time and any
            // sync notification is cleared.
            if (SyncAgent.getInstance(getContext()).isSyncConfigured()) {
                getViewModel().setLastSyncSummary(SyncAgent.getInstance(getContext())
                        .formatLastSyncTime(PrefsUtils.getSyncLastTime(getContext())));
                getViewModel().clearSyncNotification();
            } else {
                getViewModel().setLastSyncSummary("");
            }
        }

        pref = findPreference("pref_sync_option");
        if (pref != null) {
            pref.setSummaryProvider(p -> syncOptionSummary(p));
        }

        pref = findPreference("prefs_sync_reset");
        if (pref != null) {
            pref.setOnPreferenceClickListener(p -> onResetClicked(p));
        }

        pref = findPreference("pref_general_battery");
        if (pref != null) {
            // Battery optimization settings exist only from Android 6.0 (API 23), so on older
            // systems the item is hidden instead of being given a click handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pref.setOnPreferenceClickListener(p -> onBatteryClicked(p));
            } else {
                pref.setVisible(false);
            }
        }

        updateSyncState();
    }

    private boolean onSyncLinkClicked(Preference pref) {
        getViewModel().showSyncOptions();
        return true;
    }

    private boolean onManualSyncClicked(Preference pref) {
        getViewModel().startSync();
        return true;
    }

    /**
     * The summary is computed each time the preference asks for it, using the stored sync option
     * as an index into R.array.pref_sync_options, so it follows the stored value after a change.
     */
    private CharSequence syncOptionSummary(Preference pref) {
        String[] arr = getResources().getStringArray(R.array.pref_sync_options);
        int index = PrefsUtils.getSyncOption(getContext());
        return  arr[index];
    }

    private boolean onResetClicked(Preference pref) {
        getViewModel().confirmResetSync();
        return true;
    }

    private boolean onBatteryClicked(Preference pref) {
        getViewModel().confirmLeaveApp();
        return true;
    }

    /**
     * Only RESULT_OK passes the returned intent to the view model. Any other result code,
     * including a cancel, is reported as an unexpected error.
     */
    private void onAccountResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            getViewModel().handleSyncResultIntent(result.getData());
            updateSyncState();
        } else {
            getViewModel().postMessage(getString(R.string.toast_msg_unexpected_error));
        }
    }

    /**
     * Unlike the account result, a non-OK sign-out or revoke result is dropped without a message,
     * and the screen is not refreshed.
     */
    private void onSignOutResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            getViewModel().handleSignOutResult(result.getData());
            updateSyncState();
        }
    }

    private void onRevokeResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            getViewModel().handleRevokeResult(result.getData());
            updateSyncState();
        }
    }

    /**
     * The dialog arguments come straight from the event built in the view model. Null events are
     * ignored.
     */
    private void showConfirmDialog(ConfirmDialogEvent event) {
        if (event == null) {
            return;
        }

        ConfirmDialogNew.newInstanceWithData(event.message, event.extras, event.positiveButton, event.negativeButton, event.requestCode)
                .showIfAbsent(getParentFragmentManager());
    }

    /**
     * Dispatches confirm answers by the request codes set in SyncPrefsViewModel: 13013 from
     * confirmResetSync, 13012 from confirmInstallPackage, 13014 from handleSyncResultIntent and
     * 13021 from confirmLeaveApp. A declined dialog or an unknown code does nothing.
     */
    private void handleConfirmResult(ConfirmResultEvent.Result result) {
        if (result == null) {
            return;
        }

        switch (result.requestCode) {
            case 13013: {
                if (result.confirmed) {
                    // Resetting wipes the agent's sync state and zeroes the stored last sync time.
                    // No new sync is requested here.
                    SyncAgent.getInstance(getContext()).clearSyncState();
                    PrefsUtils.setSyncLastTime(getContext(), 0);
                }
                break;
            }

            case 13012: { // _syncpkg
                if (result.confirmed) {
                    int index = result.extras.getInt("_syncpkg", -1);
                    // prompt is false so the store page opens directly. Passing true would raise
                    // the install confirmation again and loop back into this case.
                    if (!openSyncAppPage(index, false/* already prompt app user to install */)) {
                        UiUtils.showToast(getContext(), R.string.toast_msg_google_play_market_not_available);
                    }
                }
                break;
            }

            case 13014: {
                if (result.confirmed) {
                    // A missing cloud index reads as -1 and is reported as an error instead of
                    // being passed to SyncAgent.getPackageName.
                    int cloudIndex = result.extras.getInt("tw.mivetra.easyreader.sync.sync_cloud", -1);
                    if (cloudIndex < 0) {
                        UiUtils.showToast(getContext(), R.string.toast_msg_unexpected_error);
                    } else {
                        String packageName = SyncAgent.getPackageName(cloudIndex);
                        if (!AppUtils.openAppDetailsSettings(getContext(), packageName)) {
                            UiUtils.showToastText(getContext(), getString(R.string.toast_msg_failed_to_open_setting_page_google_drive));
                        }
                    }
                }
                break;
            }

            case 13021: { // leave app
                if (result.confirmed) {
                    // Below Android 6.0 nothing happens, matching the hidden battery item. On 8.0
                    // (API 26) and later, the app details page of the stored sync package opens.
                    // On 6.0 to 7.1 the system battery optimization list opens instead, and a
                    // message dialog is shown when no activity handles that action.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        break;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int index = PrefsUtils.getSyncCloud(getContext());
                        String packageName = SyncAgent.getPackageName(index);
                        if (!AppUtils.openAppDetailsSettings(getContext(), packageName)) {
                            String msg = getString(R.string.toast_msg_failed_to_open_details, getString(R.string.app_name_sync_google_drive));
                            UiUtils.showToastText(getContext(), msg);
                        }
                    } else {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            new MsgDialog()
                                    .show(getParentFragmentManager(), getString(R.string.msg_failed_to_open_battery_settings));
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Passes broadcast sync results to the view model, which updates the summary and the syncing
     * flag.
     */
    private void handleSyncResult(SyncResultEvent.Result result) {
        if (result == null) {
            return;
        }

        getViewModel().handleSyncCommand(result);
    }

    private void showResetDone(Void v) {
        new MsgDialog().show(getParentFragmentManager(), getString(R.string.msg_sync_reset_done));
    }

    /**
     * Null summaries are skipped, which leaves the current summary in place.
     */
    private void updateManualSyncSummary(String summary) {
        if (summary == null) {
            return;
        }

        Preference pref = findPreference("prefs_sync_manual");
        if (pref != null) {
            pref.setSummary(summary);
        }
    }

    private void showToast(String msg) {
        if (msg == null) {
            return;
        }

        UiUtils.showToastText(getContext(), msg);
    }

    /**
     * Returns whether a store page was opened or a prompt was raised. With prompt true it only
     * asks the view model for the install confirmation, and accepting it comes back through
     * request code 13012 with prompt false. Otherwise the market: URI is tried first, with the
     * https store page as the fallback. False means index was -1 or neither page could be opened.
     */
    private boolean openSyncAppPage(int index, boolean prompt) {
        if (index == -1) {
            return false;
        }

        if (prompt) {
            getViewModel().confirmInstallPackage(index);
            return true;
        }

        String packageName = SyncAgent.getPackageName(index);
        String pkg = "market://details?id=" + packageName;

        if (!ToolUtils.openUri(getContext(), pkg)) {
            String url = "https://play.google.com/store/apps/details?id=" + packageName;
            return ToolUtils.openUri(getContext(), url);

        }

        return true;
    }

    private void showOptionDialog(OptionDialogEvent event) {
        if (event == null) {
            return;
        }

        OptionsDialog.newInstanceWithRequest(event.items, event.checkedIndex, event.resultIndex)
                .showIfAbsent(getParentFragmentManager());
    }

    /**
     * Request code 1008 comes from the dialog shown while linked (option 0 is sign out, option 1
     * is revoke). Code 1009 comes from the cloud list shown while unlinked. Both codes are set in
     * showSyncOptions.
     */
    private void handleOptionsResult(OptionsResultEvent.Result result) {
        if (result == null) {
            return;
        }

        switch (result.requestCode) {
            case 1008: {
                int index = PrefsUtils.getSyncCloud(getContext());
                if (index != -1) {
                    String packageName = SyncAgent.getPackageName(index);
                    // Sign-out and revoke both go to the sync package's activity, with a boolean
                    // extra naming the action. If the package is not installed, the user is
                    // offered its install instead.
                    if (ToolUtils.isPackageInstalled(getContext(), packageName)) {
                        ComponentName componentName = new ComponentName(packageName, SyncAgent.getActivityName(index));
                        switch (result.selectedOption) {
                            case 0: { // sign out
                                Intent intent = new Intent();
                                intent.putExtra("tw.mivetra.easyreader.sync.sync_signedout", true);
                                intent.setComponent(componentName);
                                signOutLauncher.launch(intent);
                                break;
                            }

                            case 1: { // revoke
                                Intent intent = new Intent();
                                intent.putExtra("tw.mivetra.easyreader.sync.sync_revoke", true);
                                intent.setComponent(componentName);
                                revokeLauncher.launch(intent);
                                break;
                            }
                        }
                    } else {
                        openSyncAppPage(index, true);
                    }
                }
                break;
            }

            case 1009: {
                // Option 0 first requires Google Play services. A resolvable problem shows the
                // library's error dialog, any other problem posts a message, and in both cases
                // linking stops here.
                if (result.selectedOption == 0) {
                    GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                    int status = googleApiAvailability.isGooglePlayServicesAvailable(getContext());
                    if (status != ConnectionResult.SUCCESS) {
                        if (googleApiAvailability.isUserResolvableError(status)) {
                            googleApiAvailability
                                    .getErrorDialog(getActivity(), status, 9000).show();
                        } else {
                            getViewModel().postMessage(getString(R.string.msg_no_google_play_service));
                        }
                        return;
                    }
                }
                // result.selectedOption is used directly as the cloud index, so the order of
                // R.array.sync_options must match the indices SyncAgent uses.
                String packageName = SyncAgent.getPackageName(result.selectedOption);
                ComponentName componentName = new ComponentName(packageName, SyncAgent.getActivityName(result.selectedOption));
                Intent requestIntent = new Intent();
                requestIntent.setComponent(componentName);
                // The account activity is launched only when the package is installed; otherwise
                // the install confirmation flow starts.
                if (ToolUtils.isPackageInstalled(getContext(), packageName)) {
                    accountLauncher.launch(requestIntent);
                } else {
                    openSyncAppPage(result.selectedOption, true);
                }
                break;
            }
        }
    }

    /**
     * ViewModelProvider asks the factory only when this fragment's store has no SyncPrefsViewModel
     * yet. Repeated calls therefore return the same stored instance and share its state, such as
     * isSyncing.
     */
    private SyncPrefsViewModel getViewModel() {
        SyncPrefsViewModel viewModel = new SyncPrefsViewModel(getContext());
        ViewModelProvider.Factory factory = new ViewModelProviderFactory(viewModel);
        return new ViewModelProvider(this, factory)
                .get(SyncPrefsViewModel.class);
    }

    /**
     * The version item is enabled only while sync is linked, and then shows the installed version
     * name of the stored sync package; otherwise its summary is cleared.
     */
    private void updateVersionSummary() {
        Preference pref = findPreference("pref_sync_version");
        if (pref == null) {
            return;
        }

        boolean visible = SyncAgent.getInstance(getContext())
                .isSyncConfigured();
        pref.setEnabled(visible);

        if (visible) {
            int index = PrefsUtils.getSyncCloud(getContext());
            pref.setSummary(ToolUtils.getAppVersionName(getContext(), SyncAgent.getPackageName(index)));
        } else {
            pref.setSummary("");
        }
    }

    /**
     * Observers are tied to the view lifecycle, so they are removed when the view is destroyed and
     * attached again the next time onViewCreated runs.
     */
    private void observeViewModel() {
        SyncPrefsViewModel viewModel = getViewModel();
        viewModel.getOptionDialogEvent().observe(getViewLifecycleOwner(), event -> showOptionDialog(event));
        viewModel.getOptionsResult().observe(getViewLifecycleOwner(), result -> handleOptionsResult((OptionsResultEvent.Result) result));
        viewModel.getConfirmDialogEvent().observe(getViewLifecycleOwner(), event -> showConfirmDialog(event));
        viewModel.getConfirmResult().observe(getViewLifecycleOwner(), result -> handleConfirmResult((ConfirmResultEvent.Result) result));
        viewModel.getSyncResult().observe(getViewLifecycleOwner(), result -> handleSyncResult((SyncResultEvent.Result) result));
        viewModel.getResetDoneEvent().observe(getViewLifecycleOwner(), v -> showResetDone(v));
        viewModel.getLastSyncSummary().observe(getViewLifecycleOwner(), s -> updateManualSyncSummary(s));
        viewModel.getMessageEvent().observe(getViewLifecycleOwner(), msg -> showToast(msg));
    }

    /**
     * Recomputes every link-dependent item from SyncAgent. When linked, the link summary names the
     * stored account and cloud; manual sync and reset are enabled only while linked. When the link
     * item exists and sync is not linked, the stored last sync time is also zeroed.
     */
    private void updateSyncState() {
        boolean isSyncLinked = SyncAgent.getInstance(getContext())
                .isSyncConfigured();

        updateVersionSummary();

        Preference pref = findPreference("pref_sync_link");
        if (pref != null) {
            if (isSyncLinked) {
                String[] sync_options = getResources().getStringArray(R.array.sync_options);
                int index = PrefsUtils.getSyncCloud(getContext());

                pref.setSummary(getString(
                        R.string.pref_sync_link_connected_summary,
                        PrefsUtils.getSyncAccount(getContext()),
                        sync_options[index]));
            } else {
                pref.setSummary(R.string.pref_sync_link_not_connected_summary);
                PrefsUtils.setSyncLastTime(getContext(), 0);
            }
        }

        pref = findPreference("prefs_sync_manual");
        if (pref != null) {
            pref.setEnabled(isSyncLinked);
        }

        pref = findPreference("prefs_sync_reset");
        if (pref != null) {
            pref.setEnabled(isSyncLinked);
        }

        updateSyncItemsSummary();
    }

    /**
     * Builds the summary for the sync items selector. All-selected, none-selected and unset
     * selections each use a fixed string. Otherwise item ids 11 to 14 map to entries 0 to 3 of
     * R.array.pref_sync_items_options; for example, with only items 12 and 14 enabled the summary
     * is entry 1 and entry 3 joined by ", ".
     */
    private void updateSyncItemsSummary() {
        int k;
        Preference pref = findPreference("pref_sync_items_v2");
        if (pref == null) {
            return;
        }

        if (PrefsUtils.hasSyncItems(getContext())) {
            String[] sync_opts = getResources().getStringArray(R.array.pref_sync_items_options);

            if (PrefsUtils.isSyncAllItemsSelected(getContext())) {
                pref.setSummary(R.string.pref_sync_all_items);
            } else if (PrefsUtils.isSyncItemsEmpty(getContext())) {
                pref.setSummary(R.string.pref_sync_no_items);
            } else {
                StringBuilder sb = new StringBuilder(64);
                for (k = 11; k <= 14; k++) {
                    if (PrefsUtils.isSyncItemEnabled(getContext(), k)) {
                        // A separator is added only before the second and later names, so the list
                        // never starts with a comma.
                        if (sb.length() > 0) {
                            sb.append(", ");
                            sb.append(sync_opts[k - 11]);
                        } else {
                            sb.append(sync_opts[k - 11]);
                        }
                    }
                }

                pref.setSummary(sb.toString());
            }
        } else {
            pref.setSummary(R.string.pref_sync_items_unset_summary);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_sync, rootKey);
    }

    /**
     * Unregistering before super.onPause keeps preference changes made while the screen is paused
     * from reaching this fragment; onResume registers again.
     */
    @Override
    public void onPause() {
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .registerOnSharedPreferenceChangeListener(this);

        // The battery item is enabled only while sync is linked, and this is checked again on
        // every resume.
        Preference pref = findPreference("pref_general_battery");
        if (pref != null) {
            pref.setEnabled(SyncAgent.getInstance(getContext())
                    .isSyncConfigured());
        }
    }

    /**
     * A change of sync items refreshes the summary. It then stops syncing when nothing is
     * selected, and otherwise clears the agent's state and requests a fresh sync. A change of the
     * sync option only clears the state. Other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        if (key.equals("pref_sync_items_v2")) {
            updateSyncItemsSummary();

            if (PrefsUtils.isSyncItemsEmpty(getContext())) {
                SyncAgent.getInstance(getContext())
                        .requestSyncStop();
            } else {
                SyncAgent.getInstance(getContext())
                        .clearSyncState();
                SyncAgent.getInstance(getContext())
                        .requestSyncWithOptions(false, true, true);
            }
        } else if (key.equals("pref_sync_option")) {
            SyncAgent.getInstance(getContext())
                    .clearSyncState();
        }
    }

    /**
     * Binding waits until the view exists because observeViewModel needs getViewLifecycleOwner,
     * which cannot be used before the view is created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindPreferences();
    }
}
