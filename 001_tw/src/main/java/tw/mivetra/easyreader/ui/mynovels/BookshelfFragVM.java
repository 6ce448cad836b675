/*
 * Backs the bookshelf screen in three modes: the whole shelf, one chosen folder, or search
 * results. It imports TXT and EPUB files from local folders or an online source into the local
 * database, and removes entries, read logs or files. The UI list takes this path: reloadTrigger or
 * searchQuery, then a switchMap into a database query, then onNovelsLoaded and updateNovelList,
 * then novelList, which also feeds the selection helpers. Disk, network and database work runs on
 * the app's DB or IO executor and reports back with postValue, while main-thread entry points use
 * setValue. The importing, refreshing and cancelled fields are shared by every import and scan
 * path.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.Transformations;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function1;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.dao.GetNovelNameResult;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.data.LocalNovel;
import tw.mivetra.easyreader.data.LocalNovelLog;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.viewmodel.ActionModeViewModel;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.log.AppLogger;
import tw.mivetra.easyreader.util.net.MyRequest;
import tw.mivetra.easyreader.util.net.NetResponse;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

/**
 * getItems gives the selection helpers of ActionModeViewModel the current novelList value, and
 * getItemKey keys each LocalNovelLog row by its path.
 */
public class BookshelfFragVM extends ActionModeViewModel<LocalNovelLog> {

	/*
	 * MutableLiveData and such
	 */
	private final MutableLiveData importing = new MutableLiveData(false);// 正在匯入TXT到簡閱
	private final MutableLiveData refreshing = new MutableLiveData(false);// 正在更新清單中
	private final MutableLiveData emptyText = new MutableLiveData(null);// 空的文字
	private final MutableLiveData emptyState = new MutableLiveData(false);// 清單是空的
	private final MutableLiveData sortInfo = new MutableLiveData(null);// 排序資訊
	private final MutableLiveData searchQuery = new MutableLiveData(null);// 所要過濾的字串
	/**
	 * Works as a two-state switch: false makes queryFolderNovels clear the list and drop the
	 * database source, and true makes it observe the folder query again. Each reload sets false on
	 * the main thread first and posts true later from an executor.
	 */
	private final MutableLiveData reloadTrigger = new MutableLiveData();// 要重新讀取清單內容

	private final SingleLiveEvent openFileEvent = new SingleLiveEvent();// 開啟本機檔案事件
	private final SingleLiveEvent openUrlEvent = new SingleLiveEvent();// 開啟線上資料來源事件
	private final SingleLiveEvent clearEvent = new SingleLiveEvent();// 回復action mode UI狀態事件
	private final SingleLiveEvent removedEvent = new SingleLiveEvent();// 該些檔案被移除事件

	/*
	 * 其它變數
	 */
	private LiveData novelListSource; // 清單來源(類型為 LiveData<List<LocalNovelLog>>)
	/**
	 * Mirrors emptyState only on the plain shelf; in search mode and folder mode it is a fixed
	 * false.
	 */
	private LiveData emptyVisibility;
	/**
	 * In folder mode it follows the inverse of refreshing; in the other modes onInit sets it false
	 * once.
	 */
	private MediatorLiveData listVisible;
	/**
	 * getNovels creates this lazily, and updateNovelList writes to it, so updateNovelList must not
	 * run before getNovels.
	 */
	private MediatorLiveData novelList; // 給 UI 使用的清單

	/**
	 * Stays -1 when the saved state holds no index.
	 */
	private int myNovelsIndex = -1;
	private boolean searchMode = false;
	/**
	 * A non-null value puts the view model in folder mode (see isFolderMode).
	 */
	private String folderPath = null;
	private boolean fromActivity = false;

	private final PrefsHelper prefs;
	private final MyDatabase database;
	private final PluginsHelper plugins;

	/**
	 * cancelScan writes it on the main thread and each scan request resets it, while scanNovels
	 * and acceptFile read it on the executor thread, hence volatile.
	 */
	private volatile boolean cancelled = false;

	public BookshelfFragVM(Application app, MyDatabase database, PrefsHelper prefs, PluginsHelper plugins) {
		super(app);
		this.database = database;
		this.prefs = prefs;
		this.plugins = plugins;
	}

