/*
 * Callbacks for banner close, show, pause and error events, plus an ad-enabled query.
 */
package tw.mivetra.easyreader.ui.novel;

public interface OnBannerListener {
	
	void onBannerClosed();

    void onBannerShown();

    void onBannerPaused();

	void onBannerError(int errCode);

	boolean isAdEnabled();
}
