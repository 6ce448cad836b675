/*
 * Lists a book's bookmarks in one of two modes, chosen from the expand preference and an optional
 * chapter URL argument. Loader 1 gives one summary row per chapter, and loader 2 gives individual
 * bookmarks, either for the whole book or for one chapter. Tapping a chapter row pushes a new
 * instance of this fragment scoped to that chapter, while tapping a bookmark returns it as JSON in
 * the activity result. Multi-select removal goes through a confirm dialog whose answer arrives on
 * the event bus and is carried out on a background task. A content observer and a preference
 * listener restart the current loader, so the list follows database and setting changes;
 * expandAll, chapterUrl and loaderId together decide both the loader and the removal path.
 */
package tw.mivetra.easyreader.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Bookmark;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialog;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BookmarksHelper;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.DBUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;

/**
 * 書籤
 */
public class BookmarksFrag
        extends ListViewFragment<List<Bookmark>>
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds a row's three text views; it is stored as the row view's tag so recycled rows skip the
     * lookup.
     */
    static class ViewHolder {

        @Bind(R.id.title)
        TextView title;

        @Bind(R.id.read_progress)
        TextView progress;

        @Bind(R.id.description)
        TextView descr;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Chapter summary rows are recognised by markId 0; for them desc carries the bookmark count
     * rather than a note.
     */
    private static class MyAdapter extends BaseAdapter {

        Context context;

        List<Bookmark> bookmarks;
        /**
         * getCount and getBookmark go by this value, which is set only after the list has been
         * filled.
         */
        int count = 0;

        MyAdapter(Context context) {
            this.context = context;
            bookmarks = new ArrayList<>(12);
            count = 0;
        }

        public Bookmark getBookmark(int pos) {
            // Positions at or past count give null, e.g. with count 3, position 3 returns null.
            return pos >= count ? null : bookmarks.get(pos);
        }

        void clear() {
            count = 0;
            bookmarks.clear();
            notifyDataSetChanged();
        }

        /**
         * Copies the given entries into the adapter's own list, then redraws.
         */
        void setBookmarks(List<Bookmark> bookmarks) {
            count = 0;
            this.bookmarks.clear();
            this.bookmarks.addAll(bookmarks);
            count = this.bookmarks.size();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return getBookmark(position);
        }

        @Override
        public long getItemId(int position) {
            Bookmark bookmark = getBookmark(position);
            // Chapter rows have markId 0, so their id is the hash of the chapter URL;
            // String.valueOf turns a null URL into "null" so hashing still works. A bookmark with
            // markId 42 gets id 42.
            return bookmark.markId != 0 ? bookmark.markId : String.valueOf(bookmark.chapterurl).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflate only when there is no recycled view to reuse.
            if ( convertView ==null ) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_bookmark, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            Bookmark bookmark = getBookmark(position);

            holder.title.setText(bookmark.chaptername);

            if ( bookmark.markId == 0 ) {
                // chapter entry: desc holds the bookmark count of the chapter
                holder.descr.setVisibility(View.VISIBLE);
                // desc was filled with Integer.toString by the chapter loader, so parsing it back
                // gives the count.
                holder.descr.setText(context.getString(R.string.label_bookmark_count, Integer.parseInt(bookmark.desc)));

                holder.progress.setVisibility(View.GONE);
            } else {
                // A blank or whitespace-only note hides the description line.
                if ( bookmark.desc == null || bookmark.desc.trim().length() == 0 )
                    holder.descr.setVisibility(View.GONE);
                else {
                    holder.descr.setVisibility(View.VISIBLE);
                    holder.descr.setText(bookmark.desc);
                }

                // A percent of 0 hides the progress line; 35 shows it, formatted through the
                // progress label string.
                if ( bookmark.percent == 0 )
                    holder.progress.setVisibility(View.GONE);
                else {
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.progress.setText(context.getString(R.string.label_bookmark_read_progress, bookmark.percent));
                }
            }

            return convertView;
        }

        /**
         * Ids come from markId or the chapter URL hash, not from the position.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * The chapter loader reads these columns by index, so their order must match its reads.
     */
    private interface BookmarksChapterQuery {
        String[] PROJECTION = {
            "chaptername",
            "chapterurl",
            "bookmark_count"
        };
    }

    /**
     * The bookmark loader reads these columns by index (0 markId, 1 desc, 2 chaptername, and so
     * on).
     */
    private interface BookmarksQuery {
        String[] PROJECTION = {
                "markId",
                "desc",
                "chaptername",
                "chapterurl",
                "scrolly",
                "contentheight",
                "contentlen",
                "percent",
        };
    }

    private MyAdapter adapter;

    /**
     * url picks the book; a non-empty chapterUrl narrows the list to that chapter.
     */
    private String name, url, chapterUrl = null;
    /**
     * Taken from the expand preference, but forced false whenever a chapter URL is given.
     */
    private boolean expandAll;

    /**
     * Stays -1 until loadData or a preference change picks 1 or 2; refreshes and observer reloads
     * restart this id.
     */
    private int loaderId = -1;

    /**
     * Created without a looper argument, it runs the reload on the looper of the thread that built
     * the fragment.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            getLoaderManager().restartLoader(loaderId, null, BookmarksFrag.this);
        }
    };

    /**
     * With a null handler, change callbacks may arrive on any thread, so they only post a message
     * to the handler.
     */
    private final ContentObserver observer = new ContentObserver(null) {

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange) {
            // debounce repeated change notifications into one reload
            handler.removeMessages(999);
            // For example, three changes 30 ms apart leave only the last message, and the reload
            // runs 100 ms after that last change.
            handler.sendEmptyMessageDelayed(999, 100);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bookmarks;
    }

    /**
     * Id 1 builds the chapter summary loader and id 2 the bookmark loader; any other id gives
     * null. Both capture url, chapterUrl and expandAll when they are created, so a change to these
     * needs restartLoader.
     */
    @Override
    protected Loader<List<Bookmark>> createLoader(int id, Bundle args) {
        Loader<List<Bookmark>> loader = null;
        Context context = getContext();

        if ( id == 1 ) {
            loader = new ChapterDataLoaderTask(context, url);
        } else if ( id == 2) {
            loader = new DataLoaderTask(context, url, chapterUrl, expandAll);
        }
        return loader;
    }

    @Override
    protected void onDataLoaded(Loader<List<Bookmark>> loader, List<Bookmark> data) {
        // Replaces the whole list with the loaded rows.
        adapter.setBookmarks(data);
    }

    @Override
    protected void onActionModeFinished(ActionMode mode) {
        // Redraws the rows once selection mode ends.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onItemClick(View v, int pos) {
        Bookmark bookmark = adapter.getBookmark(pos);
        if ( bookmark == null ) return;

        // Chapter row: unchecks it, then opens a chapter-scoped list on the back stack, so Back
        // returns to the summary.
        if ( bookmark.markId == 0 ) {
            super.setItemChecked(pos, false);

            String url = this.url;
            String cname = bookmark.chaptername;
            String curl = bookmark.chapterurl;

            Bundle args = new Bundle();

            args.putString("tw.mivetra.easyreader.URL", url);
            args.putString("tw.mivetra.easyreader.EXTRA_CHAPTER_NAME", cname);
            args.putString("tw.mivetra.easyreader.EXTRA_CHAPTER_URL", curl);

            BookmarksFrag frag = new BookmarksFrag();
            frag.setArguments(args);

            FragmentManager fm = getFragmentManager();
            fm.beginTransaction()
                    .replace(R.id.fragment_container, frag)
                    .addToBackStack(null)
                    .commit();
            return;
        }

        // Serialises a copy made through clone rather than the adapter's own instance.
        Bookmark tmp = new Bookmark();
        tmp.clone(bookmark);

        String json = JsonUtils.toJson(tmp);

        Intent result = new Intent();
        result.putExtra("tw.mivetra.easyreader.EXTRA_BOOKMARK", json);

        // Returns the bookmark JSON with RESULT_OK and closes the activity.
        Activity act = getActivity();
        act.setResult(Activity.RESULT_OK, result);
        act.finish();
    }

    /**
     * A manual load re-reads the preference and restarts the loader. Otherwise initLoader reuses
     * an existing loader and its data. Loader choice: no chapter URL and not expanded gives 1, and
     * anything else gives 2, e.g. chapter URL set gives 2, and no chapter URL with expand on gives
     * 2.
     */
    @Override
    protected void loadData(boolean manual) {
        if ( manual ) {
            expandAll = PrefsUtils.isExpandBookmarks(getContext());

            if ( !TextUtils.isEmpty(chapterUrl) ) expandAll = false;
            loaderId = !expandAll && TextUtils.isEmpty(chapterUrl) ? 1 : 2;
            getLoaderManager().restartLoader(loaderId, null, this);
        } else {
            loaderId = !expandAll && TextUtils.isEmpty(chapterUrl) ? 1 : 2;
            setListShown(false);
            // A progress indicator appears for the chapter summary and the whole-book list, not
            // for a single chapter's list.
            if ( loaderId == 1 || (chapterUrl == null && expandAll) ) showProgress();
            getLoaderManager().initLoader(loaderId, null, this);
        }
    }

    @Override
    protected boolean createActionMenu(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.actionbar_bookmarks, menu);
        return true;
    }

    @Override
    protected boolean isMultiSelectable() {
        return true;
    }

    /**
     * Empties the list and its selection, shows progress, and restarts whichever loader is
     * current.
     */
    @Override
    public void onRefresh() {
        adapter.clear();
        hideEmptyView();
        clearChoices();
        setListShown(false);
        showProgress();
        getLoaderManager().restartLoader(loaderId, null, this);
    }

    @Override
    protected int getChoiceMode() {
        return AbsListView.CHOICE_MODE_MULTIPLE;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean b;
        switch ( item.getItemId() ) {

            case R.id.menu_remove:
                // With nothing checked, the action mode simply closes.
                int count = getCheckedCount();
                if ( count == 0 ) {
                    mode.finish();
                    return true;
                }

                String confirm;
                // The wording depends on whether the rows are bookmarks or chapters; onConfirm
                // applies the same test.
                if ( expandAll || !TextUtils.isEmpty(chapterUrl) ) {
                    confirm = getString(R.string.msg_remove_selected_bookmarks, count);
                } else {
                    confirm = getString(R.string.msg_remove_selected_chapter_bookmarks, count);
                }

                // The answer comes back through the bus to onConfirm, which only receives it
                // between onResume and onPause.
                new ConfirmDialog().showDialog(getFragmentManager(), confirm);
                b = true;
                break;
            default:
                b = super.onActionItemClicked(mode, item);
                break;
        }

        return b;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the top-level list, without a chapter argument, gets the expand and collapse menu.
        if ( chapterUrl == null ) {
            setHasOptionsMenu(true);
            setEmptyText(R.string.msg_no_bookmarks);
        } else {
            setEmptyText(R.string.msg_no_chapter_bookmarks);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ContentResolver cr = context.getContentResolver();
        // Passing true also reports changes on URIs below the bookmarks URI.
        cr.registerContentObserver(MyContract.Bookmarks.CONTENT_URI, true, observer);
    }

    @Subscribe
    public void onConfirm(ConfirmDialog.Result result) {
        // Checked rows become bookmark ids or chapter URLs, depending on the mode; the adapter is
        // not changed here.
        final Integer[] poss = getCheckedPositions();

        List<String> ids = new ArrayList<>(poss.length);
        String msg;

        if ( expandAll || !TextUtils.isEmpty(chapterUrl) ) {
            for ( Integer pos : poss ) {
                Bookmark bm = adapter.getBookmark(pos);
                ids.add(Long.toString(bm.markId));
            }

            // The count in the message equals the number of checked positions.
            msg = getString(R.string.msg_remove_selected_bookmarks_done, ids.size());
        }
        else {
            for ( Integer pos : poss ) {
                Bookmark bm = adapter.getBookmark(pos);
                ids.add(bm.chapterurl);
            }

            msg = getString(R.string.msg_remove_selected_chapter_bookmarks_done, ids.size());
        }

        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                // The same mode test is evaluated again on the background thread, to choose
                // between per-bookmark and per-chapter removal.
                BookmarksHelper helper = new BookmarksHelper(getActivity());
                if ( expandAll || !TextUtils.isEmpty(chapterUrl) ) {
                    helper.removeBookmarks(params);
                } else {
                    helper.removeChapterBookmarks(params);
                }

                return null;
            }
        } .execute(ids.toArray(new String[ids.size()]));

        // The message appears right away, before the background removal finishes.
        UiUtils.showMessage(getView(), msg);
        finishActionMode();
    }

    /**
     * Expects an arguments bundle with the book URL and an optional chapter URL.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        name = args.getString("tw.mivetra.easyreader.NAME");
        url = args.getString("tw.mivetra.easyreader.URL");
        chapterUrl = args.getString("tw.mivetra.easyreader.EXTRA_CHAPTER_URL");

        expandAll = PrefsUtils.isExpandBookmarks(getContext());
        if ( !TextUtils.isEmpty(chapterUrl) ) expandAll = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_bookmarks, menu);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ContentResolver cr = getContext().getContentResolver();
        cr.unregisterContentObserver(observer);
        // Drops any pending reload so nothing restarts the loader after detach.
        handler.removeMessages(999);
    }

    /**
     * Only the preference is written here; the reload follows through onSharedPreferenceChanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch ( item.getItemId() ) {

            case R.id.menu_collapse_all:
                PrefsUtils.setExpandBookmarks(getContext(), false);
                break;
            case R.id.menu_expand_all:
                PrefsUtils.setExpandBookmarks(getContext(), true);
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public void onPause() {
        // Unregisters in the reverse order of onResume, which stops both preference and bus
        // callbacks while paused.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        BusHelper.getInstance().unregister(this);

        super.onPause();
    }

    /**
     * Shows only the item that switches away from the current state.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if ( expandAll ) {
            UiUtils.setMenuItemVisible(menu, R.id.menu_collapse_all, true);
            UiUtils.setMenuItemVisible(menu, R.id.menu_expand_all, false);
        } else {
            UiUtils.setMenuItemVisible(menu, R.id.menu_collapse_all, false);
            UiUtils.setMenuItemVisible(menu, R.id.menu_expand_all, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BusHelper.getInstance().register(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Re-applies the chapter override and recomputes the loader; for example, turning expand
        // on at top level moves loaderId from 1 to 2.
        if ( key.equals("pref_expand_bookmarks") ) {
            expandAll = PrefsUtils.isExpandBookmarks(getContext());
            if ( !TextUtils.isEmpty(chapterUrl) ) expandAll = false;
            loaderId = !expandAll && TextUtils.isEmpty(chapterUrl) ? 1 : 2;
            getLoaderManager().restartLoader(loaderId, null, this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();
        // A fresh adapter is made for each view creation.
        adapter = new MyAdapter(context);
        setAdapter(adapter);
        // Keeps the empty text hidden until the first load reports its result.
        hideEmptyView();
    }

    /**
     * Loads one row per chapter of the book, leaving markId unset and putting the chapter's
     * bookmark count into desc.
     */
    private static class ChapterDataLoaderTask extends AbstractAsyncTaskLoader {

        String url;

        ChapterDataLoaderTask(Context context, String url) {
            super(context);
            this.url = url;
        }

        @Override
        public Object doLoad() {
            return queryChapters();
        }

        public List<Bookmark> queryChapters() {
            List<Bookmark> data = new ArrayList<>();

            ContentResolver cr = getAppContext().getContentResolver();
            Cursor c = null;

            // Rows flagged as deleted are excluded, and chapters come in timestamp order.
            String where = "url=? AND bookmark_deleted=0";

            String[] args = { url };

            c = cr.query(
                    MyContract.Bookmarks.buildChaptersUri(),
                    BookmarksChapterQuery.PROJECTION, where, args,
                    "timestamp ASC");

            if ( c != null ) {
                int count = c.getCount();

                try {
                    while ( c.moveToNext() && !c.isClosed() ) {
                        Bookmark bookmark = new Bookmark();
                        bookmark.chaptername = c.getString(0);
                        bookmark.chapterurl = c.getString(1);
                        bookmark.desc = Integer.toString(c.getInt(2));
                        data.add(bookmark);
                    }
                } finally {
                    // The cursor is closed in finally, even if a read throws.
                    DBUtils.close(c);
                }
            }

            return data;
        }
    }

    /**
     * When expandAll is set it loads every bookmark of the book, and otherwise only those of
     * chapterUrl; both queries sort by chapter name, then percent.
     */
    private static class DataLoaderTask extends AbstractAsyncTaskLoader {

        String url;
        String chapterUrl;
        boolean expandAll;

        DataLoaderTask(Context context, String url, String chapterUrl, boolean expandAll) {
            super(context);
            this.url = url;
            this.chapterUrl = chapterUrl;
            this.expandAll = expandAll;
        }

        @Override
        public Object doLoad() {
            return queryBookmarks();
        }

        public List<Bookmark> queryBookmarks() {
            List<Bookmark> data = new ArrayList<>();

            ContentResolver cr = getAppContext().getContentResolver();
            Cursor c = null;

            if ( expandAll ) {
                String where = "url=? AND bookmark_deleted=0";
                String[] args = { url };

                c = cr.query(
                        MyContract.Bookmarks.CONTENT_URI,
                        BookmarksQuery.PROJECTION, where, args,
                        "chaptername ASC, percent ASC");
            } else {
                String where = "url=? AND chapterurl=? AND bookmark_deleted=0";
                String[] args = { url, chapterUrl };

                c = cr.query(
                        MyContract.Bookmarks.CONTENT_URI,
                        BookmarksQuery.PROJECTION, where, args,
                        "chaptername ASC, percent ASC");
            }

            if ( c != null ) {
                int count = c.getCount();
                try {
                    while ( c.moveToNext() && !c.isClosed() ) {
                        Bookmark bookmark = new Bookmark();
                        // Indexes follow the BookmarksQuery column order, which is why desc is
                        // read from column 1.
                        bookmark.markId = c.getLong(0);
                        bookmark.chaptername = c.getString(2);
                        bookmark.chapterurl = c.getString(3);
                        bookmark.desc = c.getString(1);
                        bookmark.scrolly = c.getInt(4);
                        bookmark.contentheight = c.getInt(5);
                        bookmark.contentlen = c.getInt(6);
                        bookmark.percent = c.getInt(7);
                        data.add(bookmark);
                    }
                } finally {
                    DBUtils.close(c);
                }
            }

            return data;
        }
    }

}
