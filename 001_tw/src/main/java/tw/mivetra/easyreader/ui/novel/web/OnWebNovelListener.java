/*
 * Callback contract between a web chapter loader and its host: the host builds paged URLs,
 * rewrites names and supplies the novel URL and known chapters, while the loader reports progress,
 * novel info, chapter lists, page changes, completion and cancellation.
 */
package tw.mivetra.easyreader.ui.novel.web;

import java.util.List;

import tw.mivetra.easyreader.dao.Chapter;

public interface OnWebNovelListener {

    boolean canLoadMore();

    String buildUrl(String url, int page);

    String transformName(String name);

    void onProgressUpdated(int page, int total);

    void onNovelInfo(String name, String img);

    String getNovelUrl();

    void onChapterSelected(Chapter chapter);

    int findChapterIndex(String chapterUrl);

    void onChaptersUpdated(List<Chapter> chapterList);

    void onChaptersLoaded(List<Chapter> chapters);

    List<Chapter> getChapters();

    boolean hasChapter(String chapterUrl);

    void onPageChanged(int page);

    void onLoadFinished();

    void onCanceled();

}
