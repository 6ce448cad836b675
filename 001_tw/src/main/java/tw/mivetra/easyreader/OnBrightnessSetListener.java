/*
 * One no-argument callback for code to run after brightness is set.
 */
package tw.mivetra.easyreader;

public interface OnBrightnessSetListener {
	
	void onBrightnessSet();

}
