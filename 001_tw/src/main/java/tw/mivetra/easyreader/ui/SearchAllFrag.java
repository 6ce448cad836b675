/*
 * Searches for novels across many sites at once and shows the hits grouped by site in an
 * expandable list. The site list comes from the fragment arguments, or in other-sites mode from
 * DataLoader, which reads the network or the sites table. search() queues the sites in
 * pendingSites and posts threadCount seed messages to the main-thread handler. Each result message
 * hands back one worker slot and submits the next site's SearchWorker, so at most threadCount
 * searches run together. Site results go into MyAdapter, which marks favorites using a map that a
 * cursor loader rebuilds whenever the favorites table changes.
 */
package tw.mivetra.easyreader.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.SearchRecentSuggestions;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.WebContentActivity;
import tw.mivetra.easyreader.dao.Favorite;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.dao.NovelSite;
import tw.mivetra.easyreader.dao.SearchNovelsResult;
import tw.mivetra.easyreader.dao.SearchNovelsResultDeserialiser;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.picasso.PicassoHelper;
import tw.mivetra.easyreader.provider.FavoritesHelper;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.service.GetNovelCoverService;
import tw.mivetra.easyreader.ui.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.dialog.MsgDialog;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.widget.NovelViewHolder;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.DBUtils;
import tw.mivetra.easyreader.util.OnPopupListener;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.net.MyRequest;
import tw.mivetra.easyreader.util.net.NetResponse;
import tw.mivetra.weaklib.Utils;
import tw.mivetra.weaklib.net.NetHelper;

/**
 * frag for searching novels among all the sites
 *
 */
