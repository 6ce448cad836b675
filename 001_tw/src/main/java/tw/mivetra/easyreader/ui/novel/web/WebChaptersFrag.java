/*
 * Shows a web novel's table of contents and lets the user open, expand, download, uncache or clear
 * read marks on its chapters. DataLoader builds the list off the main thread, preferring the saved
 * "chapters" file and otherwise asking PluginsHelper to parse the site into JSON plus a chapters
 * file. The result passes through handleLoadFinished, showLoadResult and sortChapters into the
 * adapter and the host activity. Taps and menus either start a new load, with a bundle naming one
 * chapter or group, or open confirm and edit dialogs whose results come back over the bus. The
 * listener is set in onAttach and cleared in onDetach, so code that uses it assumes the fragment
 * is attached.
 */
package tw.mivetra.easyreader.ui.novel.web;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.lifecycle.Lifecycle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.dao.LoadChaptersResult;
import tw.mivetra.easyreader.data.DLQueue;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.ReadLog;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.service.ClearCacheService;
import tw.mivetra.easyreader.service.DownloadService;
import tw.mivetra.easyreader.tasks.CCChapterTaskFragment;
import tw.mivetra.easyreader.ui.WebContentActivity;
import tw.mivetra.easyreader.ui.novel.BaseNovelActivity;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.dialog.EditDialog;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;
import tw.mivetra.easyreader.util.observer.SharedPreferencesObserver;

/**
 * createLoader and handleLoadFinished are the overridden entry points for loads; the fields
 * further down hold the state that loads and UI handlers share.
 */
public class WebChaptersFrag extends BaseWebChaptersFrag implements LoaderManager.LoaderCallbacks<LoadChaptersResult> {
	
	/**
	 * An instance is passed to a BusEventObserver built on the view lifecycle in onViewCreated, so
	 * these subscriptions follow the view; the fragment itself registers separately in onAttach
	 * for NovelBusCmd.
	 */
	private class BusEventListener {
		
		@Subscribe
		public void onEvent(ConfirmDialog.Result evt) {
			if (EVENT_CLEAR_READLOGS.equals(evt.getEvent())) {
				if (evt.isPositive()) {
					// The selection is read again at confirmation time, and the toast reports this
					// count even when some rows are skipped for a null url.
					final Integer[] ackeys = getSelectedPositions();
					ArrayList<String> keys = new ArrayList<>(ackeys.length);
					
					for (int aha : ackeys) {
						Chapter chapter = adapter.getItem(aha);
						if (chapter != null) {
							String key = chapter.url;
							if (key != null) {
								// hasLog is cleared on the in-memory chapter at once, so the rows
								// can lose their read mark before the database delete on the IO
								// thread finishes.
								chapter.hasLog = 0;
								keys.add(key);
								// Each chapter adds two keys, its raw url and the plugin's content
								// URL for it, so a log stored under either form is removed.
								keys.add(PluginsHelper.getInstance(getContext()).getContentURL(host, chapter.url));
							}
						}
					}
					
					NovelApp.diskIO().execute(() -> removeReadLogs(keys));
					
					UiUtils.showToast(getContext(),
								getString(R.string.msg_remove_selected_chapters_readlogs_done, ackeys.length));
					finishActionMode();
				}
			} // remove log
			else if (EVENT_CLEAR_CACHED_CHAPTERS.equals(evt.getEvent())) {
				if (evt.isPositive()) {
					Integer[] ackeys = getSelectedPositions();
					ArrayList<String> urls = new ArrayList<>(ackeys.length);
					
					for (int aha : ackeys) {
						Chapter chapter = adapter.getItem(aha);
						if (chapter != null && chapter.url != null) {
							urls.add(chapter.url);
						}
					}
					
					// When no selected row had a url, nothing is started and the action mode stays
					// open.
					if ( ! urls.isEmpty()) {
						Bundle bundle = new Bundle();
						bundle.putString("tw.mivetra.easyreader.extras.EXTRA_SITE", host);
						bundle.putString("tw.mivetra.easyreader.extras.EXTRA_NAME", novelName);
						bundle.putString("tw.mivetra.easyreader.extras.EXTRA_URL", novelUrl);
						bundle.putStringArray("tw.mivetra.easyreader.extras.EXTRA_PARAMS", urls.toArray(new String[0]));
						CCChapterTaskFragment atf = CCChapterTaskFragment.create(getParentFragmentManager(), bundle);
						// The action mode is closed only when CCChapterTaskFragment.create
						// returned a fragment.
						if (atf != null) {
							finishActionMode();
						}
					}
				}
			} // clean up chapter content
			else if (EVENT_VERIFY.equals(evt.getEvent())) {
				if (evt.isPositive()) {
					final Context context = getContext();
					// Opens WebContentActivity in verify mode on the plugin's chapters page for
					// this novel.
					Intent intent = new Intent(context, WebContentActivity.class);
					
					intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_SITE", host);
					intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_VERIFY", true);
					intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_NAME", novelName);
					intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_URL", PluginsHelper.getInstance(context)
													  .getChaptersUrl(host, novelUrl));
					WebChaptersFrag.this.startActivity(intent);
				}
			}
		}
		
