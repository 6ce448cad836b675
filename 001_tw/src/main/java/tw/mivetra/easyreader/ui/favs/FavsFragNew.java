/*
 * Shows the user's favorite novels in one of three forms: grouped under category header rows that
 * expand and collapse, as a flat list, or filtered by a search keyword. A background loader
 * (DataLoader, or SearchDataLoader in search mode) reads categories and favorites through the
 * content resolver, sorts them by the stored preference and returns one flat list of FavObj rows
 * in which each header also holds its children. onLoadFinished hands that list to MyAdapter and
 * can reselect rows by favorite id. Expansion state is kept in expandedCats, copied into the
 * loader when all categories are shown, and saved with the instance state. Clicks and the
 * expand/collapse menu items insert or remove a header's children in the adapter. A content
 * observer, the Otto bus and a preference listener exist only between onResume and onPause, and
 * they trigger reloads or refresh the sort label.
 */
package tw.mivetra.easyreader.ui.favs;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

import butterknife.Bind;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FavCat;
import tw.mivetra.easyreader.dao.Favorite;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.databinding.ListItemFavBinding;
import tw.mivetra.easyreader.databinding.ListItemFavCatBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.LongClickEvent;
import tw.mivetra.easyreader.models.event.PopupEvent;
import tw.mivetra.easyreader.picasso.PicassoHelper;
import tw.mivetra.easyreader.provider.FavCatsHelper;
import tw.mivetra.easyreader.provider.FavoritesHelper;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.service.CheckNovelUpdateService;
import tw.mivetra.easyreader.service.GetNovelCoverService;
import tw.mivetra.easyreader.ui.BaseDialogFragment;
import tw.mivetra.easyreader.ui.BaseNovelListFragNew;
import tw.mivetra.easyreader.ui.MySearchable;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.ui.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.dialog.EditDialog;
import tw.mivetra.easyreader.ui.dialog.SortDialog;
import tw.mivetra.easyreader.ui.mynovels.MyNovelsFrag;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapter;
import tw.mivetra.easyreader.ui.widget.MyRecyclerViewHolder;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.DBUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.ZipUtils;

/**
 * The arguments read in onCreate choose the mode. A null favCat outside search shows every
 * category. A set favCat limits the list to one category. isSearch switches to keyword matching.
 * loaderId 1001 or 1002 follows from isSearch.
 */
