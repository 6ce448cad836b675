/*
 * Contract between a plain-text reader and its host: page selection, next-page checks, page list,
 * chapters, start and stop.
 */
package tw.mivetra.easyreader.ui.novel;

import java.util.List;

public interface OnTxtListener {
    void onPageSelected(int page);

    /**
     * @return whether a next page exists
     */
    boolean hasNext();

    void setPages(List pages);
    void onTxtStart();
    void onTxtStop();

    List getChapters();

    int getCurrentPage();
}
