/*
 * Shows the user's locally stored novels through a BookshelfViewModel and turns the view model's
 * events into dialogs, toasts, snackbars, file pickers and reader activities. Dialog answers come
 * back over an Otto bus to the inner listener, which is attached to the view lifecycle and
 * compares each result's event key before calling a view model action. Results from the three
 * activity launchers are forwarded to the view model's onActivityResult with fixed request codes.
 * The static factories build the argument bundle that createViewModel hands to the view model, so
 * arguments must be set before the view model is first requested.
 */
package tw.mivetra.easyreader.ui.mynovels.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.otto.Subscribe;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.LocalNovel;
import tw.mivetra.easyreader.data.LocalNovelLog;
import tw.mivetra.easyreader.databinding.FragBookshelfBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.service.OnlineDownloadService;
import tw.mivetra.easyreader.ui.MySearchable;
import tw.mivetra.easyreader.ui.OnIAdListener;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.ui.mynovels.MyNovels;
import tw.mivetra.easyreader.ui.novel.epub.EPubActivity;
import tw.mivetra.easyreader.ui.novel.txt.PagedTxtNovelActivity;
import tw.mivetra.easyreader.ui.novel.txt.TxtNovelActivity;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.dialog.EditDialog;
import tw.mivetra.easyreader.ui.widget.ActionModeFragOld;
import tw.mivetra.easyreader.util.FileManangerUtil;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;

