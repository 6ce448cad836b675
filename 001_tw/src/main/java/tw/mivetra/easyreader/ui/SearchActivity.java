/*
 * Opens one list fragment in search mode and forwards each keyword typed in the action bar's
 * search field to it. A caller builds the intent with newIntent, which stores the list type next
 * to any extra arguments. onCreate copies the extras, picks the fragment by that type and adds it
 * once to fragment_container, finishing when the type is unknown. onCreateOptionsMenu installs a
 * SearchView whose text changes and submits both go through dispatchSearch to whatever fragment
 * sits in the container at that moment.
 */
package tw.mivetra.easyreader.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActBasicBinding;
import tw.mivetra.easyreader.ui.main.RecentReadingFrag;
import tw.mivetra.easyreader.ui.mynovels.BookmarksFrag;
import tw.mivetra.easyreader.ui.mynovels.BookshelfFrag;
import tw.mivetra.easyreader.ui.mynovels.FavsFragment;
import tw.mivetra.easyreader.ui.mynovels.MyDownloadFrag;
import tw.mivetra.easyreader.ui.mynovels.NotesFragment;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.ui.sites.FavSitesFrag;
import tw.mivetra.easyreader.ui.sites.OnlineSitesFrag;

/**
 * Hosts one list in search mode and passes the typed keyword to it ({@link MySearchable}).
 * EXTRA_SEARCH_FRAGMENT: 1 recent, 2 favourites, 3 bookshelf, 4 downloads, 5 bookmarks,
 * 6 online sites, 7 favourite sites, 8 notes. The caller's bundle becomes the fragment's arguments.
 */
public class SearchActivity extends IAdActivity<IAdActVM, ActBasicBinding> {

    /**
     * Same as the three-argument form with no extra arguments, so the fragment gets only the type
     * key.
     */
    public static Intent newIntent(Context context, int type) {
        return newIntent(context, type, null);
    }

    public static Intent newIntent(Context context, int type, Bundle args) {
        Intent intent = new Intent(context, SearchActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        // Written after putExtras, so the type wins if the caller's bundle also carries this key.
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_SEARCH_FRAGMENT", type);
        return intent;
    }

    /**
     * Alias of the three-argument newIntent with the same arguments.
     */
    public static Intent createIntent(Context context, int type, Bundle args) {
        return newIntent(context, type, args);
    }

    @Override
    protected BaseViewModel createViewModel() {
        return new IAdActVM(getApplication());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_basic;
    }

    /**
     * Returns null for any type outside 1 to 8. Types 4, 6, 7 and 8 ignore args; 1, 2, 3 and 5
     * receive the whole copied extras bundle, type key included.
     */
    private Fragment createFragment(int type, Bundle args) {
        switch (type) {
            case 1:
                // Only the recent list gets the search flag set here; args is the activity's own
                // copy, so the intent's extras stay unchanged.
                args.putBoolean("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH", true);
                return RecentReadingFrag.newInstance(args);
            case 2:
                return FavsFragment.newInstanceWithArgs(args);
            case 3:
                return BookshelfFrag.newSearchInstance(args);
            case 4:
                return MyDownloadFrag.newSearchInstance();
            case 5:
                return BookmarksFrag.newInstanceFromArgs(args);
            case 6:
                return OnlineSitesFrag.newInstance(true);
            case 7:
                return FavSitesFrag.newInstance(true);
            case 8:
                return NotesFragment.newSearchInstance();
            default:
                return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment, so a new one is
        // added only on a first start.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            Bundle extras = getIntent().getExtras();
            // Copying the extras gives a mutable bundle even when the intent has none; with no
            // extras the type reads as 0, which maps to null and finishes the activity.
            Bundle args = extras == null ? new Bundle() : new Bundle(extras);
            Fragment frag = createFragment(args.getInt("tw.mivetra.easyreader.args.EXTRA_SEARCH_FRAGMENT", 0), args);
            // An unknown type has nothing to search.
            if (frag == null) {
                finish();
                return;
            }
            fm.beginTransaction().add(R.id.fragment_container, frag).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        // Opens the field expanded at once, so the user can type without tapping the icon first.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so the SearchView takes no default
                // action of its own.
                dispatchSearch(query, true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke, including clearing the field to an empty string, is forwarded
                // with submitted false.
                dispatchSearch(newText, false);
                return true;
            }
        });
        // The item carries the SearchView as its action view and always shows in the bar.
        MenuItem item = menu.add(android.R.string.search_go);
        item.setActionView(searchView);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    private void dispatchSearch(String keyword, boolean submitted) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A fragment that does not implement MySearchable, or an empty container, leaves the
        // keyword unused.
        if (f instanceof MySearchable) {
            ((MySearchable) f).search(keyword, submitted);
        }
    }
}
