/*
 * Fragment that shows a web novel's chapter list and turns user actions, background work progress
 * and bus events into list updates. onCreate reads the host, name, URL and download flag, then
 * creates the view model, which needs those values and the attached OnWebNovelListener. View-model
 * events drive loading, per-chapter actions, dialogs and downloads. Loaded chapters come back
 * through onChaptersLoaded, are sorted, and are handed to both the listener and the adapter.
 * WorkManager progress and Otto bus events update single rows in place by rebinding only the
 * visible list children.
 */
package tw.mivetra.easyreader.ui.novel;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.WorkInfo;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.dao.LoadChaptersResult;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.FragmentChaptersBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.service.ClearCacheService;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.WebContentActivity;
import tw.mivetra.easyreader.ui.share.dialog.BSDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.dialog.EditDialog;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;
import tw.mivetra.easyreader.util.observer.SharedPreferencesObserver;
import tw.mivetra.easyreader.work.ClearCacheWork;
import tw.mivetra.easyreader.work.DownloadWork;

public class WebChaptersFrag extends BaseChaptersFrag<WebChaptersFragVM> {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARGUMENT_HOST = "ARGUMENT_HOST";
    private static final String ARGUMENT_NOVEL_NAME = "ARGUMENT_NOVEL_NAME";
    private static final String ARGUMENT_NOVEL_URL = "ARGUMENT_NOVEL_URL";
    private static final String ARGUMENT_IS_DOWNLOAD = "ARGUMENT_IS_DOWNLOAD";

    /**
     * Event tags for dialogs shown by this fragment; each is prefixed with the class name, and
     * BusEventListener compares them with the event of each dialog result to tell the replies
     * apart.
     */
    static final String eventClearReadlogs = WebChaptersFrag.class.getSimpleName() + "EV_CLEAR_READLOGS";
    static final String eventClearCachedChapters = WebChaptersFrag.class.getSimpleName() + "EV_CLEAR_CACHED_CHAPTERS";
    static final String eventVerify = WebChaptersFrag.class.getSimpleName() + "EV_VERIFY";
    static final String eventSelectTo = WebChaptersFrag.class.getSimpleName() + "EV_SELECT_TO";

    private String host;
    private String novelName;
    private String novelUrl;
    /**
     * Set from the context in onAttach and cleared in onDetach; most methods call it without a
     * null check, so they assume the fragment is attached.
     */
    private OnWebNovelListener listener = null;
    /**
     * Stays false until the first onChaptersLoaded; its earlier value is passed to
     * scrollToPosition so that only the first load gets a true flag.
     */
    private boolean chaptersLoaded = false;
    /**
     * In download mode no current chapter is tracked: findChapterPosition returns -1,
     * getCurrentUrl returns null, the banner is disallowed and the header is hidden.
     */
    private boolean isDownload = false;
    /**
     * Created in onViewCreated and replaced in onConfigurationChanged; it is null before the view
     * exists, which updateChapters checks.
     */
    private WebChaptersAdapter adapter = null;
    /**
     * Messages sent by onVerifyRequested are passed to showVerifyDialog from a later handler
     * callback, not from inside the LiveData observer; the message content is ignored.
     */
    private final Handler handler;

    public WebChaptersFrag() {
        handler = new Handler(msg -> {
            showVerifyDialog(msg);
            return true;
        });
    }

    /**
     * Finds the adapter index of the reader's current chapter by trying up to three URL forms: the
     * listener-mapped URL, then the plugin content URL, then the plugin real content URL. A form
     * is tried only when the previous lookup failed and the form differs from those already tried.
     * For example, if sub equals url, the second lookup is skipped; if real equals url or sub, the
     * third is skipped. Returns -1 in download mode, when there is no current URL, or when no form
     * matches.
     */
    private int findChapterPosition() {
        String url;
        if (isDownload) {
            url = null;
        } else {
            url = listener.getCurrentChapterUrl();
        }
        if (url == null) {
            return -1;
        }
        url = listener.getChapterUrl(url);
        String sub = PluginsHelper.getInstance(getContext()).getContentUrl(host, url);
        String real = PluginsHelper.getInstance(getContext()).getRealContentUrl(host, url);
        // A bare Chapter carrying only the URL serves as the lookup key for indexOfChapter.
        Chapter chapter = new Chapter();
        chapter.url = url;
        int pos = adapter.indexOfChapter(chapter);
        if (pos < 0) {
            if (!url.equals(sub)) {
                chapter.url = sub;
                pos = adapter.indexOfChapter(chapter);
            }
            if (pos < 0 && !url.equals(real) && !sub.equals(real)) {
                chapter.url = real;
                pos = adapter.indexOfChapter(chapter);
            }
        }
        return pos;
    }

