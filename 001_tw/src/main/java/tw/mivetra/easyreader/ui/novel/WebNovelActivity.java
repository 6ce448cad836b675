/*
 * Shows one web novel in a ViewPager whose first page lists the chapters and whose later pages
 * each hold one chapter fragment, taken from a window of the chapter list that starts at the
 * adapter's offset. onCreate reads the site, name, url, mode and a pending bookmark from the
 * intent, then wires the view model, the event bus and the pager. openLastChapter jumps to a
 * bookmark's chapter or to the chapter last read, but only once both the chapter list (given
 * through setChapters and announced by addChapters) and that chapter url are known. Chapter
 * fragments report page, scroll and loading changes through the listener methods. The page they
 * report is kept in the view model, so that onPageSelected and onPause can build the url of the
 * exact page being read.
 */
package tw.mivetra.easyreader.ui.novel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.data.Bookmark;
import tw.mivetra.easyreader.data.BookmarkData;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.ActivityWebNovelBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.service.TTSService;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.login.LoginActivity;
import tw.mivetra.easyreader.ui.mynovels.BookmarkEditDialog;
import tw.mivetra.easyreader.ui.mynovels.BookmarksActivity;
import tw.mivetra.easyreader.ui.mynovels.NoteEditActivity;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

/**
 * Web novel reader. Page 0 of the pager is the table of contents; page p shows chapter
 * offset+p-1 of the chapter list.
 */
