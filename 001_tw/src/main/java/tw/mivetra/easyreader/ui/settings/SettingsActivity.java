/*
 * Shows one settings fragment in R.id.fragment_container, chosen by class name from the launch
 * intent, with the Screens list used when no name is given. The intent's extras become that
 * fragment's arguments, and the title comes from a string id extra. When a preference in the shown
 * fragment names another fragment, onPreferenceStartFragment starts a fresh SettingsActivity for
 * it instead of replacing the current fragment, so each screen sits in its own activity on the
 * back stack.
 */
package tw.mivetra.easyreader.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActivitySettingsBinding;
import tw.mivetra.easyreader.ui.share.activity.SimpleActivity;

/**
 * Hosts one settings screen: EXTRA_FRAGMENT names its class, EXTRA_TITLE is the title's string id.
 * Without EXTRA_FRAGMENT the first page lists the screens (R.xml.pref_settings). A preference that names a fragment opens
 * that screen in a new SettingsActivity.
 */
public class SettingsActivity extends SimpleActivity<ActivitySettingsBinding>
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    public static final String EXTRA_FRAGMENT = "tw.mivetra.easyreader.args.EXTRA_FRAGMENT";
    public static final String EXTRA_TITLE = "tw.mivetra.easyreader.args.EXTRA_TITLE";

    public static Intent getStartIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // A missing EXTRA_TITLE reads as 0, which selects the generic R.string.btn_settings title,
        // as for the Screens page opened by getStartIntent.
        int titleId = intent.getIntExtra(EXTRA_TITLE, 0);
        ((ActivitySettingsBinding) getBinding()).setTitle(getString(titleId == 0 ? R.string.btn_settings : titleId));

        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the FragmentManager restores the earlier fragment itself,
        // so a new one is added only on first creation.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            String name = intent.getStringExtra(EXTRA_FRAGMENT);
            if (name == null) {
                name = Screens.class.getName();
            }
            // The fragment factory builds the named class by reflection, so the name must be a
            // Fragment class with a public no-argument constructor.
            Fragment frag = fm.getFragmentFactory().instantiate(getClassLoader(), name);
            // All extras, EXTRA_FRAGMENT and EXTRA_TITLE included, become the fragment's
            // arguments; an intent without extras leaves the arguments null.
            frag.setArguments(intent.getExtras());
            fm.beginTransaction().add(R.id.fragment_container, frag).commit();
        }
    }

    /** The first page: an entry per settings screen, each opened by onPreferenceStartFragment. */
    public static class Screens extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_settings, rootKey);
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        Intent intent = getStartIntent(this);
        intent.putExtra(EXTRA_FRAGMENT, pref.getFragment());
        // The preference's extras are copied after EXTRA_FRAGMENT, so an EXTRA_TITLE among them
        // sets the new screen's title.
        intent.putExtras(pref.getExtras());
        startActivity(intent);
        // Returning true tells the preference library the request was handled here, so it makes no
        // fragment change of its own.
        return true;
    }
}
