/*
 * Bundles the auto-scroll, web-search and TTS listener callbacks into one type.
 */
package tw.mivetra.easyreader.ui.novel;

public interface NovelContentObserver extends OnAutoScrollListener, OnWebSearchListener, OnTTSListener {
}
