/*
 * Shows downloaded novels from the DLNovels provider as a selectable list and can rebuild those
 * rows by scanning the download folder. Loader id 1 runs DataLoader, which queries the provider,
 * optionally filtered by a name keyword. Id 2 runs ScanDataLoader, which reads each novel folder
 * and imports the results, and a successful scan restarts loader 1. Row taps, long-click events
 * and popup requests reach this fragment from MyViewHolder as bus events, which drive action mode,
 * opening, favoriting and removal. The bus, preference listener and content observer are
 * registered in onResume and removed in onPause, so those reloads only happen while resumed.
 */
package tw.mivetra.easyreader.ui;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import androidx.core.content.ContextCompat;
import androidx.loader.content.Loader;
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

import butterknife.Bind;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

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
import tw.mivetra.easyreader.ui.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapter;
import tw.mivetra.easyreader.ui.widget.MyRecyclerViewHolder;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.DBUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.weaklib.Utils;

public class MyDownloadFragNew extends RecyclerLoaderFragment<MyDownloadFragNew.DataLoadResult, MyDownloadFragNew.MyAdapter>
		implements NovelSearchable, MyRecyclerAdapter.OnItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Read once in onCreate and handed to the adapter for locating cover files, so an existing
	 * adapter does not see later changes to the preference.
	 */
	private String downloadFolder;
	/**
	 * Set from the EXTRA_IS_SEARCH argument. In search mode the import button is hidden and
	 * nothing loads until search() supplies a keyword.
	 */
	private boolean searchMode = false;
	/**
	 * createLoader reads this field when loader 1 restarts, so the delayed reload uses the latest
	 * keyword, not the object stored in the message.
	 */
	private String searchKeyword = null;
	/**
	 * Holds the last toast shown, so each new message and onPause can cancel it instead of
	 * stacking messages.
	 */
	private Toast toast = null;

	/**
	 * Debounces work: what 1 restarts loader 1 for a search, and what 2 only rebinds visible rows
	 * after file updates. Messages arriving after the view is destroyed, or before an adapter
	 * exists, are dropped.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isViewDestroyed() || mAdapter == null)
				return;
			// 1: reload the list, 2: refresh the shown items
			if (msg.what == 1) {
				getLoaderManager().restartLoader(1, null, MyDownloadFragNew.this);
			} else if (msg.what == 2) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Runs onChange on the main looper. It is registered in onResume for the DLNovels URI
	 * including descendants, so a provider change restarts loader 1 whenever shouldReload()
	 * returns true.
	 */
	private final ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

		@Override
		public void onChange(boolean selfChange) {
			if (shouldReload()) {
				getLoaderManager().restartLoader(1, null, MyDownloadFragNew.this);
			}
		}

		// The URI variant delegates, so both callbacks take the same path.
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			onChange(selfChange);
		}

	};

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_recyclerview_w_btn;
	}

	@Override
	protected void createAdapter() {
		mAdapter = new MyAdapter(downloadFolder);
		mAdapter.setOnItemSelectedListener(this);
	}

	@Override
	protected boolean isActionModeEnabled() {
		return true;
	}

	/**
	 * Id 2 selects the folder scan, and any other id gets the provider query. The throttle flag is
	 * true when the adapter is empty, which makes DataLoader pause 150 ms after an unfiltered
	 * query.
	 */
	@Override
	protected Loader<DataLoadResult> createLoader(int id, Bundle args) {
		if (id == 2) {
			return new ScanDataLoader(getContext());
		}
		return new DataLoader(getContext(), searchMode ? searchKeyword : null, mAdapter.isEmpty());
	}

	@Override
	protected void onDataLoaded(int id, DataLoadResult data) {

		// The scan finished. An error only produces a toast, plus the empty message if nothing is
		// listed. On success, loader 1 is restarted so the imported rows appear, with progress
		// shown on an empty list or a completion toast otherwise.
		if (id == 2) { // background data import
			if (data.errorMessage != null) {

				if (toast != null)
					toast.cancel();

				toast = Utils.showToast(getContext(), data.errorMessage);

				if (mAdapter.isEmpty()) {
					showEmptyMessage(getString(R.string.msg_no_downloaded_items), true);
				}

			} else {

				if (mAdapter.isEmpty()) {
					showProgress();
				} else {
					if (toast != null)
						toast.cancel();
					toast = Utils.showToast(getContext(), R.string.msg_data_import_completed);
				}

				getLoaderManager().restartLoader(1, null, this);
			}

		} else {

			// The query finished. The import button shows only outside search mode, and the
			// keyword is set before the items so rows bind with the highlight already in place.
			setButtonVisible(!searchMode);
			hideEmptyMessage();

			if (searchMode) {
				mAdapter.setKeyword(data.keyword);
			}

			mAdapter.setItems(data.novels);

			if (mAdapter.isEmpty()) {
				if (searchMode) {
					showEmptyMessage(getString(R.string.msg_no_novel_related), false);
				} else {
					showEmptyMessage(getString(R.string.msg_no_downloaded_items), true);
				}
			}

		}
	}

	/**
	 * Replaces the empty message with an importing notice and starts the folder scan as loader 2,
	 * whose result arrives in onDataLoaded.
	 */
	@Override
	public void onButtonClick(View btn) {
		hideEmptyMessage();
		setButtonVisible(false);
		showEmptyMessage(getString(R.string.msg_data_importing), false);
		getLoaderManager().restartLoader(2, null, this);
	}

	/**
	 * Forced searches are ignored. Each call cancels a pending reload, so typing a, ab, abc within
	 * 400 ms yields one query for abc. A blank or whitespace-only keyword clears the list and
	 * highlight at once without querying.
	 */
	@Override
	public void search(String keyword, boolean force_search) {

		if (force_search)
			return;

		handler.removeMessages(1);
		searchKeyword = keyword;

		if (searchKeyword == null || searchKeyword.trim().length() == 0) {
			mAdapter.clear();
			mAdapter.setKeyword(null);
			hideEmptyMessage();
		} else {
			handler.sendMessageDelayed(Message.obtain(handler, 1, keyword), 400L);
		}

	}

	/**
	 * A forced reload restarts loader 1 and shows progress only if nothing is listed yet. A
	 * non-forced reload does nothing beyond the base call.
	 */
	@Override
	protected void onReload(boolean force) {
		super.onReload(force);
		if (force) {
			if (mAdapter.isEmpty()) {
				showProgress();
			}
			getLoaderManager().restartLoader(1, null, this);
		}
	}

	@Override
	protected boolean onCreateActionModeMenu(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.actionbar_mydownload, menu);
		return true;
	}

	/**
	 * A value of 0 closes the action mode, and any other value is passed to updateActionModeTitle.
	 */
	@Override
	public void onItemSelected(int n) {
		if (n == 0) {
			finishActionMode();
		} else {
			updateActionModeTitle(n);
		}
	}

	/**
	 * A refresh request rescans the folder rather than requerying. The refresh indicator stops at
	 * once, and progress is reported through the empty message or a toast until loader 2 delivers.
	 */
	@Override
	protected void onRefreshRequested(boolean force) {
		super.onRefreshRequested(force);
		stopRefreshing();
		setButtonVisible(false);

		if (mAdapter.isEmpty()) {
			showEmptyMessage(getString(R.string.msg_data_importing), false);
		} else {
			if (toast != null)
				toast.cancel();
			toast = Utils.showToast(getContext(), R.string.msg_data_importing);
		}

		getLoaderManager().restartLoader(2, null, this);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_faved:
			// Only selected rows with both a host and a URL become favorites, and the others are
			// skipped without notice. Both time columns come from AppUtils.currentTime().
			ArrayList<Integer> selected2 = mAdapter.getSelectedPositions();
			ArrayList<ContentValues> values2 = new ArrayList<>();
			for (int position : selected2) {
				DLNovel novel = (DLNovel) mAdapter.getItem(position);
				if (novel == null
						|| TextUtils.isEmpty(novel.host)
						|| TextUtils.isEmpty(novel.url))
					continue;
				ContentValues values_ = new ContentValues();
				values_.put("host", novel.host);
				values_.put("name", novel.name);
				values_.put("url", novel.url);
				values_.put("added_time", AppUtils.currentTime());
				values_.put("timestamp", AppUtils.currentTime());
				values2.add(values_);
			}

			// The insert runs on a background task, while the snackbar and closing the action mode
			// happen right away, so the message can appear before the rows are written.
			new AsyncTask<ContentValues, Void, Void>() {

				@Override
				protected Void doInBackground(ContentValues... params) {
					new FavoritesHelper(getContext()).add(params);
					return null;
				}

			}.execute(values2.toArray(new ContentValues[values2.size()]));

			UiUtils.showSnackbar(getView(), getString(R.string.msg_fav_selected_dl_items));
			finishActionMode();
			break;
		// Removal is deferred. The confirm dialog with request code 3001 answers through
		// onConfirm, which reads the selection again, so the action mode stays open in the
		// meantime.
		case R.id.menu_remove:
			String msg = getString(R.string.msg_remove_selected_dl_novels, mAdapter.getSelectedPositions().size());
			new ConfirmDialog(3001).showDialog(
					getFragmentManager(), msg);
			break;
		default:
			return super.onActionItemClicked(mode, item);
		}

		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Outside search mode, the title_mydownload title is filled with title_my when the
		// showMyInTitle preference is on, and with an empty string otherwise.
		if (!searchMode) {
			boolean showfav = PrefsUtils.showMyInTitle(getContext());
			setTitle(getString(R.string.title_mydownload, (!showfav ? "" : getString(R.string.title_my))));
		}
	}

	/**
	 * Receives the result of the CacheTaskFragment started in onConfirm. A count of 0 shows
	 * nothing; otherwise a snackbar reports the count, and the fitting empty message appears if
	 * the list is empty.
	 */
	@Subscribe
	public void onClearCacheDone(CacheTaskFragment.Result result) {
		if (result.count == 0)
			return;
		String msg = getString(R.string.msg_remove_selected_dl_novels_done, result.count);
		UiUtils.showSnackbar(getView(), msg);
		if (mAdapter.isEmpty()) {
			if (searchMode) {
				showEmptyMessage(getString(R.string.msg_no_novel_related), false);
			} else {
				showEmptyMessage(getString(R.string.msg_no_downloaded_items), false);
			}
		}
	}

	@Subscribe
	public void onClickEvent(ClickEvent event) {

		// In action mode a tap only toggles selection. Outside it, the row opens its cached copy.
		if (isInActionMode()) { // a contextual action bar displayed
			mAdapter.setSelected(event.position, event.selected);
		} else {

			DLNovel novel = (DLNovel) mAdapter.getItem(event.position);
			if (novel == null)
				return;
			openNovel(novel);

		}

	}

	@Subscribe
	public void onConfirm(ConfirmDialog.Result result) {
		switch (result.requestCode) {
		case 3001:
			// Collects each selected novel's folder path (kept in hostArray) and its database id,
			// skipping positions that return null. Rows are deleted in the background and the
			// paths go to CacheTaskFragment. When nothing resolves, only the action mode is
			// closed.
			ArrayList<Integer> selected = mAdapter.getSelectedPositions();
			ArrayList<String> hostArray = new ArrayList<>(selected.size());
			ArrayList<Integer> dbidArray = new ArrayList<>(selected.size());
			for (int position : selected) {
				DLNovel novel = (DLNovel) mAdapter.getItem(position);
				if (novel == null)
					continue;
				hostArray.add(novel.path);
				dbidArray.add(novel.id);
			}
			if (!dbidArray.isEmpty()) {
				new AsyncTask<Integer, Void, Void>() {

					@Override
					protected Void doInBackground(Integer... params) {
						new DLNovelsHelper(getContext()).delete(params);
						return null;
					}
					
				}.execute(dbidArray.toArray(new Integer[dbidArray.size()]));

				Bundle params = new Bundle();
				params.putStringArray("tw.mivetra.easyreader.EXTRA_PARAMS", hostArray.toArray(new String[hostArray.size()]));
				params.putBoolean("tw.mivetra.easyreader.EXTRA_DIALOG", false);
				CacheTaskFragment.create(getFragmentManager(), params);
			}
			finishActionMode();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Search mode defaults to false, and it also decides whether this fragment adds its
			// options menu.
			searchMode = bundle.getBoolean("tw.mivetra.easyreader.EXTRA_IS_SEARCH", false);
		}

		if (!searchMode) {
			setHasOptionsMenu(true);
		}

		downloadFolder = PrefsHelper.getInstance(getContext()).dLFolder();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.mydl_main, menu);
	}

	@Subscribe
	public void onLongClickEvent(LongClickEvent event) {

		// A long click opens the action mode if needed and applies the event's selected flag. If
		// that leaves nothing selected, the mode closes again, so deselecting the last row exits
		// it.
		if (isActionModeEnabled());
		else
			return;

		if (isInActionMode()) {
			// already in action mode
		} else {
			beginActionMode();
		}

		mAdapter.setSelected(event.position, event.selected);

		if (mAdapter.getSelectedPositions().isEmpty()) {
			finishActionMode();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_search:
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			intent.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_TYPE", 4);
			startActivity(intent);
			break;
		case R.id.menu_only_show_downloaded:
			// Stores the inverse of the current check. onSharedPreferenceChanged then reloads the
			// list while resumed, and onPrepareOptionsMenu reads the check mark back from the
			// preference.
			boolean isChecked = item.isChecked();
			PrefsHelper.getInstance(getContext()).show_downloaded_only(!isChecked);
			break;
		case R.id.menu_faved:
			ArrayList<ContentValues> values2 = new ArrayList<>();
			// Favorites every listed row rather than a selection, with the same host-and-URL rule
			// as the action-mode version. getDataCount bounds the loop.
			for (int i = 0, size = mAdapter.getDataCount(); i < size; i++) {
				DLNovel novel = (DLNovel) mAdapter.getItem(i);
				if (novel == null
						|| TextUtils.isEmpty(novel.host)
						|| TextUtils.isEmpty(novel.url))
					continue;
				ContentValues values_ = new ContentValues();
				values_.put("host", novel.host);
				values_.put("name", novel.name);
				values_.put("url", novel.url);
				values_.put("added_time", AppUtils.currentTime());
				values_.put("timestamp", AppUtils.currentTime());
				values2.add(values_);
			}

			new AsyncTask<ContentValues, Void, Void>() {

				@Override
				protected Void doInBackground(ContentValues... params) {
					new FavoritesHelper(getContext()).add(params);
					return null;
				}

			}.execute(values2.toArray(new ContentValues[values2.size()]));

			UiUtils.showSnackbar(getView(), getString(R.string.msg_fav_all_dl_items));
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onPause() {
		// Undoes each onResume registration, so no bus event, preference change or provider change
		// reaches the fragment while paused. Any visible toast is cancelled too.
		if (toast != null)
			toast.cancel();
		getContext()
				.getContentResolver()
				.unregisterContentObserver(contentObserver);
		PreferenceManager.getDefaultSharedPreferences(getContext())
				.unregisterOnSharedPreferenceChangeListener(this);
		BusHelper.getInstance().unregister(this);
		super.onPause();
	}

	@Subscribe
	public void onPopupEvent(PopupEvent event) {

		// The popup handles only menu_online, which opens the novel without the cached-view extra
		// that openNovel adds. Any other item returns false.
		final DLNovel novel = (DLNovel) mAdapter.getItem(event.position);
		if (novel == null)
			return;

		PopupMenu popup = new PopupMenu(new ContextThemeWrapper(getContext(), getThemeResId()), event.anchor);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				boolean ok = false;

				switch (item.getItemId()) {
				case R.id.menu_online:
					Context ctx = getContext();
					Intent intent = new Intent(ctx, WebNovelActivity.class);
					intent.putExtra("tw.mivetra.easyreader.SITE", novel.host);
					intent.putExtra("tw.mivetra.easyreader.NAME", novel.name);
					intent.putExtra("tw.mivetra.easyreader.URL", novel.url);
					ctx.startActivity(intent);
					ok = true;
					break;
				}
				return ok;
			}
		});

		popup.inflate(R.menu.contextmenu_mydownload);
		popup.show();

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		final PrefsHelper hlp = PrefsHelper.getInstance(getContext());

		MenuItem item = null;

		boolean showDownloadedOnly = hlp.show_downloaded_only();
		item = menu.findItem(R.id.menu_only_show_downloaded);
		if (item != null)
			item.setChecked(showDownloadedOnly);

	}

	@Override
	public void onResume() {
		super.onResume();
		BusHelper.getInstance().register(this);
		PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
		getContext().getContentResolver().registerContentObserver(MyContract.DLNovels.CONTENT_URI, true, contentObserver);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		// Only the downloaded-only preference matters here. It changes DataLoader's selection, so
		// the list is requeried with progress shown.
		switch (key) {
		case "prefs_show_downloaded_only":
			showProgress();
			getLoaderManager().restartLoader(1, null, this);
			break;
		}
	}

	@Subscribe
	public void onUpdateDFileData(DLFileData event) {
		// Bursts of file updates with a non-null path collapse into one rebind. Each event
		// replaces the pending message, so rows refresh 150 ms after the last event.
		if (isViewDestroyed() || mAdapter == null)
			return;
		if (event.path == null)
			return;
		handler.removeMessages(2);
		handler.sendEmptyMessageDelayed(2, 150L);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Search mode hides the import button and waits for search(). Otherwise the first load of
		// loader 1 starts here with progress shown.
		if (searchMode) {
			setButtonVisible(false);
		} else {
			mButton.setText(R.string.btn_data_import);

			showProgress();
			getLoaderManager().restartLoader(1, null, this);
		}
	}

	/**
	 * Opens the reader with site, name and URL, and sets EXTRA_VIEW_CACHED so it shows the stored
	 * copy.
	 */
	private void openNovel(DLNovel novel) {
		Context ctx = getContext();
		Intent intent = new Intent(ctx, WebNovelActivity.class);
		intent.putExtra("tw.mivetra.easyreader.SITE", novel.host);
		intent.putExtra("tw.mivetra.easyreader.NAME", novel.name);
		intent.putExtra("tw.mivetra.easyreader.URL", novel.url);
		intent.putExtra("tw.mivetra.easyreader.EXTRA_VIEW_CACHED", true);
		startActivity(intent);
	}


	/**
	 * Bus event handled by onUpdateDFileData, which only checks whether path is null.
	 */
	static class DLFileData {
		String path;
	}

	interface DLNovelsQuery {
		/**
		 * The column order is fixed. DataLoader reads each value by the index noted beside it, so
		 * reordering breaks the mapping into DLNovel.
		 */
		String[] columns = new String[] {
				"_id", // 0
				"dlnovel_path", // 1
				"dlnovel_host", // 2
				"dlnovel_name", // 3
				"dlnovel_url", // 4
				"dlnovel_aid", // 5
				"dlnovel_dl_count", // 6
				"dlnovel_tmp_count", // 7
		};
	}

	/**
	 * Shared result of both loaders. The query fills novels and keyword, while the scan leaves
	 * novels empty and sets errorMessage only when no download folder is configured.
	 */
	static class DataLoadResult {
		List<DLNovel> novels = new ArrayList<>();
		String keyword = null;
		String errorMessage = null;
	}

	/**
	 * Queries the DLNovels provider through AbstractAsyncTaskLoader. filter is the search keyword
	 * or null, and throttle adds a short pause to unfiltered queries.
	 */
	private static class DataLoader extends AbstractAsyncTaskLoader {

		String filter;
		boolean throttle;
		
		DataLoader(Context context, String filter, boolean throttle) {
			super(context);
			this.filter = filter;
			this.throttle = throttle;
		}

		@Override
		public Object loadData() {
			return queryNovels();
		}
		
		public DataLoadResult queryNovels() {
			DataLoadResult result = new DataLoadResult();
			result.keyword = filter;

			String selection = null;
			Cursor cursor = null;
			ContentResolver cr = getAppContext().getContentResolver();

			// Without a filter, the downloaded-only preference limits rows to those with
			// dlnovel_dl_count above 0. In both branches rows are sorted by name.
			if (TextUtils.isEmpty(filter)) {

				boolean showDownloadedOnly = PrefsHelper.getInstance(getAppContext()).show_downloaded_only();
				selection = showDownloadedOnly ? "dlnovel_dl_count > 0" : null;
				cursor = cr.query(MyContract.DLNovels.buildContentUri(), DLNovelsQuery.columns,
						selection, null, "dlnovel_name ASC");

			} else {

				// Single quotes are doubled so the keyword stays inside the SQL string literal:
				// it's becomes LIKE '%it''s%'.
				selection = "dlnovel_name LIKE '%"
						+ filter.replace("'", "''") + "%'";

				cursor = cr.query(MyContract.DLNovels.buildContentUri(), DLNovelsQuery.columns,
						selection, null, "dlnovel_name ASC");

			}

			if (cursor != null) {
				try {
					// Columns are read by the DLNovelsQuery indices, and the cursor is closed in
					// finally even if a read throws.
					while (cursor.moveToNext() && !cursor.isClosed()) {

						DLNovel novel = new DLNovel();
						novel.id = cursor.getInt(0);
						novel.path = cursor.getString(1);
						novel.host = cursor.getString(2);
						novel.name = cursor.getString(3);
						novel.url = cursor.getString(4);
						novel.aid = cursor.getString(5);
						novel.dlCount = cursor.getInt(6);
						novel.tmpCount = cursor.getInt(7);
						result.novels.add(novel);
					}
				} finally {
					DBUtils.closeCursor(cursor);
				}
			}


			// Pauses only for unfiltered queries started while the adapter was empty.
			if (throttle && TextUtils.isEmpty(filter)) {
				SystemClock.sleep(150L);
			}

			return result;

		}
		
	}

	/**
	 * Rebuilds provider rows from disk. Each entry NovelRelatesFilter accepts in the download
	 * folder becomes a DLNovel if it has chapter files and a chapters file that parses.
	 */
	private static class ScanDataLoader extends AbstractAsyncTaskLoader {

		ScanDataLoader(Context context) {
			super(context);
		}

		@Override
		public Object loadData() {
			return scanDownloads();
		}

		public DataLoadResult scanDownloads() {

			final NovelRelatesFilter filter = new NovelRelatesFilter();
			DataLoadResult result = new DataLoadResult();

			String folder = PrefsHelper.getInstance(getAppContext()).dLFolder();

			// An unset folder only produces errorMessage, so nothing is scanned or imported.
			if (TextUtils.isEmpty(folder))
				result.errorMessage = getAppContext().getString(R.string.msg_invalid_dl_folder);
			else {
				ArrayList<ContentValues> values2 = new ArrayList<>(101);
				File[] files = new File(folder).listFiles(filter);
				if (files != null && files.length > 0) {
					final Gson gson = new GsonBuilder().create();
					for (File path : files) {
						DLNovel novel = new DLNovel();
						novel.path = path.getAbsolutePath();

						// dlCount counts filtered files in the chapter folder for true, and
						// tmpCount counts those in the folder for false. A missing folder leaves
						// its count at 0.
						String downloadPath = IOUtils.getChapterFolder(
								path.getAbsolutePath(), true);
						File file = new File(downloadPath);
						if (file.exists()) {
							File[] files2 = file.listFiles(filter);
							if (files2 != null)
								novel.dlCount = files2.length;
						}

						String tmpPath = IOUtils.getChapterFolder(path.getAbsolutePath(),
								false);
						file = new File(tmpPath);
						if (file.exists()) {
							File[] files2 = file.listFiles(filter);
							if (files2 != null)
								novel.tmpCount = files2.length;
						}

						// Entries with no chapter files in either folder are skipped before any
						// metadata is read.
						if (novel.dlCount == 0 && novel.tmpCount == 0)
							continue;

						file = new File(path.getAbsolutePath(),
								"chapters");
						BufferedReader reader = null;

						// fail stays true unless the chapters JSON parses to a non-null object.
						// Unreadable or malformed files therefore drop the novel instead of
						// importing it half filled.
						boolean fail = true;
						try {

							reader = new BufferedReader(new FileReader(file));
							ChaptersCacheFile meta = gson.fromJson(reader,
									ChaptersCacheFile.class);
							if (meta == null) {
								fail = true;
							} else {
								novel.name = meta.novelname;
								novel.url = meta.novelurl;
								novel.host = meta.host;
								novel.aid = PluginsHelper.getInstance(getAppContext()).getNovelId(novel.host, novel.url);
								fail = false;
							}

						} catch (IOException e) {

						} catch (JsonSyntaxException e) {

						} finally {
							IOUtils.closeQuietly(reader);
						}

						if (!fail) {
							ContentValues values = novel.toContentValues();
							values2.add(values);
						}

					}
				}

				// importDLNovels runs after the pause even when values2 is empty, for example when
				// the folder has no matching entries.
				SystemClock.sleep(250L);
				MyDatabase.getInstance(getAppContext()).importDLNovels(values2);
			}

			return result;
		}
	}



	/**
	 * Binds DLNovel rows into MyViewHolder, highlighting the current search keyword in titles and
	 * loading covers from downloadFolder.
	 */
	static class MyAdapter extends MyRecyclerAdapter {

		String keyword = null;
		String downloadFolder;
		ExecutorService executor = null;

		MyAdapter(String folder) {
			downloadFolder = folder;
		}

		@Override
		protected MyRecyclerViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			return newViewHolder(parent, viewType);
		}

		@Override
		protected void onBindItem(MyRecyclerViewHolder holder, Object item, int position) {
			bindNovel((MyViewHolder) holder, (DLNovel) item, position);
		}

		protected MyViewHolder newViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View itemView = inflater.inflate(R.layout.list_item_mydownload, parent, false);
			MyViewHolder viewHolder = new MyViewHolder(itemView);
			return viewHolder;
		}

		/**
		 * Rebinds only on a real change, ignoring case and treating null and empty alike. Null to
		 * empty does nothing, Abc to abc does nothing, and abc to null rebinds.
		 */
		public void setKeyword(String keyword) {
			if ((!TextUtils.isEmpty(keyword) || !TextUtils.isEmpty(this.keyword))
					&& (TextUtils.isEmpty(keyword)
					|| TextUtils.isEmpty(this.keyword) || !keyword
					.equalsIgnoreCase(this.keyword))) {
				this.keyword = keyword;
				notifyDataSetChanged();
			}
		}

		protected void bindNovel(final MyViewHolder holder, DLNovel novel, int position) {

			final Context ctx = holder.getContext();

			// A blank keyword, including whitespace only, shows the plain name. Otherwise
			// UiUtils.highlightText marks the matches.
			if (this.keyword == null || this.keyword.trim().length() == 0)
				holder.title.setText(novel.name, TextView.BufferType.NORMAL);
			else {
				UiUtils.highlightText(holder.title, novel.name,
						this.keyword, ContextCompat.getColor(ctx, R.color.search_highlight));
			}

			// When present, the aid follows the site name, so site X with aid 42 shows X (42). A
			// host with no site name shows the fallback label without the aid.
			String aid = novel.aid;
			if (aid != null) {
				aid = " (" + aid + ")";
			} else
				aid = "";

			String site = PluginsHelper.getSiteName(ctx, novel.host);
			if (site == null)
				holder.sitename.setText(R.string.label_unknown_site);
			else
				holder.sitename.setText(site + aid);

			// Covers follow the showCovers preference. A cover file is used only when it exists
			// and is non-empty, and a missing URL or file falls back to the placeholder.
			if (PrefsUtils.showCovers(ctx)) {

				holder.cover.setVisibility(View.VISIBLE);

				if (TextUtils.isEmpty(novel.url)) {
					PicassoHelper.getInstance(ctx).loadPlaceholder(holder.cover);
				} else {
					File file = IOUtils.getCoverFile(ctx, downloadFolder, novel.host, novel.name, novel.url);
					if (file != null && file.length() != 0 && file.exists())
						PicassoHelper.getInstance(ctx).load(file, holder.cover);
					else
						PicassoHelper.getInstance(ctx).loadPlaceholder(holder.cover);
				}

			} else {
				holder.cover.setVisibility(View.GONE);
			}


			// Shows the downloaded count in bold, then the temporary count after a slash, so
			// counts 12 and 3 render as 12 / 3.
			String subtitle = "<font color='#FF8800'><b>" + novel.dlCount + "</b></font> / <font color='#008800'>" + novel.tmpCount + "</font>";
			holder.subtitle.setText(UiUtils.fromHtml(subtitle));

			// The touch delegate for the more button is queued on the row rather than run during
			// binding.
			holder.itemView.post(holder.touchDelegate);
		}

	}

	static class MyViewHolder
			extends MyRecyclerViewHolder<DLNovel> {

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

		public MyViewHolder(View itemView) {
			super(itemView);
			more.setOnClickListener(this);
			touchDelegate = new TouchDelegateRunnable(more);
			cover.setOnClickListener(this);
		}

		@Override
		protected boolean onViewClicked(View clickView) {

			boolean ok = false;

			// A cover tap flips the row's activated state and reports it, as a ClickEvent in
			// selection mode and as a LongClickEvent otherwise, which makes the fragment start the
			// action mode. The more button posts a PopupEvent only outside selection mode but is
			// consumed either way.
			switch (clickView.getId()) {
				case R.id.cover:
					ok = true;

					boolean selected = !itemView.isActivated();
					itemView.setActivated(selected);
					if (isSelectionMode())
						BusHelper.getInstance().post(new ClickEvent(getAdapterPosition(), selected));
					else
						BusHelper.getInstance().post(new LongClickEvent(getAdapterPosition(), selected));
					break;
				case R.id.more_options:
					ok = true;
					if (!isSelectionMode())
						BusHelper.getInstance().post(new PopupEvent(getAdapterPosition(), clickView));
					break;
			}

			return ok;

		}

		@Override
		protected boolean isSelectable() {
			return true;
		}
	}

}
