/*
 * Opens the novel search screen by adding one SearchNovelsFrag, picked from the launch intent's
 * extras. The newIntent builders write those extras, and onCreate reads them back in a fixed
 * order: the search-other-sites flag first, then a host for one site with an optional category,
 * and otherwise a plain search. The activity shows an up arrow and uses an IAdActVM as its view
 * model.
 */
package tw.mivetra.easyreader.ui.sites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActivityNovelsitesearchBinding;
import tw.mivetra.easyreader.ui.IAdActVM;
import tw.mivetra.easyreader.ui.IAdActivity;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;

/**
 * Hosts SearchNovelsFrag. The extras use the fragment's own argument keys: a host searches that
 * site (optionally in a category), no host searches the enabled sites, skipping EXTRA_HOST_TO_SKIP.
 */
public class SearchNovelsActivity extends IAdActivity<IAdActVM, ActivityNovelsitesearchBinding> {

    /**
     * Search all favourite sites.
     */
    public static Intent newIntent(Context context) {
        // Carries no extras, so onCreate falls through to SearchNovelsFrag.newInstance.
        return new Intent(context, SearchNovelsActivity.class);
    }

    /**
     * Search other sites than hostToSkip for query, among the online sites or the favourite ones.
     */
    public static Intent newIntent(Context context, String hostToSkip, String query, boolean onlineSites) {
        Intent intent = new Intent(context, SearchNovelsActivity.class);
        // This flag makes onCreate build a query instance whatever else the intent holds;
        // hostToSkip, query and onlineSites are read back only in that case.
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH_OTHER_SITES", true);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_HOST_TO_SKIP", hostToSkip);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_QUERY", query);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH_ONLINE_SITES", onlineSites);
        return intent;
    }

    /**
     * Search one site, within a category when categoryId is set.
     */
    public static Intent newIntent(Context context, String host, String categoryId, String categoryName) {
        // No flag is set, so a non-null host leads to newCategoryInstance, while a null host falls
        // through to newInstance.
        Intent intent = new Intent(context, SearchNovelsActivity.class);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_HOST", host);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_NOVEL_CATEGORY_ID", categoryId);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_NOVEL_CATEGORY_NAME", categoryName);
        return intent;
    }

    /**
     * This and createIntent both return the host and category intent of newIntent.
     */
    public static Intent newIntentForSite(Context context, String host, String categoryId, String categoryName) {
        return newIntent(context, host, categoryId, categoryName);
    }

    public static Intent createIntent(Context context, String host, String categoryId, String categoryName) {
        return newIntent(context, host, categoryId, categoryName);
    }

    @Override
    protected BaseViewModel createViewModel() {
        // The activity's view model is an IAdActVM built on the application.
        return new IAdActVM(getApplication());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_novelsitesearch;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        // On recreation the FragmentManager restores the fragment, so one is added only the first
        // time.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            Intent intent = getIntent();
            String host = intent.getStringExtra("tw.mivetra.easyreader.args.EXTRA_HOST");
            Fragment frag;
            // The flag is checked before the host: an intent with both the flag and EXTRA_HOST
            // still gives a query instance. A missing EXTRA_IS_SEARCH_ONLINE_SITES reads as false.
            if (intent.getBooleanExtra("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH_OTHER_SITES", false)) {
                frag = SearchNovelsFrag.newQueryInstance(
                        intent.getStringExtra("tw.mivetra.easyreader.args.EXTRA_HOST_TO_SKIP"),
                        intent.getStringExtra("tw.mivetra.easyreader.args.EXTRA_QUERY"),
                        intent.getBooleanExtra("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH_ONLINE_SITES", false));
            } else if (host != null) {
                // The category id and name may be null, as they are when the caller passes none.
                frag = SearchNovelsFrag.newCategoryInstance(host,
                        intent.getStringExtra("tw.mivetra.easyreader.args.EXTRA_NOVEL_CATEGORY_ID"),
                        intent.getStringExtra("tw.mivetra.easyreader.args.EXTRA_NOVEL_CATEGORY_NAME"));
            } else {
                frag = SearchNovelsFrag.newInstance();
            }
            fm.beginTransaction().add(R.id.fragment_container, frag).commit();
        }
    }
}
