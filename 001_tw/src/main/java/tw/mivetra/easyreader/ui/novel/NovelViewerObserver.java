/*
 * Combines auto-scroll, web search and text-to-speech listeners, adding auto-scroll panel control,
 * menu toggling, find results and speech control.
 */
package tw.mivetra.easyreader.ui.novel;

public interface NovelViewerObserver extends OnAutoScrollListener, OnWebSearchListener, OnTTSListener {
    boolean isAutoScrollMode();

    void showAutoScrollPanel();

    void showAutoScrollAdjust();

    void onAutoScrollStarted();

    void onAutoScrollStopped();

    void toggleMenu();

    void setSearching(boolean searching);

    void onFindResult(int which, int count);

    boolean isTtsOn();

    void stopTts(boolean stopService);

    void requestTts();
}
