/*
 * Contract between an EPUB reader and its host: page selection, next-page checks, pages and
 * chapters, start and stop.
 */
package tw.mivetra.easyreader.ui.novel;

import java.util.List;

public interface OnEPubListener {
    void onPageSelected(int page);

    /**
     * @return whether a next page exists
     */
    boolean hasNext();

    void setPages(List pages, List chapters);
    void onEPubStart();
    void onEPubStop();

    List getChapters();

    int getCurrentPage();
}
