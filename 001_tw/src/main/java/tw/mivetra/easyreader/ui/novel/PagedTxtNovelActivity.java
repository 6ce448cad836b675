/*
 * Hosts a ViewPager whose page 0 is the chapter list fragment and whose other pages each show one
 * chapter from the list handed over through setPages. Choosing a chapter in the list sets the
 * adapter offset so that pager position 1 shows it, and getCurrentPage maps positions back to
 * chapter indexes. Each page change logs the chapter as read and grows the adapter window when the
 * last page is reached. Text-to-speech gets the same chapter list and moves the pager forward
 * through onTxtStop.
 */
package tw.mivetra.easyreader.ui.novel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.PagedTxtChapter;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.ActivityPagedTextNovelBinding;
import tw.mivetra.easyreader.service.TTSService;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;

/**
 * Reader of a large text file split into chapters. Page 0 of the pager is the chapter list; page p
 * shows chapter offset+p-1.
 */
public class PagedTxtNovelActivity extends BaseTxtNovelActivity<PagedTxtNovelActVM, ActivityPagedTextNovelBinding>
        implements OnTxtListener, NovelContentObserver {

    public static Intent newIntent(Context ctx, String name, String path, boolean deepLink) {
        Intent intent = new Intent(ctx, PagedTxtNovelActivity.class);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_NAME", name);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_PATH", path);
        intent.putExtra("tw.mivetra.easyreader.args.EXTRA_DEEP_LINK", deepLink);
        return intent;
    }

    /**
     * The full chapter list from setPages; it is null until then, which hasNext allows for and
     * onTtsReady passes on as it is.
     */
    private List pages = null;
    private ViewPager viewPager;
    private PageAdapter pageAdapter;

    private class PageAdapter extends MyFragmentStatePagerAdapter<PagedTxtChapter> {

        PageAdapter() {
            super(getSupportFragmentManager(), false);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putString("tw.mivetra.easyreader.args.EXTRA_PATH", path);
            args.putBoolean("tw.mivetra.easyreader.args.EXTRA_CHECK_USER_VISIBLE", true);
            Fragment frag;
            if (position == 0) {
                args.putString("tw.mivetra.easyreader.args.EXTRA_NAME", getName());
                args.putString("tw.mivetra.easyreader.args.EXTRA_FOLDER", getViewModel().getNovelFolder());
                frag = new PagedTxtChaptersFrag();
            } else {
                List<PagedTxtChapter> all = getDataList();
                // Pager position p shows chapter offset + p - 1, so with offset 10, position 3 is
                // chapter 12.
                int idx = getOffset() + position - 1;
                PagedTxtChapter ptc = all.get(idx);
                // A chapter reads up to the line before the next chapter starts; the last has no end.
                if (idx + 1 < all.size()) {
                    PagedTxtChapter next = all.get(idx + 1);
                    // In both cases the end equals the line index of the next heading as parse
                    // counted it: from_line 121 gives 120, and a cut heading with from_line 120
                    // also gives 120.
                    args.putInt("tw.mivetra.easyreader.args.EXTRA_PAGED_TXT_TO_LINE",
                            next.not_add_line ? next.from_line : next.from_line - 1);
                }
                // The chapter reaches its fragment as JSON in the arguments.
                args.putString("tw.mivetra.easyreader.args.EXTRA_PAGED_TXT_CHAPTER", JsonUtils.toJson(ptc));
                frag = new PagedTxtNovelFrag();
            }
            frag.setArguments(args);
            return frag;
        }
    }

    private PagedTxtNovelActVM getViewModel() {
        return obtainViewModel();
    }

    @Override
    protected BaseViewModel createViewModel() {
        return new PagedTxtNovelActVM(getApplication(), MyDatabase.getInstance(this), PrefsHelper.getInstance(this));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_paged_text_novel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getName());
        getViewModel().setBeginReadTime(TimeUtils.getCurrentTimeMillis());
        // The novel is saved only on first creation, not again after recreation.
        if (savedInstanceState == null) {
            getViewModel().saveLocalNovelAsync(getName(), path);
        }

        viewPager = findViewById(R.id.viewpager);
        pageAdapter = new PageAdapter();
        viewPager.setAdapter(pageAdapter);
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPagerPageSelected(position);
            }
        });
    }

    @Override
    protected NovelBusCmd createBusCmd() {
        return new NovelBusCmd();
    }

    @Override
    protected void onTtsReady(TTSService service) {
        // The chapter list may still be null at this point.
        service.setNovel(getName(), path, pages);
    }

    @Override
    public void onAutoScrollStop() {
        onAutoScrollPause();
    }

    @Override
    public void onTTSStop() {
        onTTSStateChanged(true);
    }

    /**
     * The chapter shown is logged as the last read; leaving for the list stops speech.
     */
    private void onPagerPageSelected(int position) {
        if (position == 0) {
            // Page 0 is the list, so speech stops and nothing is logged.
            stopTts(true);
            return;
        }
        int page = getCurrentPage();
        getViewModel().setLastPageIdx(page);
        getViewModel().saveReadLogAsync(path, ((PagedTxtChapter) pages.get(page)).name, page);
        // Only when the last page is shown, for example position 5 of a count of 6, is
        // expandWindow(5) asked for, so later chapters can be swiped to.
        if (pageAdapter.getCount() - position < 2) {
            pageAdapter.expandWindow(5);
        }
    }

    /*
     * OnTxtListener
     */

    /**
     * A chapter chosen in the list is shown with the next ones after it.
     */
    @Override
    public void onPageSelected(int page) {
        // Position 1 then shows the chosen chapter, since offset + 1 - 1 equals page.
        pageAdapter.setOffset(page);
        pageAdapter.expandWindow(5);
        viewPager.setCurrentItem(1);
    }

    @Override
    public boolean hasNext() {
        // False while no list is set and on the last chapter.
        return pages != null && getCurrentPage() + 1 < pages.size();
    }

    @Override
    public void setPages(List pages) {
        this.pages = pages;
        pageAdapter.setDataList(pages);
    }

    @Override
    public void onTxtStart() {
    }

    /**
     * Speech reached the end of a chapter: the next one is shown, or speech stops after the last.
     */
    @Override
    public void onTxtStop() {
        if (hasNext()) {
            // Moving the pager fires onPagerPageSelected, which logs the new chapter.
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            requestStopAutoScroll();
            stopTts(true);
        }
    }

    @Override
    public List getChapters() {
        return pages;
    }

    /**
     * @return the chapter index shown, or the last read one while the list is shown
     */
    @Override
    public int getCurrentPage() {
        int position = viewPager.getCurrentItem();
        // At position 0 the last index kept in the view model is returned.
        return position == 0 ? getViewModel().getLastPageIdx() : pageAdapter.getOffset() + position - 1;
    }
}
