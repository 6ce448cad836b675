/*
 * Carries one page of a novel-list load: error state, verification flag, novels and next page URL.
 */
package tw.mivetra.easyreader.dao;

import java.util.List;

/**
 * Result of PluginsHelper.getNovelList (see LoadNovelListResultDeserialiser).
 */
public class LoadNovelListResult {
    public boolean err;
    public String errmsg;
    public boolean verify;
    public String nextpageurl;
    public List<Novel> novels;
}
