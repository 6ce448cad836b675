/*
 * Lists the novels found in the download folder, lets the user open, sort, filter, favourite or
 * delete them, and scans the folder again on request. Scanning runs in ScanDataLoader under loader
 * id 2002, which builds a DLNovel from the "chapters" JSON file in each sub-folder. onLoadFinished
 * passes the scan result to the fragment's view model through setNovels, and the view model's
 * novels stream comes back through observeViewModel into onDataLoaded and the adapter. Row taps
 * reach the view model as click and long-click events from MyViewHolder, which observeViewModel
 * routes to onItemClick and onItemLongClick. Dialog results arrive as bus events in
 * BusEventListener, and preference changes arrive in onPrefChanged.
 */
package tw.mivetra.easyreader.ui.mynovels.dowload;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DiffUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.ChaptersCacheFile;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.data.DLNovel;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.databinding.FragmentDownloadBinding;
import tw.mivetra.easyreader.databinding.ListItemMydownloadBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.LongClickEvent;
import tw.mivetra.easyreader.tasks.CacheTaskFragment;
import tw.mivetra.easyreader.ui.MySearchable;
import tw.mivetra.easyreader.ui.OnIAdListener;
import tw.mivetra.easyreader.ui.RecyclerLoaderFragment;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.ui.mynovels.MyNovels;
import tw.mivetra.easyreader.ui.novel.web.WebNovelActivity;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapterOld;
import tw.mivetra.easyreader.ui.widget.MyRecyclerViewHolderOld;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PicassoHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;
import tw.mivetra.easyreader.util.observer.SharedPreferencesObserver;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;

