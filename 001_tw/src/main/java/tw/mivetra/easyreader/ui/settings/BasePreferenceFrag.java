/*
 * Base for preference screens that refresh a preference's summary text whenever a default shared
 * preference changes. The listener is registered in onResume and removed in onPause, so summaries
 * only update while the screen is in the foreground. onSharedPreferenceChanged reads the current
 * values through PrefsHelper rather than from the changed SharedPreferences.
 */
package tw.mivetra.easyreader.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;

public abstract class BasePreferenceFrag extends PreferenceFragment
    implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onPause() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final Context ctx = getActivity();
        PrefsHelper pref = PrefsHelper.getInstance(ctx);

        // The auto-brightness switch shares its summary with the brightness preference, so its
        // change is handled as a brightness change.
        if (key.equals("prefs_general_brightness_auto")) {
            key = "prefs_general_brightness";
        }

        Preference p = getPreferenceScreen().findPreference(key);
        // Keys with no preference on this screen are ignored.
        if (p == null) {
            return;
        }

        switch (key) {
            case "prefs_general_read_direction":
                String[] texts = getResources().getStringArray(R.array.prefs_general_read_direction_options);
                int n = pref.read_dir();
                // 999 selects the first option, and any other n is shifted by one, so n = 0 shows
                // texts[1]. n is passed to setOrientationMode unchanged, 999 included.
                if (n == 999) {
                    p.setSummary(texts[0]);
                } else {
                    p.setSummary(texts[n + 1]);
                }
                UiUtils.setOrientationMode(getActivity(), n);
                break;
            case "prefs_fav_auto_check_update_interval":
                texts = getResources().getStringArray(R.array.prefs_fav_auto_check_update_interval_options);
                n = pref.check_novel_update_interval();
                // Here 999 selects the last option, and other values index directly, so n = 2
                // shows texts[2].
                if (n == 999) {
                    p.setSummary(texts[texts.length - 1]);
                } else {
                    p.setSummary(texts[n]);
                }
                break;
            case "prefs_fav_check_update_on_network":
                texts = getResources().getStringArray(R.array.prefs_fav_check_update_on_network_options);
                n = pref.check_novel_update_on_network();
                p.setSummary(texts[n]);
                break;
            case "prefs_manipulate_scroll_percentage":
                // The percentage is formatted into the summary string resource.
                int percent = pref.scroll_percentage();
                p.setSummary(getString(R.string.prefs_manipulate_scroll_percentage_summary, percent));
                break;
            case "prefs_general_brightness":
                // System brightness shows a fixed label; otherwise the summary shows the stored
                // level as a number.
                if (pref.brightness_system()) {
                    p.setSummary(R.string.label_use_system_settings);
                } else {
                    p.setSummary(Integer.toString(pref.brightness()));
                }
                break;
        }
    }
}
