/*
 * Shows a bookshelf folder as a selectable list of readable, non-hidden files and subfolders,
 * labels each file with its reading progress, and opens the matching reader on tap. Two loaders
 * feed applyLoadResult. Id 1 (DataLoader) lists and sorts the folder, or searches it recursively,
 * and also reads all read logs. Id 2 (LocalReadLogLoader) reloads only the logs; the content
 * observer triggers it, as does a refresh that finds the folder unchanged. Confirm and sort
 * dialogs answer through the event bus, which, like the observer, is subscribed only between
 * onResume and onPause. In search mode reloadHandler debounces queries before loader 1 restarts.
 */
package tw.mivetra.easyreader.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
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
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.LocalReadLog;
import tw.mivetra.easyreader.filemanager.FileComparator;
import tw.mivetra.easyreader.filemanager.FileLastModifiedComparator;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.LongClickEvent;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.provider.ReadLogsHelper;
import tw.mivetra.easyreader.provider.RecentReadingsHelper;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.dialog.SortDialog;
import tw.mivetra.easyreader.ui.novel.EPubActivity;
import tw.mivetra.easyreader.ui.novel.PagedTxtNovelActivity;
import tw.mivetra.easyreader.ui.novel.TxtNovelActivity;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapter;
import tw.mivetra.easyreader.ui.widget.MyRecyclerViewHolder;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.DBUtils;
import tw.mivetra.easyreader.util.EPubUtils;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;

/**
 * Lists the files and folders of the bookshelf folder.
 */
