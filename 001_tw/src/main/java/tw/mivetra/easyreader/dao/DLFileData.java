package tw.mivetra.easyreader.dao;

import java.io.File;

/**
 * A novel folder of the downloads list: its counts of downloaded (dl_count) and cached (c_count)
 * chapters; getNovelURL marks the URL look-up as started.
 */
public class DLFileData {
    public File file;
    public String host;
    public String novelname;
    public String novelurl;
    public String novelId;
    public int dl_count;
    public int c_count;
    public boolean getNovelURL;
}
