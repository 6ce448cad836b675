/*
 * getNovelName sets err when name stays null, unless locked or needLogin.
 */
package tw.mivetra.novelpluginsv2.dao;

public class GetNovelNameResult {
	public String name;
	public boolean err;
	public String errmsg;
	public boolean locked;
	public boolean verify;
	public boolean needLogin;
}
