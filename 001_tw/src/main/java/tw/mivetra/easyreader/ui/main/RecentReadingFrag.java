/*
 * Shows the list of recently read novels, opens an entry in the reader that fits it, and turns
 * menu, dialog and bus events into view-model calls. The view model pushes results and one-shot
 * events (open, show sheet, menu action codes, archive, deleted) that observeViewModel routes to
 * private handlers. Reader and note-editor launches are registered in the constructor, and their
 * results come back through onReaderResult and onNoteEditResult. Confirm, choice and edit dialogs
 * answer through an event bus, and each reply is matched to the request by its EV_ key. The
 * running state of the update-check and archive work is mirrored into two flags that block
 * starting a second run.
 */
package tw.mivetra.easyreader.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.safedk.android.utils.Logger;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.RecentReading;
import tw.mivetra.easyreader.data.RecentReadingData;
import tw.mivetra.easyreader.databinding.FragRecentReadingBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.service.GetNovelCoverService;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.MySearchable;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.ui.WebContentActivity;
import tw.mivetra.easyreader.ui.deeplink.DeepLinkActivity;
import tw.mivetra.easyreader.ui.mynovels.NoteEditActivity;
import tw.mivetra.easyreader.ui.novel.EPubActivity;
import tw.mivetra.easyreader.ui.novel.PagedTxtNovelActivity;
import tw.mivetra.easyreader.ui.novel.TxtNovelActivity;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.share.dialog.BSDialog;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.dialog.EditDialog;
import tw.mivetra.easyreader.ui.share.fragment.AbsNovelsFragment;
import tw.mivetra.easyreader.ui.sites.SearchNovelsActivity;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.EPubUtils;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;
import tw.mivetra.easyreader.work.ArchiveWork;
import tw.mivetra.easyreader.work.CheckNovelUpdateWork;
import tw.mivetra.easyreader.work.ClearCacheWork;

public class RecentReadingFrag extends AbsNovelsFragment<RecentReadingFragAdapter, RecentReadingFragVM, FragRecentReadingBinding> implements MySearchable {

    /**
     * Event keys are built from the class's simple name plus a suffix, so dialog results on the
     * shared bus can be told apart from those of other screens. This key is not private, so other
     * classes in the package can refer to it.
     */
    static final String EV_REMOVE_FAV = RecentReadingFrag.class.getSimpleName() + "_EV_REMOVE_FAV";
    private static final String EV_SEARCH_OTHER_SITES = RecentReadingFrag.class.getSimpleName() + "_EV_SEARCH_OTHER_SITES";
    private static final String EV_MORE = RecentReadingFrag.class.getSimpleName() + "_EV_MORE";
    private static final String EV_CLEAR_ALL_RECENT_READINGS = RecentReadingFrag.class.getSimpleName() + "_EV_CLEAR_ALL_RECENT_READINGS";
    private static final String EV_DEEPLINK = RecentReadingFrag.class.getSimpleName() + "_EV_DEEPLINK";
    private static final String EV_REMOVE_SELECTED_LAST_CHAPTER = RecentReadingFrag.class.getSimpleName() + "_EV_REMOVE_SELECTED_LAST_CHAPTER";
    private static final String EV_REMOVE_SELECTED_RECENT_READINGS = RecentReadingFrag.class.getSimpleName() +"EV_REMOVE_SELECTED_RECENT_READINGS";
    private static final String EV_REMOVE_SELECTED_READ_LOGS = RecentReadingFrag.class.getSimpleName() + "_EV_REMOVE_SELECTED_READ_LOGS";
    private static final String EV_REMOVE_SELECTED_CACHE = RecentReadingFrag.class.getSimpleName() + "_EV_REMOVE_SELECTED_CACHE";

    /**
     * Snapshot of the recent-readings preference taken in onCreate. onReturnFromPause compares it
     * with the current value to notice a change made while the fragment was paused.
     */
    private boolean prefEnabled;

    /**
     * Created in onCreate with the thread's looper and routed to handleMessage. The reader result
     * posts a message here instead of opening the file directly in the callback.
     */
    private Handler uiHandler;

    /**
     * Mirrors of the work-manager state set by onUpdateCheckResult and onArchiveStateResult. They
     * are only read to refuse a new check or archive while one is already active.
     */
    private boolean novelUpdateRunning;
    private boolean archiveRunning;

