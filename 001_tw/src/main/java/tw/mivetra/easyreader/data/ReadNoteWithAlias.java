/*
 * Holds one note's fields plus an optional alias. The display name falls back to the name when the
 * alias is null or only whitespace, and equality depends on noteId alone.
 */
package tw.mivetra.easyreader.data;

public class ReadNoteWithAlias {

    public long noteId;
    public String path;
    public String name;
    public String url;
    public String alias;
    public int bookmarkPosition;
    public int pageCount;

    public String getDisplayName() {
        return alias == null || alias.trim().length() == 0 ? name : alias;
    }

    public String getNoteIdString() {
        return Long.toString(noteId);
    }

    public boolean hasBookmark() {
        // A position of 0 or below counts as no bookmark.
        return bookmarkPosition > 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ReadNoteWithAlias)) return false;
        ReadNoteWithAlias another = (ReadNoteWithAlias) obj;
        return noteId == another.noteId;
    }
}
