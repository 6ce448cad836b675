/*
 * Shows saved novels in one list and, at the top level, the user's favorite categories above them;
 * it loads rows off the main thread and acts on taps, popups and multi-selection. Loader 1
 * (DataLoader) or loader 2 (SearchDataLoader) queries the content provider into FavObj rows, and
 * onLoadFinished hands them to MyAdapter, which picks a row layout per item and binds it. Row
 * holders post click, long-click and popup events on the shared bus; the fragment registers on
 * that bus, and watches the favorites and categories URIs, only between onResume and onPause,
 * restarting the current loader on any change. The sort preference drives both the SQL order and
 * each row's subtitle. Ids from a read-state action are kept in saved state and turned back into
 * selections after the next load.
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
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import androidx.core.content.ContextCompat;
import androidx.loader.content.Loader;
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

import butterknife.Bind;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FavCat;
import tw.mivetra.easyreader.dao.Favorite;
import tw.mivetra.easyreader.dao.JsonUtils;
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
import tw.mivetra.easyreader.ui.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.dialog.EditDialog;
import tw.mivetra.easyreader.ui.dialog.SortDialog;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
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

public class FavsFragNew extends BaseNovelListFragNew<List<FavsFragNew.FavObj>, FavsFragNew.MyAdapter> implements NovelSearchable {

    /**
     * Holder for a favorite row. Besides the row itself, the overflow button and the cover get
     * their own click handling here.
     */
    static class ViewHolder extends MyRecyclerViewHolder<FavObj> {

        @Bind(R.id.sitename) TextView site;

        @Bind(R.id.lastchapter) TextView lastchapter;

        @Bind(R.id.tag) TextView tag;

        @Bind(R.id.icon_subscribe) View subscribed;

        @Bind(R.id.icon_read) View readdone;

        @Bind(R.id.subtitle1) TextView subtitle1;

        @Bind(R.id.cover) ImageView cover;

        @Bind(R.id.title) TextView title;

        @Bind(R.id.icon_update) View update;

        @Bind(R.id.more_options) View more;

        TouchDelegateRunnable touchDelegate;

        public ViewHolder(View v) {
            super(v);
            more.setOnClickListener(this);
            // The runnable wraps more and is posted on it each time the row is bound in
            // bindViewHolder.
            touchDelegate = new TouchDelegateRunnable(more);
            cover.setOnClickListener(this);
        }

        @Override
        protected boolean isSelectable() {
            return true;
        }

        @Override
        protected boolean onItemViewClick(View v) {
            boolean ret = true;
            switch (v.getId()) {
                case R.id.more_options:
                    // While multi-selection is active, the overflow button does nothing.
                    if (!isActionMode()) {
                        BusHelper.getInstance().post(new PopupEvent(getAdapterPosition(), v));
                    }
                    break;
                case R.id.cover:
                    // The event carries the new state, the inverse of the current one: an
                    // activated row becomes inactive and reports false. In action mode this is
                    // sent as a click; otherwise as a long click.
                    boolean activated = itemView.isActivated();
                    itemView.setActivated(!activated);
                    if (isActionMode()) {
                        BusHelper.getInstance().post(new ClickEvent(getAdapterPosition(), !activated));
                    }
                    else {
                        BusHelper.getInstance().post(new LongClickEvent(getAdapterPosition(), !activated));
                    }
                    break;
                default:
                    ret = false;
                    break;
            }
            return ret;
        }
    }

    /**
     * Holder for a category row. Only the overflow button has its own click handling, and
     * canBindItem answers false for every position and item.
     */
    static class FavCatViewHolder extends MyRecyclerViewHolder<FavObj>  {

        @Bind(R.id.cover) ImageView cover;

        @Bind(R.id.title) TextView title;

        @Bind(R.id.icon_update) View update;

        @Bind(R.id.more_options) View more;

        TouchDelegateRunnable touchDelegate;

        FavCatViewHolder(View v) {
            super(v);
            more.setOnClickListener(this);
            touchDelegate = new TouchDelegateRunnable(more);
        }

        @Override
        protected boolean canBindItem(int position, FavObj item) {
            return false;
        }

        @Override
        protected boolean onItemViewClick(View v) {
            boolean ret = true;
            switch (v.getId()) {
                case R.id.more_options:
                    if (!isActionMode()) {
                        BusHelper.getInstance().post(new PopupEvent(getAdapterPosition(), v));
                    }
                    break;
                default:
                    ret = false;
                    break;
            }
            return ret;
        }
    }

    /**
     * One list row. The loaders set exactly one payload: favorite when isFav is true, favCat when
     * it is false; the other field stays null.
     */
    static class FavObj {
        boolean isFav;
        Favorite favorite;
        FavCat favCat;
    }

    /**
     * Binds FavObj rows to two layouts chosen by getItemViewType. searchText controls title
     * highlighting. coverRequested remembers which favorite ids already started a cover fetch for
     * as long as this adapter exists.
     */
    static class MyAdapter extends MyRecyclerAdapter<FavObj, MyRecyclerViewHolder<FavObj>> {

        /**
         * Codes returned by getItemViewType when the base adapter reports 0;
         * onCreateItemViewHolder switches on them.
         */
        final int favViewType = 3;

        final int favCatViewType = 4;

        String searchText = null;

        /**
         * Keyed by favorite _id. True means a fetch was started, so rebinding the same row while
         * scrolling does not start another; nothing here ever clears an entry.
         */
        SparseBooleanArray coverRequested = new SparseBooleanArray();

        MyAdapter() {
        }

        /**
         * Starts a background cover fetch only if covers are shown, the get-cover preference is on
         * and this id has not been requested yet. The id is marked only after the fetch is
         * started.
         */
        private void loadCover(Context c, int id, String host, String name, String url) {
            boolean noImg = !PrefsUtils.isShowCover(c);
            boolean getCover = PrefsHelper.getInstance(c).get_cover();
            if (!noImg && getCover && !coverRequested.get(id)) {
                GetNovelCoverService.startFetch(c, host, name, url);
                coverRequested.put(id, true);
            }
        }

        public void setSearchText(String s) {
            searchText = s;
        }

        @Override
        protected void bindViewHolder(MyRecyclerViewHolder<FavObj> viewHolder, FavObj item, int position) {
            Context c = viewHolder.getContext();
            int viewType = getItemViewType(position);
            switch (viewType) {
                case favViewType:
                    ViewHolder holder1 = (ViewHolder) viewHolder;

                    // Holders are recycled, so every field is reset before binding. Without this,
                    // a reused row would keep the icons, tag or subtitle of the favorite it showed
                    // before.
                    holder1.cover.setVisibility(View.GONE);
                    holder1.update.setVisibility(View.GONE);
                    holder1.readdone.setVisibility(View.GONE);
                    holder1.subscribed.setVisibility(View.GONE);
                    holder1.lastchapter.setVisibility(View.INVISIBLE);
                    holder1.tag.setVisibility(View.INVISIBLE);
                    holder1.subtitle1.setVisibility(View.GONE);
                    // Titles start bold; further down they switch to the default typeface only for
                    // completed novels.
                    holder1.title.setTypeface(Typeface.DEFAULT_BOLD);

                    Favorite favorite = item.favorite;
                    //cover
                    boolean noImg = !PrefsUtils.isShowCover(c);
                    if (!noImg) {
                        holder1.cover.setVisibility(View.VISIBLE);
                        String dlFolder = PrefsHelper.getInstance(c).dLFolder();
                        File f = IOUtils.getCoverFile(c, dlFolder, favorite.host, favorite.name, favorite.url);
                        // A missing or zero-length file counts as no cover. In that case the
                        // placeholder is shown and a fetch is requested through loadCover.
                        boolean has = f != null && f.length() != 0 && f.exists();
                        if (has) {
                            PicassoHelper.with(c).loadCover(f, holder1.cover);
                        }
                        else {
                            PicassoHelper.with(c).showPlaceholder(holder1.cover);
                            loadCover(c, favorite._id, favorite.host, favorite.name, favorite.url);
                        }

                    }

                    //host
                    String siteName = PluginsHelper.getSiteName(c, favorite.host);
                    // A null site name, meaning the host has no resolvable name, shows the
                    // unknown-site label instead.
                    if (siteName == null) {
                        holder1.site.setText(R.string.label_unknown_site);
                    }
                    else {
                        holder1.site.setText(siteName);
                    }

                    //title
                    if (TextUtils.isEmpty(searchText)) {
                        holder1.title.setText(favorite.name, TextView.BufferType.NORMAL);
                    }
                    else {
                        UiUtils.setHighlightText(holder1.title, favorite.name, searchText, ContextCompat.getColor(c, R.color.search_highlight));
                    }

                    //last chapter
                    if (favorite.lastchaptername != null) {
                        holder1.lastchapter.setVisibility(View.VISIBLE);
                        holder1.lastchapter.setText(favorite.lastchaptername);
                    }

                    //tag
                    if (favorite.tag != null) {
                        holder1.tag.setVisibility(View.VISIBLE);
                        holder1.tag.setText(favorite.tag);
                    }

                    // completed
                    if (favorite.completed) {
                        holder1.title.setTypeface(Typeface.DEFAULT);
                        holder1.readdone.setVisibility(View.VISIBLE);
                    }

                    // updated
                    if (favorite.updated) {
                        holder1.update.setVisibility(View.VISIBLE);
                    }

                    // subscribed
                    if (favorite.subscribed) {
                        holder1.subscribed.setVisibility(View.VISIBLE);
                    }

                    //subtitle1
                    int sortIndex = PrefsHelper.getInstance(c).fav_sort();
                    switch (sortIndex) {
                        //Added Date
                        case 3:
                            holder1.subtitle1.setVisibility(View.VISIBLE);
                            holder1.subtitle1.setText(TimeUtils.formatTime(c, favorite.added_time));
                            break;
                        //Click Count
                        case 4:
                            if (favorite.click_count > 0) {
                                holder1.subtitle1.setVisibility(View.VISIBLE);
                                holder1.subtitle1.setText(c.getString(R.string.label_click_count, favorite.click_count));
                            }
                            break;
                        //Last view
                        case 5:
                            holder1.subtitle1.setVisibility(View.VISIBLE);
                            holder1.subtitle1.setText(TimeUtils.formatTime(c, favorite.timestamp));
                            break;
                    }

                    // Posting defers the runnable to the view's message queue, so it runs after
                    // this bind has returned.
                    holder1.more.post(holder1.touchDelegate);

                    break;
                case favCatViewType:
                    FavCatViewHolder holder2 = (FavCatViewHolder) viewHolder;

                    holder2.cover.setVisibility(View.GONE);
                    holder2.update.setVisibility(View.GONE);
                    holder2.title.setTypeface(Typeface.DEFAULT_BOLD);

                    FavCat favcat = item.favCat;
                    //cover
                    noImg = !PrefsUtils.isShowCover(c);
                    if (!noImg) {
                        // INVISIBLE keeps the cover's space without drawing anything; with covers
                        // turned off, it stays GONE from the reset above.
                        holder2.cover.setVisibility(View.INVISIBLE);
                    }

                    // For example, a category named Fantasy is shown as "Fantasy +".
                    holder2.title.setText(favcat.name + " +");

                    holder2.more.post(holder2.touchDelegate);

                    if (favcat.hasupdate) {
                        holder2.update.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }

        @Override
        protected MyRecyclerViewHolder<FavObj> onCreateItemViewHolder(ViewGroup parent,
                                                                      int viewType) {
            // Any viewType other than favViewType gets the category layout and holder.
            MyRecyclerViewHolder<FavObj> vh = null;
            if (viewType == favViewType) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_fav, parent, false);
                vh = new ViewHolder(v);
            }
            else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_fav_cat, parent, false);
                vh = new FavCatViewHolder(v);
            }
            return vh;
        }

        @Override
        protected boolean isFavoriteType(int viewType) {
            return getItemViewType(viewType) == favViewType;
        }

        @Override
        public int getItemViewType(int position) {
            // The item is inspected only when the base adapter reports 0. A non-fav item becomes
            // favCatViewType, while a fav item or a null item becomes favViewType. Any non-zero
            // base type is returned unchanged.
            int viewType = super.getItemViewType(position);
            if (viewType == 0) {
                FavObj item = getItem(position);
                if (item != null && !item.isFav) {
                    viewType = favCatViewType;
                }
                else {
                    viewType = favViewType;
                }
            }
            return viewType;
        }
    }


    /**
     * queryFavorites reads these columns by position 0 to 2, so their order must stay as listed.
     */
    interface FavCatsQuery {
        String[] projection = {
                "cat_id",
                "name",
                "favcat_hasupdate"
        };
    }

    /**
     * favoriteFromCursor reads these columns by position (for example 6 is added_time, 7
     * clickcount, 8 updated and 11 timestamp), so reordering this array breaks it.
     */
    interface FavsQuery {
        String[] projection = {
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
                "timestamp"
        };
    }

    /**
     * Background loader for the normal list. Without a catId it returns the non-deleted categories
     * by name, followed by the top-level favorites; with a catId it returns only that category's
     * favorites.
     */
    private static class DataLoader extends AbstractAsyncTaskLoader {

        String catId;

        /**
         * Set by createLoader while the adapter is empty; when true, the load sleeps 150 ms after
         * querying.
         */
        boolean withDelay;

        DataLoader(Context context, String catId, boolean withDelay) {
            super(context);
            this.catId = catId;
            this.withDelay = withDelay;
        }

        @Override
        public Object loadData() {
            return queryFavorites();
        }

        public List<FavObj> queryFavorites() {
            List<FavObj> ret = new ArrayList<>();
            ContentResolver rlv = getAppContext().getContentResolver();

            // Categories are queried only at the top level and added before any favorite, so they
            // always come first in the returned list.
            if (catId == null) {
                //favorite categories
                String order = "name ASC";
                Cursor cursor = rlv.query(MyContract.FavCategories.buildFavCatsUri(),
                        FavCatsQuery.projection,
                        "favcat_deleted=0",
                        null, order);
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext() && !cursor.isClosed()) {
                            FavObj fi = new FavObj();
                            fi.isFav = false;
                            fi.favCat = new FavCat();
                            fi.favCat.cat_id = cursor.getString(0);
                            fi.favCat.name = cursor.getString(1);
                            // Any positive favcat_hasupdate value counts as having an update.
                            fi.favCat.hasupdate = cursor.getInt(2) > 0;
                            ret.add(fi);
                        }
                    } finally {
                        DBUtils.closeCursor(cursor);
                    }
                }
            }

            //favorites
            String order = buildSortOrder(getAppContext());
            Cursor cursor;
            // At the top level, the query goes to its own URI with only the deleted filter. Inside
            // a category, the id is bound as a selection argument rather than written into the
            // SQL.
            if (catId == null) {
                cursor = rlv.query(MyContract.Favorites.buildUncategorizedUri(),
                        FavsQuery.projection,
                        "fav_deleted=0",
                        null,
                        order);
            }
            else {
                cursor = rlv.query(MyContract.Favorites.buildFavsUri(),
                        FavsQuery.projection,
                        "cat_id=? AND fav_deleted=0",
                        new String[]{catId},
                        order);
            }


            if (cursor != null) {
                cursor.getCount();
                try {
                    while (cursor.moveToNext() && !cursor.isClosed()) {
                        FavObj fi = new FavObj();
                        fi.isFav = true;
                        fi.favorite = favoriteFromCursor(cursor);
                        ret.add(fi);
                    }
                } finally {
                    DBUtils.closeCursor(cursor);
                }
            }

            if (withDelay) {
                SystemClock.sleep(150);
            }

            // Never null: a null cursor just leaves its part of the list empty. With no categories
            // and no favorites, the result is an empty list.
            return ret;
        }
    }

    /**
     * Every order first puts updated rows on top and unfinished before completed, then applies the
     * chosen key. A stored order of 0 means ascending, and any other value descending. For
     * example, sort 2 with order 1 gives "updated DESC, completed ASC, host DESC, name ASC".
     */
    private static String buildSortOrder(Context c) {
        PrefsHelper helper = PrefsHelper.getInstance(c);
        int sort = helper.fav_sort();
        int sortOrder = helper.fav_sort_order();
        String sortOrderSuffix = (sortOrder == 0) ? " ASC" : " DESC";
        String order = "updated DESC, completed ASC, ";
        switch (sort) {
            case 0:
                order += "name" + sortOrderSuffix;
                break;
            case 1: //Novel Tag
                // The first term is 0 for tagged rows and 1 for null or empty tags and has no
                // direction of its own, so untagged favorites come after tagged ones whichever
                // direction the tag uses.
                order += "tag IS NULL OR tag='', tag" + sortOrderSuffix + ", name ASC";
                break;
            case 2: //Novel Source
                order += "host" + sortOrderSuffix + ", name ASC";
                break;
            case 3: //Added Date
                order += "added_time" + sortOrderSuffix + ", name ASC";
                break;
            case 4: //Click Count
                order += "clickcount" + sortOrderSuffix + ", name ASC";
                break;
            case 5: //Last view
                order += "timestamp" + sortOrderSuffix + ", name ASC";
                break;
        }
        return order;
    }

    /**
     * Reads by position, so the cursor must come from a query using FavsQuery.projection. The
     * three flags are true only when the column equals exactly 1.
     */
    private static Favorite favoriteFromCursor(Cursor cursor) {
        Favorite favorite = new Favorite();
        favorite._id = cursor.getInt(0);
        favorite.host = cursor.getString(1);
        favorite.name = cursor.getString(2);
        favorite.url = cursor.getString(3);
        favorite.lastchaptername = cursor.getString(4);
        favorite.tag = cursor.getString(5);
        favorite.updated = cursor.getInt(8) == 1;
        favorite.subscribed = cursor.getInt(9) == 1;
        favorite.completed = cursor.getInt(10) == 1;
        favorite.added_time = cursor.getLong(6);
        favorite.click_count = cursor.getInt(7);
        favorite.timestamp = cursor.getLong(11);
        return favorite;
    }

    /**
     * Search loader: matches favorites whose name contains the query, and never returns
     * categories. A null or blank query returns null instead of a list.
     */
    private static class SearchDataLoader extends AbstractAsyncTaskLoader {

        String catId;

        String query;

        SearchDataLoader(Context context, String catId, String query) {
            super(context);
            this.catId = catId;
            this.query = query;
        }

        @Override
        public Object loadData() {
            return querySearchResults();
        }

        public List<FavObj> querySearchResults() {
            List<FavObj> ret = null;
            if (query != null && query.trim().length() != 0) {

                ret = new ArrayList<>();

                ContentResolver rlv = getAppContext().getContentResolver();

                String order = buildSortOrder(getAppContext());
                // The term is written into the SQL literal, so single quotes are doubled to keep
                // it inside the quotes; for example, it's becomes name LIKE '%it''s%'.
                String condition = "name LIKE '%" + query.replace("'", "''") + "%'";
                Cursor cursor;
                if (catId == null) {
                    Uri favs = MyContract.Favorites.buildUncategorizedUri();
                    // At the top level, the search switches to the same URI the category query
                    // uses when the search-all preference is on; otherwise it uses the top-level
                    // URI.
                    if (PrefsUtils.searchAllFavs(getAppContext())) {
                        favs = MyContract.Favorites.buildFavsUri();
                    }
                    cursor = rlv.query(favs,
                            FavsQuery.projection,
                            "fav_deleted=0 AND " + condition,
                            null,
                            order);
                }
                else {
                    cursor = rlv.query(MyContract.Favorites.buildFavsUri(),
                            FavsQuery.projection,
                            "cat_id=? AND fav_deleted=0 AND " + condition,
                            new String[]{catId},
                            order);
                }

                if (cursor != null) {
                    cursor.getCount();
                    try {
                        while (cursor.moveToNext() && !cursor.isClosed()) {
                            FavObj fi = new FavObj();
                            fi.isFav = true;
                            fi.favorite = favoriteFromCursor(cursor);
                            ret.add(fi);
                        }
                    } finally {
                        DBUtils.closeCursor(cursor);
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Favorite _id values used to restore selection. They are filled by a read-state action or
     * from saved state, reset by onViewCreated and each action click, and consumed and cleared in
     * onLoadFinished.
     */
    private ArrayList<Integer> pendingIds = null;

    /**
     * Read from the arguments in onCreate. It makes loader 2 the current loader and disables
     * pull-to-refresh and the options menu.
     */
    private boolean searchMode = false;

    /**
     * -1 until onViewCreated picks 1 (list) or 2 (search); every restartLoader call in this class
     * uses it.
     */
    private int loaderId = -1;

    /**
     * The category this screen lists, or null at the top level. It is decoded from the JSON
     * argument in onCreate.
     */
    private FavCat favCat = null;

    /**
     * Latest search term. createLoader reads it when the search loader is built, and
     * onLoadFinished copies it into the adapter.
     */
    private String searchText = null;

    public FavsFragNew() {
    }

    /**
     * Bound to the looper of the thread that creates the fragment. It handles the delayed search
     * message (what 2) and what 1, and ignores both once the view is destroyed.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isViewDestroyed()) {
                switch (msg.what) {
                    case 1:
                    case 2:
                        // The restart uses loaderId, not msg.what or msg.obj. In search mode,
                        // loader 2 is therefore rebuilt from whatever searchText holds when the
                        // message fires.
                        getLoaderManager().restartLoader(loaderId, null, FavsFragNew.this);
                        break;
                }
            }
        }
    };

    /**
     * Runs on the main looper and restarts the current loader on any change under the observed
     * URIs. onResume registers it and onPause removes it.
     */
    private final ContentObserver contentObserver
            = new ContentObserver(new Handler(Looper.getMainLooper())) {

        @Override
        public void onChange(boolean selfChange) {
            getLoaderManager().restartLoader(loaderId, null, FavsFragNew.this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Forwards to the plain variant, so every notification is handled the same way
            // whatever its URI.
            onChange(selfChange);
        }
    };

    @Override
    protected Loader<List<FavObj>> createLoader(int id, Bundle args) {
        AbstractAsyncTaskLoader ret = null;
        String catId = favCat != null ? favCat.cat_id : null;
        if (id == 1) {
            ret = new DataLoader(getContext(), catId, adapter.isEmpty());
        } else if (id == 2) {
            ret = new SearchDataLoader(getContext(), catId, searchText);
        }
        return ret;
    }

    @Override
    protected void onLoadFinished(int id, List<FavObj> data) {
        setRefreshEnabled(!searchMode);
        if (searchMode) {
            adapter.setSearchText(searchText);
        }
        adapter.setData(data);
        if (adapter.isEmpty()) {
            // The search loader gets the no-match message. Otherwise, the message depends on
            // whether this is the top level or a category.
            if (id == 2) {
                showEmptyMessage(getString(R.string.msg_no_novel_related), false);
            }
            else if (favCat == null) {
                showEmptyMessage(getString(R.string.msg_no_favs), false);
            }
            else {
                showEmptyMessage(getString(R.string.msg_no_fav_in_this_fav_cat), false);
            }
        }
        else {
            if (isInActionMode()) {
                //restore selections before screen rotation
                if (!PrefsUtils.isKeepSelectionDisabled(getContext())) {
                    if (pendingIds != null && !pendingIds.isEmpty()) {
                        ArrayList<Integer> selections = new ArrayList<>(pendingIds.size());
                        SparseBooleanArray map = new SparseBooleanArray(pendingIds.size());
                        for (Integer favId : pendingIds) {
                            map.put(favId, true);
                        }
                        pendingIds = null;
                        int cnt = adapter.getDataCount();
                        for (int i = 0; i < cnt; i++) {
                            FavObj obj = adapter.getItem(i);
                            if (obj != null && obj.isFav && map.get(obj.favorite._id)) {
                                selections.add(i);
                            }
                        }
                        if (!selections.isEmpty()) {
                            ((MyAdapter) adapter).setSelections(selections);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void search(String s, boolean refine) {
        if (!refine) {
            handler.removeMessages(2);
            searchText = s;
            if (TextUtils.isEmpty(searchText)) {
                resetView();
                adapter.clearData();
                adapter.setSearchText((String) null);
            }
            else {
                // delay the search while the keyword is still being typed
                handler.sendMessageDelayed(
                        handler.obtainMessage(2, s),
                        250L);
            }
        }
    }

    @Override
    public void onClickEvent(ClickEvent event) {
        FavObj item = adapter.getItem(event.position);
        if (item != null) {
            Context c = getContext();
            if (item.isFav) {
                Favorite favorite = item.favorite;
                Intent intent = new Intent(c, WebNovelActivity.class);
                intent.putExtra("tw.mivetra.easyreader.SITE", favorite.host);
                intent.putExtra("tw.mivetra.easyreader.NAME", favorite.name);
                intent.putExtra("tw.mivetra.easyreader.URL", favorite.url);
                intent.putExtra("tw.mivetra.easyreader.EXTRA_IS_FAV", true);
                startActivity(intent);
            }
            else {
                FavCat favCat = item.favCat;
                Intent intent = new Intent(getContext(), FavsActivity.class);
                intent.putExtra("tw.mivetra.easyreader.EXTRA_FAV_CAT", JsonUtils.toJson(favCat));
                startActivity(intent);
            }
        }
    }

    @Override
    public void onPopupEvent(PopupEvent event) {
        FavObj item = adapter.getItem(event.position);
        if (item != null) {
            PopupMenu popup = new PopupMenu(new ContextThemeWrapper(getContext(), getPopupTheme()), event.anchor);
            if (item.isFav) {
                final Favorite favorite = item.favorite;
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        boolean ret = true;
                        switch (id) {
                            case R.id.menu_check_update:
                                CheckNovelUpdateService.checkFavorite(FavsFragNew.this.getContext(), favorite._id);
                                break;
                            case R.id.menu_clear_last_chapter:
                                clearLastChapter(favorite._id);
                                break;
                            case R.id.menu_download:
                                downloadNovel(favorite.host, favorite.name, favorite.url);
                                break;
                            case R.id.menu_more:
                                String[] options = FavsFragNew.this.getResources().getStringArray(
                                        R.array.novel_more_options);
                                Bundle args = new Bundle();
                                args.putString("_name", favorite.name);
                                args.putString("_url", favorite.url);
                                new ChoiceDialog(1005, args)
                                        .showDialog(FavsFragNew.this
                                                .getFragmentManager(), options);
                                break;
                            case R.id.menu_search_others:
                                searchOthers(favorite.host, favorite.name);
                                break;
                            case R.id.menu_tag:
                                editTag(favorite._id, favorite.tag);
                                break;
                            case R.id.menu_unfaved:
                                FavData fav = new FavData(favorite._id,
                                        favorite.host, favorite.name, favorite.url);
                                removeFavs(new FavData[]{fav});
                                break;
                            default:
                                ret = false;
                                break;
                        }
                        return ret;
                    }
                });
                popup.inflate(R.menu.contextmenu_favs);

                Menu menu = popup.getMenu();
                // Clear-last-chapter appears only when a last chapter is recorded; download
                // appears only when the plugin for the favorite's host allows it.
                UiUtils.setMenuItemVisible(menu, R.id.menu_clear_last_chapter, favorite.lastchaptername != null);
                UiUtils.setMenuItemVisible(menu, R.id.menu_download, PluginsHelper.getInstance(getContext()).canDownload(item.favorite.host));
            }
            else {
                final FavCat favCat = item.favCat;
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean ret = true;
                        switch (item.getItemId()) {
                            case R.id.menu_edit:
                                Bundle args = new Bundle();
                                args.putString("_name", favCat.name);
                                args.putString("_cat_id", favCat.cat_id);
                                // Request code 1003 comes back in onEditResult, along with the
                                // original name and the category id from this bundle.
                                EditDialog dialog = new EditDialog(1003, args);
                                String title = favCat.name;
                                String hint = getString(R.string.label_hint_fav_category);
                                dialog.showDialog(getFragmentManager(), title, hint);
                                break;
                            case R.id.menu_remove:
                                Bundle bundle = new Bundle();
                                bundle.putString("_favcats", favCat.cat_id);
                                title = getString(R.string.msg_remove_selected_fav_cats, 1);
                                // Request code 3003 comes back in onConfirmResult, with the
                                // category id under _favcats.
                                new ConfirmDialog(3003, bundle)
                                        .showDialog(getFragmentManager(), title);
                                break;
                            default:
                                ret = false;
                                break;
                        }

                        return ret;
                    }
                });
                popup.inflate(R.menu.contextmenu_fav_cat);
            }
            popup.show();
        }
    }

    @Override
    public void onConfirmResult(ConfirmDialog.Result result) {
        switch (result.requestCode) {
            case 3003:
                // delete fav cats
                final String catIds = result.bundle.getString("_favcats");
                new AsyncTask() {
                    protected Void removeCats(String... favcats) {
                        new FavCatsHelper(getContext()).removeFavCats(favcats);
                        return null;
                    }

                    @Override
                    protected Object doInBackground(Object[] params) {
                        // execute receives the String[] itself as its varargs array, so params is
                        // that same String[] and the cast succeeds.
                        return removeCats((String[]) params);
                    }
                }.execute(new String[]{catIds});
                String msg = getString(R.string.msg_remove_selected_fav_cats_done, 1);
                UiUtils.showSnackbar(getView(), msg);
                break;
            default:
                super.onConfirmResult(result);
                break;
        }
    }

    @Override
    public void onEditResult(EditDialog.Result result) {
        switch (result.requestCode) {
            //rename category
            case 1003:
                final String orign = result.bundle.getString("_name");
                final String catId = result.bundle.getString("_cat_id");
                // The rename is skipped for empty text or when the trimmed texts match; for
                // example, "Fantasy " against "Fantasy" does nothing. The name passed on is
                // result.text untrimmed.
                if (!TextUtils.isEmpty(result.text) && !result.text.trim().equals(orign.trim())) {
                    //rename a favorite category
                    new android.os.AsyncTask() {
                        protected Void renameCat(String... args) {
                            String catId = args[0];
                            String newName = args[1];
                            new FavCatsHelper(getContext()).renameFavCat(catId, newName);
                            return null;
                        }

                        @Override
                        protected Object doInBackground(Object[] params) {
                            // execute passes its String[] through as params, so args[0] is the
                            // category id and args[1] the new name.
                            return renameCat((String[]) params);
                        }
                    }.execute(new String[]{catId, result.text});
                }
                break;
            //new category
            case 1002:
                if (!TextUtils.isEmpty(result.text)) {
                    //add a favorite category
                    new android.os.AsyncTask() {
                        protected Void addCat(String... args) {
                            String name = args[0];
                            new FavCatsHelper(getContext()).addFavCat(name);
                            return null;
                        }

                        @Override
                        protected Object doInBackground(Object[] params) {
                            return addCat((String[]) params);
                        }
                    }.execute(new String[]{result.text});
                }
                break;
            default:
                super.onEditResult(result);
                break;
        }
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (visible && adapter != null) {
            if (adapter.isEmpty()) {
                showLoading();
            }
            getLoaderManager().restartLoader(loaderId, null, this);
        }
    }

    @Override
    protected boolean createActionMenu(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.actionbar_favs, menu);
        return true;
    }

    @Override
    protected void onRefresh(boolean pull) {
        super.onRefresh(false);
        stopRefreshing();
        if (!adapter.isEmpty()) {
            if (favCat == null) {
                CheckNovelUpdateService.checkAll(getContext(), true);
            }
            else {
                CheckNovelUpdateService.checkFavCat(getContext(), favCat.cat_id);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_recyclerview;
    }

    @Override
    protected void initAdapter() {
        adapter = new MyAdapter();
        adapter.setListener(this);
    }


    @Override
    protected boolean isPullToRefreshEnabled() {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        Context c = getContext();

        pendingIds = null;

        switch (id) {

            case R.id.menu_reading_yet:
            case R.id.menu_read_done:
                boolean completed = id == R.id.menu_read_done;
                //find the data to read done
                ArrayList<Integer> readingYetOnly = ((MyAdapter) adapter).getSelectedPositions();
                pendingIds = new ArrayList<>(readingYetOnly.size());
                for (Integer pos : readingYetOnly) {
                    FavObj item1 = adapter.getItem(pos);
                    Favorite f = item1.favorite;
                    // Category rows have a null favorite and are skipped. Only favorites whose
                    // completed flag differs from the target are sent; marking three selected rows
                    // read when one is already read sends two ids.
                    if (f != null && f.completed != completed) {
                        pendingIds.add(f._id);
                    }
                }
                if (pendingIds.isEmpty()) {
                    mode.finish();
                }
                else {
                    if (completed) {
                        markAsReadDone(pendingIds);
                    }
                    else {
                        markAsReadingYet(pendingIds);
                    }
                }
                break;
            case R.id.menu_unfaved:
                ArrayList<Integer> positions = ((MyAdapter) adapter).getSelectedPositions();
                ArrayList<FavData> ranges = new ArrayList<>(positions.size());
                for (Integer p : positions) {
                    FavObj item1 = adapter.getItem(p);
                    Favorite f = item1.favorite;
                    FavData d = null;
                    if (f != null) {
                        d = new FavData(f._id, f.host, f.name, f.url);
                        ranges.add(d);
                    }
                }
                if (ranges.isEmpty()) {
                    mode.finish();
                }
                else {
                    removeFavs(ranges.toArray(new FavData[ranges.size()]));
                }
                break;
            case R.id.menu_subscribe:
            case R.id.menu_unsubscribe:
                boolean subscribe = id == R.id.menu_subscribe;
                positions = ((MyAdapter) adapter).getSelectedPositions();
                ArrayList<Integer> favs = new ArrayList<>(positions.size());
                for (Integer p : positions) {
                    FavObj item1 = adapter.getItem(p);
                    Favorite fav = item1.favorite;
                    // As with read state, only favorites whose subscribed flag would actually
                    // change are collected.
                    if (fav != null && fav.subscribed != subscribe) {
                        favs.add(fav._id);
                    }
                }
                if (favs.isEmpty()) {
                    mode.finish();
                }
                else {
                    if (subscribe) {
                        subscribeFavs(favs);
                    }
                    else {
                        unsubscribeFavs(favs);
                    }
                }
                break;
            case R.id.menu_remove_cached:
                positions = ((MyAdapter) adapter).getSelectedPositions();
                ArrayList<String> filenames = new ArrayList<>(positions.size());
                String tempDir = PrefsHelper.getInstance(c).dLFolder();
                // With no download folder set, nothing is collected, and the action mode is
                // neither finished nor acted on.
                if (!TextUtils.isEmpty(tempDir)) {
                    for (Integer p : positions) {
                        FavObj item1 = adapter.getItem(p);
                        Favorite fav = item1.favorite;
                        if (fav != null) {
                            String fn = IOUtils.getNovelCachePath(c, tempDir, fav.host, fav.name, fav.url);
                            if (fn != null) {
                                filenames.add(fn);
                            }
                        }
                    }
                    if (filenames.isEmpty()) {
                        mode.finish();
                    }
                    else {
                        removeCached(filenames);
                    }
                }

                break;
            case R.id.menu_add_to_fav_cat:
                positions = ((MyAdapter) adapter).getSelectedPositions();
                favs = new ArrayList<>(positions.size());
                for (Integer p : positions) {
                    FavObj item1 = adapter.getItem(p);
                    Favorite fav = null;
                    // The only branch that also checks item1 and isFav. Category rows never reach
                    // the move dialog.
                    if (item1 != null && item1.isFav && item1.favorite != null) {
                        fav = item1.favorite;
                        favs.add(fav._id);
                    }
                }
                if (favs.isEmpty()) {
                    mode.finish();
                }
                else {
                    showFavCatDialog(favs);
                }
                break;
            case R.id.menu_clear_last_chapter:
                positions = ((MyAdapter) adapter).getSelectedPositions();
                favs = new ArrayList<>(positions.size());
                for (Integer p : positions) {
                    FavObj item1 = adapter.getItem(p);
                    Favorite fav = item1.favorite;

                    if (fav != null) {
                        favs.add(fav._id);
                    }
                }
                if (favs.isEmpty()) {
                    mode.finish();
                }
                else {
                    clearLastChapters(favs);
                }
                break;
            case R.id.menu_clear_readlog:
                positions = ((MyAdapter) adapter).getSelectedPositions();
                ArrayList<String> urls = new ArrayList<>(positions.size());
                for (Integer p : positions) {
                    FavObj item1 = adapter.getItem(p);
                    Favorite f = item1.favorite;
                    if (f != null) {
                        urls.add(f.url);
                    }
                }
                if (urls.isEmpty()) {
                    mode.finish();
                }
                else {
                    clearReadLogs(urls);
                }
                break;
            default:
                ret = super.onActionItemClicked(mode, item);
                break;
        }

        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (favCat == null && !searchMode) {
            String title = PrefsUtils.showMyTitle(getContext()) ? getString(R.string.title_my) : "";
            setTitle(getString(R.string.title_favs, title));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            favCat = JsonUtils.getFavCat(args.getString("tw.mivetra.easyreader.EXTRA_FAV_CAT"));
            searchMode = args.getBoolean("tw.mivetra.easyreader.EXTRA_IS_SEARCH", false);
        }
        if (!searchMode) {
            setHasOptionsMenu(true);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_favs, menu);
        // New-category is offered only at the top level, where categories are listed.
        UiUtils.setMenuItemVisible(menu, R.id.menu_new, favCat == null);
    }

    @Subscribe
    public void onFavCatSelected(final FavCatDialogFrag.Result event) {
        if (event.cat != null) {

            Bundle bundle = event.bundle;
            String orignCatName = bundle.getString("tw.mivetra.easyreader.NAME");
            ArrayList<Integer> favs = bundle.getIntegerArrayList("_ids");
            if (favs != null && !favs.isEmpty()) {
                new AsyncTask() {
                    protected Void addToCat(Integer... args) {
                        new FavoritesHelper(getContext()).moveToFavCat(event.cat.cat_id, args);
                        return null;
                    }

                    @Override
                    protected Object doInBackground(Object[] params) {
                        // execute passes its Integer[] through as params, so the cast matches the
                        // array built from favs.
                        return addToCat((Integer[]) params);
                    }
                }.execute(favs.toArray(new Integer[favs.size()]));
                String msg = null;
                if (event.cat.cat_id == null) {
                    msg = getString(R.string.msg_remove_from_fav_cat_done, orignCatName);
                }
                else {
                    msg = getString(R.string.msg_add_to_fav_cat_done, event.cat.name);
                }
                UiUtils.showSnackbar(getView(), msg);
            }

        }
        finishActionMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean ret = true;

        switch (id) {
            case R.id.menu_sort:
                int lastSorting = PrefsHelper.getInstance(getContext()).fav_sort();
                new SortDialog(1001)
                        .showDialog(getFragmentManager(), R.array.fav_sorting_options, lastSorting);
                break;
            case R.id.menu_search:
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_TYPE", 2);
                if (favCat != null) {
                    intent.putExtra("tw.mivetra.easyreader.EXTRA_FAV_CAT", JsonUtils.toJson(favCat));
                }
                startActivity(intent);
                break;
            case R.id.menu_new:
                //create new category
                new EditDialog(1002)
                        .showDialog(getFragmentManager(), null, getString(R.string.label_hint_fav_category));
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public void onPause() {
        getContext().getContentResolver().unregisterContentObserver(contentObserver);
        BusHelper.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        ArrayList<Integer> positions = ((MyAdapter) adapter).getSelectedPositions();
        int lastChapterCnt = 0;
        int subscribed = 0;
        int unread = 0;
        for (Integer pos : positions) {
            FavObj item = adapter.getItem(pos);
            if (item != null) {
                Favorite fav = item.favorite;
                if (fav != null) {
                    if (fav.lastchaptername != null) {
                        lastChapterCnt++;
                    }
                    if (fav.subscribed) {
                        subscribed++;
                    }
                    if (!fav.completed) {
                        unread++;
                    }
                }
            }
        }

        UiUtils.setMenuItemVisible(menu, R.id.menu_clear_last_chapter, lastChapterCnt > 0);
        UiUtils.setMenuItemVisible(menu, R.id.menu_subscribe, subscribed == 0);
        UiUtils.setMenuItemVisible(menu, R.id.menu_unsubscribe, subscribed != 0);
        UiUtils.setMenuItemVisible(menu, R.id.menu_read_done, unread > 0);
        UiUtils.setMenuItemVisible(menu, R.id.menu_reading_yet, unread == 0);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        BusHelper.getInstance().register(this);
        ContentResolver r = getContext().getContentResolver();
        r.registerContentObserver(MyContract.FavCategories.CONTENT_URI, true, contentObserver);
        r.registerContentObserver(MyContract.Favorites.CONTENT_URI, true, contentObserver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        boolean isNeedRestore = isInActionMode() && pendingIds != null && !pendingIds.isEmpty();
        if (isNeedRestore) {
            outState.putIntegerArrayList("_ids", pendingIds);
        }
        super.onSaveInstanceState(outState);
    }

    @Subscribe
    public void onSort(SortDialog.Result event) {
        switch (event.requestCode) {
            case 1001:
                int lastOrderSearchComic = PrefsHelper.getInstance(getContext()).fav_sort_order();
                Bundle extra = new Bundle();
                extra.putInt("_sortIdx", event.value);
                new SortDialog(1002, extra)
                        .showDialog(getFragmentManager(), R.array.sorting_order_options, lastOrderSearchComic);
                break;
            case 1002:
                PrefsHelper helper = PrefsHelper.getInstance(getContext());
                int sortIdx = event.bundle.getInt("_sortIdx");
                int sortOrder = event.value;
                //no change
                if (helper.fav_sort() == sortIdx &&
                        helper.fav_sort_order() == sortOrder) {
                    return;
                }
                helper.fav_sort(sortIdx);
                helper.fav_sort_order(sortOrder);
                getLoaderManager().restartLoader(loaderId, null, this);
                break;

        }
    }

    @Override
    public void onViewCreated(View v, Bundle args) {
        super.onViewCreated(v, args);

        pendingIds = null;

        if (hasSavedState()) {
            //restore previous selected items
            pendingIds = args.getIntegerArrayList("_ids");
        }

        if (searchMode) {
            loaderId = 2;
            setRefreshEnabled(false);
        }
        else {
            loaderId = 1;
            showLoading();
            getLoaderManager().restartLoader(loaderId, null, this);
        }

    }

    private void showFavCatDialog(ArrayList<Integer> favIds) {
        // Passes the selected ids and, inside a category, its name and id, so onFavCatSelected can
        // report a removal by the original category name.
        Bundle args = new Bundle();
        args.putIntegerArrayList("_ids", favIds);
        String cat = null;
        if (favCat != null) {
            args.putString("tw.mivetra.easyreader.NAME", favCat.name);
            cat = favCat.cat_id;
        }
        FavCatDialogFrag dialog = FavCatDialogFrag.newInstance(cat);
        dialog.setExtras(args);
        dialog.show(getFragmentManager(), getDialogTag());
    }
}
