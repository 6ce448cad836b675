/*
 * Shows the sites list fragment's options menu and routes each item to a search screen, the
 * offline-sites switch, a sites-source picker, an FAQ notice or a guarded folder import. Import
 * runs through SitesFragPermissionsDispatcher, which calls back into importFolder or
 * showPermissionDenied. A picked path arrives either in onActivityResult under request code 0 or
 * as a FileChooseEvent.Result on the bus, and both hand it to the view model's importSites. Dialog
 * answers come back through the view model's options and notice LiveData streams, keyed by request
 * codes 1000 to 1002; code 1001 is used once in each stream, so the two never collide.
 */
package tw.mivetra.easyreader.ui.sites;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.documentfile.provider.DocumentFile;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.filemanager.FileManangerUtil;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.ui.dialog.NotiDialog;
import tw.mivetra.easyreader.ui.dialog.OptionsDialog;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.event.FileChooseEvent;

public class SitesFrag extends SitesBaseFrag {

    private void openSearch() {
        // The value is 0 when the state reports search as enabled, and then no activity is
        // started; otherwise SearchActivity opens with search type 6 as its extra.
        int value = state.isSearchEnabled() ? 0 : 6;

        if (value > 0) {
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            intent.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_TYPE", value);
            startActivity(intent);
        }
    }

    /**
     * Package-private so the permission dispatcher can call it when the storage permission is
     * refused.
     */
    void showPermissionDenied() {
        Context context = getContext();
        UiUtils.showMessage(context, context.getString(R.string.msg_permission_not_fullfilled));

    }

    /**
     * The dispatcher calls this only once the storage permission is held. The 0 passed here
     * matches the request code that onActivityResult treats as an import pick.
     */
    void importFolder() {
        FileManangerUtil.openFileChooser(this, 0);
    }

    @Override
    protected boolean onCreateActionMode(ActionMode mode, Menu menu) {
        super.onCreateActionMode(mode, menu);
        // Makes the new-item action visible in the contextual bar after the base class has built
        // that menu.
        UiUtils.setMenuItemVisible(menu, R.id.menu_new, true);
        return true;
    }

    @Override
    protected void setEditMode(boolean editMode) {
        // The UI is refreshed and the list is force-reloaded on every edit-mode switch, on or off.
        super.setEditMode(editMode);
        updateUi();
        getViewModel().reload(true);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // request code 0: sites file picked for import
        if (requestCode == 0) {

            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the intent is assumed to carry a URI.
                Uri uri = data.getData();

                DocumentFile file = DocumentFile.fromSingleUri(getContext(), uri);
                // Turns the picked document URI into a filesystem path. A null result means it
                // could not be resolved, and the user gets an error toast instead of an import.
                String path = FileUtils.getPath(getContext(), file.getUri(), false, true);

                if (path == null) {
                    UiUtils.showToast(getContext(), R.string.toast_msg_unexpected_error);
                } else {
                    getViewModel().importSites(path);
                }
            }

            // Returning here keeps request code 0 away from the base class, whatever the result
            // code was.
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_sites, menu);
    }

    /**
     * Delivered only while the fragment is registered on the bus, between onResume and onPause.
     */
    @Subscribe
    public void onFileSelected(FileChooseEvent.Result result) {
        getViewModel().importSites(result.path);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = false;

        switch (item.getItemId()) {
            case R.id.menu_filter:
                ret = true;
                openSearch();
                break;

            case R.id.menu_offline_sites:
                ret = true;
                // The check mark is flipped by hand, and the new state is pushed to the view model
                // at once.
                boolean flag = !item.isChecked();
                item.setChecked(flag);
                getViewModel().setOfflineSites(flag);
                break;

            case R.id.menu_sites_source:
                ret = true;
                String[] names = getResources().getStringArray(R.array.site_source_names);
                int index = PrefsUtils.getSitesSource(getContext());
                // The current source index is pre-checked. The choice comes back as options result
                // 1001 and is stored through PrefsUtils.setSitesSource.
                OptionsDialog.newCheckedInstance(names, index, 1001).showDialog(getFragmentManager());
                break;

            case R.id.menu_faq:
                ret = true;
                String message = getString(R.string.msg_site_faq);
                String label = getString(R.string.label_offline_noti_subtext);
                // Uses notice code 1000. When the answer is not positive, the notice handler opens
                // the plugin download options under code 1002.
                NotiDialog.newInstance(message, label, R.string.btn_cancel, R.string.btn_download, 1000).showDialog(getFragmentManager());
                break;

            case R.id.menu_import:
                ret = true;
                SitesFragPermissionsDispatcher.importFolderWithPermissionCheck(this);
                break;

            case R.id.menu_clear_offline_sites:
                ret = true;
                getViewModel().clearOfflineSites();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public void onPause() {
        // Unregistering before super keeps bus events from reaching a paused fragment.
        BusHelper.getBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        PrefsHelper prefs = PrefsHelper.getInstance(getContext());
        // Re-syncs the offline check mark from the stored preference each time the menu is
        // prepared, so it matches changes made elsewhere.
        boolean value = prefs.offline_sites();
        MenuItem item = menu.findItem(R.id.menu_offline_sites);
        if (item != null) item.setChecked(value);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the dispatcher can finish an import that was waiting on request
        // code 11.
        SitesFragPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusHelper.getBus().register(this);
    }

    @Override
    protected void bindViewModelEvents(SitesViewModel viewModel) {

        // Each reload event shows the no-offline-sites notice under code 1001; a positive answer
        // there turns offline sites off.
        viewModel.getReloadEvent().observe(getViewLifecycleOwner(), v -> {
            String msg = getString(R.string.msg_no_offline_sites_noti);
            String label = getString(R.string.label_offline_noti_subtext);
            int btnOk = R.string.btn_ok;
            int btnCancel = R.string.btn_close;
            NotiDialog.newInstance(msg, label, btnOk, btnCancel, 1001).showDialog(getFragmentManager());
        });

        // Null values are ignored. Code 1002 opens a download link and code 1001 stores the chosen
        // sites source.
        viewModel.getOptionsResult().observe(getViewLifecycleOwner(), value -> {
            if (value == null) return;
            switch (value.requestCode) {
                case 1002:
                    String[] key_values = getResources().getStringArray(R.array.pref_plugins_download_values);
                    // The picked index selects from the values array, which must stay parallel to
                    // the names array shown in the dialog; for example, which = 2 opens the third
                    // entry of pref_plugins_download_values.
                    String key = key_values[value.which];
                    ToolUtils.openLink(getContext(), key);
                    break;

                case 1001:
                    PrefsUtils.setSitesSource(getContext(), value.which);
                    break;

            }
        });

        // Handles notice answers. Code 1000 opens the download options only on a non-positive
        // answer, and code 1001 disables offline sites only on a positive one.
        viewModel.getNotiResult().observe(getViewLifecycleOwner(), value -> {
            if (value == null) return;
            switch (value.requestCode) {
                case 1000:
                    if (!value.positive) {
                        String[] names = getResources().getStringArray(R.array.pref_plugins_download_options);
                        OptionsDialog.newInstance(names, 1002).showDialog(getFragmentManager());
                    }

                    break;

                case 1001:
                    if (value.positive) {
                        getViewModel().setOfflineSites(false);
                    }
                    break;

            }
        });

    }
}
