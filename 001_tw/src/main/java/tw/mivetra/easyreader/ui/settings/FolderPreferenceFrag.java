package tw.mivetra.easyreader.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.io.File;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.ui.dialog.KitkatDialogFrag;
import tw.mivetra.easyreader.ui.dialog.PermissionDialog;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.FileManangerUtil;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.PermissionUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;
import tw.mivetra.easyreader.viewmodel.event.FileChooseEvent;
import tw.mivetra.easyreader.viewmodel.event.PermissionEvent;

@SuppressWarnings("deprecation")
public class FolderPreferenceFrag extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Both launchers are registered as field initialisers, during construction, because
	 * registerForActivityResult must be called before the fragment is created.
	 */
	private final ActivityResultLauncher<Intent> folderPickerLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), this::onFolderPicked);

	private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

	/**
	 * Starts the picker at the stored folder. A null intent does nothing. A missing picker
	 * activity becomes an error posted to the model, which observeViewModel shows as a toast.
	 */
	private void openFolderPicker() {
		Intent intent = FileManangerUtil.createTreeIntentAt(this,
				PrefsHelper.getInstance(getContext()).dLFolder(), 1001);
		if (intent != null) {
			try {
				folderPickerLauncher.launch(intent);
			} catch (ActivityNotFoundException ex) {
				FolderPrefsViewModel model = obtainViewModel();
				model.postError(getString(R.string.toast_msg_activity_not_found));
			}
		}
	}

	private void requestFolderAccess() {
		if (PermissionUtils.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			openFolderPicker();
		} else {
			permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	/**
	 * Called from onViewCreated because observeViewModel needs getViewLifecycleOwner, which exists
	 * only once the view is created.
	 */
	private void setupPreferences() {
		observeViewModel();

		Preference folderPref = findPreference("prefs_folders_download");
		if (folderPref != null) {
			folderPref.setOnPreferenceClickListener(preference -> onFolderPrefClick(preference));
		}
	}

	private boolean onFolderPrefClick(Preference preference) {
		requestFolderAccess();
		return true;
	}

	private void onFolderPicked(ActivityResult result) {
		// Cancelled picks are ignored, so handleFolderResult only receives data from a successful
		// pick.
		if (result.getResultCode() == Activity.RESULT_OK) {
			FolderPrefsViewModel model = obtainViewModel();
			model.handleFolderResult(result.getData());
		}
	}

	// when the rationale is no longer shown, the user can only grant the permission from the settings page
	private void onPermissionResult(Boolean isGranted) {
		if (isGranted) {
			openFolderPicker();
		} else {
			// true means the system can still prompt for the permission again later, so only a
			// toast is posted.
			if (PermissionUtils.shouldShowRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				FolderPrefsViewModel model = obtainViewModel();
				model.postError(getString(R.string.msg_permission_not_fullfilled));
			} else {
				PermissionDialog dlg = PermissionDialog.newInstance(AppUtils.getPermissionMessage(getContext(), false));
				dlg.showIfAbsent(getParentFragmentManager());
			}
		}
	}

	private void showMessage(String msg) {
		// A null value from the error LiveData produces no toast.
		if (msg == null) {
			return;
		}

		UiUtils.showToast(getContext(), msg);
	}

	private void onPermissionEvent(PermissionEvent.Result result) {
		if (result == null) {
			return;
		}

		// A granted result only posts the not-fulfilled message. Otherwise the app settings page
		// is opened, and a toast is posted if it cannot be.
		if (result.granted) {
			FolderPrefsViewModel model = obtainViewModel();
			model.postError(getString(R.string.msg_permission_not_fullfilled));
		} else {
			if (!AppUtils.openAppSettings(getContext())) {
				FolderPrefsViewModel model = obtainViewModel();
				model.postError(getString(R.string.toast_msg_failed_to_open_setting_page));
			}
		}
	}

	private void onFileChosen(FileChooseEvent.Result result) {
		if (result == null) {
			return;
		}

		File folder = new File(result.path);
		// A writable path is stored directly. An unwritable folder on removable storage gets the
		// KitkatDialogFrag, and any other unwritable folder gets an error toast.
		if (FileUtils.canWrite(getContext(), folder)) {
			PrefsHelper.getInstance(getContext()).dLFolder(result.path);
		} else {
			if (FileUtils.isOnRemovableStorage(getContext(), folder)) {
				new KitkatDialogFrag().show(getParentFragmentManager(), null);
			} else {
				obtainViewModel().postError(getString(R.string.msg_dl_folder_not_accessible));
			}
		}
	}

	/**
	 * ViewModelProvider keeps one model per class in this fragment's store. Repeated calls
	 * therefore return the same model and share its events, and the factory is used only when no
	 * model exists yet.
	 */
	private FolderPrefsViewModel obtainViewModel() {
		return new ViewModelProvider(this, new ViewModelProviderFactory(
				new FolderPrefsViewModel(getContext()))).get(FolderPrefsViewModel.class);
	}

	private void observeViewModel() {
		FolderPrefsViewModel model = obtainViewModel();
		// Observers are tied to the view lifecycle, so they stop when the view is destroyed.
		model.getErrorMessage().observe(getViewLifecycleOwner(), this::showMessage);
		model.getPermissionEvent().observe(getViewLifecycleOwner(), (Observer<PermissionEvent.Result>) this::onPermissionEvent);

		// The file-choose event is observed only below API 21.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			model.getFileChooseEvent().observe(getViewLifecycleOwner(), (Observer<FileChooseEvent.Result>) this::onFileChosen);
		}
	}

	@Override
	public void onPause() {
		// Stop listening for preference changes
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Unregistering here pairs with the registration in onResume, so no callbacks arrive while
		// the fragment is paused.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Listen for preference changes
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		prefs.registerOnSharedPreferenceChangeListener(this);

		// The summary is refreshed on resume because changes made while paused were not delivered
		// to the listener. A null folder shows the not-exists text.
		Preference pref = findPreference("prefs_folders_download");
		if (pref != null) {
			String prefsDLFolder = PrefsHelper.getInstance(getContext()).dLFolder();
			String summary = prefsDLFolder != null ? prefsDLFolder : getString(R.string.prefs_folders_not_exists);
			pref.setSummary(summary);
		}

		getActivity().setTitle(R.string.prefs_folders_title);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only the folder key is handled. The path is read back through PrefsHelper rather than
		// from the prefs argument.
		if (key.equals("prefs_folders_download")) {
			Preference pref = findPreference("prefs_folders_download");
			if (pref != null) {
				String prefsDLFolder = PrefsHelper.getInstance(getContext()).dLFolder();
				String summary = prefsDLFolder != null ? prefsDLFolder : getString(R.string.prefs_folders_not_exists);
				pref.setSummary(summary);
			}
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupPreferences();
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.pref_folders, rootKey);
	}

}
