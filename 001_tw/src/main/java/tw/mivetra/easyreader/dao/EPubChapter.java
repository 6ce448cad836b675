package tw.mivetra.easyreader.dao;

import java.util.ArrayList;

/**
 * A chapter of an EPUB's table of contents: path = relative + rpath; rnpath is the next chapter's
 * rpath and cpaths the spine items between the two.
 */
public class EPubChapter {
    public String name;
    public String path;
    public String rpath;
    public String relative;
    public String rnpath;
    public ArrayList<String> cpaths;
    public boolean hasLog;
}
