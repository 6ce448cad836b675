/*
 * Loads, shows and acts on the chapter list of one web novel. startLoad runs load on the executor:
 * load reads the cached "chapters" index and its data files, or asks the site plug-in for a fresh
 * list or for a group's children, then opens the groups marked in expandedGroups. onLoaded applies
 * the result on the main thread and reports it, and any error, through events. Range selection,
 * download queueing and read-log clearing skip rows without a url, and rows are keyed by url, or
 * by name when there is none. Actions the fragment must carry out leave as single-shot events.
 */
package tw.mivetra.easyreader.ui.novel;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.functions.Function1;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.dao.ChaptersCacheFile;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.LoadChaptersResult;
import tw.mivetra.easyreader.data.DLQueue;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

/**
 * Chapter list of one web novel. Chapters come from the novel's "chapters" file, or from the site
 * plug-in when there is none or a reload is asked for; read marks come from the read log of the
 * novel url. Expanded groups are kept in the map shared with the activity's view model.
 */
public class WebChaptersFragVM extends BaseChaptersFragVM<Chapter> {

	private final String host;
	private final String novelName;
	private final String novelUrl;
	/**
	 * When true the cached chapters file counts as absent, so load either fetches through the
	 * plug-in or, offline, returns no list.
	 */
	private final boolean isDownload;
	/**
	 * Maps a group url to its open state as a Boolean; loadGroupChapters toggles it and
	 * expandGroups reads it.
	 */
	private final Map expandedGroups;
	private final PluginsHelper plugins;

	private List<Chapter> chapters;
	private String currentChapterUrl;
	/**
	 * The chapter the last forwarded menu action applies to; the fragment reads it back through
	 * getActionChapter.
	 */
	private Chapter actionChapter;

	private final MutableLiveData<Boolean> showIcon = new MutableLiveData<>(false);
	private final MutableLiveData<Boolean> boldUnread = new MutableLiveData<>(false);
	private final MutableLiveData<Boolean> showReadMark = new MutableLiveData<>(false);
	private final MutableLiveData<HashMap<String, Boolean>> highlightedChapters = new MutableLiveData<>(new HashMap<>());
	private final MutableLiveData<LinkedHashMap<String, Chapter>> selectedRows = new MutableLiveData<>(new LinkedHashMap<>());
	private LiveData readLogs;

	private final SingleLiveEvent<Integer> chapterActionEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent<Chapter> showChapterMenuEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent<Void> startDownloadEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent<Void> clearCacheEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent<String> clearServiceEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent<Void> verifyEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent<Chapter> chapterClickEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent<LoadChaptersResult> chaptersLoadedEvent = new SingleLiveEvent<>();

	public WebChaptersFragVM(Application app, String host, String novelName, String novelUrl, String currentChapterUrl,
							 boolean isDownload, List chapters, Map chapterCache, MyDatabase db, MyDatabase cacheDb,
							 PrefsHelper prefs, PluginsHelper plugins, SyncHelper syncHelper) {
		super(app, db, prefs);
		this.host = host;
		this.novelName = novelName;
		this.novelUrl = novelUrl;
		this.currentChapterUrl = currentChapterUrl;
		this.isDownload = isDownload;
		this.chapters = chapters;
		this.expandedGroups = chapterCache;
		this.plugins = plugins;
	}

	@Override
	protected void onInit() {
		super.onInit();
		showIcon.setValue(prefs.isShowBookmarkIcon());
		boldUnread.setValue(prefs.isShowReadlogSecondOrThird());
		showReadMark.setValue(prefs.isShowReadlogOneOrThree());
		// Read log entries are url strings; the map marks them so a row can look itself up by the
		// url that getChapterKey gives, and a null list yields an empty map.
		readLogs = Transformations.map(database.readLogDao().getByHost(novelUrl), (Function1) input -> {
			HashMap<String, Boolean> marks = new HashMap<>();
			if (input != null) {
				for (Object url : (List) input) {
					marks.put((String) url, true);
				}
			}
			return marks;
		});

		if (chapters != null) {
			// chapters the activity already has are shown at once and not passed back to it
			LoadChaptersResult r = new LoadChaptersResult();
			r.chapters = chapters;
			r.cached = true;
			setLoading(false);
			chaptersLoadedEvent.setValue(r);
		} else {
			loadChapters(currentChapterUrl, false, false);
		}
	}