	/**
	 * Reads the launch arguments first, because the visibility setup and the choice of list source
	 * depend on searchMode and folderPath; getNovels later needs the novelListSource built here.
	 */
	@Override
	protected void onInit() {
		super.onInit();

		SavedStateHandle ssh = getSavedStateHandle();

		// Each argument is optional, and a missing one leaves its field default in place.
		if (ssh.contains("ARGUMENT_MY_NOVELS_IDX")) {
			myNovelsIndex = (int) ssh.get("ARGUMENT_MY_NOVELS_IDX");
		}

		if (ssh.contains("ARGUMENT_IS_SEARCH")) {
			searchMode = (boolean) ssh.get("ARGUMENT_IS_SEARCH");
		}

		if (ssh.contains("ARGUMENT_PATH")) {
			folderPath = (String) ssh.get("ARGUMENT_PATH");
		}

		if (ssh.contains("ARGUMENT_FROM_ACTIVITY")) {
			fromActivity = (boolean) ssh.get("ARGUMENT_FROM_ACTIVITY");
		}

		// 空資料時該顯示的提示文字
		emptyText.setValue(getString(searchMode ? R.string.frag_bookshelf_textview_msg_no_related_txt_files :
				R.string.frag_bookshelf_textview_msg_no_txt_files));

		listVisible = new MediatorLiveData();

		// Search mode never shows the empty message, folder mode lets the list follow refreshing,
		// and the plain shelf derives the empty message from emptyState.
		if (searchMode) {
			emptyVisibility = new MutableLiveData(false);
			listVisible.setValue(false);
		} else if (isFolderMode()) {
			emptyVisibility = new MutableLiveData(false);
			listVisible.addSource(refreshing, (Observer<Boolean>) this::updateListVisibility);
		} else {
			emptyVisibility = Transformations.map(emptyState, (Function1<Boolean, Boolean>) BookshelfFragVM::toBoolean);
			listVisible.setValue(false);
		}

		// 清單來源依照模式來做選擇
		if (searchMode) {
			// A blank query makes searchNovels return null, which leaves the switchMap without a
			// source; updateNovelList(null) has already cleared the list by then.
			novelListSource = Transformations.switchMap(searchQuery, q -> searchNovels((String) q));
		} else {
			// A false trigger yields no source and an emptied list; a true trigger subscribes to
			// the folder query with the current sort preferences.
			novelListSource = Transformations.switchMap(reloadTrigger, r -> queryFolderNovels((Boolean) r));
		}

		updateSortInfo();
	}

	private LiveData searchNovels(String query) {
		if (query == null || query.trim().length() == 0) {
			updateNovelList(null);
			return null;
		} else {
			int sort = prefs.getBookshelfSort();
			int order = prefs.getBookshelfSortOrder();
			// folderPath is passed as is, which is null outside folder mode, together with the
			// stored bookshelf sort and order.
			return database.localNovelDao().observeSearchNovels(folderPath, sort, order, query);
		}
	}

	/**
	 * 要做清單排序的處理, 而由於不是由資料庫排序的, 于是要重繪清單.
	 */
	private void updateNovelList(List list) {
		// A null list means no data yet, so the empty flag stays false; only a loaded list with no
		// items turns it on.
		if (list == null) {
			emptyState.setValue(false);
		} else {
			emptyState.setValue(list.isEmpty());
		}

		if (list != null && !list.isEmpty()) {
			// 須將根目錄拉到最上面
			LocalNovel item = new LocalNovelLog();
			item.path = new File(prefs.getDownloadFolder(), "txt").getAbsolutePath();
			int pos = list.indexOf(item);
			LocalNovelLog root = pos >= 0?(LocalNovelLog) list.remove(pos):null;

			final int sort = prefs.getBookshelfSort();
			final int order = prefs.getBookshelfSortOrder();

			// 依修改時間排序時，要在資料讀出來後再處理.
			if (sort == 1) {
				for(Iterator iter = list.iterator(); iter.hasNext();) {
					LocalNovel novel = (LocalNovelLog) iter.next();
					File file = new File(novel.path);
					if (file.exists()) {
						novel.lastModified = file.lastModified();
					}
				}
				LocalNovelLog[] array = (LocalNovelLog[]) list.toArray(new LocalNovelLog[0]);
				Arrays.sort(array, (o1, o2) -> compareNovels(order, o1, o2));
				// Arrays.asList returns a fixed-size list, so when the root must go back in, the
				// result is copied into an ArrayList; otherwise add(0, root) would throw
				// UnsupportedOperationException.
				list = root == null?Arrays.asList(array):new ArrayList<>(Arrays.asList(array));
			}

			// A found root row goes back at index 0 in every sort mode, so it leads the list.
			if (root != null) {
				list.add(0, root);
			}
		}

		// Called from the switchMap function and from onNovelsLoaded, both on the main thread,
		// hence setValue.
		novelList.setValue(list);
	}

	/**
	 * Directories come before files whatever the order; order 0 sorts ascending and any other
	 * value descending, and equal times fall back to a case-insensitive path compare. Example with
	 * order 0: file A at time 100 against file B at 200 returns -1, so A comes first; with order 1
	 * the same pair returns 1, so B comes first.
	 */
	private static int compareNovels(final int order, LocalNovelLog o1, LocalNovelLog o2) {
		final int direction = order == 0?1:-1;
		if (o1.isDir() != o2.isDir()) {
			return o1.isDir()?-1:1;
		} else if (o1.lastModified == o2.lastModified) {
			return direction * o1.path.toLowerCase(Locale.US).compareTo(o2.path.toLowerCase(Locale.US));
		}
		return o1.lastModified <= o2.lastModified?-1*direction: direction;
	}

