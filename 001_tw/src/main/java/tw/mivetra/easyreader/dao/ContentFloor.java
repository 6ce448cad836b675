package tw.mivetra.easyreader.dao;

/**
 * A floor (post) of a forum chapter: its anchor in the content, its index and its title.
 */
public class ContentFloor {
    public String anchor;
    public int idx;
    public String name;
}
