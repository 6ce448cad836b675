package tw.mivetra.easyreader.dao;

/**
 * A chapter of a txt book split into pages: page_idx, its first line and whether that line is the
 * title only (not_add_line); header marks a heading row.
 */
public class PagedTxtChapter {
    public String name;
    public int page_idx;
    public int from_line;
    public boolean not_add_line;
    public boolean header;
    public boolean hasLog;
}
