/*
 * Shows one chapter of a web novel and gets its content in one of two ways. The first is a
 * background loader that reads a cached file or has the site plugin download the chapter. The
 * second loads the live page in a hidden WebView and pulls its body HTML out through a JavaScript
 * bridge. loadContent, openPage and startLoadContent pick the path. The extract path runs
 * onPageFinished, then scheduleExtract, runExtractScript, the bridge's extract, the handler and
 * finally a FakeDataLoader. Both loaders fill a WebContentDataResult with the read log, cache file
 * locations and content, or an error placeholder. onLoadFinished then fixes the chapter URL, shows
 * snackbars and clears redundant cache files.
 */
package tw.mivetra.easyreader.ui.novel.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.loader.content.Loader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.mivetra.easyreader.Const;
import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.dao.ContentCacheData;
import tw.mivetra.easyreader.dao.ContentFloor;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.LoadContentResult;
import tw.mivetra.easyreader.dao.TypeAdapterContentCacheFile;
import tw.mivetra.easyreader.dao.TypeAdapterLoadContentResult;
import tw.mivetra.easyreader.dao.WebContentDataResult;
import tw.mivetra.easyreader.data.Bookmark;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.ReadLog;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.models.event.NovelContentLoadedEvent;
import tw.mivetra.easyreader.service.TTSService;
import tw.mivetra.easyreader.ui.WebContentActivity;
import tw.mivetra.easyreader.ui.mynovels.bookmark.BookmarkEditDialog;
import tw.mivetra.easyreader.ui.mynovels.bookmark.BookmarksActivity;
import tw.mivetra.easyreader.ui.novel.BaseNovelActivity;
import tw.mivetra.easyreader.ui.novel.BaseNovelContentFrag;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.CookieHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.log.AppLogger;

/**
 * 以 WebView 擷取網頁的方式直接顯示
 */
public class WebNovelFrag extends BaseNovelContentFrag<WebNovelFragVM, WebContentDataResult> {
	private static final String TAG = WebNovelFrag.class.getSimpleName();

	/**
	 * Site, novel name and novel URL come from the fragment arguments in onCreate and are passed
	 * to every plugin, storage and read-log call.
	 */
	private String siteName;

	private String novelName;

	private String novelUrl;

	/**
	 * Current chapter. Its url and chapterPage are rewritten as pages change (openPage,
	 * onLoadFinished, onContentLoaded), while ourl keeps the URL given in the arguments.
	 */
	private Chapter chapter;

	/**
	 * Position in the chapter list. It is used for the title counter, for loaderId (chapterPos +
	 * 1) and to order NovelContentLoadedEvent handling between fragments.
	 */
	private int chapterPos;

	/**
	 * Bookmark to scroll to once its page has loaded. It is set in onCreate or onBookmarkResult,
	 * handed out by getPendingBookmark and cleared by clearPendingBookmark.
	 */
	private Bookmark pendingBookmark = null;

	/**
	 * Set by shouldOverrideUrlLoading when the extractor WebView navigates to a URL other than the
	 * chapter's. onPageFinished then ignores a finished page whose URL does not match the chapter.
	 */
	private boolean redirectPending = false;

	/**
	 * Passed to the loaders as useBookmark, which lets a stored read log on another page redirect
	 * the load to that page. onLoadFinished clears it after the first finished load, and it is
	 * cleared whenever a bookmark takes over positioning.
	 */
	private boolean restoreScroll = true;

	/**
	 * Body HTML captured by the JavaScript bridge, handed to FakeDataLoader as fakeHtml by
	 * createLoader.
	 */
	private String extractedHtml = null;

	/**
	 * Milliseconds to wait after a page finishes before extracting. It grows by 500 up to 2500
	 * while the plugin rejects the extracted HTML and is reset to 1500 on acceptance and in
	 * loadContent.
	 */
	private int extractDelay = 1500;

	/**
	 * Set in onCreate from the plugin. When true and a network is available, an uncached chapter
	 * is read from the live page in htmlWebView instead of through DataLoader.
	 */
	private boolean usingHtmlExtract;

	private int loaderId;

	/**
	 * Host activity, set in onAttach and nulled in onDetach; several methods call it without a
	 * null check.
	 */
	private OnWebNovelListener listener = null;

