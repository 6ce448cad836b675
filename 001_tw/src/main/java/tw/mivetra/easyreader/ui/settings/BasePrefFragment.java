package tw.mivetra.easyreader.ui.settings;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Base of the androidx settings screens: each names its title, which the host shows while the
 * screen is resumed.
 */
public abstract class BasePrefFragment extends PreferenceFragmentCompat {

    protected abstract String getTitle();

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setTitle(getTitle());
        }
    }
}
