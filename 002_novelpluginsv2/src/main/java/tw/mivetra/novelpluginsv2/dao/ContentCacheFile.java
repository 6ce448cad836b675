package tw.mivetra.novelpluginsv2.dao;

/**
 * A chapter's cached content, written by IOHelper.keepContent and read by the app.
 */
public class ContentCacheFile {
	public long utc_timestamp;
	public String url;
	public String encoding;
	/** -1 = unknown */
	public int floor_count = -1;
	public int image_count;
	public String content;
	public String nextPageURL;
	public String page_body;
	public int chapterMaxPageIdx = -1;
	public int version;
}
