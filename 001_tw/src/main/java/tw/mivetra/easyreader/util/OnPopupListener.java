/*
 * Callback given a popup's chosen position and item, returning a boolean.
 */
package tw.mivetra.easyreader.util;

public interface OnPopupListener<T> {
	boolean onPopupSelected(int pos, T data);
}
