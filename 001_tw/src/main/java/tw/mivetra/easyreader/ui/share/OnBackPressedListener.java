package tw.mivetra.easyreader.ui.share;

/**
 * 讓給 onBackPressed() 用的簡單介面
 */
public interface OnBackPressedListener {
	/**
	 * 被呼叫來處理後退事件的任務
	 * @return 此物件已經處理了此任務則回傳 true
	 */
	boolean onBackPressed();
}
