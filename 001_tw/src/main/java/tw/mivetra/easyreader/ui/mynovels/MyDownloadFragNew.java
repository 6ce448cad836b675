/*
 * Shows novels stored in the downloaded-novels content provider as a selectable recycler list.
 * With the search-mode argument it becomes a name search instead. Loads go through the base loader
 * fragment: LDID_SCAN builds ScanDataLoader, which walks the download folder, reads each novel's
 * chapters JSON and replaces the stored rows, then onDataLoaded requests LDID_DATA; any other id
 * builds DataLoader, which queries the provider using the sort and filter preferences.
 * MyViewHolder posts click, long-click and popup events on the bus, and those drive opening a
 * novel, action-mode selection and the popup menu. The bus registration, preference listener and
 * content observer are held only between onResume and onPause.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

import butterknife.Bind;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.ChaptersCacheFile;
import tw.mivetra.easyreader.filemanager.NovelRelatesFilter;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.models.DLNovel;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.LongClickEvent;
import tw.mivetra.easyreader.models.event.PopupEvent;
import tw.mivetra.easyreader.picasso.PicassoHelper;
import tw.mivetra.easyreader.provider.DLNovelsHelper;
import tw.mivetra.easyreader.provider.FavoritesHelper;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.provider.MyDatabase;
import tw.mivetra.easyreader.tasks.CacheTaskFragment;
import tw.mivetra.easyreader.ui.MySearchable;
import tw.mivetra.easyreader.ui.OnIAdListener;
import tw.mivetra.easyreader.ui.RecyclerLoaderFragment;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialog;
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
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class MyDownloadFragNew extends RecyclerLoaderFragment<MyDownloadFragNew.DataLoadResult, MyDownloadFragNew.MyAdapter> implements
        MySearchable, MyRecyclerAdapter.OnItemSelectedListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Shows the stored sort field and direction as text; onViewCreated hides it in search mode.
     */
    @Bind(R.id.sort_order_info)
    TextView mSortOrderTv;

    /**
     * Read once in onCreate from the download-folder preference and handed to the adapter;
     * ScanDataLoader reads the preference again itself.
     */
    private String downloadDir;
    private OnIAdListener adListener;
    /**
     * Set from the fragment arguments in onCreate. In search mode there is no options menu, no
     * refresh and no sort label, and DataLoader filters by searchQuery.
     */
    private boolean searchMode = false;
    private String searchQuery = null;

    /**
     * Holds the last toast shown so it can be cancelled before the next one and on pause, which
     * keeps messages from stacking up.
     */
    private Toast toast = null;

    /**
     * Becomes true after the first DataLoader result; setUserVisibleHint uses it so later reloads
     * skip the loading indicator.
     */
    private boolean dataLoaded = false;

    /**
     * Handles the delayed message posted by onQueryChanged. searchQuery already holds the new text
     * by then. The message is dropped if the view is gone or no adapter exists; otherwise
     * LDID_DATA goes to the loader manager.
     */
    @SuppressLint("HandlerLeak") private final Handler reloadHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (isViewDestroyed()) {
                return;
            }

            if (mAdapter == null) {
                return;
            }

            getLoaderManager().b(LDID_DATA, null, MyDownloadFragNew.this);
        }
    };

    /**
     * Created with a main-looper Handler so onChange runs on the UI thread. The Uri overload
     * forwards to the one-argument form, so both callbacks act the same way: any provider change
     * while isReady() requests LDID_DATA.
     */
    private final ContentObserver dlObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (!isReady()) {
                return;
            }
            getLoaderManager().b(LDID_DATA, null, MyDownloadFragNew.this);
        }
    };

    /**
     * onCreateDataLoader tests only for LDID_SCAN; every other id, this one included, gets a
     * DataLoader.
     */
    private static final int LDID_DATA = 2001;
    private static final int LDID_SCAN = 2002;

    /**
     * Request codes carried by the SortDialog and ConfirmDialog results, so onBusEvent and
     * onConfirm can tell which dialog is answering.
     */
    private static final int AC_SORT = 1001;
    private static final int AC_ORDER = 1002;
    private static final int AC_REMOVE = 3001;

    /**
     * DataLoader reads these columns by position 0 to 7, so reordering this array changes which
     * field each index fills.
     */
    interface DLNovelsQuery {
        String[] columns = {
                "_id", "dlnovel_path", "dlnovel_host", "dlnovel_name",
                "dlnovel_url", "dlnovel_aid", "dlnovel_dl_count",
                "dlnovel_tmp_count",
        };
    }

    private final static Uri DL_CONTENT_URI = MyContract.DLNovels.contentUri;

    /**
     * A static class that keeps only the application context, so it holds no reference to the
     * fragment while queued. A null context turns run into a no-op.
     */
    static class AddFavRunnable implements Runnable {

        Context appContext = null;
        ArrayList<ContentValues> favorites;

        AddFavRunnable(Context context, ArrayList<ContentValues> favorites) {
            if (context != null) {
                appContext = context.getApplicationContext();
            }
            this.favorites = favorites;
        }

        @Override
        public void run() {
            if (appContext == null) {
                return;
            }

            new FavoritesHelper(appContext).insertFavorites(
                    false,
                    favorites.toArray(new ContentValues[favorites.size()]));
        }
    }

    /**
     * First of two dialogs. It picks the sort field, preselected to the stored index, and
     * onBusEvent then asks for the direction.
     */
    private void showSortDialog() {
        int sortIdx = PrefsUtils.getDlSortIndex(getContext());
        new SortDialog(AC_SORT).show(getFragmentManager(),
                R.array.dl_sorting_options, sortIdx);
    }

    /**
     * The stored index and order are used directly as array positions, so they must stay below the
     * lengths of dl_sorting_options and sorting_order_options.
     */
    private void updateSortOrderInfo() {
        int sortIdx = PrefsUtils.getDlSortIndex(getContext());
        int sortOrder = PrefsUtils.getDlSortOrder(getContext());

        String[] options = getResources().getStringArray(R.array.dl_sorting_options);
        String[] orders = getResources().getStringArray(R.array.sorting_order_options);
        mSortOrderTv.setText(getString(R.string.label_sort_order_info, options[sortIdx], orders[sortOrder]));
    }

    @Override
    protected void initAdapter() {
        // The fragment is registered as the selection listener, so onItemSelected receives each
        // change in the selected count.
        mAdapter = new MyAdapter(downloadDir);
        ((MyAdapter) mAdapter).setOnItemSelectedListener(this);
    }

    @Override
    protected void onActionModeDestroyed() {
        // Re-enables the parent's refresh that onActionModeCreated turned off while rows were
        // being selected.
        setParentRefreshing(true);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled=true;
        switch (item.getItemId()) {
            case R.id.menu_faved: {
                // Only selected rows that have both a host and a url become favorites, since those
                // two values are what the favorite stores to find the novel again. The insert runs
                // on the app executor, off the UI thread.
                ArrayList<Integer> selected = ((MyAdapter) mAdapter).getSelectedPositions();
                ArrayList<ContentValues> favorites = new ArrayList<>();
                for (int pos : selected) {
                    DLNovel novel = mAdapter.getItem(pos);
                    if (novel == null || TextUtils.isEmpty(novel.host) || TextUtils.isEmpty(novel.url)) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put("host", novel.host);
                    values.put("name", novel.name);
                    values.put("url", novel.url);
                    values.put("added_time", TimeUtils.now());
                    values.put("timestamp", TimeUtils.now());
                    favorites.add(values);
                }
                NovelApp.getExecutor().execute(() -> new FavoritesHelper(getContext()).insertFavorites(false,
                        favorites.toArray(new ContentValues[favorites.size()])));
                UiUtils.showSnackbar(getView(), getString(R.string.msg_fav_selected_dl_items));
                finishActionMode();
                break;
            }
            case R.id.menu_remove: {
                // Only asks for confirmation with the selected count; the deletion itself happens
                // in onConfirm under AC_REMOVE.
                String message = getString(R.string.msg_remove_selected_dl_novels, ((MyAdapter) mAdapter).getSelectedPositions().size());
                new ConfirmDialog(AC_REMOVE).show(getFragmentManager(), message);
                break;
            }
            default:
                handled = super.onActionItemClicked(mode, item);
        }
        return handled;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // adListener stays null unless the host implements OnIAdListener, and openNovel and the
        // popup skip the callback in that case.
        if (!(context instanceof OnIAdListener)) {
            return;
        }

        adListener = (OnIAdListener) context;
    }

    @Subscribe
    public void onBusEvent(SortDialog.Result result) {
        // Bus events reach every registered instance, so this visibility check keeps a fragment
        // the user cannot see from answering a dialog.
        if (!getUserVisibleHint()) {
            return;
        }

        // Example: picking field 1 in the AC_SORT dialog opens an AC_ORDER dialog whose extras
        // carry _sortIdx = 1, preselected to the stored order. Picking order 0 there then yields
        // sortIdx 1 and sortOrder 0.
        if (result.requestCode == AC_SORT) {
            int sortIdx = PrefsUtils.getDlSortOrder(getContext());
            Bundle bdl = new Bundle();
            bdl.putInt("_sortIdx", result.which);
            new SortDialog(AC_ORDER, bdl).show(getFragmentManager(),
                    R.array.sorting_order_options, sortIdx);
        } else if (result.requestCode == AC_ORDER) {
            int sortIdx = result.extras.getInt("_sortIdx");
            int sortOrder = result.which;
            // Re-choosing the current sort returns early, so no reload or loading indicator
            // happens.
            if (PrefsUtils.getDlSortIndex(getContext()) == sortIdx &&
                    PrefsUtils.getDlSortOrder(getContext()) == sortOrder) {
                return;
            }
            // Saves the choice, shows the loading view and requests LDID_DATA, because DataLoader
            // reads the sort preferences when it runs.
            PrefsUtils.setDlSort(getContext(), sortIdx, sortOrder);
            showLoading();
            getLoaderManager().b(LDID_DATA, null, this);
        }
    }

    @Subscribe
    public void onClearCacheDone(CacheTaskFragment.Result result) {
        if (!getUserVisibleHint()) {
            return;
        }

        // A count of zero means nothing was cleared, so no snackbar appears and the empty-state
        // check is skipped.
        if (result.count == 0) {
            return;
        }

        String message = getString(R.string.msg_remove_selected_dl_novels_done, result.count);

        UiUtils.showSnackbar(getView(), message);

        // After removal the list may be empty, so the empty message is picked by mode, just as
        // onDataLoaded does.
        if (mAdapter.isEmpty()) {
            if (searchMode) {
                showEmptyView(getString(R.string.msg_no_novel_related), false);
            } else {
                showEmptyView(getString(R.string.msg_no_downloaded_items), true);
            }
        }
    }


    @Subscribe
    public void onClickEvent(ClickEvent event) {
        if (!getUserVisibleHint()) {
            return;
        }

        // While action mode is on, a tap toggles the row's selection instead of opening the novel.
        if (isInActionMode()) {
            mAdapter.setItemSelected(event.position, event.selected);
        } else {
            DLNovel novel = mAdapter.getItem(event.position);
            if (novel == null) {
                return;
            }

            openNovel(novel);
        }

    }

    @Subscribe
    public void onConfirm(ConfirmDialog.Result result) {
        if (!getUserVisibleHint()) {
            return;
        }

        // A cancelled dialog returns here, leaving the selection and action mode as they were.
        if (!result.confirmed) {
            return;
        }

        switch (result.requestCode) {
            case AC_REMOVE: {
                // Collects the path and row id of each selected row that still resolves. The rows
                // are deleted from the provider on the executor, and the paths go to
                // CacheTaskFragment under EXTRA_PARAMS.
                ArrayList<Integer> selected = ((MyAdapter) mAdapter).getSelectedPositions();
                ArrayList<String> paths = new ArrayList<>(selected.size());
                ArrayList<Integer> rowIds = new ArrayList<>(selected.size());
                for (int pos : selected) {
                    DLNovel novel = mAdapter.getItem(pos);
                    if (novel == null) {
                        continue;
                    }
                    paths.add(novel.path);
                    rowIds.add(novel.rowId);
                }
                // If no selected row resolved, nothing is deleted or started, but action mode
                // still ends.
                if (!rowIds.isEmpty()) {
                    NovelApp.getExecutor().execute(() -> new DLNovelsHelper(getContext()).deleteByIds(rowIds.toArray(new Integer[0])));
                    Bundle bdl = new Bundle();
                    bdl.putStringArray("tw.mivetra.easyreader.EXTRA_PARAMS", paths.toArray(new String[paths.size()]));
                    CacheTaskFragment.create(getFragmentManager(), bdl);
                }
                finishActionMode();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing arguments bundle or a missing key leaves searchMode false, giving the full
            // list with its options menu.
            searchMode = arguments.getBoolean("tw.mivetra.easyreader.EXTRA_IS_SEARCH", false);
        }

        if (!searchMode) {
            setHasOptionsMenu(true);
        }

        downloadDir = PrefsHelper.getInstance(getContext()).dLFolder();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.mydl_main, menu);
    }

    @Override
    public void onDetach() {
        // Dropped on detach so the fragment keeps no reference to the departing activity.
        adListener = null;
        super.onDetach();
    }

    @Subscribe
    public void onLongClickEvent(LongClickEvent event) {
        if (!getUserVisibleHint()) {
            return;
        }

        // Starts action mode if needed and toggles the pressed row. If that toggle leaves nothing
        // selected, action mode ends right away.
        if (!isActionModeSupported()) {
            return;
        }

        if (!isInActionMode()) {
            startActionMode();
        }

        mAdapter.setItemSelected(event.position, event.selected);

        if (((MyAdapter) mAdapter).getSelectedPositions().isEmpty()) {
            finishActionMode();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_faved: {
                // Same host and url filter as the selection variant, but over every row in the
                // adapter. The insert goes through AddFavRunnable on NovelApp.runInBackground.
                ArrayList<ContentValues> favorites = new ArrayList<>();
                int count = mAdapter.getItemCount();
                for (int i=0; i < count; i++) {
                    DLNovel novel = mAdapter.getItem(i);
                    if (novel == null || TextUtils.isEmpty(novel.host) || TextUtils.isEmpty(novel.url)) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put("host", novel.host);
                    values.put("name", novel.name);
                    values.put("url", novel.url);
                    values.put("added_time", TimeUtils.now());
                    values.put("timestamp", TimeUtils.now());
                    favorites.add(values);
                }
                NovelApp.runInBackground(new AddFavRunnable(getContext(), favorites));
                UiUtils.showSnackbar(getView(), getString(R.string.msg_fav_all_dl_items));
                break;
            }
            case R.id.menu_only_show_downloaded: {
                // The item still shows its old checked state when clicked, so the new value is its
                // negation. Nothing reloads here; onSharedPreferenceChanged reloads on the
                // show-only-downloaded and empty-folder keys.
                boolean yes = !item.isChecked();
                PrefsHelper.getInstance(getContext()).show_downloaded_only(yes);
                break;
            }
            case R.id.menu_search: {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_TYPE", 4);
                startActivity(intent);
                break;
            }
            case R.id.menu_show_empty_folders: {
                boolean yes = !item.isChecked();
                PrefsUtils.setShowEmptyFolders(getContext(), yes);
                break;
            }
            case R.id.menu_sort:
                showSortDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        // Undoes each registration made in onResume, so no bus, preference or provider callback
        // reaches a paused fragment.
        if (toast != null) {
            toast.cancel();
        }

        getContext().getContentResolver().unregisterContentObserver(dlObserver);
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        BusHelper.getInstance().unregister(MyDownloadFragNew.this);
        super.onPause();
    }

    @Subscribe
    public void onPopupEvent(PopupEvent event) {
        if (!getUserVisibleHint()) {
            return;
        }

        // The popup offers only the online action. Unlike openNovel, it does not set
        // EXTRA_VIEW_CACHED.
        DLNovel novel = mAdapter.getItem(event.position);
        if (novel == null) {
            return;
        }

        PopupMenu menu = new PopupMenu(new ContextThemeWrapper(getContext(), getPopupTheme()), event.anchor);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_online:
                        Intent intent = new Intent(getContext(), WebNovelActivity.class);
                        intent.putExtra("tw.mivetra.easyreader.SITE", novel.host);
                        intent.putExtra("tw.mivetra.easyreader.NAME", novel.name);
                        intent.putExtra("tw.mivetra.easyreader.URL", novel.url);
                        startActivity(intent);
                        if (adListener != null)
                            adListener.onNovelOpened();
                        break;
                    default:
                        return false;
                }

                return true;
            }
        });

        menu.inflate(R.menu.contextmenu_mydownload);

        menu.show();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The checks mirror the stored preferences. The empty-folder toggle is disabled while only
        // downloaded novels are shown, because DataLoader then applies only the downloaded filter
        // and ignores the empty-folder setting.
        boolean showOnlyDl = PrefsHelper.getInstance(getContext()).show_downloaded_only();
        boolean showEmptyFolders = PrefsUtils.isShowEmptyFolders(getContext());
        MenuItem item = menu.findItem(R.id.menu_only_show_downloaded);
        if (item != null) {
            item.setChecked(showOnlyDl);
        }

        item = menu.findItem(R.id.menu_show_empty_folders);
        if (item != null) {
            item.setChecked(showEmptyFolders);
            item.setEnabled(!showOnlyDl);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and released in onPause, so events and provider changes are handled only
        // while the fragment is resumed.
        BusHelper.getInstance().register(MyDownloadFragNew.this);
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
        getContext().getContentResolver().registerContentObserver(DL_CONTENT_URI, true, dlObserver);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Filter keys need a new query, so they reload. Sort keys only refresh the label, because
        // onBusEvent has already requested the reload for a sort change.
        switch (key) {
            case "prefs_show_downloaded_only":
            case "pref_show_empty_folders":
                showLoading();
                getLoaderManager().b(LDID_DATA, null, this);
                break;
            case "pref_dl_sorting":
            case "pref_dl_order":
                updateSortOrderInfo();
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle inState) {
        super.onViewCreated(view, inState);

        // Search mode hides the sort label and disables refresh. Otherwise the empty view is
        // preset with the import button and loading starts only if visible; setUserVisibleHint
        // loads the data later for a page shown afterwards.
        if (searchMode) {
            mSortOrderTv.setVisibility(View.GONE);
            setRefreshEnabled(false);
        } else {
            updateSortOrderInfo();
            showEmptyView(getString(R.string.msg_no_downloaded_items), true);
            mButton.setText(R.string.btn_data_import);

            if (getUserVisibleHint()) {
                showLoading();
                getLoaderManager().b(LDID_DATA, null, this);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hiding the page dismisses action mode so no selection survives off screen.
        if (!isVisibleToUser) {
            dismissActionMode();
        }

        // Reloads each time the page becomes visible while resumed. The loading indicator appears
        // only before the first data arrives.
        if (isVisibleToUser && isResumed()) {
            if(!dataLoaded)
                showLoading();
            getLoaderManager().b(LDID_DATA, null, this);
        }
    }

    private void setParentRefreshing(boolean refreshing) {
        Fragment parent = getParentFragment();
        // Any non-null parent must be a MyNovelsFrag, or the cast throws a ClassCastException.
        if (parent != null) {
            ((MyNovelsFrag) parent).setRefreshing(refreshing);
        }
    }

    @Override
    protected void onDataChanged(boolean deleted) {
        super.onDataChanged(deleted);
        // Only deletions outside search mode, while visible, cause a reload. The indicator appears
        // only if the list was emptied.
        if (deleted && !searchMode && getUserVisibleHint()) {
            updateSortOrderInfo();
            if (mAdapter.isEmpty()) {
                showLoading();
            }
            getLoaderManager().b(LDID_DATA, null, this);
        }
    }

    @Override
    protected void onRefresh(boolean manually) {
        super.onRefresh(manually);

        // A pull-to-refresh becomes a folder scan. The spinner stops at once and refresh stays
        // disabled until a data result re-enables it. Progress shows as empty-view text when the
        // list is empty, or as a toast otherwise.
        stopRefreshing();

        setRefreshEnabled(false);
        if (mAdapter.isEmpty()) {
            showEmptyView(getString(R.string.msg_data_importing), false);
        } else {
            if (toast != null) {
                toast.cancel();
            }
            toast = UiUtils.showToast(getContext(),
                    R.string.msg_data_importing);
        }

        getLoaderManager().b(LDID_SCAN, null, this);
    }

    @Override
    public void onButtonClick(View view) {
        // The empty-view button starts the same scan as onRefresh, replacing the empty text with
        // an importing message.
        hideLoading();
        setRefreshEnabled(false);
        showEmptyView(getString(R.string.msg_data_importing), false);
        getLoaderManager().b(LDID_SCAN, null, this);
    }

    @Override
    protected Loader<DataLoadResult> onCreateDataLoader(int id, Bundle args) {
        AbstractAsyncTaskLoader task;
        if (id == LDID_SCAN) {
            task = new ScanDataLoader(getContext());
        } else {
            // Passes the query only in search mode. initialLoad is true when the adapter is empty,
            // which enables DataLoader's short pause.
            task = new DataLoader(getContext(), searchMode ? searchQuery : null, mAdapter.isEmpty());
        }
        return task;
    }

    @Override
    protected void onDataLoaded(int id, DataLoadResult results) {
        if (id == LDID_SCAN) {
            // A failed scan shows its message and restores the empty view, and no data load
            // follows.
            if (results.errorMessage != null) {
                if (toast != null) {
                    toast.cancel();
                }
                toast = UiUtils.showTextToast(getContext(), results.errorMessage);
                if (mAdapter.isEmpty()) {
                    showEmptyView(getString(R.string.msg_no_downloaded_items), true);
                }
                return;
            }

            // After a successful scan, the list is reloaded from the provider so it reflects the
            // replaced rows.
            if (mAdapter.isEmpty()) {
                showLoading();
            } else {
                if (toast != null) {
                    toast.cancel();
                }
                toast = UiUtils.showToast(getContext(),
                        R.string.msg_data_import_completed);
            }

            getLoaderManager().b(LDID_DATA, null, this);
            return;
        }

        dataLoaded = true;

        // Re-enables the refresh that a scan disabled, except in search mode.
        setRefreshEnabled(!searchMode);

        hideLoading();

        if (searchMode) {
            // The filter comes from the result, so highlighting matches the query the loader
            // actually used, even if the user has typed more since.
            mAdapter.setFilter(results.searchQuery);
        }

        ((MyAdapter) mAdapter).setData(results.novels, true);

        if (mAdapter.isEmpty()) {
            if (searchMode) {
                showEmptyView(getString(R.string.msg_no_novel_related), false);
            } else {
                showEmptyView(getString(R.string.msg_no_downloaded_items), true);
            }
        }

    }

    @Override
    public void onItemSelected(int count) {
        // Deselecting the last row ends action mode; any other count updates the title.
        if (count == 0) {
            finishActionMode();
        } else {
            updateSelectedCount(count);
        }
    }

    @Override
    public void onQueryChanged(String query, boolean isSubmit) {
        // Submitting is ignored because each edit already schedules a search.
        if (isSubmit) {
            return;
        }

        // Debounce example: typing a at t posts a message for t+500 ms; typing b at t+200 ms
        // removes it and posts one for t+700 ms, so only ab is loaded. Blank text clears the list
        // and filter without loading.
        reloadHandler.removeMessages(0);

        searchQuery = query;

        if (searchQuery == null || searchQuery.trim().length() == 0) {
            mAdapter.clear();
            mAdapter.setFilter(null);
            hideLoading();
            return;
        }

        // reload only after typing pauses
        reloadHandler.sendMessageDelayed(Message.obtain(reloadHandler,
                0, query), 500);
    }

    @Override
    protected boolean onActionModeCreated(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();

        inflater.inflate(R.menu.actionbar_mydownload, menu);

        setParentRefreshing(false);

        return true;
    }

    private void openNovel(DLNovel novel) {
        Intent intent = new Intent(getContext(), WebNovelActivity.class);
        intent.putExtra("tw.mivetra.easyreader.SITE", novel.host);
        intent.putExtra("tw.mivetra.easyreader.NAME", novel.name);
        intent.putExtra("tw.mivetra.easyreader.URL", novel.url);
        // Unlike the popup's online action, this asks WebNovelActivity to show the cached copy.
        intent.putExtra("tw.mivetra.easyreader.EXTRA_VIEW_CACHED", true);
        startActivity(intent);
        if (adListener != null)
            adListener.onNovelOpened();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_download;
    }

    @Override
    protected boolean isActionModeSupported() {
        return true;
    }

    /**
     * Queries the provider on a background thread, applying the stored sort and filter preferences
     * plus an optional name query.
     */
    private static class DataLoader extends AbstractAsyncTaskLoader<DataLoadResult> {

        String query;
        boolean initialLoad ;

        DataLoader(Context context, String query, boolean initialLoad) {
            super(context);
            this.query = query;
            this.initialLoad = initialLoad;
        }

        @Override
        public DataLoadResult loadInBackground() {

            DataLoadResult rs = new DataLoadResult();
            rs.searchQuery = query;

            ContentResolver resolver = getContext().getContentResolver();

            // Order 0 means ascending and anything else descending, and both sort keys use the
            // same direction. Example: index 0 with order 1 gives "dlnovel_name COLLATE NOCASE
            // DESC, dlnovel_timestamp DESC".
            String sortOrder = PrefsUtils.getDlSortOrder(getContext()) == 0 ?
                    " ASC" : " DESC";

            String sortBy;

            if (PrefsUtils.getDlSortIndex(getContext()) == 0) { // by name
                sortBy = "dlnovel_name COLLATE NOCASE" + sortOrder + ", " +
                        "dlnovel_timestamp" + sortOrder;
            } else { // by time
                sortBy = "dlnovel_timestamp" + sortOrder + ", " +
                        "dlnovel_name COLLATE NOCASE" + sortOrder;
            }

            StringBuilder sb = new StringBuilder();

            // Only-downloaded requires a non-zero dl count. Otherwise, unless empty folders are
            // shown, either count must be non-zero. With empty folders shown and no query, the
            // selection is null and every row returns.
            if (PrefsHelper.getInstance(getContext()).show_downloaded_only()) {
                sb.append("dlnovel_dl_count > 0");
            } else if (!PrefsUtils.isShowEmptyFolders(getContext())){
                sb.append("(dlnovel_dl_count > 0 OR dlnovel_tmp_count > 0)");
            }

            if (!TextUtils.isEmpty(query)) {
                if (sb.length() > 0) {
                    sb.append(" AND ");
                }
                // The query passes through DBUtils.escape and is wrapped in % for a substring
                // match. Example: "sky" with only-downloaded on gives "dlnovel_dl_count > 0 AND
                // dlnovel_name LIKE '%sky%'".
                sb.append("dlnovel_name LIKE '%" +
                        DBUtils.escape(query) + "%'");
            }

            Cursor cursor = resolver.query(MyContract.DLNovels.getContentUri(),
                    DLNovelsQuery.columns,
                    sb.length() > 0 ? sb.toString() : null, null,
                    sortBy);

            // A null cursor yields an empty list. Otherwise the cursor is closed in finally even
            // if reading a row throws.
            if (cursor != null) {
                try {
                    while(cursor.moveToNext() && !cursor.isClosed()) {
                        DLNovel novel = new DLNovel();
                        novel.rowId = cursor.getInt(0);
                        novel.path = cursor.getString(1);
                        novel.host = cursor.getString(2);
                        novel.name = cursor.getString(3);
                        novel.url = cursor.getString(4);
                        novel.aid = cursor.getString(5);
                        novel.dlCount = cursor.getInt(6);
                        novel.tmpCount = cursor.getInt(7);
                        rs.novels.add(novel);
                    }
                } finally {
                    DBUtils.closeCursor(cursor);
                }
            }

            if (initialLoad && TextUtils.isEmpty(query)) { // short delay for the initial unfiltered load
                SystemClock.sleep(250);
            }

            return rs;
        }
    }

    /**
     * Rebuilds the stored download list from the folder on disk, and returns only an error message
     * or nothing.
     */
    private static class ScanDataLoader extends AbstractAsyncTaskLoader<DataLoadResult> {

        ScanDataLoader(Context context) {
            super(context);
        }

        @Override
        public DataLoadResult loadInBackground() {

            NovelRelatesFilter filter = new NovelRelatesFilter();
            DataLoadResult rs = new DataLoadResult();

            String downloadDir = PrefsHelper.getInstance(getContext()).dLFolder();

            // An unset folder preference stops the scan with an error before anything is replaced.
            if (TextUtils.isEmpty(downloadDir)) {
                rs.errorMessage = getContext().getString(R.string.msg_invalid_dl_folder);
                return rs;
            }

            ArrayList<ContentValues> list = new ArrayList<>(101);

            File folder = new File(downloadDir);
            File[] files = folder.listFiles(filter);
            if (files != null && files.length > 0) {
                Gson gson = new GsonBuilder().create();
                for (File f : files) {
                    File ts = new File(f, ".timestamp");
                    boolean invalid = true;
                    DLNovel novel = new DLNovel();
                    novel.path = f.getAbsolutePath();

                    // Both chapter folders are counted through the same filter: the true variant
                    // gives dlCount and the false one gives tmpCount. A missing folder leaves the
                    // count at its default.
                    File d = new File(IOUtils.getChapterFolder(f.getAbsolutePath(), true));
                    if (d.exists()) {
                        File[] fs = d.listFiles(filter);
                        if (fs != null) {
                            novel.dlCount = fs.length;
                        }
                    }

                    d = new File(IOUtils.getChapterFolder(f.getAbsolutePath(), false));
                    if (d.exists()) {
                        File[] fs = d.listFiles(filter);
                        if (fs != null) {
                            novel.tmpCount = fs.length;
                        }
                    }

                    // The chapters JSON supplies name, url and host. A missing file, a null parse
                    // or any exception while reading leaves invalid set, and the folder is
                    // skipped.
                    File jsonFile = new File(f.getAbsolutePath(), "chapters");
                    if (jsonFile.exists()) {
                        BufferedReader reader = null;
                        try {
                            reader = new BufferedReader(new FileReader(jsonFile));
                            ChaptersCacheFile chapters = gson.fromJson(reader, ChaptersCacheFile.class);
                            if (chapters != null) {
                                novel.name = chapters.novelname;
                                novel.url = chapters.novelurl;
                                novel.host = chapters.host;
                                novel.aid = PluginsHelper.getInstance(getContext()).getNovelId(novel.host, novel.url);
                                // The timestamp prefers the modification time of the .timestamp
                                // marker and falls back to the folder's own time.
                                if (ts.exists()) {
                                    novel.timestamp = ts.lastModified();
                                } else {
                                    novel.timestamp = f.lastModified();
                                }
                                invalid = false;
                            }
                        } catch (Exception ex) {
                        } finally {
                            IOUtils.closeQuietly(reader);
                        }
                    }
                    if (invalid) {
                        continue;
                    }

                    // cache them for replacing to the database
                    list.add(novel.toContentValues());
                }
            }

            // brief pause before replacing the stored entries
            SystemClock.sleep(250);

            // Runs even when no folder was found, handing over the possibly empty list.
            MyDatabase.getInstance(getContext()).replaceDlnovels(list);

            return rs;
        }
    }

    /**
     * Shared by both loaders: ScanDataLoader sets at most errorMessage, while DataLoader fills
     * novels and searchQuery.
     */
    static class DataLoadResult {
        // loaded novels
        List<DLNovel> novels = new ArrayList<>();
        // for search
        String searchQuery = null;
        String errorMessage = null;
    }

    /**
     * Binds DLNovel rows and highlights the current filter text inside titles.
     */
    static class MyAdapter extends MyRecyclerAdapter<DLNovel, MyViewHolder> {

        String filterText = null;

        MyAdapter(String downloadDir) {
            super(false);
        }

        public void setFilter(String query) {
            // Skips the full rebind when both values are empty, or when they match ignoring case.
            // Example: changing from Sky to sky redraws nothing.
            if (TextUtils.isEmpty(query) && TextUtils.isEmpty(filterText)) {
                return;
            }
            if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(filterText) &&
                    query.equalsIgnoreCase(filterText)) {
                return;
            }
            filterText = query;
            notifyDataSetChanged();
        }

        @Override
        protected void onBindItem(MyViewHolder holder, DLNovel item, int position) {
            Context context = holder.getContext();

            // Highlighting applies only to a non-blank filter; otherwise the title is set as plain
            // text.
            if (filterText != null && filterText.trim().length() != 0) {
                UiUtils.setHighlightedText(holder.title, item.name, filterText);
            } else {
                holder.title.setText(item.name, TextView.BufferType.NORMAL);
            }

            // The site name is followed by the aid in parentheses when present, for example "Site
            // (123)".
            String aidInfo = item.aid != null ? " (" + item.aid + ")" : "";
            holder.sitename.setText(PluginsHelper.getInstance(context)
                    .getNovelSiteName(item.host) + aidInfo);

            if (PrefsUtils.isShowCover(context)) {
                holder.cover.setVisibility(View.VISIBLE);

                // Falls back to the default image when there is no url, or when the cover file is
                // missing or empty.
                if (TextUtils.isEmpty(item.url)) {
                    PicassoHelper.getInstance(context)
                            .loadDefault(holder.cover);
                } else {
                    File file = IOUtils.getCoverFile(context, item.host, item.url, false);
                    if (file == null || file.length() == 0 || !file.exists()) {
                        PicassoHelper.getInstance(context)
                                .loadDefault(holder.cover);
                    } else {
                        PicassoHelper.getInstance(context)
                                .load(file, holder.cover);
                    }
                }
            } else {
                holder.cover.setVisibility(View.GONE);
            }

            // Renders the two counts as "dl / tmp", for example "12 / 3", with the downloaded
            // count bold and each count in its own color.
            String html = "<font color='#FF8800'><b>" + item.dlCount + "</b></font> / " +
                    "<font color='#008800'>" + item.tmpCount + "</font>";

            holder.subtitle.setText(ToolUtils.fromHtml(html));

            // Runs the row's TouchDelegateRunnable for the more button on a later UI pass, after
            // binding.
            holder.itemView.post(holder.touchDelegate);
        }

        @Override
        protected MyViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_mydownload, parent, false);
            return new MyViewHolder(v);
        }
    }

    /**
     * Holds one row's views and turns taps on the cover and the more button into bus events for
     * the fragment.
     */
    static class MyViewHolder extends MyRecyclerViewHolder<DLNovel> {

        @Bind(R.id.cover)
        ImageView cover;
        @Bind(R.id.sitename)
        TextView sitename;
        @Bind(R.id.title)
        TextView title;
        @Bind(R.id.subtitle1)
        TextView subtitle;
        @Bind(R.id.more_options)
        View more;

        TouchDelegateRunnable touchDelegate;

        public MyViewHolder(View v) {
            super(v);
            // The holder listens for clicks on both the more button and the cover.
            more.setOnClickListener(this);
            touchDelegate = new TouchDelegateRunnable(more);

            cover.setOnClickListener(this);
        }

        @Override
        protected boolean isSelectable() {
            return true;
        }

        @Override
        protected boolean onViewClick(View v) {
            boolean handled = true;
            switch (v.getId()) {
                case R.id.cover: {
                    // A cover tap flips the row's activated state. In selection mode it posts a
                    // ClickEvent; otherwise it posts a LongClickEvent, so the tap starts action
                    // mode through onLongClickEvent.
                    boolean yes = !itemView.isActivated();
                    itemView.setActivated(yes);
                    if (isInSelectionMode()) {
                        BusHelper.getInstance().post(new ClickEvent(n(), yes));
                    } else {
                        BusHelper.getInstance().post(new LongClickEvent(n(), yes));
                    }
                    break;
                }
                case R.id.more_options: {
                    // The popup is offered only outside selection mode; in selection mode the tap
                    // is consumed with no effect.
                    if (!isInSelectionMode()) {
                        BusHelper.getInstance().post(new PopupEvent(n(), v));
                    }
                    break;
                }
                default:
                    handled = false;
            }
            return handled;
        }
    }

}
