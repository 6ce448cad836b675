package tw.mivetra.novelpluginsv2.dao;

/**
 * Result of a content load (JSON for the app's LoadContentResult).
 */
public class ContentLoadResult {
	public boolean err;
	public String errmsg;
	public boolean unexpected;
	public boolean forbidden;
	public boolean verify;
	public boolean hasupdate;
	public boolean vip;
	public int chapterMaxPageIdx = -1;

	public boolean hasErr() {
		return err || unexpected || forbidden || verify || vip;
	}
}
