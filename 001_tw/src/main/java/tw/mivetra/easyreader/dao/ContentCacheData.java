package tw.mivetra.easyreader.dao;

import java.util.List;

/**
 * A chapter's cached content as the plug-in writes it (see ContentCacheDataDeserialiser).
 */
public class ContentCacheData {
    public long utc_timestamp;
    public String url;
    public String encoding;
    public int floor_count;
    public List<ContentFloor> floors;
    public int image_count;
    public String content;
    public String content_file;
    public int content_len;
    public String nextPageURL;
    public String page_body;
    public int version;

    /** The floor with the given index, or null. */
    public ContentFloor getFloor(int idx) {
        if (floors != null) {
            for (ContentFloor f : floors) {
                if (f.idx == idx) {
                    return f;
                }
            }
        }
        return null;
    }

    public void resetFloors(List<ContentFloor> list) {
        floors = list;
    }
}
