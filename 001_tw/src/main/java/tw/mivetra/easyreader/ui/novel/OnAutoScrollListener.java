package tw.mivetra.easyreader.ui.novel;

/**
 * Callbacks for auto-scroll start, pause and stop, plus a state query.
 */
public interface OnAutoScrollListener {
    void onAutoScrollStop();
    void onAutoScrollStart();
    void onAutoScrollPause();

    /**
     * @return the auto-scroll is running
     */
    boolean isAutoScrolling();

}