	private LiveData queryFolderNovels(Boolean refresh) {
		// False is set while a reload or import is pending; the null return leaves the switchMap
		// without a source until true arrives.
		if (!refresh) {
			updateNovelList(null);
			return null;
		}

		int sort = prefs.getBookshelfSort();
		int order = prefs.getBookshelfSortOrder();

		return database.localNovelDao().observeFolderNovels(folderPath, sort, order);
	}

	private boolean isImporting() {
		// A null value counts as not importing.
		return importing.getValue() != null && (boolean) importing.getValue();
	}

	private boolean isListEmpty() {
		// The import paths use this to choose between a full reload shown as refreshing and a
		// background import shown as importing.
		return novelList.getValue() == null || ((List) novelList.getValue()).isEmpty();
	}

	/**
	 * 用來控制出現空資料訊息或出現清單
	 */
	private void updateListVisibility(Boolean refreshing) {
		listVisible.setValue(!refreshing);
	}

	// 空的字串提示訊息
	public LiveData getEmptyText() {
		return emptyText;
	}

	// 由哪個Tab選單進入
	int getMyNovelsIndex() {
		return myNovelsIndex;
	}

	// 指定目錄的模式
	String getFolderPath() {
		return folderPath;
	}

	// 指定目錄的顯示名稱
	String getFolderLabel() {
		// Folders inside the app's txt directory get the label from AppUtils.formatFileTag, other
		// folders show their plain name, and no folder gives an empty label.
		if (folderPath == null) {
			return "";
		}
		File folder = new File(folderPath);
		if (AppUtils.isInTxtDirectory(getApplication(), folder)) {
			return AppUtils.formatFileTag(folder);
		}
		return folder.getName();
	}

	// only for search mode
	public LiveData getSearchQuery() {
		return searchQuery;
	}

	// 是否正在匯入小說中
	public LiveData getImporting() {
		return importing;
	}

	// 原值轉換用
	private static Boolean toBoolean(Boolean value) {
		// An identity mapping, so Transformations.map gives emptyVisibility a read-only view of
		// emptyState.
		return value;
	}

	// 是否出現空資料訊息
	public LiveData getEmptyVisibility() {
		return emptyVisibility;
	}

	// 排序資訊
	public LiveData getSortInfo() {
		return sortInfo;
	}

	// 是否由 activity 開啟
	boolean isFromActivity() {
		return fromActivity;
	}

	boolean isFolderMode() {
		return folderPath != null;
	}

	// 是否為搜尋模式
	boolean isSearchMode() {
		return searchMode;
	}

	public LiveData getListVisible() {
		return listVisible;
	}

	public LiveData getEmptyState() {
		return emptyState;
	}

	public LiveData getRefreshing() {
		return refreshing;
	}

	LiveData<List> getNovels() {
		// Built only on the first call; later calls return the same instance.
		if (novelList == null) {
			novelList = new MediatorLiveData();

			// Every list from the switchMap source ends refreshing and is reordered before it
			// reaches the UI.
			novelList.addSource(novelListSource, data -> onNovelsLoaded((List) data));

			// Search mode waits for setSearchQuery, while the other modes start loading at once:
			// false clears the list first, then loadNovels posts true from the DB executor.
			if (!isSearchMode()) {
				reloadTrigger.setValue(false);
				// In folder mode refreshing stays false here, so listVisible, which follows
				// !refreshing, stays true during the first load.
				refreshing.setValue(!isFolderMode());
				NovelApp.getDbExecutor().execute(this::loadNovels);
			}
		}
		return novelList;
	}

	void requestDelete() {
		// The count and the selected items are captured before clearSelection runs below, because
		// the executor reads them later.
		final int selected = getSelectedCount().getValue();
		final List<LocalNovelLog> forSelListSelected = getSelectedItems();

		NovelApp.getDbExecutor().execute(() -> deleteSelected(selected, forSelListSelected));
		clearSelection();
	}

