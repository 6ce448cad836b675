/*
 * Shows a plain-text novel in a ViewPager whose item 0 is a table of contents and whose later
 * items each show one chapter, counted from an adjustable start index. On a fresh start, a
 * background loader fetches the saved read log and records the book as recently read. Its result
 * is posted to a Handler that builds the pager, and setChapters then moves to the logged chapter
 * when a chapter page was last shown. Each selected chapter page is written back to the read log
 * on the app executor. Reaching the last chapter can offer to return the next file to the caller.
 */
package tw.mivetra.easyreader.ui.novel.txt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.PagedTxtChapter;
import tw.mivetra.easyreader.data.LocalReadLog;
import tw.mivetra.easyreader.data.LocalReadLogDao;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.RecentReading;
import tw.mivetra.easyreader.databinding.ActivityPagedTextNovelBinding;
import tw.mivetra.easyreader.models.event.NavHelpEvent;
import tw.mivetra.easyreader.service.TTSService;
import tw.mivetra.easyreader.ui.novel.MyFragmentStatePagerAdapter;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

public class PagedTxtNovelActivity extends BaseTxtNovelActivity implements ViewPager.OnPageChangeListener,
        OnTxtListener,
        LoaderManager.LoaderCallbacks<LocalReadLog> {

    private static final int LOADER_READLOG = 19123;

    private static final String logTag = PagedTxtNovelActivity.class.getSimpleName();
    /**
     * Tag for the next-file confirm dialog; the inner listener matches results by it.
     */
    static final String nextFileEventName = logTag + "EV_NEXT_FILE";

    /**
     * In-memory log: null until the loader finds one or the first chapter page is saved. Only
     * chapterName and pageIdx are kept current afterwards.
     */
    private LocalReadLog readLog = null;
    private List<PagedTxtChapter> chapters = null;
    private String novelFolder;
    private String nextFilePath;

    /**
     * Mirrors which drawer menu is inflated. It starts true, so updateMenu(true) before any switch
     * leaves the menu untouched.
     */
    private boolean showingToc = true;

    /**
     * Pager item last selected, where 0 is the TOC. The state helper keeps it across recreation,
     * and setChapters reads it to decide whether to reopen the logged chapter.
     */
    int mPagePos = 0;
    boolean mHasLog = false;
    /**
     * page_idx of the chapter last saved or loaded from the log; -1 when there is none.
     */
    int mLastPageIdx = -1;

    private MyPageAdapter pageAdapter;

    private ActivityPagedTextNovelBinding binding;

    /**
     * onLoadFinished posts an empty message here, so pager setup runs as a separate message and
     * not inside the loader callback.
     */
    private final Handler handler = new Handler(this::onPagerRefresh);

    private void updateMenu(boolean showingToc) {
        // XOR: the menu is cleared and reinflated only when the requested state differs from the
        // current one.
        if (this.showingToc ^ showingToc) {
            Menu menu = navigationView.getMenu();
            menu.clear();
            int res;
            if (showingToc) {
                res = R.menu.drawer_paged_txt_novel_toc;
            } else {
                res = R.menu.drawer_paged_txt_novel;
            }
            getMenuInflater().inflate(res, menu);
            onDrawerMenuChanged();
        }
        this.showingToc = showingToc;
    }

    /**
     * Pager item 0 is the TOC, so item n maps to chapter startIdx + n - 1. With startIdx 10, item
     * 3 is chapter 12, and item 0 gives startIdx - 1.
     */
    private int toChapterIndex(int item) {
        return pageAdapter.getStartIdx() + item - 1;
    }

    private void showTableOfContents() {
        setBarsVisible(false);
        stopAutoScroll();

        // Cleared before the pager is rebuilt so isAtTocPage reports true and a later setChapters
        // does not jump back into a chapter.
        mPagePos = 0;
        setupPager();

        updateMenu(true);
        updateDrawerMenu();

        refreshToolbar();
    }

    /**
     * Each call replaces the adapter with a fresh MyPageAdapter, which drops its start index and
     * loaded data; jumpToPage sets both again afterwards.
     */
    private void setupPager() {
        binding.content.pager.g();
        pageAdapter = new MyPageAdapter(getSupportFragmentManager(), getNovelName(), novelFolder, novelPath);
        binding.content.pager.setAdapter(pageAdapter);
        binding.content.pager.setOffscreenPageLimit(1);
        binding.content.pager.c(this);
        // Swiping follows the user preference; TTS page lock or q can switch it off again later.
        binding.content.pager.setScrollEnabled(PrefsUtils.isSwipeEnabled(this));
    }

    private void saveProgress(int position) {
        // position - 1 skips the TOC item.
        PagedTxtChapter ptc = pageAdapter.getItemData(position - 1);
        int page_idx = ptc.page_idx;
        this.mLastPageIdx = page_idx;

        // On the first save for this book the log object is created here, before the background
        // insert runs, so later saves take the update path and never insert twice.
        if (readLog == null) {
            File f = new File(novelPath);
            String folder = f.getParent();
            readLog = new LocalReadLog();
            readLog.folder = folder;
            readLog.url = readLog.path = novelPath;
            readLog.chapterIdx = -1;
            readLog.chapterName = ptc.name;
            readLog.pageIdx = ptc.page_idx;
            // Database writes run on the app executor, off the main thread; ptc is captured so the
            // write uses the chapter seen at selection time.
            NovelApp.getExecutor().execute(() -> insertReadLog(ptc));

        } else {
            readLog.chapterName = ptc.name;
            readLog.pageIdx = page_idx;
            NovelApp.getExecutor().execute(() -> updateReadLog(ptc));
        }
    }

    private void insertReadLog(PagedTxtChapter ptc) {
        LocalReadLogDao dao = MyDatabase.getInstance(this).localReadLogDao();
        dao.addPagedLog(novelPath, novelPath, -1, ptc.name, ptc.page_idx);
    }

    private void updateReadLog(PagedTxtChapter ptc) {
        LocalReadLogDao dao = MyDatabase.getInstance(this).localReadLogDao();
        dao.updatePagedLog(novelPath, novelPath, ptc.name, ptc.page_idx);
    }

    private boolean onPagerRefresh(Message msg) {
        // Returning false while finishing skips pager setup for an activity that is going away.
        if (isFinishing()) {
            return false;
        }

        setupPager();
        onContentReady();
        return true;
    }

    private void stopAutoScroll() {
        NovelBusCmd cmd = buildNovelBusCmd();
        if (cmd == null) {
            return;
        }

        cmd.cmd = R.id.nav_menu_stop_auto_scroll;
        BusHelper.getInstance().post(cmd);
    }

    @Override
    public Loader<LocalReadLog> onCreateLoader(int id, Bundle args) {
        return new ReadLogLoader(this, getNovelName(), novelPath);
    }

    @Override
    public void jumpToPage(int page) {
        // Negative indexes clamp to 0, the first chapter.
        if (page < 0) {
            page = 0;
        }
        setupPager();
        // The start index makes pager item 1 show chapter page, and loadMore(5) preloads items
        // before the pager moves there. For example, jumpToPage(-2) gives start index 0, and item
        // 1 shows chapter 0.
        pageAdapter.setStartIdx(page);
        pageAdapter.setAllData(chapters);
        pageAdapter.loadMore(5);
        binding.content.pager.setCurrentItem(1);
    }

    @Override
    public void goToNextPage() {
        final int index = binding.content.pager.getCurrentItem();
        // The current item is the last chapter when its index plus one equals the list size. With
        // 20 chapters and start index 15, item 5 maps to index 19 and ends the book.
        if (toChapterIndex(index) + 1 == chapters.size()) {
            onAutoScrollChanged(false);
            stopAutoScroll();
            setBarsVisible(true);

            // Deep-link sessions stop at the end without offering another file.
            if (isDeepLink()) {
                return;
            }

            // The prompt appears only while the app is visible and TTS is inactive, so a
            // read-aloud session that reaches the end just stops.
            if (NovelApp.isAppVisible() && !isTtsActive()) {
                if (nextFilePath == null) {
                    UiUtils.showToast(this, R.string.msg_no_next_text);
                } else {
                    String name;
                    // The next file may be a content URI or a file path. The name in the prompt
                    // comes from the provider's display name or the file name to match.
                    if (IOUtils.isUriPath(nextFilePath)) {
                        name = FileUtils.getDisplayName(this, IOUtils.parseUri(nextFilePath));
                    } else {
                        File f = new File(nextFilePath);
                        name = f.getName();
                    }
                    final ConfirmDialog.Builder builder = new ConfirmDialog.Builder(nextFileEventName);
                    builder.setMessage(getString(R.string.msg_jump_to_next_text, name));
                    ConfirmDialog.newInstance(builder.build()).show(getSupportFragmentManager());
                }
            }

        } else {
            binding.content.pager.setCurrentItem(index + 1);
        }
    }

    @Override
    public void setChapters(List<PagedTxtChapter> chapters, String nextFilePath) {
        this.chapters = chapters;
        this.nextFilePath = nextFilePath;

        // Placeholder carrying only the logged page_idx, used with indexOf to find the logged
        // chapter's position in the new list.
        PagedTxtChapter dummy = null;
        if (readLog != null) {
            dummy = new PagedTxtChapter();
            dummy.page_idx = readLog.pageIdx;
        }

        // mPagePos is read once and cleared. A positive value means a chapter page was last shown,
        // and only then is the logged chapter reopened.
        int pos = mPagePos;
        mPagePos = 0;

        boolean jumpedToPage = false;
        if (pos > 0 && dummy != null) {
            int idx = this.chapters.indexOf(dummy);
            if (idx >= 0) {
                jumpToPage(idx);
                jumpedToPage = true;
            }
        }
        // Without a jump the adapter just receives the list, and the pager stays on the TOC item.
        if (!jumpedToPage) {
            pageAdapter.setAllData(this.chapters);
        }
    }

    @Override
    protected View createContentView() {
        binding = ActivityPagedTextNovelBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }

    @Override
    public void applyScrollSettings() {
        super.applyScrollSettings();

        // With TTS page lock on, swiping stays off whatever the superclass applied.
        if (PrefsHelper.getInstance(this).isTtsLockPage()) {
            binding.content.pager.setScrollEnabled(false);
        }
    }

    @Override
    public boolean isAtTocPage() {
        // mPagePos is updated on each e0 call and reset when the TOC is shown.
        return mPagePos == 0;
    }

    @Override
    public void disableScroll() {
        binding.content.pager.setScrollEnabled(false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void e0(int position) {
        // Item 0 switches to the TOC menu and shows the bars; any other item is treated as a
        // chapter page.
        updateMenu(position == 0);
        if (position == 0) {
            refreshToolbar();
            setBarsVisible(true);

        } else {
            // Preloads five more items once fewer than two loaded items remain from this position.
            // With 6 loaded, item 6 leaves 6 - 5 = 1 and triggers loading; item 5 leaves 2 and
            // does not.
            if (pageAdapter.getDataCount() - (position - 1) < 2) {
                pageAdapter.loadMore(5);
            }

            // Every chapter page selection rewrites the read log.
            saveProgress(position);

            setInToc(false);
        }
        mPagePos = position;

        onPageChanged();
        updateDrawerMenu();
    }

    @Override
    public void b0(int state) {

    }

    @Override
    public int getLastPageIdx() {
        return mLastPageIdx;
    }

    @Override
    protected boolean interceptBack() {
        // Back from a chapter page returns to the TOC and gives false when the back-to-TOC
        // preference is set; otherwise it gives true.
        if (!showingToc && PrefsUtils.isBackToToc(this)) {
            showTableOfContents();
            return false;
        }
        return true;
    }

    @Override
    public void markChapterLogged(int idx) {
        // Option 0 disables chapter marks; a null or empty list and out-of-range indexes are also
        // ignored.
        final int opt = PrefsUtils.getChapterLogOption(this);
        if (opt == 0) {
            return;
        }
        if (chapters == null || chapters.isEmpty() || idx < 0 || idx >= chapters.size()) {
            return;
        }
        chapters.get(idx).hasLog = true;
    }

    @Override
    protected void onTtsServiceBound(TTSService service) {
        // Hands the TTS service the current chapter list, which is null if setChapters has not run
        // yet.
        getTtsService().setPagedTxt(getNovelName(), novelPath, chapters);
    }

    @Override
    protected void onNavHelp(NavHelpEvent event) {
        if (event.jumpToToc) {
            showTableOfContents();
        } else {
            super.onNavHelp(event);
        }
    }

    @Override
    public List<PagedTxtChapter> getChapters() {
        return chapters;
    }

    @Override
    public void onAutoScrollChanged(boolean started) {
        super.onAutoScrollChanged(started);
        binding.content.pager.setScrollEnabled(PrefsUtils.isSwipeEnabled(this));
    }

    @Override
    protected void onTtsEvent(TTSService.TTSServiceEvent evt) {
        // A finished page advances just as goToNextPage does from the UI. Stop events are absorbed
        // instead of reaching the superclass.
        if (evt.pageDone) {
            goToNextPage();
        } else if (evt.stopped) {
            // nothing to do
        } else {
            super.onTtsEvent(evt);
        }
    }

    @Override
    public void onTtsResumed() {
        super.onTtsResumed();
        // Page lock applies only while bound to the TTS service.
        if (isTtsBound() && PrefsHelper.getInstance(this).isTtsLockPage()) {
            binding.content.pager.setScrollEnabled(false);
        }
    }

    @Override
    public void onLoadFinished(Loader<LocalReadLog> loader, LocalReadLog data) {
        getSupportLoaderManager().a(loader.getId());
        // data is null when no log exists; mHasLog and mLastPageIdx then keep their prior values.
        readLog = data;
        if (readLog != null) {
            mLastPageIdx = readLog.pageIdx;
            // mHasLog survives recreation, which lets onCreate rebuild a minimal log.
            mHasLog = true;
        }

        // The pager is built by onPagerRefresh when this message is handled.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onLoaderReset(Loader<LocalReadLog> loader) {
        // nothing to do
    }

    @Override
    public void onContentRefreshed() {
        super.onContentRefreshed();

        binding.content.pager.setScrollEnabled(PrefsUtils.isSwipeEnabled(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes ON_RESUME where the base class passes ON_START.
        this.getLifecycle().a(new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));

        final Intent args = getIntent();
        novelFolder = args.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_FOLDER");

        // 從保存的狀態重建閱讀記錄
        if (mHasLog && readLog == null) {
            // The rebuilt log holds only pageIdx, the one field setChapters reads, so a recreated
            // activity can reopen the logged chapter without rerunning the loader.
            readLog = new LocalReadLog();
            readLog.pageIdx = mLastPageIdx;
        }

        // Only a fresh start runs the loader, which also touches the recent-reading table; a
        // recreated activity builds the pager directly.
        if (savedInstanceState == null) {
            getSupportLoaderManager().f(LOADER_READLOG, null, this);

        } else {
            setupPager();
        }
    }

    @Override
    protected void onPause() {
        // The activity is on the bus only between onResume and onPause.
        BusHelper.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.setTitle(getNovelName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusHelper.getInstance().register(this);
    }

    @Override
    public void q(ActionMode mode) {
        // q turns swiping off; u, below, restores it from the swipe preference.
        super.q(mode);
        binding.content.pager.setScrollEnabled(false);
    }

    @Override
    protected void onNavMenuItem(int id) {
        if (id == -1) {
            return;
        }

        if (id == R.id.nav_menu_jump_to_toc) {
            showTableOfContents();
            return;
        }
        super.onNavMenuItem(id);
    }

    @Override
    public void u(ActionMode mode) {
        super.u(mode);
        binding.content.pager.setScrollEnabled(PrefsUtils.isSwipeEnabled(this));
    }

    @Override
    protected NovelBusCmd buildNovelBusCmd() {
        NovelBusCmd cmd = new NovelBusCmd();
        int pos = binding.content.pager.getCurrentItem();
        // Item 0 is reported as the TOC; any other item is reported as its chapter index.
        if (pos == 0) {
            cmd.inToc = true;
        } else {
            cmd.chapterIdx = toChapterIndex(pos);
        }
        return cmd;
    }

    private static class ReadLogLoader extends AbstractAsyncTaskLoader<LocalReadLog> {

        private final String novelName;
        private final String novelPath;

        ReadLogLoader(Context context, String novelName, String novelPath) {
            super(context);
            this.novelName = novelName;
            this.novelPath = novelPath;
        }

        @Override
        public LocalReadLog loadInBackground() {
            LocalReadLog lrl = null;
            // A null path yields no log and leaves recent reading untouched.
            if (novelPath != null) {
                File d = new File(novelPath);
                String folder = d.getParent();
                // A path without a parent is looked up by path alone; otherwise the folder is part
                // of the query.
                if (folder == null) {
                    LocalReadLogDao dao = MyDatabase.getInstance(getContext()).localReadLogDao();
                    lrl = dao.getLog(novelPath, novelPath);
                } else {
                    LocalReadLogDao dao = MyDatabase.getInstance(getContext()).localReadLogDao();
                    lrl = dao.getLogInFolder(folder, novelPath, novelPath);
                }

                // Records the book in recent reading under the "LOCAL" type, adding a row the
                // first time and otherwise refreshing its read time.
                RecentReading rr = MyDatabase.getInstance(getContext()).recentReadingDao().find("LOCAL", novelPath);
                if (rr == null) {
                    MyDatabase.getInstance(getContext()).recentReadingDao().addLocal(novelName, novelPath);
                } else {
                    MyDatabase.getInstance(getContext()).recentReadingDao().updateReadTime(rr.id);
                }
            }
            return lrl;
        }

    }

    private static class MyPageAdapter extends MyFragmentStatePagerAdapter<PagedTxtChapter> {

        String novelName;
        String folder;
        String novelPath;

        MyPageAdapter(FragmentManager fm, String name, String folder, String path) {
            super(fm, false);
            this.novelName = name;
            this.folder = folder;
            this.novelPath = path;
        }

        @Override
        public int getItemPosition(Object object) {
            // The TOC fragment reports POSITION_UNCHANGED, so a data-set change keeps it; chapter
            // fragments defer to the superclass.
            if (object instanceof PagedTxtChaptersFrag) {
                return POSITION_UNCHANGED;
            }
            return super.getItemPosition(object);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag;
            if (position == 0) {
                Bundle args = new Bundle();
                args.putString("tw.mivetra.easyreader.extras.EXTRA_NAME", novelName);
                args.putString("tw.mivetra.easyreader.extras.EXTRA_FOLDER", folder);
                args.putString("tw.mivetra.easyreader.extras.EXTRA_PATH", novelPath);
                args.putBoolean("tw.mivetra.easyreader.extras.EXTRA_CHECK_USER_VISIBLE", true);
                frag = new PagedTxtChaptersFrag();
                frag.setArguments(args);

            } else {
                List<PagedTxtChapter> ch = getAllData();
                // Same startIdx + position - 1 mapping as toChapterIndex.
                PagedTxtChapter ptc = ch.get(getStartIdx() + position - 1);
                int to_line = -1;

                // 本章讀到下一章起始行之前
                if (ptc.page_idx + 1 < ch.size()) {
                    PagedTxtChapter next = ch.get(ptc.page_idx + 1);
                    to_line = next.from_line;
                    if (!next.not_add_line) {
                        to_line--;
                    }
                }

                Bundle args = new Bundle();
                args.putString("tw.mivetra.easyreader.extras.EXTRA_PATH", novelPath);
                args.putBoolean("tw.mivetra.easyreader.extras.EXTRA_TEXT_READ", true);
                // The chapter travels to the fragment as JSON in the arguments.
                args.putString("tw.mivetra.easyreader.extras.EXTRA_PAGED_TXT_CHAPTER", JsonUtils.toJson(ptc));
                // Values of 0 or below are not passed, so the key is absent for the last chapter.
                if (to_line > 0) {
                    args.putInt("tw.mivetra.easyreader.extras.EXTRA_PAGED_TXT_TO_LINE", to_line);
                }

                args.putBoolean("tw.mivetra.easyreader.extras.EXTRA_CHECK_USER_VISIBLE", true);
                frag = new PagedTxtNovelFrag();
                frag.setArguments(args);
            }
            return frag;
        }
    }

    private class BusEventListener {
        @Subscribe
        public void onEvent(ConfirmDialog.Result rst) {
            if (nextFileEventName.equals(rst.getEvent())) {
                // Only a positive answer acts: the next file path goes back as the result, and the
                // transition animation is suppressed before finishing.
                if (rst.isPositive()) {
                    // 回傳下一個檔案
                    Intent data = new Intent();
                    data.putExtra("tw.mivetra.easyreader.extras.EXTRA_FILE_URL", nextFilePath);
                    setResult(RESULT_OK, data);
                    overridePendingTransition(0, 0);

                    finish();
                }
            }
        }
    }


}
