/*
 * Shows the bookshelf, which is the novels and folders stored in the local-novels table, either at
 * the root (rows with no folder) or inside one folder, and also serves as a list of search
 * results. Two loaders drive it: a scan loader walks a chosen folder up to three levels deep and
 * writes .txt, .epub and directory rows into the database. When the scan finishes, a handler
 * message restarts the novels loader, which queries and sorts those rows into the adapter. Most
 * dialog and click events arrive on the bus and are ignored unless the fragment has the
 * user-visible hint. Deletions, read-log clearing and import removals run off the main thread
 * after a confirm dialog.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.loader.content.Loader;
import androidx.documentfile.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Patterns;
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

import icepick.State;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.filemanager.FileManangerUtil;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.models.LocalNovel;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.LongClickEvent;
import tw.mivetra.easyreader.provider.LocalNovellsHelper;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.provider.MyDatabase;
import tw.mivetra.easyreader.provider.ReadLogsHelper;
import tw.mivetra.easyreader.service.OnlineDownloadService;
import tw.mivetra.easyreader.ui.MySearchable;
import tw.mivetra.easyreader.ui.RecyclerLoaderFragment;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.dialog.EditDialog;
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
import tw.mivetra.easyreader.viewmodel.event.FileChooseEvent;

/**
 * Maintains a collection of local novels or txt files
 */
