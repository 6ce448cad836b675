/*
 * Shows the favourites settings screen and, once its view exists, gives four preferences
 * summaries, listeners or enabled states derived from PrefsHelper and PrefsUtils. Network
 * detection decides whether the update-on-network choice can be edited. A change of the auto-check
 * interval reschedules the update service. The auto-download switch enables or disables the forum
 * download preference, both at start and on each later change.
 */
package tw.mivetra.easyreader.ui.settings.fav;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.service.CheckNovelUpdateService;
import tw.mivetra.easyreader.ui.settings.BasePrefFragment;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;

public class FavPrefFragment extends BasePrefFragment {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.pref_fav, rootKey);
	}

	@Override
	protected String getTitle() {
		return getString(R.string.title_pref_fav);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initPreferences();

	}

	/**
	 * Each preference is looked up by key and skipped when absent, so any of them can be missing
	 * from the XML without a crash.
	 */
	private void initPreferences() {

		Preference checkUpdateOnNetwork = findPreference("prefs_fav_check_update_on_network");
		if (checkUpdateOnNetwork != null) {
			ConnectivityManager cm = (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean hasNetwork = false;
			// Only a network with cellular transport counts. With Wi-Fi only, or with no network
			// at all, hasNetwork stays false.
			for (Network n : cm.getAllNetworks()) {
				NetworkCapabilities nc = cm.getNetworkCapabilities(n);
				if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
					hasNetwork = true;
					break;
				}
			}
			if (!hasNetwork) {
				// Without a cellular network the setting is forced to true and the preference is
				// disabled, so the user cannot change it.
				PrefsHelper.getInstance(getContext()).setCheckUpdateOnNetwork(true);
				checkUpdateOnNetwork.setEnabled(false);
			}
			checkUpdateOnNetwork.setSummaryProvider((Preference preference) -> {
				// The stored int is used directly as an index into the options array; for example,
				// 1 picks the second entry.
				String[] options = getResources().getStringArray(R.array.prefs_fav_check_update_on_network_options);
				int selected = PrefsHelper.getInstance(getContext()).getCheckUpdateOnNetwork();
				return options[selected];
			});
		}

		Preference catOpenMethod = findPreference("pref_fav_cat_open_method");
		if (catOpenMethod != null) {
			catOpenMethod.setSummaryProvider((Preference preference) -> {
				String[] options = getResources().getStringArray(R.array.pref_fav_open_method_options);
				boolean open_from_url = PrefsUtils.isFavCatOpenByDefault(getContext());
				// True shows the first option, false the second.
				return options[open_from_url ? 0 : 1];
			});
		}

		Preference autoInterval = findPreference("prefs_fav_auto_check_update_interval");
		if (autoInterval != null) {
			autoInterval.setSummaryProvider(preference -> {
				String[] options = getResources().getStringArray(R.array.prefs_fav_auto_check_update_interval_options);
				int selected = PrefsHelper.getInstance(getContext()).getAutoCheckUpdateInterval();
				// 999 maps to the last option. Any other value is used as an index, so 0 shows
				// options[0] and 2 shows options[2].
				return selected == 999 ? options[options.length - 1] : options[selected];

			});

			autoInterval.setOnPreferenceChangeListener((preference, newValue) -> {
				int old = PrefsHelper.getInstance(getActivity()).getAutoCheckUpdateInterval();
				// The service is rescheduled only when the value actually changes, and it is
				// handed the old interval. Returning true lets the preference save the new value
				// as well.
				if(old != Integer.parseInt(newValue.toString())) {
					PrefsHelper.getInstance(getContext()).setAutoCheckUpdateInterval(Integer.parseInt(newValue.toString()));
					CheckNovelUpdateService.scheduleCheck(getActivity(), old);
				}
				return true;
			});
		}

		Preference dlNewChapters = findPreference("pref_fav_auto_download_new_chapters");
		if(dlNewChapters != null) {
			dlNewChapters.setOnPreferenceChangeListener((p, v) -> {
				Preference forumUpdateDl = findPreference("pref_fav_forum_update_dl");
				if(forumUpdateDl != null) {
					// The switch's new value sets the enabled state directly, so turning
					// auto-download off greys out the forum download option.
					forumUpdateDl.setEnabled((Boolean) v);
				}
				return true;
			});
		}

		// Sets the starting enabled state from the stored auto-download flag, because the listener
		// above only fires on later changes.
		Preference forumUpdateDl = findPreference("pref_fav_forum_update_dl");
		if (forumUpdateDl != null) {
			forumUpdateDl.setEnabled(PrefsUtils.isFavAutoDownloadNewChapters(getContext()));
		}
	}
}
