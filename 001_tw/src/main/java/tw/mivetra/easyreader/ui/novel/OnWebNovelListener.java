package tw.mivetra.easyreader.ui.novel;

import java.util.List;

import tw.mivetra.easyreader.dao.Chapter;

/**
 * Callbacks from the web novel reader: page changes, chapter list updates, URL lookups, scroll
 * position and chapter selection.
 */
public interface OnWebNovelListener {
    void onPageChanged(int page);

    /**
     * @return a page url for the given url and page
     */
    String getPageUrl(String url, int page);

    /**
     * @return get the chapters list of current novel
     */
    List getChapters();

    void setChapters(List chapters);

    void addChapters(List chapters);

    /**
     * @return the current url
     */
    String getCurrentUrl();

    boolean hasNext();

    void setScroll(int x, int y);

    void onWebNovelStart();
    void onWebNovelStop();
    void onWebNovelPause();

    String getChapterUrl(String url);

    int indexOfChapter(String cpUrl);

    void onChapterSelected(Chapter cp);

    /**
     * @return the url of the chapter being read, or null before one is chosen
     */
    String getCurrentChapterUrl();

    void onLoadingStarted();

    void onChapterUpdated();

    void setVisibleRange(int first, int last);

    void onChapterPageChanged(int page);
}
