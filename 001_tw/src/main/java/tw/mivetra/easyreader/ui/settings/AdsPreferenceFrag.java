/*
 * Builds the ads settings screen from pref_ads and attaches summaries derived from PrefsUtils,
 * enabling the reading-ad position only while the bookshelf ad style is the default. The
 * personal-ads entry is shown and made clickable only when ConsentUtil reports an EEA or unknown
 * region or that GDPR applies. From onResume to onPause the fragment listens both to
 * shared-preference changes and to consent events on the bus, which close the consent dialog and
 * may show the other consent form.
 */
package tw.mivetra.easyreader.ui.settings;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.ConsentUtil;
import tw.mivetra.easyreader.util.PrefsUtils;

public class AdsPreferenceFrag extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Set only in onPersonalAdsClick and dismissed when a consent event carries code 1 or 2.
	 */
	private Dialog consentDialog;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Summaries and listeners are attached once the view exists, after onCreatePreferences has
		// inflated the preference tree.
		setupPreferences();
	}

	private void setupPreferences() {
		Preference pref = findPreference("pref_ads_bookshelf_style");
		if (pref != null) {
			// A summary provider recomputes its text on each display, so the summary follows the
			// stored value without being set by hand.
			pref.setSummaryProvider(this::getBookshelfStyleSummary);
		}

		pref = findPreference("prefs_readings_ad_pos");
		if (pref != null) {
			pref.setSummaryProvider(this::getAdPosSummary);
			// The enabled state is set here at setup and set again in onSharedPreferenceChanged
			// when the bookshelf style changes.
			pref.setEnabled(PrefsUtils.isBookshelfAdStyleDefault(getContext()));
		}

		pref = findPreference("pref_readings_ad_style");
		if (pref != null) {
			pref.setSummaryProvider(this::getAdStyleSummary);
		}

		pref = findPreference("pref_app_ads_personal");
		if (pref != null) {
			boolean gdprApplicable = ConsentUtil.isEeaOrUnknown(getContext()) || ConsentUtil.isGdprApplicable();
			if (gdprApplicable) {
				pref.setOnPreferenceClickListener(this::onPersonalAdsClick);
			}
		}
	}

	private CharSequence getBookshelfStyleSummary(Preference pref) {
		CharSequence[] entries = getResources().getStringArray(R.array.pref_ads_bookshelf_style_options);
		// The index follows the flag. With the default bookshelf style the summary is entry 0;
		// otherwise it is entry 1.
		return entries[PrefsUtils.isBookshelfAdStyleDefault(getContext()) ? 0 : 1];
	}

	private CharSequence getAdPosSummary(Preference pref) {
		CharSequence[] entries = getResources().getStringArray(R.array.prefs_readings_ad_pos_options);
		// The mapping is reversed from the bookshelf case: position one gives entry 1, and any
		// other position gives entry 0.
		return entries[PrefsUtils.isReadingsAdPosOne(getContext()) ? 1 : 0];
	}

	private CharSequence getAdStyleSummary(Preference pref) {
		CharSequence[] entries = getResources().getStringArray(R.array.pref_readings_ad_style_options);
		return entries[PrefsUtils.isDisabled(getContext()) ? 1 : 0];
	}

	private boolean onPersonalAdsClick(Preference pref) {
		if (ConsentUtil.isEeaOrUnknown(getContext())) {
			consentDialog = ConsentUtil.createConsentDialog(getContext());
			consentDialog.show();
			// The EEA dialog is tried first. Only if it fails to show does the click fall through
			// to the GDPR consent form.
			if (consentDialog.isShowing()) {
				return true;
			}
		}

		if (ConsentUtil.isGdprApplicable()) {
			ConsentUtil.showConsentDialog();
		}
		// The click is always reported as handled, so no default preference action runs.
		return true;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.pref_ads, rootKey);

		Preference pref = findPreference("pref_app_ads_personal");
		if (pref != null) {
			// The visibility test matches the one in setupPreferences, so the entry is hidden
			// whenever clicking it would do nothing.
			boolean visible = ConsentUtil.isEeaOrUnknown(getContext()) || ConsentUtil.isGdprApplicable();
			pref.setVisible(visible);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("pref_ads_bookshelf_style")) {
			final Preference pref = findPreference("prefs_readings_ad_pos");
			if (pref != null) {
				pref.setEnabled(PrefsUtils.isBookshelfAdStyleDefault(getContext()));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listeners are registered in onResume and removed in onPause, so changes and events
		// are handled only while the fragment is in the foreground.
		PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
		BusHelper.getInstance().register(this);
		ConsentUtil.loadConsentDialogIfNeeded();
	}

	@Override
	public void onPause() {
		PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
		BusHelper.getInstance().unregister(this);
		super.onPause();
	}

	@Subscribe
	public void onConsent(ConsentUtil.GoogleConsentResult event) {
		int code = event.getCode();
		// Only codes 1 and 2 store a choice and close the dialog. Any other code leaves it
		// showing.
		if (code == 1 || code == 2) {
			ConsentUtil.applyConsentChoice(getContext(), event.getCode());
			consentDialog.dismiss();
		}

		if (ConsentUtil.isGdprApplicable()) {
			ConsentUtil.showConsentDialog();
		}
	}
}
