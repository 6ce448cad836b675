/*
 * Lets the user choose the download folder and shows the current folder as that preference's
 * summary. A click checks the write-storage permission, asks for it if needed, and opens a folder
 * picker whose successful result goes to FolderPrefsViewModel. A permanent denial shows
 * PermissionDialog, whose answer comes back over the event bus to open the app settings or post a
 * message. Messages from the view model are shown as toasts, and the summary is refreshed on
 * resume and whenever the stored folder key changes.
 */
package tw.mivetra.easyreader.ui.settings.folder;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.settings.BasePrefFragment;
import tw.mivetra.easyreader.ui.share.dialog.PermissionDialog;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.FileManangerUtil;
import tw.mivetra.easyreader.util.PermissionUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;
import tw.mivetra.easyreader.util.observer.SharedPreferencesObserver;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;

public class FolderPrefFragment extends BasePrefFragment {

	/**
	 * Both launchers are registered as field initializers because registerForActivityResult must
	 * be called before the fragment is created, not later in a click handler.
	 */
	private final ActivityResultLauncher<Intent> pickFolderLauncher
		= registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
									this::onFolderPicked);
	private final ActivityResultLauncher<String> permissionLauncher
		= registerForActivityResult(new ActivityResultContracts.RequestPermission(),
									this::onPermissionResult);

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.pref_folders, rootKey);
	}

	@Override
	protected String getTitle() {
		return getString(R.string.title_pref_folder);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Both observers are attached to the view lifecycle, so they follow the view rather than
		// the fragment.
		getViewLifecycleOwner().getLifecycle().addObserver(
				new SharedPreferencesObserver(PreferenceManager.getDefaultSharedPreferences(requireContext()),
				this::onSharedPreferenceChanged));

		// Dialog results arrive through this listener, which is built with ON_RESUME as its
		// lifecycle event.
		getViewLifecycleOwner().getLifecycle().addObserver(
				new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener())
		);

		setupPreferences();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-reads the folder on every resume. A null folder shows the not-exists text instead.
		Preference dl = findPreference("prefs_folders_download");
		if (dl != null) {
			String folder = PrefsHelper.getInstance(getContext()).getDownloadFolder();
			dl.setSummary(folder == null ? getString(R.string.prefs_folders_not_exists) : folder);
		}
	}

	private void setupPreferences() {

		// Registered once per view, before any click can post a message.
		observeMessages();

		Preference dl = findPreference("prefs_folders_download");
		if (dl != null) {
			dl.setOnPreferenceClickListener(preference -> {
				checkPermissionAndPickFolder();
				return true;
			});
		}
	}

	private void checkPermissionAndPickFolder() {
		if (PermissionUtils.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			launchFolderPicker();
		} else {
			// The answer arrives in onPermissionResult, which opens the picker when permission is
			// granted.
			permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	private void launchFolderPicker() {
		Intent intent = FileManangerUtil.getOpenDocumentTreeIntent();
		try {
			pickFolderLauncher.launch(intent);
		} catch (ActivityNotFoundException e) {
			getViewModel().postMessage(getString(R.string.toast_msg_activity_not_found));
		}
	}


	private void onFolderPicked(ActivityResult result) {
		// A cancelled pick is ignored, so handleFolderResult is only called after a successful
		// pick.
		if (result.getResultCode() == Activity.RESULT_OK) {
			getViewModel().handleFolderResult(result.getData());
		}
	}

	private void onPermissionResult(Boolean isGranted) {
		if (isGranted) {
			launchFolderPicker();
		} else {
			// A rationale flag means the user can still be asked again later, so a message is
			// enough. Otherwise the dialog points to the app settings.
			if (PermissionUtils.shouldShowRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				getViewModel().postMessage(getString(R.string.msg_permission_not_fullfilled));
			} else {
				// permission denied and 'don't ask me again'
				PermissionDialog dlg = PermissionDialog.newInstance(AppUtils.getAppName(getContext()));
				dlg.show(getParentFragmentManager());
			}
		}
	}

	private void onSharedPreferenceChanged(String key) {
		// Only the download folder key updates the summary; other keys are ignored.
		if (key.equals("prefs_folders_download")) {
			Preference pref = findPreference(key);
			if (pref != null) {
				String folder = PrefsHelper.getInstance(getContext()).getDownloadFolder();
				pref.setSummary(folder == null ? getString(R.string.prefs_folders_not_exists) : folder);
			}
		}
	}

	/**
	 * A new FolderPrefsViewModel is built on every call, but ViewModelProvider returns the one
	 * already stored for this fragment. All callers therefore share one instance and its message
	 * event.
	 */
	private FolderPrefsViewModel getViewModel() {
		FolderPrefsViewModel viewModel = new FolderPrefsViewModel(getContext());
		return new ViewModelProvider(this, new ViewModelProviderFactory(viewModel)).get(FolderPrefsViewModel.class);
	}

	private void observeMessages() {
		getViewModel().getMessageEvent().observe(getViewLifecycleOwner(), this::showMessage);
	}

	private void showMessage(String msg) {
		if(msg == null) {
			return;
		}

		UiUtils.showToast(getContext(), msg);
	}


	/**
	 * Receives PermissionDialog results from the bus. Cancel posts the not-fulfilled message;
	 * otherwise the app settings page is opened, and a failure to open it posts its own message.
	 */
	private class BusEventListener {
		@Subscribe
		public void onEvent(PermissionDialog.Result r) {
			if (r.isCancelled()) {
				getViewModel().postMessage(getString(R.string.msg_permission_not_fullfilled));
			} else if (!AppUtils.openAppSettings(getContext())) {
				getViewModel().postMessage(getString(R.string.toast_msg_failed_to_open_setting_page));
			}
		}
	}
}
