/*
 * Shows a bookshelf list of local novels for one pager page, a search screen, or a single folder,
 * with the list and all actions run through BookshelfFragVM. Menu and action-mode items open
 * dialogs, and their results come back as bus events to the inner BusEventListener, which matches
 * each one by its event key. Three result launchers created in the constructor handle a picked
 * folder, picked files and a reader's return, turning the picks into LocalNovel records for the
 * view model. Opening a novel picks an EPUB, paged-text or plain-text reader from the file type
 * and size, and may show an ad first. LiveData events from the view model drive the list, opening,
 * import prompts and deletion.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.Lifecycle;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.LocalNovel;
import tw.mivetra.easyreader.data.LocalNovelLog;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.FragBookshelfBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.MySearchable;
import tw.mivetra.easyreader.ui.OnIAdListener;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.ui.novel.EPubActivity;
import tw.mivetra.easyreader.ui.novel.PagedTxtNovelActivity;
import tw.mivetra.easyreader.ui.novel.TxtNovelActivity;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.dialog.EditDialog;
import tw.mivetra.easyreader.ui.share.event.IAdDismissEvent;
import tw.mivetra.easyreader.ui.share.fragment.ActionModeFragment;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.EPubUtils;
import tw.mivetra.easyreader.util.FileManagerUtil;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

/**
 * Implements MyNovels and MySearchable so a host can ask whether it is the current page and send
 * it search text.
 */
