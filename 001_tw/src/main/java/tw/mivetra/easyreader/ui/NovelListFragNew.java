/*
 * Shows one site's novel list page by page, marks which entries are favorites, and offers menus
 * for login, search, sorting and per-site reading options. Loader id 1 runs a DataLoader that
 * fetches the JSON list for mUsedURL through PluginsHelper. FAV_LOADER_ID runs a FavDataLoader
 * that reads the favorites table, and handleLoadResult merges each result into the adapter. Paging
 * depends on mUsedURL and mNextURL: a finished page stores the next URL, and loadNextPage moves it
 * into mUsedURL before loading again. The list built up so far is kept in a RetainFragment, so
 * onViewCreated can show it again without fetching it. The event bus and the favorites observer
 * are registered only between onResume and onPause.
 */
package tw.mivetra.easyreader.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import icepick.State;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.CheckLoggedInResult;
import tw.mivetra.easyreader.dao.Favorite;
import tw.mivetra.easyreader.dao.LoadNovelListResult;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.dao.TypeAdapterLoadNovelListResult;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.PopupEvent;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.service.GetNovelCoverService;
import tw.mivetra.easyreader.tasks.CheckLoginTaskFragment;
import tw.mivetra.easyreader.ui.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapter;
import tw.mivetra.easyreader.ui.widget.NovelRecyclerAdapter;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.DBUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class NovelListFragNew extends
        BaseNovelListFragNew<NovelListFragNew.DataLoadResult, NovelRecyclerAdapter> {

    /**
     * Id of the favorites loader. createLoader sends every id other than 1 to FavDataLoader, and
     * isNovelLoader accepts only 1.
     */
    private static final int FAV_LOADER_ID = 2;

    private String site;
    private String listUrl;
    private String categoryId;
    private String categoryName;
    private String novelName; // title

    /**
     * URL of the page after the last loaded one, copied from the response's nextpageurl. Null
     * means either no further page was reported or the page has already been taken by
     * loadNextPage, and hasNextPage and loadNextPage both test it.
     */
    @State
    String mNextURL = null;
    /**
     * URL the next DataLoader fetches. It is set to listUrl on a first start and on refresh, and
     * to the former mNextURL when paging.
     */
    @State
    String mUsedURL = null;

    /**
     * Index into the forum_sort_options array picked in sort dialog 1010. It is passed to
     * DataLoader and to getNovelListUrl, and it is saved across recreation along with the two
     * URLs.
     */
    @State
    int mSortIdx = 0;

    /**
     * Maps a novel id (or the url when the plugin gives no id) to its favorite row. Each favorites
     * load refills it completely, and it is handed to the adapter and consulted by the popup menu.
     */
    private final Map<String, Favorite> favorites = new HashMap<>();

    @SuppressLint("HandlerLeak")
    private final Handler verifyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            new ConfirmDialog(2001).show(getFragmentManager(), getString(R.string.msg_need_verify));
        }
    };

    /**
     * Reloads favorites on the main thread when the favorites table changes. It skips the reload
     * while the list is loading or refreshing, and when the fragment has no context.
     */
    private final ContentObserver favoritesObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            if (!isLoading() && !isRefreshing()) {
                Context context = getContext();
                if (context == null) {
                    return;
                }
                getLoaderManager().b(FAV_LOADER_ID, null, NovelListFragNew.this);
            }
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onChange(selfChange);
        }
    };

    @Override
    protected void createAdapter() {
        adapter = new NovelRecyclerAdapter();
    }

    @Override
    protected boolean isNovelLoader(int id) {
        // Only the list loader counts; FAV_LOADER_ID returns false.
        return (id == 1);
    }

    @Override
    protected boolean loadNextPage() {
        // No stored next page means there is nothing to load, and false is returned.
        if (mNextURL == null) {
            return false;
        }
        mUsedURL = mNextURL;
        // Clearing mNextURL before the load makes a second call return false instead of fetching
        // the same page again. handleLoadResult sets it afresh from the response.
        mNextURL = null;
        getLoaderManager().b(1, null, this);
        return true;
    }

    @Override
    protected void refresh(boolean showing) {
        super.refresh(showing);
        // A refresh starts over at the first page URL taken from the arguments, dropping any
        // pending next page.
        mUsedURL = listUrl;
        mNextURL = null;
        resetList();
        getLoaderManager().b(1, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String site_name = PluginsHelper.getInstance(getContext()).getNovelSiteName(site);
        setTitle(novelName);
        setSubtitle(site_name);
    }

    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        // 3879 is the request code onCheckLogin uses to send a logged-out user to LoginActivity. A
        // result of -1 continues to the search for the site the login screen returned. Any other
        // request, including the menu's 1879, goes to the base class.
        if (request == 3879 && result == -1) {
            String site = intent.getStringExtra("tw.mivetra.easyreader.SITE");
            startSearch(site);
            return;
        }

        super.onActivityResult(request, result, intent);
    }

    @Subscribe
    public void onCheckLogin(CheckLoginTaskFragment.Result result) {
        Context context = getContext();
        CheckLoggedInResult res = result.res;
        // An error shows the check's own message, or a generic one when none came back. A
        // logged-out user is sent to log in first, and only a logged-in user goes straight to
        // search.
        if (res.err) {
            String errmsg = res.errmsg;
            if (errmsg == null) {
                UiUtils.showMessage(context, getString(R.string.msg_fail_to_check_loggedIn));
            } else {
                UiUtils.showMessage(context, errmsg);
            }
        } else if (!res.loggedIn) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("tw.mivetra.easyreader.SITE", result.host);
            startActivityForResult(intent, 3879);
        } else {
            startSearch(result.host);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments are required. If the bundle is missing, the first getString call fails, and
        // the site and list URL read here feed every load.
        site = args.getString("tw.mivetra.easyreader.SITE");
        novelName = args.getString("tw.mivetra.easyreader.NAME");
        listUrl = args.getString("tw.mivetra.easyreader.URL");
        categoryName = args.getString("tw.mivetra.easyreader.CAT_NAME");
        categoryId = args.getString("tw.mivetra.easyreader.CAT_ID");

        PluginsHelper ph = PluginsHelper.getInstance(getContext());
        // Only forum sites without an explicit category id take it from the list URL's fid query
        // parameter. For example, a listUrl ending in ?fid=12 gives categoryId "12", which
        // startSearch then passes on.
        if (ph.isForumSite(site)) {
            Uri uri = Uri.parse(listUrl);
            if (categoryId == null) {
                categoryId = uri.getQueryParameter("fid");
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Context context = getContext();
        PluginsHelper ph = PluginsHelper.getInstance(context);
        // The sort item is shown only for forum sites.
        UiUtils.setMenuItemVisible(menu, R.id.menu_sort, ph.isForumSite(site));
    }

    @Subscribe
    public void onFooterRetry(MyRecyclerAdapter.FooterRetryEvent event) {
        // After the items are cleared, the footer spinner shows and loader 1 is requested again,
        // so createLoader builds the DataLoader from the unchanged mUsedURL.
        clearItems();
        showLoadingFooter();
        getLoaderManager().b(1, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Context context = getContext();
        switch (item.getItemId()) {
            case R.id.menu_login: {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("tw.mivetra.easyreader.SITE", site);
                // 1879 has no case in onActivityResult here, so its result is handled by the base
                // class.
                startActivityForResult(intent, 1879);
                return true;
            }

            case R.id.menu_logout: {
                new ConfirmDialog(2002).show(getFragmentManager(), getString(R.string.msg_logout));
                return true;
            }

            case R.id.menu_search: {
                PluginsHelper ph = PluginsHelper.getInstance(context);
                // Search runs only if the plugin supports it. Sites that need a login first go
                // through CheckLoginTaskFragment, whose outcome comes back through onCheckLogin on
                // the bus.
                if (!ph.isSearchSupported(site)) {
                    UiUtils.showToast(context, R.string.msg_no_search_function);
                    return true;
                }

                if (ph.checkLoggedInBeforeSearch(site)) {
                    Bundle args = new Bundle();
                    args.putString("tw.mivetra.easyreader.SITE", site);
                    CheckLoginTaskFragment.create(getFragmentManager(), args);
                } else {
                    startSearch(site);
                }

                return true;
            }

            case R.id.menu_sort: {
                // The single-choice dialog opens on the current sort index, and the pick arrives
                // in onChoiceResult under id 1010.
                new ChoiceDialog(1010).showSingleChoice(
                        getFragmentManager(),
                        getResources().getStringArray(R.array.forum_sort_options),
                        mSortIdx
                );
                return true;
            }

            case R.id.menu_using_extract_method: {
                // Each of these three toggles flips its check mark and stores the new value for
                // this site. Only the backup-site toggle also reloads the list.
                boolean checked = !item.isChecked();
                item.setChecked(checked);
                PrefsUtils.setUsingHtmlExtract(context, site, checked);
                return true;
            }

            case R.id.menu_using_fakepages: {
                boolean checked = !item.isChecked();
                item.setChecked(checked);
                PluginsHelper.getInstance(context).contentHasFakePages(site, checked);
                return true;
            }

            case R.id.menu_use_backup_site: {
                boolean checked = !item.isChecked();
                item.setChecked(checked);
                PluginsHelper.getInstance(getContext()).useBackupSite(site, checked);
                reloadList();
                return true;
            }

            case R.id.menu_web: {
                PluginsHelper ph = PluginsHelper.getInstance(getContext());
                // The browser gets the list URL built with the current sort index.
                String url = ph.getNovelListUrl(site, listUrl, mSortIdx);
                ToolUtils.openBrowser(getContext(), url);

                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // This pairs with the registration in onResume, so bus events and favorite changes are not
        // received while the fragment is paused.
        getContext().getContentResolver().unregisterContentObserver(favoritesObserver);
        BusHelper.getInstance().unregister(this);

        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        Context context = getContext();
        String site = this.site;
        // Login and logout visibility follow isLoggedIn and change only for sites with a login.
        // The backup, extract and fake-pages items are made visible and checked only when the site
        // supports them; otherwise they stay as the menu resource defines them.
        boolean hasLogin = PluginsHelper.getInstance(context).hasLogin(site);
        boolean hasBackupSite = PluginsHelper.getInstance(context).hasBackupSite(site);
        boolean backupChecked = PluginsHelper.getInstance(context).useBackupSite(site);
        boolean hasHtmlExtractMethod = PluginsHelper.getInstance(context).hasExtractHtmlMethod(site);
        boolean hasFakePages = PluginsHelper.getInstance(context).contentSupportFakePages(site);

        if (hasLogin) {
            boolean isLogin = PluginsHelper.getInstance(context).isLoggedIn(site);
            UiUtils.setMenuItemVisible(menu, R.id.menu_login, !isLogin);
            UiUtils.setMenuItemVisible(menu, R.id.menu_logout, isLogin);
        }

        if (hasBackupSite) {
            MenuItem item = menu.findItem(R.id.menu_use_backup_site);
            item.setVisible(true);
            item.setChecked(backupChecked);
        }

        if (hasHtmlExtractMethod) {
            MenuItem item = menu.findItem(R.id.menu_using_extract_method);
            item.setVisible(true);
            boolean extract = PluginsHelper.getInstance(context).usingHtmlExtract(site);
            item.setChecked(extract);
        }

        if (hasFakePages) {
            MenuItem item = menu.findItem(R.id.menu_using_fakepages);
            item.setVisible(true);
            boolean fake = PluginsHelper.getInstance(context).contentHasFakePages(site);
            item.setChecked(fake);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        BusHelper.getInstance().register(this);

        // With true, changes to URIs below the favorites URI are reported as well.
        getContext().getContentResolver().registerContentObserver(
                MyContract.Favorites.getContentUri(), true, favoritesObserver);

    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        DataLoadResult result = null;
        boolean createFrag = false;
        // A RetainFragment under getRetainTag holds the last DataLoadResult. If none exists, one
        // is added and this counts as a first start, so loading begins at listUrl.
        RetainFragment retain = RetainFragment.find(getFragmentManager(), getRetainTag());
        if (retain == null) {
            RetainFragment.add(getFragmentManager(), getRetainTag());
            createFrag = true;
        }

        if (!createFrag) {
            // On recreation the retained data can still be null when no list load had finished,
            // and that case falls through to a fresh load.
            result = (DataLoadResult) retain.getData();
        } else {
            mUsedURL = listUrl;
        }

        // a retained result is shown again instead of loading the list from scratch
        if (result != null) {
            // Favorites are loaded again even when the list is shown from the retained result.
            getLoaderManager().b(FAV_LOADER_ID, null, this);
            LoadNovelListResult listResult = result.listResult;
            if (!listResult.novels.isEmpty()) {
                adapter.addItems(result.listResult.novels);
            }

            // These branches mirror how handleLoadResult treats error, verify and successful
            // results, but they work on the retained full list.
            if (listResult.err) {
                if (TextUtils.isEmpty(listResult.errmsg)) {
                    showMessage(getString(R.string.msg_fail_to_load_novel_list), false);
                } else {
                    showMessage(listResult.errmsg, false);
                }
            } else if (listResult.verify) {
                if (adapter.isEmpty()) {
                    showMessage(getString(R.string.msg_no_novels), false);
                } else {
                    showMessage(getString(R.string.msg_fail_to_load_novel_list), false);
                }

                verifyHandler.sendEmptyMessage(0);
            } else {
                if (adapter.isEmpty()) {
                    showMessage(getString(R.string.msg_no_novels), false);
                } else if (canLoadMore()) {
                    showLoadingFooter();

                    getLoaderManager().b(1, null, this);
                }
            }
        } else {
            // Without a retained result, the list is reset and both loaders are started, favorites
            // first.
            resetList();

            getLoaderManager().b(FAV_LOADER_ID, null, this);
            getLoaderManager().b(1, null, this);
        }
    }

    @Override
    protected boolean hasNextPage() {
        // True exactly when the last successful response gave a next page URL that loadNextPage
        // has not yet taken.
        return mNextURL != null;
    }

    @Override
    protected void reloadFavorites(boolean showing) {
        super.reloadFavorites(showing);

        // When showing is false, only the base class handling runs.
        if (!showing) {
            return;
        }

        getLoaderManager().b(FAV_LOADER_ID, null, this);
    }

    private void startSearch(String site) {
        Intent intent = new Intent(getContext(), NovelSiteSearchActivity.class);
        intent.putExtra("tw.mivetra.easyreader.SITE", site);
        intent.putExtra("tw.mivetra.easyreader.CAT_ID", categoryId);
        intent.putExtra("tw.mivetra.easyreader.CAT_NAME", categoryName);
        startActivity(intent);
    }

    @Override
    protected Loader<DataLoadResult> createLoader(int i, Bundle bundle) {
        Context context = getContext();
        // Id 1 gets a DataLoader built from the current mUsedURL and mSortIdx, so these must be
        // set before loader 1 is requested. Any other id gets the favorites loader for this site.
        if (i == 1) {
            return new DataLoader(context, site, mUsedURL, mSortIdx);
        } else {
            return new FavDataLoader(context, site);
        }
    }

    @Override
    protected void handleLoadResult(int loaderId, DataLoadResult result) {
        if (loaderId == 1) {
            setLoading(true);

            RetainFragment retain = RetainFragment.find(getFragmentManager(), getRetainTag());

            LoadNovelListResult listResult = result.listResult;

            // On error or verify results, the page is not added to the adapter and mNextURL is not
            // updated. The retained copy still receives the result.
            if (listResult.err) {
                if (TextUtils.isEmpty(listResult.errmsg)) {
                    showMessage(getString(R.string.msg_fail_to_load_novel_list), false);
                } else {
                    showMessage(listResult.errmsg, false);
                }

                // Putting the items already shown in front of the failed result's novels makes the
                // retained copy hold the whole list, so onViewCreated can show it again together
                // with the error.
                result.listResult.novels.addAll(0, adapter.getItems());
                retain.setData(result);

                return;
            } else if (listResult.verify) {
                showMessage(getString(R.string.msg_no_novels), false);
                verifyHandler.sendEmptyMessage(0);
                result.listResult.novels.addAll(0, adapter.getItems());
                retain.setData(result);

                return;
            }

            clearMessage();

            // For example, page 1 with a nextpageurl pointing at page 2 makes hasNextPage true,
            // and loadNextPage will fetch page 2. A null nextpageurl ends paging.
            mNextURL = result.listResult.nextpageurl;
            adapter.addItems(listResult.novels);

            // The result takes the adapter's items, so the retained copy covers every page loaded
            // so far and not only this one.
            result.listResult.novels = adapter.getItems();
            retain.setData(result);

            if (adapter.isEmpty()) {
                showMessage(getString(R.string.msg_no_novels), false);
            }
        } else {
            // A favorites result replaces the whole map, so rows no longer in the table lose their
            // mark.
            favorites.clear();
            favorites.putAll(result.favorites);
            adapter.setFavorites(favorites);
        }
    }

    @Override
    public void onItemClick(ClickEvent event) {
        // Nothing happens when no novel exists at the position or no site is known.
        Novel novel = adapter.getItem(event.position);
        if (novel == null) return;

        String site = this.site;
        if (site == null) return;

        Context context = getContext();
        // Entries flagged authoronly open another NovelListFragNew for that URL in
        // fragment_container, added to the back stack. All other entries open WebNovelActivity and
        // then notify the ad listener.
        if (novel.authoronly) {
            // open another list fragment
            Bundle args = new Bundle();
            args.putString("tw.mivetra.easyreader.SITE", site);
            args.putString("tw.mivetra.easyreader.URL", novel.url);
            args.putString("tw.mivetra.easyreader.NAME", novel.name);

            Fragment frag = new NovelListFragNew();
            frag.setArguments(args);

            FragmentTransaction trans = getFragmentManager().a();
            trans.b(R.id.fragment_container, frag);
            trans.addToBackStack(null);
            trans.a();

        } else {
            Intent intent = new Intent(context, WebNovelActivity.class);
            intent.putExtra("tw.mivetra.easyreader.SITE", site);
            intent.putExtra("tw.mivetra.easyreader.NAME", novel.name);
            intent.putExtra("tw.mivetra.easyreader.URL", novel.url);
            intent.putExtra("tw.mivetra.easyreader.AUTHOR", novel.author);
            intent.putExtra("tw.mivetra.easyreader.EXTRA_FROM_LIST", true);
            startActivity(intent);

            notifyAdListener();
        }
    }

    @Override
    public void onItemPopup(PopupEvent event) {
        final Novel novel = adapter.getItem(event.position);
        if (novel == null) return;

        Context context = getContext();
        final String site = this.site;

        PopupMenu menu = new PopupMenu(new ContextThemeWrapper(getContext(), getPopupTheme()), event.view);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_faved:
                        addFavorite(site, novel.name, novel.url, novel.author);
                        // check cover, and get
                        if (novel.cover != null) {
                            GetNovelCoverService.start(
                                    getContext(),
                                    NovelListFragNew.this.site,
                                    novel.name,
                                    novel.url,
                                    novel.cover
                            );
                        }
                        return true;

                    case R.id.menu_unfaved:
                        // Unfavoriting needs the stored row id, so a novel with no matching
                        // favorite does nothing. Removal waits for confirmation.
                        Favorite fav = getFavorite(novel.getNovelId(), favorites);
                        if (fav == null) return true;

                        FavData data = new FavData(fav._id, site, novel.name, novel.url);
                        confirmUnfavorite(data);
                        return true;

                    case R.id.menu_intro:
                        openNovelIntro(site, novel.name, novel.url);
                        return true;

                    case R.id.menu_download:
                        openNovelForDownload(
                                site,
                                novel.name,
                                novel.url,
                                novel.fav != null ? novel.fav._id : -1
                        );
                        return true;

                    case R.id.menu_more:
                        // The more-options list opens choice dialog 1005, with the novel's name
                        // and url in its extras.
                        String[] array = getResources().getStringArray(R.array.novel_more_options);
                        Bundle extra = new Bundle();
                        extra.putString("_name", novel.name);
                        extra.putString("_url", novel.url);
                        ChoiceDialog dialog = new ChoiceDialog(1005, extra);
                        dialog.show(getFragmentManager(), array);
                        return true;

                    default:
                        return false;
                }
            }
        });
        menu.inflate(R.menu.contextmenu_novel);
        Menu popupMenu = menu.getMenu();

        // Only one of faved and unfaved is made visible, depending on whether a favorite is found
        // for the novel's id.
        Favorite fav = getFavorite(novel.getNovelId(), favorites);
        if (fav == null) {
            UiUtils.setMenuItemVisible(popupMenu, R.id.menu_faved, true);
        } else {
            UiUtils.setMenuItemVisible(popupMenu, R.id.menu_unfaved, true);
        }
        PluginsHelper ph = PluginsHelper.getInstance(context);
        UiUtils.setMenuItemVisible(popupMenu, R.id.menu_intro, ph.hasIntro(site));
        UiUtils.setMenuItemVisible(popupMenu, R.id.menu_download, ph.canDownload(site, novel.url));

        menu.show();
    }

    @Override
    public void onConfirmResult(ConfirmDialog.Result result) {
        Context context = getContext();
        switch (result.id) {
            case 2001: {
                // Confirming dialog 2001 opens the list URL in WebContentActivity with the verify
                // flag set.
                if (!result.confirmed) break;
                Intent intent = new Intent(context, WebContentActivity.class);
                intent.putExtra("tw.mivetra.easyreader.SITE", site);
                intent.putExtra("tw.mivetra.easyreader.NAME", novelName);
                intent.putExtra("tw.mivetra.easyreader.URL", listUrl);
                intent.putExtra("tw.mivetra.easyreader.EXTRA_VERIFY", true);
                startActivity(intent);
                break;
            }

            case 2002: {
                if (!result.confirmed) break;
                PluginsHelper.getInstance(context).logout(site);
                UiUtils.showToast(context, R.string.msg_logout_done);
                break;
            }

        }

        // Both ids handled here still reach the base class afterwards.
        super.onConfirmResult(result);
    }

    @Override
    public void onChoiceResult(ChoiceDialog.Result result) {
        if (result.id == 1010) {
            // Picking the sort already in use does nothing. A new index is stored first, so the
            // reload builds its loader with it.
            if (mSortIdx != result.which) {
                int selected = result.which;
                mSortIdx = selected;
                reloadList();
            }
            return;
        }

        super.onChoiceResult(result);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_recyclerview;
    }

    private interface FavQuery {
        /**
         * Order matters, because FavDataLoader reads these columns by index 0 to 5.
         */
        String[] COLUMNS = new String[]{
                "_id",
                "url",
                "updated",
                "subscribed",
                "completed",
                "tag"
        };
    }

    /**
     * One result type serves both loaders: DataLoader fills listResult, and FavDataLoader fills
     * only favorites.
     */
    static class DataLoadResult {
        LoadNovelListResult listResult;
        Map<String, Favorite> favorites;
    }

    private static class FavDataLoader extends AbstractAsyncTaskLoader<DataLoadResult> {

        String site;

        FavDataLoader(Context context, String site) {
            super(context);
            this.site = site;
        }

        @Override
        public DataLoadResult loadInBackground() {
            DataLoadResult res = new DataLoadResult();
            res.favorites = new HashMap<>();

            PluginsHelper ph = PluginsHelper.getInstance(getContext());

            // Only this site's favorites that are not marked deleted are read, with no ordering.
            Cursor c = getContext().getContentResolver().query(
                    MyContract.Favorites.getContentUri(),
                    FavQuery.COLUMNS,
                    "host=? AND fav_deleted=0",
                    new String[]{site},
                    null
            );

            // A null cursor gives an empty favorites map, not an error.
            if (c == null) return res;

            try {
                while (c.moveToNext() && !c.isClosed()) {
                    Favorite fav = new Favorite();
                    fav._id = c.getInt(0);
                    fav.url = c.getString(1);
                    // Each flag column becomes true only for the value 1; any other integer means
                    // false.
                    fav.updated = c.getInt(2) == 1;
                    fav.subscribed = c.getInt(3) == 1;
                    fav.completed = c.getInt(4) == 1;
                    fav.tag = c.getString(5);

                    // The key is the plugin's novel id for the url, or the url itself when the
                    // plugin returns none. A later row with the same key replaces an earlier one.
                    String id = ph.getNovelId(site, fav.url);
                    if (id == null) {
                        id = fav.url;
                    }
                    res.favorites.put(id, fav);
                }
            } finally {
                // Closing in finally releases the cursor even when reading a row throws.
                DBUtils.closeCursor(c);
            }

            return res;
        }
    }

    private static class DataLoader extends AbstractAsyncTaskLoader<DataLoadResult> {

        String site;
        String url;
        int sortIndex;

        DataLoader(Context context, String site, String url, int sortIndex) {
            super(context);

            this.site = site;
            this.url = url;
            this.sortIndex = sortIndex;
        }

        @Override
        public DataLoadResult loadInBackground() {
            Context context = getContext();
            DataLoadResult res = new DataLoadResult();
            // The result starts as an empty, error-free list, so the network check below can fill
            // in the error and return it directly.
            res.listResult = new LoadNovelListResult();
            res.listResult.novels = new ArrayList<>();

            // Without a network connection the plugin is never called, and the result carries the
            // no-network message.
            if (!ToolUtils.isNetworkAvailable(context)) {
                res.listResult.err = true;
                res.listResult.errmsg = context.getString(R.string.msg_no_avail_network);
                return res;
            }

            PluginsHelper ph = PluginsHelper.getInstance(context);
            // A null string from the plugin becomes an unexpected-error result with an empty list.
            String str = ph.getNovelList(site, url, sortIndex);
            if (str != null) {
                GsonBuilder builder = new GsonBuilder();
                // The custom type adapter does the mapping from the plugin's JSON into
                // LoadNovelListResult.
                builder.registerTypeAdapter(LoadNovelListResult.class, new TypeAdapterLoadNovelListResult());
                Gson gson = builder.create();
                try {
                    res.listResult = gson.fromJson(str, LoadNovelListResult.class);
                } catch (JsonParseException e) {
                    // Malformed JSON ends as null, like a JSON null, and both become the
                    // unexpected-error result below.
                    res.listResult = null;
                }
                if (res.listResult == null) {
                    res.listResult = new LoadNovelListResult();
                    res.listResult.novels = new ArrayList<>();
                    res.listResult.err = true;
                    res.listResult.errmsg = context.getString(R.string.msg_unexpected_error);
                }

                if (res.listResult != null && !res.listResult.novels.isEmpty()) {
                    for (Novel novel: res.listResult.novels) {
                        // Each parsed novel is tagged with the site it was loaded from.
                        novel.host = site;
                    }
                }
            } else {
                res.listResult.err = true;
                res.listResult.errmsg = context.getString(R.string.msg_unexpected_error);
            }

            return res;
        }

    }

}
