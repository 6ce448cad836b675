package tw.mivetra.easyreader.dao;

import tw.mivetra.easyreader.data.LocalReadLog;

/**
 * An EPUB chapter's page: the text is in lcr.data.
 */
public class EPubContentDataResult extends NovelContentDataResult {
    public LocalReadLog lrl;

    public EPubContentDataResult() {
        lcr.data = new ContentCacheData();
    }
}
