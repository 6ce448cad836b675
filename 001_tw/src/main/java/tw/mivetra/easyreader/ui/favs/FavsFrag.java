/*
 * Shows saved favourite novels and their categories in one list: the top level, a single
 * category's content, or search matches, chosen from the arguments read in onCreate. Data comes
 * from FavsFragViewModel: observeViewModel routes its live data into onFavsLoaded and the other
 * handlers, and user actions such as search, sort, category add, rename, move and clear go back as
 * view-model calls. Dialog results arrive through the overridden onConfirmResult and onEditResult,
 * and through the @Subscribe methods onSort and onFavCatSelected, which receive events only
 * between onResume and onPause. Selected novel ids kept in pendingIds survive a state save and are
 * turned back into adapter selections once items load.
 */
package tw.mivetra.easyreader.ui.favs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import butterknife.Bind;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavCat;
import tw.mivetra.easyreader.data.FavObj;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.databinding.ListItemFavBinding;
import tw.mivetra.easyreader.databinding.ListItemFavCatBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.LongClickEvent;
import tw.mivetra.easyreader.models.event.PopupEvent;
import tw.mivetra.easyreader.picasso.PicassoHelper;
import tw.mivetra.easyreader.service.CheckNovelUpdateService;
import tw.mivetra.easyreader.service.GetNovelCoverService;
import tw.mivetra.easyreader.ui.BaseDialogFragment;
import tw.mivetra.easyreader.ui.BaseNovelListFrag;
import tw.mivetra.easyreader.ui.MySearchable;
import tw.mivetra.easyreader.ui.NovelSiteSearchActivity;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.ui.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.dialog.EditDialog;
import tw.mivetra.easyreader.ui.dialog.SortDialog;
import tw.mivetra.easyreader.ui.mynovels.MyNovelsFrag;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapter;
import tw.mivetra.easyreader.ui.widget.MyRecyclerViewHolder;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.ZipUtils;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;