public class BookshelfFrag
		extends ActionModeFragment<BookshelfAdapter, BookshelfFragVM, FragBookshelfBinding>
		implements MySearchable, MyNovels {

	static final String TAG = BookshelfFrag.class.getSimpleName();

	/**
	 * Each key is prefixed with TAG and given to one dialog; the listener compares
	 * result.getEvent() with it, so results of dialogs opened elsewhere are ignored here.
	 */
	private static final String EVENT_SORT = TAG + "EV_SORT";
	private static final String EVENT_ORDER = TAG + "EV_ORDER";
	private static final String EVENT_IMPORT = TAG + "EV_IMPORT";
	private static final String EVENT_REMOVE = TAG + "EV_REMOVE";
	private static final String EVENT_CLEAR_READLOGS = TAG + "EV_CLEAR_READLOGS";
	private static final String EVENT_CLEAR_IMPORTED_NOVELS = TAG + "EV_CLEAR_IMPORTED_NOVELS";
	private static final String EVENT_CLEAR_SELECTED_READLOGS = TAG + "EV_CLEAR_SELECTED_READLOGS";
	private static final String EVENT_CLEAR_SELECTED_IMPORTED_NOVELS = TAG + "EV_CLEAR_SELECTED_IMPORTED_NOVELS";
	private static final String EVENT_ONLINE_IMPORT = TAG + "EV_ONLINE_IMPORT";
	private static final String EVENT_DEEPLINK = TAG + "EV_DEEPLINK";

	/**
	 * Set in onAttach only when the host context implements OnIAdListener, and cleared in
	 * onDetach.
	 */
	private OnIAdListener adListener;


	/**
	 * Registered in the constructor because result launchers have to be registered before the
	 * fragment is created; each one sends its result to a single handler below.
	 */
	private final ActivityResultLauncher folderPickerLauncher;
	private final ActivityResultLauncher filePickerLauncher;
	private final ActivityResultLauncher readerLauncher;

	public BookshelfFrag() {
		folderPickerLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				this::handleFolderResult
		);
		filePickerLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				this::handleFilePickerResult
		);
		readerLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				this::handleTxtUrlResult
		);
	}

	/**
	 * The choice comes back as a ChoiceDialog.Result with EVENT_IMPORT: choice 0 opens the folder
	 * picker and any other choice opens the file picker.
	 */
	private void showImportOptions() {
		String[] options = getResources().getStringArray(R.array.frag_bookshelf_options_import);
		ChoiceDialog.Builder builder = new ChoiceDialog.Builder(EVENT_IMPORT, options);
		ChoiceDialog dlg = ChoiceDialog.newInstance(builder.build());
		dlg.showWithTag(getParentFragmentManager());
	}

	/**
	 * Does nothing unless the picker returned RESULT_OK; the result data is then used without a
	 * null check.
	 */
	private void handleFolderResult(ActivityResult result) {
		if (result.getResultCode() != Activity.RESULT_OK) {
			return;
		}

		Context ctx = requireContext();

		Intent data = result.getData();
		Uri uri = data.getData();
		DocumentFile tree = DocumentFile.fromTreeUri(ctx, uri);

		ContentResolver resolver = ctx.getContentResolver();

		String parentFolderPath = FileUtils.getFullPathFromUri(ctx, tree.getUri(), true, false);

		// If the tree uri cannot be turned into a path, only a toast is shown and no permission is
		// kept.
		if (parentFolderPath == null) {
			UiUtils.showToast(ctx, R.string.frag_bookshelf_toast_msg_unexpected_error);
		} else {
			// Keeps read and write access to the picked tree across restarts before the view model
			// imports text files from its path.
			resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			getViewModel().importTxt(parentFolderPath);
		}
	}

	/**
	 * A single pick arrives as the data uri with null ClipData, and a multiple pick arrives as
	 * ClipData items. Each accepted file gets folder "x", a name ending in .txt or .epub, the
	 * current time as its timestamp, and a lasting read permission on its uri.
	 */
	private void handleFilePickerResult(ActivityResult result) {
		if (result.getResultCode() != Activity.RESULT_OK) {
			return;
		}

		Context ctx = requireContext();

		Intent data = result.getData();
		Uri uri = data.getData();
		ContentResolver resolver = ctx.getContentResolver();
		List<LocalNovel> novels = new ArrayList<>();

		DocumentFile doc;
		String path;

		ClipData clipData = result.getData().getClipData();

		if (clipData == null) {
			LocalNovel ln = new LocalNovel();
			ln.folder = "x";
			ln.name = null;

			doc = DocumentFile.fromSingleUri(ctx, uri);

			path = FileUtils.getFullPathFromUri(ctx, doc.getUri(), false, false);
			// When the uri has no local path, a content uri is stored as the provider name, a bar,
			// and the full uri string; IOUtils.isPairedUri and getUriFromPair unpack this pair
			// when the novel is opened.
			if (path == null) {
				// fall back to provider name and display name if failed to convert content uri to local path name
				if (FileUtils.isContentUri(doc.getUri().toString(), false)) {
					ln.path = FileUtils.cloudProviderName(doc.getUri()) + "|" + doc.getUri();
					ln.name = FileUtils.getDisplayName(ctx, doc.getUri());
				}
			} else {
				ln.path = path;
				File f = new File(ln.path);
				ln.name = f.getName();
			}

			// The extension is checked in Locale.US lower case, so "BOOK.TXT" is accepted. The
			// name stays null for a uri that has no path and is not a content uri, and the file is
			// then rejected.
			if (ln.name != null && (ln.name.toLowerCase(Locale.US).endsWith(".txt") || ln.name.toLowerCase(Locale.US).endsWith(".epub"))) {
				ln.timestamp = TimeUtils.getCurrentTimeMillis();

				novels.add(ln);

				resolver.takePersistableUriPermission(doc.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				// Returning here skips importNovels, so a rejected single pick imports nothing.
				UiUtils.showToast(ctx, R.string.frag_bookshelf_toast_msg_unexpected_error);
				return;
			}
		} else {
			// Rejected items are counted instead of stopping the loop: if 5 files are picked and 2
			// are not .txt or .epub, 3 are imported and the toast reports 2.
			int count = clipData.getItemCount();
			int countFail = 0;

			for (int i = 0; i < count; i++) {
				ClipData.Item item = clipData.getItemAt(i);

				LocalNovel ln = new LocalNovelLog();
				ln.folder = "x";
				ln.name = null;

				path = FileUtils.getFullPathFromUri(ctx, item.getUri(), false, false);
				if (path == null) {
					// fall back to provider name and display name if failed to convert content uri to local path name
					if (FileUtils.isContentUri(item.getUri().toString(), false)) {
						ln.path = FileUtils.cloudProviderName(item.getUri()) + "|" + item.getUri();
						ln.name = FileUtils.getDisplayName(ctx, item.getUri());
					}
				} else {
					ln.path = path;
					File f = new File(ln.path);
					ln.name = f.getName();
				}

				if (ln.name != null && (ln.name.toLowerCase(Locale.US).endsWith(".txt") || ln.name.toLowerCase(Locale.US).endsWith(".epub"))) {
					ln.timestamp = TimeUtils.getCurrentTimeMillis();
					novels.add(ln);

					resolver.takePersistableUriPermission(item.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else {
					countFail++;
				}
			}

			if (countFail > 0) {
				String s = getString(R.string.frag_bookshelf_toast_msg_failed_to_import_some_files, countFail);
				UiUtils.showToastText(ctx, s);
			}
		}

		// Called even when the list is empty, which happens when every picked item was rejected.
		getViewModel().importNovels(novels);
	}

	/**
	 * A reader returning RESULT_OK with a file url extra has that file opened again in a reader,
	 * filed under the current folder path.
	 */
	private void handleTxtUrlResult(ActivityResult result) {
		if (result.getResultCode() != Activity.RESULT_OK) {
			return;
		}

		String url = result.getData().getStringExtra("tw.mivetra.easyreader.args.EXTRA_FILE_URL");
		if (url == null) {
			return;
		}

		LocalNovelLog log = new LocalNovelLog();
		log.folder = getViewModel().getFolderPath();
		log.path = url;

		// For a provider pair, a null display name means the provider no longer has the file, so a
		// snackbar is shown and no reader opens. A plain path takes its name from the file name.
		if (IOUtils.isPairedUri(url)) {
			log.name = FileUtils.getDisplayName(requireContext(), IOUtils.getUriFromPair(url));
			if (log.name == null) {
				UiUtils.showSimpleSnackbar(getView(), getString(R.string.frag_bookshelf_snack_bar_msg_txt_file_not_exist));
				return;
			}
		} else {
			File f = new File(url);
			log.name = f.getName();
		}

		// The size is read through the uri taken from the stored path, and it decides in
		// openReader whether the paged text reader is used.
		long size = FileUtils.getFileSize(requireContext(), IOUtils.getUriFromPair(log.path));

		openReader(log, size);
	}

	/**
	 * Stops the pull-to-refresh spinner at once; the rescan runs in the view model without the
	 * spinner tracking it.
	 */
	private void refreshBookshelf() {
		getRefreshLayout().setRefreshing(false);
		getViewModel().requestRescan();
	}

	private void onNovelLogClicked(LocalNovelLog log) {
		// A folder opened inside BookshelfActivity pushes a new fragment for the subfolder onto
		// the back stack, so Back returns to the parent folder. Anywhere else it starts
		// BookshelfActivity for that path.
		if (log.isDir()) {
			if (getViewModel().isFromActivity()) {
				BookshelfFrag frag = BookshelfFrag.newInstanceFromPath(log.path);
				getParentFragmentManager().beginTransaction()
						.replace(R.id.fragment_container, frag)
						.addToBackStack(null)
						.commit();
			} else {
				Intent intent = BookshelfActivity.newIntent(getContext(), log.path);
				startActivity(intent);
			}
		} else {
			// For a file, the size comes from File.length() on the stored path.
			File f = new File(log.path);
			long size = f.length();
			openReader(log, size);
		}
	}

	/**
	 * Checks that the file exists by asking its provider for a display name; a null name shows a
	 * snackbar and no reader opens.
	 */
	private void openNovelLogIfExists(LocalNovelLog log) {
		String name = FileUtils.getDisplayName(requireContext(), IOUtils.getUriFromPair(log.path));
		if (name == null) {
			UiUtils.showSimpleSnackbar(getView(), getString(R.string.frag_bookshelf_snack_bar_msg_txt_file_not_exist));
			return;
		}

		long size = FileUtils.getFileSize(requireContext(), IOUtils.getUriFromPair(log.path));

		openReader(log, size);
	}

	/**
	 * Arguments set here are read by the view model through getViewModelArgs; this one marks a
	 * pager page by index with search mode off.
	 */
	public static BookshelfFrag newInstance(int myNovelsIdx) {
		BookshelfFrag frag = new BookshelfFrag();

		Bundle args = new Bundle();
		args.putInt("ARGUMENT_MY_NOVELS_IDX", myNovelsIdx);
		args.putBoolean("ARGUMENT_IS_SEARCH", false);

		frag.setArguments(args);

		return frag;
	}

	/**
	 * The search flag is put after putAll, so it is true even if the placeholder bundle holds
	 * another value for that key.
	 */
	public static BookshelfFrag newSearchInstance(Bundle placeHolder) {
		BookshelfFrag frag = new BookshelfFrag();

		Bundle args = new Bundle();
		if (placeHolder != null) {
			args.putAll(placeHolder);
		}
		args.putBoolean("ARGUMENT_IS_SEARCH", true);

		frag.setArguments(args);

		return frag;
	}

	/**
	 * Used for subfolders; it sets the from-activity flag and the folder path but no page index or
	 * search flag.
	 */
	public static BookshelfFrag newInstanceFromPath(String path) {
		BookshelfFrag frag = new BookshelfFrag();

		Bundle args = new Bundle();
		args.putString("ARGUMENT_PATH", path);
		args.putBoolean("ARGUMENT_FROM_ACTIVITY", true);

		frag.setArguments(args);

		return frag;
	}

	/**
	 * The EPUB check runs first, so an EPUB never reaches the size test. Text files over AppUtils'
	 * size threshold open in the paged reader, and the rest in TxtNovelActivity.
	 */
	private void openReader(LocalNovelLog log, long size) {
		Intent intent;
		log.isRootFolder();

		if (EPubUtils.isEpubFile(log.path)) {
			intent = EPubActivity.newIntent(getContext(), log.name, log.path, false);
		} else {
			if (AppUtils.isOverSizeThreshold(size)) {
				intent = PagedTxtNovelActivity.newIntent(getContext(), log.name, log.path, false);
			} else {
				intent = TxtNovelActivity.newIntent(getContext(), log.name, log.path, false);
			}
		}

		// With this ad style on, the ad listener gets the intent. If tryShowAd returns false the
		// reader starts now; otherwise it starts later from IAdDismissEvent. Every launch goes
		// through readerLauncher so a returned url reaches handleTxtUrlResult.
		if (PrefsHelper.getInstance(getContext()).isAdsBookshelfStyleOne()) {
			boolean toShowIAd = adListener.tryShowAd(intent);
			if (!toShowIAd) {
				readerLauncher.launch(intent);
			}
		} else {
			readerLauncher.launch(intent);
		}
	}

	/**
	 * Passes the current folder path to SearchActivity under the same ARGUMENT_PATH key the view
	 * model reads.
	 */
	private void openSearch() {
		Bundle params = new Bundle();
		params.putString("ARGUMENT_PATH", getViewModel().getFolderPath());

		Intent intent = SearchActivity.newIntent(getContext(), 3, params);
		startActivity(intent);
	}

	@Override
	protected BookshelfFragVM createViewModel() {
		return new BookshelfFragVM(requireActivity().getApplication(), MyDatabase.getInstance(requireContext())
				, PrefsHelper.getInstance(requireContext()), PluginsHelper.getInstance(requireContext()));
	}

	/**
	 * In folder-activity mode the title shows the folder label and the guideline's end offset is
	 * set to 0.
	 */
	@Override
	protected void onBindingCreated(FragBookshelfBinding binding) {
		super.onBindingCreated(binding);
		binding.setViewModel(getViewModel());

		UiUtils.applyRefreshColors(getRefreshLayout());
		getRefreshLayout().setOnRefreshListener(this::refreshBookshelf);

		if (getViewModel().isFromActivity()) {
			setTitle2(getViewModel().getFolderLabel());

			binding.guideline.setGuidelineEnd(0);
		}
	}

	/**
	 * Each item only asks for confirmation, with the number of selected items in the message; the
	 * action itself runs when a positive ConfirmDialog.Result arrives in the listener. Any other
	 * item id returns false.
	 */
	@Override
	protected boolean onOtherActionItemClicked(ActionMode mode, MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_delete) {
			int count = getViewModel().getSelectedCount().getValue();
			String msg = getString(R.string.frag_bookshelf_confirm_msg_delete_selected_files, count);
			ConfirmDialog.Builder builder = new ConfirmDialog.Builder(EVENT_REMOVE);
			builder.setMessage(msg);
			ConfirmDialog dlg = ConfirmDialog.newInstance(builder.build());
			dlg.showWithTag(getParentFragmentManager());
			return true;
		} else if (id == R.id.menu_clear_readlog) {
			int count = getViewModel().getSelectedCount().getValue();
			String msg = getString(R.string.frag_bookshelf_confirm_msg_remove_selected_items_read_logs, count);
			ConfirmDialog.Builder builder = new ConfirmDialog.Builder(EVENT_CLEAR_SELECTED_READLOGS);
			builder.setMessage(msg);
			ConfirmDialog dlg = ConfirmDialog.newInstance(builder.build());
			dlg.showWithTag(getParentFragmentManager());
			return true;
		} else if (id == R.id.menu_remove_from_import) {
			int count = getViewModel().getSelectedCount().getValue();
			String msg = getString(R.string.frag_bookshelf_confirm_msg_remove_selected_imported_novels, count);
			ConfirmDialog.Builder builder = new ConfirmDialog.Builder(EVENT_CLEAR_SELECTED_IMPORTED_NOVELS);
			builder.setMessage(msg);
			ConfirmDialog dlg = ConfirmDialog.newInstance(builder.build());
			dlg.showWithTag(getParentFragmentManager());
			return true;
		}

		return false;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.frag_bookshelf;
	}

	/**
	 * When the page stops being shown, the selection is cleared and any running scan is cancelled.
	 */
	@Override
	public void onPageHidden() {
		getViewModel().clearSelection();
		getViewModel().cancelScan();
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		if (!(context instanceof OnIAdListener)) {
			return;
		}

		adListener = (OnIAdListener) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getViewModel is used already in onCreate, so the view model has to be available from the
		// arguments by then; search instances get no options menu.
		setHasOptionsMenu(!getViewModel().isSearchMode());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getViewModel().cancelScan();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		adListener = null;
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		inflater.inflate(R.menu.main_bookshelf, menu);

		// Import is hidden when browsing a folder inside BookshelfActivity.
		UiUtils.setMenuItemVisible(menu, R.id.menu_import, !getViewModel().isFromActivity());
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_filter) {
			openSearch();
			return true;
		} else if (id == R.id.menu_sort) {
			// Sorting takes two dialogs: this one picks the sort key, and its result opens a
			// second dialog for the order that carries the key in its data bundle.
			ChoiceDialog.Builder builder = new ChoiceDialog.Builder(EVENT_SORT, getResources().getStringArray(R.array.bookshelf_sorting_options));
			builder.setInitOption(PrefsHelper.getInstance(getContext()).getBookshelfSort());
			ChoiceDialog dlg = ChoiceDialog.newInstance(builder.build());
			dlg.showWithTag(getParentFragmentManager());
			return true;
		} else if (id == R.id.menu_import) {
			showImportOptions();
			return true;
		} else if (id == R.id.menu_import_online) {
			// The typed URL is checked and handled in the EditDialog.Result handler under
			// EVENT_DEEPLINK.
			EditDialog.Builder builder = new EditDialog.Builder(EVENT_DEEPLINK);
			builder.setHint(getString(R.string.frag_bookshelf_edittext_hint_url)).setLimitSize(false);
			EditDialog dialog = EditDialog.newInstance(builder.build());
			dialog.showWithTag(getParentFragmentManager());
			return true;
		} else if (id == R.id.menu_clear_readlog) {
			// The message depends on folder mode, because the view model then clears only this
			// folder's logs rather than the whole bookshelf's.
			String msg = getString(getViewModel().isFolderMode() ? R.string.frag_bookshelf_confirm_msg_clear_folder_read_logs : R.string.frag_bookshelf_confirm_msg_clear_all_bookshelf_read_logs);
			ConfirmDialog.Builder builder = new ConfirmDialog.Builder(EVENT_CLEAR_READLOGS);
			builder.setMessage(msg);
			ConfirmDialog dlg = ConfirmDialog.newInstance(builder.build());
			dlg.showWithTag(getParentFragmentManager());
			return true;
		} else if (id == R.id.menu_clear_import_novels) {
			String msg = getString(getViewModel().isFolderMode() ? R.string.msg_clear_import_novels_in_folder : R.string.msg_clear_import_novels);
			ConfirmDialog.Builder builder = new ConfirmDialog.Builder(EVENT_CLEAR_IMPORTED_NOVELS);
			builder.setMessage(msg);
			ConfirmDialog dlg = ConfirmDialog.newInstance(builder.build());
			dlg.showWithTag(getParentFragmentManager());
			return true;
		}

		return false;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onLoadMoreHook();
		// Bus delivery is tied to the view lifecycle's ON_RESUME event through BusEventObserver,
		// so dialog and ad results are handled only while this view exists.
		getViewLifecycleOwner().getLifecycle().addObserver(new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));
	}

	/**
	 * All observers use the view lifecycle owner. The clear event reopens the import options, and
	 * the removed event hands its list back to requestDeleteFiles.
	 */
	@Override
	protected void observeViewModel() {
		super.observeViewModel();
		getViewModel().getNovels().observe(getViewLifecycleOwner(), this::showNovels);
		getViewModel().getClearEvent().observe(getViewLifecycleOwner(), this::onImportRequested);
		getViewModel().getOpenFileEvent().observe(getViewLifecycleOwner(), this::onNovelLogClicked);
		getViewModel().getOpenUrlEvent().observe(getViewLifecycleOwner(), this::openNovelLogIfExists);
		getViewModel().getRemovedEvent().observe(getViewLifecycleOwner(), this::onNovelsUpdated);
	}

	private void showNovels(List novels) {
		getAdapter().setItems(novels);
	}

	private void onImportRequested(Void unused) {
		showImportOptions();
	}

	private void onNovelsUpdated(List novels) {
		getViewModel().requestDeleteFiles(novels);
	}

	@Override
	protected BookshelfAdapter createAdapter() {
		return new BookshelfAdapter(getViewModel(), getViewLifecycleOwner());
	}

	@Override
	protected boolean onSetupActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.actionbar_bookshelf, menu);
		return true;
	}

	/**
	 * Only intermediate text updates the filter: typing "ab" filters the list, while submitting
	 * the query returns without changing anything.
	 */
	@Override
	public void search(String s, boolean finalQuery) {
		if (finalQuery) {
			return;
		}
		getViewModel().setSearchQuery(s);
	}

	@Override
	public boolean isCurrentPage(int page) {
		return page == getViewModel().getMyNovelsIndex();
	}

	/**
	 * The fragment's own arguments feed the view model; requireArguments throws if none were set,
	 * so instances must come from the factory methods.
	 */
	@Override
	protected Bundle getViewModelArgs() {
		return requireArguments();
	}

	/**
	 * Receives results from dialogs posted on the event bus, plus the ad-dismiss event, and acts
	 * only on results whose event key belongs to this fragment.
	 */
	private class BusEventListener {

		@Subscribe
		public void onEvent(IAdDismissEvent event) {
			// The event's user object is cast to the reader Intent and launched, finishing the ad
			// path started in openReader.
			readerLauncher.launch((Intent) event.getUserObj());
		}

		@Subscribe
		public void onEvent(ChoiceDialog.Result result) {
			if (EVENT_IMPORT.equals(result.getEvent())) {
				if (result.getChoice() == 0) {
					Intent intent = FileManagerUtil.openDocumentTree();
					folderPickerLauncher.launch(intent);
				} else {
					Intent intent = FileManagerUtil.openTextOrEpub();
					filePickerLauncher.launch(intent);
				}
			} else if (EVENT_SORT.equals(result.getEvent())) {
				Bundle extras = new Bundle();
				extras.putInt("tw.mivetra.easyreader.args.BUNDLE_SORT", result.getChoice());

				ChoiceDialog.Builder builder = new ChoiceDialog.Builder(EVENT_ORDER, getResources().getStringArray(R.array.label_options_sorting_order));
				builder.setInitOption(PrefsHelper.getInstance(getContext()).getBookshelfSortOrder()).setData(extras);
				ChoiceDialog dlg = ChoiceDialog.newInstance(builder.build());
				dlg.showWithTag(getParentFragmentManager());
			} else if (EVENT_ORDER.equals(result.getEvent())) {
				// The order dialog's data bundle comes back as the user object and still holds the
				// sort key chosen in the first dialog.
				Bundle extras = (Bundle) result.getUserObj();
				int order = result.getChoice();
				int sort = extras.getInt("tw.mivetra.easyreader.args.BUNDLE_SORT");
				// dismiss if no changes
				if (order != PrefsHelper.getInstance(getContext()).getBookshelfSortOrder() || sort != PrefsHelper.getInstance(getContext()).getBookshelfSort()) {
					PrefsHelper.getInstance(getContext()).setBookshelfSort(sort, order);
					getViewModel().refreshList();
				}
			}
		}

		@Subscribe
		public void onEvent(ConfirmDialog.Result result) {
			if (EVENT_CLEAR_READLOGS.equals(result.getEvent())) {
				if (result.isPositive()) {
					getViewModel().requestClearReadLogs();
				}
			} else if (EVENT_CLEAR_IMPORTED_NOVELS.equals(result.getEvent())) {
				if (result.isPositive()) {
					getViewModel().requestClearImported();
				}
			} else if (EVENT_REMOVE.equals(result.getEvent())) {
				if (result.isPositive()) {
					getViewModel().requestDelete();
				}
			} else if (EVENT_CLEAR_SELECTED_READLOGS.equals(result.getEvent())) {
				if (result.isPositive()) {
					getViewModel().requestRemoveRead();
					// Only this action clears the selection afterwards, and only when the
					// preference for it is on.
					if (PrefsHelper.getInstance(getContext()).isUnselectedAfterOp()) {
						getViewModel().clearSelection();
					}
				}
			} else if (EVENT_CLEAR_SELECTED_IMPORTED_NOVELS.equals(result.getEvent())) {
				if (result.isPositive()) {
					getViewModel().requestRemoveImported();
				}
			} else if (EVENT_ONLINE_IMPORT.equals(result.getEvent())) {
				// The positive button adds the URL to recents, and the negative button, relabelled
				// "continue", runs the normal online import.
				Bundle extras = (Bundle) result.getUserObj();
				String url = extras.getString("tw.mivetra.easyreader.args.BUNDLE_URL");
				if (result.isPositive()) {
					getViewModel().requestAddOnlineRecent(url);
				} else {
					getViewModel().requestImportOnline(url);
				}

			}
		}


		@Subscribe
		public void onEvent(EditDialog.Result result) {
			if (EVENT_DEEPLINK.equals(result.getEvent())) {
				String url = result.getText();

				// Patterns.WEB_URL also accepts a bare host with no scheme. Uri.parse then gives a
				// null scheme, so the next check rejects it, and only schemes starting with "http"
				// pass.
				if (!Patterns.WEB_URL.matcher(url).matches()) {
					UiUtils.showToast(getContext(), R.string.frag_bookshelf_toast_msg_invalid_url);
					return;
				}

				String scheme = Uri.parse(url).getScheme();
				if (scheme == null || !scheme.toLowerCase(Locale.US).startsWith("http")) {
					UiUtils.showToast(getContext(), R.string.frag_bookshelf_toast_msg_invalid_url);
					return;
				}

				// A supported URL needs a network connection. If the plugin gives a text download
				// URL, the user chooses between import and adding to recents; otherwise, like an
				// unsupported URL, it is imported directly.
				if (PluginsHelper.getInstance(getContext()).isSupported(url)) {
					if (!ToolUtils.isOnline(getContext())) {
						UiUtils.showToast(getContext(), R.string.frag_bookshelf_toast_msg_no_avail_network);
						return;
					}

					String pageUrl = PluginsHelper.getInstance(getContext()).getDownloadTxtUrl(url, true);
					if (pageUrl == null) {
						getViewModel().requestImportOnline(url);
					} else {
						ConfirmDialog.Builder builder = new ConfirmDialog.Builder(EVENT_ONLINE_IMPORT);
						builder.setMessage(getString(R.string.frag_bookshelf_confirm_msg_continue_import_or_add_recent))
								.setNegativeBtn(R.string.frag_bookshelf_btn_continue);

						Bundle extras = new Bundle();
						extras.putString("tw.mivetra.easyreader.args.BUNDLE_URL", url);

						builder.setData(extras);
						ConfirmDialog dlg = ConfirmDialog.newInstance(builder.build());
						dlg.showWithTag(getParentFragmentManager());
					}
				} else {
					getViewModel().requestImportOnline(url);
				}
			}
		}
	}
}
