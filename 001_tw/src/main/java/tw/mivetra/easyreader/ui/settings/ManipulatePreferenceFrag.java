/*
 * Settings screen for reader controls, loaded from the pref_manipulate XML. bindPreferences sets
 * up each preference after the view exists. Some get summary providers that read the stored value
 * and map it to a label from a string array. Others get change listeners that enable or disable
 * dependent preferences: click-to-scroll type 0 disables smooth scroll, scroll percentage and
 * click-to-back, turning smooth scroll on disables scroll percentage, and the volume-key switch
 * enables the long-press volume-key option. Initial enabled states are set from stored values so
 * they match what those listeners would produce.
 */
package tw.mivetra.easyreader.ui.settings;

import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;

/**
 * Shows manipulation preferences.
 */
public class ManipulatePreferenceFrag extends PreferenceFragmentCompat {

    public ManipulatePreferenceFrag() {
    }

    private void bindPreferences() {

        // A summary provider builds the text each time the summary is read, so these keys need no
        // manual setSummary after a change.
        Preference preference = findPreference("pref_manipulate_auto_scroll_wait");
        if (preference != null) {
            preference.setSummaryProvider((p) ->getAutoScrollWaitSummary(p));
            preference.setOnPreferenceChangeListener((p, newValue) -> validateAutoScrollWait(p, newValue));
        }

        preference = findPreference("pref_manipulate_hot_key");
        if (preference != null) {
            preference.setSummaryProvider((p) -> getHotKeySummary(p));
        }

        preference = findPreference("pref_manipulate_click_to_enlarge_pics");
        if (preference != null) {
            preference.setSummaryProvider((p) -> getEnlargePicsSummary(p));
        }

        preference = findPreference("prefs_manipulate_click_to_scroll_t");
        if (preference != null) {
            preference.setSummaryProvider((p) -> getClickToScrollSummary(p));
            preference.setOnPreferenceChangeListener((p, newValue) -> onClickToScrollChanged(p, newValue));
        }

        preference = findPreference("prefs_manipulate_smooth_scroll");
        if (preference != null) {
            preference.setEnabled(PrefsHelper.getInstance(getContext()).click_to_scroll_type() != 0);
            preference.setOnPreferenceChangeListener((p, newValue) -> onSmoothScrollChanged(p, newValue));
        }

        preference = findPreference("prefs_manipulate_scroll_percentage");
        SeekBarPreference percentage = (SeekBarPreference)preference;
        if (preference != null) {
            // The minimum is 1, so a scroll step of 0% cannot be picked.
            percentage.setMin(1);
            preference.setEnabled(PrefsHelper.getInstance(getContext()).click_to_scroll_type() != 0);
            // The summary is set once here from the stored value, and onScrollPercentageChanged
            // refreshes it on each change.
            int v = PrefsHelper.getInstance(getContext()).scroll_percentage();
            preference.setSummary(getString(R.string.prefs_manipulate_scroll_percentage_summary, v));
            preference.setOnPreferenceChangeListener((p, newValue) -> onScrollPercentageChanged(percentage, p, newValue));
        }

        preference = findPreference("prefs_manipulate_click_to_back");
        if (preference != null) {
            preference.setEnabled(PrefsHelper.getInstance(getContext()).click_to_scroll_type() != 0);
        }

        preference = findPreference("prefs_manipulate_use_vol_key");
        if (preference != null) {
            preference.setOnPreferenceChangeListener((p, newValue) -> onUseVolKeyChanged(p, newValue));
        }

        preference = findPreference("pref_manipulate_long_press_vol_key");
        if (preference != null) {
            preference.setEnabled(PrefsHelper.getInstance(getContext()).use_vol_key());
        }

        preference = findPreference("pref_manipulate_return");
        if (preference != null) {
            preference.setSummaryProvider((p) -> getReturnSummary(p));
        }
    }

    private CharSequence getAutoScrollWaitSummary(Preference preference) {
        return getString(R.string.pref_manipulate_auto_scroll_wait_summary,
                PrefsUtils.getAutoScrollWait(getContext()));
    }