public class WebNovelActivity extends NovelAdActivity<WebNovelActVM, ActivityWebNovelBinding>
        implements OnWebNovelListener, NovelContentObserver, ViewPager.OnPageChangeListener {

    /**
     * Besides the intent, EXTRA_SITE, EXTRA_NAME, EXTRA_URL and EXTRA_BOOKMARK are reused as
     * argument keys for the chapter fragments built in PageAdapter.getItem.
     */
    static final String EXTRA_SITE = "tw.mivetra.easyreader.args.EXTRA_SITE";
    static final String EXTRA_NAME = "tw.mivetra.easyreader.args.EXTRA_NAME";
    static final String EXTRA_URL = "tw.mivetra.easyreader.args.EXTRA_URL";
    static final String EXTRA_DEEP_LINK = "tw.mivetra.easyreader.args.EXTRA_DEEP_LINK";
    static final String EXTRA_IS_DOWNLOAD = "tw.mivetra.easyreader.args.EXTRA_IS_DOWNLOAD";
    static final String EXTRA_BOOKMARK = "tw.mivetra.easyreader.args.EXTRA_BOOKMARK";

    /**
     * Every other factory builds on this one; it leaves the download flag and bookmark unset, so
     * onCreate reads them as false and null.
     */
    public static Intent newIntent(Context ctx, String host, String name, String url, boolean deepLink) {
        Intent intent = new Intent(ctx, WebNovelActivity.class);
        intent.putExtra(EXTRA_SITE, host);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_DEEP_LINK, deepLink);
        return intent;
    }

    /**
     * Opens the novel in download mode when isDownload is set: its chapters come from the
     * download folder.
     */
    public static Intent createIntent(Context ctx, String host, String name, String url, boolean isDownload) {
        // Deep link is always false for a download-mode intent.
        Intent intent = newIntent(ctx, host, name, url, false);
        intent.putExtra(EXTRA_IS_DOWNLOAD, isDownload);
        return intent;
    }

    public static Intent newNovelIntent(Context ctx, String host, String name, String url, boolean deepLink) {
        return newIntent(ctx, host, name, url, deepLink);
    }

    public static Intent newIntentForNovel(Context ctx, Novel novel) {
        return newIntent(ctx, novel.host, novel.name, novel.url, false);
    }

    public static Intent newBookmarkIntent(Context ctx, BookmarkData bookmark) {
        Intent intent = newIntent(ctx, bookmark.host, bookmark.name, bookmark.url, false);
        // The bookmark travels as a JSON string and is parsed again through Bookmark.get in
        // onCreate.
        intent.putExtra(EXTRA_BOOKMARK, bookmark.toJson(true));
        // NEW_TASK lets this intent be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private String site;
    private String novelName;
    private String novelUrl;
    private boolean deepLink;
    private boolean isDownload;
    /**
     * Pending bookmark, read only on a fresh start and cleared once the first chapter fragment has
     * taken it.
     */
    private String bookmarkJson;

    private static final String EVENT_LOGOUT = "EVENT_LOGOUT";

    /**
     * Raw chapter list, null until setChapters; while null, openLastChapter, onChapterSelected and
     * hasNext do nothing or report no next chapter.
     */
    private List chapters = null;
    /**
     * Set when the view model's event fires; this is one of the two conditions openLastChapter
     * waits for.
     */
    private boolean lastChapterKnown = false;
    private ViewPager viewPager;
    private PageAdapter pageAdapter;

    /**
     * Page 0 is the table of contents; the window of chapters starts at the adapter's offset.
     */
    private class PageAdapter extends MyFragmentStatePagerAdapter<Chapter> {

        PageAdapter() {
            super(getSupportFragmentManager(), false);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return WebChaptersFrag.newInstance(site, novelName, novelUrl, isDownload);
            }
            // Data items count from the window start, while EXTRA_CHAPTER_POS is the index in the
            // full list: with offset 10, page 3 builds data item 2 and passes position 12.
            Chapter chapter = (Chapter) getDataItem(position - 1);
            Bundle args = new Bundle();
            args.putString(EXTRA_SITE, site);
            args.putString(EXTRA_NAME, novelName);
            args.putString(EXTRA_URL, novelUrl);
            args.putString("tw.mivetra.easyreader.args.EXTRA_CHAPTER", JsonUtils.toJson(chapter));
            args.putInt("tw.mivetra.easyreader.args.EXTRA_CHAPTER_POS", getOffset() + position - 1);
            args.putBoolean("tw.mivetra.easyreader.args.EXTRA_CHECK_USER_VISIBLE", true);
            // A bookmark goes only to the first chapter page built after the start.
            if (bookmarkJson != null) {
                args.putString(EXTRA_BOOKMARK, bookmarkJson);
                bookmarkJson = null;
            }
            Fragment frag = new WebNovelFrag();
            frag.setArguments(args);
            return frag;
        }
    }

    private WebNovelActVM getViewModel() {
        return obtainViewModel();
    }

    @Override
    protected BaseViewModel createViewModel() {
        return new WebNovelActVM(getApplication(), MyDatabase.getInstance(this), SyncHelper.getInstance(this),
                PrefsHelper.getInstance(this), getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_novel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fields are filled from the intent before super.onCreate, so they are already set
        // while the base class's onCreate runs.
        Intent intent = getIntent();
        site = intent.getStringExtra(EXTRA_SITE);
        novelName = intent.getStringExtra(EXTRA_NAME);
        novelUrl = intent.getStringExtra(EXTRA_URL);
        deepLink = intent.getBooleanExtra(EXTRA_DEEP_LINK, false);
        isDownload = intent.getBooleanExtra(EXTRA_IS_DOWNLOAD, false);
        // A restored activity does not apply the bookmark a second time.
        bookmarkJson = savedInstanceState == null ? intent.getStringExtra(EXTRA_BOOKMARK) : null;

        super.onCreate(savedInstanceState);
        // The title is the site's display name, not the novel name.
        setTitle(PluginsHelper.getInstance(this).getNovelSiteName(site));

        WebNovelActVM vm = getViewModel();
        // The start time is reset on every create, including a restore.
        vm.setBeginToReadTime(TimeUtils.getCurrentTimeMillis());
        // Reading is recorded only on a fresh start and never in download mode.
        if (savedInstanceState == null && !isDownload) {
            vm.recordReadingAsync(site, novelName, novelUrl);
        }
        // a bookmark opens its own chapter instead of the one last read
        if (bookmarkJson != null && Bookmark.get(bookmarkJson) != null) {
            // The bookmark's chapter url replaces the last chapter read, so openLastChapter
            // targets it, and the flag makes openLastChapter open it even when auto-open is off.
            vm.markHasBookmark();
            vm.setLastChapterUrl(Bookmark.get(bookmarkJson).chapterUrl);
        }
        // Whatever the event carries, it marks the last chapter as known; the jump still waits for
        // the chapter list.
        vm.getEvents().observe(this, ignored -> {
            lastChapterKnown = true;
            openLastChapter();
        });
        // The add-to-favourites item stays visible only while no favourite exists for this novel
        // (fav == null).
        vm.getFavoriteLiveData().observe(this, fav -> UiUtils.setMenuItemVisible(navView.getMenu(), R.id.nav_menu_add_to_fav, fav == null));
        getLifecycle().addObserver(new BusEventObserver<>(Lifecycle.Event.ON_CREATE, new BusEventListener()));
        vm.loadLastChapterIfNeeded();

        viewPager = findViewById(R.id.viewpager);
        pageAdapter = new PageAdapter();
        viewPager.setAdapter(pageAdapter);
        // One page on each side of the shown page is kept alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * A command goes to the page shown: its chapter url in label, none on the table of contents.
     */
    @Override
    protected NovelBusCmd createBusCmd() {
        NovelBusCmd cmd = new NovelBusCmd();
        // viewPager is null until the end of onCreate; a command built earlier is treated as one
        // for the table of contents.
        Chapter chapter = viewPager == null ? null : shownChapter();
        cmd.isToc = chapter == null;
        cmd.label = chapter == null ? null : chapter.url;
        return cmd;
    }

    /** The chapter of the page shown; null on the table of contents (page 0). */
    private Chapter shownChapter() {
        int position = viewPager.getCurrentItem();
        // Page 3 shows data item 2 of the window.
        return position > 0 ? (Chapter) pageAdapter.getDataItem(position - 1) : null;
    }

    @Override
    protected void onNavItemAction(int itemId) {
        if (itemId == R.id.nav_menu_add_to_fav) {
            getViewModel().saveFavoriteAsync(site, novelName, novelUrl, null, null);
        } else if (itemId == R.id.nav_menu_add_bookmark || itemId == R.id.nav_menu_open_in_browser) {
            NovelBusCmd cmd = createBusCmd();
            // Action and id both carry the menu item id; the label set by createBusCmd lets the
            // fragment of the shown chapter pick up the command.
            cmd.action = cmd.id = itemId;
            BusHelper.getInstance().post(cmd);
        } else if (itemId == R.id.nav_menu_login) {
            startActivity(LoginActivity.newIntent(this, site));
        } else if (itemId == R.id.nav_menu_logout) {
            // The dialog is tagged EVENT_LOGOUT; its answer comes back through
            // BusEventListener.onEvent(ConfirmDialog.Result).
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(EVENT_LOGOUT);
            builder.setMessage(getString(R.string.msg_logout));
            ConfirmDialog.newInstance(builder.build()).showWithTag(getSupportFragmentManager());
        } else if (itemId == R.id.nav_menu_jump_to_toc) {
            viewPager.setCurrentItem(0);
        } else if (itemId == R.id.nav_menu_chapters_order) {
            // Only the preference is flipped here; the list is not reordered in this method.
            PrefsHelper.getInstance(this).setChaptersSortOldToNew(!PrefsHelper.getInstance(this).isChaptersSortOldToNew());
        } else if (itemId == R.id.nav_menu_all_bookmarks) {
            startActivity(BookmarksActivity.newIntent(this, site, novelName, novelUrl, null, false));
        } else if (itemId == R.id.nav_menu_note) {
            startActivity(NoteEditActivity.newIntent(this, site, novelName, novelUrl, true));
        } else if (itemId == R.id.nav_menu_feedback) {
            Chapter chapter = shownChapter();
            // The chapter line is added only when a chapter page is shown.
            AppUtils.sendFeedbackEmail(this, "Feedback - " + getString(R.string.app_name), "Ver: " + AppUtils.getVersionName(this)
                    + " (" + AppUtils.getVersionCode(this) + ")\n" + novelName + " - " + novelUrl + "\n" + (chapter == null ? "" : chapter.name + " - " + chapter.url + "\n"));
        } else {
            super.onNavItemAction(itemId);
        }
    }

    /**
     * Login and logout show only for a site that has a login, by the state the site reports;
     * author only for a site that has it.
     */
    @Override
    protected void updateMenuState() {
        super.updateMenuState();
        PluginsHelper ph = PluginsHelper.getInstance(this);
        boolean hasLogin = ph.hasLogin(site);
        // isLoggedIn is asked only for a site that has a login.
        boolean loggedIn = hasLogin && ph.isLoggedIn(site);
        UiUtils.setMenuItemVisible(navView.getMenu(), R.id.nav_menu_login, hasLogin && !loggedIn);
        UiUtils.setMenuItemVisible(navView.getMenu(), R.id.nav_menu_logout, loggedIn);
        UiUtils.setMenuItemVisible(navView.getMenu(), R.id.nav_menu_author_only, ph.hasAuthorOnly(site));
    }

    /**
     * The chapter shown becomes a favourite's last chapter (no row changes for another novel).
     */
    @Override
    protected void onPause() {
        super.onPause();
        Chapter chapter = shownChapter();
        // Nothing is saved on the table of contents, in download mode, or before any chapter url
        // is known; the saved url may carry the page part built in getPageUrl.
        if (chapter != null && !isDownload && getViewModel().getLastChapterUrl() != null) {
            getViewModel().updateFavoriteAsync(getViewModel().getLastChapterUrl(), chapter.name);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // back from the login screen
        updateMenuState();
    }

    private class BusEventListener {

        @Subscribe
        public void onEvent(BookmarkEditDialog.Result event) {
            Bundle b = event.getUserObj();
            // A result without a bundle did not come from a chapter page and is ignored.
            if (b == null) {
                return;
            }
            Bookmark mark = new Bookmark();
            // The id is the current time in milliseconds.
            mark.markId = TimeUtils.getCurrentTimeMillis();
            mark.host = site;
            mark.name = novelName;
            mark.url = novelUrl;
            mark.desc = event.getText();
            // Bundle.getInt gives 0 for any key the dialog did not fill.
            mark.chapterIdx = b.getInt("BUNDLE_CHAPTER_POS");
            mark.chapterName = b.getString("BUNDLE_CHAPTER_NAME");
            mark.chapterUrl = b.getString("BUNDLE_CHAPTER_URL");
            mark.percent = b.getInt("BUNDLE_PERCENT");
            mark.scrolly = b.getInt("BUNDLE_SCROLLY");
            mark.contentHeight = b.getInt("BUNDLE_CONTENT_HEIGHT");
            mark.contentLen = b.getInt("BUNDLE_CONTENT_LENGTH");
            getViewModel().addBookmarkAsync(mark);
        }

        @Subscribe
        public void onEvent(ConfirmDialog.Result event) {
            // Results of other dialogs and negative answers are ignored.
            if (EVENT_LOGOUT.equals(event.getEvent()) && event.isPositive()) {
                PluginsHelper.getInstance(WebNovelActivity.this).logout(site);
                UiUtils.showToast(WebNovelActivity.this, R.string.msg_logout_done);
                // Refreshing the menu shows the login item again.
                updateMenuState();
            }
        }
    }

    /**
     * Once, when both the chapter list and the chapter last read are known: a bookmark's chapter,
     * or the chapter last read when the settings open it.
     */
    private void openLastChapter() {
        WebNovelActVM vm = getViewModel();
        // Both arrival paths call this method and whichever comes second passes the first two
        // checks; consumeInitStartup is checked last, so it is consumed only once those checks
        // hold.
        if (chapters == null || !lastChapterKnown || !vm.consumeInitStartup()) {
            return;
        }
        // The bookmark flag is consumed here even when the next check returns early.
        boolean bookmark = vm.consumeHasBookmark();
        String url = vm.getLastChapterUrl();
        if (url == null || isDownload || !(bookmark || PrefsHelper.getInstance(this).isAutoOpenLastChapter())) {
            return;
        }
        // The last url may carry a page part; the chapter is matched on the url without it, and
        // the page index is kept in chapterPage. With fake pages, "a?id=7&weakpage=3" matches
        // "a?id=7" and sets page 3, so onChapterSelected rebuilds the same page url.
        String cpUrl = getChapterUrl(url);
        for (Object o : chapters) {
            Chapter c = (Chapter) o;
            // The first matching chapter wins; with no match, the pager stays on the table of
            // contents.
            if (cpUrl.equals(c.url)) {
                c.chapterPage = indexOfChapter(url);
                onChapterSelected(c);
                return;
            }
        }
    }

    @Override
    protected boolean isFullscreenSupported() {
        return !isDownload;
    }

    @Override
    protected void onTtsReady(TTSService service) {
        // The whole chapter list is handed over, and it is still null if it has not arrived yet.
        service.setNovel(PluginsHelper.getInstance(this).getNovelSiteName(site), novelUrl, site, chapters);
    }

    @Override
    public void onAutoScrollStop() {
        onAutoScrollPause();
    }

    @Override
    public void onTTSStop() {
        onTTSStateChanged(true);
    }

    /*
     * view pager
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Leaving for the table of contents stops speech.
        if (position == 0) {
            stopTts(true);
            return;
        }
        Chapter chapter = (Chapter) pageAdapter.getDataItem(position - 1);
        // Group entries and chapters without a url leave the last chapter url unchanged.
        if (chapter != null && chapter.url != null && !chapter.isGroup) {
            // The page used is the one the view model holds. After a selection it is -1, which
            // makes getPageUrl return the bare chapter url.
            getViewModel().setLastChapterUrl(getPageUrl(chapter.url, getViewModel().getChapterPage()));
        }
        // Fewer than two chapters left in the window: widen it by five.
        if (pageAdapter.getCount() - position < 2) {
            pageAdapter.expandWindow(5);
        }
        // The page is cleared for the next chapter until its fragment reports one.
        getViewModel().setChapterPage(-1);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /*
     * OnWebNovelListener
     */
    @Override
    public void onPageChanged(int page) {
        onChapterPageChanged(page);
    }

    @Override
    public void onChapterPageChanged(int page) {
        // The page is read at the next page selection, which builds the last chapter url from it.
        getViewModel().setChapterPage(page);
    }

    @Override
    public String getPageUrl(String url, int page) {
        if (url == null) {
            return null;
        }
        PluginsHelper ph = PluginsHelper.getInstance(this);
        // A site with real pages builds the page url itself.
        if (ph.contentHasPages(site, url)) {
            return ph.getContentURLFromPageIdx(site, url, page);
        } else if (page != -1 && page != 1 && ph.contentHasFakePages(site)) {
            if (url.contains("weakpage")) {
                return url.replaceAll("weakpage=\\d+", "weakpage=" + page);
            }
            return url + (url.contains("?") ? "&weakpage=" : "?weakpage=") + page;
        } else if (page != -1 && page != 1) {
            return url;
        }
        // Page -1 or 1 gives the chapter url stripped of any page part.
        return getChapterUrl(url);
    }

    @Override
    public List getChapters() {
        return chapters;
    }

    @Override
    public void setChapters(List chapters) {
        this.chapters = chapters;
        // The adapter and this field share the same list object.
        pageAdapter.setDataList(chapters);
    }

    /**
     * The chapter list was loaded (setChapters has already taken it, sorted as shown).
     */
    @Override
    public void addChapters(List chapters) {
        // The argument is ignored; the call only gives openLastChapter its chance to run once the
        // list has been set.
        openLastChapter();
    }

    @Override
    public String getCurrentUrl() {
        String url = getCurrentChapterUrl();
        // Falls back to the novel url in download mode or before any chapter is known.
        return url != null ? url : novelUrl;
    }

    @Override
    public String getCurrentChapterUrl() {
        return isDownload ? null : getViewModel().getLastChapterUrl();
    }

    @Override
    public boolean hasNext() {
        // With offset 10 on page 3, chapter 12 is shown, and 10+3 < size holds only when chapter
        // 13 exists.
        return chapters != null && pageAdapter.getOffset() + viewPager.getCurrentItem() < chapters.size();
    }

    @Override
    public void setScroll(int x, int y) {
        // Only the vertical position is kept.
        getViewModel().setPosition(y);
    }

    @Override
    public void onWebNovelStart() {
    }

    @Override
    public void onWebNovelStop() {
        requestStopAutoScroll();
        stopTts(true);
    }

    /**
     * Speech reached the end of a chapter: the next one is shown, or speech stops after the last.
     */
    @Override
    public void onWebNovelPause() {
        if (hasNext()) {
            // Moving the pager fires onPageSelected, which records the new chapter and may widen
            // the window.
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            onWebNovelStop();
        }
    }

    @Override
    public String getChapterUrl(String url) {
        if (url == null) {
            return null;
        }
        PluginsHelper ph = PluginsHelper.getInstance(this);
        if (ph.contentHasPages(site, url)) {
            // A site with real pages strips its own page part.
            return ph.getContentURLWithoutPageIdx(site, url);
        }
        // The regex also removes a leading "?" or "&": "a?id=7&weakpage=3" gives "a?id=7", and
        // "a?weakpage=3" gives "a".
        return ph.contentSupportFakePages(site) ? url.replaceAll("\\??&?weakpage=\\d+", "") : url;
    }

    /**
     * @return the page index written in a chapter url; 1 when it has none
     */
    @Override
    public int indexOfChapter(String cpUrl) {
        // A null or blank url counts as page 1.
        if (cpUrl == null || cpUrl.trim().length() == 0) {
            return 1;
        }
        PluginsHelper ph = PluginsHelper.getInstance(this);
        if (ph.contentHasPages(site, cpUrl)) {
            return ph.getContentURLPageIdx(site, cpUrl);
        }
        if (ph.contentHasFakePages(site)) {
            // "a?id=7&weakpage=3" gives 3; a url without the parameter falls through to 1.
            String page = Uri.parse(cpUrl).getQueryParameter("weakpage");
            if (page != null) {
                return Integer.parseInt(page);
            }
        }
        return 1;
    }

    @Override
    public void onChapterSelected(Chapter cp) {
        // Group entries cannot be opened, and nothing opens before the list is set.
        if (chapters == null || cp.isGroup) {
            return;
        }
        // indexOf compares by equals; a chapter not in the list (-1) opens from the first chapter.
        int position = Math.max(chapters.indexOf(cp), 0);
        getViewModel().setLastChapterUrl(getPageUrl(cp.url, cp.chapterPage));
        // The window starts at the chosen chapter, so page 1 shows it (offset+1-1), and it is
        // widened before the pager is moved so that page 1 exists: choosing chapter 12 sets offset
        // 12.
        pageAdapter.setOffset(position);
        pageAdapter.expandWindow(5);
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onLoadingStarted() {
        // Swiping is locked while a chapter loads, if the setting asks for it; setVisibleRange
        // unlocks it.
        if (PrefsHelper.getInstance(this).isLockPagerOnLoad()) {
            viewPager.setEnabled(false);
        }
    }

    @Override
    public void onChapterUpdated() {
        pageAdapter.notifyDataSetChanged();
    }

    @Override
    public void setVisibleRange(int first, int last) {
        // Any visible-range report unlocks swiping, whether or not it was locked.
        viewPager.setEnabled(true);
    }

    protected boolean isDeepLink() {
        return deepLink;
    }
}
