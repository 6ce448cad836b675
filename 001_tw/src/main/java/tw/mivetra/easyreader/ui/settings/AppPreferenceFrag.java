/*
 * Sets up the general app settings screen, covering the version check, changelog and privacy
 * links, the launcher-icon picker and a test trigger. Both outside links go through a confirm
 * dialog with request code 13021. The answer comes back through the view model's confirm event to
 * onConfirmResult, which opens the URL or posts a toast message back through the same view model.
 * An icon choice arrives as a bus event and is stored in preferences. That change then reaches
 * onSharedPreferenceChanged, which updates the summary and switches the enabled launcher alias.
 */
package tw.mivetra.easyreader.ui.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.service.CheckAppUpdateService;
import tw.mivetra.easyreader.service.TestService;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialogNew;
import tw.mivetra.easyreader.ui.dialog.MsgDialog;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;

public class AppPreferenceFrag extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * The key is an index into acts. In the end only the alias at that index is enabled and every
	 * other alias is disabled. For example, key 2 turns on SplashActivityRect and turns off the
	 * other four. Aliases in the DEFAULT state are given an explicit state either way.
	 */
	private void applyLauncherIcon(int key) {
		final String[] acts = {
				"tw.mivetra.easyreader.SplashActivityRound",
				"tw.mivetra.easyreader.SplashActivityRoundCN",
				"tw.mivetra.easyreader.SplashActivityRect",
				"tw.mivetra.easyreader.SplashActivityRectCN",
				"tw.mivetra.easyreader.SplashActivityOLD"
		};

		Context ctx = getContext();

		PackageManager pm = ctx.getPackageManager();
		for (int i = 0; i < acts.length; i++) {
			ComponentName name = new ComponentName(ctx, acts[i]);
			int state = pm.getComponentEnabledSetting(name);
			if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
				if (i == key) {
					// to enable
					pm.setComponentEnabledSetting(name,
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
							PackageManager.DONT_KILL_APP);
				}
			} else if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
				if (i != key) {
					pm.setComponentEnabledSetting(name,
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);
				}
			}
			else if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
				// the first time
				if (i == key) {
					pm.setComponentEnabledSetting(name,
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
							PackageManager.DONT_KILL_APP);
				} else {
					pm.setComponentEnabledSetting(name,
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);
				}
			}
		}

		// The reboot notice is shown only while the fragment is still attached, because it needs
		// the parent fragment manager.
		if (isAdded()) {
			new MsgDialog().show(getParentFragmentManager(), getString(R.string.msg_reboot_to_update_launcher));
		}
	}

	private void updateVersionSummary() {
		final Preference pref = findPreference("prefs_app_version");
		if (pref != null) {
			final String verName = AppUtils.getVersionName(getContext());
			pref.setSummary(getString(R.string.prefs_app_version_summary, verName));
		}
	}

	private void setupPreferenceActions() {
		// This has to run from onViewCreated, because the observers are tied to the view lifecycle
		// owner, which does not exist before the view.
		observeViewModel();

		Preference pref = findPreference("prefs_app_version");
		if (pref != null) {
			pref.setOnPreferenceClickListener(this::checkForUpdate);
		}

		pref = findPreference("pref_app_changelog");
		if (pref != null) {
			pref.setOnPreferenceClickListener(this::openChangelog);
		}

		pref = findPreference("pref_app_launcher_icon");
		if (pref != null) {
			pref.setOnPreferenceClickListener(this::showIconSelector);
			final int key = PrefsUtils.getLauncherIcon(getContext());
			final String[] opts = getResources().getStringArray(R.array.pref_app_launcher_icon_options);
			// The stored icon value is used directly as an index into the options array, the same
			// indexing applyLauncherIcon uses for acts.
			pref.setSummary(opts[key]);
		}

		pref = findPreference("pref_app_privacy");
		if (pref != null) {
			pref.setOnPreferenceClickListener(this::openPrivacyPolicy);
		}

		pref = findPreference("pref_app_test");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this::onTestSettingChanged);
		}
	}

	private boolean checkForUpdate(Preference pref) {
		CheckAppUpdateService.enqueueCheck(getContext(), true);
		return true;
	}

	private boolean openChangelog(Preference pref) {
		final String url = "https://changelog.example/";
		Bundle b = new Bundle();
		b.putString("_url", url);
		// The target URL travels in the dialog's bundle under "_url", and 13021 is the request
		// code that onConfirmResult matches.
		ConfirmDialogNew.newInstanceWithData(getString(R.string.confirm_leave_app), b, R.string.btn_ok, R.string.btn_cancel, 13021)
				.showIfAbsent(getParentFragmentManager());
		return true;
	}

	private boolean showIconSelector(Preference pref) {
		if (isAdded()) {
			IconSelectorDialog df = IconSelectorDialog.newInstance();
			df.show(getParentFragmentManager(), null);
		}
		return true;
	}

	private boolean openPrivacyPolicy(Preference pref) {
		final String url = "https://privacy.example/p/policy.html";
		Bundle b = new Bundle();
		b.putString("_url", url);
		ConfirmDialogNew.newInstanceWithData(getString(R.string.confirm_leave_app), b, R.string.btn_ok, R.string.btn_cancel, 13021)
				.showIfAbsent(getParentFragmentManager());
		return true;
	}

	private boolean onTestSettingChanged(Preference pref, Object newValue) {
		// The new value must be a decimal integer string, or parseInt throws.
		int code = Integer.parseInt(newValue.toString());
		TestService.start(getContext(), code);
		// Returning false tells the preference not to store the new value, so the test only starts
		// the service.
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupPreferenceActions();;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.pref_app, rootKey);
	}

	@Override
	public void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
		BusHelper.getInstance().register(this);
		// The version summary is refreshed on each resume rather than once at setup.
		updateVersionSummary();
		getActivity().setTitle(R.string.prefs_app_title);
	}

	@Subscribe
	public void onSelectIcon(IconSelectorDialog.Result res) {
		// Re-choosing the current icon returns early, so the preference is not written again and
		// the launcher aliases are not toggled again.
		if (PrefsUtils.getLauncherIcon(getContext()) == res.position) {
			return;
		}
		PrefsUtils.setLauncherIcon(getContext(), res.position);
	}

	@Override
	public void onPause() {
		PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
		BusHelper.getInstance().unregister(this);
		super.onPause();
	}

	private void onConfirmResult(ConfirmResultEvent.Result res) {
		// A cancelled dialog or a missing result does nothing.
		if (res == null || !res.confirmed) return;

		switch (res.requestCode) {
			case 13021:
				final String url = res.extras.getString("_url");
				final boolean found = ToolUtils.openUrl(getContext(), url);
				if (!found) {
					// The failure goes through the view model's message event, and showMessage
					// turns it into a toast.
					getViewModel().postMessage(getString(R.string.toast_msg_activity_not_found));
				}
				break;
		}
	}

	private void showMessage(String msg) {
		if (msg == null) {
			return;
		}
		UiUtils.showToast(getContext(), msg);
	}

	private void observeViewModel() {
		final LifecycleOwner lifeowner = getViewLifecycleOwner();

		// The cast picks the Observer overload for the method reference.
		getViewModel().getConfirmResultEvent().observe(lifeowner, (Observer<ConfirmResultEvent.Result>) this::onConfirmResult);
		getViewModel().getMessageEvent().observe(lifeowner, this::showMessage);
	}

	private AppPrefsViewModel getViewModel() {
		// A new model object is built on each call, but ViewModelProvider returns the instance
		// already stored for this fragment, so messages posted later reach the observers
		// registered here.
		final AppPrefsViewModel vmodel = new AppPrefsViewModel(getContext());
		return new ViewModelProvider(this, new ViewModelProviderFactory(vmodel)).get(AppPrefsViewModel.class);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// This is where an icon choice takes effect: the summary is updated from the stored index,
		// and then the matching alias is enabled.
		if (key.equals("pref_app_launcher_icon")) {
			int dim = PrefsUtils.getLauncherIcon(getContext());
			Preference pref = findPreference(key);
			final String[] opts = getResources().getStringArray(R.array.pref_app_launcher_icon_options);
			pref.setSummary(opts[dim]);
			applyLauncherIcon(dim);
		}
	}

}
