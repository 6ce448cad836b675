/*
 * Settings screen for auto-scroll options, loaded from the pref_manipulate_scroll XML. Once the
 * view exists, bindPreferences fills the seek bar summaries from stored values and adds change
 * listeners that refresh those summaries as the user drags. Turning on page-by-page auto scroll
 * greys out the distance setting.
 */
package tw.mivetra.easyreader.ui.settings;

import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.PrefsUtils;

public class ManipulatePreferenceAutoScrollFrag extends PreferenceFragmentCompat {

    public ManipulatePreferenceAutoScrollFrag() {
    }

    /**
     * Must run after onCreatePreferences has inflated the XML, which is why onViewCreated calls
     * it; any key that is not found is skipped.
     */
    private void bindPreferences() {
        Preference autoScroll = findPreference("pref_manipulate_auto_scroll_page");
        if (autoScroll != null) {
            autoScroll.setOnPreferenceChangeListener((p, o) -> onAutoScrollPageChanged(p, o));
        }

        SeekBarPreference autoScrollDis = (SeekBarPreference)findPreference("prefs_manipulate_auto_scroll_dis");
        if (autoScrollDis != null) {
            autoScrollDis.setMin(0);
            // Distance only applies when auto scroll does not move page by page, so the setting
            // starts disabled in that mode.
            autoScrollDis.setEnabled(!PrefsUtils.isAutoScrollPage(getContext()));
            autoScrollDis.setSummary(getString(R.string.pref_manipulate_auto_scroll_dis_summary,
                    PrefsUtils.getAutoScrollDis(getContext())));
            autoScrollDis.setOnPreferenceChangeListener((p, o) -> onAutoScrollDisChanged(autoScrollDis, p, o));
        }

        SeekBarPreference autoScrollTs = (SeekBarPreference)findPreference("prefs_manipulate_auto_scroll_ts");
        if (autoScrollTs != null) {
            autoScrollTs.setMin(0);
            autoScrollTs.setSummary(getString(R.string.pref_manipulate_auto_scroll_ts_summary,
                    PrefsUtils.getAutoScrollStep(getContext())));
            autoScrollTs.setOnPreferenceChangeListener((p, o) -> onAutoScrollTsChanged(autoScrollTs, p, o));
        }
    }

    /**
     * The data is cast to Boolean because this is a switch preference; returning true lets the new
     * value be saved.
     */
    private boolean onAutoScrollPageChanged(Preference preference, Object data) {
        boolean enabled = (Boolean)data;
        Preference autoScrollDist = findPreference("prefs_manipulate_auto_scroll_dis");
        if (autoScrollDist != null) {
            autoScrollDist.setEnabled(!enabled);
        }
        return true;
    }

    private boolean onAutoScrollDisChanged(SeekBarPreference seekBarPreference, Preference preference,
                                           Object data) {
        // data is the seek bar's new integer, shown unchanged in the summary.
        seekBarPreference.setSummary(getString(R.string.pref_manipulate_auto_scroll_dis_summary,
                Integer.parseInt(data.toString())));
        return true;
    }

    private boolean onAutoScrollTsChanged(SeekBarPreference seekBarPreference, Preference preference, Object data) {
        // Maps the seek bar position to the value shown: position 0 gives 10, and position 4 gives
        // (4 + 1) * 10 = 50.
        int v = (Integer.parseInt(data.toString()) + 1) * 10;
        seekBarPreference.setSummary(getString(R.string.pref_manipulate_auto_scroll_ts_summary, v));
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindPreferences();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_manipulate_scroll, rootKey);
    }
}
