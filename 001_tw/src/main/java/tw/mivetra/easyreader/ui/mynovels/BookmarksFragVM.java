/*
 * Backs a bookmarks list that runs in one of two modes: novel mode (no novel URL given) lists
 * novels that have bookmarks, and chapter mode lists one novel's chapter rows. onInit builds one
 * LiveData source with switchMap, driven by the query in search mode and by reloadTrigger
 * otherwise. getBookmarks wraps that source in a MediatorLiveData that publishes the rows together
 * with the loading and empty flags, so onInit must have run before it. In chapter mode, chapters
 * whose URL is in selectedUrls are expanded by inserting their related bookmarks on the database
 * executor. User actions reach the screen as SingleLiveEvents, and database writes run on
 * NovelApp's database executor.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.Bookmark;
import tw.mivetra.easyreader.data.BookmarkData;
import tw.mivetra.easyreader.data.DLNovel;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.service.GetNovelNameService;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.dialog.EditDialog;
import tw.mivetra.easyreader.ui.share.viewmodel.ActionModeViewModel;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class BookmarksFragVM extends ActionModeViewModel<BookmarkData> implements MyNovels {

	// constants
	private final MyDatabase cacheDatabase;
	private final MyDatabase localDatabase;
	private final SyncHelper syncHelper;
	private final PrefsHelper prefs;
	/**
	 * Page index of this list among the my-novels pages; isCurrentPage compares against it.
	 */
	private final int myNovelsIdx;

	/**
	 * When true, the list follows the query LiveData instead of reloadTrigger, and getBookmarks
	 * starts no initial load.
	 */
	private final boolean searchMode;
	/**
	 * Null selects novel mode; non-null limits the list to this novel's chapters (see
	 * isNovelMode).
	 */
	private final String novelUrl;
	/**
	 * Read only in chapter mode: the DAO receives it without scheme and host, and on the first
	 * load every chapter starts expanded.
	 */
	private final String chapterUrl;
	// whether this frag is from activity, not mainfrag
	private final boolean fromActivity;

	// states
	private final MutableLiveData loading = new MutableLiveData<>(false);
	private final MutableLiveData empty = new MutableLiveData<>(false);
	/**
	 * Set once in onInit to the text matching the mode and search combination.
	 */
	private final MutableLiveData emptyMessage = new MutableLiveData<CharSequence>(null);
	private final MutableLiveData sortLabel = new MutableLiveData<CharSequence>(null);
	/**
	 * Mirrors prefs.isShowCover() in novel mode only; checkFavModeChanged keeps it current.
	 */
	private final MutableLiveData favoritesOnly = new MutableLiveData<>(false);

	/**
	 * Novel-mode source; exactly one of this and novelListSource is assigned in onInit.
	 */
	private LiveData allListSource = null;
	private LiveData novelListSource = null;
	/**
	 * Created lazily by getBookmarks and also read by getItems, so it holds the list that is
	 * shown, including inserted related rows.
	 */
	private MediatorLiveData mergedList;

	private final MutableLiveData query = new MutableLiveData<String>();
	// true loads the bookmarks, false clears the list
	private final MutableLiveData reloadTrigger = new MutableLiveData<>(false);

	// events
	private final SingleLiveEvent openNovelEvent = new SingleLiveEvent<Intent>();
	/**
	 * openSearch sends searchResultEvent when hosted by an activity and searchEvent otherwise.
	 */
	private final SingleLiveEvent searchEvent = new SingleLiveEvent<Intent>();
	private final SingleLiveEvent searchResultEvent = new SingleLiveEvent<Intent>();
	/**
	 * Sent instead of a reader intent when fromActivity is set, so the host activity handles the
	 * tapped bookmark.
	 */
	private final SingleLiveEvent openBookmarkEvent = new SingleLiveEvent<BookmarkData>();
	private final SingleLiveEvent editDialogEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent bookmarkEditEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent confirmEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent sortDialogEvent = new SingleLiveEvent<>();
	/**
	 * Posted only after cache entries are moved for removed favorites.
	 */
	private final SingleLiveEvent refreshEvent = new SingleLiveEvent<Void>();
	private final SingleLiveEvent menuEvent = new SingleLiveEvent();
	private final SingleLiveEvent shareEvent = new SingleLiveEvent();
	private final SingleLiveEvent positionEvent = new SingleLiveEvent<Integer>();
	private final SingleLiveEvent detailEvent = new SingleLiveEvent<BookmarkData>();

	// chapter url -> is selected?
	private final HashMap<String, Boolean> selectedUrls = new HashMap<>();

	// item the last menu or action was requested for
	private BookmarkData selectedBookmark;

	// whether the first loaded list has been handled
	private boolean initialized = false;
	/**
	 * Last isShowCover value pushed to favoritesOnly, so an unchanged preference posts nothing.
	 */
	private boolean cachedFavMode;

	/**
	 * Missing arguments fall back to Bundle defaults (0, false, null), so a bundle without
	 * ARGUMENT_NOVEL_URL yields novel mode.
	 */
	public BookmarksFragVM(Application app, MyDatabase localDatabase,
						   MyDatabase cacheDatabase,
						   SyncHelper syncHelper,
						   PrefsHelper prefs,
						   Bundle args) {
		super(app);
		this.localDatabase = localDatabase;
		this.cacheDatabase = cacheDatabase;
		this.syncHelper = syncHelper;
		this.prefs = prefs;
		myNovelsIdx = args.getInt("ARGUMENT_MY_NOVELS_IDX");
		searchMode = args.getBoolean("ARGUMENT_IS_SEARCH");
		novelUrl = args.getString("ARGUMENT_NOVEL_URL");
		chapterUrl = args.getString("ARGUMENT_CHAPTER_URL");
		fromActivity = args.getBoolean("ARGUMENT_FROM_ACTIVITY");
	}

	/**
	 * Runs on the database executor. Items that are already favorites are skipped, and the rest go
	 * to the DAO in one restoreFavorites call, even when that list is empty.
	 */
	private void addFavorites(List selected, String catId) {
		List favs = new ArrayList<Favorite>();
		Favorite fav;
		BookmarkData m;

		for (Iterator it=selected.iterator(); it.hasNext(); ) {
			m = (BookmarkData) it.next();
			if (m.isFav()) {
				continue;
			}
			fav = new Favorite();
			fav.host = m.host;
			fav.name = m.name;
			fav.url = m.url;
			fav.catId = catId;
			favs.add(fav);
		}

		localDatabase.favoriteDao().restoreFavorites(syncHelper.hasSyncedId11(prefs.getSyncItems()), favs);
	}

	// without related bookmarks
	private void postBookmarks(List result) {
		// Novel-mode path: the rows are published as they are, with no related-bookmark expansion.
		loading.postValue(false);
		mergedList.postValue(result);
		empty.postValue(result == null || result.isEmpty());
		// don't trigger related bookmarks
	}

	// posts the list and load related bookmarks
	private void loadWithRelated(List result, String query) {
		// Runs on the database executor. It walks the list from the end so that rows inserted
		// after index i never shift items still to be visited. Example: with [A,B,C] and A and C
		// selected, C's related rows go in at 3, then A's at 1, and C was already handled. The
		// inserted rows are never checked themselves, because the loop only covers the original
		// indices.
		boolean anySelected;
		synchronized (selectedUrls) {
			anySelected = !selectedUrls.isEmpty();
		}
		if (anySelected) {
			// add related bookmarks
			int ii = result.size();
			BookmarkData data;
			// In search mode related rows are added only for a non-blank query, and they are
			// filtered by it.
			if (isSearchMode()) {
				if (query != null && query.trim().length() > 0) {
					for (int i=ii-1; i>=0; i--) {
						data = (BookmarkData) result.get(i);
						if (isUrlSelected(data)) {
							// Related bookmarks of the selected chapter are spliced in directly
							// after that chapter's row.
							List related = localDatabase.bookmarkDao().getBookmarks(novelUrl, data.chapterUrl, query);
							if (related != null && !related.isEmpty()) {
								result.addAll(i+1, related);
							}
						}
					}
				}
			} else {
				for (int i=ii-1; i>=0; i--) {
					data = (BookmarkData) result.get(i);
					if (isUrlSelected(data)) {
						List related = localDatabase.bookmarkDao().getBookmarks(novelUrl, data.chapterUrl, null);
						if (related != null && !related.isEmpty()) {
							result.addAll(i+1, related);
						}
					}
				}
			}
		}

		loading.postValue(false);
		mergedList.postValue(result);
		empty.postValue(result == null || result.isEmpty());
	}

	// after loaded from db
	private void onNovelListChanged(List result) {
		// read the query here, the rest runs on a background thread
		final String query = (String) this.query.getValue();

		// select all items initially if needed
		if (!initialized) {
			// Runs only for the first delivered list. With a chapter context or the expand-all
			// preference, every chapter in it is marked selected; later loads keep whatever the
			// user has toggled since.
			initialized = true;
			if (hasChapterContext() || prefs.isMiscBookmarkExpandAll()) {
				Bookmark m;

				synchronized (selectedUrls) {
					for (Iterator it=result.iterator(); it.hasNext(); ) {
						m = (BookmarkData) it.next();
						selectedUrls.put(m.chapterUrl, Boolean.TRUE);
					}
				}
			}
		}

		// The query is read here on the main thread; the DAO lookups in loadWithRelated run on the
		// database executor.
		NovelApp.getDbExecutor().execute(() -> loadWithRelated(result, query));
	}

	/**
	 * Runs on NovelApp's executor. Novel mode waits 350 ms first; posting true then makes the
	 * switchMap subscribe to a fresh DAO query.
	 */
	private void reloadDelayed() {
		if (isNovelMode()) {
			SystemClock.sleep(350L);
		}
		reloadTrigger.postValue(true);
	}

	/**
	 * A blank or null query clears the list and returns null, so switchMap drops the previous
	 * source and no stale rows arrive. Sorting order 0 is passed as true.
	 */
	private LiveData searchAllBookmarks(String query) {
		if (query == null || query.trim().length() == 0) {
			empty.postValue(false);
			mergedList.postValue(null);
			return null;
		}

		return localDatabase.bookmarkDao().getNovelBookmarks(query, prefs.getBookmarksSortingOrder() == 0);
	}

	private LiveData searchNovelBookmarks(String query) {
		if (query == null || query.trim().length() == 0) {
			empty.postValue(false);
			mergedList.postValue(null);
			return null;
		}

		String currChapterUrl = null;
		if (hasChapterContext()) {
			Uri uri = Uri.parse(chapterUrl);
			String scheme = uri.getScheme();
			String host = uri.getHost();
			currChapterUrl = chapterUrl.replace(scheme + "://", "").replace(host, "");
		}

		return localDatabase.bookmarkDao().observeChapterSummaries(novelUrl, currChapterUrl, query);
	}

	/**
	 * false clears the list and detaches the source (reloadSort relies on this); true subscribes
	 * to all novels' bookmarks in the current sort order.
	 */
	private LiveData loadAllBookmarks(Boolean reload) {
		if (!reload) {
			empty.postValue(false);
			mergedList.postValue(null);
			return null;
		}

		return localDatabase.bookmarkDao().getNovelBookmarks(null, prefs.getBookmarksSortingOrder() == 0);
	}

	/**
	 * Same true/false contract as loadAllBookmarks, but for the chapters of novelUrl.
	 */
	private LiveData loadNovelBookmarks(Boolean reload) {
		if (!reload) {
			empty.postValue(false);
			mergedList.postValue(null);
			return null;
		}

		String currChapterUrl = null;
		if (hasChapterContext()) {
			Uri uri = Uri.parse(chapterUrl);
			String scheme = uri.getScheme();
			String host = uri.getHost();
			currChapterUrl = chapterUrl.replace(scheme + "://", "").replace(host, "");
		}

		return localDatabase.bookmarkDao().observeChapterSummaries(novelUrl, currChapterUrl, null);
	}

	/**
	 * Runs on the database executor. Novel mode deletes every bookmark of each selected novel by
	 * its URL, and chapter mode deletes by bookmark id. The snackbar count is the number of
	 * selected items, not the number of rows deleted.
	 */
	private void removeSelected(List data) {
		List urls;
		List ids;
		BookmarkData m;

		// start deletion
		if (isNovelMode()) {
			urls = new ArrayList<String>(data.size());
			for (Iterator it = data.iterator(); it.hasNext(); ) {
				m = (BookmarkData) it.next();
				urls.add(m.url);
			}

			localDatabase.bookmarkDao().deleteBookmarksByNovelUrls(syncHelper.hasSyncedId12(prefs.getSyncItems()), urls);
			String msg = getString(R.string.bookmarks_snackbar_msg_remove_selected_novel_bookmarks_done, urls.size());
			showSnackbar(msg);
		} else {
			ids = new ArrayList<Long>(data.size());
			for (Iterator it = data.iterator(); it.hasNext(); ) {
				m = (BookmarkData) it.next();
				ids.add(m.markId);
			}

			localDatabase.bookmarkDao().deleteBookmarksByIds(syncHelper.hasSyncedId12(prefs.getSyncItems()), ids);
			String msg = getString(R.string.bookmarks_snackbar_msg_remove_selected_bookmarks_done, ids.size());
			showSnackbar(msg);
		}
	}

	/**
	 * Only items that are already favorites give their favId to setDeletedByIds. The cache step
	 * below still walks every passed item.
	 */
	private void removeFavorites(List data) {
		List ids = new ArrayList<Integer>();
		BookmarkData  m;

		for (Iterator it=data.iterator(); it.hasNext(); ) {
			m = (BookmarkData) it.next();
			if (m.isFav()) {
				ids.add(m.favId);
				continue;
			}
		}

		localDatabase.favoriteDao().setDeletedByIds(syncHelper.hasSyncedId11(prefs.getSyncItems()), ids);

		// Cache cleanup needs both the preference and a download folder; items whose chapter path
		// resolves to null are skipped.
		if (prefs.isFavClearCache()) {
			// delete cache
			String path = prefs.getDownloadFolder();
			if (path != null) {
				// files to delete
				ArrayList fileNames = new ArrayList<>();
				ArrayList files = new ArrayList<>();
				File f;
				DLNovel dl;
				String chapterPath;

				for (Iterator it=data.iterator(); it.hasNext(); ) {
					m = (BookmarkData) it.next();
					chapterPath = IOUtils.getChapterPath(getApplication(), path, m.host, m.name, m.url);
					if (chapterPath == null) {
						continue;
					}

					f =	new File(chapterPath);
					// the major part is the db file name
					dl = new DLNovel();
					dl.path = f.getName();
					dl.host = m.host;
					dl.name = m.name;
					dl.url = m.url;
					files.add(dl);
					fileNames.add(dl.path);
				}

				// delete files
				if (!files.isEmpty()) {
					localDatabase.dlNovelDao().deleteNameList(fileNames);
					cacheDatabase.dlNovelDao().addNovels(files);
					refreshEvent.postValue(null);
				}
			}
		}
	}

	// remove from fav and remove the cache optionally
	private void removeFavorite(BookmarkData m) {
		// get the item data
		Favorite fav = localDatabase.favoriteDao().findFavoriteById(m.favId);
		// Host, name and URL come from the stored favorite row, not from the bookmark; a missing
		// row ends the call without changes.
		if (fav == null) {
			return;
		}

		localDatabase.favoriteDao().setDeletedById(syncHelper.hasSyncedId11(prefs.getSyncItems()), m.favId);
		if (prefs.isFavClearCache()) {
			// delete cache
			String path = prefs.getDownloadFolder();
			if (path != null) {
				path = IOUtils.getChapterPath(getApplication(), path, fav.host, fav.name, fav.url);
				if (path == null) {
					return;
				}

				File f = new File(path);
				// the major part is the db file name
				String dbName = f.getName();
				// Moves this one download entry from the local table to the cache database, as
				// removeFavorites does for many.
				localDatabase.dlNovelDao().deleteNames(dbName);
				cacheDatabase.dlNovelDao().addNovelNow(fav.name, fav.url, fav.host, dbName, null);
				refreshEvent.postValue(null);
			}
		}
	}

	/**
	 * Sets the percent on the novel's bookmarks through the DAO.
	 */
	private void saveNovelPercent(String url, int pct) {
		localDatabase.bookmarkDao().setPercentByNovelUrl(syncHelper.hasSyncedId12(prefs.getSyncItems()), url, pct);
	}

	private void setBookmarkDesc(long id, String desc) {
		localDatabase.bookmarkDao().updateDesc(syncHelper.hasSyncedId12(prefs.getSyncItems()), id, desc);
	}

	/**
	 * Second half of reloadSort: after 350 ms on a worker thread, true re-subscribes the source,
	 * which reads the new sort order.
	 */
	private void refreshAfterSort() {
		SystemClock.sleep(350L);
		reloadTrigger.postValue(true);
	}

	/**
	 * The stored sort order is an index into the label array, e.g. 0 picks its first entry, so it
	 * must stay within that array.
	 */
	private void updateSortLabel() {
		int options = prefs.getBookmarksSortingOrder();
		Resources res = getApplication().getResources();
		String[] entries = res.getStringArray(R.array.label_options_sorting_order);
		String label = getString(R.string.bookmarks_label_sorting_order, entries[options]);
		sortLabel.setValue(label);
	}

	/**
	 * The search screen gets this list's novel and chapter URLs with the search flag set.
	 */
	void openSearch() {
		Bundle b = new Bundle();
		b.putBoolean("ARGUMENT_FROM_ACTIVITY", fromActivity);
		b.putBoolean("ARGUMENT_IS_SEARCH", true);
		b.putString("ARGUMENT_NOVEL_URL", novelUrl);
		b.putString("ARGUMENT_CHAPTER_URL", chapterUrl);
		Intent intent = SearchActivity.newIntent(getApplication(), 5, b);
		if (fromActivity) {
			searchResultEvent.setValue(intent);
		} else {
			searchEvent.setValue(intent);
		}
	}

	/**
	 * True as soon as one checked item is not a favorite; false for an empty selection.
	 */
	boolean hasNonFavSelected() {
		List selected = getCheckedItems();
		BookmarkData m;
		for (Iterator it=selected.iterator(); it.hasNext(); ) {
			m = (BookmarkData) it.next();
			if (!m.isFav()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A URL that is missing counts as not selected. The lock is reentrant, so toggleSelect can
	 * call this while holding it.
	 */
	boolean isUrlSelected(BookmarkData m) {
		Boolean selected;
		synchronized (selectedUrls) {
			selected = selectedUrls.get(m.chapterUrl);
		}
		return (selected != null && selected.booleanValue());
	}

	/**
	 * Novel mode matches rows with a blank real name; chapter mode matches rows whose markId is 0.
	 */
	@Override
	protected boolean filterItem(BookmarkData item) {
		// true for items without a novel name, or without a bookmark id
		if (isNovelMode()) {
			String realName = item.getRealName();
			return realName == null || realName.trim().length() == 0;
		}
		return item.markId == 0L;
	}

	public LiveData<Intent> getSearchResultEvent() {
		return searchResultEvent;
	}

	/**
	 * The checked list is captured before the action mode may be finished. A catId of "19790320"
	 * is stored as null.
	 */
	void saveSelected(String catId) {
		if (isActionMode()) {
			// selection mode
			final List bookmarks = getCheckedItems();

			if (prefs.isUnselectedAfterOp()) {
				finishActionMode();
			}

			if ("19790320".equals(catId)) {
				catId = null;
			}
			String finalCatId = catId;
			NovelApp.getDbExecutor().execute(() -> addFavorites(bookmarks, finalCatId));
		} else {
			// single item mode
			final BookmarkData m = selectedBookmark;
			if (m == null) {
				return;
			}

			String name = m.name;
			if (name == null || name.trim().length() == 0) {
				showToast(R.string.bookmarks_toast_msg_get_name_first_before_action);
				return;
			}

			if ("19790320".equals(catId)) {
				catId = null;
			}
			String finalCatId1 = catId;
			NovelApp.getDbExecutor().execute(() -> updateFavorite(m, finalCatId1));
		}
	}

	/**
	 * In action mode a tap only toggles the check; otherwise the target depends on fromActivity.
	 */
	public void onItemClick(BookmarkData item) {
		if (isActionMode()) {
			toggleSelection(item);
		} else {
			if (fromActivity) {
				openBookmarkEvent.setValue(item);
			} else {
				Intent intent = WebNovelActivity.newBookmarkIntent(getApplication(), item);
				openNovelEvent.setValue(intent);
			}
		}
	}

	/**
	 * Flips the chapter's expansion and then re-runs the current source. Search mode sets query to
	 * its own value, which still fires switchMap; other modes set reloadTrigger to true. The new
	 * query result goes through onNovelListChanged, so the related rows follow the new selection.
	 */
	public void toggleSelect(BookmarkData item) {
		synchronized (selectedUrls) {
			if (isUrlSelected(item)) {
				selectedUrls.remove(item.chapterUrl);
			} else {
				selectedUrls.put(item.chapterUrl, Boolean.TRUE);
			}
		}

		if (searchMode) {
			query.setValue((String) query.getValue());
		} else {
			reloadTrigger.setValue(true);
		}
	}

	public void showDetail(BookmarkData item) {
		if (!isActionMode()) {
			detailEvent.setValue(item);
		}
	}

	/**
	 * Rows without a real name are refused with a toast. A missing host is resolved through
	 * PluginsHelper and written back into the item before the intent is built.
	 */
	public void openBookmark(BookmarkData item) {
		// the novel name is needed first
		String name = item.getRealName();
		if (name == null || name.trim().length() == 0) {
			showToast(R.string.bookmarks_toast_msg_get_name_first_before_action);
		} else {
			if (isActionMode()) {
				toggleSelection(item);
			} else {
				// resolve the host from the url when missing
				if (item.host == null) {
					item.host = PluginsHelper.getInstance(getApplication()).getNovelHost(item.url);
				}
				Intent intent = BookmarksActivity.newIntent(getApplication(), item.host, item.name, item.url, null, false);
				openNovelEvent.setValue(intent);
			}
		}
	}

	/**
	 * Collapses every chapter and reloads the list without related rows.
	 */
	void clearUrlSelection() {
		synchronized (selectedUrls) {
			selectedUrls.clear();
		}
		reloadTrigger.setValue(true);
	}

	/**
	 * Always consumes the long click; a blank real name gets a toast instead of a selection.
	 */
	public boolean onItemLongClick(BookmarkData item) {
		// the novel name is needed first
		String name = item.getRealName();
		if (name == null || name.trim().length() == 0) {
			showToast(R.string.bookmarks_toast_msg_get_name_first_before_action);
		} else {
			toggleSelection(item);
		}
		return true;
	}

	public LiveData<BookmarkData> getOpenBookmarkEvent() {
		return openBookmarkEvent;
	}

	/**
	 * Chooses one source from searchMode and isNovelMode. In search mode the trigger is the query,
	 * otherwise reloadTrigger, and the empty message matches the choice.
	 */
	@Override
	protected void onInit() {
		super.onInit();

		if (searchMode) {
			if (isNovelMode()) {
				emptyMessage.setValue(getString(R.string.bookmarks_label_no_related_novels));
				allListSource = Transformations.switchMap(query, s -> searchAllBookmarks((String) s));
			} else {
				emptyMessage.setValue(getString(R.string.bookmarks_label_no_related_bookmarks));
				novelListSource = Transformations.switchMap(query, s -> searchNovelBookmarks((String) s));
			}
		} else {
			if (isNovelMode()) {
				emptyMessage.setValue(getString(R.string.bookmarks_label_empty_bookmarks));
				allListSource = Transformations.switchMap(reloadTrigger, b -> loadAllBookmarks((Boolean) b));
			} else {
				emptyMessage.setValue(getString(R.string.bookmarks_label_empty_bookmarks_in_novel));
				novelListSource = Transformations.switchMap(reloadTrigger, b -> loadNovelBookmarks((Boolean) b));
			}
		}

		if (isNovelMode()) {
			cachedFavMode = prefs.isShowCover();
			favoritesOnly.setValue(cachedFavMode);
		}

		updateSortLabel();
	}

	/**
	 * The count in the message is the selection count at the moment the dialog is built.
	 */
	void showRemoveConfirm() {
		ConfirmDialog.Builder b	= new ConfirmDialog.Builder(BookmarksFrag.removeBookmarksEvent);
		String msg;
		if (isNovelMode()) {
			msg = getString(R.string.bookmarks_confirm_msg_remove_selected_novel_bookmarks, getSelectedCount().getValue());
		} else {
			msg = getString(R.string.bookmarks_confirm_msg_remove_selected_bookmarks, getSelectedCount().getValue());
		}
		b.setMessage(msg);
		confirmEvent.setValue(b.build());
	}

	void openNovelPage(BookmarkData m) {
		Intent intent = WebNovelActivity.newNovelIntent(getApplication(), m.host, m.name, m.url, false);
		openNovelEvent.setValue(intent);
	}

	/**
	 * The chapter URL travels in the dialog data so the result can be matched to its chapter.
	 */
	void showEditChapter(BookmarkData m) {
		EditDialog.Builder b = new EditDialog.Builder(BookmarksFrag.editChapterEvent);
		b.setInitText(Integer.toString(m.chapterIdx)).setHint(getString(R.string.dialog_edit_hint_chapter_idx)).setTitle(m.chapterName).setNumberOnly(true);
		Bundle args = new Bundle();
		args.putString("BUNDLE_CHAPTER_URL", m.chapterUrl);
		b.setData(args);
		editDialogEvent.setValue(b.build());
	}

	/**
	 * The checked list is captured before the action mode ends.
	 */
	void removeSelectedItems() {
		// start deletion in the background
		final List data = getCheckedItems();
		NovelApp.getDbExecutor().execute(() -> removeSelected(data));

		// end selection
		finishActionMode();
	}

	/**
	 * The bookmark id goes in the dialog data so the result can reach updateBookmarkDesc.
	 */
	void showEditBookmark(BookmarkData m) {
		BookmarkEditDialog.Builder b = new BookmarkEditDialog.Builder(m.chapterName);
		b.setPercent(m.percent).setDescription(m.desc);
		Bundle args = new Bundle();
		args.putLong("BUNDLE_ID", m.markId);
		b.setData(args);
		bookmarkEditEvent.setValue(b.build());
	}

	/**
	 * Same two paths as saveSelected: the checked items in action mode, otherwise selectedBookmark
	 * alone.
	 */
	void removeFavoritesAction() {
		if (isActionMode()) {
			// selection mode
			final List favorites = getCheckedItems();

			if (prefs.isUnselectedAfterOp()) {
				finishActionMode();
			}

			NovelApp.getDbExecutor().execute(() -> removeFavorites(favorites));
		} else {
			// single item mode
			final BookmarkData fav = selectedBookmark;
			if (fav == null) {
				return;
			}

			NovelApp.getDbExecutor().execute(() -> removeFavorite(fav));
		}
	}

	/**
	 * Replaces the expansion with every chapter in the shown list whose markId is 0, then reloads;
	 * does nothing before the list has a value.
	 */
	void selectUnbookmarked() {
		BookmarkData m;
		final List data = getItems();
		if (data == null) {
			return;
		}
		synchronized (selectedUrls) {
			selectedUrls.clear();
			for (Iterator it = data.iterator(); it.hasNext(); ) {
				m = (BookmarkData) it.next();
				if (m.markId == 0L) {
					selectedUrls.put(m.chapterUrl, Boolean.TRUE);
				}
			}
		}
		reloadTrigger.setValue(true);
	}

	void showSortDialog() {
		int options = prefs.getBookmarksSortingOrder();
		Resources res = getApplication().getResources();
		String[] entries = res.getStringArray(R.array.label_options_sorting_order);
		ChoiceDialog.Builder b = new ChoiceDialog.Builder(BookmarksFrag.sortEvent, entries);
		b.setInitOption(options);
		sortDialogEvent.setValue(b.build());
	}

	/**
	 * Remembers the item for later single-item actions and tells the view which position it is at.
	 */
	void setPendingPosition(int pos, BookmarkData item) {
		selectedBookmark = item;
		positionEvent.setValue(pos);
	}

	/**
	 * Clears the expansion first, so chapter URLs from the previous query are not expanded in the
	 * new results.
	 */
	void setQuery(String s) {
		synchronized (selectedUrls) {
			selectedUrls.clear();
		}
		query.setValue(s);
	}

	LiveData<Void> getMenuEvent() {
		return menuEvent;
	}

	/**
	 * Built once. Novel mode publishes the rows directly, and chapter mode goes through
	 * onNovelListChanged. Outside search mode it shows loading and starts reloadDelayed; in search
	 * mode nothing loads until setQuery.
	 */
	public LiveData<List<BookmarkData>> getBookmarks() {
		if (mergedList == null) {
			mergedList = new MediatorLiveData();
			if (isNovelMode()) {
				mergedList.addSource(allListSource, d -> postBookmarks((List) d));
			} else {
				mergedList.addSource(novelListSource, d -> onNovelListChanged((List) d));
			}

			if (!isSearchMode()) {
				// trigger initial loading
				empty.setValue(false);
				loading.setValue(true);
				NovelApp.getExecutor().execute(() -> reloadDelayed());
			}
		}

		return mergedList;
	}

	BookmarkData getSelectedBookmark() {
		return selectedBookmark;
	}

	/**
	 * Stores the item first so the share handler can read it through getSelectedBookmark.
	 */
	void requestShare(BookmarkData bookmark) {
		selectedBookmark = bookmark;
		shareEvent.sendEmpty();
	}

	void requestMenu(BookmarkData item) {
		selectedBookmark = item;
		menuEvent.sendEmpty();
	}

	// re-reads the preference and posts it when it changed
	void checkFavModeChanged() {
		if (isNovelMode()) {
			boolean showCover = prefs.isShowCover();
			if (cachedFavMode != showCover) {
				favoritesOnly.setValue(showCover);
				cachedFavMode = showCover;
			}
		}
	}

	// add an item as favorite
	private void updateFavorite(BookmarkData m, String catId) {
		localDatabase.favoriteDao().addFavorite(syncHelper.hasSyncedId11(prefs.getSyncItems()), m.host, m.name, m.url, null, catId);
	}

	/**
	 * Sends false to clear the list and drop the old source, shows loading, then refreshAfterSort
	 * re-subscribes with the new order.
	 */
	void reloadSort() {
		updateSortLabel();
		reloadTrigger.setValue(false);
		loading.setValue(true);
		NovelApp.getExecutor().execute(() -> refreshAfterSort());
	}

	/**
	 * The write runs on the database executor.
	 */
	void updateNovelPercent(int pct, String novelUrl) {
		NovelApp.getDbExecutor().execute(() -> saveNovelPercent(novelUrl, pct));
	}

	LiveData<Void> getRefreshEvent() {
		return refreshEvent;
	}

	/**
	 * Mode is decided only by whether a novel URL was passed.
	 */
	public boolean isNovelMode() {
		return novelUrl == null;
	}

	/**
	 * True only in chapter mode when a chapter URL was also passed.
	 */
	public boolean hasChapterContext() {
		return !isNovelMode() && chapterUrl != null;
	}

	/**
	 * Leaving the page ends any selection.
	 */
	@Override
	public void onPageHidden() {
		// stop all selection
		finishActionMode();
	}

	@Override
	public boolean isCurrentPage(int index) {
		return myNovelsIdx == index;
	}

	/**
	 * The write runs on the database executor.
	 */
	void updateBookmarkDesc(long id, String desc) {
		NovelApp.getDbExecutor().execute(() -> setBookmarkDesc(id, desc));
	}

	/**
	 * Returns the list currently shown, including inserted related rows.
	 */
	@Override
	protected List getItems() {
		return (List) mergedList.getValue();
	}

	LiveData<Integer> getPositionEvent() {
		return positionEvent;
	}

	LiveData<BookmarkData> getDetailEvent() {
		return detailEvent;
	}

	void startNameService() {
		GetNovelNameService.start(getApplication());
	}

	public LiveData getEmptyMessage() {
		return emptyMessage;
	}

	public LiveData getLoading() {
		return loading;
	}

	public LiveData getEmpty() {
		return empty;
	}

	public LiveData getSortLabel() {
		return sortLabel;
	}

	public LiveData getFavoritesOnly() {
		return favoritesOnly;
	}

	LiveData<Void> getShareEvent() {
		return shareEvent;
	}

	public LiveData getQuery() {
		return query;
	}

	/**
	 * Novel mode keys rows by novel URL; chapter mode keys them by bookmark id as text.
	 */
	@Override
	public String getItemKey(BookmarkData item) {
		return item == null ? null : novelUrl == null ? item.url : Long.toString(item.markId); // a row's binding asks before its item is set
	}

	public LiveData<Bundle> getBookmarkEditEvent() {
		return bookmarkEditEvent;
	}

	boolean isSearchMode() {
		return searchMode;
	}

	public LiveData<Bundle> getSortDialogEvent() {
		return sortDialogEvent;
	}

	public LiveData<Bundle> getConfirmEvent() {
		return confirmEvent;
	}

	/**
	 * Unlike onItemLongClick, toggles the selection without checking the name.
	 */
	public boolean onItemLongClickNoop(BookmarkData item) {
		toggleSelection(item);
		return true;
	}

	public LiveData<Intent> getSearchEvent() {
		return searchEvent;
	}

	public LiveData<Intent> getOpenNovelEvent() {
		return openNovelEvent;
	}

	public LiveData<Bundle> getEditDialogEvent() {
		return editDialogEvent;
	}

}
