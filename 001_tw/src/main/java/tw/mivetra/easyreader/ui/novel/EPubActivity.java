/*
 * Reads a local EPUB through a ViewPager of fragments that PageAdapter builds from the chapter
 * list arriving through setPages. The adapter shows a window of chapters starting at an offset.
 * Choosing a chapter in the list moves that offset and opens page 1, and selecting the window's
 * last page calls expandWindow(5). getCurrentPage turns a pager position back into a chapter
 * index. hasNext, createBusCmd and the stop handling in onEPubStop all rely on that mapping.
 */
package tw.mivetra.easyreader.ui.novel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.RecentReading;
import tw.mivetra.easyreader.dao.EPubChapter;
import tw.mivetra.easyreader.databinding.ActivityEpubNovelBinding;
import tw.mivetra.easyreader.service.TTSService;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;

/**
 * EPUB reader. Page 0 of the pager is the chapter list; page p shows chapter offset+p-1.
 */
public class EPubActivity extends BaseTxtNovelActivity<BaseNovelActVM, ActivityEpubNovelBinding>
        implements OnEPubListener, NovelContentObserver {

    public static Intent newIntent(Context ctx, String name, String path, boolean deepLink) {
        Intent intent = new Intent(ctx, EPubActivity.class);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_NAME", name);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_PATH", path);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_DEEP_LINK", deepLink);
        return intent;
    }

    /**
     * Raw list of EPubChapter from setPages, null until then. hasNext and createBusCmd check for
     * null before indexing it.
     */
    private List chapters = null;
    /**
     * The chapter index of the last chapter page selected. getCurrentPage returns it while the
     * list page shows, and it is -1 until any chapter page is selected.
     */
    private int lastPage = -1;
    private ViewPager viewPager;
    private PageAdapter pageAdapter;

    private class PageAdapter extends MyFragmentStatePagerAdapter<EPubChapter> {

        PageAdapter() {
            super(getSupportFragmentManager(), false);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            // Every page, list or chapter, gets the book path and the visibility-check flag.
            args.putString("tw.mivetra.easyreader.args.EXTRA_PATH", path);
            args.putBoolean("tw.mivetra.easyreader.args.EXTRA_CHECK_USER_VISIBLE", true);
            Fragment frag;
            if (position == 0) {
                args.putString("tw.mivetra.easyreader.args.EXTRA_NAME", getName());
                // The list page gets the folder holding the book file, the parent of path.
                args.putString("tw.mivetra.easyreader.args.EXTRA_FOLDER", new File(path).getParent());
                frag = new EPubChaptersFrag();
            } else {
                // With offset 10, pager position 3 loads chapter 12. The same index is passed as
                // EXTRA_CHAPTER_POS.
                int idx = getOffset() + position - 1;
                EPubChapter chapter = getDataList().get(idx);
                args.putString("tw.mivetra.easyreader.args.EXTRA_CHAPTER_NAME", chapter.name);
                args.putString("tw.mivetra.easyreader.args.EXTRA_CHAPTER_URL", chapter.path);
                args.putStringArrayList("tw.mivetra.easyreader.args.EXTRA_CHAPTER_CPATHS", chapter.cpaths);
                args.putInt("tw.mivetra.easyreader.args.EXTRA_CHAPTER_POS", idx);
                frag = new EPubNovelFrag();
            }
            frag.setArguments(args);
            return frag;
        }
    }

    @Override
    protected BaseViewModel createViewModel() {
        return new BaseNovelActVM(getApplication());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_epub_novel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a path the activity finishes at once, before the pager is set up, so nothing
        // below runs.
        if (path == null) {
            // opened without a file: there is no book to show
            finish();
            return;
        }
        setTitle(getName());
        // Only on a fresh start, so a recreation does not touch the recent-reading entry again.
        // The database work runs on the app executor, off the main thread, with the name captured
        // beforehand.
        if (savedInstanceState == null) {
            // the book joins recent reading, or its entry there is touched
            final String name = getName();
            NovelApp.getExecutor().execute(() -> {
                // The entry is looked up by the LOCAL key and the file path. A miss inserts one; a
                // hit calls touchRecent with its id.
                RecentReading r = MyDatabase.getInstance(this).recentReadingDao().findRecent("LOCAL", path);
                if (r == null) MyDatabase.getInstance(this).recentReadingDao().insertLocal(name, path);
                else MyDatabase.getInstance(this).recentReadingDao().touchRecent(r.id);
            });
        }

        viewPager = findViewById(R.id.viewpager);
        pageAdapter = new PageAdapter();
        viewPager.setAdapter(pageAdapter);
        // Keeps one page alive on each side of the current one.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Going back to the list page stops speech and leaves lastPage alone, so
                // getCurrentPage still reports the chapter last read.
                if (position == 0) {
                    stopTts(true);
                    return;
                }
                // Since position is above 0 here, this is offset + position - 1, the chapter now
                // shown.
                lastPage = getCurrentPage();
                // True only on the window's last page. With 6 pages, position 5 gives 1 and grows
                // the window, while position 4 gives 2 and does not.
                if (pageAdapter.getCount() - position < 2) {
                    pageAdapter.expandWindow(5);
                }
            }
        });
    }

    @Override
    protected NovelBusCmd createBusCmd() {
        NovelBusCmd cmd = new NovelBusCmd();
        // idx is -1 before onCreate builds the adapter, or while the list page shows before any
        // chapter was read. The url stays unset unless idx names a loaded chapter.
        int idx = pageAdapter == null ? -1 : getCurrentPage();
        if (idx >= 0 && chapters != null && idx < chapters.size()) {
            cmd.url = ((EPubChapter) chapters.get(idx)).path;
        }
        return cmd;
    }

    @Override
    protected void onTtsReady(TTSService service) {
        // Speech gets the whole chapter list, which is still null if setPages has not run.
        service.setNovel(getName(), path, chapters);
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
     * OnEPubListener
     */

    /**
     * A chapter chosen in the list is shown with the next ones after it.
     */
    @Override
    public void onPageSelected(int page) {
        // page is a chapter index from the list. Making it the offset puts that chapter at pager
        // position 1, and the following chapters after it.
        pageAdapter.setOffset(page);
        pageAdapter.expandWindow(5);
        viewPager.setCurrentItem(1);
    }

    @Override
    public boolean hasNext() {
        // True while another chapter follows the current index. On the list page that index is
        // lastPage.
        return chapters != null && getCurrentPage() + 1 < chapters.size();
    }

    @Override
    public void setPages(List pages, List floors) {
        this.chapters = pages;
        // The activity and the adapter hold the same list object, so chapter indexes agree between
        // them.
        pageAdapter.setDataList(pages);
    }

    @Override
    public void onEPubStart() {
    }

    /**
     * Speech reached the end of a chapter, or the list reloads: the next chapter is shown while
     * one is left, otherwise reading stops.
     */
    @Override
    public void onEPubStop() {
        // On the list page (item 0) nothing advances. Otherwise moving one page right fires
        // onPageSelected, which updates lastPage and may grow the window.
        if (viewPager.getCurrentItem() > 0 && hasNext()) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            // Both auto-scroll and speech stop when no chapter is left.
            requestStopAutoScroll();
            stopTts(true);
        }
    }

    @Override
    public List getChapters() {
        return chapters;
    }

    /**
     * @return the chapter index shown, or the last one read while the list is shown
     */
    @Override
    public int getCurrentPage() {
        int position = viewPager.getCurrentItem();
        // lastPage can still be -1 here when no chapter page has been selected yet.
        return position == 0 ? lastPage : pageAdapter.getOffset() + position - 1;
    }
}