public class BookshelfFrag extends ActionModeFragOld<BookshelfViewModel, FragBookshelfBinding>
		implements MySearchable, MyNovels {

	private final static String TAG = BookshelfFrag.class.getSimpleName();

	/**
	 * Event keys are prefixed with TAG so that results posted on the shared bus can be told apart.
	 * Each dialog is created with one of these keys, and the listener matches the returned result
	 * against it.
	 */
	static final String sortEvent = TAG + "EV_SORT";
	static final String orderEvent = TAG + "EV_ORDER";
	static final String importEvent = TAG + "EV_IMPORT";
	static final String removeEvent = TAG + "EV_REMOVE";
	static final String clearReadlogsEvent = TAG + "EV_CLEAR_READLOGS";
	static final String clearImportedNovelsEvent = TAG + "EV_CLEAR_IMPORTED_NOVELS";
	static final String clearSelectedReadlogsEvent = TAG + "EV_CLEAR_SELECTED_READLOGS";
	static final String clearSelectedImportedNovelsEvent = TAG + "EV_CLEAR_SELECTED_IMPORTED_NOVELS";
	static final String onlineImportEvent = TAG + "EV_ONLINE_IMPORT";
	static final String deeplinkEvent = TAG + "EV_DEEPLINK";

	/**
	 * A null bundle from the view model's event is ignored, so an empty emission opens no dialog.
	 */
	private void showChoiceDialog(Bundle args) {
		if (args == null) {
			return;
		}

		ChoiceDialog.newInstance(args).showDialog(getParentFragmentManager());
	}

	private void showConfirmDialog(Bundle args) {
		if (args == null) {
			return;
		}
		ConfirmDialog.newInstance(args).showDialog(getParentFragmentManager());
	}

	/**
	 * Null messages are skipped. Snackbars below have no such check and pass the message straight
	 * to UiUtils.
	 */
	private void showToast(String msg) {
		if (msg == null) {
			return;
		}
		UiUtils.showToast(getContext(), msg);
	}

	private void showSnackbar(String msg) {
		UiUtils.showSnackbar(getView(), msg);
	}

	private void bindRecyclerView() {
		BookshelfAdapter adapter = new BookshelfAdapter(getViewModel());
		binding.setAdapter(adapter);
	}

	/**
	 * The framework recreates fragments through this no-argument constructor, so all state has to
	 * travel in the arguments bundle the factories set.
	 */
	public BookshelfFrag() {

	}

	/**
	 * Each handler runs an if/else chain on the result's event string. A result whose key matches
	 * none of these constants is ignored, so dialogs from other screens on the same bus do nothing
	 * here.
	 */
	private class BusEventListener {

		@Subscribe
		public void onEvent(ChoiceDialog.Result r) {
			if (sortEvent.equals(r.getEvent())) {
				getViewModel().setSortBy(r.getSelectedIndex());
			} else if (orderEvent.equals(r.getEvent())) {
				getViewModel().setOrder(r.getSelectedIndex());
			} else if (importEvent.equals(r.getEvent())) {
				// Index 0 of the import choice imports files, and any other index imports a
				// folder.
				if (r.getSelectedIndex() == 0) {
					getViewModel().importFiles();
				} else {
					getViewModel().importFolder();
				}
			}
		}

		@Subscribe
		public void onEvent(ConfirmDialog.Result r) {
			if (removeEvent.equals(r.getEvent())) {
				if (r.isPositive()) {
					getViewModel().doRemove();
				}
			} else if (clearReadlogsEvent.equals(r.getEvent())) {
				if (r.isPositive()) {
					getViewModel().doClearReadLogs();
				}
			} else if (clearImportedNovelsEvent.equals(r.getEvent())) {
				if (r.isPositive()) {
					getViewModel().doClearImportedNovels();
				}
			} else if (clearSelectedReadlogsEvent.equals(r.getEvent())) {
				if (r.isPositive()) {
					getViewModel().doClearSelectedReadLogs();
				}
			} else if (clearSelectedImportedNovelsEvent.equals(r.getEvent())) {
				if (r.isPositive()) {
					getViewModel().doClearSelectedImportedNovels();
				}
			} else if (onlineImportEvent.equals(r.getEvent())) {
				// The user object must be a Bundle carrying BUNDLE_URL, otherwise the cast or
				// lookup fails. A positive answer downloads from the URL that PluginsHelper
				// derives from the deeplink. A negative answer still downloads, but from the raw
				// deeplink. Both downloads go into the view model's current path.
				Bundle args = (Bundle) r.getUserObj();
				String deeplink = args.getString("BUNDLE_URL");
				String path = getViewModel().getPath();
				if (r.isPositive()) {
					PluginsHelper ph = PluginsHelper.getInstance(getContext());
					String url2 = ph.getDownloadTxtUrl(deeplink, true);
					OnlineDownloadService.startDownload(getContext(), url2, path);
				} else {
					OnlineDownloadService.startDownload(getContext(), deeplink, path);
				}

			}
		}

		@Subscribe
		public void onEvent(EditDialog.Result r) {
			if (deeplinkEvent.equals(r.getEvent())) {
				getViewModel().importFromUrl(r.getText());
			}
		}
	}

	/**
	 * Launchers are created at field initialisation because AndroidX requires
	 * registerForActivityResult to be called before the fragment reaches the CREATED state.
	 */
	private final ActivityResultLauncher<Intent> openFileLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), this::onOpenFileResult);

	private final ActivityResultLauncher<Intent> importFileLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), this::onImportFileResult);

	private final ActivityResultLauncher<Intent> readerLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), this::onReaderResult);

	/**
	 * The unused Void parameter lets this method serve as the observer of a Void-typed pick event.
	 */
	private void launchImportFileManager(Void v) {
		Intent i = FileManangerUtil.createImportIntent();
		importFileLauncher.launch(i);
	}

	private void launchOpenFileManager(Void v) {
		Intent i = FileManangerUtil.createOpenIntent();
		openFileLauncher.launch(i);
	}

	/**
	 * Every observer is bound to the view lifecycle owner, so it is removed when the view is
	 * destroyed and added again on the next onViewCreated without duplicates.
	 */
	private void observeViewModel() {
		BookshelfViewModel vm = getViewModel();

		vm.getNovels().observe(getViewLifecycleOwner(), this::updateList);
		vm.getChoiceEvent().observe(getViewLifecycleOwner(), this::showChoiceDialog);
		vm.getConfirmDialogEvent().observe(getViewLifecycleOwner(), this::showConfirmDialog);
		vm.getMessageEvent().observe(getViewLifecycleOwner(), this::showToast);
		vm.getSnackbarMessage().observeMessage(getViewLifecycleOwner(), this::showSnackbar);
		vm.getFilePickEvent().observe(getViewLifecycleOwner(), this::launchImportFileManager);
		vm.getFolderPickEvent().observe(getViewLifecycleOwner(), this::launchOpenFileManager);
		vm.getEpubOpenEvent().observe(getViewLifecycleOwner(), this::openEPubLog);
		vm.getLargeTxtOpenEvent().observe(getViewLifecycleOwner(), this::openPagedTxtLog);
		vm.getTxtOpenEvent().observe(getViewLifecycleOwner(), this::openTxtLog);
		// A lambda is used here instead of a method reference because openNovelLog also needs the
		// view model to check the browsing state.
		vm.getFolderOpenEvent().observe(getViewLifecycleOwner(), log -> openNovelLog(vm, log));
	}

	/**
	 * Request codes identify the source for the shared view model handler: 1002 for open-folder,
	 * 1001 for import-file and 1003 for a reader returning.
	 */
	private void onOpenFileResult(ActivityResult result) {
		getViewModel().onActivityResult(1002, result.getResultCode(), result.getData());
	}

	private void onImportFileResult(ActivityResult result) {
		getViewModel().onActivityResult(1001, result.getResultCode(), result.getData());
	}

	private void onReaderResult(ActivityResult result) {
		getViewModel().onActivityResult(1003, result.getResultCode(), result.getData());
	}

	private void openEPubLog(LocalNovelLog log) {
		if (log == null) {
			return;
		}

		// Novels in the root get a null folder extra, so the reader sees no folder instead of the
		// root's name.
		String folder = log.isInRoot() ? null : log.folder;

		Intent i = new Intent(getContext(), EPubActivity.class);
		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_NAME", log.name);
		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_FOLDER", folder);
		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_PATH", log.path);
		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_DEEP_LINK", false);
		readerLauncher.launch(i);

		// An ad is requested only after the reader is launched, only when the preference allows
		// it, and only when the host activity implements OnIAdListener.
		if (PrefsUtils.isAdEnabled(getContext())) {
			if (adListener != null) {
				adListener.showAd();
			}
		}
	}

	private void openPagedTxtLog(LocalNovelLog log) {
		if (log == null) {
			return;
		}

		String folder = log.isInRoot() ? null : log.folder;

		Intent i = new Intent(getContext(), PagedTxtNovelActivity.class);
		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_NAME", log.name);
		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_FOLDER", folder);
		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_PATH", log.path);
		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_DEEP_LINK", false);
		readerLauncher.launch(i);

		if (PrefsUtils.isAdEnabled(getContext())) {
			if (adListener != null) {
				adListener.showAd();
			}
		}
	}

	private void openTxtLog(LocalNovelLog log) {
		if (log == null) {
			return;
		}

		String folder = log.isInRoot() ? null : log.folder;

		Intent i = new Intent(getContext(), TxtNovelActivity.class);
		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_NAME", log.name);
		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_FOLDER", folder);
		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_PATH", log.path);
		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_DEEP_LINK", false);
		readerLauncher.launch(i);

		if (PrefsUtils.isAdEnabled(getContext())) {
			if (adListener != null) {
				adListener.showAd();
			}
		}
	}

	/**
	 * Stores the tab index and marks the instance as not a search, which onCreate uses to show the
	 * options menu.
	 */
	public static BookshelfFrag newInstance(int idx) {
		BookshelfFrag f = new BookshelfFrag();
		Bundle bundle = new Bundle();
		bundle.putInt("ARGUMENT_MY_NOVELS_IDX", idx);
		bundle.putBoolean("ARGUMENT_IS_SEARCH", false);
		f.setArguments(bundle);
		return f;
	}

	public static BookshelfFrag newSearchInstance(Bundle filters) {
		BookshelfFrag f = new BookshelfFrag();
		Bundle bundle = new Bundle();
		if (filters != null) {
			bundle.putAll(filters);
		}
		// The search flag is put after the filters are copied, so it overrides any
		// ARGUMENT_IS_SEARCH value inside the filters.
		bundle.putBoolean("ARGUMENT_IS_SEARCH", true);
		f.setArguments(bundle);
		return f;
	}

	/**
	 * Used for nested folder views. It sets no search flag and marks the fragment as opened from
	 * an activity.
	 */
	public static BookshelfFrag newPathInstance(String path) {
		BookshelfFrag f = new BookshelfFrag();
		Bundle bundle = new Bundle();
		bundle.putString("ARGUMENT_PATH", path);
		bundle.putBoolean("ARGUMENT_FROM_ACTIVITY", true);
		f.setArguments(bundle);
		return f;
	}

	// Pull-to-refresh hides the spinner right away and lets the view model reload.
	public static void bindRefreshListener(SwipeRefreshLayout layout, BookshelfViewModel vm) {
		layout.setOnRefreshListener(() -> {
			layout.setRefreshing(false);
			vm.onSwipeRefresh();
		});
	}

	/**
	 * The adapter comes from the binding, so initViews must run bindRecyclerView before the first
	 * list emission arrives.
	 */
	private void updateList(List novels) {
		binding.getAdapter().setItems(novels);
	}

	private void openNovel(LocalNovel novel) {
		String path = novel.path;
		Intent i = BookshelfActivity.newIntent(getContext(), path);
		startActivity(i);
	}

	/**
	 * While the user is browsing folders, a selected entry opens a new path fragment in place of
	 * this one and adds it to the back stack, so Back returns to the parent folder. Otherwise the
	 * entry opens in a separate BookshelfActivity.
	 */
	private void openNovelLog(BookshelfViewModel vm, LocalNovelLog log) {
		if (log == null) {
			return;
		}

		if (vm.isBrowsingFolder()) {
			BookshelfFrag f = newPathInstance(log.path);
			getParentFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, f).addToBackStack(null).commit();
		} else {
			openNovel(log);
		}
	}

	private void openSearch() {
		Bundle extras = new Bundle();
		// createViewModel goes through ViewModelProvider, which returns the instance already
		// stored for this fragment. The path therefore comes from the current view model.
		extras.putString("ARGUMENT_PATH", createViewModel().getPath());
		Intent i = SearchActivity.newIntent(getContext(), 3, extras);
		startActivity(i);
	}

	private OnIAdListener adListener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The ad listener is set only when the host implements the interface and is cleared in
		// onDetach, so ad calls never reach a detached activity.
		if (context instanceof OnIAdListener) {
			adListener = (OnIAdListener)context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Search instances get no options menu. Calling getViewModel here means the arguments must
		// already be set when onCreate runs.
		setHasOptionsMenu(!getViewModel().isSearch());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_bookshelf, menu);

		// Importing is hidden while browsing a folder and shown otherwise.
		UiUtils.setMenuItemVisible(menu, R.id.menu_import, !getViewModel().isBrowsingFolder());
	}

	@Override
	public void onDetach() {
		super.onDetach();
		adListener = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_filter) {
			openSearch();
			return true;
		}

		if (id == R.id.menu_sort) {
			getViewModel().sort();
			return true;
		}

		if (id == R.id.menu_import) {
			getViewModel().importNovels();
			return true;
		}

		// Opens a URL prompt tagged with deeplinkEvent that rejects empty input. Its text reaches
		// the listener's EditDialog handler, which passes it to importFromUrl.
		if (id == R.id.menu_import_online) {
			EditDialog.Builder b = new EditDialog.Builder(deeplinkEvent);
			b.setHint(getString(R.string.label_hint_url)).setAllowEmpty(false);
			EditDialog.newInstance(b.build()).showDialog(getParentFragmentManager());
			return true;
		}

		if (id == R.id.menu_clear_readlog) {
			getViewModel().clearReadLogs();
			return true;
		}

		if (id == R.id.menu_clear_import_novels) {
			getViewModel().clearImportedNovels();
			return true;
		}
		// Returning false lets the host or other fragments handle items this menu does not own.
		return false;
	}

	@Override
	public void refresh() {
		getViewModel().refresh();
	}

	@Override
	public boolean onItemSelected(int idx) {
		return getViewModel().handleItemSelected(idx);
	}

	private void setupRefreshColors() {
		binding.swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_bright,
				android.R.color.holo_orange_light, android.R.color.holo_green_light);
	}

	@Override
	protected BookshelfViewModel createViewModel() {
		// requireArguments throws if no bundle was set, so the fragment must be built through one
		// of the static factories.
		BookshelfViewModel vm = new BookshelfViewModel(getContext(), requireArguments());
		return new ViewModelProvider(this, new ViewModelProviderFactory(vm)).get(BookshelfViewModel.class);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A new listener is attached for each view, and the lifecycle event passed to the observer
		// controls when it joins the bus.
		getViewLifecycleOwner().getLifecycle()
				.addObserver(new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));

		binding.setViewModel(getViewModel());

		setupRefreshColors();

		observeViewModel();

		// custom title
		BookshelfViewModel vm = getViewModel();
		// The activity title changes only when the view model reports a custom title, and the
		// host's title is kept otherwise.
		if (vm.hasCustomTitle()) {
			getActivity().setTitle(vm.getTitle());
		}
	}

	@Override
	protected void onResumeAfterPause() {
		super.onResumeAfterPause();
		// The view model is notified only when the fragment resumes after a pause, not on its
		// first resume.
		getViewModel().onResumed();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.frag_bookshelf;
	}

	@Override
	public void onSearch(String text, boolean callSvc) {
		getViewModel().search(text, callSvc);
	}

	@Override
	protected boolean handleMenuItem(ActionMode actionMode, MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == R.id.menu_delete) {
			getViewModel().removeSelected();
			return true;
		}

		// Unlike the options-menu item with the same id, this action-mode item clears read logs
		// only for the selected entries.
		if (itemId == R.id.menu_clear_readlog) {
			getViewModel().clearSelectedReadLogs();
			return true;
		}

		if (itemId == R.id.menu_remove_from_import) {
			getViewModel().removeSelectedFromImport();
			return true;
		}

		return false;
	}

	@Override
	protected void inflateActionMenu(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.actionbar_bookshelf, menu);
	}

	@Override
	protected void initViews() {
		// The adapter wraps the view model so that item actions can call back into it.
		bindRecyclerView();
	}
}
