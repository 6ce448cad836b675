/*
 * Declares one callback through which a keyword search is handed to an implementer.
 */
package tw.mivetra.easyreader.ui;

public interface MySearchable {
	void search(String keyword, boolean search_context);
}
