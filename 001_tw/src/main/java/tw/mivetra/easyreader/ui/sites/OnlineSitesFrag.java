/*
 * Shows the list of online sites and passes the view model's live results into an adapter, sending
 * menu, action-mode and dialog choices back to that view model. The offline-sites menu toggle, the
 * layout's button and a finished import all write the "use offline sites" preference. A preference
 * observer refreshes the view model when that key changes. Answers from the confirm and choice
 * dialogs arrive as bus events, matched against the two event-name constants, while the view is
 * resumed. Imports pick a zip through an activity-result launcher and pass its URI string to the
 * view model.
 */
package tw.mivetra.easyreader.ui.sites;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.safedk.android.utils.Logger;
import com.squareup.otto.Subscribe;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.FragOnlineSitesBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.FileManagerUtil;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;
import tw.mivetra.easyreader.util.observer.SharedPreferencesObserver;

public class OnlineSitesFrag extends BaseSitesFrag<OnlineSitesAdapter, OnlineSitesVM, FragOnlineSitesBinding> {

    /**
     * One listener instance serves every view this fragment creates and is handed to the bus
     * observer in onViewCreated.
     */
    private final BusEventListener busEventListener = new BusEventListener();

    /**
     * Registered as a field initializer, so registration happens while the fragment is
     * constructed, before it is created, as registerForActivityResult requires.
     */
    private final ActivityResultLauncher importLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onImportResult);


    /**
     * Prefixed with the class's simple name, giving "OnlineSitesFragEV_DL_OFFLINE_SITES";
     * BusEventListener compares dialog results against it with equals.
     */
    public static final String downloadOfflineSitesEvent = OnlineSitesFrag.class.getSimpleName()
            + "EV_DL_OFFLINE_SITES";
    public static final String offlineSitesFaqEvent = OnlineSitesFrag.class.getSimpleName()
            + "EV_OFFLINE_SITES_FAQ";

    public OnlineSitesFrag() {
    }

    /**
     * Runs when an import finishes. If offline sites are already on, it refreshes directly.
     * Otherwise it only turns the flag on, and the reload relies on that preference change
     * reaching onPrefChanged.
     */
    private void onOfflineSitesRequest(Void v) {
        if (PrefsHelper.getInstance(getContext()).isUseOfflineSites()) {
            getViewModel().onRefresh();
        } else {
            PrefsHelper.getInstance(getContext()).setUseOfflineSites(true);
        }
    }

    public static OnlineSitesFrag newInstance(boolean isSearch) {
        Bundle args = new Bundle();
        // The view model later reads this flag from requireArguments() in createViewModel.
        args.putBoolean("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH", isSearch);
        OnlineSitesFrag frag = new OnlineSitesFrag();
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_online_sites;
    }

    @Override
    protected void onBindingCreated(FragOnlineSitesBinding binding) {
        super.onBindingCreated(binding);
        binding.setViewModel(getViewModel());
        // The button turns offline sites off. A listener on this fragment then sees the preference
        // change.
        binding.button.setOnClickListener(v -> onOfflineSitesDisabled(v));
        // The pull-to-refresh spinner is hidden at once, and the view model does the reload
        // itself.
        binding.refreshLayout.setOnRefreshListener(() -> onRefresh(binding));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both observers are tied to the view lifecycle, so they end with the view. The bus
        // listener is active from ON_RESUME.
        getViewLifecycleOwner().getLifecycle().addObserver(new SharedPreferencesObserver(
                PreferenceManager.getDefaultSharedPreferences(requireContext()),
                prefKey -> onPrefChanged(prefKey)));
        getViewLifecycleOwner().getLifecycle().addObserver(new BusEventObserver<>(Lifecycle.Event.ON_RESUME, busEventListener));
    }

    private void onRefresh(FragOnlineSitesBinding binding) {
        binding.refreshLayout.setRefreshing(false);
        getViewModel().onRefresh();
    }

    private void onPrefChanged(String prefKey) {
        // Keys are compared ignoring case, and every other preference key is ignored.
        if ("pref_use_offline_sites".equalsIgnoreCase(prefKey)) {
            getViewModel().onRefresh();
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The test item appears only when the plugins-test preference is on.
        UiUtils.setMenuItemVisible(menu, R.id.menu_test, PrefsHelper.getInstance(getContext()).isPluginsTest());
        return true;
    }

    private void sendFeedback() {
        String subject = "Feedback - " + getString(R.string.app_name);
        // Builds the email body from the app version name and code, the Android release and the
        // SDK level, and leaves blank lines for the user's text.
        String content = "Ver: " + AppUtils.getVersionName(requireContext())
                + " (" + AppUtils.getVersionCode(requireContext()) + ")"
                + "\nAndroid: " + Build.VERSION.RELEASE
                + "\nSDK: " + Build.VERSION.SDK_INT
                + "\n\n\n";
        AppUtils.sendFeedbackEmail(getContext(), subject, content);
    }

    private void openImportPicker() {
        Intent intent = FileManagerUtil.openZip();
        try {
            // If no app can handle the zip picker intent, launch throws, and a toast is shown
            // instead.
            importLauncher.launch(intent);
        } catch (ActivityNotFoundException e) {
            // no activity found to handle the intent
            getViewModel().showToast(R.string.toast_msg_activity_not_found);
        }
    }
    private void onImportResult(ActivityResult result) {
        // Cancelled or failed picks are ignored. Only the picked document's URI, as a string,
        // reaches the view model.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            Uri uri = data.getData();
            DocumentFile file = DocumentFile.fromSingleUri(requireContext(), uri);
            getViewModel().importSites(file.getUri().toString());
        }
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        // All three observers use the view lifecycle owner, so updates stop when the view is
        // destroyed.
        getViewModel().getSiteResults().observe(getViewLifecycleOwner(), sites -> showSites(sites));
        getViewModel().getDialogEvent().observe(getViewLifecycleOwner(), bundle -> showConfirmDialog(bundle));
        getViewModel().getImportDone().observe(getViewLifecycleOwner(), v -> onOfflineSitesRequest(v));
    }

    private void showConfirmDialog(Bundle args) {
        // A null bundle from the dialog event is skipped without showing anything.
        if (args != null) {
            ConfirmDialog dlg = ConfirmDialog.newInstance(args);
            dlg.showWithTag(getParentFragmentManager());
        }
    }

    // Starts the activity only when an intent is given, logging the call first.
    public static void startActivityChecked(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_sites, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_use_offline_sites);
        // The item is looked up by id, so a menu without it is left as is.
        if (item != null) {
            item.setChecked(PrefsHelper.getInstance(getContext()).isUseOfflineSites());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_use_offline_sites) {
            // The menu does not toggle checkable items itself. The new state is flipped here and
            // then stored, and onPrefChanged picks up the change.
            item.setChecked(!item.isChecked());
            PrefsHelper.getInstance(getContext()).setUseOfflineSites(item.isChecked());
            return true;
        } else if (item.getItemId() == R.id.menu_clear_offline_sites) {
            getViewModel().clearOfflineAsync();
            return true;
        } else if (item.getItemId() == R.id.menu_faq) {
            getViewModel().showOfflineFaq();
            return true;
        } else if (item.getItemId() == R.id.menu_import) {
            openImportPicker();
            return true;
        } else if (item.getItemId() == R.id.menu_search) {
            // Opens novel search through the checked helper, so a null intent does nothing.
            startActivityChecked(this, SearchNovelsActivity.newIntent(getContext(), null, null, true));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onOfflineSitesDisabled(View v) {
        PrefsHelper.getInstance(getContext()).setUseOfflineSites(false);
    }

    private void showSites(List result) {
        // Replaces the adapter's items with each new result list from the view model.
        getAdapter().setItems(result);
    }

    @Override
    protected boolean onSetupActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.actionbar_sites, menu);
        // The add item is always shown in this fragment's action mode. It is handled in
        // onOtherActionItemClicked.
        menu.findItem(R.id.menu_new).setVisible(true);
        return true;
    }

    @Override
    protected boolean onOtherActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.menu_new) {
            // Adds the sites selected in action mode. Other items fall through to the base class.
            getViewModel().addSelected();
            return true;
        }
        return super.onOtherActionItemClicked(mode, item);
    }

    @Override
    protected void showFilterDialog() {
        // Filtering opens SearchActivity with a fragment selector extra instead of a local dialog.
        Intent intent = new Intent(getContext(), SearchActivity.class);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_SEARCH_FRAGMENT", 6);
        startActivityChecked(this, intent);
    }

    @Override
    protected OnlineSitesAdapter createAdapter() {
        // Edge and tail widths are derived from the list text size preference, so the rows scale
        // with it.
        int fontSize = PrefsHelper.getInstance(getContext()).getListMenuTextSize();
        OnlineSitesAdapter adapter = new OnlineSitesAdapter(getViewModel(),
                UiUtils.getEdgeWidth18(fontSize),
                UiUtils.getTailWidth12(fontSize),
                getViewLifecycleOwner());
        // Row indexes are shown only in plugins-test mode, the same flag that controls the test
        // action item.
        adapter.setShowIndex(PrefsHelper.getInstance(getContext()).isPluginsTest());
        return adapter;
    }

    @Override
    protected OnlineSitesVM createViewModel() {
        // The view model is constructed directly with the fragment arguments and the shared
        // database, cache, sync, preference and plugin singletons.
        return new OnlineSitesVM(requireActivity().getApplication(),
                requireArguments(),
                MyDatabase.getInstance(requireContext()),
                MyDatabase.getCacheInstance(requireContext()),
                SyncHelper.getInstance(getContext()),
                PrefsHelper.getInstance(requireContext()),
                PluginsHelper.getInstance(requireContext()));
    }

    private class BusEventListener {
        public BusEventListener() {
        }

        @Subscribe
        public void onEvent(ConfirmDialog.Result result) {
            if (downloadOfflineSitesEvent.equals(result.getEvent())) {
                // Positive shows the download choices, neutral sends feedback, and a negative
                // answer does nothing.
                if (result.isPositive()) {
                    getViewModel().showOfflineDownloadOptions(getResources().getStringArray(R.array.offline_sites_dl_options));
                } else if (result.isNeutral()) {
                    sendFeedback();
                }
            } else if (offlineSitesFaqEvent.equals(result.getEvent())) {
                // For the FAQ dialog, only a positive answer reopens the FAQ through the view
                // model.
                if (result.isPositive()) {
                    getViewModel().showOfflineFaq();
                }
            }
        }

        @Subscribe
        public void onEvent(ChoiceDialog.Result result) {
            if (downloadOfflineSitesEvent.equals(result.getEvent())) {
                // The chosen index picks the URL at the same position in the values array as the
                // option label shown from offline_sites_dl_options.
                String[] urls = getResources().getStringArray(R.array.pref_plugins_download_values);
                ToolUtils.openUrl(getContext(), urls[result.getChoice()]);
            }
        }
    }
}