	private void deleteSelected(int selected, List<LocalNovelLog> forSelListSelected) {
		List<String> folder = new ArrayList(selected);
		List<Integer> novels = new ArrayList(selected);
		List<String> files = new ArrayList(selected);

		for(Iterator iter = forSelListSelected.iterator(); iter.hasNext();) {
			LocalNovelLog e = (LocalNovelLog) iter.next();
			// Directories also have their child entries removed through deleteEntries. Every
			// selected row, file or folder, is deleted by rowId and loses its read logs by path.
			if (e.isDir()) {
				folder.add(e.path);
			}

			novels.add(e.rowId);
			files.add(e.path);
		}

		if (!folder.isEmpty()) {
			database.localNovelDao().deleteEntries(false, folder);
		}

		if (!novels.isEmpty()) {
			database.localNovelDao().deleteIdList(novels);
		}

		database.localReadLogDao().deletePathList(files);

		// 顯示最終狀況
		showSnackbar(getString(R.string.msg_delete_selected_files_done,
				forSelListSelected.size()));

		// 淘汰此檔案
		List<String> removed = new ArrayList(files.size());
		// Paired-URI entries are left out of removedEvent, and the event fires only when at least
		// one plain path remains.
		for(Iterator iter = files.iterator(); iter.hasNext();) {
			String e = (String) iter.next();
			if (!IOUtils.isPairedUri(e)) {
				removed.add(e);
			}
		}
		if (!removed.isEmpty()) {
			removedEvent.postValue(removed);
		}
	}

	/**
	 * 實作 ActionModeViewModel
	 */
	@Override
	protected List getItems() {
		// Null until getNovels has created novelList.
		return novelList == null?null: (List<LocalNovelLog>) novelList.getValue();
	}

	/**
	 * 在 refreshing.setValue(!isFolderMode()); 之後執行.
	 */
	private void loadNovels() {
		// Outside folder mode the load waits 350 ms; refreshing was set true just before, so the
		// UI shows that state first.
		if (!isFolderMode()) {// 不是指定目錄時，加入延遲, to give UI a chance
			SystemClock.sleep(350);
		}

		reloadTrigger.postValue(true);

		// Only a folder under the txt path is also scanned from disk. Limits 0 and 0 list its
		// direct children, but no subfolder is entered, and the importing flag brackets the scan.
		if (isFolderMode() && AppUtils.isTxtPath(getApplication(), folderPath)) {// 指定目錄時，表示Tab以外的清單，要另外讀取目錄裡的檔案
			cancelled = false;
			importing.postValue(true);
			scanNovels(folderPath, 0, 0, false);// only scan folder itself
			importing.postValue(false);
		}
	}

	private void onNovelsLoaded(List data) {
		// Runs on the main thread for each list emitted by novelListSource.
		refreshing.setValue(false);
		updateNovelList(data);
	}

	/**
	 * 將傳進來的檔案匯入.
	 */
	void importNovels(List files) {
		// Empty input does nothing, and a running import only shows a toast. When the list is
		// empty the whole list reloads after the insert; otherwise only the importing flag is
		// raised and later cleared.
		if (files.isEmpty()) {
			return;
		} else if(isImporting()) {
			showToast(R.string.frag_bookshelf_toast_msg_importing_now);
			return;
		}
		final boolean loadList = isListEmpty();
		if (loadList) {
			reloadTrigger.setValue(false);
			refreshing.setValue(true);
		} else {
			importing.setValue(true);
		}
		NovelApp.getDbExecutor().execute(() -> importFiles(files, loadList));
	}

	// 匯入檔案Task
	private void importFiles(List<LocalNovel> files, boolean loadList) {
		// The same 350 ms pause as loadNovels, taken before touching the database.
		SystemClock.sleep(350);

		database.localNovelDao().insertNovelList(files);

		// importNovels raised exactly one of the two flags, and this branch lowers the matching
		// one; a posted true reloads the list, and onNovelsLoaded then ends refreshing.
		if (loadList) {
			reloadTrigger.postValue(true);
		} else {
			importing.postValue(false);
		}
	}

	/**
	 * 掃描指定path底下所有TXT並存入簡閱資料庫
	 */
	void importTxt(String path) {
		if (isImporting()) {
			showToast(R.string.frag_bookshelf_toast_msg_importing_now);
			return;
		}
		final boolean loadList = isListEmpty();
		// Reset before starting, so an earlier cancelScan does not stop this scan.
		cancelled = false;
		if (loadList) {
			reloadTrigger.setValue(false);
			refreshing.setValue(true);
		} else {
			importing.setValue(true);
		}
		NovelApp.getDbExecutor().execute(() -> scanFolder(path, loadList));
	}

	/**
	 * Scan its files, includes sub folders
	 */
	private void scanFolder(String path, boolean loadList) {
		SystemClock.sleep(350);

		// Limit 3 scans the folder and up to three levels of subfolders. rootOnly true stores only
		// the top level's children with folder set to "x"; deeper levels record their real parent.
		scanNovels(path, 0, 3, true);

		// reload novel list after import TXT done
		if (loadList) {
			reloadTrigger.postValue(true);
		} else {
			importing.postValue(false);
		}
	}