public class FavsFragNew extends BaseNovelListFragNew<List<FavsFragNew.FavObj>, FavsFragNew.MyAdapter>
        implements MySearchable, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Search text taken from the arguments or from onSearchQueryChanged. A loader reads it when it
     * is created, and onLoadFinished passes it to the adapter for highlighting.
     */
    private String keyword = null;

    /**
     * Becomes true when the first result arrives. Until then, setUserVisibleHint shows the loading
     * view before it starts a load.
     */
    private boolean hasLoaded = false;

    /**
     * Favorite _ids to reselect after the next load. Only the read-done and reading-yet actions
     * fill it, or it is restored from saved state. onLoadFinished uses it once and then sets it to
     * null.
     */
    private ArrayList<Integer> selectedIds = null;

    /**
     * Maps cat_id to expanded state. Named categories are put as true when expanded and removed
     * when collapsed. The default category (id "19790320") starts expanded in the loaders, so it
     * is kept only as false when collapsed. The loaders get a copy of this map and read it on
     * their background thread.
     */
    private HashMap<String, Boolean> expandedCats = new HashMap<>();

    /**
     * The single category this page is limited to, parsed from EXTRA_FAV_CAT; null means all
     * categories. When it is set, the loaders skip the category query and the expand map, and a
     * refresh checks only this category.
     */
    private FavCat favCat = null;

    @Bind(R.id.sort_order_info)
    TextView mSortOrderTv;

    private boolean isSearch = false;

    /**
     * 1001 for the plain list and 1002 for search. It is assigned in onViewCreated, so it stays -1
     * until the view exists.
     */
    private int loaderId = -1;

    /**
     * Last seen value of the expandable-categories preference. When onVisibilityRefresh sees a
     * different value, the whole list is reloaded.
     */
    private boolean lastCoverPref = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_favs;
    }

    @Override
    protected boolean isSwipeEnabled() {
        return true;
    }

    // check updates of all favorites, or only of the shown category
    @Override
    protected void onRefreshRequested(boolean manual) {
        // super always gets false, whatever manual is, and the swipe spinner is stopped at once.
        // The actual update check runs in CheckNovelUpdateService, not in this fragment.
        super.onRefreshRequested(false);

        stopRefreshing();

        // An empty list has no novels to check, so no service call is made.
        if (((MyAdapter) adapter).isEmpty()) {
            return;
        }

        if (favCat == null) {
            // When the service call returns false, the msg_checking_novel_update_now toast is
            // shown instead of starting anything here.
            if (!CheckNovelUpdateService.checkAll(getContext(), true)) {
                UiUtils.showToast(getContext(), R.string.msg_checking_novel_update_now);
            }
        } else {
            if (!CheckNovelUpdateService.checkCategory(getContext(), favCat.cat_id)) {
                UiUtils.showToast(getContext(), R.string.msg_checking_novel_update_now);
            }
        }
    }

    /**
     * b enables or disables the parent's tabs: false while the action mode is open and true when
     * it ends. Any parent fragment is cast to MyNovelsFrag, so a parent of another type would
     * throw ClassCastException.
     */
    private void setParentLoading(boolean b) {
        Fragment parent = getParentFragment();
        if (parent != null) {
            ((MyNovelsFrag) parent).setTabsEnabled(b);
        }
    }

    @Override
    protected void onActionModeFinished() {
        setParentLoading(true);
    }

    @Override
    protected void onVisibilityRefresh(boolean visibleUpdate) {
        super.onVisibilityRefresh(visibleUpdate);

        // Only a visible, non-search list is refreshed here. Search pages load through
        // onSearchQueryChanged instead.
        if (visibleUpdate && !isSearch && getUserVisibleHint()) {
            // when the category display pref changes, reload data
            boolean coverPref = PrefsUtils.isFavCatsExpandable(getContext());
            if (lastCoverPref != coverPref) {
                reloadAll();
            }
            lastCoverPref = coverPref;

            updateSortOrderInfo();

            if (adapter == null) {
                return;
            }

            // The loading view shows only when there are no rows yet, so an existing list stays on
            // screen while it reloads.
            if (((MyAdapter) adapter).isEmpty()) {
                showLoading();
            }

            // Calls b on the loader manager with loaderId and this fragment each time the page
            // becomes visible, so changes made while it was hidden get picked up.
            getLoaderManager().b(loaderId, null, this);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // The counts over the selected rows decide which actions are offered. For example, with
        // two selected favorites where one is subscribed and both are completed, subscribe and
        // read-done are hidden and unsubscribe and reading-yet are shown. Header rows have no
        // Favorite and are skipped.
        List<Integer> positions = ((MyAdapter) adapter).getSelectedPositions();

        int lastChapterCount = 0;

        int subscribed = 0;

        int unread = 0;

        FavObj obj;
        Favorite fav;

        for (Integer pos : positions) {
            obj = adapter.getItem(pos);
            if (obj == null) {
                continue;
            }

            fav = obj.favorite;
            if (fav == null) {
                continue;
            }

            if (fav.lastchaptername != null) {
                ++lastChapterCount;
            }

            if (fav.subscribed) {
                ++subscribed;
            }

            if (!fav.completed) {
                ++unread;
            }
        }

        UiUtils.setMenuItemVisible(menu, R.id.menu_clear_last_chapter, lastChapterCount > 0);
        UiUtils.setMenuItemVisible(menu, R.id.menu_subscribe, subscribed == 0);
        UiUtils.setMenuItemVisible(menu, R.id.menu_unsubscribe, subscribed != 0);
        UiUtils.setMenuItemVisible(menu, R.id.menu_read_done, unread > 0);
        UiUtils.setMenuItemVisible(menu, R.id.menu_reading_yet, unread == 0);

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        final int id = item.getItemId();

        Context c = getContext();

        // Reset first, so that only the read-state branch below leaves ids behind for reselecting
        // after the reload.
        selectedIds = null;

        switch (id) {

            case R.id.menu_add_to_fav_cat:
                // Collects the _ids of selected favorite rows only. Header rows and rows without a
                // Favorite are skipped. If nothing is left, the action mode ends without opening
                // the category dialog.
                List<Integer> added = adapter.getSelectedPositions();
                ArrayList<Integer> items = new ArrayList<>(added.size());
                FavObj obj;
                for (Integer pos : added) {
                    obj = adapter.getItem(pos);
                    if (obj == null || !obj.isFavorite) {
                        continue;
                    }

                    if (obj.favorite == null) {
                        continue;
                    }

                    items.add(obj.favorite._id);
                }

                if (items.isEmpty()) {
                    mode.finish();
                    return true;
                }

                showFavCatDialog(items);

                break;

            case R.id.menu_subscribe:
            case R.id.menu_unsubscribe:
                // flag is true for subscribe. Favorites already in the wanted state are dropped,
                // so only ids whose state would change reach markFavorites or unmarkFavorites.
                boolean flag = id == R.id.menu_subscribe;
                added = adapter.getSelectedPositions();
                items = new ArrayList<>(added.size());
                for (Integer pos : added) {
                    obj = adapter.getItem(pos);
                    Favorite fav = obj.favorite;
                    if (fav == null) {
                        continue;
                    }
                    if (fav.subscribed == flag) {
                        continue;
                    }

                    items.add(fav._id);
                }

                if (items.isEmpty()) {
                    mode.finish();
                    return true;
                }

                if (flag) {
                    markFavorites(items);
                } else {
                    unmarkFavorites(items);
                }


                break;

            case R.id.menu_read_done:
            case R.id.menu_reading_yet:
                // done is true for read-done. selectedIds points at the same list that is filled
                // below, so the changed ids are kept for reselecting after the reload. Favorites
                // whose completed flag already equals done are skipped.
                boolean done = id == R.id.menu_read_done;
                added = adapter.getSelectedPositions();
                items = new ArrayList<>(added.size());
                selectedIds = items;
                for (Integer pos : added) {
                    obj = adapter.getItem(pos);
                    Favorite fav = obj.favorite;
                    if (fav == null) {
                        continue;
                    }
                    if (fav.completed == done) {
                        continue;
                    }

                    items.add(fav._id);
                }

                if (items.isEmpty()) {
                    mode.finish();
                    return true;
                }

                if (done) {
                    addFavorites(items);
                } else {
                    removeFavorites(items);
                }
                break;

            case R.id.menu_remove_cached:
            case R.id.menu_archive:

                added = adapter.getSelectedPositions();
                ArrayList<String> items2 = new ArrayList<>(added.size());
                // The download folder is required. Without one, the branch breaks and returns true
                // with the action mode still open. Each favorite's folder comes from
                // IOUtils.getNovelDir, and null paths are skipped.
                String folder = PrefsHelper.getInstance(c).dLFolder();
                if (TextUtils.isEmpty(folder)) {
                    break;
                }
                String path;
                for (Integer pos : added) {
                    obj = adapter.getItem(pos);
                    if (obj == null) {
                        continue;
                    }

                    Favorite fav = obj.favorite;
                    if (fav == null) {
                        continue;
                    }

                    path = IOUtils.getNovelDir(c, folder, fav.host, fav.name, fav.url);
                    if (path == null) {
                        continue;
                    }

                    items2.add(path);
                }

                if (items2.isEmpty()) {
                    mode.finish();
                    return true;
                }

                // Both actions work on the same list of novel folder paths. Only the dialog that
                // is opened differs.
                if (id == R.id.menu_remove_cached) {
                    confirmRemoveCached(items2);
                } else {
                    showArchiveFoldersChoice(items2);
                }
                break;

            case R.id.menu_clear_readlog:
                // Read logs are identified by novel url, so urls are collected here instead of
                // _ids.
                added = adapter.getSelectedPositions();
                items2 = new ArrayList<>(added.size());
                for (Integer pos : added) {
                    obj = adapter.getItem(pos);
                    if (obj == null) {
                        continue;
                    }

                    Favorite fav = obj.favorite;
                    if (fav == null) {
                        continue;
                    }

                    items2.add(fav.url);
                }

                if (items2.isEmpty()) {
                    mode.finish();
                    return true;
                }

                confirmRemoveReadLogs(items2);
                break;

            case R.id.menu_clear_last_chapter:
                // Every selected favorite is included, whether or not it has a last chapter
                // recorded. onPrepareActionMode only hides this action when none of them has one.
                added = adapter.getSelectedPositions();
                items = new ArrayList<>(added.size());
                Favorite fav2;
                for (Integer pos : added) {
                    obj = adapter.getItem(pos);
                    fav2 = obj.favorite;
                    if (fav2 == null) {
                        continue;
                    }

                    items.add(fav2._id);
                }

                if (items.isEmpty()) {
                    mode.finish();
                    return true;
                }

                confirmRemoveLastReadLogs(items);
                break;

            case R.id.menu_unfaved:
                added = adapter.getSelectedPositions();
                // FavData carries the id, host, name and url of each favorite so confirmUnfavorite
                // has what it needs without the adapter rows.
                ArrayList<FavData> fdata = new ArrayList<>(added.size());
                for (Integer pos : added) {
                    obj = adapter.getItem(pos);
                    if (obj == null) {
                        continue;
                    }

                    fav2 = obj.favorite;
                    if (fav2 == null) {
                        continue;
                    }

                    fdata.add(new FavData(fav2._id, fav2.host, fav2.name, fav2.url));
                }

                if (fdata.isEmpty()) {
                    mode.finish();
                    return true;
                }

                confirmUnfavorite(fdata.toArray(new FavData[0]));
                break;

            default:
                return super.onActionItemClicked(mode, item);

        }

        // Handled items return true without finishing the action mode here. It ends only in the
        // branches that found nothing to act on.
        return true;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Selected ids are saved only while selection is active and a read-state action has filled
        // selectedIds.
        if (isSelectionActive() && selectedIds != null && !selectedIds.isEmpty()) {
            outState.putIntegerArrayList("_ids", selectedIds);
        }

        if (!((MyAdapter) adapter).isEmpty()) {
            // A probe row holding only the default cat_id finds the default header through
            // indexOfItem. FavObj.equals compares header rows by their FavCat, using
            // FavCat.equals.
            FavObj expandHolder = new FavObj();
            expandHolder.isFavorite = false;
            expandHolder.favCat = new FavCat();
            expandHolder.favCat.cat_id = "19790320";
            int idx = ((MyAdapter) adapter).indexOfItem(expandHolder);
            if (idx >= 0) {
                expandHolder = adapter.getItem(idx);
                // This mirrors the map rule: an expanded default header drops its key, because the
                // loaders start it expanded, and a collapsed one is stored as false.
                if (expandHolder.expanded) {
                    expandedCats.remove(expandHolder.favCat.cat_id);
                } else {
                    expandedCats.put(expandHolder.favCat.cat_id, false);
                }
            }

            // Only the keys are saved. onViewCreated maps the default id back to false and every
            // other key to true, which matches the only values this map holds for each kind.
            if (!expandedCats.isEmpty()) {
                ArrayList<String> keys = new ArrayList<>(expandedCats.size());
                keys.addAll(expandedCats.keySet());
                outState.putStringArrayList("_expandcats", keys);
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void createAdapter() {
        // The fragment is the adapter's listener, so row clicks and popups end up in onItemClick
        // and onItemPopup.
        adapter = new MyAdapter();
        ((MyAdapter) adapter).setListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Selection ids and expansion keys are restored before any load starts, so the first
        // loader created already gets the restored expand map.
        selectedIds = null;
        if (hasSavedState()) {
            selectedIds = savedInstanceState.getIntegerArrayList("_ids");
            ArrayList<String> cats = savedInstanceState.getStringArrayList("_expandcats");
            if (cats != null && cats.size() > 0) {
                for (String cat : cats) {
                    if (cat.equals("19790320")) {
                        expandedCats.put(cat, false);
                    } else {
                        expandedCats.put(cat, true);
                    }
                }
            }
        }

        // Search mode hides the sort label and the progress bar. It loads only when a keyword is
        // already known; otherwise it waits for onSearchQueryChanged.
        if (isSearch) {
            mSortOrderTv.setVisibility(View.GONE);
            setProgressVisible(false);
            loaderId = 1002;
            if (!TextUtils.isEmpty(keyword)) {
                showLoading();
                getLoaderManager().b(loaderId, null, FavsFragNew.this);
            }
        } else {
            // In list mode the no-favorites message is set as a placeholder. Loading starts only
            // if the page is visible now; otherwise setUserVisibleHint or onVisibilityRefresh
            // starts it later.
            updateSortOrderInfo();
            showMessage(getString(R.string.msg_no_favs), false);
            loaderId = 1001;
            if (getUserVisibleHint()) {
                showLoading();
                getLoaderManager().b(loaderId, null, FavsFragNew.this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three values are optional. Without arguments the page is a non-search list of every
        // category.
        Bundle args = getArguments();
        if (args != null) {
            keyword = args.getString("tw.mivetra.easyreader.EXTRA_KEYWORD");
            isSearch = args.getBoolean("tw.mivetra.easyreader.EXTRA_IS_SEARCH", false);
            favCat = JsonUtils.getFavCat(args.getString("tw.mivetra.easyreader.EXTRA_FAV_CAT"));
        }

        // Baseline for the preference check in onVisibilityRefresh.
        lastCoverPref = PrefsUtils.isFavCatsExpandable(getContext());

        // Only the non-search list contributes items to the options menu.
        if (!isSearch) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.main_favs, menu);

        // Expand all and collapse all are offered only for the grouped list when categories are
        // expandable. Inside a single category, they and menu_new are hidden.
        boolean show = PrefsUtils.isFavCatsExpandable(getContext());
        if (favCat != null) {
            UiUtils.setMenuItemVisible(menu, R.id.menu_new, false);
            show = false;
        }
        UiUtils.setMenuItemVisible(menu, R.id.menu_expand_all, show);
        UiUtils.setMenuItemVisible(menu, R.id.menu_collapse_all, show);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            // Sorting takes two dialogs. SortDialog 1001 picks the field, then onSort opens
            // SortDialog 1002 for the order and carries the chosen field index in its extras.
            case R.id.menu_sort:
                int prefsSort = PrefsHelper.getInstance(getContext()).fav_sort();
                new SortDialog(1001).show(getFragmentManager(), R.array.fav_sorting_options, prefsSort);
                return true;

            case R.id.menu_new:
                // The name entered in EditDialog 1002 is handled in onEditResult, which creates
                // the category.
                new EditDialog(1002).show(getFragmentManager(), null, getString(R.string.label_hint_fav_category));
                return true;

            case R.id.menu_search:
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_TYPE", 2);
                startActivity(intent);
                return true;

            case R.id.menu_deeplink:
                showUrlInputDialog();
                return true;

            case R.id.menu_expand_all:

                // Walks from the end, so inserting children right after header i never shifts the
                // headers not yet visited, which all sit at lower indexes.
                for (int i = adapter.getItemCount() - 1; i >= 0; --i) {
                    FavObj obj = adapter.getItem(i);
                    if (obj.isFavorite) {
                        continue;
                    }

                    if (obj.expanded) {
                        continue;
                    }

                    obj.expanded = true;
                    // The state is recorded even for headers without children, so their expansion
                    // survives the next reload.
                    expandedCats.put(obj.favCat.cat_id, true);

                    if (obj.children.isEmpty()) {
                        continue;
                    }

                    ((MyAdapter) adapter).insertItems(i + 1, obj.children);
                }

                // A single full refresh covers all the inserts above.
                adapter.notifyDataSetChanged();

                return true;

            case R.id.menu_collapse_all:

                FavObj obj;

                // Also runs backwards, so removing the children of a later header leaves the
                // earlier indexes unchanged.
                for (int i = adapter.getItemCount() - 1; i >= 0; --i) {
                    obj = adapter.getItem(i);
                    if (obj.isFavorite) {
                        continue;
                    }

                    if (!obj.expanded) {
                        continue;
                    }

                    obj.expanded = false;
                    if (!obj.children.isEmpty()) {
                        ((MyAdapter) adapter).removeChildren(obj.children);
                    }
                }

                // Clearing the map means every named category loads collapsed next time, which is
                // the loaders' default for them.
                expandedCats.clear();
                adapter.notifyDataSetChanged();
                refreshEmptyState();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each registration is undone in onPause, so bus events, preference changes and content
        // changes reach this fragment only while it is resumed.
        BusHelper.getInstance().register(this);

        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);

        ContentResolver resolver = getContext().getContentResolver();
        // true for notifyForDescendants means changes under either uri, including single rows,
        // reach the observer.
        resolver.registerContentObserver(MyContract.FavCategories.getContentUri(), true, contentObserver);
        resolver.registerContentObserver(MyContract.Favorites.getContentUri(), true, contentObserver);
    }

    @Override
    public void onPause() {
        // Unregisters in the reverse order of onResume, before super.onPause runs.
        getContext().getContentResolver().unregisterContentObserver(contentObserver);

        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);

        BusHelper.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // A page that leaves the screen ends any selection in progress.
        if (!isVisibleToUser) {
            clearActionMode();
        }

        // Loads each time the page is shown while resumed. The loading view appears only before
        // the first result.
        if (isVisibleToUser && isResumed()) {
            if (!hasLoaded) {
                showLoading();
            }

            getLoaderManager().b(loaderId, null, FavsFragNew.this);
        }
    }

    @Override
    public void onItemClick(ClickEvent event) {
        // A favorite row whose novel folder is an archive asks for confirmation first, with
        // ConfirmDialog 1014 answered in onConfirmResult. Otherwise the novel opens at once.
        FavObj item = adapter.getItem(event.position);
        if (item == null) {
            return;
        }

        Context c = getContext();
        Bundle b;
        String msg;

        if (item.isFavorite) {
            Favorite fav = item.favorite;
            String folder = PrefsHelper.getInstance(c).dLFolder();
            String path = IOUtils.getNovelDir(c, folder, fav.host, fav.name, fav.url);
            if (ZipUtils.isArchive(path)) {
                b = new Bundle();
                b.putString("_host", fav.host);
                b.putString("_name", fav.name);
                b.putString("_url", fav.url);
                b.putString("_archive", path);
                msg = getString(R.string.confirm_msg_extract_archive, fav.name);
                new ConfirmDialog(1014, b).show(getFragmentManager(), R.string.btn_continue, -1, -1, msg);
            } else {
                openNovelView(fav.host, fav.name, fav.url, false);
            }
            return;
        }

        int idx = ((MyAdapter) adapter).indexOfItem(item);

        // When categories are not expandable, tapping a header opens FavsActivity for that
        // category and passes the keyword and search mode along.
        if (!PrefsUtils.isFavCatsExpandable(c)) {
            Intent intent = new Intent(c, FavsActivity.class);
            intent.putExtra("tw.mivetra.easyreader.EXTRA_FAV_CAT", JsonUtils.toJson(item.favCat));
            intent.putExtra("tw.mivetra.easyreader.EXTRA_KEYWORD", keyword);
            intent.putExtra("tw.mivetra.easyreader.EXTRA_IS_SEARCH", isSearch);
            startActivity(intent);
            return;
        }

        // Toggles the header. With children, its rows are removed or inserted right after the
        // header. With none, only the header row is redrawn to show the new state.
        if (item.expanded) {
            item.expanded = false;
            if (item.children.isEmpty()) {
                adapter.notifyItemChanged(idx);
            } else {
                ((MyAdapter) adapter).removeChildren(item.children);
                refreshEmptyState();
            }
        } else {
            item.expanded = true;
            if (item.children.isEmpty()) {
                adapter.notifyItemChanged(idx);
            } else {
                ((MyAdapter) adapter).insertItems(idx + 1, item.children);
            }
        }

        // Collapsing removes the key, except for the default category, which is kept as false.
        if (item.expanded) {
            expandedCats.put(item.favCat.cat_id, true);
        } else if ("19790320".equals(item.favCat.cat_id)) {
            expandedCats.put(item.favCat.cat_id, false);
        } else {
            expandedCats.remove(item.favCat.cat_id);
        }
    }

    @Override
    public void onItemPopup(PopupEvent event) {
        // Favorite rows and category headers get different popup menus, each with its own click
        // handler built around the tapped row's data.
        final FavObj obj = adapter.getItem(event.position);
        if (obj == null) {
            return;
        }

        // The popup theme is applied through a wrapping context, so the menu does not take the
        // anchor's theme.
        PopupMenu menu = new PopupMenu(new ContextThemeWrapper(getContext(), getPopupTheme()), event.anchor);

        if (obj.isFavorite) {
            final Favorite fav = obj.favorite;

            menu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.menu_more:
                        // The novel_more_options entries come after four edit and archive entries
                        // inserted at indexes 0 to 3, so the index ChoiceDialog 1005 reports
                        // depends on this order.
                        String[] items = getResources().getStringArray(R.array.novel_more_options);
                        ArrayList<String> items2 = new ArrayList<>(items.length+2);
                        items2.addAll(Arrays.asList(items));
                        items2.add(0, getString(R.string.menu_edit_author));
                        items2.add(1, getString(R.string.menu_edit_cover));
                        items2.add(2, getString(R.string.menu_edit_title));
                        items2.add(3, getString(R.string.menu_archive));
                        Bundle b = new Bundle();
                        b.putString("_name", fav.name);
                        b.putString("_url", fav.url);
                        b.putString("_host", fav.host);
                        b.putBoolean("_fav", true);
                        b.putString("_author", fav.author);
                        // getAlias is passed as the title to edit, so the edit starts from what
                        // the row shows instead of the raw name.
                        b.putString("_title", fav.getAlias());
                        b.putInt("_favid", fav._id);
                        new ChoiceDialog(1005, b).show(getFragmentManager(), items2.toArray(new String[0]));
                        return true;

                    case R.id.menu_download:
                        openNovelForDownload(fav.host, fav.name, fav.url, fav._id);
                        return true;

                    case R.id.menu_check_update:
                        if (!CheckNovelUpdateService.checkFavorite(getContext(), fav._id)) {
                            UiUtils.showToast(getContext(), R.string.msg_checking_novel_update_now);
                        }
                        return true;

                    case R.id.menu_intro:
                        openNovelIntro(fav.host, fav.name, fav.url);
                        return true;

                    case R.id.menu_search_others:
                        showOtherSitesChoice(fav.host, fav.name);
                        return true;


                    case R.id.menu_clear_last_chapter:
                        confirmRemoveLastReadLog(fav._id);
                        return true;


                    case R.id.menu_tag:
                        showTagChoice(fav._id, fav.tag);
                        return true;

                    case R.id.menu_unfaved:
                        confirmUnfavorite(new FavData[]{new FavData(fav._id, fav.host, fav.name, fav.url)});
                        return true;

                }

                return false;

            });

            menu.inflate(R.menu.contextmenu_favs);

            Menu menu2 = menu.getMenu();

            // Clear-last-chapter shows only when a last chapter is recorded. Intro and download
            // depend on PluginsHelper support for the site. Unfavorite is always hidden in this
            // popup.
            UiUtils.setMenuItemVisible(menu2, R.id.menu_clear_last_chapter, fav.lastchaptername != null);

            UiUtils.setMenuItemVisible(menu2, R.id.menu_intro, PluginsHelper.getInstance(getContext()).hasIntro(obj.favorite.host));
            UiUtils.setMenuItemVisible(menu2, R.id.menu_unfaved, false);

            UiUtils.setMenuItemVisible(menu2, R.id.menu_download, PluginsHelper.getInstance(getContext()).canDownload(obj.favorite.host, obj.favorite.url));

        } else {
            final FavCat cat = obj.favCat;

            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {
                        case R.id.menu_edit:
                            // EditDialog 1003 carries the old name and cat_id, and onEditResult
                            // uses them to rename.
                            Bundle b = new Bundle();
                            b.putString("_name", cat.name);
                            b.putString("_cat_id", cat.cat_id);
                            new EditDialog(1003, b).show(getFragmentManager(), cat.name, getString(R.string.label_hint_fav_category));
                            return true;

                        case R.id.menu_check_update:
                            if (!CheckNovelUpdateService.checkCategory(getContext(), cat.cat_id)) {
                                UiUtils.showToast(getContext(), R.string.msg_checking_novel_update_now);
                            }
                            return true;

                        case R.id.menu_remove:
                            // ConfirmDialog 3003 carries the cat_id, and onConfirmResult deletes
                            // the category when the user confirms.
                            b = new Bundle();
                            b.putString("_favcats", cat.cat_id);
                            String msg = getString(R.string.msg_remove_selected_fav_cats, 1);
                            new ConfirmDialog(3003, b).show(getFragmentManager(), msg);
                            return true;
                    }

                    return false;
                }
            });

            menu.inflate(R.menu.contextmenu_fav_cat);

            // A header without a name, such as the default header built by the loaders, cannot be
            // renamed or removed.
            if (TextUtils.isEmpty(cat.name)) {
                menu.getMenu().findItem(R.id.menu_edit).setVisible(false);
                menu.getMenu().findItem(R.id.menu_remove).setVisible(false);
            }

            // Checking for updates is hidden for a header with no favorites and in search mode.
            if (obj.children == null || obj.children.isEmpty() || isSearch) {
                menu.getMenu().findItem(R.id.menu_check_update).setVisible(false);
            }
        }

        menu.show();
    }

    /**
     * Runs on the main looper. Both onChange forms reload the list unless isReadyForRefresh says
     * no, and the uri is ignored.
     */
    private final ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (!isReadyForRefresh()) {
                return;
            }

            getLoaderManager().b(loaderId, null, FavsFragNew.this);
        }
    };

    @Override
    protected boolean onCreateActionModeMenu(ActionMode actionMode, Menu menu) {
        // Disables the parent's tabs while the selection is open. onActionModeFinished enables
        // them again.
        actionMode.getMenuInflater().inflate(R.menu.actionbar_favs, menu);

        setParentLoading(false);

        return true;
    }

    @Subscribe
    public void onSort(SortDialog.Result event) {
        // Every resumed page receives the bus result, so only the page visible to the user acts on
        // it.
        if (!getUserVisibleHint()) {
            return;
        }

        switch (event.requestCode) {

            case 1001: // sort field
                // The second dialog preselects the stored order and keeps the chosen field index
                // in its extras for case 1002.
                int sortOrder = PrefsHelper.getInstance(getContext()).fav_sort_order();
                Bundle b = new Bundle();
                b.putInt("_sortIdx", event.selected);
                new SortDialog(1002, b).show(getFragmentManager(), R.array.sorting_order_options, sortOrder);
                break;

            case 1002: // sort order
                PrefsHelper pref = PrefsHelper.getInstance(getContext());
                int sortField = event.extras.getInt("_sortIdx");
                sortOrder = event.selected;

                // Saves and reloads only when the field or the order actually changed.
                if (pref.fav_sort() != sortField || pref.fav_sort_order() != sortOrder) {
                    pref.fav_sort(sortField, sortOrder);
                    showLoading();
                    getLoaderManager().b(loaderId, null, this);
                }

                break;

        }
    }

    @Override
    public void onEditResult(EditDialog.Result event) {
        switch (event.requestCode) {
            case 1002:

                // An empty name is ignored. The category is created on NovelApp's executor and
                // nothing is reloaded here, so the list depends on the content observer to pick up
                // the new row.
                if (TextUtils.isEmpty(event.text)) {
                    return;
                }

                final String cat = event.text;
                NovelApp.getExecutor().execute(() -> new FavCatsHelper(getContext()).createCategory(cat));

                break;

            case 1003:

                // rename cat

                String name = event.extras.getString("_name");
                String catid = event.extras.getString("_cat_id");

                if (TextUtils.isEmpty(event.text)) {
                    return;
                }

                // Renaming to the same name, ignoring surrounding spaces, is skipped.
                if (event.text.trim().equals(name.trim())) {
                    return;
                }

                NovelApp.getExecutor().execute(() -> new FavCatsHelper(getContext()).renameCategory(catid, event.text));

                break;

            default:
                super.onEditResult(event);
        }

    }

    @Override
    public void onConfirmResult(ConfirmDialog.Result event) {
        switch (event.requestCode) {
            case 3003:

                // A declined removal breaks out and is passed to super, like any request code not
                // handled here.
                if (!event.positive) {
                    break;
                }

                // Deletion runs on the executor, while the confirmation snackbar shows immediately
                // without waiting for it.
                String catid = event.extras.getString("_favcats");

                NovelApp.getExecutor().execute(() -> new FavCatsHelper(getContext()).deleteCategories(new String[]{catid}));

                String msg = getString(R.string.msg_remove_selected_fav_cats_done, 1);
                UiUtils.showSnackbar(getView(), msg);
                return;

            case 1014:
                // The archive notice only opens the novel when the user chose to continue.
                if (!event.continued) {
                    break;
                }

                Bundle b = event.extras;
                openNovelView(b.getString("_host"), b.getString("_name"), b.getString("_url"), false);
                return;
        }

        super.onConfirmResult(event);
    }

    @Override
    protected Loader<List<FavObj>> createLoader(int id, Bundle args) {
        // 1001 builds DataLoader and 1002 builds SearchDataLoader. A single-category page passes
        // favCat instead of the expand map. The plain list asks for its result to be delayed only
        // when the adapter is empty. Any other id returns null.
        switch (id) {
            case 1001:
                if (favCat == null) {
                    return new DataLoader(getContext(), new HashMap<>(expandedCats), adapter.isEmpty());
                } else {
                    return new DataLoader(getContext(), favCat);
                }

            case 1002:
                if (favCat == null) {
                    return new SearchDataLoader(getContext(), keyword, new HashMap<>(expandedCats));
                } else {
                    return new SearchDataLoader(getContext(), keyword, favCat);
                }
        }

        return null;
    }

    @Override
    protected void onLoadFinished(int id, List<FavObj> data) {
        // The progress bar stays visible only outside search.
        setProgressVisible(!isSearch);

        hideEmptyMessage();

        hasLoaded = true;

        if (isSearch) {
            adapter.setKeyword(keyword);
        }

        ((MyAdapter) adapter).setItems(data, true);

        // The empty message depends on the mode: search, all categories, or a single category.
        if (adapter.isEmpty()) {
            if (id == 1002) {
                showMessage(getString(R.string.msg_no_novel_related), false);
            } else if (favCat == null) {
                showMessage(getString(R.string.msg_no_favs), false);
            } else {
                showMessage(getString(R.string.msg_no_favs_in_cat), false);
            }
        } else if (!isSelectionActive() || PrefsUtils.isRestoreSelectionDisabled(getContext())) {
            return;
        } else if (selectedIds != null && !selectedIds.isEmpty()) {

            ArrayList<Integer> posList = new ArrayList<>(selectedIds.size());

            // The ids go into a SparseBooleanArray for lookup while the rows are scanned in
            // adapter order, and only favorite rows are matched. For example, saved ids 12 and 40
            // with rows [header, fav 12, fav 7, fav 40] give positions [1, 3].
            SparseBooleanArray sparseBooleanArray = new SparseBooleanArray(selectedIds.size());
            for (Integer num : selectedIds) {
                sparseBooleanArray.put(num, true);
            }

            // Cleared before the scan, so the restore is attempted only once per saved set.
            selectedIds = null;

            int count = adapter.getItemCount();

            FavObj obj;
            for (int i = 0; i < count; ++i) {
                obj = adapter.getItem(i);
                if (obj == null) {
                    continue;
                }

                if (!obj.isFavorite) {
                    continue;
                }

                if (sparseBooleanArray.get(obj.favorite._id)) {
                    posList.add(i);
                }
            }

            if (!posList.isEmpty()) {
                ((MyAdapter) adapter).selectPositions(posList);
            }

        }

    }

    /**
     * Changes holder.expanded only when the map has the header's cat_id; otherwise the loader's
     * starting value stays (false for named headers, true for the default header). For example, a
     * map holding only the default id with false collapses the default header and leaves the named
     * ones as they were.
     */
    private static void applyExpandState(FavObj holder, HashMap<String, Boolean> states) {
        if(states.isEmpty()) {
            return;
        }

        if(!states.containsKey(holder.favCat.cat_id)) {
            return;
        }

        holder.expanded = states.get(holder.favCat.cat_id);
    }

    @Override
    protected void onArchiveTaskFinished() {
        MyAdapter a = (MyAdapter) adapter;
        ArrayList<FavObj> items = a.getItems();
        final int count = items.size();

        int firstVis = getFirstVisiblePos();
        if (firstVis - 1 < 0) {
            firstVis = 0;
        }

        int lastVis = getLastVisiblePos();
        if (lastVis + 1 >= count) {
            lastVis = count - 1;
        }

        boolean archived;
        for (int i = firstVis; i <= lastVis; ++i) {
            FavObj obj= items.get(i);
            if (obj == null) {
                continue;
            }

            if (obj.favorite == null) {
                continue;
            }

            // noveldir is filled only when a row is bound, so rows that have never been bound are
            // skipped.
            if (obj.favorite.noveldir == null) {
                continue;
            }

            archived = ZipUtils.isArchive(obj.favorite.noveldir);
            if (obj.favorite.archived == archived) {
                continue;
            }

            adapter.notifyItemChanged(i);
        }


    }

    @Override
    protected void onNovelCacheUpdated(String host, String url) {
        if(isViewDestroyed()) {
            return;
        }

        if (adapter != null && !((MyAdapter) adapter).isEmpty()) {
            FavObj holder = new FavObj();
            holder.isFavorite = true;
            holder.favorite = new Favorite();
            holder.favorite.url = url;
            int idx = ((MyAdapter) adapter).indexOfItem(holder);
            if(idx >= 0) {
                File file = IOUtils.getCoverFile(getContext(), host, url, false);
                PicassoHelper.getInstance(getContext()).invalidate(file);

                adapter.notifyItemChanged(idx);
            }
        }
    }

    /**
     * The stored field and order are used directly as indexes into the two string arrays, so they
     * must stay within those arrays. buildSortClause reads the same two values.
     */
    private void updateSortOrderInfo() {
        PrefsHelper pref = PrefsHelper.getInstance(getContext());
        int field = pref.fav_sort();
        int order = pref.fav_sort_order();
        String[] arFields = getResources().getStringArray(R.array.fav_sorting_options);
        String[] arOrder = getResources().getStringArray(R.array.sorting_order_options);
        String text = getString(R.string.label_sort_order_info, arFields[field], arOrder[order]);
        mSortOrderTv.setText(text);
    }

    /**
     * The ids travel in the dialog's extras and come back in FavCatDialogFrag.Result, which
     * onFavCatSelected handles.
     */
    private void showFavCatDialog(ArrayList<Integer> ids) {
        Bundle b = new Bundle();
        b.putIntegerArrayList("_ids", ids);
        if (favCat != null) {
            b.putString("tw.mivetra.easyreader.EXTRA_FAV_CAT_ID", favCat.cat_id);
        }
        BaseDialogFragment dialog = FavCatDialogFrag.newInstance(favCat != null ? favCat.cat_id : null);
        dialog.setExtras(b);
        dialog.show(getFragmentManager(), getDialogTag());
    }

    /*
     * OnSharePreferenceChangeListener
     */

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        // Only the two sort keys matter here, and they just update the label. onSort starts the
        // reload itself.
        switch (key) {
            case "prefs_fav_sort":
            case "prefs_fav_sort_order":
                updateSortOrderInfo();
                break;

        }
    }

    /*
     * Otto Bus
     */

    @Subscribe
    public void onFavCatSelected(FavCatDialogFrag.Result event) {
        // Only the visible page acts. Ids come from the extras put in showFavCatDialog, and
        // setCategory runs on the executor.
        if (!getUserVisibleHint()) {
            return;
        }

        if (event.favCat != null) {
            Bundle b = event.extras;
            final FavCat c = event.favCat;
            b.getString("tw.mivetra.easyreader.NAME");
            final ArrayList<Integer> items = b.getIntegerArrayList("_ids");

            if (items != null && !items.isEmpty()) {
                NovelApp.getExecutor().execute(() -> new FavoritesHelper(getContext()).setCategory(c.cat_id, items.toArray(new Integer[0])));

                String msg = getString(R.string.msg_add_to_fav_cat_done, event.favCat.name);
                UiUtils.showSnackbar(getView(), msg);
            }
        }

        // Runs even when no category was chosen, so cancelling the dialog also ends the selection.
        resetChoice();

    }

    /**
     * An empty fulltext leaves the view unchanged. An empty subtext sets plain text. Otherwise
     * UiUtils.highlightText marks the matching part.
     */
    public static void setHighlightedText(TextView tv, String fulltext, String subtext) {
        if (TextUtils.isEmpty(fulltext)) {
            return;
        }

        if (TextUtils.isEmpty(subtext)) {
            tv.setText(fulltext, TextView.BufferType.NORMAL);
        } else {
            UiUtils.highlightText(tv, fulltext, subtext);
        }
    }

    /**
     * sortingOption uses the same field numbers as buildSortClause: 3 is added time, 4 is click
     * count and 6 is the recent time. Other options, zero counts and zero recent times leave the
     * text untouched.
     */
    public static void setSortedDetail(TextView tv, Favorite item, int sortingOption) {
        Context c = tv.getContext();
        switch (sortingOption) {
            case 3:
                tv.setText(TimeUtils.format(c, item.added_time));
                break;
            case 4:
                if (item.click_count > 0) {
                    tv.setText(c.getString(R.string.label_click_count, item.click_count));
                }
                break;
            case 6:
                if (item.recent > 0) {
                    String label = TimeUtils.format(c, item.recent);
                    tv.setText(label);
                }
                break;
        }
    }

    /**
     * Does nothing when pages is null. Page index 1 shows only pages; otherwise it shows
     * index/pages, so index 3 with pages "10" gives "3/10".
     */
    public static void setPageIndexText(TextView tv, String host, String pages, String url) {
        Context c = tv.getContext();
        if (pages != null) {
            int pageIdx = PluginsHelper.getInstance(c).getContentURLPageIdx(host, url);
            if (pageIdx == 1) {
                tv.setText(pages);
            } else {
                tv.setText(pageIdx + "/" + pages);
            }
        }
    }

    /**
     * Hidden when covers are turned off. An existing non-empty cover file is loaded. Otherwise the
     * default image is shown, and useBackupCover also starts GetNovelCoverService to fetch one.
     */
    public static void loadCover(ImageView v, Favorite item, boolean useBackupCover) {
        Context c = v.getContext();

        if (!PrefsUtils.isShowCover(c)) {
            v.setVisibility(View.GONE);
            return;
        }

        File file = IOUtils.getCoverFile(c, item.host, item.url, false);
        if (file != null && file.length() != 0 && file.exists()) {
            PicassoHelper.getInstance(c).load(file, v);
        } else {
            PicassoHelper.getInstance(c).loadDefault(v);
            if (useBackupCover) {
                GetNovelCoverService.start(c, item.host, item.name, item.url);
            }
        }

    }

    /**
     * Builds "name (count) marker". For example, "Fantasy" with 5 favorites, collapsed,
     * expandable, outside search gives "Fantasy (5) +". A header without a name gives "(5) -" when
     * expanded. In search only the name is shown.
     */
    public static void setCatTitle(TextView tv, FavCat cat, int count, boolean expanded, boolean isSearch) {
        String title = "";
        if (!TextUtils.isEmpty(cat.name)) {
            title += cat.name + " ";
        }

        if (!isSearch) {
            title += "(" + count + ") ";

            if (PrefsUtils.isFavCatsExpandable(tv.getContext())) {
                title += (expanded ? "-" : "+");
            }
        }

        tv.setText(title);
    }

    /**
     * Builds rows the same way as DataLoader, but only for favorites whose alias, or name when
     * there is no alias, or tag contains the keyword. Headers left without matches are dropped.
     */
    private static class SearchDataLoader extends AbstractAsyncTaskLoader<List<FavObj>> {

        String keyword;
        HashMap<String, Boolean> expandState;
        FavCat favCat;

        /**
         * Grouped search over all categories, using a copy of the expansion map.
         */
        SearchDataLoader(Context context, String keyword, HashMap<String, Boolean> states) {
            super(context);
            this.keyword = keyword;
            expandState = states;
        }

        /**
         * Search limited to one category. expandState stays null, so the expansion steps below
         * skip the default header.
         */
        SearchDataLoader(Context context, String keyword, FavCat favCat) {
            super(context);
            this.keyword = keyword;
            this.favCat = favCat;
        }

        @Override
        public List<FavObj> loadInBackground() {
            // A blank keyword returns null instead of running any query.
            if (keyword == null || keyword.trim().length() == 0) {
                return null;
            }

            final boolean catOption = PrefsUtils.isFavCatsExpandable(getContext());

            HashMap<String, FavObj> tmpFavCats = new HashMap<>();
            List<FavObj> items = new ArrayList<>();

            ContentResolver resolver = getContext().getContentResolver();
            Cursor cursor;
            FavObj defaultFavCat = null;
            int size1 = 0;

            // Add fav cats only no favcat selected
            if (favCat == null) {
                cursor = resolver.query(MyContract.FavCategories.getContentUri(),
                        FavCatsQuery.catColumns, "favcat_deleted=0", null, "name COLLATE NOCASE ASC");

                if (cursor != null) {
                    try {
                        // Every named header starts collapsed with no children. Its expansion
                        // comes from the map only when categories are expandable.
                        while (cursor.moveToNext() && !cursor.isClosed()) {

                            FavObj holder = new FavObj();
                            holder.isFavorite = false;
                            holder.expanded = false;
                            holder.favCat = new FavCat();
                            holder.favCat.cat_id = cursor.getString(0);
                            holder.favCat.name = cursor.getString(1);
                            holder.favCat.hasupdate = false;
                            holder.children = new ArrayList<>(10);

                            items.add(holder);
                            ++size1;

                            if (catOption) {
                                applyExpandState(holder, expandState);
                            }

                            tmpFavCats.put(holder.favCat.cat_id, holder);
                        }
                    } finally {
                        DBUtils.close(cursor);
                    }
                }
            }

            // The default header is added after all the named headers and starts expanded. It
            // collects favorites without a known category.
            defaultFavCat = new FavObj();
            defaultFavCat.isFavorite = false;
            defaultFavCat.expanded = true;
            defaultFavCat.favCat = new FavCat();
            defaultFavCat.favCat.cat_id = "19790320";
            defaultFavCat.favCat.hasupdate = false;
            defaultFavCat.children = new ArrayList<>(10);
            items.add(defaultFavCat);

            if (catOption && expandState != null && !expandState.isEmpty()) {
                applyExpandState(defaultFavCat, expandState);
            }

            String sql = buildSortClause(getContext());

            // The escaped keyword is placed between % wildcards in every LIKE, so it matches
            // anywhere in the text.
            String key = DBUtils.escape(keyword);

            // the name only matches when the favorite has no alias
            String clause = "((name LIKE '%"+key+"%' AND fav_alias IS NULL)"
                    +" OR (fav_alias LIKE '%"+key+"%')"
                    +" OR (tag LIKE '%"+key+"%'))";

            Uri uri = MyContract.Favorites.getContentUri();
            if (favCat == null) {
                cursor = resolver.query(uri, FavsQuery.columns, "fav_deleted=0 AND "+clause, null, sql);
            } else {
                cursor = resolver.query(uri, FavsQuery.columns, "cat_id=? AND fav_deleted=0 AND "+clause,
                        new String[]{favCat.cat_id}, sql);
            }

            if (cursor != null) {
                cursor.getCount();
                try {
                    while (cursor.moveToNext() && !cursor.isClosed()) {

                        FavObj holder = new FavObj();
                        holder.isFavorite = true;
                        holder.favorite = cursorToFavorite(cursor);

                        // A favorite goes under a loaded header when its cat_id matches one.
                        // Favorites with no cat_id, or whose category was deleted or not loaded
                        // (always the case with a single category), fall back to the default
                        // header.
                        if (holder.favorite.cat_id != null) {
                            FavObj catHolder = tmpFavCats.get(holder.favorite.cat_id);
                            if (catHolder != null) {
                                if (holder.favorite.updated) {
                                    catHolder.favCat.hasupdate = true;
                                }
                                catHolder.children.add(holder);
                                continue;
                            }
                        }

                        defaultFavCat.children.add(holder);
                        if (holder.favorite.updated) {
                            defaultFavCat.favCat.hasupdate = true;
                        }

                        // Default children are added to items right away only when the list is
                        // grouped and the default header is expanded. Because that header was
                        // added last, they follow it.
                        if (!catOption || !defaultFavCat.expanded) {
                            continue;
                        }

                        items.add(holder);
                    }
                } finally {
                    DBUtils.close(cursor);
                }
            }

            // Indexes 0 to size1 - 1 are the named headers. Walking them backwards, empty headers
            // are removed and expanded ones get their children inserted right after, without
            // shifting the headers not yet visited.
            if (catOption) {
                FavObj tmp;
                for (int i = size1 - 1; i >= 0; --i) {
                    tmp = items.get(i);
                    if (tmp.children.isEmpty()) {
                        items.remove(i);
                        continue;
                    }

                    if (!tmp.expanded) {
                        continue;
                    }

                    items.addAll(i + 1, tmp.children);
                }

                // A single row left here is the default header with no matches under it, so the
                // list is emptied and the empty message can show.
                if (items.size() == 1 && defaultFavCat.children.isEmpty()) {
                    items.clear();
                } else if (defaultFavCat.children.isEmpty()) {
                    items.remove(defaultFavCat);
                }
            } else {

                // Flat mode drops the default header and lists its favorites directly. Named
                // headers with matches stay as rows.
                if (!defaultFavCat.children.isEmpty()) {
                    items.addAll(defaultFavCat.children);
                }

                items.remove(defaultFavCat);
            }

            // A last pass removes every header row left without children, in either mode.
            if (!items.isEmpty()) {
                FavObj obj;
                for (int i = items.size() - 1; i >= 0; --i) {
                    obj = items.get(i);
                    if (obj.isFavorite) {
                        continue;
                    }

                    if (!obj.children.isEmpty()) {
                        continue;
                    }

                    items.remove(i);
                }
            }
            return items;

        }

    }

    /**
     * The column order fixes the indexes read by cursorToFavorite, so adding or moving a column
     * means changing both.
     */
    interface FavsQuery {

        String[] columns = new String[]{
                "_id", // 0
                "host", // 1
                "name", // 2
                "url", // 3
                "fav_author", // 4
                "lastchaptername", // 5
                "lastchapterurl", // 6
                "tag", // 7
                "added_time",  // 8
                "clickcount", // 9
                "updated", // 10
                "subscribed", // 11
                "completed", // 12
                "cat_id", // 13
                "fav_recent",// 14
                "timestamp",// 15
                "fav_alias" // 16
        };

    }

    /**
     * Indexes 0 and 1 are read by both loaders when they build the headers.
     */
    interface FavCatsQuery {
        String[] catColumns = new String[]{
                "cat_id", // 0
                "name" // 1
        };
    }

    /**
     * The integer flags become true only when they equal exactly 1. noveldir and archived are left
     * unset here and are filled when the row is bound.
     */
    private static Favorite cursorToFavorite(Cursor cursor) {
        Favorite fav = new Favorite();
        fav._id = cursor.getInt(0);
        fav.host = cursor.getString(1);
        fav.name = cursor.getString(2);
        fav.alias = cursor.getString(16);
        fav.url = cursor.getString(3);
        fav.author = cursor.getString(4);
        fav.lastchaptername = cursor.getString(5);
        fav.lastchapterurl = cursor.getString(6);
        fav.tag = cursor.getString(7);
        fav.updated = cursor.getInt(10) == 1;
        fav.subscribed = cursor.getInt(11) == 1;
        fav.completed = cursor.getInt(12) == 1;
        fav.added_time = cursor.getLong(8);
        fav.click_count = cursor.getInt(9);
        fav.cat_id = cursor.getString(13);
        fav.recent = cursor.getLong(14);
        fav.timestamp = cursor.getLong(15);


        return fav;
    }

    /**
     * Updated favorites always come first, then those not completed, then the chosen field, with
     * name as a tiebreaker. For example, field 3 with order 1 gives "updated DESC, completed ASC,
     * added_time COLLATE NOCASE DESC, name COLLATE NOCASE ASC". In field 1 the tag test is 0 for
     * tagged rows, so untagged rows sort last.
     */
    private static String buildSortClause(Context context) {
        PrefsHelper pref = PrefsHelper.getInstance(context);
        int sortField = pref.fav_sort();
        String sortOption = pref.fav_sort_order() == 0 ? " COLLATE NOCASE ASC" : " COLLATE NOCASE DESC";
        String clause = "updated DESC, completed ASC, ";

        switch (sortField) {

            case 0:
                clause += "name" + sortOption;
                break;

            case 1:
                clause += "tag IS NULL OR tag='', tag" + sortOption + ", name COLLATE NOCASE ASC";
                break;

            case 2:
                clause += "host" + sortOption + ", name COLLATE NOCASE ASC";
                break;

            case 3:
                clause += "added_time" + sortOption + ", name COLLATE NOCASE ASC";
                break;

            case 4:
                clause += "clickcount" + sortOption + ", name COLLATE NOCASE ASC";
                break;

            case 5:
                clause += "fav_author" + sortOption + ", name COLLATE NOCASE ASC";
                break;

            case 6:
                clause += "fav_recent" + sortOption + ", name COLLATE NOCASE ASC";
                break;
        }

        return clause;
    }

    private static class DataLoader extends AbstractAsyncTaskLoader<List<FavObj>> {

        HashMap<String, Boolean> expandState;
        boolean delayResult;
        FavCat favCat;

        /**
         * Grouped list over all categories. delay asks for a short pause before the result is
         * returned.
         */
        DataLoader(Context context, HashMap<String, Boolean> states, boolean delay) {
            super(context);
            expandState = states;
            delayResult = delay;
        }

        /**
         * Single-category list: no expansion map and no delay.
         */
        DataLoader(Context context, FavCat fcat) {
            super(context);
            favCat = fcat;
            delayResult = false;
        }

        /**
         * Builds rows like SearchDataLoader without the keyword filter. Named headers with no
         * favorites are kept, so empty categories still show with a count of 0.
         */
        @Override
        public List<FavObj> loadInBackground() {

            HashMap<String, FavObj> tmpFavCats = new HashMap<>();

            List<FavObj> items = new ArrayList<>();

            final boolean catOption = PrefsUtils.isFavCatsExpandable(getContext());

            FavObj defaultFavCat;

            ContentResolver resolver = getContext().getContentResolver();
            Cursor cursor;

            int size1 = 0;

            // Add fav cats only no favcat selected
            if (favCat == null) {
                cursor = resolver.query(MyContract.FavCategories.getContentUri(),
                        FavCatsQuery.catColumns, "favcat_deleted=0", null, "name COLLATE NOCASE ASC");

                if (cursor != null) {
                    try {
                        while (cursor.moveToNext() && !cursor.isClosed()) {

                            FavObj holder = new FavObj();
                            holder.isFavorite = false;
                            holder.expanded = false;
                            holder.favCat = new FavCat();
                            holder.favCat.cat_id = cursor.getString(0);
                            holder.favCat.name = cursor.getString(1);
                            holder.favCat.hasupdate = false;
                            holder.children = new ArrayList<>(10);

                            items.add(holder);
                            ++size1;

                            if (catOption) {
                                applyExpandState(holder, expandState);
                            }

                            tmpFavCats.put(holder.favCat.cat_id, holder);
                        }
                    } finally {
                        DBUtils.close(cursor);
                    }
                }
            }

            defaultFavCat = new FavObj();
            defaultFavCat.isFavorite = false;
            defaultFavCat.expanded = true;
            defaultFavCat.favCat = new FavCat();
            defaultFavCat.favCat.cat_id = "19790320";
            defaultFavCat.favCat.hasupdate = false;
            defaultFavCat.children = new ArrayList<>(10);
            items.add(defaultFavCat);

            if (catOption && expandState != null && !expandState.isEmpty()) {
                applyExpandState(defaultFavCat, expandState);
            }

            String sql = buildSortClause(getContext());

            if (favCat == null) {
                cursor = resolver.query(MyContract.Favorites.getContentUri(), FavsQuery.columns, "fav_deleted=0", null, sql);
            } else {
                cursor = resolver.query(MyContract.Favorites.getContentUri(), FavsQuery.columns, "fav_deleted=0 AND cat_id=?",
                        new String[]{favCat.cat_id}, sql);
            }

            if (cursor != null) {
                cursor.getCount();
                try {
                    while (cursor.moveToNext() && !cursor.isClosed()) {

                        FavObj holder = new FavObj();
                        holder.isFavorite = true;
                        holder.favorite = cursorToFavorite(cursor);

                        if (holder.favorite.cat_id != null) {
                            FavObj catHolder = tmpFavCats.get(holder.favorite.cat_id);
                            if (catHolder != null) {
                                if (holder.favorite.updated) { // the category shows an update if one of its favorites has one
                                    catHolder.favCat.hasupdate = true;
                                }
                                catHolder.children.add(holder);
                                continue;
                            }
                        }

                        defaultFavCat.children.add(holder);
                        if (holder.favorite.updated) {
                            defaultFavCat.favCat.hasupdate = true;
                        }

                        if (!catOption || !defaultFavCat.expanded) {
                            continue;
                        }

                        items.add(holder);
                    }

                } finally {
                    DBUtils.close(cursor);
                }
            }

            // Walks the named headers backwards and inserts each expanded header's children right
            // after it. Empty headers stay in the list.
            if (catOption) {
                FavObj tmp;
                for (int i = size1 - 1; i >= 0; --i) {
                    tmp = items.get(i);
                    if (!tmp.expanded) {
                        continue;
                    }

                    if (tmp.children.isEmpty()) {
                        continue;
                    }

                    items.addAll(i + 1, tmp.children);
                }

                // Same rule as in the search loader. A lone default header without children
                // empties the list, and a default header without children is dropped.
                if (items.size() == 1 && defaultFavCat.children.isEmpty()) {
                    items.clear();
                } else if (defaultFavCat.children.isEmpty()) {
                    items.remove(defaultFavCat);
                }
            } else {

                if (!defaultFavCat.children.isEmpty()) {
                    items.addAll(defaultFavCat.children);
                }

                items.remove(defaultFavCat);
            }

            // Sleeps 250 ms only when the adapter was empty when this loader was created.
            if (delayResult) {
                SystemClock.sleep(250);
            }

            return items;
        }
    }

    @Override
    public void onSearchQueryChanged(String query, boolean submit) {
        if (submit) {
            return;
        }

        searchHandler.removeMessages(2);
        keyword = query;
        if (TextUtils.isEmpty(keyword)) {
            hideEmptyMessage();
            adapter.clear();
            adapter.setKeyword(null);
        } else {
            Message msg = searchHandler.obtainMessage(2, query);
            searchHandler.sendMessageDelayed(msg, 500);
        }
    }

    /**
     * Tied to the looper of the thread that creates the fragment. Messages 1 and 2 both trigger a
     * load, and everything is ignored once the view is destroyed.
     */
    @SuppressLint("HandlerLeak")
    private final Handler searchHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (isViewDestroyed()) {
                return;
            }

            switch (msg.what) {
                case 1:
                case 2:
                    getLoaderManager().b(loaderId, null, FavsFragNew.this);
                    break;
            }
        }
    };

    /**
     * One list row. It is either a favorite, with isFavorite and favorite set, or a category
     * header with favCat, expanded and children. A header's children are the same row objects that
     * get inserted into the adapter when it expands.
     */
    static class FavObj {
        boolean isFavorite;
        boolean expanded;
        Favorite favorite;
        FavCat favCat;
        ArrayList<FavObj> children;

        /**
         * Rows of different kinds never match. Otherwise only favorite or favCat is compared, so a
         * probe filled with only a url or a cat_id finds the real row through indexOfItem.
         */
        @Override
        public boolean equals(Object o) {
            if(!(o instanceof FavObj)) {
                return false;
            }

            FavObj other = (FavObj) o;
            if(isFavorite != other.isFavorite) {
                return false;
            }

            if(isFavorite) {
                return other.favorite.equals(favorite);
            } else {
                return other.favCat.equals(favCat);
            }

        }
    }

    /**
     * MyAdapter for FavsFragNew
     */
    static class MyAdapter extends MyRecyclerAdapter<FavObj, MyRecyclerViewHolder<FavObj>> {

        String keyword = null;

        /**
         * Favorite _ids whose cover request was already made by this adapter. shouldShowCover
         * reads and marks it.
         */
        SparseBooleanArray coverShown = new SparseBooleanArray();

        MyAdapter() {
            super(false);
        }

        /**
         * A non-zero type from MyRecyclerAdapter wins. Otherwise headers get 4, and favorites and
         * null items get 3.
         */
        @Override
        public int getItemViewType(int position) {
            int type = super.getItemViewType(position);
            if (type != 0) {
                return type;
            }

            FavObj obj = getItem(position);
            if (obj == null) {
                return 3;
            }

            if (!obj.isFavorite) {
                return 4;
            }

            return 3;
        }

        @Override
        protected boolean isFavItemType(int type) {
            return getItemViewType(type) == 3;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        /**
         * Both row kinds post their touch delegate to the more button's queue, then fill their
         * data binding and apply it immediately with executePendingBindings.
         */
        @Override
        protected void bindViewHolder(MyRecyclerViewHolder<FavObj> holder, FavObj item, int position) {
            Context c = holder.getContext();

            if (item == null) {
                return;
            }

            int type = getItemViewType(position);
            switch (type) {

                case 3: // favorite
                    ViewHolder h = (ViewHolder) holder;

                    h.more.post(h.touchDelegate);

                    ListItemFavBinding binding = DataBindingUtil.getBinding(holder.itemView);
                    binding.setFav(item.favorite);
                    binding.setKeyword(keyword);
                    binding.setSortOption(PrefsHelper.getInstance(c).fav_sort());
                    binding.setGetCover(shouldShowCover(c, item.favorite._id));

                    // cache the novel folder path
                    String folder = PrefsHelper.getInstance(c).dLFolder();
                    if(item.favorite.noveldir == null) {
                        item.favorite.noveldir = IOUtils.getNovelDir(c, folder, item.favorite.host, item.favorite.name, item.favorite.url);
                    }
                    // The archived flag is recomputed on every bind, and onArchiveTaskFinished
                    // compares against it to find rows to redraw.
                    item.favorite.archived = ZipUtils.isArchive(item.favorite.noveldir);
                    binding.setArchived(item.favorite.archived);

                    binding.executePendingBindings();

                    break;

                case 4:
                    FavCatViewHolder fcH = (FavCatViewHolder) holder;
                    fcH.more.post(fcH.touchDelegate);

                    ListItemFavCatBinding binding2 = DataBindingUtil.getBinding(holder.itemView);
                    binding2.setCat(item.favCat);
                    binding2.setCount(item.children.size());
                    binding2.setExpanded(item.expanded);
                    // Always FALSE here, so header titles in this adapter are built as they are
                    // outside search.
                    binding2.setIsSearch(Boolean.FALSE);
                    binding2.executePendingBindings();
                    break;

            }
        }

        @Override
        protected MyRecyclerViewHolder<FavObj> onCreateItemViewHolder(ViewGroup parent, int pos) {
            ViewDataBinding binding;
            ViewHolder h;

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The parameter is the view type. 3 gets the favorite layout, and every other type
            // gets the category layout.
            switch (pos) {
                case 3:
                    binding = DataBindingUtil.inflate(inflater, R.layout.list_item_fav, parent, false);
                    h = new ViewHolder(binding.getRoot());
                    return h;
                default:
                    binding = DataBindingUtil.inflate(inflater, R.layout.list_item_fav_cat, parent, false);
                    return new FavCatViewHolder(binding.getRoot());
            }
        }

        /**
         * Returns true only when covers are shown, get_cover is enabled, and this is the first
         * bind of that id. The id is marked even when the preferences are off, so with id 5 and
         * both preferences on, the first bind gives true and every later bind gives false.
         */
        private boolean shouldShowCover(Context c, int favid) {
            boolean enabled = false;
            if (PrefsUtils.isShowCover(c)) {
                enabled = PrefsHelper.getInstance(c).get_cover();
            }

            boolean prevShown = coverShown.get(favid, false);
            coverShown.put(favid, true);

            return enabled && !prevShown;
        }

    }

    /**
     * Header row holder. Only the more button gets a click listener, and a header never matches an
     * item for selection.
     */
    static class FavCatViewHolder extends MyRecyclerViewHolder<FavObj> {

        @Bind(R.id.title)
        TextView title;

        @Bind(R.id.icon_update)
        View update;

        @Bind(R.id.more_options)
        View more;

        TouchDelegateRunnable touchDelegate;

        /**
         * more is used right after super(v), so its binding must already be in place by then.
         */
        FavCatViewHolder(View v) {
            super(v);

            more.setOnClickListener(this);
            touchDelegate = new TouchDelegateRunnable(more);
        }

        /**
         * The more button posts a PopupEvent outside selection mode and consumes the click in
         * either case.
         */
        @Override
        protected boolean onViewClick(View v) {
            int id = v.getId();

            switch (id) {
                case R.id.more_options:
                    if (!isSelectionMode()) {
                        BusHelper.getInstance().post(new PopupEvent(getPosition(), v));
                    }
                    return true;
            }

            return false;
        }

        @Override
        protected boolean matchesItem(int pos, FavObj item) {
            return false;
        }
    }

    /**
     * Favorite row holder. Besides the row click, the cover and the more button each take their
     * own clicks.
     */
    static class ViewHolder extends MyRecyclerViewHolder<FavObj> {

        @Bind(R.id.sitename)
        TextView site;

        @Bind(R.id.lastchapter)
        TextView lastchapter;

        @Bind(R.id.tag)
        TextView tag;

        @Bind(R.id.icon_subscribe)
        View subscribed;

        @Bind(R.id.icon_read)
        View readdone;

        @Bind(R.id.subtitle1)
        TextView subtitle1;

        @Bind(R.id.author)
        TextView author;

        @Bind(R.id.cover)
        ImageView cover;

        @Bind(R.id.title)
        TextView title;

        @Bind(R.id.icon_update)
        View update;

        @Bind(R.id.more_options)
        View more;

        TouchDelegateRunnable touchDelegate;

        public ViewHolder(View v) {
            super(v);
            more.setOnClickListener(this);

            touchDelegate = new TouchDelegateRunnable(more);

            // tapping the cover toggles the selection of the item
            cover.setOnClickListener(this);
        }

        /**
         * Favorite rows can be selected. Header rows use the base class default.
         */
        @Override
        protected boolean isSelectable() {
            return true;
        }

        /**
         * Tapping the cover flips the activated state first. In selection mode it then posts a
         * ClickEvent; otherwise it posts a LongClickEvent, carrying the new state, to start a
         * selection.
         */
        @Override
        protected boolean onViewClick(View v) {

            int id = v.getId();

            switch (id) {

                case R.id.cover:
                    boolean flag = !itemView.isActivated();
                    itemView.setActivated(flag);
                    if (isSelectionMode()) {
                        BusHelper.getInstance().post(new ClickEvent(getPosition(), flag));
                    } else {
                        BusHelper.getInstance().post(new LongClickEvent(getPosition(), flag));
                    }
                    return true;

                case R.id.more_options:
                    if (!isSelectionMode()) {
                        BusHelper.getInstance().post(new PopupEvent(getPosition(), v));
                    }
                    return true;

                default:
                    return false;
            }

        }
    }


}
