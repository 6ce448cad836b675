/*
 * Shows one web novel in a ViewPager whose position 0 is the table of contents and each later
 * position one chapter. On a fresh start a loader finds the favorite or read-log entry and settles
 * which chapter to reopen, and handler message 1 then builds the pager. When the chapter list
 * arrives through onChaptersUpdated, the activity may jump to that chapter. Chapter fragments
 * report through OnWebNovelListener, while an Otto bus carries menu commands out and download,
 * cache and read-log results back in; a background job rescans files and read logs for the visible
 * contents range and posts a map that refreshes matching chapters.
 */
package tw.mivetra.easyreader.ui.novel.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.data.Bookmark;
import tw.mivetra.easyreader.data.DLQueue;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.RecentReading;
import tw.mivetra.easyreader.databinding.ActivityWebNovelBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.models.event.NavHelpEvent;
import tw.mivetra.easyreader.service.TTSService;
import tw.mivetra.easyreader.sync.SyncAgent;
import tw.mivetra.easyreader.tasks.CCChapterTaskFragment;
import tw.mivetra.easyreader.ui.dialog.ReminderDialog;
import tw.mivetra.easyreader.ui.login.LoginActivity;
import tw.mivetra.easyreader.ui.mynovels.UpdateDLandTmpCountRunnable;
import tw.mivetra.easyreader.ui.mynovels.bookmark.BookmarkEditDialog;
import tw.mivetra.easyreader.ui.mynovels.bookmark.BookmarksActivity;
import tw.mivetra.easyreader.ui.mynovels.note.EditNoteActivity;
import tw.mivetra.easyreader.ui.novel.BaseNovelActivity;
import tw.mivetra.easyreader.ui.novel.MyFragmentStatePagerAdapter;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.viewmodel.ViewModelProviderFactory;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.CookieHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.log.AppLogger;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

public class WebNovelActivity extends BaseNovelActivity implements ViewPager.OnPageChangeListener, OnWebNovelListener, LoaderManager.LoaderCallbacks<Favorite> {

	private static final String TAG = WebNovelActivity.class.getSimpleName();

	/**
	 * Tag of the logout confirmation; BusEventListener acts only on ConfirmDialog results carrying
	 * it, so results of other confirm dialogs pass through untouched.
	 */
	static final String EVENT_LOGOUT = TAG + "EV_LOGOUT";

	private String site;
	private String novelName;
	private String novelUrl;
	private String author;
	private String chapterUrl;
    /**
     * Launch flags read once from the intent in onCreate. deepLink suppresses the favorite
     * reminder; isDownload locks pager swiping and skips click counts, recent-reading updates and
     * read-log marking.
     */
    private boolean deepLink = false;
	private boolean fromList;
    private boolean isDownload;

	/**
	 * favorite is what the view model last published, null when the novel is not a favorite; it
	 * drives last-chapter saving, the exit reminder and the feedback text.
	 */
	private Favorite favorite = null;
	/**
	 * chapters is the list the pager pages through, set in onChaptersUpdated; chapterList comes
	 * from onChaptersLoaded and is what onProgressUpdated samples for cache checks.
	 */
	private List<Chapter> chapters = null;
	private List<Chapter> chapterList = null;
    /**
     * A bookmark waiting to be opened; setupPager hands it to the adapter only once chapters exist
     * and then clears it, so it reaches a single chapter fragment.
     */
    private Bookmark bookmark = null;

    /**
     * True while the contents page is showing; setTocMode compares against it so the drawer menu
     * is rebuilt only when the mode actually changes.
     */
    private boolean tocMode = true;

    private class BusEventListener {

        @Subscribe
        public void onEvent(ConfirmDialog.Result event) {
    		// Only a positive answer to this screen's logout dialog acts: it logs out of the site
    		// plugin, clears cookies for the novel url and swaps the login and logout drawer
    		// items.
    		if (EVENT_LOGOUT.equals(event.getEvent())) {
    			if (event.isPositive()) {
                    PluginsHelper.getInstance(WebNovelActivity.this).logout(site);
    				UiUtils.showToast(WebNovelActivity.this, R.string.msg_logout_done);

    				// remove cookies related with this novel url
                    CookieHelper.setCookies(novelUrl, null);
    				
                    Menu menu = navView.getMenu();
    				UiUtils.setMenuItemVisible(menu, R.id.nav_menu_logout, false);
    				UiUtils.setMenuItemVisible(menu, R.id.nav_menu_login, true);
    				
    				// The author-only item is refreshed after the login state changes.
    				updateAuthorOnlyItem();
    			}
    		}
        }

        @Subscribe
        public void onEvent(BookmarkEditDialog.Result event) {
    		// The dialog returns the Bundle its caller stored as user object; the BUNDLE_* keys
    		// must match what was packed there, and a missing key reads as 0 for ints or null for
    		// strings.
    		Bundle b = (Bundle) event.getUserObj();
    		int chapterPos = b.getInt("BUNDLE_CHAPTER_POS");
    		String title = event.getDescription();
    		String chapterName = b.getString("BUNDLE_CHAPTER_NAME");
    		String chapterUrl = b.getString("BUNDLE_CHAPTER_URL");
    		int percent = b.getInt("BUNDLE_PERCENT");
    		int scrolly = b.getInt("BUNDLE_SCROLLY");
            int ch = b.getInt("BUNDLE_CONTENT_HEIGHT");
    		int cl = b.getInt("BUNDLE_CONTENT_LENGTH");

    		Bookmark mark = new Bookmark();
            // The id comes from the current time, not from the chapter, so saving the same spot
            // twice gives two separate bookmarks.
            mark.markId = TimeUtils.now();
    		mark.host  = site;
    		mark.name = novelName;
    		mark.url = novelUrl;
    		mark.chapterName = chapterName;
    		mark.chapterUrl = chapterUrl;
    		mark.desc = title;
    		mark.chapterIdx = chapterPos;
    		mark.scrolly = scrolly;
            mark.contentHeight = ch;
    		mark.contentLen = cl;
    		mark.percent = percent;
    		getViewModel().saveBookmark(mark);
        }

    }

    /**
     * Background job that looks up downloaded or cached files and read-log entries for a batch of
     * chapter copies, then posts them on the bus as a HashMap keyed by chapter url. The activity
     * is held weakly and checked before each phase, so a closed screen stops the work and receives
     * no post.
     */
    public static class ChaptersCheckCachedJob implements Runnable {

        WeakReference<Activity> activityRef;
        String site;
        String novelName;
        String novelUrl;
        List<Chapter> chapters;
        boolean isDownload;

        ChaptersCheckCachedJob(Activity ctx, boolean isdl, String site, String novelname, String novelurl, List<Chapter> chapters) {
            this.activityRef = new WeakReference<>(ctx);
            this.isDownload = isdl;
            this.site = site;
            this.novelName = novelname;
            this.novelUrl = novelurl;
            this.chapters = chapters;
        }

        /**
         * Tries four file names in order and stops at the first that exists: three toFileName
         * variants of the chapter url, then one of the plugin's content url. A temp-dir hit fills
         * slot 1 to 4 and a cache-dir hit slot 6 to 9, the temp dir winning for the same name; for
         * example the second variant found only in the cache dir fills slot 7. A null name skips
         * its variant.
         */
        void attachCachedFiles(Context context, HashMap<String, Chapter> map, String site, File tmpDirFile, File cacheDirFile, Chapter chapter) {
            // look up by chapter url
            String name = IOUtils.toFileName(chapter.url, true, true);
            if (name != null) {
                File file = new File(tmpDirFile, name);
                if (file.exists()) {
                    chapter.foFile[1] = new FileObj(context, file);
                } else {
                    file = new File(cacheDirFile, name);
                    if (file.exists()) {
                        chapter.foFile[6] = new FileObj(context, file);
                    }
                }

                // Returning here keeps a later variant from also filling slots once this one
                // matched.
                if (chapter.foFile[1] != null
                        || chapter.foFile[6] != null) {
                    return;
                }
            }

            name = IOUtils.toFileName(chapter.url, false, false);
            if (name != null) {
                File file = new File(tmpDirFile, name);
                if (file.exists()) {
                    chapter.foFile[2] = new FileObj(context, file);
                } else {
                    file = new File(cacheDirFile, name);
                    if (file.exists()) {
                        chapter.foFile[7] = new FileObj(context, file);
                    }
                }

                if (chapter.foFile[2] != null
                        || chapter.foFile[7] != null) {
                    return;
                }
            }

            name = IOUtils.toFileName(chapter.url, false, true);
            if (name != null) {
                File file = new File(tmpDirFile, name);
                if (file.exists()) {
                    chapter.foFile[3] = new FileObj(context, file);
                } else {
                    file = new File(cacheDirFile, name);
                    if (file.exists()) {
                        chapter.foFile[8] = new FileObj(context, file);
                    }
                }

                if (chapter.foFile[3] != null
                        || chapter.foFile[8] != null) {
                    return;
                }
            }

            // look up by content url
            String contentURL = PluginsHelper.getInstance(context).getContentURL(site, chapter.url);
            name = IOUtils.toFileName(contentURL, false, false);
            if (name != null) {
                File file = new File(tmpDirFile, name);
                if (file.exists()) {
                    chapter.foFile[4] = new FileObj(context, file);
                } else {
                    file = new File(cacheDirFile, name);
                    if (file.exists()) {
                        chapter.foFile[9] = new FileObj(context, file);
                    }
                }

                if (chapter.foFile[4] != null
                        || chapter.foFile[9] != null) {
                }
            }

        }

