package tw.mivetra.easyreader.dao;

/**
 * A local book's reading position as the provider's tbl_local_readlogs rows and the backup files
 * carry it (the pre-Room form; data.LocalReadLog is the Room entity).
 */
public class LocalReadLog {
    public String folder;
    public String file;
    public String chapterfile;
    public int paged_idx = -1;
    public String last_paged_name;
    public int last_paged_idx;
    public int progress;
    public int scrolly;
    public int contentheight;
    public long timestamp;

    /** The progress inside the last paged chapter. */
    public transient int pagedPaogress;
}
