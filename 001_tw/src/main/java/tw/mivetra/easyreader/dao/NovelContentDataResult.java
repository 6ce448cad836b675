package tw.mivetra.easyreader.dao;

import tw.mivetra.easyreader.data.ReadLog;

/**
 * What a reader page loads: the content result, the read log to restore, and whether the page
 * shows it (loadContent) and hides its footer.
 */
public class NovelContentDataResult {
    public LoadContentResult lcr = new LoadContentResult();
    public ReadLog rl;
    public boolean loadContent = true;
    public boolean hideFooter;
}
