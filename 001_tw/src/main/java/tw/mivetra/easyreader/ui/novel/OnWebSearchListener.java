/*
 * Receives web search start and stop and progress as total and searched sizes.
 */
package tw.mivetra.easyreader.ui.novel;

public interface OnWebSearchListener {
    void onSearchStateChanged(boolean searching);

    void onSearchProgress(int totalSize, int searchSize);
}