	/**
	 * 線上匯入
	 */
	void requestImportOnline(String url) {
		if (isImporting()) {
			showToast(R.string.frag_bookshelf_toast_msg_importing_now);
			return;
		}
		importing.setValue(true);
		// Network work runs on the IO executor, and importOnline clears importing once
		// importFromUrl returns.
		NovelApp.getIoExecutor().execute(() -> importOnline(url));
	}

	private void importOnline(String url) {
		importFromUrl(url);
		importing.postValue(false);
	}

	/**
	 * import novel txt from an URL.
	 */
	private void importFromUrl(String url) {
		try {
			String path = this.folderPath;
			boolean rootFolder = false;
			// With no folder set, the file goes to the txt subfolder of the download folder, and
			// rootFolder marks that the database row should describe that folder.
			if (path == null) {
				// 未指定目錄時使用簡閱txt目錄
				File dir = new File(prefs.getDownloadFolder(), "txt");
				path = dir.getAbsolutePath();
				rootFolder = true;
			}

			// 處理分享進來的 URL
			Uri uri = Uri.parse(url);
			// A shared link may wrap the real address in a "u" parameter, which then replaces both
			// uri and url. A "url" parameter, read from the possibly replaced uri, wins last.
			// Example: ?u=X where X carries ?url=Y ends with url set to Y.
			String param = uri.getQueryParameter("u");// 容錯
			if (param != null) {
				uri = Uri.parse(param);
				url = param;
			}
			param = uri.getQueryParameter("url");// 一般用法
			if (param != null) {
				url = param;
			}

			if(!plugins.isSupported(url)) {
				showToast(R.string.frag_bookshelf_toast_msg_site_not_support);
				return;
			}

			// 取得下載網址
			String download = plugins.getDownloadTxtUrl(url, false);
			if (download == null) {
				showToast(R.string.frag_bookshelf_toast_msg_site_online_import_not_support);
				return;
			}

			// get 小說名稱
			String sub = plugins.getNovelUrl(url);
			// The plugin returns the novel name as JSON, and that name becomes the file name
			// below.
			String json = plugins.getNovelName(sub);
			if (json == null) {// 讀取 json 失敗
				showToast(R.string.frag_bookshelf_toast_msg_failed_to_get_novel_name);
				return;
			}

			GetNovelNameResult err = JsonUtils.get(json, GetNovelNameResult.class);
			// A flagged error, a missing name or an empty name all stop the import; the server's
			// errmsg is shown when it is present.
			if (err.err || err.name == null || err.name.length() == 0) {
				if (err.errmsg == null) {
					showToast(R.string.frag_bookshelf_toast_msg_failed_to_get_novel_name);
				} else {
					showToast(err.errmsg);
				}
				return;
			}

			// 儲存檔案
			File file = new File(path, err.name + ".txt");
			// The name comes from the network, so the resolved file must stay inside the target
			// folder; a name such as "../x" that leads outside stops the import.
			if (!isInsideFolder(new File(path), file)) {
				showToast(R.string.frag_bookshelf_toast_msg_failed_to_import_online);
				return;
			}

			MyRequest req = new MyRequest.Builder().
					setFollowRedirects(true).
					setUrl(download).build();
			// A null result from NetResponse.download ends the import with a failure toast.
			file = NetResponse.download(getApplication(), req, file);
			if (file == null) {
				showToast(R.string.frag_bookshelf_toast_msg_failed_to_import_online);
				return;
			}

			// save to DB
			File folder;
			LocalNovel n = new LocalNovel();
			// In the root case the stored row describes the txt folder itself, as a directory with
			// folder "x", not the downloaded file. In a chosen folder the row is the file, with
			// that folder as its parent.
			if (rootFolder) {
				folder = new File(path);
				n.folder = "x";
				n.dir = 1;// 根目錄當作資料夾
				n.path = folder.getAbsolutePath();
				n.name = folder.getName();
			} else {
				n.folder = path;
				n.path = file.getAbsolutePath();
				n.name = file.getName();
				n.dir = 0;
			}
			n.timestamp = TimeUtils.getCurrentTimeMillis();

			// save novel into DB
			database.localNovelDao().insertNovels(n);

			// The done toast names the file's parent folder, using the tag form when it lies in
			// the txt directory.
			folder = file.getParentFile();
			if (AppUtils.isInTxtDirectory(getApplication(), folder)) {
				showToast(getString(R.string.frag_bookshelf_toast_msg_import_to_txt_done,
						AppUtils.formatFileTag(folder)));
			} else {
				showToast(getString(R.string.frag_bookshelf_toast_msg_import_to_txt_done,
						folder.getName()));
			}
		} catch (IOException e) {
			// Only IOException is caught; it is logged and shown as a generic error toast.
			AppLogger.logExceptionRelease(BookshelfFrag.TAG, e, "failed to import online");
			showToast(R.string.frag_bookshelf_toast_msg_unexpected_error);
		}
	}