public class SearchAllFrag extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener,
        OnPopupListener<Novel> {

    @Bind(R.id.search_field)
    SearchView mSearchView;

    @Bind(R.id.listview)
    ExpandableListView mListView;

    @Bind(R.id.msg)
    TextView mMsg;

    /**
     * Footer holding the progress spinner and retry panel; it stays null until initFooter runs,
     * which is why the show and hide helpers check it.
     */
    View footerView;

    /**
     * Pool of threadCount threads running SearchWorkers; search() replaces it when a search is
     * already running, and onDestroy shuts it down.
     */
    private ExecutorService executor;

    /**
     * Set in onViewCreated, to 4 on Wi-Fi and 2 otherwise. It is both the pool size and the number
     * of seed messages a search posts, so it caps how many workers run at once.
     */
    private int threadCount;

    /** The number of search workers still running */
    private int pendingCount;

    /**
     * Keyword of the current search; result messages carrying a different keyword are dropped as
     * stale.
     */
    private String keyword;

    /**
     * Favorites keyed by the plugin's novel id, or by url when the plugin gives none; the adapter
     * holds this same map instance.
     */
    private final HashMap<String, Favorite> favorites = new HashMap<String, Favorite>();

    /**
     * Parallel to siteFiles: siteFiles.get(i) is the file for siteHosts.get(i). In other-sites
     * mode it stays null until the site loader finishes, which tells search() to run that loader
     * first.
     */
    private ArrayList<String> siteHosts = null;

    private ArrayList<String> siteFiles = null;

    /**
     * Only read in other-sites mode: true loads the site list from the network, false from the
     * sites table.
     */
    private boolean searchAll = false;

    /**
     * Taken from the EXTRA_SEARCH_OTHER_SITES argument; decides whether the site list comes from
     * the arguments or from DataLoader.
     */
    private boolean searchOtherSites = false;

    /**
     * Host of the current site, which is left out of the site list in other-sites mode.
     */
    private String siteHost = null;

    /**
     * Sites not yet handed to a worker; the handler takes from the front and puts rejected ones
     * back at the end.
     */
    private final ArrayList<NovelSite> pendingSites = new ArrayList<>();

    private MyAdapter adapter = null;

    /**
     * Saved and restored with the instance state, together with searching and clickCount.
     */
    boolean adShown = false;

    /**
     * Starts at 1, so the first five child clicks pass clickCount++ <= 5 (values 1 to 5) and open
     * WebNovelActivity with EXTRA_FROM_SEARCH true; the sixth and later clicks pass false.
     */
    int clickCount = 1;

    /**
     * Outcome of DataLoader: error holds a user-facing message when loading failed; otherwise
     * sites can still be null or empty.
     */
    private static class DataLoadResult {

        List<NovelSite> sites = null;

        String error = null;

    }

    /**
     * search result for one site
     */
    private class SearchSiteResult {

        /**
         * Seed entries posted by search() carry only keyword; workers fill in the site fields and
         * the result.
         */
        String siteName;

        String host;

        String file;

        String keyword;

        /**
         * Stays null when a worker returned before searching, for example for a site without
         * search support; such entries are never added to the adapter.
         */
        SearchNovelsResult result = null;

    }

    /**
     * Groups are per-site results and children are the novels of a group; only groups without the
     * verify, err or unexpected flags have children.
     */
    private static class MyAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

        Context context;

        List<SearchSiteResult> results = null;

        PicassoHelper picassoHelper = null;

        OnPopupListener<Novel> popupListener = null;

        Map<String, Favorite> favorites = null;

        /**
         * getGroupCount reports this value instead of results.size(), so clearResults can empty
         * the list by zeroing it; every method that adds results resets it to the size.
         */
        int groupCount = 0;

        public MyAdapter(Context c) {
            results = new ArrayList<>();
            context = c;
            picassoHelper = PicassoHelper.getInstance(c);
        }

        public List<SearchSiteResult> getResults() {
            return results;
        }

        /**
         * Returns null for out-of-range positions and for failed groups, which matches
         * getChildrenCount reporting 0 children for them.
         */
        public Novel getNovel(int groupPosition, int childPosition) {
            SearchSiteResult r = getSiteResult(groupPosition);
            if (r != null && r.result != null && !r.result.verify
                    && !r.result.err && !r.result.unexpected
                    && childPosition < r.result.novels.size())
                return r.result.novels.get(childPosition);
            return null;
        }

        public SearchSiteResult getSiteResult(int groupPosition) {
            if (results != null && groupPosition < results.size())
                return results.get(groupPosition);
            return null;
        }

        /**
         * Does not notify observers; onConfigurationChanged relies on the setAdapter call that
         * follows to make the list read the data.
         */
        public void addResults(List<SearchSiteResult> rs) {
            if (rs == null || rs.isEmpty()) return;
            results.addAll(rs);
            groupCount = results.size();
        }

        public void setFavorites(Map<String, Favorite> favs) {
            favorites = favs;
        }

        /**
         * Notifies observers right away, so it must run on the main thread, as it does when called
         * from the handler.
         */
        public synchronized void addResult(SearchSiteResult rst) {
            if (rst == null) return;
            results.add(rst);
            groupCount = results.size();
            notifyDataSetChanged();
        }

        public void setPopupListener(OnPopupListener<Novel> l) {
            popupListener = l;
        }

        /**
         * Zeroing groupCount first makes getGroupCount report an empty list even before results is
         * cleared.
         */
        public void clearResults() {
            groupCount = 0;
            notifyDataSetChanged();
            results.clear();
        }

        public Map<String, Favorite> getFavorites() {
            return favorites;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getNovel(groupPosition, childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

            NovelViewHolder vh = null;
            View v = null;

            // Reuses a recycled row and its NovelViewHolder tag when one is given; otherwise
            // inflates a new row and attaches a holder to it.
            if (convertView == null) {
                v = LayoutInflater.from(context).inflate(R.layout.list_item_novel, parent, false);
                vh = new NovelViewHolder(v);
                v.setTag(vh);
            } else {
                v = convertView;
                vh = (NovelViewHolder) v.getTag();
            }

            Novel novel = (Novel) getChild(groupPosition, childPosition);
            if (novel != null) {
                vh.title.setText(novel.name);
                // A missing intro or category keeps its space (INVISIBLE), while a missing author
                // or update date collapses (GONE).
                if (novel.intro == null)
                    vh.subtitle1.setVisibility(View.INVISIBLE);
                else {
                    vh.subtitle1.setVisibility(View.VISIBLE);
                    vh.subtitle1.setText(novel.intro);
                }

                if (novel.category == null)
                    vh.category.setVisibility(View.INVISIBLE);
                else {
                    vh.category.setVisibility(View.VISIBLE);
                    vh.category.setText(novel.category);
                }

                if (novel.author == null)
                    vh.subtitle2.setVisibility(View.GONE);
                else {
                    vh.subtitle2.setVisibility(View.VISIBLE);
                    vh.subtitle2.setText(novel.author);
                }

                if (novel.update == null)
                    vh.timestamp.setVisibility(View.GONE);
                else {
                    vh.timestamp.setVisibility(View.VISIBLE);
                    vh.timestamp.setText(novel.update);
                }

                // The lookup key is derived exactly as onFavoritesLoaded builds the map keys;
                // changing one without the other would stop the favorite marks from matching.
                Favorite fav = findFavorite(context, novel.host, novel.url);
                vh.fav.setVisibility(fav == null ? View.GONE : View.VISIBLE);

                // Every badge and the bold title are reset before the favorite's flags are
                // applied, because a recycled row may still show the previous novel's state.
                vh.update.setVisibility(View.GONE);
                vh.readdone.setVisibility(View.GONE);
                vh.subscribed.setVisibility(View.GONE);
                vh.tag.setVisibility(View.INVISIBLE);
                vh.title.setTypeface(Typeface.DEFAULT_BOLD);
                if (fav != null) {
                    if (fav.updated)
                        vh.update.setVisibility(View.VISIBLE);

                    if (fav.completed) {
                        vh.title.setTypeface(Typeface.DEFAULT);
                        vh.readdone.setVisibility(View.VISIBLE);
                    }

                    if (fav.subscribed)
                        vh.subscribed.setVisibility(View.VISIBLE);

                    if (fav.tag != null) {
                        vh.tag.setVisibility(View.VISIBLE);
                        vh.tag.setText(fav.tag);
                    }
                }

                // The more button carries its novel as its tag; onClick reads it back to build the
                // popup.
                vh.more.setTag(novel);
                vh.more.setOnClickListener(this);

                vh.cover.setVisibility(View.VISIBLE);
                picassoHelper.loadImage(novel.cover, vh.cover);

                // layoutRunnable is posted, so it runs on the UI thread after this binding has
                // returned.
                v.post(vh.layoutRunnable);
            }

            return v;

        }

        /**
         * Returns null while no favorites map has been loaded; novel_id falls back to url when the
         * plugin yields no id.
         */
        private Favorite findFavorite(Context c, String host, String url) {
            Favorite fav = null;
            if (favorites != null) {
                String novel_id = PluginsHelper.getInstance(c)
                        .getNovelId(host, url);
                if (novel_id == null) novel_id = url;
                fav = favorites.get(novel_id);
            }
            return fav;
        }

        /**
         * Uses the same rule as getNovel, so the child count and the novel lookup agree.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            if (results != null && groupPosition < results.size()) {
                SearchSiteResult r = (SearchSiteResult) getGroup(groupPosition);
                if (r.result != null && !r.result.verify && !r.result.err
                        && !r.result.unexpected)
                    return r.result.novels.size();
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getSiteResult(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return results == null ? 0 : groupCount;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            GroupViewHolder vh = null;
            View v = null;
            if (convertView == null) {
                v = LayoutInflater.from(context).inflate(R.layout.search_group_row, parent, false);
                vh = new GroupViewHolder(v);
                v.setTag(vh);
            } else {
                v = convertView;
                vh = (GroupViewHolder) v.getTag();
            }

            // A null result, or an err without a message, shows the generic failure text. An err
            // with a message shows that message, and unexpected and verify each get their own
            // text. Only a clean result shows a count: a site named "A" with 3 novels is titled "A
            // (3)".
            SearchSiteResult r = (SearchSiteResult) getGroup(groupPosition);
            String num = "";
            if (r != null) {
                if (r.result == null || (r.result.err && r.result.errmsg == null)) {
                    vh.subtitle.setVisibility(View.VISIBLE);
                    vh.subtitle.setText(R.string.msg_fail_to_search);
                } else if (r.result.err) {
                    vh.subtitle.setVisibility(View.VISIBLE);
                    if (r.result.errmsg == null)
                        vh.subtitle.setText(R.string.msg_fail_to_search);
                    else
                        vh.subtitle.setText(r.result.errmsg);
                } else if (r.result.unexpected) {
                    vh.subtitle.setVisibility(View.VISIBLE);
                    vh.subtitle.setText(R.string.msg_fail_to_search_unexpected);
                } else if (r.result.verify) {
                    vh.subtitle.setVisibility(View.VISIBLE);
                    vh.subtitle.setText(R.string.msg_fail_to_search_need_verify);
                } else {
                    vh.subtitle.setVisibility(View.GONE);
                    num = " (" + r.result.novels.size() + ")";
                }

                vh.title.setText(r.siteName + num);
            }
            return v;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }


        /**
         * Builds a popup for the tapped row's novel. Item clicks go to popupListener, and without
         * a listener the click is still consumed.
         */
        @Override
        public void onClick(View v) {
            final Novel novel = (Novel) v.getTag();
            final PopupMenu popup = new PopupMenu(context, v);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return popupListener == null ? true : popupListener.onNovelMenuItem(item.getItemId(), novel);
                }
            });
            popup.inflate(R.menu.contextmenu_novel);

            // populate menu
            Menu menu = popup.getMenu();
            // Shows exactly one of the add or remove favorite items, depending on the current map,
            // then shows intro and download only when the site's plugin supports them.
            Favorite fav = findFavorite(context, novel.host, novel.url);
            if (fav == null)
                UiUtils.setMenuItemVisible(menu, R.id.menu_faved, true);
            else
                UiUtils.setMenuItemVisible(menu, R.id.menu_unfaved, true);

            PluginsHelper plh = PluginsHelper.getInstance(context);
            boolean hasIntro = plh.hasIntro(novel.host);
            UiUtils.setMenuItemVisible(menu, R.id.menu_intro, hasIntro);

            boolean canDLs = plh.canDownload(novel.host);
            UiUtils.setMenuItemVisible(menu, R.id.menu_download, canDLs);

            // show it
            popup.show();
        }

    }

    /**
     * Opens the tapped novel in WebNovelActivity. Clicks on failed groups or on novels without a
     * url do nothing, but returning true still consumes them.
     */
    final ExpandableListView.OnChildClickListener childClickListener
        = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {
            if (adapter.getGroupCount() != 0 && groupPosition < adapter.getGroupCount()) {
                Novel novel = adapter.getNovel(groupPosition, childPosition);
                if (novel != null && novel.url != null) {
                    Context c = getContext();
                    Intent intent = new Intent(c, WebNovelActivity.class);
                    intent.putExtra("tw.mivetra.easyreader.SITE", novel.host);
                    intent.putExtra("tw.mivetra.easyreader.NAME", novel.name);
                    intent.putExtra("tw.mivetra.easyreader.URL", novel.url);
                    intent.putExtra("tw.mivetra.easyreader.COVER_URL", novel.cover);
                    intent.putExtra("tw.mivetra.easyreader.EXTRA_FROM_SEARCH", clickCount++ <= 5);
                    startActivity(intent);
                }
            }
            return true;
        }
    };


    /**
     * Loads the sites to search other than searchHost: from the remote site list when fromNetwork
     * is set, else from the sites table.
     */
    private static class DataLoader extends AbstractAsyncTaskLoader<DataLoadResult> {

        String searchHost;

        boolean fromNetwork;

        public DataLoader(Context context, String host, boolean network) {
            super(context);
            searchHost = host;
            fromNetwork = network;
        }

        @Override
        public DataLoadResult loadData() {
            return loadSites();
        }

        public DataLoadResult loadSites() {

            DataLoadResult result = new DataLoadResult();
            if (fromNetwork) {
                Context c = getAppContext();
                if (!NetHelper.connected(c)) {
                    result.error = c.getString(R.string.msg_no_avail_network);
                } else {
                    // The big5 resource decides which of the two SITE_LIST_URLS is tried first;
                    // the other one is the fallback.
                    boolean use_big5 = c.getResources().getBoolean(R.bool.big5);
                    String json = null;
                    // true while the request goes to the primary server
                    boolean on_primary = true;
                    try {
                        // connect and get json
                        try {
                            String site_url = use_big5 ? SitesFrag.SITE_LIST_URLS[0] : SitesFrag.SITE_LIST_URLS[1];
                            MyRequest.Builder b = new MyRequest.Builder().url(site_url);
                            NetResponse nr = NetResponse.execute(b.build(), 10);
                            // An unsuccessful first response falls back to the other url.
                            // on_primary is cleared first, so a timeout during the fallback does
                            // not trigger the retry below.
                            if (!nr.isSuccessful()) {
                                on_primary = false;
                                site_url = use_big5 ? SitesFrag.SITE_LIST_URLS[1] : SitesFrag.SITE_LIST_URLS[0];
                                b = new MyRequest.Builder().url(site_url);
                                nr = NetResponse.execute(b.build(), 30);
                            }
                            if (!nr.isSuccessful()) {
                                result.error = c.getString(R.string.msg_failed_to_load,
                                        nr.getMessage() + " (" + nr.getCode() + ")");
                                return result;
                            } else {
                                json = nr.getBody();
                            }
                        } catch (SocketTimeoutException timeout) {
                            // the primary server timed out, try the secondary one
                            if (on_primary) {
                                // Only a timeout on the first request reaches this retry. A
                                // timeout on the fallback leaves json null, which sets the generic
                                // load-failure error.
                                String site_url = use_big5 ? SitesFrag.SITE_LIST_URLS[1] : SitesFrag.SITE_LIST_URLS[0];
                                MyRequest.Builder b = new MyRequest.Builder().url(site_url);
                                NetResponse nr = NetResponse.execute(b.build(), 30);
                                if (!nr.isSuccessful()) {
                                    result.error = c.getString(R.string.msg_failed_to_load,
                                            nr.getMessage() + " (" + nr.getCode() + ")");
                                    return result;
                                } else {
                                    json = nr.getBody();
                                }
                            }
                        }

                        if (json == null) {
                            result.error = c.getString(R.string.msg_failed_to_load, "");
                        }

                        result.sites = JsonUtils.getSites(json);
                        // remove the current site
                        if (result.sites != null) {
                            // Only the first site matching searchHost is removed; breaking right
                            // after the remove keeps the for-each iterator from failing with
                            // ConcurrentModificationException.
                            for (NovelSite site : result.sites) {
                                if (site.host.equals(searchHost)) {
                                    result.sites.remove(site);
                                    break;
                                }
                            }
                        }
                    } catch (IOException e) {
                        // An IOException from either request ends the load with the search-failure
                        // text plus the exception message.
                        result.error = c.getString(R.string.msg_fail_to_search)
                                + "\n" + e.getMessage();
                    }
                }
            } else {
                // from db
                Cursor cursor = null;
                String[] cols = {
                        "host",
                        "file"
                };
                // Selects host and file of every non-deleted site except searchHost; the positions
                // 0 and 1 read below follow cols.
                cursor = getAppContext().getContentResolver().query(
                        MyContract.Sites.SITE_ID_URI_BASE, cols,
                        "host<>? AND site_deleted=0",
                        new String[]{searchHost}, null);
                if (cursor != null) {
                    cursor.getCount();
                    try {
                        NovelSite site = null;
                        result.sites = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            // Stops if the cursor is closed during the loop; whatever was read so
                            // far is returned.
                            if (cursor.isClosed()) break;
                            site = new NovelSite();
                            site.host = cursor.getString(0);
                            site.file = cursor.getString(1);
                            result.sites.add(site);
                        }
                    } finally {
                        DBUtils.closeQuietly(cursor);
                    }
                }
            }

            return result;
        }

    }

    /**
     * Callbacks for loader id 1, the site list; id 0 is used by the favorites cursor, so the two
     * loaders do not collide.
     */
    private final LoaderManager.LoaderCallbacks<DataLoadResult> siteLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<DataLoadResult>() {

        @Override
        public Loader<DataLoadResult> onCreateLoader(int id, Bundle args) {
            // Reads siteHost and searchAll as they are when the loader is created, so
            // onViewCreated must have set them first.
            return new DataLoader(getActivity(), siteHost, searchAll);
        }

        @Override
        public void onLoadFinished(Loader<DataLoadResult> loader, DataLoadResult data) {
            if (isFragmentGone()) return;

            // An error or an empty list ends the search with a message; hiding the footer also
            // removes the spinner that search() showed.
            if (data.error != null) {
                hideFooter();
                mMsg.setVisibility(View.VISIBLE);
                mMsg.setText(data.error);
            } else if (data.sites == null || data.sites.isEmpty()) {
                hideFooter();
                mMsg.setVisibility(View.VISIBLE);
                mMsg.setText(getString(R.string.msg_no_other_sites_to_search));
            } else {
                // Caches the loaded sites in siteHosts and siteFiles so later searches skip this
                // loader, then seeds the workers the same way search() does.
                pendingSites.clear();
                siteHosts = new ArrayList<>(data.sites.size() + 1);
                siteFiles = new ArrayList<>(data.sites.size() + 1);
                for (NovelSite site : data.sites) {
                    siteHosts.add(site.host);
                    siteFiles.add(site.file);
                    pendingSites.add(site);
                }

                searching = true;
                pendingCount = 0;
                for (int i = 0; i < threadCount; i++) {
                    SearchSiteResult res = new SearchSiteResult();
                    res.keyword = keyword;
                    postSiteResult(res, false);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<DataLoadResult> loader) {
        }

    };

    /**
     * Created on the fragment's thread, the main thread, so worker results and favorite-change
     * events touch the adapter and views only there. Message 1 refreshes the list, 100 reloads
     * favorites and 2 carries a SearchSiteResult.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment is gone, or before onActivityCreated has
            // built the adapter, are ignored.
            if (isFragmentGone()) return;
            if (adapter == null) return;
            switch (msg.what) {
                case 1: // refresh the list
                    adapter.notifyDataSetChanged();
                    break;
                case 100: // favorites changed
                    getLoaderManager().restartLoader(0, null, SearchAllFrag.this);
                    break;
                case 2: // search result
                    SearchSiteResult result = (SearchSiteResult) msg.obj;
                    // Results of an earlier search are dropped; they do not decrement
                    // pendingCount, which the new search has already reset.
                    if (!result.keyword.equals(keyword)) return;

                    // Only messages posted by a finished worker have arg1 set to 1 and free a
                    // slot; seed messages only start one.
                    boolean countdown = msg.arg1 == 1;
                    if (countdown) {
                        pendingCount--;
                    }

                    boolean isTesting = PrefsHelper.getInstance(getContext()).pluginsTest();

                    // A result is shown when it has novels or an error, verify or unexpected
                    // state; in plugins test mode every non-null result is shown, empty ones too.
                    if (result.result != null && (isTesting || result.result.verify || result.result.err || result.result.unexpected || result.result.novels.size() > 0))
                        adapter.addResult(result);
                    // Once no sites are left, the search ends when pendingCount reaches 0. Example
                    // with 10 sites and 4 threads: the four seeds submit sites 1 to 4
                    // (pendingCount 4, 6 left). Each finished worker drops the count to 3 and
                    // submits the next site, bringing it back to 4. After site 10 is submitted,
                    // the last four results count down to 0.
                    if (pendingSites.isEmpty()) {
                        if (pendingCount <= 0) {
                            searching = false;
                            hideLoading();
                            if (adapter.getGroupCount() == 0) {
                                mMsg.setVisibility(View.VISIBLE);
                                mMsg.setText(R.string.msg_no_search_result_all);
                                hideFooter();
                            }
                        }
                        return;
                    }

                    // Each handled message starts at most one worker, which is what keeps
                    // concurrency at threadCount.
                    NovelSite site = pendingSites.remove(0);
                    SearchWorker worker = new SearchWorker(site, result.keyword);
                    try {
                        executor.submit(worker);
                        pendingCount++;
                    } catch (RejectedExecutionException ex) {
                        pendingSites.add(site);
                    }

                    break;
            }
        }
    };

    /**
     * True from the start of a search until the last worker reports; search() checks it to know
     * that the pool must be replaced. Saved with the instance state.
     */
    boolean searching = false;

    /**
     * Saves the query to the recent suggestions, runs the search and clears focus so the keyboard
     * closes; returning true keeps SearchView from launching its own search.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (isFragmentGone())
            return true;

        // The authority and the mode argument must match the suggestion provider's setup; the same
        // pair is used when clearing the history.
        new SearchRecentSuggestions(getContext(), "tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider",
                1)
                .saveRecentQuery(query, null);

        search(query);

        // hide the soft-keyboard
        mSearchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return true;
    }

    /**
     * Starts a new search for keyword over all known sites, abandoning any search still running.
     */
    private void search(String keyword) {
        this.keyword = keyword;
        // drop the workers of the previous search
        if (searching) {
            executor.shutdownNow();
            executor = Executors.newFixedThreadPool(threadCount);
        }

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

        mMsg.setVisibility(View.GONE);
        this.adapter.clearResults();

        showLoading();

        // With a known site list (normal mode, or other-sites mode after the first load), the
        // queue is refilled from it. Otherwise the site loader runs first and seeds the search in
        // its onLoadFinished.
        if (!searchOtherSites || siteHosts != null) {
            pendingSites.clear();
            int len = siteHosts.size();
            for (int i = 0; i < len; i++) {
                NovelSite site = new NovelSite();
                site.host = siteHosts.get(i);
                site.file = siteFiles.get(i);
                pendingSites.add(site);
            }

            searching = true;
            pendingCount = 0;
            // Posts threadCount empty seed results. Handling them submits the first workers on the
            // main thread, so every queue and counter change happens on that one thread.
            for (int i = 0; i < threadCount; i++) {
                SearchSiteResult result = new SearchSiteResult();
                result.keyword = this.keyword;
                postSiteResult(result, false);
            }
        } else {
            getLoaderManager().restartLoader(1, null, siteLoaderCallbacks);
        }
    }

    /**
     * Sends a result to the handler as message 2; countdown true marks it as coming from a
     * finished worker.
     */
    private void postSiteResult(SearchSiteResult result, boolean countdown) {
        Message msg = handler.obtainMessage(2);
        msg.arg1 = countdown ? 1 : 0;
        msg.obj = result;
        msg.sendToTarget();
    }

    /**
     * Searches one site on a pool thread and reports back through postSiteResult from its finally
     * block unless the thread is interrupted. This way a submitted worker frees its slot even
     * after an early return or an exception.
     */
    private class SearchWorker implements Runnable {

        NovelSite site;

        String keyword;

        SearchWorker(NovelSite site, String keyword) {
            this.site = site;
            this.keyword = keyword;
        }

        @Override
        public void run() {
            SearchSiteResult result = new SearchSiteResult();
            result.keyword = keyword;
            try {
                if (isFragmentGone())
                    return;

                Context c = getContext();
                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(SearchNovelsResult.class,
                        new SearchNovelsResultDeserialiser());
                Gson gson = builder.create();
                PluginsHelper ph = PluginsHelper.getInstance(c);
                // Sites whose plugin lacks search or support are skipped. The finally block still
                // posts the result with result.result null, which the handler does not display but
                // uses to start the next site.
                if (!ph.isSearchSupported(site.host))
                    return;

                if (!PluginsHelper.getInstance(getActivity()).isSupported(site.host))
                    return;

                boolean isTesting = PrefsHelper.getInstance(c).pluginsTest();

                result.siteName = PluginsHelper.getSiteName(c, site.host);
                result.host = site.host;
                result.file = site.file;

                // Makes at most two attempts, one second apart. The loop ends early on success,
                // when the fragment is gone, on interrupt, or when errmsg contains either of the
                // listed phrases.
                for (int i = 2; i > 0; i--) {
                    String json = ph.searchNovelsByTitle(site.host, null, keyword, true);
                    result.result = gson.fromJson(json, SearchNovelsResult.class);
                    if (isFragmentGone() || Thread.interrupted()) break;
                    if (!result.result.err) break;

                    if (result.result.errmsg != null &&
                            (result.result.errmsg.contains("用戶組") || result.result.errmsg.contains("先登入")))
                        break;

                    // sleep 1s and try again
                    SystemClock.sleep(1000);
                }

                // Outside plugins test mode, a clean but empty result returns early; the handler
                // applies the same rule, so empty sites are not listed.
                if (!isTesting) {
                    if (!result.result.verify &&
                            !result.result.err &&
                            !result.result.unexpected &&
                            result.result.novels.size() <= 0)
                        return;
                }

                // Failed and verify results return without stamping hosts; the finally block still
                // posts them, so their group shows its failure text.
                if (result.result.err || result.result.unexpected) {
                    return;
                }
                if (result.result.verify) {
                    return;
                }

                // Each novel gets the site host, which the child click handler, the favorite
                // lookup and the popup menu rely on.
                for (Novel n : result.result.novels) {
                    n.host = site.host;
                }
            } finally {
                // Thread.interrupted also clears the interrupt flag; a worker whose flag is still
                // set at this point posts nothing.
                if (!Thread.interrupted()) {
                    postSiteResult(result, true);
                }
            }

        }

    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * Puts the tapped suggestion's text into the box and submits it, which runs onQueryTextSubmit;
     * returning true skips SearchView's default suggestion handling.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        if (position >= 0) {
            Cursor cursor = (Cursor) mSearchView.getSuggestionsAdapter().getItem(position);
            String text = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
            mSearchView.setQuery(text, true);
        }
        return true;
    }

    /**
     * Wires up the search box and the list and reads the arguments, which must not be null.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initFooter();

        Context c = getContext();
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnSuggestionListener(this);

        SearchManager searchManager = (SearchManager) c
                .getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
        mSearchView.setSearchableInfo(info);

        // The thread count is chosen on every view creation, but an existing pool is kept, so the
        // pool's size stays whatever it was when it was first built.
        boolean isWifi = NetHelper.isWifi(c);
        if (isWifi)
            threadCount = 4;
        else
            threadCount = 2;

        if (executor == null)
            executor = Executors.newFixedThreadPool(threadCount);

        Bundle args = getArguments();
        searchOtherSites = args.getBoolean("tw.mivetra.easyreader.EXTRA_SEARCH_OTHER_SITES", false);
        // Other-sites mode: searchAll picks network or database for the site list, siteHost is the
        // site to exclude, and the keyword is filled in without being submitted.
        if (searchOtherSites) {
            searchAll = args.getBoolean("tw.mivetra.easyreader.EXTRA_SEARCH_ALL", false);
            siteHost = args.getString("tw.mivetra.easyreader.SITE");
            mSearchView.setQuery(args.getString("tw.mivetra.easyreader.EXTRA_KEYWORD"), false);
        } else {
            // Normal mode: hosts and files arrive as two index-aligned argument lists.
            siteHosts = args.getStringArrayList("tw.mivetra.easyreader.EXTRA_SITES");
            siteFiles = args.getStringArrayList("tw.mivetra.easyreader.EXTRA_FILES");
        }

        updateIndicatorBounds();

        mSearchView.setQueryHint(getString(R.string.label_search_hint_book_name));

        mListView.setOnChildClickListener(childClickListener);
        // A long press opens a group's site page, but only in plugins test mode; otherwise
        // returning false lets the press fall through. The list position is passed to
        // getSiteResult as a group index.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!PrefsHelper.getInstance(getContext()).pluginsTest()) return false;
                SearchSiteResult result = adapter.getSiteResult(position);
                PluginsHelper plh = PluginsHelper.getInstance(getActivity());
                boolean supported = plh.isSupported(result.host);
                if (!supported) { // not supported site
                    new MsgDialog().show(getFragmentManager(), getString(R.string.msg_no_longer_supported));
                } else {
                    Intent intent = new Intent(getActivity(), SiteActivity.class);
                    intent.putExtra("tw.mivetra.easyreader.SITE", result.host);
                    intent.putExtra("tw.mivetra.easyreader.SITE_FILE", result.file);
                    startActivity(intent);
                }

                return true;
            }
        });
    }

    /**
     * Adds a zero-line selectable text view, then the non-selectable loading footer that
     * showLoading and hideLoading toggle.
     */
    private void initFooter() {
        Context c = getContext();
        LayoutInflater inflater = LayoutInflater.from(c);
        TextView v = new TextView(c);
        v.setMaxLines(0);
        mListView.addFooterView(v, null, true);

        footerView = inflater.inflate(R.layout.new_footer_view, null, false);
        mListView.addFooterView(footerView, null, false);
    }

    /**
     * Adjust the indicator bounds for {@link ExpandableListView} from right
     * side.
     */
    private void updateIndicatorBounds() {
        // The indicator is 30 px wide and ends one horizontal margin before the screen edge. For a
        // width of 1080 and a margin of 48, right is 1032 and left is 1002. Relative bounds are
        // used from API 18 on.
        float scale = getResources().getDisplayMetrics().density;
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int right = screenWidth - padding;
        int left = right - 30;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mListView.setIndicatorBoundsRelative(left, right);
        } else {
            mListView.setIndicatorBounds(left, right);
        }
    }

    /**
     * Builds the adapter once the view exists and starts loader 0, the favorites cursor; until
     * then the handler ignores messages.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The retained instance keeps fields such as the executor, the favorites and the site
        // lists when the activity is recreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        FragmentActivity a = getActivity();

        adapter = new MyAdapter(a);
        adapter.setPopupListener(this);
        mListView.setAdapter(adapter);

        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Loader 0 reads FavQuery's columns for favorites not marked deleted; onFavoritesLoaded reads
     * them by position.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = new CursorLoader(getActivity(), MyContract.Favorites.FAV_ID_URI_BASE,
                FavQuery.columns, "fav_deleted=0",
                null, null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        onFavoritesLoaded(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * onFavoritesLoaded reads these columns by index, 0 for host through 5 for tag, so any
     * reordering needs matching changes there.
     */
    private interface FavQuery {
        String[] columns = {
                "host",
                "url",
                "updated",
                "subscribed",
                "completed",
                "tag",
        };
    }

    /**
     * Handles popup menu choices from the adapter; returns false for ids it does not handle.
     */
    @Override
    public boolean onNovelMenuItem(int id, final Novel novel) {
        Context c = getContext();
        switch (id) {
            case R.id.menu_faved:
                // The favorite is added off the main thread; the favorites observer then reloads
                // the map, so the row's mark updates.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        new FavoritesHelper(getActivity()).addFavorite(novel.host,
                                novel.name, novel.url);
                        return null;
                    }
                }.execute();

                // track the cover
                if (novel.cover != null) {
                    // The cover is fetched only when the search result has a cover url.
                    GetNovelCoverService.fetchCover(getContext(), novel.host, novel.name, novel.url, novel.cover);
                }
                break;

            case R.id.menu_unfaved:
                // Removal waits for the user: the url travels in the dialog's bundle as "_url",
                // and onConfirm removes it.
                Bundle bdl = new Bundle();
                bdl.putString("_url", novel.url);
                String msg = getString(R.string.msg_unfav_selected_items, 1);
                new ConfirmDialog(bdl).show(getFragmentManager(), msg);
                break;

            case R.id.menu_more:
                // The name and url go into the choice dialog's bundle, and onChoiceSelected reads
                // them back.
                String[] list = getResources().getStringArray(R.array.novel_more_options);
                showNovelMenu(list, novel.name, novel.url);
                break;

            case R.id.menu_download: {
                Intent intent = new Intent(c, WebDLChaptersActivity.class);
                intent.putExtra("tw.mivetra.easyreader.SITE", novel.host);
                intent.putExtra("tw.mivetra.easyreader.NAME", novel.name);
                intent.putExtra("tw.mivetra.easyreader.URL", novel.url);
                startActivity(intent);
                break;
            }
            case R.id.menu_intro: {
                Intent intent = new Intent(c, WebContentActivity.class);
                intent.putExtra("tw.mivetra.easyreader.NAME", novel.name);
                // The intro page url comes from the site plugin rather than from the novel url
                // itself.
                String url = PluginsHelper.getInstance(c).getIntroUrl(novel.host, novel.url);
                intent.putExtra("tw.mivetra.easyreader.URL", url);
                startActivity(intent);
                break;
            }
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.searchall_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = true;
        switch (item.getItemId()) {
            case R.id.menu_clear_search_history: {
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                        "tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider", 1);
                suggestions.clearHistory();
                UiUtils.showMessage(getView(), getString(R.string.msg_clear_search_history_done));
                break;
            }
            case R.id.menu_expand_all:
                if (adapter != null && adapter.getGroupCount() > 0) {
                    for (int i = adapter.getGroupCount() - 1; i >= 0; i--)
                        mListView.expandGroup(i);
                }
                break;
            case R.id.menu_collapse_all:
                if (adapter != null && adapter.getGroupCount() > 0) {
                    for (int i = adapter.getGroupCount() - 1; i >= 0; i--)
                        mListView.collapseGroup(i);
                }
                break;
            default:
                r = super.onOptionsItemSelected(item);
        }

        return r;
    }

    private void showNovelMenu(String[] menus, String title, String url) {
        Bundle bdl = new Bundle();
        bdl.putString("_name", title);
        bdl.putString("_url", url);
        new ChoiceDialog(1005, bdl).show(getFragmentManager(),
                menus);
    }

    /**
     * Bus event from the choice dialog: option 0 shares the novel and 1 opens its url; other
     * positions do nothing.
     */
    @Subscribe
    public void onChoiceSelected(ChoiceDialog.Result result) {
        Bundle b = result.extras;
        String name = b.getString("_name");
        String url = b.getString("_url");
        FragmentActivity a = getActivity();
        switch (result.which) {
            case 0:
                AppUtils.shareNovel(a, name, url);
                break;
            case 1:
                Utils.openUrl(a, url);
                break;
        }
    }

    /**
     * Keeps the list's scroll and expansion state across a configuration change. The state is
     * saved, a new adapter with the same results and favorites is set so rows are inflated again,
     * then the state is restored and the indicator is placed for the new width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Parcelable state = mListView.onSaveInstanceState();
        if (adapter != null) {
            List<SearchSiteResult> results = adapter.getResults();
            Map<String, Favorite> favs = adapter.getFavorites();
            if (results != null) {
                // rebuild the adapter with the current results
                adapter = new MyAdapter(getContext());
                adapter.setPopupListener(this);
                adapter.addResults(results);
                adapter.setFavorites(favs);
                mListView.setAdapter(adapter);
            }
        }
        mListView.onRestoreInstanceState(state);
        updateIndicatorBounds();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_searchall;
    }

    /**
     * Rebuilds the favorites map from the cursor, keyed the way findFavorite expects, and redraws
     * the list. Flags are stored as integers: 1 means true, and any other value reads as false.
     */
    public void onFavoritesLoaded(Loader<Cursor> loader, Cursor data) {
        if (isFragmentGone())
            return;

        // The map is cleared in place because the adapter holds this same instance.
        favorites.clear();

        while (data.moveToNext()) {
            if (data.isClosed())
                break;

            Favorite f = new Favorite();
            f.host = data.getString(0);
            f.url = data.getString(1);
            f.updated = data.getInt(2) == 1;
            f.subscribed = data.getInt(3) == 1;
            f.completed = data.getInt(4) == 1;
            f.tag = data.getString(5);
            String novel_id = PluginsHelper.getInstance(getActivity())
                    .getNovelId(f.host, f.url);
            if (novel_id == null)
                novel_id = f.url;

            favorites.put(novel_id, f);
        }

        adapter.setFavorites(favorites);
        adapter.notifyDataSetChanged();
    }

    /**
     * Reloads favorites each time the fragment becomes visible, so the marks reflect favorites
     * changed elsewhere.
     */
    @Override
    protected void onVisibilityChanged(boolean visible) {
        if (visible) {
            getLoaderManager().restartLoader(0, null, this);
        } else {
            mSearchView.requestFocus();
        }
    }

    /**
     * Interrupts running workers and drops queued ones before the fragment goes away.
     */
    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Debounces changes to the favorites table: each change cancels the pending message 100 and
     * schedules a new one 150 ms later, so a burst of writes reloads the favorites only once.
     * Going through the handler also moves the reload onto the main thread.
     */
    final ContentObserver contentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            handler.removeMessages(100);
            handler.sendEmptyMessageDelayed(100, 150);
        }

        // Routes the uri variant to the same debounce.
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            this.onChange(selfChange);
        }
    };

    /**
     * The observer and the bus registration are active only between onResume and onPause.
     */
    @Override
    public void onPause() {
        getContext().getContentResolver().unregisterContentObserver(contentObserver);
        BusHelper.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        BusHelper.getInstance().register(this);
        getContext().getContentResolver().registerContentObserver(MyContract.Favorites.FAV_ID_URI_BASE, false, contentObserver);
    }

    /**
     * Receives any Integer posted on the bus; a count of 0 shows nothing.
     */
    @Subscribe
    public void clearCacheDone(Integer n) {
        if (n == 0) return;
        String s = getString(R.string.msg_remove_selected_items_cached_done, n);
        Utils.showToast(getActivity(), s);
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs after the user confirms unfavoriting. The url is removed in the background, and the
     * observer then reloads the favorites.
     */
    @Subscribe
    public void onConfirm(ConfirmDialog.Result result) {
        final String url = result.extras.getString("_url");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                new FavoritesHelper(getActivity()).removeFavorite(url);
                return null;
            }
        }.execute();
    }

    /**
     * Hides the spinner but keeps the footer's space; hideFooter removes the footer entirely.
     */
    protected final void hideLoading() {
        if (footerView != null) {
            UiUtils.findView(footerView, R.id.progress).setVisibility(View.INVISIBLE);
            UiUtils.findView(footerView, R.id.retry_panel).setVisibility(View.GONE);
        }
    }

    /**
     * Makes the footer visible again in case an earlier error hid it.
     */
    protected final void showLoading() {
        if (footerView != null) {
            showFooter();
            UiUtils.findView(footerView, R.id.retry_panel).setVisibility(View.GONE);
            UiUtils.findView(footerView, R.id.progress).setVisibility(View.VISIBLE);
        }
    }

    private void showFooter() {
        if (footerView != null)
            footerView.setVisibility(View.VISIBLE);
    }

    private void hideFooter() {
        if (footerView != null)
            footerView.setVisibility(View.GONE);
    }

    /**
     * Holds a group row's views; ButterKnife fills them in the constructor, and the holder is kept
     * as the row's tag for reuse.
     */
    static class GroupViewHolder {

        @Bind(R.id.title)
        TextView title;

        @Bind(R.id.subtitle)
        TextView subtitle;

        GroupViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

    }

}