public class MyDownloadFrag extends RecyclerLoaderFragment<MyDownloadFrag.DataLoadResult, MyDownloadFrag.MyAdapter>
        implements MyNovels, MySearchable, MyRecyclerAdapterOld.OnItemSelectedListener {

    private static final String TAG = MyDownloadFrag.class.getSimpleName();
    /**
     * Event tags are prefixed with the class name, so BusEventListener only reacts to dialog
     * results that this fragment started.
     */
    private static final String EVENT_SORT = TAG + "EV_SORT";
    private static final String EVENT_ORDER = TAG + "EV_ORDER";
    private static final String EVENT_REMOVE = TAG + "EV_REMOVE";
    private static final String EVENT_CLEAR = TAG + "EV_CLEAR";

    private OnIAdListener listener;
    private String downloadFolder;
    private FragmentDownloadBinding binding;
    private Toast toast = null;

    /**
     * Opens the first of two chained dialogs. Its result goes to BusEventListener, which then asks
     * for the order before anything is saved.
     */
    private void showSortDialog() {
        String[] options = getResources().getStringArray(R.array.dl_sorting_options);
        ChoiceDialog.Builder builder = new ChoiceDialog.Builder(EVENT_SORT, options);
        builder.setSelected(PrefsUtils.getDlSorting(getContext()));
        ChoiceDialog.newInstance(builder.build()).show(getParentFragmentManager());
    }

    /**
     * Called on the app executor from the action-mode favourite action, so the view model is
     * looked up and used off the main thread.
     */
    private void addToFavorites(ArrayList<Favorite> favorites) {
        MyDownloadFragViewModel viewModel = getViewModel();
        viewModel.addFavorites(favorites);
    }

    /**
     * Same call as addToFavorites, but reached from the options-menu "favourite all" action.
     */
    private void addAllToFavorites(ArrayList<Favorite> favorites) {
        MyDownloadFragViewModel viewModel = getViewModel();
        viewModel.addFavorites(favorites);
    }

    /**
     * Sort keys only redraw the sort label, because the reorder was already started by
     * BusEventListener. The filter keys change which folders count, so they reload both the
     * fragment and the view model's list.
     */
    private void onPrefChanged(String key) {
        switch (key) {
            case "pref_dl_sorting":
            case "pref_dl_order":
                updateSortInfo();
                break;
            case "prefs_show_downloaded_only":
            case "pref_show_empty_folders":
                reloadData();
                getViewModel().reloadNovels();
                break;
        }
    }

    /**
     * Receives every list the view model publishes. The list goes to the adapter before the null
     * check, so a null list still replaces the items but leaves the loading state shown.
     */
    private void onDataLoaded(List<DLNovel> novels) {
        setEmptyViewVisible(!getViewModel().isSearchMode());
        hideEmptyMessage();
        adapter.replaceItems(novels, true);
        if (null == novels) {
            return;
        }
        hideLoading();
        // An empty list shows a different message in search mode ("no related novel") than in
        // browse mode ("nothing downloaded").
        if (adapter.isEmpty()) {
            if (getViewModel().isSearchMode()) {
                showEmptyMessage(getString(R.string.msg_no_novel_related), false);
            } else {
                showEmptyMessage(getString(R.string.msg_no_downloaded_items), true);
            }
        }
        // A pull-to-refresh that is still pending when data arrives starts a new scan, so the list
        // is always followed by fresh disk contents.
        if (isRefreshing()) {
            refreshData();
        }
    }

    private void onFilterChanged(String filter) {
        adapter.setSearchQuery(filter);
    }

    /**
     * A long-click starts selection mode if needed and then toggles the item. If that leaves
     * nothing selected, for example a long-click on the only selected row, selection mode ends
     * straight away.
     */
    private void onItemLongClick(LongClickEvent event) {
        if (null == event) {
            return;
        }
        if (!isSelectionEnabled()) {
            return;
        }
        if (!isInSelectionMode()) {
            startSelectionMode();
        }
        adapter.setSelected(event.position, event.selected);
        if (adapter.getSelectedPositions().isEmpty()) {
            finishSelectionMode();
        }
    }

    private void onItemClick(ClickEvent event) {
        if (null == event) {
            return;
        }
        // Inside selection mode a plain click only toggles the row, so a novel is opened only
        // while no selection is active.
        if (isInSelectionMode()) {
            adapter.setSelected(event.position, event.selected);
        } else {
            // open the details
            DLNovel item = adapter.getItem(event.position);
            if (null == item) {
                return;
            }
            openNovel(item);
        }
    }

    /**
     * The ad callback runs after the activity is started, and only while a host activity that
     * implements OnIAdListener is attached.
     */
    private void openNovel(DLNovel novel) {
        Intent starter = WebNovelActivity.newIntent(getContext(), novel.host, novel.name, novel.url, false);
        startActivity(starter);
        if (null != listener) {
            listener.onShowAd();
        }
    }

    /**
     * The search variant uses index -1 and the search flag. The view model receives these
     * arguments through requireArguments() in getViewModel.
     */
    public static MyDownloadFrag newInstance() {
        return createWithArguments(-1, true);
    }

    public static MyDownloadFrag newInstanceAt(int which) {
        return createWithArguments(which, false);
    }

    private static MyDownloadFrag createWithArguments(int which, boolean isSearch) {
        MyDownloadFrag fragment = new MyDownloadFrag();
        Bundle args = new Bundle();
        args.putInt("ARGUMENT_MY_NOVELS_IDX", which);
        args.putBoolean("ARGUMENT_IS_SEARCH", isSearch);
        fragment.setArguments(args);
        return fragment;
    }

    private MyDownloadFragViewModel getViewModel() {
        // A new view model is built on each call, but ViewModelProvider only asks the factory when
        // this fragment has no stored instance. Later calls therefore share the first view model,
        // and its state lives across view re-creation.
        MyDownloadFragViewModel viewModel = new MyDownloadFragViewModel(requireContext(), requireArguments());
        ViewModelProvider.Factory factory = new ViewModelProviderFactory(viewModel);
        return new ViewModelProvider(this, factory).get(MyDownloadFragViewModel.class);
    }

    /**
     * The stored sort and order values are used as indexes into the two string arrays, so they
     * must stay within the array lengths. For example, sort 1 and order 0 fill the label with
     * sorts[1] and orders[0].
     */
    private void updateSortInfo() {
        int sort = PrefsUtils.getDlSorting(getContext());
        int order = PrefsUtils.getDlOrder(getContext());
        String[] sorts = getResources().getStringArray(R.array.dl_sorting_options);
        String[] orders = getResources().getStringArray(R.array.sorting_order_options);
        String info = getString(R.string.label_sort_order_info, sorts[sort], orders[order]);
        binding.sortOrderInfo.setText(info);
    }

    /**
     * All four streams are bound to the view lifecycle owner rather than the fragment, so no
     * callback touches a destroyed binding after onDestroyView.
     */
    private void observeViewModel() {
        final LifecycleOwner owner = getViewLifecycleOwner();
        final MyDownloadFragViewModel vm = getViewModel();
        vm.getNovels().i(owner, this::onDataLoaded);
        vm.getSearchQuery().i(owner, this::onFilterChanged);
        vm.getLongClickEvents().i(owner, this::onItemLongClick);
        vm.getClickEvents().i(owner, this::onItemClick);
    }

    /**
     * Only id 2002 has a loader; any other id gets null.
     */
    @Override
    protected Loader<DataLoadResult> onCreateLoader(int id, @Nullable Bundle args) {
        if (id == 2002) {
            return new ScanDataLoader(getContext());
        }
        return null;
    }

    /**
     * With an empty list the progress text appears in the empty view. Otherwise a toast is shown,
     * and any earlier toast is cancelled first so that repeated refreshes do not queue toasts.
     */
    @Override
    protected void onStartLoading(boolean refresh) {
        super.onStartLoading(refresh);
        clearEmptyState();
        setEmptyViewVisible(false);
        if (adapter.isEmpty()) {
            showEmptyMessage(getString(R.string.msg_data_importing), false);
        } else {
            if (toast != null) {
                toast.cancel();
            }
            toast = UiUtils.showToast(getContext(), R.string.msg_data_importing);
        }
        getLoaderManager().f(2002, null, this);
    }

    private static class ScanDataLoader extends AbstractAsyncTaskLoader<DataLoadResult> {

        ScanDataLoader(Context context) {
            super(context);
        }

        @Override
        public DataLoadResult loadInBackground() {
            // Top-level filter: rejects names that are null, ignored by ToolUtils, hidden (leading
            // dot) or ending in "_". Directories pass, and plain files pass only when their name
            // does not start with "chapters".
            final FileObj.MyFileFilter fileFilter = new FileObj.MyFileFilter() {
                @Override
                public boolean accept(FileObj pathname) {
                    String name = pathname.getName();
                    if (null == name) {
                        return false;
                    }
                    return !ToolUtils.isIgnoredName(name) && !name.startsWith(".")
                            && !name.endsWith("_")
                            && (pathname.isDirectory()
                            || !name.startsWith("chapters"));
                }
            };
            DataLoadResult result = new DataLoadResult();

            // An empty download-folder setting is reported through errorMessage instead of an
            // exception. onLoadFinished checks errorMessage first.
            final String folder = PrefsHelper.getInstance(getContext()).getDownloadFolder();
            if (TextUtils.isEmpty(folder)) {
                result.errorMessage = getContext().getString(R.string.msg_invalid_dl_folder);
                return result;
            }

            List<DLNovel> novels = new ArrayList<>(101);
            FileObj rootDir = new FileObj(getContext(), new File(folder), true);
            FileObj[] listdirs = rootDir.listFiles(fileFilter);
            // An unreadable or empty folder still gives a non-null, empty novels list. Both
            // successful exits pause for 250 ms before returning.
            if (null == listdirs || listdirs.length <= 0) {
                result.novels = novels;
                SystemClock.sleep(250);
                return result;
            }

            Gson gson = new GsonBuilder().create();
            BufferedReader reader = null;
            FileObj dir, cfile, cdir;
            DLNovel novel;
            boolean error;
            // Filter for the cache counts: accepts non-ignored entries that are files or
            // directories with at least one file.
            FileObj.MyFileFilter filter = new FileObj.MyFileFilter() {
                @Override
                public boolean accept(FileObj pathname) {
                    String name = pathname.getName();
                    return !ToolUtils.isIgnoredName(name) && (pathname.isFile() || pathname.countFiles() > 0);
                }
            };

            // Each entry is skipped, not failed, when it has no "chapters" file, when the JSON
            // parses to null or when any step throws. One broken folder therefore never stops the
            // rest of the scan.
            for (int i = 0, size = listdirs.length; i < size; i++) {
                dir = listdirs[i];
                novel = new DLNovel();
                novel.path = dir.getAbsolutePath();

                // The "chapters" file inside each folder is the only source of the novel's name,
                // url and host.
                cfile = new FileObj(getContext(), new File(dir.getAbsolutePath(), "chapters"));
                if (!cfile.exists()) {
                    continue;
                }
                error = false;
                try {
                    // The reader is created inside the try, so the finally block closes it whether
                    // parsing succeeds or throws.
                    reader = new BufferedReader(cfile.getReader());
                    ChaptersCacheFile cache = gson.fromJson(reader, ChaptersCacheFile.class);
                    if (null == cache) {
                        error = true;
                    } else {
                        novel.name = cache.novelname;
                        novel.url = cache.novelurl;
                        novel.host = cache.host;

                        String cpath = IOUtils.getCacheDirPath(dir.getAbsolutePath(), true);
                        cdir = new FileObj(getContext(), new File(cpath), true);
                        // The count is kept only as a flag. cacheCount becomes -1 when at least
                        // one matching file exists and 0 when none does. Since bindItem prints
                        // numbers only when both counts are non-negative, such a row shows the
                        // loading label until these fields change.
                        int count = cdir.exists() ? cdir.countOnlyOneFile(filter) : 0;
                        novel.cacheCount = count == 0 ? 0 : -1; // have cached files or not

                        // The same check with the second flag to getCacheDirPath fills
                        // altCacheCount from the other cache directory.
                        cpath = IOUtils.getCacheDirPath(dir.getAbsolutePath(), false);
                        cdir = new FileObj(getContext(), new File(cpath), true);
                        count = cdir.exists() ? cdir.countOnlyOneFile(filter) : 0;
                        novel.altCacheCount = count == 0 ? 0 : -1; // have cached files or not

                        novel.novelId = PluginsHelper.getInstance(getContext()).getNovelId(novel.host, novel.url);
                    }
                } catch (Exception e) {
                    error = true;
                } finally {
                    IOUtils.closeQuietly(reader);
                }
                if (error) {
                    continue;
                }

                // An existing ".timestamp" file supplies the novel's timestamp. A missing one is
                // created, and the timestamp keeps its default for this scan.
                FileObj tmf = new FileObj(getContext(), new File(dir.getAbsolutePath(), ".timestamp"));
                if (tmf.exists()) {
                    novel.timestamp = tmf.lastModified();
                } else {
                    tmf.createFile();
                }
                novels.add(novel);
            }

            result.novels = novels;
            SystemClock.sleep(250);
            return result;
        }

    }

    /**
     * Errors keep the current list and only show a toast. When the list is empty, they also show
     * the "no downloads" message.
     */
    @Override
    protected void onLoadFinished(int id, DataLoadResult result) {
        if (id == 2002) {
            if (result.errorMessage != null) {
                if (toast != null) {
                    toast.cancel();
                }
                toast = UiUtils.showTextToast(getContext(), result.errorMessage);
                if (adapter.isEmpty()) {
                    showEmptyMessage(getString(R.string.msg_no_downloaded_items), true);
                }
            } else {
                // An empty list triggers reloadData. A non-empty one gets a completion toast
                // instead.
                if (adapter.isEmpty()) {
                    reloadData();
                } else {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = UiUtils.showToast(getContext(), R.string.msg_data_import_completed);
                }
                // commit all data
                getViewModel().setNovels(result.novels, adapter.isEmpty());
            }
        }
    }

    /**
     * Result of one scan. A null errorMessage means success, and novels starts as an empty list,
     * never null, unless the loader replaces it.
     */
    static class DataLoadResult {
        List<DLNovel> novels = new ArrayList<>();
        String errorMessage = null;
    }

    /**
     * Diff rules for the adapter's replaceItems: two null entries match, and a null entry never
     * matches a non-null one.
     */
    static class DataDiffCallback extends DiffUtil.Callback {

        List<DLNovel> oldList, newList;

        DataDiffCallback(List<DLNovel> oldList, List<DLNovel> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // For two non-null entries the class comparison is always true, so DiffUtil treats
            // them as the same item. Whether a row is redrawn then depends only on DLNovel.isSame
            // in areContentsTheSame.
            DLNovel oi = oldList.get(oldItemPosition);
            DLNovel ni = newList.get(newItemPosition);
            if (null != oi && null != ni) {
                @SuppressWarnings("ConstantConditions")
                boolean theSame = DLNovel.class.equals(DLNovel.class);
                return theSame;
            } else {
                return null == oi && null == ni;
            }
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Content equality for non-null pairs is DLNovel.isSame.
            DLNovel oi = oldList.get(oldItemPosition);
            DLNovel ni = newList.get(newItemPosition);
            if (null != oi && null != ni) {
                return oi.isSame(ni);
            } else {
                return null == oi && null == ni;
            }
        }
    }

    /**
     * query holds the current filter text used for highlighting. viewModel is bound into every row
     * so that holders can post events to it.
     */
    static class MyAdapter extends MyRecyclerAdapterOld<DLNovel, MyViewHolder> {

        String query = null;
        MyDownloadFragViewModel viewModel;
        String folder;

        MyAdapter(String folder, MyDownloadFragViewModel viewModel) {
            super(false);
            this.folder = folder;
            this.viewModel = viewModel;
        }

        @Override
        protected DiffUtil.Callback createDiffCallback(List<DLNovel> oldItems, List<DLNovel> newItems) {
            return new DataDiffCallback(oldItems, newItems);
        }

        @Override
        protected void bindItem(@NonNull MyViewHolder holder, DLNovel item, int position) {
            // The title is highlighted only for a query that is non-empty after trimming, so a
            // filter of only spaces shows plain titles.
            final Context context = holder.getContext2();

            if (TextUtils.isEmpty(query) || query.trim().length() == 0) {
                holder.binding.title.setText(item.name, TextView.BufferType.NORMAL);
            } else {
                UiUtils.setHighlightedText(holder.binding.title, item.name, query);
            }

            // A novel id is appended in parentheses to the site name. For example, id 42 gives the
            // site name followed by " (42)", and a null id adds nothing.
            String id = item.novelId != null ? " (" + item.novelId + ")" : "";
            PluginsHelper p = PluginsHelper.getInstance(context);
            String site = p.getNovelSiteName(item.host);
            holder.binding.siteName.setText(context.getString(R.string.label_string, site + id));

            // The cover preference is read on every bind. Rows without a url, or whose cover file
            // is null, empty or missing, get the default image.
            boolean loadCover = PrefsUtils.isShowCover(context);
            if (loadCover) {
                holder.binding.cover.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(item.url)) {
                    PicassoHelper.get(context).loadDefault(holder.binding.cover);
                } else {
                    File cover = IOUtils.getCoverFile(context, item.host, item.url, false);
                    if (null == cover || cover.length() == 0 || !cover.exists()) {
                        PicassoHelper.get(context).loadDefault(holder.binding.cover);
                    } else {
                        PicassoHelper.get(context).load(cover, holder.binding.cover);
                    }
                }
            } else {
                holder.binding.cover.setVisibility(View.GONE);
            }

            String s;
            // Both counts must be non-negative for the two coloured numbers, for example 3 and 5
            // render as "3 / 5". A -1 flag from the scan falls back to the loading label.
            if (item.cacheCount >= 0 && item.altCacheCount >= 0) {
                s = "<font color='#FF8800'><b>" + item.cacheCount + "</b></font> / <font color='#008800'>" + item.altCacheCount + "</font>";
            } else {
                s = context.getString(R.string.label_loading);
            }

            holder.binding.subtitle.setText(ToolUtils.fromHtml(s));
        }

        /**
         * The view model is set on each inflated row binding, which MyViewHolder reads through
         * binding.getViewModel() when posting events.
         */
        @NonNull
        @Override
        protected MyViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ListItemMydownloadBinding binding = ListItemMydownloadBinding.inflate(inflater, parent, false);
            binding.setViewModel(viewModel);
            return new MyViewHolder(binding);
        }

        /**
         * Null and "" count as the same query, and queries that differ only in letter case are
         * equal, so neither causes a redraw.
         */
        public void setSearchQuery(String query) {
            // no changes
            if (TextUtils.isEmpty(query) && TextUtils.isEmpty(this.query)) {
                return;
            } else if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(this.query) && query.equalsIgnoreCase(this.query)) {
                return;
            }

            this.query = query;
            // Only the highlighting changes, not the items, so all rows are rebound instead of
            // running a diff.
            notifyDataSetChanged();
        }

        @Override
        protected boolean useDiffUtil() {
            return true;
        }
    }

    static class MyViewHolder extends MyRecyclerViewHolderOld<DLNovel> {

        ListItemMydownloadBinding binding;

        /**
         * Text sizes come from the font-size level read when the holder is built, so existing
         * holders keep their old sizes until new ones are created.
         */
        public MyViewHolder(ListItemMydownloadBinding binding) {
            super(binding.getRoot());
            this.binding = binding;

            // apply display settings
            int ds = PrefsUtils.getFontSizeLevel(getContext2());
            binding.siteName.setTextSize(UiUtils.getInfoTextSize(ds));
            binding.title.setTextSize(UiUtils.getTitleTextSize(ds));
            binding.subtitle.setTextSize(UiUtils.getSubtitleTextSize(ds));
            // The cover gets its own click listener, and those taps are handled in isClickIgnored
            // instead of as a normal row click.
            binding.cover.setOnClickListener(this);
        }

        @Override
        protected boolean isLongClickEnabled() {
            return true;
        }

        @Override
        protected boolean isClickIgnored(View v) {
            // A cover tap flips the row's activated state and posts the new value. It posts a
            // click event when the holder is selectable and a long-click event otherwise, so
            // outside selection mode a cover tap starts selection through onItemLongClick.
            if (v.getId() == binding.cover.getId()) {
                boolean isActivated = itemView.isActivated();
                itemView.setActivated(!isActivated);
                if (isSelectable()) {
                    binding.getViewModel().postClickEvent(m(), !isActivated);
                } else {
                    binding.getViewModel().postLongClickEvent(m(), !isActivated);
                }

                // Returning true marks the cover tap as handled, so it is not also treated as a
                // plain row click.
                return true;
            }
            return false;
        }

        /**
         * Selection changes are not handled here. They go to the view model as click events and
         * come back through onItemClick.
         */
        @Override
        protected boolean onSelectionChanged(boolean selected) {
            binding.getViewModel().postClickEvent(m(), selected);
            return true;
        }

        @Override
        protected boolean onLongSelectionChanged(boolean selected) {
            binding.getViewModel().postLongClickEvent(m(), selected);
            return true;
        }
    }

    /**
     * Uses downloadFolder read in onCreate, so onCreate must have run before the adapter is
     * created.
     */
    @Override
    protected void createAdapter() {
        adapter = new MyAdapter(downloadFolder, getViewModel());
        adapter.setOnItemSelectedListener(this);
    }

    /**
     * Tapping the empty view replaces its message with the importing text and starts the id-2002
     * loader again.
     */
    @Override
    public void onEmptyViewClick(View view) {
        hideEmptyMessage();
        setEmptyViewVisible(false);
        showEmptyMessage(getString(R.string.msg_data_importing), false);
        getLoaderManager().f(2002, null, this);
    }

    @Override
    protected boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.actionbar_mydownload, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        // Removal is only confirmed here. The deletion itself runs in BusEventListener when the
        // ConfirmDialog result with EVENT_REMOVE comes back.
        if (id == R.id.menu_remove) {
            // spawn a confirm dlg
            String msg = getString(R.string.msg_remove_selected_dl_novels, adapter.getSelectedPositions().size());
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(EVENT_REMOVE);
            builder.setMessage(msg);
            ConfirmDialog.newInstance(builder.build()).show(getParentFragmentManager());
            return true;
        } else if (id == R.id.menu_faved) {
            // Selected rows with no item, host or url are skipped. Unlike the options-menu
            // version, these favourites are built without addedTime or subscribed.
            ArrayList<Integer> positions = adapter.getSelectedPositions();
            ArrayList<Favorite> favorites = new ArrayList<>();
            for (Integer pos : positions) {
                DLNovel novel = adapter.getItem(pos);
                if (null == novel || TextUtils.isEmpty(novel.host) || TextUtils.isEmpty(novel.url)) {
                    continue;
                }

                Favorite f = new Favorite();
                f.host = novel.host;
                f.name = novel.name;
                f.url = novel.url;
                favorites.add(f);
            }

            Executor executor = NovelApp.getExecutor();
            // The snackbar appears before the executor has finished adding, so it does not confirm
            // that the write succeeded.
            executor.execute(() -> addToFavorites(favorites));
            UiUtils.showSnackbar(getView(), getString(R.string.msg_fav_selected_dl_items));
            finishSelectionMode();
            return true;
        }
        return super.onActionItemClicked(mode, item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The ad listener is set only when the host activity implements OnIAdListener. onDetach
        // clears it again.
        if (context instanceof OnIAdListener) {
            listener = (OnIAdListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is only shown outside search mode.
        if (!getViewModel().isSearchMode()) {
            setHasOptionsMenu(true);
        }

        // get current download folder
        downloadFolder = PrefsHelper.getInstance(getContext()).getDownloadFolder();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.mydl_main, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FragmentDownloadBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_filter) {
            startActivity(SearchActivity.newIntent(getContext(), 4, null));
            return true;
        } else if (id == R.id.menu_sort) {
            showSortDialog();
            return true;
        } else if (id == R.id.menu_only_show_downloaded) {
            // Only the stored preference changes here. The reload happens in onPrefChanged when
            // the stored key is one of those it handles.
            PrefsHelper.getInstance(getContext()).setShowDownloadedOnly(!item.isChecked());
            return true;
        } else if (id == R.id.menu_show_empty_folders) {
            PrefsUtils.setShowEmptyFolders(getContext(), !item.isChecked());
            return true;
        } else if (id == R.id.menu_faved) {
            // Takes every loaded row that has a host and url, stamps it with the current time and
            // marks it subscribed. Rows without a host or url are skipped.
            ArrayList<Favorite> favorites = new ArrayList<>();
            for (int i = 0, size = adapter.getDataCount(); i < size; i++) {
                DLNovel d = adapter.getItem(i);
                if (null == d || TextUtils.isEmpty(d.host) || TextUtils.isEmpty(d.url)) {
                    continue;
                }

                Favorite f = new Favorite();
                f.host = d.host;
                f.name = d.name;
                f.url = d.url;
                f.addedTime = TimeUtils.now();
                f.subscribed = 1;
                favorites.add(f);
            }
            Executor executor = NovelApp.getExecutor();
            executor.execute(() -> addAllToFavorites(favorites));
            UiUtils.showSnackbar(getView(), getString(R.string.msg_fav_all_dl_items));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The toast is cancelled before pausing so that it does not stay on screen over other screens.
     */
    @Override
    public void onPause() {
        if (null != toast) {
            toast.cancel();
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // "Show empty folders" is disabled while "downloaded only" is on, and both check marks are
        // set from the stored preferences each time the menu is prepared.
        boolean onlyShow = PrefsHelper.getInstance(getContext()).isShowDownloadedOnly();
        boolean showEmpty = PrefsUtils.isShowEmptyFolders(getContext());
        MenuItem item = menu.findItem(R.id.menu_only_show_downloaded);
        if (null != item) {
            item.setChecked(onlyShow);
        }
        item = menu.findItem(R.id.menu_show_empty_folders);
        if (null != item) {
            item.setChecked(showEmpty);
            item.setEnabled(!onlyShow);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bus listener is tied to the view lifecycle through ON_RESUME, so dialog results are
        // handled by the current view's fragment.
        getViewLifecycleOwner().getLifecycle()
                .addObserver(new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireContext());
        SharedPreferencesObserver observer = new SharedPreferencesObserver(sp, this::onPrefChanged);
        getViewLifecycleOwner().getLifecycle().addObserver(observer);

        // Streams are bound before the first load, so the first list the view model publishes
        // reaches onDataLoaded.
        observeViewModel();
        updateSortInfo();

        // In search mode no scan starts here. The list then depends on the query sent through
        // onSearchQueryChanged.
        if (getViewModel().isSearchMode()) {
            setEmptyViewVisible(false);
        } else {
            reloadData();
        }
    }

    /**
     * Handles results of the dialogs started by this fragment, matched by their EVENT_ tags.
     */
    private class BusEventListener {
        @Subscribe
        public void onEvent(ChoiceDialog.Result result) {
            if (EVENT_SORT.equals(result.getEvent())) {
                // The chosen sort is carried inside the order dialog under "BUNDLE_SORT", so
                // nothing is saved until both choices exist.
                int sort = result.getWhich();
                ChoiceDialog.Builder builder = new ChoiceDialog.Builder(EVENT_ORDER,
                        getResources().getStringArray(R.array.sorting_order_options));
                builder.setSelected(PrefsUtils.getDlOrder(getContext()));
                Bundle bundle = new Bundle();
                bundle.putInt("BUNDLE_SORT", sort);
                builder.setUserObj(bundle);
                ChoiceDialog.newInstance(builder.build()).show(getParentFragmentManager());
            } else if (EVENT_ORDER.equals(result.getEvent())) {
                int sort = ((Bundle) result.getUserObj()).getInt("BUNDLE_SORT");
                int order = result.getWhich();
                // Saves and reloads only when something changed. For example, with sort 0 and
                // order 1 stored, choosing 0 then 1 again does nothing.
                if (PrefsUtils.getDlSorting(getContext()) != sort || PrefsUtils.getDlOrder(getContext()) != order) {
                    PrefsUtils.setDlSortingOrder(getContext(), sort, order);
                    reloadData();
                    getViewModel().reloadNovels();
                }
            }
        }

        /**
         * Runs on the app executor and hands the collected ids to the view model's removeNovels.
         */
        private void removeFromFavorites(ArrayList<Integer> ids) {
            getViewModel().removeNovels(ids);
        }

        @Subscribe
        public void onEvent(ConfirmDialog.Result result) {
            if (EVENT_REMOVE.equals(result.getEvent())) {
                if (result.isPositive()) {
                    // Paths and ids are collected while selection mode is still active, before
                    // finishSelectionMode is called.
                    ArrayList<Integer> positions = adapter.getSelectedPositions();
                    ArrayList<String> files = new ArrayList<>(positions.size());
                    ArrayList<Integer> ids = new ArrayList<>(positions.size());
                    for (Integer pos : positions) {
                        DLNovel novel = adapter.getItem(pos);
                        if (null == novel) {
                            continue;
                        }
                        files.add(novel.path);
                        ids.add(novel.id);
                    }
                    finishSelectionMode();

                    // If no selected row resolved to an item, nothing is removed and no cache task
                    // starts.
                    if (!ids.isEmpty()) {
                        Executor executor = NovelApp.getExecutor();
                        executor.execute(() -> removeFromFavorites(ids));

                        // The cache task gets the EVENT_CLEAR tag, the folder paths and a done
                        // message containing the number of paths. Its result comes back as
                        // CacheTaskFragment.Result.
                        Bundle b = new Bundle();
                        b.putString("BUNDLE_EVENT", EVENT_CLEAR);
                        b.putStringArray("tw.mivetra.easyreader.extras.EXTRA_PARAMS", files.toArray(new String[0]));
                        b.putString("_done_msg", getString(R.string.msg_remove_selected_dl_novels_done, files.size()));
                        CacheTaskFragment.create(getParentFragmentManager(), b);
                    }
                }
            }
        }

        /**
         * Any cache task result is shown as a snackbar with the message it carries.
         */
        @Subscribe
        public void onEvent(CacheTaskFragment.Result result) {
            UiUtils.showSnackbar(getView(), result.getMsg());
        }
    }

    /**
     * Submits are ignored. Each typed change goes to the view model and comes back through
     * onFilterChanged to update the highlighting.
     */
    @Override
    public void onSearchQueryChanged(String newText, boolean submit) {
        MyDownloadFragViewModel viewModel = getViewModel();
        if (submit) {
            return;
        }
        viewModel.setQuery(newText);
    }

    @Override
    public void onClearSelection() {
        finishSelectionMode();
    }

    /**
     * A count of zero ends selection mode. Any other count updates the action-mode title.
     */
    @Override
    public void onSelectedCountChanged(int count) {
        if (count == 0) {
            finishSelectionMode();
        } else {
            updateSelectionTitle(count);
        }
    }

    /**
     * Selection state is answered by the view model, not the adapter.
     */
    @Override
    public boolean isItemSelected(int position) {
        return getViewModel().isItemSelected(position);
    }

    @Override
    protected boolean isSelectionEnabled() {
        return true;
    }

}