	/**
	 * Compares canonical paths, so ".." and links are resolved first. The trailing separator stops
	 * a sibling with a longer name from matching: with base /a/txt, the file /a/txt2/b.txt fails
	 * because its path does not start with /a/txt/.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * A filter for listFiles: names starting with "." are skipped, folders always pass, and files
	 * pass only with a .txt or .epub extension in any letter case. While cancelled is set, each
	 * file check calls interrupted on the folder being listed.
	 */
	private boolean acceptFile(FileObj folder, FileObj file) {
		if (file.getName().startsWith(".")) {
			return false;
		} else if (file.isDirectory()) {
			return true;
		} else {
			if (cancelled) {
				folder.interrupted();
			}
			String name = file.getName().toLowerCase(Locale.US);
			return name.endsWith(".txt") || name.endsWith(".epub");
		}
	}

	/**
	 * 掃描蒐集小說，一次一存
	 */
	private void scanNovels(String path, int cummulateScanFolders, int cummulateScanTimes, boolean rootOnly) {
		// cummulateScanFolders is the current depth and cummulateScanTimes the limit, and a call
		// returns once the depth exceeds the limit. With limit 0 the top folder at depth 0 is
		// listed and every subfolder call at depth 1 returns at once; with limit 3, depths 0 to 3
		// are listed.
		if (cummulateScanFolders > cummulateScanTimes) {
			return;
		}

		FileObj folder = new FileObj(getApplication(), path, true);

		FileObj[] files = folder.listFiles(file -> acceptFile(folder, file));
		if (files != null && files.length > 0) {
			List<LocalNovel> novels = new ArrayList();
			// Each child is compared with the download folder, so the scan never descends into it,
			// though it is still recorded as an entry.
			FileObj sharedFolder = new FileObj(getApplication(), prefs.getDownloadFolder(), true);

			// Files get the consecutive times ts, ts+1 and so on, so files scanned in one folder
			// never share a timestamp; directories keep the default.
			long ts = TimeUtils.getCurrentTimeMillis();

			for(FileObj file : files) {
				// A cancel stops adding entries, but the entries already collected for this folder
				// are still inserted below.
				if (cancelled) {
					break;
				}

				LocalNovel e = new LocalNovel();
				e.folder = rootOnly ? "x" : file.getParent();// rootOnly=true時，folder欄位要填一個不存在的東西, aka, "x"
				e.dir = file.isDirectory() ? 1 : 0;
				e.path = file.getAbsolutePath();
				e.name = file.getName();

				// 避免相同時間不利排序
				if (!e.isDir()) {
					e.timestamp = ts++;
				}

				novels.add(e);

				// 接著再往下掃描，下載目錄要略過
				if (file.isDirectory() && !file.equals(sharedFolder)) {
					// Subfolders are scanned and inserted before this folder's own batch, so
					// deeper rows reach the database first.
					scanNovels(file.getAbsolutePath(), cummulateScanFolders + 1, cummulateScanTimes, false);
				}
			}

			if (!novels.isEmpty()) {
				database.localNovelDao().insertNovelList(novels);
			}
		}
	}

	void requestAddOnlineRecent(String url) {
		// Shares the importing flag with the imports, so it is refused while one is running.
		if (isImporting()) {
			showToast(R.string.frag_bookshelf_toast_msg_importing_now);
			return;
		}
		importing.setValue(true);
		NovelApp.getIoExecutor().execute(() -> addOnlineToRecent(url));
	}

	private void addOnlineToRecent(String url) {
		// Passes true where importFromUrl passes false for the same plugin call.
		String download = plugins.getDownloadTxtUrl(url, true);
		addToRecent(url, download);
		importing.postValue(false);
	}

	/**
	 * 加入最近小說
	 */
	private void addToRecent(String url, String download) {
		// get 小說名稱
		String sub = plugins.getNovelUrl(url);
		String name = plugins.getNovelName(sub);
		if (name == null) {
			showToast(R.string.frag_bookshelf_toast_msg_failed_to_get_novel_name);
			return;
		}
		GetNovelNameResult err = JsonUtils.get(name, GetNovelNameResult.class);
		if (err.err || err.name == null || err.name.length() == 0) {
			if (err.errmsg == null) {
				showToast(R.string.frag_bookshelf_toast_msg_failed_to_get_novel_name);
			} else {
				showToast(err.errmsg);
			}
			return;
		}

		String host = plugins.getNovelHost(url);

		// 儲存到最近小說
		String title = "* " + err.name;
		database.recentReadingDao().insertRecent(host, title, download);

		showToast(R.string.frag_bookshelf_toast_msg_add_to_recent_done);
	}

	void refreshList() {
		// Re-reads the sort preferences into sortInfo, then runs the false-then-true reload cycle;
		// finishRefresh posts the true after a 350 ms pause.
		updateSortInfo();

		reloadTrigger.setValue(false);
		refreshing.setValue(true);
		NovelApp.getDbExecutor().execute(this::finishRefresh);
	}

