/*
 * Shows the list of recently read novels, both local files and web novels, and handles taps, popup
 * menus and multi-select actions on them. Data comes from RecentReadingsViewModel:
 * observeViewModel feeds its LiveData to showRecentReadings and applyFilter, which fill and filter
 * MyAdapter. bindItem pushes each row into a data-binding layout and works out whether the novel's
 * download folder is archived. Row taps and the options button travel as bus events to onItemClick
 * and onItemPopup. Destructive actions go through ConfirmDialog and come back to onConfirmResult
 * keyed by ids 1001, 1007, 1014 and 3002. Local files open through openFile, and a RESULT_OK from
 * the launched screen is routed through handler back into openFile.
 */
package tw.mivetra.easyreader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.content.Loader;

import butterknife.Bind;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.RecentReading;
import tw.mivetra.easyreader.data.RecentReadingData;
import tw.mivetra.easyreader.databinding.ListItemRecentReadingBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.LongClickEvent;
import tw.mivetra.easyreader.models.event.PopupEvent;
import tw.mivetra.easyreader.picasso.PicassoHelper;
import tw.mivetra.easyreader.service.CheckNovelUpdateService;
import tw.mivetra.easyreader.service.GetNovelCoverService;
import tw.mivetra.easyreader.ui.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.novel.EPubActivity;
import tw.mivetra.easyreader.ui.novel.PagedTxtNovelActivity;
import tw.mivetra.easyreader.ui.novel.TxtNovelActivity;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapter;
import tw.mivetra.easyreader.ui.widget.MyRecyclerViewHolder;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.EPubUtils;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.ZipUtils;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;

/**
 * The page shows the recent reading novels
 *
 */
public class RecentReadingsFrag extends BaseNovelListFrag<List<RecentReadingData>, RecentReadingsFrag.MyAdapter> implements MySearchable {

    // adapter of the list
	static class MyAdapter extends MyRecyclerAdapter<RecentReadingData, MyViewHolder> {

        /**
         * Holds each item id once its row has been bound, so the cover flag passed to the binding
         * is true only on that first bind; nothing in this class removes entries.
         */
        final SparseBooleanArray coverShownIds = new SparseBooleanArray();

        /**
         * Current search text, handed to every row binding; null and empty are treated alike by
         * setFilter.
         */
        String filterText = null;

        MyAdapter() {
            super(false);
        }

        /**
         * Rebinds the binding already attached to holder.itemView by createItemViewHolder, then
         * sets the data, the filter, the touch delegate, the cover flag and the archive state.
         * executePendingBindings applies all of these at once, instead of on the next frame, which
         * matters for recycled rows.
         */
        @Override
        protected void bindItem(MyViewHolder holder, final RecentReadingData data, int position) {
            Context ctx = holder.getContext2();
            ListItemRecentReadingBinding binding = DataBindingUtil.bind(holder.itemView);
            binding.setData(data);
            binding.setFilterText(filterText);
            binding.setTouchDelegate(holder.touchDelegate);

            // The cover flag is consumed here: for id 5 with covers enabled, the first bind passes
            // true and every later bind passes false.
            binding.setCoverShown(shouldShowCover(ctx, data.id));

            // Local files never count as archived. For web novels the download dir is resolved
            // once and cached on the data object, while archived is re-read from disk on every
            // bind; onArchiveTaskDone compares against this stored value.
            if (data.isLocal()) {
                data.archived = false;
            } else {
                String text = PrefsHelper.getInstance(ctx).dLFolder();
                if (data.noveldir == null) {
                    data.noveldir = IOUtils.getNovelDir(ctx, text, data.host, data.name, data.url);
                }
                data.archived = ZipUtils.isArchived(data.noveldir);
            }
            binding.setArchived(data.archived);

            binding.executePendingBindings();
        }

        // the cover is shown only once for each id
        private boolean shouldShowCover(Context ctx, int id) {
            // Covers require both the general cover setting and the PrefsHelper cover preference.
            boolean show = PrefsUtils.isCoverEnabled(ctx) &&
                    PrefsHelper.getInstance(ctx).get_cover();
            // The id is marked as shown even when covers are off. So if id 3 is bound with covers
            // disabled, and covers are then enabled, id 3 still gets false.
            boolean shown = coverShownIds.get(id, false);
            coverShownIds.put(id, true);
            return show && !shown;
        }

        @Override
        protected MyViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ListItemRecentReadingBinding binding = DataBindingUtil.inflate(inflater, R.layout.list_item_recent_reading, parent, false);

            return new MyViewHolder(binding.getRoot());
        }