    private String getCurrentUrl() {
        if (!isDownload) {
            return listener.getCurrentChapterUrl();
        } else {
            return null;
        }
    }

    /**
     * Runs the action the view model picked for a chapter. Actions 3, 4 and 5 first map the
     * chapter to its adapter position and do nothing if it is not listed. Action 1 reloads the
     * chapter's group and action 6 opens it in a browser.
     */
    private void handleChapterAction(int actionId, Chapter chapter) {
        if (actionId == 1) {
            // Ignored while a load is running, so two group loads never overlap.
            if (getViewModel().isLoading()) {
                return;
            }

            setRefreshingState(true);
            listener.onLoadingStarted();

            getViewModel().loadGroupChapters(chapter.url, listener.getCurrentChapterUrl(), true);
        } else if (actionId == 3) {
            int pos = adapter.indexOfChapter(chapter);
            if (pos >= 0) {
                getViewModel().downloadChapter(pos);
            }

        } else if (actionId == 4) {
            int pos = adapter.indexOfChapter(chapter);
            if (pos >= 0) {
                getViewModel().removeCachedChapter(pos);
            }

        } else if (actionId == 5) {
            int pos = adapter.indexOfChapter(chapter);
            if (pos < 0) {
                return;
            }
            // The position rides along in the dialog's data; onEvent(EditDialog.Result) reads
            // "_chapterpos" back to build the selection range.
            Bundle args = new Bundle();
            args.putInt("_chapterpos", pos);

            EditDialog.Builder builder = new EditDialog.Builder(eventSelectTo);
            builder.setData(args);
            builder.setTitle(getString(R.string.label_input_chapter_count));
            builder.setNumberOnly(true);
            builder.setInitText("1");
            EditDialog f = EditDialog.newInstance(builder.build());
            f.showWithTag(getChildFragmentManager());

        } else if (actionId == 6) {

            String url;
            // Group entries open their child-chapter listing, others their real content page; a
            // toast reports when no app can open the URL.
            if (chapter.isGroup) {
                url = PluginsHelper.getInstance(getContext()).getChildChaptersUrl(host, chapter.url);
            } else {
                url = PluginsHelper.getInstance(getContext()).getRealContentUrl(host, chapter.url);
            }
            if (!ToolUtils.openUrl(getContext(), url)) {
                UiUtils.showToast(getContext(), R.string.toast_msg_activity_not_found);
            }
        }
    }

    /**
     * Asks the user to verify on the site. The positive answer arrives in BusEventListener under
     * eventVerify, which opens WebContentActivity on the chapters URL.
     */
    private boolean showVerifyDialog(Message msg) {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(eventVerify);
        builder.setMessage(getString(R.string.msg_need_verify));
        ConfirmDialog f = ConfirmDialog.newInstance(builder.build());
        f.showWithTag(getParentFragmentManager());
        return true;
    }

