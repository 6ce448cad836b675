/*
 * Host-side operations for paged text reading: page navigation, the chapter list and next file,
 * TOC state, scroll locking and chapter read marks.
 */
package tw.mivetra.easyreader.ui.novel.txt;

import java.util.List;

import tw.mivetra.easyreader.dao.PagedTxtChapter;

public interface OnTxtListener {

    void jumpToPage(int page);

    void goToNextPage();

    void setChapters(List<PagedTxtChapter> ctptbns, String nextFilePath);

    boolean isAtTocPage();

    void disableScroll();

    int getLastPageIdx();

    void markChapterLogged(int idx);

    List<PagedTxtChapter> getChapters();

}