        /**
         * Skips the redraw when both old and new values are empty, or when they match ignoring
         * case. For example, going from "abc" to "ABC" leaves filterText at "abc" and redraws
         * nothing. Any other change stores the text and rebinds every row.
         */
        public void setFilter(String filter) {
            if(TextUtils.isEmpty(filter) && TextUtils.isEmpty(filterText)) {
                return;
            }

            if(!TextUtils.isEmpty(filter) && !TextUtils.isEmpty(filterText) && filter.equalsIgnoreCase(filterText)) {
                return;
            }

            filterText = filter;
            notifyDataSetChanged();
        }
    }

    /**
     * the item layout views
     */
    static class MyViewHolder extends MyRecyclerViewHolder<RecentReadingData> {

        /**
         * Fields are filled by the companion ViewBinder, keyed by these ids.
         */
        @Bind(R.id.cover)
        ImageView cover;
        @Bind(R.id.sitename)
        TextView site;
        @Bind(R.id.timestamp)
        TextView timestamp;
        @Bind(R.id.title)
        TextView title;
        @Bind(R.id.lastchapter)
        TextView lastchapter;
        @Bind(R.id.tag)
        TextView tag;
        @Bind(R.id.author)
        TextView author;
        @Bind(R.id.icon_update)
        View update;
        @Bind(R.id.icon_read)
        View readdone;
        @Bind(R.id.icon_subscribe)
        View subscribed;
        @Bind(R.id.icon_fav)
        View fav;
        @Bind(R.id.more_options)
        View more;

        /**
         * Wraps the options view; it is handed to each row binding, and toggleTouchDelegate posts
         * or cancels it on an ImageView.
         */
        TouchDelegateRunnable touchDelegate;

        /**
         * All six text sizes derive from the single list text size preference, through the
         * matching UiUtils helper.
         */
        public MyViewHolder(View view) {
            super(view);

            int textSize = PrefsUtils.getListTextSize(view.getContext());
            site.setTextSize(UiUtils.getSiteTextSize(textSize));
            timestamp.setTextSize(UiUtils.getTimestampTextSize(textSize));
            title.setTextSize(UiUtils.getTitleTextSize(textSize));
            lastchapter.setTextSize(UiUtils.getLastChapterTextSize(textSize));
            tag.setTextSize(UiUtils.getTagTextSize(textSize));
            author.setTextSize(UiUtils.getAuthorTextSize(textSize));

            // Routes taps on the options view and the cover to this holder, where
            // shouldIgnoreClick takes them over from the normal row click.
            more.setOnClickListener(this);

            touchDelegate = new TouchDelegateRunnable(more);

            cover.setOnClickListener(this);
        }

        /**
         * A cover tap flips the row's activated state. In selectable mode it posts a ClickEvent
         * with the new state; otherwise it posts a LongClickEvent. An options tap posts a
         * PopupEvent only outside selectable mode, so in selectable mode it does nothing. Both
         * cases return true so the base click handling skips them; all other views return false.
         */
        @Override
        protected boolean shouldIgnoreClick(View v) {
            switch(v.getId()) {
                case R.id.cover:
                    boolean activated = itemView.isActivated();
                    itemView.setActivated(!activated);
                    if(isSelectable()) {
                        BusHelper.getInstance().post(new ClickEvent(getItem(), !activated));
                    } else {
                        BusHelper.getInstance().post(new LongClickEvent(getItem(), !activated));
                    }
                    return true;

                case R.id.more_options:
                    if (!isSelectable()) {
                        BusHelper.getInstance().post(new PopupEvent(getItem(), v));
                    }
                    return true;

                default:
                    break;
            }
            return false;
        }

        /**
         * Row long presses never act; the cover tap posts the LongClickEvent instead.
         */
        @Override
        protected boolean shouldIgnoreLongClick() {
            // ignore the long click
            return true;
        }
    }

    /**
     * Registered during construction, as registerForActivityResult requires before the fragment is
     * created. openFile launches readers through it.
     */
    private final ActivityResultLauncher<Intent> openResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                onFileChooserResult(result);
            });
    /**
     * Created in onCreate; defers reopening a file to a later message on the main looper instead
     * of running it inside the result callback.
     */
    private Handler handler;
    /**
     * Read from the fragment arguments. In search mode there is no options menu and no initial
     * load; data arrives only after onSearch.
     */
    private boolean isSearchMode = false;

    @Override
    protected void createAdapter() {
        n = new MyAdapter();

        ((MyAdapter)n).setOwner(this);
    }


    /**
     * Submits are ignored, and every text change triggers a new search. Results return through the
     * getRecentReadings observer set up in observeViewModel.
     */
    @Override
    public void onSearch(String text, boolean submit) {
        if(submit) {
            return;
        }

        // need to reload data
        createViewModel().search(text);
    }

    @Override
    protected boolean onCreateActionModeInternal(ActionMode mode, @NonNull Menu menu) {
        // contextual action bar
        mode.getMenuInflater().inflate(R.menu.actionbar_recents, menu);
        return true;
    }

    /**
     * Each case turns the selected positions into ids, dirs or urls, skipping positions with no
     * item. An empty result finishes the action mode. Otherwise the list goes to a confirm dialog
     * or a base-class helper. done stays true except for ids handled by the base class.
     */
    @Override
    public boolean onActionItemClicked(@NonNull ActionMode mode, @NonNull MenuItem item) {
        boolean done = true;

        Context ctx = getContext();
        ArrayList<Integer> selected = ((MyAdapter)n).getSelectedPositions();

        switch(item.getItemId()) {

            // Positions whose novel dir cannot be resolved are dropped. Both menu ids share the
            // same dir list and differ only in the confirmation they open.
            case R.id.menu_archive:
            case R.id.menu_remove_cached:
                ArrayList<String> dirs = new ArrayList<>(selected.size());
                String folder = PrefsHelper.getInstance(ctx).dLFolder();
                for(Integer idx : selected) {
                    RecentReadingData data = n.getItem(idx);
                    if(data == null) {
                        continue;
                    }
                    String dir = IOUtils.getNovelDir(ctx, folder, data.host, data.name, data.url);
                    if (dir == null) {
                        continue;
                    }
                    dirs.add(dir);
                }
                if(dirs.isEmpty()) {
                    mode.finish();
                    break;
                }
                if(item.getItemId() == R.id.menu_remove_cached) {
                    confirmRemoveCached(dirs);
                } else {
                    confirmArchiveNovels(dirs);
                }

                break;

            // Last-chapter marks are keyed by favorite id, not by recent-reading id.
            case R.id.menu_clear_last_chapter:
                ArrayList<Integer> ids1 = new ArrayList<>(selected.size());
                for(Integer idx : selected) {
                    RecentReadingData data = n.getItem(idx);
                    if(data == null) {
                        continue;
                    }
                    ids1.add(data.favId);
                }
                if(ids1.isEmpty()) {
                    mode.finish();
                    break;
                }
                confirmRemoveLastReadLogs(ids1);
                break;

            // Only favorites not already in the target state are kept. For example, with two
            // favorites selected, one completed, menu_read_done collects only the uncompleted
            // one's favId.
            case R.id.menu_reading_yet:
            case R.id.menu_read_done:
                boolean toRead = item.getItemId() == R.id.menu_read_done ? true : false;
                ArrayList<Integer> ids = new ArrayList<>(selected.size());
                for(Integer idx : selected) {
                    RecentReadingData data = n.getItem(idx);
                    if (data == null || !data.isFaved()) {
                        continue;
                    }
                    boolean completed = data.isCompleted();
                    if(toRead == completed) {
                        continue;
                    }
                    ids.add(data.favId);
                }
                if(ids.isEmpty()) {
                    mode.finish();
                    break;
                }
                if(toRead) {
                    hideSelectedLastReadLogs(ids);
                } else {
                    unhideSelectedLastReadLogs(ids);
                }
                break;

            // Read logs are removed by novel url.
            case R.id.menu_clear_readlog:
                ArrayList<String> urls = new ArrayList<>(selected.size());
                for(Integer idx : selected) {
                    RecentReadingData data = n.getItem(idx);
                    if(data == null) {
                        continue;
                    }
                    urls.add(data.url);
                }
                if(urls.isEmpty()) {
                    mode.finish();
                    break;
                }
                confirmRemoveReadLogs(urls);
                break;

            // Same filtering as the read-state case: non-favorites and items already in the target
            // subscription state are skipped. subscribe maps to hideSelectedNovels and unsubscribe
            // to unhideSelectedNovels.
            case R.id.menu_subscribe:
            case R.id.menu_unsubscribe:
                boolean subscribe = item.getItemId() == R.id.menu_subscribe ? true : false;
                ids = new ArrayList<>(selected.size());
                for(Integer idx : selected) {
                    RecentReadingData data = n.getItem(idx);
                    if(data == null) {
                        continue;
                    }
                    if(!data.isFaved()) {
                        continue;
                    }
                    boolean subscribed = data.isSubscribed();
                    if(subscribe == subscribed) {
                        continue;
                    }
                    ids.add(data.favId);
                }
                if(ids.isEmpty()) {
                    mode.finish();
                    break;
                }
                if(subscribe) {
                    hideSelectedNovels(ids);
                } else {
                    unhideSelectedNovels(ids);
                }

                break;

            // Removal uses the recent-reading row id. The ids travel in the dialog bundle under
            // "_ids" and are deleted in onConfirmResult case 1007.
            case R.id.menu_remove:
                ids = new ArrayList<>(selected.size());
                for(Integer idx : selected) {
                    RecentReadingData data = n.getItem(idx);
                    if(data == null) {
                        continue;
                    }
                    ids.add(data.id);
                }
                if(ids.isEmpty()) {
                    mode.finish();
                    break;
                }

                Bundle b1 = new Bundle();
                b1.putIntegerArrayList("_ids", ids);

                String title1 = getString(R.string.msg_remove_selected_items_recent_readings, ids.size());

                if(isAdded()) {
                    new ConfirmDialog(1007, b1).show(getParentFragmentManager(),
                            title1);
                }
                break;

            default:
                done = super.onActionItemClicked(mode, item);
                break;
        }

        return done;
    }

    /**
     * Search mode is fixed once here from the arguments. The handler forwards each message to
     * handleOpenFileMessage.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        if(b != null) {
            isSearchMode = b.getBoolean("tw.mivetra.easyreader.EXTRA_IS_SEARCH");
        }

        if(!isSearchMode) {
            setHasOptionsMenu(true);
        }

        handler = new Handler(msg ->  {
                return handleOpenFileMessage(msg);
            });
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.main_recents,menu);
    }

    /**
     * menu_search opens SearchActivity with search type 1. Clear-all asks for confirmation (id
     * 1001) only when the list has items.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        boolean done = true;

        switch(item.getItemId()) {

            case R.id.menu_search:
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_TYPE", 1);
                startActivity(intent);
                break;

            case R.id.menu_deeplink:
                showAddNovelByUrlDialog();
                break;

            case R.id.menu_clear_all:
                if(n.isEmpty()) {
                    break;
                }
                String title = getString(R.string.msg_clear_all_recent_readings);
                if(isAdded()) {
                    new ConfirmDialog(1001).show(getParentFragmentManager(), title);
                }
                break;

            default:
                done = super.onOptionsItemSelected(item);
                break;
        }

        return done;
    }

    /**
     * Scans the selection to set which contextual items are visible. The first local item stops
     * the scan and hides both the favorite group and remove-cached. After a non-favorite is seen,
     * the remaining items are skipped, but the loop keeps running so a later local item still
     * counts.
     */
    @Override
    public boolean onPrepareActionMode(@NonNull ActionMode mode, @NonNull Menu menu) {
        ArrayList<Integer> selected = ((MyAdapter)n).getSelectedPositions();
        boolean hasLocal = false;
        boolean allFav = true;
        boolean  hasBookmark = false;
        boolean hasSubscribed = false;
        boolean hasUnread = false;
        boolean hasRead = false;
        for(Integer idx : selected) {
            RecentReadingData data = n.getItem(idx);
            if(data == null) {
                continue;
            }
            if(data.isLocal()) {
                hasLocal = true;
                allFav = false;
                break;
            }

            if(!allFav) {
                continue;
            }

            if(!data.isFaved()) {
                allFav = false;
                continue;
            }

            if(data.isSubscribed()) {
                hasSubscribed = true;
            }

            if(data.isCompleted()) {
                hasRead = true;
            } else {
                hasUnread = true;
            }

            if(data.getLastChapterName(getContext()) != null) {
                hasBookmark = true;
            }
        }

        UiUtils.setMenuItemVisible(menu, R.id.menu_remove_cached, !hasLocal);

        // Read-state examples: if every selected favorite is completed, read-done is hidden and
        // reading-yet is shown. If any is uncompleted, read-done is shown and reading-yet is
        // hidden. An empty selection keeps allFav true and shows both.
        menu.setGroupVisible(R.id.menu_fav_group, allFav);
        if(allFav) {
            UiUtils.setMenuItemVisible(menu, R.id.menu_clear_last_chapter, hasBookmark);

            // Subscribe shows only when no selected favorite is subscribed; otherwise unsubscribe
            // shows instead.
            UiUtils.setMenuItemVisible(menu, R.id.menu_subscribe, !hasSubscribed);
            UiUtils.setMenuItemVisible(menu, R.id.menu_unsubscribe, hasSubscribed);

            if(!hasUnread) {
                UiUtils.setMenuItemVisible(menu, R.id.menu_read_done, !hasRead);
                UiUtils.setMenuItemVisible(menu, R.id.menu_reading_yet, true);
            } else {
                UiUtils.setMenuItemVisible(menu, R.id.menu_read_done, true);
                UiUtils.setMenuItemVisible(menu, R.id.menu_reading_yet, false);
            }
        }
        return true;
    }

    /**
     * Observers attach before any load. In search mode nothing loads until onSearch runs.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        observeViewModel();

        if(!isSearchMode) {
            loadData();
        }
    }

    /**
     * Refreshes only the visible rows whose archive state on disk differs from the value stored at
     * bind time. Rows never bound have a null noveldir and are skipped.
     */
    @Override
    protected void onArchiveTaskDone() {
        // called while an archive task done

        ArrayList<RecentReadingData> items = ((MyAdapter)n).getItemsCopy();
        int size = items.size();

        // The bounds clamp a negative first position to 0, and a last position at or beyond the
        // end to size - 1. For example, size 10 with positions 3..7 visible checks 3..7; with size
        // 0, last becomes -1 and the loop does not run.
        int first = getFirstVisiblePosition();
        first = first - 1 < 0 ? 0 : first;
        int last = getLastVisiblePosition();
        last = last + 1 >= size ? size - 1 : last;

        for(int i = first; i <= last; i++) {
            RecentReadingData data = items.get(i);
            if(data == null || data.isLocal()) {
                continue;
            }
            if(data.noveldir != null) {
                boolean archive = ZipUtils.isArchived(data.noveldir);
                if(data.archived != archive) {
                    n.notifyItemChanged(i);
                }
            }
        }

    }

    /**
     * Local items open their file path directly. Web novels resolve the download dir again and
     * open at once unless that dir is archived; in that case confirmation 1014 is shown first.
     */
    @Override
    public void onItemClick(ClickEvent event) {
        RecentReading data = n.getItem(event.position);
        if(data == null) {
            return;
        }

        Context ctx = getContext();
        if(data.isLocal()) {
            openFile(data.url);
        } else {
            String folder = PrefsHelper.getInstance(ctx).dLFolder();
            String downdir = IOUtils.getNovelDir(ctx, folder, data.host, data.name, data.url);
            if (!ZipUtils.isArchived(downdir)) {
                openWebNovel(data.host, data.name, data.url);
            } else {
                Bundle b = new Bundle();
                b.putString("_host", data.host);
                b.putString("_name", data.name);
                b.putString("_url", data.url);
                b.putString("_archive", downdir);
                String title = getString(R.string.confirm_msg_extract_archive, data.name);
                if(isAdded()) {
                    new ConfirmDialog(1014, b).showWithButtons(getParentFragmentManager(),
                            R.string.btn_continue, -1,
                            -1,
                            title);

                }
            }
        }
    }

    /**
     * Each handled id returns early. An id that is declined, unconfirmed or unknown falls through
     * to the base class at the end.
     */
    @Override
    public void onConfirmResult(ConfirmDialog.Result result) {
        Context ctx = getContext();
        Bundle b = result.args;

        switch (result.id) {
            // Case 1014 checks result.accepted, unlike the other cases, and reopens the novel from
            // the bundled host, name and url.
            case 1014:
                if(!result.accepted) {
                    break;
                }

                String host = b.getString("_host");
                String name = b.getString("_name");
                String url = b.getString("_url");
                openWebNovel(host, name, url);
                return;

            case 1007:
                if(!result.confirmed) {
                    break;
                }

                final ArrayList<Integer> ids = b.getIntegerArrayList("_ids");
                // The deletion runs on the app executor, off the main thread. The snackbar count
                // comes from the bundled id list.
                NovelApp.getExecutor().execute(() -> {
                    MyDatabase.getInstance(ctx).recentReadingDao().delete(ids);
                });

                String msg = getString(R.string.msg_remove_selected_items_recent_readings_done, ids.size());
                UiUtils.showSnackbar(this.getView(), msg);

                reloadAfterRemoval();
                return;

            // This dialog was created without a bundle, so b is not read here.
            case 1001:
                if(!result.confirmed) {
                    break;
                }
                NovelApp.getExecutor().execute(() -> {
                    MyDatabase.getInstance(ctx).recentReadingDao().deleteAll();
                });

                UiUtils.showSnackbar(this.getView(), getString(R.string.msg_clear_all_recent_readings_done));
                return;

            // The base class performs the deletion first. The list reloads only when the
            // preference to also remove recent readings is on.
            case 3002:
                if(!result.confirmed) {
                    break;
                }
                super.onConfirmResult(result);
                boolean removeReading = PrefsUtils.removeRecentReadingsWhenDeleteNovels(getContext());
                if(removeReading) {
                    reloadAfterRemoval();
                }
                return;
        }
        super.onConfirmResult(result);
    }

    /**
     * Skipped after the view is destroyed or while the list is empty. The row is looked up with a
     * probe item that carries only the url, and only a row found in the adapter is reloaded and
     * redrawn.
     */
    @Override
    protected void onNovelChanged(String host, String url) {
        if(isViewDestroyed()) {
            return;
        }

        if(n == null || n.isEmpty()) {
            return;
        }

        /*
         * cover has been downloaded, notify changed
         */
        RecentReading t = new RecentReadingData();
        t.url = url;
        int pos = ((MyAdapter)n).indexOfItem(t);
        if(pos < 0) {
            return;
        }
        File cover = IOUtils.getCoverFile(getContext(), host, url,false);
        PicassoHelper.getInstance(getContext()).loadFile(cover);
        n.notifyItemChanged(pos);
    }

    @Override
    protected boolean useViewModel() {
        return true;
    }

    /**
     * Empty because useViewModel returns true; data arrives through the observers, and
     * createLoader returns no loader.
     */
    @Override
    protected void onLoadFinished(int id, List<RecentReadingData> data) {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_recyclerview;
    }

    @Override
    protected Loader<List<RecentReadingData>> createLoader(int id, Bundle args) {
        return null;
    }

    /**
     * Favorites use the favorites menu, with clear-last-chapter shown only when a last chapter
     * name exists. Other items use the recents menu with unfavorite hidden. Intro and download
     * visibility depend on what the plugin for the host supports.
     */
    @Override
    public void onItemPopup(PopupEvent event) {
        final Context ctx = getContext();
        final RecentReadingData m = n.getItem(event.position);
        if (m == null) {
            return;
        }

        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(getContext(), getPopupTheme()), event.anchor);
        Menu items;

        if(m.isFaved()) {
            popup.inflate(R.menu.contextmenu_favs);
            items = popup.getMenu();
            UiUtils.setMenuItemVisible(items, R.id.menu_clear_last_chapter, m.getLastChapterName(getContext()) != null);
        } else {
            popup.inflate(R.menu.contextmenu_recents);
            items = popup.getMenu();
            UiUtils.setMenuItemVisible(items, R.id.menu_unfaved, false);
        }

        UiUtils.setMenuItemVisible(items, R.id.menu_intro, PluginsHelper.getInstance(getContext()).hasIntro(m.host));

        UiUtils.setMenuItemVisible(items, R.id.menu_download, PluginsHelper.getInstance(ctx).canDownload(m.host, m.url));

        popup.setOnMenuItemClickListener(item -> {
            return onPopupItemClicked(m, ctx, item);
        });

        popup.show();
    }

    /**
     * Returns false for items not handled here, so the popup treats them as unconsumed.
     */
    private boolean onPopupItemClicked(final RecentReadingData m, final Context ctx, MenuItem item) {
        boolean done = true;
        switch (item.getItemId()) {

            case R.id.menu_intro:
                showNovelIntro(m.host, m.name, m.url);
                break;

            case R.id.menu_faved:
                createViewModel().addToFavorites(m.host, m.name, m.url, m.favAuthor);
                break;

            case R.id.menu_unfaved:
                confirmUnfavorite(new BaseNovelListFrag.FavData(m.favId,  m.host,  m.name, m.url));
                break;

            case R.id.menu_download:
                downloadNovel(m.host, m.name,m.url, m.favId);
                break;

            case R.id.menu_tag:
                showTagOptions(m.favId, m.favTag);
                break;

            case R.id.menu_search_others:
                showSearchOtherSitesDialog(m.host, m.name);
                break;

            // A false start means a check is already running, so the user gets a toast instead.
            case R.id.menu_check_update:
                boolean start = CheckNovelUpdateService.startCheck(ctx, m.favId);
                if(!start) {
                    UiUtils.showToast(getContext(), R.string.msg_checking_novel_update_now);
                }
                break;

            case R.id.menu_clear_last_chapter:
                clearLastChapter(m.favId);
                break;

            case R.id.menu_more:
                String[] options = getResources().getStringArray(R.array.novel_more_options);
                ArrayList<String> list = new ArrayList<>(options.length + 4);
                list.addAll(Arrays.asList(options));

                // Four favorite-only entries are inserted at indices 0 to 3, which the initial
                // capacity of options.length + 4 accounts for. Each shared option therefore sits 4
                // places lower for a favorite than for a non-favorite.
                if(m.isFaved()) {
                    // extra options for favorite novels
                    list.add(0,getString(R.string.menu_edit_author));
                    list.add(1,getString(R.string.menu_edit_cover));
                    list.add(2,getString(R.string.menu_edit_title));
                    list.add(3,getString(R.string.menu_archive));
                }

                // The full item goes along as JSON. Author, favorite id, host and title are added
                // only for favorites.
                Bundle b = new Bundle();
                b.putString("_recent_reading", m.toJson());

                b.putString("_name", m.name);
                b.putString("_url", m.url);
                b.putBoolean("_fav", m.isFaved());
                if(m.isFaved()) {
                    b.putString("_author", m.favAuthor);
                    b.putInt("_favid", m.favId);
                    b.putString("_host", m.host);
                    b.putString("_title", m.getName());
                }

                if(isAdded()) {
                    new ChoiceDialog(1005, b).show(getParentFragmentManager(), list.toArray(new String[0]));
                }
                break;

            default:
                done = false;
                break;
        }

        return done;
    }

    ////
    private void openFile(String filepath) {
        // Resolves the file's display name and size, either from a content uri or from a plain
        // path that exists. A null name, for example an unresolvable uri or a missing file, counts
        // as not found.
        if(filepath == null) {
            UiUtils.showSnackbar(getView(), getString(R.string.msg_txt_file_not_exist));
            return;
        }

        String name = null;
        long totalbytes = 0;

        if(IOUtils.isContentUri(filepath)) {
            name = FileUtils.getFileName(getContext(), IOUtils.toUri(filepath));
            totalbytes = FileUtils.getFileSize(getContext(), IOUtils.toUri(filepath));
        } else {
            File f = new File(filepath);
            if(f.exists()) {
                name = f.getName();
                totalbytes = f.length();
            }
        }

        // When the file is not found, its read log and bookmark rows are deleted by path off the
        // main thread.
        if(name == null) {
            UiUtils.showSnackbar(getView(), getString(R.string.msg_txt_file_not_exist));
            // not found
            NovelApp.getExecutor().execute(() -> {
                removeRecentByUrl(filepath);
            });
            return;
        }
        // An EPUB name selects EPubActivity. Otherwise a file AppUtils judges large uses the paged
        // reader, and anything else uses the plain text reader.
        Intent intent;
        if (EPubUtils.isEPub(name)) {
            intent = new Intent(getContext(), EPubActivity.class);
        } else if(AppUtils.isLargeFile(totalbytes)) {
            intent = new Intent(getContext(), PagedTxtNovelActivity.class);
        } else {
            intent = new Intent(getContext(), TxtNovelActivity.class);
        }
        intent.putExtra("tw.mivetra.easyreader.NAME", name);
        intent.putExtra("tw.mivetra.easyreader.EXTRA_PATH", filepath);
        intent.putExtra("tw.mivetra.easyreader.EXTRA_DEEP_LINK", false);

        // Launched for a result, so onFileChooserResult can reopen whatever file the reader
        // returns.
        openResultLauncher.launch(intent);

        if(PrefsUtils.shouldShowInterstitialAd(getContext())) {
            showInterstitialAd();
        }
    }

    /**
     * Runs on the executor from openFile and clears the read log and bookmark rows stored for this
     * path.
     */
    private void removeRecentByUrl(String filepath) {
        MyDatabase.getInstance(getContext()).readLogDao().deleteByPath(filepath);
        MyDatabase.getInstance(getContext()).bookmarkDao().deleteByPath(filepath);
    }

    /**
     * Only RESULT_OK is handled; the returned Intent rides in msg.obj to the handler.
     */
    private void onFileChooserResult(ActivityResult result) {
        if(result.getResultCode() == Activity.RESULT_OK) {
            Message msg = handler.obtainMessage();
            msg.obj = result.getData();
            msg.sendToTarget();
        }
    }

    /**
     * Expects msg.obj to be an Intent carrying EXTRA_FILE_URL; returning true tells the Handler
     * the message is handled.
     */
    private boolean handleOpenFileMessage(Message msg) {
        openFile(((Intent)msg.obj).getStringExtra("tw.mivetra.easyreader.EXTRA_FILE_URL"));
        return true;
    }

    /////

    private void showRecentReadings(List<RecentReadingData> recent) {
        // called while the data of the recent readings arrives

        // end of the state of errors
        clearErrorState();

        // end of the "scroll to load next page" state
        setRefreshing(false);

        ((MyAdapter)n).setItems(recent, true);

        // Items are set before the null check, so a null result still reaches the adapter. Only
        // non-null results update the empty view, with wording that depends on search mode, and
        // may trigger the next page.
        if(recent == null) {
            return;
        }

        hideEmptyView();

        String emptyTxt = isSearchMode ? getString(R.string.msg_no_recent_readings_related) :
                                         getString(R.string.msg_no_recent_readings);

        if(n.isEmpty()) {
            // no data at all
            showEmptyView(emptyTxt, false);
        }

        if(hasMoreData()) {
            loadNextPage();
        }
    }

    /**
     * Forwards the observed filter text; setFilter skips redraws for unchanged text.
     */
    private void applyFilter(String text) {
        ((MyAdapter)n).setFilter(text);
    }

    /**
     * A new view model object is built on every call. ViewModelProvider returns the instance
     * already stored for this fragment, so only the first call's object is used.
     */
    private RecentReadingsViewModel createViewModel() {
        RecentReadingsViewModel vm = new RecentReadingsViewModel(getContext(), getArguments());

        return new ViewModelProvider(this, new ViewModelProviderFactory(vm)).get(RecentReadingsViewModel.class);
    }

    /**
     * A null text leaves the view unchanged, and host must be non-null. For web hosts a page index
     * other than 1 is prefixed, for example index 3 with text "Site" gives "3/Site".
     */
    public static void setSitePageText(TextView site, String host, String text, String url) {
        Context ctx = site.getContext();

        if(text != null) {
            int currentPageIdx = 1;
            String labelPageInfo = text;

            // current page label
            if(!host.equals("LOCAL")) {
                PluginsHelper ph = PluginsHelper.getInstance(ctx);
                currentPageIdx = ph.getContentURLPageIdx(host, url);
                if(currentPageIdx != 1) {
                    labelPageInfo = currentPageIdx + "/" + text;
                }
            }

            site.setText(labelPageInfo);
        }
    }

    /**
     * Disabled covers hide the view entirely. Local EPUBs show their cover or a placeholder. Other
     * local files are made INVISIBLE, which keeps the space they occupy.
     */
    public static void loadCover(ImageView cover, RecentReadingData data, boolean redownloadIfcoverNotSure) {
        Context ctx = cover.getContext();

        if(!PrefsUtils.isCoverEnabled(ctx)) {
            cover.setVisibility(View.GONE);
            return;
        }

        cover.setVisibility(View.VISIBLE);

        if (data.isLocal()) {
            if (EPubUtils.isEPub(data.url)) {
                File coverimg = EPubUtils.getCoverFile(ctx, new File(data.url));
                if (coverimg == null) {
                    PicassoHelper.getInstance(ctx).showNoCover(cover);
                } else {
                    PicassoHelper.getInstance(ctx).loadCoverFile(coverimg, cover);
                }
            } else {
                // other types of file do not have cover, show nothing
                cover.setVisibility(View.INVISIBLE);
            }
        } else {
            // A null, empty or missing cover file shows the placeholder. A new download is
            // requested only when the caller asks for it.
            File coverimg = IOUtils.getCoverFile(ctx, data.host, data.url, false);
            if (coverimg == null || coverimg.length() == 0 || !coverimg.exists()) {
                PicassoHelper.getInstance(ctx).showNoCover(cover);
                if (redownloadIfcoverNotSure) {
                    GetNovelCoverService.downloadCover(ctx, data.host, data.name, data.url);
                }
            } else {
                PicassoHelper.getInstance(ctx).loadCoverFile(coverimg, cover);
            }
        }
    }

    /**
     * Local items show the bookshelf label; web items show the site name from the host's plugin,
     * formatted with label_text_pattern.
     */
    public static void setSiteLabel(TextView site, RecentReadingData data) {
        if(data.isLocal()) {
            site.setText(R.string.label_bookshelf);
        } else {
            String sname = PluginsHelper.getInstance(site.getContext()).getNovelSiteName(data.host);
            site.setText(site.getContext().getString(R.string.label_text_pattern, sname));
        }
    }

    /**
     * An empty text leaves the view's previous content in place. An empty filter sets plain text;
     * otherwise UiUtils highlights the filter within the text.
     */
    public static void setHighlightedText(TextView t, String text, String filter) {
        if(TextUtils.isEmpty(text)) {
            return;
        }

        if(TextUtils.isEmpty(filter)) {
            t.setText(text, TextView.BufferType.NORMAL);
        } else {
            UiUtils.highlightText(t, text, filter);
        }
    }

    /**
     * Clearing removes a pending post of the runnable; otherwise the runnable is posted to run on
     * the view's UI thread.
     */
    public static void toggleTouchDelegate(ImageView t, boolean clear, TouchDelegateRunnable runnable) {
        if(clear) {
            t.removeCallbacks(runnable);
        } else {
            t.post(runnable);
        }
    }

    /**
     * All three observers are tied to the view lifecycle, so they detach when the view is
     * destroyed; each createViewModel call yields the same stored instance.
     */
    private void observeViewModel() {
        createViewModel().getRecentReadings().observe(getViewLifecycleOwner(), this::showRecentReadings);
        createViewModel().getFilterText().observe(getViewLifecycleOwner(),this::applyFilter);
        // The loaded-page observer does nothing with the value.
        createViewModel().getLoadedPage().observe(getViewLifecycleOwner(), page -> {
        });

    }
    ///
}