    /**
     * Observer for one clear-cache work, chosen by id. It stops observing when the work finishes
     * with empty progress or when the progress belongs to another novel. Otherwise it rebinds
     * matching visible rows, updates the adapter's stored copy, notifies the listener, and stops
     * once the work is finished.
     */
    private void onClearCacheProgress(LiveData<WorkInfo> progress, WorkInfo info) {
        if (info == null) {
            return;
        }
        Data progressData = info.getProgress();
        if (progressData.getKeyValueMap().isEmpty()) {
            if (info.getState().isFinished()) {
                progress.removeObservers(getViewLifecycleOwner());
            }
            return;
        }

        String url = progressData.getString("tw.mivetra.easyreader.args.EXTRA_WORK_URL");
        String chapterUrl = progressData.getString("tw.mivetra.easyreader.args.EXTRA_WORK_CHAPTER_URL");
        if (url == null || !url.equals(novelUrl)) {
            progress.removeObservers(getViewLifecycleOwner());
            return;
        }

        // Progress without a chapter URL keeps the observer attached until a later update.
        if (chapterUrl == null) {
            return;
        }

        ListView list = getListView();
        int first = list.getFirstVisiblePosition();
        Chapter chapter = new Chapter();
        chapter.url = chapterUrl;
        int last = list.getLastVisiblePosition();
        Chapter c;
        // ListView children exist only for visible rows, so the child index is i - first; for
        // example, with first = 20, row 23 is child 3.
        for (int i = first; i <= last; ++i) {
            if ( (c = adapter.getItem(i)) == null || c.url == null ) continue;
            // A row is redrawn only when isChangedAndSet reports a change for the matching URL.
            if ( c.equals(chapter) && c.isChangedAndSet(chapter) ) {
                View v = list.getChildAt(i-first);
                if ( v != null ) {
                    Adapter wrap = list.getAdapter();
                    // Passing the existing row view to getView makes the adapter rebind that one
                    // row in place instead of redrawing the whole list.
                    wrap.getView(i, v, list);
                }
            }
        }

        // update member cache
        adapter.updateChapter(chapter);
        listener.onChapterUpdated();
        if (info.getState().isFinished()) {
            progress.removeObservers(getViewLifecycleOwner());
        }
    }

    /**
     * Reacts only to the sort-order key: it updates the TOC title, re-sorts the listener's
     * chapters, scrolls back to the current chapter and republishes its URL.
     */
    private void onSortPrefChanged(String key) {
        if ("pref_readings_chapters_sort_old_to_new".equals(key)) {
            String sort;
            if (PrefsHelper.getInstance(getContext()).isChaptersSortOldToNew()) {
                sort = getString(R.string.label_old_to_new);
            } else {
                sort = getString(R.string.label_new_to_old);
            }

            getViewModel().setTocTitle(getString(R.string.label_toc_w_args, sort));

            List<Chapter> chapters = listener.getChapters();
            // With no chapters yet, only the title changes.
            if (chapters == null) {
                return;
            }
            setSortedChapters(chapters);

            int currentPos = findChapterPosition();
            scrollToPosition(currentPos, true);

            getViewModel().setCurrentChapterUrl(getCurrentUrl());
        }
    }

    /**
     * Any key with this prefix triggers a full refresh of the chapter list.
     */
    private void onAuthorOnlyPrefChanged(String key) {
        if (key.startsWith("pref_view_author_only_")) {
            setRefreshingState(true);
            onRefresh();
        }
    }

    /**
     * A group click also loads that group's chapters; the listener is told about the selection in
     * both cases.
     */
    private void onChapterClicked(Chapter chapter) {
        if (chapter.isGroup) {
            setRefreshingState(true);
            listener.onLoadingStarted();

            getViewModel().loadGroupChapters(chapter.url, listener.getCurrentChapterUrl(), false);
        }
        listener.onChapterSelected(chapter);
    }

    private void onChaptersLoaded(LoadChaptersResult result) {
        boolean first = !chaptersLoaded;

        chaptersLoaded = true;
        setRefreshingState(false);

        // For each new chapter whose URL matches a row now on screen, setKeys copies that row's
        // keys onto the new entry, so visible rows keep their state across a reload. Rows off
        // screen are not copied.
        if (result != null && result.chapters != null) {
            // retrieve all cached chapters that are visible to list
            HashMap<String, Chapter> cache = new HashMap<>();
            ListView list = getListView();
            int firstVisible = list.getFirstVisiblePosition();
            int lastVisible = list.getLastVisiblePosition();
            Chapter row;
            for (int i = firstVisible; i <= lastVisible; ++i) {
                row = adapter.getItem(i);
                if ( row == null || row.url == null ) continue;
                cache.put(row.url, row);
            }

            for (Chapter chapter : result.chapters) {
                if (chapter.url == null) continue;

                Chapter old = cache.get(chapter.url);
                if ( old == null ) continue;

                chapter.setKeys(old);
            }

            setSortedChapters(result.chapters); // will inform OnWebNovelListener to update chapter list
            // The flag is true only on the first load.
            scrollToPosition(findChapterPosition(), first);

            getViewModel().setCurrentChapterUrl(getCurrentUrl());
        }

        // A null result passes null to addChapters, a cached result skips addChapters, and a fresh
        // result passes its chapters. In every non-null case the listener still receives the
        // sorted list through setSortedChapters.
        if (result == null) {
            listener.addChapters(null);
        } else if (!result.cached) {
            listener.addChapters(result.chapters);
        }
    }

