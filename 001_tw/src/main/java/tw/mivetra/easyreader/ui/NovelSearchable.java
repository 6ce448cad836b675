/*
 * Declares one operation, search, taking a keyword and an immediate flag.
 */
package tw.mivetra.easyreader.ui;

public interface NovelSearchable {

	public void search(String keyword, boolean immediate);

}