	// ---------------------------------------------------------------- list state for the rows

	public LiveData getShowIcon() {
		return showIcon;
	}

	public LiveData getBoldUnread() {
		return boldUnread;
	}

	public LiveData getShowReadMark() {
		return showReadMark;
	}

	public LiveData getHighlightedChapters() {
		return highlightedChapters;
	}

	public LiveData getReadLogs() {
		return readLogs;
	}

	/**
	 * The rows look a chapter up in this map by getSelectionKey, expecting the chapter itself; it
	 * follows the selection through the selection hooks.
	 */
	@Override
	public LiveData getSelectedChapters() {
		return selectedRows;
	}

	@Override
	protected void onItemSelected(Chapter item) {
		LinkedHashMap<String, Chapter> rows = new LinkedHashMap<>(selectedRows.getValue());
		rows.put(getItemKey(item), item);
		selectedRows.setValue(rows);
	}

	@Override
	protected void onItemDeselected(Chapter item) {
		LinkedHashMap<String, Chapter> rows = new LinkedHashMap<>(selectedRows.getValue());
		rows.remove(getItemKey(item));
		selectedRows.setValue(rows);
	}

	@Override
	protected void onSelectionCleared() {
		super.onSelectionCleared();
		selectedRows.setValue(new LinkedHashMap<>());
	}

	public String getSelectionKey(Chapter chapter) {
		return chapter == null ? null : getItemKey(chapter);
	}

	public String getChapterKey(Chapter chapter) {
		return chapter == null ? null : chapter.url;
	}

	public boolean realNameOption(Chapter chapter) {
		return prefs.isBig5();
	}

	@Override
	public String getItemKey(Chapter c) {
		// A row without a url falls back to its name as key.
		return c.url != null ? c.url : c.name;
	}

	@Override
	protected List<Chapter> getItems() {
		// Rows without a url are not selectable items.
		List<Chapter> items = new ArrayList<>();
		if (chapters != null) {
			for (Chapter c : chapters) {
				if (c.url != null) {
					items.add(c);
				}
			}
		}
		return items;
	}

	void setTocTitle(String title) {
		setTitle(title);
	}

	void setCurrentChapterUrl(String url) {
		currentChapterUrl = url;
		HashMap<String, Boolean> map = new HashMap<>();
		// A null url leaves the highlight map empty.
		if (url != null) {
			map.put(url, true);
		}
		highlightedChapters.setValue(map);
	}

	// ---------------------------------------------------------------- clicks

	public void onChapterClick(Chapter chapter) {
		if (chapter == null) {
			return;
		}
		// In action mode a click toggles the selection instead of opening the chapter, and unlike
		// a long click it does this for rows without a url too.
		if (isActionMode()) {
			toggleSelection(chapter);
		} else {
			chapterClickEvent.setValue(chapter);
		}
	}

	public boolean onChapterLongClick(Chapter chapter) {
		if (chapter != null && chapter.url != null) {
			toggleSelection(chapter);
		}
		// The long click is always consumed, even when nothing is toggled.
		return true;
	}

	public void onShortcutClick(Chapter chapter) {
		if (chapter != null && !isActionMode()) {
			showChapterMenuEvent.setValue(chapter);
		}
	}

	/**
	 * Menu ids of WebChaptersBSDialog: 3 selects up to the first row, 4 down to the last; the
	 * others are carried out by the fragment through the chapter action event.
	 */
	void onChapterMenuAction(int actionId, Chapter chapter) {
		// indexOf relies on Chapter equality, and a chapter not in the list gives -1, so the range
		// actions do nothing; with the chapter at index 7, action 3 selects 0 to 7 and action 4
		// selects 7 to the end.
		int pos = chapters == null ? -1 : chapters.indexOf(chapter);
		if (actionId == 3) {
			if (pos >= 0) {
				selectRange(0, pos);
			}
		} else if (actionId == 4) {
			if (pos >= 0) {
				selectRange(pos, chapters.size() - 1);
			}
		} else {
			actionChapter = chapter;
			chapterActionEvent.setValue(actionId);
		}
	}

	Chapter getActionChapter() {
		return actionChapter;
	}