    /**
     * Shown under BSDialog.TAG so onConfigurationChanged can find and dismiss it.
     */
    private void showChapterBottomSheet(Chapter chapter) {
        WebChaptersBSDialog f = WebChaptersBSDialog.newInstance(host, novelUrl, chapter);
        f.show(getChildFragmentManager(), BSDialog.TAG);
    }

    /**
     * Watches the list of clear-cache works started by observeWorks, looking only at the first
     * entry. An empty list ends the watch. Once that work reports progress, the watch moves to a
     * per-id observer, and onClearCacheProgress handles the rest.
     */
    private void onClearCacheWorkChanged(LiveData<List<WorkInfo>> progress, List<WorkInfo> infoList) {
        if ( infoList.isEmpty() ) {
            progress.removeObservers(getViewLifecycleOwner());
            return;
        }

        WorkInfo info = infoList.get(0);
        Data progressData = info.getProgress();
        if ( progressData.getKeyValueMap().isEmpty() ) {
            return;
        }

        // follow the running work by its id
        progress.removeObservers(getViewLifecycleOwner());
        observeClearCacheWork(info.getId());
    }

    /**
     * Takes the first download work's progress, stores a FileObj for the reported path in
     * foFile[0] of the matching adapter item, and rebinds that row if it is on screen. This
     * observer stays attached for the view's lifetime.
     */
    private void onDownloadWorkChanged(List<WorkInfo> infoList) {
        if ( infoList.isEmpty() ) {
            return;
        }

        WorkInfo info = infoList.get(0);
        Data progressData = info.getProgress();
        String chapterUrl = progressData.getString("tw.mivetra.easyreader.args.EXTRA_WORK_CHAPTER_URL");
        String filepath = progressData.getString("tw.mivetra.easyreader.args.EXTRA_WORK_PATH");

        if (progressData.getKeyValueMap().isEmpty()) {
            return;
        }

        Chapter chapter = new Chapter();
        chapter.url = chapterUrl;
        int pos = adapter.indexOfChapter(chapter);
        Chapter c = adapter.getItem(pos);
        if (c == null) return;
        c.foFile[0] = new FileObj(getContext(), filepath);

        ListView list = getListView();

        int first = list.getFirstVisiblePosition();
        int last = list.getLastVisiblePosition();

        // list's position only for visible item
        if (pos >= first && pos <= last) {
            View v = list.getChildAt(pos-first);
            Adapter wrap = list.getAdapter();
            wrap.getView(pos, v, list);
        }

    }

    /**
     * Reports the first and last visible positions to the listener. It runs from a post callback,
     * so it re-checks isDestroyed before touching the list.
     */
    private void restoreVisibleRange() {
        if(isDestroyed()) return;
        ListView list = getListView();
        int first = list.getFirstVisiblePosition();
        int last = list.getLastVisiblePosition();

        listener.setVisibleRange(first, last);
    }

    /**
     * Builds the fragment with its arguments. The check-user-visible flag is set on every
     * instance, and this class itself does not read it.
     */
    public static WebChaptersFrag newInstance(String host, String novelName, String novelUrl, boolean isDownload) {
        Bundle args = new Bundle();
        args.putString(ARGUMENT_HOST, host);
        args.putString(ARGUMENT_NOVEL_NAME, novelName);
        args.putString(ARGUMENT_NOVEL_URL, novelUrl);
        args.putBoolean(ARGUMENT_IS_DOWNLOAD, isDownload);
        args.putBoolean("tw.mivetra.easyreader.args.EXTRA_CHECK_USER_VISIBLE", true);
        WebChaptersFrag f = new WebChaptersFrag();
        f.setArguments(args);
        return f;
    }

