/*
 * Shows favorite novels in one list, with favorite categories listed first at the top level; the
 * list can also be limited to one category or filtered by a search text. Loader 1 (DataLoader) or
 * loader 2 (SearchDataLoader) queries the content provider in the background, builds FavObj rows
 * and passes them to onLoadFinished, which fills MyAdapter and carries the selection over by
 * favorite id. Content observers and bus events, registered only between onResume and onPause,
 * post messages to one Handler that restarts loaders or redraws rows. Popup menus, the
 * multi-select action mode and several dialogs turn user choices into background work, and dialog
 * results come back by request code.
 */
package tw.mivetra.easyreader.ui;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.content.ContextCompat;
import androidx.loader.content.Loader;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.OnCoverClickListener;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.CmdGetCover;
import tw.mivetra.easyreader.dao.FavCat;
import tw.mivetra.easyreader.dao.Favorite;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.picasso.PicassoHelper;
import tw.mivetra.easyreader.provider.FavCatsHelper;
import tw.mivetra.easyreader.provider.FavoritesHelper;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.service.CheckNovelUpdateService;
import tw.mivetra.easyreader.service.GetNovelCoverService;
import tw.mivetra.easyreader.tasks.CacheTaskFragment;
import tw.mivetra.easyreader.ui.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.dialog.EditDialog;
import tw.mivetra.easyreader.ui.dialog.SortDialog;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.OnPopupListener;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.weaklib.Utils;

/**
 * Shows fav categories and favorites in one list; also used to search inside favorites.
 * <p>
 * shared logic: BaseNovelListFrag
 * private logic: MyAdapter and loaders
 */
