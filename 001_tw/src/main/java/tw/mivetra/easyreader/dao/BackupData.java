package tw.mivetra.easyreader.dao;

import java.util.List;

/**
 * The sections of a backup file (see BackupDataDeserialiser); a missing section stays null.
 */
public class BackupData {
    public List<Favorite> favs;
    public List<ReadLog> readlogs;
    public List<LocalReadLog> localreadlogs;
    public List<NovelSite> sites;
    public List<Bookmark> bookmarks;
}
