package tw.mivetra.easyreader.dao;

/**
 * A tbl_local_readlogs row of database versions 2-4 (keyed by url and chapterurl), read once by the
 * version-5 upgrade.
 */
public class LocalReadLogOld {
    public String url;
    public String chapterurl;
    public int paged_idx = -1;
    public String last_paged_name;
    public int last_paged_idx;
    public int progress;
    public int scrolly;
    public int contentheight;
    public long timestamp;
}
