/*
 * Host-side callbacks for EPUB reading. EPubNovelFrag requires its activity to implement them, and
 * uses them to report content readiness and chapter progress and to check the drawer.
 */
package tw.mivetra.easyreader.ui.novel.epub;

import java.util.List;

import tw.mivetra.easyreader.dao.ContentFloor;
import tw.mivetra.easyreader.dao.EPubChapter;

public interface OnEPubListener {
	void onChaptersLoaded(List<EPubChapter> chaps, List<ContentFloor> cfs, String csFPath);
	void onContentReady();
	void hideNavigation();
	List<EPubChapter> getChapters();
	int getChapterIndex();
	void onChapterProgressChanged(int pos);
	void onChapterJumped(int id);
	boolean isDrawerOpen();
}