    /**
     * Binds to the view lifecycle and passes the LiveData along so the callback can remove its own
     * observers.
     */
    private void observeClearCacheWork(UUID id) {
        LiveData<WorkInfo> progress = ClearCacheWork.getWorkInfoById(requireContext(), id);
        progress.observe(getViewLifecycleOwner(), info -> onClearCacheProgress(progress, info));
    }

    /**
     * Handles a bus map from URL to chapter. It rebinds each visible row that isChangedAndSet
     * reports as changed, then merges keys for the whole list through mergeChapterKeys. It returns
     * early when the bus delivers before the adapter exists.
     */
    private void updateChapters(final HashMap<String, Chapter> chapters) {
        if (adapter == null) {
            return;
        }
            if(isDestroyed()) return;
            ListView list = getListView();
            int first = list.getFirstVisiblePosition();
            int last = list.getLastVisiblePosition();
            Chapter row;
            for (int i = first; i <= last; ++i) {
                row = adapter.getItem(i);
                if ( row == null || row.url == null ) continue;
                Chapter c = chapters.get(row.url);
                if ( row.isChangedAndSet( c ) ) {
                    View v = list.getChildAt(i-first);
                    if ( v != null ) {
                        Adapter wrap = list.getAdapter();
                        wrap.getView(i, v, list);
                    }
                }

            }

            adapter.mergeChapterKeys(chapters);
    }

    /**
     * Copies foFile[0] of the incoming chapter into foFile[5] of the matching listed chapter, and
     * rebinds that row only if it is visible.
     */
    private void onChapterFileUpdated(Chapter chapter) {

            if(isDestroyed()) return;
            if ( chapter.url == null ) {
                return;
            }
            int pos = adapter.indexOfChapter(chapter);
            Chapter c = adapter.getItem(pos);
            if ( c == null ) return;
            c.foFile[5] = chapter.foFile[0];
            ListView list = getListView();

            int first = list.getFirstVisiblePosition();
            int last = list.getLastVisiblePosition();

            if (pos >= first && pos <= last) {
                View v = list.getChildAt(pos - first);
                Adapter wrap = list.getAdapter();
                wrap.getView(pos, v, list);
            }
    }

    /**
     * Old-to-new order passes the list through unchanged. Otherwise the list is reversed, but each
     * group entry (or null-URL entry) stays ahead of its own chapters, which are themselves
     * reversed. For example, [G1, a, b, G2, c] becomes [G2, c, G1, b, a]. Chapters before the
     * first group are appended at the end: [x, G1, a] becomes [G1, a, x]. The listener and the
     * adapter receive the same list instance.
     */
    private void setSortedChapters(List<Chapter> chapters) {
        if (PrefsHelper.getInstance(getContext()).isChaptersSortOldToNew()) {
            listener.setChapters(chapters);
            adapter.setChapters(chapters);
        } else {
            List<Chapter> reversed = new ArrayList<>(chapters.size());
            List<Chapter> groupChapters = new ArrayList<>(128);
            Chapter c;
            // reverse the chapters but keep each group's chapters behind their group entry
            for (int i = chapters.size() - 1; i >= 0; --i) {
                c = chapters.get(i);
                if (c.url == null || c.isGroup) {
                    reversed.add(c);
                    if (!groupChapters.isEmpty()) {
                        reversed.addAll(groupChapters);
                        groupChapters.clear();
                    }
                } else {
                    groupChapters.add(c);
                }
            }
            if (!groupChapters.isEmpty()) {
                reversed.addAll(groupChapters);
            }
            listener.setChapters(reversed);
            adapter.setChapters(reversed);
        }
    }

    /**
     * Both observers are tied to the view lifecycle, so they end when the view is destroyed.
     */
    private void observeWorks() {
        LiveData<List<WorkInfo>> progress = ClearCacheWork.getWorkInfos(requireContext());
        progress.observe(getViewLifecycleOwner(), list -> onClearCacheWorkChanged(progress, list));

        LiveData<List<WorkInfo>> downloadProgress = DownloadWork.getWorkInfos(requireContext());
        downloadProgress.observe(getViewLifecycleOwner(), list -> onDownloadWorkChanged(list));
    }