	void requestRescan() {
		if (isImporting()) {
			showToast(R.string.frag_bookshelf_toast_msg_importing_now);
			return;
		}

		// Reset so an earlier cancelScan does not stop the rescan.
		cancelled = false;

		reloadTrigger.setValue(false);
		refreshing.setValue(true);

		NovelApp.getDbExecutor().execute(this::rescanFolder);
	}

	private void rescanFolder() {
		SystemClock.sleep(350);

		// The folder's child entries are removed first, then the folder is scanned again, and the
		// folder's own row is read to choose the depth.
		database.localNovelDao().deleteEntriesArray(false, folderPath);
		LocalNovel item = database.localNovelDao().getNovelByPath(folderPath);

		// 重新掃描新加入的檔案，不用處理刪除的部份
		scanNovels(folderPath, 0, item.isRootFolder() ? 2 : 0, false);

		// A posted true reloads the list, and onNovelsLoaded then ends refreshing.
		reloadTrigger.postValue(true);
		importing.postValue(false);
	}

	private void updateSortInfo() {
		Context ctx = getApplication();

		int sort = prefs.getBookshelfSort();
		int order = prefs.getBookshelfSortOrder();

		// sort and order index these two arrays, so the stored preferences must be in range.
		String[] solist = ctx.getResources().getStringArray(R.array.bookshelf_sorting_options);
		String[] oolist = ctx.getResources().getStringArray(R.array.label_options_sorting_order);

		sortInfo.setValue(getString(R.string.label_sort_order_info,
				solist[sort], oolist[order]));
	}

	/**
	 * 稍作延遲後重新讀取清單
	 */
	private void finishRefresh() {
		SystemClock.sleep(350);
		reloadTrigger.postValue(true);
	}

	void requestClearReadLogs() {
		NovelApp.getDbExecutor().execute(this::clearReadLogs);
	}

	private void clearReadLogs() {
		String msg;
		// In a folder only that folder's logs are removed through deletePaths; on the shelf every
		// read log is deleted.
		if(isFolderMode()) {
			database.localReadLogDao().deletePaths(folderPath);
			msg = getString(R.string.frag_bookshelf_snack_bar_msg_clear_folder_read_logs_done);
		} else {
			database.localReadLogDao().deleteAll();
			msg = getString(R.string.frag_bookshelf_snack_bar_msg_clear_all_bookshelf_read_logs_done);
		}
		showSnackbar(msg);
	}

	void requestClearImported() {
		if (isImporting()) {
			showToast(R.string.frag_bookshelf_toast_msg_importing_now);
			return;
		}
		NovelApp.getDbExecutor().execute(this::clearImportedNovels);
	}

	private void clearImportedNovels() {
		String msg;
		if(isFolderMode()) {// in folder
			// isTxt is passed to deleteEntriesArray and also decides whether removedEvent reports
			// the folder.
			boolean isTxt = AppUtils.isTxtPath(getApplication(), folderPath);
			database.localNovelDao().deleteEntriesArray(isTxt, folderPath);
			msg = getString(R.string.frag_bookshelf_snack_bar_msg_clear_import_novels_in_folder_done);
			if (isTxt) {
				removedEvent.postValue(Collections.singletonList(folderPath));
			}
		} else {//root of txt folder
			String path = AppUtils.getTxtDirectory(getApplication());
			// 比較有無txt
			LocalNovel novel = database.localNovelDao().getNovelByPath(path);
			database.localNovelDao().deleteAllNovels();
			msg = getString(R.string.frag_bookshelf_snack_bar_msg_clear_import_novels_done);
			if (novel != null) {
				removedEvent.postValue(Collections.singletonList(path));
			}
		}
		showSnackbar(msg);
	}

	void requestRemoveRead() {
		List<LocalNovelLog> forSelListSelected = getSelectedItems();

		// The selection is kept here, unlike requestDelete and requestRemoveImported, which clear
		// it.
		NovelApp.getDbExecutor().execute(() -> removeReadLogs(forSelListSelected));
	}

	private void removeReadLogs(List<LocalNovelLog> forSelListSelected) {
		List<String> files = new ArrayList<>(forSelListSelected.size());
		for (LocalNovelLog e : forSelListSelected) {
			files.add(e.path);
		}
		database.localReadLogDao().deletePathList(files);
	}

	void requestRemoveImported() {
		List<LocalNovelLog> forSelListSelected = getSelectedItems();

		NovelApp.getDbExecutor().execute(() -> removeImportedNovels(forSelListSelected));
		clearSelection();
	}

