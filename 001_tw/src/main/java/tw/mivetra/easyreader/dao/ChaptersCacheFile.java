package tw.mivetra.easyreader.dao;

/**
 * First line of a chapters file the plug-in writes; the chapter list is in base_datafile beside it
 * (".N" suffix for data file N > 0).
 */
public class ChaptersCacheFile {
    public String host;
    public String novelname;
    public String novelurl;
    public long utc_timestamp;
    public int datafile_count;
    public int chapters_count;
    public String base_datafile;
}
