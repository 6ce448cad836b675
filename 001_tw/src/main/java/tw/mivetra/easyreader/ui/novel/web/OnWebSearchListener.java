/*
 * Receives progress counts and completion, with an error flag, from a web search.
 */
package tw.mivetra.easyreader.ui.novel.web;

public interface OnWebSearchListener {
    void onSearchProgress(int loaded, int total);

    void onSearchFinished(boolean error);
}