    // reader result
    private final ActivityResultLauncher readerLauncher;
    private final ActivityResultLauncher noteEditLauncher;

    /**
     * The two result launchers are registered here because registerForActivityResult must be
     * called before the fragment is created. Doing it later, such as on a click, would throw.
     */
    public RecentReadingFrag() {
        super();
        this.prefEnabled = false;

        novelUpdateRunning = false;
        archiveRunning = false;

        // 接結果在這裡
        readerLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            onReaderResult(result);
        });

        noteEditLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            onNoteEditResult(result);
        });
    }

    /**
     * Resolves a stored path or content URI to a display name and byte size, then picks a reader.
     * A missing file shows a snackbar and its stale records are purged, and a null argument only
     * shows the snackbar.
     */
    private void openLocalFile(String file) {
        if (file == null) {
            UiUtils.showSimpleSnackbar(getView(), getString(R.string.frag_recent_reading_toast_msg_txt_file_not_exist));
            return;
        }

        String fileName;
        long len;

        // Content URIs are queried through the resolver helpers, while plain paths use
        // java.io.File. A path that no longer exists leaves fileName null, which sends it to the
        // not-found branch below.
        if (IOUtils.isContentUri(file)) {
            fileName = FileUtils.getFileName(requireContext(),IOUtils.toUri(file));
            len = FileUtils.getFileSize(requireContext(), IOUtils.toUri(file));
        } else {
            File localFile = new File(file);
            if (localFile.exists()) {
                fileName = localFile.getName();
                len = localFile.length();
            } else {
                fileName = null;
                len = 0L;
            }
        }
        if (fileName == null) {
            UiUtils.showSimpleSnackbar(getView(), getString(R.string.frag_recent_reading_toast_msg_txt_file_not_exist));

            // file was deleted but the entry is still there, so delete the local entry
            NovelApp.getExecutor().execute(() -> {
                deleteRecordByUrl(file);
            });
            return;
        }
        Intent i;

        // EPUB is detected from the file name, not the content. Otherwise
        // AppUtils.isLargeFile(len) chooses the paged text reader, and the plain text reader is
        // the fallback.
        if (EPubUtils.isEPubFile(fileName))
            i = EPubActivity.newIntent(getContext(), fileName, file, false);
        else if (AppUtils.isLargeFile(len))
            i = PagedTxtNovelActivity.newIntent(getContext(), fileName, file, false);
        else
            i = TxtNovelActivity.newIntent(getContext(), fileName, file, false);

        PrefsHelper ph = PrefsHelper.getInstance(getContext());
        // With intent verification enabled, the reader is launched only if canStartIntent accepts
        // it, so a rejected intent opens nothing. Both branches use readerLauncher so a result can
        // return to onReaderResult.
        if (ph.isVerifyIntentEnabled()) {
            if (canStartIntent(i))
                readerLauncher.launch(i);
        } else
            readerLauncher.launch(i);
    }

    /**
     * Local entries go through the file path above, and web entries open the web reader without
     * the final true flag that action 3 passes.
     */
    private void openReading(RecentReadingData data) {
        if (data.isLocal()) {
            openLocalFile(data.url);
        } else {
            Intent intent = WebNovelActivity.newIntent(getContext(), data.host, data.name, data.url, false);
            if (canStartIntent(intent))
                startFragmentActivity(this, intent);
        }
    }

    /**
     * Action codes come from the view model's scroll-to event and always apply to the selected item, so
     * a selected item must be present. 1 opens the intro page. 2 toggles the favorite. 3 and 4
     * open the web reader and the note editor. 5 checks for updates by favId. 6 archives. 7
     * searches other sites. 8 shares. 9 opens the browser. Any other code is ignored.
     */
    private void onMenuAction(int action) {
        // getSelectedData is dereferenced without a check, so a null here would throw on the next
        // line.
        RecentReadingFragVM vm = getViewModel();
        RecentReadingData data = vm.getSelectedData();

        String host = data.host;
        String name = data.name;
        String url = data.url;

        if (action == 1) {
            PluginsHelper ph = PluginsHelper.getInstance(getContext());
            // The intro page URL comes from the site plugin for this host, so the plugin decides
            // where it points.
            String intro = ph.getIntroUrl(host, url);

            startFragmentActivity(this, WebContentActivity.newIntent(getContext(), host, intro));
        } else if (action == 2) {
            if (data.isFaved()) { // already in the fav, do remove
                // The argument 1 is the count used for the confirmation, since a single selected
                // item is affected.
                confirmRemoveFromFav(1);
            } else {
                chooseFavCat();
            }
        } else if (action == 3) {
            Intent intent = WebNovelActivity.newIntent(getContext(), host, name, url, true);
            if (canStartIntent(intent))
                startFragmentActivity(this, intent);
        } else if (action == 4) {
            Intent intent = NoteEditActivity.newIntent(getContext(), host, name, url, false);
            noteEditLauncher.launch(intent);
        } else if (action == 5) {
            // When a check is already active only a toast is shown. Otherwise a check is queued
            // for this one favorite by its favId.
            if (novelUpdateRunning)
                UiUtils.showToastRes(getContext(), R.string.frag_recent_reading_toast_msg_checking_novel_update_now);
            else
                CheckNovelUpdateWork.checkNovel(getContext(), data.favId);
        } else if (action == 6) {
            if (archiveRunning) {
                UiUtils.showToastText(getContext(), getString(R.string.frag_recent_reading_toast_msg_archiving_now_wait_later));
            } else {
                ArchiveWork.ArchiveData ad = new ArchiveWork.ArchiveData(host, name, url);
                ArchiveWork.archive(getContext(), ad);
            }
        } else if (action == 7) {
            // The host and name ride in a Bundle attached to the dialog. The EV_SEARCH_OTHER_SITES
            // handler in BusEventListener reads them back, so the keys must match there.
            String[] opts = getResources().getStringArray(R.array.search_other_sites_options);
            Bundle bundle = new Bundle();
            bundle.putString("tw.mivetra.easyreader.args.BUNDLE_HOST", host);
            bundle.putString("tw.mivetra.easyreader.args.BUNDLE_NAME", name);

            ChoiceDialog.Builder b = new ChoiceDialog.Builder(EV_SEARCH_OTHER_SITES, opts);
            b.setData(bundle);
            ChoiceDialog.newInstance(b.build()).showDialog(getParentFragmentManager());
        } else if (action == 8) {
            PluginsHelper ph = PluginsHelper.getInstance(getContext());
            // Sharing and opening in a browser both use the plugin's public novel URL rather than
            // the stored url. openInBrowser returning false means no activity could handle it.
            String novelUrl = ph.getNovelUrl(url);
            AppUtils.shareNovel(getContext(), name, novelUrl);
        } else if (action == 9) {
            PluginsHelper ph = PluginsHelper.getInstance(getContext());
            String novelUrl = ph.getNovelUrl(url);
            if(!ToolUtils.openInBrowser(getContext(), novelUrl))
                UiUtils.showToastRes(getContext(), R.string.toast_msg_activity_not_found);
        }
    }

    /**
     * Removes the entry from both the recent-reading and read-log tables. It is called from a
     * background executor, never from the main thread.
     */
    private void deleteRecordByUrl(String url) {
        MyDatabase.getInstance(getContext()).recentReadingDao().deleteByUrl(url);
        MyDatabase.getInstance(getContext()).readLogDao().deleteByUrl(url);
    }

    /**
     * Only RESULT_OK is acted on. The returned Intent is handed to uiHandler as message 1, so the
     * file opens on a later pass of the main loop instead of inside the result callback.
     */
    private void onReaderResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Message msg = uiHandler.obtainMessage(1);
            msg.obj = result.getData();
            msg.sendToTarget();
        }
    }

    private void onNoteEditResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            // The editor returns the novel url in an extra. A probe object carrying only that url
            // is used to find the row, and the row is refreshed only if it is still in the current
            // list.
            String novelUrl = result.getData().getStringExtra("tw.mivetra.easyreader.args.EXTRA_URL");

            RecentReadingData data = new RecentReadingData();
            data.url = novelUrl;

            int pos = getAdapter().findPosition(data);
            if (pos >= 0)
                getAdapter().notifyItemChanged(pos);
        }
    }

    /**
     * Always returns true, so the Handler treats every message as consumed. Codes other than 1 are
     * ignored.
     */
    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            // the reader asks to open a local file
            case 1: {
                Intent data = (Intent) msg.obj;
                // A missing extra gives null, which openLocalFile reports as file-not-found.
                String localurl = data.getStringExtra("tw.mivetra.easyreader.args.EXTRA_FILE_URL");
                openLocalFile(localurl);
                break;
            }
            default:
                break;
        }
        return true;
    }

    private void showReadingSheet(RecentReadingData data) {
        // The sheet is shown under the child fragment manager with BSDialog.TAG.
        // onViewStateRestored later looks it up by that same tag.
        RecentReadingBSDialog d = RecentReadingBSDialog.newInstance(data);
        d.show(getChildFragmentManager(), BSDialog.TAG);
    }

    /**
     * Caps a batch archive at 10 urls. For example, 11 selected urls only show the too-many toast
     * with 10 and queue nothing, while 10 urls go through if no archive is running.
     */
    private void archiveSelected(List urls) {
        if (urls.size() > 10) {
            UiUtils.showToastText(getContext(), getString(R.string.frag_recent_reading_toast_msg_too_many_archive_works, 10));
        } else {
            if (archiveRunning) {
                UiUtils.showToastText(getContext(), getString(R.string.frag_recent_reading_toast_msg_archiving_now_wait_later));
            } else {
                ArchiveWork.archiveAll(getContext(), urls);
            }
        }
    }

    public static RecentReadingFrag newInstance(Bundle args) {
        RecentReadingFrag rv = new RecentReadingFrag();
        rv.setArguments(args);
        return rv;
    }

    /**
     * Arguments are null here, so getViewModelArgs returns null for fragments made this way.
     */
    public static RecentReadingFrag create() {
        return newInstance(null);
    }

    @Override
    protected RecentReadingFragVM createViewModel() {
        // The view model gets the main and cache databases, the sync helper and preferences, all
        // taken from the application context.
        return new RecentReadingFragVM(requireActivity().getApplication(), MyDatabase.getInstance(requireContext())
        , MyDatabase.getCacheInstance(requireContext()), SyncHelper.getInstance(requireContext()), PrefsHelper.getInstance(requireContext()));
    }

    @Override
    protected boolean onOtherActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        // Each destructive choice only opens a confirm dialog, with the selected count in its
        // message. The work happens when the matching EV_ result arrives in BusEventListener.
        if (id == R.id.menu_remove) {
            String msg = getString(R.string.frag_recent_reading_confirm_msg_remove_selected_items_recent_readings, getViewModel().getSelectedCount().getValue());
            ConfirmDialog.Builder b = new ConfirmDialog.Builder(EV_REMOVE_SELECTED_RECENT_READINGS);
            b.setMessage(msg);
            ConfirmDialog.newInstance(b.build()).showDialog(getParentFragmentManager());
        } else if (id == R.id.actionbar_menu_add_to_fav) {
            chooseFavCat();
        } else if (id == R.id.actionbar_menu_remove_from_fav) {
            confirmRemoveFromFav(getViewModel().getSelectedCount().getValue());
        } else if (id == R.id.menu_clear_readlog) {
            ConfirmDialog.Builder b = new ConfirmDialog.Builder(EV_REMOVE_SELECTED_READ_LOGS);
            b.setMessage(getString(R.string.msg_remove_selected_items_readlogs, getViewModel().getSelectedCount().getValue()));
            ConfirmDialog.newInstance(b.build()).showDialog(getParentFragmentManager());
        } else if (id == R.id.menu_archive) {
            // Archiving does not act here. The view model answers through getArchiveEvent, which
            // reaches archiveSelected with the url list.
            getViewModel().archiveSelectedItems();
        } else if (id == R.id.menu_remove_cached) {
            ConfirmDialog.Builder b = new ConfirmDialog.Builder(EV_REMOVE_SELECTED_CACHE);
            b.setMessage(getString(R.string.frag_recent_reading_confirm_msg_remove_selected_items_cached, getViewModel().getSelectedCount().getValue()));
            ConfirmDialog.newInstance(b.build()).showDialog(getParentFragmentManager());
        } else if (id == R.id.menu_clear_last_chapter) {
            ConfirmDialog.Builder b = new ConfirmDialog.Builder(EV_REMOVE_SELECTED_LAST_CHAPTER);
            b.setMessage(getString(R.string.frag_recent_reading_confirm_msg_remove_selected_items_last_read_logs, getViewModel().getSelectedCount().getValue()));
            ConfirmDialog.newInstance(b.build()).showDialog(getParentFragmentManager());
        } else if (id == R.id.menu_subscribe) {
            getViewModel().updateSelectedFavoriteFlags(true);
        } else if (id == R.id.menu_unsubscribe) {
            getViewModel().updateSelectedFavoriteFlags(false);
        } else if (id == R.id.menu_read_done) {
            getViewModel().setSelectedFavorites(true);
        } else if (id == R.id.menu_reading_yet) {
            getViewModel().setSelectedFavorites(false);
        } else {
            // Returning false leaves unknown items to the caller.
            return false;
        }
        return true;
    }

    @Override
    protected void onBindingCreated(FragRecentReadingBinding b) {
        super.onBindingCreated(b);
        b.setVm(getViewModel());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In search mode the fragment adds no options menu, so the filter, clear-all and deeplink
        // items are unavailable there.
        setHasOptionsMenu(!getViewModel().isSearchMode());

        PrefsHelper ph = PrefsHelper.getInstance(getContext());
        prefEnabled = ph.isRecentReadingsEnabled();

        uiHandler = new Handler(msg -> handleMessage(msg));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_recents, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_filter) {
            startFragmentActivity(this, SearchActivity.newIntent(getContext(), 1));
        } else if (id == R.id.menu_clear_all) {
            // Clear-all asks for confirmation only when the list has items. On an empty list the
            // tap does nothing but is still reported as handled.
            if (!getAdapter().isEmpty()) {
                ConfirmDialog.Builder b = new ConfirmDialog.Builder(EV_CLEAR_ALL_RECENT_READINGS);
                b.setMessage(getString(R.string.frag_recent_reading_confirm_msg_clear_all_recent_readings));
                ConfirmDialog.newInstance(b.build()).showDialog(getParentFragmentManager());
            }
        } else if (id == R.id.menu_deeplink) {
            EditDialog.Builder b = new EditDialog.Builder(EV_DEEPLINK);
            b.setHint(getString(R.string.frag_recent_reading_dialog_label_hint))
                    .setLimitSize(false);
            EditDialog.newInstance(b.build()).showDialog(getParentFragmentManager());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Any local file in the selection hides the cache-removal item and both favorite items.
        // Without local items, add and remove are shown as opposites according to whether only
        // favorites are selected.
        boolean hasLocal = getViewModel().hasLocalItems();

        UiUtils.setMenuItemVisible(menu, R.id.menu_remove_cached, !hasLocal);

        boolean isFaved = getViewModel().isFavedOnly();
        if (hasLocal) {
            UiUtils.setMenuItemVisible(menu, R.id.actionbar_menu_add_to_fav, false);
            UiUtils.setMenuItemVisible(menu, R.id.actionbar_menu_remove_from_fav, false);
        } else {
            UiUtils.setMenuItemVisible(menu, R.id.actionbar_menu_add_to_fav, !isFaved);
            UiUtils.setMenuItemVisible(menu, R.id.actionbar_menu_remove_from_fav, isFaved);
        }

        // the fav items
        menu.setGroupVisible(R.id.menu_fav_group, isFaved);

        // These items only matter when the whole selection is favorites. If the selection has
        // neither ongoing nor completed items, read-done and reading-yet keep their earlier
        // visibility.
        if (isFaved) {
            UiUtils.setMenuItemVisible(menu, R.id.menu_clear_last_chapter, getViewModel().hasWithChapter());

            // Subscribe is offered when no selected item is subscribed, otherwise unsubscribe is
            // offered. The two are never shown together.
            boolean hasNot = !getViewModel().hasSubscribed();
            UiUtils.setMenuItemVisible(menu, R.id.menu_subscribe, hasNot);
            UiUtils.setMenuItemVisible(menu, R.id.menu_unsubscribe, !hasNot);

            if (getViewModel().hasOngoing()) {
                UiUtils.setMenuItemVisible(menu, R.id.menu_read_done, true);
                UiUtils.setMenuItemVisible(menu, R.id.menu_reading_yet, false);
            } else if (getViewModel().hasCompleted()) {
                UiUtils.setMenuItemVisible(menu, R.id.menu_read_done, false);
                UiUtils.setMenuItemVisible(menu, R.id.menu_reading_yet, true);
            }
        }

        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts the first page load as soon as the view exists.
        onLoadMoreHook();

        // The bus listener is bound to the view lifecycle through an observer keyed to ON_RESUME,
        // so dialog results are handled only while that view is alive.
        getViewLifecycleOwner().getLifecycle().addObserver(new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // for detail bs
        BSDialog d = (BSDialog) getChildFragmentManager().findFragmentByTag(BSDialog.TAG);
        // A reading sheet that the child manager brought back after recreation is dismissed, so it
        // does not reappear without the user opening it.
        if (d != null) {
            d.dismiss();
        }
    }

    @Override
    protected void onReturnFromPause() {
        super.onReturnFromPause();

        // check if the setting is changed
        PrefsHelper ph = PrefsHelper.getInstance(getContext());
        boolean enabled = ph.isRecentReadingsEnabled();
        // The view model is told only when the preference actually changed, so returning from
        // pause does not reload the list needlessly.
        if (prefEnabled != enabled) {
            prefEnabled = enabled;
            getViewModel().setListEnabled(prefEnabled);
        }
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();

        // Each event stream is observed with the view lifecycle owner, so the observers go away
        // with the view and are added again when it is rebuilt.
        getViewModel().getResults().observe(getViewLifecycleOwner(), this::updateAdapterList);
        getViewModel().getViewEvent().observe(getViewLifecycleOwner(), this::openReading);
        getViewModel().getEditEvent().observe(getViewLifecycleOwner(), this::showReadingSheet);
        // The scroll-to event carries the numeric action codes handled by onMenuAction.
        getViewModel().getScrollToEvent().observe(getViewLifecycleOwner(), this::onMenuAction);
        getViewModel().getArchiveEvent().observe(getViewLifecycleOwner(), this::archiveSelected);
        getViewModel().getDeletedEvent().observe(getViewLifecycleOwner(), this::clearCache);

        // check novel updates and archive works
        CheckNovelUpdateWork.getRunningWorks(getContext()).observe(getViewLifecycleOwner(), this::onUpdateCheckResult);
        ArchiveWork.getRunningWorks(getContext()).observe(getViewLifecycleOwner(), this::onArchiveStateResult);
    }

    private void updateAdapterList(List results) {
        getAdapter().setItems(results);
    }

    /**
     * The deleted event carries no payload. Any deletion starts a cache-clearing work.
     */
    private void clearCache(Void vo) {
        ClearCacheWork.start(getContext());
    }

    // SafeDK-instrumented wrapper around Fragment.startActivity
    public static void startFragmentActivity(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        // A null intent is skipped silently.
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

    @Override
    protected RecentReadingFragAdapter createAdapter() {
        // The adapter takes the view lifecycle owner, so it must be created after the view exists.
        return new RecentReadingFragAdapter(getViewLifecycleOwner(), getViewModel());
    }

    @Override
    protected boolean onSetupActionMode(ActionMode mode, Menu menu) {
        MenuInflater inf = mode.getMenuInflater();
        inf.inflate(R.menu.actionbar_recents, menu);
        return true;
    }

    /**
     * Called once a category is picked after chooseFavCat, both from action 2 and from the
     * action-mode add item.
     */
    @Override
    protected void onFavCatChosen(String category) {
        getViewModel().addSelectedToCategory(category);
    }

    private void onUpdateCheckResult(List data) {
        // Null and empty lists both count as idle.
        novelUpdateRunning = data != null && !data.isEmpty();
    }
    private void onArchiveStateResult(List data) {
        archiveRunning = data != null && !data.isEmpty();
    }

    private class BusEventListener {

        @Subscribe
        public void onEvent(EditDialog.Result e) {
            if (EV_DEEPLINK.equals(e.getEvent())) {
                String url = e.getText();
                // Blank input is ignored without a message. Non-blank text must pass both
                // ToolUtils.isValidUrl and Patterns.WEB_URL before the deep-link screen opens, and
                // any failure shows the invalid-url toast with the text entered.
                if (url != null && url.trim().length() > 0) {
                    if (ToolUtils.isValidUrl(url)) {
                        if (Patterns.WEB_URL.matcher(url).matches()) {
                            Intent intent = DeepLinkActivity.newIntent(getContext(), url);
                            startListenerActivity(RecentReadingFrag.this, intent);
                            return;
                        }
                    }
                    UiUtils.showToastText(getContext(), getString(R.string.frag_recent_reading_toast_msg_invalid_url, url));
                }
            }
        }

        @Subscribe
        public void onEvent(ChoiceDialog.Result e) {
            if (EV_MORE.equals(e.getEvent())) {
                // The user object is cast to Bundle without a check, so the dialog that sends
                // EV_MORE must attach a Bundle with the name and url keys. Choice 0 shares, choice
                // 1 opens a browser, and other choices do nothing.
                Bundle args = (Bundle) e.getUserObj();
                String name = args.getString("tw.mivetra.easyreader.args.BUNDLE_NAME");
                String url = args.getString("tw.mivetra.easyreader.args.BUNDLE_URL");
                PluginsHelper ph = PluginsHelper.getInstance(getContext());
                String novelUrl = ph.getNovelUrl(url);

                if (e.getChoice() == 0) {
                    AppUtils.shareNovel(getContext(), name, novelUrl);
                } else if (e.getChoice() == 1) {
                    if (!ToolUtils.openInBrowser(getContext(), novelUrl))
                        UiUtils.showToastRes(getContext(), R.string.toast_msg_activity_not_found);
                }
            } else if (EV_SEARCH_OTHER_SITES.equals(e.getEvent())) {
                Bundle userdata = (Bundle) e.getUserObj();
                String host = userdata.getString("tw.mivetra.easyreader.args.BUNDLE_HOST");
                String name = userdata.getString("tw.mivetra.easyreader.args.BUNDLE_NAME");
                // The chosen option index is reduced to a boolean. Only index 1 sets the flag, and
                // every other option starts the search with it false.
                Intent i = SearchNovelsActivity.newIntent(getContext(), host, name, e.getChoice() == 1);
                startListenerActivity(RecentReadingFrag.this, i);
            }
        }

        @Subscribe
        public void onEvent(ConfirmDialog.Result confirm) {
            // Each key maps to one view-model operation, and a negative answer does nothing. These
            // keys are the ones attached to the confirm dialogs built in onOtherActionItemClicked,
            // onOptionsItemSelected and onMenuAction.
            if (EV_REMOVE_FAV.equals(confirm.getEvent())) {
                if (confirm.isPositive()) {
                    getViewModel().deleteSelectedItems();
                }
            } else if (EV_CLEAR_ALL_RECENT_READINGS.equals(confirm.getEvent())) {
                if (confirm.isPositive()) {
                    getViewModel().clearAllRecentReadings();
                }
            } else if (EV_REMOVE_SELECTED_RECENT_READINGS.equals(confirm.getEvent())) {
                if (confirm.isPositive()) {
                    getViewModel().requestRemoveRecentReadings();
                }
            } else if (EV_REMOVE_SELECTED_READ_LOGS.equals(confirm.getEvent())) {
                if (confirm.isPositive()) {
                    getViewModel().requestRemoveReadLogs();
                }
            } else if (EV_REMOVE_SELECTED_CACHE.equals(confirm.getEvent())) {
                if (confirm.isPositive()) {
                    getViewModel().deleteDownloads();
                }
            } else if (EV_REMOVE_SELECTED_LAST_CHAPTER.equals(confirm.getEvent())) {
                if (confirm.isPositive()) {
                    getViewModel().requestRemoveLastReadLogs();
                }
            }
        }

        @Subscribe
        public void onEvent(GetNovelCoverService.Result result) {
            // A cover finished downloading for this url. The matching row, if it is still listed,
            // is redrawn so the new cover shows.
            RecentReadingData data = new RecentReadingData();
            data.url = result.getUrl();
            int pos = getAdapter().findPosition(data);
            if (pos >= 0)
                getAdapter().notifyItemChanged(pos);
        }

        // SafeDK-instrumented wrapper around Fragment.startActivity
        public static void startListenerActivity(Fragment fragment, Intent intent) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
            if (intent == null) {
                return;
            }
            fragment.startActivity(intent);
        }
    }

    @Override
    public void search(String s, boolean isIcon) {
        // Calls flagged with isIcon are ignored, and only the other calls update the query.
        if (isIcon) {
            return;
        }

        getViewModel().setSearchQuery(s);
    }

    @Override
    protected void startIntent(Intent i) {
        // Intents the base class starts go through readerLauncher, so their results also reach
        // onReaderResult.
        readerLauncher.launch(i);
    }

    @Override
    protected void onRemoveConfirmed() {
        // The base class's remove confirmation deletes the selected items, as the EV_REMOVE_FAV
        // confirmation does.
        getViewModel().deleteSelectedItems();
    }

    @Override
    protected Bundle getViewModelArgs() {
        // May return null when the fragment was made with create().
        return getArguments();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_recent_reading;
    }
}