	void selectRange(int from, int to) {
		if (chapters == null || chapters.isEmpty()) {
			return;
		}
		// to is clamped to the last row and from to 0; groups, rows without a url and rows already
		// selected are skipped, so the loop only adds to the selection.
		if (to >= chapters.size()) {
			to = chapters.size() - 1;
		}
		for (int i = Math.max(0, from); i <= to; i++) {
			Chapter c = chapters.get(i);
			if (c.url != null && !c.isGroup && !isSelected(c)) {
				toggleSelection(c);
			}
		}
	}

	// ---------------------------------------------------------------- search

	void search(List list, String terms) {
		searchChapters(list, terms);
	}

	void find(boolean next) {
		moveSelection(next);
	}

	@Override
	protected void filterChapters(List list, String terms, List filtered) {
		String key = terms.toLowerCase(Locale.US);
		for (int i = 0; i < list.size(); i++) {
			Chapter c = (Chapter) list.get(i);
			if (c != null && c.name != null && c.name.toLowerCase(Locale.US).contains(key)) {
				filtered.add(i);
			}
		}
	}

	// ---------------------------------------------------------------- downloads and caches

	void downloadChapter(int pos) {
		if (chapters != null && pos >= 0 && pos < chapters.size()) {
			enqueue(java.util.Collections.singletonList(chapters.get(pos)));
		}
	}

	void downloadGroup(Chapter group) {
		enqueue(java.util.Collections.singletonList(group));
	}

	void downloadSelected() {
		enqueue(getCheckedItems());
		finishActionMode();
	}

	/**
	 * A group is queued as one row whose url ends with "|G"; the download work lists its chapters.
	 */
	private void enqueue(List<Chapter> items) {
		List<DLQueue> queues = new ArrayList<>();
		for (Chapter c : items) {
			// Rows without a url cannot be queued and are skipped; an empty queue does no database
			// work.
			if (c == null || c.url == null) {
				continue;
			}
			DLQueue q = new DLQueue();
			q.host = host;
			q.novelName = novelName;
			q.novelUrl = novelUrl;
			q.chapterName = c.name == null ? "" : c.name;
			q.chapterUrl = c.url + (c.isGroup ? "|G" : "");
			queues.add(q);
		}
		if (queues.isEmpty()) {
			return;
		}
		NovelApp.getExecutor().execute(() -> {
			// The insert runs off the main thread, so the event is posted rather than set.
			database.dlQueueDao().insertAll(queues);
			startDownloadEvent.postValue(null);
		});
	}

	void removeCachedChapter(int pos) {
		if (chapters != null && pos >= 0 && pos < chapters.size()) {
			removeCached(java.util.Collections.singletonList(chapters.get(pos)));
		}
	}

	void removeSelectedCached() {
		removeCached(getCheckedItems());
		finishActionMode();
	}

	private void removeCached(List<Chapter> items) {
		final List<FileObj> files = new ArrayList<>();
		for (Chapter c : items) {
			// foFile must be non-null on every item; its slots are cleared at once on this thread,
			// and the files are deleted later on the executor.
			for (int i = 0; i < c.foFile.length; i++) {
				if (c.foFile[i] != null) {
					files.add(c.foFile[i]);
					c.foFile[i] = null;
				}
			}
		}
		NovelApp.getExecutor().execute(() -> {
			for (FileObj f : files) {
				f.deleteFileOrDirectory();
			}
			// The toast counts chapters, not files.
			showToast(getString(R.string.msg_delete_selected_chapters_done, items.size()));
		});
	}

	void clearSelectedReadLogs() {
		final List<Chapter> items = getCheckedItems();
		NovelApp.getExecutor().execute(() -> {
			for (Chapter c : items) {
				if (c.url == null) {
					continue;
				}
				database.readLogDao().deleteByChapter(c.url);
				// The read log may also hold the plug-in's content url for the chapter; that key
				// is removed too when it differs from the chapter url.
				String contentUrl = plugins.getContentUrl(host, c.url);
				if (contentUrl != null && !contentUrl.equals(c.url)) {
					database.readLogDao().deleteByChapter(contentUrl);
				}
			}
			showToast(getString(R.string.msg_remove_selected_chapters_readlogs_done, items.size()));
		});
		finishActionMode();
	}

	// ---------------------------------------------------------------- loading

	void loadChapters(String currentUrl, boolean force, boolean clearCache) {
		if (clearCache) {
			// The clear-cache event is sent before the load starts.
			clearCacheEvent.setValue(null);
		}
		startLoad(null, currentUrl, force);
	}

