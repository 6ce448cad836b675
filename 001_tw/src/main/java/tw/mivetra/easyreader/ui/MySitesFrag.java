/*
 * Lists the user's undeleted novel sites in the base class's adapter and reloads them when the
 * sites URI changes or the fragment becomes visible. Loader id 1 is restarted from onViewCreated,
 * onVisibilityChanged and the content observer; each run builds a DataLoader, and onLoadResult
 * passes its rows to the adapter. Bus and observer registration are paired in onResume and
 * onPause, so provider changes are only tracked while the fragment is resumed. The add button and
 * the "new" menu item both open SitesActivity.
 */
package tw.mivetra.easyreader.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.NovelSite;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.DBUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class MySitesFrag extends BaseSitesFragment<List<NovelSite>> {

    @Override
    protected Loader<List<NovelSite>> createLoader(int id, Bundle args) {
        // The sleep flag is taken from the adapter: when no rows are shown yet, the loader pauses
        // 100 ms after its query before returning.
        return new DataLoader(getContext(), mAdapter.isEmpty());
    }

    @Override
    protected void onLoadResult(int id, List<NovelSite> sites) {

        // Clears the loading and empty states before swapping in the rows. The "no sites" message
        // appears only if the adapter is still empty afterwards.
        hideLoading();

        showEmpty(false);

        ((BaseSitesFragment.MyAdapter) mAdapter).setSites(sites);

        if (mAdapter.isEmpty()) {
            showEmptyMessage(getString(R.string.msg_no_my_sites), true);
        }
    }

    @Override
    public void onAddClick(View v) {
        startActivity(new Intent(getContext(), SitesActivity.class));

    }

    @Override
    protected boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        super.onCreateActionMode(actionMode, menu);

        // Adds the remove action to whatever menu setup the base class did.
        UiUtils.setMenuItemVisible(menu, R.id.menu_remove, true);

        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_recyclerview_w_btn;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setActionBarTitle(R.string.title_mysites);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_my_sites, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_new: {
                startActivity(new Intent(getContext(), SitesActivity.class));
                break;
            }

            default: {
                ret = super.onOptionsItemSelected(item);
                break;
            }
        }
        return ret;
    }

    @Override
    public void onPause() {

        // Matches the registration in onResume. While paused, provider changes no longer restart
        // the loader.
        getContext().getContentResolver().unregisterContentObserver(siteObserver);

        BusHelper.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        BusHelper.getInstance().register(this);
        // notifyForDescendants is true, so changes to any URI under Sites.CONTENT_URI also fire
        // the observer.
        getContext().getContentResolver().registerContentObserver(MyContract.Sites.CONTENT_URI, true, siteObserver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mButton.setText(R.string.btn_add_sites);

        showLoading();

        LoaderManager lm = getLoaderManager();
        // restartLoader drops any earlier result, so each new view queries afresh rather than
        // reusing old data.
        lm.restartLoader(1, null, this);

        setupViews();
    }

    private void setupViews() {
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (visible) {
            // The spinner appears only when nothing is listed, so refreshing an existing list does
            // not blank it.
            if (mAdapter.isEmpty()) {
                showLoading();
            }

            LoaderManager lm = getLoaderManager();
            lm.restartLoader(1, null, this);
        }
    }

    private static class DataLoader extends AbstractAsyncTaskLoader {

        boolean sleepBeforeLoad;

        public DataLoader(Context context_, boolean sleepBeforeLoad_) {
            super(context_);
            sleepBeforeLoad = sleepBeforeLoad_;
        }

        /**
         * Returns undeleted sites sorted by name, but moves the row whose host equals "18x"
         * (ignoring case) to the end. Example: hosts "18x", "abc", "xyz" come back as abc, xyz,
         * 18x.
         */
        public List<NovelSite> loadSites() {
            List<NovelSite> sites = new ArrayList<NovelSite>();
            ContentResolver cr = getLoaderContext().getContentResolver();
            Cursor cursor = cr.query(MyContract.Sites.CONTENT_URI, SitesQuery.PROJECTION, "site_deleted=0", null, "name ASC");
            NovelSite site_18x = null;
            // A null cursor yields an empty list.
            if (cursor != null) {
                cursor.getCount();
                try {
                    while (cursor.moveToNext() && !cursor.isClosed()) {
                        NovelSite site = new NovelSite();
                        // Indexes follow SitesQuery.PROJECTION: 0 is _id, 1 host, 2 file, 3 url.
                        site._id = cursor.getInt(0);
                        site.host = cursor.getString(1);
                        site.file = cursor.getString(2);
                        site.url = cursor.getString(3);
                        // the "18x" site is always listed last
                        if (site.host.equalsIgnoreCase("18x")) {
                            site_18x = site;
                        } else {
                            sites.add(site);
                        }
                    }

                    if (site_18x != null) {
                        sites.add(site_18x);
                    }
                } finally {
                    DBUtils.closeCursor(cursor);
                }
            }

            // Runs after the cursor is closed and only delays when the result is returned.
            if (sleepBeforeLoad) {
                SystemClock.sleep(100);
            }

            return sites;
        }

        @Override
        public Object loadData() {
            return loadSites();
        }

    }

    /**
     * Callbacks are posted to the main looper, so restartLoader runs on the main thread.
     */
    private final ContentObserver siteObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

        @Override
        public void onChange(boolean selfChange) {
            LoaderManager lm = getLoaderManager();
            lm.restartLoader(1, null, MySitesFrag.this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Forwards to the one-argument form, so every change restarts the loader whatever its
            // URI.
            onChange(selfChange);
        }

    };

    private interface SitesQuery {
        String[] PROJECTION = {
                "_id",
                "host",
                "file",
                "url"
        };
    }

}
