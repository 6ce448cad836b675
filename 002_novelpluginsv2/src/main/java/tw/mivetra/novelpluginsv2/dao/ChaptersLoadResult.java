package tw.mivetra.novelpluginsv2.dao;

/**
 * Result of a chapter list load (JSON for the app's LoadChaptersResult).
 */
public class ChaptersLoadResult {
	public boolean err;
	public String errmsg;
	public boolean unexpected;
	public boolean verify;
	public boolean forbidden;
	public boolean hasupdate;
	public int chaptersCount;
}