	void loadGroupChapters(String groupUrl, String currentUrl, boolean force) {
		Boolean expanded = (Boolean) expandedGroups.get(groupUrl);
		// a click on an open group closes it; a forced load opens it with fresh chapters
		expandedGroups.put(groupUrl, force || expanded == null || !expanded);
		startLoad(groupUrl, currentUrl, force);
	}

	private void startLoad(String groupUrl, String currentUrl, boolean force) {
		setActionMode(true);
		// The busy state is shown only when nothing is on screen yet; the application context is
		// taken here for the background load.
		setBusy(chapters == null || chapters.isEmpty());
		Context context = getApplication();
		NovelApp.getExecutor().execute(() -> {
			LoadChaptersResult r = load(context, groupUrl, currentUrl, force);
			NovelApp.mainExecutor().execute(() -> onLoaded(r));
		});
	}

	private void onLoaded(LoadChaptersResult r) {
		setActionMode(false);
		setBusy(false);
		setLoading(false);
		// path is the novel folder; it is null only when load could not create the folder.
		if (r.path != null) {
			clearServiceEvent.setValue(r.path);
		}
		// Only one error message is set, in this priority: verification, then unexpected error,
		// then any other error.
		if (r.verify) {
			setError(getString(R.string.msg_need_verfiy_web_chapters));
			verifyEvent.setValue(null);
		} else if (r.unexpected) {
			setError(getString(R.string.msg_unexpected_error_chapter));
		} else if (r.hasErr()) {
			setError(r.errmsg != null ? r.errmsg : getString(R.string.msg_fail_to_load_chapter));
		}
		// A non-empty list replaces the current one even when an error is also reported; an empty
		// result is published as null when it has an error.
		if (r.chapters != null && !r.chapters.isEmpty()) {
			chapters = r.chapters;
			chaptersLoadedEvent.setValue(r);
		} else {
			chaptersLoadedEvent.setValue(r.hasErr() ? null : r);
		}
	}

	/**
	 * Runs on the executor. The list is read from the "chapters" file unless a reload is asked
	 * for, the novel is being downloaded, or there is no such file; a list fetched anew replaces
	 * that file only when it reads back without error.
	 */
	LoadChaptersResult load(Context context, String groupUrl, String currentUrl, boolean force) {
		LoadChaptersResult res = new LoadChaptersResult();
		// A folder that cannot be created ends the load with an empty list and no path.
		String folderPath = IOUtils.ensureChapterPath(context, prefs.getDownloadFolder(), host, novelName, novelUrl, true);
		if (folderPath == null) {
			res.err = true;
			res.errmsg = context.getString(R.string.msg_fail_to_create_folder);
			res.chapters = new ArrayList<>();
			return res;
		}
		File folder = new File(folderPath);
		File file = new File(folder, "chapters");
		// A download in progress makes the cached file count as absent.
		boolean hasFile = !isDownload && file.exists();

		// The default path: a load that is neither forced nor for a group, with a cached file
		// present, reads only the file and makes no network call.
		if (!force && groupUrl == null && hasFile) {
			readChapters(context, file, res);
		} else if (!ToolUtils.isOnline(context)) {
			if (hasFile) {
				readChapters(context, file, res);
			}
			res.err = true;
			res.errmsg = context.getString(R.string.msg_no_avail_network);
		} else {
			// A full list is fetched into chapters_new, so the current file stays as it is until
			// the new one reads back; a group is fetched into its own file.
			File target = groupUrl == null ? new File(folder, "chapters_new") : IOUtils.getChaptersFile(folder, groupUrl, false);
			String json = groupUrl == null
					? plugins.getChapters(host, novelName, novelUrl, target.getAbsolutePath())
					: plugins.getChildChapters(host, novelUrl, groupUrl, target.getAbsolutePath());
			LoadChaptersResult got = json == null ? null : JsonUtils.get(json, LoadChaptersResult.class);
			if (got == null) {
				res.err = true;
				res.errmsg = context.getString(R.string.msg_unexpected_error_chapter);
			} else {
				// The plug-in's parsed result replaces res, so its own flags and message are kept.
				res = got;
				if (res.forbidden) {
					res.err = true;
					res.errmsg = context.getString(R.string.msg_forbidden);
				} else if (!res.hasErr()) {
					if (groupUrl == null) {
						// Only a non-empty, error-free read of the new file clears the old
						// chapters files and moves the new one into place.
						readChapters(context, target, res);
						if (!res.hasErr() && res.chapters != null && !res.chapters.isEmpty()) {
							IOUtils.deleteChaptersFiles(context, file);
							new FileObj(context, target).moveTo(file);
						}
					} else if (file.exists()) {
						// After a group fetch the main list is read again from the file, and the
						// group's children are joined to it in expandGroups.
						readChapters(context, file, res);
					}
				}
			}
			// Any path that left no chapters falls back to the cached file, when there is one.
			if ((res.chapters == null || res.chapters.isEmpty()) && hasFile) {
				readChapters(context, file, res);
			}
		}

		// From here on the result always carries a non-null list and the folder path.
		if (res.chapters == null) {
			res.chapters = new ArrayList<>(1);
		}
		res.path = folder.getAbsolutePath();
		expandGroups(context, folder, res.chapters);
		return res;
	}

