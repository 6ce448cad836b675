/*
 * Builds the favourites settings screen from the pref_fav XML, then, once the view exists,
 * attaches summary providers and change listeners to its preferences. Each summary is computed
 * from values stored through PrefsHelper or PrefsUtils and used as an index into a string array.
 * The network option is forced to 1 and disabled when the connectivity service reports no cellular
 * or mobile network. Changing the interval reschedules the update check, and toggling
 * auto-download enables or disables the forum download preference.
 */
package tw.mivetra.easyreader.ui.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.service.CheckNovelUpdateService;
import tw.mivetra.easyreader.util.PrefsUtils;

public class FavPreferenceFrag extends PreferenceFragmentCompat {

	/**
	 * Runs from onViewCreated, after onCreatePreferences has inflated the XML, so findPreference
	 * can find the keys. Each lookup is null-checked, so a key missing from the XML is skipped.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setupPreferences() {
		Preference pref = findPreference("prefs_fav_check_update_on_network");
		if (pref != null) {
			ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			// Stays false unless one of the reported networks is cellular (API 21+) or of mobile
			// type (older APIs).
			boolean supported = false;

			// check mobile network
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				for(Network net : cm.getAllNetworks()) {
					NetworkCapabilities c = cm.getNetworkCapabilities(net);
					if (c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
						supported = true;
						break;
					}
				}
			} else {
				for(NetworkInfo ni : cm.getAllNetworkInfo()) {
					if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
						supported = true;
						break;
					}
				}
			}

			if (!supported) {
				// Stored value 1 makes getCheckNetworkSummary show entry 1 of its options array.
				PrefsHelper.getInstance(getContext()).check_novel_update_on_network(1);
				pref.setEnabled(false);
			}

			// The provider reads the value stored in PrefsHelper each time the summary is shown,
			// not the preference's own value.
			pref.setSummaryProvider(preference -> getCheckNetworkSummary(preference));
		}

		pref = findPreference("pref_fav_cat_open_method");
		if (pref != null) {
			pref.setSummaryProvider(preference -> getOpenMethodSummary(preference));
		}

		pref = findPreference("prefs_fav_auto_check_update_interval");
		if (pref != null) {
			pref.setSummaryProvider(preference -> getIntervalSummary(preference));
			pref.setOnPreferenceChangeListener((preference, newValue) -> FavPreferenceFrag.this.onIntervalChanged(preference, newValue));
		}

		pref = findPreference("pref_fav_auto_download_new_chapters");
		if (pref != null) {
			pref.setOnPreferenceChangeListener((preference, newValue) -> FavPreferenceFrag.this.onAutoDownloadChanged(preference, newValue));
		}

		pref = findPreference("pref_fav_forum_update_dl");
		if (pref != null) {
			pref.setEnabled(PrefsUtils.isFavAutoDownloadNewChapters(getContext()));
		}

	}

	private CharSequence getCheckNetworkSummary(Preference preference) {
		String[] summaryList = getResources().getStringArray(R.array.prefs_fav_check_update_on_network_options);
		int val = PrefsHelper.getInstance(getContext()).check_novel_update_on_network();
		// val must lie within the array's range. A stored 1 shows the second entry.
		return summaryList[val];
	}

	private CharSequence getOpenMethodSummary(Preference pref) {
		String[] summaryList = getResources().getStringArray(R.array.pref_fav_open_method_options);
		// true maps to entry 0 and false to entry 1.
		int val = PrefsUtils.isFavCatOpenByDefault(getContext()) ? 0 : 1;
		return summaryList[val];
	}

	private CharSequence getIntervalSummary(Preference pref) {
		String[] summaryList = getResources().getStringArray(R.array.prefs_fav_auto_check_update_interval_options);
		int interval = PrefsHelper.getInstance(getContext()).check_novel_update_interval();
		int index;
		// 999 maps to the last entry, and any other value is used as the index itself. For
		// example, with five options 999 shows entry 4, while 2 shows entry 2.
		if (interval == 999) {
			index = summaryList.length - 1;
		} else {
			index = interval;
		}
		return summaryList[index];
	}

	/**
	 * Parses newValue as an int to compare it with the stored interval. Only a real change stores
	 * the new value and reschedules with the old interval. Returning true lets the preference
	 * persist the value as well.
	 */
	private boolean onIntervalChanged(Preference preference, Object newValue) {
		int old = PrefsHelper.getInstance(getActivity()).check_novel_update_interval();
		if (old != Integer.parseInt(newValue.toString())) {
			PrefsHelper.getInstance(getContext()).check_novel_update_interval(newValue.toString());
			CheckNovelUpdateService.scheduleCheck(getActivity(), old);
		}
		return true;
	}

	// immediately enable or disable the forum download option
	private boolean onAutoDownloadChanged(Preference preference, Object newValue) {
		Preference pref = findPreference("pref_fav_forum_update_dl");
		if (pref != null) {
			// The cast assumes the auto-download preference delivers a Boolean.
			pref.setEnabled((Boolean) newValue);
		}
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupPreferences();
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.pref_fav, rootKey);
	}
}
