/*
 * Hosts one novel search fragment chosen from intent extras. Searching other sites or searching
 * all sites both use NovelSearchAllFrag, and anything else uses NovelSearchFrag for a site
 * category. onCreate first reads the extras for the chosen mode. Then, only if the container is
 * still empty, it copies them into the fragment's argument bundle and adds the fragment. The
 * options menu adds a settings entry that opens SettingsActivity.
 */
package tw.mivetra.easyreader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.settings.SettingsActivity;

public class NovelSiteSearchActivity extends IAdActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment;
        String site = null;
        String url = null;
        String catname = null;
        String catid = null;
        String keyword = null;
        ArrayList<String> sites = null;
        ArrayList<String> urls = null;
        ArrayList<String> files = null;
        boolean isFromFav = false;

        Intent intent = getIntent();
        // EXTRA_SEARCH_OTHER_SITES takes priority over EXTRA_SEARCH_ALL when both are set. With
        // neither set, the site and category extras are read.
        boolean searchOtherSites = intent.getBooleanExtra("tw.mivetra.easyreader.EXTRA_SEARCH_OTHER_SITES", false);
        boolean searchAll = intent.getBooleanExtra("tw.mivetra.easyreader.EXTRA_SEARCH_ALL", false);
        if (searchOtherSites) {
            site = intent.getStringExtra("tw.mivetra.easyreader.SITE");
            keyword = intent.getStringExtra("tw.mivetra.easyreader.EXTRA_KEYWORD");
        } else if (searchAll) {
            isFromFav = intent.getBooleanExtra("tw.mivetra.easyreader.EXTRA_IS_FROM_FAV", false);
            sites = intent.getStringArrayListExtra("tw.mivetra.easyreader.EXTRA_SITES");
            urls = intent.getStringArrayListExtra("tw.mivetra.easyreader.URLS");
            files = intent.getStringArrayListExtra("tw.mivetra.easyreader.EXTRA_FILES");
        } else {
            site = intent.getStringExtra("tw.mivetra.easyreader.SITE");
            url = intent.getStringExtra("tw.mivetra.easyreader.URL");
            catname = intent.getStringExtra("tw.mivetra.easyreader.CAT_NAME");
            catid = intent.getStringExtra("tw.mivetra.easyreader.CAT_ID");
        }

        // A fragment already in the container means the fragment manager restored it after
        // recreation, so adding another would stack a duplicate.
        if (fm.findFragmentById(R.id.fragment_container) == null) {

            Bundle bundle = new Bundle();

            if (searchOtherSites) {
                bundle.putString("tw.mivetra.easyreader.SITE", site);
                bundle.putString("tw.mivetra.easyreader.EXTRA_KEYWORD", keyword);
                // searchAll is copied as read from the intent, so it is false unless the intent
                // also set it.
                bundle.putBoolean("tw.mivetra.easyreader.EXTRA_SEARCH_ALL", searchAll);
                bundle.putBoolean("tw.mivetra.easyreader.EXTRA_SEARCH_OTHER_SITES", true);
                fragment = new NovelSearchAllFrag();
            } else if (searchAll) {
                // With no site list, the fragment gets the search-all flag and the
                // favorites-origin flag. With a list, it gets the three lists and no flag.
                if (sites == null) {
                    bundle.putBoolean("tw.mivetra.easyreader.EXTRA_SEARCH_ALL", true);
                    bundle.putBoolean("tw.mivetra.easyreader.EXTRA_IS_FROM_FAV", isFromFav);
                } else {
                    bundle.putStringArrayList("tw.mivetra.easyreader.EXTRA_SITES", sites);
                    bundle.putStringArrayList("tw.mivetra.easyreader.URLS", urls);
                    bundle.putStringArrayList("tw.mivetra.easyreader.EXTRA_FILES", files);
                }
                fragment = new NovelSearchAllFrag();
            } else {
                bundle.putString("tw.mivetra.easyreader.SITE", site);
                bundle.putString("tw.mivetra.easyreader.CAT_NAME", catname);
                bundle.putString("tw.mivetra.easyreader.CAT_ID", catid);
                fragment = new NovelSearchFrag();
            }

            fragment.setArguments(bundle);

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, fragment);
            // commit schedules the transaction, so the fragment is attached after onCreate returns
            // rather than during this call.
            ft.commit();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_sitesearch, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings opens in addition to the superclass handling, and the superclass result is
        // returned for every item.
        if (item.getItemId() == R.id.menu_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResId() {
        // onCreate adds its fragment into R.id.fragment_container, so this layout has to provide
        // that view.
        return R.layout.act_basic;
    }
}
