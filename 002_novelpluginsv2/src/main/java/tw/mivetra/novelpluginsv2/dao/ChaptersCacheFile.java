package tw.mivetra.novelpluginsv2.dao;

/**
 * Header of a chapters cache file; the chapter list is in the data file base_datafile beside it.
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