public class BookShelfFrag extends RecyclerLoaderFragment<BookShelfFrag.DataLoadResult,
    BookShelfFrag.MyAdapter> implements NovelSearchable, MyRecyclerAdapter.OnItemSelectedListener {

    /**
     * Current search text, passed to DataLoader as searchText: null means a plain listing,
     * anything else a recursive search. It is kept across state saves.
     */
    String mQuery = null;

    /**
     * Folder being listed. It starts from the EXTRA_PATH argument and falls back to defaultFolder,
     * so it is null when no bookshelf folder is configured.
     */
    private String currentFolder;
    /**
     * Bookshelf folder from preferences. It is reread on a forced refresh and compared with
     * currentFolder to tell a subfolder view from the root.
     */
    private String defaultFolder;
    /**
     * Set from the EXTRA_IS_SEARCH argument. It disables pull-to-refresh, the options menu and the
     * automatic first load.
     */
    private boolean isSearch = false;

    @SuppressLint("HandlerLeak")
    private final Handler reloadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            getLoaderManager().restartLoader(1, null, BookShelfFrag.this);
        }
    };

    /**
     * Restarts loader 2 on the main thread whenever read logs change, so progress labels update
     * without relisting the folder. It is registered in onResume and unregistered in onPause.
     */
    private final ContentObserver readLogObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

        @Override
        public void onChange(boolean selfChange) {
            getLoaderManager().restartLoader(2, null, BookShelfFrag.this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onChange(selfChange);
        }
    };

    /**
     * Adapter whose items are File objects. query drives title highlighting, and readLogs maps
     * absolute file paths to reading progress.
     */
    static class MyAdapter extends MyRecyclerAdapter {

        String query = null;

        Map<String, LocalReadLog> readLogs = new HashMap<>();

        protected MyViewHolder inflateViewHolder(final ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.list_item_bookshelf, parent, false);
            return new MyViewHolder(view);
        }

        /**
         * Rebinds only on a real change. Null and empty count as the same, and non-empty queries
         * that differ only by case, such as Abc and abc, are treated as equal.
         */
        public void setQuery(final String query) {
            if (TextUtils.isEmpty(query) && TextUtils.isEmpty(this.query)) {
                return;
            }
            if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(this.query)
                    && query.equalsIgnoreCase(this.query)) {
                return;
            }
            this.query = query;
            notifyDataSetChanged();
        }

        /**
         * Does not notify by itself; callers either set items afterwards or call
         * notifyDataSetChanged.
         */
        public void setReadLogs(Map<String, LocalReadLog> readLogs) {
            this.readLogs = readLogs;
        }

        /**
         * Folders get the folder icon and never a progress label. Files get a label only when a
         * matching read log has something to show.
         */
        protected void bindItem(final MyViewHolder vh, final File f_cv, int pos) {
            Context context = vh.getContext();

            // Hidden first because a recycled holder may still show the previous row's label.
            vh.progress.setVisibility(View.GONE);

            // A blank query, such as spaces only, shows the plain name; otherwise the matches are
            // highlighted in the search_highlight color.
            if (query == null || query.trim().length() == 0) {
                vh.title.setText(f_cv.getName(), TextView.BufferType.NORMAL);
            } else {
                int c = ContextCompat.getColor(context, R.color.search_highlight);
                UiUtils.setHighlightedText(vh.title, f_cv.getName(), query, c);
            }

            if (f_cv.isDirectory()) {
                vh.folder.setVisibility(View.VISIBLE);
            } else {
                vh.folder.setVisibility(View.GONE);
                if (!readLogs.isEmpty()) {
                    // Lookup is by absolute path, so a log matches only when its file column holds
                    // that same absolute path.
                    LocalReadLog book = readLogs.get(f_cv.getAbsolutePath());
                    String progress = null;

                    if (book != null) {
                        if (book.last_paged_name != null) {
                            // A paged log wins: pagedPaogress 42 shows last_paged_name followed by
                            // ': 42%', and 0 shows just the name. Otherwise progress 42 shows the
                            // localized label followed by ': 42%', and 0 shows nothing.
                            progress = book.pagedPaogress > 0 ? (book.last_paged_name + ": " + book.pagedPaogress + "%")
                                : book.last_paged_name;
                        } else if (book.progress > 0) {
                            progress = context.getString(R.string.label_readlog_progress) + ": " + book.progress + "%";
                        }
                    }
                    if (progress != null) {
                        vh.progress.setVisibility(View.VISIBLE);
                        vh.progress.setText(progress);
                    }
                }
            }
        }

        @Override
        protected void onBindItem(MyRecyclerViewHolder holder, Object item, int pos) {
            bindItem((MyViewHolder) holder, (File) item, pos);
        }

        @Override
        protected MyRecyclerViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

    }

    /**
     * Row holder. Its three views are assigned by the binder class, and rows are checkable for
     * multi-select.
     */
    static class MyViewHolder extends MyRecyclerViewHolder<File> {

        @Bind(R.id.icon_folder) ImageView folder;
        @Bind(R.id.title) TextView title;
        @Bind(R.id.read_progress) TextView progress;

        public MyViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected boolean isCheckable() {
            return true;
        }
    }

    // read logs cursor projection
    private interface LocalReadLogQuery {

        /**
         * Column order matters: both loaders read indexes 0 to 3 as file, last_paged_name,
         * progress and paged_progress.
         */
        String[] projection = new String[] {
                "file",
                "last_paged_name",
                "progress",
                "paged_progress",
        };
    }

    /**
     * Shared result type of both loaders. LocalReadLogLoader fills only readLogs and leaves files
     * empty.
     */
    static class DataLoadResult {

        List<File> files = new ArrayList<>();

        Map<String, LocalReadLog> readLogs = new HashMap<>();
    }

    /**
     * Background loader for id 1. It captures the folder, sort settings and search text at
     * creation, so changing any of them needs a loader restart.
     */
    private static class DataLoader extends AbstractAsyncTaskLoader {

        String folderPath;
        int sortType;
        int sortOrder;
        String searchText;

        DataLoader(Context context, String folderPath, int type, int order, String searchText) {
            super(context);
            this.folderPath = folderPath;
            this.sortType = type;
            this.sortOrder = order;
            this.searchText = searchText;
        }

        @Override
        public Object doLoad() {
            return loadResult();
        }

        /**
         * Lists the visible entries of folderPath and sorts them. It then keeps them as they are
         * or, when searchText is set, walks each entry for matching files. A missing, unreadable
         * or empty folder gives an empty result and no log query.
         */
        public DataLoadResult loadResult() {
            DataLoadResult result = new DataLoadResult();
            File dir = new File(folderPath);
            File[] files = dir.listFiles(visibleFileFilter);

            if (files != null && files.length != 0) {
                // A sortOrder of 1 passes true to the comparator; any other value passes false.
                boolean sd = sortOrder == 1;
                // Sort types other than 0 and 1 keep the order listFiles returned.
                switch (sortType) {
                    case 0: // filename
                        Arrays.sort(files, new FileComparator(sd));
                        break;

                    case 1: // last modified
                        Arrays.sort(files, new FileLastModifiedComparator(sd));
                        break;
                }

                // if search then collect the files recursively
                if (searchText == null) {
                    result.files.addAll(Arrays.asList(files));
                } else {
                    // Lower-cased once with Locale.US, so matching in collectMatches ignores case
                    // and does not depend on the device locale.
                    final String search = searchText.toLowerCase(Locale.US);
                    for (File f : files) {
                        collectMatches(result.files, f, search);
                    }
                }

                if (!result.files.isEmpty()) {
                    // Plain listings under 100 entries are held 250 ms before returning. A
                    // 99-entry folder waits; a 100-entry folder or any search does not.
                    if (result.files.size() < 100 && searchText == null) {
                        SystemClock.sleep(250);
                    }

                    // Fetches every read log, not just those for the listed files; the adapter
                    // picks out the relevant ones by path.
                    Cursor c = getAppContext().getContentResolver()
                            .query(MyContract.LocalReadLogs.buildUri(),
                                    LocalReadLogQuery.projection, null, null, null);
                    if (c != null) {
                        c.getCount();
                        try {
                            while(c.moveToNext() && ! c.isClosed()) {
                                LocalReadLog book = new LocalReadLog();

                                book.file = c.getString(0);
                                book.last_paged_name = c.getString(1);
                                book.progress = c.getInt(2);
                                book.pagedPaogress = c.getInt(3);

                                // A later row with the same file replaces an earlier one in the
                                // map.
                                result.readLogs.put(book.file, book);
                            }
                        } finally {
                            // The cursor is closed even if reading a row throws.
                            DBUtils.closeCursor(c);
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Skips entries the app cannot read and names starting with a dot, both in the listing and
         * during search.
         */
        final private FileFilter visibleFileFilter = new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return pathname.canRead() && !pathname.getName().startsWith(".");
            }
        };

        /**
         * Depth-first walk that adds only files whose lower-cased absolute path contains text;
         * folders themselves are never added. Because the whole path is tested, text found in a
         * parent folder's name matches every file below it: searching sci matches
         * /books/SciFi/a.txt. Only the top level follows the chosen sort; entries inside
         * subfolders keep listFiles order.
         */
        private void collectMatches(List<File> list, File f, String text) {
            if (f.isFile()) {
                if (f.getAbsolutePath().toLowerCase(Locale.US).contains(text)) {
                    list.add(f);
                }
                return;
            }

            File[] files = f.listFiles(visibleFileFilter);
            // A null result covers unreadable folders and I/O errors.
            if (files == null || files.length == 0) {
                return;
            }

            for (File f2 : files) {
                if (f2.isDirectory()) {
                    collectMatches(list, f2, text);
                } else {
                    if (f2.getAbsolutePath().toLowerCase(Locale.US).contains(text)) {
                        list.add(f2);
                    }
                }
            }
        }

    }

    /**
     * Loader for id 2. It rereads every read log without touching the file system.
     */
    private static class LocalReadLogLoader extends AbstractAsyncTaskLoader {

        LocalReadLogLoader(Context context) {
            super(context);
        }

        @Override
        public Object doLoad() {
            return loadReadLogs();
        }

        /**
         * Uses the same query and row mapping as DataLoader. A null cursor gives an empty map.
         */
        public DataLoadResult loadReadLogs() {
            DataLoadResult result = new DataLoadResult();
            Cursor c = getAppContext().getContentResolver()
                    .query(MyContract.LocalReadLogs.buildUri(),
                            LocalReadLogQuery.projection, null, null, null);
            if (c != null) {
                c.getCount();
                try {
                    while(c.moveToNext() && ! c.isClosed()) {
                        LocalReadLog book = new LocalReadLog();

                        book.file = c.getString(0);
                        book.last_paged_name = c.getString(1);
                        book.progress = c.getInt(2);
                        book.pagedPaogress = c.getInt(3);

                        result.readLogs.put(book.file, book);
                    }
                } finally {
                    DBUtils.closeCursor(c);
                }
            }

            return result;
        }

    }

    /**
     * Deletes the given paths in the background. It holds only the application context, so it does
     * not keep the fragment's context alive.
     */
    private static class RemoveTask extends AsyncTask<String, Void, Void> {

        Context appContext;

        RemoveTask(Context context) {
            appContext = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground(String... params) {
            // remove the read logs
            ReadLogsHelper rlh = new ReadLogsHelper(appContext);
            // Logs are removed for the paths exactly as selected, which may be folders as well as
            // files.
            rlh.remove(params);

            // all the files under the folders, including subfolders
            ArrayList<String> files = new ArrayList<>(params.length);
            // Expands each selected path into every file beneath it. Unlike the listing, no filter
            // is used here, so hidden and unreadable entries are included.
            for (String param : params) {
                collectFiles(files, param);
            }

            // first clear the recent readings
            if (!files.isEmpty()) {
                // Recent readings are cleared per file before deletion. A selection of only empty
                // folders skips this step.
                RecentReadingsHelper rrh = new RecentReadingsHelper(appContext);
                rrh.remove(files.toArray(new String[files.size()]));
            }

            // then delete the files
            for (String file : files) {
                File f = new File(file);
                if (f.exists()) {
                    FileUtils.delete(appContext, f);
                }
            }

            // remove the folders
            for (String folder : params) {
                // Folders are deleted last, after their files. Selected plain files fail
                // isDirectory here and were already handled.
                File f = new File(folder);
                if (f.isDirectory()) {
                    FileUtils.delete(appContext, f);
                }
            }

            return null;
        }

        /**
         * Adds item itself if it is a file, otherwise recurses through it. A path that no longer
         * exists adds nothing, since isFile is false and listFiles returns null.
         */
        private void collectFiles(ArrayList<String> list, String item) {
            File f = new File(item);
            if (f.isFile()) {
                list.add(item);
                return;
            }

            File[] files = f.listFiles();
            if (files == null || files.length == 0) {
                return;
            }

            for (File f2 : files) {
                if (f2.isDirectory()) {
                    collectFiles(list, f2.getAbsolutePath());
                } else {
                    list.add(f2.getAbsolutePath());
                }
            }
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_recyclerview_w_btn;
    }

    @Override
    protected void createAdapter() {
        mAdapter = new MyAdapter();
        // The fragment receives selection changes through onSelectionChanged.
        mAdapter.setOnItemSelectedListener(this);
    }

    @Override
    protected Loader<DataLoadResult> createLoader(int id, Bundle args) {
        Context context = getContext();

        AbstractAsyncTaskLoader loader;
        if (id == 1) {
            PrefsHelper ph = PrefsHelper.getInstance(context);

            int sortType = ph.bookshelf_sort();
            int sortOrder = ph.bookshelf_sort_order();

            // start to load the files and the book reading logs
            loader = new DataLoader(context, currentFolder, sortType, sortOrder, mQuery);
        } else if (id == 2) {
            loader = new LocalReadLogLoader(context);
        } else {
            loader = null;
        }
        return loader;
    }

    @Override
    protected void applyLoadResult(int id, DataLoadResult data) {
        if (id == 1) {
            // Full load: progress is hidden, refresh is allowed only outside search, and the query
            // is applied first so titles get highlighted.
            hideProgress();

            setRefreshEnabled(isSearch ? false : true);

            if (isSearch) {
                mAdapter.setQuery(mQuery);
            }

            ((MyAdapter) mAdapter).setReadLogs(data.readLogs);
            ((MyAdapter) mAdapter).setItems(data.files);

            // Read logs are set before the items so they are in place when the new rows bind. An
            // empty result shows a search-specific or a folder-specific message.
            if (mAdapter.isEmpty()) {
                if (isSearch) {
                    showEmptyMessage(getString(R.string.msg_no_related_txt_files), false);
                } else {
                    showEmptyMessage(getString(R.string.msg_no_txt_files), false);
                }
            }
        } else if (id == 2) {
            ((MyAdapter) mAdapter).setReadLogs(data.readLogs);
            // Log-only reload: existing rows are rebound to refresh their progress labels, and
            // nothing is redrawn when the list is empty.
            if (!mAdapter.isEmpty()) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void refreshFolder(boolean force) {
        super.refreshFolder(force);

        if (!force) {
            return;
        }

        PrefsHelper ph = PrefsHelper.getInstance(getContext());
        String folder = ph.bookShelfFolder();

        String prev = defaultFolder;
        defaultFolder = folder;

        if (folder == null) {
            currentFolder = null;
            setRefreshEnabled(false);
            mAdapter.clear();
            String msg = getString(R.string.msg_bookshelf_path_not_set);
            showEmptyMessage(msg, true);
            return;
        }

        if (prev == null || !prev.equalsIgnoreCase(folder)) {
            currentFolder = defaultFolder;
            showProgress();
            getLoaderManager().restartLoader(1, null, BookShelfFrag.this);
        } else {
            getLoaderManager().restartLoader(2, null, BookShelfFrag.this);
        }
    }

    @Override
    protected boolean isSelectable() {
        return true;
    }

    @Override
    public void search(String query, boolean isClear) {
        if (isClear) {
            return;
        }

        reloadHandler.removeMessages(1);

        this.mQuery = query;
        if (this.mQuery == null || this.mQuery.trim().length() == 0) {
            mAdapter.clear();
            mAdapter.setQuery((String)null);
            hideProgress();
            return;
        }

        // delay the reload while the query is still being typed
        reloadHandler.sendMessageDelayed(reloadHandler.obtainMessage(1, query), 400);
    }

    @Override
    public void openFolderSettings(View view) {
        Intent intent = new Intent(getContext(), SettingsActivity.class);
        intent.putExtra(":android:no_headers", true);
        intent.putExtra(":android:show_fragment", "tw.mivetra.easyreader.ui.settings.FolderPreferenceFrag");
        intent.putExtra(":android:show_fragment_title", R.string.title_folders);
        startActivity(intent);
    }

    @Override
    public void onSelectionChanged(int count) {
        if (count == 0) {
            finishSelectionMode();
        } else {
            updateSelectionCount(count);
        }
    }

    @Override
    protected boolean onCreateActionMenu(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.actionbar_bookshelf, menu);
        return true;
    }

    @Override
    protected void reloadOnRefresh(boolean hasNetwork) {
        super.reloadOnRefresh(hasNetwork);
        showProgress();
        getLoaderManager().restartLoader(1, null, BookShelfFrag.this);
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        boolean handled = true;

        Context context = getContext();

        ArrayList<Integer> positions = ((MyAdapter) mAdapter).getSelectedPositions();

        switch (item.getItemId()) {
            case R.id.menu_clear_readlog: {
                // clear the read logs
                ArrayList<String> paths = new ArrayList<>(positions.size());
                for (int pos : positions) {
                    File f = (File) mAdapter.getItem(pos);
                    if (f != null) {
                        paths.add(f.getAbsolutePath());
                    }
                }

                if (paths.isEmpty()) {
                    mode.finish();
                    break;
                }

                Bundle extras = new Bundle();
                extras.putStringArrayList("_strs", paths);
                String msg = context.getString(R.string.msg_remove_selected_items_readlogs, paths.size());
                ConfirmDialog cd = new ConfirmDialog(1004, extras);
                cd.showDialog(getFragmentManager(), msg);
                break;
            }

            case R.id.menu_delete: {
                // delete the selected files
                ArrayList<String> paths = new ArrayList<>(positions.size());
                for (int pos : positions) {
                    File f = (File) mAdapter.getItem(pos);
                    if (f != null) {
                        paths.add(f.getAbsolutePath());
                    }
                }

                if (paths.isEmpty()) {
                    mode.finish();
                    break;
                }

                Bundle extras = new Bundle();
                extras.putStringArrayList("_strs", paths);
                String msg = context.getString(R.string.msg_delete_selected_files, paths.size());
                ConfirmDialog cd = new ConfirmDialog(3001, extras);
                cd.showDialog(getFragmentManager(), msg);
                break;
            }

            default:
                handled = super.onActionItemClicked(mode, item);
                break;
        }

        return handled;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!isSearch) {
            String prefix = !PrefsUtils.isMyTitleEnabled(getContext()) ? "" : getString(R.string.title_my);
            String title = getString(R.string.title_bookshelf, prefix);
            setToolbarTitle(title);

            if (defaultFolder != null && !currentFolder.equalsIgnoreCase(defaultFolder)) {
                File f = new File(currentFolder);
                title = f.getName();
                setToolbarTitle(title);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When an activity started with code 1001 returns OK with a path in EXTRA_FILE_URL, that
        // file is opened with the same reader choice as a tap, again for code 1001, so this can
        // repeat.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            String path = data.getStringExtra("tw.mivetra.easyreader.EXTRA_FILE_URL");
            File file = new File(path);
            Intent intent;
            // EPUB is checked first, then paged text, with the plain text reader as the fallback.
            if (EPubUtils.isEPub(file)) {
                intent = new Intent(getContext(), EPubActivity.class);
            } else {
                if (AppUtils.isPagedTxt(file)) {
                    intent = new Intent(getContext(), PagedTxtNovelActivity.class);
                } else {
                    intent = new Intent(getContext(), TxtNovelActivity.class);
                }
            }
            intent.putExtra("tw.mivetra.easyreader.NAME", file.getName());
            intent.putExtra("tw.mivetra.easyreader.EXTRA_PATH", file.getAbsolutePath());
            intent.putExtra("tw.mivetra.easyreader.EXTRA_DEEP_LINK", false);
            startActivityForResult(intent, 1001);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe
    public void onBusEvent(final ClickEvent event) {
        if (isSelectionMode()) {
            ((MyAdapter) mAdapter).toggleSelection(event.position, event.view);
        } else {
            File file = (File) mAdapter.getItem(event.position);
            if (file == null) {
                return;
            }

            if (file.isDirectory()) {
                Intent intent = new Intent(getActivity(), BookShelfActivity.class);
                // just show the items in the sub folder only
                intent.putExtra("tw.mivetra.easyreader.EXTRA_PATH", file.getAbsolutePath());
                startActivity(intent);
                return;
            }

            // launch the reader
            Context context = getContext();
            Intent intent;
            if (EPubUtils.isEPub(file)) {
                intent = new Intent(context, EPubActivity.class);
            } else {
                if (AppUtils.isPagedTxt(file)) {
                    intent = new Intent(context, PagedTxtNovelActivity.class);
                } else {
                    intent = new Intent(context, TxtNovelActivity.class);
                }
            }
            intent.putExtra("tw.mivetra.easyreader.NAME", file.getName());
            intent.putExtra("tw.mivetra.easyreader.EXTRA_PATH", file.getAbsolutePath());
            intent.putExtra("tw.mivetra.easyreader.EXTRA_DEEP_LINK", false);
            startActivityForResult(intent, 1001);
        }
    }

    @Subscribe
    public void onBusEvent(final LongClickEvent event) {
        if (!isSelectable()) {
            return;
        }

        if (!isSelectionMode()) {
            startSelectionMode();
        }

        ((MyAdapter) mAdapter).toggleSelection(event.position, event.view);

        if (((MyAdapter) mAdapter).getSelectedPositions().isEmpty()) {
            finishSelectionMode();
        }
    }

    @Subscribe
    public void onBusEvent(ConfirmDialog.Result result) {
        final Context context = getContext();
        Bundle extras = result.extras;

        switch (result.code) {
            case 1002: {
                // remove the read logs
                new AsyncTask<String, Void, Void>() {

                    @Override
                    protected Void doInBackground(String... params) {
                        // params carry currentFolder and defaultFolder as they were when execute
                        // was called.
                        String folder = params[0];
                        String defaultFolder = params[1];

                        ReadLogsHelper helper = new ReadLogsHelper(context);

                        // A case-insensitive match with the bookshelf root clears every log;
                        // otherwise only the logs for this folder are removed.
                        if (defaultFolder.equalsIgnoreCase(folder)) {
                            // All items are under this folder, so clear all
                            helper.clearAll();
                        } else {
                            // these items are under this folder
                            helper.remove(folder);
                        }

                        return null;
                    }
                }.execute(currentFolder, defaultFolder);

                // Picks the message text only; the background task decides separately what to
                // clear.
                if (currentFolder.equals(defaultFolder)) {
                    String msg = getString(R.string.msg_clear_all_bookshelf_read_logs_done);
                    UiUtils.showMessage(getView(), msg);
                } else {
                    String msg = getString(R.string.msg_clear_folder_read_logs_done);
                    UiUtils.showMessage(getView(), msg);
                }
                break;
            }

            case 1004: {
                // remove the reading logs of the selected items
                final ArrayList<String> paths = extras.getStringArrayList("_strs");

                new AsyncTask<String, Void, Void>() {

                    @Override
                    protected Void doInBackground(String... params) {
                        ReadLogsHelper helper = new ReadLogsHelper(context);
                        helper.remove(params);
                        return null;
                    }
                }.execute(paths.toArray(new String[paths.size()]));

                String msg = getString(R.string.msg_remove_selected_items_readlogs_done, paths.size());
                UiUtils.showMessage(getView(), msg);

                // Selection mode survives this action unless the preference asks to end it.
                if (PrefsUtils.shouldFinishSelectionAfterAction(getContext())) {
                    finishSelectionMode();
                }
                break;
            }

            case 3001: {
                // delete the selected files
                final ArrayList<String> paths = extras.getStringArrayList("_strs");

                // Rows are removed from the adapter at once, matched as File objects built from
                // the same paths, without waiting for RemoveTask to finish.
                if (!paths.isEmpty()) {
                    RemoveTask task = new RemoveTask(getContext());
                    task.execute(paths.toArray(new String[paths.size()]));
                    ArrayList<File> files = new ArrayList<>(paths.size());
                    for (String path : paths) {
                        File f = new File(path);
                        files.add(f);
                    }
                    ((MyAdapter) mAdapter).removeItems(files);

                    if (mAdapter.isEmpty()) {
                        if (isSearch) {
                            showEmptyMessage(getString(R.string.msg_no_related_txt_files), false);
                        } else {
                            showEmptyMessage(getString(R.string.msg_no_txt_files), false);
                        }
                    }

                    String msg = getString(R.string.msg_delete_selected_files_done, paths.size());
                    UiUtils.showMessage(getView(), msg);
                }

                // Selection mode ends after a delete even when no paths were passed.
                finishSelectionMode();
                break;
            }

        }
    }

    @Subscribe
    public void onBusEvent(SortDialog.Result result) {
        switch (result.code) {
            case 1001: {
                // sort type chosen, ask for the sort order next
                PrefsHelper ph = PrefsHelper.getInstance(getContext());
                int order = ph.bookshelf_sort_order();
                Bundle extras = new Bundle();
                extras.putInt("_sortIdx", result.selected);
                SortDialog dialog = new SortDialog(1002, extras);
                dialog.showDialog(getFragmentManager(), R.array.sorting_order_options, order);
                break;
            }

            case 1002: {
                int sortType = result.extras.getInt("_sortIdx");
                PrefsHelper ph = PrefsHelper.getInstance(getContext());
                // Same type and order as saved: nothing to reload.
                if (ph.bookshelf_sort() == sortType && ph.bookshelf_sort_order() == result.selected) {
                    break;
                }
                ph.bookshelf_sort(sortType);
                ph.bookshelf_sort_order(result.selected);
                showProgress();
                getLoaderManager().restartLoader(1, null, BookShelfFrag.this);
                break;
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            currentFolder = args.getString("tw.mivetra.easyreader.EXTRA_PATH");
            isSearch = args.getBoolean("tw.mivetra.easyreader.EXTRA_IS_SEARCH");
        }

        PrefsHelper ph = PrefsHelper.getInstance(getContext());
        defaultFolder = ph.bookShelfFolder();
        if (currentFolder == null) {
            currentFolder = defaultFolder;
        }

        if (!isSearch) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_bookshelf, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a folder, every menu item only shows the not-set message and is reported as
        // handled.
        if (currentFolder == null) {
            String msg = getString(R.string.msg_bookshelf_path_not_set);
            UiUtils.showMessage(getView(), msg);
            return true;
        }

        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_clear_readlog: {
                String msg;
                // Root and subfolder get different confirmation texts; the answer comes back as
                // code 1002.
                if (defaultFolder.equals(currentFolder)) {
                    msg = getString(R.string.msg_clear_all_bookshelf_read_logs);
                } else {
                    msg = getString(R.string.msg_clear_folder_read_logs);
                }
                ConfirmDialog cd = new ConfirmDialog(1002);
                cd.showDialog(getFragmentManager(), msg);
                break;
            }

            case R.id.menu_search: {
                // search files in the current bookshelf
                PrefsHelper ph = PrefsHelper.getInstance(getActivity());
                // Search opens SearchActivity with type 3 and the current folder, but only when a
                // bookshelf folder is configured.
                if (ph.bookShelfFolder() == null) {
                    break;
                }
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_TYPE", 3);
                intent.putExtra("tw.mivetra.easyreader.EXTRA_PATH", currentFolder);
                startActivity(intent);
                break;
            }

            case R.id.menu_sort: {
                PrefsHelper ph = PrefsHelper.getInstance(getContext());
                int selected = ph.bookshelf_sort();
                SortDialog dialog = new SortDialog(1001);
                dialog.showDialog(getFragmentManager(), R.array.bookshelf_sorting_options, selected);
                break;
            }

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onDestroy() {
        // Pending search reloads are dropped so no loader restart runs after the fragment is
        // destroyed.
        reloadHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Context context = getContext();
        // Stops observing read logs and bus events while paused; onResume subscribes again.
        context.getContentResolver().unregisterContentObserver(readLogObserver);
        BusHelper.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clear-read-logs is hidden without a bookshelf folder and retitled in a subfolder; the
        // comparison here is case-sensitive.
        PrefsHelper ph = PrefsHelper.getInstance(getContext());
        String folder = ph.bookShelfFolder();
        if (folder == null) {
            UiUtils.setMenuItemVisible(menu, R.id.menu_clear_readlog, false);
        } else {
            MenuItem item = menu.findItem(R.id.menu_clear_readlog);
            item.setVisible(true);
            if (currentFolder != null && !currentFolder.equals(folder)) {
                item.setTitle(R.string.menu_clear_folder_readlogs);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BusHelper.getInstance().register(this);

        Context context = getContext();
        // Passing true also reports changes to URIs below the read-log URI.
        context.getContentResolver().registerContentObserver(MyContract.LocalReadLogs.CONTENT_URI, true, readLogObserver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The first load happens here only for a normal view with a folder. Search views wait for
        // search(), and with no folder the not-set message is shown.
        super.onViewCreated(view, savedInstanceState);

        mButton.setText(R.string.btn_bookshelf_settings);

        if (isSearch) {
            setRefreshEnabled(false);
        } else if (currentFolder == null) {
            setRefreshEnabled(false);
            String msg = getString(R.string.msg_bookshelf_path_not_set);
            showEmptyMessage(msg, true);
        } else {
            showProgress();
            getLoaderManager().restartLoader(1, null, BookShelfFrag.this);
        }
    }

}