    /**
     * Reads host, novelName, novelUrl and listener, so it must run after onAttach and after
     * onCreate has read the arguments. The activity-scoped chapter cache from WebNovelActVM is
     * shared with the view model.
     */
    @Override
    protected WebChaptersFragVM createViewModel() {
        return new WebChaptersFragVM(requireActivity().getApplication(), host, novelName, novelUrl, listener.getCurrentChapterUrl(),
        isDownload , listener.getChapters(), getNovelActivityViewModel().getChapterCache(), MyDatabase.getInstance(getContext()),
        MyDatabase.getCacheInstance(getContext()), PrefsHelper.getInstance(getContext()),
        PluginsHelper.getInstance(getContext()), SyncHelper.getInstance(getContext()));
    }

    /**
     * Download starts at once; removing cached chapters and clearing read logs first ask for
     * confirmation. Those answers are handled in BusEventListener under their event tags.
     */
    @Override
    protected boolean onOtherActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_download) {
            getViewModel().downloadSelected();

            return true;
        } else if (id == R.id.menu_remove_cached) {
            String msg = getString(R.string.msg_delete_selected_chapters, getViewModel().getSelectedCount().getValue());

            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(eventClearCachedChapters);
            builder.setMessage(msg);
            ConfirmDialog f = ConfirmDialog.newInstance(builder.build());
            f.showWithTag(getParentFragmentManager());
            return true;
        } else if (id == R.id.menu_clear_readlog) {
            String msg = getString(R.string.msg_remove_selected_chapters_readlogs, getViewModel().getSelectedCount().getValue());

            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(eventClearReadlogs);
            builder.setMessage(msg);
            ConfirmDialog f = ConfirmDialog.newInstance(builder.build());
            f.showWithTag(getParentFragmentManager());
            return true;
        } else {
            return false;
        }
    }

    /**
     * The download item is visible only when the plugin reports that this host and novel can be
     * downloaded.
     */
    @Override
    protected boolean onPrepareActions(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.actionbar_chapters, menu);
        UiUtils.setMenuItemVisible(menu, R.id.menu_download,
                PluginsHelper.getInstance(getContext()).canDownload(host, novelUrl));
        return true;
    }

    /**
     * After selection mode ends, the list is redrawn and scrolled only if the current chapter is
     * found.
     */
    @Override
    protected void onActionModeDestroyed(ActionMode mode) {
        int currentPos = findChapterPosition();
        if (currentPos != -1) {
            adapter.notifyDataSetChanged();
            scrollToPosition(currentPos, false);

            getViewModel().setCurrentChapterUrl(getCurrentUrl());
        }
    }

    /**
     * For an unsupported host, the spinner stops and nothing loads. Otherwise the result arrives
     * through the chapters-loaded event and onChaptersLoaded.
     */
    @Override
    protected void onRefresh() {
        if (!PluginsHelper.getInstance(getContext()).isSupported(host)) {//not to allow refresh
            setRefreshingState(false);
            return;
        }

        listener.onLoadingStarted();

        getViewModel().loadChapters(listener.getCurrentChapterUrl(), true, false);
    }

    @Override
    protected boolean shouldLoadOnScroll() {
        return true;
    }

    /**
     * Allowed only outside download mode and in fullscreen.
     */
    @Override
    protected boolean isBannerAllowed() {
        return !isDownload && PrefsHelper.getInstance(getContext()).isFullscreen();
    }

    @Override
    protected boolean shouldShowBanner() {
        return false;
    }

    @Override
    protected void onChapterChanged(int pos) {
        // Publishes the URL of the row at the position supplied by the base class.
        getViewModel().setCurrentChapterUrl(adapter.getItem(pos).url);
    }

    /**
     * Registers the fragment itself on the bus for NovelBusCmd, paired with unregister in
     * onDetach. The cast throws ClassCastException if the host does not implement
     * OnWebNovelListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        BusHelper.getInstance().register(this);

        listener = (OnWebNovelListener) context;
    }

    /**
     * Dismisses any open chapter bottom sheet and replaces the adapter with a new one that holds
     * the same chapter list.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        BSDialog bs = (BSDialog) getChildFragmentManager().findFragmentByTag(BSDialog.TAG);
        if (bs != null) {
            bs.dismiss();
        }

        if (adapter != null) {
            List<Chapter> chapters = adapter.getChapters();
            if (chapters != null) {
                adapter = new WebChaptersAdapter(getViewLifecycleOwner(), getViewModel());
                adapter.setChapters(chapters);
                setListAdapter(adapter);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read before getViewModel, because createViewModel depends on them.
        Bundle args = requireArguments();

        isDownload = args.getBoolean(ARGUMENT_IS_DOWNLOAD, false);
        host = args.getString(ARGUMENT_HOST);
        novelName = args.getString(ARGUMENT_NOVEL_NAME);
        novelUrl = args.getString(ARGUMENT_NOVEL_URL);

        // create the view model now that the arguments are read
        getViewModel();
    }

    @Override
    public void onDetach() {
        BusHelper.getInstance().unregister(this);
        listener = null;

        super.onDetach();
    }

    /**
     * Clock and battery updates apply whenever the binding exists. The other commands act only
     * when the fragment is user-visible and cmd.consumed is true.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onRecvNovelCmdBusCmd(BaseNovelActivity.NovelBusCmd cmd) {
        if(isDestroyed()) return;
        if (getBinding() != null) {
            if (cmd.action == R.id.novel_cmd_update_clock) {
                getBinding().clock.setText(cmd.clockText);
            } else if (cmd.action == R.id.novel_cmd_update_battery) {
                getBinding().battery.setText(cmd.batteryText);
            }
        }

        if (!getUserVisibleHint() || !cmd.consumed) {
            return;
        }

        if (cmd.action == R.id.novel_cmd_page_changed) {
            // nothing to do on page change
        } else if (cmd.action == R.id.nav_menu_refresh) {
            // A refresh while loading is dropped.
            if (getViewModel().isLoading()) {
                return;
            }

            setRefreshingState(true);
            onRefresh();

        } else if (cmd.action == R.id.nav_menu_search) {
            // Searches the adapter's list in its current display order.
            getViewModel().search(adapter.getChapters(), cmd.searchText);

        } else if (cmd.action == R.id.novel_cmd_find_next || cmd.action == R.id.novel_cmd_find_prev) {
            boolean forward = cmd.action == R.id.novel_cmd_find_next;
            getViewModel().find(forward);

        } else if (cmd.action == R.id.nav_menu_open_in_browser) {
            String url = PluginsHelper.getInstance(getContext()).getChaptersUrl(host, novelUrl);
            if (!ToolUtils.openUrl(getContext(), url)) {
                UiUtils.showToast(getContext(), R.string.toast_msg_activity_not_found);
            }

        }
    }

    /**
     * Registers view-lifecycle observers: the inner bus listener, the default preferences for sort
     * order and the site preferences for author-only mode. It also creates the adapter, which the
     * work observers and bus handlers rely on.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getViewLifecycleOwner().getLifecycle().addObserver(new BusEventObserver<>(Lifecycle.Event.ON_CREATE, new BusEventListener()));
        getViewLifecycleOwner().getLifecycle().addObserver(new SharedPreferencesObserver(PreferenceManager.getDefaultSharedPreferences(requireContext()),
                this::onSortPrefChanged));

        getViewLifecycleOwner().getLifecycle().addObserver(new SharedPreferencesObserver(PrefsHelper.getInstance(getContext()).getSitesPrefs(),
                this::onAuthorOnlyPrefChanged));

        String sort;
        if (PrefsHelper.getInstance(getContext()).isChaptersSortOldToNew()) {
            sort = getString(R.string.label_old_to_new);
        } else {
            sort = getString(R.string.label_new_to_old);
        }
        getViewModel().setTocTitle(getString(R.string.label_toc_w_args, sort));

        adapter = new WebChaptersAdapter(getViewLifecycleOwner(), getViewModel());
        setListAdapter(adapter);

        if (isDownload) {
            getBinding().header.setVisibility(View.GONE);
        }

        observeWorks();
    }

    @Override
    protected void onReturnFromPause() {
        super.onReturnFromPause();
        // Re-reports the visible range after the fragment resumes.
        loadMore();
    }

    /**
     * Routes each view-model event to its handler for the lifetime of the view.
     */
    @Override
    protected void observeViewModel() {
        super.observeViewModel();

        getViewModel().getChapterActionEvent().observe(getViewLifecycleOwner(), this::onActionRequested);
        getViewModel().getShowChapterMenuEvent().observe(getViewLifecycleOwner(), this::showChapterBottomSheet);
        getViewModel().getStartDownloadEvent().observe(getViewLifecycleOwner(), this::onDownloadRequested);
        getViewModel().getClearCacheEvent().observe(getViewLifecycleOwner(), this::onClearCacheRequested);
        getViewModel().getClearServiceEvent().observe(getViewLifecycleOwner(), this::onClearServiceRequested);
        getViewModel().getVerifyEvent().observe(getViewLifecycleOwner(), this::onVerifyRequested);
        getViewModel().getChapterClickEvent().observe(getViewLifecycleOwner(), this::onChapterClicked);
        getViewModel().getChaptersLoadedEvent().observe(getViewLifecycleOwner(), this::onChaptersLoaded);

    }

    private void onActionRequested(Integer actionId) {
        // The chapter the action applies to is kept in the view model, not carried by the event.
        Chapter ref = getViewModel().getActionChapter();
        handleChapterAction(actionId, ref);
    }

    private void onDownloadRequested(Void ignored) {
        DownloadWork.start(getContext());
    }

    private void onClearCacheRequested(Void ignored) {
        UUID id = ClearCacheWork.enqueue(requireContext(), host, novelName, novelUrl);
        observeClearCacheWork(id);
    }

    private void onClearServiceRequested(String url) {
        ClearCacheService.start(getContext(), url);
    }

    private void onVerifyRequested(Void ignored) {
        // Deferred through the handler; see showVerifyDialog.
        handler.sendEmptyMessage(0);
    }

    /**
     * Activity-scoped, so it is shared with the host activity and other fragments of that
     * activity.
     */
    private WebNovelActVM getNovelActivityViewModel() {
        return new ViewModelProvider(requireActivity()).get(WebNovelActVM.class);
    }

    @Override
    protected void loadMore() {
        // Posted to the list's message queue; by the time restoreVisibleRange runs the fragment
        // may be destroyed, hence its guard.
        getListView().post(this::restoreVisibleRange);
    }

    /**
     * otto event listener
     */
    private class BusEventListener {

        @SuppressWarnings("unused")
        @Subscribe
        public void onBusEvent(Chapter chapter) {
            WebChaptersFrag.this.onChapterFileUpdated(chapter);
        }

        @SuppressWarnings("unused")
        @Subscribe
        public void onEvent(ConfirmDialog.Result ev) {
            // Only positive answers act; negative answers and unknown event tags are ignored.
            if (eventClearReadlogs.equals(ev.getEvent())) {
                if (ev.isPositive()) {
                    getViewModel().clearSelectedReadLogs();
                }
            } else if (eventClearCachedChapters.equals(ev.getEvent())) {
                if (ev.isPositive()) {
                    getViewModel().removeSelectedCached();
                }
            } else if (eventVerify.equals(ev.getEvent())) {
                if (ev.isPositive()) {
                    Context context = getContext();
                    Intent intent = WebContentActivity.newIntent(context, host,
                            PluginsHelper.getInstance(context).getChaptersUrl(host, novelUrl));
                    // No activity is started when newIntent returns null.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
        }

        @SuppressWarnings("unused")
        @Subscribe
        public void onBusEvent(HashMap<String, Chapter> chapters) {
            updateChapters(chapters);
        }

        @SuppressWarnings("unused")
        @Subscribe
        public void onEvent(EditDialog.Result ev) {
            if (eventSelectTo.equals(ev.getEvent())) {
                Bundle args = (Bundle) ev.getUserObj();
                int pos = args.getInt("_chapterpos");
                int count = ev.getNumber();
                // Converts the count into an inclusive end position; for example, pos 10 with
                // count 3 selects 10 to 12, and count 1 selects only pos.
                count = pos + count - 1;

                getViewModel().selectRange(pos, count);
            }
        }
    }
}