	/**
	 * Opens each group recorded as expanded, placing its chapters right after it.
	 */
	private void expandGroups(Context context, File folder, List<Chapter> list) {
		if (expandedGroups.isEmpty()) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			Chapter g = list.get(i);
			if (!g.isGroup || g.url == null || !Boolean.TRUE.equals(expandedGroups.get(g.url))) {
				continue;
			}
			List<Chapter> children = readChapterList(context, IOUtils.getChaptersFile(folder, g.url, false));
			// A group whose children file is missing or unreadable stays closed, even though the
			// map still marks it open.
			if (children == null) {
				continue;
			}
			g.expanded = true;
			g.chapters = children;
			for (Chapter c : children) {
				c.hasParent = true;
			}
			list.addAll(i + 1, children);
			// Skipping past the inserted children keeps them from being checked in this pass: a
			// group at 3 with 4 children fills 4 to 7, and the loop goes on at 8.
			i += children.size();
		}
	}

	private static void readChapters(Context context, File index, LoadChaptersResult res) {
		try {
			// The index gives the chapter count, the data file count and a base name; each data
			// file k is resolved from the base and read in turn.
			ChaptersCacheFile header = IOUtils.readChaptersCacheFile(new FileObj(context, index));
			// A missing or unreadable index sets err but keeps any message already set.
			if (header == null) {
				if (!res.hasErr()) {
					res.err = true;
				}
				return;
			}
			res.chaptersCount = header.chapters_count;
			res.chapters = new ArrayList<>(header.chapters_count + 1);
			for (int k = 0; k < header.datafile_count; k++) {
				String name = IOUtils.resolveDataFile(index.getParent(), header.base_datafile, k);
				List<Chapter> part = readChapterList(context, new File(name));
				if (part != null) {
					res.chapters.addAll(part);
				} else {
					// A missing part marks an error, but the other parts are still added, so the
					// list can come back partial.
					res.err = true;
				}
			}
		} catch (Exception e) {
			// The first error message is kept, and a later exception does not overwrite it.
			if (!res.hasErr()) {
				res.err = true;
				res.errmsg = e.toString();
			}
		}
	}

	private static List<Chapter> readChapterList(Context context, File file) {
		FileObj fo = new FileObj(context, file);
		if (!fo.exists()) {
			// Null both for a missing file and for one that fails to parse; callers treat both as
			// no list.
			return null;
		}
		try (BufferedReader r = new BufferedReader(fo.getReader())) {
			List<Chapter> list = new Gson().fromJson(r, new TypeToken<List<Chapter>>() {}.getType());
			if (list != null) {
				for (Chapter c : list) {
					// hasLog is reset to 0 on each entry read, whatever the file stored.
					c.hasLog = 0;
				}
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- events

	LiveData<Integer> getChapterActionEvent() {
		return chapterActionEvent;
	}

	LiveData<Chapter> getShowChapterMenuEvent() {
		return showChapterMenuEvent;
	}

	LiveData<Void> getStartDownloadEvent() {
		return startDownloadEvent;
	}

	LiveData<Void> getClearCacheEvent() {
		return clearCacheEvent;
	}

	LiveData<String> getClearServiceEvent() {
		return clearServiceEvent;
	}

	LiveData<Void> getVerifyEvent() {
		return verifyEvent;
	}

	LiveData<Chapter> getChapterClickEvent() {
		return chapterClickEvent;
	}

	LiveData<LoadChaptersResult> getChaptersLoadedEvent() {
		return chaptersLoadedEvent;
	}
}
