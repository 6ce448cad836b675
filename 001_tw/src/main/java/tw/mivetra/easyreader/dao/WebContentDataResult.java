package tw.mivetra.easyreader.dao;

/**
 * A web chapter's page: its cache file and folders, and the message to show on failure.
 */
public class WebContentDataResult extends NovelContentDataResult {
    public FileObj fo;
    public String chapterurl;
    public String dlDir;
    public String tmpDir;
    public boolean hasChapterPage;
    public boolean updateCached;
    public String snackMsg;
    public boolean showSnackMsg;
    public boolean showSnackMsgBtn;
}
