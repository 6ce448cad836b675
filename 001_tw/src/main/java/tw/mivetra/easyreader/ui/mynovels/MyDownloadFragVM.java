/*
 * Backs the downloaded-novels list screen, either as a browsable list or, when opened for search,
 * as results for a query. The visible list is a MediatorLiveData fed by a switchMap over either
 * the refreshing flag or the search query, so setting refreshing to false clears the list and a
 * later true re-runs the sorted query with the current sort and filter prefs. Database writes and
 * the fixed 350 ms sleeps run on NovelApp's background executor and report back through postValue,
 * while selection changes are sent to the main executor. onInit must run before getNovelList,
 * which wires the source and starts the first load or scan.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.app.Application;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.DLNovelData;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.share.viewmodel.ActionModeViewModel;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class MyDownloadFragVM extends ActionModeViewModel<DLNovelData> {

	private final MutableLiveData loading = new MutableLiveData(false);
	private final MutableLiveData selectMode = new MutableLiveData(false);
	private final MutableLiveData searchActive = new MutableLiveData(false);
	private final MutableLiveData fabVisible = new MutableLiveData(true);
	private final MutableLiveData sortInfo = new MutableLiveData(null);
	private final MutableLiveData emptyVisible = new MutableLiveData(false);
	private final MutableLiveData hintVisible = new MutableLiveData(false);
	private final MutableLiveData statusMessage = new MutableLiveData(null);
	/**
	 * Starts with no value, so in search mode no query runs until setSearchQuery is called.
	 */
	private final MutableLiveData searchQuery = new MutableLiveData();
	private final MutableLiveData gridLayout = new MutableLiveData(false);
	/**
	 * Drives the normal-mode query through switchMap: false clears the list and true re-queries,
	 * so each reload sets false first and posts true later.
	 */
	private final MutableLiveData refreshing = new MutableLiveData(false);
	private final SingleLiveEvent openNovelEvent = new SingleLiveEvent();
	private final SingleLiveEvent scanEvent = new SingleLiveEvent();
	private final SingleLiveEvent removedEvent = new SingleLiveEvent();
	private final SingleLiveEvent menuEvent = new SingleLiveEvent();
	private final SingleLiveEvent positionEvent = new SingleLiveEvent();


	private final MyDatabase database;
	private final SyncHelper syncHelper;
	private final PrefsHelper prefs;
	private MediatorLiveData novelList;
	private LiveData novelsSource;
	/**
	 * String resource shown as the status message after each load; -1 until onInit picks the
	 * search or saved-novels text.
	 */
	private int emptyMsgRes = -1;
	private int myNovelsIdx;
	private DLNovelData selectedNovel;
	/**
	 * Number of selected items that are not favourites; hasSelection reads it and
	 * onSelectionCleared sets it back to zero.
	 */
	private int selectedCount = 0;
	private final MyDatabase secondaryDatabase;
	private LiveData bookList;

	public MyDownloadFragVM(Application app, MyDatabase database, MyDatabase secondary, SyncHelper syncHelper, PrefsHelper prefs) {
		super(app);
		this.database = database;
		this.secondaryDatabase = secondary;
		this.syncHelper = syncHelper;
		this.prefs = prefs;
	}


	/**
	 * Runs on the background executor; posting true after the pause re-runs the sorted query,
	 * replacing the list that resetLoadingState cleared.
	 */
	private void delayRefresh() {
		SystemClock.sleep(350L);
		refreshing.postValue(true);
	}

	/**
	 * Runs off the main thread: empties the whole download table, shows the empty view, then after
	 * the pause posts scanEvent for its observer.
	 */
	private void scanDownloads() {
		database.dlNovelDao().deleteAll();
		emptyVisible.postValue(true);
		SystemClock.sleep(350L);
		scanEvent.postValue(null);
	}

	private void refreshDownloads() {
		SystemClock.sleep(350L);
		// Old download rows are dropped before the reload only while the upgraded flag is still
		// set.
		if (prefs.isMyDownloadUpgraded()) {
			database.dlNovelDao().deleteAll();
		}
		refreshing.postValue(true);
	}


	private LiveData searchNovels(String q) {
		// A null or blank query, such as "  ", clears the list and returns null, so switchMap
		// drops any earlier search source and no query runs.
		if (q == null || q.trim().length() == 0) {
			novelList.setValue(null);
			return null;
		}
		int sortBy = prefs.getDownloadSorting();
		int order = prefs.getDownloadOrder();
		boolean noNonDownloaded = prefs.isShowDownloadedOnly();
		boolean showEmptyFolders = prefs.isShowEmptyFolders();
		return database.dlNovelDao().observeSearch(sortBy, order, q, noNonDownloaded, showEmptyFolders);
	}

	/**
	 * false clears the list and yields no source; true queries with the sort field, order and both
	 * filter prefs read at that moment, so pref changes apply on the next true.
	 */
	private LiveData loadNovels(Boolean refresh) {
		if (!refresh) {
			novelList.setValue(null);
			return null;
		}
		int sortBy = prefs.getDownloadSorting();
		int order = prefs.getDownloadOrder();
		boolean noNonDownloaded = prefs.isShowDownloadedOnly();
		boolean showEmptyFolders = prefs.isShowEmptyFolders();
		return database.dlNovelDao().observeSorted(sortBy, order, noNonDownloaded, showEmptyFolders);
	}

	private void delayRefreshDone() {
		SystemClock.sleep(350L);
		refreshing.postValue(true);
	}

	/**
	 * Removes the novels from the favourites (flagged deleted when favourites sync, else removed);
	 * with withFile the download rows in both databases go too.
	 */
	private void deleteNovels(List<DLNovelData> novels, boolean withFile) {
		// ids are the download row ids and xids the matching favourite ids, both in input order.
		List<Integer> ids = new ArrayList<>(novels.size());
		List<Integer> xids = new ArrayList<>(novels.size());
		ArrayList<DLNovelData> all = new ArrayList<DLNovelData>(novels);
		for (DLNovelData novel : novels) {
			ids.add(novel.id);
			xids.add(novel.favId);
		}

		// After a file deletion the selection is always cleared; otherwise only when the
		// unselect-after-operation pref is on.
		if (withFile || prefs.isUnselectedAfterOp()) {
			if (withFile) {
				database.dlNovelDao().deleteIdsCounted(ids);
				secondaryDatabase.dlNovelDao().removeAll(all);
				removedEvent.postValue(null);
			}
			NovelApp.mainExecutor().execute(this::clearSelection); // the selection is main-thread state
		}
		// Favourites are marked on every call, whether or not files were deleted.
		boolean hasId11 = syncHelper.hasSyncedId11(prefs.getSyncItems());
		database.favoriteDao().setDeletedByIds(hasId11, xids);
	}


	private void removeNovels(List<DLNovelData> novels) {
		List<Integer> ids = new ArrayList<>(novels.size());
		ArrayList<DLNovelData> all = new ArrayList<>(novels);
		for (DLNovelData novel : novels) {
			ids.add(novel.id);
		}
		database.dlNovelDao().deleteIdsCounted(ids);
		NovelApp.mainExecutor().execute(this::clearSelection); // the selection is main-thread state
		// The count is the number of ids passed in, e.g. three checked novels show 3.
		showSnackbar(getString(R.string.frag_my_download_snack_bar_msg_remove_selected_dl_novels_done, ids.size()));
		secondaryDatabase.dlNovelDao().removeAll(all);
		removedEvent.postValue(null);
	}

	/**
	 * Deletes rows in the main database only, with deleteIds; unlike removeNovels it leaves the
	 * secondary database, shows no snackbar and posts no removedEvent.
	 */
	private void resetNovels(List<DLNovelData> novels) {
		List<Integer> ids = new ArrayList<>(novels.size());
		for (DLNovelData novel : novels) {
			ids.add(novel.id);
		}
		database.dlNovelDao().deleteIds(ids);
		NovelApp.mainExecutor().execute(this::clearSelection); // the selection is main-thread state
	}

	/**
	 * Uses setValue, so it must run on the main thread; in normal mode refreshing false clears the
	 * list through loadNovels while loading shows.
	 */
	private void resetLoadingState() {
		refreshing.setValue(false);
		emptyVisible.setValue(false);
		hintVisible.setValue(false);
		loading.setValue(true);
	}

	private void updateSortInfo() {
		int sortBy = prefs.getDownloadSorting();
		int order = prefs.getDownloadOrder();
		String[] sorts = getApplication().getResources().getStringArray(R.array.frag_my_download_options_sorting);
		String[] orders = getApplication().getResources().getStringArray(R.array.label_options_sorting_order);
		// Both prefs are used directly as array indexes and must stay within the two string
		// arrays; e.g. sortBy 2 and order 1 show sorts[2] with orders[1].
		sortInfo.setValue(getString(R.string.label_sort_order_info, sorts[sortBy], orders[order]));
	}


	private void insertFavorites(List<DLNovelData> novels, String catId) {
		List<Favorite> favorites = new ArrayList<>(novels.size());

		for (DLNovelData novel : novels) {
			// Novels already in favourites are skipped; if none remain, the DAO is not called.
			if (novel.isFav()) continue;
			Favorite f = new Favorite();
			f.host = novel.host;
			f.name = novel.name;
			f.url = novel.url;
			f.catId = catId;
			favorites.add(f);
		}

		if (!favorites.isEmpty()) {
			boolean hasId11 = syncHelper.hasSyncedId11(prefs.getSyncItems());
			database.favoriteDao().restoreFavorites(hasId11, favorites);
		}
	}


	/**
	 * Unlike refreshNovels it also rebuilds the sort label, so changed sort prefs reach both the
	 * label and the re-run query.
	 */
	void reloadAll() {
		updateSortInfo();
		resetLoadingState();
		NovelApp.executor().execute(() -> delayRefreshDone());
	}


	/**
	 * Outside action mode the target is the single novel stored by selectNovel; the list is built
	 * on the main thread before the background hop.
	 */
	void deleteSelected(boolean withFile) {
		List<DLNovelData> novels;
		if (isActionMode()) {
			novels = getCheckedItems();
		} else {
			novels = new ArrayList<>();
			novels.add(getSelectedNovel());
		}
		NovelApp.executor().execute(() -> deleteNovels(novels, withFile));
	}


	void removeSelected() {
		List<DLNovelData> novels = getCheckedItems();
		NovelApp.executor().execute(() -> removeNovels(novels));
	}


	void resetSelected() {
		List<DLNovelData> novels = getCheckedItems();
		NovelApp.executor().execute(() -> resetNovels(novels));
	}

	void selectNovel(int pos, DLNovelData novel) {
		selectedNovel = novel;
		positionEvent.setValue(pos);
	}

	/**
	 * Ignored in search mode; leaving select mode sets refreshing true, which re-runs the sorted
	 * query.
	 */
	void setSelectMode(boolean mode) {
		if (isNormalMode()) {
			selectMode.setValue(mode);
			if (!mode) {
				refreshing.setValue(true);
			}
		}
	}

	void addToFavorites(String catId) {
		List<DLNovelData> novels;
		if (isActionMode()) {
			novels = getCheckedItems();
			// Here the selection is cleared at once on the calling thread, before the favourites
			// are written in the background.
			if (prefs.isUnselectedAfterOp()) {
				clearSelection();
			}
		} else {
			novels = new ArrayList<>();
			novels.add(getSelectedNovel());
		}
		// A catId equal to this fixed string is stored as a null category; any other value is kept
		// as is.
		final String catIdFinal = "19790320".equals(catId) ? null : catId;
		NovelApp.executor().execute(() -> insertFavorites(novels, catIdFinal));
	}


	/**
	 * In action mode a tap toggles the item instead of opening it.
	 */
	public void onNovelClick(DLNovelData novel) {
		if (isActionMode()) {
			toggleSelection(novel);
		} else {
			openNovelEvent.setValue(novel);
		}
	}


	public void onNovelMenu(DLNovelData novel) {
		if (!isActionMode()) {
			menuEvent.setValue(novel);
		}
	}


	void refreshNovels() {
		resetLoadingState();
		NovelApp.executor().execute(() -> delayRefresh());
	}


	/**
	 * Sends an empty scanEvent without touching the database, unlike startScan, which wipes the
	 * table first.
	 */
	public void onScanStart() {
		statusMessage.setValue(getString(R.string.frag_my_download_textview_msg_scanning));
		hintVisible.setValue(false);
		scanEvent.sendEmpty();
	}


	void startScan() {
		// Setting refreshing false clears the list in normal mode before the table is wiped in the
		// background.
		refreshing.setValue(false);
		statusMessage.setValue(getString(R.string.frag_my_download_textview_msg_scanning));
		hintVisible.setValue(false);
		NovelApp.executor().execute(() -> scanDownloads());
	}


	LiveData<List> getNovelList() {
		// Built once; the first call wires novelsSource, so onInit must have run, then in normal
		// mode either scans once after an upgrade, clearing the flag first, or starts a normal
		// reload.
		if (novelList == null) {
			novelList = new MediatorLiveData<>();
			novelList.addSource(novelsSource, novels -> onNovelsLoaded((List<DLNovelData>) novels));
			if (isNormalMode()) {
				if (prefs.isMyDownloadUpgraded()) {
					prefs.resetMyDownloadUpgraded();
					startScan();
				} else {
					resetLoadingState();
					NovelApp.executor().execute(() -> refreshDownloads());
				}
			}
		}
		return novelList;
	}

	@Override
	protected void onInit() {
		super.onInit();
		// Both extras are read from saved state and unboxed into primitives, so they must be
		// present.
		boolean bIsSearch = getSavedStateHandle().get("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH");
		myNovelsIdx = getSavedStateHandle().get("tw.mivetra.easyreader.args.EXTRA_MY_NOVELS_IDX");

		searchActive.setValue(bIsSearch);
		gridLayout.setValue(prefs.isShowCover());

		// Search mode hides the FAB, follows searchQuery and gets an empty bookList; normal mode
		// follows refreshing and observes every download row.
		if (bIsSearch) {
			fabVisible.setValue(false);
			emptyMsgRes = R.string.frag_my_download_textview_msg_no_related_novels;
			novelsSource = Transformations.switchMap(searchQuery, q -> searchNovels((String) q));
			bookList = new MutableLiveData<>(new ArrayList<>());
		} else {
			emptyMsgRes = R.string.frag_my_download_textview_msg_no_saved_novels;
			novelsSource = Transformations.switchMap(refreshing, r -> loadNovels((Boolean) r));
			bookList = database.dlNovelDao().observeAll();
		}
		updateSortInfo();
	}


	/**
	 * Every result, even null or empty, ends loading and sets the status text; the hint shows only
	 * for an empty list outside search mode.
	 */
	private void onNovelsLoaded(List<DLNovelData> novels) {
		loading.setValue(false);
		novelList.setValue(novels);
		statusMessage.setValue(getString(emptyMsgRes));
		boolean empty = novels == null || novels.isEmpty();
		emptyVisible.setValue(empty);
		hintVisible.setValue(empty && isNormalMode());
	}


	/**
	 * A missing searchActive value counts as normal mode.
	 */
	boolean isNormalMode() {
		Boolean value = (Boolean) searchActive.getValue();
		return value == null || !value;
	}


	// ActionModeViewModel


	@Override
	protected void onSelectionCleared() {
		selectedCount = 0;
	}


	public boolean onNovelLongPress(DLNovelData novel) {
		toggleSelection(novel);
		return true;
	}


	@Override
	protected void onItemSelected(DLNovelData novel) {
		// Favourites are not counted, so selecting one favourite and one other novel leaves
		// selectedCount at 1 and hasSelection true.
		if (!novel.isFav()) selectedCount++;
	}


	@Override
	protected void onItemDeselected(DLNovelData novel) {
		if (!novel.isFav()) selectedCount--;
	}


	/**
	 * Deletes one row from the main database only, with no snackbar, event or selection change.
	 */
	private void removeNovel(DLNovelData novel) {
		database.dlNovelDao().deleteIdsCounted(java.util.Collections.singletonList(novel.id));
	}

	void deleteNovel(DLNovelData novel) {
		NovelApp.executor().execute(() -> removeNovel(novel));
	}

	/**
	 * The action-mode base works over the list currently shown, which is null before the first
	 * load.
	 */
	@Override
	protected List getItems() {
		return (List) novelList.getValue();
	}


	boolean hasSelection() {
		return selectedCount > 0;
	}


	// setters & getters


	void setSearchQuery(String q) {
		searchQuery.setValue(q);
	}

	void setGridLayout(boolean enable) {
		gridLayout.setValue(enable);
	}


	DLNovelData getSelectedNovel() {
		return selectedNovel;
	}


	@Override
	public String getItemKey(DLNovelData novel) {
		// a row's binding asks before its item is set
		return novel == null ? null : novel.path;
	}


	int getMyNovelsIdx() {
		return myNovelsIdx;
	}

	LiveData<Integer> getPositionEvent() {
		return positionEvent;
	}

	LiveData<DLNovelData> getMenuEvent() {
		return menuEvent;
	}

	LiveData<Void> getRemovedEvent() {
		return removedEvent;
	}

	LiveData<DLNovelData> getOpenNovelEvent() {
		return openNovelEvent;
	}

	public LiveData getLoading() {
		return loading;
	}

	public LiveData getSelectMode() {
		return selectMode;
	}

	public LiveData getStatusMessage() {
		return statusMessage;
	}

	public LiveData getEmptyVisible() {
		return emptyVisible;
	}

	public LiveData getHintVisible() {
		return hintVisible;
	}

	public LiveData getSortInfo() {
		return sortInfo;
	}

	public LiveData getSearchQuery() {
		return searchQuery;
	}

	public LiveData getGridLayout() {
		return gridLayout;
	}

	public LiveData getFabVisible() {
		return fabVisible;
	}

	LiveData<List> getBookList() {
		return bookList;
	}

	LiveData<Void> getScanEvent() {
		return scanEvent;
	}

}