public class BookshelfFragNew extends RecyclerLoaderFragment<BookshelfFragNew.DataLoadResult, BookshelfFragNew.MyAdapter>
		implements SharedPreferences.OnSharedPreferenceChangeListener, MySearchable,
		MyRecyclerAdapter.OnItemSelectedListener {

	/**
	 * Logger named by the simple class name; it records import removals and file deletions after
	 * the user confirms them.
	 */
	protected static final Logger LOG = LoggerFactory.getLogger(BookshelfFragNew.class.getSimpleName());

	/**
	 * Label above the list showing the current sort field and direction; it is hidden in search
	 * mode and refreshed whenever either sort preference changes.
	 */
	@Bind(R.id.sort_order_info)
	TextView mSortOrderTv;

	/**
	 * Set from the EXTRA_PATH argument. An empty value means root: loading then reads the database
	 * instead of scanning, the import menu items are shown, and a tapped folder opens a new
	 * activity rather than a nested fragment.
	 */
	private String folderPath; // null if at root folder
	/**
	 * True when this fragment serves as the search result list: it then has no options menu, no
	 * sort label and no pull-to-refresh, and mQuery filters the query.
	 */
	private boolean isSearch = false;

	/**
	 * Current search text, kept across recreation through the saved-state bundle; DataLoader reads
	 * this field when the loader is created, not the text carried by the delayed message.
	 */
	@State
	String mQuery = null;

	/**
	 * LOADER_NOVELS reads rows from the database into the list; LOADER_SCAN walks a folder on disk
	 * and inserts rows, and its completion triggers a LOADER_NOVELS restart.
	 */
	private static final int LOADER_NOVELS = 3001;
	private static final int LOADER_SCAN = 3002;

	private static final int REQUEST_IMPORT = 1001;
	private static final int REQUEST_NOVEL = 1002;

	/**
	 * Message codes for the handler below; MESSAGE_RELOAD_DATA is also sent with a delay to
	 * debounce search typing.
	 */
	private static final int MESSAGE_RELOAD_DATA = 1;
	private static final int MESSAGE_SCAN_FOLDER = 2;

	/**
	 * Dialog ids are matched per result type, so equal values such as DIALOG_CLEAR_READLOGS and
	 * DIALOG_SORT_ORDER do not clash: one arrives as a ConfirmDialog.Result, the other as a
	 * SortDialog.Result.
	 */
	private static final int DIALOG_CLEAR_READLOGS = 1002;
	private static final int DIALOG_SELECTED_READLOGS_DELETE = 1004;
	private static final int DIALOG_MENU_IMPORT_ONLINE = 1005;
	private static final int DIALOG_CLEAR_IMPORT_NOVELS = 1009;
	private static final int DIALOG_SELECTED_IMPORTED_NOVELS_REMOVE = 1010;
	private static final int DIALOG_SELECTED_FILES_DELETE = 3001;
	private static final int DIALOG_PARSER_CONFIRM_DOWNLOAD_NOVEL = 4001;

	private static final int DIALOG_SORT = 1001;
	private static final int DIALOG_SORT_ORDER = 1002;

	/**
	 * Becomes true after the first LOADER_NOVELS result; until then, becoming visible shows the
	 * loading indicator.
	 */
	private boolean dataLoaded = false;

	/**
	 * Restarts loaders from queued messages. A message can arrive after the view is gone or while
	 * the host is finishing, so such messages are dropped before the loader manager is touched.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isViewReleased() || isHostFinishing()) {
				return;
			}
			switch (msg.what) {
			case MESSAGE_RELOAD_DATA:
				getLoaderManager().restartLoader(LOADER_NOVELS, null, BookshelfFragNew.this);
				break;
			case MESSAGE_SCAN_FOLDER:
				getLoaderManager().restartLoader(LOADER_SCAN, buildPathArgs(folderPath), BookshelfFragNew.this);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Column order must match the indices read in DataLoader.queryNovels: 0 id, 1 folder, 2 path,
	 * 3 name, 4 dir flag, 5 last paged name, 6 progress, 7 paged progress.
	 */
	interface LocalNovelsQuery {

		String[] COLUMNS = { "_id", "localnovel_folder", "localnovel_path", "localnovel_name", "localnovel_dir",
				"localnovel_last_paged_name", "localnovel_progress", "localnovel_pagedprogress" };
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are optional; without them the fragment shows the root shelf in normal mode.
		Bundle args = getArguments();

		if (args != null) {
			folderPath = args.getString("tw.mivetra.easyreader.EXTRA_PATH");
			isSearch = args.getBoolean("tw.mivetra.easyreader.EXTRA_IS_SEARCH");
		}

		// Only the normal shelf adds the bookshelf menu; search results have none.
		if (!isSearch) {
			setHasOptionsMenu(true);
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// In search mode nothing is loaded here; only the sort label and pull-to-refresh are
		// turned off.
		if (isSearch) {
			mSortOrderTv.setVisibility(View.GONE);
			setRefreshEnabled(false);
		} else {
			updateSortInfo();
			// First load only. The root reads the database directly, while a folder is rescanned
			// from disk first so that new files appear. In both cases the load starts only if this
			// fragment is the visible page.
			if (!dataLoaded) {
				setEmptyMessage(getString(R.string.msg_no_txt_files), TextUtils.isEmpty(folderPath));
				if (TextUtils.isEmpty(folderPath)) {
				}

				if (getUserVisibleHint()) {
					showLoading();
					if (TextUtils.isEmpty(folderPath)) {
						getLoaderManager().restartLoader(LOADER_NOVELS, null, this);
					} else {
						getLoaderManager().restartLoader(LOADER_SCAN, buildPathArgs(folderPath), this);
					}
				}
			}
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (!isSearch) {
			// Inside a folder, the action bar shows the folder's last path segment; for example,
			// /sdcard/Books/SciFi gives SciFi.
			if (!TextUtils.isEmpty(folderPath)) {
				File f = new File(folderPath);
				setActionBarTitle((CharSequence) f.getName());
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Everything registered here is removed in onPause, so bus events, preference changes and
		// database notifications reach only a resumed fragment.
		BusHelper.getInstance().register(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		prefs.registerOnSharedPreferenceChangeListener(this);

		Context context = getContext();
		// Both registrations use notifyForDescendants, so a change to any novel row or read log
		// under these URIs reaches contentObserver, which reloads the list.
		context.getContentResolver().registerContentObserver(MyContract.LocalNovels.CONTENT_URI, true, contentObserver);
		context.getContentResolver().registerContentObserver(MyContract.LocalReadLogs.buildUri(), true, contentObserver);

	}

	/**
	 * Hiding the page runs onHiddenFromUser. Showing a resumed fragment reloads the same way as
	 * onViewCreated, but the spinner appears only before the first result, so later reloads keep
	 * the old list on screen.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (!isVisibleToUser) {
			onHiddenFromUser();
		}

		if (isVisibleToUser && isResumed()) {
			if (!dataLoaded) {
				showLoading();
			}

			if (TextUtils.isEmpty(folderPath)) {
				getLoaderManager().restartLoader(LOADER_NOVELS, null, this);
			} else {
				getLoaderManager().restartLoader(LOADER_SCAN, buildPathArgs(folderPath), this);
			}
		}
	}

	@Override
	protected void onUserVisibilityChanged(boolean isUserVisible) {
		super.onUserVisibilityChanged(isUserVisible);
		// When the normal shelf becomes visible, it refreshes its sort label and re-reads the
		// database with LOADER_NOVELS, even inside a folder, so no disk scan happens on this path.
		if (!isUserVisible) return;
		if (isSearch) return;

		if (!getUserVisibleHint()) return;


		updateSortInfo();
		getLoaderManager().restartLoader(LOADER_NOVELS, null, this);
	}

	@Override
	public void onPause() {
		// Undoes every onResume registration before calling super.
		getContext().getContentResolver().unregisterContentObserver(contentObserver);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		BusHelper.getInstance().unregister(this);
		super.onPause();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Folder picker result: read and write permission on the tree URI is persisted, the URI is
		// turned into a file-system path, and only a path that is an existing directory starts an
		// import scan.
		if (requestCode == REQUEST_IMPORT) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				DocumentFile df = DocumentFile.fromTreeUri(getContext(), uri);
				Context context = getContext();
				context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				String path = FileUtils.getPathFromUri(getContext(), df.getUri(), true, false);
				if (!TextUtils.isEmpty(path)) {
					File f = new File(path);
					if (!f.isDirectory()) {
						return;
					}
					importFolder(path);
				}
			}
		} else if (requestCode == REQUEST_NOVEL) {
			// A reader returned a file to open next. The reader type is chosen from the file
			// (EPUB, paged text, otherwise plain text) and started with the same request code, so
			// its result lands here again.
			if (resultCode == Activity.RESULT_OK) {
				String url = data.getStringExtra("tw.mivetra.easyreader.EXTRA_FILE_URL");
				File f = new File(url);
				Intent intent;
				if (EPubUtils.isEpub(f)) {
					intent = new Intent(getContext(), EPubActivity.class);
				} else if (AppUtils.isPagedTxt(f)) {
					intent = new Intent(getContext(), PagedTxtNovelActivity.class);
				} else {
					intent = new Intent(getContext(), TxtNovelActivity.class);
				}
				intent.putExtra("tw.mivetra.easyreader.EXTRA_FOLDER", folderPath);
				intent.putExtra("tw.mivetra.easyreader.NAME", f.getName());
				intent.putExtra("tw.mivetra.easyreader.EXTRA_PATH", f.getAbsolutePath());
				intent.putExtra("tw.mivetra.easyreader.EXTRA_DEEP_LINK", false);
				startActivityForResult(intent, REQUEST_NOVEL);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main_bookshelf, menu);
		// Importing and clearing all imports apply only at the root shelf.
		UiUtils.setMenuItemVisible(menu, R.id.menu_import, TextUtils.isEmpty(folderPath));
		UiUtils.setMenuItemVisible(menu, R.id.menu_clear_import_novels, TextUtils.isEmpty(folderPath));
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Inside a folder, the clear items act on that folder only, so their titles are swapped
		// for folder-specific ones.
		if (!TextUtils.isEmpty(folderPath)) {
			MenuItem item = menu.findItem(R.id.menu_clear_readlog);
			item.setTitle(R.string.menu_clear_folder_readlogs);

			item = menu.findItem(R.id.menu_clear_import_novels);
			item.setTitle(R.string.menu_clear_import_novels_in_folder);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The braces keep this msg local, so the menu_clear_readlog case below can declare its
		// own.
		case R.id.menu_clear_import_novels: {
			if (adapter.isEmpty()) {
				return true;
			}

			String msg = TextUtils.isEmpty(folderPath) ? getString(R.string.msg_clear_import_novels) : getString(R.string
					.msg_clear_import_novels_in_folder);
			new ConfirmDialog(DIALOG_CLEAR_IMPORT_NOVELS).showMessage(getFragmentManager(), msg);
		}

		return true;

		case R.id.menu_search:
			if (adapter.isEmpty()) {
				return true;
			}

			// Passes search type 3 and the current folder, which is null at the root.
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			intent.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_TYPE", 3);
			intent.putExtra("tw.mivetra.easyreader.EXTRA_PATH", folderPath);
			startActivity(intent);

			return true;

		case R.id.menu_sort:
			// First of two sort dialogs; its result opens the order dialog in
			// onBusEvent(SortDialog.Result).
			new SortDialog(DIALOG_SORT, null).showOptions(getFragmentManager(), R.array.bookshelf_sorting_options,
					PrefsUtils.getBookshelfSort(getContext()));
			return true;

		case R.id.menu_import_online:
			// Asks for a URL; the answer returns as an EditDialog.Result.
			new EditDialog(DIALOG_MENU_IMPORT_ONLINE, null).showInput(getFragmentManager(), null, getString(R.string.label_hint_url));
			return true;

		case R.id.menu_import:
			FileManangerUtil.chooseFolder(this, REQUEST_IMPORT);
			return true;

		case R.id.menu_clear_readlog:
			String msg = TextUtils.isEmpty(folderPath) ? getString(R.string.msg_clear_all_bookshelf_read_logs) : getString(
					R.string.msg_clear_folder_read_logs);
			new ConfirmDialog(DIALOG_CLEAR_READLOGS).showMessage(getFragmentManager(), msg);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The scan path reaches createLoader under the _path key.
	 */
	private Bundle buildPathArgs(String path) {
		Bundle args = new Bundle();
		args.putString("_path", path);
		return args;
	}

	@Override
	protected void createAdapter() {
		adapter = new MyAdapter();
		((MyAdapter) adapter).setOnItemSelectedListener(this);
	}

	@Override
	protected Loader<DataLoadResult> createLoader(int id, Bundle args) {
		Loader<DataLoadResult> loader = null;
		Context context = getContext();
		// DataLoader captures the current folder and mQuery when it is created. For both loaders,
		// throttle is set when the adapter is empty, which makes the load sleep 250 ms before
		// delivering.
		if (id == LOADER_NOVELS) {
			loader = new DataLoader(context, folderPath, mQuery, adapter.isEmpty());
		} else if (id == LOADER_SCAN) {
			// The path comes from args, because importing at the root scans a folder that differs
			// from this fragment's own folderPath.
			String folderPath = args.getString("_path");
			// topLevel is true only when this fragment is the root shelf; the chosen folder's
			// direct entries are then stored with no folder, so they show at the root. Example:
			// importing /sdcard/Books that holds a.txt and Sub/b.txt stores a.txt and Sub at the
			// root, and b.txt under /sdcard/Books/Sub.
			loader = new ScanDataLoader(context, folderPath, this.folderPath == null, adapter.isEmpty());
		}
		return loader;
	}

	@Override
	protected void onLoadFinished(int id, DataLoadResult data) {
		// A database result replaces the list. A scan result instead queues a reload, so the rows
		// it just inserted are read back through LOADER_NOVELS.
		if (id == LOADER_NOVELS) {
			dataLoaded = true;

			hideLoading();

			setRefreshEnabled(!isSearch);

			if (isSearch) {
				adapter.setFilterText(mQuery);
				((MyAdapter) adapter).setItems(data.novels, true);
			} else {
				((MyAdapter) adapter).setItems(data.novels, true);
			}

			// Empty-list message: search results have their own text; on the shelf, the flag
			// passed to setEmptyMessage is true only when the result came from the root.
			if (adapter.isEmpty()) {
				if (isSearch) {
					setEmptyMessage(getString(R.string.msg_no_related_txt_files), false);
				} else {
					if (TextUtils.isEmpty(data.folder)) {
						setEmptyMessage(getString(R.string.msg_no_txt_files), true);
					} else {
						setEmptyMessage(getString(R.string.msg_no_txt_files), false);
					}
				}
			}

		} else if (id == LOADER_SCAN) {
			this.handler.sendEmptyMessage(BookshelfFragNew.MESSAGE_RELOAD_DATA);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the two sort keys matter here, and they only update the label; the reload after a
		// sort change is started by the sort dialog handler.
		switch (key) {
		case "prefs_bookshelf_sort":
		case "prefs_bookshelf_sort_order": {
			updateSortInfo();
		}
		break;

		}
	}

	@Override
	protected void onRefreshDone(boolean srcChanged) {
		super.onRefreshDone(srcChanged);

		if (adapter.isEmpty()) {
			showLoading();
		}

		if (TextUtils.isEmpty(folderPath)) {
			getLoaderManager().restartLoader(LOADER_NOVELS, null, this);
		} else {
			getLoaderManager().restartLoader(LOADER_SCAN, buildPathArgs(folderPath), this);
		}

	}

	@Override
	public void onTabSelected(int position) {
		// Position 0 ends selection mode; any other position is passed on as the selection count.
		if (position == 0) {
			finishSelectionMode();
		} else {
			updateSelectionCount(position);
		}
	}

	@Override
	public void onSearchQueryChanged(String query, boolean forced) {

		if (forced) return;

		// Debounce: each change cancels the pending reload and schedules a new one 500 ms later.
		// Typing a then b 200 ms apart runs one load, for ab, about 700 ms after the first key. A
		// blank or whitespace-only query clears the list without loading.
		this.handler.removeMessages(MESSAGE_RELOAD_DATA);
		this.mQuery = query;

		if (this.mQuery == null || this.mQuery.trim().length() == 0) {
			adapter.clear();
			adapter.setFilterText((String) null);

			hideLoading();
			return;
		}

		// delay reloading while the query is still being typed
		this.handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_RELOAD_DATA, query), 500);
	}

	/*
	 * Action mode callbacks
	 */

	@Override
	protected boolean onCreateActionModeMenu(ActionMode mode, Menu menu) {
		// Entering selection mode tells the parent fragment to stop being selectable;
		// onSelectionCleared turns it back on.
		mode.getMenuInflater().inflate(R.menu.actionbar_bookshelf, menu);
		notifyParentSelection(false);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Removal from the import list is offered only at the root.
		UiUtils.setMenuItemVisible(menu, R.id.menu_remove_from_import, TextUtils.isEmpty(folderPath));
		return super.onPrepareActionMode(mode, menu);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		// Each action collects the selected rows into a Bundle and asks for confirmation; the work
		// happens when the ConfirmDialog.Result arrives on the bus. If nothing qualifies, the
		// action mode just ends.
		final Context context = getContext();

		ArrayList<Integer> sels = ((MyAdapter) adapter).getSelectedPositions();

		switch (item.getItemId()) {

		case R.id.menu_clear_readlog: {
			ArrayList<String> paths = new ArrayList<>(sels.size());
			for (Integer pos : sels) {
				LocalNovel novel = adapter.getItem(pos.intValue());
				// Read logs are cleared only for files that still exist; folders and missing files
				// are skipped.
				if (novel.isDir) {
					continue;
				}

				File f = new File(novel.path);
				if (!f.exists()) continue;

				paths.add(f.getAbsolutePath());
			}

			if (paths.isEmpty()) {
				mode.finish();
				return true;
			}

			Bundle args = new Bundle();
			args.putStringArrayList("_strs", paths);

			String msg = context.getString(R.string.msg_remove_selected_items_readlogs, paths.size());
			new ConfirmDialog(DIALOG_SELECTED_READLOGS_DELETE, args).showMessage(getFragmentManager(), msg);
		}
		return true;

		case R.id.menu_delete: {
			// Delete keeps ids and paths in step, one per selected row including folders, so
			// RemoveTask can drop read logs and files by path and rows by id.
			ArrayList<Integer> ids = new ArrayList<>(sels.size());
			ArrayList<String> paths = new ArrayList<>(sels.size());

			for (Integer pos : sels) {
				LocalNovel novel = adapter.getItem(pos.intValue());

				File f = new File(novel.path);
				ids.add(novel.id);
				paths.add(f.getAbsolutePath());
			}

			if (paths.isEmpty()) {
				mode.finish();
				return true;
			}

			Bundle args = new Bundle();
			args.putStringArrayList("_strs", paths);
			args.putIntegerArrayList("_ids", ids);

			String msg = context.getString(R.string.msg_delete_selected_files, paths.size());
			new ConfirmDialog(DIALOG_SELECTED_FILES_DELETE, args).showMessage(getFragmentManager(), msg);
		}

		return true;

		case R.id.menu_remove_from_import: {
			ArrayList<Integer> ids = new ArrayList<>(sels.size());

			for (Integer pos : sels) {
				LocalNovel novel = adapter.getItem(pos.intValue());
				ids.add(novel.id);
			}

			if (ids.isEmpty()) {
				mode.finish();
				return true;
			}

			Bundle args = new Bundle();
			args.putIntegerArrayList("_ids", ids);

			String msg = context.getString(R.string.msg_remove_selected_imported_novels, ids.size());
			new ConfirmDialog(DIALOG_SELECTED_IMPORTED_NOVELS_REMOVE, args).showMessage(getFragmentManager(), msg);
		}

		return true;

		default:
			return super.onActionItemClicked(mode, item);
		}

	}

	@Override
	protected boolean isSelectionEnabled() {
		// Long-press selection is always allowed on this list.
		return true;
	}

	@Override
	protected void onSelectionCleared() {
		notifyParentSelection(true);
	}

	/*
	 * Click callback for empty view
	 */
	@Override
	public void onImportClick(View v) {
		// The empty-state import button opens the same folder picker as the menu item.
		FileManangerUtil.chooseFolder(this, REQUEST_IMPORT);
	}

	/*
	 * Dialogs callback
	 */

	@Subscribe
	@SuppressWarnings("unchecked")
	public void onBusEvent(final ConfirmDialog.Result result) {
		// Every resumed bookshelf fragment is registered on the bus, so only the one holding the
		// user-visible hint acts on a dialog result.
		if (!getUserVisibleHint()) return;

		// The download confirmation uses its negative button as a second choice: it downloads the
		// URL exactly as typed, while the positive branch below first converts it through
		// PluginsHelper. Any other negative answer does nothing.
		if (!result.positive) {
			if (result.id == DIALOG_PARSER_CONFIRM_DOWNLOAD_NOVEL) {
				String url = result.args.getString("_url");
				OnlineDownloadService.startDownload(getContext(), url, folderPath);
			}
			return;
		}

		final Context context = getContext();
		final Bundle args = result.args;
		switch (result.id) {

		case DIALOG_SELECTED_READLOGS_DELETE: {
			ArrayList<String> paths = args.getStringArrayList("_strs");
			// Read logs are removed in the background; the snackbar reports the count right away,
			// without waiting for the task.
			new AsyncTask<String, Void, Void>() {

				@Override
				protected Void doInBackground(String... params) {
					new ReadLogsHelper(context).removeByPaths(params);
					return null;
				}

			}.execute(paths.toArray(new String[paths.size()]));

			String msg = getString(R.string.msg_remove_selected_items_readlogs_done, paths.size());
			UiUtils.showSnackbar(getView(), msg);

			if (PrefsUtils.shouldFinishSelection(getContext())) {
				finishSelectionMode();
			}
		}
		break;

		case DIALOG_CLEAR_READLOGS: {
			// A null folder (the root shelf) clears every read log; otherwise only this folder's
			// read logs are cleared.
			new AsyncTask<String, Void, Void>() {
				@Override
				protected Void doInBackground(String... params) {
					String folderPath = params[0];
					ReadLogsHelper helper = new ReadLogsHelper(context);

					if (folderPath == null) {
						helper.clearAll();
					} else {
						helper.clearByFolder(folderPath);
					}

					return null;
				}
			}.execute(folderPath);

			String msg = getString(folderPath == null ? R.string.msg_clear_all_bookshelf_read_logs_done : R.string
					.msg_clear_folder_read_logs_done);
			UiUtils.showSnackbar(getView(), msg);
		}

		break;

		case DIALOG_CLEAR_IMPORT_NOVELS: {
			// Removes imported rows for the current folder, passed as a one-element array whose
			// entry is null at the root.
			new AsyncTask<String, Void, Void>() {
				@Override
				protected Void doInBackground(String... params) {
					String folderPath = params[0];
					LocalNovellsHelper helper = new LocalNovellsHelper(getContext());
					helper.removeByFolders(new String[] { folderPath });
					return null;
				}
			}.execute(folderPath);
			if (TextUtils.isEmpty(folderPath)) {
				String msg = getString(R.string.msg_clear_import_novels_done);
				UiUtils.showSnackbar(getView(), msg);
				LOG.info("Clear import novels: {}", msg);
			} else {
				String msg = getString(R.string.msg_clear_import_novels_in_folder_done);
				UiUtils.showSnackbar(getView(), msg);
				LOG.info("Remove import novels: {}", folderPath);
			}
		}
		break;

		case DIALOG_SELECTED_IMPORTED_NOVELS_REMOVE: {
			final ArrayList<Integer> ids = args.getIntegerArrayList("_ids");

			// Runs on the app executor through the static helper, and selection mode ends at once.
			NovelApp.getExecutor().execute(() -> removeImportedNovels(context, ids));

			String msg = getString(R.string.msg_remove_selected_imported_novels_done, ids.size());
			UiUtils.showSnackbar(getView(), msg);

			finishSelectionMode();

			LOG.info("Remove import novels: {}", msg);
		}
		break;

		case DIALOG_SELECTED_FILES_DELETE: {
			ArrayList<String> paths = args.getStringArrayList("_strs");
			ArrayList<Integer> ids = args.getIntegerArrayList("_ids");

			// Files are deleted only when paths were collected; selection mode ends either way.
			if (!paths.isEmpty()) {
				new RemoveTask(getContext(), paths.toArray(new String[paths.size()]), ids.toArray(new
						Integer[ids.size()])).execute();

				String msg = getString(R.string.msg_delete_selected_files_done, paths.size());
				UiUtils.showSnackbar(getView(), msg);
				LOG.info("Remove files: {}", msg);
			}

			finishSelectionMode();
		}
		break;

		case DIALOG_PARSER_CONFIRM_DOWNLOAD_NOVEL: {
			String url = args.getString("_url");
			// Converts the page URL through the plugin before downloading into the current folder.
			url = PluginsHelper.getInstance(getContext()).getDownloadTxtUrl(url, true);
			OnlineDownloadService.startDownload(getContext(), url, folderPath);
		}
		break;

		}
	}

	/**
	 * Static, so the background work touches only the given context and ids, not the fragment.
	 */
	private static void removeImportedNovels(Context context, final ArrayList<Integer> ids) {
		LocalNovellsHelper helper;
		helper = new LocalNovellsHelper(context);
		helper.removeByIds(ids.toArray(new Integer[ids.size()]));
	}

	@Subscribe
	public void onBusEvent(FileChooseEvent.Result result) {
		// Folder choices can also arrive as a bus event; only a non-empty path for the import
		// request starts a scan. Unlike the dialog handlers, this one does not check the visible
		// hint.
		if (TextUtils.isEmpty(result.path)) return;

		if (result.requestCode == REQUEST_IMPORT) {
			importFolder(result.path);
		}
	}

	@Subscribe
	public void onBusEvent(SortDialog.Result result) {

		if (!getUserVisibleHint()) return;


		// Sorting takes two dialogs. The first picks the field and carries its index as _sortIdx
		// into the order dialog, which opens preselected with the saved order.
		switch (result.id) {

		case DIALOG_SORT: {
			int currentValue = PrefsUtils.getBookshelfSortOrder(getContext());

			Bundle args = new Bundle();
			args.putInt("_sortIdx", result.selectedIndex);
			new SortDialog(DIALOG_SORT_ORDER, args).showOptions(getFragmentManager(), R.array.sorting_order_options,
					currentValue);

		}
		break;

		case DIALOG_SORT_ORDER: {
			int sort = result.args.getInt("_sortIdx");
			int order = result.selectedIndex;

			int prevSort = PrefsUtils.getBookshelfSort(getContext());
			int prevOrder = PrefsUtils.getBookshelfSortOrder(getContext());
			// Nothing happens when both values equal the saved ones. Otherwise both are saved and
			// the list is reloaded, and the preference listener then updates the label.
			if (prevSort == sort && prevOrder == order) {
				break;
			}

			PrefsUtils.setBookshelfSort(getContext(), sort, result.selectedIndex);
			getLoaderManager().restartLoader(LOADER_NOVELS, null, this);
		}
		break;
		}
	}

	@Subscribe
	@SuppressWarnings("unchecked")
	public void onBusEvent(EditDialog.Result result) {

		if (!getUserVisibleHint()) return;

		// Only the import-online dialog is handled, and only when its text is not empty.
		if (result.requestCode != DIALOG_MENU_IMPORT_ONLINE) return;

		if (TextUtils.isEmpty(result.text)) {
			return;
		}

		// The text must pass two checks: it must look like a web URL, and it must carry a scheme
		// starting with http, which also admits https. For example, example.com/book matches the
		// pattern but has no scheme, so it gets the invalid-URL toast.
		if (!Patterns.WEB_URL.matcher(result.text).matches()) {
			UiUtils.showToast(getContext(), getString(R.string.msg_invalid_url, result.text));
			return;
		}

		String scheme = Uri.parse(result.text).getScheme();
		if (scheme == null || !scheme.toLowerCase(Locale.US).startsWith("http")) {
			UiUtils.showToast(getContext(), getString(R.string.msg_invalid_url, result.text));
			return;
		}

		String url = result.text;

		// For a site the plugin supports and can convert, a dialog offers both choices (see the
		// negative branch in the ConfirmDialog handler); otherwise the URL downloads directly into
		// the current folder.
		if (PluginsHelper.getInstance(getContext()).isSupported(result.text)) {
			String parsedText = PluginsHelper.getInstance(getContext()).getDownloadTxtUrl(result.text, true);
			if (parsedText != null) {
				Bundle args = new Bundle();
				args.putString("_url", result.text);
				new ConfirmDialog(DIALOG_PARSER_CONFIRM_DOWNLOAD_NOVEL, args).showWithButtons(getFragmentManager(), R.string.btn_ok, R.string
						.btn_continue, getString(R.string.msg_site_supported_continue_or_add));

				return;
			}
		}

		OnlineDownloadService.startDownload(getContext(), url, folderPath);
	}

	/*
	 * Bus events custom callback
	 */
	@Subscribe
	@SuppressWarnings("unchecked")
	public void onBusEvent(LongClickEvent event) {
		if (!getUserVisibleHint()) return;

		// A long press starts selection mode if needed and toggles the row; if that leaves nothing
		// selected, selection mode ends again.
		if (!isSelectionEnabled()) return;

		if (!isInSelectionMode()) {
			startSelectionMode();
		}
		adapter.toggleSelection(event.position, event.source);

		if (((MyAdapter) adapter).getSelectedPositions().isEmpty()) {
			finishSelectionMode();
		}
	}

	@Subscribe
	public void onBusEvent(ClickEvent event) {
		if (!getUserVisibleHint()) return;

		// While selecting, a tap only toggles the row.
		if (isInSelectionMode()) {
			adapter.toggleSelection(event.position, event.source);
			return;
		}

		LocalNovel novel = ((MyAdapter) adapter).getItem(event.position);
		if (novel == null) {
			return;
		}

		// A folder at the root opens a new bookshelf activity. Inside a folder, it replaces this
		// fragment in fragment_container and adds the step to the back stack; an
		// IllegalStateException from commit is swallowed, so the tap then does nothing.
		if (novel.isDir) {
			// is folder
			if (TextUtils.isEmpty(folderPath)) {
				Intent intent = new Intent(getActivity(), BookshelfActivity.class);
				intent.putExtra("tw.mivetra.easyreader.EXTRA_PATH", novel.path);
				startActivity(intent);
			} else {
				Bundle args = new Bundle();
				args.putString("tw.mivetra.easyreader.EXTRA_PATH", novel.path);
				BookshelfFragNew fragment = new BookshelfFragNew();
				fragment.setArguments(args);
				try {
					getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null)
					.commit();
				} catch (IllegalStateException e) {
				}
			}
		} else {
			Context context = getContext();
			Intent intent;

			// Files open in a reader picked by type; here EPUB is judged by the path, while
			// onActivityResult inspects the File.
			File f = new File(novel.path);
			if (EPubUtils.isEpubPath(novel.path)) {
				intent = new Intent(context, EPubActivity.class);
			} else if (AppUtils.isPagedTxt(f)) {
				intent = new Intent(context, PagedTxtNovelActivity.class);
			} else {
				intent = new Intent(context, TxtNovelActivity.class);
			}
			intent.putExtra("tw.mivetra.easyreader.NAME", f.getName());
			intent.putExtra("tw.mivetra.easyreader.EXTRA_FOLDER", novel.folder);
			intent.putExtra("tw.mivetra.easyreader.EXTRA_PATH", novel.path);
			intent.putExtra("tw.mivetra.easyreader.EXTRA_DEEP_LINK", false);
			startActivityForResult(intent, REQUEST_NOVEL);
		}
	}

	/*
	 * Content observer
	 */

	private final ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

		// Callbacks run on a main-looper handler. The Uri overload forwards to the plain one, so
		// any change, whichever row, restarts LOADER_NOVELS when canReloadData allows it.
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			this.onChange(selfChange);
		}

		@Override
		public void onChange(boolean selfChange) {
			if (!canReloadData()) return;

			getLoaderManager().restartLoader(LOADER_NOVELS, null, BookshelfFragNew.this);
		}
	};

	/*
	 * Private helpers
	 */

	private static class ScanDataLoader extends AbstractAsyncTaskLoader {

		/**
		 * path is the folder to walk, topLevel decides whether its direct entries get a null
		 * folder, and throttle adds a 250 ms sleep after the scan.
		 */
		String path;
		boolean topLevel;
		boolean throttle;

		@Override
		public Object loadInBackground() {
			return loadResult();
		}

		ScanDataLoader(Context context, String path, boolean topLevel, boolean throttle) {
			super(context);
			this.path = path;
			this.topLevel = topLevel;
			this.throttle = throttle;
		}

		public DataLoadResult loadResult() {
			// The result carries no novels, only the folder and whether any directory had entries,
			// because the rows go straight into the database.
			DataLoadResult result = new DataLoadResult();
			result.hasNewFiles = false;
			result.folder = this.path;

			scanDirectory(result, path, topLevel, 1);

			if (throttle) {
				SystemClock.sleep(250);
			}

			return result;
		}

		/**
		 * Depth starts at 1 for the given folder and stops above 3. Subfolders are scanned before
		 * the current folder's batch is inserted, so deeper rows are written first. A folder at
		 * depth 3 still gets a row, but its contents are not scanned.
		 */
		private void scanDirectory(DataLoadResult result, String path, boolean toplevel, int dirCount) {
			// scan at most 3 levels deep
			if (dirCount > 3) return;

			File f = new File(path);
			File[] files = f.listFiles(fileFilter);

			if (files == null || files.length == 0) {
				return;
			}

			ArrayList<ContentValues> vals = new ArrayList<>();

			for (File ff : files) {
				if (ff.isDirectory()) {
					scanDirectory(result, ff.getAbsolutePath(), false, dirCount + 1);
				}

				LocalNovel novel = new LocalNovel();
				novel.isDir = ff.isDirectory();
				// Only the first level keeps folder null; deeper entries store their parent
				// directory, which DataLoader matches with localnovel_folder=?.
				if (!toplevel) {
					novel.folder = ff.getParent();
				}

				novel.path = ff.getAbsolutePath();
				novel.name = ff.getName();
				vals.add(novel.toContentValues());
			}

			if (!vals.isEmpty()) {
				result.hasNewFiles = true;
				MyDatabase.getInstance(getContext()).insertLocalNovels(vals);
				vals.clear();
			}
		}

		/**
		 * Accepts readable, non-hidden directories and files ending in .txt or .epub in any letter
		 * case; for example, Book.TXT passes and .nomedia does not.
		 */
		private final FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(File f) {
				// skip unreadable and hidden files
				if (!f.canRead() || f.getName().startsWith(".")) {
					return false;
				}
				if (f.isDirectory()) {
					return true;
				}
				String name = f.getName().toLowerCase(Locale.US);
				return (name.endsWith(".txt") || name.endsWith(".epub"));
			}
		};

	}

	private static class DataLoader extends AbstractAsyncTaskLoader {

		/**
		 * Sort preference value for ordering by file modification time; any other value keeps the
		 * database ordering.
		 */
		static final int SORT_BY_LAST_MODIFIED = 1;

		String searchText;
		String folder;
		boolean throttle;

		@Override
		public Object loadInBackground() {
			return queryNovels();
		}

		DataLoader(Context context, String folder, String queryText, boolean throttle) {
			super(context);
			this.folder = folder;
			this.searchText = queryText;
			this.throttle = throttle;
		}

		/**
		 * Without search text, the query selects rows whose folder is null (root) or equal to this
		 * folder, folders first, then by path case-insensitively in the chosen direction. With
		 * search text, it selects only file rows whose name contains the escaped text, by path
		 * ascending. At the root this search spans every folder; inside a folder it covers only
		 * rows stored directly under that folder.
		 */
		public DataLoadResult queryNovels() {
			DataLoadResult result = new DataLoadResult();
			result.searchText = this.searchText;
			result.folder = this.folder;

			ContentResolver resolver = getContext().getContentResolver();

			int sort = PrefsUtils.getBookshelfSort(getContext());
			int order = PrefsUtils.getBookshelfSortOrder(getContext());
			// Order preference 0 means ascending; any other value means descending.
			String sortOrder = order == 0 ? "ASC" : "DESC";
			Cursor cursor = null;

			if (TextUtils.isEmpty(searchText)) {
				if (TextUtils.isEmpty(folder)) {
					cursor = resolver.query(MyContract.LocalNovels.buildListUri(), LocalNovelsQuery.COLUMNS, "localnovel_folder IS NULL", null,
							"localnovel_dir DESC, localnovel_path COLLATE NOCASE " + sortOrder);
				} else {
					cursor = resolver.query(MyContract.LocalNovels.buildListUri(), LocalNovelsQuery.COLUMNS, "localnovel_folder=?", new String[]{folder},
							"localnovel_dir DESC, localnovel_path COLLATE NOCASE " + sortOrder);
				}
			} else {
				String selection = "localnovel_dir=0 AND localnovel_name LIKE '%" + AppUtils.escapeSql(searchText) +
						"%'";
				if (TextUtils.isEmpty(folder)) {
					cursor = resolver.query(MyContract.LocalNovels.buildListUri(), LocalNovelsQuery.COLUMNS, selection, null, "localnovel_path " +
							"COLLATE NOCASE ASC");
				} else {
					cursor = resolver.query(MyContract.LocalNovels.buildListUri(), LocalNovelsQuery.COLUMNS, selection + " AND localnovel_folder=?",
							new String[]{folder}, "localnovel_path COLLATE NOCASE ASC");
				}
			}

			if (cursor != null) {
				cursor.getCount();
				try {
					while (cursor.moveToNext()) {
						if (cursor.isClosed()) {
							break;
						}
						LocalNovel novel = new LocalNovel();
						novel.id = cursor.getInt(0);
						novel.folder = cursor.getString(1);
						novel.path = cursor.getString(2);
						novel.name = cursor.getString(3);
						novel.isDir = cursor.getInt(4) == 1;
						novel.lastPagedName = cursor.getString(5);
						novel.progress = cursor.getInt(6);
						novel.pagedProgress = cursor.getInt(7);
						// Modification time is read from disk only for that sort; a missing file
						// reports 0 and so counts as oldest.
						if (sort == SORT_BY_LAST_MODIFIED) {
							novel.lastModified = new File(novel.path).lastModified();
						}

						result.novels.add(novel);
					}
				} finally {
					DBUtils.closeQuietly(cursor);
				}
			}

			// Re-sorts in memory for the last-modified option. Folders always come first, whatever
			// the direction; then rows sort by time, with equal times broken by lower-cased path.
			// Example in descending order (direction -1): times 100 and 200 give compare = -1 * -1
			// = 1, so the 200 row comes first.
			if (sort == SORT_BY_LAST_MODIFIED && !result.novels.isEmpty()) {
				LocalNovel[] novels = result.novels.toArray(new LocalNovel[result.novels.size()]);

				Arrays.sort(novels, new Comparator() {
					@Override
					public int compare(Object lhs, Object rhs) {
						return compareNovels(((LocalNovel) lhs), ((LocalNovel) rhs));
					}

					@SuppressWarnings("ResourceType")
					public int compareNovels(LocalNovel novel1, LocalNovel novel2) {
						int direction = order == 0 ? 1 : -1;

						// folder first
						if (novel1.isDir != novel2.isDir) {
							return novel1.isDir ? -1 : 1;
						}

						if (novel1.lastModified == novel2.lastModified) {
							return novel1.path.toLowerCase(Locale.US).compareTo(novel2.path.toLowerCase(Locale.US)) * direction;
						}

						return novel1.lastModified > novel2.lastModified ? 1 * direction : -1 * direction;
					}
				});

				result.novels.clear();
				// The list becomes a fixed-size view over the sorted array.
				result.novels = Arrays.asList(novels);
			}

			// The 250 ms pause applies only to non-search loads into an empty list.
			if (throttle && TextUtils.isEmpty(searchText)) {
				SystemClock.sleep(250);
			}
			return result;
		}
	}

	private void notifyParentSelection(boolean selectable) {
		// A parent fragment, if present, must be a MyNovelsFrag, since it is cast directly; with
		// no parent, nothing happens.
		Fragment parent = getParentFragment();
		if (parent != null) {
			((MyNovelsFrag) parent).setSelectable(selectable);
		}
	}

	private void updateSortInfo() {
		// Both stored preference values index the option arrays directly, so they must stay within
		// the arrays' lengths.
		int sort = PrefsUtils.getBookshelfSort(getContext());
		int order = PrefsUtils.getBookshelfSortOrder(getContext());
		String[] sortOpts = getResources().getStringArray(R.array.bookshelf_sorting_options);
		String[] orderOpts = getResources().getStringArray(R.array.sorting_order_options);
		mSortOrderTv.setText(getString(R.string.label_sort_order_info, sortOpts[sort], orderOpts[order]));
	}

	static class DataLoadResult {
		/**
		 * Holds one loader result: novels for database loads, hasNewFiles for scans, and the
		 * folder and search text used.
		 */
		List<LocalNovel> novels = new ArrayList<>();
		String searchText = null;
		String folder = null;
		String pathHint = null;
		boolean hasNewFiles;
	}

	private void importFolder(String path) {
		// With an empty list, the empty view shows an importing message and pull-to-refresh stays
		// off until a load finishes; otherwise the refresh indicator shows over the current list.
		// The scan then triggers a database reload through onLoadFinished.
		if (adapter.isEmpty()) {
			setRefreshEnabled(false);
			setEmptyMessage(getString(R.string.msg_data_importing), false);
		} else {
			showRefreshing();
		}

		getLoaderManager().restartLoader(LOADER_SCAN, buildPathArgs(path), this);
	}

	@Override
	protected boolean isMainLoader(int id) {
		// Only the database loader counts as the main loader.
		return id == LOADER_NOVELS;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.frag_bookshelf;
	}

	static class MyAdapter extends MyRecyclerAdapter<LocalNovel, MyViewHolder> {

		String filterText = null;

		MyAdapter() {
			super(false);
		}

		@Override
		protected MyViewHolder newViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_bookshelf, parent, false);
			return new MyViewHolder(v);
		}

		@Override
		protected void bindNovel(MyViewHolder holder, LocalNovel novel, int pos) {

			Context context = holder.getContext();

			// Rows are recycled, so subtitle and progress are hidden first and shown again only
			// when this novel needs them.
			holder.subtitle.setVisibility(View.GONE);
			holder.progress.setVisibility(View.GONE);

			File f = new File(novel.path);

			// With a non-blank filter, the title highlights the matching text.
			if (filterText == null || filterText.trim().length() == 0) {
				holder.title.setText(f.getName(), TextView.BufferType.NORMAL);
			} else {
				UiUtils.setHighlightedText(holder.title, f.getName(), filterText, ContextCompat.getColor(context, R.color
						.search_highlight));
			}

			if (novel.isDir) {
				holder.folder.setVisibility(View.VISIBLE);

			} else {
				holder.folder.setVisibility(View.GONE);

				// A last paged name wins: Ch 3 with 40 gives "Ch 3: 40%", and with 0 just "Ch 3".
				// Without a paged name, progress 25 gives the read-progress label followed by ":
				// 25%". Otherwise no progress line is shown.
				String progress = null;
				if (novel.lastPagedName != null) {
					if (novel.pagedProgress > 0) {
						progress = novel.lastPagedName + ": " + novel.pagedProgress + "%";
					} else {
						progress = novel.lastPagedName;
					}
				} else if (novel.progress > 0) {
					progress = context.getString(R.string.label_readlog_progress) + ": " + novel.progress + "%";
				}

				if (progress != null) {
					holder.progress.setVisibility(View.VISIBLE);
					holder.progress.setText(progress);
				}

				// The subtitle shows the stored folder; in search results it is shown even when
				// that folder is null.
				if (novel.folder != null || !TextUtils.isEmpty(filterText)) {
					holder.subtitle.setVisibility(View.VISIBLE);
					holder.subtitle.setText(novel.folder);
				}

			}

		}

		public void setFilterText(String filterText) {
			// Redraws only on a real change. Both values empty, or the same text ignoring case
			// (Abc then abc), leaves the list untouched; going to or from empty, or to different
			// text, stores it and refreshes all rows.
			if (TextUtils.isEmpty(filterText) && TextUtils.isEmpty(this.filterText)) {
				return;
			}

			if (TextUtils.isEmpty(filterText) || TextUtils.isEmpty(this.filterText)) {
			}
			else if (filterText.equalsIgnoreCase(this.filterText)) {
				return;
			}

			this.filterText = filterText;
			notifyDataSetChanged();
		}
	}

	static class MyViewHolder extends MyRecyclerViewHolder<LocalNovel> {

		@Bind(R.id.icon_folder)
		ImageView folder;

		@Bind(R.id.subtitle)
		TextView subtitle;

		@Bind(R.id.title)
		TextView title;

		@Bind(R.id.read_progress)
		TextView progress;

		/**
		 * Every bookshelf row can be selected.
		 */
		@Override
		protected boolean isSelectable() {
			return true;
		}

		public MyViewHolder(View itemView) {
			super(itemView);
		}
	}

	private static class RemoveTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Deletes in three steps on a background thread: read logs by path, then files on disk,
		 * then database rows by id. The application context is held only through a weak reference.
		 */
		String paths[];
		Integer ids[];
		WeakReference<Context> contextRef;

		RemoveTask(Context context, String paths[], Integer ids[]) {
			this.contextRef = new WeakReference<>(context.getApplicationContext());
			this.paths = paths;
			this.ids = ids;
		}

		@Override
		protected Void doInBackground(Void... params) {
			ReadLogsHelper readLogsHelper = new ReadLogsHelper(contextRef.get());
			readLogsHelper.removeByPaths(paths);

			for (String path : paths) {
				File f = new File(path);
				deleteRecursively(f);
			}

			LocalNovellsHelper localNovellsHelper = new LocalNovellsHelper(contextRef.get());
			localNovellsHelper.removeByIds(ids);

			return null;
		}

		private void deleteRecursively(File path) {
			// Only .txt and .epub files are deleted, and a directory only when it is empty at the
			// moment it is listed. A folder holding a.txt loses a.txt but stays, and a directory
			// whose listing returns null is skipped.
			if (!path.exists()) return;

			if (path.isDirectory()) {
				File[] children = path.listFiles();
				if (children == null) return;

				if (children.length == 0) {
					FileUtils.deleteFile(contextRef.get(), path);
				} else {
					for (File f : children) {
						deleteRecursively(f);
					}
				}

			} else {
				String fileName = path.getAbsolutePath().toLowerCase();
				if (fileName.endsWith(".txt") || fileName.endsWith(".epub")) {
					FileUtils.deleteFile(contextRef.get(), path);
				}
			}
		}

	}


}