public class FavsFrag extends BaseNovelListFrag<List<FavsFrag.FavObj>>
        implements OnCoverClickListener, NovelSearchable, OnPopupListener {

    /**
     * Projection for favorite queries; favoriteFromCursor reads these columns by position, so
     * reordering or inserting a column here shifts every field it fills.
     */
    interface FavsQuery {

        public static String[] favsColumns = new String[]{
            "_id",
            "host",
            "name",
            "url",
            "lastchaptername",
            "tag",
            "added_time",
            "clickcount",
            "updated",
            "subscribed",
            "completed",
            "timestamp",
        };

    }

    /**
     * Projection for category queries; DataLoader reads index 0 as the id, 1 as the name and 2 as
     * the update flag, so this order is fixed.
     */
    interface FavCatsQuery {

        public static String[] favCatsColumns = new String[]{
            "cat_id",
            "name",
            "favcat_hasupdate",
        };

    }

    /**
     * One list row: when isNovel is true only favorite is set, otherwise only favCat; the adapter,
     * the menus and the selection code all branch on isNovel.
     */
    static class FavObj {

        boolean isNovel;
        Favorite favorite;
        FavCat favCat;

    }

    /**
     * Adapter with two row layouts; a tap on a cover goes to the cover listener with the row
     * position, and a tap on the more button opens a popup menu whose choices go to the popup
     * listener.
     */
    private static class MyAdapter extends MyBaseAdapter<FavObj> implements View.OnClickListener {

        /**
         * ListView recycling needs view type ids in the range 0 to getViewTypeCount()-1, hence 0
         * and 1 with a count of 2.
         */
        final int viewTypeFav = 0;
        final int viewTypeCat = 1;
        OnPopupListener<FavObj> popupListener = null;
        OnCoverClickListener<FavObj> coverClickListener = null;
        boolean showCover = false;
        String highlightQuery = null;
        /**
         * Keyed by favorite _id; marks covers already requested, so rebinding the same row does
         * not start the cover service again.
         */
        SparseBooleanArray coverRequested = new SparseBooleanArray();
        PicassoHelper picasso;
        String downloadFolder;
        boolean coverEnabled;

        /**
         * coverEnabled is read only here, so a later change of that setting takes effect only with
         * a new adapter, while showCover and the folder can change through their setters.
         */
        MyAdapter(Context context) {
            super(context);
            picasso = PicassoHelper.getInstance(context);
            showCover = PrefsUtils.showCover(context);
            PrefsHelper helper = PrefsHelper.getInstance(context);
            downloadFolder = helper.dLFolder();
            coverEnabled = helper.get_cover();
        }

        /**
         * Starts at most one cover fetch per _id, and only when both the display setting and the
         * cover setting are on; the mark stays until setDownloadFolder clears it, whether or not
         * the fetch succeeded.
         */
        private void fetchCover(Context context, int _id, String host, String name, String url) {
            if (showCover && coverEnabled) {
                if (!coverRequested.get(_id)) {
                    // fetch if not exists
                    GetNovelCoverService.startFetch(context, host, name, url);

                    // remember we already requested to fetch
                    coverRequested.put(_id, true);
                }
            }
        }

        public void setDownloadFolder(String downloadFolder) {
            // A change is either value being null or the paths differing ignoring case, so
            // "/sdcard/Novels" against "/SDCARD/novels" is no change. On a change the request
            // marks are dropped, so covers are looked up and fetched again under the new folder.
            if (downloadFolder == null || this.downloadFolder == null
                    || !(this.downloadFolder.equalsIgnoreCase(downloadFolder))) {
                this.downloadFolder = downloadFolder;
                coverRequested.clear();
                notifyDataSetChanged();
            }
        }

        public void setCoverClickListener(OnCoverClickListener<FavObj> listener) {
            coverClickListener = listener;
        }


        public void setPopupListener(OnPopupListener<FavObj> listener) {
            popupListener = listener;
        }


        public void setShowCover(boolean showCover) {
            // XOR is true only when the value flips, so repeated calls with the same value skip
            // the redraw.
            if (this.showCover ^ showCover) {
                this.showCover = showCover;
                notifyDataSetChanged();
            }
        }


        public void setHighlightQuery(String query) {
            // Does not redraw; the callers restart a loader right after, and the new items redraw
            // the rows with this query.
            highlightQuery = query;
        }


        @Override
        public int getItemViewType(int position) {
            // A null item falls back to the favorite type, so only a real category row gets
            // viewTypeCat.
            FavObj obj = getItem(position);
            return obj != null && !obj.isNovel ? viewTypeCat : viewTypeFav;
        }


        @Override
        public int getViewTypeCount() {
            return 2;  // (viewTypeFav, viewTypeCat)
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext2();

            int viewType = getItemViewType(position);

            ViewHolder holder = null;
            // getItemViewType keeps recycled views within one type, so the holder tagged on a
            // convertView always matches the layout needed for this position.
            if (convertView == null) {
                switch (viewType) {
                    case viewTypeFav:
                        convertView = LayoutInflater.from(context).inflate(R.layout.list_item_fav,
                                parent, false);
                        break;
                    case viewTypeCat:
                        convertView = LayoutInflater.from(context).inflate(R.layout.list_item_fav_cat,
                                parent, false);
                        break;
                }

                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // cover
            holder.cover.setVisibility(View.GONE);
            // Cover listener and position tag are reset on every bind because a recycled row keeps
            // whatever its previous item set; onClick reads this tag to find which row's cover was
            // tapped.
            holder.cover.setOnClickListener(null);
            holder.cover.setTag(position);

            // update
            holder.update.setVisibility(View.GONE);

            // we need to reset at recycling mode
            holder.title.setTypeface(Typeface.DEFAULT_BOLD);

            final FavObj obj = getItem(position);

            if (obj.isNovel) {
                // recycle
                holder.lastchapter.setVisibility(View.GONE);
                holder.readdone.setVisibility(View.GONE);
                holder.subscribed.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the tag's space in the row layout when a
                // favorite has no tag.
                holder.tag.setVisibility(View.INVISIBLE);
                holder.subtitle1.setVisibility(View.GONE);

                final Favorite fav = obj.favorite;

                // cover
                if (showCover) {
                    holder.cover.setVisibility(View.VISIBLE);
                    holder.cover.setOnClickListener(this);
                    File cover = IOUtils
                            .getCoverFile(context, downloadFolder, fav.host, fav.name, fav.url);

                    // A cover counts as missing when the path is null, the file is empty or it
                    // does not exist; then the default image is shown and one fetch is requested,
                    // and getCoverResult later redraws the list so the downloaded file is picked
                    // up.
                    if (cover == null || cover.length() == 0 || !cover.exists()) {
                        picasso.loadDefaultCover(holder.cover);
                        fetchCover(context, fav._id, fav.host, fav.name, fav.url);
                    } else {
                        picasso.loadCover(cover, holder.cover);
                    }
                }

                // site
                String name = PluginsHelper.getSiteName(getContext2(), fav.host);
                // A host with no known plugin site name shows the unknown-site label.
                if (name == null) {
                    holder.site.setText(R.string.label_unknown_site);
                } else {
                    holder.site.setText(name);
                }

                // title, lastchapter, tag
                if (highlightQuery == null || highlightQuery.trim().length() == 0) {
                    holder.title.setText(fav.name, TextView.BufferType.NORMAL);
                } else {
                    // Matches of the query in the name are marked by UiUtils.setHighlightedText in
                    // the search highlight colour; a null or whitespace-only query takes the plain
                    // path above.
                    UiUtils.setHighlightedText(
                            holder.title,
                            fav.name,
                            highlightQuery,
                            ContextCompat.getColor(getContext2(), R.color.search_highlight)
                    );
                }

                if (fav.lastchaptername != null) {
                    holder.lastchapter.setVisibility(View.VISIBLE);
                    holder.lastchapter.setText(fav.lastchaptername);
                }

                if (fav.tag != null) {
                    holder.tag.setVisibility(View.VISIBLE);
                    holder.tag.setText(fav.tag);
                }

                // icon read done
                if (fav.completed) {
                    // A finished novel loses the bold title that was set for every row above.
                    holder.title.setTypeface(Typeface.DEFAULT);
                    holder.readdone.setVisibility(View.VISIBLE);
                }

                // icon update
                if (fav.updated) {
                    holder.update.setVisibility(View.VISIBLE);
                }

                // icon subscribe
                if (fav.subscribed) {
                    holder.subscribed.setVisibility(View.VISIBLE);
                }

                // The subtitle shows the value the list is currently sorted on, with the same key
                // numbers as buildSortClause; for click count a zero keeps the subtitle hidden,
                // and keys 0 to 2 show none.
                switch (PrefsHelper.getInstance(context).fav_sort()) {
                    case 3:
                        // dateadded
                        holder.subtitle1.setVisibility(View.VISIBLE);
                        holder.subtitle1.setText(TimeUtils.formatTime(context, fav.added_time));
                        break;
                    case 4:
                        // clickcount
                        if (fav.click_count > 0) {
                            holder.subtitle1.setVisibility(View.VISIBLE);
                            holder.subtitle1
                                    .setText(context.getString(R.string.label_click_count,
                                            fav.click_count));
                        }
                        break;
                    case 5:
                        // timestamp
                        holder.subtitle1.setVisibility(View.VISIBLE);
                        holder.subtitle1
                                .setText(TimeUtils.formatTime(context, fav.timestamp));
                        break;
                    // other sort keys show no subtitle
                }


            } else {
                // recycle
                FavCat cat = obj.favCat;

                if (showCover) {
                    // Category rows keep an invisible cover slot so their titles line up with
                    // favorite rows when covers are shown.
                    holder.cover.setVisibility(View.INVISIBLE);
                }
                holder.title.setText(cat.name + " +");

                if (cat.hasupdate) {
                    holder.update.setVisibility(View.VISIBLE);
                }
            }

            // The more button carries the whole FavObj, so onClick can build the right menu
            // without looking up a position.
            holder.more.setTag(obj);
            holder.more.setOnClickListener(this);

            // hand the touch delegate to rootview
            convertView.post(holder.touchDelegate);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.cover) {
                if (coverClickListener != null) {
                    // Reads back the position stored on the cover in getView.
                    int position = (int) v.getTag();
                    coverClickListener.onItemAction(position, getItem(position));
                }

            } else {
                final FavObj obj = (FavObj) v.getTag();
                // The fragment sets the adapter to loading while action mode is open, so the
                // per-row menu does not open during multi-select.
                if (!isLoading()) {
                    final Context context = getContext2();
                    PopupMenu popup = new PopupMenu(context, v);

                    if (obj.isNovel) {
                        final Favorite fav = obj.favorite;
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Without a listener the menu click is still reported as handled.
                                if (popupListener == null) {
                                    return true;
                                }
                                return popupListener.onPopupItemClick(item.getItemId(), obj);
                            }
                        });
                        popup.inflate(R.menu.contextmenu_favs);
                        // the clear last chapter is shown only when there is lastchapter
                        Menu menu = popup.getMenu();
                        UiUtils.setMenuItemVisible(
                                menu,
                                R.id.menu_clear_last_chapter,
                                fav.lastchaptername != null
                        );

                        // can download
                        UiUtils.setMenuItemVisible(
                                menu,
                                R.id.menu_download,
                                PluginsHelper.getInstance(context).canDownload(obj.favorite.host)
                        );

                    } else {
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (popupListener == null) {
                                    return true;
                                }
                                return popupListener.onPopupItemClick(item.getItemId(), obj);
                            }
                        });
                        // Category rows get their own menu; both menus report to the same
                        // popupListener, which branches on FavObj.isNovel.
                        popup.inflate(R.menu.contextmenu_fav_cat);
                    }
                    popup.show();
                }
            }
        }
    }

    /**
     * Holds one row's views as bound by ButterKnife, so getView can reuse them on recycled rows
     * without looking them up again.
     */
    static class ViewHolder {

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
        @Bind(R.id.cover)
        ImageView cover;
        @Bind(R.id.title)
        TextView title;
        @Bind(R.id.icon_update)
        View update;
        @Bind(R.id.more_options)
        View more;
        TouchDelegateRunnable touchDelegate;

        ViewHolder(View v) {
            // bind has to run first because it assigns more, which TouchDelegateRunnable receives
            // on the next line.
            ButterKnife.bind(this, v); // must before more
            touchDelegate = new TouchDelegateRunnable(more);
        }

    }

    /**
     * Shows the current sort key and order; updateSortLabel refreshes it whenever the sort
     * changes.
     */
    @Bind(R.id.label_sort) TextView mSortLabel;

    private MyAdapter adapter = null;
    /**
     * Set from the arguments in readArguments; it picks loader 2 instead of loader 1 and leaves
     * out the options menu.
     */
    private boolean searchMode = false;
    /**
     * Stays -1 until onViewCreated sets 1 for browsing or 2 for searching; every restartLoader and
     * initLoader call that uses it relies on that having run.
     */
    private int loaderId = -1;
    private boolean showCover;
    /**
     * Package-visible because the Icepick helper reads and writes it, which keeps the search text
     * across state restore.
     */
    String query = null;
    private String downloadFolder;

    /**
     * Null means the top level, listing categories plus uncategorized favorites; otherwise only
     * this category's favorites are listed.
     */
    private FavCat favCat = null;
    /**
     * Index into fav_sorting_options and sorting_order_options, kept equal to the PrefsHelper
     * values and handed to each new loader.
     */
    private int sortSelection;
    private int sortOrderSelection;

    /**
     * Uses the looper of the thread that creates the fragment and is where observer and bus
     * callbacks reach the adapter and loaders; a message that arrives after the fragment is gone
     * is dropped.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFragmentGone()) {
                return;
            }
            switch (msg.what) {
                // A category change rebuilds the list from scratch: the adapter is emptied and the
                // loading view shown before loader 1 restarts.
                case 1:
                    // fav categories changed, reload everything
                    adapter.clear();
                    showLoadingView();
                    getLoaderManager().restartLoader(1, null, FavsFrag.this);
                    break;
                case 2:
                    // favorites changed, reload
                    if (searchMode) {
                        // In search mode the current query is applied again and the search reloads
                        // instead of the browse list.
                        adapter.setHighlightQuery(query);
                        getLoaderManager().restartLoader(2, null, FavsFrag.this);
                    } else {
                        getLoaderManager().restartLoader(1, null, FavsFrag.this);
                    }
                    break;
                // Delayed search from onSearchQuery; createLoader reads the query field, not the
                // message payload, so the latest text is the one searched.
                case 3:
                    if (searchMode) {
                        adapter.setHighlightQuery(query);
                    }
                    getLoaderManager().restartLoader(2, null, FavsFrag.this);
                    break;
                // Redraw only, batched by getCoverResult, so covers downloaded since the last bind
                // are loaded from disk.
                case 4:
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Created without a Handler, so onChange can arrive off the main thread; it only posts message
     * 1, handing the work to the fragment's handler.
     */
    private final ContentObserver favCatsObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The Uri overload forwards to the one-argument form, so both callback paths post the
            // same message.
            onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange) {
            handler.obtainMessage(1).sendToTarget();
        }
    };

    /**
     * Same pattern as favCatsObserver, but posts message 2, which reloads the favorites or the
     * search results.
     */
    private final ContentObserver favsObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange) {
            handler.obtainMessage(2).sendToTarget();
        }
    };

    @Override
    protected void readArguments() {
        // The category arrives as JSON under EXTRA_FAV_CAT, the same form onItemClick and the
        // search menu write; without arguments both fields keep their defaults, top level and not
        // searching.
        Bundle args = getArguments();
        if (args != null) {
            favCat = JsonUtils.getFavCat(args.getString("tw.mivetra.easyreader.EXTRA_FAV_CAT"));
            searchMode = args.getBoolean("tw.mivetra.easyreader.EXTRA_IS_SEARCH", false);
        }
        if (!searchMode) {
            // Only the browse screen adds the options menu.
            setHasOptionsMenu(true);
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_favs;
    }


    @Override
    protected void onVisibilityChanged(boolean visible) {
        // Settings may have changed while the fragment was hidden, so cover display and download
        // folder are read again and pushed to the adapter before the loader restarts.
        if (visible) {
            Context context = getContext();
            downloadFolder = PrefsHelper.getInstance(context).dLFolder();
            showCover = PrefsUtils.showCover(context);
            adapter.setShowCover(showCover);
            adapter.setDownloadFolder(downloadFolder);
            getLoaderManager().restartLoader(loaderId, null, this);

        } else if (!hasSavedData() || !hasLoader() || hasActiveQuery()) {
            // Reached when hidden and there is no saved data, no loader, or an active query;
            // initLoader reuses an existing loader instead of reloading. In search mode nothing
            // loads without a query and no loading view is shown.
            hideEmptyView();
            setRefreshing(false);
            if (searchMode) {
                if (hasActiveQuery()) {
                    getLoaderManager().initLoader(loaderId, null, this);
                }
            } else {
                showLoadingView();
                getLoaderManager().initLoader(loaderId, null, this);
            }
        }
    }


    @Override
    protected boolean supportsActionMode() {
        return true;
    }

    @Override
    protected boolean onActionModeCreated(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.actionbar_favs, menu);
        // Marks the adapter as loading, so per-row popup menus stay closed while items are
        // selected; onActionModeDestroyed clears it.
        adapter.setLoading(true);
        return true;
    }


    /**
     * Each action maps the selected positions to favorites, skipping rows whose favorite is null,
     * and just ends the mode when no favorite remains.
     */
    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_remove_cached: {
                Integer[] positions = getSelectedPositions();
                List<String> cached = new ArrayList<>(positions.length);
                Context context = getContext();
                for (Integer pos : positions) {
                    Favorite fav = adapter.getItem(pos).favorite;
                    if (fav != null) {
                        // Only folders that resolve are collected, so favorites without a cache
                        // folder drop out; if none is left the mode just closes.
                        String folder = IOUtils
                                .getNovelFolder(context, downloadFolder, fav.host, fav.name, fav.url);
                        if (folder != null) {
                            cached.add(folder);
                        }
                    }
                }

                if (cached.size() == 0) {
                    mode.finish();
                    return handled;
                }

                removeCached(mode, cached.toArray(new String[cached.size()]));
                break;
            }

            // Collects the ids of selected category rows and asks for confirmation; the removal
            // itself runs in onDialogConfirmed under request code 3003.
            case R.id.menu_remove: {
                Integer[] positions = getSelectedPositions();
                List<String> favcats = new ArrayList<>(positions.length);
                for (Integer pos : positions) {
                    FavCat favCat = adapter.getItem(pos).favCat;
                    if (favCat != null) {
                        favcats.add(favCat.cat_id);
                    }
                }
                confirmRemoveFavCats(favcats.toArray(new String[favcats.size()]));
                break;
            }

            case R.id.menu_unfaved: {
                Context context = getContext();
                Integer[] positions = getSelectedPositions();
                List<Integer> favids = new ArrayList<>(positions.length);
                ArrayList<String> cached = new ArrayList<>(positions.length);
                // The cache-removal setting is read once; when it is off no folders are gathered
                // and unfavorite receives null instead of a list.
                boolean rmcached = PrefsUtils.removeCacheOnUnfav(context);
                for (Integer i : positions) {
                    Favorite fav = adapter.getItem(i).favorite;
                    if (fav != null) {
                        favids.add(fav._id);
                        if (rmcached) {
                            String folder = IOUtils
                                    .getNovelFolder(context, downloadFolder, fav.host, fav.name, fav.url);
                            if (folder != null) {
                                cached.add(folder);
                            }
                        }
                    }
                }

                if (favids.size() == 0) {
                    mode.finish();
                    return handled;
                }

                if (rmcached) {
                    unfavorite(cached, favids.toArray(new Integer[favids.size()]));
                } else {
                    unfavorite(null, favids.toArray(new Integer[favids.size()]));
                }
                break;
            }


            case R.id.menu_subscribe:
            case R.id.menu_unsubscribe: {
                // Only favorites whose state differs from the target are sent: with A subscribed
                // and B not, Subscribe sends just B and Unsubscribe just A.
                boolean wantsubscribe = id == R.id.menu_subscribe;
                Integer[] positions = getSelectedPositions();
                List<Integer> favids = new ArrayList<>(positions.length);
                for (Integer i : positions) {
                    Favorite fav = adapter.getItem(i).favorite;
                    if (fav != null) {
                        if (fav.subscribed ^ wantsubscribe) {
                            favids.add(fav._id);
                        }
                    }
                }

                if (favids.isEmpty()) {
                    mode.finish();
                    return handled;
                }

                if (wantsubscribe) {
                    subscribe(mode, favids.toArray(new Integer[favids.size()]));
                } else {
                    unsubscribe(mode, favids.toArray(new Integer[favids.size()]));
                }
                break;
            }


            case R.id.menu_read_done:
            case R.id.menu_reading_yet: {
                // Same XOR filter for the finished flag. The ids go to markRead or markUnread as
                // an array copy, so restoreSelection can consume the list afterwards and select
                // the changed rows again.
                boolean completed = id == R.id.menu_read_done;
                Integer[] positions = getSelectedPositions();
                List<Integer> favids = new ArrayList<>(positions.length);
                for (Integer pos : positions) {
                    Favorite fav = adapter.getItem(pos).favorite;
                    if (fav != null) {
                        if (fav.completed ^ completed) {
                            favids.add(fav._id);
                        }
                    }
                }

                if (favids.isEmpty()) {
                    mode.finish();
                    return handled;
                }

                if (completed) {
                    markRead(mode, favids.toArray(new Integer[favids.size()]));
                } else {
                    markUnread(mode, favids.toArray(new Integer[favids.size()]));
                }
                restoreSelection(favids);

                break;
            }

            // Every selected favorite is sent, whether or not it has a last chapter.
            case R.id.menu_clear_last_chapter: {
                Integer[] positions = getSelectedPositions();
                List<Integer> favids = new ArrayList<>(positions.length);
                for (Integer pos : positions) {
                    Favorite fav = adapter.getItem(pos).favorite;
                    if (fav != null) {
                        favids.add(fav._id);
                    }
                }

                if (favids.size() == 0) {
                    mode.finish();
                    return handled;
                }

                clearLastChapter(favids.toArray(new Integer[favids.size()]));
                break;
            }

            // An ArrayList is needed because showFavCatDialog stores it with putIntegerArrayList.
            case R.id.menu_add_to_fav_cat: {
                Integer[] positions = getSelectedPositions();
                ArrayList<Integer> favids = new ArrayList<>(positions.length);
                for (Integer pos : positions) {
                    Favorite fav = adapter.getItem(pos).favorite;
                    if (fav != null) {
                        favids.add(fav._id);
                    }
                }

                if (favids.size() == 0) {
                    mode.finish();
                    return handled;
                }

                showFavCatDialog(favids);
                break;
            }

            // clearReadLog takes URLs, so URLs are collected here instead of ids.
            case R.id.menu_clear_readlog: {
                Integer[] positions = getSelectedPositions();
                List<String> urls = new ArrayList<>(positions.length);
                for (Integer pos : positions) {
                    Favorite fav = adapter.getItem(pos).favorite;
                    if (fav != null) {
                        urls.add(fav.url);
                    }
                }

                if (urls.size() == 0) {
                    mode.finish();
                    return handled;
                }

                clearReadLog(urls.toArray(new String[urls.size()]));
                break;
            }

            default:
                // Any other item goes to the base class, and its result becomes the return value.
                handled = super.onActionItemClicked(mode, item);
        }
        return handled;
    }

    /**
     * Counts over favorite rows only. Clear last chapter shows when at least one has a last
     * chapter; Subscribe shows only when none is subscribed, Unsubscribe when at least one is.
     * Mark read shows when at least one is unfinished, mark unread only when all are finished: two
     * selected, one finished, gives mark read shown and mark unread hidden.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        Integer[] positions = getSelectedPositions();
        int cntClear = 0;
        int cntSubscribed = 0;
        int cntRead = 0;
        for (Integer pos : positions) {
            FavObj obj = adapter.getItem(pos);
            if (obj != null) {
                Favorite fav = obj.favorite;
                if (fav != null) {
                    if (fav.lastchaptername != null) {
                        cntClear++;
                    }
                    if (fav.subscribed) {
                        cntSubscribed++;
                    }
                    if (!fav.completed) {
                        cntRead++;
                    }
                }
            }
        }
        UiUtils.setMenuItemVisible(menu, R.id.menu_clear_last_chapter, cntClear > 0);

        boolean allunsubscribed = cntSubscribed == 0;
        UiUtils.setMenuItemVisible(menu, R.id.menu_subscribe, allunsubscribed);

        boolean allsubscribed = !allunsubscribed;
        UiUtils.setMenuItemVisible(menu, R.id.menu_unsubscribe, allsubscribed);

        boolean allread = cntRead > 0;
        UiUtils.setMenuItemVisible(menu, R.id.menu_read_done, allread);

        boolean allunread = !allread;
        UiUtils.setMenuItemVisible(menu, R.id.menu_reading_yet, allunread);

        return true;
    }

    @Override
    protected void onActionModeDestroyed(ActionMode mode) {
        adapter.setLoading(false);
    }


    @Override
    protected void onItemClick(View v, int position) {
        // A novel opens WebNovelActivity with host, name, URL and the favorite flag; a category
        // opens FavsActivity with the category as JSON under the key readArguments decodes.
        Context context = getContext();
        FavObj item = adapter.getItem(position);
        if (item != null) {
            // click the item at (position) to go to somewhere
            if (item.isNovel) {
                Favorite item2 = item.favorite;
                Intent intent = new Intent(context, WebNovelActivity.class);
                intent.putExtra("tw.mivetra.easyreader.SITE", item2.host);
                intent.putExtra("tw.mivetra.easyreader.NAME", item2.name);
                intent.putExtra("tw.mivetra.easyreader.URL", item2.url);
                intent.putExtra("tw.mivetra.easyreader.EXTRA_IS_FAV", true);
                startActivity(intent);

            } else {
                FavCat item2 = item.favCat;
                Intent intent = new Intent(context, FavsActivity.class);
                intent.putExtra("tw.mivetra.easyreader.EXTRA_FAV_CAT", JsonUtils.toJson(item2));
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onPopupItemClick(int itemId, Object data) {
        // Popup choices from MyAdapter arrive here with the row's FavObj.
        return onFavMenuItemSelected(itemId, (FavObj) data);

    }


    /**
     * Favorite rows and category rows have separate id sets matching their two menus; an unknown
     * id returns false so the caller can pass it on.
     */
    public boolean onFavMenuItemSelected(int itemId, FavObj obj) {
        if (obj.isNovel) {
            Favorite fav = obj.favorite;
            switch (itemId) {
                case R.id.menu_clear_last_chapter:
                    clearLastChapter(new Integer[]{fav._id});

                    break;
                case R.id.menu_download:
                    downloadNovel(fav.host, fav.name, fav.url);
                    break;

                case R.id.menu_check_update:
                    checkNovelUpdate(fav._id);
                    break;
                case R.id.menu_search_others:
                    searchOthers(fav.host, fav.name);
                    break;
                case R.id.menu_tag: {
                    editTag(fav._id, fav.tag);
                    break;
                }
                case R.id.menu_unfaved: {
                    Context context = getContext();
                    ArrayList<String> cached = new ArrayList<>(1);
                    // Removing the cached folder follows the same setting as the multi-select
                    // unfavorite; a folder that does not resolve leaves the list empty.
                    if (PrefsUtils.removeCacheOnUnfav(context)) {
                        String folder = IOUtils
                                .getNovelFolder(context, downloadFolder, fav.host, fav.name, fav.url);
                        if (folder != null) {
                            cached.add(folder);
                        }
                        unfavorite(cached, new Integer[]{fav._id});
                    } else {
                        unfavorite((ArrayList<String>) null, new Integer[]{fav._id});
                    }
                    return true;
                }
                case R.id.menu_more: {

                    // The further choices go through ChoiceDialog with request code 1005, which
                    // carries the name and URL in its arguments.
                    String[] items = getResources().getStringArray(R.array.novel_more_options);
                    Bundle args = new Bundle();
                    args.putString("_name", fav.name);
                    args.putString("_url", fav.url);
                    new ChoiceDialog(1005, args).showChoices(getFragmentManager(), items);

                    break;
                }
                default:
                    return false;

            }
        } else {
            FavCat favCat = obj.favCat;
            switch (itemId) {
                case R.id.menu_edit: {
                    Bundle data = new Bundle();
                    data.putString("_name", favCat.name);
                    data.putString("_cat_id", favCat.cat_id);
                    // Rename dialog 1003 carries the old name and the category id, which
                    // onDialogInput reads back.
                    EditDialog dlg = new EditDialog(1003, data);
                    dlg.showEdit(getFragmentManager(), favCat.name,
                            getString(R.string.label_hint_fav_category));
                    break;
                }
                case R.id.menu_remove: {
                    confirmRemoveFavCats(favCat.cat_id);
                    break;
                }
                default:
                    return false;
            }
        }

        return true;
    }


    @Override
    public void onItemAction(int position, Object data) {
        // Cover taps arrive here from MyAdapter and toggle that row's selection.
        toggleItemSelection(position, (FavObj) data);
    }

    @Override
    protected void onItemSelectionChanged(int position, boolean selected) {
        // A category row is deselected as soon as it becomes selected, which keeps the action-mode
        // selection to favorites.
        if (selected && !adapter.getItem(position).isNovel) {
            // cannot be selected if not novel
            setItemSelected(position, false);
        }
    }


    /**
     * Flips the selection of the row at position; this is the cover-tap path into selection.
     */
    public void toggleItemSelection(int position, FavObj obj) {
        setItemSelected(position, !isItemSelected(position));
    }


    /**
     * The "_ids" list and, inside a category, its name travel in the extras, the same keys
     * onFavCatSelected reads back; the current category id, or null at the top level, goes to
     * newInstance.
     */
    private void showFavCatDialog(ArrayList<Integer> favids) {
        Bundle args = new Bundle();
        args.putIntegerArrayList("_ids", favids);
        String catid = null;
        if (favCat != null) {
            // add to this Fav-Cat
            args.putString("tw.mivetra.easyreader.NAME", favCat.name);
            catid = favCat.cat_id;
        }

        FavCatDialogFrag frag = FavCatDialogFrag.newInstance(catid);
        frag.setExtras(args);
        frag.show(getFragmentManager(), getDialogTag());
    }


    private void confirmRemoveFavCats(String... favcats) {
        Bundle args = new Bundle();
        args.putStringArray("_favcats", favcats);

        // The title is formatted with the number of category ids to remove.
        String title = getString(R.string.msg_remove_selected_fav_cats, favcats.length);
        new ConfirmDialog(3003, args)
                .showConfirm(getFragmentManager(), title);
    }


    /**
     * Each loader takes a snapshot of category, sort key and order, plus the query for search,
     * when created, so changes to these fields show only after restartLoader; an id other than 1
     * or 2 yields null.
     */
    @Override
    protected Loader<List<FavObj>> createLoader(int id, Bundle args) {
        AbstractAsyncTaskLoader<List<FavObj>> loader = null;

        String catid = null;
        if (favCat != null) {
            catid = favCat.cat_id;
        }

        if (id == 1) {
            // for main screen and fav-cat screen
            loader = new DataLoader(
                    getActivity(),
                    catid,
                    sortSelection,
                    sortOrderSelection
            );

        } else if (id == 2) {
            // search result
            loader = new SearchDataLoader(
                    getActivity(),
                    catid,
                    sortSelection,
                    sortOrderSelection,
                    query
            );
        }
        return loader;
    }

    protected void onLoadFinished(Loader<List<FavObj>> loader, List<FavObj> favs) {
        setRefreshing(!searchMode); // do not refresh at SearchFrag

        List<Integer> favids = new ArrayList<>();
        // Positions refer to the old list, so the selected rows are first turned into favorite
        // ids, which restoreSelection then finds in the new list.
        if (hasSelection()) {
            // the selected items of adapter will be changed because the items changed
            // so we should find out those same items in new list
            Integer[] selected = getSelectedPositions();
            if (selected.length > 0) {
                for (Integer pos : selected) {
                    favids.add(adapter.getItem(pos).favorite._id);
                }
            }
        }

        // Null comes from SearchDataLoader for a blank query; the list empties, and for the search
        // loader the empty view stays hidden.
        if (favs == null) {
            adapter.clear();
            if (loader.getId() == 2) {
                hideEmptyView(); // cancelled
            }
            setData(adapter.getItems());

        } else {
            // In both branches the base class receives the adapter's list through setData.
            adapter.setItems(favs);
            setData(adapter.getItems());
            restoreSelection(favids);
        }
    }


    /**
     * Walks every novel row: a row whose id is in favids is selected and that id removed, other
     * novel rows are deselected. Example: favids [7, 9] and rows with ids 9, 4, 7 select positions
     * 0 and 2 and clear 1. Then setItemSelected is called once on the first selected position.
     */
    private void restoreSelection(List<Integer> favids) {
        if (!favids.isEmpty()) {
            int cnt = adapter.getCount();
            for (int i = 0; i < cnt; i++) {
                FavObj obj = adapter.getItem(i);
                if (obj.isNovel) {
                    boolean restore = false;
                    for (Integer fav : favids) {
                        if (obj.favorite._id == fav) {
                            updateSelection(i, true, false);
                            // fav is an Integer, so this is remove(Object) and drops the value,
                            // not the element at that index; the break right after keeps the loop
                            // off the changed list.
                            favids.remove(fav);

                            restore = true;
                            break;
                        }
                    }
                    if (!restore) {
                        updateSelection(i, false, false);
                    }
                }
            }

            Integer[] selected = getSelectedPositions();
            if (selected.length > 0) {
                setItemSelected(selected[0], true);
            }
        }
    }


    /**
     * Runs on a loader thread. At the top level it returns non-deleted categories by name followed
     * by uncategorized favorites; inside a category, only that category's favorites, in
     * buildSortClause order. It never returns null, so an empty result is an empty list.
     */
    private static class DataLoader extends AbstractAsyncTaskLoader<List<FavObj>> {

        String catId;
        int sortKey;
        int sortOrder;

        public DataLoader(Context context, String catId, int sortKey, int sortOrder) {
            super(context);
            this.catId = catId;
            this.sortKey = sortKey;
            this.sortOrder = sortOrder;
        }

        @Override
        public List<FavObj> loadInBackground() {
            return loadFavs();
        }

        public List<FavObj> loadFavs() {
            List<FavObj> data = new ArrayList<>();
            ContentResolver resolver = getContext().getContentResolver();

            // fav cats
            Cursor c = null;
            // Categories are listed only at the top level, sorted by name, with index reads
            // matching favCatsColumns.
            if (catId == null) {
                c = resolver
                        .query(
                                MyContract.FavCategories.listUri(),
                                FavCatsQuery.favCatsColumns,
                                "favcat_deleted=0",
                                null,
                                "name ASC"
                        );

                if (c != null) {
                    try {
                        // Reading stops if the cursor gets closed mid-loop, and the finally block
                        // closes it only if it is still open.
                        while (c.moveToNext() && !c.isClosed()) {
                            FavObj obj = new FavObj();
                            obj.isNovel = false;
                            obj.favCat = new FavCat();
                            obj.favCat.cat_id = c.getString(0);
                            obj.favCat.name = c.getString(1);
                            obj.favCat.hasupdate = c.getInt(2) > 0;

                            data.add(obj);
                        }
                    } finally {
                        if (!c.isClosed()) {
                            c.close();
                        }
                    }
                }
            }

            // favs
            String sort = buildSortClause(sortKey, sortOrder);
            c = null;
            // The top level queries the uncategorized URI; a category queries all favorites,
            // filtered by cat_id as a bound argument.
            if (catId == null) {
                c = resolver
                        .query(
                                MyContract.Favorites.uncategorizedFavsUri(),
                                FavsQuery.favsColumns,
                                "fav_deleted=0",
                                null,
                                sort
                        );

            } else {
                c = resolver
                        .query(
                                MyContract.Favorites.allFavsUri(),
                                FavsQuery.favsColumns,
                                "cat_id=? AND fav_deleted=0",
                                new String[]{catId},
                                sort
                        );
            }

            if (c != null) {
                c.getCount();
                try {
                    while (c.moveToNext() && !c.isClosed()) {
                        FavObj obj = new FavObj();
                        obj.isNovel = true;
                        obj.favorite = favoriteFromCursor(c);
                        data.add(obj);
                    }
                } finally {
                    if (!c.isClosed()) {
                        c.close();
                    }
                }
            }

            return data;
        }

    }

    /**
     * Returns null for a null or blank search text, which onLoadFinished treats as an empty
     * result; otherwise returns favorites whose name contains the text, in buildSortClause order.
     * Category rows are never part of the result.
     */
    private static class SearchDataLoader extends AbstractAsyncTaskLoader<List<FavObj>> {

        String catId;
        int sortKey;
        int sortOrder;
        String searchText;

        public SearchDataLoader(Context context, String catId, int sortKey, int sortOrder,
                                String searchText) {
            super(context);
            this.catId = catId;
            this.sortKey = sortKey;
            this.sortOrder = sortOrder;
            this.searchText = searchText;
        }

        @Override
        public List<FavObj> loadInBackground() {
            return loadSearchResults();
        }

        public List<FavObj> loadSearchResults() {
            List<FavObj> data = null;

            if (searchText != null && searchText.trim().length() != 0) {
                data = new ArrayList<>();

                ContentResolver resolver = getContext().getContentResolver();
                String sort = buildSortClause(sortKey, sortOrder);
                Cursor c = null;

                // Single quotes are doubled so the text stays one SQL string literal: it's becomes
                // name LIKE '%it''s%'.
                String name = "name LIKE '%" + searchText.replace("'", "''") + "%'";

                if (catId == null) {
                    Uri uri = MyContract.Favorites.uncategorizedFavsUri();
                    // At the top level the search covers uncategorized favorites unless the
                    // search-all setting widens it to every favorite.
                    if (PrefsUtils.searchAllFavs(getContext())) {
                        uri = MyContract.Favorites.allFavsUri();
                    }

                    c = resolver
                            .query(
                                    uri,
                                    FavsQuery.favsColumns,
                                    "fav_deleted=0 AND " + name,
                                    null,
                                    sort
                            );

                } else {
                    c = resolver
                            .query(
                                    MyContract.Favorites.allFavsUri(),
                                    FavsQuery.favsColumns,
                                    "cat_id=? AND fav_deleted=0 AND " + name,
                                    new String[]{catId},
                                    sort
                            );
                }

                if (c != null) {
                    c.getCount();
                    try {
                        while (c.moveToNext() && !c.isClosed()) {
                            FavObj obj = new FavObj();
                            obj.isNovel = true;
                            obj.favorite = favoriteFromCursor(c);
                            data.add(obj);
                        }
                    } finally {
                        if (!c.isClosed()) {
                            c.close();
                        }
                    }
                }
            }
            return data;
        }

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_favs, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // New categories can be created only at the top level.
        UiUtils.setMenuItemVisible(menu, R.id.menu_new, favCat == null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_new:
                // new fav-cat
                EditDialog dlg = new EditDialog(1002);
                // Dialog 1002 returns the name through onDialogInput, which adds the category in
                // the background.
                dlg.showEdit(getFragmentManager(), null,
                        getString(R.string.label_hint_fav_category));

                break;

            case R.id.menu_sort:
                // First of two steps: the key dialog 1001 starts at the saved key, then onSort
                // asks for the order.
                int index = PrefsHelper.getInstance(getContext()).fav_sort();
                SortDialog dlg2 = new SortDialog(1001);
                dlg2.showOptions(getFragmentManager(), R.array.fav_sorting_options, index);
                break;

            case R.id.menu_search:
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                // Search type 2 and the current category as JSON go to SearchActivity; the
                // category uses the same key that readArguments decodes.
                intent.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_TYPE", 2);
                if (favCat != null) {
                    intent.putExtra("tw.mivetra.easyreader.EXTRA_FAV_CAT", JsonUtils.toJson(favCat));
                }

                startActivity(intent);

                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // for refresh
    @Override
    public void onRefresh() {
        // The refresh spinner stops at once; the update check runs in CheckNovelUpdateService, and
        // is skipped when the list is empty.
        stopRefresh();
        if (!adapter.isEmpty()) {
            if (favCat == null) {
                // The top level checks all favorites, a category only its own.
                CheckNovelUpdateService.startCheck(getActivity(), true);
            } else {
                CheckNovelUpdateService.startCheckFavCat(getActivity(), favCat.cat_id);
            }
        }
    }

    @Override
    protected boolean isRefreshEnabled() {
        return true;
    }

    @Override
    protected int getViewMode() {
        return 2;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // loaderId and the empty text are fixed here from searchMode and favCat, which
        // readArguments has already set.
        if (searchMode) {
            loaderId = 2;
            setEmptyText(R.string.msg_no_novel_related);
        } else {
            loaderId = 1;
            if (favCat == null) {
                setEmptyText(R.string.msg_no_favs);
            } else {
                setEmptyText(R.string.msg_no_fav_in_this_fav_cat);
            }
        }

        Context context = getContext();
        PrefsHelper helper = PrefsHelper.getInstance(context);

        // These settings are read before the adapter is built; onVisibilityChanged reads the cover
        // and folder ones again later.
        showCover = PrefsUtils.showCover(context);
        downloadFolder = helper.dLFolder();
        sortSelection = helper.fav_sort();
        sortOrderSelection = helper.fav_sort_order();
        adapter = new MyAdapter(context);
        adapter.setPopupListener(this);
        adapter.setCoverClickListener(this);

        if (searchMode) {
            adapter.setHighlightQuery(query);
        }

        setListAdapter(adapter);

        if (searchMode) {
            applySearch();
        }

        hideEmptyView();
        // Saved rows are shown straight away without a reload. An empty saved list shows the empty
        // view, except in search mode with no query, where the screen stays blank.
        if (hasSavedData()) {
            List<FavObj> data = getRestoredData();
            if (data != null && !data.isEmpty()) {
                adapter.appendItems(data);
            }
            if (adapter.isEmpty()) {
                showEmptyView();
                if (searchMode) {
                    if (query == null || query.trim().length() == 0) {
                        hideEmptyView();
                    }
                }
            }
        }

        updateSortLabel(sortSelection, sortOrderSelection);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Bus and observers are registered only while resumed, so the @Subscribe methods and
        // observer messages stay silent while paused; onPause undoes both.
        BusHelper.getInstance().register(this);

        ContentResolver resolver = getContext().getContentResolver();
        resolver.registerContentObserver(
                MyContract.FavCategories.CONTENT_URI,
                true,
                favCatsObserver
        );
        // notifyForDescendants is true, so changes on any URI below the favorites content URI
        // reach favsObserver.
        resolver.registerContentObserver(MyContract.Favorites.CONTENT_URI, true, favsObserver);
    }

    @Override
    public void onPause() {
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        resolver.unregisterContentObserver(favCatsObserver);
        resolver.unregisterContentObserver(favsObserver);
        BusHelper.getInstance().unregister(this);
        super.onPause();
    }

    // search
    @Override
    public void onSearchQuery(String query, boolean forceApply) {
        // Debounces typing: each call drops the pending message 3 and schedules a new one 250 ms
        // later, so typing "ab" quickly runs a single search for "ab". A blank query clears the
        // rows and the highlight at once without loading. Calls with forceApply set do nothing
        // here.
        if (!forceApply) {
            // delay + cancel
            handler.removeMessages(3);
            this.query = query;
            if (this.query == null || this.query.trim().length() == 0) {
                adapter.clear();
                adapter.setHighlightQuery((String) null);
                hideEmptyView();
            } else {
                handler.sendMessageDelayed(handler.obtainMessage(3, query), 250);
            }
        }
    }

    private void updateSortLabel(int sort, int order) {
        String[] sorts = getResources().getStringArray(R.array.fav_sorting_options);
        String[] orders = getResources().getStringArray(R.array.sorting_order_options);
        // sort and order index straight into the two arrays, so they must lie within them; 0 and 1
        // give the first key label with the second order label.
        mSortLabel.setText(getString(R.string.label_sort_info, sorts[sort], orders[order]));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The favorites title is set only on the top-level browse screen.
        if (favCat == null && !searchMode) {
            getActivity().setTitle(R.string.title_favs);
        }
    }

    @Override
    public void onDialogConfirmed(int reqCode, Bundle args) {
        switch (reqCode) {
            // Removal runs in a background AsyncTask, and the done message shows right away,
            // before the task has finished; a change notified on the categories URI then reloads
            // the list through message 1.
            case 3003: {
                final String[] favcats = args.getStringArray("_favcats");
                new AsyncTask<String, Void, Void>() {

                    @Override
                    protected Void doInBackground(String... params) {
                        FavCatsHelper helper = new FavCatsHelper(getActivity());
                        helper.removeCats(params);
                        return null;
                    }
                }.execute(favcats);

                String done = getString(R.string.msg_remove_selected_fav_cats_done, favcats.length);
                UiUtils.showMessage(getView(), done);
                break;
            }
        }

        // The base class also receives every confirmation, 3003 included.
        super.onDialogConfirmed(reqCode, args);
    }

    @Override
    public void onDialogInput(int reqCode, Bundle args, String input) {
        switch (reqCode) {
            case 1002: {
                // TextUtils.isEmpty is true only for null or zero length, so whitespace-only input
                // still adds a category.
                if (!TextUtils.isEmpty(input)) {
                    new AsyncTask<String, Void, Void>() {

                        protected Void addCat(String... params) {
                            final String name = params[0];
                            FavCatsHelper helper = new FavCatsHelper(getContext());
                            helper.addCat(name);

                            return null;
                        }

                        @Override
                        protected Void doInBackground(String... params) {
                            return addCat(params);
                        }

                    }.execute(input);
                }
            }
            break;
            case 1003: {
                final String name = args.getString("_name");
                final String catid = args.getString("_cat_id");
                // Renames only when the trimmed input differs from the trimmed old name: "Fantasy
                // " against "Fantasy" is no change.
                if (!TextUtils.isEmpty(input) && !input.trim().equals(name.trim())) {

                    new AsyncTask<String, Void, Void>() {
                        protected Void renameCat(String... args) {
                            final String catid = args[0];
                            final String newname = args[1];
                            FavCatsHelper helper = new FavCatsHelper(getContext());
                            helper.renameCat(catid, newname);
                            return null;
                        }

                        @Override
                        protected Void doInBackground(String... params) {
                            return renameCat(params);
                        }
                    }.execute(catid, input);
                }
            }
            break;
            default:
                super.onDialogInput(reqCode, args, input);
        }
    }


    /**
     * Result of the category picker: a category with a null cat_id takes the favorites out of
     * their category and is reported with the current category name; otherwise they move into the
     * chosen one. The dialog is dismissed whether or not a category was chosen.
     */
    @Subscribe
    public void onFavCatSelected(final FavCatDialogFrag.Result event) {
        if (event.favCat != null) {
            Bundle args = event.extras;
            String label = args.getString("tw.mivetra.easyreader.NAME");
            final ArrayList<Integer> favids = args.getIntegerArrayList("_ids");
            Context context = getContext();

            FavCatTask task = new FavCatTask(
                    context,
                    event.favCat.cat_id
            );
            task.execute(favids.toArray(new Integer[favids.size()]));

            String msg;
            if (event.favCat.cat_id == null) {
                msg = getString(R.string.msg_remove_from_fav_cat_done, label);
            } else {
                msg = getString(R.string.msg_add_to_fav_cat_done, event.favCat.name);
            }

            UiUtils.showMessage(getView(), msg);
        }

        dismissFavCatDialog();
    }


    /**
     * Raw AsyncTask whose params are favorite ids; it keeps only the application context, so the
     * running task holds no reference to the fragment or its activity.
     */
    private static class FavCatTask extends AsyncTask {

        Context appContext;
        String catId;

        FavCatTask(Context context, String catid) {
            appContext = context.getApplicationContext();
            catId = catid;
        }

        protected Void addFavsToCat(Integer... favids) {
            FavoritesHelper helper = new FavoritesHelper(appContext);
            helper.setFavCat(catId, favids);
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The Object[] is the Integer[] that onFavCatSelected passed to execute, since an
            // Integer[] is passed as the varargs array itself, so the cast holds for that caller.
            return addFavsToCat((Integer[]) params);
        }
    }


    @Subscribe
    public void clearCacheDone(CacheTaskFragment.Result event) {
        // A zero count shows nothing; otherwise the count is reported and the rows are redrawn.
        if (event.count != 0) {
            String s = getString(R.string.msg_remove_selected_items_cached_done, event.count);
            UiUtils.showMessage(getView(), s);
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onCheckNovelUpdate(Boolean running) {
        // Only a check that is already running is reported, as a toast.
        if (running) {
            Utils.toast(getContext(), R.string.msg_check_novel_update_is_running);
        }
    }


    @Subscribe
    public void getCoverResult(CmdGetCover event) {
        // Cover results come in bursts, so each one restarts a one-second timer and only the last
        // triggers message 4: ten covers within half a second give one redraw a second after the
        // last.
        handler.removeMessages(4);
        handler.sendMessageDelayed(Message.obtain(handler, 4), 1000);
    }

    @Subscribe
    public void onSort(SortDialog.Result result) {
        // Two-step sort dialog: 1001 gives the key and opens order dialog 1002 with the key in
        // "_sortIdx"; 1002 saves both and reloads only when either differs from the saved values.
        switch (result.reqCode) {
            case 1001: {
                int index = PrefsHelper.getInstance(getContext()).fav_sort_order();
                Bundle args = new Bundle();
                args.putInt("_sortIdx", result.selected);
                SortDialog dlg = new SortDialog(1002, args);
                dlg.showOptions(getFragmentManager(), R.array.sorting_order_options, index);
                break;
            }
            case 1002: {
                PrefsHelper helper = PrefsHelper.getInstance(getContext());
                int sort = result.extras.getInt("_sortIdx");
                int order = result.selected;

                if (!(helper.fav_sort() == sort && helper.fav_sort_order() == order)) {
                    helper.fav_sort(sort);
                    helper.fav_sort_order(order);
                    sortSelection = sort;
                    sortOrderSelection = order;
                    updateSortLabel(sortSelection, sortOrderSelection);
                    getLoaderManager().restartLoader(loaderId, null, this);
                }
                break;
            }
        }
    }

    /**
     * Every clause starts with updated rows first and unfinished before finished, then the chosen
     * key; keys other than name add name ASC to break ties. Key 1 with order 1 gives "updated
     * DESC, completed ASC, tag IS NULL OR tag='', tag DESC, name ASC".
     */
    private static String buildSortClause(int sortKey, int sortOrder) {

        String sort = "updated DESC, completed ASC, ";
        String order = sortOrder == 0 ? " ASC" : " DESC";
        switch (sortKey) {
            case 0:
                // by name
                sort = sort + "name" + order;
                break;
            // The IS NULL OR = '' test is 0 for tagged rows and 1 for untagged ones, so tagged
            // rows come first whichever order is chosen.
            case 1:
                // by tag
                sort = sort + "tag IS NULL OR tag='', tag" + order + ", name ASC";
                break;
            case 2:
                // by host
                sort = sort + "host" + order + ", name ASC";
                break;
            case 3:
                // by added
                sort = sort + "added_time" + order + ", name ASC";
                break;
            case 4:
                // by most visited
                sort = sort + "clickcount" + order + ", name ASC";
                break;
            case 5:
                // by timestamp
                sort = sort + "timestamp" + order + ", name ASC";
                break;
            default:
                break;
        }
        return sort;
    }

    /**
     * Reads by position in favsColumns order: added_time is 6 and clickcount 7, while the flags
     * sit at 8 to 10. A flag is true only for exactly 1, so a stored 2 reads as false.
     */
    private static Favorite favoriteFromCursor(Cursor c) {
        Favorite fav = new Favorite();

        fav._id = c.getInt(0);
        fav.host = c.getString(1);
        fav.name = c.getString(2);
        fav.url = c.getString(3);
        fav.lastchaptername = c.getString(4);
        fav.tag = c.getString(5);
        fav.updated = c.getInt(8) == 1;
        fav.subscribed = c.getInt(9) == 1;
        fav.completed = c.getInt(10) == 1;
        fav.added_time = c.getLong(6);
        fav.click_count = c.getInt(7);
        fav.timestamp = c.getLong(11);

        return fav;
    }

}
