package tw.mivetra.easyreader.ui.novel;

/**
 * Combines the auto-scroll, web search and TTS callbacks for a novel viewer.
 */
public interface NovelViewerObserver extends OnAutoScrollListener, OnWebSearchListener, OnTTSListener {
}
