/*
 * Hosts the news screen: it supplies its inflated layout as content and creates a NewsFragment for
 * the fragment container only when the container holds none yet.
 */
package tw.mivetra.easyreader.ui.news;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActivityNewsBinding;
import tw.mivetra.easyreader.ui.BaseActivityOldC;

public class NewsActivity extends BaseActivityOldC {

    @Override
    protected View createContentView() {
        return ActivityNewsBinding.inflate(getLayoutInflater()).getRoot();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        ab.v(true);

        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.fragment_container);
        // After recreation the fragment manager restores the earlier fragment, so this check keeps
        // a second NewsFragment from being created over it.
        if (f == null) {
            f = new NewsFragment();
            fm.m().b(R.id.fragment_container, f).h();
        }
    }
}