	/**
	 * Launched by openBookmarks; the chosen bookmark comes back in onBookmarkResult.
	 */
	private final ActivityResultLauncher<Intent> bookmarkLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			this::onBookmarkResult);

	/**
	 * Loader for the extract path. It repeats loadContentData's read-log, folder and cache-file
	 * lookup, but the content always comes from the plugin parsing fakeHtml (getContentFromHtml)
	 * rather than from a download decision.
	 */
	private static class FakeDataLoader extends AbstractAsyncTaskLoader<WebContentDataResult> {

		/**
		 * These fields are copies of the chapter identity taken when the loader is built, so later
		 * changes to the fragment's chapter do not reach a running load.
		 */
		String siteName;

		String novelName;

		String novelUrl;

		String chapterName;

		String chapterUrl;

		/**
		 * A 1-based page number; the constructor turns a negative value such as -1 into 1, and a
		 * weakpage query parameter can override it.
		 */
		int chapterPage;

		String fakeHtml;

		boolean useBookmark;

		/**
		 * Constructor
		 *
		 * @param context
		 */
		FakeDataLoader(Context context, String siteName, String novelName, String novelUrl,
					   String chapterName, String chapterUrl, int chapterPage, String fakeHtml, boolean useBookmark) {
			super(context);

			this.siteName = siteName;
			this.novelName = novelName;
			this.novelUrl = novelUrl;
			this.chapterName = chapterName;
			this.chapterUrl = chapterUrl;
			// Negative pages are clamped to the first page, e.g. -1 becomes 1.
			this.chapterPage = chapterPage < 0 ? 1 : chapterPage;
			this.fakeHtml = fakeHtml;
			this.useBookmark = useBookmark;
		}

		/**
		 * @see AbstractAsyncTaskLoader#loadInBackground()
		 */
		@Override
		public WebContentDataResult loadInBackground() {
			// url is the page actually requested and may be replaced by a page-specific or
			// read-log URL below; fileName is the page-independent key used for cache names.
			String url = chapterUrl;

			Context context = getContext();
			WebContentDataResult result = new WebContentDataResult();

			FileObj fo = null, fo2, fo3 = null;
			String dlDir = null, tmpDir = null;
			PrefsHelper helper = PrefsHelper.getInstance(context);
			boolean doCache = false;
			// hasChapterPage means the plugin addresses pages by URL; hasFakeChapterPage means the
			// chapter is split locally into weakpage pages by paginateContent.
			boolean hasChapterPage = PluginsHelper.getInstance(context).contentHasPages(siteName, chapterUrl);
			boolean hasFakeChapterPage = PluginsHelper.getInstance(context)
					.contentHasFakePages(siteName);
			String fileName;

			// For real pages the plugin builds both the page URL and the page-less key. For fake
			// pages the weakpage parameter is stripped, e.g. 'a.html?weakpage=3' gives page 3 and
			// key 'a.html', and 'a.html?x=1&weakpage=3' gives 'a.html?x=1'.
			if (hasChapterPage) {
				url = PluginsHelper.getInstance(context).getContentURLFromPageIdx(siteName, chapterUrl, chapterPage);
				fileName = PluginsHelper.getInstance(context).getContentURLWithoutPageIdx(siteName, chapterUrl);
			} else if (hasFakeChapterPage) {
				String weakpageNo = Uri.parse(url).getQueryParameter("weakpage");

				if (weakpageNo != null) {
					chapterPage = Integer.parseInt(weakpageNo);
					fileName = chapterUrl.replaceAll("\\??&?weakpage=\\d+", "");
				} else {
					fileName = url;
				}
			} else {
				fileName = url;
			}

			// get stored read log
			queryReadLog(context, siteName, novelUrl, url, useBookmark, result);
			// With fake pages, a read log found while restoring moves the load to the logged page,
			// e.g. a log URL ending in '?weakpage=4' sets chapterPage to 4.
			if (useBookmark && result.rl != null && hasFakeChapterPage) {
				url = result.rl.chapterUrl;
				String weakpageNo = Uri.parse(url).getQueryParameter("weakpage");

				if (weakpageNo != null) {
					chapterPage = Integer.parseInt(weakpageNo);
				}
			}

			String xPath = helper.getStoragePath();
			// isNewStorage selects between the folder helpers (getContentFolder) and plain
			// directory paths (getContentDir); either way tmpDir holds temporary copies and dlDir
			// holds downloaded ones.
			boolean using2_0 = PrefsUtils.isNewStorage(context);
			String novelRootPath = IOUtils.createNovelDir(context, xPath, siteName, novelName,
					novelUrl, using2_0);

			// Failing to create the novel folder skips all file work and falls through to the
			// error rendering below.
			if (novelRootPath == null) {
				result.lcr.err = true;
				result.lcr.errmsg = context.getString(R.string.msg_fail_to_create_folder);
			} else {
				if (using2_0) {
					tmpDir = IOUtils.getContentFolder(context, novelRootPath, false, true);
					dlDir = IOUtils.getContentFolder(context, novelRootPath, true, true);
				} else {
					tmpDir = IOUtils.getContentDir(novelRootPath, false);
					dlDir = IOUtils.getContentDir(novelRootPath, true);
				}

				if (tmpDir == null || dlDir == null) {
					result.lcr.err = true;
					result.lcr.errmsg = context.getString(R.string.msg_fail_to_create_folder);
				} else {
					// Five name variants of the key are tried in order. Each try checks dlDir
					// before tmpDir and keeps the first entry that exists and is not an empty
					// directory; the two booleans of toFileName select the variant.
					String cacheName = IOUtils.toFileName(fileName, true, false);
					fo = findCachedFile(context, dlDir, tmpDir, cacheName);

					if (fo == null) {
						fo = findCachedFile(context, dlDir, tmpDir, IOUtils.toFileName(fileName, true, true));
					}

					if (fo == null) {
						fo = findCachedFile(context, dlDir, tmpDir, IOUtils.toFileName(fileName, false, false));
					}

					if (fo == null) {
						fo = findCachedFile(context, dlDir, tmpDir, IOUtils.toFileName(fileName, false, true));
					}

					if (fo == null) {
						fo = findCachedFile(context, dlDir, tmpDir,
								IOUtils.toFileName(PluginsHelper.getInstance(context)
										.getContentURL(siteName, fileName), false, false));
					}

					// Whatever variant matched, the file used from here on is named cacheName (the
					// first variant). Only the folder of the hit is kept: dlDir if it was found
					// there, otherwise tmpDir, including when nothing was found.
					if (fo != null && !fo.getParent().equals(tmpDir)) {
						fo = new FileObj(context, new File(dlDir, cacheName));
					} else {
						fo = new FileObj(context, new File(tmpDir, cacheName));
					}

					// For real pages the cache is a directory with one entry per page number, e.g.
					// <cacheName>/3 for page 3. A plain file in its place is removed, as are a
					// sibling '<name>_' and a directory sitting where the page file should be.
					if (hasChapterPage) {
						if (fo.exists() && fo.isFile()) {
							//noinspection ResultOfMethodCallIgnored
							fo.delete();
						}

						fo3 = new FileObj(context, new File(fo.getFile(), Integer.toString(chapterPage)));
						fo2 = new FileObj(context, new File(fo.getAbsolutePath() + "_"));

						if (fo2.exists()) {
							fo2.deleteFileOrDirectory();
						}

						if (fo3.exists() && fo3.isDirectory()) {
							fo3.deleteFileOrDirectory();
						}
					} else {
						fo3 = null;
					}

					// needsUpdate applies only to downloaded copies and only when auto-update of
					// downloads is enabled.
					boolean inDlDir = fo.getParent().equals(dlDir);
					boolean needsUpdate = inDlDir && helper.isAutoUpdateDownloaded();
					// Fake pages ask the plugin for the page-less chapter, since paging happens
					// locally after parsing.
					String contentUrl = hasFakeChapterPage ? fileName : url;

					// doCache records whether a cached copy existed before the plugin call; on
					// error it becomes showSnackMsg, which lets onLoadFinished keep the content
					// already on screen.
					if (hasChapterPage) {
						doCache = fo3.exists();
					} else {
						doCache = fo.exists();
					}

					// When the returned JSON carries no cachedata, the content is read back later
					// from the file at the path passed here.
					String json = PluginsHelper.getInstance(context).getContentFromHtml(siteName, novelUrl, contentUrl, fakeHtml,
							fo.getAbsolutePath(), needsUpdate, inDlDir);
					if (json != null) {
						Gson gson;
						GsonBuilder builder = new GsonBuilder();
						builder.registerTypeAdapter(LoadContentResult.class, new TypeAdapterLoadContentResult());
						gson = builder.create();
						// The parsed result replaces the default lcr. forbidden is turned into an
						// error, and a clean result sets updateCached so onLoadFinished posts a
						// cache-state update.
						result.lcr = gson.fromJson(json, LoadContentResult.class);
						if (result.lcr.forbidden) {
							result.lcr.err = true;
							result.lcr.errmsg = context.getString(R.string.msg_forbidden);
						} else if (!result.lcr.hasErr()){
							result.updateCached = true;
						}
					} else {
						result.lcr.err = true;
						result.lcr.errmsg = context.getString(R.string.msg_unexpected_error_content);
					}
				}
			}

			// Each error path gets a fresh ContentCacheData so the branches below can write
			// placeholder HTML; data.url keeps the requested URL so onLoadFinished can still
			// correct chapter.url.
			if (result.lcr.hasErr()) {
				result.lcr.data = new ContentCacheData();
				result.lcr.data.url = url;
				result.showSnackMsg = doCache;
			}

			// Only the first matching flag chooses the message, checked in order: unexpected, vip,
			// verify, then err. verify leaves err unchanged and asks for a Verify button on the
			// snackbar.
			if (result.lcr.unexpected) {
				result.snackMsg = context.getString(R.string.msg_unexpected_error_report_to_us);
				result.lcr.data.content = "<div class='novel'>"
						+ context.getString(R.string.msg_unexpected_error_content) + "</div>";
				result.lcr.err = true;
			} else if (result.lcr.vip) {
				result.snackMsg = context.getString(R.string.msg_vip_chapters);
				result.lcr.data.content = "<div class='novel'>"
						+ context.getString(R.string.msg_vip_chapters) + "</div>";
				result.lcr.err = true;
			} else if (result.lcr.verify) {
				result.snackMsg = context.getString(R.string.msg_need_verify_content);
				result.showSnackMsgBtn = true;
				result.lcr.data.content = "<div class='novel'>"
						+ context.getString(R.string.msg_need_verify_content) + "</div>";
			} else if (result.lcr.err) {
				result.snackMsg = context.getString(R.string.msg_fail_to_load)
						+ "\n" + result.lcr.errmsg;
				result.lcr.data.content = "<div class='novel'>"
						+ context.getString(R.string.msg_fail_to_load) + "<br/>" + result.lcr.errmsg + "</div>";
			} else {
				// Cache locations are recorded so onLoadFinished can delete the other name
				// variants while keeping fo.
				result.fo = fo;
				result.dlDir = dlDir;
				result.tmpDir = tmpDir;
				result.hasChapterPage = hasChapterPage;
				result.chapterurl = fileName;

				// Without inline cachedata, the content is read with the cache-file adapter from
				// the page file (real pages) or the chapter file. A parse exception, a null result
				// such as from an empty file, or a missing file each becomes an error placeholder.
				if (result.lcr.cachedata == null) {
					if (hasChapterPage) {
						fo = fo3;
					}
					if (fo != null && fo.exists()) {
						BufferedReader fr = null;
						try {
							fr = new BufferedReader(fo.getReader());
							Gson gson;
							GsonBuilder builder = new GsonBuilder();
							builder.registerTypeAdapter(ContentCacheData.class, new TypeAdapterContentCacheFile());
							gson = builder.create();
							result.lcr.data = gson.fromJson(fr, ContentCacheData.class);
						} catch (Exception e) {
							result.lcr.err = true;
							result.lcr.data = new ContentCacheData();
							result.lcr.data.content = "<div class='novel'>"
									+ context.getString(R.string.msg_fail_to_load) + "<br/>"
									+ e
									+ "</div>";
						} finally {
							IOUtils.closeQuietly(fr);
						}

						if (result.lcr.data == null) {
							result.lcr.data = new ContentCacheData();
							result.lcr.err = true;
							result.lcr.data.content = "<div class='novel'>"
									+ context.getString(R.string.msg_fail_to_load_no_data)
									+ "</div>";
						}
					} else {
						result.lcr.err = true;
						result.lcr.data = new ContentCacheData();
						result.lcr.data.content = "<div class='novel'>"
								+ context.getString(R.string.msg_unexpected_error_file_not_found)
								+ "</div>";
					}
				} else {
					result.lcr.data = result.lcr.cachedata;
				}

				// Fake-page sites cut the parsed chapter down to the requested page.
				if (!result.lcr.hasErr() && PluginsHelper.getInstance(context).contentHasFakePages(siteName)) {
					paginateContent(context, result.lcr.data, siteName, chapterPage);
				}
			}

			// A failed load drops the read log so no position is restored onto a placeholder. A
			// fake-page success reports the page URL, with its weakpage, instead of the page-less
			// key.
			if (result.lcr.hasErr()) {
				result.rl = null;
			} else if (hasFakeChapterPage) {
				result.lcr.data.url = url;
			}

			convertTtsBody(context, result);

			return result;
		}

	}

	/**
	 * Loader for the normal path; loadInBackground delegates everything to the static
	 * loadContentData.
	 */
	private static class DataLoader extends AbstractAsyncTaskLoader<WebContentDataResult> {

		String siteName;

		String novelName;

		String novelUrl;

		String chapterName;

		String chapterUrl;

		int chapterPage;

		/**
		 * A group row gets a title-only placeholder with no file or network work.
		 */
		boolean isGroup;

		/**
		 * True when the fragment already shows content (see createLoader); with a network this
		 * forces a fresh download.
		 */
		boolean hasPriorResult;

		boolean useBookmark;

		/**
		 * Constructor
		 *
		 * @param context
		 */
		DataLoader(Context context, String siteName, String novelName, String novelUrl,
				   String chapterName, String chapterUrl, int chapterPage, boolean isGroup,
				   boolean hasPriorResult, boolean useBookmark) {
			super(context);

			this.siteName = siteName;
			this.novelName = novelName;
			this.novelUrl = novelUrl;
			this.chapterName = chapterName;
			this.chapterUrl = chapterUrl;
			this.chapterPage = chapterPage < 0 ? 1 : chapterPage;
			this.isGroup = isGroup;
			this.hasPriorResult = hasPriorResult;
			this.useBookmark = useBookmark;
		}

		/**
		 * @see AbstractAsyncTaskLoader#loadInBackground()
		 */
		@Override
		public WebContentDataResult loadInBackground() {
			return WebNovelFrag.loadContentData(getContext(), siteName, novelName, novelUrl,
					chapterName, chapterUrl, chapterPage, isGroup,
					hasPriorResult, useBookmark);
		}
	}

	private ReadLog getReadLog() {
		// Null until a load result exists; after a failed load rl is null as well.
		return isDataEmpty() ? null : contentData.rl;
	}

	/**
	 * Puts the stored reading position for this chapter into result.rl. Chapters without pages are
	 * looked up by the plugin's content URL. When restoring a paged chapter, the key is the URL's
	 * path plus query, without scheme or host. Fake pages match any page by a weakpage prefix, and
	 * real pages by the path cut at its first dot. Paged chapters that are not being restored use
	 * the raw URL.
	 */
	private static void queryReadLog(Context context, String siteName, String novelUrl, String url, boolean useBookmark, WebContentDataResult result) {
		boolean hasFakeChapterPage = PluginsHelper.getInstance(context)
				.contentHasFakePages(siteName);
		boolean hasChapterPage = PluginsHelper.getInstance(context)
				.contentHasPages(siteName, url);
		String fileName = url;

		if (!hasChapterPage && !hasFakeChapterPage) {
			fileName = PluginsHelper.getInstance(context).getContentURL(siteName, url);
		}

		if ((hasChapterPage || hasFakeChapterPage) && useBookmark) {
			Uri uri = Uri.parse(fileName);

			fileName = uri.getPath();
			boolean hasQuery = !TextUtils.isEmpty(uri.getQuery());
			if (hasQuery) {
				fileName += "?" + uri.getQuery();
			}
			String pagePrefix = fileName + (hasQuery ? "&weakpage=" : "?weakpage=");
			if (hasFakeChapterPage) {
				result.rl = MyDatabase.getInstance(context).readLogDao().findFakePageReadLog(novelUrl, fileName, pagePrefix);
			} else {
				String l;

				// A dot at index 0, or no dot at all, keeps the whole path as the key.
				int sel = fileName.indexOf(".");
				if (sel > 0) {
					l = fileName.substring(0, sel);
				} else {
					l = fileName;
				}
				result.rl = MyDatabase.getInstance(context).readLogDao().findPagedReadLog(novelUrl, l);
			}
		} else {
			result.rl = MyDatabase.getInstance(context).readLogDao().findReadLog(novelUrl, fileName);
		}
	}

	/**
	 * loads the chapter content from the cache, or from the site when it is not cached
	 */
	public static WebContentDataResult loadContentData(Context context, String siteName, String novelName,
			String novelUrl, String chapterName, String chapterUrl, int chapterPage, boolean isGroup,
			boolean hasPriorResult, boolean useBookmark) {
		// Same pipeline as FakeDataLoader, except the plugin downloads content (getContent) only
		// when needed: the file is missing, or a refresh is requested while online. Otherwise the
		// cached file is read, and its stored file paths are rebased onto the current novel
		// folder.
		String url = chapterUrl;
		WebContentDataResult result = new WebContentDataResult();
		PrefsHelper helper = PrefsHelper.getInstance(context);
		boolean hasChapterPage = PluginsHelper.getInstance(context).contentHasPages(siteName, chapterUrl);
		boolean hasFakeChapterPage = PluginsHelper.getInstance(context).contentHasFakePages(siteName);

		// A blank URL or a group row returns a centered chapter name with the footer hidden,
		// skipping the read log and storage entirely.
		if (chapterUrl == null || chapterUrl.trim().length() == 0 || isGroup) {
			result.hideFooter = true;
			result.lcr.data = new ContentCacheData();
			result.lcr.data.content = "<div class='novel'><center>" + chapterName + "</center></div>";
			return result;
		}

		String fileName;

		if (hasChapterPage) {
			url = PluginsHelper.getInstance(context).getContentURLFromPageIdx(siteName, chapterUrl, chapterPage);
			fileName = PluginsHelper.getInstance(context).getContentURLWithoutPageIdx(siteName, chapterUrl);
		} else if (hasFakeChapterPage) {
			String weakpageNo = Uri.parse(chapterUrl).getQueryParameter("weakpage");

			if (weakpageNo != null) {
				chapterPage = Integer.parseInt(weakpageNo);
				fileName = chapterUrl.replaceAll("\\??&?weakpage=\\d+", "");
			} else {
				fileName = url;
			}
		} else {
			fileName = url;
		}

		// get stored read log
		queryReadLog(context, siteName, novelUrl, url, useBookmark, result);
		// When restoring, a read log on another page moves the load there. Real pages take the
		// index from the logged URL through the plugin; fake pages take it from the weakpage
		// parameter.
		if (useBookmark && result.rl != null) {
			if (hasChapterPage) {
				url = result.rl.chapterUrl;
				chapterPage = PluginsHelper.getInstance(context).getContentURLPageIdx(siteName, url);
			} else if (hasFakeChapterPage) {
				url = result.rl.chapterUrl;
				String weakpageNo = Uri.parse(url).getQueryParameter("weakpage");

				if (weakpageNo != null) {
					chapterPage = Integer.parseInt(weakpageNo);
				}
			}
		}

		boolean using2_0 = PrefsUtils.isNewStorage(context);
		String novelRootPath = IOUtils.createNovelDir(context, helper.getStoragePath(), siteName, novelName,
				novelUrl, using2_0);
		FileObj fo = null, fo3 = null;
		String dlDir = null, tmpDir = null;
		boolean showSnackMsg = false;
		boolean needsDownload = false;

		if (novelRootPath == null) {
			result.lcr.err = true;
			result.lcr.errmsg = context.getString(R.string.msg_fail_to_create_folder);
		} else {
			if (using2_0) {
				tmpDir = IOUtils.getContentFolder(context, novelRootPath, false, true);
				dlDir = IOUtils.getContentFolder(context, novelRootPath, true, true);
			} else {
				tmpDir = IOUtils.getContentDir(novelRootPath, false);
				dlDir = IOUtils.getContentDir(novelRootPath, true);
			}

			if (tmpDir == null || dlDir == null) {
				result.lcr.err = true;
				result.lcr.errmsg = context.getString(R.string.msg_fail_to_create_folder);
			} else {
				String cacheName = IOUtils.toFileName(fileName, true, false);
				fo = findCachedFile(context, dlDir, tmpDir, cacheName);

				if (fo == null) {
					fo = findCachedFile(context, dlDir, tmpDir, IOUtils.toFileName(fileName, true, true));
				}

				if (fo == null) {
					fo = findCachedFile(context, dlDir, tmpDir, IOUtils.toFileName(fileName, false, false));
				}

				if (fo == null) {
					fo = findCachedFile(context, dlDir, tmpDir, IOUtils.toFileName(fileName, false, true));
				}

				if (fo == null) {
					fo = findCachedFile(context, dlDir, tmpDir,
							IOUtils.toFileName(PluginsHelper.getInstance(context)
									.getContentURL(siteName, fileName), false, false));
				}

				// On a refresh with a network, the file is normalized to cacheName in the folder
				// of the hit. Otherwise the matched variant is reused as-is, or cacheName in
				// tmpDir when nothing matched, and hasPriorResult is dropped so later checks treat
				// this as a plain cache read.
				if (hasPriorResult && ToolUtils.isNetworkAvailable(context)) {
					if (fo != null && !fo.getParent().equals(tmpDir)) {
						fo = new FileObj(context, new File(dlDir, cacheName));
					} else {
						fo = new FileObj(context, new File(tmpDir, cacheName));
					}
				} else {
					if (fo == null) {
						fo = new FileObj(context, new File(tmpDir, cacheName));
					}
					hasPriorResult = false;
				}

				if (hasChapterPage) {
					if (fo.exists() && fo.isFile()) {
						//noinspection ResultOfMethodCallIgnored
						fo.delete();
					}

					fo3 = new FileObj(context, new File(fo.getFile(), Integer.toString(chapterPage)));
					FileObj fo2 = new FileObj(context, new File(fo.getAbsolutePath() + "_"));

					if (fo2.exists()) {
						fo2.deleteFileOrDirectory();
					}

					if (fo3.exists() && fo3.isDirectory()) {
						fo3.deleteFileOrDirectory();
					}
				}

				// A refresh always downloads; otherwise a download happens only when the file (or
				// page file) is missing.
				if (hasPriorResult && ToolUtils.isNetworkAvailable(context)) {
					needsDownload = true;
				} else {
					needsDownload = !(hasChapterPage ? fo3.exists() : fo.exists());
				}

				IOUtils.moveCacheFile(context, fo.getFile(), tmpDir, dlDir);

				if (needsDownload) {
					if (ToolUtils.isNetworkAvailable(context)) {
						// showSnackMsg marks a refresh over an existing copy. If that refresh
						// fails, onLoadFinished keeps the shown content and reports the error by
						// snackbar instead.
						showSnackMsg = hasPriorResult && (hasChapterPage ? fo3.exists() : fo.exists());
						String contentUrl = hasFakeChapterPage ? fileName : url;
						boolean inDlDir = fo.getParent().equals(dlDir);
						boolean needsUpdate = inDlDir && helper.isAutoUpdateDownloaded();

						String json = PluginsHelper.getInstance(context).getContent(siteName, novelUrl, contentUrl,
								fo.getAbsolutePath(), needsUpdate, inDlDir);
						if (json != null) {
							Gson gson;
							GsonBuilder builder = new GsonBuilder();
							builder.registerTypeAdapter(LoadContentResult.class, new TypeAdapterLoadContentResult());
							gson = builder.create();
							result.lcr = gson.fromJson(json, LoadContentResult.class);
							if (result.lcr.forbidden) {
								result.lcr.err = true;
								result.lcr.errmsg = context.getString(R.string.msg_forbidden);
							} else if (!result.lcr.hasErr()) {
								result.updateCached = true;
							}
						} else {
							result.lcr.err = true;
							result.lcr.errmsg = context.getString(R.string.msg_unexpected_error_content);
						}
					} else {
						// Without a network there is nothing to show, so no snackbar is requested
						// and the placeholder replaces the view.
						result.lcr.err = true;
						result.lcr.errmsg = context.getString(R.string.msg_no_avail_network);
						showSnackMsg = false;
					}
				}
			}
		}

		if (result.lcr.hasErr()) {
			result.lcr.data = new ContentCacheData();
			result.lcr.data.url = url;
			result.showSnackMsg = showSnackMsg;
		}

		if (result.lcr.unexpected) {
			result.snackMsg = context.getString(R.string.msg_unexpected_error_report_to_us);
			result.lcr.data.content = "<div class='novel'>"
					+ context.getString(R.string.msg_unexpected_error_content) + "</div>";
			result.lcr.err = true;
		} else if (result.lcr.vip) {
			result.snackMsg = context.getString(R.string.msg_vip_chapters);
			result.lcr.data.content = "<div class='novel'>"
					+ context.getString(R.string.msg_vip_chapters) + "</div>";
			result.lcr.err = true;
		} else if (result.lcr.verify) {
			result.snackMsg = context.getString(R.string.msg_need_verify_content);
			result.showSnackMsgBtn = true;
			result.lcr.data.content = "<div class='novel'>"
					+ context.getString(R.string.msg_need_verify_content) + "</div>";
		} else if (result.lcr.err) {
			result.snackMsg = context.getString(R.string.msg_fail_to_load)
					+ "\n" + result.lcr.errmsg;
			result.lcr.data.content = "<div class='novel'>"
					+ context.getString(R.string.msg_fail_to_load) + "<br/>" + result.lcr.errmsg + "</div>";
		} else {
			result.fo = fo;
			result.dlDir = dlDir;
			result.tmpDir = tmpDir;
			result.hasChapterPage = hasChapterPage;
			result.chapterurl = fileName;

			if (result.lcr.cachedata == null) {
				String name;
				if (hasChapterPage) {
					// The name is used only for logging; for real pages reading switches to the
					// page file.
					name = fo.getName() + "/" + fo3.getName();
					fo = fo3;
				} else {
					name = fo.getName();
				}

				if (fo.exists()) {
					AppLogger.info(TAG, "%s. can read: %s, directory: %s", name, fo.canRead(), fo.isDirectory());
					BufferedReader fr = null;
					try {
						fr = new BufferedReader(fo.getReader());
						Gson gson;
						GsonBuilder builder = new GsonBuilder();
						builder.registerTypeAdapter(ContentCacheData.class, new TypeAdapterContentCacheFile());
						gson = builder.create();
						result.lcr.data = gson.fromJson(fr, ContentCacheData.class);
					} catch (Exception e) {
						AppLogger.error(TAG, "", e);
						result.lcr.err = true;
						result.lcr.data = new ContentCacheData();
						result.lcr.data.content = "<div class='novel'>"
								+ context.getString(R.string.msg_fail_to_load) + "<br/>"
								+ e.toString()
								+ "</div>";
					} finally {
						IOUtils.closeQuietly(fr);
					}

					if (result.lcr.data == null) {
						result.lcr.data = new ContentCacheData();
						result.lcr.err = true;
						result.lcr.data.content = "<div class='novel'>"
								+ context.getString(R.string.msg_fail_to_load_no_data)
								+ "</div>";
					} else if (!needsDownload) {
						Pattern p = Pattern.compile("file:///[^'\"]+_" + siteName + "/");
						Pattern p2 = Pattern.compile("/[^'\"]+_" + siteName + "/");
						Matcher m = p.matcher(result.lcr.data.content);

						if (m.find()) {
							result.lcr.data.content = m.replaceAll("file://" + novelRootPath + "/");
						}
						if (!TextUtils.isEmpty(result.lcr.data.content_file)) {
							// The same matcher is switched to the slash-only pattern and reset
							// onto content_file, whose stored paths lack the file: scheme.
							if (m.usePattern(p2).reset(result.lcr.data.content_file).find()) {
								result.lcr.data.content_file = m.replaceAll("file://" + novelRootPath + "/");
							}
						}
					}
				} else {
					result.lcr.err = true;
					result.lcr.errmsg = context.getString(R.string.msg_unexpected_error_file_not_found);
					result.lcr.data = new ContentCacheData();
					result.lcr.data.content = "<div class='novel'>" + result.lcr.errmsg + "</div>";
				}
			} else {
				result.lcr.data = result.lcr.cachedata;
			}

			if (!result.lcr.hasErr() && hasFakeChapterPage) {
				paginateContent(context, result.lcr.data, siteName, chapterPage);
			}
		}

		if (result.lcr.hasErr()) {
			result.rl = null;
		} else if (hasFakeChapterPage) {
			result.lcr.data.url = url;
		}

		convertTtsBody(context, result);

		return result;
	}

	/**
	 * returns false when a cached file of the current chapter exists, true otherwise
	 */
	private boolean hasCachedContent() {
		// Returns true when nothing is cached. Callers take the extract path only on true, so a
		// chapter with a cached copy always goes through DataLoader. The five name variants of the
		// page-less chapter URL are checked in the download folder, then the temp folder, as in
		// the loaders.
		Context context = getContext();
		String path = IOUtils.getNovelDir(context, PrefsHelper.getInstance(context).getStoragePath(), siteName, novelName, novelUrl);

		if (path != null && new File(path).exists()) {
			String inno = IOUtils.getContentDir(path, false);
			String out = IOUtils.getContentDir(path, true);

			// If only one content folder path is known, it stands in for both; if neither is
			// known, nothing is treated as cached.
			if (inno == null && out == null) {
				return true;
			}
			if (inno == null) inno = out;
			if (out == null) out = inno;

			File f1 = new File(inno);
			File f2 = new File(out);

			if (!f1.exists() && !f2.exists()) {
				return true;
			}

			String chapterPathPart = PluginsHelper.getInstance(getContext()).getContentURLWithoutPageIdx(siteName, chapter.url);
			// The page index lets hasContentAt look inside a real-page directory for this page
			// only.
			int chapterPathIdx = PluginsHelper.getInstance(getContext()).getContentURLPageIdx(siteName, chapter.url);

			String fileName;
			File cachedFile;

			fileName = IOUtils.toFileName(chapterPathPart, true, false);
			if (fileName != null) {
				cachedFile = new File(out, fileName);
				if (hasContentAt(cachedFile, chapterPathIdx)) return false;
				cachedFile = new File(inno, fileName);
				if (hasContentAt(cachedFile, chapterPathIdx)) return false;
			}

			fileName = IOUtils.toFileName(chapterPathPart, true, true);
			if (fileName != null) {
				cachedFile = new File(out, fileName);
				if (hasContentAt(cachedFile, chapterPathIdx)) return false;
				cachedFile = new File(inno, fileName);
				if (hasContentAt(cachedFile, chapterPathIdx)) return false;
			}

			fileName = IOUtils.toFileName(chapterPathPart, false, false);
			if (fileName != null) {
				cachedFile = new File(out, fileName);
				if (hasContentAt(cachedFile, chapterPathIdx)) return false;
				cachedFile = new File(inno, fileName);
				if (hasContentAt(cachedFile, chapterPathIdx)) return false;
			}

			fileName = IOUtils.toFileName(chapterPathPart, false, true);
			if (fileName != null) {
				cachedFile = new File(out, fileName);
				if (hasContentAt(cachedFile, chapterPathIdx)) return false;
				cachedFile = new File(inno, fileName);
				if (hasContentAt(cachedFile, chapterPathIdx)) return false;
			}

			fileName = PluginsHelper.getInstance(context).getContentURL(siteName, chapterPathPart);
			fileName = IOUtils.toFileName(fileName, false, false);
			if (fileName != null) {
				cachedFile = new File(out, fileName);
				if (hasContentAt(cachedFile, chapterPathIdx)) return false;
				cachedFile = new File(inno, fileName);
				if (hasContentAt(cachedFile, chapterPathIdx)) return false;
			}
		}

		return true;
	}

	private boolean hasContentAt(File f, int idx) {
		// A plain file counts as cached. A directory (real-page layout) counts only if it has an
		// entry named by the page index, e.g. dir/3 for page 3.
		if (f.exists()) {
			if (f.isDirectory()) {
				f = new File(f, Integer.toString(idx));
				return f.exists();
			}

			return true;
		}

		return false;
	}

	private void onBookmarkResult(ActivityResult result) {
		// Handles the bookmark picked in BookmarksActivity. On a paged chapter whose bookmark page
		// differs from the current one, that page is opened with the bookmark pending and
		// restoreScroll off, so the read log does not override it. Otherwise the current page
		// scrolls to the bookmark at once.
		if (result.getResultCode() == Activity.RESULT_OK) {
			int scrolly;
			int scrollHeight;
			int scrollLength;

			Intent intent = result.getData();
			Bookmark bm = Bookmark.get(intent.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_BOOKMARK"));

			// the bookmark is on another page of the chapter, load that page
			if ((PluginsHelper.getInstance(getContext()).contentHasPages(siteName, chapter.url)
					|| PluginsHelper.getInstance(getContext()).contentHasFakePages(siteName))) {
				// The page index is taken from the bookmark's chapter name, which onNovelBusCmd
				// builds as '<page>/<name>' for pages above 1.
				int pageIdx = ToolUtils.getPageIdx(bm.chapterName);
				if (pageIdx != chapter.chapterPage) {
					String url = bm.chapterUrl;

					restoreScroll = false;
					pendingBookmark = bm;
					openPage(binding.contentWebView, listener.buildUrl(url, pageIdx), false);
					return;
				}
			}

			scrolly = bm.scrolly;
			scrollHeight = bm.contentHeight;
			scrollLength = bm.contentLen;

			AppLogger.debug(TAG, "%s (%s) select bookmark Pos: %s, ContentHeight: %s, Contentlen: %s", getChapterTitle(), getChapterUrl(false), scrolly, scrollHeight, scrollLength);

			// Current view and content heights are passed with the saved values so restorePosition
			// can map the saved offset onto the present layout.
			restorePosition(getViewHeight(), getContentHeight(), scrolly, scrollHeight, scrollLength);
		}
	}

	private boolean handleExtractMessage(Message msg) {
		// Handler callback for the extract path; returning false when destroyed leaves the message
		// unhandled.
		if (isDestroyed()) {
			return false;
		}

		switch(msg.what) {
			// Message 1 is sent by checkPageTimeout when the page is still loading after the
			// timeout.
			case 1:	// timeout
				if (binding != null) {
					binding.htmlWebView.stopLoading();
				}
				break;
			case 2: // extract html
				// Rejected HTML is retried with 500 ms more delay, up to 2500: 1500, then 2000,
				// then 2500, after which the next result is accepted even if the plugin rejects
				// it. Accepted HTML is stored and a loader is requested with '_fake' true, which
				// createLoader turns into a FakeDataLoader.
				if (!PluginsHelper.getInstance(getContext()).checkValidExtractHtml(siteName, (String) msg.obj) &&
						extractDelay + 500 <= 2500) {
					extractDelay += 500;
					scheduleExtract(extractDelay);
				} else {
					extractDelay = 1500;
					extractedHtml = (String) msg.obj;
					Bundle args = new Bundle();
					args.putBoolean("_fake", true);
					getLoaderManager().f(loaderId, args, this);
				}
				break;
		}

		return true;
	}

	/**
	 * calls js to extract the html
	 */
	private void runExtractScript() {
		// The script wraps the body's innerHTML in html tags and passes it to the 'ExtractHtml'
		// bridge registered in onViewCreated, which lands in MyJavaScriptInterface.extract.
		if (binding == null) {
			return;
		}

		String js = "ExtractHtml.extract('<html>'+document.getElementsByTagName('body')[0].innerHTML+'</html>');";
		binding.htmlWebView.evaluateJavascript(js, null);
	}

	// stops loading when the page has not finished in time
	private void checkPageTimeout() {
		// Runs 30 s after a page start or the last progress update; a page still below 100% is
		// stopped through message 1.
		if (!isDestroyed()) {
			if (binding != null && binding.htmlWebView.getProgress() < 100) {
				handler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * verify button of the snackbar
	 */
	private void onVerifyClicked(View v) {
		// Snackbar action shown for results that need verification.
		onVerifyContent();
	}

	private void showBookmarkEditDialog(Bundle b) {
		BookmarkEditDialog dialog = BookmarkEditDialog.newInstance(b);
		dialog.show(getParentFragmentManager(), null);
	}

	private void handleVerifyResult(Integer pos) {
		// The chapter counts as bookmarked only when the view model reports a positive position;
		// null or 0 clears it.
		setBookmarked(pos != null && pos.intValue() >0);
	}

	/**
	 * Builds the toolbar title: a '<pos>/<count> - ' prefix when the chapter list is known, then
	 * '<page>/' for pages above 1. E.g. chapterPos 4 of 20 chapters on page 3 of 'Ch5' gives '5/20
	 * - 3/Ch5'; page 1 or below shows no page part.
	 */
	private void updateTitle(List<Chapter> chapters) {
		String title;
		String page;
		int cp;

		cp = chapter.chapterPage < 0 ? 1 : chapter.chapterPage;

		page = cp == 1 ? "" : cp + "/";
		if (chapters != null) {
			title = (chapterPos + 1) + "/" +
					chapters.size() +
					" - " +
					page + chapter.name;
		} else {
			title = page + chapter.name;
		}

		updateToolbarTitle(title, false);
	}

	/**
	 * loads the chapter page in the html extractor webview
	 */
	private void loadContentUrl() {
		// Starts the extract path. It picks the page URL (real pages) or the content URL, installs
		// the site's cookies for it, shows loading and loads it into the invisible extractor
		// WebView; onPageFinished continues from there.
		if (binding == null) {
			return;
		}

		String url;
		if (PluginsHelper.getInstance(getContext()).contentHasPages(siteName, chapter.url)) {
			url = PluginsHelper.getInstance(getContext())
					.getContentURLFromPageIdx(siteName, chapter.url, chapter.chapterPage);
		} else {
			url = PluginsHelper.getInstance(getContext()).getContentURL(siteName, chapter.url);
		}

		if (!TextUtils.isEmpty(siteName)) {
			CookieHelper.setCookies(url, PluginsHelper.getInstance(getContext()).getCookies(siteName));
		}

		hideContentView();
		showLoading();

		binding.htmlWebView.setVisibility(View.INVISIBLE);
		binding.htmlWebView.stopLoading();
		binding.htmlWebView.loadUrl(url);
	}

	/**
	 * @see BaseNovelContentFrag#loadContent()
	 */
	@Override
	protected void loadContent() {
		// Each new chapter load starts extraction with the base delay.
		extractDelay = 1500;
		stopAutoScroll(true);
		updateAutoScrollMenu();

		// check if the site supported
		if (!PluginsHelper.getInstance(getContext()).isSupported(siteName)) {
			return;
		}

		pauseTts();

		hideContentView();
		showLoading();

		// The extract path needs a chapter URL and a network; clearCache includes disk files only
		// when content was already shown.
		if (usingHtmlExtract && chapter.url != null && ToolUtils.isNetworkAvailable(getContext())) {
			if (binding != null) binding.htmlWebView.clearCache(contentData != null);
			CookieHelper.flush();
			loadContentUrl();
		} else {
			if (binding != null) binding.contentWebView.clearCache(contentData != null);
			Bundle args = new Bundle();
			args.putBoolean("_fake", false);
			getLoaderManager().f(loaderId, args, this);
		}
	}

	/**
	 * @see BaseNovelContentFrag#onContentLoaded()
	 */
	@Override
	protected void onContentLoaded() {
		// Announces this chapter position so later fragments that are still empty start loading
		// (see onNovelContentLoaded).
		super.onContentLoaded();
		BusHelper.getInstance().post(new NovelContentLoadedEvent(chapterPos));

		// Only the visible fragment syncs the page number from the loaded URL to the host and the
		// title.
		if (!getUserVisibleHint() || contentData == null) return;

		if (PluginsHelper.getInstance(getContext()).contentHasPages(siteName, contentData.lcr.data.url)) {
			int pageIdx = PluginsHelper.getInstance(getContext()).getContentURLPageIdx(siteName, contentData.lcr.data.url);

			listener.onPageChanged(pageIdx);
			chapter.chapterPage = pageIdx;
			updateTitle(listener.getChapters());
		} else if (PluginsHelper.getInstance(getContext()).contentHasFakePages(siteName)) {
			String url = contentData.lcr.data.url;
			if (url != null) {
				Uri uri = Uri.parse(url);
				String pageStr = uri.getQueryParameter("weakpage");
				if (pageStr != null) {
					int pageIdx = ToolUtils.toInt(pageStr);
					listener.onPageChanged(pageIdx);
					chapter.chapterPage = pageIdx;
					updateTitle(listener.getChapters());
				}
			}
		}
	}

	/**
	 * @see BaseNovelContentFrag#getTtsLines(WebContentDataResult)
	 */
	@Override
	protected String[] getTtsLines(WebContentDataResult result) {
		// Error and verify results have no TTS lines; a group row the host knows gets a single
		// line with its name.
		if (result.lcr.unexpected || result.lcr.err || result.lcr.verify) return null;

		if (chapter.isGroup) {
			if (listener.hasChapter(chapter.url)) {
				String line = "<a class='tts' tl='1' name='rl_1'>" + chapter.name + "</a>";
				return new String[] { line };
			}
			return null;
		}

		return PluginsHelper.getInstance(getContext()).getTTSLines(result.lcr.data.url, result.lcr.data.content);
	}

	/**
	 * @see BaseNovelContentFrag#clearPendingBookmark()
	 */
	@Override
	protected void clearPendingBookmark() {
		pendingBookmark = null;
	}

	/**
	 * @see BaseNovelContentFrag#openVerifyPage()
	 */
	@Override
	protected void openVerifyPage() {
		Intent intent = new Intent(getContext(), WebContentActivity.class);
		intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_SITE", siteName);
		intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_VERIFY", true);
		intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_URL", getChapterUrl(true));
		intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_NAME", novelName);
		startActivity(intent);
	}

	/**
	 * @see BaseNovelContentFrag#openPage(WebView, String, boolean)
	 */
	@Override
	protected void openPage(WebView w, String url, final boolean fromTTS) {
		// Switches to another page of the same chapter.
		int pos, sel;

		// TTS URLs must carry '#weakapp', which is stripped; URLs without it are ignored.
		if (fromTTS) {
			sel = url.indexOf("#weakapp");
			if (sel < 0) {
				return;
			} else {
				url = url.substring(0, sel);
			}
		}

		Uri uri = Uri.parse(url);
		String lastSegment = uri.getLastPathSegment();
		if (lastSegment.startsWith("weakpage")) {
			pos = Integer.parseInt(lastSegment.replace("weakpage", ""));
		} else {
			pos = listener.findChapterIndex(url);
		}

		// The TTS state is captured before pauseTts so reading can resume after the reload.
		boolean usingTts = isTtsActive();

		stopAutoScroll(false);
		updateAutoScrollMenu();

		// check if the site supported
		if (!PluginsHelper.getInstance(getContext()).isSupported(siteName)) {
			if (PrefsUtils.isTtsLogEnabled(getContext())) {
				AppLogger.info(TAG, "stop tts due to site not support.");
			}
			stopTts();
			stopAutoScroll(true);
			return;
		}

		chapter.chapterPage = pos;

		if (listener != null) {
			listener.onPageChanged(pos);
			updateTitle(listener.getChapters());
		}

		if (NovelApp.isTtsRunning()) pauseTts();

		hideContentView();
		showLoading();

		binding.messageText.setText("");
		// Clearing contentData makes createLoader pass hasPriorResult false, so the new page is
		// read from the cache when one exists.
		boolean dataLoaded = contentData != null;
		contentData = null;

		// continue tts after content reloaded
		if (usingTts) {
			resumeTts();
		}

		chapter.url = listener.buildUrl(chapter.url, pos);

		// The extract path is taken only online and only when the page is not cached.
		if (usingHtmlExtract && ToolUtils.isNetworkAvailable(getContext()) && hasCachedContent()) {
			if (binding != null) binding.htmlWebView.clearCache(dataLoaded);
			loadContentUrl();
		} else {
			if (binding != null) binding.contentWebView.clearCache(dataLoaded);
			Bundle args = new Bundle();
			args.putBoolean("_fake", false);
			getLoaderManager().f(loaderId, args, this);
		}
	}

	/**
	 * @see BaseNovelContentFrag#getPendingBookmark()
	 */
	@Override
	protected Bookmark getPendingBookmark() {
		return pendingBookmark;
	}

	/**
	 * @see BaseNovelContentFrag#getChapterTitle()
	 */
	@Override
	protected String getChapterTitle() {
		if (chapter == null) {
			return "";
		}
		// Real pages above 1 append the page, e.g. 'Ch5/3'.
		if (PluginsHelper.getInstance(getContext()).contentHasPages(siteName, chapter.url) &&
				chapter.chapterPage > 1) {
			return chapter.name + "/" + chapter.chapterPage;
		} else {
			return chapter.name;
		}
	}

	/**
	 * @see BaseNovelContentFrag#getChapterUrl(boolean)
	 */
	@Override
	protected String getChapterUrl(boolean tts) {
		if (chapter == null) return null;

		// With tts set, the URL is the one the plugin would fetch; otherwise it is the stored
		// chapter URL.
		if (tts) {
			if (PluginsHelper.getInstance(getContext()).contentHasPages(siteName, chapter.url)) {
				return PluginsHelper.getInstance(getContext())
						.getContentURLFromPageIdx(siteName, chapter.url, chapter.chapterPage);
			} else {
				return PluginsHelper.getInstance(getContext())
						.getContentURL(siteName, chapter.url);
			}
		}

		return chapter.url;
	}

	/**
	 * @see BaseNovelContentFrag#startLoadContent()
	 */
	@Override
	protected void startLoadContent() {
		// Same choice as openPage: extract only for an uncached chapter while online, otherwise a
		// normal loader.
		if (ToolUtils.isNetworkAvailable(getContext()) && usingHtmlExtract && chapter.url != null && hasCachedContent()) {
			loadContentUrl();
		} else {
			Bundle args = new Bundle();
			args.putBoolean("_fake", false);
			getLoaderManager().f(loaderId, args, this);
		}
	}

	/**
	 * @see BaseNovelContentFrag#observeViewModel()
	 */
	@Override
	protected void observeViewModel() {
		// The view model's bookmark event opens the edit dialog, and its bookmark position updates
		// the bookmarked state.
		getViewModel().getBookmarkEvent().observe(getViewLifecycleOwner(), this::showBookmarkEditDialog);
		getViewModel().getBookmarkPosition().observe(getViewLifecycleOwner(), this::handleVerifyResult);

		super.observeViewModel();
	}

	/**
	 * @see BaseNovelContentFrag#setupWebView(WebView, boolean)
	 * @param w
	 */
	@Override
	protected void setupWebView(WebView w, boolean jsSettings) {
		super.setupWebView(w, jsSettings);

		// Each WebView set up here sends the site's user agent from the plugin, and pending
		// cookies are flushed.
		w.getSettings().setUserAgentString(
				PluginsHelper.getInstance(getContext()).getContentFromHtmlUserAgent(siteName)
		);
		CookieHelper.flush();
	}

	/**
	 * @see BaseNovelContentFrag#getSavedContentHeight()
	 */
	@Override
	protected int getSavedContentHeight() {
		ReadLog rl = getReadLog();
		// Each saved value is 0 when there is no read log.
		return rl != null ? rl.contentHeight : 0;
	}

	/**
	 * @see BaseNovelContentFrag#getSavedContentLen()
	 */
	@Override
	protected int getSavedContentLen() {
		ReadLog rl = getReadLog();
		return rl != null ? rl.contentLen : 0;
	}

	/**
	 * @see BaseNovelContentFrag#getSavedScrollY()
	 */
	@Override
	protected int getSavedScrollY() {
		ReadLog rl = getReadLog();
		return rl != null ? rl.scrolly : 0;
	}

	/**
	 * @see BaseNovelContentFrag#hasReadLog()
	 */
	@Override
	protected boolean hasReadLog() {
		return getReadLog() != null;
	}

	/**
	 * @see BaseNovelContentFrag#onLoadFinished(Loader, Object)
	 * @param loader
	 * @param result
	 */
	@Override
	public void onLoadFinished(Loader<WebContentDataResult> loader, WebContentDataResult result) {
		// Any later load of this fragment starts without restoring from the read log.
		restoreScroll = false;

		// While an extracted-HTML message is still queued, this result is marked not to load its
		// content.
		if (handler.hasMessages(2)) {
			result.loadContent = false;
		}

		// correct the chapter url
		String url = result.lcr.data.url;
		// chapter.url follows the URL the loader actually used, such as a page restored from the
		// read log, and chapterPage is recomputed from it by the host.
		if (url != null) {
			chapter.url = url;
			chapter.chapterPage = listener.findChapterIndex(url);
		}

		// A failed refresh over good content keeps that content. loadContent is cleared, the
		// snackbar (with a Verify button for verify cases) is shown only by the visible fragment,
		// and the loading UI is dismissed.
		if (result.showSnackMsg && contentData != null && !contentData.lcr.hasErr()) {
			result.loadContent = false;
			if (getUserVisibleHint()) {
				if (result.showSnackMsgBtn) {
					UiUtils.showSnackbarAction(getView(), result.snackMsg, getString(R.string.btn_verify),
							this::onVerifyClicked);
				} else {
					UiUtils.showSnackbar(getView(), result.snackMsg, true);
				}
			}

			showContentView();
			hideLoading();
		}

		super.onLoadFinished(loader, result);

		// After a successful rendered load, the other name variants of the cache are deleted in
		// the background, keeping result.fo. A fresh download also posts a Chapter on the bus that
		// carries the host-transformed URL and the file.
		if (!result.lcr.hasErr() && result.loadContent && result.chapterurl != null) {
			// remove unused cached files
			NovelApp.runInBackground(new ClearUnusedCacheFilesRunnable(requireContext(), result.dlDir, result.tmpDir, siteName,
					result.chapterurl, result.hasChapterPage, result.fo));

			// notify the holder, and update the cache state
			if (result.updateCached && listener != null && chapter.url != null) {
				Chapter c = new Chapter();
				c.url = listener.transformName(chapter.url);
				c.foFile[0] = result.fo;
				BusHelper.getInstance().post(c);
			}
		}
	}

	/**
	 * Splits the chapter HTML into local weakpage pages and keeps only page chapPage. The first
	 * four lines are skipped, as are closing body and html lines and '</div>' lines outside a
	 * floor. A line containing 'chapterpos' opens a floor. A page breaks before such a floor once
	 * the page has over 650 lines, or after any line that brings it to 750. The kept page's lines
	 * go to sb, its floors to currentFloors, and every page adds a link or option to sb2.
	 */
	private static void paginateContent(Context context, ContentCacheData data, String siteName, int chapPage) {
		LineNumberReader br = null;
		StringBuilder sb = new StringBuilder(4096);
		StringBuilder sb2 = new StringBuilder();
		// chPage is the page being scanned and makePage says whether its lines are kept. idx
		// counts floors, and contentInsy says a floor's div is open. nextPage false means the
		// wanted page has just closed and the next page's URL is still to be recorded.
		int lineCount = 0, contentLines = 0, chPage = 1, fCount = 0, idx = -1;
		boolean pageStarts = true, makePage = false, nextPage = true, contentInsy = false;
		String line;

		if (PrefsUtils.isPageLinkStyle(context)) {
			sb2.append("<div class='novel' style='text-align:center'>");
		} else {
			sb2.append("<div class='novel selectpage'>");
		}

		// Page 1 is kept from the first line; other pages start being kept at the break that
		// reaches them.
		if (chapPage == 1) {
			makePage = true;
		}

		List<ContentFloor> currentFloors = new ArrayList<>();
		try {
			br = new LineNumberReader(new StringReader(data.content));
			while ((line = br.readLine()) != null) {
				lineCount++;

				if (lineCount > 4) {
					if (line.trim().equals("</body>") || line.trim().equals("</html>")) {
						continue;
					}
					// A '</div>' ends the open floor; any other closing div line is dropped.
					if (line.trim().startsWith("</div>")) {
						if (!contentInsy) {
							continue;
						}
						contentInsy = false;
					}

					if (line.trim().contains("chapterpos")) {
						contentInsy = true;
						idx++;

						// The break comes before this floor, so the floor line opens the next page
						// with a count of 1 and is kept only if that page is the wanted one.
						if (contentLines > 650) {
							appendPageLink(context, sb2, siteName, chapPage, chPage, pageStarts, false);

							if (chapPage == chPage) {
								makePage = true;
								nextPage = false;
							} else if (!nextPage) {
								data.nextPageURL = "https://" + siteName + "/weakpage" + chPage + "#weakapp";
								nextPage = true;
							}

							contentLines = 0;
							pageStarts = false;
							chPage++;
							makePage = chapPage == chPage;

							if (makePage) {
								sb.append(line);
								contentLines = 1;

								ContentFloor floor = data.getFloor(idx);
								if (floor != null) {
									currentFloors.add(floor);
									fCount++;
								}
							}
							continue;
						}

						if (makePage) {
							ContentFloor floor = data.getFloor(idx);
							if (floor != null) {
								currentFloors.add(floor);
								fCount++;
							}
						}
					}

					if (makePage) {
						sb.append(line);
					}

					contentLines++;

					// Hard limit: a page never exceeds 750 counted lines, even inside a long
					// floor.
					if (contentLines >= 750) {
						appendPageLink(context, sb2, siteName, chapPage, chPage, pageStarts, false);

						if (chapPage == chPage) {
							makePage = true;
							nextPage = false;
						} else if (!nextPage) {
							data.nextPageURL = "https://" + siteName + "/weakpage" + chPage + "#weakapp";
							nextPage = true;
						}

						contentLines = 0;
						pageStarts = false;
						chPage++;
						makePage = chapPage == chPage;
					}
				}
			}

			// Trailing lines form the last page; its link closes the span or select.
			if (contentLines > 0) {
				appendPageLink(context, sb2, siteName, chapPage, chPage, false, true);
				if (!nextPage) {
					data.nextPageURL = "https://" + siteName + "/weakpage" + chPage + "#weakapp";
				}
			}

			sb2.append("</div>");

			// Content is replaced only when at least one break happened, so a short chapter stays
			// whole and floor data is untouched.
			if (chPage > 1) {
				data.floor_count = fCount;
				data.resetFloors(currentFloors);
				data.content = "<div class='novel'>" + sb.toString() + "</div>";
				data.page_body = sb2.toString();
			}
		} catch (IOException e) {
			// no-op
		} finally {
			IOUtils.closeQuietly(br);
		}
	}

	@SuppressLint("AddJavascriptInterface")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Wires the extractor WebView with the site's user agent, the clients that drive timeout
		// and extraction, and the 'ExtractHtml' bridge that runExtractScript calls.
		if (binding != null) {
			setupWebView(binding.htmlWebView, true);
			binding.htmlWebView.setWebViewClient(webViewClient);
			binding.htmlWebView.setWebChromeClient(webChromeClient);
			binding.htmlWebView.addJavascriptInterface(new MyJavaScriptInterface(), "ExtractHtml");
		}

		updateTitle(listener != null ? listener.getChapters() : null);
		// Each fragment's loader id comes from its position, e.g. position 0 uses id 1.
		loaderId = chapterPos + 1;
	}

	/**
	 * @see BaseNovelContentFrag#loadNextPage()
	 */
	@Override
	protected boolean loadNextPage() {
		// Returns true only when content is missing, the fragment is destroyed, or the result is
		// in any error state. With good content and TTS running, it opens the nextPageURL set by
		// paginateContent when present, and otherwise tells the host onCanceled.
		if (!isDestroyed() && contentData != null &&
				!contentData.lcr.err && !contentData.lcr.verify && !contentData.lcr.unexpected && !contentData.lcr.forbidden) {
			if (NovelApp.isTtsRunning()) {
				if (contentData.lcr.data != null && !TextUtils.isEmpty(contentData.lcr.data.nextPageURL)) {
					openPage(binding.contentWebView, contentData.lcr.data.nextPageURL, false);
					return false;
				}

				listener.onCanceled();
			}

			return false;
		}

		return true;
	}

	/**
	 * @see BaseNovelContentFrag#canLoadMore()
	 */
	@Override
	protected boolean canLoadMore() {
		return listener !=null && listener.canLoadMore();
	}

	/**
	 * @see BaseNovelContentFrag#onNovelContentLoaded(NovelContentLoadedEvent)
	 */
	@Override
	protected void onNovelContentLoaded(NovelContentLoadedEvent e) {
		// Every later fragment that has no content yet starts its own load, e.g. fragments 3 and 4
		// both react to an event from fragment 2.
		if (chapterPos > e.chapterPos && !contentReady) {
			showLoading();
			startLoadContent();
		}
	}

	/**
	 * @see BaseNovelContentFrag#onTtsEvent(TTSService.TTSServiceEvent)
	 */
	@Override
	protected void onTtsEvent(TTSService.TTSServiceEvent e) {
		// A TTS event that asks for a URL switches pages here instead of going to the base
		// handling.
		if (e.openUrl) {
			openPage(binding.contentWebView, e.url, false);
			return;
		}

		super.onTtsEvent(e);
	}

	/**
	 * @see BaseNovelContentFrag#openBookmarks()
	 */
	@Override
	protected void openBookmarks() {
		// The bookmark list is opened for the host-transformed chapter URL; the result arrives in
		// onBookmarkResult.
		String url = listener.transformName(chapter.url);
		Intent i = BookmarksActivity.newIntent(getContext(), siteName, novelName, novelUrl, url, true);
		bookmarkLauncher.launch(i);
	}

	/**
	 * @see BaseNovelContentFrag#isLocalNovel()
	 */
	@Override
	protected boolean isLocalNovel() {
		return false;
	}

	/**
	 * @see BaseNovelContentFrag#createLoader(int, Bundle)
	 */
	@Override
	protected Loader<WebContentDataResult> createLoader(int id, Bundle args) {
		// '_fake' true, set after extraction, builds a FakeDataLoader over extractedHtml.
		// Otherwise a DataLoader is built whose hasPriorResult is true while content is shown,
		// which makes it download again when online.
		boolean useHtml = args.getBoolean("_fake");
		String url = this.chapter.url;
		if (useHtml) {
			return new FakeDataLoader(getContext(), siteName, novelName, novelUrl,
					chapter.name, url, chapter.chapterPage, extractedHtml, restoreScroll);
		}
		return new DataLoader(getContext(), siteName, novelName, novelUrl,
				chapter.name, url, chapter.chapterPage, chapter.isGroup,
				contentData != null, restoreScroll);
	}

	@Override
	protected WebNovelFragVM createViewModel() {
		return new WebNovelFragVM(requireContext(),
				requireArguments());
	}

	/**
	 * 儲存ReadLog的進度
	 *
	 * @see BaseNovelContentFrag#saveProgress(int, int, int)
	 */
	@Override
	protected void saveProgress(int scrolly, int contentHeight, int contentLen) {
		// Group rows and chapters without a URL keep no progress.
		if (chapter.isGroup) return;
		if (chapter.url == null) return;

		String url = chapter.url;

		boolean newly = contentData.rl == null;
		if (newly) {
			// The first save creates a read log only when there is something to remember: a scroll
			// offset, or a page past the first of a paged chapter. E.g. scrollY 0 on page 1 is
			// skipped, while scrollY 0 on page 2 is stored.
			if (scrolly == 0 &&
					(!PluginsHelper.getInstance(getContext()).contentHasPages(siteName, url)
					&& !PluginsHelper.getInstance(getContext()).contentHasFakePages(siteName)
					|| listener.findChapterIndex(url) <= 1)) {
				return;
			}

			contentData.rl = new ReadLog();
			contentData.rl.url = novelUrl;
			contentData.rl.chapterUrl = chapter.url;
			contentData.rl.scrolly = scrolly;
			contentData.rl.contentHeight = contentHeight;
			contentData.rl.contentLen = contentLen;

			// A new log is inserted; the host and bus then receive the original chapter URL
			// (ourl).
			saveReadLog(getContext(), false, novelUrl, chapter.url, scrolly, contentHeight, contentLen);

			if (listener != null) {
				listener.onNovelInfo(chapter.url, chapter.ourl);

				ReadLog rlChanged = new ReadLog();
				rlChanged.chapterUrl = chapter.ourl;
				BusHelper.getInstance().post(rlChanged);
			}
		} else {
			// Later saves write only when a value has changed, except on fake-page sites, which
			// write every time.
			url = contentData.rl.chapterUrl;
			if (contentData.rl.scrolly != scrolly ||
					contentData.rl.contentHeight != contentHeight ||
					contentData.rl.contentLen != contentLen ||
					PluginsHelper.getInstance(getContext())
							.contentHasFakePages(siteName)) {

				contentData.rl.scrolly = scrolly;
				contentData.rl.contentHeight = contentHeight;
				contentData.rl.contentLen = contentLen;

				saveReadLog(getContext(), true, contentData.rl.url, contentData.rl.chapterUrl, scrolly, contentHeight, contentLen);
			} else {
				return;
			}
		}

		AppLogger.debug(TAG, "%s - %s/%s - Keep: %s, scrollY: %s, contentHeight: %s, contentLen: %s",
				novelName, chapter.name, url, newly, scrolly, contentHeight, contentLen);
	}

	private void saveReadLog(Context context, boolean update, String novelUrl, String chapterUrl, int scrolly,
							 int contentHeight, int contentLen) {
		if (context == null) {
			return;
		}

		// Database work runs on the app executor: insert for a new log, update otherwise.
		NovelApp.getExecutor().execute(() -> {
			if (update) {
				MyDatabase.getInstance(context).readLogDao()
						.updateReadLog(context, novelUrl, chapterUrl, scrolly, contentHeight, contentLen);
			} else {
				MyDatabase.getInstance(context).readLogDao()
						.insertReadLog(context, novelUrl, chapterUrl, scrolly, contentHeight, contentLen);
			}
		});
	}

	/**
	 * @see BaseNovelContentFrag#onNovelBusCmd(BaseNovelActivity.NovelBusCmd)
	 */
	@Override
	protected void onNovelBusCmd(BaseNovelActivity.NovelBusCmd event) {
		// check if it changed to other content page
		String url, url2, path, path2;
		Uri uri;

		// Commands are handled only by the fragment showing the same chapter. Both URLs lose
		// '.html', 'weakpage' or 'weakpage=' with its digits, '&', '?' and '#weakapp' before their
		// paths are compared. E.g. '/b/12.html?weakpage=3' and '/b/12.html' both become '/b/12'.
		url = url2 = path = path2 = null;

		if (chapter.url != null) {
			url = PluginsHelper.getInstance(getContext()).contentHasPages(siteName, chapter.url) ?
					listener.transformName(chapter.url) :
					PluginsHelper.getInstance(getContext()).getContentURL(siteName, chapter.url);
			url = url.replaceAll("\\.html|weakpage=?\\d+|&|\\?|#weakapp", "");
			uri = Uri.parse(url);
			path = uri.getPath();
		}
		if (event.url != null) {
			url2 = PluginsHelper.getInstance(getContext()).contentHasPages(siteName, event.url) ? listener.transformName(event.url) : PluginsHelper.getInstance(getContext()).getContentURL(siteName, event.url);
			url2 = url2.replaceAll("\\.html|weakpage=?\\d+|&|\\?|#weakapp", "");
			uri = Uri.parse(url2);
			path2 = uri.getPath();
		}

		// On a mismatch or a set flag, page-changed stops auto scroll (and pauses TTS when
		// flagged) and does nothing else. Clock and battery updates still fall through to the
		// command handling; all other commands are dropped.
		if (event.flag || url2 == null && url != null ||
				url2 != null && url == null ||
				path2 != null && path != null && !path2.equals(path)) {

			boolean stop = true;
			if (event.id == R.id.novel_cmd_page_changed) {
				stopAutoScroll(event.flag);
				updateAutoScrollMenu();
				if (event.flag) {
					pauseTts();
				}
			} else if (event.id != R.id.novel_cmd_update_clock &&
					event.id != R.id.novel_cmd_update_battery) {
				stop = true;
			} else {
				stop = false;
			}

			if (stop) {
				return;
			}
		}

		// cmd
		if (event.id == R.id.nav_menu_auto_scroll) {
			// Auto scroll starts only once content is ready.
			if (contentReady) {
				startAutoScroll(true);
			} else {
				stopAutoScroll(true);
			}
		} else if (event.id == R.id.nav_menu_stop_auto_scroll) {
			stopAutoScroll(true);
		} else if (event.id == R.id.nav_menu_refresh) {
			refresh();
		} else if (event.id == R.id.nav_menu_open_in_browser) {
			if (!TextUtils.isEmpty(chapter.url) &&
					!ToolUtils.openBrowser(getContext(), PluginsHelper.getInstance(getContext()).getContentURL(siteName, chapter.url))) {
				UiUtils.showToast(getContext(), R.string.toast_msg_activity_not_found);
			}
		} else if (event.id == R.id.nav_menu_add_bookmark) {
			if (contentReady && !TextUtils.isEmpty(chapter.url)) {
				int scrolly = getCurrentScrollY();
				int height = getContentHeight();
				int len = getContentLength();
				int percent = getReadPercent();

				// Pages above 1 prefix the number, e.g. '3/Ch5', which onCreate's '(\d+)/' pattern
				// reads back.
				String name = chapter.chapterPage <= 1 ? chapter.name :
						chapter.chapterPage + "/" + chapter.name;

				Bundle b = new Bundle();
				b.putInt("BUNDLE_CHAPTER_POS", chapterPos);
				b.putInt("BUNDLE_PERCENT", percent);
				b.putInt("BUNDLE_SCROLLY", scrolly);
				b.putInt("BUNDLE_CONTENT_HEIGHT", height);
				b.putInt("BUNDLE_CONTENT_LENGTH", len);
				b.putString("BUNDLE_CHAPTER_NAME", name);
				b.putString("BUNDLE_CHAPTER_URL", listener.transformName(chapter.url));

				getViewModel().showBookmarkDialog(name, percent, b);
			}
		} else {
			super.onNovelBusCmd(event);
		}
	}

	/**
	 * @see androidx.fragment.app.Fragment#onAttach(Context)
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement OnWebNovelListener; any other host fails at attach.
		if (context instanceof OnWebNovelListener) {
			listener = (OnWebNovelListener)context;
		} else {
			throw new RuntimeException("Activity is not instance of OnChaptersListener");
		}
	}

	/**
	 * @see androidx.fragment.app.Fragment#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String str;

		super.onCreate(savedInstanceState);

		// Chapter and position come from the arguments, and the chapter JSON is parsed with
		// JsonUtils.
		Bundle b = requireArguments();
		siteName = b.getString("tw.mivetra.easyreader.extras.EXTRA_SITE");
		novelName = b.getString("tw.mivetra.easyreader.extras.EXTRA_NAME");
		novelUrl = b.getString("tw.mivetra.easyreader.extras.EXTRA_URL");

		str = b.getString("tw.mivetra.easyreader.extras.EXTRA_CHAPTER");
		chapter = JsonUtils.getChapter(str);
		// keep the original chapter url
		chapter.ourl = chapter.url;
		chapterPos = b.getInt("tw.mivetra.easyreader.extras.EXTRA_CHAPTER_POS");

		str = b.getString("tw.mivetra.easyreader.extras.EXTRA_BOOKMARK");

		// A bookmark in the arguments sets the starting page, and restoreScroll is turned off.
		if (str != null) {
			// need to load page and scroll to bookmark postion
			restoreScroll = false;

			pendingBookmark = Bookmark.get(str);

			// When contentSupportFakePages holds and the bookmark URL has no weakpage, the page
			// comes from the name ('3/Ch5' gives 3) if contentHasFakePages holds; otherwise the
			// bookmark is dropped. With a weakpage, its parameter gives the page only if
			// contentHasFakePages holds. A name without a number leaves the chapter unchanged.
			if (PluginsHelper.getInstance(getContext()).contentSupportFakePages(siteName)) {
				if (!pendingBookmark.chapterUrl.contains("weakpage=")) {
					Pattern p = Pattern.compile("(\\d+)/[^/]+");
					Matcher m = p.matcher(pendingBookmark.chapterName);

					if (m.find()) {
						if (PluginsHelper.getInstance(getContext()).contentHasFakePages(siteName)) {
							str = m.group(1);
							chapter.chapterPage = Integer.parseInt(str);
							chapter.url = listener.transformName(pendingBookmark.chapterUrl);
						} else {
							pendingBookmark = null;
						}
					}
				} else if (PluginsHelper.getInstance(getContext()).contentHasFakePages(siteName)) {
					Uri uri = Uri.parse(pendingBookmark.chapterUrl);

					chapter.chapterPage = ToolUtils.toInt(uri.getQueryParameter("weakpage"));
					chapter.url = listener.transformName(pendingBookmark.chapterUrl);
				} else {
					pendingBookmark = null;
				}
			} else if (PluginsHelper.getInstance(getContext()).contentHasPages(siteName, pendingBookmark.chapterUrl)) {
				Pattern p = Pattern.compile("(\\d+)/[^/]+");
				Matcher m = p.matcher(pendingBookmark.chapterName);

				if (m.find()) {
					str = m.group(1);
					chapter.chapterPage = Integer.parseInt(str);
					chapter.url = listener.transformName(pendingBookmark.chapterUrl);
				}
			}
		}

		usingHtmlExtract = PluginsHelper.getInstance(getContext()).usingHtmlExtract(siteName);
	}

	/**
	 * @see androidx.fragment.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The extractor WebView is resumed only for sites that use it; bus registration pairs with
		// the unregister in onPause.
		if (binding != null && usingHtmlExtract) {
			binding.htmlWebView.onResume();
		}
		BusHelper.getInstance().register(this);
	}

	/**
	 * @see androidx.fragment.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (binding != null && usingHtmlExtract) {
			binding.htmlWebView.onPause();
			// A pending timeout check is dropped while paused.
			binding.htmlWebView.removeCallbacks(timeoutRunnable);
		}
		BusHelper.getInstance().unregister(this);
	}

	/**
	 * @see androidx.fragment.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	/**
	 * @see androidx.fragment.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
		if (binding != null) {
			// The extractor WebView is destroyed with the view.
			binding.htmlWebView.destroy();
		}
		super.onDestroyView();
	}

	private static void convertTtsBody(Context context, WebContentDataResult result) {
		// Error results are left as they are. Content whose version is not 2 is rewritten into the
		// TTS body format when that preference is on.
		if (result.lcr.hasErr()) return;

		// convert the text to the tts format
		if (result.lcr.data.version != 2 && PrefsUtils.isTtsBodyEnabled(context)) {
			result.lcr.data.content = PluginsHelper.getInstance(context)
					.convertToTTSBody(result.lcr.data.url, result.lcr.data.content);
		}
	}

	/**
	 * Adds one page entry to the pager HTML. Link style writes two-digit numbers, shows the
	 * current page as plain text and links other pages to 'weakpageN#weakapp', adding a line break
	 * after every sixth page, e.g. page 6. Select style adds one option per page, selects the
	 * current one and calls weakapp_go_url on change. firstLoop opens the span or select and
	 * lastLoop closes it.
	 */
	private static void appendPageLink(Context context, StringBuilder sb, String domain, int chapPage, int idx,
									   boolean firstLoop, boolean lastLoop) {
		if (PrefsUtils.isPageLinkStyle(context)) {
			if (firstLoop) {
				sb.append("<span>");
			}

			if (chapPage == idx) {
				sb.append(
						String.format(Locale.US, "%02d", idx)
				);
			} else {
				sb.append("<a href='")
						.append("weakpage")
						.append(idx)
						.append("#weakapp")
						.append("'>")
						.append(
								String.format(Locale.US, "%02d", idx)
						)
						.append("</a>");
			}

			if (lastLoop) {
				sb.append("</span>");
			} else {
				if (idx % 6 == 0) {
					sb.append("<br/>");
				} else {
					sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
				}
			}
		} else {
			if (firstLoop) {
				sb.append("<select onchange=\"javascript:weakapp_go_url(this.value);\">");
			}

			if (chapPage == idx) {
				sb.append("<option selected='selected'>")
						.append(idx)
						.append("</option>");
			} else {
				String o = "weakpage" + idx + "#weakapp";
				sb.append("<option value='")
						.append(o)
						.append("'>")
						.append(idx)
						.append("</option>");
			}

			if (lastLoop) {
				sb.append("</select>");
			}
		}
	}

	/**
	 * Bridge calls arrive on a WebView thread; sending them through this handler moves the work to
	 * the looper of the thread that built the fragment.
	 */
	private final Handler handler = new Handler(this::handleExtractMessage);

	private final Runnable extractRunnable = this::runExtractScript;

	/**
	 * Client for the extractor WebView that drives the timeout and schedules extraction.
	 */
	final WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			if (isDestroyed()) return;

			// web page redirected?
			if (redirectPending) {
				// After a navigation away from the chapter URL, a finished page is used only if it
				// is the chapter again.
				redirectPending = false;

				// check if the same url
				Chapter o = new Chapter();

				o.url = url;

				if (!o.equals(chapter)) {
					return;
				}
			}

			if (binding == null) return;

			// Once the page has finished, the timeout is cancelled, the WebView is hidden and
			// extraction runs after the base delay.
			binding.htmlWebView.removeCallbacks(timeoutRunnable);
			binding.htmlWebView.setVisibility(View.GONE);
			scheduleExtract(1500);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (isDestroyed() || binding == null) return;

			binding.htmlWebView.removeCallbacks(timeoutRunnable);
			// Every page start re-arms the 30 s timeout.
			binding.htmlWebView.postDelayed(timeoutRunnable, 30000);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Before API 26 the crash is not handled here. From API 26 the dead WebView is
			// detached and destroyed, and returning true keeps the app process alive.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;

			super.onRenderProcessGone(view, detail);

			if (view != null) {
				((ViewGroup) view.getParent()).removeView(view);
				view.destroy();
			}

			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			// Any request whose URL contains an entry of Const.BLOCKED_URLS gets an empty text
			// response, unless the URL mentions jquery; null lets all other requests load
			// normally.
			String url = request.getUrl().toString();
			if (!url.contains("jquery")) {
				for (String s : Const.BLOCKED_URLS) {
					if (url.contains(s)) {
						return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
					}
				}
			}
			return null;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The request-based overload forwards to the string version.
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops navigation once the fragment is destroyed.
			if (isDestroyed()) return true;

			// Any navigation marks a redirect. A load of the chapter URL itself clears the mark
			// and cancels a pending extraction of the previous page; returning false lets the
			// WebView load the URL.
			redirectPending = true;

			Chapter c = new Chapter();
			c.url = url;

			if (c.equals(chapter)) {
				redirectPending = false;
				binding.htmlWebView.removeCallbacks(extractRunnable);
			}

			return false;
		}

	};

	final WebChromeClient webChromeClient = new WebChromeClient() {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Progress below 100% re-arms the 30 s timeout; full progress leaves it cancelled.
			if (isDestroyed() || binding == null) return;

			binding.htmlWebView.removeCallbacks(timeoutRunnable);

			if (view.getProgress() < 100) {
				binding.htmlWebView.postDelayed(timeoutRunnable, 30000);
			}
		}
	};

	private final Runnable timeoutRunnable = this::checkPageTimeout;

	/**
	 * A new schedule replaces any pending extraction and records the delay that
	 * handleExtractMessage increases.
	 */
	private void scheduleExtract(int delay) {
		if (binding == null) return;
		extractDelay = delay;
		binding.htmlWebView.removeCallbacks(extractRunnable);
		binding.htmlWebView.postDelayed(extractRunnable, delay);
	}

	/**
	 * Returns the entry in dlDir, else in tmpDir, that exists and is not an empty directory; a
	 * null name or no match gives null.
	 */
	private static FileObj findCachedFile(Context context, String dlDir, String tmpDir, String fileName) {
		if (fileName == null) return null;

		FileObj fo = new FileObj(context, new File(dlDir, fileName));
		if (!fo.exists() || (fo.isDirectory() && fo.countFiles() <= 0)) {
			fo = null;
		}
		if (fo == null) {
			fo = new FileObj(context, new File(tmpDir, fileName));
			if (!fo.exists() || (fo.isDirectory() && fo.countFiles() <= 0)) {
				fo = null;
			}
		}
		return fo;
	}

	/**
	 * Exposed to page scripts as 'ExtractHtml'; only extract is callable, and it hands the HTML to
	 * the handler as message 2.
	 */
	class MyJavaScriptInterface {
		@JavascriptInterface
		public void extract(String html) {
			Message msg = handler.obtainMessage(2, html);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Deletes each existing entry among ten candidates (five name variants in each of the two
	 * folders) that is not equal to keepFile. Directories are removed whole only for real-page
	 * chapters; otherwise the entry and its '<name>_' sibling are deleted.
	 */
	private static class ClearUnusedCacheFilesRunnable implements Runnable {

		Context appContext;

		String dlDir, tmpDir;

		String siteName;

		String chapterUrl;

		boolean hasChapterPage;

		FileObj keepFile;

		ClearUnusedCacheFilesRunnable(Context context, String dlDir, String tmpDir, String siteName, String chapterUrl,
									  boolean hasChapterPage, FileObj keepFile) {
			// Keeps the application context rather than the fragment's, since this runs in the
			// background after the load.
			this.appContext = context.getApplicationContext();
			this.dlDir = dlDir;
			this.tmpDir = tmpDir;
			this.siteName = siteName;
			this.chapterUrl = chapterUrl;
			this.hasChapterPage = hasChapterPage;
			this.keepFile = keepFile;
		}

		@Override
		public void run() {
			// Without both folders and a chapter key there is nothing to match.
			if (dlDir == null || tmpDir == null || chapterUrl == null) return;

			// remove redundant files
			String name1 = IOUtils.toFileName(chapterUrl, false, false);
			String name2 = IOUtils.toFileName(chapterUrl, true, false);
			String name3 = IOUtils.toFileName(chapterUrl, false, true);
			String name4 = IOUtils.toFileName(chapterUrl, true, true);
			String name5 = IOUtils.toFileName(PluginsHelper.getInstance(appContext).getContentURL(siteName, chapterUrl), false, false);
			// Slots 0 to 4 hold the download-folder candidates and slots 5 to 9 the temp-folder
			// ones; null names leave their slots empty.
			FileObj old[] = new FileObj[10];

			if (name2 != null) {
				old[0] = new FileObj(appContext, new File(dlDir, name2));
				old[5] = new FileObj(appContext, new File(tmpDir, name2));
			}
			if (name1 != null) {
				old[1] = new FileObj(appContext, new File(dlDir, name1));
				old[6] = new FileObj(appContext, new File(tmpDir, name1));
			}
			if (name3 != null) {
				old[2] = new FileObj(appContext, new File(dlDir, name3));
				old[7] = new FileObj(appContext, new File(tmpDir, name3));
			}
			if (name4 != null) {
				old[3] = new FileObj(appContext, new File(dlDir, name4));
				old[8] = new FileObj(appContext, new File(tmpDir, name4));
			}
			if (name5 != null) {
				old[4] = new FileObj(appContext, new File(dlDir, name5));
				old[9] = new FileObj(appContext, new File(tmpDir, name5));
			}
			for (FileObj fo : old) {
				if (fo != null && fo.exists() && !fo.equals(keepFile)) {
					if (hasChapterPage && fo.isDirectory()) {
						fo.deleteFileOrDirectory();
					} else {
						//noinspection ResultOfMethodCallIgnored
						fo.delete();
						fo = new FileObj(appContext, fo.getAbsolutePath() + "_");
						//noinspection ResultOfMethodCallIgnored
						fo.delete();
					}
				}
			}
		}
	}

}
