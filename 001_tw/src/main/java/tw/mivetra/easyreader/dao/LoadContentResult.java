package tw.mivetra.easyreader.dao;

/**
 * Result of PluginsHelper.getContent (see LoadContentResultDeserialiser). cachedata is what the
 * plug-in sent; data is the content the reader shows.
 */
public class LoadContentResult {
    public boolean err;
    public String errmsg;
    public boolean unexpected;
    public boolean forbidden;
    public boolean verify;
    public boolean hasupdate;
    public boolean vip;
    public int chapterMaxPageIdx = -1;
    public ContentCacheData cachedata;
    public ContentCacheData data;

    public boolean hasErr() {
        return err || unexpected || forbidden || verify || vip;
    }
}
