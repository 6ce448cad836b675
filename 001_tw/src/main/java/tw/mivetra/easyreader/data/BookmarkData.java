/*
 * Extends a bookmark row with the favourite and note columns that getNovelBookmarks selects, and
 * with the count column from the chapter summaries. getRealName prefers a non-blank alias over the
 * bookmark name.
 */
package tw.mivetra.easyreader.data;

public class BookmarkData extends Bookmark {

    public String alias;

    public String tag;

    public String author;

    public long noteId;

    public int favId;

    public int count;

    public BookmarkData() {
        super();
    }

    public String getRealName() {
        if(alias == null || alias.trim().length() <= 0) {
            return name;
        }
        return alias;
    }

    public boolean hasNote() {
        return noteId > 0;
    }

    public boolean isFav() {
        return favId > 0;
    }
}