	private void removeImportedNovels(List<LocalNovelLog> forSelListSelected) {
		int selected = forSelListSelected.size();

		List folder = new ArrayList(selected);
		List novels = new ArrayList(selected);

		boolean contains = false;
		String path = null;
		for(Iterator iter = forSelListSelected.iterator(); iter.hasNext();) {
			LocalNovelLog e = (LocalNovelLog) iter.next();
			// When several selected folders are under the txt path, path keeps the last one, and
			// only that path is reported through removedEvent.
			if (e.isDir()) {
				if (AppUtils.isTxtPath(getApplication(), e.path)) {
					contains = true;
					path = e.path;
				}
				folder.add(e.path);
			}

			novels.add(e.rowId);
		}

		if (!folder.isEmpty()) {
			database.localNovelDao().deleteEntries(false, folder);
		}

		if (!novels.isEmpty()) {
			database.localNovelDao().deleteIdList(novels);
		}

		showSnackbar(getString(
				R.string.frag_bookshelf_confirm_msg_remove_selected_imported_novels_done,
				selected));

		// 淘汰此根目錄
		if (contains) {
			removedEvent.postValue(Collections.singletonList(path));
		}
	}

	void setSearchQuery(String query) {
		searchQuery.setValue(query);
	}

	/**
	 * 開啟小說
	 */
	public void openNovel(LocalNovelLog item) {
		// In action mode a tap only toggles selection. Otherwise URI paths open through
		// openUrlEvent, and local paths open through openFileEvent only if the file or folder
		// still exists; if it does not, a snackbar matching its kind is shown.
		if(isActionMode()) {
			toggleSelection(item);
		} else {
			if (IOUtils.isPairedUri(item.path)) {//Uri path
				openUrlEvent.setValue(item);
			} else {
				File file = new File(item.path);
				if(!file.exists()) {//如果目錄不存在, 則要顯示訊息給user看
					if (item.isDir()) {
						showSnackbar(R.string.frag_bookshelf_snack_bar_msg_folder_not_exist);
					} else {
						showSnackbar(R.string.frag_bookshelf_snack_bar_msg_txt_file_not_exist);
					}
					return;
				}

				openFileEvent.setValue(item);
			}
		}
	}

	public boolean onNovelLongClicked(LocalNovelLog item) {
		// A long press always toggles selection and reports the event as handled.
		toggleSelection(item);
		return true;
	}

	LiveData<LocalNovelLog> getOpenUrlEvent() {
		return openUrlEvent;
	}

	public void dismissAction() {
		clearEvent.sendEmpty();
	}

	LiveData<Void> getClearEvent() {
		return clearEvent;
	}

	LiveData<LocalNovelLog> getOpenFileEvent() {
		return openFileEvent;
	}

	@Override
	public String getItemKey(LocalNovelLog item) {
		// a row's binding runs before its item is set
		return item == null ? null : item.path;
	}

	/**
	 * for multiple delete dir/txt use
	 */
	void requestDeleteFiles(List files) {
		// Deletion runs on the IO executor, and each path is wrapped in a FileObj with the
		// application context.
		NovelApp.getIoExecutor().execute(() -> deleteFiles(files));
	}

	private void deleteFiles(List<String> files) {
		for(Iterator iter = files.iterator(); iter.hasNext();) {
			FileObj file = new FileObj(getApplication(), (String) iter.next());
			deleteRecursively(file);
		}
	}

	/**
	 * 刪除傳進來的檔案或資料夾
	 */
	private void deleteRecursively(FileObj file) {
		// Only .txt and .epub files and subfolders are removed. A folder itself is deleted only
		// when countFiles reports nothing left, so folders that hold other files remain with those
		// files.
		if (!file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			FileObj[] files = file.listFiles(f -> isNovelFile(f));
			if (files != null && files.length > 0) {
				for(FileObj f : files) {
					if (f.isDirectory()) {
						deleteRecursively(f);
					} else {
						f.delete();
					}
				}
			}

			if (file.countFiles() == 0) {
				file.delete();
			}
		} else {
			// A single file without one of those two extensions is left in place.
			String name = file.getName().toLowerCase(Locale.US);
			if (name.endsWith(".txt") || name.endsWith(".epub")) {
				file.delete();
			}
		}
	}

	private static boolean isNovelFile(FileObj f) {
		String name = f.getName();
		// The extension test ignores letter case, and directories pass so deleteRecursively can
		// descend into them.
		return name.toLowerCase(Locale.US).endsWith(".txt") ||
				f.getName().toLowerCase(Locale.US).endsWith(".epub") ||
				f.isDirectory();
	}

	LiveData<List> getRemovedEvent() {
		return removedEvent;
	}

	/**
	 * 中止掃描
	 */
	void cancelScan() {
		// Takes effect at the next file check in acceptFile and the next loop step in scanNovels;
		// rows already inserted stay.
		cancelled = true;
	}

}
