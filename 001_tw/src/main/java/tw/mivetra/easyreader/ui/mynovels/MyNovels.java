package tw.mivetra.easyreader.ui.mynovels;

/**
 * Implemented by the pager pages. idx is a pager position.
 */
public interface MyNovels {

	boolean isCurrentPage(int idx);

	// called when this page is paused while another page is the current one
	void onPageHidden();

}
