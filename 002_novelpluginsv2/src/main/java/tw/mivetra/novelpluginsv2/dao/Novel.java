package tw.mivetra.novelpluginsv2.dao;

import tw.mivetra.novelpluginsv2.sites.AbsBasicSite;

/**
 * A novel in a list or search result; host is the site's key.
 */
public class Novel {
	public String host;
	public String name;
	public String url;
	public String author;
	public String intro;
	public String cover;
	public String category;
	public String update;
	public boolean authoronly;
	/** The site's id of the novel (getNovelIdImp of url), as the registry's getNovelId gives it. */
	public String novelid;

	public Novel(AbsBasicSite site) {
		host = site.getNovelHost();
	}
}
