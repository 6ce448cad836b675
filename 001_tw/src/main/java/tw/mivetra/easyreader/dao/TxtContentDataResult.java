package tw.mivetra.easyreader.dao;

import tw.mivetra.easyreader.data.LocalReadLog;

/**
 * A txt book's page: the text is in lcr.data; nextTxtFile is the next file of the folder.
 */
public class TxtContentDataResult extends NovelContentDataResult {
    public LocalReadLog lrl;
    public String nextTxtFile;

    public TxtContentDataResult() {
        lcr.data = new ContentCacheData();
    }
}
