/*
 * Shows the favourites of one category, or a search within them, by hosting a FavsFragment whose
 * arguments are this activity's own extras bundle. The keys written by newIntent therefore reach
 * the fragment unchanged. The activity itself reads only the category name, which it binds as the
 * layout's title.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActivityFavsBinding;
import tw.mivetra.easyreader.ui.IAdActVM;
import tw.mivetra.easyreader.ui.IAdActivity;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;

/**
 * The favourites of one category, titled by the category name.
 */
public class FavsActivity extends IAdActivity<IAdActVM, ActivityFavsBinding> {

    /**
     * Only the name is read by the activity. The category id, query and search flag are carried
     * through to the fragment untouched.
     */
    public static Intent newIntent(Context context, String catName, String catId, String query, boolean isSearch) {
        Intent intent = new Intent(context, FavsActivity.class);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_NAME", catName);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_FAV_CAT_ID", catId);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_KEYWORD", query);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH", isSearch);
        return intent;
    }

    @Override
    protected BaseViewModel createViewModel() {
        // The view model takes no intent, so all the favourites data is left to the fragment.
        return new IAdActVM(getApplication());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_favs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((ActivityFavsBinding) getBinding()).setTitle(getIntent().getStringExtra("tw.mivetra.easyreader.args.EXTRA_NAME"));

        FragmentManager fm = getSupportFragmentManager();
        // Skipped on recreation, when the restored fragment already fills the container, which
        // keeps a single fragment on screen.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            // The extras carry the keys FavsFragVM reads from its arguments.
            fm.beginTransaction().add(R.id.fragment_container, FavsFragment.newInstanceWithArgs(getIntent().getExtras())).commit();
        }
    }
}