public class FavsFrag extends BaseNovelListFrag<List<FavObj>, FavsFrag.MyAdapter>
        implements MySearchable, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request codes tag each dialog so that its result is routed to the matching case in onSort,
     * onConfirmResult or onEditResult. The choice dialog opened from the row menu passes 1005
     * inline instead.
     */
    private static final int REQUEST_FAV_SORT = 1001;
    private static final int REQUEST_FAV_ORDER = 1002;
    private static final int REQUEST_SHOW_NAME = 1003;
    private static final int REQUEST_NEW_CAT = 1002;
    private static final int REQUEST_EXTRACT = 1014;
    private static final int REQUEST_CLEAR_CATS = 3003;

    /**
     * Filled by updateSortOrderInfo with the current sort field and direction; hidden in search
     * mode.
     */
    @Bind(R.id.sort_order_info)
    TextView mSortOrderTv;

    // the fav novel id list read from bundle
    private ArrayList<Integer> pendingIds = null;
    /**
     * Category whose content this instance lists; null means the top-level list. This changes the
     * empty message, hides the new-category and expand/collapse menu items when set, and narrows
     * update checks to this category.
     */
    private FavCat favCat = null;
    /**
     * When true, the fragment lists search matches. It then has no options menu, hides the sort
     * line and the progress indicator, and hides the update-check item in category popups.
     */
    private boolean isSearch = false;
    /**
     * Current search text, from the arguments or from onSearchTextChanged. openFavCat passes it on
     * so that the opened category screen keeps the same filter.
     */
    private String keyword = null;

    /**
     * Opens the category picker for the given favourite ids. The ids travel in the dialog's data
     * under "_ids" and come back to onFavCatSelected, which moves them into the picked category.
     * The current category id, when there is one, goes both to newInstance and into the bundle.
     */
    private void showAddToCatDialog(ArrayList<Integer> ids) {
        Bundle args = new Bundle();
        args.putIntegerArrayList("_ids", ids);
        if (favCat != null) {
            args.putString("tw.mivetra.easyreader.EXTRA_FAV_CAT_ID", favCat.catId);
        }
        BaseDialogFragment dlg = FavCatDialogFrag
                .newInstance(favCat != null ? favCat.catId : null);
        dlg.setData(args);
        // getParentFragmentManager needs the fragment to be attached, so the dialog is shown only
        // while isAdded() is true.
        if (isAdded()) {
            dlg.show(getParentFragmentManager(), getDialogTag());
        }
    }

    /**
     * Handles a category row's popup menu. The three handled items consume the click and return
     * true; any other item returns false.
     */
    private boolean onCatMenuItemClicked(FavCat cat, MenuItem menuItem) {
        Bundle data;

        switch (menuItem.getItemId()) {
            case R.id.menu_check_update:
                // A false return from the service start call shows the checking-now toast instead.
                if (!CheckNovelUpdateService.startManualCheckForCat(getContext(), cat.catId)) {
                    UiUtils.showToast(getContext(), R.string.msg_checking_novel_update_now);
                }
                return true;
            case R.id.menu_edit:
                // The old name and the category id ride in the dialog data, so onEditResult can
                // ignore an unchanged name and rename the category by id.
                data = new Bundle();
                data.putString("_name", cat.name); // old name
                data.putString("_cat_id", cat.catId);
                if (isAdded()) {
                    EditDialog dlg = new EditDialog(REQUEST_SHOW_NAME, data);
                    String hint = getString(R.string.label_hint_fav_category);
                    dlg.show(getParentFragmentManager(), cat.name, hint);
                }
                return true;
            case R.id.menu_remove:
                // The id stored under "_favcats" is read back in onConfirmResult, which clears
                // that category's favourites on a positive answer. The 1 fills the count in the
                // message.
                data = new Bundle();
                data.putString("_favcats", cat.catId);
                String msg = getString(R.string.msg_remove_selected_fav_cats, 1);
                if (isAdded()) {
                    ConfirmDialog dlg = new ConfirmDialog(REQUEST_CLEAR_CATS, data);
                    dlg.show(getParentFragmentManager(), msg);
                }
                return true;
        }
        return false;
    }

    /**
     * Handles a novel row's popup menu. Each case hands the row's host, name, url or id to a
     * helper and consumes the click; unknown items return false.
     */
    private boolean onFavMenuItemClicked(Favorite f, MenuItem menuItem) {
        Bundle data;

        switch (menuItem.getItemId()) {
            case R.id.menu_intro:
                openNovelIntro(f.host, f.name, f.url);
                return true;
            case R.id.menu_search_others:
                showSearchOtherSitesDialog(f.host, f.name);
                return true;
            case R.id.menu_tag:
                showTagOptions(f.id, f.tag);
                return true;
            case R.id.menu_check_update:
                if (!CheckNovelUpdateService.startManualCheck(getContext(), f.id)) {
                    UiUtils.showToast(getContext(), R.string.msg_checking_novel_update_now);
                }
                return true;
            case R.id.menu_clear_last_chapter:
                confirmRemoveLastReadLog(f.id);
                return true;
            case R.id.menu_download:
                openWebNovelForDownload(f.host, f.name, f.url, f.id);
                return true;
            case R.id.menu_unfaved:
                confirmUnfavorite(new FavData(f.id, f.host, f.name, f.url));
                return true;
            case R.id.menu_more:
                // The four edit and archive entries are inserted at indexes 0 to 3, ahead of the
                // novel_more_options array. For example, a two-item array gives six entries, with
                // the array's first item at index 4.
                String[] options = getResources().getStringArray(R.array.novel_more_options);
                List<String> list = new ArrayList<>(options.length + 2);
                list.addAll(Arrays.asList(options));
                list.add(0, getString(R.string.menu_edit_author));
                list.add(1, getString(R.string.menu_edit_cover));
                list.add(2, getString(R.string.menu_edit_title));
                list.add(3, getString(R.string.menu_archive));
                data = new Bundle();
                data.putString("_name", f.name);
                data.putString("_url", f.url);
                data.putString("_host", f.host);
                data.putBoolean("_fav", true);
                data.putString("_author", f.author);
                data.putString("_title", f.getAlias());
                data.putInt("_favid", f.id);
                if (isAdded()) {
                    ChoiceDialog dlg = new ChoiceDialog(1005, data);
                    dlg.show(getParentFragmentManager(), list.toArray(new String[0]));
                }
                return true;
        }
        return false;
    }

    /**
     * Receives each item list from the view model. It puts the list into the adapter, picks an
     * empty message for the current mode, turns saved ids back into a selection, then finishes any
     * pending restore. A null list returns right after setItems and before hideProgress, so the
     * progress indicator stays on.
     */
    private void onFavsLoaded(List<FavObj> favs) {
        setProgressVisible(!isSearch);

        // The old empty message is hidden before new items arrive, so it cannot stay over fresh
        // rows.
        hideEmptyMessage();
        adapter.setItems(favs, true);
        if (favs == null) {
            return;
        }
        hideProgress();
        String msg;
        // The empty message depends on the mode: search gets the no-related-novel text, the top
        // level gets the no-favourites text with the second argument true, and a category gets the
        // empty-category text.
        if (adapter.isEmpty()) {
            if (isSearch) {
                msg = getString(R.string.msg_no_novel_related);
                showEmptyMessage(msg, false);
            } else if (favCat == null) {
                msg = getString(R.string.msg_no_favs);
                showEmptyMessage(msg, true);
            } else {
                msg = getString(R.string.msg_no_favs_in_cat);
                showEmptyMessage(msg, false);
            }
        } else if (isSelectionRestorable() && !PrefsUtils.isUnselectedAfterOp(getContext())) {
            // the adapter.setItems above is always put before here
            if (pendingIds != null && !pendingIds.isEmpty()) {
                // The ids go into a SparseBooleanArray, so each row's check is a single lookup.
                // For example, pendingIds [7, 12] selects the rows whose Favorite id is 7 or 12.
                // Category rows and null items are skipped.
                ArrayList<Integer> positions = new ArrayList<>(pendingIds.size());
                SparseBooleanArray map = new SparseBooleanArray(pendingIds.size());
                for (int id : pendingIds) {
                    map.put(id, true);
                }
                pendingIds = null; // null it since we got the ids
                FavObj obj;
                Favorite f;
                int last = adapter.getLastDataPosition();
                for (int i = 0; i < last; i++) {
                    obj = adapter.getItem(i);
                    if (obj == null) {
                        continue;
                    }
                    if (obj.isCat()) {
                        continue;
                    }
                    f = (Favorite) obj;
                    if (map.get(f.id)) {
                        positions.add(i);
                    }
                }
                // The adapter selection is replaced only when at least one id still matched a row.
                if (!positions.isEmpty()) {
                    adapter.setSelectedPositions(positions);
                }
            }
        }

        // The restore step runs only after the new items are in the adapter.
        if (isRestoring()) {
            doRestore();
        }
    }

    /**
     * Bound to the view model's scroll event; every emission triggers a full data refresh.
     */
    private void onRefreshRequested(Void v) {
        refreshData();
    }

    /**
     * Only stores the keyword in the adapter; rows show the new highlight when they are next
     * bound.
     */
    private void onHighlightChanged(String keyword) {
        adapter.setHighlight(keyword);
    }

    /**
     * Opens the category in its own FavsActivity. The category goes as JSON, with the current
     * keyword and search flag, under the same keys that onCreate reads from the arguments.
     */
    private void openFavCat(FavCat cat) {
        if (cat == null) {
            return;
        }

        Intent i = new Intent(getContext(), FavsActivity.class);
        i.putExtra("tw.mivetra.easyreader.EXTRA_FAV_CAT", cat.toJson());
        i.putExtra("tw.mivetra.easyreader.EXTRA_KEYWORD", keyword);
        i.putExtra("tw.mivetra.easyreader.EXTRA_IS_SEARCH", isSearch);
        startActivity(i);
    }

    /**
     * Bound to the view model's settings-changed event; reloads the list.
     */
    private void onReloadFinished(Void v) {
        reload();
    }

    /**
     * A fresh view model and factory are built on each call. ViewModelProvider still returns the
     * instance already stored for this fragment when one exists, so the factory's object is used
     * only the first time and repeated calls reach the same view model.
     */
    private FavsFragViewModel getViewModel() {
        FavsFragViewModel vmo = new FavsFragViewModel(getContext(), getArguments());
        ViewModelProviderFactory factory = new ViewModelProviderFactory(vmo);
        return new ViewModelProvider(this, factory).get(FavsFragViewModel.class);
    }

    /**
     * Builds a category header: the name, then, outside search, the count in parentheses and, when
     * categories open by default, "-" for expanded or "+" for collapsed. For example, name "Done"
     * with 5 items, expanded, gives "Done (5) -", and an empty name gives "(5) -". In search mode
     * only the name (plus a trailing space) is shown.
     */
    public static void setCatCountText(TextView v, FavCat cat, int size, boolean expand,
                                       boolean search) {
        String title = "";
        if (!TextUtils.isEmpty(cat.name)) {
            title = cat.name + " ";
        }
        if (!search) {
            title += "(" + size + ") ";
            if (PrefsUtils.isFavCatOpenByDefault(v.getContext())) {
                title += expand ? "-" : "+";
            }
        }
        v.setText(title);
    }

    /**
     * Shows the last chapter name, prefixed with the page index when the plugin reports a page
     * other than 1. For example, page 3 and "Ch 10" give "3/Ch 10". A null name leaves the text
     * unchanged.
     */
    public static void setLastChapterText(TextView v, String host, String name, String url) {
        Context ctx = v.getContext();
        if (name != null) {
            int page = PluginsHelper.getInstance(ctx).getContentURLPageIdx(host, url);
            String output = (page != 1) ? page + "/" + name : name;
            v.setText(output);
        }
    }

    /**
     * The sort argument is the favourites sort index from preferences. For any other value, or a
     * zero click count or timestamp in cases 4 and 6, the text is not set.
     */
    public static void setSortedInfoText(TextView v, Favorite f, int sort) {
        Context ctx = v.getContext();
        switch (sort) {
            case 3:
                // sorted by added time
                v.setText(TimeUtils.formatTimestamp(ctx, f.addedTime));
                break;
            case 4:
                // sorted by click count
                if (f.clickCount > 0) {
                    String text = ctx.getString(R.string.label_click_count, f.clickCount);
                    v.setText(text);
                }
                break;
            case 6:
                // sorted by recent reading
                if (f.recentTimestamp > 0) {
                    v.setText(TimeUtils.formatTimestamp(ctx, f.recentTimestamp));
                }
                break;
        }
    }

    /**
     * Loads a novel's cover. When covers are turned off the view is hidden. Otherwise the cached
     * file is used if it exists and is non-empty, and a placeholder is shown if not. A background
     * download starts only in the placeholder case and only when download is true.
     */
    public static void loadCover(ImageView v, Favorite f, boolean download) {
        Context ctx = v.getContext();
        if (!PrefsUtils.isShowCover(ctx)) {
            v.setVisibility(View.GONE);
            return;
        }

        // load the cover here

        boolean ret = false;
        File file = IOUtils.getCoverFile(ctx, f.host, f.url, false);
        if (file != null && file.length() != 0 && file.exists()) {
            ret = true;
            PicassoHelper.getInstance(ctx).loadCoverFile(file, v);
        } else {
            PicassoHelper.getInstance(ctx).showNoCover(v);
        }

        if (!ret && download) {
            // download the cover
            GetNovelCoverService.startCoverDownload(ctx, f.host, f.name, f.url);
        }
    }

    /**
     * Empty text returns without touching the view. An empty keyword sets plain text; otherwise
     * UiUtils marks the keyword inside the text.
     */
    public static void setHighlightedText(TextView v, String text, String keyword) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (TextUtils.isEmpty(keyword)) {
            v.setText(text, TextView.BufferType.NORMAL);
        } else {
            UiUtils.highlightText(v, text, keyword);
        }
    }

    /**
     * Both preference values index the string arrays directly, so they must stay within the
     * arrays' sizes. For example, sort 3 and order 0 show sorts[3] and orders[0] in the label.
     * This is called from onViewCreated and whenever either sort key changes.
     */
    private void updateSortOrderInfo() {
        PrefsHelper prefs = PrefsHelper.getInstance(getContext());
        int sort = prefs.fav_sort();
        int order = prefs.fav_sort_order();

        String[] sorts = getResources().getStringArray(R.array.fav_sorting_options);
        String[] orders = getResources().getStringArray(R.array.sorting_order_options);
        String info = getString(R.string.label_sort_order_info, sorts[sort], orders[order]);
        mSortOrderTv.setText(info);
    }

    /**
     * Observers use the view lifecycle owner, so LiveData drops them when the view is destroyed.
     * Each onViewCreated then adds exactly one fresh set.
     */
    private void observeViewModel() {
        getViewModel().getItems2()
                .observe(getViewLifecycleOwner(), this::onFavsLoaded);
        getViewModel().getScrollEvent()
                .observe(getViewLifecycleOwner(), this::onRefreshRequested);
        getViewModel().getSearchKeyword()
                .observe(getViewLifecycleOwner(), this::onHighlightChanged);
        getViewModel().getCatClickEvent()
                .observe(getViewLifecycleOwner(), this::openFavCat);
        getViewModel().getSettingsChangedEvent()
                .observe(getViewLifecycleOwner(), this::onReloadFinished);
    }

    /**
     * Passes b to the parent's setActionModeActive: false when this list's action mode is created,
     * true when it is destroyed. Any parent fragment other than a MyNovelsFrag would fail the
     * cast.
     */
    private void notifyParentActionMode(boolean b) {
        Fragment frag = getParentFragment();
        if (frag != null) {
            ((MyNovelsFrag) frag).setActionModeActive(b);
        }
    }

    /**
     * Handles a refresh request. The base class runs with offline false and the refresh indicator
     * stops at once. With items present, an update check starts for all favourites at the top
     * level, or only for the current category inside one. An empty list does nothing more.
     */
    @Override
    protected void onUpdateRequested(boolean offline) {
        super.onUpdateRequested(false);

        stopRefreshing();
        if (adapter.isEmpty()) {
            return;
        }
        if (favCat == null) {
            if (!CheckNovelUpdateService.startCheck(getContext(), true)) {
                UiUtils.showToast(getContext(), R.string.msg_checking_novel_update_now);
            }
        } else {
            if (!CheckNovelUpdateService.startManualCheckForCat(getContext(), favCat.catId)) {
                UiUtils.showToast(getContext(), R.string.msg_checking_novel_update_now);
            }
        }
    }

    @Override
    protected void createAdapter() {
        // The fragment registers itself as the adapter's selection listener.
        adapter = new MyAdapter();
        adapter.setOnItemSelectedListener(this);
    }

    @Override
    public void onSearchTextChanged(String text, boolean ended) {
        if (ended) {
            return;
        }

        keyword = text;
        getViewModel().search(keyword);
    }

    /**
     * Opens the site search screen with EXTRA_SEARCH_ALL set.
     */
    @Override
    public void onSearchAllClicked(View v) {
        Intent i = new Intent(getContext(), NovelSiteSearchActivity.class);
        i.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_ALL", true);
        startActivity(i);
    }

    @Override
    protected boolean onCreateActionModeMenu(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.actionbar_favs, menu);
        notifyParentActionMode(false);
        return true;
    }

    @Override
    protected void onDestroyActionMode() {
        notifyParentActionMode(true);
    }

    /**
     * Runs a bulk action on the selected rows. Each case collects data from the selected Favorite
     * rows, skipping nulls and category rows. If nothing qualifies, the case ends the action mode
     * itself; otherwise it hands the list to a confirm or worker helper and leaves the mode open.
     * Unhandled items go to the base class.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        Context ctx = getContext();
        // clear the pending ids to avoid restoring the selections unexpected
        pendingIds = null;
        switch (id) {
            case R.id.menu_subscribe:
            case R.id.menu_unsubscribe:
                // Only novels whose subscribed state differs from the chosen one are collected.
                // For example, choosing subscribe with three selected rows, one already
                // subscribed, passes two ids.
                boolean sub = id == R.id.menu_subscribe;
                ArrayList<Integer> srcPositions = adapter.getSelectedPositions();
                ArrayList<Integer> ids = new ArrayList<>(srcPositions.size());
                FavObj obj;
                Favorite f;
                for (Integer idx : srcPositions) {
                    obj = adapter.getItem(idx);
                    if (obj == null) {
                        continue;
                    }
                    if (obj.isCat()) {
                        continue;
                    }
                    f = (Favorite) obj;
                    if (f.isSubscribed() != sub) {
                        ids.add(f.id);
                    }
                }
                if (ids.isEmpty()) {
                    mode.finish();
                    return true;
                }
                if (sub) {
                    hideSelectedNovels(ids);
                } else {
                    unhideSelectedNovels(ids);
                }
                return true;
            case R.id.menu_read_done:
            case R.id.menu_reading_yet:
                boolean ended = id == R.id.menu_read_done;

                srcPositions = adapter.getSelectedPositions();
                // Unlike the other cases, these ids go into pendingIds. onSaveInstanceState saves
                // them and onFavsLoaded turns them back into a selection after the list reloads.
                pendingIds = new ArrayList<>(srcPositions.size());
                for (Integer idx : srcPositions) {
                    obj = adapter.getItem(idx);
                    if (obj == null) {
                        continue;
                    }
                    if (obj.isCat()) {
                        continue;
                    }
                    f = (Favorite) obj;
                    if (f.isCompleted() != ended) {
                        pendingIds.add(f.id);
                    }
                }
                if (pendingIds.isEmpty()) {
                    mode.finish();
                    return true;
                }
                if (ended) {
                    hideSelectedLastReadLogs(pendingIds);
                } else {
                    unhideSelectedLastReadLogs(pendingIds);
                }
                return true;
            case R.id.menu_clear_last_chapter:
                srcPositions = adapter.getSelectedPositions();
                ids = new ArrayList<>(srcPositions.size());
                for (Integer idx : srcPositions) {
                    obj = adapter.getItem(idx);
                    if (obj == null) {
                        continue;
                    }
                    if (obj.isCat()) {
                        continue;
                    }
                    f = (Favorite) obj;
                    ids.add(f.id);
                }
                if (ids.isEmpty()) {
                    mode.finish();
                    return true;
                }
                confirmRemoveLastReadLogs(ids);
                return true;
            case R.id.menu_clear_readlog:
                srcPositions = adapter.getSelectedPositions();
                ArrayList<String> urls = new ArrayList<>(srcPositions.size());
                for (Integer idx : srcPositions) {
                    obj = adapter.getItem(idx);
                    if (obj == null) {
                        continue;
                    }
                    if (obj.isCat()) {
                        continue;
                    }
                    f = (Favorite) obj;
                    urls.add(f.url);
                }
                if (urls.isEmpty()) {
                    mode.finish();
                    return true;
                }
                confirmRemoveReadLogs(urls);
                return true;
            case R.id.menu_archive:
            case R.id.menu_remove_cached:
                srcPositions = adapter.getSelectedPositions();
                ArrayList<String> paths = new ArrayList<>(srcPositions.size());
                // With no download folder set, no directories can be built, so the case returns
                // true with the action mode still open.
                String folder = PrefsHelper.getInstance(ctx).dLFolder();
                if (TextUtils.isEmpty(folder)) {
                    return true;
                }
                String dir;
                for (Integer idx : srcPositions) {
                    obj = adapter.getItem(idx);
                    if (obj == null) {
                        continue;
                    }
                    if (obj.isCat()) {
                        continue;
                    }
                    f = (Favorite) obj;
                    dir = IOUtils.getNovelDir(ctx, folder, f.host, f.name, f.url);
                    // Novels whose directory cannot be resolved are left out of the list.
                    if (dir == null) {
                        continue;
                    }
                    paths.add(dir);
                }
                if (paths.isEmpty()) {
                    mode.finish();
                    return true;
                }
                // The same path list feeds either the remove-cached confirmation or the archive
                // confirmation.
                if (id == R.id.menu_remove_cached) {
                    confirmRemoveCached(paths);
                } else {
                    confirmArchiveNovels(paths);
                }
                return true;
            case R.id.menu_add_to_fav_cat:
                ArrayList<Integer> positions = adapter.getSelectedPositions();
                ArrayList<Integer> idsToCat = new ArrayList<>(positions.size());
                for (Integer i : positions) {
                    obj = adapter.getItem(i);
                    if (obj == null) {
                        continue;
                    }
                    if (obj.isCat()) {
                        continue;
                    }
                    f = (Favorite) obj;
                    idsToCat.add(f.id);
                }
                if (idsToCat.isEmpty()) {
                    mode.finish();
                    return true;
                }
                // The collected favourite ids come back to onFavCatSelected under "_ids".
                showAddToCatDialog(idsToCat);
                return true;
            case R.id.menu_unfaved:
                positions = adapter.getSelectedPositions();
                ArrayList<FavData> unfavs = new ArrayList<>(positions.size());
                for (Integer i : positions) {
                    obj = adapter.getItem(i);
                    if (obj == null) {
                        continue;
                    }
                    if (obj.isCat()) {
                        continue;
                    }
                    f = (Favorite) obj;
                    unfavs.add(new FavData(f.id, f.host, f.name, f.url));
                }
                if (unfavs.isEmpty()) {
                    mode.finish();
                    return true;
                }
                // All collected novels go to a single confirmation as one FavData array.
                confirmUnfavorite(unfavs.toArray(new FavData[0]));
                return true;
        }
        return super.onActionItemClicked(mode, item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            keyword = args.getString("tw.mivetra.easyreader.EXTRA_KEYWORD");
            isSearch = args.getBoolean("tw.mivetra.easyreader.EXTRA_IS_SEARCH", false);
            String strCat = args.getString("tw.mivetra.easyreader.EXTRA_FAV_CAT");
            favCat = FavCat.get(strCat);
        }
        PrefsUtils.isFavCatOpenByDefault(getContext());
        if (!isSearch) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_favs, menu);
        boolean visible = PrefsUtils.isFavCatOpenByDefault(getContext());
        if (favCat != null) {
            UiUtils.setMenuItemVisible(menu, R.id.menu_new, false);
            visible = false;
        }
        UiUtils.setMenuItemVisible(menu, R.id.menu_expand_all, visible);
        UiUtils.setMenuItemVisible(menu, R.id.menu_collapse_all, visible);
    }

    /**
     * Bus callback for the picker opened by showAddToCatDialog. Every registered instance receives
     * the posted result, so only the one visible to the user acts on it. With a picked category
     * and a non-empty id list, the view model moves those favourites and a snackbar confirms. The
     * selection is finished in every case that passes the visibility check.
     */
    @Subscribe
    public void onFavCatSelected(FavCatDialogFrag.Result result) {
        if (!getUserVisibleHint()) {
            return;
        }
        if (result.cat != null) {
            result.data.getString("tw.mivetra.easyreader.NAME");
            // Despite the variable name, the list under "_ids" holds favourite ids, as put there
            // by showAddToCatDialog.
            ArrayList<Integer> positions = result.data.getIntegerArrayList("_ids");
            if (positions != null && !positions.isEmpty()) {
                getViewModel().moveFavsAsync(result.cat.catId, positions);
                UiUtils.showSnackbar(getView(), getString(R.string.msg_add_to_fav_cat_done, result.cat.name));
            }
        }

        finishSelection();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int sort;
        switch (item.getItemId()) {
            case R.id.menu_deeplink:
                showAddNovelByUrlDialog();
                return true;
            case R.id.menu_expand_all:
                getViewModel().expandAll();
                return true;
            case R.id.menu_collapse_all:
                getViewModel().collapseAll();
                return true;
            case R.id.menu_new:
                if (isAdded()) {
                    EditDialog dlg = new EditDialog(REQUEST_NEW_CAT);
                    String hint = getString(R.string.label_hint_fav_category);
                    dlg.show(getParentFragmentManager(), null, hint);
                }
                return true;
            case R.id.menu_sort:
                // Sorting takes two steps: this dialog picks the field, and onSort then opens a
                // second dialog for the direction.
                sort = PrefsHelper.getInstance(getContext()).fav_sort();
                if (isAdded()) {
                    new SortDialog(REQUEST_FAV_SORT)
                            .showSortDialog(getParentFragmentManager(), R.array.fav_sorting_options, sort);
                }
                return true;
            case R.id.menu_search:
                intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_TYPE", 2);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Unregistering mirrors onResume, so preference changes and bus events reach the fragment
        // only while it is resumed.
        PreferenceManager
                .getDefaultSharedPreferences(getContext())
                .unregisterOnSharedPreferenceChangeListener(this);
        BusHelper.getBus().unregister(this);
        super.onPause();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        List<Integer> positions = adapter.getSelectedPositions();
        int updated = 0;
        int subscribed = 0;
        int ended = 0;
        FavObj obj;
        Favorite f;
        for (Integer idx : positions) {
            obj = adapter.getItem(idx);
            if (obj == null) {
                continue;
            }
            if (obj.isCat()) {
                continue;
            }
            f = (Favorite) obj;
            if (f.lastChapterName != null) {
                updated++;
            }
            if (f.isSubscribed()) {
                subscribed++;
            }
            if (!f.isCompleted()) {
                ended++;
            }
        }
        UiUtils.setMenuItemVisible(menu, R.id.menu_clear_last_chapter, updated > 0);
        boolean allRSub = subscribed == 0;
        UiUtils.setMenuItemVisible(menu, R.id.menu_subscribe, allRSub);
        UiUtils.setMenuItemVisible(menu, R.id.menu_unsubscribe, !allRSub);
        boolean isCompleted = ended > 0;
        UiUtils.setMenuItemVisible(menu, R.id.menu_read_done, isCompleted);
        UiUtils.setMenuItemVisible(menu, R.id.menu_reading_yet, !isCompleted);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here pairs with onPause; the @Subscribe methods fire only while the fragment
        // is registered.
        BusHelper.getBus().register(this);
        PreferenceManager
                .getDefaultSharedPreferences(getContext())
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (!isSelectionRestorable()) {
            // don't save if not
        } else if (pendingIds != null && !pendingIds.isEmpty()) {
            outState.putIntegerArrayList("_ids", pendingIds);
        }

        getViewModel().saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Only the two sort keys matter here. They refresh the sort label whichever component
        // changed them.
        switch (key) {
            case "prefs_fav_sort":
            case "prefs_fav_sort_order":
                updateSortOrderInfo();
                break;
        }
    }

    @Subscribe
    public void onSort(SortDialog.Result result) {
        if (!getUserVisibleHint()) {
            return;
        }

        int requestCode = result.requestCode;
        switch (requestCode) {
            case REQUEST_FAV_SORT:
                int sort = PrefsHelper.getInstance(getContext()).fav_sort_order();
                Bundle bundle = new Bundle();
                bundle.putInt("_sortIdx", result.which);
                if (isAdded()) {
                    new SortDialog(REQUEST_FAV_ORDER, bundle)
                            .showSortDialog(getParentFragmentManager(), R.array.sorting_order_options, sort);
                }
                break;
            case REQUEST_FAV_ORDER:
                PrefsHelper prefs = PrefsHelper.getInstance(getContext());
                int sort_ = result.data.getInt("_sortIdx");
                int order = result.which;
                if (prefs.fav_sort() != sort_ || prefs.fav_sort_order() != order) {
                    prefs.fav_sort(sort_, order);
                    reloadData();
                    getViewModel().refreshSort();
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // pendingIds is reset for every new view and is refilled only from saved state when
        // restoring.
        pendingIds = null;
        if (isRestoring()) {
            pendingIds = savedInstanceState.getIntegerArrayList("_ids");
        }

        // Observers are attached before any search or reload is started below.
        observeViewModel();

        // In search mode a search runs only for a non-empty keyword. Otherwise the sort label is
        // filled, and data loads only when the fragment is visible to the user.
        if (isSearch) {
            mSortOrderTv.setVisibility(View.GONE);
            setProgressVisible(false);
            if (!TextUtils.isEmpty(keyword)) {
                getViewModel().search(keyword);
            }
        } else {
            updateSortOrderInfo();
            if (getUserVisibleHint()) {
                reloadData();
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Gives the view model back the state it wrote in onSaveInstanceState.
        getViewModel().restoreState(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming invisible cancels any pending load. This pairs with the visibility checks done
        // before loading in onViewCreated and onVisibilityChanged.
        if (!isVisibleToUser) {
            cancelPendingLoad();
        }
    }

    @Override
    protected void onArchiveTaskDone() {
        ArrayList<FavObj> items = adapter.getItemsCopy();
        int size = items.size();

        // The range is clamped to the list. For example, first 0 stays 0, and last 10 in a list of
        // 8 becomes 7. An empty list gives last -1, so the loop does not run.
        int first = firstVisiblePosition();
        if (first - 1 < 0) {
            first = 0;
        }
        int last = lastVisiblePosition();
        if (last + 1 >= size) {
            last = size - 1;
        }
        Favorite f;
        FavObj o;
        String dir;
        boolean archived;
        for (int i = first; i <= last; i++) {
            o = items.get(i);
            if (o == null) {
                continue;
            }
            if (o.isCat()) {
                continue;
            }
            f = (Favorite) o;
            dir = f.noveldir;
            if (dir == null) {
                continue;
            }
            archived = ZipUtils.hasArchive(dir);
            if (f.archived != archived) {
                adapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onItemClick(ClickEvent event) {
        FavObj obj = adapter.getItem(event.position);
        if (obj == null) {
            return;
        }
        Context ctx = getContext();
        if (!obj.isCat()) {
            Favorite f = (Favorite) obj;
            String dir = IOUtils.getNovelDir(ctx, PrefsHelper.getInstance(ctx).dLFolder(), f.host, f.name, f.url);
            if (ZipUtils.hasArchive(dir)) {
                Bundle args = new Bundle();
                args.putString("_host", f.host);
                args.putString("_name", f.name);
                args.putString("_url", f.url);
                args.putString("_archive", dir);
                String msg = getString(R.string.confirm_msg_extract_archive, f.name);
                if (isAdded()) {
                    ConfirmDialog dlg = new ConfirmDialog(REQUEST_EXTRACT, args);
                    dlg.showWithButtons(getParentFragmentManager(),
                            R.string.btn_continue, -1,
                            -1, msg);
                }
            } else {
                openWebNovel(f.host, f.name, f.url);
            }
        } else {
            FavCat cat = (FavCat) obj;
            getViewModel().toggleCatExpanded(cat);
        }
    }

    @Override
    protected void onVisibilityChanged(boolean visibleToUser) {
        super.onVisibilityChanged(visibleToUser);
        // The view model rechecks preferences only when a non-search list becomes visible to the
        // user.
        if (visibleToUser && !isSearch && getUserVisibleHint()) {
            getViewModel().onPrefsChanged();
        }
    }

    @Override
    public void onConfirmResult(ConfirmDialog.Result result) {
        switch (result.requestCode) {
            case REQUEST_EXTRACT:
                if (result.neutral) {
                    openWebNovel(result.data.getString("_host"),
                            result.data.getString("_name"),
                            result.data.getString("_url"));
                    return;
                }
                break;
            case REQUEST_CLEAR_CATS:
                if (result.positive) {
                    String catId = result.data.getString("_favcats");
                    getViewModel().clearCatFavsAsync(catId);
                    String msg = getString(R.string.msg_remove_selected_fav_cats_done, 1);
                    UiUtils.showSnackbar(getView(), msg);
                    return;
                }
                break;
        }
        super.onConfirmResult(result);
    }

    @Override
    protected void onNovelChanged(String host, String url) {
        if (isViewDestroyed()) {
            return;
        }

        if (adapter == null || adapter.isEmpty()) {
        } else {
            // The lookup key is a Favorite holding only the url, so the match depends on how
            // indexOfItem compares items.
            Favorite f = new Favorite();
            f.url = url;
            int idx = adapter.indexOfItem(f);
            if (idx >= 0) {
                File file = IOUtils.getCoverFile(getContext(), host, url, false);
                PicassoHelper.getInstance(getContext()).loadFile(file);
                adapter.notifyItemChanged(idx);
            }
        }
    }

    @Override
    public void onEditResult(EditDialog.Result result) {
        switch (result.requestCode) {
            case REQUEST_NEW_CAT:
                if (TextUtils.isEmpty(result.text)) {
                    return;
                }
                getViewModel().addCatAsync(result.text);
                break;
            case REQUEST_SHOW_NAME:
                String oldname = result.data.getString("_name");
                String catId = result.data.getString("_cat_id");
                if (TextUtils.isEmpty(result.text)) {
                    return;
                }
                if (result.text.trim().equals(oldname.trim())) {
                    // the same
                    return;
                }
                getViewModel().renameCatAsync(catId, result.text);
                break;
            default:
                super.onEditResult(result);
                break;
        }
    }

    @Override
    public void onItemPopup(PopupEvent event) {
        FavObj obj = adapter.getItem(event.menuId);
        if (obj == null) {
            return;
        }
        PopupMenu menu = new PopupMenu(
                new ContextThemeWrapper(getContext(), getPopupTheme()),
                event.anchor);
        // In a category menu, edit and remove are hidden for an unnamed category. The update check
        // is hidden for an empty or null favs list, and always in search mode.
        if (obj.isCat()) {
            FavCat cat = (FavCat) obj;
            menu.setOnMenuItemClickListener(menuItem -> onCatMenuItemClicked(cat, menuItem));
            menu.inflate(R.menu.contextmenu_fav_cat);
            if (TextUtils.isEmpty(cat.name)) {
                menu.getMenu().findItem(R.id.menu_edit).setVisible(false);
                menu.getMenu().findItem(R.id.menu_remove).setVisible(false);
            }
            if (cat.favs == null || cat.favs.isEmpty() || isSearch) {
                menu.getMenu().findItem(R.id.menu_check_update).setVisible(false);
            }
        } else {
            Favorite f = (Favorite) obj;
            menu.setOnMenuItemClickListener(menuItem -> onFavMenuItemClicked(f, menuItem));
            menu.inflate(R.menu.contextmenu_favs);
            // In a novel menu, clear-last-chapter needs a last chapter, intro and download depend
            // on plugin support for the host, and unfavorite is always hidden.
            Menu thisMenu = menu.getMenu();
            boolean visible = f.lastChapterName != null;
            UiUtils.setMenuItemVisible(thisMenu, R.id.menu_clear_last_chapter, visible);
            visible = PluginsHelper.getInstance(getContext()).hasIntro(f.host);
            UiUtils.setMenuItemVisible(thisMenu, R.id.menu_intro, visible);
            UiUtils.setMenuItemVisible(thisMenu, R.id.menu_unfaved, false);
            visible = PluginsHelper.getInstance(getContext()).canDownload(f.host, f.url);
            UiUtils.setMenuItemVisible(thisMenu, R.id.menu_download, visible);
        }

        menu.show();
    }

    @Override
    protected boolean allowsAutoRefresh() {
        return true;
    }

    @Override
    protected void onItemsLoaded(int pos, List<FavObj> objects) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_favs;
    }

    /**
     * Items reach the list through the view model and onFavsLoaded, so no loader is supplied.
     */
    @Override
    protected Loader<List<FavObj>> createLoader(int id, Bundle args) {
        return null;
    }

    /**
     * Adapter mixing novel rows and category header rows, told apart per item by isCat; only novel
     * rows can be selected. It also keeps the highlight keyword and a per-id record of covers
     * already bound.
     */
    static class MyAdapter extends MyRecyclerAdapter<FavObj, MyRecyclerViewHolder<FavObj>> {

        private static final int VIEW_TYPE_ITEM = 3;
        private static final int VIEW_TYPE_CATEGORY = 4;

        String highlight = null;
        /**
         * Maps favourite id to whether a cover has been bound before; entries are only ever added.
         */
        SparseBooleanArray coverShown = new SparseBooleanArray();

        MyAdapter() {
            super(false);
        }

        // true only the first time the cover of the given novel is bound
        private boolean shouldShowCover(Context ctx, int id) {
            // The id is recorded even when covers are off. For example, the first bind of id 5
            // with covers on returns true and the second returns false. An id first bound while
            // covers were off also returns false after covers are turned on.
            boolean show = PrefsUtils.isShowCover(ctx);
            if (show) {
                show = PrefsHelper.getInstance(ctx).get_cover();
            }
            boolean old = coverShown.get(id, false);
            coverShown.put(id, true);
            return show && !old;
        }

        @Override
        protected boolean isSelectablePosition(int position) {
            // only the favs are selectable, the cats are not
            return getItemViewType(position) == VIEW_TYPE_ITEM;
        }

        /**
         * Bindings come from the views inflated in createItemViewHolder. The holder cast and the
         * binding class follow getItemViewType, so the two methods must agree on the types.
         */
        @Override
        protected void bindViewHolder(MyRecyclerViewHolder<FavObj> holder, FavObj obj, int position) {
            Context ctx = holder.getContext2();

            if (obj == null) {
                return;
            }

            int type = getItemViewType(position);

            switch (type) {
                case VIEW_TYPE_ITEM:
                    ViewHolder h = (ViewHolder) holder;
                    h.more.post(h.moreTouchDelegate);

                    Favorite f = (Favorite) obj;
                    ListItemFavBinding b0 = DataBindingUtil.getBinding(h.itemView);
                    b0.setFavorite(f);
                    b0.setHighlight(highlight);
                    b0.setSortType(PrefsHelper.getInstance(ctx).fav_sort());
                    b0.setCoverShown(shouldShowCover(ctx, f.id));

                    String folder = PrefsHelper.getInstance(ctx).dLFolder();
                    // The novel directory is computed once and cached on the Favorite. The
                    // archived flag is rechecked on every bind, which lets onArchiveTaskDone
                    // refresh a row just by rebinding it.
                    if (f.noveldir == null) {
                        f.noveldir = IOUtils.getNovelDir(ctx, folder, f.host, f.name, f.url);
                    }
                    f.archived = ZipUtils.hasArchive(f.noveldir);
                    b0.setArchived(f.archived);
                    b0.executePendingBindings();
                    break;
                case VIEW_TYPE_CATEGORY:
                    FavCatViewHolder h2 = (FavCatViewHolder) holder;
                    h2.more.post(h2.moreTouchDelegate);

                    FavCat cat = (FavCat) obj;
                    ListItemFavCatBinding b = DataBindingUtil.getBinding(h2.itemView);
                    b.setFavCat(cat);
                    // cat.favs must be non-null here; its size is the count shown in the header.
                    b.setCount(cat.favs.size());
                    b.setShowIcon(cat.isExpanded);
                    b.setPinned(false);
                    b.executePendingBindings();
                    break;
            }
        }

        @Override
        protected MyRecyclerViewHolder<FavObj> createItemViewHolder(ViewGroup parent, int viewType) {
            // Inflating through DataBindingUtil attaches the binding to the root view, which
            // bindViewHolder later fetches with DataBindingUtil.getBinding.
            if (viewType == VIEW_TYPE_ITEM) {
                ListItemFavBinding binding = DataBindingUtil.inflate(
                        LayoutInflater.from(parent.getContext()),
                        R.layout.list_item_fav, parent, false);
                return new ViewHolder(binding.getRoot());
            } else {
                ListItemFavCatBinding binding2 = DataBindingUtil.inflate(
                        LayoutInflater.from(parent.getContext()),
                        R.layout.list_item_fav_cat, parent, false);
                return new FavCatViewHolder(binding2.getRoot());
            }
        }

        public void setHighlight(String s) {
            highlight = s;
        }

        @Override
        public int getItemViewType(int position) {
            int type = super.getItemViewType(position);
            if (type != 0) {
                return type;
            }
            FavObj obj = getItem(position);
            if (obj != null && obj.isCat()) {
                return VIEW_TYPE_CATEGORY;
            }
            return VIEW_TYPE_ITEM; // default always return item
        }
    }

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

        TouchDelegateRunnable moreTouchDelegate;

        public ViewHolder(View item) {
            super(item);

            // Each text view's size comes from the user's text size level through the matching
            // UiUtils getter.
            int size = PrefsUtils.getTextSizeLevel(item.getContext());

            site.setTextSize(UiUtils.getSiteTextSize(size));
            lastchapter.setTextSize(UiUtils.getLastChapterTextSize(size));
            subtitle1.setTextSize(UiUtils.getSubtitleTextSize(size));
            title.setTextSize(UiUtils.getTitleTextSize(size));
            author.setTextSize(UiUtils.getAuthorTextSize(size));
            tag.setTextSize(UiUtils.getTagTextSize(size));

            // Clicks on the more button and the cover come back to this holder and are routed
            // through shouldIgnoreClick.
            more.setOnClickListener(this);
            moreTouchDelegate = new TouchDelegateRunnable(more);

            cover.setOnClickListener(this);
        }

        @Override
        protected boolean shouldIgnoreClick(View v) {
            switch (v.getId()) {
                case R.id.more_options:
                    if (!isSelectable()) {
                        BusHelper.getBus().post(new PopupEvent(getPosition(), v));
                    }
                    return true;
                case R.id.cover:
                    boolean activated = itemView.isActivated();
                    itemView.setActivated(!activated);
                    if (isSelectable()) {
                        BusHelper.getBus().post(new ClickEvent(getPosition(), !activated));
                    } else {
                        BusHelper.getBus().post(new LongClickEvent(getPosition(), !activated));
                    }
                    return true;
            }
            return false;
        }

        @Override
        protected boolean shouldIgnoreLongClick() {
            return true;
        }
    }

    /**
     * Category header holder: only the title is resized, and the more button posts the category
     * popup when isSelectable() is false.
     */
    static class FavCatViewHolder extends MyRecyclerViewHolder<FavObj> {

        @Bind(R.id.icon_update)
        View update;

        @Bind(R.id.title)
        TextView title;

        @Bind(R.id.more_options)
        View more;

        TouchDelegateRunnable moreTouchDelegate;

        FavCatViewHolder(View item) {
            super(item);
            int size = PrefsUtils.getTextSizeLevel(item.getContext());
            title.setTextSize(UiUtils.getTitleTextSize(size));
            more.setOnClickListener(this);
            moreTouchDelegate = new TouchDelegateRunnable(more);
        }

        @Override
        protected boolean shouldIgnoreClick(View v) {
            if (v.getId() == R.id.more_options) {
                if (!isSelectable()) {
                    // popup the fav cat menu
                    BusHelper.getBus().post(new PopupEvent(getPosition(), v));
                }
                return true;
            }
            return false;
        }

        @Override
        protected boolean isSelectableItem(int pos, FavObj obj) {
            // disabled the selection for the fav category
            return false;
        }
    }
}
