package tw.mivetra.easyreader.dao;

/**
 * Bus event: the cover of a novel has been fetched.
 */
public class CmdGetCover {
    public String host;
    public String novelurl;
}