        void loadLoggedUrls(Map<String, Boolean> map) {
            Activity ctx = activityRef.get();
            if (ctx == null || ctx.isFinishing()) {
                return;
            }

            StringBuilder sb = new StringBuilder();
            List<String> list = MyDatabase.getInstance(ctx).readLogDao().getChapterUrls(novelUrl);
            for (String chapterurl : list) {
                chapterurl = chapterurl.replaceAll("\\??&?weakpage=?\\d+|#weakapp", "");
                Uri uri = Uri.parse(chapterurl);
                // The builder is reused for every url, so it is emptied first.
                sb.setLength(0);
                sb.append(uri.getPath());
                if (!TextUtils.isEmpty(uri.getQuery())) {
                    sb.append("?");
                    sb.append(uri.getQuery());
                }

                map.put(sb.toString(), Boolean.TRUE);
            }
        }

        @Override
        public void run() {
            // A null or empty batch ends the job with no post.
            if (chapters == null || chapters.isEmpty()) {
                return;
            }

            Activity context = activityRef.get();
            if (context == null || context.isFinishing()) {
                return;
            }

            String dir = PrefsHelper.getInstance(context).getDownloadDir();
            // The novel folder; its two sub dirs from getSubDir with false and true are searched
            // as cacheDirFile and tmpDirFile below.
            String cacheDir = IOUtils.getNovelDir(context, dir, site, novelName, novelUrl);

            File cacheDirFile = new File(IOUtils.getSubDir(cacheDir, false));
            File tmpDirFile = new File(IOUtils.getSubDir(cacheDir, true));

            // Filled with every chapter, keyed by url, only after all phases; onBusEvent(HashMap)
            // in the activity receives it.
            HashMap<String, Chapter> chaptersMap = new HashMap<>(chapters.size());

            // attach chapter list caches of groups and downloaded/cached files of chapters
            for (Chapter chapter : chapters) {
                // Groups only look for a chapters_# list file in the novel folder itself, filling
                // slot 0; they never take chapter content files.
                if (chapter.isGroup) {
                    String name = IOUtils.toFileName(chapter.url, true, false);
                    if (name != null) {
                        File file = new File(cacheDir, "chapters_#" + name);
                        if (file.exists()) {
                            chapter.foFile[0] = new FileObj(context, file);
                            continue;
                        }
                    }
                    continue;
                }

                // First pass for chapters, first naming variant only: a temp-dir file fills slot
                // 0, otherwise a cache-dir file fills slot 5.
                String name = IOUtils.toFileName(chapter.url, true, false);
                if (name != null) {
                    File file = new File(tmpDirFile, name);
                    if (file.exists()) {
                        chapter.foFile[0] = new FileObj(context, file);
                        continue;
                    }

                    file = new File(cacheDirFile, name);
                    if (file.exists()) {
                        chapter.foFile[5] = new FileObj(context, file);
                    }
                }
            }

            // for chapters cache file
            for (Chapter chapter : chapters) {
                if (chapter.isGroup) {
                    if (chapter.foFile[0] == null) {
                        String contentURL = PluginsHelper.getInstance(context).getContentURL(site, chapter.url);
                        String name = IOUtils.toFileName(contentURL, false, false);
                        if (name != null) {
                            File file = new File(cacheDir, "chapters_#" + name);
                            if (file.exists()) {
                                chapter.foFile[1] = new FileObj(context, file);
                                continue;
                            }
                        }
                    }
                    continue;
                }

                if (chapter.foFile[0] == null
                        && chapter.foFile[5] == null) {
                    attachCachedFiles(context, chaptersMap, site, tmpDirFile, cacheDirFile, chapter);
                }
            }

            // for logged urls cache
            context = activityRef.get();
            if (context == null || context.isFinishing()) {
                return;
            }

            // Read-log marking is skipped in download mode and when the read-log level pref is 0;
            // otherwise each chapter's hasLog is first reset to 0 so only current log entries mark
            // it.
            if (!isDownload) {
                int logLevel = PrefsUtils.getReadLogLevel(context);
                if (logLevel != 0) {
                    boolean hasPages = PluginsHelper.getInstance(context).contentHasPages(site, novelUrl);
                    Map<String, Boolean> loggedMap = new HashMap<>(chapters.size());

                    loadLoggedUrls(loggedMap);

                    StringBuilder sb = new StringBuilder();
                    StringBuilder sb2 = new StringBuilder();
                    for (Chapter chapter : chapters) {
                        chapter.hasLog = 0;
                        if (!chapter.isGroup && chapter.url != null) {
                            // With no logged urls nothing can match, so every chapter stays at 0.
                            if (!loggedMap.isEmpty()) {
                                sb.setLength(0);
                                String chapterurl = chapter.url;
                                chapterurl = chapterurl.replaceAll("\\??&?weakpage=?\\d+|#weakapp", "");
                                Uri uri = Uri.parse(chapterurl);
                                sb.append(uri.getPath());
                                if (!TextUtils.isEmpty(uri.getQuery())) {
                                    sb.append("?");
                                    sb.append(uri.getQuery());
                                }

                                // The content-url key is built only for unpaged content, where it
                                // is the fallback match.
                                if (!hasPages) {
                                    sb2.setLength(0);
                                    String contentURL = PluginsHelper.getInstance(context).getContentURL(site, chapter.url);
                                    contentURL = contentURL.replaceAll("\\??&?weakpage=?\\d+|#weakapp", "");
                                    uri = Uri.parse(contentURL);
                                    sb2.append(uri.getPath());
                                    if (!TextUtils.isEmpty(uri.getQuery())) {
                                        sb2.append("?");
                                        sb2.append(uri.getQuery());
                                    }
                                }

                                // Matching order: exact normalized path and query; for paged
                                // content any logged key starting with that path minus .html, e.g.
                                // chapter /b/12.html gives prefix /b/12 and matches /b/12_2.html;
                                // otherwise the normalized content url. Each matched key is
                                // removed so one log entry marks at most one chapter.
                                if (loggedMap.get(sb.toString()) != null) {
                                    chapter.hasLog = 1;
                                    loggedMap.remove(sb.toString());
                                } else if (hasPages) {
                                    String urlprefix = sb.toString().replace(".html", "");
                                    Iterator<String> iter = loggedMap.keySet().iterator();
                                    while (iter.hasNext()) {
                                        String chUrl = iter.next();
                                        if (chUrl.startsWith(urlprefix)) {
                                            chapter.hasLog = 1;
                                            loggedMap.remove(chUrl);
                                            break;
                                        }
                                    }
                                } else if (loggedMap.get(sb2.toString()) != null) {
                                    chapter.hasLog = 1;
                                    loggedMap.remove(sb2.toString());
                                }
                            }
                        }
                    }
                }
            }

            // Chapters sharing a url overwrite each other, so the map holds one chapter per url.
            for (Chapter chapter : chapters) {
                chaptersMap.put(chapter.url, chapter);
            }

            // Last liveness check so no results are posted to a finishing activity.
            Activity ctx = activityRef.get();
            if (ctx == null || ctx.isFinishing()) {
                return;
            }

            BusHelper.getInstance().post(chaptersMap);
        }
    }