		@Subscribe
		public void onEvent(EditDialog.Result result) {
			if (EVENT_SELECT_TO.equals(result.getEvent())) {
				Bundle bundle = (Bundle) result.getUserObj();
				// "_chapterpos" is the row position stored by onPopupItemClick when the dialog was
				// opened.
				int from = bundle.getInt("_chapterpos");
				
				// The typed value counts the starting row, then is capped at the last row; e.g.
				// from 10 with 5 gives 14, and with 12 rows it becomes 11.
				int to = from + result.getIntValue() - 1;
				if (to >= adapter.getCount()) {
					to = adapter.getCount() - 1;
				}
				
				selectRange(from, to);
			}
		}
		
		private void removeReadLogs(ArrayList<String> keys) {
			MyDatabase.getInstance(getContext()).readLogDao().deleteLogs(getContext(), novelUrl,
											   keys.toArray(new String[0]));
		}
		
		@Subscribe
		public void onEvent(ReadLog log) {
			if (listener != null) {
				List<Chapter> chapters = listener.getChapters();
				if (chapters != null) {
					// A probe Chapter holding only the url is used with indexOf, so the lookup
					// depends on how Chapter compares equality.
					Chapter find = new Chapter();
					find.url = log.chapterUrl;
					ListView lv = getListView();
					int top = lv.getFirstVisiblePosition();
					int pos = chapters.indexOf(find);
                    // Only a row that is on screen is redrawn: offset is its index among the
                    // ListView's children, and getChildAt yields null past the last visible one.
                    int offset = pos - top;
                    if (offset >= 0) {
                        View v = lv.getChildAt(offset);
                        if (v != null) {
                            // Rebinding the existing row view with getView refreshes just that row
                            // instead of notifying the whole adapter.
                            lv.getAdapter().getView(pos, v, lv);
                        }
                    }
				}
			}
		}
	}
	
	/**
	 * Runs one chapter-list load. A non-null chapterUrl marks a group load for expand, collapse or
	 * refresh; expandedStates is the fragment's own map, not a copy.
	 */
	private static class DataLoader extends AbstractAsyncTaskLoader<LoadChaptersResult> {
		private final String site;
		private final String novelName;
		private final String novelUrl;
		private final String chapterUrl;
		String currentChapterUrl;
		boolean isDownload;
		private final boolean forceReload;
		boolean hasChapterUrl;
		Map<String, Boolean> expandedStates;
		
		/**
		 * Full-list load: no group url and no expanded states.
		 */
		DataLoader(Context context, String site, String novelName, String novelUrl, String currentChapterUrl, boolean isDownload, boolean forceReload) {
			this(context, site, novelName, novelUrl, null, currentChapterUrl, null, isDownload, forceReload);
		}
		
		DataLoader(Context context, String site, String novelName, String novelUrl, String chapterUrl, String currentChapterUrl,
						  Map<String, Boolean> expandeds, boolean isDownload, boolean forceReload) {
			super(context);
			this.site = site;
			this.novelName = novelName;
			this.novelUrl = novelUrl;
			this.chapterUrl = chapterUrl;
			this.currentChapterUrl = currentChapterUrl;
			this.isDownload = isDownload;
			this.forceReload = forceReload;
			this.hasChapterUrl = chapterUrl != null;
			this.expandedStates = expandeds;
		}

		/**
		 * Picks a folder, reads the saved list or fetches a new one, then expands groups as
		 * needed; errors are returned in the result's err and errmsg, not thrown.
		 */
		@Override public LoadChaptersResult loadChapters() {
			Context context = getContext();
			
			LoadChaptersResult res = new LoadChaptersResult();
			
			String cacheDir = PrefsHelper.getInstance(context).getCacheDir();
			boolean persist = PrefsUtils.isKeepChaptersCache(context);

			boolean grouping = PluginsHelper.getInstance(context).hasChildChapters(site);
			
			// A novel kept in myNovelDao, or download mode, forces the files to be kept even if
			// the keep-cache preference is off.
			if (MyDatabase.getInstance(context).myNovelDao().findByUrl(novelUrl) != null || isDownload) {
				persist = true;
			}
			
			String path = IOUtils.getNovelFolder(context, cacheDir, site, novelName, novelUrl, persist);
			if (path == null) {
				res.err = true;
				res.errmsg = context.getString(R.string.msg_fail_to_create_folder);
				return res;
			}
			
			File folder = new File(path);
			File file = new File(folder, "chapters");
			File file2 = IOUtils.getChildChaptersFile(folder, chapterUrl, false);
 			File tmpFile = new File(folder, "chapters_new");
			
			// In download mode the saved chapters file is treated as absent, so a fresh fetch
			// always happens.
			boolean hasChaptersFile = ! isDownload && file.exists();
			// A group load checks for that group's child file, while a full load checks the main
			// chapters file.
			boolean hasCacheFile = hasChapterUrl ? file2.exists() : hasChaptersFile;
			
			// 沒有現有章節檔且不需保存時,改用暫存資料夾
			if ( ! hasCacheFile && ! persist && ! isDownload) {
				File tmpFolder = IOUtils.getTempFolder(context);
				if (tmpFolder == null) {
					res.err = true;
					res.errmsg = context.getString(R.string.msg_fail_to_create_folder);
					return res;
				}
				
				String cacheFolder = IOUtils.getNovelFolder(context, tmpFolder.getAbsolutePath(), site, novelName, novelUrl, true);
				if (cacheFolder == null) {
					res.err = true;
					res.errmsg = context.getString(R.string.msg_fail_to_create_folder);
					return res;
				}
				
				// All four files are re-pointed into the temp folder so later writes land there;
				// hasChaptersFile and hasCacheFile keep their values from the first folder.
				folder = new File(cacheFolder);
				file = new File(folder, "chapters");
				file2 = IOUtils.getChildChaptersFile(folder, chapterUrl, false);
				tmpFile = new File(folder, "chapters_new");
				
			}
			
			boolean useCache = false;
			
			// A forced reload or a download always goes online, even if cache files exist.
			if (forceReload || isDownload) {
				useCache = false;
			}
			else {
				useCache = hasCacheFile;
			}
			
			// Both flags must hold, so a group load uses the cache only when its child file and
			// the main file both exist.
			if (useCache && hasChaptersFile) { // 有歷史章節快取,優先使用,所以直接成功
				loadChaptersFromCache(context, file, grouping, res);
				IOUtils.touchFile(context, file);
			}
			else { // 有網路,進行線上章節剖析
				if (ToolUtils.isNetworkAvailable(context)) {
					File chaptersFile = null;
					PluginsHelper helper = PluginsHelper.getInstance(context);
					String json = null;
					// Group loads write the child file directly; full loads write to chapters_new
					// so the old file survives a failed parse.
					if (hasChapterUrl) {
						chaptersFile = file2;
						json = helper.getChildChapters(site, novelUrl, chapterUrl, chaptersFile.getAbsolutePath());
					}
					else {
						chaptersFile = tmpFile;
						json = helper.getChapters(site, novelName, novelUrl, chaptersFile.getAbsolutePath());
					}
					
					if (json != null) {
						Gson gson = new GsonBuilder().create();
						// The decoded JSON object replaces res, dropping anything set on it
						// earlier.
						res = gson.fromJson(json, LoadChaptersResult.class);
						if (res.forbidden) {
							// When blocked, a kept saved list is still read into the result, but
							// err stays set, so the error message is what gets shown.
							if (!isDownload && hasChaptersFile && persist) { // 使用已有章節
								loadChaptersFromCache(context, file, grouping, res);
							}
							res.err = true;
							res.errmsg = context.getString(R.string.msg_forbidden);
						}
						else if (res.err || res.unexpected || res.verify) {
							// RETURN result object
						}
						else {
							boolean ok = true;
							
							if (hasChapterUrl) {
								if ( ! chaptersFile.exists()) {
									ok = false;
								}
								else {
									// After a group fetch the main chapters file is read, not the
									// child file just written, with the grouping flag passed in.
									loadChaptersFromCache(context, file, grouping, res);
								}
							}
							else {
								if ( ! chaptersFile.exists()) {
									ok = false;
								}
								else {
									loadChaptersFromCache(context, chaptersFile, grouping, res); // 章節沒問題才汰換舊的
									// The old file is swapped out only when the new one parsed
									// without error into a non-empty list; otherwise chapters_new
									// is left behind and the old list stays.
									if ( ! res.hasErr() && res.chapters != null && ! res.chapters.isEmpty()) {
										IOUtils.deleteFile(context, file);
										FileObj src = new FileObj(context, chaptersFile);
										src.moveTo(file);
										IOUtils.touchFile(context, file);
									}
								}
							}
							if ( ! ok) {
								if (!isDownload && hasChaptersFile && persist) { // 使用已有章節
									loadChaptersFromCache(context, file, grouping, res);
								}
								res.err = true;
								res.errmsg = context.getString(R.string.msg_fail_to_find_chapter_file);
							}
						}
					}
					else {
						if (!isDownload && hasChaptersFile && persist) { // 使用已有章節
							loadChaptersFromCache(context, file, grouping, res);
						}
						res.err = true;
						res.errmsg = context.getString(R.string.msg_unexpected_error_chapter);
					}
				}
				else {
					if (!isDownload && hasChaptersFile && persist) { // 使用已有章節
						loadChaptersFromCache(context, file, grouping, res);
					}
					res.err = true;
					res.errmsg = context.getString(R.string.msg_no_avail_network);
				}
			}
			
			// After this, chapters is never null, and path names the folder actually used, which
			// may be the temp one; handleLoadFinished hands it to ClearCacheService.
			if (res.chapters == null) {
				res.chapters = new ArrayList<>(1);
			}
			res.path = folder.getAbsolutePath();
			
			if (!res.hasErr() && ! res.chapters.isEmpty()) {
				
				if (hasChapterUrl) { 
					
					// 找父章節
					Chapter parent = new Chapter();
					parent.url = chapterUrl;
					
					// The requested group is opened and its children are inserted after it; e.g.
					// [G1, G2] with G1 holding [a, b] becomes [G1, a, b, G2].
					int pos = res.chapters.indexOf(parent);
					if (pos >= 0) {
						parent = res.chapters.get(pos);
						parent.expanded = true;
						res.chapters.addAll(pos + 1, parent.chapters);
					}
					
					// Applies the remembered states and skips groups already in the wanted state;
					// expanding inserts children after the group, and collapsing removes them with
					// removeAll.
					if (expandedStates != null) {
						
						Chapter find = new Chapter();
						Iterator<String> keys = expandedStates.keySet().iterator();
						while (keys.hasNext()) {
							String key = keys.next();
							find.url = key;
							pos = res.chapters.indexOf(find);
							if (pos < 0) {
								continue;
							}
							parent = res.chapters.get(pos);
							if (parent.expanded == expandedStates.get(key)) {
								continue;
							}
							
							parent.expanded = expandedStates.get(key);
							
							if (parent.expanded) {
								res.chapters.addAll(pos + 1, parent.chapters);
							}
							else {
								res.chapters.removeAll(parent.chapters);
								
							}
						}
					}
				}
				
				// Opens the first group holding the reading position; the page index is stripped
				// from the URL so any page of a chapter matches.
				if (currentChapterUrl != null && PluginsHelper.getInstance(getContext()).hasChildChapters(site)) {
					
					int len = res.chapters.size();
					Chapter cc = new Chapter();
					cc.url = PluginsHelper.getInstance(getContext()).getContentURLWithoutPageIdx(site, currentChapterUrl);
					
					for (int i=0; i<len; i++) {
						Chapter group = res.chapters.get(i);
						if (group.isGroup) {
							int childSize = group.chapters.size();
							if (childSize == 0) {
								continue;
							}
							
							int pos = group.chapters.indexOf(cc);
							if (pos < 0) {
								continue;
							}
							
							// Near a group's end the next group is opened too: with 10 children
							// and the match at index 7, 10 - 8 = 2 ≤ 2. That insertion comes first
							// because it sits after i + 1; inserting the current group's children
							// first would shift end.
							if (childSize - (pos + 1) <= 2) {
								int end = i + 1;
								for (; end < len; end++) {
									Chapter xx = res.chapters.get(end);
									if ( ! xx.isGroup) {
										continue;
									}
									
									// The scan stops at the first group after i, whether or not it
									// had to be expanded.
									if ( ! xx.expanded && ! xx.chapters.isEmpty()) {
										xx.expanded = true;
										res.chapters.addAll(end + 1, xx.chapters);
									}
									break;
								}
							}
							
							if ( ! group.expanded) {
								group.expanded = true;
								res.chapters.addAll(i + 1, group.chapters);
							}
							
							break;
						}
					}
				}
			}
			
			return res;
		}
	}
	
	private static final String TAG = WebChaptersFrag.class.getSimpleName();
	
	/**
	 * Prefixing with TAG keeps these event strings distinct from those of other screens that post
	 * the same dialog result types.
	 */
	static final String EVENT_CLEAR_READLOGS = TAG + "EV_CLEAR_READLOGS";
	static final String EVENT_CLEAR_CACHED_CHAPTERS = TAG + "EV_CLEAR_CACHED_CHAPTERS";
	static final String EVENT_VERIFY = TAG + "EV_VERIFY";
	static final String EVENT_SELECT_TO= TAG + "EV_SELECT_TO";
	
	private final int loaderId = 0;
	
	/**
	 * This is the host activity, cast in onAttach and set to null in onDetach.
	 */
	private OnWebNovelListener	listener = null;
	
	/**
	 * False until the first list is shown. It picks the first-time scroll animation and is also
	 * passed as forceReload for plain loads, so only the first plain load may use the saved file.
	 */
	private boolean chaptersLoaded = false;
	private boolean isDownload = false;
	
	/**
	 * Maps a group url to its wanted expanded state. It is cleared on every shown result, refilled
	 * with TRUE for open groups, given toggled values by onChapterClick, and read live by
	 * DataLoader.
	 */
	private final Map<String, Boolean> expandedGroups = new HashMap<>();
	
	/**
	 * The last tapped row, used by getCurrentChapterPosition when the listener has no URL.
	 */
	private Chapter selectedChapter = null;
	
	/**
	 * The verify dialog goes through a message on the creating thread's looper, so it is shown
	 * after the current load callback returns.
	 */
	private final Handler handler = new Handler(this::showVerifyDialog);
	
	private void handleAuthorOnlyPref(String key) {
		// Any site preference whose key starts with this prefix reloads the list, unless a load is
		// already running.
		if (key.startsWith("pref_view_author_only")) {
			if (isLoading()) {
				return;
			}
			setLoading(true);
			refresh();
		}
	}
	
	/**
	 * 找到顯示的章節位置，告訴我目前顯示的章節位置
	 */
	private void reportVisibleRange() {
		
		// This runs from a runnable posted in onListScrolled, which may execute after the view is
		// gone.
		if (isViewDestroyed()) {
			return;
		}
		
		ListView lv = getListView();
		int firstVisibleItemIndex = lv.getFirstVisiblePosition();
		int lastVisibleItemIndex = lv.getLastVisiblePosition();
		
		listener.onProgressUpdated(firstVisibleItemIndex, lastVisibleItemIndex);
	}
	
	public static WebChaptersFrag newInstance(String site, String novelName, String novelUrl, boolean isDl) {
		Bundle args = new Bundle();
		args.putString("ARGUMENT_HOST", site);
		args.putString("ARGUMENT_NOVEL_NAME", novelName);
		args.putString("ARGUMENT_NOVEL_URL", novelUrl);
		// ARGUMENT_IS_DOWNLOAD is read back in onCreate into isDownload.
		args.putBoolean("ARGUMENT_IS_DOWNLOAD", isDl);
		args.putBoolean("tw.mivetra.easyreader.extras.EXTRA_CHECK_USER_VISIBLE", true);
		WebChaptersFrag fragment = new WebChaptersFrag();
		fragment.setArguments(args);
		return fragment;
	}
	
	private void markExpandedGroups(List<Chapter> chapters) {
		if (chapters == null || chapters.isEmpty()) {
			return;
		}

		// Only sites with child chapters track groups; only open groups are stored, so a closed
		// group has no entry.
		if ( ! PluginsHelper.getInstance(getContext()).hasChildChapters(host)) {
			return;
		}
		
		for (Chapter f : chapters) {
			if (f.isGroup && f.expanded) {
				expandedGroups.put(f.url, Boolean.TRUE);
			}
		}
	}
	
	private void sortChapters(List<Chapter> chapters) {
		// Old-to-new keeps the loaded order; either way the listener and the adapter get the same
		// list.
		if (PrefsUtils.isTocSortOldToNew(getContext())) {
			listener.onChaptersLoaded(chapters);
			adapter.setChapters(chapters);
			return;
		}
		
		// 新到舊: 反向排列,群組仍排在其章節之前
		List<Chapter> tmp = new ArrayList<>(chapters.size());
		if (!chapters.isEmpty()) {
			
			List<Chapter> pool = new ArrayList<>(128);
			// Walks backwards, holding plain chapters in pool until the header above them is
			// reached; e.g. [G1, a, b, G2, c] becomes [G2, c, G1, b, a]. A row with a null url
			// counts as a header.
			for (int i=chapters.size()-1; i>=0; i--) {
				Chapter c = chapters.get(i);
				
				if (c.url == null || c.isGroup) {
					tmp.add(c);
					if ( ! pool.isEmpty()) {
						tmp.addAll(pool);
						pool.clear();
					}
				}
				else {
					pool.add(c);
				}
			}
			if ( ! pool.isEmpty()) {
				tmp.addAll(pool);
			}
		}
		
		listener.onChaptersLoaded(tmp);
		adapter.setChapters(tmp);
	}
	
	private void showLoadResult(LoadChaptersResult result) {
		// Expansion state is rebuilt from the new result's flags, so stale entries from an earlier
		// list are dropped.
		expandedGroups.clear();
		
		setEmptyText(R.string.msg_no_chapters);
		
		// Precedence is unexpected, then verify, then err; the chapters are shown only when none
		// of these is set.
		if (result.unexpected) {
			showError(R.string.msg_unexpected_error_chapter);
		}
		else if (result.verify) {
			showError(R.string.msg_need_verfiy_web_chapters);
			handler.sendEmptyMessage(0);
		}
		else if (result.err) {
			String msg = result.errmsg;
			if (msg == null) {
				msg = getString(R.string.msg_fail_to_load_chapter);
			}
			
			showErrorMessage(msg);
		}
		else {
			sortChapters(result.chapters);
			markExpandedGroups(result.chapters);
		}
		
	}
	
	private void confirmRemoveCached(ActionMode mode) {
		final Integer[] ackeys = getSelectedPositions();
		// With nothing selected the action mode ends with no dialog; otherwise it stays open until
		// BusEventListener handles the answer.
		if (ackeys.length == 0) {
			mode.finish();
			return;
		}
		
		String msg = getString(R.string.msg_delete_selected_chapters, ackeys.length);
		ConfirmDialog.Builder builder = new ConfirmDialog.Builder(EVENT_CLEAR_CACHED_CHAPTERS);
		
		builder.setMessage(msg);
		ConfirmDialog dialog = ConfirmDialog.newInstance(builder.build());
		dialog.show(getParentFragmentManager());
	}

	private void confirmClearReadLogs(ActionMode mode) {
		// Same flow as confirmRemoveCached, with the answer handled under EVENT_CLEAR_READLOGS.
		final Integer[] ackeys = getSelectedPositions();
		if (ackeys.length == 0) {
			mode.finish();
			return;
		}
		
		String msg = getString(R.string.msg_remove_selected_chapters_readlogs, ackeys.length);
		ConfirmDialog.Builder builder = new ConfirmDialog.Builder(EVENT_CLEAR_READLOGS);
		builder.setMessage(msg);
		
		ConfirmDialog dialog = ConfirmDialog.newInstance(builder.build());
		dialog.show(getParentFragmentManager());
	}

	private void queueSelectedDownloads(ActionMode mode) {
		Integer[] ackeys = getSelectedPositions();
		if (ackeys.length != 0) {
			List<DLQueue> queues = new ArrayList<>();
			for (int aha : ackeys) {
				Chapter chapter = adapter.getItem(aha);
				// Group headers are skipped; the action mode is closed whether or not anything was
				// queued.
				if (chapter != null && !chapter.isGroup) {
					DLQueue queue = new DLQueue();
					queue.host = host;
					queue.novelName = novelName;
					queue.novelUrl = novelUrl;
					queue.chapterName = chapter.name;
					queue.chapterUrl = chapter.url;
					queues.add(queue);
				}
			}
			
			if ( ! queues.isEmpty()) {
				final Context context = getContext();
				NovelApp.diskIO().execute(() -> saveDownloadQueue(context, queues));
			}
		}
		
		mode.finish();
	}
	
	private int getCurrentChapterPosition() {
		// Uses the listener's URL, falls back to the last tapped row except in download mode, and
		// converts it with transformName before the lookup; -1 means no URL was available.
		String url = listener.getNovelUrl();
		if (TextUtils.isEmpty(url)) {
			if (selectedChapter == null) {
				return -1;
			}
			
			url = selectedChapter.url;
			if (url == null) {
				return -1;
			}
			
			if (isDownload) {
				return -1;
			}
		}
		
		Chapter chapter = new Chapter();
		chapter.url = listener.transformName(url);
		int position = adapter.indexOfChapter(chapter);
		return position;
	}
	
	private void saveDownloadQueue(Context context, List<DLQueue> queues) {
		// Runs on the disk IO executor. Rows are queued and the service started only when
		// hasChaptersCache succeeds; the failure toast is posted to the main executor because this
		// thread has no UI access.
		if (hasChaptersCache(context, host, novelName, novelUrl)) {
			MyDatabase.getInstance(context).dlQueueDao().insertAll(queues);
			DownloadService.start(context);
		}
		else {
			NovelApp.mainExecutor().execute(
					() -> UiUtils.showToast(context, R.string.msg_failed_to_copy_chapters));
		}
	}
	
	private boolean showVerifyDialog(Message msg) {
		ConfirmDialog.Builder builder = new ConfirmDialog.Builder(EVENT_VERIFY);
		builder.setMessage(getString(R.string.msg_need_verify));
		
		ConfirmDialog dialog = ConfirmDialog.newInstance(builder.build());
		dialog.show(getParentFragmentManager());
		
		// Returning true tells Handler the message was handled.
		return true;
	}
	
	private void enqueueDownload(Context context, DLQueue queue) {
		
		// The single-item version of saveDownloadQueue, with the same cache check and threading.
		if (hasChaptersCache(context, host, novelName, novelUrl)) {
			MyDatabase.getInstance(context).dlQueueDao().insert(queue);
			DownloadService.start(context);
		}
		else {
			NovelApp.mainExecutor().execute(
					() -> UiUtils.showToast(context, R.string.msg_failed_to_copy_chapters));
		}
	}
	
	private void handleSortPref(String key) {
		if ("pref_readings_chapters_sort_old_to_new".equals(key)) {
			// Updates the label, re-sorts the listener's current list without reloading, and
			// scrolls to the reading position.
			int resId = PrefsUtils.isTocSortOldToNew(getContext()) ? R.string.label_old_to_new : R.string.label_new_to_old;
			binding.tocLabel.setText(getString(R.string.label_toc_w_args, getString(resId)));
			
			List<Chapter> tmp = listener.getChapters();
			if (tmp == null) {
				return;
			}
			
			sortChapters(tmp);
			int current = getCurrentChapterPosition();
			scrollToPosition(current, true, 0);
		}
	}
	
	@Override
	protected void handleLoadFinished(Loader<LoadChaptersResult> loader, LoadChaptersResult result) {
		// The cleanup service receives the folder the loader used.
		ClearCacheService.start(getContext(), result.path);
		
		boolean animate = !chaptersLoaded;
		chaptersLoaded = true;
		
		// Visible rows are indexed by url so their read marks and keys carry over to matching new
		// chapters; e.g. with rows 20 to 35 on screen, only those 16 keep their state.
		if ( ! result.hasErr() && ! result.chapters.isEmpty()) {
			HashMap<String, Chapter> readlogs = new HashMap<>();
			ListView lv = getListView();
			int first = lv.getFirstVisiblePosition();
			int last = lv.getLastVisiblePosition();
			for (int i=first; i<=last; i++) {
				Chapter chapter = adapter.getItem(i);
				if (chapter != null && chapter.url != null) {
					readlogs.put(chapter.url, chapter);
				}
			}
			
			for (Chapter chapter : result.chapters) {
				if (chapter.url == null) {
					continue;
				}
				Chapter one = readlogs.get(chapter.url);
				if (one != null) {
					chapter.hasLog = one.hasLog;
					chapter.setKeys(one);
				}
			}
		}
		
		showLoadResult(result);

		// An invalid result clears the listener's list by passing null.
		if (isResultValid(result)) {
			int current = getCurrentChapterPosition();
			scrollToPosition(current, animate, 0);
			listener.onChaptersUpdated(result.chapters);
		}
		else {
			listener.onChaptersUpdated(null);
		}
	}
	
	@Override
	public boolean onPopupItemClick(int itemId, Integer param) {
		
		if (itemId == R.id.menu_refresh) {
			
			// Reloads one chapter or group: "_chapterurl" plus "_force" true make createLoader
			// build a group load that skips the cache.
			Chapter chapter = adapter.getItem(param);
			if (chapter == null || chapter.url == null) {
				return true;
			}
			
			if (isLoading()) {
				return true;
			}
			setLoading(true);
			listener.onLoadFinished();
			
			Bundle bundle = new Bundle();
			bundle.putString("_chapterurl", chapter.url);
			bundle.putBoolean("_force", true);
			getLoaderManager().f(0, bundle, this);
			return true;
		}
		else if (itemId == R.id.menu_download) {
			Chapter chapter = adapter.getItem(param);
			if (chapter == null || chapter.url == null) {
				return true;
			}
			
			DLQueue queue = new DLQueue();
			queue.host = host;
			queue.novelName = novelName;
			queue.novelUrl = novelUrl;
			queue.chapterName = chapter.name;
			// A group is queued as well, with "|G" appended to its url.
			queue.chapterUrl = chapter.url + (chapter.isGroup ? "|G" : "");
			final Context context = getContext();
			NovelApp.diskIO().execute(() -> enqueueDownload(context, queue));
			
			return true;
		}
		else if (itemId == R.id.menu_selection_to_first) {
			// Selects from the first row through the tapped one; the next branch selects from it
			// to the last.
			selectRange(0, param);
			return true;
		}
		else if (itemId == R.id.menu_selection_to_last) {
			selectRange(param, adapter.getCount() - 1);
			return true;
		}
		else if (itemId == R.id.menu_selection_to) {
			// The tapped position goes into the dialog's user object and is read back by
			// BusEventListener; the count defaults to 1.
			Bundle bundle = new Bundle();
			bundle.putInt("_chapterpos", param);
			EditDialog.Builder builder = new EditDialog.Builder(EVENT_SELECT_TO);
			builder.setUserObj(bundle);
			builder.setTitle(getString(R.string.label_input_chapter_count));
			builder.setNumberOnly(true);
			int defValue = 1;
			builder.setText(String.valueOf(defValue));
			EditDialog dlg = EditDialog.newInstance(builder.build());
			dlg.show(getParentFragmentManager());
			return true;
		}
		
		return false;
	}
	
	@Override
	protected boolean isItemDisabled(int position) {
		Chapter chapter = adapter.getItem(position);
		// Group headers and missing rows cannot be selected.
		return chapter == null || chapter.isGroup;
	}
	
	@Override
	protected void onListScrolled() {
		// Posted to the list's queue, so the visible range is read on a later main-thread turn
		// instead of inside the scroll callback.
		getListView().post(()->reportVisibleRange());
	}
	
	@Override
	protected boolean isRemoteEnabled() {
		// Download mode always turns remote off, whatever the preference says.
		boolean remote = ! isDownload && PrefsHelper.getInstance(getContext()).isRemoteEnabled();
		return remote;
	}
	
	@Override
	public void onPopupSelected(Integer param) {
		String msg = getString(R.string.msg_delete_selected_chapters_done, param);
		UiUtils.showToast(getContext(), msg);
	}
	
	@Override
	protected boolean isRefreshable() {
		return ! isDownload;
	}
	
	@Override
	public void refresh() {
		
		// An unsupported host shows a notice and starts no load.
		if ( ! PluginsHelper.getInstance(getContext()).isSupported(host)) {
			showNotSupported();
			return;
		}
		
		listener.onLoadFinished();
		// No bundle, so createLoader builds a full load that is forced once a list has been shown.
		getLoaderManager().f(0, null, this);
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_download) {
			queueSelectedDownloads(mode);
			return true;
		}
		else if (itemId == R.id.menu_remove_cached) {
			confirmRemoveCached(mode);
			return true;
		}
		else if (itemId == R.id.menu_clear_readlog) {
			confirmClearReadLogs(mode);
			return true;
		}
		
		return super.onActionItemClicked(mode, item);
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The fragment itself subscribes for NovelBusCmd; the host must implement
		// OnWebNovelListener or the cast throws.
		BusHelper.getInstance().register(this);
		this.listener = (OnWebNovelListener) context;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The list position is saved first and restored after the adapter may have been replaced.
		Parcelable state = saveListState();

		if (adapter != null) {
			List<Chapter> chapters = adapter.getChapters();
			if (chapters != null) {
				// A fresh adapter is built from the current context and given the old chapters, so
				// rows are created under the new configuration.
				adapter = new ChaptersAdapter(getContext());
				adapter.setReorderable(true);
				adapter.setPopupListener(this);
				adapter.setChapters(chapters);
				setAdapter(adapter);
			}
			// Keeps checkboxes shown if an action mode is still running.
			adapter.setSelectable(isActionModeActive());
		}

		restoreListState(state);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isDownload = requireArguments().getBoolean("ARGUMENT_IS_DOWNLOAD", false);
	}
	
	@Override
	public void onDetach() {
		// The bus is unregistered before the listener is cleared, for the same reason as the order
		// in onAttach.
		BusHelper.getInstance().unregister(this);
		this.listener = null;
		super.onDetach();
	}
	
	@Subscribe
	public void onRecvNovelCmdBusCmd(BaseNovelActivity.NovelBusCmd cmd) {
		
		if (isViewDestroyed()) {
			return;
		}
		
		// clock and battery
		if (binding != null) {
			if (cmd.id == R.id.novel_cmd_update_clock) {
				binding.clock.setText(cmd.clock);
			}
			else if (cmd.id == R.id.novel_cmd_update_battery) {
				binding.battery.setText(cmd.battery);
			}
		}
		
		if ( ! getUserVisibleHint()) {
			return;
		}
		
		if ( ! cmd.forVisible) {
			return;
		}
		
		if (cmd.id == R.id.novel_cmd_page_changed) {
			return;
		}
		
		if (cmd.id == R.id.nav_menu_refresh) {
			if (isLoading()) {
				return;
			}
			
			setLoading(true);
			refresh();
		}
		else if (cmd.id == R.id.nav_menu_open_in_browser) {
			if ( ! ToolUtils.openInBrowser(getContext(),
				PluginsHelper.getInstance(getContext()).getChaptersUrl(host, novelUrl))) {
				UiUtils.showToast(getContext(), R.string.toast_msg_activity_not_found);
			}
		}
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Lifecycle lifecycle = getViewLifecycleOwner().getLifecycle();
		lifecycle.a(new BusEventObserver<>(Lifecycle.Event.ON_CREATE, new BusEventListener()));
		
		final Context context = requireContext();
		SharedPreferences defPrefs = PreferenceManager.b(context);
		lifecycle.a(new SharedPreferencesObserver(defPrefs, this::handleSortPref));
		
		// Two stores are watched: default preferences drive the sort order and site preferences
		// drive the author-only reload.
		defPrefs = PrefsUtils.getSitePrefs(context);
		lifecycle.a(new SharedPreferencesObserver(defPrefs, this::handleAuthorOnlyPref));
		
		setEmptyText(R.string.msg_no_chapters);
		
		// The adapter is set up the same way as in onConfigurationChanged.
		adapter = new ChaptersAdapter(getContext());
		adapter.setReorderable(true);
		adapter.setPopupListener(this);
		setAdapter(adapter);

		finishSetup();
	}
	
	@Override
	protected boolean onCreateSelectionMenu(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.actionbar_chapters, menu);
		adapter.setSelectable(true);

		// The download item is hidden when the plugin reports this novel cannot be downloaded.
		boolean enableDownload = PluginsHelper.getInstance(getContext()).canDownload(host, novelUrl);
		UiUtils.setMenuItemVisible(menu, R.id.menu_download, enableDownload);
		
		return true;
	}
	
	@Override
	protected Loader<LoadChaptersResult> createLoader(int id, Bundle bundle) {
		// A bundle means a group load that reads expandedGroups; without one it is a full load
		// whose forceReload is chaptersLoaded, e.g. false the first time so the saved file may be
		// used.
		if (bundle != null) {
			String chapterUrl = bundle.getString("_chapterurl");
			boolean force = bundle.getBoolean("_force", false);
			return new DataLoader(getContext(), host, novelName, novelUrl, chapterUrl, listener.getNovelUrl(),
					expandedGroups, isDownload, force);
		}
		
		return new DataLoader(getContext(), host, novelName, novelUrl, listener.getNovelUrl(),
				isDownload, chaptersLoaded);
	}
	
	@Override
	protected void onSelectionModeDestroyed(ActionMode mode) {
		// Rows are redrawn and scrolled only when the reading position is found.
		adapter.setSelectable(false);
		int current = getCurrentChapterPosition();
		if (current != -1) {
			adapter.notifyDataSetChanged();
			scrollToPosition(current, false, 0);
			
		}
	}
	
	@Override
	protected void onVisibilityChanged(boolean visibleToUser) {
		super.onVisibilityChanged(visibleToUser);
		
		if ( ! visibleToUser) {
			return;
		}
		
		// With no list held by the listener a load starts; otherwise that list is re-sorted and
		// shown without reloading.
		List<Chapter> tmp = listener.getChapters();
		if (tmp == null) {
			setContentShown(false);
			showProgress();
			getLoaderManager().f(0, null, this);
		}
		else {
			boolean animate = ! chaptersLoaded;
			sortChapters(tmp);
			markExpandedGroups(tmp);
			int current = getCurrentChapterPosition();
			scrollToPosition(current, animate, 0);
			chaptersLoaded = true;
		}
	}
	
	@Override
	protected boolean isLocalSource() {
		return false;
	}

	@Override
	protected void onChapterClick(View view, int position) {
		
		if (isLoading()) {
			return;
		}
		
		Chapter chapter = adapter.getItem(position);
		selectedChapter = chapter;
		if (selectedChapter == null) {
			return;
		}
		
		// A group tap stores the toggled state in expandedGroups before the group load, and
		// DataLoader applies it when the result arrives.
		if (selectedChapter.isGroup) {
			if (isLoading()) {
				return;
			}
			expandedGroups.put(selectedChapter.url, ! selectedChapter.expanded);
			setLoading(true);
			listener.onLoadFinished();
			
			Bundle bundle = new Bundle();
			bundle.putString("_chapterurl", selectedChapter.url);
			bundle.putBoolean("_force", false);
			getLoaderManager().f(0, bundle, this);
			
			return;
		}
		
		// In download mode, tapping a chapter toggles its selection instead of opening it.
		if (isDownload) {
			toggleSelection(position);
			return;
		}
		
		listener.onChapterSelected(chapter);
	}
	
	@Override
	protected boolean isOnlineSource() {
		return true;
	}

}
