/*
 * Lists the novels found as subfolders of the download folder and lets the user open, favorite or
 * delete them, or filter them by name in search mode. A DataLoader scans the folder in the
 * background: it parses each folder name into a name, an optional id and a host, and counts its
 * chapter files. onDataLoaded then hands the list to MyAdapter. When a row has no novel URL, the
 * adapter submits a FileWorker to a shared three-thread pool; it reads the URL from the folder's
 * chapters file and posts the item on the bus, and onUpdateDFileData turns that into a delayed,
 * collapsed redraw through the handler. Search typing is delayed through the same handler before
 * the loader restarts.
 */
package tw.mivetra.easyreader.ui;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import androidx.core.content.ContextCompat;
import androidx.loader.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tw.mivetra.easyreader.OnCoverClickListener;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.ChaptersCacheFile;
import tw.mivetra.easyreader.dao.DLFileData;
import tw.mivetra.easyreader.filemanager.FileComparator;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.picasso.PicassoHelper;
import tw.mivetra.easyreader.provider.FavoritesHelper;
import tw.mivetra.easyreader.tasks.CacheTaskFragment;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.weaklib.Utils;

/**
 * Besides the list, it receives cover clicks from its own adapter, preference changes and search
 * text as a NovelSearchable.
 */
public class MyDownloadFrag extends ListViewFragment<List<DLFileData>>
        implements SharedPreferences.OnSharedPreferenceChangeListener, OnCoverClickListener<DLFileData>, NovelSearchable {

    private MyAdapter adapter;
    /**
     * Created in onCreate and shut down in onDestroy; shared with each adapter, so chapter-file
     * reads run at most three at a time.
     */
    private ExecutorService executor;
    /**
     * Last cover setting applied to the adapter; loadContent compares it with the preference to
     * avoid a needless redraw.
     */
    private boolean showCovers;
    /**
     * Folder the current list was scanned from and the path each new DataLoader receives; a null
     * value makes the scan return an empty list.
     */
    private String downloadFolder;

    private boolean searchMode = false;
    /**
     * Current search text, saved and restored by the Icepick helper, passed to every new
     * DataLoader as its filter and to the adapter for highlighting.
     */
    String query = null;

    /**
     * Handles two delayed messages on the main thread: MSG_SEARCH restarts the loader with the
     * current query, and what 2 redraws the list after FileWorker updates.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Sent 400 ms after the last text change by onSearch, which removes any pending one
            // first, so only the final query of a burst reloads.
            if (msg.what == MSG_SEARCH) {
               if (searchMode) {
                   adapter.setHighlightQuery(query);
               }
                // restartLoader, not initLoader, so createDataLoader builds a new DataLoader
                // holding the latest query.
                getLoaderManager().restartLoader(0, null, MyDownloadFrag.this);
            } else if (msg.what == 2) {
                // The redraw can fire after the view is gone, so it is skipped then.
                if (!isViewDestroyed() && adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    public MyDownloadFrag() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mydownload;
    }

    /**
     * Tapping a cover toggles that row's checked state instead of opening the novel; with the
     * multiple-choice list mode this builds a selection.
     */
    @Override
    public void onCoverClick(int position, DLFileData item) {
        boolean b = !isItemChecked(position);
        setItemChecked(position, b);
    }

    /**
     * Pull-to-refresh stays off in search mode. The adapter's items are stored through setData so
     * a recreated view can refill its new adapter without rescanning.
     */
    @Override
    protected void onDataLoaded(Loader<List<DLFileData>> loader, List<DLFileData> data) {
        setRefreshEnabled(!searchMode);
        adapter.setItems(data);
        setData(adapter.getItems());
    }

    /**
     * While the action mode is open the adapter is marked loading, which makes the more-options
     * button ignore clicks; onActionModeDestroyed clears the flag.
     */
    @Override
    protected boolean onActionModeCreated(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.actionbar_mydownload, menu);
        adapter.setLoading(true);
        return true;
    }

    @Override
    protected void onActionModeDestroyed(ActionMode mode) {
        adapter.setLoading(false);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        // Only checked rows with both a host and a novel URL are favorited; rows whose URL has not
        // yet been read from the chapters file are left out.
        if (id == R.id.menu_faved) {
            Integer[] poses = getCheckedPositions();
            final List<ContentValues> cvs = new ArrayList<>();
            for (Integer pos : poses) {
                DLFileData dfd = adapter.getItem(pos);
                if (dfd != null && !TextUtils.isEmpty(dfd.host) && !TextUtils.isEmpty(dfd.novelurl)) {
                    ContentValues cv = new ContentValues();
                    cv.put("host", dfd.host);
                    cv.put("name", dfd.novelname);
                    cv.put("url", dfd.novelurl);
                    cv.put("added_time", AppUtils.currentTime());
                    cv.put("timestamp", AppUtils.currentTime());
                    cvs.add(cv);
                }
            }
            // The database insert runs on an AsyncTask, while the message and the closing of the
            // action mode happen at once, before the insert finishes.
            AsyncTask<ContentValues, Void, Void> task = new AsyncTask<ContentValues, Void, Void>() {
                @Override
                protected Void doInBackground(ContentValues... contentValues) {
                    FavoritesHelper helper = new FavoritesHelper(getContext());
                    helper.addFavorites(contentValues);
                    return null;
                }
            };
            task.execute(cvs.toArray(new ContentValues[cvs.size()]));
            UiUtils.showMessage(getView(), getString(R.string.msg_fav_selected_dl_items));
            finishActionMode();
        }  else if (id == R.id.menu_remove) {
            String msg = getString(R.string.msg_remove_selected_dl_novels, getCheckedCount());
            new ConfirmDialog(3001).showConfirm(getFragmentManager(), msg);
        } else {
            return super.onActionItemClicked(mode, item);
        }
        return true;
    }

    /**
     * Search mode comes from the arguments; only the normal listing gets an options menu and, in
     * onActivityCreated, a title.
     */
    @Override
    protected void readArguments() {
        Bundle arg = getArguments();
        if (arg != null) {
            // whether this fragment is used for searching.
            searchMode = arg.getBoolean("tw.mivetra.easyreader.EXTRA_IS_SEARCH", false);
            // the initial query.
            query = arg.getString("tw.mivetra.easyreader.EXTRA_SEARCH_KW");
        }

        if (!searchMode) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!searchMode) {
            getActivity().setTitle(R.string.title_mydownload);
        }
    }

    /**
     * Each loader keeps the folder and query current at creation, which is why every change that
     * must affect the scan goes through restartLoader.
     */
    @Override
    protected Loader<List<DLFileData>> createDataLoader(int id, Bundle args) {
        return new DataLoader(getContext(), downloadFolder, query);
    }

    @Override
    protected boolean supportsMultiSelect() {
        return true;
    }

    @Override
    protected boolean isLongClickEnabled() {
        return true;
    }

    /**
     * Opens the cached novel. When the row has no URL yet, the folder's chapters file is parsed on
     * an AsyncTask first, and an absent, unreadable or unparsable file shows an error instead.
     */
    @Override
    protected void onItemClick(View view, int position) {
        DLFileData dFileData = adapter.getItem(position);
        if (dFileData != null) {
            if (TextUtils.isEmpty(dFileData.novelurl)) {
                AsyncTask<DLFileData, Void, Boolean> task = new AsyncTask<DLFileData, Void, Boolean>() {
                    DLFileData item = null;

                    @Override
                    protected Boolean doInBackground(DLFileData... dFileData) {
                        // fail stays true unless Gson returns a non-null ChaptersCacheFile; Gson
                        // returns null for empty input.
                        boolean fail = true;
                        item = dFileData[0];

                        File file = new File(item.file.getAbsolutePath(), "chapters");
                        BufferedReader br = null;
                        try {
                            br = new BufferedReader(new FileReader(file));
                            Gson gson = new GsonBuilder().create();
                            ChaptersCacheFile ccf = gson.fromJson(br, ChaptersCacheFile.class);
                            if (ccf == null) {
                                fail = true;
                            } else {
                                // Writing the URL into the shared item lets later taps and the
                                // adapter's URL check skip this read.
                                item.novelurl = ccf.novelurl;
                                fail = false;
                            }
                        } catch (IOException e) {
                            fail = true;
                        } catch (JsonSyntaxException e) {
                            fail = true;
                        } finally {
                            IOUtils.closeQuietly(br);
                        }

                        return fail;
                    }

                    @Override
                    protected void onPostExecute(Boolean fail) {
                        if (fail) {
                            UiUtils.showMessage(getView(), getString(R.string.msg_unexpected_error));
                        } else {
                            openNovel(item);
                        }
                    }
                };
                task.execute(dFileData);
            } else {
                openNovel(dFileData);
            }


        }
    }

    /**
     * Favorite-all walks every adapter row, not just checked ones, with the same host-and-URL
     * filter as the action-mode path.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_faved) {
            ArrayList<ContentValues> cvs = new ArrayList<>();
            int size = adapter.getCount();
            for (int ii = 0; ii < size; ii++) {
                DLFileData dfd = adapter.getItem(ii);
                if (dfd != null && !TextUtils.isEmpty(dfd.host) && !TextUtils.isEmpty(dfd.novelurl)) {
                    ContentValues cv = new ContentValues();
                    cv.put("host", dfd.host);
                    cv.put("name", dfd.novelname);
                    cv.put("url", dfd.novelurl);
                    cv.put("added_time", AppUtils.currentTime());
                    cv.put("timestamp", AppUtils.currentTime());
                    cvs.add(cv);
                }
            }
            AsyncTask<ContentValues, Void, Void> task = new AsyncTask<ContentValues, Void, Void>() {
                @Override
                protected Void doInBackground(ContentValues... contentValues) {
                    FavoritesHelper helper = new FavoritesHelper(getContext());
                    helper.addFavorites(contentValues);
                    return null;
                }
            };
            task.execute(cvs.toArray(new ContentValues[cvs.size()]));
            UiUtils.showMessage(getView(), getString(R.string.msg_fav_all_dl_items));
        } else if (id == R.id.menu_only_show_downloaded) {
            // The item's checkmark is not flipped here; onPrepareOptionsMenu sets it from the
            // stored preference.
            boolean b = !item.isChecked();
            PrefsHelper.getInstance(getContext()).show_downloaded_only(b);
        } else if (id == R.id.menu_search) {
            Intent i = new Intent(getActivity(), SearchActivity.class);
            i.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_TYPE", 4);
            startActivity(i);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected int getListMode() {
        return ListView.CHOICE_MODE_MULTIPLE;
    }

    /**
     * The pool is created with the fragment rather than the view, so it survives view recreation
     * and is shut down only in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        executor = Executors.newFixedThreadPool(3);
    }

    /**
     * A new adapter is built on every view creation from the current cover and folder preferences.
     * If data from an earlier load is retained, it is appended so the list reappears without a
     * rescan.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = getContext();

        if (searchMode) {
            setEmptyText(R.string.msg_no_novel_related);
        } else {
            setEmptyText(R.string.msg_no_downloaded_items);
        }

        showCovers = PrefsUtils.showCovers(context);
        downloadFolder = PrefsHelper.getInstance(context).dLFolder();

        adapter = new MyAdapter(context, downloadFolder, showCovers);
        if (searchMode) {
            adapter.setHighlightQuery(query);
        }
        adapter.setCoverListener(this);
        adapter.setExecutor(executor);
        setAdapter(adapter);
        hideEmptyText();

        // Nothing loaded yet: the empty text stays hidden and loading is left to loadContent.
        if (!hasData()) {
            return;
        }

        List<DLFileData> items = getData();
        if (items != null && !items.isEmpty()) {
            adapter.appendItems(items);
        }

        // In search mode a blank query hides the empty text, so an untouched search screen does
        // not report no results; a non-blank query keeps it shown.
        if (adapter.isEmpty()) {
            showEmptyText();

            if (searchMode) {
                if (query != null && query.trim().length() != 0) {
                    // a search is in working
                } else {
                    hideEmptyText();
                }
            }
        }
    }

    /**
     * forceRefresh re-reads the cover and folder preferences and always restarts the loader when
     * the folder is valid. Otherwise the loader is only initialized, and nothing happens when data
     * is loaded and no reload is flagged.
     */
    @Override
    protected void loadContent(boolean forceRefresh) {
        if (forceRefresh) {
            boolean show = PrefsUtils.showCovers(getActivity());
            // setShowCovers redraws the list, so it is called only when the value changed.
            if (show != showCovers) {
                adapter.setShowCovers(show);
            }
            showCovers = show;

            // supports changing downloaded folder
            String dlFolder = PrefsHelper.getInstance(getContext()).dLFolder();
            // Cover paths are built from this folder, so the adapter takes it even when it is null
            // or absent; in those cases the list is cleared below and no scan starts.
            adapter.setFolder(dlFolder);

            if (dlFolder == null) {
                setEmptyText(R.string.msg_invalid_dl_folder);
                adapter.clear();
            } else if (!new File(dlFolder).exists()) {
                setEmptyText(R.string.msg_invalid_dl_folder);
                adapter.clear();
            } else if (!dlFolder.equals(downloadFolder)) {
                downloadFolder = dlFolder;
                adapter.clear();
                hideEmptyText();
                setRefreshEnabled(false);

                showProgress();
                getLoaderManager().restartLoader(0, null, this);
            } else {
                setRefreshEnabled(false);

                if (adapter.isEmpty()) {
                    showEmptyText();
                }
                getLoaderManager().restartLoader(0, null, this);
            }
        } else {
            // Covers both a fresh fragment and one whose view was recreated with retained data.
            if (hasData() && isLoaded() && !needsReload()) {
                // content already loaded; nothing to do.
            } else {
                hideEmptyText();
                setRefreshEnabled(false);

                // In search mode the first load waits for onSearch; the loader is initialized here
                // only when needsReload is set.
                if (searchMode) {
                    if (needsReload()) {
                        getLoaderManager().initLoader(0, null, this);
                    }
                } else {
                    showProgress();
                    getLoaderManager().initLoader(0, null, this);
                }
            }
        }
    }

    /**
     * Bus events and preference changes are received only while resumed; onPause unregisters both
     * in reverse order.
     */
    @Override
    public void onResume() {
        super.onResume();
        BusHelper.getInstance().register(this);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        BusHelper.getInstance().unregister(this);
        super.onPause();
    }

    /**
     * Submit events are ignored; each text change either clears the list at once for a blank query
     * or schedules MSG_SEARCH for 400 ms later, so typing a, ab, abc quickly reloads once with
     * abc.
     */
    @Override
    public void onSearch(String kw, boolean submit) {
        if (!submit) {
            // Removing the pending message first is what collapses a burst of keystrokes into one
            // search.
            handler.removeMessages(MSG_SEARCH);
            query = kw;
            if (query == null || query.trim().length() == 0) {
                adapter.clear();
                adapter.setHighlightQuery((String) null);
                hideEmptyText();
            } else {
                Message msg = handler.obtainMessage(MSG_SEARCH, kw);
                handler.sendMessageDelayed(msg, 400L);
            }
        }
    }

    /**
     * shutdownNow interrupts running FileWorkers and drops queued ones.
     */
    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Clears the rows and the base class state, then rescans from scratch with progress shown.
     */
    @Override
    public void reload() {
        adapter.clear();
        hideEmptyText();
        resetState();
        setRefreshEnabled(false);

        showProgress();
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Only the downloaded-only preference is handled, since DataLoader reads it during each scan;
     * other keys fall through the switch.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "prefs_show_downloaded_only":
                adapter.clear();
                hideEmptyText();
                setRefreshEnabled(false);

                showProgress();
                getLoaderManager().restartLoader(0, null, this);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.mydl_main, menu);
    }

    /**
     * The checkmark is set from the stored preference each time the menu is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        Context context = getContext();
        boolean showDLedOnly = PrefsHelper.getInstance(context).show_downloaded_only();
        MenuItem mi = menu.findItem(R.id.menu_only_show_downloaded);
        if (mi != null) {
            mi.setChecked(showDLedOnly);
        }
    }

    /**
     * Sets EXTRA_VIEW_CACHED to true; the popup's online action starts the same activity with the
     * same site, name and URL but without this flag.
     */
    private void openNovel(DLFileData data) {
        Intent intent = new Intent(getContext(), WebNovelActivity.class);
        intent.putExtra("tw.mivetra.easyreader.SITE", data.host);
        intent.putExtra("tw.mivetra.easyreader.NAME", data.novelname);
        intent.putExtra("tw.mivetra.easyreader.URL", data.novelurl);
        intent.putExtra("tw.mivetra.easyreader.EXTRA_VIEW_CACHED", true);
        startActivity(intent);
    }

    /**
     * The item was already updated in place by FileWorker, so only a redraw is needed; updates
     * arriving within 150 ms of each other collapse into one notifyDataSetChanged.
     */
    @Subscribe
    public void onUpdateDFileData(DLFileData dFileData) {
        if (!isViewDestroyed() && adapter != null && dFileData.novelurl != null) {
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, 150L);
        }
    }

    /**
     * Request id 3001 is the removal confirmation from onActionItemClicked. The checked rows'
     * folder paths go to CacheTaskFragment, and the rows leave the adapter right away without
     * waiting for the deletion result.
     */
    @Subscribe
    public void onConfirm(ConfirmDialog.Result result) {
        switch (result.requestId) {
            case 3001:
                Integer[] poses = getCheckedPositions();
                List<String> files = new ArrayList<>(poses.length);
                List<DLFileData> dfds = new ArrayList<>(poses.length);
                for (Integer pos : poses) {
                    DLFileData dfd = adapter.getItem(pos);
                    files.add(dfd.file.getAbsolutePath());
                    dfds.add(dfd);
                }

                Bundle extras = new Bundle();
                extras.putStringArray("tw.mivetra.easyreader.EXTRA_PARAMS", files.toArray(new String[files.size()]));

                CacheTaskFragment.create(getFragmentManager(), extras);
                finishActionMode();

                // removing novels
                adapter.removeItems(dfds);

                break;
        }
    }

    /**
     * Reports how many novels were removed; a zero count shows nothing.
     */
    @Subscribe
    public void onClearCacheDone(CacheTaskFragment.Result result) {
        if (result.count != 0) {
            String format = getString(R.string.msg_remove_selected_dl_novels_done, result.count);
            Utils.toast(getContext(), format);
        }
    }

    private static final int MSG_SEARCH = 1;

    /**
     * Renders the rows and serves as click listener for both the cover image and the more-options
     * button, telling them apart by view id.
     */
    private static class MyAdapter extends MyBaseAdapter<DLFileData>
            implements View.OnClickListener {

        PicassoHelper picasso;
        String folder;
        /**
         * When non-blank, titles are drawn with the matching text highlighted.
         */
        String highlightQuery = null;
        boolean showCovers;
        /**
         * Null until setExecutor is called; without it getView starts no URL lookups.
         */
        ExecutorService executor = null;
        OnCoverClickListener<DLFileData> coverListener = null;

        public MyAdapter(Context context, String folder, boolean showCovers) {
            super(context);
            this.folder = folder;
            this.showCovers = showCovers;
            picasso = PicassoHelper.getInstance(context);
        }

        public void setFolder(String folder) {
            this.folder = folder;
        }

        public void setExecutor(ExecutorService executor) {
            this.executor = executor;
        }

        public void setCoverListener(OnCoverClickListener<DLFileData> coverListener) {
            this.coverListener = coverListener;
        }

        public void setShowCovers(boolean show) {
            this.showCovers = show;
            notifyDataSetChanged();
        }

        public void setHighlightQuery(String query) {
            highlightQuery = query;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            ViewHolder holder;
            Context context = getContext2();

            // The holder is built once per inflated row and kept as its tag, so recycled rows skip
            // the view lookups.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.list_item_mydownload, parent, false);
                holder = new ViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            DLFileData item = getItem(position);

            if (highlightQuery == null || highlightQuery.trim().length() == 0) {
                holder.title.setText(item.novelname, TextView.BufferType.NORMAL);
            } else {
                UiUtils.setHighlightedText(holder.title, item.novelname, highlightQuery,
                        ContextCompat.getColor(getContext2(), R.color.search_highlight));
            }

            // Holds the id suffix for the site label: novelId 123 gives " (123)", so the label
            // reads as the site name followed by (123).
            String siteName = "";
            if (item.novelId != null) {
                siteName = " (" + item.novelId + ")";
            }

            String hostLabel = PluginsHelper.getSiteName(getContext2(), item.host);
            // A host the plugins do not name gets a fixed label and loses the id suffix.
            if (hostLabel == null) {
                holder.sitename.setText(R.string.label_unknown_site);
            } else {
                hostLabel += siteName;
                holder.sitename.setText(hostLabel);
            }

            // reading the novel URL from the chapters file in the background.
            if (TextUtils.isEmpty(item.novelurl) && executor != null && !item.getNovelURL == true) {
                item.getNovelURL = true;
                FileWorker worker = new FileWorker(item);
                executor.submit(worker);
            }

            // The cover carries its position for onClick. The listener is cleared first and set
            // again only when covers are shown, so a recycled row never keeps an old one.
            holder.cover.setTag(position);
            holder.cover.setOnClickListener(null);

            if (showCovers) {
                holder.cover.setVisibility(View.VISIBLE);

                // Without a URL the cover path cannot be built, so a placeholder shows until
                // FileWorker fills the URL and the list is redrawn.
                if (TextUtils.isEmpty(item.novelurl)) {
                    picasso.showPlaceholder(holder.cover);
                } else {
                    File cover = IOUtils.getCoverFile(context, folder, item.host, item.novelname, item.novelurl);
                    // A zero-length cover file is treated the same as an absent one.
                    if (cover != null && cover.length() != 0 && cover.exists()) {
                        picasso.load(cover, holder.cover);
                    } else {
                        picasso.showPlaceholder(holder.cover);
                    }
                }
                holder.cover.setOnClickListener(this);
            } else {
                holder.cover.setVisibility(View.GONE);
            }

            // Here the tag is the item itself, while the cover's tag is the position; onClick
            // relies on this difference.
            holder.more.setTag(item);
            holder.more.setOnClickListener(this);

            // Shows dl_count in bold orange, then c_count in green, for example 5 / 12.
            String dlcnt = "<font color='#FF8800'><b>" + item.dl_count + "</b></font> / "
                    + "<font color='#008800'>" + item.c_count + "</font>";
            holder.subtitle.setText(Html.fromHtml(dlcnt));

            // Queues the holder's touch-delegate runnable on the row, so it runs after this call
            // returns rather than during it.
            row.post(holder.touchDelegate);

            return row;
        }

        /**
         * Cover clicks forward the stored position to the fragment. Any other view is the more
         * button, whose popup is not shown while the adapter is in loading state.
         */
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.cover) {
                if (coverListener != null) {
                    int position = (Integer)v.getTag();
                    coverListener.onCoverClick(position, getItem(position));
                }
            } else {
                if (!isLoading()) {
                    final DLFileData item = (DLFileData)v.getTag();
                    PopupMenu menu = new PopupMenu(getContext2(), v);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item2) {
                            boolean result = true;

                            int id = item2.getItemId();
                            // Opens the reader for the online copy; any other menu id returns
                            // false so the click is not consumed.
                            if (id == R.id.menu_online) {
                                Context context = getContext2();
                                Intent intent = new Intent(context, WebNovelActivity.class);
                                intent.putExtra("tw.mivetra.easyreader.SITE", item.host);
                                intent.putExtra("tw.mivetra.easyreader.NAME", item.novelname);
                                intent.putExtra("tw.mivetra.easyreader.URL", item.novelurl);
                                context.startActivity(intent);
                            } else {
                                result = false;
                            }

                            return result;
                        }
                    });
                    menu.inflate(R.menu.contextmenu_mydownload);
                    menu.show();
                }
            }
        }
    }

    /**
     * Fields are filled by the ButterKnife binder in the constructor; touchDelegate is created
     * after binding because it needs the bound more view.
     */
    static class ViewHolder {
        @Bind(R.id.cover) ImageView cover;
        @Bind(R.id.sitename) TextView sitename;
        @Bind(R.id.title) TextView title;
        @Bind(R.id.subtitle1) TextView subtitle;
        @Bind(R.id.more_options) View more;

        TouchDelegateRunnable touchDelegate;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
            touchDelegate = new TouchDelegateRunnable(more);
        }
    }

    /**
     * Scans the download folder in the background and turns each qualifying novel subfolder into a
     * DLFileData.
     */
    private static class DataLoader extends AbstractAsyncTaskLoader {

        String folder;
        String filterQuery;

        /**
         * Accepts readable entries that neither start with a dot nor end with an underscore, and
         * rejects plain files whose names start with chapters. The same filter selects novel
         * folders and counts chapter files, so such entries are never counted.
         */
        private final FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.canRead() && !file.getName().startsWith(".")
                        && !file.getName().endsWith("_")
                        // skipping the chapters index files
                        && (!file.isFile() || !file.getName().startsWith("chapters"))
                     ;
            }
        };

        DataLoader(Context context, String folder, String filterQuery) {
            super(context);
            this.folder = folder;
            this.filterQuery = filterQuery;
        }

        @Override
        public Object loadData() {
            return scanDownloads();
        }

        /**
         * Returns an empty list for a null folder or an empty or unlistable directory; otherwise
         * each folder is parsed, counted and filtered in FileComparator order.
         */
        public List<DLFileData> scanDownloads() {
            List<DLFileData> result = new ArrayList<>();

            if (folder == null) {
                return result;
            }

            File file = new File(folder);
            File[] files = file.listFiles(fileFilter);
            if (files == null || files.length == 0) {
                return result;
            }

            // Read once per scan, so a change to the preference takes effect only with a new
            // loader.
            boolean showDLOnly = PrefsHelper.getInstance(getAppContext()).show_downloaded_only();
            Gson gson = new GsonBuilder().create();
            boolean isQuery = filterQuery != null && filterQuery.trim().length() != 0;

            // sorting the novel folders
            Comparator cmp = new FileComparator(false);
            Arrays.sort(files, cmp);

            // filling data
            for (File file2 : files) {
                String host = null;
                String novelname = null;
                String novelId = null;

                // Folder names are split at the first and last underscore: Novel_123_site gives
                // novelname Novel, novelId 123 and host site. Novel_site gives no id, and a name
                // without underscores gives only novelname.
                String name = file2.getName();
                int index = name.indexOf("_");
                if (index >= 0 ) {
                    novelname = name.substring(0, index);
                } else {
                    novelname = name;
                }

                // filter novels if is querying
                if (isQuery && !novelname.contains(filterQuery)) {
                    continue;
                }

                int index2 = name.lastIndexOf("_");
                if (index2 >= 0) {
                    host = name.substring(index2 + 1);
                }

                if (index >= 0 && index2 >= 0 && index != index2) {
                    novelId = name.substring(index + 1, index2);
                }

                DLFileData dFileData = new DLFileData();
                dFileData.file = file2;
                dFileData.novelname = novelname;
                dFileData.host = host;
                dFileData.novelId = novelId;

                // dl_count counts the entries of the directory returned for true and c_count those
                // for false, through the same filter; an absent directory leaves the count at 0.
                String pathdl = IOUtils.getChaptersDir(file2.getAbsolutePath(), true);
                File filedl = new File(pathdl);
                if (filedl.exists()) {
                    File[] files2 = filedl.listFiles(fileFilter);
                    if (files2 != null) {
                        dFileData.dl_count = files2.length;
                    }
                }
                String pathc = IOUtils.getChaptersDir(file2.getAbsolutePath(), false);
                File filec = new File(pathc);
                if (filec.exists()) {
                    File[] files2 = filec.listFiles(fileFilter);
                    if (files2 != null) {
                        dFileData.c_count = files2.length;
                    }
                }

                // Folders with no counted files are dropped, and with the downloaded-only
                // preference so are folders whose dl_count is 0.
                if (dFileData.dl_count == 0 && dFileData.c_count == 0) {
                    // skipping novels don't contain any files.
                    continue;
                }
                if (showDLOnly && dFileData.dl_count == 0) {
                    // skipping novels don't contain any downloaded files.
                    continue;
                }

                boolean unworthy = false;

                // An empty name or host, as for a folder named _site, makes the chapters file
                // supply name, URL and host, with the id derived from host and URL. An absent or
                // unparsable file drops the folder.
                if (TextUtils.isEmpty(dFileData.novelname) || TextUtils.isEmpty(dFileData.host)) {
                    File file3 = new File(file2.getAbsolutePath(), "chapters");
                    BufferedReader br = null;
                    try {
                        br = new BufferedReader(new FileReader(file3));
                        ChaptersCacheFile ccf = gson.fromJson(br, ChaptersCacheFile.class);
                        if (ccf == null) {
                            unworthy = true;
                        } else {
                            dFileData.novelname = ccf.novelname;
                            dFileData.novelurl = ccf.novelurl;
                            dFileData.host = ccf.host;
                            dFileData.novelId = PluginsHelper.getInstance(getAppContext())
                                    .getNovelId(dFileData.host, dFileData.novelurl);
                        }
                    } catch (IOException e) {
                        unworthy = true;
                    } catch (JsonSyntaxException e) {
                        unworthy = true;
                    } finally {
                        IOUtils.closeQuietly(br);
                    }
                }

                if (!unworthy) {
                    result.add(dFileData);
                }

            }

            return result;
        }
    }

    /**
     * Fills in an item's URL from its chapters file on the adapter's executor, then posts the item
     * on the bus so the fragment schedules a redraw.
     */
    private static class FileWorker implements Runnable {
        DLFileData item;

        public FileWorker(DLFileData item) {
            this.item = item;
        }

        @Override
        public void run() {
            File file = new File(item.file.getAbsolutePath(), "chapters");
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));
                Gson gson = new GsonBuilder().create();
                ChaptersCacheFile ccf = gson.fromJson(br, ChaptersCacheFile.class);
                // A null parse clears getNovelURL so a later getView can submit the item again; IO
                // and syntax errors return without touching the flag.
                if (ccf == null) {
                    item.getNovelURL = false;
                    return;
                }
                item.novelurl = ccf.novelurl;
                // The item is changed in place before posting, so the redraw reads the URL from
                // the adapter's own list.
                BusHelper.getInstance().post(item);
            } catch (IOException e) {
                return;
            } catch (JsonSyntaxException e) {
                return;
            } finally {
                IOUtils.closeQuietly(br);
            }
        }
    }
}
