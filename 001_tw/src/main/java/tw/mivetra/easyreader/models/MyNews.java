package tw.mivetra.easyreader.models;

/**
 * One announcement of the news list.
 */
public class MyNews {

    /** The key of the news entry; the next request starts from the newest one. */
    public int key;

    public String title;
    public String summary;
    public String messages;
    public long timestamp;

    public String getRealTitle() {
        return title;
    }
}