    /**
     * Writes the last-read chapter of a favorite through favoriteDao on a background thread; only
     * the application context is kept, so the job does not hold the activity.
     */
    private static class LogLastChapterJob implements Runnable {

		Context ctx;
        String site;
		String novelName;
		String novelUrl;
		
		public LogLastChapterJob(Context ctx, String site, String novelname, String novelurl) {
			this.ctx = ctx.getApplicationContext();
            this.site = site;
			this.novelName = novelname;
			this.novelUrl = novelurl;
		}
		
		@Override
		public void run() {
			MyDatabase.getInstance(ctx).favoriteDao().updateLastChapter(ctx, site, novelName, novelUrl);
		}
	}

	/**
	 * Loader run on a fresh start that finds the favorite for novelUrl and records the visit. With
	 * no favorite but a last chapter in the read log, it returns a Favorite flagged fake holding
	 * only lastChapterUrl, so onLoadFinished can still reopen that chapter.
	 */
	private static class FavDataLoader extends AbstractAsyncTaskLoader<Favorite> {

		String novelName;
		String novelUrl;
        String site;
		boolean isDownload;
		
		FavDataLoader(Context ctx, String site, String novelname, String novelurl, boolean isdl) {
			super(ctx);
            this.site = site;
			this.novelName = novelname;
			this.novelUrl = novelurl;
			this.isDownload = isdl;
		}
		
		@Override
		public Favorite loadInBackground() {
            // An empty novel url yields null and records nothing.
            if (TextUtils.isEmpty(novelUrl)) {
                return null;
            }

			Favorite res = MyDatabase.getInstance(getContext()).favoriteDao().findByUrl(novelUrl);
			if (res == null) {
				String lastChapterURL = MyDatabase.getInstance(getContext()).readLogDao().getLastChapterUrl(novelUrl);
				if (lastChapterURL != null) {
					res = new Favorite();
					res.fake = true;
					res.lastChapterUrl = lastChapterURL;
				}
			}

            // Outside download mode a real favorite gets its click count raised and stored, with
            // its in-memory updated set to 0; fake favorites have no row to update. The
            // recent-reading list gets a new row or a fresh time either way.
            if (!isDownload) {
                if (res != null && !res.fake) {
                    res.clickCount++;
                    res.updated = 0;
                    // increase click count here
                    MyDatabase.getInstance(getContext()).favoriteDao().updateClickCount(getContext(), res.id, res.clickCount);
                }
                // not append in download mode
                RecentReading recent = MyDatabase.getInstance(getContext()).recentReadingDao().find(this.site, this.novelUrl);
                if (recent == null) {
                    MyDatabase.getInstance(getContext()).recentReadingDao().add(this.site, this.novelName, this.novelUrl);
                } else {
                    MyDatabase.getInstance(getContext()).recentReadingDao().updateTime(recent.id);
                }
            }
			
			return res;
		}
		
	}

	/**
	 * Position 0 is the contents fragment; a position p above 0 shows data item p - 1 and passes
	 * startIndex + p - 1 as its chapter position. Example: with start index 10, position 3 shows
	 * data item 2 as chapter position 12.
	 */
	private static class MyPageAdapter extends MyFragmentStatePagerAdapter<Chapter> {

		String novelName;
		String novelUrl;
		String site;
		boolean isDownload = false;
        Bookmark pendingBookmark = null;

		MyPageAdapter(FragmentManager fm, String site, String novelname, String novelurl, boolean isdl) {
			super(fm, false);
            this.site = site;
			this.novelName = novelname;
			this.novelUrl = novelurl;
			this.isDownload = isdl;
		}
		
		/**
		 * Returning POSITION_UNCHANGED for the contents fragment keeps it from being recreated
		 * when the data changes; chapter fragments follow the base adapter's rule.
		 */
		@Override
		public int getItemPosition(Object object) {
			if (object instanceof WebChaptersFrag){
	            return POSITION_UNCHANGED;
	        }

	        return super.getItemPosition(object);
		}

		@Override
		public Fragment createFragment(int position) {
			Fragment frag;
			if (position == 0) {
				frag = WebChaptersFrag.newInstance(site, novelName, novelUrl, isDownload);
			} else {
				int index = getStartIndex();
				Chapter chapter = getDataItem(position - 1);
				Bundle args = new Bundle();
                args.putString("tw.mivetra.easyreader.extras.EXTRA_SITE", site);
				args.putString("tw.mivetra.easyreader.extras.EXTRA_NAME", novelName);
				args.putString("tw.mivetra.easyreader.extras.EXTRA_URL", novelUrl);
                args.putString("tw.mivetra.easyreader.extras.EXTRA_CHAPTER", JsonUtils.toJson(chapter));
				args.putInt("tw.mivetra.easyreader.extras.EXTRA_CHAPTER_POS", index + (position - 1));
                args.putBoolean("tw.mivetra.easyreader.extras.EXTRA_CHECK_USER_VISIBLE", true);
                // The pending bookmark reaches only the next chapter fragment created and is then
                // cleared.
                if (pendingBookmark != null) {
                    args.putString("tw.mivetra.easyreader.extras.EXTRA_BOOKMARK", pendingBookmark.toJson(true));
                }
                pendingBookmark = null;
				// Reset only after the chapter was serialized above, so this fragment still gets
				// the requested page while later fragments for it start with none.
				chapter.chapterPage = -1;
				frag = new WebNovelFrag();
				frag.setArguments(args);
			}
			
			return frag;
		}

        /**
         * Null is ignored, so it never clears a bookmark already pending.
         */
        public void setPendingBookmark(Bookmark p) {
            if (p == null) {
                return;
            }

            pendingBookmark = p;
        }

    }

    /**
     * Extra keys shared by the create*Intent factories and onCreate; EXTRA_BOOKMARK and EXTRA_NAME
     * are also read back from the bookmark and note results.
     */
    static final String EXTRA_SITE = "tw.mivetra.easyreader.extras.EXTRA_SITE";
    static final String EXTRA_NAME = "tw.mivetra.easyreader.extras.EXTRA_NAME";
    static final String EXTRA_URL = "tw.mivetra.easyreader.extras.EXTRA_URL";
    static final String EXTRA_CHAPTER_URL = "tw.mivetra.easyreader.extras.EXTRA_CHAPTER_URL";
    static final String EXTRA_DEEP_LINK = "tw.mivetra.easyreader.extras.EXTRA_DEEP_LINK";
    static final String EXTRA_FROM_LIST = "tw.mivetra.easyreader.extras.EXTRA_FROM_LIST";
    static final String EXTRA_IS_DOWNLOAD = "tw.mivetra.easyreader.extras.EXTRA_IS_DOWNLOAD";
    static final String EXTRA_BOOKMARK = "tw.mivetra.easyreader.extras.EXTRA_BOOKMARK";


	/**
	 * Set once the favorite reminder was shown so it appears once; it is among the fields the
	 * Icepick helper saves and restores.
	 */
	boolean mShowFavReminder = false;

