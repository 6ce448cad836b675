/*
 * Opens a single fragment chosen from the launching intent's extras. An other-sites search or an
 * all-sites search goes to NovelSearchAllFragment, and anything else goes to NovelSearchFragment
 * for one site and category. The extras for the chosen mode are copied into the fragment's
 * arguments. On recreation the fragment already in the container is kept rather than replaced. The
 * options menu adds a settings entry that starts SettingsActivity.
 */
package tw.mivetra.easyreader.ui.sites;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActivityNovelsitesearchBinding;
import tw.mivetra.easyreader.ui.IAdActivity;
import tw.mivetra.easyreader.ui.settings.SettingsActivity;

/**
 * The activity for search site, could be type search all sites or search a specific site. There are seperate {@link Fragment} for the 2 tasks
 */
public class NovelSiteSearchActivity extends IAdActivity {

    @Override
    protected View createContentView() {
        ActivityNovelsitesearchBinding binding = ActivityNovelsitesearchBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        Intent i = getIntent();
        // Each flag defaults to false when absent, and both false selects the single-site mode.
        boolean searchOtherSites = i.getBooleanExtra("tw.mivetra.easyreader.extras.EXTRA_SEARCH_OTHER_SITES", false);
        boolean searchAll = i.getBooleanExtra("tw.mivetra.easyreader.extras.EXTRA_SEARCH_ALL", false);
        boolean isFromFav = i.getBooleanExtra("tw.mivetra.easyreader.extras.EXTRA_IS_FROM_FAV", false);

        String site = null;
        String keyword = null;
        String name = null;
        String category = null;
        ArrayList<String> sites = null;
        ArrayList<String> urls = null;
        ArrayList<String> files = null;
        // Other-sites takes precedence: when both flags are set, only site and keyword are read
        // and the lists stay null.
        if (searchOtherSites) {
            site = i.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_SITE");
            keyword = i.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_KEYWORD");
        } else if (searchAll) {
            sites = i.getStringArrayListExtra("tw.mivetra.easyreader.extras.EXTRA_SITES");
            urls = i.getStringArrayListExtra("tw.mivetra.easyreader.extras.URLS");
            files = i.getStringArrayListExtra("tw.mivetra.easyreader.extras.EXTRA_FILES");
        } else {
            site = i.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_SITE");
            i.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_URL");
            name = i.getStringExtra("tw.mivetra.easyreader.extras.CAT_NAME");
            category = i.getStringExtra("tw.mivetra.easyreader.extras.CAT_ID");
        }

        // True only when the container is empty, as on first creation; after a configuration
        // change the fragment manager restores the existing fragment with its arguments.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            Fragment f;
            Bundle args = new Bundle();
            if (searchOtherSites) {
                args.putString("tw.mivetra.easyreader.extras.EXTRA_SITE", site);
                args.putString("tw.mivetra.easyreader.extras.EXTRA_KEYWORD", keyword);
                // searchAll is passed through as read, while the other-sites flag is always true
                // in this branch.
                args.putBoolean("tw.mivetra.easyreader.extras.EXTRA_SEARCH_ALL", searchAll);
                args.putBoolean("tw.mivetra.easyreader.extras.EXTRA_SEARCH_OTHER_SITES", true);
                f = new NovelSearchAllFragment();
            } else if (searchAll) {
                // Without a site list the fragment gets the all-sites flag and isFromFav; with
                // one, the site, URL and file lists are passed instead, and the flags are left
                // out.
                if (sites == null) {
                    args.putBoolean("tw.mivetra.easyreader.extras.EXTRA_SEARCH_ALL", true);
                    args.putBoolean("tw.mivetra.easyreader.extras.EXTRA_IS_FROM_FAV", isFromFav);
                } else {
                    args.putStringArrayList("tw.mivetra.easyreader.extras.EXTRA_SITES", sites);
                    args.putStringArrayList("tw.mivetra.easyreader.extras.URLS", urls);
                    args.putStringArrayList("tw.mivetra.easyreader.extras.EXTRA_FILES", files);
                }
                f = new NovelSearchAllFragment();
            } else {
                // site, name and category may be null if the intent lacks them; the fragment
                // receives them as they are.
                args.putString("tw.mivetra.easyreader.extras.EXTRA_SITE", site);
                args.putString("tw.mivetra.easyreader.extras.CAT_NAME", name);
                args.putString("tw.mivetra.easyreader.extras.CAT_ID", category);
                f = new NovelSearchFragment();
            }
            f.setArguments(args);
            fm.m().b(R.id.fragment_container, f).h();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_sitesearch, menu);
        // Returns the base result so the base class decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Only the settings item is handled here; every other item, including home-as-up, goes to
        // the base class.
        if (i == R.id.menu_settings) {
            Intent i1 = new Intent(this, SettingsActivity.class);
            startActivity(i1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
