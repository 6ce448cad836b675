package tw.mivetra.easyreader.models;

/**
 * One announcement of the news list.
 */
public class MyNews {

    public String title;
    public String summary;
    public String messages;
    public long timestamp;

    public String getRealTitle() {
        return title;
    }
}