    /**
     * The chapter url given here outranks the favorite's last chapter in onLoadFinished, and the
     * deep-link flag suppresses the favorite reminder.
     */
    public static Intent createDeepLinkIntent(Context packageContext, String site, String name, String url, String chapterUrl) {
        Intent intent = new Intent(packageContext, WebNovelActivity.class);
        intent.putExtra(EXTRA_SITE, site);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_CHAPTER_URL, chapterUrl);
        intent.putExtra(EXTRA_DEEP_LINK, true);
        return intent;
    }

    /**
     * Download mode locks pager swiping and leaves click counts, the recent list and read-log
     * marks alone.
     */
    public static Intent createDownloadIntent(Context packageContext, String site, String name, String url, boolean isDownload) {
		Intent intent = new Intent(packageContext, WebNovelActivity.class);
        intent.putExtra(EXTRA_SITE, site);
		intent.putExtra(EXTRA_NAME, name);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_IS_DOWNLOAD, isDownload);
		return intent;
	}

	/**
	 * The only factory that passes the author, which addToFavorites stores.
	 */
	public static Intent createNovelIntent(Context packageContext, Novel novel) {
		Intent intent = new Intent(packageContext, WebNovelActivity.class);
		intent.putExtra(EXTRA_SITE, novel.host);
		intent.putExtra(EXTRA_NAME, novel.name);
		intent.putExtra(EXTRA_URL, novel.url);
		intent.putExtra("tw.mivetra.easyreader.extras.AUTHOR", novel.author);
		intent.putExtra(EXTRA_FROM_LIST, true);
		return intent;
	}

    /**
     * The bookmark travels as JSON; onCreate parses it, and it outranks both the favorite and a
     * deep-link chapter when choosing where to open.
     */
    public static Intent createBookmarkIntent(Context packageContext, Bookmark bookmark) {
        Intent intent = new Intent(packageContext, WebNovelActivity.class);
        intent.putExtra(EXTRA_SITE, bookmark.host);
        intent.putExtra(EXTRA_NAME, bookmark.name);
        intent.putExtra(EXTRA_URL, bookmark.url);
        intent.putExtra(EXTRA_BOOKMARK, bookmark.toJson(true));
        return intent;
    }

    private ActivityWebNovelBinding binding;

	// the pager adapter
	private MyPageAdapter pageAdapter;

	/**
	 * Pager position last selected, 0 being contents; a value above 0 when chapters arrive counts
	 * as reopening a chapter in onChaptersUpdated, which then resets it to 0.
	 */
	int mPagePos = 0;
	boolean mJumptoFav = false;

	/**
	 * True until the first onChaptersUpdated, so auto-opening the last chapter can only happen for
	 * the first chapter list.
	 */
	boolean mInit = true;

	// current chapter url
	String mLastChapterURL = null;
	/**
	 * Page inside the current chapter; -1 means none, and buildUrl treats -1 and 1 alike as the
	 * plain chapter url.
	 */
	int mChapterPage = -1;

	/**
	 * Message 1 builds the pager once the loader has finished; message 2 syncs bookmarks and is
	 * posted with a delay by scheduleSync.
	 */
	private final Handler handler = new Handler(this::handleMessage);

	/**
	 * registerForActivityResult must run before the activity starts, which field initialization
	 * guarantees.
	 */
	private final ActivityResultLauncher<Intent> bookmarkLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onBookmarkResult);

	private final ActivityResultLauncher<Intent> noteLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onNameEdited);

    /**
     * A bookmark picked in BookmarksActivity is kept in the bookmark field. With chapters loaded
     * its chapter opens at once and setupPager hands the bookmark to that chapter's fragment;
     * otherwise it waits for onChaptersUpdated.
     */
    private void onBookmarkResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();

            String json = data.getStringExtra(EXTRA_BOOKMARK);
            bookmark = Bookmark.get(json);
            if (chapters != null) {
                // reload the bookmarked chapter
                Chapter chapter = new Chapter();
                // use the chapter url from the bookmark
                chapter.url = transformName(bookmark.chapterUrl);
                // The page comes from the raw bookmarked url, before transformName strips its page
                // part.
                chapter.chapterPage = findChapterIndex(bookmark.chapterUrl);
                onChapterSelected(chapter);
            }
        }
    }

    /**
     * The note editor returns the edited name under EXTRA_NAME, and it becomes the title.
     */
    private void onNameEdited(ActivityResult result) {
		if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();

            String json = data.getStringExtra(EXTRA_NAME);
			setTitle(json);
		}
	}

    /**
     * Debounces bookmark syncing: each non-zero count removes a pending message 2 and schedules a
     * new one 500 ms out, so three changes within 500 ms lead to one syncBookmarks call. A null or
     * zero count schedules nothing.
     */
    private void scheduleSync(Integer cnt) {
        if (cnt == null || cnt == 0) {
            return;
        }

        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 500);
    }

    /**
     * A favorite's alias replaces the novel name in the header and hides add-to-favorites; null
     * shows the plain name and offers the item.
     */
    private void onFavoriteLoaded(Favorite favorite) {
        if (favorite == null) {
            showNovelName(novelName);
            UiUtils.setMenuItemVisible(navView.getMenu(), R.id.nav_menu_add_to_fav, true);
        } else {
            showNovelName(favorite.getAlias());
            UiUtils.setMenuItemVisible(navView.getMenu(), R.id.nav_menu_add_to_fav, false);
        }
        this.favorite = favorite;
    }

    /**
     * ViewModelProvider uses the factory only when no WebNovelActivityVM is stored for this
     * activity yet, so later calls get the same instance and the freshly built one goes unused.
     */
    private WebNovelActivityVM getViewModel() {
        WebNovelActivityVM viewmodel = new WebNovelActivityVM(WebNovelActivity.this, novelUrl);
        ViewModelProviderFactory factory = new ViewModelProviderFactory(viewmodel);
        return new ViewModelProvider(this, factory).get(WebNovelActivityVM.class);
    }

    /**
     * Both observers are bound to this activity's lifecycle.
     */
    private void observeViewModel() {
        getViewModel().getBookmarkCount().observe(WebNovelActivity.this, this::scheduleSync);
        getViewModel().getFavorite().observe(WebNovelActivity.this, this::onFavoriteLoaded);
    }

	@Override
	protected boolean isSwipeNavAllowed() {
        // Swipe navigation is off in download mode whatever the preference says.
        return !isDownload && PrefsHelper.getInstance(this).isSwipeNavEnabled();
	}

    protected String getSiteName() {
        return novelName;
    }

    /**
     * The XOR is true only when the mode changes; then the drawer menu is cleared and reinflated,
     * and login items and nav handling are set up again. The chapter-order icon is refreshed on
     * every call in contents mode.
     */
    private void setTocMode(boolean toc) {
        Menu menu = navView.getMenu();

        if (tocMode ^ toc) {
            menu.clear();
            if (toc) {
                getMenuInflater().inflate(R.menu.drawer_web_novel_toc, menu);
                updateAuthorOnlyItem();
            } else {
                getMenuInflater().inflate(R.menu.drawer_web_novel, menu);
            }
            updateLoginMenu();
            setupNavMenu();
        }

        if (toc) {
            updateChapterOrderIcon();
        }

        tocMode = toc;
    }

	/**
	 * Does nothing when the current drawer menu has no author-only item; hides it for sites
	 * without author-only support, otherwise sets its title and icon from the stored per-novel
	 * preference.
	 */
	private void updateAuthorOnlyItem() {
        Menu menu = navView.getMenu();
        MenuItem item = menu.findItem(R.id.nav_menu_author_only);
        if (item == null) {
            return;
        }

        if (!PluginsHelper.getInstance(this).hasAuthorOnly(site)) {
            UiUtils.setMenuItemVisible(menu, R.id.nav_menu_author_only, false);
            return;
        }

        UiUtils.setMenuItemVisible(menu, R.id.nav_menu_author_only, true);
        boolean authoronly = PrefsUtils.isAuthorOnly(this, site, novelUrl);
        if (authoronly) {
            item.setTitle(R.string.nav_menu_author_only);
            item.setIcon(UiUtils.resolveDrawable(this, R.attr.ic_drawer_author_only_24dp));
        } else {
            item.setTitle(R.string.nav_menu_show_all_posts);
            item.setIcon(UiUtils.resolveDrawable(this, R.attr.ic_drawer_all_posts_24dp));
        }
	}

	/**
	 * Sites without login leave both items as the menu defines them.
	 */
	private void updateLoginMenu() {
        if (!PluginsHelper.getInstance(this).hasLogin(site)) {
            return;
        }

        Menu menu = navView.getMenu();
        boolean loggedIn = PluginsHelper.getInstance(this).isLoggedIn(site);
		if (loggedIn) {
			UiUtils.setMenuItemVisible(menu, R.id.nav_menu_login, false);
			UiUtils.setMenuItemVisible(menu, R.id.nav_menu_logout, true);
		} else {
			UiUtils.setMenuItemVisible(menu, R.id.nav_menu_login, true);
			UiUtils.setMenuItemVisible(menu, R.id.nav_menu_logout, false);
		}
	}

	@Override
	protected View createContentView() {
        // The binding is kept because the pager inside it is used throughout the activity.
        binding = ActivityWebNovelBinding.inflate(getLayoutInflater());
		return binding.getRoot();
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

        // BusEventListener is handed to a lifecycle observer here, separate from the activity's
        // own bus registration.
        getLifecycle().addObserver(new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));

        Intent intent = getIntent();
        site = intent.getStringExtra(EXTRA_SITE);
		novelName = intent.getStringExtra(EXTRA_NAME);
		novelUrl = intent.getStringExtra(EXTRA_URL);
		author = intent.getStringExtra("tw.mivetra.easyreader.extras.AUTHOR");
		chapterUrl = intent.getStringExtra(EXTRA_CHAPTER_URL);
        deepLink = intent.getBooleanExtra(EXTRA_DEEP_LINK, false);
		fromList = intent.getBooleanExtra(EXTRA_FROM_LIST, false);
		isDownload = intent.getBooleanExtra(EXTRA_IS_DOWNLOAD, false);
        // The bookmark extra is optional; an empty string counts as none.
        String json = intent.getStringExtra(EXTRA_BOOKMARK);
        if (!TextUtils.isEmpty(json)) {
            bookmark = Bookmark.get(json);
        }

		// tocMode starts true, so this call rebuilds no menu and only refreshes the order icon;
		// the next two calls fill in the dynamic items.
		setTocMode(true);
        updateAuthorOnlyItem();
        updateLoginMenu();

        observeViewModel();

        // set title as site name
        showSiteName(PluginsHelper.getInstance(WebNovelActivity.this).getNovelSiteName(site));

        // Fresh start: the loader decides the chapter to reopen and then builds the pager through
        // message 1. On recreation the pager is built directly and the intent bookmark is dropped,
        // so only a fresh start opens it.
        if (state == null) {
			AppLogger.info(TAG, "Reading... %s", getSiteName());
            getSupportLoaderManager().initLoader(19123, null, this);
        } else {
            bookmark = null;
			setupPager();
		}
	}

	/**
	 * The icon shows the current chapter order; the item is absent outside the contents menu,
	 * which ends the method early.
	 */
	private void updateChapterOrderIcon() {
        Menu menu = navView.getMenu();
        MenuItem item = menu.findItem(R.id.nav_menu_chapters_order);
        if (item == null) {
            return;
        }

        if (PrefsUtils.isChaptersAscending(this)) {
            item.setIcon(UiUtils.resolveDrawable(this, R.attr.ic_drawer_chapters_old_to_new_24dp));
        } else {
            item.setIcon(UiUtils.resolveDrawable(this, R.attr.ic_drawer_chapters_new_to_old_24dp));
        }
    }

    /**
     * Sends the stop-auto-scroll action over the bus as a command for the current page; nothing is
     * sent when createBusCmd finds no chapter at that position.
     */
    private void stopAutoScroll() {
        NovelBusCmd cmd = createBusCmd();
        if (cmd == null) {
            return;
        }
        cmd.action = R.id.nav_menu_stop_auto_scroll;
        BusHelper.getInstance().post(cmd);
    }

    /**
     * Stops auto scroll and TTS first, then rebuilds the pager so it shows position 0, the
     * contents page, and switches the drawer to the contents menu.
     */
    private void jumpToToc() {
        // stop auto scroll before going back to the toc
        stopAutoScroll();
        stopTts(false);

        mPagePos = 0;
        setupPager();
        setTocMode(true);
        refreshToolbar();

        onTocShown();
    }

    @Override
    protected boolean canExitOnBack() {
        // Back on a chapter page returns to the contents when that preference is on. Otherwise a
        // novel that is not a favorite shows the favorite reminder once and blocks that first
        // exit; favorites, deep links, a disabled reminder pref and later presses exit.
        if (!tocMode && PrefsUtils.isBackToToc(this)) {
            jumpToToc();
            return false;
        }

        if (favorite == null) {
            return !showFavReminderIfNeeded();
        }

        return true;
    }

	@Override
	protected void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);

		// Menus are refreshed only when the screen becomes visible, since login state may have
		// changed elsewhere.
		if (!visible) {
			return;
		}
		
		updateLoginMenu();
        if (tocMode) {
            updateAuthorOnlyItem();
        }

		if (isDownload) {
            binding.content.viewPager.setScrollEnabled(false);
			setDownloadMode(true);
		}
	}

	/**
	 * Runs on NovelApp's executor from the drawer item; the author is the one from the list
	 * intent, null for other launches.
	 */
	private void addToFavorites() {
        MyDatabase.getInstance(this).favoriteDao().addFavorite(this, site, novelName, novelUrl, author);
	}

    @Override
    protected void bindTtsService(TTSService service) {
        // The whole chapter list goes to the TTS service; it is null if chapters have not arrived
        // yet.
        service.setNovel(getSiteName(), novelUrl, site, chapters);
    }

    @Override
    protected void onNavHelpEvent(NavHelpEvent event) {
        // A help event asking for the contents is handled here; any other goes to the base class.
        if (event.toToc) {
            jumpToToc();
            return;
        }

        super.onNavHelpEvent(event);
    }

    /**
     * Leaving a chapter page saves its chapter as last read, favorites are synced, and when dirty
     * the novel's file counts are recounted in the background. The bus registration from onResume
     * is undone here.
     */
    @Override
	protected void onPause() {
		super.onPause();
        int position = binding.content.viewPager.getCurrentItem();
        if (position > 0) {
            updateLastChapter(position);
        }
		if (isFavorite()) {
			SyncAgent.getInstance(this).syncFavorites();
		}
        if (dirty) {
            String dir = PrefsHelper.getInstance(this).getDownloadDir();
            String rootDir = IOUtils.getNovelDir(this, dir, site, novelName, novelUrl);
            NovelApp.runInBackground(new UpdateDLandTmpCountRunnable(this, rootDir));
        }

        BusHelper.getInstance().unregister(this);
	}

	@Override
	protected void onResume() {
        BusHelper.getInstance().register(this);
		super.onResume();
	}

	/**
	 * While finishing, returns false and ignores the message, so no pager is built and no sync
	 * runs. Message 1 also calls onPagerReady after the pager exists.
	 */
	private boolean handleMessage(Message msg) {
        if (isFinishing()) {
            return false;
        }

        if (msg.what == 1) {
            setupPager();
            onPagerReady();
        } else if (msg.what == 2) {
            SyncAgent.getInstance(this).syncBookmarks();
        }
		
		return true;
	}

	@Override
	public void onChapterSelected(Chapter chapter) {
		// A chapter not found in the list is logged and the pager starts from index 0; a found one
		// gets the requested page copied onto the listed instance.
		int position = chapters.indexOf(chapter);
		if (position < 0) {
			AppLogger.warn(TAG, "chapter pos is -1, novelurl: %s, chapterurl: %s", this.novelUrl, chapter.url);
			position = 0;
		} else {
			chapters.get(position).chapterPage = chapter.chapterPage;
		}

        // This url, with its page, becomes the current chapter url used by getNovelUrl and for
        // last-chapter saving.
        mChapterPage = chapter.chapterPage;
		mLastChapterURL = buildUrl(chapter.url, mChapterPage);
		// A fresh adapter starts at the chosen index with five chapters loaded, and position 1,
		// the chosen chapter, is shown.
		setupPager();
		pageAdapter.setStartIndex(position);
        pageAdapter.setData(chapters);
        pageAdapter.loadMore(5);
		binding.content.viewPager.setCurrentItem(1);
	}

	/*
	 * View pager listeners 
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// The drawer switches to the contents menu on page 0 and to the chapter menu on any other
		// page.
		setTocMode(position == 0);
		
		if (position == 0) {
			// toc
			onTocShown();
            stopTts(true);
		} else {
			// update the last read chapter
			updateLastChapter(position);
			// preloaded chapters < 2
			if (pageAdapter.getDataCount() - (position - 1) < 2) {
				pageAdapter.loadMore(5);
			}

            setImmersive(false);
		}

		// The page resets to -1 so a new chapter starts with none until onPageChanged reports one.
		mPagePos = position;
        mChapterPage = -1;
        onReadingPageChanged();
		refreshToolbar();
	}
	
	/**
	 * Groups and items without url are skipped. Only favorites are written, and only when the
	 * built url differs from the stored one, so reselecting the same chapter repeats no write; the
	 * in-memory favorite is updated either way.
	 */
	private void updateLastChapter(int position) {
		
		Chapter chapter = pageAdapter.getDataItem(position - 1);
		if (chapter == null || chapter.url == null || chapter.isGroup) {
			return;
		}

        mLastChapterURL = buildUrl(chapter.url, mChapterPage);
		if (favorite == null) {
			return;
		}
		
		boolean changed = (favorite.lastChapterUrl == null || !favorite.lastChapterUrl.equals(mLastChapterURL));
		favorite.lastChapterName = chapter.name;
        favorite.lastChapterUrl = mLastChapterURL;
		if (changed) {
			NovelApp.runInBackground(new LogLastChapterJob(this, novelUrl, favorite.lastChapterName, favorite.lastChapterUrl));
		}
		
		AppLogger.debug(TAG, "%s - Reading %s (%s), Update: %s", novelName, favorite.lastChapterName, favorite.lastChapterUrl, changed);
	}

	@Override
	public boolean hasChapter(String url) {
		// Looks up a group entry with this url; the group has chapters when the entry after it is
		// not a group. Example with [G1, c1, c2, G2]: G1 gives index 1, c1, so true; G2 gives 4,
		// equal to the size, so false; an unknown url gives -1 + 1 = 0, so false.
		Chapter chapterSelected = new Chapter();
		chapterSelected.isGroup = true;
		chapterSelected.url = url;
		int pos = chapters.indexOf(chapterSelected);
		int len = chapters.size();
		// the group has chapters when the next entry is not a group
		pos += 1;
		if (pos > 0 && pos < len) {
			return !chapters.get(pos).isGroup;
		}
		
		return false;
	}

	/*
	 * WebChapters Fragment Listeners
	 */
	@Override
	public void onChaptersLoaded(List<Chapter> chapters) {
		// Kept for onProgressUpdated; it is separate from chapters, which the pager uses.
		chapterList = chapters;
	}

	@Override
	public List<Chapter> getChapters() {
		return chapters;
	}

	private boolean isFavorite() {
		return favorite != null;
	}

	@Override
	public void onChaptersUpdated(List<Chapter> chapters) {
        // Clears the loading flag set in onLoadFinished, which re-enables the author-only toggle
        // even when no list came back.
        loading = false;
		if (chapters == null) {
			return;
		}
		
		// mInit is consumed here so only the first list can auto-open the last chapter.
		boolean init = mInit;
		mInit = false;

        this.chapters = chapters;

		// Find scrollTo chapter
		Chapter scrollToChapter = null;
        // Target chapter: a pending bookmark's chapter if it has a url, else getNovelUrl, the
        // current chapter url or the favorite's last chapter.
        String scrollToChapterUrl = getNovelUrl();
		boolean isbookmark = false;
        if (bookmark != null && !TextUtils.isEmpty(bookmark.chapterUrl)) {
            scrollToChapter = new Chapter();
            // use the chapter url from the bookmark
            scrollToChapter.url = bookmark.chapterUrl;
            isbookmark = true;
        } else if (!TextUtils.isEmpty(scrollToChapterUrl)) {
            scrollToChapter = new Chapter();
            scrollToChapter.url = scrollToChapterUrl;
        }

		if (scrollToChapter != null) {
            // The target url loses its page part before matching; a match swaps in the listed
            // instance and, for favorites and bookmarks, sets the page from mChapterPage. No match
            // means no jump.
            scrollToChapter.url = transformName(scrollToChapter.url);
            int pos = this.chapters.indexOf(scrollToChapter);
            if (pos >= 0) {
                // use the chapter instance from the list
                scrollToChapter = this.chapters.get(pos);

                if (isFavorite() || isbookmark) {
                    scrollToChapter.chapterPage = mChapterPage;
                }
            } else {
                scrollToChapter = null;
            }
		}


		// The site plugin's cookies are applied to the first chapter url, built with its page.
		if (!chapters.isEmpty()) {
		    for (Chapter ch : chapters) {
                if (ch.url != null) {
                    CookieHelper.setCookies(buildUrl(ch.url, ch.chapterPage), PluginsHelper.getInstance(this).getCookies(site));
                    break;
                }
            }
        }

		String name = scrollToChapter == null ? "None" : scrollToChapter.name;
		AppLogger.debug(TAG, "%s chapter loaded/%s. isFav: %s, isBookmark: %s, jump to %s/%s.", novelName, chapters.size(), isFavorite(), isbookmark, name, mChapterPage);

		// Jump rules: with mPagePos above 0 or a bookmark the target opens. With neither, it opens
		// only when mJumptoFav is false, this is the first list, auto-open is on and not in
		// download mode. Example: first list, no bookmark, mPagePos 0, auto-open on gives a jump.
		// Both saved values are reset so only this update uses them.
		boolean posGtZero = mPagePos > 0;
		boolean jumopFav = posGtZero || mJumptoFav;
		mPagePos = 0;
		mJumptoFav = false;

		boolean jumpedToChapter = false;
		boolean bookmarkMode = posGtZero || isbookmark;
		if ((bookmarkMode || !jumopFav) 
				&& (posGtZero || (isbookmark || (init && PrefsHelper.getInstance(this).isAutoOpenLastChapter() && !isDownload)))
				&& scrollToChapter != null) {
			jumpedToChapter = true;
			onChapterSelected(scrollToChapter);
		}
		
		// Without a jump the contents page just receives the new list.
		if (!jumpedToChapter) {
			pageAdapter.setData(chapters);
		}

	}

    @Override
	public int findChapterIndex(String chapterurl) {
        // Empty url gives page 1. Paged content asks the plugin; fake-page sites read weakpage, so
        // a.html?weakpage=4 gives 4; anything else gives 1.
        String page = null;
        if (chapterurl == null || chapterurl.trim().length() == 0) {
            return 1;
        }

        if (PluginsHelper.getInstance(this).contentHasPages(site, chapterurl)) {
            return PluginsHelper.getInstance(this).getContentURLPageIdx(site, chapterurl);
        }

        if (PluginsHelper.getInstance(this).contentHasFakePages(site)) {
            Uri uri = Uri.parse(chapterurl);
            page = uri.getQueryParameter("weakpage");
            if (page != null) {
                return Integer.parseInt(page);
            }
        }

        return 1;
    }

    @Override
    public String buildUrl(String url, int page) {
        // Paged content asks the plugin for the page url. Otherwise pages -1 and 1 give
        // transformName's plain url, and other pages on fake-page sites set weakpage: page 3 on
        // a.html gives a.html?weakpage=3, on a.html?x=1 gives a.html?x=1&weakpage=3, and an
        // existing weakpage=2 becomes weakpage=3. Scheme and host are then aligned with the input
        // url.
        if (url == null) {
            return null;
        }

        String result;
        if (PluginsHelper.getInstance(this).contentHasPages(site, url)) {
            result = PluginsHelper.getInstance(this).getContentURLFromPageIdx(site, url, page);
        } else if (page != -1 && page != 1) {
            if (PluginsHelper.getInstance(this).contentHasFakePages(site)) {
                if (url.contains("weakpage")) {
                    result = url.replaceAll("weakpage=\\d+", "weakpage=" + page);
                } else if (url.contains("?")) {
                    result = url + "&weakpage=" + page;
                } else {
                    result = url + "?weakpage=" + page;
                }
            } else {
                result = url;
            }
        } else {
            result = transformName(url);
        }
        return matchSchemeAndHost(result, url);
    }

    @Override
    public String transformName(String url) {
        // Paged content has its page removed by the plugin, then scheme and host aligned with the
        // input; fake-page sites lose ?weakpage=N or &weakpage=N, so a.html?x=1&weakpage=3 becomes
        // a.html?x=1.
        if (url == null) {
            return null;
        }

        if (PluginsHelper.getInstance(this).contentHasPages(site, url)) {
            return matchSchemeAndHost(PluginsHelper.getInstance(this).getContentURLWithoutPageIdx(site, url), url);
        }

        return PluginsHelper.getInstance(this).contentSupportFakePages(site) ? url.replaceAll("\\??&?weakpage=\\d+", "") : url;
    }

    // use the scheme and host of the reference url
    private String matchSchemeAndHost(String url, String refUrl) {
        Uri refUri = Uri.parse(refUrl);
        String scheme = refUri.getScheme();
        String host = refUri.getHost();
        Uri uri = Uri.parse(url);
        String urlScheme = uri.getScheme();
        String urlHost = uri.getHost();
        if (scheme != null && urlScheme != null) {
            url = url.replace(urlScheme + "://", scheme + "://");
        }
        return urlHost != null && host != null ? url.replace(urlHost, host) : url;
    }

    @Override
    protected void onNavItemSelected(int id) {
        // -1 means no item. Items handled here return early; the rest go to the base class.
        if (id == -1) {
            return;
        }

        if (id == R.id.nav_menu_chapters_order) {
            PrefsUtils.setChaptersAscending(this, !PrefsUtils.isChaptersAscending(this));
            updateChapterOrderIcon();
            return;
        }

        if (id == R.id.nav_menu_login) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra(EXTRA_SITE, site);
            startActivity(intent);
            return;
        }

        if (id == R.id.nav_menu_logout) {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(EVENT_LOGOUT);
            builder.setMessage(getString(R.string.msg_logout));
            ConfirmDialog.newInstance(builder.build()).show(getSupportFragmentManager());
            return;
        }

        if (id == R.id.nav_menu_add_to_fav) {
            // Adding runs off the main thread and the toast shows without waiting for it.
            NovelApp.getExecutor().execute(WebNovelActivity.this::addToFavorites);
            UiUtils.showToast(this, R.string.msg_fav_selected_items);
            return;
        }

        if (id == R.id.nav_menu_note) {
            noteLauncher.launch(EditNoteActivity.createIntent(this, site, novelName, novelUrl, true));
            return;
        }

        if (id == R.id.nav_menu_all_bookmarks) {
            bookmarkLauncher.launch(BookmarksActivity.createIntent(this, site, novelName, novelUrl, null, true));
            return;
        }

        if (id == R.id.nav_menu_author_only) {
            // Ignored while the loading flag is set; otherwise the stored per-novel preference is
            // flipped and the item redrawn.
            if (loading) {
                return;
            }

            boolean authoronly = PrefsUtils.isAuthorOnly(this, site, novelUrl);
            PrefsUtils.setAuthorOnly(this, site, novelUrl, !authoronly);

            updateAuthorOnlyItem();
            return;
        }

        // These act on the shown page, so they go over the bus as a command for the current
        // chapter or contents page; no chapter there means nothing is sent.
        if (id == R.id.nav_menu_add_bookmark
                || id == R.id.nav_menu_open_in_browser) {
            NovelBusCmd cmd = createBusCmd();
            if (cmd == null) {
                return;
            }
            cmd.action = id;
            BusHelper.getInstance().post(cmd);
            return;
        }

        if (id == R.id.nav_menu_feedback) {
            sendFeedback();
            return;
        }

        if (id == R.id.nav_menu_jump_to_toc) {
            jumpToToc();
            return;
        }

        super.onNavItemSelected(id);
    }

    private boolean showFavReminderIfNeeded() {
        // Shows only when the pref is on, the screen was not deep linked and it was not shown
        // before; returning true tells canExitOnBack to block this exit.
        if (PrefsHelper.getInstance(this).isFavReminderEnabled() && !isDeepLink() && !mShowFavReminder) {
            ReminderDialog.newInstance(getString(R.string.msg_fav_reminder)).show(getSupportFragmentManager());
            mShowFavReminder = true;
            return true;
        }

        return false;
    }

	private void sendFeedback() {
		// Body lists app and plugin database versions, OS level, some prefs, favorite state and
		// the novel, plus the current chapter when a chapter page is showing.
		PluginsHelper.GetVersionResult res = PluginsHelper.getInstance(this).getVersion();
		String devicePref = PrefsUtils.getDevicePref(this);
		String tocPref = PrefsUtils.getTocPref(this);
		String subject = "Feedback - " + getString(R.string.app_name);
		StringBuilder sb = new StringBuilder();
		sb.append("Ver: ").append(AppUtils.getVersionName(this)).append(" (").append(AppUtils.getVersionCode(this)).append(")\n")
				.append("Database: ").append(res.msg).append("(err:").append(res.err).append(")\n")
				.append("Android: ").append(Build.VERSION.RELEASE).append("\n")
				.append("SDK: ").append(Build.VERSION.SDK_INT).append("\n")
				.append("Extra: H:").append(PrefsHelper.getInstance(this).getHardwareAccel()).append("/A:").append(devicePref).append("/T:").append(tocPref).append("\n")
				.append("IsFav: ").append(isFavorite()).append("\n")
				.append(novelName).append(" - ").append(novelUrl).append("\n");
		if (mPagePos > 0) {
			Chapter chapter = pageAdapter.getDataItem(mPagePos - 1);
			if (chapter != null) {
				sb.append(chapter.name);
				if (chapter.url != null) {
					sb.append(" - ").append(transformName(chapter.url));
				}
				sb.append("\n");
			}
		}
		AppUtils.sendFeedback(this, subject, sb.append("\n\n").toString());
	}

	@Subscribe
	public void onEvent(CCChapterTaskFragment.Result event) {
		// A CCChapterTaskFragment result with a positive count marks the novel dirty so onPause
		// recounts its files.
		if (event.getCount() > 0) {
			dirty = true;
		}
	}

    @Subscribe
    public void onBusEvent(DLQueue queue) {
        // A finished download with a file fills slot 0 of the listed chapter with that url, only
        // while the pager is past position 1.
        if (binding.content.viewPager.getCurrentItem() > 1 && chapters != null && queue.isDone() && queue.filePath != null) {
            Chapter chapter = new Chapter();
            chapter.url = queue.chapterUrl;
            int pos = chapters.indexOf(chapter);
            if (pos < 0) {
                return;
            }

            Chapter item = chapters.get(pos);
            if (item == null) {
                return;
            }
            item.foFile[0] = new FileObj(this, queue.filePath);
        }
    }

    @Subscribe
    public void onBusEvent(Chapter chapter) {
        // The list is read once into a local for the null check and lookup.
        List<Chapter> list = chapters;
        if (list == null) {
            return;
        }

        if (chapter.url == null) {
            return;
        }

        int pos = list.indexOf(chapter);
        if (pos < 0) {
            return;
        }

        Chapter item = chapters.get(pos);
        if (item == null) {
            return;
        }

        // At position 1 or less the chapter only marks the novel dirty for onPause; further in,
        // the sender's slot 0 file goes into the listed chapter's slot 5.
        if (binding.content.viewPager.getCurrentItem() <= 1) {
            dirty = true;
        } else {
            item.foFile[5] = chapter.foFile[0];
        }
    }

    @Subscribe
    public void onBusEvent(HashMap<String, Chapter> map) {
        // Merges ChaptersCheckCachedJob results into the live list, only while the pager is past
        // position 1.
        if (binding.content.viewPager.getCurrentItem() > 1 && chapters != null) {
            for (Chapter chapter : map.values()) {
                // cidx was taken from chapterList: an index at or past the end is skipped, a
                // negative one is looked up by indexOf, and the equals check confirms the entry in
                // chapters is the same chapter.
                if (chapter.cidx >= chapters.size()) {
                    continue;
                }

                if (chapter.cidx < 0) {
                    chapter.cidx = chapters.indexOf(chapter);
                }

                int cidx = chapter.cidx;
                if (cidx < 0) {
                    continue;
                }

                Chapter item = chapters.get(cidx);
                if (!chapter.equals(item)) {
                    continue;
                }

                // hasLog is copied only onto items whose own value is not negative, so a negative
                // mark stays.
                if (item.hasLog >= 0) {
                    item.hasLog = chapter.hasLog;
                }
                item.setKeys(chapter);
            }
        }
    }

    /**
     * dirty means this novel's files changed and onPause should recount them; loading is set by
     * onLoadFinished() and cleared by onChaptersUpdated, and blocks the author-only toggle.
     */
    private boolean dirty = false;
	private boolean loading = false;

	@Override
	public void onLoadStarted() {
		super.onLoadStarted();
		// Swiping is locked at load start only when the lock-on-load preference is on.
		if (PrefsHelper.getInstance(this).isLockPagerOnLoad()) {
            binding.content.viewPager.setScrollEnabled(false);
		}
	}

	@Override
	public void onLoadFinished() {
		// Unlike onLoadStarted, this locks the pager whatever the preference and sets loading.
		loading = true;
		binding.content.viewPager.setScrollEnabled(false);
	}

	@Override
	public boolean canLoadMore() {
		// More chapters are loaded only while the contents page is selected.
		return mPagePos == 0;
	}

	@Override
	public void onProgressUpdated(int start, int end) {
		if (chapterList == null || chapterList.isEmpty()) {
			return;
		}

		// Both ends are clamped into the list: with 10 chapters, start -3 and end 15 become 0 and
		// 9; an end below start checks nothing.
		if (start < 0) {
			start = 0;
		} else if  (start >= chapterList.size()) {
			start = chapterList.size() - 1;
		}
		if (end < 0) {
			end = 0;
		} else if  (end >= chapterList.size()) {
			end = chapterList.size() - 1;
		}
		if (end < start) {
			return;
		}

		// Copies are checked so the background job sets fields on its own objects, not on listed
		// chapters; cidx records each copy's index in chapterList, and entries without url are
		// skipped.
		List<Chapter> checkList = new ArrayList<>(end - start + 1);
		while (start <= end) {
            Chapter item = chapterList.get(start);
			if (item.url != null) {
                Chapter chapter = new Chapter();
                chapter.name = item.name;
                chapter.url = item.url;
                chapter.hasLog = item.hasLog;
                chapter.setKeys(item);
                chapter.cidx = start;
                chapter.isGroup = item.isGroup;
                checkList.add(chapter);
			}
			start++;
		}

		if (!checkList.isEmpty()) {
			NovelApp.runInBackground(new ChaptersCheckCachedJob(WebNovelActivity.this, isDownload, site, novelName, novelUrl, checkList));
		}
	}

	@Override
	public void onCanceled() {
        // Reached when a chapter ends. Example: start index 10 and pager position 3 give chapter
        // index 12; with 13 chapters that is the last one, so TTS and auto scroll stop, otherwise
        // the pager moves to position 4.
        int current = binding.content.viewPager.getCurrentItem();
        int pos = toChapterIndex(current);
        // last chapter reached
        if (pos + 1 == chapters.size()) {
            if (PrefsUtils.isTtsLogEnabled(this)) {
                AppLogger.info(TAG, "stop tts due to last chapter");
            }
            onTtsStateChanged(NovelApp.isTtsRunning());
            stopAutoScroll();
			stopTts(true);
        } else {
            binding.content.viewPager.setCurrentItem(current + 1);
        }
	}

    @Override
	public void onSupportActionModeStarted(ActionMode mode) {
		super.onSupportActionModeStarted(mode);
        // Swiping is locked during text selection and set back from the preference when it ends.
        binding.content.viewPager.setScrollEnabled(false);
	}

	@Override
	public void onSupportActionModeFinished(ActionMode mode) {
		super.onSupportActionModeFinished(mode);
        binding.content.viewPager.setScrollEnabled(PrefsUtils.isPagerSwipeEnabled(this));
	}

    @Override
	protected NovelBusCmd createBusCmd() {
        NovelBusCmd event = new NovelBusCmd();
		int position = binding.content.viewPager.getCurrentItem();
		// Position 0 gives a contents command with no chapter url; a chapter position with no data
		// item returns null, and callers then send nothing.
		if (position == 0) {
			// menu for TOC
			event.isToc = true;
			event.chapterUrl = null;
		} else {
			// menu for chapter content
			Chapter chapter = pageAdapter.getDataItem(position - 1);
			if (chapter == null) {
				return null;
			}

			event.isToc = false;
			event.chapterUrl = chapter.url;
		}
		return event;
	}

	@Override
	public String getNovelUrl() {
        // The current chapter url wins over the favorite's last chapter; null when neither exists.
        if (mLastChapterURL != null) {
            return mLastChapterURL;
        }

        if (favorite != null) {
            return favorite.lastChapterUrl;
        }

        return null;
	}

	@Override
	public void onNovelContentChanged() {
		super.onNovelContentChanged();

        // Changed content marks the novel dirty for onPause, and the pager is locked again if a
        // load is running and the preference asks for it.
        dirty = true;
        if (isLoading() && PrefsHelper.getInstance(this).isLockPagerOnLoad()) {
            binding.content.viewPager.setScrollEnabled(false);
        }
	}

	@Override
	public void onNovelInfo(String chapterurl, String chapterurl2) {
		// Marks the listed chapter read when logging is on, trying chapterurl first and
		// chapterurl2 when that is not found; nothing happens if neither matches or both are
		// empty.
		int loglevel = PrefsUtils.getReadLogLevel(this);
		if (loglevel == 0) {
			return;
		}

        if (TextUtils.isEmpty(chapterurl) && TextUtils.isEmpty(chapterurl2)) {
            return;
        }

        Chapter ch = new Chapter();
        ch.url = chapterurl;
		int pos = chapters.indexOf(ch);
        if (pos < 0) {
            ch.url = chapterurl2;
            pos = chapters.indexOf(ch);
            if (pos < 0) {
                return;
            }
        }

        Chapter chapter = chapters.get(pos);
		chapter.hasLog = 1;
	}

    @Override
    public void onScrollReenabled() {
        super.onScrollReenabled();
        binding.content.viewPager.setScrollEnabled(PrefsUtils.isPagerSwipeEnabled(this));
    }

    private int toChapterIndex(int pos) {
        // Maps a pager position to a chapter-list index; position 0, the contents page, gives
        // start index - 1.
        return pageAdapter.getStartIndex() + pos - 1;
    }

    @Override
    protected void onTtsEvent(TTSService.TTSServiceEvent event) {
        // A finished chapter advances the same way onCanceled does; paragraph changes are dropped
        // and other events go to the base class.
        if (event.chapterFinished) {
            onCanceled();
            return;
        }

        // do nothing at the moment
        if (event.paragraphChanged) {
            return;
        }

        super.onTtsEvent(event);
    }

    @Override
    public void onTtsStateChanged(boolean visible) {
        super.onTtsStateChanged(visible);
        binding.content.viewPager.setScrollEnabled(PrefsUtils.isPagerSwipeEnabled(this));
    }

    @Override
    public void onPageChanged(int position) {
        // Records the page inside the current chapter for url building.
        mChapterPage = position;
    }

    @Override
    protected boolean isDeepLink() {
        return deepLink;
    }

    private void setupPager() {
        // Old listeners are cleared before a fresh adapter is attached so this activity is not
        // registered twice. One page is kept on each side, and the pending bookmark passes on only
        // once chapters exist.
        binding.content.viewPager.clearOnPageChangeListeners();
        pageAdapter = new MyPageAdapter(getSupportFragmentManager(), site, novelName, novelUrl, isDownload);
        if (chapters != null) {
            pageAdapter.setPendingBookmark(bookmark);
            bookmark = null;
        }
        binding.content.viewPager.setAdapter(pageAdapter);
        binding.content.viewPager.setOffscreenPageLimit(1);

        binding.content.viewPager.addOnPageChangeListener(WebNovelActivity.this);

        binding.content.viewPager.setScrollEnabled(PrefsUtils.isPagerSwipeEnabled(this));

        if (isDownload) {
            binding.content.viewPager.setScrollEnabled(false);
            setDownloadMode(true);
        }
    }

    @Override
    public Loader<Favorite> onCreateLoader(int i, Bundle bundle) {
        // The loader receives the launch values read in onCreate.
        return new FavDataLoader(this, site, novelName, novelUrl, isDownload);
    }

    @Override
    public void onLoadFinished(Loader<Favorite> loader, Favorite favorite) {
        // Destroyed at once so it does not deliver again. Priority: favorite's last chapter, then
        // a deep-link chapter with no page, then a bookmark; the pager is built through message 1
        // afterwards.
        getSupportLoaderManager().destroyLoader(loader.getId());
        if (favorite != null) {
            mLastChapterURL = favorite.lastChapterUrl;
            mChapterPage = findChapterIndex(mLastChapterURL);
        }

        if (chapterUrl != null) {
            mLastChapterURL = chapterUrl;
            mChapterPage = -1;
        }

        // reset chapter url if set
        chapterUrl = null;

        if (bookmark != null) {
            mLastChapterURL = bookmark.chapterUrl;
            mChapterPage = findChapterIndex(mLastChapterURL);
        }

        handler.sendEmptyMessage(1);
    }

    @Override
    public void onLoaderReset(Loader<Favorite> loader) {

    }
}
