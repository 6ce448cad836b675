/*
 * Abstract chapter-list fragment for a novel read from a web site; onCreate reads the site, name
 * and URL from the arguments. Between onAttach and onDetach, an inner bus listener forwards events
 * to overridable handlers, which update adapter items and redraw only the rows on screen. An
 * action mode with multiple selection lets the user queue checked chapters for download, or open
 * confirm dialogs whose results come back over the bus. A static helper fills a LoadChaptersResult
 * from a chapters cache file that is split into data files. postVerifyMessage goes through a
 * Handler to a dialog whose positive answer opens WebContentActivity.
 */
package tw.mivetra.easyreader.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.dao.ChaptersCacheFile;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.dao.LoadChaptersResult;
import tw.mivetra.easyreader.data.DLQueue;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.service.DownloadService;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.dialog.NumberInputDialog;
import tw.mivetra.easyreader.ui.novel.BaseChaptersFrag;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.OnPopupListener;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;

public abstract class BaseWebChaptersFrag extends BaseChaptersFrag<LoadChaptersResult>
		implements OnPopupListener<Integer> {

	/**
	 * Registered with the bus in onAttach and unregistered in onDetach, so events reach this
	 * fragment only while it is attached.
	 */
	private final BusEventListener busListener = new BusEventListener();

	@Bind(R.id.title)
	protected TextView mTitle;

	/**
	 * Stays null until a subclass sets it; getItemCount, onChaptersUpdated and onDownloadQueued
	 * check for null before using it.
	 */
	protected ChaptersAdapter adapter = null;
	protected String novelName;
	protected String novelUrl;
	protected String site;

	/**
	 * Handler(Callback) binds to the looper of the thread that creates the fragment; every message
	 * it gets is passed to postVerifyResult.
	 */
	private final Handler handler = new Handler(this::postVerifyResult);

	/**
	 * An empty selection just closes the action mode. Otherwise it shows confirm dialog 1004 and
	 * leaves the mode open; the answer comes back as a bus event.
	 */
	private void showRemoveReadlogsConfirm(final ActionMode mode) {
		Integer[] pos = getCheckedPositions();
		if (pos.length == 0) {
			mode.finish();
			return;
		}

		String msg = getString(R.string.msg_remove_selected_chapters_readlogs, pos.length);
		if (isAdded()) {
			new ConfirmDialog(1004).showMessage(getParentFragmentManager(), msg);
		}
	}

	/**
	 * Makes sure the novel's download folder has a "chapters" file, and returns true when it
	 * already exists. Otherwise it copies each regular file whose name starts with "chapters" from
	 * the cached copy of the novel. It does blocking file I/O, and queueDownloads calls it on the
	 * background executor.
	 */
	protected static boolean copyChaptersFromCache(Context ctx, String site, String title,
												   String url) {
		String root = PrefsHelper.getInstance(ctx).dLFolder();
		String dir = IOUtils.getNovelDir(ctx, root, site, title, url);
		if (dir == null) {
			return false;
		}

		File novel = new File(dir, "chapters");

		if (novel.exists()) {
			return true;
		}

		// copy from cache
		File cacheDir = IOUtils.getCacheDir(ctx);
		if (cacheDir == null) {
			// The file was found missing above, so this gives false unless it appeared in the
			// meantime.
			return novel.exists();
		}

		String cacheNovel = IOUtils.resolveNovelDir(ctx, cacheDir.getAbsolutePath(),
				site, title, url, true);
		if (cacheNovel == null) {
			return false;
		}

		File[] files = new File(cacheNovel).listFiles();
		if (files == null || files.length == 0) {
			return false;
		}

		FileObj dl;
		InputStream is;
		for (File f : files) {
			if (! f.isFile()) {
				continue;
			}

			if (!f.getName().startsWith("chapters")) {
				continue;
			}

			dl = new FileObj(ctx, new File(dir, f.getName()));
			try {
				is = new FileInputStream(f);
				if (!dl.copyFrom(is)) {
					// Deleting the index makes later calls see it as missing, so the next attempt
					// copies again.
					novel.delete();
					return false;
				}
			} catch (IOException e) {
				novel.delete();
				return false;
			}
		}

		// True only if one of the copied files was named exactly "chapters".
		return novel.exists();
	}

	/**
	 * Builds one DLQueue row for each checked chapter that is not a group, then closes the action
	 * mode whether or not anything was queued.
	 */
	private void downloadSelected(final ActionMode mode) {
		Integer[] pos = getCheckedPositions();
		if (pos.length == 0) {
			mode.finish();
			return;
		}

		List<DLQueue> queues = new ArrayList<>();
		Chapter chapter;
		for (int i : pos) {
			chapter = adapter.getItem(i);
			if (chapter != null && !chapter.isGroup) {
				DLQueue q = new DLQueue();
				q.site = site;
				q.novelName = novelName;
				q.novelUrl = novelUrl;
				q.chapterName = chapter.name;
				q.chapterUrl = chapter.url;
				queues.add(q);
			}
		}

		if (!queues.isEmpty()) {
			// The context is taken on the main thread, before the background task runs.
			final Context ctx = getContext();
			NovelApp.getBackgroundExecutor().execute(()-> {
				queueDownloads(ctx, queues);
			});
		}

		mode.finish();
	}

	/**
	 * Runs on the background executor. The chapters index must be in the download folder before
	 * the queue rows are inserted and DownloadService starts. A failure toast is posted back to
	 * the main executor.
	 */
	private void queueDownloads(final Context ctx, final List<DLQueue> list) {
		boolean ok = copyChaptersFromCache(ctx, site, novelName, novelUrl);

		if (ok) {
			MyDatabase.getInstance(ctx).dlQueueDao().insertAll(list);
			DownloadService.start(ctx);
		} else {
			NovelApp.mainExecutor().execute(()->{
				UiUtils.showToast(ctx, R.string.msg_failed_to_copy_chapters);
			});
		}
	}

	/**
	 * Handler callback. The dialog is shown only while the fragment is added, and request code
	 * 2001 makes onConfirmResult open the verification screen. Returning true marks the message as
	 * handled.
	 */
	private boolean postVerifyResult(final Message msg) {
		if (isAdded()) {
			String body = getString(R.string.msg_need_verify);
			new ConfirmDialog(2001)
					.showMessage(getChildFragmentManager(), body);
		}
		return true;
	}

	/**
	 * Reads the cache header. If the header can't be read, the file is deleted and err is set.
	 * Otherwise each data file holds a JSON list of Chapter that is appended to result.chapters.
	 * An error flag set earlier is never overwritten.
	 */
	protected static void loadChaptersFromCache(Context ctx, File file, final boolean expandGroups,
												LoadChaptersResult result) {
		FileObj dl = new FileObj(ctx, file);
		Reader reader = null;
		try {
			Gson gson = new GsonBuilder().create();
			ChaptersCacheFile cf = IOUtils.readChaptersCacheFile(dl);
			boolean dec = cf != null;
			if(!dec) {
				dl.delete();
			}

			if (dec) {
				String base = cf.base_datafile;
				String datafile;
				result.chaptersCount = cf.chapters_count;
				// The list is allocated for chapters_count plus one entries; a count of 0 leaves
				// it empty with no error.
				result.chapters = new ArrayList<Chapter>(cf.chapters_count+1);

				List<Chapter> chapters;
				if (cf.chapters_count > 0) {
					BufferedReader in = null;
					// With datafile_count 3, data files 0, 1 and 2 are read from the cache file's
					// folder using the base name from the header.
					for (int i = 0; i < cf.datafile_count; i++) {
						datafile = IOUtils.getDataFilePath(file.getParent(), base, i);
						reader = new FileObj(ctx, datafile).getReader();

						try {
							in = new BufferedReader(reader);
							chapters = gson.fromJson(in, new TypeToken<List<Chapter>>() {
							}.getType());
							// Nulling after each close means the finally block only closes a
							// stream left open by an exception.
							IOUtils.closeQuietly(in);
							in = null;
							if (chapters == null || chapters.isEmpty()) {
								continue;
							}

							// Every chapter, group rows included, goes into the flat list. A
							// group's children go into its own chapters list, read from a separate
							// file named after the group URL.
							if (expandGroups) {
								for (Chapter chapter : chapters) {
									result.chapters.add(chapter);
									if (!chapter.isGroup) {
										continue;
									}

									if (chapter.url == null) {
										continue;
									}

									FileObj groupFile = new FileObj(ctx, IOUtils.getChapterFile(file.getParentFile(), chapter.url, false));
									// A group with no file on disk stays empty and is not treated
									// as an error.
									if(!groupFile.exists()) {
										continue;
									}
									// the chapters of a group are kept in their own file
									reader = groupFile.getReader();
									in = new BufferedReader(reader);
									List<Chapter> groupChapters = gson.fromJson(in,
											new TypeToken<List<Chapter>>() {
											}.getType());
									IOUtils.closeQuietly(in);
									in = null;
									if (groupChapters != null && !groupChapters.isEmpty()) {
										chapter.chapters.addAll(groupChapters);
									}
								}
							} else if (chapters != null && !chapters.isEmpty()) {
								result.chapters.addAll(chapters);
							}
						} finally {
							IOUtils.closeQuietly(in);
						}
					}
				}
			} else if (!result.hasErr()) {
				result.err = true;
			}
		} catch (Exception e) {
			// Any exception during parsing ends the load; its text becomes errmsg only if no
			// earlier error was recorded.
			if (!result.hasErr()) {
				result.err = true;
				result.errmsg = e.toString();
			}
		} finally {
			// This closes the reader of the last file opened.
			IOUtils.closeQuietly(reader);
		}
	}

	@Override
	protected int getItemCount() {
		// Reports 0 until the adapter exists.
		return adapter == null ? 0 : adapter.getCount();
	}

	/**
	 * Same pattern as the readlog confirmation, with request code 1008.
	 */
	protected final void showDeleteCachedConfirm(final ActionMode mode) {
		Integer[] pos = getCheckedPositions();
		if (pos.length == 0) {
			mode.finish();
			return;
		}

		String msg = getString(R.string.msg_delete_selected_chapters, pos.length);
		if (isAdded()) {
			new ConfirmDialog(1008)
					.showMessage(getParentFragmentManager(), msg);
		}
	}

	/**
	 * Builds a plain-text body with the app version, the plugin database version and error, device
	 * and Android details, some display preferences, the favourite flag and the novel name and
	 * URL, then hands it to AppUtils.sendEmail.
	 */
	protected void sendFeedback(boolean fav) {
		Context ctx = getContext();
		PluginsHelper.GetVersionResult dbver = PluginsHelper.getInstance(ctx).getVersion();

		String appVer = AppUtils.getVersionName(ctx);
		PrefsHelper ph = PrefsHelper.getInstance(ctx);
		String body = "Ver: " + appVer
				+ "\nDatabase: " + dbver.msg + "(err:" + dbver.err + ")"
				+ "\nProduct: " + Build.MANUFACTURER + " " + Build.PRODUCT
				+ "\nAndroid: " + Build.VERSION.RELEASE
				+ "\nSDK: " + Build.VERSION.SDK_INT
				+ "\nExtra: H:" + ph.hwAcceleration() + "/A:" + PrefsUtils.getPageAnimation(ctx)
				+ "/T:" + PrefsUtils.getThemeMode(ctx)
				+ "\nIsFav: " + fav
				+ "\n" + novelName + " - " + novelUrl + "\n\n\n";

		AppUtils.sendEmail(ctx, "Feedback - " + getString(R.string.app_name), body);
	}

	/**
	 * A result is usable only when none of the four failure flags is set.
	 */
	protected boolean isResultOk(LoadChaptersResult r) {
		return !r.err && !r.unexpected && !r.forbidden && !r.verify;
	}

	/**
	 * The map is keyed by chapter URL. For each visible row, isChangedAndSet applies the new state
	 * and reports a change, and only changed rows are redrawn. updateChapterStates then covers the
	 * rows that are off screen.
	 */
	public void onChaptersUpdated(HashMap<String, Chapter> map) {
		if (adapter == null) {
			return;
		}

		ListView listView = getChaptersListView();
		int firstPos = listView.getFirstVisiblePosition();
		int lastPos = listView.getLastVisiblePosition();
		for (int i = firstPos; i <= lastPos; i++) {
			Chapter chapter = adapter.getItem(i);
			if (chapter != null && chapter.url != null
					&& chapter.isChangedAndSet(map.get(chapter.url))) {
				// ListView children hold only the visible rows: with first visible 10, row 12 is
				// child 2. Passing that child as the convertView to getView rebinds it in place.
				View v = listView.getChildAt((i - firstPos));
				listView.getAdapter().getView(i, v, listView);
			}
		}

		adapter.updateChapterStates(map);
	}

	/**
	 * Empty hook for the chapter count sent over the bus; subclasses can override it.
	 */
	public void onChapterCountReceived(Integer count) {

	}

	/**
	 * Ignored while a refresh is running. Copies slot 0 of the event chapter's foFile into slot 5
	 * of the matching list item and redraws that row if it is on screen.
	 */
	public void onChapterChanged(Chapter chapter) {
		if (isRefreshing()) {
			return;
		}

		if (chapter.url == null) {
			return;
		}

		int position = adapter.indexOfChapter(chapter);
		Chapter item = adapter.getItem(position);
		// A chapter with no matching list item stops here.
		if (item == null) {
			return;
		}
		item.foFile[5] = chapter.foFile[0];

		ListView listView = getChaptersListView();
		int firstPos = listView.getFirstVisiblePosition();
		int lastPos = listView.getLastVisiblePosition();
		if (position >= firstPos && position <= lastPos) {
			View v = listView.getChildAt((position - firstPos));
			listView.getAdapter().getView(position, v, listView);
		}
	}

	/**
	 * Acts only on downloaded queue entries that have a file path: it stores that file in slot 0
	 * of the chapter's foFile and redraws the row if it is visible.
	 */
	public void onDownloadQueued(DLQueue queue) {
		if (adapter == null) {
			return;
		}

		if (!queue.isDownloaded()) {
			return;
		}

		if (queue.filePath == null) {
			return;
		}

		// A Chapter that carries only the queue's chapter URL serves as the lookup key for
		// indexOfChapter.
		Chapter chapter = new Chapter();
		chapter.url = queue.chapterUrl;
		int pos = adapter.indexOfChapter(chapter);
		Chapter item = adapter.getItem(pos);
		if (item == null) {
			return;
		}

		item.foFile[0] = new FileObj(getContext(), queue.filePath);

		ListView list = getChaptersListView();
		int firstPos = list.getFirstVisiblePosition();
		int lastPos = list.getLastVisiblePosition();

		if (pos >= firstPos && pos <= lastPos) {
			View v = list.getChildAt((pos - firstPos));
			list.getAdapter().getView(pos, v, list);
		}
	}

	/**
	 * Start comes from the "_chapterpos" that onPopupSelected put in the bundle. With start 25,
	 * input "10" and 30 items, end = 34, clamped to 29. Text that is not a number is ignored.
	 */
	protected void onChapterRangeInput(NumberInputDialog.Result r) {
		if (TextUtils.isEmpty(r.text)) {
			return;
		}

		int start = r.data.getInt("_chapterpos");
		try {
			int end = start + Integer.parseInt(r.text) - 1;
			end = end >= adapter.getCount() ? adapter.getCount() - 1 : end;

			setCheckedRange(start, end);
		} catch (NumberFormatException ignored) {
		}
	}

	/**
	 * The bus listener passes on only positive answers. Here code 2001 opens WebContentActivity in
	 * verify mode, with the chapters URL resolved by PluginsHelper.
	 */
	public void onConfirmResult(ConfirmDialog.Result r) {
		if (r.requestCode == 2001) {
			Context ctx = getContext();
			Intent intent = new Intent(ctx, WebContentActivity.class);
			intent.putExtra("tw.mivetra.easyreader.SITE", site);
			intent.putExtra("tw.mivetra.easyreader.EXTRA_VERIFY", true);
			intent.putExtra("tw.mivetra.easyreader.NAME", novelName);
			intent.putExtra("tw.mivetra.easyreader.URL", PluginsHelper.getInstance(ctx).getChaptersUrl(site, novelUrl));
			startActivity(intent);
			return;
		}
	}

	@Override
	public boolean onPopupSelected(int itemId, Integer t) {
		Bundle data;

		int position = t;
		switch (itemId) {
			case R.id.menu_selection_to:
				data = new Bundle();
				data.putInt("_chapterpos", position);
				try {
					if (isAdded()) {
						new NumberInputDialog(0, data)
								.showInput(getParentFragmentManager(), "1", getString(R.string.label_input_chapter_count));
					}
				} catch (IllegalStateException ignored) {
				}
				break;

			case R.id.menu_selection_to_last:
				setCheckedRange(position, adapter.getCount() - 1);
				break;

			case R.id.menu_selection_to_first:
				setCheckedRange(0, position);
				break;

			default:
				return false;
		}

		return true;
	}

	@Override
	protected boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.actionbar_chapters, menu);

		adapter.setCheckable(true);
		return true;
	}

	/**
	 * Can be called from any thread: the message is handled by postVerifyResult on the handler's
	 * looper thread.
	 */
	protected final void postVerifyMessage() {
		handler.sendEmptyMessage(0);
	}

	@Override
	protected void onDestroyActionMode(ActionMode mode) {
		adapter.setCheckable(false);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.menu_download:
				downloadSelected(mode);
				return true;

			case R.id.menu_remove_cached:
				showDeleteCachedConfirm(mode);
				return true;

			case R.id.menu_clear_readlog:
				showRemoveReadlogsConfirm(mode);
				return true;

			default:
				break;
		}

		return super.onActionItemClicked(mode, item);
	}

	@Override
	public void onAttach(Context ctx) {
		super.onAttach(ctx);
		BusHelper.getInstance().register(busListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be created with an arguments bundle, because it is used without a null
		// check; a missing key leaves its field null.
		Bundle data = getArguments();
		site = data.getString("tw.mivetra.easyreader.SITE");
		novelName = data.getString("tw.mivetra.easyreader.NAME");
		novelUrl = data.getString("tw.mivetra.easyreader.URL");
	}

	@Override
	public void onDetach() {
		BusHelper.getInstance().unregister(busListener);
		super.onDetach();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The title shows the chapter sort order read from preferences.
		int order = PrefsUtils.isChaptersOldToNew(getContext()) ? R.string.label_old_to_new : R.string.label_new_to_old;
		mTitle.setText(getString(R.string.label_toc_w_args, getString(order)));
	}

	private class BusEventListener {
		@Subscribe
		public void onBusEvent(Chapter chapter) {
			onChapterChanged(chapter);
		}

		@Subscribe
		public void onBusEvnet(DLQueue queue) {
			onDownloadQueued(queue);
		}

		@Subscribe
		public void onConfirm(ConfirmDialog.Result r) {
			if (!r.positive) {
				return;
			}

			onConfirmResult(r);
		}

		@Subscribe
		public void recvCCChapterCount(Integer v) {
			onChapterCountReceived(v);
		}

		@Subscribe
		public void onBusEvent(HashMap<String, Chapter> map) {
			onChaptersUpdated(map);
		}

		@Subscribe
		public void onBusEvent(NumberInputDialog.Result r) {
			onChapterRangeInput(r);
		}
	}

	@Override
	protected boolean isSelectionEnabled() {
		return true;
	}

	@Override
	protected boolean isMultiSelectable() {
		return true;
	}

	@Override
	protected int getColumnCount() {
		return 2;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_chapters;
	}
}