    /**
     * Returning false rejects the edit, so nothing is saved. Values from 0 to 60 pass, for example
     * 30. A number such as 75 is rejected without a message, and only text that is not an integer,
     * such as "abc", shows the range toast.
     */
    private boolean validateAutoScrollWait(Preference preference, Object data) {
        try {
            int v = Integer.parseInt(data.toString());
            return v >= 0 && v <= 60;
        } catch (NumberFormatException e) {
            UiUtils.showToast(getContext(), R.string.msg_auto_scroll_wait_valid_range);
            return false;
        }
    }

    /**
     * The stored hot key value is used directly as an index, so it must lie within the options
     * array.
     */
    private CharSequence getHotKeySummary(Preference preference) {
        String[] data = getResources().getStringArray(R.array.pref_manipulate_hot_key_options);
        return data[PrefsUtils.getHotKey(getContext())];
    }

    private CharSequence getEnlargePicsSummary(Preference preference) {
        int pos = PrefsUtils.getClickToEnlargePics(getContext());
        String[] data = getResources().getStringArray(R.array.pref_manipulate_click_to_enlarge_pics_options);
        return data[pos];
    }

    private CharSequence getClickToScrollSummary(Preference preference) {
        int pos = PrefsHelper.getInstance(getContext()).click_to_scroll_type();
        String[] data = getResources().getStringArray(R.array.prefs_manipulate_click_to_scroll_options);
        return data[pos];
    }

    /**
     * Any type other than 0 enables the three dependent options, so 0 disables them and 2 enables
     * them. Returning true lets the value be stored.
     */
    private boolean onClickToScrollChanged(Preference preference, Object data) {
        boolean enabled = Integer.parseInt(data.toString()) != 0;
        Preference scrollSmooth = findPreference("prefs_manipulate_smooth_scroll");
        if (scrollSmooth != null) {
            scrollSmooth.setEnabled(enabled);
        }

        Preference scrollPercentage = findPreference("prefs_manipulate_scroll_percentage");
        if (scrollPercentage != null) {
            scrollPercentage.setEnabled(enabled);
        }

        Preference scrollClickToBack = findPreference("prefs_manipulate_click_to_back");
        if (scrollClickToBack != null) {
            scrollClickToBack.setEnabled(enabled);
        }

        return true;
    }

    /**
     * Smooth scroll and a fixed scroll percentage exclude each other here: true disables the
     * percentage seek bar.
     */
    private boolean onSmoothScrollChanged(Preference preference, Object data) {
        boolean val = (Boolean)data;
        Preference smoothScroll = findPreference("prefs_manipulate_scroll_percentage");
        if (smoothScroll != null) {
            smoothScroll.setEnabled(!val);
        }
        return true;
    }

    private boolean onScrollPercentageChanged(SeekBarPreference seekBarPreference,
                                              Preference preference, Object data) {
        // data holds the new seek bar value, which is placed in the summary text.
        int value = Integer.parseInt(data.toString());
        seekBarPreference.setSummary(getString(R.string.prefs_manipulate_scroll_percentage_summary, value));
        return true;
    }

    /**
     * The data is a boolean because this is a switch preference; the long-press option can only be
     * used while volume keys are on.
     */
    private boolean onUseVolKeyChanged(Preference preference, Object data) {
        boolean val = (boolean) data;
        Preference longPressVolKey = findPreference("pref_manipulate_long_press_vol_key");
        if (longPressVolKey != null) {
            longPressVolKey.setEnabled(val);
        }
        return true;
    }

    /**
     * The boolean picks the label: false uses index 0 and true uses index 1.
     */
    private CharSequence getReturnSummary(Preference preference) {
        boolean bv = PrefsUtils.isReturnKeyEnabled(getContext());
        return getResources().getStringArray(R.array.pref_manipulate_return_options)[bv ? 1 : 0];
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume so the title is restored each time this screen returns to the front.
        getActivity().setTitle(R.string.prefs_manipulate_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindPreferences();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_manipulate, rootKey);
    }
}
