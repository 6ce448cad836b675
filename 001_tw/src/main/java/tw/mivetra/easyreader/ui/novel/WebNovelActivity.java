package tw.mivetra.easyreader.ui.novel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.data.BookmarkData;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.ActivityWebNovelBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.service.TTSService;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;

/**
 * Web novel reader. Page 0 of the pager is the table of contents; page p shows chapter
 * offset+p-1 of the chapter list.
 */
public class WebNovelActivity extends NovelAdActivity<WebNovelActVM, ActivityWebNovelBinding>
        implements OnWebNovelListener, NovelContentObserver, ViewPager.OnPageChangeListener {

    static final String EXTRA_SITE = "tw.mivetra.easyreader.args.EXTRA_SITE";
    static final String EXTRA_NAME = "tw.mivetra.easyreader.args.EXTRA_NAME";
    static final String EXTRA_URL = "tw.mivetra.easyreader.args.EXTRA_URL";
    static final String EXTRA_DEEP_LINK = "tw.mivetra.easyreader.args.EXTRA_DEEP_LINK";
    static final String EXTRA_IS_DOWNLOAD = "tw.mivetra.easyreader.args.EXTRA_IS_DOWNLOAD";
    static final String EXTRA_BOOKMARK = "tw.mivetra.easyreader.args.EXTRA_BOOKMARK";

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
        intent.putExtra(EXTRA_BOOKMARK, bookmark.toJson(true));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private String site;
    private String novelName;
    private String novelUrl;
    private boolean deepLink;
    private boolean isDownload;
    private String bookmarkJson;

    private List chapters = null;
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
        return (WebNovelActVM) obtainViewModel();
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
        Intent intent = getIntent();
        site = intent.getStringExtra(EXTRA_SITE);
        novelName = intent.getStringExtra(EXTRA_NAME);
        novelUrl = intent.getStringExtra(EXTRA_URL);
        deepLink = intent.getBooleanExtra(EXTRA_DEEP_LINK, false);
        isDownload = intent.getBooleanExtra(EXTRA_IS_DOWNLOAD, false);
        // A restored activity does not apply the bookmark a second time.
        bookmarkJson = savedInstanceState == null ? intent.getStringExtra(EXTRA_BOOKMARK) : null;

        super.onCreate(savedInstanceState);
        setTitle(PluginsHelper.getInstance(this).getNovelSiteName(site));

        WebNovelActVM vm = getViewModel();
        vm.setBeginToReadTime(TimeUtils.getCurrentTimeMillis());
        if (savedInstanceState == null && !isDownload) {
            vm.recordReadingAsync(site, novelName, novelUrl);
        }
        vm.loadLastChapterIfNeeded();

        viewPager = findViewById(R.id.viewpager);
        pageAdapter = new PageAdapter();
        viewPager.setAdapter(pageAdapter);
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    protected NovelBusCmd createBusCmd() {
        return new NovelBusCmd();
    }

    @Override
    protected boolean isFullscreenSupported() {
        return !isDownload;
    }

    @Override
    protected void onTtsReady(TTSService service) {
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
        if (position == 0) {
            stopTts(true);
            return;
        }
        Chapter chapter = (Chapter) pageAdapter.getDataItem(position - 1);
        if (chapter != null && chapter.url != null && !chapter.isGroup) {
            getViewModel().setLastChapterUrl(getPageUrl(chapter.url, getViewModel().getChapterPage()));
        }
        // Fewer than two chapters left in the window: widen it by five.
        if (pageAdapter.getCount() - position < 2) {
            pageAdapter.expandWindow(5);
        }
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
        getViewModel().setChapterPage(page);
    }

    @Override
    public String getPageUrl(String url, int page) {
        if (url == null) {
            return null;
        }
        PluginsHelper ph = PluginsHelper.getInstance(this);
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
        return getChapterUrl(url);
    }

    @Override
    public List getChapters() {
        return chapters;
    }

    @Override
    public void setChapters(List chapters) {
        this.chapters = chapters;
        pageAdapter.setDataList(chapters);
    }

    @Override
    public void addChapters(List chapters) {
        if (chapters == null) {
            return;
        }
        if (this.chapters == null) {
            this.chapters = new ArrayList();
        }
        this.chapters.addAll(chapters);
        setChapters(this.chapters);
    }

    @Override
    public String getCurrentUrl() {
        String url = getCurrentChapterUrl();
        return url != null ? url : novelUrl;
    }

    @Override
    public String getCurrentChapterUrl() {
        return isDownload ? null : getViewModel().getLastChapterUrl();
    }

    @Override
    public boolean hasNext() {
        return chapters != null && pageAdapter.getOffset() + viewPager.getCurrentItem() < chapters.size();
    }

    @Override
    public void setScroll(int x, int y) {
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
            return ph.getContentURLWithoutPageIdx(site, url);
        }
        return ph.contentSupportFakePages(site) ? url.replaceAll("\\??&?weakpage=\\d+", "") : url;
    }

    /**
     * @return the page index written in a chapter url; 1 when it has none
     */
    @Override
    public int indexOfChapter(String cpUrl) {
        if (cpUrl == null || cpUrl.trim().length() == 0) {
            return 1;
        }
        PluginsHelper ph = PluginsHelper.getInstance(this);
        if (ph.contentHasPages(site, cpUrl)) {
            return ph.getContentURLPageIdx(site, cpUrl);
        }
        if (ph.contentHasFakePages(site)) {
            String page = Uri.parse(cpUrl).getQueryParameter("weakpage");
            if (page != null) {
                return Integer.parseInt(page);
            }
        }
        return 1;
    }

    @Override
    public void onChapterSelected(Chapter cp) {
        if (chapters == null || cp.isGroup) {
            return;
        }
        int position = Math.max(chapters.indexOf(cp), 0);
        getViewModel().setLastChapterUrl(getPageUrl(cp.url, cp.chapterPage));
        pageAdapter.setOffset(position);
        pageAdapter.expandWindow(5);
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onLoadingStarted() {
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
        viewPager.setEnabled(true);
    }

    protected boolean isDeepLink() {
        return deepLink;
    }
}
