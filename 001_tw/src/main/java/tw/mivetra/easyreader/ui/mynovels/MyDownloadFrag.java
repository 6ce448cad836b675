/*
 * Shows the downloaded-novel list and lets the user sort, filter, favorite, remove and import
 * archive files, while blocking actions that would clash with a running background scan. The view
 * model emits list, open, menu, position and removal events, and the fragment turns them into
 * dialogs, activity launches or WorkManager jobs. Sort, order and confirm dialogs answer over an
 * event bus that BusEventListener receives. The favorite-category dialog answers through a child
 * fragment result under RESULT_KEY_GENERAL. The newest scan WorkInfo list is kept in
 * scanWorkInfos; removal, import, re-scan and cache clearing check it first, and a change in its
 * running state toggles select mode.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.WorkInfo;

import com.safedk.android.utils.Logger;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.DLNovelData;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.FragMyDownloadBinding;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.MySearchable;
import tw.mivetra.easyreader.ui.OnIAdListener;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.share.dialog.BSDialog;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.dialog.FavCatsDialog;
import tw.mivetra.easyreader.ui.share.event.IAdDismissEvent;
import tw.mivetra.easyreader.ui.share.fragment.ActionModeFragment;
import tw.mivetra.easyreader.util.FileManagerUtil;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;
import tw.mivetra.easyreader.util.observer.SharedPreferencesObserver;
import tw.mivetra.easyreader.work.ClearCacheWork;
import tw.mivetra.easyreader.work.UnArchiveWork;

public class MyDownloadFrag extends ActionModeFragment<MyDownloadAdapter, MyDownloadFragVM,
		FragMyDownloadBinding> implements MySearchable, MyNovels {

	/**
	 * Fragment result key for the favorite-category chooser; the class-name prefix keeps it
	 * distinct from keys other fragments might register.
	 */
	private static final String RESULT_KEY_GENERAL = MyDownloadFrag.class.getSimpleName()
			+ "FRAGMENT_RESULT_KEY_GENERAL";

	/**
	 * Event tags are compared with result.getEvent() so that bus results from shared dialog types
	 * reach the right branch; SORT_EVENT leads into ORDER_EVENT.
	 */
	private static final String SORT_EVENT = MyDownloadFrag.class.getSimpleName() + "EV_SORT";
	private static final String ORDER_EVENT = MyDownloadFrag.class.getSimpleName() + "EV_ORDER";
	private static final String REMOVE_EVENT = MyDownloadFrag.class.getSimpleName() + "EV_REMOVE";
	private static final String CHOOSE_FAV_CAT_EVENT = MyDownloadFrag.class.getSimpleName() + "EV_CHOOSE_FAV_CAT";
	private static final String REMOVE_FAVS_EVENT = MyDownloadFrag.class.getSimpleName() + "EV_REMOVE_FAVS";

	/**
	 * Show-cover preference captured in onResume, so onReturnFromPause switches the grid layout
	 * only when the value actually changed while away.
	 */
	private boolean lastPrefValue;
	/**
	 * Latest WorkInfo list from MyDownloadScanWork; it stays null until the first delivery, which
	 * isWorkRunning treats as not running. Only element 0 is ever inspected.
	 */
	private List scanWorkInfos;
	/**
	 * Number of favorite categories from the database observer; while it is zero, favoriting skips
	 * the chooser and uses the default category.
	 */
	private int favCount = 0;

	/**
	 * Set only when the host implements OnIAdListener, and cleared in onDetach.
	 */
	private OnIAdListener adListener;

	/**
	 * Registered as a field initializer because activity-result launchers must be registered
	 * before the fragment is created; results go to handleImportResult.
	 */
	private final ActivityResultLauncher<Intent> archivePicker =registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			this::handleImportResult);

	public MyDownloadFrag() {
	}

	@Override
	protected MyDownloadFragVM createViewModel() {
		return new MyDownloadFragVM(requireActivity().getApplication(), MyDatabase.getInstance(requireContext()),
				MyDatabase.getCacheInstance(requireContext()), SyncHelper.getInstance(getContext()),
				tw.mivetra.easyreader.util.PrefsHelper.getInstance(requireContext()));
	}

	@Override
	protected MyDownloadAdapter createAdapter() {
		return new MyDownloadAdapter(getViewModel(), getViewLifecycleOwner());
	}

	@Override
	protected void onBindingCreated(FragMyDownloadBinding binding) {
		super.onBindingCreated(binding);

		// Binds the view model to the layout's data binding, and lets pull-to-refresh hand off to
		// onRefresh.
		getBinding().setViewModel(getViewModel());

		UiUtils.applyRefreshColors(getRefreshLayout());
		getRefreshLayout().setOnRefreshListener(this::onRefresh);
	}

	@Override
	protected boolean onSetupActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.actionbar_my_download, menu);
		return true;
	}

	@Override
	protected boolean onOtherActionItemClicked(ActionMode mode, MenuItem item) {
		// Removal is refused while a scan runs; otherwise a confirm dialog shows the current
		// selected count, and only a positive answer reaches removeSelected in BusEventListener.
		if (item.getItemId() == R.id.menu_remove) {
			if (isWorkRunning(scanWorkInfos)) {
				UiUtils.showToast(getContext(), R.string.frag_my_download_toast_msg_importing_now_action_later);
				return true;
			}

			String msg = getString(R.string.frag_my_download_confirm_msg_remove_selected_dl_novels,
					getViewModel().getSelectedCount().getValue());
			final ConfirmDialog.Builder builder = new ConfirmDialog.Builder(REMOVE_EVENT);
			builder.setMessage(msg);
			ConfirmDialog.newInstance(builder.build())
					.showWithTag(getParentFragmentManager());
			return true;
		} else if (item.getItemId() == R.id.menu_import) {
			if (isWorkRunning(scanWorkInfos)) {
				UiUtils.showToast(getContext(), R.string.frag_my_download_toast_msg_importing_now_action_later);
				return true;
			}
			// Clears the selection, then falls through to the final return false, so this item is
			// reported as unhandled.
			getViewModel().resetSelected();
		} else if (item.getItemId() == R.id.menu_faved) {
			// The chooser appears only when no default category is set and at least one category
			// exists. It is shown on the child manager so its result reaches onChildResult;
			// otherwise the default category is used at once.
			if (PrefsHelper.getInstance(getContext()).hasNoDefaultFavCat() && favCount >0) {
				FavCatsDialog.newInstance(null, CHOOSE_FAV_CAT_EVENT,
						RESULT_KEY_GENERAL, true).showWithTag(getChildFragmentManager());
			} else {
				addToFavCat(PrefsHelper.getInstance(getContext()).getDefaultFavCat());
			}
			return true;
		} else if (item.getItemId() == R.id.menu_unfaved) {
			confirmUnfavorite();
			return true;
		}
		return false;
	}

	/**
	 * 確認移除最愛, 可選是否連同檔案一併移除
	 */
	private void confirmUnfavorite() {
		// With cache clearing on, asks first, naming the selected count in action mode or 1 for a
		// single item; a positive answer runs deleteSelected(true). Without it,
		// deleteSelected(false) runs with no prompt.
		if (PrefsHelper.getInstance(getContext()).isFavClearCache()) {
			final int num = (getViewModel().isActionMode()) ? getViewModel().getSelectedCount().getValue() : 1;
			String msg = getString(R.string.frag_my_download_confirm_msg_un_fav_selected_items_include_cache, num);
			final ConfirmDialog.Builder builder = new ConfirmDialog.Builder(REMOVE_FAVS_EVENT);
			builder.setMessage(msg);
			ConfirmDialog.newInstance(builder.build()).showWithTag(getChildFragmentManager());
		} else {
			getViewModel().deleteSelected(false);
		}
	}

	@Override
	public void search(String query, boolean closed) {
		// Closing the search leaves the last query in place instead of clearing it.
		if (closed) {
			return;
		}
		getViewModel().setSearchQuery(query);
	}

	@Override
	public boolean isCurrentPage(int position) {
		// Compares with the index passed at creation; search instances carry -1 and so never match
		// a non-negative page position.
		return getViewModel().getMyNovelsIdx() == position;
	}

	@Override
	public void onPageHidden() {
		// 切到別頁時一併取消選取模式
		getViewModel().finishActionMode();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Hosts that do not implement OnIAdListener leave adListener null.
		if (!(context instanceof OnIAdListener)) {
			return;
		}
		adListener = (OnIAdListener) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		adListener = null;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The options menu is enabled only in normal mode, which needs the view model to exist
		// already in onCreate.
		setHasOptionsMenu(getViewModel().isNormalMode());
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main_my_download, menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == R.id.menu_filter) {
			startActivitySafely(this,
					SearchActivity.createIntent(getContext(), 4, null));
			return true;
		} else if (item.getItemId() == R.id.menu_sort) {
			// Opens the sorting choice preselected with the stored value; the pick is carried into
			// the order dialog built in BusEventListener.
			final ChoiceDialog.Builder builder = new ChoiceDialog.Builder(
					SORT_EVENT, getResources().getStringArray(R.array.frag_my_download_options_sorting));
			int value = PrefsHelper.getInstance(getContext()).getDownloadSorting();
			builder.setInitOption(value);
			ChoiceDialog.newInstance(builder.build()).showWithTag(getParentFragmentManager());
			return true;
		} else if (item.getItemId() == R.id.menu_re_import) {
			if (isWorkRunning(scanWorkInfos)) {
				UiUtils.showToast(getContext(), R.string.frag_my_download_toast_msg_importing_now_action_later);
			} else {
				getViewModel().startScan();
			}
			return true;
		} else if (item.getItemId() == R.id.menu_import) {
			// Opens a multi-file picker; if no app can handle it, a toast is shown instead of
			// crashing.
			final Intent intent = FileManagerUtil.openMultipleAppFiles();
			try {
				archivePicker.launch(intent);
			} catch (ActivityNotFoundException e) {
				getViewModel().showToast( R.string.frag_my_download_toast_msg_activity_not_found);
			}
			return true;
		} else if (item.getItemId() == R.id.menu_only_show_downloaded) {
			// Stores the inverse of the current check. The list refresh comes from onPrefChanged,
			// and the check mark is redrawn in onPrepareOptionsMenu.
			PrefsHelper.getInstance(getContext()).setShowDownloadedOnly(!item.isChecked());
			return true;
		} else if (item.getItemId() == R.id.menu_show_empty_folders) {
			PrefsHelper.getInstance(getContext()).setShowEmptyFolders(!item.isChecked());
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		boolean show_is_downloaded_only = PrefsHelper.getInstance(getContext()).isShowDownloadedOnly();
		boolean show_empty_folders = PrefsHelper.getInstance(getContext()).isShowEmptyFolders();
		menu.findItem(R.id.menu_only_show_downloaded).setChecked(show_is_downloaded_only);
		MenuItem item = menu.findItem(R.id.menu_show_empty_folders);
		item.setChecked(show_empty_folders);
		// Showing empty folders is irrelevant while only downloaded items are shown, so that
		// toggle is disabled.
		item.setEnabled(!show_is_downloaded_only);

		// at normal mode
		menu.findItem(R.id.menu_re_import).setVisible(!getViewModel().isActionMode());
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Exactly one of favorite or unfavorite is visible, chosen by whether anything is
		// selected.
		final boolean hasSelection = getViewModel().hasSelection();
		menu.findItem(R.id.menu_faved).setVisible(hasSelection);
		menu.findItem(R.id.menu_unfaved).setVisible(!hasSelection);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		lastPrefValue = PrefsHelper.getInstance(getContext()).isShowCover();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		onLoadMoreHook();

		// Bus listener tied to ON_RESUME of the view lifecycle, so dialog results are handled by
		// the current view.
		getViewLifecycleOwner().getLifecycle().addObserver(
				new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));

		// Preference changes go to onPrefChanged for as long as the view lifecycle lasts.
		getViewLifecycleOwner().getLifecycle().addObserver(new SharedPreferencesObserver(
				PreferenceManager.getDefaultSharedPreferences(requireContext()),
				this::onPrefChanged
		));

		MyDatabase.getInstance(getContext()).favCatDao().observeCount().observe(getViewLifecycleOwner(),
				this::setFavCount);

		getChildFragmentManager().setFragmentResultListener(RESULT_KEY_GENERAL, getViewLifecycleOwner(),
				this::onChildResult);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// A bottom sheet restored along with the view is dismissed rather than left showing.
		final BSDialog dlg = (BSDialog) getChildFragmentManager().findFragmentByTag(BSDialog.TAG);
		if (dlg != null) {
			dlg.dismiss();
		}
	}

	@Override
	protected void onReturnFromPause() {
		super.onReturnFromPause();
		// Example: cover shown at onResume (true), user turns it off elsewhere, and on return
		// false differs, so the grid layout is switched off.
		if (lastPrefValue != (PrefsHelper.getInstance(getContext()).isShowCover())) {
			getViewModel().setGridLayout(
					PrefsHelper.getInstance(getContext()).isShowCover());
		}
	}

	@Override
	protected Bundle getViewModelArgs() {
		return requireArguments();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.frag_my_download;
	}

	private void updateAdapter(List result) {
		getAdapter().setItems(result);
	}

	@Override
	protected void observeViewModel() {
		super.observeViewModel();

		// List data goes to the adapter; a book list with items starts a normal scan, and a scan
		// event starts a forced one.
		getViewModel().getNovelList().observe(getViewLifecycleOwner(),
				this::updateAdapter);

		getViewModel().getOpenNovelEvent().observe(getViewLifecycleOwner(),
				this::openNovel);
		getViewModel().getScanEvent().observe(getViewLifecycleOwner(),
				this::onForceScan);

		getViewModel().getBookList().observe(getViewLifecycleOwner(),
				this::onItemsChanged);

		// A removal event leads to queuing cache cleanup, unless a scan is running.
		getViewModel().getRemovedEvent().observe(getViewLifecycleOwner(),
				this::onClearCache);

		getViewModel().getMenuEvent().observe(getViewLifecycleOwner(),
				this::showBottomSheet);

		getViewModel().getPositionEvent().observe(getViewLifecycleOwner(),
				this::onActionRequested);

		// Scan progress and running state arrive here through WorkManager's WorkInfo observer.
		MyDownloadScanWork.getWorkInfos(getContext()).observe(getViewLifecycleOwner(),
				this::updateScanProgress);

	}

	private void onForceScan(Void v) {
		startScan(true);
	}

	private void setFavCount(Integer count) {
		this.favCount = count.intValue();
	}

	private void addToFavCat(String cat) {
		getViewModel().addToFavorites(cat);
	}

	public static MyDownloadFrag newSearchInstance() {
		return MyDownloadFrag.createWithArgs(-1, true);
	}

	public static MyDownloadFrag newInstance(int idx) {
		return createWithArgs(idx, false);
	}

	/**
	 * Arguments are read back through getViewModelArgs; newSearchInstance uses index -1 with the
	 * search flag set.
	 */
	private static MyDownloadFrag createWithArgs(int idx, boolean isSearch) {
		MyDownloadFrag frag = new MyDownloadFrag();
		Bundle b = new Bundle();
		b.putInt("tw.mivetra.easyreader.args.EXTRA_MY_NOVELS_IDX", idx);
		b.putBoolean("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH", isSearch);
		frag.setArguments(b);
		return frag;
	}

	@SuppressWarnings("unused")
	private class BusEventListener {

		@SuppressWarnings("unused")
		@Subscribe
		public void onEvent(ChoiceDialog.Result result) {
			// The sort choice is packed into the order dialog's data bundle, because the order
			// result arrives as a separate bus event.
			if (SORT_EVENT.equals(result.getEvent())) {
				int sort = result.getChoice();
				final ChoiceDialog.Builder builder = new ChoiceDialog.Builder(ORDER_EVENT,
						getResources().getStringArray(R.array.label_options_sorting_order));
				int order = PrefsHelper.getInstance(getContext()).getDownloadOrder();
				builder.setInitOption(order);
				Bundle b = new Bundle();
				b.putInt("tw.mivetra.easyreader.args.EXTRA_OPTION_SORT", sort);
				builder.setData(b);
				ChoiceDialog.newInstance(builder.build()).showWithTag(getParentFragmentManager());
			} else if (ORDER_EVENT.equals(result.getEvent())) {
				Bundle b = (Bundle) result.getUserObj();
				int sort = b.getInt("tw.mivetra.easyreader.args.EXTRA_OPTION_SORT");
				int order = result.getChoice();
				// Saves and reloads only on a real change. Example: stored sort 0, order 1;
				// picking 0 and 1 does nothing, while picking 0 and 0 saves and calls reloadAll.
				if (sort != PrefsHelper.getInstance(getContext()).getDownloadSorting() ||
						order != PrefsHelper.getInstance(getContext()).getDownloadOrder()) {
					PrefsHelper.getInstance(getContext()).setDownloadSort(sort, order);
					getViewModel().reloadAll();
				}
			}
		}

		@Subscribe
		public void onEvent(ConfirmDialog.Result result) {
			// Each confirmation acts only on a positive answer; a negative answer dismisses with
			// no change.
			if (REMOVE_EVENT.equals(result.getEvent())) {
				if (result.isPositive()) {
					getViewModel().removeSelected();
				}
			} else if (REMOVE_FAVS_EVENT.equals(result.getEvent())) {
				if (result.isPositive()) {
					getViewModel().deleteSelected(true);
				}
			}
		}

		@Subscribe
		public void onEvent(IAdDismissEvent event) {
			// Carries the novel intent held back while an ad was shown, so the novel opens after
			// the ad is dismissed.
			startActivitySafely(MyDownloadFrag.this,(Intent) event.getUserObj());
		}
	}

	private void updateScanProgress(List workInfos) {

		// Both states are computed before scanWorkInfos is overwritten. Example: the old value is
		// null (not running) and the new first entry is RUNNING, so select mode is switched on;
		// when it later finishes, it is switched off.
		boolean wasRunningBefore = isWorkRunning(this.scanWorkInfos);
		boolean isRunningNow = isWorkRunning(workInfos);
		this.scanWorkInfos = workInfos;

		// toggle actionMode
		if (wasRunningBefore != isRunningNow) {
			getViewModel().setSelectMode(isRunningNow);
		}

		if (!isRunningNow) {
			return;
		}

		// Reads progress from the first WorkInfo. With max 0 the bar stays indeterminate as set in
		// startScan; with max 20 and cur 5 it shows 5 of 20.
		final Data progress = ((WorkInfo) workInfos.get(0)).getProgress();
		int max = progress.getInt("tw.mivetra.easyreader.args.EXTRA_WORK_MAX", 0);
		int cur = progress.getInt("tw.mivetra.easyreader.args.EXTRA_WORK_PROGRESS", 0);

		if (max > 0) {
			getBinding().progressBar.setIndeterminate(false);
			getBinding().progressBar.setMax(max);
			getBinding().progressBar.setProgress(cur);
		}

	}

	private boolean isWorkRunning(List workInfos) {
		// Running means a non-empty list whose first entry is in a non-finished state; null or
		// empty counts as idle.
		return workInfos != null && !workInfos.isEmpty()
				&& !((WorkInfo) workInfos.get(0)).getState().isFinished();
	}

	private void showBottomSheet(DLNovelData data) {
		final BSDialog dlg = MyDownloadBSDialog.newInstance(data);
		dlg.show(getChildFragmentManager(), BSDialog.TAG);
	}

	private void onActionRequested(Integer action) {
		// Action 1 deletes the selected novel unless a scan runs; action 3 toggles favorite,
		// reusing the same category rules as the action-mode menu.
		final DLNovelData data = getViewModel().getSelectedNovel();

		if (action == 1) {
			if (isWorkRunning(scanWorkInfos)) {
				UiUtils.showToast(getContext(), R.string.frag_my_download_toast_msg_importing_now_action_later);
			} else {
				getViewModel().deleteNovel(data);
			}
		} else if (action == 3) {
			if (data.isFav()) {
				confirmUnfavorite();
			} else {
				if (PrefsHelper.getInstance(getContext()).hasNoDefaultFavCat() && favCount > 0) {
					FavCatsDialog.newInstance(null, CHOOSE_FAV_CAT_EVENT,
							RESULT_KEY_GENERAL, true).showWithTag(getChildFragmentManager());
				} else {
					addToFavCat(PrefsHelper.getInstance(getContext()).getDefaultFavCat());
				}
			}
		}

	}

	private void openNovel(DLNovelData data) {
		Intent intent = WebNovelActivity.createIntent(getContext(), data.host, data.name, data.url, false);
		// When tryShowAd returns true, the intent waits for the IAdDismissEvent handler; otherwise
		// it starts immediately.
		if (!adListener.tryShowAd(intent)) {
			startActivitySafely(this,intent);
		}
	}

	private void onItemsChanged(List list) {
		// A null or empty list starts no scan.
		if (list != null && list.size() > 0) {
			startScan(false);
		}
	}

	private void onPrefChanged(String key) {
		// Only these two keys refresh the list; other preference changes are ignored.
		switch (key) {
			case "prefs_show_downloaded_only":
			case "pref_show_empty_folders":
				getViewModel().refreshNovels();
				break;
			default:
		}
	}

	private void onClearCache(Void v) {
		if (isWorkRunning(scanWorkInfos)) {
			UiUtils.showToast(getContext(), R.string.frag_my_download_toast_msg_importing_now_action_later);
		} else {
			ClearCacheWork.enqueue(requireContext());
		}
	}

	private void startScan(boolean force) {
		// Prevents queuing a second scan while one runs; the bar stays indeterminate until
		// updateScanProgress receives a positive max.
		if (!isWorkRunning(scanWorkInfos)) {
			getBinding().progressBar.setIndeterminate(true);
			MyDownloadScanWork.enqueue(getContext(), force);
		}
	}

	/**
	 * Runs the database update on the app executor rather than the caller's thread; the context is
	 * held only for that task.
	 */
	public static void saveInBackground(Context ctx,
										String bookId,
										String chapterId,
										String epubName) {

		final Context context = ctx;
		NovelApp.getExecutor().execute(() -> {
			saveDownloadRecord(context, bookId, chapterId, epubName);
		});
	}

	private static void saveDownloadRecord(Context ctx,
												   String bookId,
												   String chapterId,
												   String epubName) {
		// Rebuilds the chapter file path from the current download folder and stamps the current
		// time on the download row whose url matches it.
		String file = IOUtils.getChapterFileName(ctx,
				tw.mivetra.easyreader.util.PrefsHelper.getInstance(ctx).getDownloadFolder(), bookId, chapterId, epubName);
		MyDatabase.getInstance(ctx).dlNovelDao().updateTimestampByUrl(file, TimeUtils.getCurrentTimeMillis());
	}

	public static void startActivitySafely(Fragment fragment, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
		// A null intent is ignored, so callers passing a missing ad payload launch nothing.
		if (intent == null) return;
		fragment.startActivity(intent);
	}

	private void onChildResult(final String requestKey, final Bundle result) {
		// Only the favorite-category event is handled; its category id goes to addToFavCat.
		final String event = result.getString("tw.mivetra.easyreader.args.BUNDLE_EVENT");
		if (CHOOSE_FAV_CAT_EVENT.equals(event)) {
			final String cat = result.getString("tw.mivetra.easyreader.args.BUNDLE_FAV_CAT_ID");
			addToFavCat(cat);
		}
	}

	/**
	 * A single pick arrives as getData and several as ClipData. A single unknown path or a wrong
	 * extension shows a toast, while in a multiple pick such files are skipped silently.
	 */
	private void handleImportResult(ActivityResult res) {
		if (res.getResultCode() == Activity.RESULT_OK) {
			final Context ctx = requireContext();
			final Uri uri = res.getData().getData();
			final List unarchiveList = new ArrayList();
			final ClipData clipData = res.getData().getClipData();
			if (clipData == null) {
				final DocumentFile df = DocumentFile.fromSingleUri(requireContext(), uri);
				final String fullPath = FileUtils.getFullPathFromUri(getContext(), df.getUri(), false, false);
				if (fullPath == null) {
					UiUtils.showToast(getContext(), R.string.frag_my_download_toast_msg_filename_unknown);
				} else {
					// Lower-casing with Locale.US makes the check case-insensitive, so
					// "Book.ARCHIVE" passes.
					if (fullPath.toLowerCase(Locale.US).endsWith(".archive")) {
						File file = new File(fullPath);
						unarchiveList.add(new UnArchiveWork.UnArchiveData(file.getName(), df.getUri()));
					} else {
						UiUtils.showToastText(getContext(), getString(R.string.frag_my_download_toast_msg_invalid_archive_file_arg,
								".archive"));
					}
				}
			} else {
				int count = clipData.getItemCount();
				for (int i = 0; i < count; i++) {
					ClipData.Item item = clipData.getItemAt(i);
					final String fullPath =
							FileUtils.getFullPathFromUri(ctx, item.getUri(), false, false);
					if (fullPath != null) {
						if (!fullPath.toLowerCase(Locale.US).endsWith(".archive")) {
							continue;
						}
						File file = new File(fullPath);
						// The name comes from the resolved path, but the work receives the picker
						// URI for access. Example: three picked, two ending in .archive, so two
						// entries are queued.
						unarchiveList.add(new UnArchiveWork.UnArchiveData(file.getName(), item.getUri()));
					}
				}
			}

			if (unarchiveList.size() > 0) {
				// More than 50 archives queues nothing and only shows the limit; from 1 to 50 they
				// are queued as one batch.
				if (unarchiveList.size() > 50) {
					UiUtils.showToastText(getContext(), getString(R.string.frag_my_download_toast_msg_max_import_archive_files_arg,
							50));
				} else {
					UnArchiveWork.enqueue(getContext(), unarchiveList);
				}
			}

		}

	}

	private void onRefresh() {
		// The swipe spinner is stopped at once; scan progress shows in the progress bar instead.
		getRefreshLayout().setRefreshing(false);
		getViewModel().onScanStart();
	}
	 
}
