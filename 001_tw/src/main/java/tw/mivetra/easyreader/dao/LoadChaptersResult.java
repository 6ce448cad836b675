package tw.mivetra.easyreader.dao;

import java.util.List;

/**
 * Result of PluginsHelper.getChapters and getChildChapters (plain Gson); chapters, path and cached
 * are filled by the app from the chapters files.
 */
public class LoadChaptersResult {
    public boolean err;
    public String errmsg;
    public boolean unexpected;
    public boolean verify;
    public boolean forbidden;
    public boolean hasupdate;
    public int chaptersCount;
    public transient List<Chapter> chapters;
    public transient String path;
    public transient boolean cached;

    public boolean hasErr() {
        return err || unexpected || verify || forbidden;
    }
}
