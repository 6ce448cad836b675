package tw.mivetra.easyreader.ui.settings;

import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialogNew;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;
import tw.mivetra.easyreader.viewmodel.event.ConfirmDialogEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;

/**
 * Shows the database preference screen and forwards its choices to DbPrefsViewModel. The read-log
 * and bookmark preferences use change listeners that pass the chosen number straight to a clear
 * call. The bookshelf and clear-all entries first ask the ViewModel for a confirmation dialog. The
 * dialog's answer returns through the confirm-result stream, and only a confirmed answer with a
 * known request code runs the clear. Toasts for each outcome come from the ViewModel's message
 * stream.
 */
public class DbPreferenceFrag extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_db, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens here because the observers need getViewLifecycleOwner, which exists only
        // after the view is created.
        bindPreferences();
    }

    private void bindPreferences() {
        observeViewModel();

        Preference pref = findPreference("prefs_db_clear_readlogs");
        if (pref != null) pref.setOnPreferenceChangeListener(this::onClearReadLogsChange);

        pref = findPreference("prefs_db_clearbookmarks");
        if (pref != null) pref.setOnPreferenceChangeListener(this::onClearBookmarksChange);

        pref = findPreference("pref_db_clear_bookshelf");
        if (pref != null) pref.setOnPreferenceClickListener(this::onClearBookshelfClick);

        pref = findPreference("pref_db_clear_all");
        if (pref != null) pref.setOnPreferenceClickListener(this::onClearAllClick);
    }

    private boolean onClearReadLogsChange(Preference preference, Object newValue) {
        // Returning false stops the preference from saving newValue, so the list works as a
        // one-shot action picker; a value that is not an integer string would throw
        // NumberFormatException.
        getViewModel().clearReadLogs(Integer.parseInt(newValue.toString()));
        return false;
    }

    private boolean onClearBookmarksChange(Preference preference, Object newValue) {
        getViewModel().clearBookmarks(Integer.parseInt(newValue.toString()));
        return false;
    }

    private boolean onClearBookshelfClick(Preference preference) {
        getViewModel().requestClearBookshelf();
        return true;
    }

    private boolean onClearAllClick(Preference preference) {
        getViewModel().requestClearAll();
        return true;
    }

    private void observeViewModel() {
        DbPrefsViewModel vm = getViewModel();
        // MediatorLiveData listens to its sources only while it has an active observer, so without
        // this observer the ViewModel's count-driven sync requests would never fire.
        vm.getCombinedCounts()
                .observe(getViewLifecycleOwner(), count -> { /* observed only to keep the count sources active */ });
        vm.getConfirmDialogEvent().observe(getViewLifecycleOwner(), this::showConfirmDialog);
        vm.getConfirmResultEvent().observe(getViewLifecycleOwner(), result -> onConfirmResult((ConfirmResultEvent.Result) result));
        vm.getMessageEvent().observe(getViewLifecycleOwner(), this::showMessage);
    }

    private void showConfirmDialog(ConfirmDialogEvent event) {
        if (event == null) return;
        // The request code travels with the dialog so its answer can be matched in
        // onConfirmResult.
        ConfirmDialogNew.newInstanceWithRequestCode(event.message, event.requestCode)
                .showIfAbsent(getParentFragmentManager());
    }

    private void onConfirmResult(ConfirmResultEvent.Result result) {
        // Cancelled dialogs and request codes other than the two constants do nothing.
        if (result == null || !result.confirmed) return;
        switch (result.requestCode) {
            case DbPrefsViewModel.REQUEST_CODE_CLEAR_BOOKSHELF:
                getViewModel().clearBookshelf();
                break;
            case DbPrefsViewModel.REQUEST_CODE_CLEAR_ALL:
                getViewModel().clearAll();
                break;
        }
    }

    private void showMessage(String msg) {
        if (msg == null) return;
        UiUtils.showToast(getContext(), msg);
    }

    private DbPrefsViewModel getViewModel() {
        // ViewModelProvider reuses the instance stored for this fragment, so after the first call
        // the newly built DbPrefsViewModel is discarded.
        return new ViewModelProvider(this,
                new ViewModelProviderFactory(new DbPrefsViewModel(getContext())))
                .get(DbPrefsViewModel.class);
    }
}
