package tw.mivetra.easyreader.dao;

/**
 * A download-queue row as the provider's queue rows carry it (the pre-Room form; data.DLQueue is
 * the Room entity); a group row (isGroup) stands for a novel with its counts by status.
 */
public class DLQueue {
    public int _id;
    public String host;
    public String novelname;
    public String novelurl;
    public String chaptername;
    public String chapterurl;
    public int status;
    public String memo;
    public boolean isGroup;
    public int processing_count;
    public int paused_count;
    public int failed_count;
}
